package unnamed;

import sango.Sango;

public final class BattleField extends Engine {
  public GameController controller;
  public byte             stepX = 1;
  public byte             stepY = 1;

  public BattleField(
    Sango psango, GameController pController,
    short keyPlayerFaction, City pplayerCity, City ncity, Person[] nplayer_battlers,
    byte pnum, short king_ex, short psolider_ex)
  {
    sango = psango;
    controller = pController;
    attackerFactionId = keyPlayerFaction;
    targetCity = ncity;
    defenderFactionId = targetCity.factionId;
    attackers = nplayer_battlers;
    defenders = targetCity.generals;
    attackerCount = pnum;
    defenderCount = targetCity.generalCount;
    attackerGold = king_ex;
    attackerFood = psolider_ex;
    cityGold = targetCity.gold;
    cityFood = targetCity.food;
  }

  public final void initGrid() {
    attackerCells = new ValuePair[10];
    defenderCells = new ValuePair[10];
    attackerStates = new byte[10];
    defenderStates = new byte[10];
    int i = 0;
    int j = 0;
    byte gateX = 0;
    byte gateY = 0;

    // locate the gate cell; its half of the map decides which way the armies deploy
    for (byte k = 0; k < GRID_W; k++)
      for (byte l = 0; l < GRID_H; l++)
        if (BattleMap.grid[l][k] == PATH) {
          gateX = k;
          gateY = l;

          if (k > 15) stepX = -1;
          if (l > 10) stepY = -1;

          break;
        }

    defenderCells[0] = new ValuePair();
    defenderCells[0].first = gateX;
    defenderCells[0].second = gateY;
    defenderStates[0] = 0;
    BattleMap.grid[gateY][gateX] |= 128;

    for (byte k = 1; k < (byte)defenderCount; k++) {
      byte x = (byte)(Math.abs(GameData.logic.random.nextInt()) % 2 * stepX + gateX);
      byte y = (byte)(Math.abs(GameData.logic.random.nextInt()) % 5 * stepY + gateY);
      while (occupancy(BattleMap.grid[y][x]) > 0)
      {
        x = (byte)(Math.abs(GameData.logic.random.nextInt()) % 2 * stepX + gateX);
        y = (byte)(Math.abs(GameData.logic.random.nextInt()) % 5 * stepY + gateY);
      }
      defenderCells[k] = new ValuePair();
      defenderCells[k].first = x;
      defenderCells[k].second = y;
      BattleMap.grid[y][x] |= 0x80;
      defenderStates[k] = 0;
    }

    for (byte k = (byte)defenderCount; k < 10; k++)
      defenderStates[k] = 1;

    new PointStack();
    for (byte k = 0; k < (byte)attackerCount; k++) {
      byte x = (byte)((Math.abs(GameData.logic.random.nextInt()) % 2 + 8) * stepX + gateX);
      byte y = (byte)(Math.abs(GameData.logic.random.nextInt()) % 5 * stepY + gateY);
      while (occupancy(BattleMap.grid[y][x]) > 0)
      {
        x = (byte)((Math.abs(GameData.logic.random.nextInt()) % 2 + 8) * stepX + gateX);
        y = (byte)(Math.abs(GameData.logic.random.nextInt()) % 5 * stepY + gateY);
      }
      attackerCells[k] = new ValuePair();
      attackerCells[k].first = x;
      attackerCells[k].second = y;
      BattleMap.grid[y][x] |= 64;
      attackerStates[k] = 0;
    }

    for (byte k = attackerCount; k < 10; k++)
      attackerStates[k] = 1;
  }

  public final void placeGeneral(Person general, byte locID, boolean own) {
    if (own == false && locID < 0)
      return;

    City city = GameData.cities[locID];
    // without own, a general only joins a city that still has room
    if (own == false && city.generalCount >= 10)
      return;

    city.generals[city.generalCount] = general;
    city.generalCount++;
    city.totalTroops += general.troops;

    if (city.factionId == 0)
    {
      Faction faction;
      (faction = GameData.factions[factionIndex(own ? attackerFactionId : targetCity.factionId)]).cities[faction.level] = city;
      faction.level++;

      city.factionId = faction.id;
      city.factionName = faction.name;
      city.governorId = general.id;
      city.governorName = general.name;
    }
    else if (city.factionId == general.id)
    {
      city.governorId = general.id;
      city.governorName = general.name;
      GameData.logic.refreshCity(city);
    }
    onGeneralPlaced(general, own);
  }

  public final void executeTurn(boolean playerTurn) {
    if (playerTurn) {
      if (retreatIndex == 0) {
        GameData.cities[retreatCityIds[canvas.retreatChoice]].food += attackerFood;
        GameData.cities[retreatCityIds[canvas.retreatChoice]].gold += attackerGold;
        if (GameData.cities[retreatCityIds[canvas.retreatChoice]].food > 9999) GameData.cities[retreatCityIds[canvas.retreatChoice]].food = 9999;
        if (GameData.cities[retreatCityIds[canvas.retreatChoice]].gold > 9999) GameData.cities[retreatCityIds[canvas.retreatChoice]].gold = 9999;
      }

      if (retreatIndex < attackerCount) {
        if (attackerStates[retreatIndex] == 0 || attackerStates[retreatIndex] > 3) {
          placeGeneral(attackers[retreatIndex], retreatCityIds[canvas.retreatChoice], playerTurn);
          retreatIndex++;
        }
      }
      else if (retreatIndex < attackerCount + defenderCount) {
        placeGeneral(defenders[retreatIndex-attackerCount], retreatCityIds[canvas.retreatChoice], playerTurn);
        retreatIndex++;
      }

      while (retreatIndex < attackerCount) {
        if (attackerStates[retreatIndex] == 0 || attackerStates[retreatIndex] > 3) {
          canvas.currentGeneral = attackers[retreatIndex];
          canvas.repaint();
          return;
        }
        retreatIndex++;
      }

      while (retreatIndex < attackerCount + defenderCount) {
        countFreeSlots(targetCity);
        if (freeSlots > 0) {
          if (defenderStates[retreatIndex-attackerCount] == 2) {
            canvas.currentGeneral = defenders[retreatIndex-attackerCount];
            GameData.logic.handleCaptive(canvas.currentGeneral);
            canvas.repaint();
            return;
          }
          retreatIndex++;
        } else {
          break;
        }
      }

      Person[] player_batlers = new Person[10];
      byte count = 0;

      for (byte k = 0; k < (byte)defenderCount; k++) {
        if (defenderStates[k] == 0 || defenderStates[k] > 3) {
          player_batlers[count] = defenders[k];
          count++;
        }
      }

      defenders = player_batlers;
      defenderCount = count;

      for (byte k = 0; k < (byte)attackerCount && attackerCount < 10; k++)
        if (attackerStates[k] == 2) {
          GameData.logic.handleCaptive(attackers[k]);
          defenders[defenderCount++] = attackers[k];
        }

      targetCity.food = cityFood;
      if (suppliesSeized) {
        targetCity.gold += attackerGold;
        targetCity.food     += attackerFood;
        if (targetCity.gold > 9999) targetCity.gold = 9999;
        if (targetCity.food     > 9999) targetCity.food     = 9999;
      }

      resetStates(defenderStates, defenders, (byte)defenderCount);
      finished = true;
      endBattle();
      controller.onBattleEnd();
      return;
    }

    Person[] own_battlers = new Person[10];
    Person[] own_generals = new Person[10];
    Person[] own_avaliable_generals = new Person[10];
    byte capturedCount = 0;
    byte prisonerCount = 0;
    byte availableCount = 0;

    for (byte k = 0; k < attackerCount; k++) {
      if (attackerStates[k] == 0 || attackerStates[k] > 3) {
        own_avaliable_generals[availableCount] = attackers[k];
        availableCount++;
      } else if (attackerStates[k] == 2) {
        own_battlers[capturedCount] = attackers[k];
        capturedCount++;
      }
    }

    attackers = own_avaliable_generals;
    attackerCount = availableCount;
    Person[] enemy_battlers = new Person[10];
    availableCount = 0;

    if (defenderStates[0] == 2 || defenderStates[0] == 3 || retreatFinder.nextCity() < 0) {
      suppliesSeized = true;
      if (defenders[0].loyalty == 100) {
        controller.defeatedFaction = GameData.factions[factionIndex(targetCity.factionId)];
        controller.angry = true;
      }
    }

    for (byte k = 0; k < (byte)defenderCount; k++) {
      if (defenderStates[k] == 0 || defenderStates[k] > 3) {
        enemy_battlers[availableCount] = defenders[k];
        availableCount++;
      } else if (defenderStates[k] == 2) {
        own_generals[prisonerCount] = defenders[k];
        prisonerCount++;
      }
    }

    defenders = enemy_battlers;
    defenderCount = availableCount;
    for (byte k = 0; k < defenderCount; k++) {
      byte cityId;
      if ((cityId = retreatFinder.nextCity()) < 0) {
        for (byte rest = k; rest < defenderCount; rest++) {
          own_generals[prisonerCount] = defenders[rest];
          prisonerCount++;
        }

        break;
      }
      if (!suppliesSeized && k == 0) {
        City refuge = GameData.cities[cityId];
        City receiving = refuge;
        refuge.gold += cityGold;
        receiving.food    += cityFood;

        if (receiving.gold > 9999) receiving.gold = 9999;
        if (receiving.food    > 9999) receiving.food    = 9999;
      }

      placeGeneral(defenders[k], cityId, playerTurn);
    }

    for (byte k = 0; k < capturedCount; k++) {
      byte cityId;
      if ((cityId = retreatFinder.nextCity()) < 0) {
        for (byte rest = k; rest < capturedCount; rest++)
          attackers[attackerCount++] = own_battlers[rest];

        break;
      }

      GameData.logic.handleCaptive(own_battlers[k]);
      placeGeneral(own_battlers[k], cityId, playerTurn);
    }

    for (byte k = 0; k < prisonerCount && attackerCount < 10; k++) {
      GameData.logic.handleCaptive(own_generals[k]);
      attackers[attackerCount++] = own_generals[k];
    }

    resetStates(attackerStates, attackers, (byte)attackerCount);
    Faction newOwner;
    Faction winner = (newOwner = GameData.factions[factionIndex(attackerFactionId)]);
    Faction faction = GameData.factions[factionIndex(targetCity.factionId)];
    Faction loser = faction;
    faction.level--;
    byte removeAt = loser.level;

    for (byte k = 0; k < loser.level; k++)
      if (loser.cities[k].id == targetCity.id)
      {
        removeAt = k;
        break;
      }

    for (byte k = removeAt; k < loser.level; k++)
      loser.cities[k] = loser.cities[k+1];

    newOwner.cities[winner.level] = targetCity;
    winner.level++;
    targetCity.factionId = winner.id;
    targetCity.factionName = winner.name;
    targetCity.governorId = attackers[0].id;
    targetCity.governorName = attackers[0].name;

    if (loser.level == 0) {
      canvas.factionDefeated = true;
      controller.angry = false;
      canvas.repaint();
      loser.status = 0;
    }

    targetCity.food = attackerFood;
    targetCity.gold = attackerGold;

    if (suppliesSeized) {
      targetCity.gold += cityGold;
      targetCity.food     += cityFood;

      if (targetCity.gold > 9999) targetCity.gold = 9999;
      if (targetCity.food     > 9999) targetCity.food     = 9999;
    }

    finished = true;
    controller.onBattleEnd();
  }

  private static final int GRID_W = 32;
  private static final int GRID_H = 19;
  private static final int PATH = 2;
}
