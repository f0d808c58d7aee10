/*
 * Shows the end of the campaign on a black 176x208 screen: a board image, a win or death picture chosen by
 * result, and a line of text built from the owning thread's player name and resultTexts[result].
 * Any key press wakes the owning GameThread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 结果界面画布
 * 按结果显示胜利或阵亡图片
 */
public final class EndScreen extends GameCanvas {

    /** 结果图片 */
    public Image resultImage;
    /** 背景图片 */
    public Image backgroundImage;
    /** 所属线程引用 */
    public GameThread owner;
    /** 结果：0 显示胜利图片，其它显示阵亡图片 */
    public byte result;

    /**
     * 构造函数
     * @param owner 所属线程引用
     * @param result 结果
     */
    public EndScreen(GameThread owner, byte result) {
        super(false);
        setFullScreenMode(true);
        this.owner = owner;
        backgroundImage = GameImages.loadImage("/eventBord.png");
        this.result = result;
        if (result == 0) {
            resultImage = GameImages.loadImage("/win.png");
        } else {
            resultImage = GameImages.loadImage("/dead.png");
        }
    }

    /** 绘制界面 */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(backgroundImage, 88, 15, 17);
        g.drawImage(resultImage, 88, 24, 17);
        // result also indexes resultTexts, so it must be a valid index there.
        g.drawString(owner.player.name + TextRenderer.resultTexts[result], 88, 150, 17);
    }

    /** 按键事件处理 */
    public final void keyPressed(int keyCode) {
        // Every key resumes the owner, whatever its code.
        owner.wakeUp();
    }
}
