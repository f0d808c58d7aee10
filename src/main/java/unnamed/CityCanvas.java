/*
 * Runs the full-screen city view and its key handling for two screen ids: 0 shows the player's
 * city with a six-column by four-row command menu, and 4 shows a target city's details. State is
 * kept in the public fields at the bottom: the screen id, the cursor position, the two-way
 * `option`, the general-list flag and the pair of cities. `setCities` has to supply the cities
 * before `setScreen` runs `enterScreen`, which loads the images that `paint` later draws.
 * `keyPressed` changes this state, then repaints. Confirming a menu cell hands control to
 * `controller.openScreen` with a screen id.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import sango.Sango;

public final class CityCanvas extends GameCanvas
{
	/**
	 * Shared anchors so that every `drawImage` and `drawString` call places its x,y at the
	 * top-left corner, or at the top centre of the text.
	 */
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	private static final int TOP_HCENTER = Graphics.TOP | Graphics.HCENTER;

	public GameController controller;
	/**
	 * Used only by the last command-menu cell (column 5, row 3), which calls `exitGame`.
	 */
	public Sango midlet;
	public CityCanvas(GameController controller, Sango sango)
	{
		// Passing false to the `GameCanvas` constructor keeps key events from being suppressed, so
		// `keyPressed` below is called for each key.
		super(false);
		setFullScreenMode(true);
		this.controller = controller;
		this.midlet = sango;
	}

	/**
	 * Makes track 1 the current track. If the track changes while a player is open, it replays at
	 * once with the new track. If no live player exists and music is active, the second test
	 * starts one. For example, with track 3 and an open player, it sets 1 and calls `play(1)`; the
	 * second test is then false, and only `start` follows.
	 */
	public final void playCityMusic()
	{
		if (GameData.music.track != 1)
		{
			GameData.music.track = 1;
			if (GameData.music.player != null && GameData.music.player.getState() != Player.CLOSED)
				GameData.music.play(GameData.music.track);
		}
		if ((GameData.music.player == null || GameData.music.player.getState() == Player.CLOSED) && GameData.music.active)
			GameData.music.play(GameData.music.track);
		GameData.music.start();
	}

	/**
	 * Loads the images the current screen paints, so `screen` must already be set. For screen 4,
	 * `targetCity` must be non-null as well.
	 */
	public final void enterScreen()
	{
		if (screen == 0)
			portrait = GameImages.loadImage("/avatar/" + controller.currentCity.leaderId + ".png");
		else if (screen == 4)
		{
			backImage = GameImages.loadImage("/wj_back.png");
			cityBackImage = GameImages.loadImage("/emptycity.png");
			enemyCityImage = GameImages.loadImage("/othcity.png");
			// One portrait per general, in the same order as `targetCity.people`. Both the general
			// page and the city summary index this array.
			generalPortraits = new Image[targetCity.personCount];
			for (byte i = 0; i < targetCity.personCount; i++)
				generalPortraits[i] = GameImages.loadImage("/avatar/" + targetCity.people[i].id + ".png");
		}
		playCityMusic();
	}

	/**
	 * Clears list state, cities and `option` before control goes back to the controller. The
	 * cursor position is kept.
	 */
	public final void resetSelection()
	{
		listActive = false;
		listIndex = 0;
		selectedCity = null;
		targetCity = null;
		option = 0;
	}

	/**
	 * Other screen ids paint nothing. A city with `factionId` greater than 0 gets the ruled-city
	 * views. Any other city gets the plain info page, and `option` is forced to 1, so FIRE in
	 * `toggleView` takes the leave branch.
	 */
	public final void paint(Graphics g)
	{
		switch (screen)
		{
			case 0:
				drawCityFrame(g);
				break;
			case 4:
				if (targetCity.factionId > 0)
					drawRuledCity(g);
				else
				{
					drawCityInfo(g);
					option = 1;
				}
				break;
		}
	}

	/**
	 * Each key is followed by a repaint. LEFT and RIGHT on screen 4 flip `option` between 0 and 1
	 * with XOR.
	 */
	public final void keyPressed(int keyCode)
	{
		switch (getGameAction(keyCode))
		{
			case LEFT:
				if (screen == 0)
					moveCursorLeft();
				else if (screen == 4)
					option ^= 1;
				break;
			case RIGHT:
				if (screen == 0)
					moveCursorRight();
				else if (screen == 4)
					option ^= 1;
				break;
			case UP:
				// When the list can't move up, including on screen 4 and outside the list, UP
				// opens the sub-menu.
				if (screen == 4 && listIndex > 0 && listActive)
					listIndex--;
				else
					inSubMenu = true;
				break;
			case DOWN:
				// `listIndex` stays within 0 to personCount-1. Otherwise DOWN closes the sub-menu
				// and resets the row, so reopening it starts at the first row.
				if (screen == 4 && listIndex < targetCity.personCount - 1 && listActive)
					listIndex++;
				else
				{
					inSubMenu = false;
					cursorRow = 0;
				}
				break;
			case FIRE:
				confirm();
				break;
			case GAME_A:
				cancel();
				break;
			case 0:
				// soft key without a game action
				if (keyCode == -7) cancel();
				break;
			default:
				break;
		}
		repaint();
	}

	/**
	 * Needs `portrait` from `enterScreen` and a non-null `selectedCity`. The column arrow's x is 7
	 * + 27 × cursorCol; for example, column 2 gives 61.
	 */
	public final void drawCityFrame(Graphics g)
	{
		g.drawImage(GameImages.psBack, 0, 0, TOP_LEFT);
		g.drawImage(GameImages.ownCity, 0, 0, TOP_LEFT);
		g.drawImage(GameImages.menu, 0, 189, TOP_LEFT);
		g.drawImage(GameImages.arrowCursor, 7 + 27 * cursorCol, 191, TOP_LEFT);
		g.drawImage(portrait, 105, 53, TOP_LEFT);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawSelectedCityInfo(g);
		if (inSubMenu)
			drawCursor(g);
	}

	/**
	 * Population is shown in thousands and soldiers in hundreds, both by integer division. For
	 * example, 45,600 people are shown as 45 and 2,350 soldiers as 23.
	 */
	public final void drawCityInfo(Graphics g)
	{
		g.drawImage(GameImages.psBack, 0, 0, TOP_LEFT);
		g.drawImage(cityBackImage, 0, 0, TOP_LEFT);
		TextRenderer.drawBox(g, (byte) 3, (byte) 3);
		TextRenderer.drawTitle(g, "城市基本信息");
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(targetCity.name, 77, 37, TOP_HCENTER);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(String.valueOf(targetCity.loyalty), 76, 89, TOP_HCENTER);
		int people = targetCity.population / 1000;
		int soldiers = targetCity.soldiers / 100;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.drawString(String.valueOf(people), 64, 109, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.personCount), 99, 109, TOP_HCENTER);
		g.drawString(String.valueOf(soldiers), 136, 109, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.agriculture), 64, 123, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.commerce), 99, 123, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.defense), 136, 123, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.gold), 70, 137, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.food), 130, 137, TOP_HCENTER);
	}

	/**
	 * The year is drawn in red before the colour switches to white for the city fields. Uses the
	 * same thousands and hundreds scaling as the target-city pages.
	 */
	public final void drawSelectedCityInfo(Graphics g)
	{
		g.setColor(0xf85952);
		TextRenderer.drawPanel(g);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(String.valueOf(controller.year), 135, 37, TOP_HCENTER);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(selectedCity.name, 77, 37, TOP_HCENTER);
		g.drawString(selectedCity.factionName, 76, 57, TOP_HCENTER);
		g.drawString(selectedCity.leaderName, 76, 73, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.loyalty), 76, 89, TOP_HCENTER);
		int people = selectedCity.population / 1000;
		int soldiers = selectedCity.soldiers / 100;
		g.drawString(String.valueOf(people), 65, 110, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.personCount), 98, 110, TOP_HCENTER);
		g.drawString(String.valueOf(soldiers), 135, 110, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.agriculture), 65, 124, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.commerce), 98, 124, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.defense), 135, 124, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.gold), 70, 139, TOP_HCENTER);
		g.drawString(String.valueOf(selectedCity.food), 125, 139, TOP_HCENTER);
	}

	/**
	 * Each column has its own sub-menu image. The row arrow's x is 39 + 26 × cursorRow, so row 3
	 * gives 117.
	 */
	public final void drawCursor(Graphics g)
	{
		g.drawImage(GameImages.menuImages[cursorCol], 30, 171, TOP_LEFT);
		g.drawImage(GameImages.arrowCursor, 39 + cursorRow * 26, 173, TOP_LEFT);
	}

	/**
	 * `listActive` chooses between the general list and the city summary.
	 */
	public final void drawRuledCity(Graphics g)
	{
		g.drawImage(GameImages.psBack, 0, 0, TOP_LEFT);
		if (listActive)
			drawGeneralPage(g, targetCity);
		else
			drawCitySummary(g);
	}

	/**
	 * Shows the first general's portrait, so the ruled city needs at least one person loaded. The
	 * option arrow's x is 42 + 48 × option: 42 for option 0 and 90 for option 1.
	 */
	public final void drawCitySummary(Graphics g)
	{
		g.drawImage(enemyCityImage, 0, 0, TOP_LEFT);
		g.drawImage(generalPortraits[0], 105, 53, TOP_LEFT);
		TextRenderer.drawBox(g, (byte) 3, (byte) 3);
		TextRenderer.drawTitle(g, "城市基本信息");
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(targetCity.name, 77, 36, TOP_HCENTER);
		g.drawString(targetCity.factionName, 77, 56, TOP_HCENTER);
		g.drawString(targetCity.leaderName, 77, 72, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.loyalty), 76, 89, TOP_HCENTER);
		int people = targetCity.population / 1000;
		int soldiers = targetCity.soldiers / 100;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.drawString(String.valueOf(people), 64, 106, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.personCount), 99, 106, TOP_HCENTER);
		g.drawString(String.valueOf(soldiers), 136, 106, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.agriculture), 64, 120, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.commerce), 99, 120, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.defense), 136, 120, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.gold), 70, 134, TOP_HCENTER);
		g.drawString(String.valueOf(targetCity.food), 130, 134, TOP_HCENTER);
		g.drawImage(GameImages.arrowImage, 42 + option * 48, 171, TOP_LEFT);
	}

	/**
	 * Draws the general at `listIndex`, whose bounds are held by the UP and DOWN handling.
	 * Experience is shown divided by 100. Both item ids index `GameData.itemDefs`.
	 */
	public final void drawGeneralPage(Graphics g, City city)
	{
		g.drawImage(backImage, 0, 0, TOP_LEFT);
		TextRenderer.drawBox(g, (byte)3, (byte)3);
		TextRenderer.drawTitle(g, "该城武将信息,上下方向键翻页");
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		g.drawImage(generalPortraits[listIndex], 35, 34, TOP_LEFT);
		Person general = targetCity.people[listIndex];
		g.drawString(general.name, 100, 49, TOP_LEFT);
		g.setColor(0xf85952);
		g.drawString(String.valueOf(general.force), 60, 91, TOP_LEFT);
		g.drawString(String.valueOf(general.intelligence), 115, 91, TOP_LEFT);
		g.drawString(String.valueOf(general.stamina), 60, 108, TOP_LEFT);
		g.drawString(String.valueOf(general.loyalty), 115, 108, TOP_LEFT);
		g.drawString(String.valueOf(general.troops), 60, 125, TOP_LEFT);
		g.drawString(String.valueOf(general.experience / 100), 115, 125, TOP_LEFT);
		g.drawString(GameData.itemDefs[general.firstItem].text, 55, 140, TOP_LEFT);
		g.drawString(GameData.itemDefs[general.secondItem].text, 110, 140, TOP_LEFT);
		g.drawImage(GameImages.arrowImage, 42 + option * 48, 171, TOP_LEFT);
	}

	/**
	 * Outside the sub-menu, the column wraps from 0 to 5. Inside it, the row stops at 0.
	 */
	public final void moveCursorLeft()
	{
		if (!inSubMenu)
		{
			if (cursorCol > 0)
				cursorCol--;
			else
				cursorCol = 5;
		}
		else if (cursorRow > 0)
			cursorRow--;
	}

	/**
	 * The column wraps from 5 to 0, and the row stops at 3. This gives the 6 × 4 grid that
	 * `confirm` maps.
	 */
	public final void moveCursorRight()
	{
		if (!inSubMenu)
		{
			if (cursorCol < 5)
				cursorCol++;
			else
				cursorCol = 0;
		}
		else if (cursorRow < 3)
			cursorRow++;
	}

	/**
	 * On screen 4, FIRE goes to `toggleView`. On other screens it acts only while the sub-menu is
	 * open. Each column and row pair maps to one controller screen id, except (5,3), which exits
	 * the game.
	 */
	public final void confirm()
	{
		if (screen == 4)
			toggleView();
		else if (inSubMenu && cursorCol == 0 && cursorRow == 0)
			controller.openScreen((byte) 1);
		else if (inSubMenu && cursorCol == 0 && cursorRow == 1)
			controller.openScreen((byte) 3);
		else if (inSubMenu && cursorCol == 0 && cursorRow == 2)
			controller.openScreen((byte) 2);
		else if (inSubMenu && cursorCol == 0 && cursorRow == 3)
			controller.openScreen((byte) 12);
		else if (inSubMenu && cursorCol == 1 && cursorRow == 0)
			controller.openScreen((byte) 6);
		else if (inSubMenu && cursorCol == 1 && cursorRow == 1)
			controller.openScreen((byte) 7);
		else if (inSubMenu && cursorCol == 1 && cursorRow == 2)
			controller.openScreen((byte) 8);
		else if (inSubMenu && cursorCol == 1 && cursorRow == 3)
			controller.openScreen((byte) 9);
		else if (inSubMenu && cursorCol == 2 && cursorRow == 0)
			controller.openScreen((byte) 10);
		else if (inSubMenu && cursorCol == 2 && cursorRow == 1)
			controller.openScreen((byte) 11);
		else if (inSubMenu && cursorCol == 2 && cursorRow == 2)
			controller.openScreen((byte) 13);
		else if (inSubMenu && cursorCol == 2 && cursorRow == 3)
			controller.openScreen((byte) 14);
		else if (inSubMenu && cursorCol == 3 && cursorRow == 0)
			controller.openScreen((byte) 5);
		else if (inSubMenu && cursorCol == 3 && cursorRow == 1)
			controller.openScreen((byte) 20);
		else if (inSubMenu && cursorCol == 3 && cursorRow == 2)
			controller.openScreen((byte) 21);
		else if (inSubMenu && cursorCol == 3 && cursorRow == 3)
			controller.openScreen((byte) 4);
		else if (inSubMenu && cursorCol == 4 && cursorRow == 0)
			controller.openScreen((byte) 15);
		else if (inSubMenu && cursorCol == 4 && cursorRow == 1)
			controller.openScreen((byte) 16);
		else if (inSubMenu && cursorCol == 4 && cursorRow == 2)
			controller.openScreen((byte) 18);
		else if (inSubMenu && cursorCol == 4 && cursorRow == 3)
			controller.openScreen((byte) 19);
		else if (inSubMenu && cursorCol == 5 && cursorRow == 0)
			controller.openScreen((byte) 22);
		else if (inSubMenu && cursorCol == 5 && cursorRow == 1)
			controller.openScreen((byte) 23);
		else if (inSubMenu && cursorCol == 5 && cursorRow == 2)
			controller.openScreen((byte) 24);
		else if (inSubMenu && cursorCol == 5 && cursorRow == 3)
			midlet.exitGame();
	}

	/**
	 * Clears the selection, then hands the current screen id back to the controller.
	 */
	public final void cancel()
	{
		resetSelection();
		controller.openScreen(screen);
	}

	/**
	 * Must run before `setScreen`, because `enterScreen` and the draw methods use these cities
	 * without null checks.
	 */
	public final void setCities(City source, City target)
	{
		selectedCity = source;
		targetCity = target;
	}

	/**
	 * Setting the id before `enterScreen` matters, because `enterScreen` branches on it.
	 */
	public final void setScreen(byte screenID)
	{
		screen = screenID;
		enterScreen();
	}
	/**
	 * From the summary, option 0 opens the general list and option 1 resets and leaves. From the
	 * list, FIRE always closes it: with option 0 it returns to the summary, and with option 1 it
	 * also resets and leaves.
	 */
	public final void toggleView()
	{
		if (!listActive)
		{
			if (option == 0)
				listActive = true;
			else
			{
				resetSelection();
				controller.openScreen(screen);
			}
		}
		else if (listActive)
		{
			listActive = false;
			if (option == 1)
			{
				resetSelection();
				controller.openScreen(screen);
			}
		}
		repaint();
	}

	public Image portrait;
	/**
	 * True while the command sub-menu is open. LEFT and RIGHT then move the row instead of the
	 * column.
	 */
	public boolean inSubMenu = false;
	public boolean listActive = false;
	/**
	 * Menu column, 0 to 5.
	 */
	public byte cursorCol = 0;
	/**
	 * Sub-menu row, 0 to 3.
	 */
	public byte cursorRow = 0;
	public byte screen = 0;
	/**
	 * Choice between the two arrow positions on screen 4, 0 or 1.
	 */
	public byte option = 0;
	public City selectedCity = null;
	public City targetCity = null;
	public byte listIndex = 0;
	public Image backImage;
	public Image cityBackImage;
	public Image enemyCityImage;
	public Image[] generalPortraits;
}
