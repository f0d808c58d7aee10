/*
 * Starts the emulated phone and checks the title menu's path into the ruler screen, along with the
 * scenario data behind it. The first test steps the menu from 0 to 2 with FIRE and checks the
 * seven rulers and their city counts. It also checks the cursor's upper bound and the return to
 * step 0. The second test runs initGame and checks that factions, cities, neighbours and people
 * point at each other consistently.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RulerScreenTest {

    /**
     * Entry i-1 belongs to GameData.factions[i], since the checks read factions 1 to 7 and leave
     * slot 0 alone.
     */
    static final String[] RULERS = { "曹操", "刘备", "孙坚", "袁绍", "董卓", "刘表", "马腾" };
    static final int[] CITY_COUNTS = { 3, 2, 3, 3, 3, 3, 2 };

    @Test
    public void startLeadsToTheRulerScreenWithTheSevenRulers() throws Exception {
        Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        Phone.press(Canvas.FIRE);
        assertEquals(1, menu.step);
        Phone.press(Canvas.FIRE);
        assertEquals(2, menu.step);
        assertEquals(1, GameData.difficulty);
        for (int i = 1; i <= 7; i++) {
            assertEquals(RULERS[i - 1], GameData.factions[i].name);
            assertEquals(CITY_COUNTS[i - 1], GameData.factions[i].cityCount);
        }
        // Six DOWN presses from the first ruler reach cursor 7, and the press after them shows the
        // cursor stays there.
        for (int i = 1; i < 7; i++) {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(7, menu.cursor);
        Phone.press(Canvas.DOWN);
        assertEquals(7, menu.cursor);
        Phone.press(Canvas.UP);
        assertEquals(6, menu.cursor);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(0, menu.step);
    }

    @Test
    public void loadedDataIsLinked() throws Exception {
        Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        menu.initGame();
        assertEquals(1, GameData.month);
        for (int f = 1; f <= 7; f++) {
            Faction faction = GameData.factions[f];
            assertTrue(faction.cityCount > 0);
            assertEquals(f, faction.type);
            for (int k = 0; k < faction.cityCount; k++) {
                assertEquals(faction.id, faction.cities[k].factionId);
            }
        }
        int owned = 0;
        for (int i = 1; i <= 36; i++) {
            City city = GameData.cities[i];
            assertEquals(i, city.id);
            // Neighbour lists must be symmetric: every listed neighbour has to list this city
            // back, and a failure names both cities.
            for (int n = 0; n < city.neighbourCount; n++) {
                City other = GameData.cities[city.neighbours[n]];
                boolean back = false;
                for (int m = 0; m < other.neighbourCount; m++) {
                    back |= other.neighbours[m] == i;
                }
                assertTrue(city.name + " - " + other.name, back);
            }
            if (city.factionId == 0) {
                assertEquals(0, city.personCount);
                continue;
            }
            owned++;
            // factionId is a code, not an array index: findIndexByCode maps it into
            // GameData.factions, while the same code indexes GameData.persons for the faction
            // name.
            Faction owner = GameData.factions[GameData.combat.findIndexByCode(city.factionId)];
            boolean held = false;
            for (int k = 0; k < owner.cityCount; k++) {
                held |= owner.cities[k] == city;
            }
            assertTrue(city.name, held);
            assertEquals(GameData.persons[city.factionId].name, city.factionName);
            assertSame(GameData.persons[city.leaderId], city.people[0]);
            assertEquals(city.people[0].name, city.leaderName);
            int soldiers = 0;
            for (int k = 0; k < city.personCount; k++) {
                assertNotNull(city.people[k]);
                soldiers += city.people[k].troops;
            }
            assertEquals(soldiers, city.soldiers);
        }
        // Equals the sum of CITY_COUNTS, 3+2+3+3+3+3+2 = 19.
        assertEquals(19, owned);
    }
}
