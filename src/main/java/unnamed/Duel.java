package unnamed;

public final class Duel extends CombatMath {
    
    public final int calcDamage(Person first, Person second) {
        return calcCounter(first, second, 0);
    }
    
    public final boolean canAttack(Person first, Person second) {
        return tryRecruit(first, second, 0);
    }
}
