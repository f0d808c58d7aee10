/*
 * Holds every bitmap the game draws as static fields, filled by two bulk loaders: loadImages for
 * the map and menu screens and loadBattleImages for battle and duel scenes. Battle sprites are
 * mostly cut as regions from two sprite sheets, and many frames get a horizontally mirrored twin
 * so units facing either way share one source file. Each loader runs inside a single try block, so
 * the first failure stops that loader and leaves every field assigned after it null. loadImage is
 * the per-file helper that returns null instead of throwing on IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameImages {
    
    public static Image menuBorder;
    
    public static Image cityMap;
    
    public static Image arrowCursor;
    
    public static Image cityIcon;
    
    public static Image[] cityIcons;
    
    public static Image loadingImage;
    
    public static Image endBack;
    
    public static Image psBack;
    
    public static Image arrowImage;
    
    public static Image okButton;
    
    public static Image noButton;
    
    public static Image numSelect;
    
    public static Image keyIcon;
    
    public static Image ssOk;
    
    public static Image button;
    
    public static Image[] treasureIcons;
    
    public static Image[] goldIcons;
    
    public static Image[] foodIcons;
    
    public static Image[] menuImages;
    
    public static Image[] numberedImages;
    
    public static Image ownCity;
    
    public static Image menu;
    
    //Battle images
    public static Image army;
    
    public static Image warMenu;
    
    public static Image redBorder;
    
    public static Image infoBack;
    
    public static Image arrowUp;
    
    public static Image bArmy;
    
    public static Image fightLight;
    
    public static Image bBack2;
    
    public static Image fightBack;
    
    public static Image duelMenu;
    
    public static Image[][] gridImagesA;
    
    public static Image[][] gridImagesB;
    
    public static Image[][] rightUnitImages;
    
    public static Image[][] leftUnitImages;
    
    public static Image[] moveFrames;
    
    public static Image[] moveFramesMirrored;
    
    public static Image[] attackFrames;
    
    public static Image[] attackFramesMirrored;
    
    public static Image[] duelWinImages;
    
    public static Image[] duelLoseImages;
    
    public static Image[] dieFrames;
    
    public static Image[] dieFramesMirrored;
    
    /**
     * Loads the map and menu artwork. Any exception is swallowed without output, so a missing file
     * leaves that field and every later one null.
     */
    public static final void loadImages() {
        try {
            cityMap = Image.createImage("/cityMap.png");
            arrowCursor = Image.createImage("/c_arrow.png");
            menuImages = new Image[6];
            
            byte i;
            for (i = 0; i < 6; i++) {
                menuImages[i] = Image.createImage("/menu_" + i + ".png");
            }
            
            endBack = Image.createImage("/endback.png");
            ownCity = Image.createImage("/owncity.png");
            menuBorder = Image.createImage("/menubord.png");
            menu = Image.createImage("/menu.png");
            psBack = Image.createImage("/ps_back.png");
            okButton = Image.createImage("/ok.png");
            noButton = Image.createImage("/no.png");
            numSelect = Image.createImage("/numSelect.png");
            keyIcon = Image.createImage("/k.png");
            ssOk = Image.createImage("/ss_ok0.png");
            button = Image.createImage("/button.png");
            treasureIcons = new Image[2];
            goldIcons = new Image[2];
            foodIcons = new Image[2];
            
            // Indexes 0 and 1 hold two states of each resource icon; TradeCanvas switches between
            // them to show which row is selected.
            for (i = 0; i < 2; i++) {
                treasureIcons[i] = Image.createImage("/b-" + i + ".png");
                goldIcons[i] = Image.createImage("/q-" + i + ".png");
                foodIcons[i] = Image.createImage("/l-" + i + ".png");
            }
            
            numberedImages = new Image[5];
            
            // Starts at 1, so numberedImages[0] stays null and only 1.png to 4.png are loaded.
            for (i = 1; i < 5; i++) {
                numberedImages[i] = Image.createImage("/" + i + ".png");
            }
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Goes through loadImage, which returns null on IOException. A null frame makes the following
     * mirror createImage throw, and the catch then prints the error and abandons the rest of the
     * battle images.
     */
    public static final void loadBattleImages() {
        try {
            army = loadImage("/army.png");
            warMenu = loadImage("/warMenu.png");
            redBorder = loadImage("/redborder.png");
            infoBack = loadImage("/infoBack.png");
            arrowUp = loadImage("/arrowUp.png");
            bArmy = loadImage("/bArmy.png");
            bBack2 = loadImage("/bback2.png");
            fightLight = loadImage("/fightlight.png");
            fightBack = loadImage("/fightback.png");
            duelMenu = loadImage("/duelMenu.png");
            
            rightUnitImages = new Image[4][4];
            leftUnitImages = new Image[4][4];
            
            byte i;
            for (i = 0; i < 4; i++) {
                leftUnitImages[i] = new Image[4];
                rightUnitImages[i] = new Image[4];
            }
            
            // bArmy is a sheet of 16x16 cells: its row at y=0 feeds rightUnitImages and its row at
            // y=16 feeds leftUnitImages. For unit type i, slot 3 is cell i as drawn and slot 2 is
            // the same cell mirrored.
            for (i = 0; i < 4; i++) {
                rightUnitImages[i][3] = Image.createImage(bArmy, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
                rightUnitImages[i][2] = Image.createImage(bArmy, i * 16, 0, 16, 16, Sprite.TRANS_MIRROR);
                leftUnitImages[i][3] = Image.createImage(bArmy, i * 16, 16, 16, 16, Sprite.TRANS_NONE);
                leftUnitImages[i][2] = Image.createImage(bArmy, i * 16, 16, 16, 16, Sprite.TRANS_MIRROR);
            }
            
            // Slots 0 and 1 take cells 4+i and 8+i of the same row, so the sheet must be 12 cells
            // (192 px) wide. For i=2, slot 0 starts at x=96 and slot 1 at x=160.
            for (i = 0; i < 4; i++) {
                rightUnitImages[i][0] = Image.createImage(bArmy, (4 + i) * 16, 0, 16, 16, Sprite.TRANS_NONE);
                rightUnitImages[i][1] = Image.createImage(bArmy, (8 + i) * 16, 0, 16, 16, Sprite.TRANS_NONE);
                leftUnitImages[i][0] = Image.createImage(bArmy, (4 + i) * 16, 16, 16, 16, Sprite.TRANS_NONE);
                leftUnitImages[i][1] = Image.createImage(bArmy, (8 + i) * 16, 16, 16, 16, Sprite.TRANS_NONE);
            }
            
            gridImagesA = new Image[4][11];
            gridImagesB = new Image[4][11];
            
            // Only indexes 1 to 3 are filled, so row 0 of both grids keeps 11 null entries. Cells
            // step every 15 px but are cut 16 px wide and tall, overlapping their neighbours by
            // one pixel. gridImagesB uses sheet rows 0-2 and gridImagesA rows 3-5; for i=1, j=2
            // that gives B at (30,0) and A at (30,45). The last column needs army to be at least
            // 166 px wide.
            for (i = 1; i < 4; i++) {
                gridImagesB[i] = new Image[11];
                gridImagesA[i] = new Image[11];
                for (byte j = 0; j < 11; j++) {
                    gridImagesB[i][j] = Image.createImage(army, j * 15, (i - 1) * 15, 16, 16, Sprite.TRANS_NONE);
                    gridImagesA[i][j] = Image.createImage(army, j * 15, (i + 2) * 15, 16, 16, Sprite.TRANS_NONE);
                }
            }
            
            moveFrames = new Image[2];
            moveFramesMirrored = new Image[2];
            
            // Each mirrored copy takes a fixed 60x60 region, so every source frame must be at
            // least that size or createImage throws and loading stops in the catch.
            for (i = 0; i < 2; i++) {
                moveFrames[i] = loadImage("/move" + i + "_0.1s.png");
                moveFramesMirrored[i] = Image.createImage(moveFrames[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
            }
            attackFrames = new Image[11];
            attackFramesMirrored = new Image[11];
            
            for (i = 0; i < 11; i++) {
                attackFrames[i] = loadImage("/attack" + i + ".png");
                attackFramesMirrored[i] = Image.createImage(attackFrames[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
            }
            // Index 0 is the loaded pose and index 1 its mirrored copy, the same pairing the frame
            // arrays use.
            duelWinImages = new Image[2];
            duelLoseImages = new Image[2];
            
            duelWinImages[0] = loadImage("/duelwin.png");
            duelWinImages[1] = Image.createImage(duelWinImages[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
            duelLoseImages[0] = loadImage("/duellose.png");
            duelLoseImages[1] = Image.createImage(duelLoseImages[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
            dieFrames = new Image[3];
            dieFramesMirrored = new Image[3];
            
            for (i = 0; i < 3; i++) {
                dieFrames[i] = loadImage("/die" + i + "_0.3s.png");
                dieFramesMirrored[i] = Image.createImage(dieFrames[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
            }
            
        } catch (Exception e) {
            System.out.println(e.toString() + "- pic");
        }
    }
    
    /**
     * Prints the path and returns null only for IOException. Runtime exceptions from createImage
     * are not caught here and reach the caller.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("Create Image Error!" + path);
        }
        return image;
    }
}
