/*
 * Wraps two inherited combat routines, calling each with the same agent and target and a fixed
 * zero third argument.
 */
package unnamed;

public final class Duel extends CombatMath {
    
    public final int rollDiscord(Person agent, Person target) {
        return rollLoyaltyLoss(agent, target, 0);
    }
    
    public final boolean tryLure(Person agent, Person target) {
        return tryRecruit(agent, target, 0);
    }
}
