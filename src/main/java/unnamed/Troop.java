package unnamed;

public final class Troop {
    
    public byte status;
    public byte kind;
    public byte[] members;
}
