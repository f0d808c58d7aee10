/*
 * Tests TroopBattle, the fight between two generals' units, through its BattleCanvas on the
 * emulated phone. Before each test the phone starts with battle images loaded, speed 4 and music
 * off. The battle helper builds the fight, waits for its view to be on screen, and stores it in
 * the static canvas that paint and press draw on, so it must run before any key press. The tests
 * cover a scripted battle that hands back to a grid battle, movement and archer orders, strategy
 * costs and outcomes, and the result codes, stamina loss and turn limit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TroopBattleTest {

    /**
     * hp becomes stamina out of a fixed maximum of 100; force, intelligence, hp and loyalty are
     * cast to byte, so callers keep them within 0 to 127.
     */
    static Person general(int id, int troops, int force, int intelligence, int hp, int loyalty) {
        Person p = new Person();
        p.id = (short) id;
        p.name = "将" + id;
        p.troops = (short) troops;
        p.force = (byte) force;
        p.intelligence = (byte) intelligence;
        p.stamina = (byte) hp;
        p.maxStamina = (byte) 100;
        p.loyalty = (byte) loyalty;
        return p;
    }

    @Before
    public void phone() throws Exception {
        Phone.start();
        GameImages.loadBattleImages();
        GameData.settings.speed = 4;
        GameData.music.active = false;
    }

    static TroopBattle battle(Person left, Person right) throws InterruptedException {
        return battle(null, left, right, true);
    }

    static TroopBattle battle(GridBattleCanvas grid, Person left, Person right, boolean leftAttacks) throws InterruptedException {
        TroopBattle b = new TroopBattle(grid, Phone.midlet, left, right, leftAttacks, (byte) 0);
        // Waits at most 100 × 20 ms, about 2 s, for the new view to become the current display.
        for (int i = 0; i < 100 && Phone.current() != b.view; i++) {
            Thread.sleep(20);
        }
        canvas = b.view;
        return b;
    }

    static int sum(BattleUnit[] units) {
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            n += units[i].alive ? units[i].troops : 0;
        }
        return n;
    }

    static Image screen;
    static BattleCanvas canvas;

    static void paint() {
        // One 176 × 208 off-screen image is made on first use and reused by every later paint.
        if (screen == null) {
            screen = Image.createImage(176, 208);
        }
        canvas.paint(screen.getGraphics());
    }

    static void press(int action) {
        canvas.keyPressed(canvas.getKeyCode(action));
        paint();
    }

    @Test
    public void wholeTroopBattleWithScriptedKeysHandsTheTroopsBack() throws Exception {
        Person me = general(1, 600, 90, 80, 90, 90);
        Person foe = general(2, 120, 40, 30, 60, 60);
        // the computer attacks: its turn waits on the engine until the battle hands back
        final Engine engine = new Engine() {
            public void initBoard() {
            }

            public void placeUnit(Person unit, byte cityIndex, boolean won) {
            }

            public void settleBattle(boolean won) {
            }
        };
        engine.ownPos = new ValuePair[] { new ValuePair() };
        GridBattleCanvas grid = new GridBattleCanvas(engine);
        final boolean[] woken = new boolean[1];
        // Plays the computer's waiting turn: it blocks on the engine's monitor and sets woken only
        // once notified, which the test checks after the result is dismissed.
        Thread ai = new Thread() {
            public void run() {
                synchronized (engine) {
                    try {
                        engine.wait();
                        woken[0] = true;
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        ai.start();
        TroopBattle b = battle(grid, me, foe, false);
        BattleCanvas view = b.view;
        assertEquals(7, b.leftCount);
        assertEquals(600, sum(b.leftUnits));
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        paint(); // phase 0: formation 1 placed, battle started
        assertEquals(1, b.phase);
        assertEquals(1, b.leftUnits[0].position.first);
        press(Canvas.FIRE); // open the order panel
        assertEquals(2, b.phase);
        // Rows 1 to 3 each get DOWN then two RIGHTs, setting order 3 for each; the check reads
        // entry 3.
        for (int row = 1; row < 4; row++) {
            press(Canvas.DOWN);
            press(Canvas.RIGHT);
            press(Canvas.RIGHT); // 突击
        }
        assertEquals(3, b.orders[3]);
        press(Canvas.FIRE);
        assertEquals(1, b.phase);
        // Polls up to 1200 × 20 ms, about 24 s, painting each time, until resultCode turns
        // positive; both 2 and 6 are accepted endings.
        for (int i = 0; i < 1200 && b.resultCode <= 0; i++) {
            Thread.sleep(20);
            paint();
        }
        assertTrue(b.resultCode == 2 || b.resultCode == 6);
        paint();
        assertTrue(view.messageShown);
        // At the end each general's troops equal the living troops of its side, and the player's
        // general gains experience.
        assertEquals(sum(b.leftUnits), me.troops);
        assertTrue(me.troops > 0);
        assertEquals(sum(b.rightUnits), foe.troops);
        assertTrue(me.experience > 0);
        // Dismissing the result must notify the engine, waking the ai thread, and return the
        // display to the grid canvas.
        press(Canvas.FIRE);
        ai.join(2000);
        assertTrue(woken[0]);
        assertTrue(Phone.waitFor(GridBattleCanvas.class) == grid);
    }

    @Test
    public void ordersMoveTheRowsAndArchersShoot() throws Exception {
        TroopBattle b = battle(general(1, 1000, 80, 80, 80, 80), general(2, 1000, 80, 80, 80, 80));
        // orders are indexed by unitType and each act moves one step: 前进 to column 3, 后退 back to 2
        // with frame 2, while 待命 stays put.
        b.setFormation((byte) 2);
        BattleUnit s = b.leftUnits[1];
        b.orders[s.unitType] = 0; // 前进
        b.act(s, true);
        assertEquals(3, s.position.first);
        b.orders[s.unitType] = 2; // 后退
        b.act(s, true);
        assertEquals(2, s.position.first);
        assertEquals(2, s.frame);
        b.orders[s.unitType] = 1; // 待命
        b.act(s, true);
        assertEquals(2, s.position.first);
        // 突击: toward the nearest enemy, then a strike when next to it
        BattleUnit e = b.rightUnits[1];
        // With the enemy in column 5 on the same row, two charging acts bring the unit to column 4
        // beside it, and the third strikes instead of moving.
        e.position.first = 5;
        e.position.second = s.position.second;
        b.orders[s.unitType] = 3;
        b.act(s, true);
        b.act(s, true);
        assertEquals(4, s.position.first);
        short before = e.troops;
        b.act(s, true);
        assertEquals(4, s.position.first);
        assertTrue(e.troops < before);
        // an archer shoots along its row instead of moving (a roll may miss)
        BattleUnit a = b.leftUnits[3];
        assertEquals(3, a.unitType);
        int troops = sum(b.rightUnits);
        e.position.second = a.position.second;
        e.position.first = 6;
        // Phase 1 and view state 2 let shots animate; up to 40 acts allow for misses, and the
        // archer never leaves column 2.
        b.phase = 1;
        b.view.state = 2; // the battle screen animates the arrows
        for (int i = 0; i < 40 && sum(b.rightUnits) == troops; i++) {
            b.act(a, true);
        }
        assertEquals(2, a.position.first);
        assertTrue(sum(b.rightUnits) < troops);
        assertFalse(b.view.arrowFlying);
    }

    @Test
    public void strategiesSpendTheirPointsAndWorkOrFail() throws Exception {
        Person me = general(1, 1000, 80, 100, 80, 80);
        TroopBattle b = battle(me, general(2, 1000, 80, 0, 80, 80));
        BattleCanvas view = b.view;
        b.setFormation((byte) 0);
        b.phase = 2;
        view.state = 2;
        // Entry 0 set to order 4 makes FIRE open the strategy sub-menu; with 5 points, five RIGHTs
        // reach 火攻, which costs 6, so it is refused and nothing is spent.
        b.orders[0] = 4;
        BattleUnit.strategyPoints = 5;
        press(Canvas.FIRE);
        assertTrue(view.subMenuOpen);
        for (int i = 0; i < 5; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE); // 火攻 costs 6
        assertEquals("战术能力不够", view.message);
        assertEquals(5, BattleUnit.strategyPoints);
        press(Canvas.FIRE); // acknowledged
        assertFalse(view.strategyMessageShown);
        // 落石 on the enemy's front column
        BattleUnit.strategyPoints = 30;
        int front = b.rightUnits[1].troops + b.rightUnits[2].troops + b.rightUnits[3].troops;
        // 落石 costs 4 points, taking 30 to 26, and lowers the combined troops of enemy units 1 to
        // 3.
        assertTrue(b.useStrategy((byte) 3));
        assertEquals(26, BattleUnit.strategyPoints);
        assertTrue(b.rightUnits[1].troops + b.rightUnits[2].troops + b.rightUnits[3].troops < front);
        // 混乱 fails against a ruler, and the enemy idles when it works
        BattleUnit.rightGeneral.loyalty = 100;
        assertFalse(b.useStrategy((byte) 2));
        assertEquals(0, b.rightStatus);
        BattleUnit.rightGeneral.loyalty = 10;
        BattleUnit.rightGeneral.stamina = 20;
        assertTrue(b.useStrategy((byte) 2));
        assertEquals(2, b.rightStatus >> 4);
        // 鼓舞 marks the left side for 5 turns, then blocks the menu
        assertTrue(b.useStrategy((byte) 0));
        assertEquals(0x15, b.leftStatus);
        // 变阵 regroups once in the next turn, however often the canvas calls back
        assertTrue(b.useStrategy((byte) 1));
        b.leftUnits[1].position.first = 5;
        // Two resumeAfterStrategy calls still regroup only once: after playTurn unit 1 is back at
        // column 3 and both regroup flags are clear.
        b.resumeAfterStrategy();
        b.resumeAfterStrategy();
        b.playTurn();
        assertEquals(3, b.leftUnits[1].position.first); // formation 1, slot 1
        assertFalse(b.regroup || b.regroupPending);
        // 火攻: fails with the general in column 13 or more, else animates and burns the area
        b.leftUnits[0].position.first = 13;
        assertFalse(b.useStrategy((byte) 5));
        b.leftUnits[0].position.first = 10;
        b.leftUnits[0].position.second = 3;
        view.animFrame = 5;
        assertTrue(b.useStrategy((byte) 5));
        assertEquals(0, view.animFrame);
        BattleUnit in = b.rightUnits[4];
        BattleUnit out = b.rightUnits[5];
        // After applyExplosion the unit at (13, 4) loses troops while the one at (14, 4) keeps all
        // of its troops.
        in.position.first = 13;
        in.position.second = 4;
        out.position.first = 14;
        out.position.second = 4;
        short t1 = in.troops;
        short t2 = out.troops;
        b.applyExplosion();
        assertTrue(in.troops < t1);
        assertEquals(t2, out.troops);
        // Failed casts cost too: 26 - 3 (混乱 fails) - 3 (混乱 works) - 2 (鼓舞) - 3 (变阵) - 6 (火攻 fails)
        // - 6 (火攻 works) = 3.
        assertEquals(26 - 3 - 3 - 2 - 3 - 6 - 6, BattleUnit.strategyPoints);
        // a failed roll spends the points too
        me.intelligence = 0;
        BattleUnit.rightGeneral.intelligence = 100;
        assertFalse(b.useStrategy((byte) 4));
    }

    @Test
    public void resultCodesStaminaLossAndTurnLimit() throws Exception {
        Person me = general(1, 500, 80, 80, 15, 80);
        Person foe = general(2, 500, 80, 80, 80, 80);
        TroopBattle b = battle(me, foe);
        // Killing unit 0, the guard, ends with code 5 and a stamina loss of 10 to 15 taken from
        // the general's 15, and a second checkEnd does not take it again.
        b.leftUnits[0].alive = false;
        b.checkEnd();
        assertEquals(5, b.resultCode);
        assertTrue(b.staminaLoss >= 10 && b.staminaLoss <= 15);
        assertEquals(15 - b.staminaLoss, me.stamina);
        assertEquals(450, b.battleResult(true)); // the guard is lost, the other units stay
        assertEquals(500, b.battleResult(false));
        assertEquals(500, b.battleResult(false)); // a recount, as paint repeats it
        b.checkEnd();
        assertEquals(15 - b.staminaLoss, me.stamina);

        b = battle(general(1, 500, 80, 80, 80, 80), foe = general(2, 500, 80, 80, 80, 80));
        // Killing every right unit but index 0 ends with code 2, costs no stamina and leaves
        // battleResult(false) at the guard's 50.
        for (int i = 1; i < b.rightCount; i++) {
            b.rightUnits[i].alive = false;
        }
        b.checkEnd();
        assertEquals(2, b.resultCode);
        assertEquals(0, b.staminaLoss);
        assertEquals(80, foe.stamina);
        assertEquals(50, b.battleResult(false)); // only his guard is left

        b = battle(general(1, 500, 80, 80, 80, 80), general(2, 500, 80, 80, 80, 80));
        b.setFormation((byte) 0);
        // At turn 39 one more playTurn reaches the turn limit, result code 4.
        b.turn = 39;
        b.playTurn();
        assertEquals(4, b.resultCode);
    }
}
