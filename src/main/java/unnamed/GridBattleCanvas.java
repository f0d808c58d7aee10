/*
 * Runs the grid battle for the player's side: it draws an 11-by-11 tile window around a cursor,
 * both sides' generals, an info bar and a dialog or menu chosen by phase, and turns key presses
 * into moves, attacks, tactics and retreats. The byte phase drives both keyPressed and paint, and
 * every key press ends with a repaint. In the computer's turn, key presses in phases 1 to 5 call
 * wake, which notifies threads waiting on the engine. run clears aiTurn and either ends the battle
 * through checkEnd or opens the player's turn. An attack starts a TroopBattle in phase 16, and
 * showNotify applies its casualties when this canvas is shown again.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 战场画面 | The grid battle's canvas (Engine.canvas, AiController.canvas). phase: 0 我军回合 (光标), 1 敌军回合,
 * 2 敌军攻击, 3 敌将撤退, 4 显示 engine.message, 5 敌军全军撤退 (2..5 由 AI 设定, 按键后唤醒 AI; 4 也用于我方消息), 6 战败后选退路,
 * 7 撤退一将, 8 胜利, 9 战斗结束, 11 命令, 12 移动, 13 攻击目标, 14 计策, 15 计策目标, 16 野战中, 17 结束回合.
 */
public final class GridBattleCanvas extends GameCanvas implements Runnable {
    private static final int TL = Graphics.TOP | Graphics.LEFT;
    private static final int TC = Graphics.TOP | Graphics.HCENTER;
    /**
     * The menu row index picks the command in keyPressed: 0 move, 1 attack, 2 tactic, 3 retreat.
     */
    private static final String[] COMMANDS = { "移动", "攻击", "计策", "撤退" };
    /** 地形颜色 | terrain colours */
    private static final int[] COLORS = { 0x90c060, 0x78b048, 0xb08850, 0xc8b888, 0xb89870, 0x2e7d32, 0x6a8a6a,
            0xa0a040, 0x8a7a5a, 0x7a6a4a, 0x8a7a5a, 0x7a6a4a, 0x8a7a5a, 0x3060c0, 0x505050, 0x806040 };

    /**
     * Shared with the computer's side: positions, statuses, actionPoints, message and the retreat
     * cities all live here.
     */
    public Engine engine;
    public byte phase;
    /** 选中的退路 (engine.retreatCities 的序号) */
    public byte selected;
    /**
     * Only cleared here; paint uses it to choose the retreat list's header.
     */
    public Person selectedUnit;
    /** 战败的势力没有城池了 | the losing faction has no city left */
    public boolean ended;
    /**
     * Appended to the phase 8 and phase 9 texts only when ended is true.
     */
    public String notice;

    /**
     * Cursor cell; paint also centres the visible window on it.
     */
    private byte cx;
    /**
     * Cursor row, kept within 0..MapData.rows-1 by the phase 0 keys.
     */
    private byte cy;
    /**
     * Index into ownUnits, ownPos and ownStatus of the chosen general; phase 0 assigns it from
     * unitAt, so it can hold -1 after fire on an empty cell, but phases 11 and up are only reached
     * with a valid index.
     */
    private byte unit;
    /**
     * Highlighted row of the open menu, and in phases 13 and 15 the index into targets.
     */
    private byte item;
    /**
     * Tactic index, equal to the tactic menu row chosen in phase 14.
     */
    private byte action;
    /**
     * Foe indices filled by collect; only the first targetCount entries are valid.
     */
    private byte[] targets = new byte[10];
    private byte targetCount;
    /**
     * Index into engine.foes of the confirmed target.
     */
    private byte foe;
    /** 敌军回合中 | the computer's turn is running */
    boolean aiTurn;

    public GridBattleCanvas(Engine engine) {
        // false leaves key events going to keyPressed; the cursor starts on the player's leader.
        super(false);
        setFullScreenMode(true);
        this.engine = engine;
        cx = engine.ownPos[0].first;
        cy = engine.ownPos[0].second;
    }

    private static boolean out(byte s) {
        // Statuses 1, 2 and 3 take a general off the field (paint names them retreat, captured and
        // routed); any other value counts as present.
        return s > 0 && s < 4;
    }

    /** 我军回合开始 | the player's turn begins */
    public final void nextTurn() {
        aiTurn = false;
        // Points are rolled afresh from the leader's speed each turn, so points left from the last
        // turn are lost.
        engine.actionPoints = (byte) GameData.combat.rollSpeed(engine.ownUnits[0]);
        phase = 0;
        repaint();
    }

    /** 敌军回合结束 (callSerially) | after the computer's turn */
    public final void run() {
        aiTurn = false;
        if (!checkEnd()) {
            nextTurn();
        }
    }

    private void wake() {
        // notifyAll needs the engine's monitor; without this block it throws
        // IllegalMonitorStateException.
        synchronized (engine) {
            engine.notifyAll();
        }
    }

    private void say(String text) {
        // Phase 4 shows the message; the next key goes back to phase 0 and checkEnd, or during the
        // computer's turn to phase 1 and wakes it.
        engine.message = text;
        phase = 4;
    }

    /** 主将离场则战斗结束 | the battle ends when a leader is out */
    public final boolean checkEnd() {
        // The foe is tested first, so if both leaders are out at once the player wins.
        if (phase == 5 || out(engine.foeStatus[0])) {
            if (engine instanceof AttackBattle) {
                Faction f = GameData.factions[engine.factionIndex(engine.city.factionId)];
                // ended is true when the faction owning the attacked city has only this city left.
                ended = f.cityCount == 1;
                notice = f.name + "势力灭亡";
            }
            phase = 8;
        } else if (out(engine.ownStatus[0])) {
            // Own leader out: the retreat picker opens, with its list built by findRetreatCities.
            engine.index = 0;
            selected = 0;
            engine.findRetreatCities(engine.city);
            selectedUnit = null;
            phase = 6;
            if (engine.retreatCount <= 0) {
                // 无路可退: 全军覆没 | no city to retreat to
                engine.index = (byte) (engine.ownCount + engine.foeCount);
                retreat();
            }
        } else {
            // Neither leader is out; nothing changes and no repaint is asked for.
            return false;
        }
        repaint();
        return true;
    }

    private void retreat() {
        // Settles a lost battle; if the engine is not yet settled the picker stays in phase 6 with
        // a list that may have shrunk.
        engine.settleBattle(true);
        if (engine.settled) {
            phase = 9;
            notice = "我军势力灭亡";
        } else if (selected >= engine.retreatCount) {
            // Keeps the selection in range, e.g. selected 2 with retreatCount now 2 becomes 0.
            selected = 0;
        }
    }

    private byte unitAt(boolean own, int x, int y) {
        // Linear scan returning the first present general at (x, y), or -1; null positions are
        // skipped.
        byte n = own ? engine.ownCount : engine.foeCount;
        for (byte i = 0; i < n; i++) {
            ValuePair p = own ? engine.ownPos[i] : engine.positions[i];
            byte s = own ? engine.ownStatus[i] : engine.foeStatus[i];
            if (p != null && p.first == x && p.second == y && !out(s)) {
                return i;
            }
        }
        return -1;
    }

    /** 目标: 攻击 (相邻) 或计策 | foes the selected general may attack (adjacent) or use the tactic on */
    private void collect(boolean tactic) {
        // Attack targets are at Manhattan distance exactly 1 (no diagonals), e.g. own (3,4) and
        // foe (4,4) give 1+0; tactic targets are those engine.canPerform accepts.
        targetCount = 0;
        ValuePair u = engine.ownPos[unit];
        for (byte i = 0; i < engine.foeCount; i++) {
            ValuePair p = engine.positions[i];
            if (!out(engine.foeStatus[i]) && (tactic ? engine.canPerform(unit, i, action, true)
                    : Math.abs(p.first - u.first) + Math.abs(p.second - u.second) == 1)) {
                targets[targetCount++] = i;
            }
        }
        item = 0;
        // The cursor jumps to the first target so paint centres the view on it.
        if (targetCount > 0) {
            cx = engine.positions[targets[0]].first;
            cy = engine.positions[targets[0]].second;
        }
    }

    private void step(int dx, int dy) {
        ValuePair p = engine.ownPos[unit];
        int x = p.first + dx;
        int y = p.second + dy;
        // A step off the map does nothing and costs nothing.
        if (x < 0 || y < 0 || x >= MapData.columns || y >= MapData.rows) {
            return;
        }
        Person u = engine.ownUnits[unit];
        // The cost depends on the target cell's terrain byte and the general's strength; a step
        // costing more than the points left is refused.
        int cost = engine.moveCost(MapData.grid[y][x], u.strength);
        if (cost > engine.actionPoints) {
            return;
        }
        engine.actionPoints -= cost;
        // Clears bits 6 and 7 on the old cell, keeping its low six bits, and sets bit 6 on the new
        // one.
        MapData.grid[p.second][p.first] &= 0x3f;
        MapData.grid[y][x] |= 64;
        p.first = cx = (byte) x;
        p.second = cy = (byte) y;
        // Bit 0x20 on the entered cell triggers the ambush: a message and a troop loss.
        if ((MapData.grid[y][x] & 0x20) != 0) {
            say("中计谋十面埋伏");
            engine.ai.reduceTroops(u);
        }
    }

    private void tactic() {
        Person u = engine.ownUnits[unit];
        // The cost is deducted before the outcome, so a failed tactic still spends its points.
        engine.actionPoints -= engine.actionCost(action);
        // Actions 8 and 10 act on the user itself: 8 adds troops up to 1000, 10 restores stamina
        // up to maxStamina.
        if (action == 8 || action == 10) {
            int amount = engine.resolveAttack(u, u, action, engine.powerBonus);
            engine.reportSuccess(amount, action);
            if (action == 8) {
                u.troops = (short) Math.min(1000, u.troops + amount);
            } else {
                u.stamina = (byte) Math.min(u.maxStamina, u.stamina + amount);
            }
            // reportSuccess is expected to have set engine.message for the phase 4 box.
            phase = 4;
            return;
        }
        Person t = engine.foes[foe];
        int damage = engine.resolveAttack(u, t, action, engine.powerBonus);
        if (damage > 0) {
            engine.reportSuccess(damage, action);
            short before = t.troops;
            engine.applyCasualties(t, engine.foeStatus, foe, unit, damage, true);
            // Experience grows by the troops the target lost, e.g. 800 before and 650 after gives
            // +150.
            u.experience += before - t.troops;
            GameData.combat.updateRank(u);
            phase = 4;
        } else {
            say("计策失败！");
        }
    }

    /** 野战结束回到这里 | back from the troop battle (player-started) */
    protected final void showNotify() {
        // Only phase 16 reacts, so other show events leave the state alone.
        if (phase == 16) {
            // Cleared first so any message from applyCasualties decides between phase 4 and phase
            // 0.
            engine.message = null;
            // The foe's casualties are applied before the player's general's, each with damage 0.
            engine.applyCasualties(engine.foes[foe], engine.foeStatus, foe, unit, 0, true);
            engine.applyCasualties(engine.ownUnits[unit], engine.ownStatus, unit, foe, 0, false);
            cx = engine.ownPos[unit].first;
            cy = engine.ownPos[unit].second;
            phase = (byte) (engine.message != null ? 4 : 0);
            if (phase == 0) {
                checkEnd();
            }
            repaint();
        }
    }

    protected final void keyPressed(int key) {
        // Keys -6 and -7 skip getGameAction; -7 acts as back, and -6 opens the end-turn menu in
        // phase 0.
        int gameAction = key == -6 || key == -7 ? 0 : getGameAction(key);
        boolean fire = gameAction == FIRE;
        boolean back = key == -7 || gameAction == GAME_A;
        int dx = gameAction == LEFT ? -1 : gameAction == RIGHT ? 1 : 0;
        int dy = gameAction == UP ? -1 : gameAction == DOWN ? 1 : 0;
        switch (phase) {
        case 0:
            if (dx != 0 || dy != 0) {
                cx = (byte) Math.max(0, Math.min(MapData.columns - 1, cx + dx));
                cy = (byte) Math.max(0, Math.min(MapData.rows - 1, cy + dy));
            } else if (fire && (unit = unitAt(true, cx, cy)) >= 0 && engine.ownStatus[unit] == 0) {
                item = 0;
                phase = 11;
            } else if (fire || key == -6) {
                item = 0;
                phase = 17;
            }
            break;
        case 1:
            // 敌军主将撤退或被擒, AI 在等待 | the computer's leader is out and its turn waits
            if (engine.foeStatus[0] == 1 || engine.foeStatus[0] == 2) {
                wake();
            }
            break;
        case 2:
        case 3:
            // Acknowledging the computer's attack or retreat message lets its turn go on.
            phase = 1;
            wake();
            break;
        case 4:
            if (aiTurn) {
                phase = 1;
                wake();
            } else {
                phase = 0;
                checkEnd();
            }
            break;
        case 5:
            wake();
            break;
        case 6:
        case 7:
            if (dy != 0 && engine.retreatCount > 0) {
                // Wraps around, e.g. selected 0, up, 3 cities: (0 - 1 + 3) % 3 = 2.
                selected = (byte) ((selected + dy + engine.retreatCount) % engine.retreatCount);
            } else if (fire && phase == 6) {
                retreat();
            } else if (fire) {
                // Phase 7 sends one general to the chosen city, then checkEnd runs in case it was
                // the leader.
                engine.placeUnit(engine.ownUnits[unit], engine.retreatCities[selected], true);
                phase = 0;
                checkEnd();
            } else if (back && phase == 7) {
                phase = 11;
            }
            break;
        case 8:
            if (fire) {
                phase = 9;
                // Phase 9 has no key handling, so the battle screen stays there.
                engine.settleBattle(false);
            }
            break;
        case 11:
        case 14:
        case 17:
            // Row count: 4 commands, the general's tactic count, or 2 for end turn / cancel.
            int n = phase == 11 ? COMMANDS.length : phase == 14 ? engine.actionCount(engine.ownUnits[unit]) : 2;
            if (dy != 0) {
                item = (byte) ((item + dy + n) % n);
            } else if (back) {
                phase = (byte) (phase == 14 ? 11 : 0);
            } else if (fire && phase == 17) {
                if (item == 0) {
                    // Phase is not changed here; endTurn drives what follows.
                    engine.endTurn();
                } else {
                    phase = 0;
                }
            } else if (fire && phase == 11) {
                if (item == 0) {
                    phase = 12;
                } else if (item == 1) {
                    // collect runs before the points check, so the cursor may jump even when the
                    // attack is refused.
                    collect(false);
                    // Two points are required here because starting the troop battle spends
                    // exactly 2.
                    if (engine.actionPoints < 2) {
                        say("行动力不足");
                    } else if (targetCount == 0) {
                        say("附近没有敌军");
                    } else {
                        phase = 13;
                    }
                } else if (item == 2) {
                    item = 0;
                    phase = 14;
                } else {
                    engine.findRetreatCities(engine.city);
                    selected = 0;
                    if (engine.retreatCount <= 0) {
                        say("无城可退");
                    } else {
                        phase = 7;
                    }
                }
            } else if (fire) {
                action = item;
                if (engine.actionCost(action) > engine.actionPoints) {
                    say("行动力不足");
                } else if (action == 8 || action == 10) {
                    tactic();
                } else {
                    // Targeted tactics need a foe picked in phase 15 before tactic runs.
                    collect(true);
                    if (targetCount == 0) {
                        say("没有目标");
                    } else {
                        phase = 15;
                    }
                }
            }
            break;
        case 12:
            if (dx != 0 || dy != 0) {
                // Each direction press is one step; fire or back ends moving, with spent points
                // kept spent.
                step(dx, dy);
            } else if (fire || back) {
                phase = 0;
            }
            break;
        case 13:
        case 15:
            // One key gives only one of dx, dy non-zero, so this moves by one and wraps, e.g. item
            // 2 of 3 targets plus 1 gives 0.
            if (dx + dy != 0) {
                item = (byte) ((item + dx + dy + targetCount) % targetCount);
                cx = engine.positions[targets[item]].first;
                cy = engine.positions[targets[item]].second;
            } else if (back) {
                cx = engine.ownPos[unit].first;
                cy = engine.ownPos[unit].second;
                item = 0;
                phase = (byte) (phase == 13 ? 11 : 14);
            } else if (fire && phase == 15) {
                foe = targets[item];
                tactic();
            } else if (fire) {
                foe = targets[item];
                // The attack's 2 points are spent before the troop battle; showNotify resumes in
                // phase 16.
                engine.actionPoints -= 2;
                phase = 16;
                ValuePair p = engine.positions[foe];
                new TroopBattle(this, engine.sango, engine.ownUnits[unit], engine.foes[foe], true,
                        (byte) (MapData.grid[p.second][p.first] & 15));
            }
            break;
        }
        repaint();
    }

    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The 11-tile window is clamped to the map, e.g. 20 columns and cx 18: min(9, 13) = 9,
        // showing columns 9 to 19.
        int vx = Math.max(0, Math.min(MapData.columns - 11, cx - 5));
        int vy = Math.max(0, Math.min(MapData.rows - 11, cy - 5));
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                g.setColor(COLORS[MapData.grid[vy + y][vx + x] & 15]);
                g.fillRect(x * 16, y * 16, 16, 16);
            }
        }
        // Side 0 is the player's generals, side 1 the foes; the leader, index 0, gets a yellow
        // frame.
        for (int side = 0; side < 2; side++) {
            byte n = side == 0 ? engine.ownCount : engine.foeCount;
            for (byte i = 0; i < n; i++) {
                ValuePair p = side == 0 ? engine.ownPos[i] : engine.positions[i];
                byte s = side == 0 ? engine.ownStatus[i] : engine.foeStatus[i];
                // 战后名单会变 (俘虏) | after the battle the lists change (captives)
                if (p == null || out(s) || engine.settled) {
                    continue;
                }
                int x = (p.first - vx) * 16;
                int y = (p.second - vy) * 16;
                // 176 is 11 tiles of 16 pixels; generals outside the window are not drawn.
                if (x < 0 || y < 0 || x >= 176 || y >= 176) {
                    continue;
                }
                g.setColor(side == 0 ? 0x2040e0 : 0xd02020);
                g.fillRect(x + 1, y + 1, 14, 14);
                g.setColor(i == 0 ? 0xffff00 : 0x000000);
                g.drawRect(x + 1, y + 1, 13, 13);
                g.setColor(0xffffff);
                Person u = side == 0 ? engine.ownUnits[i] : engine.foes[i];
                g.drawString(u.name.substring(0, 1), x + 8, y + 2, TC);
            }
        }
        g.setColor(0xffffff);
        g.drawRect((cx - vx) * 16, (cy - vy) * 16, 15, 15);
        // 信息栏 | info bar
        g.setColor(0x202020);
        g.fillRect(0, 176, 176, 32);
        g.setColor(0xffffff);
        String bar = (aiTurn ? "敌军回合" : "我军回合") + " 行动力" + engine.actionPoints;
        // Moving and target-choosing phases replace the turn and points text in the bar.
        if (phase == 12) {
            bar = "移动中 行动力" + engine.actionPoints + " 确定键结束";
        } else if (phase == 13 || phase == 15) {
            bar = "目标: " + engine.foes[targets[item]].name + " (方向键换)";
        } else if (phase == 6 || phase == 8) {
            // Phase 8 names the foe leader's status, phase 6 the player's leader's.
            byte s = phase == 8 ? engine.foeStatus[0] : engine.ownStatus[0];
            bar = (phase == 8 ? "敌军主将" : "我军主将") + (s == 2 ? "被擒" : s == 3 ? "败走" : "撤退");
        }
        g.drawString(bar, 2, 178, TL);
        byte i = unitAt(true, cx, cy);
        // A player's general under the cursor is shown before a foe on the same cell.
        Person u = i >= 0 ? engine.ownUnits[i] : (i = unitAt(false, cx, cy)) >= 0 ? engine.foes[i] : null;
        if (u != null) {
            g.drawString(u.name + " 兵" + u.troops + " 体" + u.stamina, 2, 192, TL);
        }
        String[] list = null;
        String text = null;
        switch (phase) {
        case 1:
            if (engine.foeStatus[0] == 1 || engine.foeStatus[0] == 2) {
                text = "敌军主将" + (engine.foeStatus[0] == 2 ? "被擒" : "撤退");
            }
            break;
        case 2:
            text = "敌军发起攻击！";
            break;
        case 3:
            text = "敌将撤退";
            break;
        case 4:
            text = (aiTurn ? "敌军: " : "") + engine.message;
            break;
        case 5:
            text = "敌军全军撤退";
            break;
        case 6:
        case 7:
            // Row 0 is a header and rows 1 onward are cities, with ">" on the selected one.
            list = new String[engine.retreatCount + 1];
            list[0] = selectedUnit == null ? "军资撤往" : engine.index >= engine.ownCount ? "俘虏" + selectedUnit.name + "带往" : selectedUnit.name + "撤往";
            if (phase == 7) {
                list[0] = engine.ownUnits[unit].name + "撤往";
            }
            for (int j = 0; j < engine.retreatCount; j++) {
                list[j + 1] = (j == selected ? ">" : " ") + GameData.cities[engine.retreatCities[j]].name;
            }
            break;
        case 8:
            text = "我军胜利！" + (ended ? notice : "");
            break;
        case 9:
            text = "战斗结束" + (ended ? " " + notice : "");
            break;
        case 11:
            list = COMMANDS;
            break;
        case 14:
            // Each tactic row is its name followed by its cost, for the first actionCount entries.
            list = new String[engine.actionCount(engine.ownUnits[unit])];
            for (int j = 0; j < list.length; j++) {
                list[j] = Engine.ACTION_NAMES[j] + Engine.ACTION_COST[j];
            }
            break;
        case 17:
            list = new String[] { "结束回合", "取消" };
            break;
        }
        if (text != null) {
            g.setColor(0x000000);
            g.fillRect(4, 60, 168, 40);
            g.setColor(0xffffff);
            g.drawRect(4, 60, 167, 39);
            g.drawString(text, 88, 74, TC);
        }
        if (list != null) {
            // Each row is 14 pixels plus 4 of frame, e.g. 4 commands give a 60-pixel box.
            int h = list.length * 14 + 4;
            g.setColor(0x000000);
            g.fillRect(96, 4, 76, h);
            g.setColor(0xffffff);
            g.drawRect(96, 4, 75, h - 1);
            for (int j = 0; j < list.length; j++) {
                // The retreat lists mark their choice with ">" instead of the highlight bar.
                if (phase != 6 && phase != 7 && j == item) {
                    g.setColor(0x4060a0);
                    g.fillRect(98, 6 + j * 14, 72, 14);
                    g.setColor(0xffffff);
                }
                g.drawString(list[j], 100, 6 + j * 14, TL);
            }
        }
    }
}
