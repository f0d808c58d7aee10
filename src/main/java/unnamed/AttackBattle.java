/*
 * Runs the player's attack on another faction's city as a grid battle, using fields shared through
 * Engine. The constructor takes the party and the target city's generals, gold and food. initBoard
 * deploys both armies around the map's gate cell. settleBattle is called with the outcome: it
 * moves survivors, captives and supplies into cities, and hands the city over when the player
 * wins. It then reports to the controller through onBattleEnd. placeUnit is the step settleBattle
 * uses to put one general into a city and take him off the field.
 */
package unnamed;

import sango.Sango;

public final class AttackBattle extends Engine {
  public GameController controller;
  /**
   * The deployment direction, +1 or -1. initBoard sets it to -1 when the gate lies past column 15
   * or row 10, so units spread toward lower columns or rows.
   */
  public byte             stepX = 1;
  public byte             stepY = 1;

  /**
   * foes is the target city's own people array, not a copy, so battle changes act on city.people
   * until settleBattle replaces foes. cityGold and cityFood record the city's stock at the start
   * for settleBattle.
   */
  public AttackBattle(
    Sango psango, GameController pController,
    short keyPlayerFaction, City source, City target, Person[] party,
    byte partyCount, short carriedGold, short carriedFood)
  {
    sango = psango;
    controller = pController;
    playerFactionId = keyPlayerFaction;
    city = target;
    factionId = city.factionId;
    ownUnits = party;
    foes = city.people;
    ownCount = partyCount;
    foeCount = city.personCount;
    gold = carriedGold;
    food = carriedFood;
    cityGold = city.gold;
    cityFood = city.food;
  }

  public final void initBoard() {
    // Each side has ten slots. Status 0 means a unit stands on the field; slots past a side's
    // count get status 1.
    ownPos = new ValuePair[10];
    positions = new ValuePair[10];
    ownStatus = new byte[10];
    foeStatus = new byte[10];
    byte gateX = 0;
    byte gateY = 0;

    // locate the gate cell; its half of the map decides which way the armies deploy
    for (byte k = 0; k < MapData.columns; k++)
      for (byte l = 0; l < MapData.rows; l++)
        if (MapData.grid[l][k] == GATE) {
          gateX = k;
          gateY = l;

          if (k > 15) stepX = -1;
          if (l > 10) stepY = -1;

          break;
        }

    // The first defender stands on the gate itself. In a grid cell, bit 128 marks a defender and
    // bit 64 an attacker, and occupancy is checked before every later placement.
    positions[0] = new ValuePair();
    positions[0].first = gateX;
    positions[0].second = gateY;
    foeStatus[0] = 0;
    MapData.grid[gateY][gateX] |= 128;

    for (byte k = 1; k < foeCount; k++) {
      // The other defenders land within two columns and five rows of the gate, in the step
      // direction. For example, gate (20,12) with both steps -1 gives columns 19..20 and rows
      // 8..12. The draw repeats until occupancy reports a free cell.
      byte x = (byte)(Math.abs(GameData.combat.random.nextInt()) % 2 * stepX + gateX);
      byte y = (byte)(Math.abs(GameData.combat.random.nextInt()) % 5 * stepY + gateY);
      while (occupancy(MapData.grid[y][x]) > 0)
      {
        x = (byte)(Math.abs(GameData.combat.random.nextInt()) % 2 * stepX + gateX);
        y = (byte)(Math.abs(GameData.combat.random.nextInt()) % 5 * stepY + gateY);
      }
      positions[k] = new ValuePair();
      positions[k].first = x;
      positions[k].second = y;
      MapData.grid[y][x] |= 0x80;
      foeStatus[k] = 0;
    }

    for (byte k = foeCount; k < 10; k++)
      foeStatus[k] = 1;

    new PointStack();
    for (byte k = 0; k < ownCount; k++) {
      // Attackers start 8 or 9 columns from the gate, with rows drawn as for the defenders. For
      // example, gate column 3 with stepX 1 gives columns 11..12, so the two sides face each other
      // across a gap.
      byte x = (byte)((Math.abs(GameData.combat.random.nextInt()) % 2 + 8) * stepX + gateX);
      byte y = (byte)(Math.abs(GameData.combat.random.nextInt()) % 5 * stepY + gateY);
      while (occupancy(MapData.grid[y][x]) > 0)
      {
        x = (byte)((Math.abs(GameData.combat.random.nextInt()) % 2 + 8) * stepX + gateX);
        y = (byte)(Math.abs(GameData.combat.random.nextInt()) % 5 * stepY + gateY);
      }
      ownPos[k] = new ValuePair();
      ownPos[k].first = x;
      ownPos[k].second = y;
      MapData.grid[y][x] |= 64;
      ownStatus[k] = 0;
    }

    for (byte k = ownCount; k < 10; k++)
      ownStatus[k] = 1;
  }

  /**
   * Adds the general to city locID, adds his troops to its soldiers, then calls leaveField. With
   * own false, a negative locID or a city that already holds ten people returns with nothing
   * changed. With own true, neither is checked.
   */
  public final void placeUnit(Person general, byte locID, boolean own) {
    if (!own && locID < 0)
      return;

    City target = GameData.cities[locID];
    // without own, a general only joins a city that still has room
    if (!own && target.personCount >= 10)
      return;

    target.people[target.personCount] = general;
    target.personCount++;
    target.soldiers += general.troops;

    // An ownerless city goes to the player's faction when own is true, otherwise to the defending
    // city's faction, with this general as leader. Faction ids are the ruler's person id, so
    // factionId equal to general.id means the ruler himself has arrived; he becomes leader through
    // promoteLeader. settleBattle's win path calls this before it hands the city over, so
    // city.factionId still names the defenders.
    if (target.factionId == 0)
    {
      Faction faction;
      (faction = GameData.factions[factionIndex(own ? playerFactionId : this.city.factionId)]).cities[faction.cityCount] = target;
      faction.cityCount++;

      target.factionId = faction.id;
      target.factionName = faction.name;
      target.leaderId = general.id;
      target.leaderName = general.name;
    }
    else if (target.factionId == general.id)
    {
      target.leaderId = general.id;
      target.leaderName = general.name;
      GameData.combat.promoteLeader(target);
    }
    leaveField(general, own);
  }

  /**
   * The playerLost path runs in rounds, with index as a cursor over the player's units and then
   * the foes. Each call first places the unit shown in the previous round into
   * retreatCities[canvas.selected]. It then stops at the next unit needing a choice by setting
   * canvas.selectedUnit and repainting. Only the round that passes every unit finishes and calls
   * onBattleEnd.
   */
  public final void settleBattle(boolean playerLost) {
    if (playerLost) {
      // On the first round, the carried gold and food go to the chosen retreat city, capped at
      // 9999.
      if (index == 0) {
        GameData.cities[retreatCities[canvas.selected]].food += food;
        GameData.cities[retreatCities[canvas.selected]].gold += gold;
        if (GameData.cities[retreatCities[canvas.selected]].food > 9999) GameData.cities[retreatCities[canvas.selected]].food = 9999;
        if (GameData.cities[retreatCities[canvas.selected]].gold > 9999) GameData.cities[retreatCities[canvas.selected]].gold = 9999;
      }

      // An own unit is placed only when its status is 0 or above 3. A unit in the foe range is
      // placed unconditionally, since only status-2 foes are ever shown.
      if (index < ownCount) {
        if (ownStatus[index] == 0 || ownStatus[index] > 3) {
          placeUnit(ownUnits[index], retreatCities[canvas.selected], playerLost);
          index++;
        }
      }
      else if (index < ownCount + foeCount) {
        placeUnit(foes[index-ownCount], retreatCities[canvas.selected], playerLost);
        index++;
      }

      // Scans for the next own unit that can retreat. When findRetreatCities leaves retreatCount
      // at zero, the scan ends.
      while (index < ownCount) {
        findRetreatCities(city);
        if (retreatCount <= 0) break;
        if (ownStatus[index] == 0 || ownStatus[index] > 3) {
          canvas.selectedUnit = ownUnits[index];
          canvas.repaint();
          return;
        }
        index++;
      }

      // Foes with status 2 are offered one at a time, with loyalty rerolled before showing.
      while (index < ownCount + foeCount) {
        findRetreatCities(city);
        if (retreatCount > 0) {
          if (foeStatus[index-ownCount] == 2) {
            canvas.selectedUnit = foes[index-ownCount];
            GameData.combat.randomizeLoyalty(canvas.selectedUnit);
            canvas.repaint();
            return;
          }
          index++;
        } else {
          break;
        }
      }

      // Rebuilds the defenders from those still standing (status 0 or above 3). Player units with
      // status 2 then join them, up to ten, each after a loyalty reroll.
      Person[] remainingFoes = new Person[10];
      byte count = 0;

      for (byte k = 0; k < foeCount; k++) {
        if (foeStatus[k] == 0 || foeStatus[k] > 3) {
          remainingFoes[count] = foes[k];
          count++;
        }
      }

      foes = remainingFoes;
      foeCount = count;

      for (byte k = 0; k < ownCount && foeCount < 10; k++)
        if (ownStatus[k] == 2) {
          GameData.combat.randomizeLoyalty(ownUnits[k]);
          foes[foeCount++] = ownUnits[k];
        }

      // The city goes back to its starting food. When captured is set, it also gains the carried
      // gold and food, capped at 9999.
      city.food = cityFood;
      if (captured) {
        city.gold += gold;
        city.food     += food;
        if (city.gold > 9999) city.gold = 9999;
        if (city.food     > 9999) city.food     = 9999;
      }

      // settled is set before control returns to the controller.
      storeUnits(foeStatus, foes, foeCount);
      settled = true;
      refresh();
      controller.onBattleEnd();
      return;
    }

    // The player won. Each side splits into standing units (status 0 or above 3) and captured ones
    // (status 2); units with any other status go into neither list.
    Person[] capturedOwn = new Person[10];
    Person[] capturedFoes = new Person[10];
    Person[] remainingOwn = new Person[10];
    byte capturedOwnCount = 0;
    byte capturedFoeCount = 0;
    byte availableCount = 0;

    for (byte k = 0; k < ownCount; k++) {
      if (ownStatus[k] == 0 || ownStatus[k] > 3) {
        remainingOwn[availableCount] = ownUnits[k];
        availableCount++;
      } else if (ownStatus[k] == 2) {
        capturedOwn[capturedOwnCount] = ownUnits[k];
        capturedOwnCount++;
      }
    }

    ownUnits = remainingOwn;
    ownCount = availableCount;
    Person[] remainingFoes = new Person[10];
    availableCount = 0;

    // The city counts as captured when the first defender is taken (status 2 or 3) or the ai finds
    // no retreat city. If that defender has loyalty 100, the mark of a ruler, the controller
    // records that his faction needs a successor.
    if (foeStatus[0] == 2 || foeStatus[0] == 3 || ai.pickRetreatCity() < 0) {
      captured = true;
      if (foes[0].loyalty == 100) {
        controller.defeatedFaction = GameData.factions[factionIndex(city.factionId)];
        controller.successorNeeded = true;
      }
    }

    for (byte k = 0; k < foeCount; k++) {
      if (foeStatus[k] == 0 || foeStatus[k] > 3) {
        remainingFoes[availableCount] = foes[k];
        availableCount++;
      } else if (foeStatus[k] == 2) {
        capturedFoes[capturedFoeCount] = foes[k];
        capturedFoeCount++;
      }
    }

    foes = remainingFoes;
    foeCount = availableCount;
    // Each standing defender retreats to ai.pickRetreatCity. Once no city is found, he and
    // everyone after him become captives. If the city was not captured, the first to retreat
    // carries its starting gold and food, capped at 9999.
    for (byte k = 0; k < foeCount; k++) {
      byte cityId;
      if ((cityId = ai.pickRetreatCity()) < 0) {
        for (byte rest = k; rest < foeCount; rest++) {
          capturedFoes[capturedFoeCount] = foes[rest];
          capturedFoeCount++;
        }

        break;
      }
      if (!captured && k == 0) {
        City refuge = GameData.cities[cityId];
        refuge.gold += cityGold;
        refuge.food    += cityFood;

        if (refuge.gold > 9999) refuge.gold = 9999;
        if (refuge.food    > 9999) refuge.food    = 9999;
      }

      placeUnit(foes[k], cityId, playerLost);
    }

    // Player generals the defenders had captured are released to retreat cities with new loyalty,
    // placed as defenders because own is false. When no city is left, the rest rejoin the player's
    // list.
    for (byte k = 0; k < capturedOwnCount; k++) {
      byte cityId;
      if ((cityId = ai.pickRetreatCity()) < 0) {
        for (byte rest = k; rest < capturedOwnCount; rest++)
          ownUnits[ownCount++] = capturedOwn[rest];

        break;
      }

      GameData.combat.randomizeLoyalty(capturedOwn[k]);
      placeUnit(capturedOwn[k], cityId, playerLost);
    }

    // Captured defenders join the player's units until there are ten, each after a loyalty reroll.
    for (byte k = 0; k < capturedFoeCount && ownCount < 10; k++) {
      GameData.combat.randomizeLoyalty(capturedFoes[k]);
      ownUnits[ownCount++] = capturedFoes[k];
    }

    storeUnits(ownStatus, ownUnits, ownCount);
    // The loser's count drops first, then later entries shift down over the city's slot. For
    // example, [A,B,C] with B taken becomes [A,C] with count 2. If the city is not found below the
    // new count, removeAt stays at that count and nothing shifts.
    Faction winner = GameData.factions[factionIndex(playerFactionId)];
    Faction loser = GameData.factions[factionIndex(city.factionId)];
    loser.cityCount--;
    byte removeAt = loser.cityCount;

    for (byte k = 0; k < loser.cityCount; k++)
      if (loser.cities[k].id == city.id)
      {
        removeAt = k;
        break;
      }

    for (byte k = removeAt; k < loser.cityCount; k++)
      loser.cities[k] = loser.cities[k+1];

    winner.cities[winner.cityCount] = city;
    winner.cityCount++;
    city.factionId = winner.id;
    city.factionName = winner.name;
    city.leaderId = ownUnits[0].id;
    city.leaderName = ownUnits[0].name;

    // A faction left without cities gets type 0 and the canvas is flagged ended. No successor is
    // needed for a faction that is gone.
    if (loser.cityCount == 0) {
      canvas.ended = true;
      controller.successorNeeded = false;
      canvas.repaint();
      loser.type = 0;
    }

    // The city's stock becomes what the player carried. If captured, the city's starting stock is
    // added too, each capped at 9999.
    city.food = food;
    city.gold = gold;

    if (captured) {
      city.gold += cityGold;
      city.food     += cityFood;

      if (city.gold > 9999) city.gold = 9999;
      if (city.food     > 9999) city.food     = 9999;
    }

    settled = true;
    controller.onBattleEnd();
  }

  private static final int GATE = 2;
}
