package unnamed;

public final class UnitPlan {
    
    public byte status;
    public byte kind;
    public byte[] members;
}
