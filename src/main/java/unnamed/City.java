package unnamed;

/** 城市 | A city, GameData.cities[1..36] */
public final class City {

    public byte id;
    /** 城名 */
    public String name;
    /** 所属君主编号, 0 = 无主 | owner: the ruler's person id, 0 = nobody */
    public short factionId;
    public String factionName;
    /** 太守 (people[0]) | governor */
    public short leaderId;
    public String leaderName;
    /** 城中武将 | generals in the city */
    public Person[] people = new Person[10];
    public byte personCount;
    /** 兵力 = 武将兵力之和 | sum of the people's troops */
    public short soldiers;
    public short gold;
    public short food;
    /** 农业 */
    public short agriculture;
    /** 商业 */
    public short commerce;
    /** 防御 */
    public short defense;
    /** 人口 */
    public int population;
    /** 民忠 */
    public byte loyalty;
    /** 宝物 | treasures */
    public byte treasures;
    /** 设施: 1 兵器店, 2 学校, 4 医馆, 8 市场 | facilities */
    public byte flags;
    public byte[] neighbours = new byte[8];
    public byte neighbourCount;
    /** 在野可登用的武将 | found persons who can be recruited */
    public Person[] reserves = new Person[10];
    public byte reserveCount;
    /** 未发现的武将 | hidden persons, found by search */
    public Person[] members = new Person[20];
    public byte memberCount;
    public byte memberOffset = 10;
    public byte extraMemberCount;
    public byte tactic;
    public byte rank;
    /** 兵器店编号 | shop number (GameData.shops), where flags & 1 */
    public byte shopIndex;
    /** 战场地图 | the grid battle's map id */
    public byte mapId;

    /** 四月: 商业收入, 人口增长 | month 4: income from commerce, population growth */
    public final void applyEarlyEvents() {
        gold = (short) Math.min(gold + commerce * (loyalty + 50) / 200 + population / 4000, 9999);
        population = Math.min(population + population / 1000 * (loyalty / 5 + 1), 990000);
    }

    /** 十月: 农业收获, 人口增长 | month 10: harvest from agriculture, population growth */
    public final void applyLateEvents() {
        food = (short) Math.min(food + agriculture * (loyalty + 50) / 200 + population / 4000, 9999);
        population = Math.min(population + population / 1000 * (loyalty / 5 + 1), 990000);
    }
}
