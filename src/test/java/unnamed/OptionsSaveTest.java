/*
 * Plays the real MIDlet through Phone to check two things: options changed from the title menu are
 * stored in Settings and control the music, and a game saved to slot 2 comes back whole.
 * snapshot() turns every compared field of the world into one string. The round trip saves,
 * scrambles the world, loads, and then requires an identical string. The loads are tried from the
 * in-game command and from the title's load screen after a fresh MenuCanvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

import sango.Sango;

public class OptionsSaveTest {

    @Test
    public void optionsFromTheTitleAreKeptAndSoundOffStopsTheMusic() throws Exception {
        Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        // DOWN then FIRE picks the title's second entry, the options screen.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(OptionsCanvas.class);
        Phone.press(Canvas.RIGHT);
        Phone.key(-7); // back leaves without saving
        assertSame(menu, Phone.waitFor(MenuCanvas.class));
        assertTrue(GameData.settings.soundOn);

        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(OptionsCanvas.class);
        Phone.press(Canvas.RIGHT); // 音乐 off
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT); // 震动 off
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT); // speed 2 -> 4 (at most)
        // The first FIRE confirms the changes and the second returns to the menu. Turning music
        // off must also leave no open player.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertSame(menu, Phone.waitFor(MenuCanvas.class));
        assertFalse(GameData.music.active);
        assertTrue(GameData.music.player == null || GameData.music.player.getState() == Player.CLOSED);

        // A fresh Settings reads the values back from storage rather than from GameData.settings.
        Settings read = new Settings(); // as Sango.startApp reads them
        read.loadSettings();
        assertFalse(read.soundOn);
        assertFalse(read.vibrateOn);
        assertEquals(4, read.speed);

        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        OptionsCanvas options = (OptionsCanvas) Phone.waitFor(OptionsCanvas.class);
        // The options screen stores 1 for off in the music and vibration slots, and the speed
        // itself in slot 2.
        assertEquals(1, options.optionValues[0]);
        assertEquals(1, options.optionValues[1]);
        assertEquals(4, options.optionValues[2]);
        Phone.press(Canvas.LEFT); // 音乐 on again plays the title track
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertTrue(GameData.music.active);
        assertEquals(0, GameData.music.track);
        read.loadSettings();
        assertTrue(read.soundOn);
    }

    @Test
    public void saveThenLoadInTheGameAndFromTheTitleBringsTheGameBack() throws Exception {
        Sango midlet = Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        // Starts a new game for faction 2 outside the menu flow, then plays a game on by hand:
        // faction 7's cities pass to the player, a general moves between cities, and large values
        // are set.
        menu.initGame();
        GameThread thread = new GameThread(midlet, GameData.factions[2]);
        thread.newGame();
        Faction player = thread.player;
        thread.controller.currentCity = player.cities[1];
        thread.remaining = new byte[] { 0, 0, 1, 0, 1, 1, 1 };
        GameData.month = 5;
        GameData.year = 193;
        // a game played on: faction 7 is gone, a general moved, a found person, large values
        Faction dead = GameData.factions[7];
        for (int k = 0; k < dead.cityCount; k++) {
            City c = dead.cities[k];
            c.factionId = player.id;
            c.factionName = player.name;
            player.cities[player.cityCount++] = c;
        }
        dead.cityCount = 0;
        dead.type = 0;
        City a = player.cities[0], b = player.cities[1];
        // Takes the last person of city a and nulls the freed slot, so personCount and the array
        // stay in step.
        Person moved = a.people[--a.personCount];
        a.people[a.personCount] = null;
        b.people[b.personCount++] = moved;
        // Experience 30000, population 990000 and gold 9999 check that the save keeps values this
        // large.
        moved.experience = 30000;
        b.population = 990000;
        b.gold = 9999;
        for (int i = 1; i <= 36; i++) {
            City c = GameData.cities[i];
            if (c.memberCount > 0) {
                // Only the first city with hidden members gives one of them to its reserves; the
                // break stops after one.
                c.reserves[c.reserveCount++] = c.members[--c.memberCount];
                break;
            }
        }
        String saved = snapshot(thread);

        use(midlet, thread.controller, 22);
        Phone.waitFor(ResultCanvas.class); // the save's result screen
        assertEquals(player.name, GameData.saves[2].name);
        assertEquals(193, GameData.saves[2].year);
        assertEquals(5, GameData.saves[2].month);

        // Overwrites gold, people, owners, loyalty and experience, and resets faction 7's type,
        // the month and the remaining flags, so an equal snapshot after loading can only come from
        // the save.
        for (int i = 1; i <= 36; i++) { // the next months change everything
            GameData.cities[i].gold = 1;
            GameData.cities[i].personCount = 0;
            GameData.cities[i].factionId = player.id;
        }
        for (int i = 1; i < GameData.persons.length; i++) {
            if (GameData.persons[i] != null) {
                GameData.persons[i].loyalty = 1;
                GameData.persons[i].experience = 0;
            }
        }
        dead.type = 7;
        GameData.month = 9;
        thread.remaining = new byte[7];
        // Command 23 only records the slot and sets loadPending. The test then calls loadSaveStore
        // itself.
        use(midlet, thread.controller, 23);
        assertEquals(2, thread.slot);
        assertTrue(thread.loadPending);
        thread.loadSaveStore(); // as run() does once playTurns returns
        assertEquals(saved, snapshot(thread));

        // after a restart: the labels as Sango reads them, then title -> load slot 2
        SaveSlot label = new SaveSlot();
        // Reads slot 2's label straight from storage, as a restarted MIDlet would.
        label.load(2);
        assertEquals(player.name, label.name);
        show(midlet, new MenuCanvas(midlet));
        // FIRE, DOWN and FIRE on the fresh title menu reach the load screen.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        LoadGameCanvas load = (LoadGameCanvas) Phone.waitFor(LoadGameCanvas.class);
        Phone.press(Canvas.FIRE); // slot 0 is empty: nothing to load
        assertFalse(load.confirming);
        // Two DOWNs move from slot 0 to slot 2; the first FIRE asks for confirmation and the
        // second confirms.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        GameThread loaded = null;
        // The title load starts its own GameThread. The test polls about ten seconds for a
        // GameThread in the WAITING state, taking it as the loaded game once it waits for input.
        for (int i = 0; i < 200 && loaded == null; i++) {
            Thread.sleep(50);
            Thread[] all = new Thread[Thread.activeCount() + 8];
            for (int k = Thread.enumerate(all) - 1; k >= 0; k--) {
                if (all[k] instanceof GameThread && all[k].getState() == Thread.State.WAITING) {
                    loaded = (GameThread) all[k];
                }
            }
        }
        assertSame(loaded.player, loaded.currentFaction); // the saved month goes on with the player
        assertEquals(saved, snapshot(loaded));
    }

    /** The city command 22 or 23 opens SaveLoadCanvas; slot 2 is picked, and the save or load runs from paint. */
    static void use(Sango midlet, GameController game, int command) throws Exception {
        game.openScreen((byte) command);
        // Making saveLoad current is what lets Phone.press, which acts on the current screen,
        // reach it.
        show(midlet, game.saveLoad);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, until the display reports the screen, so
     * that later presses do not go to the previous one.
     */
    static void show(Sango midlet, Canvas screen) throws Exception {
        Display.getDisplay(midlet).setCurrent(screen);
        for (int i = 0; i < 100 && Phone.current() != screen; i++) {
            Thread.sleep(50);
        }
    }

    static String snapshot(GameThread t) {
        StringBuffer s = new StringBuffer();
        s.append(GameData.month).append(' ').append(GameData.year).append(' ').append(GameData.difficulty)
                .append(" player ").append(t.player.id).append(' ').append(t.player.type).append(" city ")
                .append(t.controller.currentCity.id).append(' ');
        for (int i = 0; i < 7; i++) {
            s.append(t.remaining[i]);
        }
        // Each faction lists its city numbers in ascending order whatever their place in its
        // array: cities stored as {5, 2} print " 2 5".
        for (int i = 1; i <= 7; i++) {
            Faction f = GameData.factions[i];
            s.append("\nfaction ").append(f.id).append(f.name).append(' ').append(f.type).append(':');
            for (int c = 1; c <= 36; c++) { // its cities, in any order
                for (int k = 0; k < f.cityCount; k++) {
                    if (f.cities[k] == GameData.cities[c]) {
                        s.append(' ').append(c);
                    }
                }
            }
        }
        for (int i = 1; i <= 36; i++) {
            City c = GameData.cities[i];
            s.append("\ncity ").append(c.id).append(' ').append(c.factionId).append(c.factionName).append(' ')
                    .append(c.leaderId).append(c.leaderName).append(' ').append(c.loyalty).append(' ')
                    .append(c.agriculture).append(' ').append(c.commerce).append(' ').append(c.defense).append(' ')
                    .append(c.soldiers).append(' ').append(c.population).append(' ').append(c.treasures).append(' ')
                    .append(c.gold).append(' ').append(c.food).append(' ').append(c.flags).append(' ')
                    .append(c.tactic).append(' ').append(c.rank);
            // The people, reserves and hidden lists each read from index 0. The later list reads
            // extraMemberCount entries of members, starting at memberOffset.
            persons(s.append(" people"), c.people, 0, c.personCount);
            persons(s.append(" reserves"), c.reserves, 0, c.reserveCount);
            persons(s.append(" hidden"), c.members, 0, c.memberCount);
            persons(s.append(" later"), c.members, c.memberOffset, c.extraMemberCount);
        }
        return s.toString();
    }

    /**
     * Appends one bracketed entry per person for indices from to from+count-1, so a null slot
     * inside that range would throw.
     */
    static void persons(StringBuffer s, Person[] list, int from, int count) {
        for (int i = from; i < from + count; i++) {
            Person p = list[i];
            s.append(" [").append(p.id).append(p.name).append(' ').append(p.troops).append(' ')
                    .append(p.stamina).append(' ').append(p.intelligence).append(' ').append(p.loyalty).append(' ')
                    .append(p.experience).append(' ').append(p.firstItem).append(' ').append(p.secondItem).append(']');
        }
    }
}
