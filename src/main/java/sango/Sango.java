/*
 * Boots the game once. The first startApp builds the shared music player, loads the settings and
 * five save slots into GameData, seeds the random source and shows the title menu. Later calls do
 * nothing, because GameData.music is no longer null. destroyApp closes the music player's
 * underlying player when there is one.
 */
package sango;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.MenuCanvas;
import unnamed.MidiPlayer;
import unnamed.SaveSlot;
import unnamed.Settings;

/** 主 MIDlet | The MIDlet: sets up GameData and shows the title MenuCanvas */
public class Sango extends MIDlet {

    public Sango() {
    }

    public void startApp() {
        if (GameData.music == null) {
            GameData.music = new MidiPlayer();
            GameData.settings = new Settings();
            GameData.settings.loadSettings();
            // Sound follows the stored setting, so loadSettings must run before this line.
            GameData.music.active = GameData.settings.soundOn;
            GameData.saves = new SaveSlot[5];
            for (int i = 0; i < 5; i++) {
                GameData.saves[i] = new SaveSlot();
                GameData.saves[i].load(i);
            }
            GameData.initRandom();
            Display.getDisplay(this).setCurrent(new MenuCanvas(this));
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (GameData.music.player != null) {
            GameData.music.player.close();
        }
    }

    /** 退出游戏 | ends the MIDlet */
    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
