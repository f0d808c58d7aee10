/*
 * Holds two public byte values and has no behavior of its own.
 */
package unnamed;

public final class ValuePair {
    public byte first;
    
    public byte second;
    
}
