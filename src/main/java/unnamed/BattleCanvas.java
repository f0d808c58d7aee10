/*
 * Runs a battle between two generals' troops on a full-screen MIDP GameCanvas, first as a
 * formation picker and then as the battle view. FIRE on the picker moves `state` to BATTLE_SCREEN,
 * and `paint` then dispatches on `battle.phase`: phase 0 applies the chosen formation and starts
 * the battle, phase 1 shows the running fight, and phase 2 shows the order panel, where the player
 * edits four order rows or opens the strategy menu. Key handlers only change the shared flags and
 * fields on `battle`, then ask for a repaint. The flying arrow and the explosion each advance one
 * step per paint, sleeping and repainting until done, then call `battle.resume()`. Once
 * `battle.resultCode` turns positive, a result message is shown, and the next key press ends the
 * battle.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// 战斗画布类 - 负责战斗界面的绘制和用户交互
public final class BattleCanvas extends GameCanvas {
    // 阵型选择页面
    private static final byte FORMATION_SELECT = 1;
    // 战斗页面
    private static final byte BATTLE_SCREEN = 2;
    // 图片文件扩展名
    private static final String IMAGE_EXT = ".png"; // 图片文件扩展名
    // 移动箭头的当前位置与目标位置（像素）
    public short moveFromX = 0;
    public short moveFromY = 0;
    public short moveToX = 0;
    public short moveToY = 0;
    /**
     * Direction codes used by startArrow and animateArrow follow keypad digits: 2 moves up, 8
     * down, 4 left, 6 right; 0 means no arrow has been started.
     */
    public byte moveDirection = 0;
    /**
     * Top-left pixel of the mini-map; paintGrid sets it each frame and paintUnitMarker reads it,
     * so the grid must be painted before the markers, as paintBattleScreen does.
     */
    public byte gridOriginX = 0;
    public byte gridOriginY = 0;
    // 当前所处阵型选择界面还是战斗界面
    public byte state = FORMATION_SELECT;
    // 选中的阵型 0..3
    public byte selectedFormation = 0;
    // 左方武将
    public Person leftGeneral;
    // 右方武将
    public Person rightGeneral;
    // 战斗逻辑
    public TroopBattle battle;
    // 滚动列
    public byte scrollColumn = 0;
    // 爆炸动画帧
    public byte animFrame = 0;
    // 标志
    public boolean subMenuOpen = false;
    /**
     * strategyMessageShown holds the strategy result on screen until the next FIRE;
     * formationChanged makes that FIRE resume through resumeAfterStrategy instead of resume.
     */
    public boolean strategyMessageShown = false;
    public boolean formationChanged = false;
    /**
     * messageShown is set once the battle result is painted, so any key then sets resultDismissed,
     * and the following paint calls endBattle.
     */
    public boolean resultDismissed = false;
    public boolean messageShown = false;
    /**
     * useTiledBackground is chosen once in the constructor; showingExplosion blocks all keys until
     * the explosion finishes; arrowFlying keeps the battle view drawn during phase 2.
     */
    public boolean useTiledBackground = false;
    public boolean showingExplosion = false;
    public boolean arrowFlying = false;
    // 计策菜单项数
    public byte menuCount = 6;
    // 计策菜单当前项
    public byte menuIndex = 0;
    /**
     * Text drawn by paintMessage; confirm fills it with strategy results and paint fills it with
     * the battle result.
     */
    public String message = "";

    // 图片资源
    public Image backgroundImage;
    public Image boomImage;
    public Image arrowImage;
    /**
     * Image from arrowFrames that startArrow picks for the current flight.
     */
    public Image arrowFrame;
    public Image formationBackground;
    public Image formationPanel;
    public Image warInfoImage; // 战况信息图片
    public Image avatarLeft;
    public Image avatarRight;
    public Image tiledBackground;
    public Image[] arrowFrames; // 移动箭头
    /**
     * Slot 0 is never loaded; tileToIndex returns 0 for "no wall", and paintBackground draws only
     * tiles above 0.
     */
    public Image[] wallTiles;

    public BattleCanvas(TroopBattle troopBattle, Person leftPerson, Person rightPerson, byte terrain) {
        // false leaves key events unsuppressed, so keyPressed still receives presses.
        super(false);
        setFullScreenMode(true);
        leftGeneral = leftPerson;
        rightGeneral = rightPerson;
        battle = troopBattle;
        // Terrain 6 gives 5 and loads /wBack5.png; terrain 2 gives -2, which switches to the tiled
        // wall background instead.
        byte backgroundIndex = terrainToBackground(terrain);
        if (backgroundIndex >= 0) {
            backgroundImage = GameImages.loadImage("/wBack" + backgroundIndex + IMAGE_EXT);
        } else {
            tiledBackground = GameImages.loadImage("/cwBack" + IMAGE_EXT);
            wallTiles = new Image[4];
            // Starts at 1 because wall index 0 means an empty cell.
            for (byte i = 1; i < 4; i++) {
                wallTiles[i] = GameImages.loadImage("/cwUnit" + i + IMAGE_EXT);
            }
            useTiledBackground = true;
        }
        formationBackground = GameImages.loadImage("/zbback.png");
        formationPanel = GameImages.loadImage("/buzheng_4_32.png");
        arrowImage = GameImages.loadImage("/battle_arrow.png");
        warInfoImage = GameImages.loadImage("/war_info.png");
        // Avatars come from the static BattleUnit generals' ids, not from the leftPerson and
        // rightPerson arguments.
        avatarLeft = GameImages.loadImage("/avatar/" + BattleUnit.leftGeneral.id + IMAGE_EXT);
        avatarRight = GameImages.loadImage("/avatar/" + BattleUnit.rightGeneral.id + IMAGE_EXT);
        // Eight frames, four orientations of each of two 16x16 cells; within each group of four,
        // the offsets +0..+3 are the down, up, right and left frames that startArrow selects.
        arrowFrames = new Image[8];
        arrowFrames[0] = Image.createImage(arrowImage, 0, 0, 16, 16, Sprite.TRANS_ROT90);
        arrowFrames[1] = Image.createImage(arrowImage, 0, 0, 16, 16, Sprite.TRANS_ROT270);
        arrowFrames[2] = Image.createImage(arrowImage, 0, 0, 16, 16, Sprite.TRANS_NONE);
        arrowFrames[3] = Image.createImage(arrowImage, 0, 0, 16, 16, Sprite.TRANS_MIRROR);
        arrowFrames[4] = Image.createImage(arrowImage, 16, 0, 16, 16, Sprite.TRANS_ROT90);
        arrowFrames[5] = Image.createImage(arrowImage, 16, 0, 16, 16, Sprite.TRANS_ROT270);
        arrowFrames[6] = Image.createImage(arrowImage, 16, 0, 16, 16, Sprite.TRANS_NONE);
        arrowFrames[7] = Image.createImage(arrowImage, 16, 0, 16, 16, Sprite.TRANS_MIRROR);
        GameData.music.start();
    }

    // 地形对应的背景图序号，负数表示使用拼接背景
    public final byte terrainToBackground(byte terrain) {
        // Terrains 0, 1, 3, 4 and any unlisted value give 0; 5 and 7–12 give 3; 6 gives 5; only 2
        // gives a negative value, which selects the tiled background.
        int offset = 0;
        switch (terrain) {
            case 0:
            case 1:
            case 3:
            case 4:
                offset = 0;
                break;
            case 2:
                offset = -2;
                break;
            case 6:
                offset = 5;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                offset = 3;
                break;
            default:
                break;
        }
        return (byte) offset;
    }

    /**
     * Synchronized so a frame is never drawn while another paint call is still changing state; the
     * phase-0 and result branches also change game state here, not only draw.
     */
    public final synchronized void paint(Graphics graphics) {
        switch (state) {
            case FORMATION_SELECT:
                paintFormation(graphics);
                break;
            case BATTLE_SCREEN:
                // A resultCode of 0 or below means the battle is still running; a positive value
                // indexes TextRenderer.resultTexts.
                if (battle.resultCode <= 0) {
                    switch (battle.phase) {
                        case 0:
                            // One-time setup: the formation picked on the first screen is applied
                            // before start, and phase 1 is set so this does not run again.
                            battle.setFormation(selectedFormation);
                            battle.start();
                            battle.phase = 1;
                            // This pass draws nothing, so a repaint is requested to show phase 1
                            // at once.
                            repaint();
                            break;
                        case 1:
                            paintBattleScreen(graphics);
                            break;
                        case 2:
                            // In phase 2 the battle view stays up while an arrow is in flight, and
                            // the order panel appears only after animateArrow clears arrowFlying.
                            if (arrowFlying) {
                                paintBattleScreen(graphics);
                            } else {
                                paintOrderPanel(graphics);
                            }
                            break;
                    }
                } else {
                    if (resultDismissed) {
                        battle.endBattle();
                    } else {
                        // The stamina loss is appended only for result codes above 4 with a
                        // positive loss; for example, code 5 with loss 3 shows the result text
                        // followed by " 体力减少3".
                        if (battle.resultCode <= 4 || battle.staminaLoss <= 0) {
                            message = TextRenderer.resultTexts[battle.resultCode];
                        } else {
                            message = TextRenderer.resultTexts[battle.resultCode] + " 体力减少" + String.valueOf(battle.staminaLoss);
                        }
                        paintBattleScreen(graphics);
                        paintMessage(graphics);
                        messageShown = true;
                        // The side whose general has no stamina left decides which general
                        // receives the troop count from battleResult.
                        if (BattleUnit.leftGeneral.stamina == 0) {
                            BattleUnit.rightGeneral.troops = battle.battleResult(false);
                        } else {
                            BattleUnit.leftGeneral.troops = battle.battleResult(true);
                        }
                    }
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // While the result is shown, any key dismisses it and no other handling takes place.
        if (messageShown) {
            resultDismissed = true;
            repaint();
        } else if (!showingExplosion) {
            switch (getGameAction(keyCode)) {
                case 0:
                    // getGameAction gives 0 for keys with no game action, and among those only key
                    // code -7 closes the strategy menu.
                    if (keyCode == -7) {
                        closeMenu();
                    }
                    break;
                case Canvas.UP:
                    selectPreviousUnit();
                    break;
                case Canvas.LEFT:
                    moveLeft();
                    break;
                case Canvas.RIGHT:
                    moveRight();
                    break;
                case Canvas.DOWN:
                    selectNextUnit();
                    break;
                case Canvas.FIRE:
                    confirm();
                    // Returns without the shared repaint because confirm requests its own repaint
                    // on the paths that need one.
                    return;
                case Canvas.GAME_A:
                    closeMenu();
                    break;
                default:
                    break;
            }
            repaint();
        }
    }

    /**
     * Closing also puts the cursor back on the first strategy, so reopening always starts at index
     * 0.
     */
    public final void closeMenu() {
        if (subMenuOpen) {
            subMenuOpen = false;
            menuIndex = 0;
        }
    }

    /**
     * The same key means something different in each mode: it picks a formation, scrolls the
     * battle view in phase 1, moves the strategy cursor while the menu is open, or else lowers the
     * selected order.
     */
    public final void moveLeft() {
        if (state == FORMATION_SELECT) {
            moveCursor(4);
        } else if (battle.phase == 1) {
            if (scrollColumn > 0) {
                scrollColumn--;
            }
        } else if (subMenuOpen && menuIndex > 0) {
            menuIndex--;
        } else if (!subMenuOpen) {
            adjustOrders(4);
        }
    }

    public final void moveRight() {
        if (state == FORMATION_SELECT) {
            moveCursor(6);
        } else if (battle.phase == 1) {
            // The cap of 5 together with 11 visible columns means the view reaches map column 15
            // at most.
            if (scrollColumn < 5) {
                scrollColumn++;
            }
        } else if (subMenuOpen && menuIndex < menuCount - 1) {
            menuIndex++;
        } else if (!subMenuOpen) {
            adjustOrders(6);
        }
    }

    /**
     * UP and DOWN only move the order-row cursor, and only on the order panel with the menu
     * closed.
     */
    public final void selectPreviousUnit() {
        if (state == BATTLE_SCREEN && !subMenuOpen) {
            adjustOrders(2);
        }
    }

    public final void selectNextUnit() {
        if (state == BATTLE_SCREEN && !subMenuOpen) {
            adjustOrders(8);
        }
    }

    /**
     * FIRE advances whatever is on screen: the formation picker, a pending strategy message, the
     * strategy menu, the running battle (paused into phase 2), or the order panel.
     */
    public final void confirm() {
        switch (state) {
            case FORMATION_SELECT:
                // FORMATION_SELECT is 1 and BATTLE_SCREEN is 2, so the increment enters the
                // battle, and the next paint sees phase 0.
                state++;
                break;
            case BATTLE_SCREEN:
                // A second FIRE after a strategy message resumes the battle, using
                // resumeAfterStrategy if strategy 1 changed the formation.
                if (strategyMessageShown) {
                    strategyMessageShown = false;
                    if (formationChanged) {
                        formationChanged = false;
                        battle.resumeAfterStrategy();
                    } else {
                        battle.resume();
                    }
                    // 首行指令重置为1
                    battle.orders[0] = 1;
                    return;
                }
                if (subMenuOpen) {
                    subMenuOpen = false;
                    strategyMessageShown = true;
                    battle.phase = 1;
                    // The menu is closed and phase 1 is set before the outcome is known, so
                    // success, failure and lack of points all return to the running battle behind
                    // a message.
                    if (BattleUnit.strategyPoints < battle.strategyCost(menuIndex)) {
                        message = "战术能力不够";
                    } else if (battle.useStrategy(menuIndex)) {
                        // Only the first two characters of the strategy name go into the message.
                        message = "计策[" + TextRenderer.strategyNames[menuIndex].substring(0, 2) + "] 施用成功！";
                        if (menuIndex == 1) {
                            formationChanged = true;
                        } else if (menuIndex == 5) {
                            // Strategy 5 skips the message and starts the explosion, which keeps
                            // its own repaint loop going until applyExplosion runs.
                            showingExplosion = true;
                            strategyMessageShown = false;
                            // 爆炸从左方首个单位所在列开始
                            targetX = battle.leftUnits[0].position.first;
                            battle.selectedRow = 0;
                            repaint();
                            return;
                        }
                    } else {
                        message = "计策[" + TextRenderer.strategyNames[menuIndex].substring(0, 2) + "] 施用失败！";
                    }
                    repaint();
                    return;
                }
                // FIRE during the running battle only pauses it into the order panel.
                if (battle.phase == 1) {
                    battle.phase = 2;
                    return;
                }
                if (arrowFlying) {
                    return;
                }
                // Order value 4 can only be set in row 0 (see adjustOrders), and it opens the
                // strategy menu only while leftStatus is 0; any other order resumes the battle.
                if (battle.orders[0] == 4) {
                    if (battle.leftStatus != 0) {
                        return;
                    }
                    subMenuOpen = true;
                } else {
                    battle.resume();
                    battle.phase = 1;
                }
                battle.selectedRow = 0;
                break;
        }
        repaint();
    }

    /**
     * The formation marker moves 39 px per choice, so choice 3 puts the arrow at x = 24 + 117 =
     * 141.
     */
    public final void paintFormation(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawImage(formationBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(formationPanel, 4, 40, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawBox(graphics, (byte) 0, (byte) 1);
        graphics.drawString("出战士兵排阵选择", 88, 192, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(GameImages.arrowUp,  24 + selectedFormation * 39, 147, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(avatarLeft, 9, 46, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(avatarRight, 121, 46, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(leftGeneral.name, 32, 96, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(rightGeneral.name, 144, 96, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clamps the choice to 0..3; directions other than 4 and 6 are ignored.
     */
    public final void moveCursor(int direction) {
        switch (direction) {
            case 4:
                if (selectedFormation > 0) {
                    selectedFormation--;
                }
                break;
            case 6:
                if (selectedFormation < 3) {
                    selectedFormation++;
                }
                break;
        }
    }

    public final void adjustOrders(int direction) {
        // Row 0 allows values 0..4 and rows 1..3 allow 0..3, so in row 0, pressing right at value
        // 3 gives 4, while in row 2 it stays at 3.
        int orderCount=4;
        if (battle.selectedRow == 0){
            orderCount=5;
        }
        switch (direction) {
            case 2:
                if (battle.selectedRow > 0) {
                    battle.selectedRow--;
                }
                break;
            case 4:
                if (battle.orders[battle.selectedRow] > 0) {
                    battle.orders[battle.selectedRow]--;
                }
                break;
            case 6:
                if (battle.orders[battle.selectedRow] < orderCount-1) {
                    battle.orders[battle.selectedRow]++;
                }
                break;
            case 8:
                if (battle.selectedRow < 3) {
                    battle.selectedRow++;
                }
                break;
        }
    }

    /**
     * The order panel draws the map and the living units, then an overlay showing the left
     * general's stats, both troop totals, the four orders with a row cursor, and the strategy menu
     * when it is open.
     */
    public final void paintOrderPanel(Graphics graphics) {
        paintBackground(graphics);
        for (byte i = 0; i < battle.leftCount; i++) {
            paintUnit(graphics, battle.leftUnits[i], false);
        }
        for (byte i = 0; i < battle.rightCount; i++) {
            paintUnit(graphics, battle.rightUnits[i], true);
        }
        graphics.drawImage(GameImages.bBack2, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        short leftTotal = 0;
        short rightTotal = 0;
        // The totals add troop slots 1..3 only; slot 0 is left out here, while paintBattleScreen
        // shows all four slots.
        for (byte i = 1; i < 4; i++) {
            leftTotal = (short) (leftTotal + battle.leftTroops[i]);
            rightTotal = (short) (rightTotal + battle.rightTroops[i]);
        }
        graphics.setColor(0xF85952);
        graphics.drawString(String.valueOf(rightTotal), 100, 179, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xFFFFFF);
        graphics.drawImage(avatarLeft, 8, 89, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(BattleUnit.leftGeneral.name, 16, 140, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(BattleUnit.leftGeneral.stamina), 45, 164, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(BattleUnit.leftGeneral.force), 100, 164, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(BattleUnit.strategyPoints), 155, 164, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(leftTotal), 45, 179, Graphics.TOP | Graphics.LEFT);
        for (byte i = 0; i < 4; i++) {
            graphics.drawString(TextRenderer.orderNames[battle.orders[i]], 125, 92 + i * 14, Graphics.TOP | Graphics.LEFT);
        }
        // The cursor sits 14 px per row, so row 2 puts it at y = 124.
        graphics.drawImage(GameImages.arrowImage, 115, 96 + battle.selectedRow * 14, Graphics.TOP | Graphics.LEFT);
        if (subMenuOpen) {
            paintMenu(graphics);
        }
    }

    /**
     * The alert image is loaded again on each call and centred at x 88, with the message drawn
     * over it.
     */
    public final void paintMessage(Graphics graphics) {
        graphics.drawImage(GameImages.loadImage("/alert.png"), 88, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(message, 88, 65, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the strategies in a grid of three columns; index 4 is at column 1, row 1, so its name
     * is at (75, 58) and the cursor at (67, 60).
     */
    public final void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawImage(GameImages.infoBack, 10, 15, Graphics.TOP | Graphics.LEFT);
        for (byte i = 0; i < menuCount; i++) {
            int col = i % 3;
            int row = i / 3;
            graphics.drawString(TextRenderer.strategyNames[i], 30 + 45 * col, 33 + 25 * row, Graphics.TOP | Graphics.LEFT);
        }
        int col = menuIndex % 3;
        int row = menuIndex / 3;
        graphics.drawImage(GameImages.arrowImage, 22 + 45 * col, 35 + 25 * row, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.drawString("当前可使用计策点:" + String.valueOf(BattleUnit.strategyPoints), 88, 88, Graphics.TOP | Graphics.HCENTER);
    }

    // 地形值对应的图块序号
    public final byte tileToIndex(byte type) {
        // Maps the masked terrain value to a wall image index; only 2, 16 and 32 give walls, and
        // any combination of these bits falls to 0, which means nothing is drawn.
        switch (type) {
            case 0:
                return 0;
            case 2:
                return 2;
            case 16:
                return 3;
            case 32:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The tiled view draws 11 columns by 7 rows of 16 px tiles, starting at map column
     * scrollColumn.
     */
    public final void paintBackground(Graphics graphics) {
        if (useTiledBackground) {
            graphics.drawImage(tiledBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (byte i = 0; i < 11; i++) {
                for (byte j = 0; j < 7; j++) {
                    // Masking with 0x32 keeps only the bits worth 2, 16 and 32; columns
                    // scrollColumn to scrollColumn+10 are read, so up to column 15.
                    byte tile = tileToIndex((byte) (battle.terrainMap[j][i + scrollColumn] & 0x32));
                    if (tile > 0) {
                        graphics.drawImage(wallTiles[tile], i * 16, j * 16, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintBattleScreen(Graphics graphics) {
        paintBackground(graphics);
        graphics.drawImage(warInfoImage, 3, 128, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(0xF85952);
        // The high four bits of each status select its name in TextRenderer.statusNames.
        int leftStatusKind = battle.leftStatus >> 4;
        int rightStatusKind = battle.rightStatus >> 4;
        graphics.drawString(TextRenderer.statusNames[leftStatusKind], 53, 180, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextRenderer.statusNames[rightStatusKind], 125, 180, Graphics.TOP | Graphics.RIGHT);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xFFFFFF);
        graphics.drawImage(avatarLeft, 3, 128, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(avatarRight, 131, 128, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(BattleUnit.leftGeneral.name, 10, 180, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(BattleUnit.rightGeneral.name, 142, 180, Graphics.TOP | Graphics.LEFT);
        // Troop counts are recomputed before each draw, so the four numbers on each side reflect
        // the current units.
        battle.countTroops();
        for (byte i = 0; i < 4; i++) {
            graphics.drawString(String.valueOf(battle.leftTroops[i]), 78, 135 + i * 14, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(String.valueOf(battle.rightTroops[i]), 101, 135 + i * 14, Graphics.TOP | Graphics.LEFT);
        }
        paintGrid(graphics);
        // Each unit is drawn on the map and, if alive, also marked on the mini-map, where the
        // first unit of each side gets a distinct marker.
        for (byte i = 0; i < battle.leftCount; i++) {
            paintUnit(graphics, battle.leftUnits[i], false);
            if (battle.leftUnits[i].alive) {
                paintUnitMarker(graphics, battle.leftUnits[i], i, false);
            }
        }
        for (byte i = 0; i < battle.rightCount; i++) {
            paintUnit(graphics, battle.rightUnits[i], true);
            if (battle.rightUnits[i].alive) {
                paintUnitMarker(graphics, battle.rightUnits[i], i, true);
            }
        }
        // The message, arrow and explosion are drawn last so they stay on top of the map and
        // units.
        if (strategyMessageShown) {
            paintMessage(graphics);
        }
        if (arrowFlying) {
            animateArrow(graphics);
        }
        if (showingExplosion) {
            paintExplosion(graphics);
        }
    }

    /**
     * Map column where the explosion starts; confirm sets it from the first left unit, and
     * paintExplosion draws one column to its right.
     */
    public byte targetX = 0;

    /**
     * 绘制爆炸动画
     */
    public final void paintExplosion(Graphics graphics) {
        // The explosion is drawn only while targetX is below 13; otherwise nothing happens, and
        // the flag stays as it is.
        if (targetX < 13) {
            int targetY;
            boomImage = GameImages.loadImage("/boom.png");
            int column = targetX + 1;
            // One row above the first left unit, clamped to row 0 at the top edge.
            targetY = battle.leftUnits[0].position.second - 1;
            if (targetY < 0) {
                targetY = 0;
            }
            graphics.drawImage(boomImage, 16 * (column - scrollColumn), 16 * targetY, Graphics.TOP | Graphics.LEFT);
            try {
                // Each paint adds one frame and sleeps 500 ms; the pass after animFrame reaches 5
                // applies the damage, clears the flag and resumes.
                if (this.animFrame < 5) {
                    this.animFrame = (byte) (this.animFrame + 1);
                    Thread.sleep(500);
                } else {
                    battle.applyExplosion();
                    showingExplosion = false;
                    battle.resume();
                }
                repaint();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each map cell takes 3x3 px on the mini-map; for a 16x7 map, the frame is 50 by 23 px at (57,
     * 107), one pixel outside the origin.
     */
    public final void paintGrid(Graphics graphics) {
        graphics.setColor(0);
        gridOriginX = 58;
        gridOriginY = 108;
        graphics.drawRect(57, 107, battle.mapWidth * 3 + 2, battle.mapHeight * 3 + 2);
    }

    /**
     * Left units are dark blue and right units red, placed at 3 px per cell from the grid origin.
     */
    public final void paintUnitMarker(Graphics graphics, BattleUnit unit, byte index, boolean isEnemy) {
        if (!isEnemy) {
            graphics.setColor(0x2452);
        } else {
            graphics.setColor(0xF85952);
        }
        // The first unit is a filled 3x3 block; the others are outlines, which drawRect with size
        // 2 also draws over 3x3 px.
        if (index == 0) {
            graphics.fillRect(gridOriginX + unit.position.first * 3, gridOriginY + unit.position.second * 3, 3, 3);
        } else {
            graphics.drawRect(gridOriginX + unit.position.first * 3, gridOriginY + unit.position.second * 3, 2, 2);
        }
    }

    /**
     * Draws only living units inside the 11-column window, choosing the image by side, unit type
     * and frame.
     */
    public final void paintUnit(Graphics graphics, BattleUnit unit, boolean isEnemy) {
        if (unit.alive) {
            int viewX = unit.position.first - scrollColumn;
            if (viewX >= 0 && viewX < 11) {
                if (isEnemy) {
                    graphics.drawImage(GameImages.rightUnitImages[unit.unitType][unit.frame], viewX * 16, unit.position.second * 16, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(GameImages.leftUnitImages[unit.unitType][unit.frame], viewX * 16, unit.position.second * 16, Graphics.TOP | Graphics.LEFT);
                }
                // A hit flash is shown for exactly one paint: the flag is cleared as it is drawn,
                // and the battle is resumed.
                if (unit.hit) {
                    unit.hit = false;
                    graphics.drawImage(GameImages.fightLight, viewX * 16, unit.position.second * 16, Graphics.TOP | Graphics.LEFT);
                    battle.resume();
                }
            }
        }
    }

    /**
     * Converts cell coordinates to pixels (16 per cell) and picks a direction and frame; only
     * moves along a shared row or column match a branch, and otherwise the previous direction and
     * frame are kept.
     */
    public final void startArrow(ValuePair from, ValuePair to, boolean isEnemy) {
        arrowFlying = true;
        moveFromX = (short) (16 * from.first);
        moveFromY = (short) (16 * from.second);
        moveToX = (short) (16 * to.first);
        moveToY = (short) (16 * to.second);
        byte arrowSet = 1;
        // The first arrow cell is used when the opposing side's status kind is 5; otherwise the
        // second cell is used.
        if ((battle.leftStatus >> 4) == 5 && isEnemy || (battle.rightStatus >> 4) == 5 && !isEnemy) {
            arrowSet = 0;
        }
        if (moveFromX == moveToX && moveFromY < moveToY) {
            moveDirection = 8;
            arrowFrame = arrowFrames[arrowSet * 4 + 0];
        } else if (moveFromX == moveToX && moveFromY > moveToY) {
            moveDirection = 2;
            arrowFrame = arrowFrames[arrowSet * 4 + 1];
        } else if (moveFromX < moveToX && moveFromY == moveToY) {
            moveDirection = 6;
            arrowFrame = arrowFrames[arrowSet * 4 + 2];
        } else if (moveFromX > moveToX && moveFromY == moveToY) {
            moveDirection = 4;
            arrowFrame = arrowFrames[arrowSet * 4 + 3];
        }
    }

    public final void animateArrow(Graphics graphics) {
        // Moves 8 px per paint; since endpoints are multiples of 16, the steps land exactly on the
        // target, for example x 32 to 80 takes six steps, and the seventh pass stops and resumes
        // the battle.
        switch (moveDirection) {
            case 2:
                if (moveFromY != moveToY) {
                    moveFromY -= 8;
                } else {
                    arrowFlying = false;
                    battle.resume();
                }
                break;
            case 4:
                if (moveFromX != moveToX) {
                    moveFromX -= 8;
                } else {
                    arrowFlying = false;
                    battle.resume();
                }
                break;
            case 6:
                if (moveFromX != moveToX) {
                    moveFromX += 8;
                } else {
                    arrowFlying = false;
                    battle.resume();
                }
                break;
            case 8:
                if (moveFromY != moveToY) {
                    moveFromY += 8;
                } else {
                    arrowFlying = false;
                    battle.resume();
                }
                break;
            default:
                break;
        }
        // The arrow is drawn shifted by the scroll and paced at 20 ms per frame, and a repaint
        // keeps the flight going until it lands.
        try {
            if (arrowFlying) {
                graphics.drawImage(arrowFrame, moveFromX - scrollColumn * 16, moveFromY, Graphics.TOP | Graphics.LEFT);
                Thread.sleep(20);
                repaint();
            }
        } catch (Exception e) {
        }
    }
}
