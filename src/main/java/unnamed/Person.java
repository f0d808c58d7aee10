package unnamed;

public final class Person {
    
    public short id;
    
    public short intellect;
    
    public String name;
    
    public byte age;
    
    public byte strength;
    
    public byte command;
    
    public byte politics;
    
    public byte charm;
    
    public byte luck;
    
    public byte loyalty;
    
    public byte skill;
    
    public short gold;
    
    public byte faction;
    
    public short food;
    
    public byte province;
    
    public byte rankLevel;
    
    public boolean alive;
}
