/*
 * Runs a field battle between two generals' units on a 16 x 7 grid on its own thread, while the
 * BattleCanvas view draws it and feeds in the player's orders and strategies. The constructor
 * splits each general's troops into a guard and squads, places the right side, raises a wall
 * column for terrain 2, starts music and shows the view; setFormation places the left side and
 * start launches run. Each loop of run waits while the view has a panel, message, explosion or
 * submenu up, then checks for an end and plays a turn: any regroup, the computer's orders, every
 * left unit's action, then every right unit's unless confused, then the status countdown. Generals
 * and strategy points are static BattleUnit fields shared with the view; a nonzero resultCode ends
 * the loop, and endBattle writes the surviving troops back and returns to the map canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/** 两军野战的逻辑 (BattleCanvas 的后台) | the troop battle's logic behind BattleCanvas */
public final class TroopBattle implements Runnable {
    // 阵型: 每个阵型 10 个位置 (列, 行), 第 0 个是主将亲兵; 左方在 0..3 列, 右方镜像到 12..15 列
    private static final byte[][] FORMATIONS = new byte[][] {
        { 0, 3, 3, 2, 3, 3, 3, 4, 2, 2, 2, 3, 2, 4, 1, 2, 1, 3, 1, 4 },
        { 1, 3, 3, 3, 2, 2, 2, 4, 3, 1, 3, 5, 1, 1, 2, 3, 1, 5, 0, 3 },
        { 0, 3, 2, 0, 2, 1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 1, 2, 1, 4 },
        { 1, 3, 3, 0, 3, 6, 2, 1, 2, 5, 1, 2, 1, 4, 3, 2, 3, 4, 2, 3 } };
    // 各兵种的攻防系数: 亲兵, 步兵, 骑兵, 弓兵
    private static final byte[] POWER = new byte[] { 12, 10, 12, 8 };
    // 计策点数
    private static final byte[] COSTS = new byte[] { 2, 3, 3, 4, 5, 6 };
    // 回合上限
    private static final byte MAX_TURNS = 40;

    // 战场画布 (战棋画面)
    public GridBattleCanvas canvas;
    public sango.Sango midlet;
    public BattleCanvas view;
    public BattleFormulas formulas = new BattleFormulas();
    // 左方是否进攻方; false = 电脑发起的战斗
    public boolean leftAttacks;
    // 0 未开始, 1 战斗中, 2 指令面板
    public byte phase = 0;
    // 0 战斗中, >=1 结果 (TextRenderer.resultTexts)
    public byte resultCode = 0;
    // 败方主将减少的体力
    public short staminaLoss = 0;
    // 四行的指令: 0 主将, 1..3 兵种
    public byte[] orders = new byte[] { 1, 1, 1, 1 };
    /**
     * The computer's orders by row, refilled for rows 1..3 on every playTurn; entry 0, the guard's
     * row, keeps its initial 1, under which act never moves the unit.
     */
    public byte[] rightOrders = new byte[] { 1, 1, 1, 1 };
    public byte selectedRow = 0;
    /**
     * Unit 0 of each array is the general's guard; leftCount and rightCount equal the array
     * lengths, at most 10.
     */
    public BattleUnit[] leftUnits;
    public BattleUnit[] rightUnits;
    public byte leftCount = 0;
    public byte rightCount = 0;
    /**
     * Alive troops per unit type 0..3, refilled by countTroops.
     */
    public short[] leftTroops = new short[4];
    public short[] rightTroops = new short[4];
    // 双方状态: (种类 << 4) | 剩余回合; 1 鼓舞, 2 混乱
    public byte leftStatus = 0;
    /**
     * Same encoding as leftStatus; kind 1 on either side raises strike damage, kind 2 is read only
     * here on the right side, where it skips that side's moves.
     */
    public byte rightStatus = 0;
    /**
     * Indexed [row][col]; free() treats the bits 0x30 as blocked, so the 0x20 wall and 0x10 tower
     * cells stop movement while the 0x02 gate cell does not.
     */
    public byte[][] terrainMap = new byte[7][16];
    public byte mapWidth = 16;
    public byte mapHeight = 7;
    /**
     * Index of the left side's formation in FORMATIONS; a regroup moves it to (formation + 1) % 4.
     */
    public byte formation = 0;
    /**
     * Turns played; reaching MAX_TURNS with no other result sets resultCode 4.
     */
    public byte turn = 0;
    /**
     * A two-step flag: useStrategy sets regroupPending, resumeAfterStrategy turns it into regroup,
     * and the next playTurn consumes it.
     */
    public boolean regroupPending = false;
    public boolean regroup = false;
    /**
     * Lets endBattle do its work only once.
     */
    public boolean ended = false;

    public TroopBattle(GridBattleCanvas canvas, sango.Sango midlet, Person left, Person right, boolean leftAttacks, byte terrain) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.leftAttacks = leftAttacks;
        // The generals and strategy points sit in static BattleUnit fields shared with the view;
        // intelligence 95 gives 9 points.
        BattleUnit.leftGeneral = left;
        BattleUnit.rightGeneral = right;
        BattleUnit.strategyPoints = (byte) (left.intelligence / 10);
        BattleFormulas.loadGenerals();
        leftUnits = buildUnits(left);
        leftCount = (byte) leftUnits.length;
        rightUnits = buildUnits(right);
        rightCount = (byte) rightUnits.length;
        // Only the right side is placed here, in formation nextPositive() % 4; the left side waits
        // for setFormation.
        place(rightUnits, (byte) (GameData.combat.nextPositive() % 4), false);
        if (terrain == 2) {
            // 城墙在守方阵前: 0x20 城墙, 0x10 箭楼, 0x02 城门
            int col = leftAttacks ? 11 : 4;
            for (int r = 0; r < 7; r++) {
                terrainMap[r][col] = (byte) (r == 3 ? 0x02 : r == 2 || r == 4 ? 0x10 : 0x20);
            }
        }
        GameData.music.track = (byte) (2 + GameData.combat.nextPositive() % 3);
        GameData.music.play(GameData.music.track);
        view = new BattleCanvas(this, left, right, terrain);
        Display.getDisplay(midlet).setCurrent(view);
    }

    // 把武将的兵分成亲兵与至多 9 队士兵 (兵种 1..3 轮流)
    private BattleUnit[] buildUnits(Person p) {
        // Example: 457 troops give a guard of 45 and 412 for squads; (412 + 99) / 100 = 5 squads,
        // four of 412 / 5 = 82 and a last one of 412 - 82 * 4 = 84 that takes the remainder.
        short guard = (short) (p.troops / 10);
        int rest = p.troops - guard;
        int squadCount = (rest + 99) / 100;
        // The cap keeps the units at 10, the positions one formation holds; past it squads grow
        // beyond 100, so 2000 troops give 9 squads of 200.
        if (squadCount > 9) {
            squadCount = 9;
        }
        BattleUnit[] units = new BattleUnit[squadCount + 1];
        for (int i = 0; i <= squadCount; i++) {
            units[i] = new BattleUnit();
            // Squads cycle through types 1, 2, 3, 1 and so on; unit 0 is type 0.
            units[i].unitType = (byte) (i == 0 ? 0 : (i - 1) % 3 + 1);
            units[i].troops = (short) (i == 0 ? guard : i < squadCount ? rest / squadCount : rest - rest / squadCount * (squadCount - 1));
        }
        return units;
    }

    private void place(BattleUnit[] units, byte formationIndex, boolean left) {
        for (int i = 0; i < units.length; i++) {
            // Each formation row stores column, row pairs for ten units; the right side mirrors
            // the column, so column 3 becomes 12.
            byte col = FORMATIONS[formationIndex][i * 2];
            units[i].position.first = left ? col : (byte) (15 - col);
            units[i].position.second = FORMATIONS[formationIndex][i * 2 + 1];
        }
    }

    public void setFormation(byte formationIndex) {
        formation = formationIndex;
        place(leftUnits, formationIndex, true);
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * Waits on this object's monitor, so resume() or resumeAfterStrategy() ends the wait early; an
     * interrupt simply ends it too.
     */
    public final synchronized void pause(int ms) {
        try {
            wait(ms);
        } catch (InterruptedException e) {
        }
    }

    public synchronized void resume() {
        notifyAll();
    }

    // 成功的变阵之后, 画布的确认来这里一次 | after a successful regroup the canvas's confirm comes here once
    public void resumeAfterStrategy() {
        if (regroupPending) {
            regroupPending = false;
            regroup = true;
        }
        resume();
    }

    public void run() {
        while (true) {
            // 指令面板, 计策信息与爆炸时暂停; 画布打开面板时不重画, 由这里画
            for (int w = 0; phase == 2 || view.strategyMessageShown || view.showingExplosion || view.subMenuOpen; w++) {
                // Repaints once on entering the wait, then polls every 100 ms until the view
                // clears every flag.
                if (w == 0) {
                    view.repaint();
                }
                pause(100);
            }
            // Also checked before a turn because useStrategy and applyExplosion deal damage
            // without calling checkEnd.
            checkEnd();
            if (resultCode > 0) {
                break;
            }
            playTurn();
            if (resultCode > 0) {
                break;
            }
            view.repaint();
            // The delay shrinks as the speed setting grows: speed 2 waits 400 ms, speed 5 waits
            // 100 ms.
            pause(100 * (6 - GameData.settings.speed));
        }
        view.repaint();
    }

    public void playTurn() {
        if (regroup) {
            regroup = false;
            // 变阵: 换下一个阵型; 目标格被敌军或城墙占住的部队留在原地
            formation = (byte) ((formation + 1) % 4);
            // Every left unit is lifted off the grid (column -1) with its old column saved, so
            // units not yet moved do not block each other's targets.
            byte[] old = new byte[leftCount];
            for (int i = 0; i < leftCount; i++) {
                old[i] = leftUnits[i].position.first;
                leftUnits[i].position.first = -1;
            }
            boolean changed = true;
            // A dead unit, or one whose target cell is blocked, drops back to its old column;
            // dropping back can block another unit's target, so the pass repeats until nothing
            // changes.
            while (changed) {
                changed = false;
                for (int i = 0; i < leftCount; i++) {
                    BattleUnit u = leftUnits[i];
                    if (u.position.first < 0 && (!u.alive || !free(FORMATIONS[formation][i * 2], FORMATIONS[formation][i * 2 + 1]))) {
                        u.position.first = old[i];
                        changed = true;
                    }
                }
            }
            for (int i = 0; i < leftCount; i++) {
                BattleUnit u = leftUnits[i];
                // Units still lifted take their target cell, with the frame act uses for movement.
                if (u.position.first < 0) {
                    u.position.first = FORMATIONS[formation][i * 2];
                    u.position.second = FORMATIONS[formation][i * 2 + 1];
                    u.frame = 3;
                }
            }
        }
        // 电脑的指令: 主将待命, 各兵种按体力选择; 电脑进攻时不待命
        for (byte i = 1; i < 4; i++) {
            rightOrders[i] = formulas.chooseStance(BattleUnit.rightGeneral, BattleUnit.leftGeneral);
            if (!leftAttacks && rightOrders[i] == 1) {
                rightOrders[i] = 0;
            }
        }
        // Read once before the left side acts, so a confused right side skips all its actions this
        // turn.
        boolean confused = rightStatus >> 4 == 2;
        // Both loops stop as soon as a strike sets a result.
        for (int i = 0; i < leftCount && resultCode <= 0; i++) {
            act(leftUnits[i], true);
        }
        for (int i = 0; i < rightCount && resultCode <= 0 && !confused; i++) {
            act(rightUnits[i], false);
        }
        leftStatus = countDown(leftStatus);
        rightStatus = countDown(rightStatus);
        if (++turn >= MAX_TURNS && resultCode <= 0) {
            resultCode = 4;
        }
    }

    /**
     * The low four bits count turns left: 0x15 steps to 0x14, down to 0x11 and then 0, so
     * encouragement set to 5 covers five turns of strikes and confusion set to 3 covers three
     * turns.
     */
    private byte countDown(byte status) {
        return (byte) ((status & 15) <= 1 ? 0 : status - 1);
    }

    // 一支部队按指令行动
    public void act(BattleUnit u, boolean left) {
        if (!u.alive) {
            return;
        }
        // Orders are per row and a unit's row is its type; dir is +1 for the left side, which
        // advances toward column 15, and -1 for the right.
        byte order = left ? orders[u.unitType] : rightOrders[u.unitType];
        int dir = left ? 1 : -1;
        byte c = u.position.first;
        byte r = u.position.second;
        // Order 2 falls back one column if that cell is free and never attacks.
        if (order == 2) {
            if (free(c - dir, r)) {
                u.position.first = (byte) (c - dir);
            }
            u.frame = 2;
            return;
        }
        BattleUnit[] foes = left ? rightUnits : leftUnits;
        BattleUnit near = null;
        // 99 exceeds any distance on the grid (at most 21), so any alive foe is found; ties keep
        // the earlier foe.
        int best = 99;
        for (int i = 0; i < foes.length; i++) {
            if (foes[i].alive) {
                int d = Math.abs(foes[i].position.first - c) + Math.abs(foes[i].position.second - r);
                if (d < best) {
                    best = d;
                    near = foes[i];
                }
            }
        }
        if (near == null) {
            return;
        }
        // Only orthogonal neighbours fight in melee; the frame toggles between 0 and 1 to animate.
        if (best == 1) {
            u.frame = (byte) (u.frame == 0 ? 1 : 0);
            strike(u, near, left, false);
            return;
        }
        // Archers scan up to four cells straight ahead in their own row and shoot the first alive
        // foe; own units and walls in between do not stop the shot.
        if (u.unitType == 3) {
            for (int k = 1; k <= 4; k++) {
                BattleUnit t = unitAt(c + dir * k, r, foes);
                if (t != null) {
                    u.frame = (byte) (u.frame == 0 ? 1 : 0);
                    view.startArrow(u.position, t.position, !left);
                    view.repaint();
                    for (int w = 0; view.arrowFlying && w < 100; w++) {
                        pause(20);
                    }
                    view.arrowFlying = false;
                    strike(u, t, left, true);
                    return;
                }
            }
        }
        // No attack was possible: order 0 steps forward or else one row toward the nearest foe,
        // order 3 steps one column toward it (possibly backward) or else one row, other orders
        // such as 1 stay put. Example: a left unit at (5,3) with its nearest foe at (8,1) under
        // order 0 tries (6,3), then (5,2).
        u.frame = 3;
        int dc = near.position.first - c;
        int dr = near.position.second - r;
        if (order == 0) {
            if (free(c + dir, r)) {
                u.position.first = (byte) (c + dir);
            } else if (dr != 0 && free(c, r + (dr > 0 ? 1 : -1))) {
                u.position.second = (byte) (r + (dr > 0 ? 1 : -1));
            }
        } else if (order == 3) {
            if (dc != 0 && free(c + (dc > 0 ? 1 : -1), r)) {
                u.position.first = (byte) (c + (dc > 0 ? 1 : -1));
            } else if (dr != 0 && free(c, r + (dr > 0 ? 1 : -1))) {
                u.position.second = (byte) (r + (dr > 0 ? 1 : -1));
            }
        }
    }

    // 攻击: 闪光 (画不到的部队等到超时), 然后扣兵
    public void strike(BattleUnit u, BattleUnit t, boolean left, boolean shot) {
        // Damage always uses the attacking side's general.
        Person g = left ? BattleUnit.leftGeneral : BattleUnit.rightGeneral;
        int dmg;
        if (shot) {
            dmg = formulas.rollShotDamage(g, POWER[u.unitType], POWER[t.unitType]);
        } else {
            dmg = formulas.rollMeleeDamage(g, POWER[u.unitType], POWER[t.unitType]);
            // A melee roll of 0 is replaced by the minimum damage; shots get no such floor.
            if (dmg == 0) {
                dmg = formulas.computeMinDamage(g, POWER[u.unitType], POWER[t.unitType]);
            }
        }
        if (dmg <= 0) {
            return;
        }
        // Encouragement multiplies by 1.5 in integer arithmetic: 7 becomes 10.
        if ((left ? leftStatus : rightStatus) >> 4 == 1) {
            dmg = dmg * 3 / 2;
        }
        t.hit = true;
        view.repaint();
        // Gives the canvas up to 10 x 20 ms to show and clear the hit flash.
        for (int w = 0; t.hit && w < 10; w++) {
            pause(20);
        }
        t.hit = false;
        damage(t, dmg);
        // Checked after each hit so the loops in playTurn stop at once.
        checkEnd();
    }

    public void damage(BattleUnit t, int dmg) {
        // Damage equal to or above the troops kills: 50 troops and 50 damage leave 0 and alive
        // false.
        if (t.troops <= dmg) {
            t.troops = 0;
            t.alive = false;
        } else {
            t.troops -= dmg;
        }
    }

    private BattleUnit unitAt(int c, int r, BattleUnit[] units) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].alive && units[i].position.first == c && units[i].position.second == r) {
                return units[i];
            }
        }
        return null;
    }

    public boolean free(int c, int r) {
        // Dead units never block a cell, since unitAt skips them.
        return c >= 0 && c < mapWidth && r >= 0 && r < mapHeight && (terrainMap[r][c] & 0x30) == 0
            && unitAt(c, r, leftUnits) == null && unitAt(c, r, rightUnits) == null;
    }

    // 主将亲兵覆没 5/6, 士兵全灭 1/2
    public void checkEnd() {
        if (resultCode > 0) {
            return;
        }
        byte code = 0;
        // Order matters: a lost guard outranks lost squads, and if both guards fall the left
        // side's loss, code 5, is reported.
        if (!leftUnits[0].alive) {
            code = 5;
        } else if (!rightUnits[0].alive) {
            code = 6;
        } else if (!hasTroops(leftUnits)) {
            code = 1;
        } else if (!hasTroops(rightUnits)) {
            code = 2;
        }
        if (code == 0) {
            return;
        }
        boolean leftLost = code == 1 || code == 5;
        Person loser = leftLost ? BattleUnit.leftGeneral : BattleUnit.rightGeneral;
        Person winner = leftLost ? BattleUnit.rightGeneral : BattleUnit.leftGeneral;
        if (code >= 5) {
            // 10 plus nextPositive() % 11 gives 10..20, doubled when the loser's breakthrough roll
            // fails, then capped at stamina: stamina 25 and a doubled 30 take 25.
            int loss = 10 + GameData.combat.nextPositive() % 11;
            // 突围失败, 体力多减一倍
            if (!formulas.rollBreakthrough(loser, winner)) {
                loss *= 2;
            }
            if (loss > loser.stamina) {
                loss = loser.stamina;
            }
            loser.stamina -= loss;
            staminaLoss = (short) loss;
        }
        int exp = winner.experience + GameData.combat.rollExperience(winner, 30);
        winner.experience = (short) (exp > 30000 ? 30000 : exp);
        GameData.combat.updateRank(winner);
        // Set last; the early return above keeps the rewards from being paid twice.
        resultCode = code;
    }

    private boolean hasTroops(BattleUnit[] units) {
        // Squads only, from index 1: a side with no squads counts as out of troops.
        for (int i = 1; i < units.length; i++) {
            if (units[i].alive) {
                return true;
            }
        }
        return false;
    }

    public byte strategyCost(byte i) {
        return COSTS[i];
    }

    // 付出计策点, 判定成败, 生效 (5 火攻只准备爆炸)
    public boolean useStrategy(byte i) {
        // Points are paid before any check, so a refused or failed strategy still costs them.
        BattleUnit.strategyPoints -= COSTS[i];
        Person l = BattleUnit.leftGeneral;
        Person r = BattleUnit.rightGeneral;
        // Fire is refused once the guard stands at column 13 or more, where its three-column blast
        // would pass column 15.
        if (i == 5 && leftUnits[0].position.first >= 13) {
            return false;
        }
        // 混乱对主将体力低, 忠诚低的敌人才有效
        if (!(i == 2 ? formulas.canHit(l, r) : GameData.combat.rollHit(l, r))) {
            return false;
        }
        switch (i) {
            case 0:
                // (1 << 4) | 5 is 0x15, encouragement for five turns; case 2 below sets 0x23,
                // confusion for three.
                leftStatus = (1 << 4) | 5;
                break;
            case 1:
                regroupPending = true;
                break;
            case 2:
                rightStatus = (2 << 4) | 3;
                break;
            case 3:
                // 落石: 打击敌方最前一列
                int front = 15;
                for (int k = 0; k < rightCount; k++) {
                    if (rightUnits[k].alive && rightUnits[k].position.first < front) {
                        front = rightUnits[k].position.first;
                    }
                }
                for (int k = 0; k < rightCount; k++) {
                    if (rightUnits[k].alive && rightUnits[k].position.first == front) {
                        damage(rightUnits[k], GameData.combat.rollDamage(l, 80));
                    }
                }
                break;
            case 4:
                // 伏兵: 敌方每一队
                for (int k = 0; k < rightCount; k++) {
                    if (rightUnits[k].alive) {
                        damage(rightUnits[k], GameData.combat.rollDamage(l, 40));
                    }
                }
                break;
            case 5:
                // Fire only restarts the view's animation; applyExplosion deals the damage.
                view.animFrame = 0;
                break;
        }
        return true;
    }

    // 爆炸范围: 主将右边 3 列, 上下各 1 行 (与画布的 boom 图一致)
    public void applyExplosion() {
        BattleUnit guard = leftUnits[0];
        // Rows top..top+2 with top clamped at 0: a guard at (10,3) hits columns 11..13 and rows
        // 2..4, a guard on row 0 hits rows 0..2.
        int top = guard.position.second - 1 < 0 ? 0 : guard.position.second - 1;
        for (int k = 0; k < rightCount; k++) {
            BattleUnit t = rightUnits[k];
            if (t.alive && t.position.first > guard.position.first && t.position.first <= guard.position.first + 3
                && t.position.second >= top && t.position.second <= top + 2) {
                damage(t, GameData.combat.rollDamage(BattleUnit.leftGeneral, 120));
            }
        }
    }

    public void countTroops() {
        for (int i = 0; i < 4; i++) {
            leftTroops[i] = 0;
            rightTroops[i] = 0;
        }
        for (int i = 0; i < leftCount; i++) {
            if (leftUnits[i].alive) {
                leftTroops[leftUnits[i].unitType] += leftUnits[i].troops;
            }
        }
        for (int i = 0; i < rightCount; i++) {
            if (rightUnits[i].alive) {
                rightTroops[rightUnits[i].unitType] += rightUnits[i].troops;
            }
        }
    }

    // 双方主将的兵 = 剩下的士兵 (亲兵在内); 可重复调用
    public short battleResult(boolean left) {
        countTroops();
        // Rewrites both generals' troops from the alive units on each call, so repeated calls give
        // the same values.
        BattleUnit.leftGeneral.troops = (short) (leftTroops[0] + leftTroops[1] + leftTroops[2] + leftTroops[3]);
        BattleUnit.rightGeneral.troops = (short) (rightTroops[0] + rightTroops[1] + rightTroops[2] + rightTroops[3]);
        return left ? BattleUnit.leftGeneral.troops : BattleUnit.rightGeneral.troops;
    }

    // 回到战棋画面; 电脑发起的战斗还要叫醒等待中的电脑回合
    public void endBattle() {
        if (ended) {
            return;
        }
        ended = true;
        battleResult(true);
        Display.getDisplay(midlet).setCurrent(canvas);
        canvas.repaint();
        if (!leftAttacks) {
            // notifyAll needs the engine's monitor, hence the synchronized block.
            synchronized (canvas.engine) {
                canvas.engine.notifyAll();
            }
        }
    }
}
