package unnamed;

import sango.Sango;

public final class AttackBattle extends Engine {
  public GameController controller;
  public byte             stepX = 1;
  public byte             stepY = 1;

  public AttackBattle(
    Sango psango, GameController pController,
    short keyPlayerFaction, City pplayerCity, City ncity, Person[] nplayer_battlers,
    byte pnum, short king_ex, short psolider_ex)
  {
    sango = psango;
    controller = pController;
    playerFactionId = keyPlayerFaction;
    city = ncity;
    factionId = city.factionId;
    ownUnits = nplayer_battlers;
    foes = city.people;
    ownCount = pnum;
    foeCount = city.personCount;
    gold = king_ex;
    food = psolider_ex;
    cityGold = city.gold;
    cityFood = city.food;
  }

  public final void initBoard() {
    ownPos = new ValuePair[10];
    positions = new ValuePair[10];
    ownStatus = new byte[10];
    foeStatus = new byte[10];
    int i = 0;
    int j = 0;
    byte gateX = 0;
    byte gateY = 0;

    // locate the gate cell; its half of the map decides which way the armies deploy
    for (byte k = 0; k < GRID_W; k++)
      for (byte l = 0; l < GRID_H; l++)
        if (MapData.grid[l][k] == PATH) {
          gateX = k;
          gateY = l;

          if (k > 15) stepX = -1;
          if (l > 10) stepY = -1;

          break;
        }

    positions[0] = new ValuePair();
    positions[0].first = gateX;
    positions[0].second = gateY;
    foeStatus[0] = 0;
    MapData.grid[gateY][gateX] |= 128;

    for (byte k = 1; k < (byte)foeCount; k++) {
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

    for (byte k = (byte)foeCount; k < 10; k++)
      foeStatus[k] = 1;

    new PointStack();
    for (byte k = 0; k < (byte)ownCount; k++) {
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

  public final void placeUnit(Person general, byte locID, boolean own) {
    if (own == false && locID < 0)
      return;

    City city = GameData.cities[locID];
    // without own, a general only joins a city that still has room
    if (own == false && city.personCount >= 10)
      return;

    city.people[city.personCount] = general;
    city.personCount++;
    city.soldiers += general.troops;

    if (city.factionId == 0)
    {
      Faction faction;
      (faction = GameData.factions[factionIndex(own ? playerFactionId : this.city.factionId)]).cities[faction.cityCount] = city;
      faction.cityCount++;

      city.factionId = faction.id;
      city.factionName = faction.name;
      city.leaderId = general.id;
      city.leaderName = general.name;
    }
    else if (city.factionId == general.id)
    {
      city.leaderId = general.id;
      city.leaderName = general.name;
      GameData.combat.promoteLeader(city);
    }
    leaveField(general, own);
  }

  public final void settleBattle(boolean playerTurn) {
    if (playerTurn) {
      if (index == 0) {
        GameData.cities[retreatCities[canvas.selected]].food += food;
        GameData.cities[retreatCities[canvas.selected]].gold += gold;
        if (GameData.cities[retreatCities[canvas.selected]].food > 9999) GameData.cities[retreatCities[canvas.selected]].food = 9999;
        if (GameData.cities[retreatCities[canvas.selected]].gold > 9999) GameData.cities[retreatCities[canvas.selected]].gold = 9999;
      }

      if (index < ownCount) {
        if (ownStatus[index] == 0 || ownStatus[index] > 3) {
          placeUnit(ownUnits[index], retreatCities[canvas.selected], playerTurn);
          index++;
        }
      }
      else if (index < ownCount + foeCount) {
        placeUnit(foes[index-ownCount], retreatCities[canvas.selected], playerTurn);
        index++;
      }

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

      Person[] player_batlers = new Person[10];
      byte count = 0;

      for (byte k = 0; k < (byte)foeCount; k++) {
        if (foeStatus[k] == 0 || foeStatus[k] > 3) {
          player_batlers[count] = foes[k];
          count++;
        }
      }

      foes = player_batlers;
      foeCount = count;

      for (byte k = 0; k < (byte)ownCount && foeCount < 10; k++)
        if (ownStatus[k] == 2) {
          GameData.combat.randomizeLoyalty(ownUnits[k]);
          foes[foeCount++] = ownUnits[k];
        }

      city.food = cityFood;
      if (captured) {
        city.gold += gold;
        city.food     += food;
        if (city.gold > 9999) city.gold = 9999;
        if (city.food     > 9999) city.food     = 9999;
      }

      storeUnits(foeStatus, foes, (byte)foeCount);
      settled = true;
      refresh();
      controller.onBattleEnd();
      return;
    }

    Person[] own_battlers = new Person[10];
    Person[] own_generals = new Person[10];
    Person[] own_avaliable_generals = new Person[10];
    byte capturedCount = 0;
    byte prisonerCount = 0;
    byte availableCount = 0;

    for (byte k = 0; k < ownCount; k++) {
      if (ownStatus[k] == 0 || ownStatus[k] > 3) {
        own_avaliable_generals[availableCount] = ownUnits[k];
        availableCount++;
      } else if (ownStatus[k] == 2) {
        own_battlers[capturedCount] = ownUnits[k];
        capturedCount++;
      }
    }

    ownUnits = own_avaliable_generals;
    ownCount = availableCount;
    Person[] enemy_battlers = new Person[10];
    availableCount = 0;

    if (foeStatus[0] == 2 || foeStatus[0] == 3 || ai.pickRetreatCity() < 0) {
      captured = true;
      if (foes[0].loyalty == 100) {
        controller.defeatedFaction = GameData.factions[factionIndex(city.factionId)];
        controller.successorNeeded = true;
      }
    }

    for (byte k = 0; k < (byte)foeCount; k++) {
      if (foeStatus[k] == 0 || foeStatus[k] > 3) {
        enemy_battlers[availableCount] = foes[k];
        availableCount++;
      } else if (foeStatus[k] == 2) {
        own_generals[prisonerCount] = foes[k];
        prisonerCount++;
      }
    }

    foes = enemy_battlers;
    foeCount = availableCount;
    for (byte k = 0; k < foeCount; k++) {
      byte cityId;
      if ((cityId = ai.pickRetreatCity()) < 0) {
        for (byte rest = k; rest < foeCount; rest++) {
          own_generals[prisonerCount] = foes[rest];
          prisonerCount++;
        }

        break;
      }
      if (!captured && k == 0) {
        City refuge = GameData.cities[cityId];
        City receiving = refuge;
        refuge.gold += cityGold;
        receiving.food    += cityFood;

        if (receiving.gold > 9999) receiving.gold = 9999;
        if (receiving.food    > 9999) receiving.food    = 9999;
      }

      placeUnit(foes[k], cityId, playerTurn);
    }

    for (byte k = 0; k < capturedCount; k++) {
      byte cityId;
      if ((cityId = ai.pickRetreatCity()) < 0) {
        for (byte rest = k; rest < capturedCount; rest++)
          ownUnits[ownCount++] = own_battlers[rest];

        break;
      }

      GameData.combat.randomizeLoyalty(own_battlers[k]);
      placeUnit(own_battlers[k], cityId, playerTurn);
    }

    for (byte k = 0; k < prisonerCount && ownCount < 10; k++) {
      GameData.combat.randomizeLoyalty(own_generals[k]);
      ownUnits[ownCount++] = own_generals[k];
    }

    storeUnits(ownStatus, ownUnits, (byte)ownCount);
    Faction newOwner;
    Faction winner = (newOwner = GameData.factions[factionIndex(playerFactionId)]);
    Faction faction = GameData.factions[factionIndex(city.factionId)];
    Faction loser = faction;
    faction.cityCount--;
    byte removeAt = loser.cityCount;

    for (byte k = 0; k < loser.cityCount; k++)
      if (loser.cities[k].id == city.id)
      {
        removeAt = k;
        break;
      }

    for (byte k = removeAt; k < loser.cityCount; k++)
      loser.cities[k] = loser.cities[k+1];

    newOwner.cities[winner.cityCount] = city;
    winner.cityCount++;
    city.factionId = winner.id;
    city.factionName = winner.name;
    city.leaderId = ownUnits[0].id;
    city.leaderName = ownUnits[0].name;

    if (loser.cityCount == 0) {
      canvas.ended = true;
      controller.successorNeeded = false;
      canvas.repaint();
      loser.type = 0;
    }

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

  private static final int GRID_W = 32;
  private static final int GRID_H = 19;
  private static final int PATH = 2;
}
