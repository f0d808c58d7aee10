/*
 * Runs a computer faction's attack on one of the player's cities as a grid battle, using fields
 * shared through Engine. It is the attack case with the sides swapped: the player's units are the
 * city's people and the foes are the incoming party. The constructor gets the attacking faction's
 * id as factionId and takes playerFactionId from the city. initBoard puts the player's leader on
 * the map's start cell and spreads both armies from there. settleBattle is given the outcome: it
 * moves generals, captives and supplies into cities and hands the city over when the player loses.
 * Finally it wakes the game thread that CampaignAi.attack left waiting.
 */
package unnamed;

import sango.Sango;

public final class DefenceBattle extends Engine {
    /**
     * The deployment direction, +1 or -1. initBoard sets it to -1 when the start cell lies past
     * column 15 or row 10.
     */
    public byte stepX = 1;
    public byte stepY = 1;

    public GameThread thread;

    /**
     * gold and food are what the attackers carried, while cityGold and cityFood record the city's
     * stock at the start. ownUnits is the city's own people array, so battle changes act on
     * city.people until settleBattle replaces it.
     */
    public DefenceBattle(Sango sango, GameThread thread, short factionId, City source,
                  City city, Person[] foes, byte foeCount, short gold,
                  short food) {
        this.sango = sango;
        this.thread = thread;
        this.factionId = factionId;
        this.city = city;
        this.playerFactionId = this.city.factionId;
        this.foes = foes;
        this.ownUnits = this.city.people;
        this.foeCount = foeCount;
        this.ownCount = this.city.personCount;
        this.gold = gold;
        this.food = food;
        this.cityGold = this.city.gold;
        this.cityFood = this.city.food;
    }

    /**
     * Positions and statuses for each side, ten slots each, with the player side in ownPos and
     * ownStatus.
     */
    public final void initBoard() {
        this.ownPos = new ValuePair[10];
        this.positions = new ValuePair[10];
        this.ownStatus = new byte[10];
        this.foeStatus = new byte[10];
        byte startRow = 0;
        byte startCol = 0;
        byte col = 0;
        byte row;

        // find the starting cell (marked 2); flip the spread direction when it lies in the far half
        while (col < MapData.columns) {
            row = 0;

            while (row < MapData.rows) {
                if (MapData.grid[row][col] == 2) {
                    startCol = col;
                    startRow = row;
                    if (col > 15) {
                        this.stepX = -1;
                    }

                    if (row > 10) {
                        this.stepY = -1;
                    }
                    break;
                }
                ++row;
            }

            ++col;
        }

        // The player's leader takes the start cell itself. Bit 64 marks the player side in a grid
        // cell and bit 128 the attackers.
        this.ownPos[0] = new ValuePair();
        this.ownPos[0].first = startCol;
        this.ownPos[0].second = startRow;
        this.ownStatus[0] = 0;
        MapData.grid[startRow][startCol] |= 64;
        byte i = 1;

        for (; i < this.ownCount; ++i) {
            // The other player units land within two columns and five rows of the start, in the
            // step direction. For example, start (4,3) with both steps +1 gives columns 4..5 and
            // rows 3..7. On each retry a new column and then a new row are drawn, until occupancy
            // finds a free cell.
            col = (byte)(Math.abs(GameData.combat.random.nextInt()) % 2 *
                    this.stepX + startCol);
            row = (byte)(Math.abs(GameData.combat.random.nextInt()) % 5 *
                    this.stepY + startRow);

            for (; this.occupancy(MapData.grid[row][col]) > 0;
                 row = (byte)(Math.abs(GameData.combat.random.nextInt())
                         % 5 * this.stepY + startRow)) {
                col = (byte)(Math.abs(GameData.combat.random.nextInt())
                        % 2 * this.stepX + startCol);
            }

            this.ownPos[i] = new ValuePair();
            this.ownPos[i].first = col;
            this.ownPos[i].second = row;
            MapData.grid[row][col] |= 64;
            this.ownStatus[i] = 0;
        }

        new PointStack();
        i = 0;

        // Attackers appear 8 or 9 columns from the start. For example, start column 20 with stepX
        // -1 gives columns 12 or 11.
        for (; i < this.foeCount; ++i) {
            col = (byte)((Math.abs(GameData.combat.random.nextInt()) % 2 +
                    8) * this.stepX + startCol);
            row = (byte)(Math.abs(GameData.combat.random.nextInt()) % 5 *
                    this.stepY + startRow);

            for (; this.occupancy(MapData.grid[row][col]) > 0;
                 row = (byte)(Math.abs(GameData.combat.random.nextInt())
                         % 5 * this.stepY + startRow)) {
                col = (byte)((Math.abs(GameData.combat.random.nextInt()) %
                        2 + 8) * this.stepX + startCol);
            }

            this.positions[i] = new ValuePair();
            this.positions[i].first = col;
            this.positions[i].second = row;
            MapData.grid[row][col] |= 128;
            this.foeStatus[i] = 0;
        }

    }

    /**
     * On the player side, the unit is always added to city cityIndex, and an ownerless city goes
     * to the player's faction. On the other side, a negative index or a city already holding ten
     * leaves the unit untouched, without leaveField; otherwise an ownerless city goes to the
     * attacking faction. On both sides, a city owned by this unit's own id makes him leader
     * through promoteLeader.
     */
    public final void placeUnit(Person unit, byte cityIndex, boolean playerSide) {

        Faction faction;
        if (playerSide) {
            City target;
            (target = GameData.cities[cityIndex]).people[target.personCount] = unit;
            target.personCount++;
            target.soldiers += unit.troops;
            if (target.factionId == 0) {
                (faction = GameData.factions[this.factionIndex(this.playerFactionId)]).cities[faction.cityCount] = target;
                faction.cityCount++;
                target.factionId = faction.id;
                target.factionName = faction.name;
                target.leaderId = unit.id;
                target.leaderName = unit.name;
            } else if (target.factionId == unit.id) {
                target.leaderId = unit.id;
                target.leaderName = unit.name;
                GameData.combat.promoteLeader(target);
            }

            this.leaveField(unit, playerSide);
        } else {
            if (cityIndex < 0) {
                return;
            }

            City target;
            if ((target = GameData.cities[cityIndex]).personCount < 10) {
                target.people[target.personCount] = unit;
                target.personCount++;
                target.soldiers += unit.troops;
                if (target.factionId == 0) {
                    (faction = GameData.factions[this.factionIndex(this.factionId)]).cities[faction.cityCount] = target;
                    faction.cityCount++;
                    target.factionId = faction.id;
                    target.factionName = faction.name;
                    target.leaderId = unit.id;
                    target.leaderName = unit.name;
                } else if (target.factionId == unit.id) {
                    target.leaderId = unit.id;
                    target.leaderName = unit.name;
                    GameData.combat.promoteLeader(target);
                }

                this.leaveField(unit, playerSide);
            }
        }
    }

    /**
     * The lost path runs in rounds. index walks the player's units and then the attackers. Each
     * call places the unit picked last round in retreatCities[canvas.selected], then returns after
     * selecting the next unit that needs a choice. The early returns skip wakeUp, so the game
     * thread keeps waiting until the final round.
     */
    public final void settleBattle(boolean playerLost) {
        if (playerLost) {
            // On the first round, the city's starting gold and food go to the chosen retreat city,
            // capped at 9999. For example, 9500 gold onto a city holding 800 gives 9999.
            if (this.index == 0) {
                GameData.cities[this.retreatCities[this.canvas.selected]].food += this.cityFood;
                GameData.cities[this.retreatCities[this.canvas.selected]].gold += this.cityGold;
                if (GameData.cities[this.retreatCities[this.canvas.selected]].food > 9999) {
                    GameData.cities[this.retreatCities[this.canvas.selected]].food = 9999;
                }

                if (GameData.cities[this.retreatCities[this.canvas.selected]].gold > 9999) {
                    GameData.cities[this.retreatCities[this.canvas.selected]].gold = 9999;
                }
            }

            // Places the unit picked last round. A player unit is placed only when its status is 0
            // or above 3; an attacker in the foe range is placed unconditionally.
            if (this.index < this.ownCount) {
                if (this.ownStatus[this.index] == 0 || this.ownStatus[this.index] > 3) {
                    this.placeUnit(this.ownUnits[this.index], this.retreatCities[this.canvas.selected], playerLost);
                    ++this.index;
                }
            } else if (this.index <
                    this.ownCount + this.foeCount) {
                this.placeUnit(this.foes[this.index - this.ownCount], this.retreatCities[this.canvas.selected], playerLost);
                ++this.index;
            }

            // Finds the next player unit that can retreat. With no retreat city left, the scan
            // ends.
            while (this.index < this.ownCount) {
                this.findRetreatCities(this.city);
                if (this.retreatCount <= 0) {
                    break;
                }

                if (this.ownStatus[this.index] == 0 || this.ownStatus[this.index] > 3) {
                    this.canvas.selectedUnit = this.ownUnits[this.index];
                    this.canvas.repaint();
                    return;
                }

                ++this.index;
            }

            // Attackers with status 2 are offered one at a time, after a loyalty reroll.
            while (this.index < this.ownCount + this.foeCount) {
                this.findRetreatCities(this.city);
                if (this.retreatCount <= 0) {
                    break;
                }

                if (this.foeStatus[this.index - this.ownCount] == 2) {
                    this.canvas.selectedUnit = this.foes[this.index -
                            this.ownCount];
                    GameData.combat.randomizeLoyalty(this.canvas.selectedUnit);
                    this.canvas.repaint();
                    return;
                }

                ++this.index;
            }

            // The attackers are rebuilt from their standing units. Player units with status 2 join
            // them, up to ten, each with new loyalty.
            Person[] remaining = new Person[10];
            byte remainingCount = 0;

            for (byte i = 0; i < this.foeCount; ++i) {
                if (this.foeStatus[i] == 0 || this.foeStatus[i] > 3) {
                    remaining[remainingCount++] = this.foes[i];
                }
            }

            this.foes = remaining;
            this.foeCount = remainingCount;

            for (byte i = 0; i < this.ownCount && this.foeCount < 10; ++i) {
                if (this.ownStatus[i] == 2) {
                    GameData.combat.randomizeLoyalty(this.ownUnits[i]);
                    this.foes[this.foeCount++] = this.ownUnits[i];
                }
            }

            // The city's gold and food become what the attackers carried. When captured is set,
            // the starting stock is added, capped at 9999.
            this.city.food = this.food;
            this.city.gold = this.gold;
            if (this.captured) {
                this.city.gold += this.cityGold;
                this.city.food += this.cityFood;
                if (this.city.gold > 9999) {
                    this.city.gold = 9999;
                }

                if (this.city.food > 9999) {
                    this.city.food = 9999;
                }
            }

            // The city passes from the player's faction to the attackers. The loser's count drops,
            // then later entries shift down over the city's slot: [A,B,C] with B taken becomes
            // [A,C] with count 2. The first standing attacker becomes leader.
            this.storeUnits(this.foeStatus, this.foes, this.foeCount);
            Faction winner = GameData.factions[this.factionIndex(this.factionId)];
            Faction loser = GameData.factions[this.factionIndex(this.playerFactionId)];
            --loser.cityCount;
            byte cityPos = loser.cityCount;

            for (byte i = 0; i < loser.cityCount; ++i) {
                if (loser.cities[i].id == this.city.id) {
                    cityPos = i;
                    break;
                }
            }

            for (byte i = cityPos; i < loser.cityCount; ++i) {
                loser.cities[i] = loser.cities[i + 1];
            }

            winner.cities[winner.cityCount] = this.city;
            ++winner.cityCount;
            this.city.factionId = winner.id;
            this.city.factionName = winner.name;
            this.city.leaderId = this.foes[0].id;
            this.city.leaderName = this.foes[0].name;
            // A player left without cities gets type 0, and the canvas is flagged ended.
            if (loser.cityCount == 0) {
                loser.type = 0;
                this.canvas.ended = true;
            }

            this.settled = true;
            this.refresh();
        } else {
            // The player won. The player's units split into standing units (status 0 or above 3)
            // and captured ones (status 2).
            Person[] capturedOwn = new Person[10];
            Person[] capturedFoes = new Person[10];
            Person[] remainingOwn = new Person[10];
            byte capturedOwnCount = 0;
            byte remainingOwnCount = 0;
            byte capturedFoeCount = 0;
            GameController controller = this.thread.controller;

            byte i;
            for (i = 0; i < this.ownCount; ++i) {
                if (this.ownStatus[i] == 0 || this.ownStatus[i] > 3) {
                    remainingOwn[remainingOwnCount++] = this.ownUnits[i];
                } else if (this.ownStatus[i] == 2) {
                    capturedOwn[capturedOwnCount++] = this.ownUnits[i];
                }
            }

            this.ownUnits = remainingOwn;
            this.ownCount = remainingOwnCount;
            Person[] remainingFoes = new Person[10];
            byte remainingFoeCount = 0;
            // The attack counts as captured when its leader is taken (status 2 or 3) or no retreat
            // city exists. A leader with loyalty 100, a ruler, makes the controller record the
            // attacking faction as defeated and needing a successor, which CampaignAi.attack
            // handles after waking.
            if (this.foeStatus[0] == 2 || this.foeStatus[0] == 3 ||
                    this.ai.pickRetreatCity() < 0) {
                this.captured = true;
                if (this.foes[0].loyalty == 100) {
                    controller.defeatedFaction = GameData.factions[this.factionIndex(this.factionId)];
                    controller.successorNeeded = true;
                }
            }

            // Attackers with status 2 become captives; those with status 1 or 3 go into neither
            // list.
            for (i = 0; i < this.foeCount; ++i) {
                if (this.foeStatus[i] != 0 && this.foeStatus[i] <= 3) {
                    if (this.foeStatus[i] == 2) {
                        capturedFoes[capturedFoeCount++] = this.foes[i];
                    }
                } else {
                    remainingFoes[remainingFoeCount++] = this.foes[i];
                }
            }

            this.foes = remainingFoes;
            this.foeCount = remainingFoeCount;

            // Each standing attacker retreats to ai.pickRetreatCity. Unless captured is set, the
            // first one brings the carried gold and food, capped at 9999. When no city is found,
            // he and the rest become captives.
            for (i = 0; i < this.foeCount; ++i) {
                byte cityIndex;
                if ((cityIndex = this.ai.pickRetreatCity()) >= 0) {
                    City refuge;
                    if (!this.captured && i == 0) {
                        (refuge = GameData.cities[cityIndex]).gold += this.gold;
                        refuge.food += this.food;
                        if (GameData.cities[cityIndex].gold > 9999) {
                            GameData.cities[cityIndex].gold = 9999;
                        }

                        if (GameData.cities[cityIndex].food > 9999) {
                            GameData.cities[cityIndex].food = 9999;
                        }
                    }

                    this.placeUnit(this.foes[i], cityIndex, playerLost);
                } else {
                    for (byte j = i; j < this.foeCount; ++j) {
                        capturedFoes[capturedFoeCount++] = this.foes[j];
                    }
                    break;
                }
            }

            // Player units the attackers had taken are released with new loyalty and placed on the
            // attackers' side. When no city is left, the rest rejoin the player's list.
            for (i = 0; i < capturedOwnCount; ++i) {
                byte cityIndex;
                if ((cityIndex = this.ai.pickRetreatCity()) >= 0) {
                    GameData.combat.randomizeLoyalty(capturedOwn[i]);
                    this.placeUnit(capturedOwn[i], cityIndex, playerLost);
                } else {
                    for (byte j = i; j < capturedOwnCount; ++j) {
                        this.ownUnits[this.ownCount] = capturedOwn[j];
                        ++this.ownCount;
                    }
                    break;
                }
            }

            // Captured attackers join the player's units, up to ten, each after a loyalty reroll.
            for (i = 0; i < capturedFoeCount && this.ownCount < 10; ++i) {
                GameData.combat.randomizeLoyalty(capturedFoes[i]);
                this.ownUnits[this.ownCount] = capturedFoes[i];
                ++this.ownCount;
            }

            this.storeUnits(this.ownStatus, this.ownUnits, this.ownCount);
            // The city returns to its starting food. When captured is set, it also gains the
            // attackers' gold and food, capped at 9999.
            this.city.food = this.cityFood;
            if (this.captured) {
                this.city.gold += this.gold;
                this.city.food += this.food;
                if (this.city.gold > 9999) {
                    this.city.gold = 9999;
                }

                if (this.city.food > 9999) {
                    this.city.food = 9999;
                }
            }

            this.settled = true;
        }

        // Wakes the thread that CampaignAi.attack is waiting on; this is reached only once
        // settling is complete.
        this.thread.wakeUp();
    }
}
