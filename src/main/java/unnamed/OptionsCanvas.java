/*
 * Edits three settings on a full-screen canvas: sound and vibration as 0 (on) or 1 (off), and a
 * speed from 0 to 4. Edits stay in optionValues until the player confirms. Arrow keys change the
 * selected row or value. The first FIRE press opens an OK/No overlay. A second press writes the
 * values into GameData.settings and saves them only if OK is selected. Either way, back() then
 * returns to whichever screen opened the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

final public class OptionsCanvas extends GameCanvas {

  public GameController game;
  /** 从标题画面打开时的菜单 (否则为 null) | the title menu, when opened from the title */
  public MenuCanvas menu;
  public Sango midlet;

  /** 存放选项值 | Stores option values */
  public byte[] optionValues = {0, 0, 0};
  public byte selectedRow = 0;

  public Image background;
  public Image okImage;
  public Image noImage;
  public Image arrowImage;

  /**
   * While true, LEFT/RIGHT pick confirmChoice (0 = OK, 1 = No) instead of editing values, and
   * drawMenu adds the overlay.
   */
  public boolean confirming = false;
  public byte confirmChoice = 0;

  
  public OptionsCanvas(GameController game) {
    super(false);
    this.setFullScreenMode(true);
    this.game = game;

    background = GameImages.loadImage("/saveload.png");
    okImage = GameImages.loadImage("/ok.png");
    noImage = GameImages.loadImage("/no.png");
    arrowImage = GameImages.loadImage("/arrow.png");

    // The settings flags are stored inverted here, so a true flag becomes 0, the left-hand toggle
    // label.
    if (!GameData.settings.soundOn) {
      optionValues[0] = 1;
    }
    if (!GameData.settings.vibrateOn) {
      optionValues[1] = 1;
    }
    optionValues[2] = GameData.settings.speed;
  }

  /** 从标题画面打开 | opened from the title menu */
  public OptionsCanvas(MenuCanvas menu, Sango midlet) {
    // With no controller, back() relies on menu being set right after this call.
    this((GameController)null);
    this.menu = menu;
    this.midlet = midlet;
  }

  /** 返回标题画面或城市画面 | back to the title menu or to the city screen */
  public final void back() {
    if (menu != null) {
      Display.getDisplay(midlet).setCurrent(menu);
    } else {
      game.back();
    }
  }

  
  public final void paint(Graphics g) {
    drawMenu(g);
      }

  public final void keyPressed(int keyCode) {
    switch (getGameAction(keyCode)) {
    // Game action 0 means the key maps to no game action, so only the raw key code is checked.
    case 0:
      if (keyCode == -7) {
        back();
      }
      break;
    case Canvas.UP:
      previousRow();
      break;
    case Canvas.DOWN:
      nextRow();
      break;
    case Canvas.LEFT:
      decrementOption();
      break;
    case Canvas.RIGHT:
      incrementOption();
      break;
    case Canvas.FIRE:
      confirm();
      break;
    case Canvas.GAME_A:
      back();
      break;
    }
    // Every key press repaints, including keys that changed nothing.
    repaint();
  }

  /** 第一次按下显示确认框，再次按下时若选"确定"则保存，然后返回 | First press opens the confirmation; the second saves on OK and goes back */
  public final void confirm() {
    if (!confirming) {
      confirming = true;
      return;
    }
    if (confirmChoice == 0) {
      boolean wasOn = GameData.music.active;
      GameData.settings.speed = optionValues[2];
      if (optionValues[0] == 0) {
        GameData.settings.soundOn = true;
      } else {
        GameData.settings.soundOn = false;
      }
      GameData.settings.vibrateOn = optionValues[1] == 0;
      GameData.settings.saveSettings(GameData.settings.speed);
      // 关闭音乐时立即停止, 打开时重新播放当前曲目 | off stops the music now, on plays the current track again
      if (GameData.music.active != wasOn) {
        GameData.music.play(GameData.music.track);
        GameData.music.start();
      }
    }
    back();
  }

  /** 减少选项值或向左移动光标 | Decreases option value or moves cursor left */
  public final void decrementOption() {
    if (confirming) {
      confirmChoice = 0;
      return;
    }
    // Clamps at 0; for example, speed 0 minus one becomes -1 and is reset to 0.
    optionValues[selectedRow]--;
    if (optionValues[selectedRow] < 0) {
      optionValues[selectedRow] = 0;
    }
  }

  /** 增加选项值或向右移动光标 | Increases option value or moves cursor right */
  public final void incrementOption() {
    if (confirming) {
      confirmChoice = 1;
      return;
    }
    optionValues[selectedRow]++;
    // The toggle rows are capped at 1 and the speed row at 4, so RIGHT on speed 4 leaves it at 4.
    if (selectedRow < 2 && (optionValues[selectedRow] > 1)) {
      optionValues[selectedRow] = 1;
    }
    if (selectedRow == 2 && (optionValues[selectedRow] > 4)) {
      optionValues[selectedRow] = 4;
    }
  }

  /** 移动到下一个选项行 | Moves to the next option row */
  public final void nextRow() {
    if (selectedRow < 2) {
      selectedRow++;
    }
  }

  /** 移动到上一个选项行 | Moves to the previous option row */
  public final void previousRow() {
    if (selectedRow > 0) {
      selectedRow--;
    }
  }


  public final void drawMenu(Graphics g) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawImage(background, 0, 0,
        20);
    TextRenderer.drawBox(g, (byte)5, (byte)2);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0x000000);
    for (byte i = 0; i < 3; i++) {
      if (selectedRow == i) {
        g.setColor(0xF85952);
      } else {
        g.setColor(0x000000);
      }
      g.drawString(TextRenderer.rowLabels[i], 25, 60 + i * 30, Graphics.TOP | Graphics.LEFT);
    }
    // i is the value column and j the toggle row, so in each row the label whose index equals that
    // row's value is drawn highlighted.
    for (byte i = 0; i < 2; i++) {
      for (byte j = 0; j < 2; j++) {
        if (optionValues[j] == i) {
          g.setColor(0xF85952);
        } else {
          g.setColor(0x002452);
        }
        g.drawString(TextRenderer.toggleLabels[i], 60 + i * 30, 60 + j * 30,
            Graphics.TOP | Graphics.LEFT);
      }
    }
    for (byte i = 0; i < 5; i++) {
      if (optionValues[2] == i) {
        g.setColor(0xF85952);
      } else {
        g.setColor(0x002452);
      }
      g.drawString(TextRenderer.speedLabels[i], 55 + i * 20, 120,
          Graphics.TOP | Graphics.LEFT);
    }
    if (confirming) {
      drawConfirm(g);
    }
  }

  /** 绘制选项的确认对话框 */
  public final void drawConfirm(Graphics g) {
    // The arrow sits 8 pixels left of the chosen button: x 47 before OK at 55, or 92 before No at
    // 100.
    g.drawImage(arrowImage, 47 + 45 * confirmChoice, 185, 20);
    g.drawImage(okImage, 55, 180, 20);
    g.drawImage(noImage, 100, 180, 20);
  }
}
