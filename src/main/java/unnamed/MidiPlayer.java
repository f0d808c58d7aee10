/*
 * Plays looping MIDI tracks from bundled resources through the MIDP media Manager. play maps a
 * track number to a resource path, closes any earlier player, then builds and realizes a new one,
 * applies the stored volume and sets its loop count. start must be called afterwards to begin
 * playback. The active flag governs both methods: when it is false they close the current player
 * instead.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    public byte track = 1;
    public boolean active = true;
    /**
     * A step count rather than a level; setVolume turns it into a level.
     */
    public byte volume = 0;
    public Player player;
    public VolumeControl volumeControl;
    
	public InputStream stream;
    
    
    
    public final void play(
            final byte trackId) {
        String path = getTrackPath(trackId);
        track = trackId;
        if (player != null) 
            player.close();  
                
        
        try {
            if (active) {
                stream = this.getClass().getResourceAsStream(path);

                player = Manager.createPlayer(stream, "audio/midi");

                player.realize();

                // Runs after realize, when the player's controls can be obtained.
                setVolume(volume);

                // The track plays ten times in all and then stops.
                player.setLoopCount(10);
            } else {
                player.close();
            }

        } catch (Exception exc) {
            System.out.println(exc.toString() + "back");
        }        
    }
    
    public final String getTrackPath(
            final byte trackId) {
        // An id outside 0 to 4 leaves the path empty.
        String path = "";
        
        switch(trackId) {
            case 0:
                path = "/start.mid";
                break;
            case 1:
                path = "/main.mid";
                break;
            // Ids 2, 3 and 4 all use the same file.
            case 2:
                path = "/war.mid";
                break;
            case 3:
                path = "/war.mid";
                break;
            case 4:
                path = "/war.mid";
                break;
        }
        
        return path;
    }
    
    public final void start() {
        try {
            if(active) {
                player.start();
            } else {
                player.close();
            }
            
        } catch (Exception error) {
            System.out.println(error.toString());
        }
    }
    
    // Level grows by 20 per step, starting at 10.
    public final void setVolume(final byte volume) {
        // A closed player offers no controls to set.
        if (player.getState() != Player.CLOSED) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // For example, step 3 gives level 70 on the 0 to 100 scale.
            volumeControl.setLevel(10 + volume * 20);
        }
    }
}
