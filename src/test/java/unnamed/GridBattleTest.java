/*
 * Builds small battle worlds in the static GameData arrays and plays grid battles through the
 * headless MicroEmulator host that Phone starts. The tests check how battles settle, how armies
 * deploy, move costs, retreat choices and pathfinding. world() resets the arrays before each test,
 * and city(), general() and link() then write straight into them, so every test depends on that
 * reset. key() sends a press and repaints like the phone. until() polls the canvas phase, which
 * moves on by itself while the test sleeps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GridBattleTest {

    Faction me, cpu;

    /**
     * Max stamina is fixed at 100 and intelligence at 60. The casts narrow the arguments, so a
     * value outside the field's range wraps: hp 200 stored in the byte stamina becomes -56.
     */
    static Person general(int id, int troops, int hp, int loyalty) {
        Person p = new Person();
        p.id = (short) id;
        p.name = "将" + id;
        p.troops = (short) troops;
        p.stamina = (byte) hp;
        p.maxStamina = 100;
        p.intelligence = 60;
        p.loyalty = (byte) loyalty;
        return p;
    }

    /**
     * Gold and food start at 1000, so later asserts of 300, 400 or 2000 show what a battle moved.
     * Without a faction the city keeps the default factionId. The id indexes GameData.cities, so
     * it must stay below 37.
     */
    static City city(int id, Faction f, int map, Person... people) {
        City c = new City();
        c.id = (byte) id;
        c.name = "城" + id;
        c.mapId = (byte) map;
        c.gold = c.food = 1000;
        // Appending to the faction's city array and bumping cityCount is what later lets cityCount
        // asserts count conquests and losses.
        if (f != null) {
            c.factionId = f.id;
            f.cities[f.cityCount++] = c;
        }
        for (int i = 0; i < people.length; i++) {
            c.people[c.personCount++] = people[i];
        }
        GameData.cities[id] = c;
        return c;
    }

    /**
     * Each call appends to both neighbour lists, so linking the same pair twice lists each city
     * twice.
     */
    static void link(City a, City b) {
        a.neighbours[a.neighbourCount++] = b.id;
        b.neighbours[b.neighbourCount++] = a.id;
    }

    @Before
    public void world() throws Exception {
        // Phone.start launches the emulator only on its first call; later tests reuse the same
        // MIDlet.
        Phone.start();
        GameData.cities = new City[37];
        GameData.factions = new Faction[8];
        for (int i = 0; i < 8; i++) {
            Faction f = GameData.factions[i] = new Faction();
            // Faction 0 gets id -1 and the others their own index, so me has id 1 and cpu has id
            // 2; type always equals the index.
            f.id = (short) (i == 0 ? -1 : i);
            f.name = "势" + i;
            f.type = (byte) i;
            f.cities = new City[36];
        }
        me = GameData.factions[1];
        cpu = GameData.factions[2];
    }

    /**
     * Gives up after 200 polls of 50 ms, about ten seconds, then the assert fails and shows the
     * phase reached so far.
     */
    static void until(GridBattleCanvas c, int phase) throws Exception {
        for (int i = 0; i < 200 && c.phase != phase; i++) {
            Thread.sleep(50);
        }
        assertEquals(phase, c.phase);
    }

    static void key(GridBattleCanvas c, int action) {
        // Action 0 sends the raw key code -6 instead of a game action's code. Each press is
        // followed by a paint on a 176x208 offscreen image, as Phone.press does.
        c.keyPressed(action == 0 ? -6 : c.getKeyCode(action));
        c.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void playerAttacksMovesAndTakesTheCityWhenTheComputerWithdraws() throws Exception {
        // The player attacks with two generals and 300 gold and 500 food. The lone defender has
        // only 50 troops and can withdraw to refuge, the computer's one other neighbouring city.
        City home = city(1, me, 1);
        Person weak = general(20, 50, 30, 100);
        City target = city(2, cpu, 1, weak);
        City refuge = city(3, cpu, 1);
        link(home, target);
        link(target, refuge);
        GameController gc = new GameController();
        gc.init(Phone.midlet, new GameThread(Phone.midlet, me));
        Person[] party = { general(1, 800, 90, 100), general(11, 500, 80, 90) };
        AttackBattle bf = new AttackBattle(Phone.midlet, gc, me.id, home, target, party, (byte) 2, (short) 300, (short) 500);
        bf.startBattle();
        GridBattleCanvas c = bf.canvas;
        assertSame(c, Phone.waitFor(GridBattleCanvas.class));
        assertEquals(0, c.phase);
        int ap = bf.actionPoints;
        ValuePair p = bf.ownPos[0];
        int from = p.first * 100 + p.second;
        // Sets bit 0x20 on all four orthogonal neighbours, so whichever way the leader steps he
        // lands on a flagged cell. The asserts expect the message and troops falling from 800 to
        // at most 600.
        for (int d = -1; d <= 1; d += 2) {
            MapData.grid[p.second][p.first + d] |= 0x20;
            MapData.grid[p.second + d][p.first] |= 0x20;
        }
        key(c, Canvas.FIRE); // the leader under the cursor: 移动
        key(c, Canvas.FIRE);
        int[] way = { Canvas.LEFT, Canvas.UP, Canvas.DOWN };
        // Tries left, then up, then down, and stops as soon as the position changes, since some of
        // those cells may be impassable.
        for (int i = 0; i < 3 && p.first * 100 + p.second == from; i++) {
            key(c, way[i]);
        }
        assertTrue(p.first * 100 + p.second != from && bf.actionPoints < ap);
        // After the move the new cell's top two bits read 64 and the old cell's read 0, so the
        // unit's mark travels with it.
        assertEquals(64, MapData.grid[p.second][p.first] & 0xC0);
        assertEquals(0, MapData.grid[from % 100][from / 100] & 0xC0);
        assertEquals("中计谋十面埋伏", bf.message);
        assertTrue(party[0].troops <= 600);
        key(c, Canvas.FIRE);
        key(c, 0); // 结束回合
        key(c, Canvas.FIRE);
        until(c, 5); // the weak leader withdraws
        key(c, Canvas.FIRE);
        until(c, 8);
        key(c, Canvas.FIRE);
        assertTrue(bf.settled);
        // The city passes to the player with leader 1 and both attackers. Its gold becomes the 300
        // the attackers carried. The refuge ends at 2000: its own 1000 plus 1000 more.
        assertEquals(me.id, target.factionId);
        assertEquals(1, target.leaderId);
        assertEquals(2, target.personCount);
        assertSame(party[1], target.people[1]);
        assertEquals(300, target.gold);
        assertSame(weak, refuge.people[0]);
        assertEquals(2000, refuge.gold);
        assertEquals(1, cpu.cityCount);
        assertSame(target, me.cities[1]);
    }

    @Test
    public void computerAttacksAndThePlayerRetreatsToHisOtherCity() throws Exception {
        // The computer attacks the player's two-general city with one general carrying 200 gold
        // and 400 food; the player's city 4 is the only retreat.
        Person ruler = general(1, 800, 90, 100), officer = general(11, 500, 80, 90);
        City home = city(1, me, 2, ruler, officer);
        City other = city(4, me, 2);
        City src = city(2, cpu, 2);
        link(home, other);
        link(home, src);
        Person[] party = { general(2, 900, 90, 100) };
        DefenceBattle b = new DefenceBattle(Phone.midlet, new GameThread(Phone.midlet, me), cpu.id, src, home, party, (byte) 1,
                (short) 200, (short) 400);
        b.startBattle();
        GridBattleCanvas c = b.canvas;
        until(c, 0); // the computer's lone leader has no target within reach
        key(c, Canvas.FIRE);
        // Three DOWN presses move the menu cursor from its first entry to the retreat entry.
        for (int i = 0; i < 3; i++) {
            key(c, Canvas.DOWN);
        }
        key(c, Canvas.FIRE); // 撤退
        assertEquals(7, c.phase);
        key(c, Canvas.FIRE); // the leader goes to 城4: the battle is lost
        assertEquals(6, c.phase);
        key(c, Canvas.FIRE); // the stores
        // The asserts expect the store phase to select the officer, the general left after the
        // ruler has gone.
        assertSame(officer, c.selectedUnit);
        key(c, Canvas.FIRE);
        assertTrue(b.settled);
        // The winner's city keeps only its single attacker and the carried 200 gold and 400 food.
        // City 4 takes both defenders and rises from 1000 to 2000 food.
        assertEquals(cpu.id, home.factionId);
        assertSame(party[0], home.people[0]);
        assertEquals(1, home.personCount);
        assertEquals(200, home.gold);
        assertEquals(400, home.food);
        assertEquals(2, other.personCount);
        assertEquals(2000, other.food);
        assertEquals(1, me.cityCount);
        assertEquals(2, cpu.cityCount);
    }

    /** The battle is over: the player's general 0 is captured, every computer general stands, all are placed. */
    static void ends(Engine e) {
        e.ownPos = new ValuePair[] { new ValuePair() };
        e.ownStatus = new byte[10];
        e.ownStatus[0] = 2;
        e.foeStatus = new byte[10];
        // Setting index past every unit and building the canvas directly lets settleBattle run
        // without startBattle or any turn being played.
        e.index = (byte) (e.ownCount + e.foeCount);
        e.canvas = new GridBattleCanvas(e);
        e.settleBattle(true);
        assertEquals(10, e.foeCount); // no room for the captive beyond ten
        assertEquals(10, e.city.personCount);
        // The tenth slot still holds general 29, the last of the generals numbered 20 to 29, so
        // the captive did not displace anyone.
        assertEquals(29, e.city.people[9].id);
    }

    @Test
    public void theWinnerKeepsTheStoresAndCaptivesStayWithinTenSlots() throws Exception {
        Person[] ten = new Person[10];
        for (int i = 0; i < 10; i++) {
            ten[i] = general(20 + i, 100, 50, 90);
        }
        // the computer takes the player's city with ten generals: the carried stores become the city's
        City home = city(1, me, 1, general(1, 100, 50, 100));
        // The source city is null and the attackers carry 300 gold and 500 food, which replace the
        // city's own 1000 and 1000.
        DefenceBattle b = new DefenceBattle(Phone.midlet, new GameThread(Phone.midlet, me), cpu.id, null, home, ten, (byte) 10,
                (short) 300, (short) 500);
        ends(b);
        assertEquals(300, home.gold);
        assertEquals(500, home.food);
        assertEquals(cpu.id, home.factionId);
        // ten defenders beat back the player's attack
        GameController gc = new GameController();
        gc.init(Phone.midlet, new GameThread(Phone.midlet, me));
        City target = city(2, cpu, 1, ten);
        // The lone player general is built with 1 troop, 1 stamina and 1 loyalty and carries no
        // stores. A defence that holds must leave the target's 1000 gold untouched.
        AttackBattle bf = new AttackBattle(Phone.midlet, gc, me.id, null, target, new Person[] { general(2, 1, 1, 1) },
                (byte) 1, (short) 0, (short) 0);
        ends(bf);
        assertEquals(1000, target.gold);
    }

    /**
     * Gives an AttackBattle with no controller, no source city and a TacticsAi attached by hand,
     * so engine and AI methods can be called without a canvas.
     */
    AttackBattle engine(City target) {
        AttackBattle bf = new AttackBattle(Phone.midlet, null, me.id, null, target, new Person[] { general(1, 1, 1, 1) },
                (byte) 1, (short) 0, (short) 0);
        bf.ai = new TacticsAi(bf, null);
        return bf;
    }

    @Test
    public void armiesDeployAroundTheGate() {
        City t = city(2, cpu, 4, general(20, 1, 1, 1), general(21, 1, 1, 1), general(22, 1, 1, 1));
        GameData.combat.loadMap((byte) 4); // gate (22,15): both steps flip
        AttackBattle bf = engine(t);
        bf.initBoard();
        // On map 4 the defending leader sits exactly on (22,15). The other two defenders sit at or
        // right of column 21 and at or below row 11. The attacking leader sits in column 13 or 14.
        assertEquals(22, bf.positions[0].first);
        assertEquals(15, bf.positions[0].second);
        for (int i = 1; i < 3; i++) {
            assertTrue(bf.positions[i].first >= 21 && bf.positions[i].second >= 11);
        }
        assertTrue(bf.ownPos[0].first == 13 || bf.ownPos[0].first == 14);
        assertEquals(128, MapData.grid[15][22] & 0xC0);
        assertEquals(1, bf.foeStatus[3]);
        // DefenceBattle scans column 31 too
        MapData.grid = new byte[19][32];
        MapData.grid[5][31] = 2;
        DefenceBattle b = new DefenceBattle(Phone.midlet, null, cpu.id, null, t, new Person[0], (byte) 0, (short) 0, (short) 0);
        b.initBoard();
        assertEquals(31, b.ownPos[0].first);
        assertEquals(5, b.ownPos[0].second);
    }

    @Test
    public void moveCostKeepsUnitsOffOccupiedAndImpassableCells() {
        Engine e = engine(city(2, cpu, 1));
        // A plain cell with 50 costs 1. The same cell with bit 0x20 and value 5 costs 2, and value
        // 5 with 80 costs 1. The 0x80 bit and terrain 15 both cost more than 26.
        assertEquals(1, e.moveCost((byte) 0, (byte) 50));
        assertEquals(2, e.moveCost((byte) (0x20 | 5), (byte) 50));
        assertEquals(1, e.moveCost((byte) 5, (byte) 80));
        assertTrue(e.terrainBlock((byte) 0x40) != 0 && e.terrainBlock((byte) 13) != 0);
        assertTrue(e.moveCost((byte) 0x80, (byte) 50) > 26 && e.moveCost((byte) 15, (byte) 50) > 26);
        assertTrue(e.occupancy((byte) 0x80) > 0);
    }

    @Test
    public void retreatCitiesAreOwnOrEmptyNeighboursWithRoom() {
        City t = city(2, cpu, 1);
        City full = city(3, cpu, 1);
        // Setting personCount to 10 fills city 3, so it is not offered as a retreat.
        full.personCount = 10;
        City mine = city(4, me, 1);
        link(t, full);
        link(t, mine);
        AttackBattle e = engine(t);
        // Before findRetreatCities runs, pickRetreatCity returns -1. After it runs, only the
        // player's city 4 is counted. The unowned city 5, linked afterwards, is what
        // pickRetreatCity then returns.
        assertEquals(-1, e.ai.pickRetreatCity());
        e.findRetreatCities(t);
        assertEquals(1, e.retreatCount);
        assertEquals(4, e.retreatCities[0]);
        City empty = city(5, null, 1);
        link(t, empty);
        assertEquals(5, e.ai.pickRetreatCity());
    }

    @Test
    public void computePathWalksToAFreeCellBesideTheTargetOnTheBottomRow() {
        MapData.grid = new byte[19][32];
        // An occupant at (11,18) and terrain 13 at (10,17) leave (9,18) as the only free cell
        // beside target (10,18), since row 19 is off the grid.
        MapData.grid[18][11] = (byte) 0x80;
        MapData.grid[17][10] = 13;
        TacticsAi ai = (TacticsAi) engine(city(2, cpu, 1)).ai;
        UnitPlan path = new UnitPlan();
        ai.computePath((byte) 20, (byte) 17, (byte) 10, (byte) 18, path);
        int x = 20, y = 17;
        // The path is stored last step first, so it is replayed from the end. Direction 1 moves
        // up, 2 down, 3 left and 4 right, and replaying from (20,17) must end at (9,18).
        for (int i = path.count - 1; i >= 0; i--) {
            byte d = path.members[i];
            x += d == 3 ? -1 : d == 4 ? 1 : 0;
            y += d == 1 ? -1 : d == 2 ? 1 : 0;
        }
        assertEquals(9, x);
        assertEquals(18, y);
    }
}
