package unnamed;

/** 战场上的一支部队, 以及当前战斗的静态数据 | a troop unit on the battle field, and the battle's statics */
public final class BattleUnit {
    // 左方(玩家)武将
    public static Person leftGeneral;
    // 右方武将
    public static Person rightGeneral;
    // 左方计策点
    public static byte strategyPoints;

    // 位置: first = 列 0..15, second = 行 0..6
    public ValuePair position = new ValuePair();
    public boolean alive = true;
    // 图片帧 0..3: 3 站立, 2 转身, 0/1 动作
    public byte frame = 3;
    // 被击中, 由画布画一次闪光
    public boolean hit;
    // 0 = 主将亲兵, 1..3 = 兵种
    public byte unitType;
    // 士兵数
    public short troops;
}
