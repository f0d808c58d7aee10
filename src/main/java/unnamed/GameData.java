/*
 * Holds the campaign's shared state in static fields and builds it from data files one cell at a
 * time. In each set…Field(row, col, value) method, column 0 creates the object at index row and
 * later columns fill it in. setPersonField needs column 1 of a row before column 2, because the
 * city it reads is stored between the two calls. finishLoading calls combat, so initRandom must
 * run before it. revealAdults is meant for each new year.
 */
package unnamed;

/** 全局游戏数据 | Global game state and data loading (all static) */
public final class GameData {

    /** 城市 1..36 */
    public static City[] cities;
    /** 势力 1..7 */
    public static Faction[] factions;
    /** 武将 1..229 (行号 = 编号) */
    public static Person[] persons;
    /** 唯一的计算器 | the one calculator object */
    public static Duel combat;
    /** 月 1..12 */
    public static byte month;
    /** 年 */
    public static short year;
    /** 游戏模式, 只支持 1 */
    public static byte difficulty;
    public static SaveSlot[] saves;
    public static Settings settings;
    /** 兵器店 */
    public static ShopStock[] shops;
    public static MidiPlayer music;
    public static String startText = "按确定键开始游戏";
    /** 开始的年份 */
    public static final short START_YEAR = 190;

    /** 道具: 名称与价格 | items: name and price */
    public static ItemDef[] itemDefs = new ItemDef[] {
        new ItemDef("无", 0, 0),
        new ItemDef("短剑", 50, 0), new ItemDef("长剑", 100, 0), new ItemDef("铁剑", 150, 0),
        new ItemDef("钢剑", 220, 0), new ItemDef("短枪", 60, 0), new ItemDef("长枪", 120, 0),
        new ItemDef("铁枪", 180, 0), new ItemDef("钢枪", 260, 0), new ItemDef("铁刀", 140, 0),
        new ItemDef("大刀", 240, 0), new ItemDef("铁戟", 300, 0), new ItemDef("蛇矛", 600, 0),
        new ItemDef("双剑", 450, 0), new ItemDef("铁鞭", 350, 0), new ItemDef("神刀", 2000, 0),
        new ItemDef("短弓", 80, 0), new ItemDef("长弓", 160, 0), new ItemDef("铁弓", 240, 0),
        new ItemDef("强弓", 360, 0), new ItemDef("连弩", 500, 0), new ItemDef("宝弓", 700, 0),
        new ItemDef("神戟", 1800, 0), new ItemDef("神弓", 1900, 0), new ItemDef("战马", 150, 0),
        new ItemDef("良马", 300, 0), new ItemDef("兵书", 200, 0), new ItemDef("战袍", 250, 0),
        new ItemDef("铁甲", 400, 0), new ItemDef("宝马", 800, 0), new ItemDef("神驹", 2000, 0)
    };

    /** 各兵器店的货物 (城市的 shopIndex) | stock of each shop, by City.shopIndex */
    public static final byte[][] SHOP_STOCK = new byte[][] {
        { 1, 2, 3, 4, 5, 6, 7, 8, 16, 17, 18, 19, 24, 25, 26, 27 },
        { 2, 3, 4, 9, 6, 7, 8, 10, 17, 18, 19, 20, 24, 25, 26, 28 },
        { 3, 4, 13, 9, 7, 8, 10, 11, 18, 19, 20, 21, 25, 26, 28, 30 },
        { 4, 13, 14, 9, 8, 10, 11, 12, 19, 20, 21, 23, 25, 26, 27, 28 },
        { 4, 13, 14, 10, 8, 11, 22, 15, 19, 20, 21, 16, 25, 26, 27, 28 }
    };

    /** 读入时正在处理的武将所在城市 */
    private static City personCity;

    public static final void initRandom() {
        // The one Duel is shared through GameData.combat by all rolls and helpers.
        combat = new Duel();
        combat.initRandom();
    }

    private static short toShort(String v) {
        // The text is trimmed before parsing; a non-number throws NumberFormatException, and the
        // cast wraps values outside the short range.
        return (short) Integer.parseInt(v.trim());
    }

    /** kingdom.dat: 君主编号, 继承人编号... */
    public static final void setKingdomField(short row, byte col, String v) {
        if (col == 0) {
            Faction f = new Faction();
            factions[row] = f;
            // A faction's id is its ruler's person id; linkPersons later uses it to look up the
            // faction name.
            f.id = toShort(v);
            f.heirIds = new short[8];
            f.cities = new City[36];
        } else if (toShort(v) > 0) {
            Faction f = factions[row];
            f.heirIds[f.heirCount++] = toShort(v);
        }
    }

    /** city.dat: 名称, 君主, 金, 粮, 农业, 商业, 防御, 人口, 民忠, 宝物, 设施, 太守, 兵器店, 地图, 相邻城市... */
    public static final void setCityField(short row, byte col, String v) {
        City c;
        if (col == 0) {
            c = new City();
            cities[row] = c;
            // A city's id is its row, which matches the 1..36 indices used everywhere.
            c.id = (byte) row;
            c.name = v;
            return;
        }
        c = cities[row];
        short n = toShort(v);
        switch (col) {
            case 1: c.factionId = n; break;
            case 2: c.gold = n; break;
            case 3: c.food = n; break;
            case 4: c.agriculture = n; break;
            case 5: c.commerce = n; break;
            case 6: c.defense = n; break;
            // Population can exceed the short range, so it is parsed as an int.
            case 7: c.population = Integer.parseInt(v.trim()); break;
            case 8: c.loyalty = (byte) n; break;
            case 9: c.treasures = (byte) n; break;
            case 10: c.flags = (byte) n; break;
            case 11: c.leaderId = n; break;
            case 12: c.shopIndex = (byte) n; break;
            case 13: c.mapId = (byte) n; break;
            default:
                // Columns after 13 are neighbour ids; zeros are skipped.
                if (n > 0) {
                    c.neighbours[c.neighbourCount++] = (byte) n;
                }
        }
    }

    /**
     * person.dat: 名称, 城市, 名单 (0 武将, 1 在野, 2 未发现, 3 以后出现), 武力, 智力, 体力, 最大体力, 忠诚,
     * 兵力, 经验, 等级, 兵器, 道具, 年龄, 统率, 粮
     */
    public static final void setPersonField(short row, byte col, String v) {
        Person p;
        if (col == 0) {
            p = new Person();
            persons[row] = p;
            p.id = row;
            p.name = v;
            p.alive = true;
            return;
        }
        p = persons[row];
        short n = toShort(v);
        switch (col) {
            // Column 1 only remembers the city; column 2 then files the person into one of its
            // lists.
            case 1: personCity = cities[n]; break;
            case 2:
                City c = personCity;
                if (n == 0) {
                    c.people[c.personCount++] = p;
                } else if (n == 1) {
                    c.reserves[c.reserveCount++] = p;
                } else if (n == 2) {
                    c.members[c.memberCount++] = p;
                } else {
                    // Persons who appear later are stored from memberOffset upward, after the
                    // searchable members; revealAdults moves them forward.
                    c.members[c.memberOffset + c.extraMemberCount++] = p;
                }
                break;
            case 3: p.force = (byte) n; break;
            case 4: p.intelligence = (byte) n; break;
            case 5: p.stamina = (byte) n; break;
            case 6: p.maxStamina = (byte) n; break;
            case 7: p.loyalty = (byte) n; break;
            case 8: p.troops = n; break;
            case 9: p.experience = n; break;
            case 10: p.rankLevel = (byte) n; break;
            case 11: p.firstItem = (byte) n; break;
            case 12: p.secondItem = (byte) n; break;
            case 13: p.age = (byte) n; break;
            case 14: p.strength = (byte) n; break;
            case 15: p.food = n; break;
        }
    }

    /** 势力: 类型 = 序号 | type = index 1..7 */
    public static final void initKingdoms() {
        for (byte i = 1; i <= Faction.kingdomCount; i++) {
            // cityCount is reset because finishLoading rebuilds each faction's city list.
            factions[i].type = i;
            factions[i].cityCount = 0;
        }
    }

    /** 兵器店 */
    public static final void initShops() {
        shops = new ShopStock[SHOP_STOCK.length];
        for (int s = 0; s < SHOP_STOCK.length; s++) {
            ShopStock stock = new ShopStock();
            // Each 16-item stock row is split into four rows of four items.
            System.arraycopy(SHOP_STOCK[s], 0, stock.row0, 0, 4);
            System.arraycopy(SHOP_STOCK[s], 4, stock.row1, 0, 4);
            System.arraycopy(SHOP_STOCK[s], 8, stock.row2, 0, 4);
            System.arraycopy(SHOP_STOCK[s], 12, stock.row3, 0, 4);
            shops[s] = stock;
        }
    }

    /** 名字: 势力君主, 城市的君主与太守 */
    public static final void linkPersons() {
        for (byte i = 1; i <= Faction.kingdomCount; i++) {
            // A faction's name is its ruler's name, found through the faction id.
            factions[i].name = persons[factions[i].id].name;
        }
        for (byte i = 1; i < 37; i++) {
            City c = cities[i];
            if (c.factionId > 0) {
                c.factionName = persons[c.factionId].name;
            }
            // A city with generals but no governor gets its first general as governor.
            if (c.leaderId == 0 && c.personCount > 0) {
                c.leaderId = c.people[0].id;
            }
            if (c.leaderId > 0) {
                c.leaderName = persons[c.leaderId].name;
            }
        }
    }

    /** 势力的城市, 兵力, 太守位置, 年月 */
    public static final void finishLoading() {
        for (byte i = 1; i < 37; i++) {
            City c = cities[i];
            c.soldiers = 0;
            for (byte j = 0; j < c.personCount; j++) {
                // The garrison is recomputed as the sum of the generals' troops, which is the
                // basis conscription's room relies on.
                c.soldiers += c.people[j].troops;
            }
            combat.promoteLeader(c);
            for (byte k = 1; k <= Faction.kingdomCount; k++) {
                Faction f = factions[k];
                // Each city joins the faction whose id equals its factionId; cities with no
                // matching faction stay unlisted.
                if (f.id == c.factionId) {
                    f.cities[f.cityCount++] = c;
                }
            }
        }
        month = 1;
        year = START_YEAR;
    }

    /** 新的一年: 成年 (16 岁) 的武将可以被搜索到; person.dat 的年龄是开始那年的 | a new year: persons who are 16 now can be found */
    public static final void revealAdults(short year) {
        for (byte i = 1; i < 37; i++) {
            City c = cities[i];
            for (byte j = 0; j < c.extraMemberCount; j++) {
                Person p = c.members[c.memberOffset + j];
                // Ages are from the start year: a person aged 14 in the file qualifies in year 192
                // (14 + 2 = 16). A move happens only while the front segment has room below
                // memberOffset.
                if (p.age + year - START_YEAR >= 16 && c.memberCount < c.memberOffset) {
                    c.members[c.memberCount++] = p;
                    c.extraMemberCount--;
                    // The later segment closes the gap, the freed slot is cleared, and j-- checks
                    // the person who moved into index j.
                    for (byte k = j; k < c.extraMemberCount; k++) {
                        c.members[c.memberOffset + k] = c.members[c.memberOffset + k + 1];
                    }
                    c.members[c.memberOffset + c.extraMemberCount] = null;
                    j--;
                }
            }
        }
    }
}
