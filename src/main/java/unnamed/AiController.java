/*
 * Runs a computer-controlled side one unit at a time on the shared Engine. planMove sets a plan
 * kind. takeTurn sends kind 1 to the subclass's advance, kind 2 to executeAttack and kind 3 to
 * retreatUnit, then pauses. The battle, attack and retreat steps set a canvas phase, repaint and
 * call state.wait() between steps. Attack targets come from collectNearbyTargets, which fills
 * plan.members and plan.count.
 */
package unnamed;

/**
 * Base for computer-controlled players: turn helpers that work on the engine state.
 */
public abstract class AiController {
  public GridBattleCanvas canvas;
  public Engine state;

  public AiController(Engine state, GridBattleCanvas canvas) {
    this.state = state;
    this.canvas = canvas;
  }

  public abstract void beginTurn();

  /** Per-unit helpers supplied by AI implementations */
  public abstract int pickTactic(int unitIndex, int targetIndex);
  public abstract void planPath(byte unit, byte target, UnitPlan plan);
  public abstract void advance(int unitIndex, UnitPlan plan);

  // shared helpers
  public final boolean hasRetreatCity(City city, short factionId) {
    // A neighbour qualifies if it belongs to the given faction and has fewer than 10 persons, or
    // if its faction is 0.
    for (int j = 0; j < city.neighbourCount; j++) {
      City neighbour = GameData.cities[city.neighbours[j]];
      if ((neighbour.factionId == factionId && neighbour.personCount < 10) || neighbour.factionId == 0) {
        return true;
      }
    }
    return false;
  }

  public final void collectNearbyTargets(byte unit, UnitPlan plan) {
    // The array has one slot per own unit, so appending every candidate cannot overrun it. Entries
    // are appended from the current plan.count, which this method does not reset.
    plan.members = new byte[state.ownCount];
    for (byte target = 0; target < state.ownCount; target++) {
      // Own units whose status is 1 to 3 are skipped, so only status 0 or status 4 and above can
      // become targets.
      if (state.ownStatus[target] > 0 && state.ownStatus[target] < 4) { continue; }
      int dx = Math.abs(state.positions[unit].first - state.ownPos[target].first);
      int dy = Math.abs(state.positions[unit].second - state.ownPos[target].second);
      // The target must lie in a square box around the unit and have a usable tactic. For example,
      // dx 3 and dy 5 qualifies, but dx 6 does not.
      if (dx <= 5 && dy <= 5 && pickTactic(unit, target) >= 0) {
        plan.members[plan.count] = target;
        plan.count++;
      }
    }
  }

  public final void planMove(byte unit, UnitPlan plan) {
    // If any of the low seven status bits is set, kind 0 is chosen, and takeTurn's switch does
    // nothing for it.
    if ((state.foeStatus[unit] & 127) != 0) {
      plan.kind = 0;
    } else {
      plan.kind = 1;
      planPath(unit, (byte) 0, plan);
    }
  }

  public final synchronized void showBattle(int ownIndex, int unitIdx) {
    try {
      state.canvas.phase = 2;
      state.canvas.repaint();
      state.wait();
      // The terrain code is the low four bits of the grid cell under the own unit, indexed as row
      // y, then column x.
      new TroopBattle(state.canvas, state.sango,
          state.ownUnits[ownIndex], state.foes[unitIdx], false,
          (byte) (MapData.grid[state.ownPos[ownIndex].second]
              [state.ownPos[ownIndex].first] & 15));
      state.wait();
      // 野战结束: 兵力/体力变成战场上的状态 | the troop battle's result becomes unit states
      state.message = null;
      state.applyCasualties(state.ownUnits[ownIndex], state.ownStatus, (byte) ownIndex, (byte) unitIdx, 0, false);
      state.applyCasualties(state.foes[unitIdx], state.foeStatus, (byte) unitIdx, (byte) ownIndex, 0, true);
    } catch (Exception e) {}
  }

  public final void executeAttack(int unit, UnitPlan plan) {
    // plan.count must be positive, or the modulo throws ArithmeticException.
    byte target = plan.members[GameData.combat.nextPositive() % plan.count];
    byte method = (byte) pickTactic(unit, target);
    if (method < 0) { return; }
    // The cost is paid before the attack is resolved, so it is spent even when the tactic fails.
    state.actionPoints -= state.actionCost(method);
    int damage = state.resolveAttack(state.foes[unit], state.ownUnits[target],
        method, state.powerBonus);
    if (damage > 0) {
      state.reportSuccess(damage, method);
      short troopsBefore = state.ownUnits[target].troops;
      state.applyCasualties(state.ownUnits[target],
          state.ownStatus, target, (byte) unit, damage, false);
      // Experience grows by the troops actually removed. For example, 500 falling to 320 gives
      // 180.
      state.foes[unit].experience += troopsBefore - state.ownUnits[target].troops;
      GameData.combat.updateRank(state.foes[unit]);
    } else {
      state.message = "\u8ba1\u7b56\u5931\u8d25\uff01";
    }
    state.canvas.phase = 4;
    state.canvas.repaint();
    try { state.wait(); } catch (Exception ex) {}
    state.canvas.repaint();
  }

  public final byte pickRetreatCity() {
    City city = state.city;
    City[] candidates = new City[state.city.neighbourCount];
    byte found = 0;
    for (int j = 0; j < city.neighbourCount; j++) {
      City neighbour = GameData.cities[city.neighbours[j]];
      if ((neighbour.factionId == state.factionId && neighbour.personCount < 10) || neighbour.factionId == 0) {
        candidates[found] = neighbour;
        found++;
      }
    }
    // Returns the id of a random qualifying neighbour, or -1 when there is none.
    return found > 0 ? candidates[GameData.combat.nextPositive() % found].id : -1;
  }

  public final synchronized void retreatUnit(int unit) {
    try {
      state.canvas.phase = 3;
      state.canvas.repaint();
      state.wait();
      state.placeUnit(state.foes[unit], pickRetreatCity(), false);
      state.canvas.repaint();
    } catch (Exception e) {}
  }

  public final void takeTurn(int unit, UnitPlan plan) {
    switch (plan.kind) {
      case 1 -> advance(unit, plan);
      case 2 -> executeAttack(unit, plan);
      case 3 -> retreatUnit(unit);
    }
    // This half-second pause runs after every plan kind, including kind 0.
    try { Thread.sleep(500L); } catch (Exception e) {}
  }

  public final void reduceTroops(Person p) {
    // The loss is half the troops plus a random amount, raised to at least 200 and capped at the
    // current troops. For example, 100 troops gives a loss of 100, leaving 0.
    int d = p.troops / 2;
    d += GameData.combat.nextPositive() % 100;
    if (d < 200) { d = 200 + GameData.combat.nextPositive() % 100; }
    if (d > p.troops) { d = p.troops; }
    p.troops -= d;
  }
}
