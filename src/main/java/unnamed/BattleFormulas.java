package unnamed;

/**
 * Tactical combat formulas.
 */
public final class BattleFormulas {
  public static Person leftUnit;
  public static Person rightUnit;
  public static byte leftStat;
  public static byte leftStatBackup;
  public static byte rightStat;
  public static byte rightStatBackup;

  public static final void loadUnits() {
    leftUnit = BattleUnit.leftGeneral;
    rightUnit = BattleUnit.rightGeneral;
    leftStat = leftUnit.force;
    leftStatBackup = leftUnit.force;
    rightStat = rightUnit.force;
    rightStatBackup = rightUnit.force;
  }

  // Damage scaled from the unit's charm, clamped to [charm / 3, 2 * charm], plus a tenth.
  public final int computeDamage(Person unit, byte factor, byte weaponPower) {
    int damage;
    if ((damage = unit.force * factor / weaponPower) > 2 * unit.force)
      damage = 2 * unit.force;
    if (damage < unit.force / 3) damage = unit.force / 3;
    return damage + damage / 10;
  }

  // 1/20 of the computed damage, at least 1.
  public final byte computeMinDamage(Person unit, byte factor, byte weaponPower) {
    byte damage;
    if ((damage = (byte) (computeDamage(unit, factor, weaponPower) / 20)) > 0) {
      return damage;
    }
    return 1;
  }

  // A fifth of the computed damage with a 70 % chance, otherwise 0.
  public final byte rollMeleeDamage(Person unit, byte factor, byte weaponPower) {
    if (Math.abs(GameData.combat.random.nextInt()) % 10 < 7)
      return (byte) (computeDamage(unit, factor, weaponPower) / 5);
    return 0;
  }

  // Half of the computed damage with a ~20 % chance, otherwise a small negative value.
  public final byte rollShotDamage(Person unit, byte factor, byte weaponPower) {
    if (Math.abs(GameData.combat.random.nextInt()) % 10 < 2)
      return (byte) (computeDamage(unit, factor, weaponPower) / 2);
    return (byte) (GameData.combat.random.nextInt() % 5 - 18);
  }

  // Hit check; always fails when the defender's loyalty exceeds 99.
  public final boolean canHit(Person attacker, Person defender) {
    if (defender.loyalty > 99) return false;
    int rating;
    int penalty = (rating = ((attacker.loyalty * 7 + attacker.intelligence * 3) * 10 / 99) - 70) / 5;
    if (penalty == 4)
      penalty = 6;
    else if (penalty == 5) penalty = 8;
    int wearDefense;
    if ((wearDefense = defender.stamina + defender.loyalty - penalty + GameData.combat.random.nextInt() % 4)
        < 100) {
      return true;
    }
    return false;
  }

  // Succeeds more often the more the first unit's charm exceeds the second's.
  public final boolean rollBreakthrough(Person attacker, Person defender) {
    int bonus = (attacker.force - defender.force) / 20;
    if (Math.abs(GameData.combat.random.nextInt()) % 10 < 5 + bonus) {
      return true;
    }
    return false;
  }

  // Picks a stance 0..3 from both units' politics and random rolls.
  public final byte chooseStance(Person unit, Person opponent) {
    if (unit.stamina < 20 && GameData.combat.random.nextInt() % 2 == 0) { return 3; }
    if (unit.stamina < unit.maxStamina / 2 && opponent.stamina - unit.stamina > 10 &&
        Math.abs(GameData.combat.random.nextInt() % 10) < 3) {
      return 2;
    } else if (unit.stamina < opponent.stamina) {
      if (Math.abs(GameData.combat.random.nextInt() % 10) < 6) { return 1; }
      return 0;
    } else if (Math.abs(GameData.combat.random.nextInt() % 10) < 6) {
      return 0;
    }
    return 1;
  }
}
