package unnamed;

import javax.microedition.lcdui.Display;

import sango.Sango;

/**
 * 战场引擎 | Base of the grid battle (DefenceBattle: a computer faction attacks the player's city; AttackBattle: the player
 * attacks). The unit arrays are by SIDE: own* = the player's generals (grid bit 64), foes/positions = the computer's
 * (grid bit 128). gold/food are what the attacker carries, cityGold/cityFood the city's stores.
 */
public abstract class Engine implements Runnable {
    public Sango sango;
    public GridBattleCanvas canvas;
    /** 电脑方 AI, 也负责找电脑方的退路 | the computer's AI; pickRetreatCity() finds its retreat city */
    public AiController ai;
    /** 战场所在城市 */
    public City city;
    /** 电脑方势力 (君主编号) */
    public short factionId;
    /** 玩家方势力 */
    public short playerFactionId;
    public Person[] ownUnits;
    public byte ownCount;
    /** 0 在场, 1 离场, 2 被擒, 3 败走, >=4 本回合不能行动 */
    public byte[] ownStatus;
    public ValuePair[] ownPos;
    public Person[] foes;
    public byte foeCount;
    public byte[] foeStatus;
    public ValuePair[] positions;
    public short gold;
    public short food;
    public short cityGold;
    public short cityFood;
    /** 战后撤退时的序号 | cursor over own+foe units after the battle */
    public byte index;
    /** 玩家可退的城市 | the player's retreat cities */
    public byte[] retreatCities = new byte[8];
    public byte retreatCount;
    public boolean captured;
    public boolean settled;
    /** 行动力 | action points of the side whose turn it is */
    public byte actionPoints;
    public String message;
    public byte powerBonus;

    /** 计策: 名称, 行动力, 距离, 威力 (8 补给, 10 休养 对自己) | tactics: name, AP, range, base */
    public static final String[] ACTION_NAMES = { "火计", "落石", "水攻", "乱射", "奇袭", "伏兵", "火箭", "夜袭", "补给", "连环", "休养" };
    public static final byte[] ACTION_COST = { 4, 5, 6, 3, 4, 5, 6, 7, 4, 8, 3 };
    public static final byte[] ACTION_RANGE = { 3, 2, 3, 2, 1, 2, 4, 3, 0, 5, 0 };
    public static final short[] ACTION_BASE = { 300, 400, 450, 200, 300, 350, 400, 500, 300, 600, 40 };
    /** 地形消耗: 0 平原 1 草地 2 城门 3 道路 4 村庄 5 树林 6 沼泽 7 丘陵 8-12 山地, 13-15 河/崖/城墙 不能通过 */
    public static final byte[] TERRAIN_COST = { 1, 1, 1, 1, 1, 2, 3, 2, 3, 3, 3, 3, 3, 99, 99, 99 };

    public abstract void initBoard();

    public abstract void placeUnit(Person unit, byte cityIndex, boolean playerSide);

    public abstract void settleBattle(boolean playerLost);

    /** 开战: 地图, 布阵, 图片, 画面, AI, 音乐 | start of a battle */
    public final void startBattle() {
        for (byte r = 0; r < MapData.rows; r++) {
            for (byte c = 0; c < MapData.columns; c++) {
                MapData.grid[r][c] = 0;
            }
        }
        GameData.combat.loadMap(this.city.mapId);
        this.initBoard();
        GameImages.loadBattleImages();
        this.canvas = new GridBattleCanvas(this);
        this.ai = new TacticsAi(this, this.canvas);
        GameData.music.track = 2;
        GameData.music.play(GameData.music.track);
        GameData.music.start();
        Display.getDisplay(this.sango).setCurrent(this.canvas);
        // 攻方先行 | the attacker moves first
        if (this instanceof AttackBattle) {
            this.canvas.nextTurn();
        } else {
            this.endTurn();
        }
    }

    /** 玩家结束回合, 电脑方行动 | the player's turn ends; the computer's turn runs on its own thread */
    public final void endTurn() {
        this.canvas.phase = 1;
        this.canvas.aiTurn = true;
        this.canvas.repaint();
        new Thread(this).start();
    }

    public final void run() {
        synchronized (this) {
            this.actionPoints = (byte) GameData.combat.rollSpeed(this.foes[0]);
            this.ai.beginTurn();
        }
        Display.getDisplay(this.sango).callSerially(this.canvas);
    }

    public final int occupancy(byte cell) {
        return cell & 0xC0;
    }

    /** 0 = 可以站人 | 0 when a unit may stand on the cell */
    public final int terrainBlock(byte cell) {
        return (cell & 0xC0) | (TERRAIN_COST[cell & 15] > 9 ? 1 : 0);
    }

    public final int moveCost(byte cell, byte strength) {
        if (this.terrainBlock(cell) != 0) {
            return 99;
        }
        int cost = TERRAIN_COST[cell & 15];
        // strength 高的将领走山林少用一点 | strong generals cross rough ground a little cheaper
        return cost > 1 && strength > 70 ? cost - 1 : cost;
    }

    public final byte factionIndex(short rulerId) {
        return GameData.combat.findIndexByCode(rulerId);
    }

    /** 武将离开战场 (已安置到城市) | a general placed in a city leaves the field */
    public final void leaveField(Person p, boolean playerSide) {
        Person[] u = playerSide ? this.ownUnits : this.foes;
        byte[] st = playerSide ? this.ownStatus : this.foeStatus;
        ValuePair[] pos = playerSide ? this.ownPos : this.positions;
        byte n = playerSide ? this.ownCount : this.foeCount;
        for (byte i = 0; i < n; i++) {
            if (u[i] == p && (st[i] == 0 || st[i] > 3)) {
                st[i] = 1;
                MapData.grid[pos[i].second][pos[i].first] &= 0x3f;
            }
        }
    }

    /** 玩家可退的相邻城市 | the neighbours of c the player may retreat to */
    public final void findRetreatCities(City c) {
        this.retreatCount = 0;
        for (byte j = 0; j < c.neighbourCount; j++) {
            City n = GameData.cities[c.neighbours[j]];
            if ((n.factionId == this.playerFactionId && n.personCount < 10) || n.factionId == 0) {
                this.retreatCities[this.retreatCount++] = n.id;
            }
        }
    }

    /** u[0..n) 成为城中守将 | u[0..n) become the city's generals */
    public final void storeUnits(byte[] st, Person[] u, byte n) {
        this.city.soldiers = 0;
        for (byte i = 0; i < 10; i++) {
            this.city.people[i] = i < n ? u[i] : null;
            if (i < n) {
                this.city.soldiers += u[i].troops;
                st[i] = 0;
            }
        }
        this.city.personCount = n;
    }

    public final void refresh() {
        this.canvas.repaint();
    }

    public final byte actionCount(Person p) {
        int n = 1 + p.intelligence / 10;
        return (byte) (n > ACTION_NAMES.length ? ACTION_NAMES.length : n);
    }

    public final boolean canPerform(int unit, int target, byte action, boolean playerSide) {
        if (action == 8 || action == 10) {
            return true;
        }
        ValuePair u = playerSide ? this.ownPos[unit] : this.positions[unit];
        ValuePair t = playerSide ? this.positions[target] : this.ownPos[target];
        if (Math.abs(u.first - t.first) + Math.abs(u.second - t.second) > ACTION_RANGE[action]) {
            return false;
        }
        int terrain = MapData.grid[t.second][t.first] & 15;
        switch (action) {
            case 0:
            case 6:
                return terrain != 6;
            case 1:
                return terrain >= 7;
            case 2:
                return terrain == 6 || terrain == 3;
            case 5:
                return terrain == 5;
        }
        return true;
    }

    public final int actionCost(byte action) {
        return ACTION_COST[action];
    }

    /** >0 成功 (损兵或恢复的数目) | the effect amount, >0 on success */
    public final int resolveAttack(Person user, Person target, byte action, byte bonus) {
        if (action == 8 || action == 10) {
            return GameData.combat.rollRecovery(user, ACTION_BASE[action] + bonus);
        }
        if (!GameData.combat.rollHit(user, target)) {
            return 0;
        }
        return GameData.combat.rollDamage(user, ACTION_BASE[action] + bonus);
    }

    public final void reportSuccess(int dmg, byte action) {
        this.message = ACTION_NAMES[action] + "成功！" + (action == 8 ? "兵力+" : action == 10 ? "体力+" : "敌损兵") + dmg;
    }

    /**
     * 损兵; 兵尽则败走或被擒, 体力尽则被擒 | troops lost; a general without troops is routed (3) or captured (2),
     * one without HP is captured. playerSide = the player's side acts (t is a computer general).
     */
    public final void applyCasualties(Person t, byte[] tStates, byte ti, byte ui, int dmg, boolean playerSide) {
        if (dmg > t.troops) {
            dmg = t.troops;
        }
        t.troops -= dmg;
        if ((t.troops <= 0 || t.stamina <= 0) && (tStates[ti] == 0 || tStates[ti] > 3)) {
            Person u = playerSide ? this.ownUnits[ui] : this.foes[ui];
            ValuePair c = playerSide ? this.positions[ti] : this.ownPos[ti];
            tStates[ti] = (byte) (t.stamina <= 0 || GameData.combat.rollEscape(t, u) < 0 ? 2 : 3);
            MapData.grid[c.second][c.first] &= 0x3f;
            this.message = (this.message == null ? "" : this.message + " ") + t.name + (tStates[ti] == 2 ? "被擒" : "败走");
        }
    }
}
