package unnamed;

public final class Duel extends Calculator {
    
    public final int fight(Person first, Person second) {
        return evaluate(first, second, 0);
    }
    
    public final boolean wins(Person first, Person second) {
        return beats(first, second, 0);
    }
}
