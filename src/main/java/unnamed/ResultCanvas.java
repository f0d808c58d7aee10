/*
 * Shows an action's outcome over a background image: the person's portrait, a message line and a
 * caption. The first key press hands control back to the controller, and finished makes any later
 * press do nothing. If loading is set, that press also stops the music and sets ready, so the next
 * paint draws the loading screen once and clears both flags. person must be set before the first
 * paint, since drawScreen reads its id.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ResultCanvas extends GameCanvas {
    
    public GameController controller;
    
    public Image backImage;
    
    public Person person;
    
    public Image loadImage;
    
    public String message;
    
    public boolean finished;
    
    public boolean ready;
    
    public boolean loading;
    
    public ResultCanvas(GameController controller) {
        super(false);
        message = "";
        finished = false;
        ready = false;
        loading = false;
        setFullScreenMode(true);
        this.controller = controller;
        backImage = GameImages.loadImage("/rBack.png");
        loadImage = GameImages.loadImage("/load.png");
    }
    
    public final void paint(Graphics g) {
        drawScreen(g);
    }
    
    public final void keyPressed(int keyCode) {
        if (!finished) {
            controller.continueGame();
            finished = true;
            if (loading) {
                // A failure to stop the music is swallowed so the loading screen still appears.
                try {
                    GameData.music.player.stop();
                } catch (Exception e) {
                }
                ready = true;
                repaint();
            }
        }
    }
    
    public final void drawScreen(Graphics g) {
        if (ready) {
            ready = false;
            loading = false;
            g.drawImage(loadImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString("战争数据载入,请耐心等待……", 88, 190, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            // The portrait is loaded from /avatar/<id>.png on every repaint.
            g.drawImage(GameImages.loadImage("/avatar/" + person.id + ".png"), 72, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(message, 88, 113, Graphics.TOP | Graphics.HCENTER);
            TextRenderer.drawTitle(g, "执行结果");
        }
    }
}
