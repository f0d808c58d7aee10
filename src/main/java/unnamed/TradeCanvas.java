/*
 * Shows an editor for moving gold, food and treasures from one city to another. setCities must be
 * called before use, since it fixes both cities and the per-resource caps. The player moves
 * through rows 0-2 with up and down, presses FIRE to edit a row's amount as four digits, and
 * presses FIRE again to store them in transferAmounts. Moving down past row 2 opens the yes/no
 * confirm, where Yes applies the transfer and reports onTradeEnd(0). No, GAME_A or raw key -7
 * report onTradeEnd(1).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TradeCanvas extends GameCanvas {
    
    public GameController controller;
    
    public City myCity;
    
    public City targetCity;
    
    public byte selectedRow;//0-2=resource rows,3=confirm
    
    public byte selectedColumn;//0-3
    
    /**
     * True while row 3 is selected; it hides the digit editor and makes left/right toggle
     * cursorSide instead.
     */
    public boolean showingConfirm;
    
    /**
     * Per-row upper limits for gold, food and treasures, set only in updateMaxAmounts.
     */
    public short[] maxAmounts;
    
    /**
     * Digits of the row being edited; index 0 is drawn rightmost at x=115 and index 3 leftmost at
     * x=94.
     */
    public byte[] digits;
    
    /**
     * Committed amounts by row (0 gold, 1 food, 2 treasures); only these are moved by
     * applyTransfer.
     */
    public short[] transferAmounts;
    
    public byte cursorSide;//yes=0 no=1
    
    /**
     * True between two FIRE presses on a row; up and down then change a digit instead of the row.
     */
    public boolean editing;
    
    /**
     * Set when Yes is chosen with every amount zero; the next key press of any kind clears it.
     */
    public boolean showingAlert;
    
    public Image background;
    
    /**
     * Cleared once the transfer is applied, so later FIRE presses return without acting and the
     * transfer cannot run twice.
     */
    public boolean canSubmit;
    
    /**
     * super(false) lets keyPressed receive key events; both cities stay null until setCities.
     */
    public TradeCanvas(GameController controller) {
        super(false);
        myCity = null;
        targetCity = null;
        selectedRow = 0;
        selectedColumn = 0;
        showingConfirm = false;
        digits = new byte[4];
        transferAmounts = new short[3];
        maxAmounts = new short[3];
        cursorSide = 0;
        editing = false;
        showingAlert = false;
        canSubmit = true;
        setFullScreenMode(true);
        this.controller = controller;
        background = GameImages.loadImage("/moneyback.png");
    }
    
    public final void setCities(City source, City target) {
        myCity = source;
        targetCity = target;
        updateMaxAmounts();
    }
    
    public final void paint(Graphics g) {
        drawScreen(g);
    }
    
    /**
     * The selected row's value comes from digits, with the active column in red while editing, not
     * from transferAmounts. Rows are 25 px apart, so row 2 puts the digits at y=129.
     */
    public final void drawScreen(Graphics g) {
        byte i;
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        TextRenderer.drawBox(g, (byte) 0, (byte) 3);
        drawRows(g);
        if (!showingConfirm) {
            for (i = 0; i < 4; i++) {
                if ((selectedColumn == i) && (editing)) {
                    g.setColor(0xf85952);
                } else {
                    g.setColor(0xffffff);
                }
                g.drawString(String.valueOf(digits[i]),
                        115 - 7 * i,
                        79 + selectedRow * 25,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (editing) {
                g.drawImage(
                        GameImages.numSelect,
                        114 - 7 * selectedColumn,
                        73 + selectedRow * 25,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        
        if (showingAlert) {
            drawAlert(g);
        }
        
        if (showingConfirm) {
            drawCursorIcons(g);
        }
    }
    
    /**
     * Loads alert.png through loadImage on every call and draws the message over the trade screen.
     */
    public final void drawAlert(Graphics g) {
        g.drawImage(GameImages.loadImage("/alert.png"), 88, 50, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(GameImages.ssOk, 77, 100, Graphics.TOP | Graphics.HCENTER);
        //draw text
        g.setColor(0xffffff);
        g.drawString("输送数量不能全为空!", 88, 65, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Each cap is the source's whole stock unless the sum would push the target over 9999 (gold,
     * food) or 99 (treasures); then it is what the target can still take. For example, source gold
     * 5000 and target gold 6000 sum to 11000, so the cap is 3999. Caps reflect the cities as they
     * were when setCities ran.
     */
    public final void updateMaxAmounts() {
        maxAmounts[0] = (short) ((myCity.gold + targetCity.gold > 9999) ? (9999 - targetCity.gold) : myCity.gold);
        maxAmounts[1] = (short) ((myCity.food + targetCity.food > 9999) ? (9999 - targetCity.food) : myCity.food);
        maxAmounts[2] = (short) ((myCity.treasures + targetCity.treasures > 99) ? (99 - targetCity.treasures) : myCity.treasures);
    }
    
    /**
     * Gold uses icon index 0 while row 0 is selected, and food and treasures use index 1 on their
     * own rows. Every amount except the selected one is printed, since drawScreen shows that one
     * as digits; on row 3 all three appear.
     */
    public final void drawRows(Graphics g) {
        g.drawImage(GameImages.keyIcon, 80, 77, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.keyIcon, 80, 102, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.keyIcon, 80, 127, Graphics.TOP | Graphics.LEFT);
        if (selectedRow == 0) {
            g.drawImage(GameImages.goldIcons[0], 50, 75, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.foodIcons[0], 50, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.treasureIcons[0], 50, 125, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[1], 110, 104, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[2], 110, 129, Graphics.TOP | Graphics.HCENTER);
        } else if (selectedRow == 1) {
            g.drawImage(GameImages.goldIcons[1], 50, 75, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.foodIcons[1], 50, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.treasureIcons[0], 50, 125, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[0], 110, 79, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[2], 110, 129, Graphics.TOP | Graphics.HCENTER);
        } else if (selectedRow == 2) {
            g.drawImage(GameImages.goldIcons[1], 50, 75, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.foodIcons[0], 50, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.treasureIcons[1], 50, 125, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[0], 110, 79, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[1], 110, 104, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(GameImages.goldIcons[1], 50, 75, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.foodIcons[0], 50, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(GameImages.treasureIcons[0], 50, 125, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[0], 110, 79, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[1], 110, 104, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + transferAmounts[2], 110, 129, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public final void drawCursorIcons(Graphics g) {
        // The arrow is at x=47 for Yes (cursorSide 0) and x=92 for No.
        g.drawImage(GameImages.arrowImage, 47 + 45 * cursorSide, 171, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.okButton, 55, 166, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.noButton, 100, 166, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void keyPressed(int keyCode) {
        // While the alert is up, any key only dismisses it, leaves the confirm state and returns
        // to row 0.
        if (showingAlert) {
            showingAlert = false;
            showingConfirm = false;
            selectedRow = 0;
            repaint();
            return;
        }
        switch (getGameAction(keyCode)) {
            case 0:
                if (keyCode == -7) {
                    controller.onTradeEnd(1);
                }
                break;
            case GameCanvas.FIRE:
                // After a transfer, canSubmit is false and FIRE returns before any repaint.
                if (canSubmit) {
                    confirm();
                    break;
                }
                return;
            // the column index counts digit places from the right
            case GameCanvas.LEFT:
                handleLeft();
                break;
            case GameCanvas.UP:
                handleUp();
                break;
            case GameCanvas.RIGHT:
                handleRight();
                break;
            case GameCanvas.DOWN:
                handleDown();
                break;
            case GameCanvas.GAME_A:
                controller.onTradeEnd(1);
                break;
            default:
                break;
        }
        repaint();
    }
    
    /**
     * Raises selectedColumn toward the most significant digit, capped at 3; on the confirm row it
     * toggles Yes/No instead.
     */
    public final void handleLeft() {
        if ((!showingConfirm) && (selectedColumn < 3)) {
            selectedColumn++;
        }
        if (showingConfirm) {
            cursorSide ^= 1;
        }
    }
    
    /**
     * Lowers selectedColumn toward the units digit, stopping at 0; on the confirm row it toggles
     * Yes/No.
     */
    public final void handleRight() {
        if ((!showingConfirm) && (selectedColumn > 0)) {
            selectedColumn--;
        }
        if (showingConfirm) {
            cursorSide ^= 1;
        }
    }
    
    /**
     * On the confirm row this first leaves confirm, so the same press moves to row 2 and loads its
     * digits. While editing, an increment that exceedsValue reports above the row's cap is undone
     * at once. This is the only bound check on the amounts.
     */
    public final void handleUp() {
        if (selectedRow == 3) {
            showingConfirm = false;
        }
        if ((editing) || (showingConfirm)) {
            if (editing) {
                GameData.combat.incrementDigit(digits, selectedColumn);
                if (GameData.combat.exceedsValue(maxAmounts[selectedRow], digits)) {
                    GameData.combat.decrementDigit(digits, selectedColumn);
                }
            }
        } else {
            if (selectedRow > 0) {
                selectedRow--;
            }
            digits = GameData.combat.shortToDigits(transferAmounts[selectedRow]);
        }
    }
    
    /**
     * While editing it lowers the digit with no cap check. Otherwise it moves down a row; reaching
     * row 3 turns on confirm without loading digits, because the editor is hidden there.
     */
    public final void handleDown() {
        if ((editing) || (showingConfirm)) {
            if (editing) {
                GameData.combat.decrementDigit(digits, selectedColumn);
            }
        } else {
            if (selectedRow < 3) {
                selectedRow++;
            }
            if (selectedRow == 3) {
                showingConfirm = true;
            } else {
                digits = GameData.combat.shortToDigits(transferAmounts[selectedRow]);
            }
        }
    }
    
    /**
     * Off the confirm row, FIRE toggles editing: entering copies the stored amount into digits,
     * and leaving writes the digits back to transferAmounts. On the confirm row, Yes applies the
     * transfer unless every amount is zero, in which case the alert shows, and No cancels.
     */
    public final void confirm() {
        if (!showingConfirm) {
            if (editing) {
                transferAmounts[selectedRow] = GameData.combat.digitsToShort(digits);
            } else {
                digits = GameData.combat.shortToDigits(transferAmounts[selectedRow]);
            }
            editing = !editing;
        } else {
            if (cursorSide == 0) {
                if (allZero()) {
                    showingAlert = true;
                } else {
                    canSubmit = false;
                    applyTransfer();
                    controller.onTradeEnd(0);
                }
            } else {
                controller.onTradeEnd(1);
            }
        }
    }
    
    /**
     * Only positive amounts count as something to send.
     */
    public final boolean allZero() {
        byte i;
        for (i = 0; i < 3; i++) {
            if (transferAmounts[i] > 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Moves each committed amount from myCity to targetCity; the only limit on these amounts is
     * the maxAmounts check in handleUp.
     */
    public final void applyTransfer() {
        myCity.gold -= transferAmounts[0];
        myCity.food -= transferAmounts[1];
        myCity.treasures -= transferAmounts[2];
        targetCity.gold += transferAmounts[0];
        targetCity.food += transferAmounts[1];
        targetCity.treasures += transferAmounts[2];
    }
}
