/*
 * Plays the player's month through the real screens of a fresh game as faction 1, pressing keys by
 * reflection and painting after each press. Each test starts at difficulty 1 with every draw fixed
 * at 0 and the current city open; command fires a city menu entry, fire and chooseCity answer the
 * controller's choices, and result dismisses the result screen, checks that the month ended and
 * reopens the city. Tests compare the message and the city's figures, and the last one checks
 * CombatMath's rules directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The player's month: the turn prompt, the city commands through the city menu, and the rules under them. */
public class CityCommandsTest {

    GameController gc;
    City c, puyang, luoyang;
    Person[] p;

    /**
     * Every nextInt() returns v; nextInt(bound) and the other draws are not overridden.
     */
    static Random fixed(final int v) {
        return new Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    /** presses a game action's key on a canvas (its public keyPressed), then paints it */
    static void key(Canvas canvas, int action, int times) {
        try {
            for (int i = 0; i < times; i++) {
                // getMethod finds only public methods, so these canvases must declare keyPressed
                // and paint public; each press is followed by a paint into a 176 x 208 off-screen
                // image.
                canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, canvas.getKeyCode(action));
                canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, Image.createImage(176, 208).getGraphics());
            }
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the test reports the canvas's own failure.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Displayable on(Class type) {
        try {
            // Blocks until Phone shows a displayable of that type.
            return Phone.waitFor(type);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void newGame() throws Exception {
        Phone.start();
        new MenuCanvas(Phone.midlet).initGame();
        GameData.difficulty = 1;
        GameThread thread = new GameThread(Phone.midlet, GameData.factions[1]);
        thread.newGame();
        gc = thread.controller;
        GameData.combat.random = fixed(0);
        c = gc.currentCity; // 许昌: 曹操 曹仁 典韦 李典, flags 15
        // The city's live people array, so it follows changes.
        p = c.people;
        puyang = GameData.cities[11];
        luoyang = GameData.cities[4];
        gc.openCity();
    }

    @After
    public void title() {
        GameData.combat.random = new Random();
        // A fresh generator and the title screen let the next test start clean.
        Display.getDisplay(Phone.midlet).setCurrent(new MenuCanvas(Phone.midlet));
    }

    /** chooses the city menu's entry (col, row) with the city screen's FIRE key */
    void command(int col, int row) {
        CityCanvas cc = gc.cityCanvas;
        assertSame(cc, on(CityCanvas.class));
        cc.cursorCol = (byte) col;
        cc.cursorRow = (byte) row;
        // With inSubMenu set, FIRE acts on the entry under the cursor.
        cc.inSubMenu = true;
        key(cc, Canvas.FIRE, 1);
    }

    void fire(int down) {
        key(gc, Canvas.DOWN, down);
        key(gc, Canvas.FIRE, 1);
    }

    void chooseCity(City t) {
        // Steps right until t is chosen; it never ends if t is not offered.
        while (gc.choices[gc.choice] != t) {
            key(gc, Canvas.RIGHT, 1);
        }
        fire(0);
    }

    /** reads the result screen and presses its key: the month is over */
    String result() {
        ResultCanvas r = (ResultCanvas) on(ResultCanvas.class);
        key(r, Canvas.FIRE, 1);
        assertEquals(GameController.IDLE, gc.mode);
        assertSame(gc, on(GameController.class));
        gc.openCity();
        return r.message;
    }

    @Test
    public void turnPromptThenTheMapChoosesOneOfThePlayersCities() {
        gc.showTurnPrompt();
        assertEquals(GameController.PROMPT, gc.mode);
        fire(0);
        // The three player cities are offered, the month's current city first.
        assertEquals(3, gc.choiceCount);
        assertSame(c, gc.choices[gc.choice]);
        key(gc, Canvas.GAME_A, 1); // the month's city must be chosen
        key(gc, Canvas.RIGHT, 1);
        fire(0);
        assertSame(puyang, gc.currentCity);
        assertSame(puyang, gc.cityCanvas.selectedCity);
        assertSame(gc.cityCanvas, on(CityCanvas.class));
    }

    @Test
    public void moveTakesTheMarkedGeneralsToTheNeighbour() {
        command(0, 0);
        fire(0); // 濮阳
        assertEquals(3, gc.maxMarks); // one general stays
        fire(1);
        fire(1);
        fire(2); // 确定
        assertEquals("曹仁等移往濮阳", result());
        assertEquals(2, c.personCount);
        // Of 3300 soldiers, 1800 stay with the two remaining generals and 1500 leave with the
        // movers.
        assertEquals(1000 + 800, c.soldiers);
        assertEquals(6, puyang.personCount);
        assertSame(GameData.persons[7], puyang.people[5]);
    }

    @Test
    public void attackOccupiesAnEmptyCityOrLeavesForTheBattle() {
        City wan = GameData.cities[9];
        Person li = p[3];
        command(0, 1);
        chooseCity(wan);
        fire(3);
        fire(1);
        key(gc, Canvas.LEFT, 1);
        key(gc, Canvas.UP, 1);
        fire(0); // 10 gold
        fire(0); // no food
        assertEquals("占领了宛", result());
        assertEquals(1, wan.factionId);
        assertSame(li, wan.people[0]);
        // 1400 gold less the 10 sent leaves 1390; 宛 ends with 410.
        assertEquals(410, wan.gold);
        assertEquals(1390, c.gold);
        assertEquals(4, gc.player.cityCount);

        command(0, 1);
        chooseCity(luoyang);
        fire(1);
        fire(2);
        fire(0);
        fire(0);
        // An occupied target starts an AttackBattle behind a loading result screen, with two
        // generals left at home.
        assertTrue(gc.battle instanceof AttackBattle);
        assertTrue(((ResultCanvas) on(ResultCanvas.class)).loading);
        assertEquals(2, c.personCount);
    }

    @Test
    public void conscriptFillsTheGeneralsAndTheDigitEditorKeepsToTheLimit() {
        command(0, 2);
        assertEquals(700, gc.limit); // 4 generals x 1000 - 3300
        key(gc, Canvas.LEFT, 5); // the thousands at most
        key(gc, Canvas.RIGHT, 1);
        key(gc, Canvas.UP, 9); // 800 and 900 are undone
        key(gc, Canvas.RIGHT, 2);
        key(gc, Canvas.UP, 1); // 701 too
        fire(0);
        assertEquals("征得士兵700人", result());
        // 3300 + 700 soldiers, 1400 - 70 gold and 260000 - 700 people: one gold per ten soldiers.
        assertEquals(4000, c.soldiers);
        assertEquals(1330, c.gold);
        assertEquals(259300, c.population);
        assertEquals(1000, p[1].troops);
        assertEquals(1000, p[3].troops);
    }

    @Test
    public void transportMovesGoldThroughTheTradeCanvas() {
        command(0, 3);
        fire(0);
        TradeCanvas t = (TradeCanvas) on(TradeCanvas.class);
        key(t, Canvas.FIRE, 1);
        key(t, Canvas.UP, 2);
        key(t, Canvas.FIRE, 1);
        key(t, Canvas.DOWN, 3);
        key(t, Canvas.FIRE, 1);
        assertEquals("物资已运往濮阳", result());
        // Two gold move: 1400 becomes 1398.
        assertEquals(1398, c.gold);
        assertEquals(1302, puyang.gold);
    }

    @Test
    public void recruitAndSearch() {
        Person xu = GameData.persons[61], zhuge = GameData.persons[70];
        c.reserves[c.reserveCount++] = xu;
        c.members[c.memberCount++] = zhuge;
        command(1, 0);
        fire(0);
        fire(2); // 典韦 fails against 徐晃
        assertEquals("徐晃拒绝了登用", result());
        // A draw of 39 lets the second attempt succeed; 徐晃 brings 200 troops.
        GameData.combat.random = fixed(39);
        command(1, 0);
        fire(0);
        fire(0);
        assertEquals("徐晃加入了我军", result());
        assertEquals(5, c.personCount);
        assertEquals(0, c.reserveCount);
        assertEquals(3300 + 200, c.soldiers);

        // A draw of 61 finds the hidden 诸葛亮, who moves from members to reserves, and the searcher
        // gains 500 experience.
        GameData.combat.random = fixed(61);
        short exp = p[0].experience;
        command(1, 1);
        fire(0);
        assertEquals("发现了人才诸葛亮", result());
        assertSame(zhuge, c.reserves[0]);
        assertEquals(0, c.memberCount);
        assertEquals(exp + 500, p[0].experience);
    }

    @Test
    public void rewardAndAppoint() {
        command(1, 2);
        assertEquals(3, gc.rowCount); // not the ruler
        fire(0);
        RewardCanvas r = (RewardCanvas) on(RewardCanvas.class);
        key(r, Canvas.RIGHT, 1); // a treasure
        key(r, Canvas.DOWN, 1);
        key(r, Canvas.FIRE, 1);
        assertEquals("曹仁的忠诚上升到97", result());
        // The treasure is used up.
        assertEquals(0, c.treasures);

        gc.currentCity = puyang;
        gc.openCity();
        command(1, 3);
        fire(0);
        assertEquals("郭嘉就任太守", result());
        // 郭嘉, person 6, becomes leader and takes the first slot.
        assertEquals(6, puyang.leaderId);
        assertSame(GameData.persons[6], puyang.people[0]);
    }

    @Test
    public void developmentRaisesEachFigureAndPaysGold() {
        for (int row = 0; row < 4; row++) {
            command(2, row);
            fire(0);
            result();
        }
        // Each of the four commands costs 4 gold; agriculture and commerce rise by 19, population
        // by 1900, loyalty by 5.
        assertEquals(420 + 19, c.agriculture);
        assertEquals(350 + 19, c.commerce);
        assertEquals(260000 + 1900, c.population);
        assertEquals(80 + 5, c.loyalty);
        assertEquals(1400 - 4 * 4, c.gold);
    }

    @Test
    public void schemes() {
        Person hua = GameData.persons[40], lu = GameData.persons[37];
        hua.loyalty = 20;
        command(3, 0);
        chooseCity(luoyang);
        fire(1);
        fire(0);
        assertEquals("华雄投奔了我军", result());
        assertSame(hua, c.people[4]);
        assertEquals(2, luoyang.personCount);

        // A draw of 29 lowers 吕布 from 87 to 84.
        GameData.combat.random = fixed(29);
        command(3, 1);
        chooseCity(luoyang);
        fire(0);
        fire(0);
        assertEquals("吕布的忠诚下降到84", result());

        GameData.combat.random = fixed(0);
        command(3, 2);
        chooseCity(luoyang);
        fire(0);
        assertEquals("洛阳的民忠下降到64", result());
        // The unrest scheme leaves 吕布 at 84.
        assertEquals(87 - 3, lu.loyalty);
    }

    @Test
    public void viewPagesTheGeneralsAndUsesNoMonth() {
        command(3, 3);
        chooseCity(luoyang);
        CityCanvas cc = gc.cityCanvas;
        assertSame(luoyang, cc.targetCity);
        key(cc, Canvas.FIRE, 1);
        key(cc, Canvas.DOWN, 5);
        assertEquals(2, cc.listIndex);
        key(cc, Canvas.FIRE, 1);
        key(cc, Canvas.RIGHT, 1);
        // Viewing returns to the map in CHOOSE mode without ending the month; GAME_A leads back to
        // the city's first screen.
        key(cc, Canvas.FIRE, 1); // back to the map
        assertEquals(GameController.CHOOSE, gc.mode);
        key(gc, Canvas.GAME_A, 1);
        assertSame(cc, on(CityCanvas.class));
        assertEquals(0, cc.screen);
    }

    @Test
    public void facilities() {
        command(4, 0);
        fire(0);
        key(gc, Canvas.LEFT, 2);
        key(gc, Canvas.UP, 2);
        fire(0);
        result();
        assertEquals(1800, c.food);
        // Gold rises from 1400 to 1550 while food ends at 1800.
        assertEquals(1550, c.gold);

        command(4, 1);
        fire(1);
        ShopCanvas s = (ShopCanvas) on(ShopCanvas.class);
        key(s, Canvas.FIRE, 2);
        assertEquals("曹仁购得钢剑", result());
        assertEquals(4, p[1].firstItem);
        // The sword costs 220 gold and sets the buyer's first item to 4.
        assertEquals(1330, c.gold);

        command(4, 2);
        fire(2);
        assertEquals("典韦的智力上升到41", result());
        // The school costs 50 gold.
        assertEquals(1280, c.gold);

        p[2].stamina = 50;
        command(4, 3);
        // Only 典韦, with stamina lowered to 50, is listed; the stay costs 100 gold.
        assertEquals(1, gc.rowCount);
        fire(0);
        assertEquals("典韦的体力恢复到85", result());
        assertEquals(1180, c.gold);
    }

    @Test
    public void refusalsAndCancelsLeaveEverythingAndTheMonth() {
        c.flags = 0;
        puyang.personCount = 10;
        c.gold = 3;
        short food = c.food;
        // Each entry is column, row and FIRE presses; each must stop at a NOTICE with the matching
        // text.
        int[][] entries = { { 4, 0, 0 }, { 4, 2, 0 }, { 1, 3, 0 }, { 0, 0, 1 }, { 2, 0, 1 } };
        String[] said = { "本城没有市场", "本城没有学校", "君主亲自镇守此城", "目标城市武将已满", "黄金不足" };
        for (int i = 0; i < entries.length; i++) {
            command(entries[i][0], entries[i][1]);
            key(gc, Canvas.FIRE, entries[i][2]);
            assertEquals(GameController.NOTICE, gc.mode);
            assertEquals(said[i], gc.label);
            key(gc, Canvas.FIRE, 1);
        }
        command(1, 1);
        // The presses of key code -7 here and below must leave the city unchanged, as the final
        // asserts check.
        gc.keyPressed(-7);
        command(0, 3);
        fire(0);
        TradeCanvas t = (TradeCanvas) on(TradeCanvas.class);
        key(t, Canvas.DOWN, 3);
        key(t, Canvas.FIRE, 1);
        assertTrue(t.showingAlert); // 输送数量不能全为空!
        key(t, Canvas.FIRE, 1);
        t.keyPressed(-7);
        c.gold = 60;
        command(1, 2);
        fire(0);
        RewardCanvas r = (RewardCanvas) on(RewardCanvas.class);
        key(r, Canvas.FIRE, 2);
        key(r, Canvas.DOWN, 1);
        key(r, Canvas.FIRE, 1);
        assertTrue(r.alert); // 奖赏黄金不能为0!
        key(r, Canvas.GAME_A, 2);
        assertSame(gc.cityCanvas, on(CityCanvas.class));
        // Gold stays at the 60 set, and food, agriculture, people and 曹仁's loyalty 86 are as at
        // the start.
        assertEquals(60, c.gold);
        assertEquals(food, c.food);
        assertEquals(420, c.agriculture);
        assertEquals(4, c.personCount);
        assertEquals(86, p[1].loyalty);
    }

    @Test
    public void battleEndCrownsTheSuccessorAndEndsTheMonth() {
        gc.successorNeeded = true;
        gc.defeatedFaction = GameData.factions[2];
        gc.onBattleEnd();
        assertFalse(gc.successorNeeded);
        // Faction 2 takes its successor's id, 14, and music track 1 plays.
        assertEquals(14, GameData.factions[2].id);
        assertEquals(1, GameData.music.track);
        assertEquals(GameController.IDLE, gc.mode);
    }

    @Test
    public void rulesUnderTheCommands() {
        CombatMath m = GameData.combat;
        City t = new City();
        m.addAgriculture((short) 6, t);
        m.addAgriculture((short) 5, t);
        assertEquals(11, t.agriculture);
        // From a new City, raises of 6 and 5 give 11 and leave gold at -3.
        assertEquals(-3, t.gold);
        assertEquals(1234, m.digitsToShort(m.shortToDigits((short) 1234)));

        // discord: a target's loyalty over 89 adds 20 to his intelligence, over 96 adds 50
        Person agent = new Person(), target = new Person();
        agent.intelligence = 100;
        target.intelligence = 40;
        target.loyalty = 97;
        m.random = fixed(29);
        assertEquals(0, m.rollLoyaltyLoss(agent, target, 0));
        target.loyalty = 90;
        // Loyalty 90 passes only the first threshold, so the loss is 3 where 97 gives 0.
        assertEquals(3, m.rollLoyaltyLoss(agent, target, 0));

        Person s = GameData.persons[1]; // intelligence 95, strength 83
        // Each pair is a fixed draw and the expected packed result, kind in the low byte and
        // amount shifted left by 8: draw 10 gives kind 1 with amount 99 + 10 = 109, draw 119 gives
        // 0.
        int[][] packs = { { 119, 0 }, { 85, 4 + (1 << 8) }, { 61, 3 + (1 << 8) }, { 10, 1 + ((99 + 10) << 8) },
                { 11, 2 + ((99 + 11) << 8) } };
        for (int i = 0; i < packs.length; i++) {
            m.random = fixed(packs[i][0]);
            assertEquals(packs[i][1], m.rollSearch(s, (byte) 2));
        }

        // 31000 still fits a short, and updateRank cuts it to 30000.
        int[] exp = { 1999, 2000, 6999, 7000, 14999, 15000, 29999, 31000 };
        int[] rank = { 1, 2, 3, 4, 5, 6, 7, 8 };
        for (int i = 0; i < exp.length; i++) {
            s.experience = (short) exp[i];
            s.rankLevel = 0;
            m.updateRank(s);
            assertEquals(rank[i], s.rankLevel);
        }
        assertEquals(30000, s.experience);
        s.experience = 0;
        // Rank never falls: experience 0 keeps rank 8.
        m.updateRank(s);
        assertEquals(8, s.rankLevel);
    }
}
