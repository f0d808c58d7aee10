/*
 * Lets the player grant a reward to one officer: gold entered digit by digit (mode 0) or a
 * treasure (mode 1), which can be picked only when the city has treasures. In gold mode, fire
 * toggles digit editing. While editing, up and down change the selected digit, left and right move
 * between the four digits, and an increase is undone if the amount would exceed the city's gold or
 * 100. Down outside editing opens an OK/cancel choice that sends the result through
 * game.handleAction. setContext must supply the officer and city before the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class RewardCanvas extends GameCanvas {

    public GameController game;
    public Image backImage;
    public Person general;
    public City city;
    public byte mode = 0;
    /**
     * Four digits, ones first, as read by digitsToShort.
     */
    public byte[] digits = new byte[]{0, 0, 0, 0};
    /**
     * Copied from digits each time fire toggles editing in gold mode; shown when not editing.
     */
    public short reward = 0;
    public byte cursor = 0;
    public boolean choosing = false;
    public boolean editing = false;
    public byte option = 0;
    /**
     * Set when OK is chosen with a zero gold reward; the next key of any kind clears it and
     * returns to digit editing.
     */
    public boolean alert = false;
    /**
     * Cleared once a reward is sent, after which fire returns early without a repaint.
     */
    public boolean active = true;

    public RewardCanvas(GameController game) {
        super(false);
        setFullScreenMode(true);
        this.game = game;
        backImage = GameImages.loadImage("/moneyback.png"); // 奖赏界面背景
    }

    public final void paint(Graphics g) {
        drawPanel(g);
    }

    public final void keyPressed(int keyCode) {
        // Any key dismisses the warning and goes straight into digit editing.
        if (alert) {
            alert = false;
            choosing = false;
            editing = true;
            repaint();
        } else {
            switch (getGameAction(keyCode)) {
                case 0:
                    if (keyCode == -7) {
                        game.handleAction((short) 0, 1);
                    }
                    break;
                case Canvas.UP:
                    handleUp();
                    break;
                case Canvas.LEFT:
                    // Left raises the cursor index, moving to a higher-order digit, which is drawn
                    // further left.
                    if (editing) {
                        cursor = GameData.combat.incrementPos(cursor);
                    } else if (!choosing) {
                        mode = 0;
                    } else if (choosing) {
                        option = (byte) (option ^ 1);
                    }
                    break;
                case Canvas.RIGHT:
                    if (editing) {
                        cursor = GameData.combat.decrementPos(cursor);
                    } else if (!choosing) {
                        // Switching to mode 1 needs a treasure, and it clears the gold amount and its
                        // digits.
                        if (city.treasures > 0) {
                            mode = 1;
                            reward = 0;
                            digits = GameData.combat.shortToDigits(reward);
                        }
                    } else if (choosing) {
                        option = (byte) (option ^ 1);
                    }
                    break;
                case Canvas.DOWN:
                    handleDown();
                    break;
                case Canvas.FIRE:
                    if (active) {
                        handleFire();
                        break;
                    }
                    // Returns without a repaint once the reward has been sent.
                    return;
                case Canvas.GAME_A:
                    game.handleAction((short) 0, 1);
                    break;
                default:
                    break;
            }
            repaint();
        }
    }

    public final void handleUp() {
        if (editing) {
            GameData.combat.incrementDigit(digits, cursor);
            // The cap is the city's gold but never more than 100: with gold 60 and digits reading 60,
            // raising the tens digit to 7 gives 70 and is undone.
            short limit = city.gold;
            if (limit > 100) {
                limit = 100;
            }
            // 超出可用金额时撤销本次递增
            if (GameData.combat.exceedsValue(limit, digits)) {
                GameData.combat.decrementDigit(digits, cursor);
                return;
            }
        } else {
            // Outside editing, up closes the OK/cancel choice.
            choosing = false;
        }
    }

    public final void handleDown() {
        if (editing) {
            // Down lowers the digit with no limit check and stops at 0.
            GameData.combat.decrementDigit(digits, cursor);
        } else {
            choosing = true;
        }
    }

    public final void drawPanel(Graphics g) {
        g.drawImage(backImage, 0, 0, 20);
        g.drawImage(GameImages.button, 40, 85, 20);
        g.drawImage(GameImages.keyIcon, 80, 85, 20);
        g.drawImage(GameImages.keyIcon, 60, 115, 20);
        TextRenderer.drawBox(g, (byte) 1, (byte) 2);
        TextRenderer.drawTitle(g, "选择赏赐物品");
        g.drawImage(GameImages.goldIcons[mode], 26, 115, 20);
        g.drawImage(GameImages.treasureIcons[mode], 124, 115, 20);
        g.setColor(16777215);
        g.drawString(general.name, 110, 86, 17);
        if (editing) {
            for (byte i = 0; i < 4; i++) {
                if (cursor == i) {
                    g.setColor(16275794);
                } else {
                    g.setColor(16777215);
                }
                // Digit i is drawn at x 104-7i, so the ones digit is rightmost; the cursor image
                // follows at 97-7i.
                g.drawString(String.valueOf(digits[i]), 104 - 7 * i, 117, 24);
            }
            g.drawImage(GameImages.numSelect, 97 - 7 * cursor, 111, 20);
        } else {
            g.drawString(String.valueOf(reward), 90, 117, 17);
        }
        if (alert) {
            drawAlert(g);
        }
        if (choosing) {
            drawOptions(g);
        }
    }

    public final void drawAlert(Graphics g) {
        g.drawImage(GameImages.loadImage("/alert.png"), 88, 50, 17);
        g.drawImage(GameImages.ssOk, 77, 100, 17);
        g.setColor(16777215);
        g.drawString("\u5956\u8d4f\u9ec4\u91d1\u4e0d\u80fd\u4e3a0!", 88, 65, 17);
    }

    public final void drawOptions(Graphics g) {
        g.drawImage(GameImages.arrowImage, 47 + 45 * option, 171, 20); // 功能按钮光标绘制
        g.drawImage(GameImages.okButton, 55, 166, 20); // 功能按钮绘制
        g.drawImage(GameImages.noButton, 100, 166, 20);
    }

    public final void setContext(Person general, City city) {
        this.general = general;
        this.city = city;
    }

    public final void handleFire() {
        if (mode == 0) {
            // Each fire in gold mode flips editing, resets the cursor to the ones digit and
            // commits the digits to reward.
            editing = !editing;
            cursor = 0;
            reward = GameData.combat.digitsToShort(digits);
        }
        // The toggle above has already run, so in gold mode a fire while choosing also flips
        // editing.
        if (choosing) {
            if (alert) {
                alert = false;
                choosing = false;
            } else if (option == 0) {
                if (mode == 0) {
                    // A zero gold reward raises the warning instead of sending.
                    if (reward == 0) {
                        alert = true;
                    } else {
                        active = false;
                        game.handleAction(reward, 0);
                    }
                } else {
                    active = false;
                    // Mode 1 always sends the fixed value 200 with 0.
                    game.handleAction((short) 200, 0);
                }
            } else {
                // Cancel sends 0 with 1, the same call the back keys make.
                game.handleAction((short) 0, 1);
            }
        }
    }
}
