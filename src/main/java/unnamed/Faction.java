package unnamed;

public final class Faction {
    
    public short id;
    public String name;
    public byte type;
    public byte level;
    public City[] cities;
    public short[] resources;
    public byte[] orders;
    public static byte kingdomCount;
    public byte rank;
    public byte[] flags;
    public byte state;
}
