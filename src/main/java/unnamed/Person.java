/*
 * Plain public fields for one character with no behaviour; MenuCanvas reads the name, stats,
 * troops, experience and both item slots to show a ruler.
 */
package unnamed;

public final class Person {
    
    public short id;
    
    public short troops;
    
    public String name;
    
    public byte age;
    
    public byte strength;
    
    public byte maxStamina;
    
    public byte stamina;
    
    public byte force;
    
    public byte intelligence;
    
    public byte loyalty;
    
    public byte skill;
    
    public short experience;
    
    public byte firstItem;
    
    public short food;
    
    public byte secondItem;
    
    public byte rankLevel;
    
    public boolean alive;
}
