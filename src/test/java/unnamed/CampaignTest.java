/*
 * Tests the computer's faction planning. One test loads the shipped game data and lets every
 * active faction play 36 months with a seeded generator, then checks that cities, leaders,
 * soldiers and rulers stay consistent. The others build tiny maps with city, link and faction and
 * script each draw with Script, so one plan or outcome is known. planner must run before city
 * because it replaces the global city table, and freshCalculator restores the random source after
 * each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

public class CampaignTest {

    /** Draws the given numbers in turn, so that each planner's gate and roll is known. */
    static final class Script extends Random {
        final int[] values;
        int next;
        Script(int... values) { this.values = values; }
        /**
         * Cycles through the values, wrapping with the modulo; only nextInt() is replaced, so
         * nextInt(bound) and Random's other draws still use Random's own generator.
         */
        public int nextInt() { return values[next++ % values.length]; }
    }

    static FactionAi ai;
    static GameThread thread;

    /** Loads the shipped data as a new game does; every faction is the computer's. */
    static void newGame() throws Exception {
        MenuCanvas menu = new MenuCanvas(Phone.start());
        menu.initGame();
        Faction nobody = new Faction();
        nobody.id = -1;
        thread = new GameThread(Phone.midlet, nobody);
        ai = new FactionAi(thread, null);
    }

    /** Presses a key on each event board as it comes up, as the player would. */
    static Thread presser() {
        Thread t = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Displayable d = Phone.current();
                    // Only boards that allow dismissal get a key; polling every 2 ms, with the
                    // daemon flag keeping the thread from holding the JVM open.
                    if (d instanceof EventBoardCanvas && ((EventBoardCanvas) d).canDismiss) {
                        ((EventBoardCanvas) d).keyPressed(0);
                    }
                    try { sleep(2); } catch (InterruptedException e) { return; }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    static City city(int id, int owner, int people, int soldiers) {
        City c = new City();
        c.id = (byte) id;
        c.name = "c" + id;
        c.factionId = (short) owner;
        for (int i = 0; i < people; i++) {
            Person p = new Person();
            // Ids encode owner, city and slot: city(2, 2, 2, 200) gives ids 220 and 221 with 100
            // troops each; the integer division can leave the sum below soldiers, as 1000 over 3
            // gives 333 each.
            p.id = (short) (owner * 100 + id * 10 + i);
            p.troops = (short) (soldiers / people);
            p.intelligence = 60;
            p.loyalty = 80;
            c.people[c.personCount++] = p;
        }
        c.leaderId = people > 0 ? c.people[0].id : 0;
        c.soldiers = (short) soldiers;
        // Registers the city in the global table, replacing any entry there.
        GameData.cities[id] = c;
        return c;
    }

    static void link(City a, City b) {
        a.neighbours[a.neighbourCount++] = b.id;
        b.neighbours[b.neighbourCount++] = a.id;
    }

    static Faction faction(int id, City... cities) {
        Faction f = new Faction();
        f.id = (short) id;
        f.type = 1;
        f.cities = new City[36];
        for (City c : cities) f.cities[f.cityCount++] = c;
        return f;
    }

    static FactionAi planner(int... rolls) {
        // Replaces the combat helper and empties the city table, so cities built before this call
        // are dropped.
        GameData.combat = new Duel();
        GameData.combat.random = new Script(rolls);
        GameData.cities = new City[37];
        return new FactionAi(null, null);
    }

    @After
    public void freshCalculator() {
        GameData.initRandom();
    }

    @Test
    public void computerMonthsChangeTheMapAndKeepCitiesWhole() throws Exception {
        newGame();
        GameData.combat.random = new Random(7);
        // Starts at minus the initial totals, so after the months it holds the net growth.
        int developed = 0, owned = 0;
        for (int i = 1; i <= 36; i++) {
            developed -= GameData.cities[i].agriculture + GameData.cities[i].commerce;
        }
        Thread keys = presser();
        try {
            synchronized (thread) {
                for (int month = 0; month < 36; month++) {
                    for (int f = 1; f <= 7; f++) {
                        if (GameData.factions[f].type > 0) {
                            ai.playMonth(GameData.factions[f]);
                        }
                    }
                }
            }
        } finally {
            keys.interrupt();
        }
        for (int i = 1; i <= 36; i++) {
            City c = GameData.cities[i];
            developed += c.agriculture + c.commerce;
            if (c.factionId == 0) {
                assertEquals(0, c.personCount);
                continue;
            }
            owned++;
            assertTrue(c.personCount > 0);
            // Soldiers must equal the people's troop sum and the leader must be first; the faction
            // name comes from the ruler's person entry.
            assertEquals(CampaignAi.sum(c.people, c.personCount), c.soldiers);
            assertEquals(c.leaderId, c.people[0].id);
            assertEquals(GameData.persons[c.factionId].name, c.factionName);
        }
        for (int f = 1; f <= 7; f++) {
            Faction faction = GameData.factions[f];
            // A faction keeps type equal to its slot while it has cities and drops to 0 without
            // them.
            assertEquals(faction.cityCount == 0 ? 0 : f, faction.type);
            boolean rulerHome = faction.cityCount == 0;
            for (int k = 0; k < faction.cityCount; k++) {
                City c = faction.cities[k];
                assertEquals(faction.id, c.factionId);
                for (int m = 0; m < c.personCount; m++) {
                    // The ruler is the person whose id is the faction id, with loyalty 100.
                    rulerHome |= c.people[m].id == faction.id && c.people[m].loyalty == 100;
                }
            }
            assertTrue(faction.name, rulerHome);
        }
        assertTrue("empty cities were occupied", owned > 19);
        assertTrue(developed > 0);
    }

    @Test
    public void aCapturedRulerGetsAnHeirAndAFactionWithoutCitiesIsOut() throws Exception {
        newGame();
        // planner drops the loaded cities, so only the three built below exist; the single large
        // draw repeats on every nextInt.
        planner(1000000);
        // Rebuilt with the game thread, unlike planner's.
        ai = new FactionAi(thread, null);
        GameData.factions = new Faction[8];
        City src = city(1, 1, 3, 3000), dst = city(2, 2, 2, 200), far = city(3, 2, 1, 1);
        link(src, dst);
        link(src, far);
        Person ruler = dst.people[0], heir = far.people[0];
        // The defending faction is keyed by its ruler's id, 220, so its cities' factionId uses
        // that id too.
        dst.factionId = dst.leaderId = ruler.id;
        far.factionId = ruler.id;
        ruler.loyalty = 100;
        Faction own = faction(1, src), foe = faction(ruler.id, dst, far);
        foe.heirIds = new short[] { heir.id };
        foe.heirCount = 1;
        GameData.factions[1] = own;
        GameData.factions[2] = foe;
        for (int f = 3; f <= 7; f++) GameData.factions[f] = faction(0);
        Thread keys = presser();
        try {
            synchronized (thread) {
                ai.move.source = src;
                ai.move.target = dst;
                ai.attack(own, 2);
                // no retreat: both defenders are captured and join the winners; the heir rules the rest
                assertEquals(1, dst.factionId);
                assertEquals(3, dst.personCount);
                assertTrue(ruler.loyalty < 100);
                assertEquals(heir.id, foe.id);
                assertEquals(heir.id, far.factionId);
                assertEquals(100, heir.loyalty);
                ai.move.source = dst;
                ai.move.target = far;
                ai.attack(own, 2);
                // After its last city falls, foe's month must still run.
                assertEquals(0, foe.cityCount);
                assertEquals(0, foe.type);
                assertEquals(1, far.factionId);
                ai.playMonth(foe);
            }
        } finally {
            keys.interrupt();
        }
        assertEquals(3, own.cityCount);
    }

    @Test
    public void withoutHeirsTheMostLoyalGeneralIsCrowned() {
        planner(1);
        GameData.factions = new Faction[8];
        City a = city(1, 5, 2, 200), b = city(2, 5, 1, 100);
        b.people[0].loyalty = 95;
        Faction f = faction(5, a, b);
        f.heirIds = new short[8];
        GameData.factions[1] = f;
        // heirIds has slots but heirCount stays 0, so there is no heir; loyalty 95 beats the 80 of
        // city a's generals.
        GameData.combat.chooseSuccessor((byte) 1);
        assertEquals(b.people[0].id, f.id);
        assertEquals(f.id, a.factionId);
        assertEquals(100, b.people[0].loyalty);
    }

    @Test
    public void bestAttackIsTheWeakestNeighbourAndANegativeRiskIsCancelled() {
        FactionAi ai = planner(5);
        City own = city(1, 1, 3, 3000), strong = city(2, 2, 3, 2500), weak = city(3, 3, 1, 500), empty = city(4, 0, 0, 0);
        own.food = 2000;
        link(own, strong);
        link(own, weak);
        link(own, empty);
        // The empty city (owner 0) is passed over; the value is own soldiers minus the target's.
        assertEquals(3000 - 500, ai.chooseBestAttack(faction(1, own)));
        assertEquals(3, ai.move.kind);
        assertSame(weak, ai.move.target);
        // With every draw 5, a limit of 2500 yields 2 and keeps kind 3.
        assertEquals(2, ai.rollRiskLimit(2500));
        assertEquals(3, ai.move.kind);
        // case -1 has its own threshold 0: a roll of 5 cancels the attack
        assertEquals(-1, ai.rollRiskLimit(-1));
        assertEquals(-1, ai.move.kind);
    }

    @Test
    public void transferSkipsAnInlandCityAndFillsTheFront() {
        FactionAi ai = planner(0);
        // inland borders only its own city home, while front borders the enemy.
        City inland = city(1, 1, 5, 0), home = city(2, 1, 5, 0), front = city(3, 1, 1, 0), enemy = city(4, 2, 1, 0);
        link(inland, home);
        link(front, home);
        link(front, enemy);
        int k = ai.planTransfer(faction(1, inland, front, home));
        assertEquals(1, ai.move.kind);
        assertSame(front, ai.move.source);
        // Four of home's five generals go, leaving home one.
        assertEquals(4, k);
        ai.transferUnits(k);
        assertEquals(5, front.personCount);
        assertEquals(1, home.personCount);
        assertEquals(home.leaderId, home.people[0].id);
    }

    @Test
    public void defenceConscriptsOnTheFrontAndSpreadsTheSoldiers() {
        FactionAi ai = planner(0);
        City c = city(1, 1, 4, 3600), enemy = city(2, 2, 1, 1000);
        link(c, enemy);
        c.gold = 90;
        c.population = 100000;
        ai.planDefence(faction(1, c));
        assertEquals(2, ai.move.kind);
        // Reset to 2500 so the asserted split does not depend on what planDefence recruited.
        c.soldiers = 2500;
        ai.distributeTroops();
        assertEquals(1000, c.people[1].troops);
        assertEquals(500, c.people[2].troops);
        assertEquals(0, c.people[3].troops);
    }

    @Test
    public void takeTurnReachesEachBranch() {
        // i % 350 >= 150: develop; a roll of 200 picks agriculture (200 % 4 == 0)
        FactionAi ai = planner(200);
        City c = city(1, 1, 2, 2000);
        c.gold = 500;
        ai.takeTurn(faction(1, c));
        assertTrue(c.agriculture > 0);
        assertTrue(c.gold < 500);
        // 10..49: a scheme on a random enemy city (30 % 36 + 1 = 31): lure its disloyal general
        ai = planner(30);
        c = city(1, 1, 2, 2000);
        // City 31 has two generals of 500 troops; the lured one leaves with his, so the enemy
        // keeps 500.
        City enemy = city(31, 2, 2, 1000);
        enemy.people[1].loyalty = 10;
        Person lured = enemy.people[1];
        ai.takeTurn(faction(1, c));
        assertEquals(3, c.personCount);
        assertSame(lured, c.people[2]);
        assertEquals(1, enemy.personCount);
        assertEquals(500, enemy.soldiers);
        // 50..149: recruit a found person (else search)
        ai = planner(100);
        c = city(1, 1, 2, 2000);
        c.reserves[c.reserveCount++] = new Person();
        ai.takeTurn(faction(1, c));
        assertEquals(3, c.personCount);
        assertEquals(0, c.reserveCount);
        // < 10: a market city short of gold sells food
        ai = planner(3);
        c = city(1, 1, 2, 2000);
        c.flags = 8;
        c.food = 600;
        ai.takeTurn(faction(1, c));
        // The sale takes 200 of the 600 food.
        assertEquals(400, c.food);
        assertEquals(150, c.gold);
    }
}
