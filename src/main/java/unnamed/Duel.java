package unnamed;

public final class Duel extends CombatMath {
    
    public final int rollDiscord(Person first, Person second) {
        return rollLoyaltyLoss(first, second, 0);
    }
    
    public final boolean tryLure(Person first, Person second) {
        return tryRecruit(first, second, 0);
    }
}
