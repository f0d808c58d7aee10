/*
 * Lets the player pick one of five save records and then confirm or cancel, with the screen's
 * purpose fixed by pendingAction (22 or 23). Keys move slotIndex, toggle an OK/cancel choice in
 * actionMode, or confirm, and every key ends in a repaint. Confirming sets saveRequested or
 * loadRequested, and the next paint draws the loading image and passes slotIndex to
 * GameController.onSlotChosen; the leaving paths pass 5, one past the last slot. Slot contents
 * come from GameData.saves, where a null name marks an empty record.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SaveLoadCanvas extends GameCanvas
{

    public GameController game;
    public byte slotIndex = 0;//默认选第一个
    public Image background;
    public boolean actionMode = false;
    public byte actionIndex = 0;
    /**
     * Not set in this class; 22 leads to saveRequested and box variant 0, while 23 leads to
     * loadRequested and needs a filled slot.
     */
    public byte pendingAction;
    /**
     * Either flag switches paint to drawLoading; this class never clears them.
     */
    public boolean saveRequested = false;
    public boolean loadRequested = false;

    public SaveLoadCanvas(GameController game)
    {
        super(false);
        setFullScreenMode(true);
        this.game = game;
        background = GameImages.loadImage("/saveload.png");
    }

    public final void paint(Graphics g)
    {
        if(saveRequested || loadRequested)
            drawLoading(g);
        else
            drawSlotList(g);
    }

    public final void keyPressed(int key)
    {
        switch(getGameAction(key))
        {
            case UP:
                previousSlot();
                break;

            case DOWN:
                nextSlot();
                break;

            case LEFT:
                toggleAction();
                break;

            case RIGHT:
                toggleAction();
                break;

            case FIRE:
                confirmSelection();
                break;

            // GAME_A, and raw key code -7 when no game action maps, leave with 5, which is outside
            // the slot range 0 to 4.
            case GAME_A:
                game.onSlotChosen(5);
                break;

            case 0:
                if(key == -7)
                    game.onSlotChosen(5);
                break;

            default:
                break;
        }
        repaint();
    }

    public final void confirmSelection()
    {
        // With no records under code 23 there is nothing to load, so 5 is sent.
        if(isEmpty() && pendingAction == 23)
            game.onSlotChosen(5);
        if(actionMode)
        {
            // actionIndex 0 is the OK button and 1 leaves with 5.
            if(actionIndex != 0)
            {
                game.onSlotChosen(5);
                return;
            }
            if(pendingAction == 22)
            {
                saveRequested = true;
                return;
            }
            if(pendingAction == 23 && GameData.saves[slotIndex].name != null)
            {
                loadRequested = true;
                return;
            }
        } else
        if(GameData.saves[slotIndex].name != null || pendingAction == 22)
        {
            actionMode = true;
            return;
        }
    }

    public final void toggleAction()
    {
        // XOR flips between 0 and 1, so LEFT and RIGHT do the same thing.
        if(actionMode)
            actionIndex ^= 1;
    }

    public final void nextSlot()
    {
        // Slot moves stop at 4 here and at 0 in previousSlot, and are frozen while the menu is
        // open.
        if(!actionMode && slotIndex < 4)
            slotIndex++;
    }

    public final void previousSlot()
    {
        if(!actionMode && slotIndex > 0)
            slotIndex--;
    }

    public final void drawSlotList(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);//绘制背景图片
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));//设置字体
        if(pendingAction == 22)
            TextRenderer.drawBox(g, (byte)5, (byte)0);
        else
            TextRenderer.drawBox(g, (byte)5, (byte)1);
        // Under code 23 with no records, only a placeholder text is drawn and the list is skipped.
        if(isEmpty() && pendingAction != 22)
        {
            g.drawString("\u65E0\u5B58\u8D2E\u8BB0\u5F55", 88, 100, 17);
            return;
        }
        for(byte slot = 0; slot < 5; slot++)
        {
            // Rows are 24 px apart from y 50, so slot 4 sits at y 146; the selected row gets the
            // highlight colour.
            if(slotIndex == slot)
                g.setColor(16275794);
            else
                g.setColor(0xffffff);

            if(GameData.saves[slot].name == null)
                g.drawString("\u7A7A\u8BB0\u5F55", 88, 50 + slot * 24, 17);
            else
                g.drawString(new StringBuffer().append(GameData.saves[slot].name).append("  ").append(String.valueOf(GameData.saves[slot].year)).append("\u5E74").append(String.valueOf(GameData.saves[slot].month)).append("\u6708").toString(), 88, 50 + slot * 24, 17);
        }

        if(actionMode)
            drawActionMenu(g);
    }

    public final void drawLoading(Graphics g)
    {
        g.drawImage(GameImages.loadingImage, 0, 0, 20);

        // Called from paint, so the controller gets the chosen index on the first repaint after a
        // request.
        game.onSlotChosen(slotIndex);
    }

    public final void drawActionMenu(Graphics g)
    {
        // The arrow sits left of the chosen button: index 0 gives x 47 beside OK at 55, and index
        // 1 gives 92 beside the other button at 100.
        g.drawImage(GameImages.arrowImage, 47 + 45 * actionIndex, 185, 20);
        g.drawImage(GameImages.okButton, 55, 180, 20);
        g.drawImage(GameImages.noButton, 100, 180, 20);
    }

    public final boolean isEmpty()
    {
        // True only when all five names are null.
        for(byte slot = 0; slot < 5; slot++)
            if(GameData.saves[slot].name != null)
                return false;

        return true;
    }


}
