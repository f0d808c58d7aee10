/*
 * Shows a full-screen notice about one city acting on another, built once from an event code, and
 * hands control back to the owning GameThread on the first key press. The constructor stores both
 * cities and loads the board image, and initEvent then picks an icon and a message for the code.
 * paint draws the notice, or a one-time loading screen after a dismissal that leads to battle.
 * canDismiss makes only the first key press take effect.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class EventBoardCanvas extends GameCanvas
{

    public byte eventType;
    public GameThread owner;
    public City attacker;
    public City defender;
    public Image boardImage;
    public Image eventIcon;
    public String message;
    public boolean battleFollows;
    public boolean loading;
    public boolean canDismiss;

    public EventBoardCanvas(byte type, GameThread thread, City source, City target)
    {
        super(false);
        eventType = 0;
        battleFollows = false;
        loading = false;
        canDismiss = true;
        setFullScreenMode(true);
        eventType = type;
        owner = thread;
        attacker = source;
        defender = target;
        boardImage = GameImages.loadImage("/eventBord.png");
        // initEvent reads attacker.factionName and defender.name, so both cities must be non-null
        // for codes 1 to 5.
        initEvent();
    }

    public final void paint(Graphics g)
    {
        // loading is true only between the dismissal of a code-3 event and the next paint.
        if(loading)
            drawLoadingScreen(g);
        else
            drawEvent(g);
    }

    public final void keyPressed(int key)
    {
        if(canDismiss)
        {
            // Cleared first, so further presses while the thread resumes do not call wakeUp again.
            canDismiss = false;
            if(battleFollows)
            {
                battleFollows = false;
                // With loading set, the requested repaint shows the loading screen instead of the
                // board.
                loading = true;
                repaint();
            }
            // The thread is woken for every event code, not only for battles.
            owner.wakeUp();
        }
    }

    public final void initEvent()
    {
        // Codes 1 and 3 share an icon and a message, and only 3 sets battleFollows; any other code
        // leaves eventIcon and message null.
        switch(eventType)
        {

            default:
                break;

            case 3:
                eventIcon = GameImages.loadImage("/toWar.png");
                message = new StringBuffer().append(attacker.factionName).append(" \u7387\u519B\u653B\u6253 ").append(defender.name).toString();
                battleFollows = true;
                break;

            case 1:
                eventIcon = GameImages.loadImage("/toWar.png");
                message = new StringBuffer().append(attacker.factionName).append(" \u7387\u519B\u653B\u6253 ").append(defender.name).toString();
                break;

            case 2:
                eventIcon = GameImages.loadImage("/eCity.png");
                message = new StringBuffer().append(attacker.factionName).append(" \u5360\u9886\u7A7A\u57CE ").append(defender.name).toString();
                break;


            case 5:
                eventIcon = GameImages.loadImage("/loseWar.png");
                message = new StringBuffer().append(attacker.factionName).append(" \u653B\u6253 ").append(defender.name).append("\u5931\u8D25\u4E86!").toString();
                break;

            case 4:
                eventIcon = GameImages.loadImage("/warWin.png");
                message = new StringBuffer().append(attacker.factionName).append(" \u7387\u519B\u653B\u5360\u4E86 ").append(defender.name).toString();
                break;

        }
    }

    public final void drawEvent(Graphics g)
    {
        g.setColor(0);
        // The screen is cleared at a fixed 176x208 size; anchor 17 is HCENTER|TOP, so x 88 centres
        // each item horizontally.
        g.fillRect(0, 0, 176, 208);
        g.drawImage(boardImage, 88, 15, 17);
        g.drawImage(eventIcon, 88, 24, 17);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(message, 88, 160, 17);
    }

    public final void drawLoadingScreen(Graphics g)
    {
        // Reset on the first draw, so the loading screen appears once and later repaints fall back
        // to drawEvent.
        loading = false;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawImage(GameImages.loadingImage, 0, 0, 20);
        g.drawString("\u6218\u4E89\u6570\u636E\u8F7D\u5165,\u8BF7\u8010\u5FC3\u7B49\u5F85\u2026\u2026", 88, 190, 17);
    }
}
