package unnamed;

/**
 * Troop battle formulas.
 */
public final class BattleFormulas {
  public static Person leftGeneral;
  public static Person rightGeneral;
  public static byte leftForce;
  public static byte leftForceBackup;
  public static byte rightForce;
  public static byte rightForceBackup;

  public static final void loadGenerals() {
    leftGeneral = BattleUnit.leftGeneral;
    rightGeneral = BattleUnit.rightGeneral;
    leftForce = leftGeneral.force;
    leftForceBackup = leftGeneral.force;
    rightForce = rightGeneral.force;
    rightForceBackup = rightGeneral.force;
  }

  // Damage scaled from the general's force, clamped to [force / 3, 2 * force], plus a tenth.
  public final int computeDamage(Person general, byte attackPower, byte defensePower) {
    int damage;
    if ((damage = general.force * attackPower / defensePower) > 2 * general.force)
      damage = 2 * general.force;
    if (damage < general.force / 3) damage = general.force / 3;
    return damage + damage / 10;
  }

  // 1/20 of the computed damage, at least 1.
  public final byte computeMinDamage(Person general, byte attackPower, byte defensePower) {
    byte damage;
    if ((damage = (byte) (computeDamage(general, attackPower, defensePower) / 20)) > 0) {
      return damage;
    }
    return 1;
  }

  // A fifth of the computed damage with a 70 % chance, otherwise 0.
  public final byte rollMeleeDamage(Person general, byte attackPower, byte defensePower) {
    if (Math.abs(GameData.combat.random.nextInt()) % 10 < 7)
      return (byte) (computeDamage(general, attackPower, defensePower) / 5);
    return 0;
  }

  // Half of the computed damage with a ~20 % chance, otherwise a small negative value.
  public final byte rollShotDamage(Person general, byte attackPower, byte defensePower) {
    if (Math.abs(GameData.combat.random.nextInt()) % 10 < 2)
      return (byte) (computeDamage(general, attackPower, defensePower) / 2);
    return (byte) (GameData.combat.random.nextInt() % 5 - 18);
  }

  // Hit check; always fails when the defender's loyalty exceeds 99.
  public final boolean canHit(Person attacker, Person defender) {
    if (defender.loyalty > 99) return false;
    int penalty = (((attacker.loyalty * 7 + attacker.intelligence * 3) * 10 / 99) - 70) / 5;
    if (penalty == 4)
      penalty = 6;
    else if (penalty == 5) penalty = 8;
    if (defender.stamina + defender.loyalty - penalty + GameData.combat.random.nextInt() % 4
        < 100) {
      return true;
    }
    return false;
  }

  // Succeeds more often the more the first general's force exceeds the second's.
  public final boolean rollBreakthrough(Person attacker, Person defender) {
    int bonus = (attacker.force - defender.force) / 20;
    if (Math.abs(GameData.combat.random.nextInt()) % 10 < 5 + bonus) {
      return true;
    }
    return false;
  }

  // Picks a stance 0..3 from both generals' stamina and random rolls.
  public final byte chooseStance(Person general, Person opponent) {
    if (general.stamina < 20 && GameData.combat.random.nextInt() % 2 == 0) { return 3; }
    if (general.stamina < general.maxStamina / 2 && opponent.stamina - general.stamina > 10 &&
        Math.abs(GameData.combat.random.nextInt() % 10) < 3) {
      return 2;
    } else if (general.stamina < opponent.stamina) {
      if (Math.abs(GameData.combat.random.nextInt() % 10) < 6) { return 1; }
      return 0;
    } else if (Math.abs(GameData.combat.random.nextInt() % 10) < 6) {
      return 0;
    }
    return 1;
  }
}
