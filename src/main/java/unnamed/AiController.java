package unnamed;

/**
 * Base for computer-controlled players: turn helpers that work on the engine state.
 */
public abstract class AiController {
  public Params player;
  public Engine state;

  public AiController(Engine state, Params player) {
    this.state = state;
    this.player = player;
  }

  public abstract void beginTurn();

  /** Per-unit helpers supplied by AI implementations */
  public abstract int scoreMove(int unitIndex, int mode);
  public abstract void evaluateTargets(byte unit, byte option, Troop troop);
  public abstract void planAction(int nationOrder, Troop troop);

  // shared helpers
  public final boolean hasAvailableUnit(City city, short kind) {
    for (int j = 0; j < city.count; j++) {
      City officer = GameData.persons[city.memberIds[j]];
      if ((officer.age == kind && officer.food < 10) || officer.age == 0) {
        return true;
      }
    }
    return false;
  }

  public final void collectNearbyTargets(byte unit, Troop troop) {
    troop.members = new byte[state.unitCount];
    for (byte target = 0; target < state.unitCount; target++) {
      if (state.unitStates[target] > 0 && state.unitStates[target] < 4) { continue; }
      int dx = Math.abs(state.ownPositions[unit].first - state.enemyPositions[target].first);
      int dy = Math.abs(state.ownPositions[unit].second - state.enemyPositions[target].second);
      if (dx <= 5 && dy <= 5 && scoreMove(0, target) >= 0) {
        troop.members[troop.status] = target;
        troop.status++;
      }
    }
  }

  public final void planMove(byte unit, Troop troop) {
    if ((state.unitFlags[unit] & 127) != 0) {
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
      BattleSession sess = new BattleSession(state.canvas, state.player,
          state.enemies[mode], state.allies[unitIdx], false,
          (byte) (MapData.grid[state.enemyPositions[mode].second]
              [state.enemyPositions[mode].first] & 15));
      Object o = null;
      state.wait();
    } catch (Exception e) {}
  }

  public final void executeAttack(int unit, Troop troop) {
    byte target = troop.members[GameData.rng.nextValue() % troop.status];
    byte method = (byte) scoreMove(unit, target);
    if (method < 0) { return; }
    state.actionPoints -= state.costOf(method);
    int damage = state.resolveAttack(state.allies[unit], state.enemies[target],
        method, state.rangeBonus);
    if (damage > 0) {
      state.applyHit(damage, method);
      short escapees = state.enemies[target].intellect;
      state.applyCasualties(state.enemies[target],
          state.unitStates, target, (byte) unit, damage, false);
      state.allies[unit].gold += escapees - state.enemies[target].intellect;
      GameData.rng.refresh(state.allies[unit]);
    } else {
      state.message = "\u8ba1\u7b56\u5931\u8d25\uff01";
    }
    state.canvas.phase = 4;
    state.canvas.repaint();
    try { state.wait(); } catch (Exception ex) {}
    state.canvas.repaint();
  }

  public final byte pickRandomUnit() {
    City city = state.city;
    City[] candidates = new City[state.city.count];
    byte found = 0;
    for (int j = 0; j < city.count; j++) {
      City officer = GameData.persons[city.memberIds[j]];
      if ((officer.age == state.selectedKind && officer.food < 10) || officer.age == 0) {
        candidates[found] = officer;
        found++;
      }
    }
    return found > 0 ? candidates[GameData.rng.nextValue() % found].id : -1;
  }

  public final synchronized void performMove(int unit) {
    try {
      state.canvas.phase = 3;
      state.canvas.repaint();
      state.wait();
      state.moveUnit(state.allies[unit], pickRandomUnit(), false);
      state.canvas.repaint();
    } catch (Exception e) {}
  }

  public final void takeTurn(int unit, Troop troop) {
    switch (troop.kind) {
      case 1 -> planAction(unit, troop);
      case 2 -> executeAttack(unit, troop);
      case 3 -> performMove(unit);
    }
    try { Thread.sleep(500L); } catch (Exception e) {}
  }

  public final void reduceHp(Person p) {
    int d = p.intellect / 2;
    d += GameData.rng.nextValue() % 100;
    if (d < 200) { d = 200 + GameData.rng.nextValue() % 100; }
    if (d > p.intellect) { d = p.intellect; }
    p.intellect -= d;
  }
}
