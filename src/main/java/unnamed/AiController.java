package unnamed;

/**
 * Base for computer-controlled players: turn helpers that work on the engine state.
 */
public abstract class AiController {
  public GridBattleCanvas player;
  public Engine state;

  public AiController(Engine state, GridBattleCanvas player) {
    this.state = state;
    this.player = player;
  }

  public abstract void beginTurn();

  /** Per-unit helpers supplied by AI implementations */
  public abstract int scoreMove(int unitIndex, int mode);
  public abstract void evaluateTargets(byte unit, byte option, UnitPlan troop);
  public abstract void planAction(int nationOrder, UnitPlan troop);

  // shared helpers
  public final boolean hasAvailableUnit(City city, short kind) {
    for (int j = 0; j < city.neighbourCount; j++) {
      City officer = GameData.cities[city.neighbours[j]];
      if ((officer.factionId == kind && officer.personCount < 10) || officer.factionId == 0) {
        return true;
      }
    }
    return false;
  }

  public final void collectNearbyTargets(byte unit, UnitPlan troop) {
    troop.members = new byte[state.ownCount];
    for (byte target = 0; target < state.ownCount; target++) {
      if (state.ownStatus[target] > 0 && state.ownStatus[target] < 4) { continue; }
      int dx = Math.abs(state.positions[unit].first - state.ownPos[target].first);
      int dy = Math.abs(state.positions[unit].second - state.ownPos[target].second);
      if (dx <= 5 && dy <= 5 && scoreMove(unit, target) >= 0) {
        troop.members[troop.status] = target;
        troop.status++;
      }
    }
  }

  public final void planMove(byte unit, UnitPlan troop) {
    if ((state.foeStatus[unit] & 127) != 0) {
      troop.kind = 0;
    } else {
      troop.kind = 1;
      evaluateTargets(unit, (byte) 0, troop);
    }
  }

  public final synchronized void showBattle(int mode, int unitIdx) {
    try {
      state.canvas.phase = 2;
      state.canvas.repaint();
      state.wait();
      TroopBattle sess = new TroopBattle(state.canvas, state.sango,
          state.ownUnits[mode], state.foes[unitIdx], false,
          (byte) (MapData.grid[state.ownPos[mode].second]
              [state.ownPos[mode].first] & 15));
      Object o = null;
      state.wait();
      // 野战结束: 兵力/体力变成战场上的状态 | the troop battle's result becomes unit states
      state.message = null;
      state.applyCasualties(state.ownUnits[mode], state.ownStatus, (byte) mode, (byte) unitIdx, 0, false);
      state.applyCasualties(state.foes[unitIdx], state.foeStatus, (byte) unitIdx, (byte) mode, 0, true);
    } catch (Exception e) {}
  }

  public final void executeAttack(int unit, UnitPlan troop) {
    byte target = troop.members[GameData.combat.nextPositive() % troop.status];
    byte method = (byte) scoreMove(unit, target);
    if (method < 0) { return; }
    state.actionPoints -= state.actionCost(method);
    int damage = state.resolveAttack(state.foes[unit], state.ownUnits[target],
        method, state.rangeBonus);
    if (damage > 0) {
      state.applyHit(damage, method);
      short escapees = state.ownUnits[target].troops;
      state.applyCasualties(state.ownUnits[target],
          state.ownStatus, target, (byte) unit, damage, false);
      state.foes[unit].experience += escapees - state.ownUnits[target].troops;
      GameData.combat.updateRank(state.foes[unit]);
    } else {
      state.message = "\u8ba1\u7b56\u5931\u8d25\uff01";
    }
    state.canvas.phase = 4;
    state.canvas.repaint();
    try { state.wait(); } catch (Exception ex) {}
    state.canvas.repaint();
  }

  public final byte next() {
    City city = state.city;
    City[] candidates = new City[state.city.neighbourCount];
    byte found = 0;
    for (int j = 0; j < city.neighbourCount; j++) {
      City officer = GameData.cities[city.neighbours[j]];
      if ((officer.factionId == state.factionId && officer.personCount < 10) || officer.factionId == 0) {
        candidates[found] = officer;
        found++;
      }
    }
    return found > 0 ? candidates[GameData.combat.nextPositive() % found].id : -1;
  }

  public final synchronized void performMove(int unit) {
    try {
      state.canvas.phase = 3;
      state.canvas.repaint();
      state.wait();
      state.placeUnit(state.foes[unit], next(), false);
      state.canvas.repaint();
    } catch (Exception e) {}
  }

  public final void takeTurn(int unit, UnitPlan troop) {
    switch (troop.kind) {
      case 1 -> planAction(unit, troop);
      case 2 -> executeAttack(unit, troop);
      case 3 -> performMove(unit);
    }
    try { Thread.sleep(500L); } catch (Exception e) {}
  }

  public final void reduceHp(Person p) {
    int d = p.troops / 2;
    d += GameData.combat.nextPositive() % 100;
    if (d < 200) { d = 200 + GameData.combat.nextPositive() % 100; }
    if (d > p.troops) { d = p.troops; }
    p.troops -= d;
  }
}
