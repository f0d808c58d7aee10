/*
 * Shows five save slots and lets the player pick one to load. Up and down move the slot cursor.
 * Fire on a filled slot opens an OK/cancel prompt whose choice left and right toggle; a second
 * fire either starts a GameThread on that slot or returns to the owning menu. Key -7 and GAME_A
 * also go back to the menu, and while loading is set paint shows only the loading image.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

public final class LoadGameCanvas extends GameCanvas {

    public MenuCanvas owner;
    public Sango midlet;
    /**
     * Cursor over the five save slots, 0..4.
     */
    public byte slot = 0;
    public Image background;
    public boolean confirming = false;
    /**
     * 0 means OK and 1 means cancel; toggled with XOR.
     */
    public byte choice = 0;
    public boolean loading = false;

    public LoadGameCanvas(MenuCanvas owner, Sango midlet) {
        super(false);
        setFullScreenMode(true);
        background = GameImages.loadImage("/saveload.png");
        GameData.initRandom();
        this.owner = owner;
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        if (loading) {
            g.drawImage(GameImages.loadingImage, 0, 0, 20);
        } else {
            drawMenu(g);
        }
    }

    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case 0:
                // Key -7 acts only when getGameAction maps it to no game action.
                if (keyCode == -7) {
                    Display.getDisplay(midlet).setCurrent(owner);
                }
                break;
            case Canvas.UP:
                prevSlot();
                break;
            case Canvas.LEFT:
                toggleChoice();
                break;
            case Canvas.RIGHT:
                toggleChoice();
                break;
            case Canvas.DOWN:
                nextSlot();
                break;
            case Canvas.FIRE:
                select();
                break;
            case Canvas.GAME_A:
                Display.getDisplay(midlet).setCurrent(owner);
                break;
            default:
                break;
        }
        // Repaints after every key, including keys that change nothing.
        repaint();
    }

    public final void select() {
        // The method goes on after switching to the menu; with every slot empty, confirming never
        // becomes true, so nothing else happens.
        if (isEmpty()) {
            Display.getDisplay(midlet).setCurrent(owner);
        }
        if (confirming) {
            if (choice == 0) {
                // Set and repainted before initGame, so paint draws the loading image instead of
                // the menu.
                loading = true;
                repaint();
                owner.initGame();
                GameThread thread = new GameThread(midlet, null);
                thread.slot = slot;
                thread.loadPending = true;
                thread.start();
            } else {
                Display.getDisplay(midlet).setCurrent(owner);
            }
        } else {
            // An empty slot (null label) never opens the prompt.
            if (GameData.saves[slot].name != null) {
                confirming = true;
            }
        }
    }

    public final void toggleChoice() {
        if (confirming) {
            choice = (byte) (choice ^ 1);
        }
    }

    public final void nextSlot() {
        // The slot cursor is locked while the prompt is open.
        if (!confirming && slot < 4) {
            slot++;
        }
    }

    public final void prevSlot() {
        if (!confirming && slot > 0) {
            slot--;
        }
    }

    public final void drawMenu(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16275794);
        g.drawString("载入进度", 30, 4, 20);
        // When every slot is empty, only a single message is drawn and the prompt is never shown.
        if (isEmpty()) {
            g.drawString("无存贮记录", 88, 100, 17);
        } else {
            for (byte i = 0; i < 5; i++) {
                if (slot == i) {
                    g.setColor(16275794);
                } else {
                    g.setColor(16777215);
                }
                if (GameData.saves[i].name == null) {
                    // Rows are 24 pixels apart from y 50, so slot 2 sits at y 98.
                    g.drawString("空记录", 88, 50 + 24 * i, 17);
                } else {
                    String text = GameData.saves[i].name + "  " + String.valueOf(GameData.saves[i].year) + "年" + String.valueOf(GameData.saves[i].month) + "月";
                    g.drawString(text, 88, 50 + 24 * i, 17);
                }
            }
            if (confirming) {
                drawConfirm(g);
            }
        }
    }

    public final void drawConfirm(Graphics g) {
        // Both button images are loaded again each time the prompt is painted.
        Image okImage = GameImages.loadImage("/ok.png");
        Image cancelImage = GameImages.loadImage("/no.png");
        // The arrow x is 47 for OK and 92 for cancel, just left of each button.
        int cursorX = 47 + 45 * choice;
        int cursorY = 185;
        g.drawImage(GameImages.arrowImage, cursorX, cursorY, 20);
        g.drawImage(okImage, 55, 180, 20);
        g.drawImage(cancelImage, 100, 180, 20);
    }

    public final boolean isEmpty() {
        boolean isEmpty = true;
        for (byte i = 0; i < 5; i++) {
            if (GameData.saves[i].name != null) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }
}
