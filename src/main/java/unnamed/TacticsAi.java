/*
 * Plays the computer side of a grid battle through the shared Engine state. beginTurn plans, for
 * each acting unit, whether to retreat, attack or follow a path. Unit 0's plan can end the whole
 * turn. takeTurn then carries out each plan, and advance spends action points to attack an
 * adjacent player unit or to take one step. Paths are lists of direction codes from computePath: 1
 * up (y-1), 2 down (y+1), 3 left (x-1) and 4 right (x+1). Screens shown mid-turn block on
 * state.wait() until the canvas side notifies.
 */
package unnamed;

final public class TacticsAi extends AiController {
  public TacticsAi(Engine state, GridBattleCanvas canvas) {
    super(state, canvas);
  }
  
  /**
   * Applies to unit 0 only, and only when a retreat city exists; it needs troops below 100 and
   * stamina below 40.
   */
  public final boolean canRetreat() {
    if (!hasRetreatCity(state.city, state.factionId)) {
      return false;
    }
    if (state.foes[0].troops < 100 && state.foes[0].stamina < 40) {
      return true;
    }
    return false;
  }

  /**
   * The same test for any unit, but with the looser stamina bound of 50.
   */
  public final boolean canRetreatUnit(int unitIndex) {
    if (!hasRetreatCity(state.city, state.factionId)) {
      return false;
    }
    if (state.foes[unitIndex].troops < 100 && state.foes[unitIndex].stamina < 50) {
      return true;
    }
    return false;
  }

  /**
   * Returns a random action that passes every filter, or -1 when none does; at most 16 candidates
   * fit in the buffer.
   */
  public final int pickTactic(int unitIndex, int targetIndex) {
    byte actionCount = state.actionCount(state.foes[unitIndex]);
    byte[] validActions = new byte[16];
    byte validCount = 0;
    for (byte action = 0; action < actionCount; ++action) {
      if (action != 8 && action != 10) {
        // Actions 0, 3 and 4 are only allowed against a target unit that still has troops.
        if (state.ownUnits[targetIndex].troops != 0 || action != 0 && action != 3 && action != 4) {
          if (state.canPerform(unitIndex, targetIndex, action, false) && state.actionCost(action) <= state.actionPoints) {
            validActions[validCount] = action;
            validCount++;
          }
        }
      }
    }
    if (validCount == 0) {
      return -1;
    } else {
      return validActions[Math.abs(GameData.combat.random.nextInt()) % validCount];
    }
  }

  /**
   * Kind 3 means retreat and kind 2 means targets were collected; otherwise the plan keeps its
   * incoming kind.
   */
  public final void planTurn(UnitPlan plan) {
    if (canRetreat()) {
      plan.kind = 3;
    } else {
      collectNearbyTargets((byte)0, plan);
      if (plan.count > 0) {
        plan.kind = 2;
        return;
      }
    }
  }

  public final void advance(int unitIndex, UnitPlan plan) {
    ValuePair target = new ValuePair();
    // Both attacking and the loop in beginTurn need at least 2 points, so nothing happens below
    // that.
    if (state.actionPoints < 2) {
      return;
    }
    for (byte ownIndex = 0; ownIndex < state.ownCount; ++ownIndex) {
      // An own unit qualifies when its status is 0 or less, or 4 or more, and it is at Manhattan
      // distance exactly 1, so the attack is tried before any step.
      if ((state.ownStatus[ownIndex] <= 0 || state.ownStatus[ownIndex] >= 4) && (byte)Math.abs(state.ownPos[ownIndex].first - state.positions[unitIndex].first) + (byte)Math.abs(state.ownPos[ownIndex].second - state.positions[unitIndex].second) == 1) {
        state.actionPoints -= 2;
        showBattle(ownIndex, unitIndex);
        return;
      }
    }
    // computePath reverses its list, so the last entry is the step nearest the unit; for example,
    // after [2,4,4] the unit moves right first.
    switch (plan.members[plan.count - 1]) {
      case 1:
        target.first = state.positions[unitIndex].first;
        target.second = (byte)(state.positions[unitIndex].second - 1);
        break;
      case 2:
        target.first = state.positions[unitIndex].first;
        target.second = (byte)(state.positions[unitIndex].second + 1);
        break;
      case 3:
        target.first = (byte)(state.positions[unitIndex].first - 1);
        target.second = state.positions[unitIndex].second;
        break;
      case 4:
        target.first = (byte)(state.positions[unitIndex].first + 1);
        target.second = state.positions[unitIndex].second;
        break;
    }
    // If the cost exceeds the remaining points, the unit stays put and the plan keeps its step for
    // a later pass.
    byte moveCost = (byte)state.moveCost(MapData.grid[target.second][target.first], state.foes[unitIndex].strength);
    if (state.actionPoints >= moveCost) {
      state.actionPoints -= moveCost;
      // Clearing the top two bits frees the old cell, and setting 0x80 marks the new cell as
      // occupied; computePath tests the same 0xC0 bits.
      MapData.grid[state.positions[unitIndex].second][state.positions[unitIndex].first] &= 0x3f;
      MapData.grid[target.second][target.first] |= 0x80;
      state.positions[unitIndex].first = target.first;
      state.positions[unitIndex].second = target.second;
      plan.count--;
      canvas.repaint();
      // Entering a cell with bit 0x20 set shows a message, reduces the unit's troops and waits
      // before returning.
      if ((MapData.grid[target.second][target.first] & 0x20) != 0) {
        state.message = "\u4e2d\u8ba1\u8c0b\u5341\u9762\u57cb\u4f0f";
        state.canvas.phase = 4;
        state.canvas.repaint();
        reduceTroops(state.foes[unitIndex]);
        try {
          state.wait();
        } catch (Exception e) {

        }
        return;
      }
    }
  }

  public final void beginTurn() {
    // Starting at -1 forces a first pass; the loop then stops once a whole pass spends no points
    // or fewer than 2 remain.
    byte prevPoints = -1;
    UnitPlan[] plans = new UnitPlan[state.foeCount];
    while (prevPoints != state.actionPoints && state.actionPoints >= 2) {
      prevPoints = state.actionPoints;

      for (byte unit = 0; unit < state.foeCount; ++unit) {
        // Plans are rebuilt on every pass, so moves are replanned against the updated positions.
        plans[unit] = new UnitPlan();
        plans[unit].kind = 0;
      }
      planTurn(plans[0]);
      // A retreat by unit 0 ends the whole turn after the retreat screen is shown.
      if (plans[0].kind == 3) {
        state.canvas.phase = 5;
        state.canvas.repaint();
        try {
          state.wait();
        } catch (Exception e) {

        }
        return;
      }

      for (byte unitIndex = 1; unitIndex < state.foeCount; ++unitIndex) {
        // Only units whose low four status bits are zero plan or act.
        if ((state.foeStatus[unitIndex] & 0xF) == 0) {
          if (canRetreatUnit(unitIndex)) {
            plans[unitIndex].kind = 3;
          } else {
            planMove(unitIndex, plans[unitIndex]);
          }
        }
      }
      for (byte unitIndex = 0; unitIndex < state.foeCount; ++unitIndex) {
        if ((state.foeStatus[unitIndex] & 0xF) == 0) {
          takeTurn(unitIndex, plans[unitIndex]);
          
          // After each action, a status of 1 or 2 on either side's unit 0 ends the turn at once;
          // the AI side repaints and waits first.
          if (state.foeStatus[0] > 0 && state.foeStatus[0] < 3) {
            state.canvas.repaint();
            try {
              state.wait();
            } catch (Exception e) {

            }
            return;
          }
          
          if (state.ownStatus[0] > 0 && state.ownStatus[0] < 3) {
            return;
          }
        }
      }
    }
  }
  
  /**
   * Moves the goal onto a free neighbouring cell, then walks greedily from the start
   * toward it (at most 16 steps) and reverses the recorded directions.
   */
  public final void computePath(byte startX, byte startY, byte endX, byte endY, UnitPlan path) {
    // Example: start (1,1) and goal (4,2) with (3,2) free. The goal moves to (3,2), the walk
    // records 4, 4, 2, and the reversed path is [2,4,4].
    int deltaX = endX - startX;
    int deltaY = endY - startY;
    path.members = new byte[16];
    path.count = 0;
    // The goal becomes the first free neighbour in an order chosen by which octant the delta falls
    // in, trying the side facing the start first; if all four neighbours are blocked, the goal is
    // kept.
    if (deltaX >= 0 && deltaY >= 0) {
      if (deltaX - deltaY >= 0) {
        if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
          endX--;
        } else {
          if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
            endY--;
          } else {
            if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
              endY++;
            } else {
              if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
                endX++;
              }
            }
          }
        }
      } else {
        if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
          endY--;
        } else {
          if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
            endX--;
          } else {
            if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
              endX++;
            } else {
              if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
                endY++;
              }
            }
          }
        }
      }
    } else if (deltaX < 0 && deltaY >= 0) {
      if (deltaX + deltaY < 0) {
        if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
          endX++;
        } else {
          if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
            endY--;
          } else {
            if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
              endY++;
            } else {
              if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
                endX--;
              }
            }
          }
        }
      } else {
        if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
          endY--;
        } else {
          if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
            endX++;
          } else {
            if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
              endX--;
            } else {
              if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
                endY++;
              }
            }
          }
        }
      }
    } else {
      if (deltaX >= 0 && deltaY < 0) {
        if (deltaX + deltaY >= 0) {
          if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
            endX--;
          } else {
            if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
              endY++;
            } else {
              if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
                endY--;
              } else {
                if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
                  endX++;
                }
              }
            }
          }
        } else {
          if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
            endY++;
          } else {
            if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
              endX--;
            } else {
              if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
                endX++;
              } else {
                if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
                  endY--;
                }
              }
            }
          }
        }
      } else {
        if (deltaX < 0 && deltaY < 0) {
          if (deltaX - deltaY < 0) {
            if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
              endX++;
            } else {
              if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
                endY++;
              } else {
                if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
                  endY--;
                } else {
                  if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
                    endX--;
                  }
                }
              }
            }
          } else {
            if (endY < MapData.rows - 1 && state.terrainBlock(MapData.grid[endY + 1][endX]) == 0) {
              endY++;
            } else {
              if (endX < MapData.columns - 1 && state.terrainBlock(MapData.grid[endY][endX + 1]) == 0) {
                endX++;
              } else {
                if (endX > 0 && state.terrainBlock(MapData.grid[endY][endX - 1]) == 0) {
                  endX--;
                } else {
                  if (endY > 0 && state.terrainBlock(MapData.grid[endY - 1][endX]) == 0) {
                    endY--;
                  }
                }
              }
            }
          }
        }
      }
    }

    while (startX != endX || startY != endY) {
      deltaX = endX - startX;
      deltaY = endY - startY;
      // The walk steps along the longer axis when the next cell's 0xC0 bits are clear; otherwise
      // it steps along the other axis without checking that cell.
      if (Math.abs(deltaX) - Math.abs(deltaY) >= 0) {
        if (deltaX >= 0 && (MapData.grid[startY][startX + 1] & 0xC0) == 0) {
          path.members[path.count] = 4;
          startX++;
        } else {
          if (deltaX < 0 && (MapData.grid[startY][startX - 1] & 0xC0) == 0) {
            path.members[path.count] = 3;
            startX--;
          } else {
            if (deltaY >= 0) {
              path.members[path.count] = 2;
              startY++;
            } else {
              path.members[path.count] = 1;
              startY--;
            }
          }
        }
      } else {
        if (deltaY >= 0 && (MapData.grid[startY + 1][startX] & 0xC0) == 0) {
          path.members[path.count] = 2;
          startY++;
        } else {
          if (deltaY < 0 && (MapData.grid[startY - 1][startX] & 0xC0) == 0) {
            path.members[path.count] = 1;
            startY--;
          } else {
            if (deltaX >= 0) {
              path.members[path.count] = 4;
              startX++;
            } else {
              path.members[path.count] = 3;
              startX--;
            }
          }
        }
      }
      path.count++;
      // The path is capped at 16 steps, so a far goal yields only the first 16 moves.
      if (path.count == 16) {
        break;
      }
    }
    // Reversing the list lets advance take steps from the end by simply decrementing count.
    for (byte index = 0; index < path.count / 2; ++index) {
      byte temp = path.members[index];
      path.members[index] = path.members[path.count - index - 1];
      path.members[path.count - index - 1] = temp;
    }
  }

  public final void planPath(byte attacker, byte defender, UnitPlan path) {
    // The attacker is looked up in the AI's positions and the defender in ownPos.
    computePath(state.positions[attacker].first, state.positions[attacker].second, state.ownPos[defender].first, state.ownPos[defender].second, path);
  }
}
