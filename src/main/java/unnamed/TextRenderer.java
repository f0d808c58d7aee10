package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** 文字表与标题框 | Text tables and the frame and title helpers */
public final class TextRenderer {

    /** 选项: 音乐, 震动, 速度 */
    public static String[] rowLabels = new String[] { "音乐", "震动", "速度" };
    public static String[] toggleLabels = new String[] { "开", "关" };
    public static String[] speedLabels = new String[] { "1", "2", "3", "4", "5" };
    /** [0], [1] 也是结局画面的文字 | [0] and [1] are the end screen's texts too */
    public static String[] resultTexts = new String[] { "统一了天下", "全军覆没", "敌军全军覆没", "我军撤退", "双方罢兵",
            "我方主将败走", "敌方主将败走" };
    public static String[] strategyNames = new String[] { "鼓舞2", "变阵3", "混乱3", "落石4", "伏兵5", "火攻6" };
    public static String[] orderNames = new String[] { "前进", "待命", "后退", "突击", "计策" };
    public static String[] statusNames = new String[] { "", "鼓舞", "混乱" };

    /** 画标题框: 菜单第 col 栏第 row 项的名称 | title frame with the label of menu entry (col, row) */
    public static final void drawBox(Graphics g, byte col, byte row) {
        if (GameImages.menuBorder == null) {
            return;
        }
        g.drawImage(GameImages.menuBorder, 88, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawRegion(GameImages.menuImages[col], 9 + row * 26, 0, 26, GameImages.menuImages[col].getHeight(),
                Sprite.TRANS_NONE, 88, 4, Graphics.TOP | Graphics.HCENTER);
    }

    /** 画底部的提示文字 | the caption line at the bottom */
    public static final void drawTitle(Graphics g, String text) {
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, 88, 192, Graphics.TOP | Graphics.HCENTER);
    }

    /** 城市信息面板的边框 | the frame of the city's info panel */
    public static final void drawPanel(Graphics g) {
        g.drawRect(2, 30, 171, 150);
    }
}
