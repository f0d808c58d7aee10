/*
 * Holds one faction's data as plain public fields, plus a static kingdomCount shared by all
 * factions and used as the ruler list's length.
 */
package unnamed;

public final class Faction {
    
    public short id;
    public String name;
    public byte type;
    public byte cityCount;
    public City[] cities;
    public short[] heirIds;
    public byte[] orders;
    public static byte kingdomCount;
    public byte rank;
    public byte[] flags;
    public byte heirCount;
}
