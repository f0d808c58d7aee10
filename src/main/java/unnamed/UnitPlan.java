/*
 * Plain holder of a count, a kind and a members byte array.
 */
package unnamed;

public final class UnitPlan {
    
    public byte count;
    public byte kind;
    public byte[] members;
}
