/*
 * Runs the title flow as a small state machine on step: 0 is the start menu, 1 the level menu, 2
 * the ruler choice, and 3 a loading picture shown once GameThread starts. keyPressed moves cursor
 * and subCursor and hands FIRE to selectOption, which changes step, opens the options or load-game
 * canvases, or calls initGame. initGame reads the kingdom, city and person tables as UTF-8 text
 * through readResource. It feeds each comma- or newline-separated field to GameData setters via
 * parseData, then builds icons and portraits, so the GameData arrays exist before step 2 is drawn.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import sango.Sango;

public final class MenuCanvas extends GameCanvas {
    
    public Sango midlet;
    
    public byte step;
    
    public byte cursor;
    
    public byte subCursor;
    
    public Faction selectedFaction;
    
    public Image startImage;
    
    public Image backImage;
    
    public Image borderImage;
    
    public Image levelImage;
    
    public Image[] avatars;
    
    /**
     * super(false) keeps key events flowing to keyPressed. Only the start, loading, level and
     * arrow images are loaded here; the ruler screen's images wait for initGame. Music starts at
     * once at the stored volume.
     */
    public MenuCanvas(Sango midlet) {
        super(false);
        step = 0;
        cursor = 1;
        subCursor = 0;
        setFullScreenMode(true);
        this.midlet = midlet;
        startImage = GameImages.loadImage("/start.png");
        GameImages.loadingImage = GameImages.loadImage("/load.png");
        levelImage = GameImages.loadImage("/levelback33_111.png");
        GameImages.arrowImage = GameImages.loadImage("/arrow.png");
        getWidth();
        getHeight();
        
        GameData.music.play(GameData.music.volume);
        GameData.music.start();
    }
    
    /**
     * A step outside 0-3 draws nothing.
     */
    public final void paint(Graphics g) {
        switch (step) {
            default:
                break;
            case 0:
                drawStart(g);
                break;
            case 1:
                drawLevelSelect(g);
                break;
            case 2:
                drawFactionSelect(g);
                break;
            case 3:
                g.drawImage(GameImages.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }
    
    /**
     * Order matters here. Each GameData array is allocated just before its table is parsed into
     * it. Kingdoms come first because the portraits below need factions[i].id, and linkPersons
     * runs only after all three tables exist. parseData numbers rows from 1, and faction slots 1
     * to 7 are the selectable ones.
     */
    public final void initGame() {
        Faction.kingdomCount = 7;
        GameData.factions = new Faction[8];
        parseData(readResource("/kingdom.dat"), 3);
        GameData.initKingdoms();
        GameData.cities = new City[37];
        parseData(readResource("/city.dat"), 1);
        GameData.initShops();
        GameData.persons = new Person[230];
        parseData(readResource("/person.dat"), 2);
        backImage = GameImages.loadImage("/back.png");
        borderImage = GameImages.loadImage("/bord.png");
        GameImages.cityIcon = GameImages.loadImage("/cityicon.png");
        GameImages.cityIcons = new Image[9];
        
        // Slices cityicon.png into nine 8x7 icons side by side; icon i starts at x = 8*i, so i=3
        // starts at x=24.
        for (byte i = 0; i < 9; i++) {
            GameImages.cityIcons[i] = Image.createImage(GameImages.cityIcon, i * 8, 0, 8, 7, Sprite.TRANS_NONE);
        }
        
        avatars = new Image[8];
        
        // avatars[0] stays null. The file name is the faction's id, the same number used as the
        // ruler's index into GameData.persons.
        for (short i = 1; i < 8; i++) {
            avatars[i] = GameImages.loadImage("/avatar/" + GameData.factions[i].id + ".png");
        }
        
        GameData.linkPersons();
        GameData.finishLoading();
        // Called from step 1, so this moves on to the ruler screen, step 2.
        step += 1;
    }
    
    /**
     * The highlight border sits 2 px above its row's text; for cursor 3 the border is at y=62 and
     * the name at y=64. The right panel shows the ruler of the highlighted faction, found as
     * persons[factions[cursor].id], with experience shown in hundreds. The arrow is at x=44 when
     * subCursor is 0 (confirm) and x=92 when it is 1 (back).
     */
    public final void drawFactionSelect(Graphics g) {
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(borderImage, 6, 15 * cursor + 17, Graphics.TOP | Graphics.LEFT);
        g.drawString("请选择君主", 88, 192, Graphics.TOP | Graphics.HCENTER);
        
        for (byte i = 1; i < 8; i++) {
            g.drawString(GameData.factions[i].name, 7, 19 + 15 * i, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameImages.cityIcons[i], 35, 22 + 15 * i, Graphics.TOP | Graphics.LEFT);
            g.drawString(" = " + String.valueOf(GameData.factions[i].cityCount), 43, 20 + 15 * i, Graphics.TOP | Graphics.LEFT);
        }
        
        g.drawImage(avatars[cursor], 76, 38, Graphics.TOP | Graphics.LEFT);
        Person ruler = GameData.persons[GameData.factions[cursor].id];
        g.drawString(ruler.name, 130, 43, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(ruler.force), 93, 93, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(ruler.intelligence), 140, 93, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(ruler.stamina), 93, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(ruler.loyalty), 140, 110, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(ruler.troops), 93, 127, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(ruler.experience / 100), 140, 127, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameData.itemDefs[ruler.firstItem].text, 93, 140, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameData.itemDefs[ruler.secondItem].text, 140, 140, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.arrowImage, 44 + subCursor * 48, 171, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * With cursor kept to 1-3, the arrow lands at y=119, 137 or 155.
     */
    public final void drawLevelSelect(Graphics g) {
        g.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(levelImage, 33, 111, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.arrowImage, 60, 101 + 18 * cursor, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Rows are 15 px apart, so cursor 1-3 puts the arrow at y=122, 137 or 152.
     */
    public final void drawStart(Graphics g) {
        g.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameImages.arrowImage, 55, 107 + 15 * cursor, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameData.startText, 88, 191, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Every handled key ends with a repaint, except the early returns below, which leave the
     * screen as it is.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            // Game action 0 means the key maps to no game action. Raw code -7 then works like
            // GAME_A: it returns from the level menu to the start menu and does nothing on other
            // steps.
            case 0:
                if (keyCode == -7) {
                    if (step != 1) {
                        return;
                    }
                    step = 0;
                }
                break;
            case GameCanvas.FIRE:
                selectOption();
                break;
            case GameCanvas.LEFT:
            // Left and right matter only on the ruler screen, where XOR flips subCursor between 0
            // and 1.
            case GameCanvas.RIGHT:
                if (step == 2) {
                    subCursor ^= 1;
                }
                break;
            case GameCanvas.UP:
                // cursor never drops below 1, because entries start at 1 on every screen.
                if (cursor > 1) {
                    cursor--;
                }
                break;
            case GameCanvas.DOWN:
                // The two tests exclude each other, so at most one increment happens. The menus
                // stop at 3 and the ruler list stops at kingdomCount, which is 7 after initGame.
                if ((step < 2) && (cursor < 3)) {
                    cursor++;
                }
                if ((step == 2) && (cursor < (Faction.kingdomCount))) {
                    cursor++;
                }
                break;
            case GameCanvas.GAME_A:
                if (step != 1) {
                    return;
                }
                step = 0;
                break;
            default:
                break;
        }
        repaint();
    }
    
    public final void selectOption() {
        switch (step) {
            case 0:
                // cursor is reset to 1 after every choice, so the next screen opens on its first
                // entry.
                if (cursor == 3) {
                    midlet.exitGame();
                } else if (cursor == 1) {
                    step++;
                } else if (cursor == 2) {
                    Display.getDisplay(midlet).setCurrent(new OptionsCanvas(this, midlet));
                }
                cursor = 1;
                break;
            case 1:
                // Difficulty is fixed at 1 whichever entry is chosen.
                GameData.difficulty = 1;
                if (cursor == 2) {
                    // 第二项: 读取存档 | the second entry loads a saved game
                    Display.getDisplay(midlet).setCurrent(new LoadGameCanvas(this, midlet));
                    // Breaking here skips the cursor reset below.
                    break;
                }
                // Entries 1 and 3 both go on to start a new game.
                cursor = 1;
                
                // Music is stopped around the blocking data load and restarted after it; a failure
                // to stop is ignored.
                try {
                    GameData.music.player.stop();
                } catch (Exception e) {
                }
                initGame();
                GameData.music.start();
                
                break;
            case 2:
                // subCursor 0 confirms the highlighted faction; 1 resets everything to the start
                // menu.
                if (subCursor == 0) {
                    selectedFaction = GameData.factions[cursor];
                    // Drops the references to menu artwork, since step 3 no longer draws it.
                    backImage = null;
                    borderImage = null;
                    startImage = null;
                    levelImage = null;
                    // Step 3 makes paint show only the loading image while GameThread takes over.
                    step++;
                    
                    try {
                        // The player is closed here, not just stopped as in step 1; errors are
                        // ignored.
                        GameData.music.player.close();
                    } catch (Exception e) {
                    }
                    new GameThread(midlet, selectedFaction).start();
                } else {
                    cursor = 1;
                    subCursor = 0;
                    step = 0;
                }
                
                break;
        }
    }
    
    /**
     * Copies the stream in 512-byte chunks into memory and decodes it as UTF-8. Any failure is
     * only printed and yields null, including a missing resource, whose null stream makes read
     * throw. parseData then fails on the null text inside its own try and parses nothing.
     */
    public final String readResource(String path) {
        String resource = null;
        
        try {
            InputStream reader = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            reader.close();
            resource = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("Load resource error");
        }
        
        return resource;
    }
    
    /**
     * Walks the text once, cutting a field at each comma, \n or \r. Each field goes with its
     * 1-based row and 0-based column to the setter chosen by type: 1 city, 2 person, 3 kingdom.
     * For the text a,,b followed by \n, the setter gets (1,0,"a"), (1,1,"0") and (1,2,"b"), then
     * the row becomes 2.
     */
    public final void parseData(String text, int type) {
        byte column = 0;
        String substring;
        short row = 1;
        int fieldStart = 0;
        
        try {
            for (int i = 0; i < text.length(); i++) {
                if ((text.charAt(i) == ',') || (text.charAt(i) == '\n') || (text.charAt(i) == '\r')) {
                    // An empty field becomes "0". With \r\n line endings the \r closes the last
                    // field, and the \n then yields an extra "0" at the next column before the row
                    // advances.
                    if (i == fieldStart) {
                        substring = "0";
                    } else {
                        substring = text.substring(fieldStart, i);
                    }
                    
                    fieldStart = i + 1;
                    
                    if (type == 1) {
                        GameData.setCityField(row, column, substring);
                    } else if (type == 2) {
                        GameData.setPersonField(row, column, substring);
                    } else if (type == 3) {
                        GameData.setKingdomField(row, column, substring);
                    }
                    
                    // Only \n starts a new row. Text after the final separator is never passed on,
                    // so the last line needs a trailing separator.
                    if (text.charAt(i) == '\n') {
                        row++;
                        column = 0;
                    } else {
                        column++;
                    }
                }
            }
        } catch (Exception e) {
            // A setter exception stops the rest of the table from being parsed, leaving later rows
            // unset.
            System.out.println("splitResult error = " + e.getMessage());
        }
    }
}
