/*
 * Runs the game's front end: menus, the screen state machine with its slide and bar transitions,
 * race results, the driver and team tables, key rebinding and saved settings, plus the random and
 * fixed-point angle helpers the race code uses. Each frame, updateScreen advances any transition,
 * draws the screen chosen by screenId, draws the menu items, reads input and finally draws the
 * covering bars. goToScreen records pendingScreen and either enters it at once or starts a
 * fade-out; when that fade ends, updateTransition calls enterScreen, which sets screenId,
 * menuItems and per-screen state. Heavy loading is deferred through nextStage and run by
 * handleStage. The shared GameData.stats array holds settings, key masks, points and progress, and
 * saveScores and loadScores persist it as three bytes per entry.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by every method here; frameDelta and the resource and stream
 * helpers are inherited from Renderer.
 */
public class GameScreen extends Renderer {
	public static Graphics screen;
	public static TextFormatter menuFont;
	public static TextFormatter headingFont;
	public static TextFormatter digitFont;
	public static TextFormatter numberFont;
	/**
	 * Non-null after fire is pressed on a draggable item that canSelectMode allows; handleInput
	 * then sends keys to its release or drop action, and drawMenuItems draws its question.
	 */
	public static GameData draggedItem = null;
	public static Sprite titleImage;
	public static Sprite logoImage;
	/**
	 * Bit mask of pressed keys. keyName maps bit n to keyNames[n], so bits 1, 2, 4, 8 and 16 carry
	 * the names LEFT, RIGHT, UP, DOWN and FIRE. It is cleared together with keyEvent whenever a
	 * press is consumed.
	 */
	public static int heldKeys;
	/**
	 * -1 until the first screen is entered; goToScreen treats -1 as a screen to leave without any
	 * animation.
	 */
	public static int screenId = -1;
	public static int previousScreen = -1;
	/**
	 * Target that updateTransition passes to enterScreen once a slide-out or bar-in finishes.
	 */
	public static int pendingScreen = -1;
	/**
	 * 0 idle, 1 items slide in, 2 items slide out, 3 bars close over the screen, 4 bars open
	 * again.
	 */
	private static int transitionState;
	public static int lastInput = -1;
	public static int keyEvent;
	public static Sprite pilotsImage;
	public static int pilotWidth;
	public static int pilotHeight;
	/**
	 * Y of the first results row; prepareResults starts it at 320, just below the screen, and
	 * drawResults lowers it each frame.
	 */
	public static int scrollOffset;
	private static int rowHeight;
	private static int rowStep;
	private static int visibleRows;
	public static Sprite backdropA;
	public static Sprite tileImage;
	public static Sprite iconSheetA;
	public static Sprite iconSheetB;
	public static Sprite arrowSprite;
	public static Sprite menuSprite;
	public static Sprite cursorSprite;
	public static Sprite selectedPreview;
	public static Sprite backdropB;
	/**
	 * Set to 0, 1 or 2 by enterScreen for screens 8, 6 and 2. Only mode 1 awards points in
	 * prepareResults and can reach the final result screen in pickNextScreen.
	 */
	public static int gameMode;
	/**
	 * Deferred work read by handleStage: 1 runs initMenus, 2 starts the race, 5 loads the track in
	 * stats[6]; 0 means nothing is pending.
	 */
	public static int nextStage = 0;
	public static int frameCounter = 0;
	public static final int[] lapCounts = { 2, 3, 5, 7 };
	public static int inputFlags;
	public static boolean inputLocked;
	/**
	 * Number of drivers in the current field; itemCount / 2 is the number of teams used by the
	 * shuffle and ranking code.
	 */
	public static int itemCount;
	public static GameData[] menuItems;
	/**
	 * Menu pages indexed by screenId; only ids below 18 take a page in enterScreen.
	 */
	public static GameData[][] menuPages;
	public static int pendingAction = 0;
	public static String lastMessage = "";
	public static int selectedIndex = 0;
	public static int playerRank;
	/**
	 * Keys bound so far in a rebinding pass; screen 52 finishes when it reaches 5.
	 */
	public static int keysDefined;
	private static boolean firstRun = false;
	/**
	 * Team order, with slotOrder[0] as the player's team. Driver key k means team k / 2 and seat k
	 * & 1, as the driverNames lookups show.
	 */
	private static int[] slotOrder = new int[RaceScene.driverStats.length];
	private static int[] slotKeys = new int[RaceScene.driverStats.length * 2];
	/**
	 * Driver keys sorted by points, filled by rankDrivers; sortedOrder holds teams sorted by
	 * teamPoints, filled by rankTeams.
	 */
	private static int[] sortedKeys = new int[RaceScene.driverStats.length * 2];
	private static int[] sortedOrder = new int[RaceScene.driverStats.length];
	public static int savedCursor;
	public static int splashTimer;
	public static int menuScroll;
	/**
	 * Indexed by bit position through lowestSetBit, so the entry order must follow the key bit
	 * order.
	 */
	public static final String[] keyNames = { 
		"LEFT", "RIGHT", "UP", "DOWN", "FIRE",
		"A", "B", "C", "D",
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
		"S", "P", "MENU 1", "MENU 2", "MENU 3" };

	/**
	 * Per-item x offsets used during slide transitions; callers read them through slideOffset.
	 */
	private static int[] slideOffsets = new int[16];
	/**
	 * transitionCount is the number of items animating, transitionIndex the furthest item or bar
	 * started, transitionTimer the ms since the last step, transitionTime the ms left.
	 */
	private static int transitionCount;
	private static int transitionIndex;
	private static int transitionTimer;
	private static int transitionTime;
	/**
	 * Each entry is the width of a full-height black strip drawn at x = i * 34.
	 */
	private static int[] barHeights = new int[8];

	/**
	 * Glyph table passed to TextFormatter in initMenus; it has one entry per character of the
	 * matching character string, in the same order, so both must change together.
	 */
	private static final byte[] numberWidths = { 
		0xf, 0x5, 0xf, 0xf, 0x10, 0xf, 0x10, 0xf, 0xf, 0xf };
	private static final byte[] digitWidths = { 
		0x9, 0x4, 0x9, 0x9, 0x9, 0x9, 0x9, 
		0x9, 0x9, 0x9, 0x7 };
	private static final byte[] headingWidths = {
		0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8,
		0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8,
		0x9, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 
		0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x9,
		0x8, 0x8, 0x8, 0x8, 0x4, 0x8, 0x8,
		0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x8, 0x6
	};
	private static final byte[] menuFontWidths = {
		0x6, 0x6, 0x6, 0x6, 0x6, 0x6, 0x6, 0x6,
		0x6, 0x6, 0x2, 0x2, 0x6, 0x6, 0x6, 0x8,
		0x6, 0x6, 0x6, 0x6, 0x6, 0x6, 0x6, 0x6, 
		0x6, 0x6, 0x6, 0x6, 0x8, 0x6, 0x6, 0x6,
		0x6, 0x3, 0x6, 0x6, 0x6, 0x6, 0x6, 0x6,
		0x6, 0x6, 0x2, 0x2, 0x2, 0x2, 0x2, 0x6, 
		0x3, 0x3, 0x4, 0x4, 0x3, 0x6, 0x6, 0x5,
		0x3, 0x6, 0x2, 0x4
	};

	/**
	 * Points by finishing position. Math.min sends every position past the table to its last
	 * entry, so 1st scores 10 and 9th onward score 0.
	 */
	public static final byte[] pointValues = { 10, 8, 6, 5, 4, 3, 2, 1, 0 };

	/**
	 * Counted on the help screen; reaching 5 enables cheats.
	 */
	public static int cheatCount;
	public static int teamRank;

	/**
	 * Stops any transition without entering pendingScreen; slideOffset then returns 0 for every
	 * item.
	 */
	public static final void resetTransition() {
		for (int i = 0; i < slideOffsets.length; i++) {
			slideOffsets[i] = 0;
		}
		transitionState = 0;
		transitionTime = 0;
	}

	/**
	 * Strips start at width 0 and grow until they cover the screen.
	 */
	public static final void startBarFadeIn() {
		transitionState = 3;
		transitionTime = 1000;
		transitionIndex = 0;
		transitionTimer = 0;
		for (int i = 0; i < barHeights.length; i++) {
			barHeights[i] = 0;
		}
	}

	public static final void startBarFadeOut() {
		transitionState = 4;
		transitionTime = 1000;
		transitionIndex = 0;
		transitionTimer = 0;
		for (int i = 0; i < barHeights.length; i++) {
			barHeights[i] = 34;
		}
	}

	/**
	 * Only item 0 moves at first; each later item joins after another 100 ms. With six items, the
	 * last starts after about 500 ms, inside the 1000 ms run.
	 */
	public static final void startFadeIn() {
		transitionState = 1;
		transitionTime = 1000;
		transitionIndex = 0;
		transitionTimer = 0;
		// Only 16 offset slots exist, so a menu page with more than 16 items would index past
		// slideOffsets.
		transitionCount = menuItems == null ? 6 : menuItems.length;
		for (int i = 0; i < slideOffsets.length; i++) {
			slideOffsets[i] = -240;
		}
	}

	/**
	 * Runs in reverse order, so the last item leaves first while every offset starts from rest at
	 * 0.
	 */
	public static final void startFadeOut() {
		transitionState = 2;
		transitionTime = 1000;
		transitionCount = menuItems == null ? 6 : menuItems.length;
		transitionIndex = transitionCount - 1;
		transitionTimer = 0;
		for (int i = 0; i < slideOffsets.length; i++) {
			slideOffsets[i] = 0;
		}
	}

	/**
	 * updateScreen calls this last, so the strips cover everything drawn that frame.
	 */
	public static final void drawBars() {
		switch (transitionState) {
		case 3:
		case 4: {
			screen.setColor(0);
			int i = 0;
			int x = 0;
			while (i < barHeights.length) {
				// Strips of width 0 are skipped; the 2 extra pixels close the seam between
				// neighbours.
				int h = barHeights[i];
				if (h > 0)
					screen.fillRect(x, 0, h + 2, 320);
				i++;
				x += 34;
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Returns true while a transition is still running. When its 1000 ms runs out, a slide-out
	 * enters pendingScreen and slides the new items in, and a bar-in enters pendingScreen and
	 * opens the bars; the other two states simply go idle.
	 */
	public static final boolean updateTransition(int delta) {
		if (transitionState == 0)
			return false;

		transitionTimer += delta;

		switch (transitionState) {
		case 1: { // Fade in menu items
			if (transitionTimer > 100) {
				transitionTimer = 0;
				// Capped at the last item, so the loop below never goes past transitionCount - 1.
				transitionIndex = Math.min(transitionCount - 1, transitionIndex + 1);
			}
			for (int i = 0; i <= transitionIndex; i++) {
				// Offsets start at -240 and halve toward 0, so items slide in from the left;
				// slideOffset returns this x offset.
				slideOffsets[i] = slideOffsets[i] / 2;
			}
		}
			break;

		case 2: { // Fade out menu items
			if (transitionTimer > 100) {
				transitionTimer = 0;
				transitionIndex = Math.max(0, transitionIndex - 1);
			}
			for (int i = transitionCount - 1; i >= transitionIndex; i--) {
				// Each started item moves half of its remaining distance to 240 per frame: 0, 120,
				// 180, 210, and so on.
				slideOffsets[i] = slideOffsets[i] + (240 - slideOffsets[i]) / 2;
			}
		}
			break;

		case 3: { // Bars expand
			// One more strip starts on every call, not on the 100 ms timer.
			transitionIndex = Math.min(barHeights.length, transitionIndex + 1);
			for (int i = 0; i < transitionIndex; i++) {
				// Integer halving stalls just short of 34: 0, 17, 25, 29, 31, 32, 33. The 2 extra
				// pixels drawBars adds still cover the 34-pixel column.
				barHeights[i] += (34 - barHeights[i]) / 2;
			}
		}
			break;

		case 4: { // Bars shrink
			transitionIndex = Math.min(barHeights.length, transitionIndex + 1);
			for (int i = 0; i < transitionIndex; i++) {
				// Shrinks 34, 17, 8, 4, 2, 1, 0.
				barHeights[i] = barHeights[i] / 2;
			}
		}
			break;
		}

		// Counts down from 1000 by the frame time; the end actions below run on the first frame it
		// goes negative.
		transitionTime -= delta;
		if (transitionTime < 0) {
			transitionTime = 0;
			// Returns false right after the new screen starts its own fade-in, so the caller sees
			// the old transition as finished.
			if (transitionState == 2) {
				transitionState = 0;
				enterScreen(pendingScreen);
				startFadeIn();
				return false;
			}
			if (transitionState == 3) {
				transitionState = 0;
				enterScreen(pendingScreen);
				startBarFadeOut();
				return false;
			}
			transitionState = 0;
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 when idle, so callers can add it to x positions without checking the state.
	 */
	public static final int slideOffset(int index) {
		return transitionState == 0 ? 0 : slideOffsets[index];
	}

	public static final boolean isTransitioning() {
		return transitionState != 0;
	}

	public static final void resetHud() {
		return;
	}

	/**
	 * Forgets the car sprites whose pool slot was freed, so the next race loads them again.
	 */
	public static final void releaseCaches() {
		for (int i = 0; i < RaceScene.carSprites.length; i++) {
			if (RaceScene.carSprites[i] != null && RaceScene.carSprites[i].isEmpty())
				RaceScene.carSprites[i] = null;
		}
	}

	/**
	 * Each group loads only while its sentinel sprite is null, so later calls from enterScreen do
	 * nothing after the first load. drawTitle treats a non-null pilotsImage as the sign that menus
	 * are ready.
	 */
	public static final void loadMenuAssets() {
		Sprite.trimPool(RaceScene.gameMode == 0 ? 0 : 2);
		resetHud();
		if (menuSprite == null) {
			Sprite.setStamp(0);
			Renderer.openResource("/menu");
			tileImage = Sprite.load(0, 0);
			iconSheetA = Sprite.load(1, 2, 1, 0);
			iconSheetB = Sprite.load(2, 2, 1, 0);
			arrowSprite = Sprite.load(3, 2, 1, 0);
			menuSprite = Sprite.load(4, 1, 2, 0);
			cursorSprite = Sprite.load(5, 0);
			Renderer.closeResource();
		}
		if (pilotsImage != null)
			return;
		Sprite.setStamp(0);
		backdropA = Sprite.load("/back1.png");
		backdropB = Sprite.load("/back2.png");
		pilotsImage = Sprite.load("/pilots.png");
		// The pilots sheet is split into a grid 10 cells wide and 4 cells tall.
		pilotWidth = pilotsImage.getWidth() / 10;
		pilotHeight = pilotsImage.getHeight() / 4;
		Sprite.clearStamp();
		return;
	}

	public static final void setDefaultKeys() {
		// buildInputFlags tests these masks: stats[12] gives flag 1, stats[13] flag 2, stats[11]
		// flag 4, stats[15] flag 8 and stats[14] flag 0x10.
		GameData.stats[11] = 20;
		GameData.stats[15] = 8;
		GameData.stats[12] = 1;
		GameData.stats[13] = 2;
		GameData.stats[14] = 262144;
	}

	public static final void loadSettings() {
		// A missing record marks the first run; firstRun is later passed to GameData.loadMenus.
		if (!loadScores("fastest1_120", GameData.stats)) {
			firstRun = true;
			setDefaultKeys();
		}
	}

	public static final void saveSettings() {
		saveScores("fastest1_120", GameData.stats);
	}

	/**
	 * Tables and settings must be loaded before screen 80; since screenId is still -1, goToScreen
	 * enters it at once.
	 */
	public static final void initGame() {
		loadTrigTables();
		loadSettings();
		goToScreen(80);
	}

	public static final void clearScreen() {
		screen.setColor(0);
		screen.setClip(0, 0, 240, 320);
		screen.fillRect(0, 0, 240, 320);
	}

	/**
	 * Setting stats[9] to 0x64 is the value canSelectMode checks to open kind-4 modes and close
	 * kind-2 ones.
	 */
	public static final void prepareFinalResult() {
		loadMenuAssets();
		menuItems = null;
		playerRank = rankDrivers();
		teamRank = rankTeams();
		GameData.stats[9] = 0x64;
	}

	public static final void drawFinalResult() {
		clearScreen();
		if (backdropA != null)
			backdropA.draw(screen);
		int baseX = slideOffset(0);
		headingFont.drawString(screen, GameData.texts[18], baseX + 0x78, 0x20, 1);
		drawPilot(RaceScene.playerRacer.index, baseX + 0x60, 0x40, false);
		// The suffix text depends on (rank + 1) % 10. For example, rank 0 gives 1 and texts[19],
		// and rank 10 (11th place) also gives 1. A rank of -1 gives 0 and the default texts[22].
		switch ((playerRank + 1) % 10) {
		case 1:
			headingFont.begin(GameData.texts[19]);
			break;
		case 2:
			headingFont.begin(GameData.texts[20]);
			break;
		case 3:
			headingFont.begin(GameData.texts[21]);
			break;
		default:
			headingFont.begin(GameData.texts[22]);
			break;
		}
		int x = baseX + 0x48;
		numberFont.begin("").append(playerRank + 1);
		numberFont.drawText(screen, x, 0xb0, 0x20);
		// Places the suffix 3 pixels after the rendered number.
		x += 3 + numberFont.measureWidth();
		headingFont.drawText(screen, x, 0xb0, 0x20);
		headingFont.begin(
				GameData.texts[23]).append(
				" ").append(RaceScene.teamNames[RaceScene.playerRacer.index / 2]);
		headingFont.drawText(screen, 0x78, 0xe6, 3);
		headingFont.begin("").append(teamRank + 1);
		switch ((teamRank + 1) % 10) {
		case 1:
			headingFont.append(GameData.texts[19]);
			break;
		case 2:
			headingFont.append(GameData.texts[20]);
			break;
		case 3:
			headingFont.append(GameData.texts[21]);
			break;
		default:
			headingFont.append(GameData.texts[22]);
			break;
		}
		headingFont.drawText(screen, 0x78, 0x100, 3);
		drawTiledBackground();
		// Any held key leaves to screen 0.
		if (heldKeys != 0) {
			goToScreen(0);
			keyEvent = 0;
			heldKeys = 0;
		}
	}

	public static final void prepareResults() {
		loadMenuAssets();
		menuItems = null;
		scrollOffset = 320;
		// Points are added only for a finished mode-1 race with raceState 0. They follow each
		// racer's position in RaceScene.racers, so racers[0] gets 10.
		if (gameMode == 1 && RaceScene.raceState == 0) {
			for (int i = 0; i < RaceScene.racerCount; i++) {
				Racer racer = RaceScene.racers[i];
				GameData.stats[20 + racer.index] += pointValues[Math.min(i, pointValues.length - 1)];
			}
			// stats[9] counts races run, and stats[0x37] adds up the player's time.
			GameData.stats[9]++;
			GameData.stats[0x37] += RaceScene.playerRacer.time;
		}
		// For a sheet 192 pixels tall, rows are 48 high and 64 apart, and 320 / 64 + 2 = 7 rows
		// are drawn.
		rowHeight = pilotsImage.getHeight() / 4;
		rowStep = pilotsImage.getHeight() / 3;
		visibleRows = 320 / rowStep + 2;
		for (int i = 0; i < RaceScene.racerCount; i++) {
			Racer racer = RaceScene.racers[i];
			// Crashed racers show a time of 0. Unfinished ones get a made-up time after the
			// player's; for example, racer 3 gets the player time plus 1500 to 1999.
			if (racer.crashed)
				racer.time = 0;
			else if (racer.time == 0) {
				racer.time = RaceScene.playerRacer.time + 500 * i + nextRandomBelow(500);
			}
		}
	}

	/**
	 * With flag set, the cell is shifted left by one pilot width so that it ends at x.
	 */
	public static final void drawPilot(int index, int x, int y, boolean flag) {
		pilotsImage.drawCell(screen, index, 5, 4, x - (flag ? pilotWidth : 0), y);
	}

	public static final void drawResults() {
		// The first visible row is found from the scroll. For example, with scrollOffset -150 and
		// rowStep 64, first is 2 and its top is -150 + 128 = -22.
		int first = Math.max(0, -scrollOffset / rowStep);
		int top = scrollOffset + first * rowStep;
		int count = Math.min(RaceScene.racerCount - first, visibleRows);
		Racer racer;
		int nameX = 0x2b;
		clearScreen();
		if (backdropA != null)
			backdropA.draw(screen);
		for (int i = first; i < first + count; i++) {
			racer = null;
			// Finds the racer whose rank equals the row index, so rows follow rank order rather
			// than array order.
			for (int j = 0; j < RaceScene.racerCount; j++) {
				racer = RaceScene.racers[j];
				if (racer.rank == i)
					break;
			}
			if (racer != null) {
				if (racer == RaceScene.playerRacer) {
					screen.setColor(64, 64, 255);
					screen.fillRect(0, top, 240, rowHeight);
				}
				drawPilot(racer.index, nameX, top, false);
				numberFont.begin("").append(i + 1);
				numberFont.drawText(screen, 4, top, 0);
				String name = RaceScene.driverNames[racer.index / 2][racer.index & 1];
				String team = RaceScene.teamNames[racer.index / 2];
				headingFont.begin(name).append("|BEST:");
				RaceScene.formatTime(headingFont, null, racer.time);
				if (gameMode == 1) {
					byte points = pointValues[Math.min(i, pointValues.length - 1)];
					headingFont.append("|").append(points).append(' ').append(GameData.texts[0x0a]);
				}
				headingFont.append("|").append(team);
				headingFont.drawText(screen, nameX + 0x3c, top, 0);
			}
			top += rowStep;
		}
		drawTiledBackground();
		// Up scrolls back toward 320 at half the frame time, fire scrolls forward at the same
		// speed, and with no key the list drifts at frameDelta / 32.
		if ((heldKeys & 4) != 0)
			scrollOffset = Math.min(320, scrollOffset + (frameDelta >> 1));
		else
			scrollOffset -= (heldKeys & 0x10) != 0 ? (frameDelta >> 1) : (frameDelta >> 5);
		if (isTransitioning())
			return;
		// The scene ends once every row has scrolled off the top (count 0) or on one of the bits
		// in 0x600000. Screen 59 then picks the next screen through pickNextScreen.
		if (count == 0 || (heldKeys & 0x600000) != 0) {
			keyEvent = 0;
			heldKeys = 0;
			goToScreen(59);
		}
	}

	/**
	 * The logo stays for 1500 ms, counted down in updateLogo, which then disposes it and goes to
	 * screen 0x51.
	 */
	public static final void loadLogo() {
		logoImage = Sprite.load("/logo.png");
		splashTimer = 1500;
		nextStage = 0;
	}

	public static final void updateLogo() {
		clearScreen();
		if (logoImage == null)
			return;
		logoImage.draw(screen);
		splashTimer -= frameDelta;
		if (splashTimer < 0) {
			logoImage.dispose();
			logoImage = null;
			goToScreen(0x51);
		}
	}

	public static final void loadTitle() {
		int start = (int) System.currentTimeMillis();
		titleImage = Sprite.load("/title.png");
		// The title load time is subtracted from 2000 ms, with a minimum of 1. For example, a 700
		// ms load leaves 1300 ms.
		splashTimer = Math.max(1, 2000 - (int) System.currentTimeMillis() + start);
		menuItems = null;
		startFadeIn();
	}

	/**
	 * Once the timer ends, nextStage 1 makes handleStage run initMenus, which loads pilotsImage.
	 * The first idle frame after that moves on to screen 0.
	 */
	public static final void drawTitle() {
		if (pilotsImage != null && transitionState == 0) {
			goToScreen(0);
			return;
		}
		if (titleImage == null)
			return;
		int height = titleImage.getHeight();
		int stripH = height / 6;
		int y = 0;
		if (transitionState != 0) {
			int i = 0;
			y = (320 - height) / 2;
			// The image is drawn as six horizontal strips, each with its own slide offset, which
			// matches the six slots startFadeIn uses when menuItems is null.
			while (i < 6) {
				int x = slideOffset(i);
				titleImage.drawClippedRegion(screen, x, y, 0, stripH * i, 240, stripH);
				i++;
				y += stripH;
			}
		} else {
			screen.setClip(0, 0, 240, 320);
			titleImage.draw(screen);
		}
		if (splashTimer > 0) {
			splashTimer -= frameDelta;
			if (splashTimer <= 0) {
				splashTimer = 0;
				nextStage = 1;
			}
		}
	}

	public static final void updateSound() {
		int sound = GameData.stats[0];
		SoundPlayer.setSoundOn(sound != 0);
		// stats[0] 0 mutes sound, 1 keeps track 0 looping, and 2 stops playback only when
		// SoundPlayer.state() returns 0.
		if (sound == 1) {
			if (!SoundPlayer.isPlaying())
				SoundPlayer.play(0, true);
		} else if (sound == 2) {
			if (SoundPlayer.state() == 0)
				SoundPlayer.stop();
		}
	}

	/**
	 * Needs titleImage from loadTitle, since it is disposed here without a null check. Fonts,
	 * strings, menu pages and the menu assets are all ready once this returns.
	 */
	public static final void initMenus() {
		Sprite.setStamp(0);
		Sprite.beginProgress(0x23);
		Sprite.endFrames();
		titleImage.dispose();
		titleImage = null;
		SoundPlayer.setMode(1, 5);
		headingFont = new TextFormatter(headingWidths, "ABC\u00c7DEFGHI\u0130JKLMNO\u00d6PQRS\u015eTU\u00dcVWXYZ0123456789/.", -1);
		// Space takes the same advance as '.'.
		headingFont.spaceWidth = headingFont.getCharAdvance('.');
		menuFont = new TextFormatter(menuFontWidths, "ABC\u00c7DEFG\u011eHI\u0130JKLMNO\u00d6PQRS\u015eTU\u00dcVWXYZ0123456789.,:;!?()<>/*-&\\_'\"",
				0);
		Sprite menuSheet = Sprite.load("/menu1.png");
		menuFont.setSheet(menuSheet);
		Sprite hudSheet = Sprite.load("/hud1.png");
		digitFont = new TextFormatter(digitWidths, "0123456789:", -2);
		Sprite menuSheet2 = Sprite.load("/menu2.png");
		headingFont.setSheet(menuSheet2);
		digitFont.setSheet(hudSheet);
		numberFont = new TextFormatter(numberWidths, "0123456789", -1);
		Sprite hudSheet2 = Sprite.load("/hud2.png");
		numberFont.setSheet(hudSheet2);
		GameData.loadStringTable("/text");
		menuPages = GameData.loadMenus("/menus", firstRun);
		loadMenuAssets();
		Sprite.endProgress();
		updateSound();
		return;
	}

	public static final void onEnterMenu() {
		return;
	}

	/**
	 * Sums both drivers' points. For example, slot 3 gives stats[26] + stats[27].
	 */
	public static final int teamPoints(int slot) {
		int key = slot * 2;
		return GameData.stats[20 + key] + GameData.stats[20 + key + 1];
	}

	/**
	 * Builds driver keys from slotOrder and sorts them by points in stats[0x14 + key], highest
	 * first, with an exchange sort. It returns the index of the player's key stats[0x33], or -1
	 * when that key is absent.
	 */
	public static final int rankDrivers() {
		for (int i = 0; i < itemCount; i++) {
			int key = slotOrder[i / 2] * 2;
			sortedKeys[i] = key + (i & 1);
		}
		for (int i = 0; i < itemCount - 1; i++) {
			for (int j = i + 1; j < itemCount; j++) {
				int a = sortedKeys[i];
				int b = sortedKeys[j];
				// Swaps only when the later driver strictly has more points.
				if (GameData.stats[0x14 + a] < GameData.stats[0x14 + b]) {
					sortedKeys[i] = b;
					sortedKeys[j] = a;
				}
			}
		}

		// Scans positions from itemCount - 1 down to 0.
		int i = itemCount;
		while (true) {
			int j = i;
			i = j - 1;
			if (j <= 0)
				return -1;
			if (sortedKeys[i] == GameData.stats[0x33])
				return i;
		}
	}

	/**
	 * Copies the whole slotOrder but sorts only the first itemCount / 2 teams by teamPoints,
	 * highest first. It returns where slotOrder[0] ended up, or -1.
	 */
	public static final int rankTeams() {
		for (int i = 0; i < slotOrder.length; i++) {
			sortedOrder[i] = slotOrder[i];
		}
		for (int i = 0; i < itemCount / 2 - 1; i++) {
			for (int j = i + 1; j < itemCount / 2; j++) {
				int a = sortedOrder[i];
				int b = sortedOrder[j];
				if (teamPoints(a) < teamPoints(b)) {
					sortedOrder[i] = b;
					sortedOrder[j] = a;
				}
			}
		}

		int i = itemCount / 2;
		while (true) {
			int j = i;
			i = j - 1;
			if (j <= 0) 
				return -1;
			if (sortedOrder[i] == slotOrder[0]) 
				return i;
		}
	}

	/**
	 * Repeats the tile across the 240-pixel width along the top and bottom edges.
	 */
	public static final void drawTiledBackground() {
		int y = 320 - tileImage.getHeight();
		for (int x = 0; x < 240; x += tileImage.getWidth()) {
			tileImage.draw(screen, x, 0);
			tileImage.draw(screen, x, y);
		}
	}

	public static void drawCenteredImage(Sprite sprite) {
		if (sprite == null || sprite.isEmpty()) {
			screen.setColor(0);
			screen.fillRect(0, 0, 240, 320);
			return;
		}
		// Margins are split between both sides, and the extra pixel covers an odd remainder. For
		// example, a 300-pixel sprite gives top 10, and 11 rows are filled at each edge.
		int top = (320 - sprite.getHeight()) >> 1;
		if (top > 0) {
			top++;
			screen.setColor(0);
			screen.fillRect(0, 0, 240, top);
			screen.fillRect(0, 320 - top, 240, top);
		}
		int left = (240 - sprite.getWidth()) >> 1;
		if (left > 0) {
			left++;
			screen.setColor(0);
			screen.fillRect(0, 0, left, 320);
			screen.fillRect(240 - left, 0, left, 320);
		}
		sprite.draw(screen);
	}

	public static void drawMenuBackground() {
		screen.setClip(0, 0, 240, 320);
		drawCenteredImage(backdropA);
		drawTiledBackground();
	}

	public static final void drawBackdrop() {
		drawCenteredImage(backdropB);
	}

	public static final void drawMenuItems() {
		if (menuItems == null)
			return;
		if (transitionState == 0)
			GameData.offsetX = 0;
		if (menuItems == null)
			return;
		for (int i = 0; i < menuItems.length; i++) {
			// GameData.offsetX is a shared field, so it must be set before each item draws; it is
			// 0 when idle.
			if (transitionState != 0)
				GameData.offsetX = slideOffset(i);
			menuItems[i].drawItem(screen, i == selectedIndex ? 1 : 0);
		}
		if (draggedItem != null)
			draggedItem.drawQuestion(screen);
	}

	public static final void drawProgressBar(Graphics graphics) {
		Sprite bar = menuSprite;
		if (bar == null || bar.isEmpty() || graphics == null)
			return;
		int w = bar.frameWidth(0);
		int h = bar.frameHeight(0);
		int x = (240 - w) / 2;
		int y = 320 - bar.frameHeight(0) - 3;
		// The fill is scaled to the frame width. For example, 40 percent of a 200-pixel bar is 80
		// pixels.
		int filled = Sprite.getProgressPercent() * w / 100;
		// Frame 0 is clipped to the filled part and frame 1 to the rest, then the clip is reset to
		// the full screen.
		graphics.setClip(x, y, filled, h);
		bar.drawFrame(graphics, 0, x, y);
		graphics.setClip(x + filled, y, w - filled, h);
		bar.drawFrame(graphics, 1, x, y);
		graphics.setClip(0, 0, 240, 320);
		headingFont.drawString(graphics, GameData.texts[0x18], 0x78, y - 2, 0x21);
	}

	/**
	 * Runs the pending deferred load once, then clears nextStage so it is not repeated.
	 */
	public static final void handleStage() {
		if (nextStage == 0) {
			return;
		}
		switch (nextStage) {
		case 0: {
			return;
		}
		case 5: {
			RaceScene.trackIndex = GameData.stats[6];
			RaceScene.loadTrack(RaceScene.trackIndex);
			RaceScene.buildMinimap();
			break;
		}
		case 1: {
			initMenus();
			break;
		}
		case 2: {
			RaceScene.startRace();
			break;
		}
		}
		nextStage = 0;
	}

	public static final void updateRace() {
		if (screenId != 0x46) {
			return;
		}
		RaceScene.updateGame();
	}

	/**
	 * While Sprite.recording is set, only the progress bar is drawn. After that the order is:
	 * transition, screen drawing, menu items, input, then bars on top.
	 */
	public static final void updateScreen() {
		if (Sprite.recording) {
			drawProgressBar(screen);
			return;
		}

		updateTransition(frameDelta);

		switch (screenId) {
		case 0:
			drawMenuBackground();
			// Cheat shortcut: sets up a 20-driver, 3-lap wet race on the track in stats[6] and
			// enters screen 73, which builds the field.
			if (RaceScene.cheatsEnabled
					&& (heldKeys & 0x80000) != 0) {
				keyEvent = 0;
				heldKeys = 0;
				gameMode = 0;
				RaceScene.racerCount = 20;
				RaceScene.totalLaps = 3;
				RaceScene.isRaining = true;
				itemCount = 20;
				shuffleSlots(0);
				savedCursor = GameData.stats[5];
				RaceScene.trackIndex = GameData.stats[6];
				RaceScene.loadTrack(RaceScene.trackIndex);
				RaceScene.buildMinimap();
				goToScreen(73);
			}
			break;

		case 22:
			drawMenuBackground();
			break;

		case 2:
			drawMenuBackground();
			break;

		case 1:
			drawMenuBackground();
			break;

		case 15:
			drawBackdrop();
			drawTeamPreview(5);
			break;

		case 8:
			// Screen 8 uses every driver and keeps the cursor from stats[5] for screen 74.
			itemCount = RaceScene.driverStats.length * 2;
			savedCursor = GameData.stats[5];
			drawBackdrop();
			drawMinimap(0x30);
			break;

		case 14:
			drawBackdrop();
			drawSelectedPilot();
			break;

		case 10:
			drawMenuBackground();
			break;

		case 3:
			SoundPlayer.setSoundOn(GameData.stats[0] != 0);
			drawBackdrop();
			updateSound();
			break;

		case 70:
			RaceScene.paintGame(screen);
			break;

		case 64:
			drawBackdrop();
			updateHelp();
			break;

		case 6: {
			drawMenuBackground();
			int baseX = transitionState == 0 ? 0 : slideOffset(0);
			int slot = GameData.stats[0x33];
			selectedPreview = RaceScene.carSprites[slot / 2];
			if (selectedPreview != null) {
				drawPilot(slot, baseX + 0x3c, 0x20, true);
				selectedPreview.drawCenteredFrame(screen, 0, baseX + 0xb4, 0x40);
			} else
				drawPilot(slot, baseX + 0x78, 0x20, true);
			break;
		}

		case 4:
			drawBackdrop();
			drawTeamPreview(0x28);
			// Runs on every frame of screen 4: it reshuffles the other teams after the chosen one
			// and writes the order back to stats[0x28..], where enterScreen(6) reads it.
			itemCount = RaceScene.teamNames.length * 2;
			shuffleSlots(GameData.stats[0x28]);
			for (int i = 0; i < itemCount / 2; i++)
				GameData.stats[0x28 + i] = slotOrder[i];
			break;

		case 11:
			itemCount = RaceScene.teamNames.length * 2;
			savedCursor = GameData.stats[0x28];
			drawBackdrop();
			drawNextTrack();
			break;

		case 7:
			drawBackdrop();
			drawLeaderboard();
			break;

		case 12:
		case 13:
			drawBackdrop();
			drawLeaderboardPage(screenId - 12);
			break;

		case 51:
			// Saves the settings, then clears Renderer.running.
			saveSettings();
			Renderer.running = false;
			break;

		case 81:
			drawTitle();
			break;

		case 52:
			drawBackdrop();
			// After five keys, screenId is set back first so that enterScreen records it as
			// previousScreen while entering screen 3.
			if (keysDefined == 5) {
				saveSettings();
				screenId = previousScreen;
				enterScreen(3);
				break;
			}
			drawKeyPrompt();
			break;

		case 9:
			drawBackdrop();
			break;

		case 78:
			drawFinalResult();
			break;

		case 80:
			updateLogo();
			break;

		case 77:
			drawResults();
			break;

		case 5:
			drawBackdrop();
			break;
		}

		// The results, race and key screens draw no menu items.
		switch (screenId) {
		case 77:
		case 70:
		case 0x34:
		case 0x33:
			break;

		default:
			drawMenuItems();
			break;
		}

		handleInput();
		drawBars();
	}

	public static final void drawKeyPrompt() {
		String label = "";
		if (keysDefined == 0)
			label = GameData.texts[0x0b];
		else if (keysDefined == 1)
			label = GameData.texts[0x0c];
		else if (keysDefined == 2)
			label = GameData.texts[0x0d];
		else if (keysDefined == 3)
			label = GameData.texts[0x0e];
		else if (keysDefined == 4)
			label = GameData.texts[0x0f];
		headingFont.drawString(screen, GameData.texts[0x10], 0x78, 0x80, 1);
		headingFont.drawString(screen, label, 0x78, 0xc0, 1);
	}

	public static final void updateHelp() {
		int baseX = slideOffset(0);
		// Each up or down press scrolls by half a line.
		int half = headingFont.lineHeight >> 1;
		headingFont.drawString(screen, GameData.texts[17], baseX + 120, 2, 1);
		headingFont.boxX = 36 + baseX;
		headingFont.drawLayout(screen, menuScroll);

		// y 0x140 is the screen height, so the label sits on the bottom edge.
		if (cheatCount >= 5) {
			RaceScene.cheatsEnabled = true;
			headingFont.drawString(screen, "CHEAT", 0x78, 0x140, 0x21);
		}

		if (isTransitioning())
			return;
		// Frame 1 of each arrow shows that more text lies in that direction.
		int arrowX = 240 - arrowSprite.frameWidth(0) - 2;
		arrowSprite.drawFrame(screen, menuScroll > 0 ? 1 : 0, arrowX, 64);
		arrowSprite.drawFrame(screen, menuScroll < headingFont.scrollMax ? 1 : 0, arrowX, 256);

		if ((heldKeys & 4) != 0)
			menuScroll = Math.max(0, menuScroll - half);
		if ((heldKeys & 8) != 0)
			menuScroll = Math.min(headingFont.scrollMax, menuScroll + half);
		if ((heldKeys & 0x10) != 0 || (heldKeys & 0x600000) != 0)
			goToScreen(0);
		
		// Each press of bit 0x100000 counts toward the five needed for cheats.
		if ((heldKeys & 0x100000) != 0) {
			keyEvent = 0;
			heldKeys = 0;
			cheatCount++;
		}
	}

	public static final boolean drawMinimap(int y) {
		// When the chosen track is not the loaded one, this asks for stage 5 and skips drawing
		// until handleStage loads it. The nextStage check keeps another pending stage from being
		// overwritten.
		if (nextStage == 0 && GameData.stats[6] != RaceScene.trackIndex) {
			nextStage = 5;
			return false;
		}
		// Centres the minimap on x 0x78, which is half of 240.
		int x = 0x78 - RaceScene.minimapWidth / 2 + slideOffset(0);
		screen.setClip(x, y, RaceScene.minimapWidth, RaceScene.minimapHeight);
		RaceScene.minimap.draw(screen, x, y);
		screen.setClip(0, 0, 0xf0, 0x140);
		return true;
	}

	// Draws the track preview with its caption
	public static final void drawNextTrack() {
		if (!drawMinimap(0x10))
			return;
		// stats[9] counts races from 1, so race 1 uses headers[0].
		headingFont.begin(GameData.headers[GameData.stats[9] - 1]);
		int x = slideOffset(0) + 0x78;
		headingFont.drawText(screen, x, 0x51, 1);
	}

	public static final void drawArrows(int count, int x, int y) {
		int step = arrowSprite.frameWidth(0);
		// Five empty frames are drawn first, and count filled frames go over them.
		for (int i = 0; i < 5; i++) {
			arrowSprite.drawFrame(screen, 0, x + i * step, y);
		}
		for (int i = 0; i < count; i++)
			arrowSprite.drawFrame(screen, 1, x + i * step, y);
	}

	/**
	 * slotOrder[0] is the given team and slotKeys[0..1] are the player's pair; the other teams are
	 * drawn without repeats.
	 */
	public static final void shuffleSlots(int first) {
		slotOrder[0] = first;
		slotKeys[0] = GameData.stats[0x33];
		slotKeys[1] = GameData.stats[0x34];
		// Teams are tracked in an int bit mask, so driverStats.length must stay within 32. If
		// itemCount / 2 exceeds it, the loop below never finds a free team.
		int used = 1 << first;
		for (int i = 1; i < itemCount / 2; i++) {
			int pick;
			do
				pick = nextRandomBelow(RaceScene.driverStats.length);
			while ((used & 1 << pick) != 0);
			slotOrder[i] = pick;
			// Gives both seats of the picked team, so team 4 adds keys 8 and 9.
			slotKeys[2 * i + 0] = pick * 2 + 0;
			slotKeys[2 * i + 1] = pick * 2 + 1;
			used |= 1 << pick;
		}
	}

	public static final void drawTeamPreview(int index) {
		// stats[index] holds the team shown; bs[1..5] fill the five stat rows.
		int slot = GameData.stats[index];
		int baseX = slideOffset(0);
		menuFont.drawString(screen, GameData.texts[0], baseX + 120, 4, 1);
		screen.setColor(0xffffff);
		
		menuFont.drawString(screen, GameData.texts[2], baseX + 24, 0xa0, 0);
		menuFont.drawString(screen, GameData.texts[3], baseX + 24, 0xb0, 0);
		menuFont.drawString(screen, GameData.texts[4], baseX + 24, 0xc0, 0);
		menuFont.drawString(screen, GameData.texts[5], baseX + 24, 0xd0, 0);
		menuFont.drawString(screen, GameData.texts[6], baseX + 24, 0xe0, 0);
		
		byte[] bs = RaceScene.driverStats[slot];
		drawPilot(slot * 2 + 0, baseX + 0x30, 0x40, false);
		drawPilot(slot * 2 + 1, baseX + 0x90, 0x40, false);
		int x = baseX + 0x90;
		drawArrows(bs[1], x, 0xa0);
		drawArrows(bs[2], x, 0xb0);
		drawArrows(bs[3], x, 0xc0);
		drawArrows(bs[4], x, 0xd0);
		drawArrows(bs[5], x, 0xe0);
	}

	public static final void drawSelectedPilot() {
		int baseX = slideOffset(0);
		int first = GameData.stats[0x28];
		int second = GameData.stats[54];
		int key = GameData.stats[0x28] * 2;
		int key2 = key + 1;
		// Seat 1 swaps the pair. For example, team 3 gives key 7 for the player and 6 for the
		// teammate.
		if (second == 1) {
			key++;
			key2--;
		}
		// Written on every frame so the player and teammate keys follow the seat choice.
		GameData.stats[0x33] = key;
		GameData.stats[0x34] = key2;
		menuFont.drawString(screen, GameData.texts[1], baseX + 120, 0x20, 1);
		menuFont.drawString(screen, RaceScene.driverNames[first][second], baseX + 120, 0x80 + pilotHeight + 2, 1);
		pilotsImage.drawCell(screen, key, 5, 4, baseX + 96, 0x80);
	}

	public static final void drawLeaderboard() {
		int baseX = slideOffset(0);
		menuFont.drawString(screen, GameData.texts[0x07], baseX + 0x0e, 0x10, 0);
		menuFont.drawString(screen, GameData.texts[0x09], baseX + 0x36, 0x10, 0);
		menuFont.drawString(screen, GameData.texts[0x0a], baseX + 0xd8, 0x10, 8);
		int i = 0;
		int y = 0x30;
		// Uses the sortedOrder left by rankTeams in enterScreen(7) and highlights the team in
		// stats[0x28].
		while (i < itemCount / 2) {
			int slot = sortedOrder[i];
			if (slot == GameData.stats[0x28]) {
				screen.setColor(64, 64, 255);
				screen.fillRect(baseX, y, 240, 16);
			}
			menuFont.begin("").append(i + 1);
			menuFont.drawText(screen, baseX + 0x0e, y, 0);
			int score = teamPoints(slot);
			menuFont.drawString(screen, RaceScene.teamNames[slot], baseX + 0x36, y, 0);
			menuFont.begin("").append(score);
			menuFont.drawText(screen, baseX + 0xd8, y, 8);
			i++;
			y += 16;
		}
	}

	public static final void drawLeaderboardPage(int page) {
		int baseX = slideOffset(0);
		menuFont.drawString(screen, GameData.texts[0x07], baseX + 0x0e, 0x10, 0);
		menuFont.drawString(screen, GameData.texts[0x08], baseX + 0x36, 0x10, 0);
		menuFont.drawString(screen, GameData.texts[0x0a], baseX + 0xd8, 0x10, 8);
		// Ten drivers per page, so page 1 shows positions 11 to 20 from sortedKeys, filled by
		// rankDrivers in enterScreen.
		int end = Math.min(10 * (page + 1), itemCount);
		int i = 10 * page;
		int y = 0x30;
		while (i < end) {
			int key = sortedKeys[i];
			if (key == GameData.stats[0x33]) {
				screen.setColor(64, 64, 255);
				screen.fillRect(baseX, y, 240, 16);
			}
			menuFont.begin("").append(i + 1);
			menuFont.drawText(screen, baseX + 0x0e, y, 0);
			int score = GameData.stats[20 + key];
			menuFont.drawString(screen, RaceScene.driverNames[key >> 1][key & 1], baseX + 0x36, y, 0);
			menuFont.begin("").append(score);
			menuFont.drawText(screen, baseX + 0xd8, y, 8);
			i++;
			y += 16;
		}
	}

	public static final byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Uses only record 1. Any exception, including a missing store, returns null.
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			return null;
		}
	}

	public static final boolean saveRecord(String name, byte[] data) {
		try {
			RecordStore store;
			try {
				// First tries to overwrite record 1; if the store cannot be opened or set, it
				// creates the store and adds the data, which MIDP gives record id 1 in a new
				// store.
				store = RecordStore.openRecordStore(name, false);
				store.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				store = RecordStore.openRecordStore(name, true);
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final boolean loadScores(String name, int[] scores) {
		byte[] bs = loadRecord(name);
		if (bs != null) {
			int i = 0;
			int k = 0;
			while (i < scores.length) {
				int value = 0;
				// Entries past the end of a short record read as 0.
				if (k + 3 <= bs.length) {
					// Three bytes, lowest first, as an unsigned 24-bit value. For example, bytes
					// 0x10, 0x27, 0x00 give 10000.
					value = (bs[k + 0] & 0xff) << 0 | (bs[k + 1] & 0xff) << 8 | (bs[k + 2] & 0xff) << 16;
				}
				scores[i] = value;
				i++;
				k += 3;
			}
			return true;
		} else
			return false;
	}

	public static final void saveScores(String name, int[] scores) {
		// Keeps only the low 24 bits, so -1 is read back as 16777215.
		byte[] bs = new byte[scores.length * 3];
		for (int i = 0; i < bs.length; i += 3) {
			int value = scores[i / 3];
			bs[i + 0] = (byte) (value & 0xff);
			bs[i + 1] = (byte) (value >> 8 & 0xff);
			bs[i + 2] = (byte) (value >> 16 & 0xff);
		}
		saveRecord(name, bs);
	}

	// Checks if mode is allowed for player
	public static final boolean canSelectMode(int mode) {
		// The low bit is ignored, so modes 2 and 3 follow the same rule.
		int kind = mode & ~1;
		if (kind == 2)
			return GameData.stats[9] != 0 && GameData.stats[9] != 0x64;
		if (kind == 4)
			return GameData.stats[9] == 0x64;
		else
			return true;
	}

	/**
	 * Returns the index of the lowest set bit; 0x18 gives 3. An input of 0 also gives 0.
	 */
	public static final int lowestSetBit(int bits) {
		int i = 0;
		int mask = 1;
		while (i < 32) {
			if ((bits & mask) != 0)
				return i;
			i++;
			mask <<= 1;
		}
		return 0;
	}

	// Gets name of the key
	public static final String keyName(int bits) {
		return keyNames[lowestSetBit(bits)];
	}

	public static final int pressedBit(int bits) {
		// Bits 0 to 4 take priority. Otherwise bits 9 to 18, the keys named "0" to "9", are
		// checked, and all other bits are ignored. Only one bit is returned, so 0x210 gives 0x10.
		int low = bits & 0x1f;
		if (low != 0)
			return 1 << lowestSetBit(low);
		int high = bits & 0x7fe00;
		if (high != 0)
			return 1 << lowestSetBit(high);
		return 0;
	}

	// Gives flags for keys
	public static final int buildInputFlags(int keys) {
		int flags = 0;
		if ((keys & GameData.stats[12]) != 0)
			flags |= 1;
		if ((keys & GameData.stats[13]) != 0)
			flags |= 2;
		if ((keys & GameData.stats[11]) != 0)
			flags |= 4;
		if ((keys & GameData.stats[15]) != 0)
			flags |= 8;
		if ((keys & GameData.stats[14]) != 0)
			flags |= 0x10;
		// When stats[1] is 0, flag 4 is always set.
		int result = flags | (GameData.stats[1] == 0 ? 4 : 0);
		// Every flag is 0 while RaceScene.countdownTimer is running.
		return RaceScene.countdownTimer == 0 ? result : 0;
	}

	// Gets next screen after race
	public static final int pickNextScreen() {
		int next;
		// Checks are made in order, so finishing the last race in mode 1 wins over every other
		// case.
		if (GameData.stats[9] > RaceScene.championshipRaces
				&& gameMode == 1)
			next = 78;
		else if (RaceScene.raceState == 1)
			next = 75;
		else if (gameMode == 0)
			next = 8;
		else if (gameMode == 1) {
			saveSettings();
			next = 6;
		} else if (gameMode == 2)
			next = 0x14;
		else
			next = 0;
		return next;
	}

	public static final void moveSelection(int delta) {
		keyEvent = 0;
		heldKeys = 0;
		// Adding the length keeps the value non-negative before the modulo. For example, index 0
		// with delta -1 in five items gives 4.
		selectedIndex = (selectedIndex + menuItems.length + delta) % menuItems.length;
	}

	public static final void handleInput() {
		if (transitionState != 0) {
			return;
		}
		switch (screenId) {
		// Key rebinding: each new key goes into stats[11+keysDefined], and a key already used in
		// this pass is ignored so no two actions share one key. Screen 52 saves and leaves once
		// five keys are set.
		case 0x34: {
			// Only one bit is taken per press, so holding two keys binds just one of them.
			int bit = pressedBit(heldKeys);
			if (bit != 0) {
				keyEvent = 0;
				heldKeys = 0;
				for (int i = 0; i < keysDefined; i++)
					if (GameData.stats[11 + i] == bit)
						return;

				GameData.stats[11 + keysDefined] = bit;
				keysDefined++;
			}
			break;
		}
		case 0x46: {
			// Mode 2 opens screen 0x16 and the other modes open screen 0xa, both through
			// enterScreen without any transition.
			if ((heldKeys & 0x600000) != 0) {
				keyEvent = 0;
				heldKeys = 0;
				if (gameMode == 2)
					enterScreen(0x16);
				else
					enterScreen(0xa);
			}
			// While inputLocked is set, inputFlags keeps its previous value.
			if (!inputLocked)
				inputFlags = buildInputFlags(heldKeys);
			break;
		}

		default: {
			if (menuItems == null)
				break;

			if (draggedItem == null) {
				GameData current = menuItems[selectedIndex];
				// Bit 0x400000 jumps to the last item; otherwise the selection jumps to the
				// second-last item if that item is locked. heldKeys then becomes fire, so the jump
				// also activates the item.
				if ((heldKeys & 0x600000) != 0) {
					if ((heldKeys & 0x400000) != 0)
						selectedIndex = menuItems.length - 1;
					else if (menuItems.length > 1 && menuItems[menuItems.length - 2].isLocked()) {
						selectedIndex = menuItems.length - 2;
					}
					heldKeys = 16;
				}

				GameData currentItem = menuItems[selectedIndex];
				// On an item whose isLocked() is true, left and right move the selection like up
				// and down.
				if ((heldKeys & 4) != 0 || ((heldKeys & 1) != 0 && currentItem.isLocked()))
					moveSelection(-1);
				else if ((heldKeys & 8) != 0 || ((heldKeys & 2) != 0 && currentItem.isLocked()))
					moveSelection(1);
				else if ((heldKeys & 0x10) != 0) {
					// Fire on a draggable item that canSelectMode accepts only picks it up; any
					// other item goes straight to its action screen.
					keyEvent = 0;
					heldKeys = 0;
					if (currentItem.isDraggable()) {
						if (canSelectMode(currentItem.flags)) {
							draggedItem = currentItem;
						} else {
							goToScreen(currentItem.action);
						}
					} else {
						goToScreen(currentItem.action);
					}
				} else if ((heldKeys & 1) != 0 && currentItem.canStep()) {
					// Left and right change the value of items that can step.
					keyEvent = 0;
					heldKeys = 0;
					currentItem.step(-1);
				} else if ((heldKeys & 2) != 0 && currentItem.canStep()) {
					keyEvent = 0;
					heldKeys = 0;
					currentItem.step(1);
				}

			} else {
				// While an item is held, bit 0x200000 or fire runs its releaseAction and bit
				// 0x400000 runs its dropAction. handleMenuAction then clears draggedItem.
				if ((heldKeys & 0x200000) != 0 || (heldKeys & 0x10) != 0) {
					handleMenuAction(draggedItem.releaseAction);
					keyEvent = 0;
					heldKeys = 0;
				} else if ((heldKeys & 0x400000) != 0) {
					handleMenuAction(draggedItem.dropAction);
					keyEvent = 0;
					heldKeys = 0;
				}
			}
			break;
		}
		}
	}

	/**
	 * Screens in the first list switch at once. Results, race and title screens close bars over
	 * the screen, and all others slide their items out. In every animated case the switch happens
	 * when updateTransition finishes.
	 */
	public static final void goToScreen(int target) {
		if (target < 0) {
			return;
		}

		pendingScreen = target;
		switch (screenId) {
		case -1:
		case 80:
		case 2:
		case 19:
		case 52:
		case 55:
		case 56:
		case 57:
		case 76:
			enterScreen(target);
			return;
		case 78:
		case 9:
		case 11:
		case 77:
		case 70:
		case 59:
		case 81:
			startBarFadeIn();
			return;
		}
		startFadeOut();
		return;
	}

	/**
	 * resetTransition runs first, so any fade in progress stops. Cases 50, 52 and 54 return early and
	 * skip the common previousScreen and menuItems update.
	 */
	public static final void enterScreen(int target) {
		if (target < 0) {
			return;
		}
		resetTransition();
		try {
			switch (target) {
			case 50:
			case 54:
				if (target == 50)
					saveSettings();
				screenId = previousScreen;
				menuItems = menuPages[screenId];
				selectedIndex = 0;
				return;
			case 6:
				// Screen 6 is redirected to 4 when no race has been run.
				if (GameData.stats[9] == 0)
					target = 4;
				break;
			case 52:
				screenId = target;
				keysDefined = 0;
				return;
			case 59:
				// Screen 59 is a redirect and never stays as screenId; pickNextScreen supplies the
				// real target.
				screenId = pickNextScreen();
				target = screenId;
				break;
			}
		} catch (Exception e) {
		}
		previousScreen = screenId;
		screenId = target;
		selectedIndex = 0;
		// Ids below 18 have menu pages; screens 3 and 10 reuse the assets already loaded.
		if (screenId < 18) {
			if (screenId != 3 && screenId != 10 && screenId != 22)
				loadMenuAssets();
			menuItems = menuPages[screenId];
		} else
			menuItems = null;
		updateSound();
		switch (screenId) {
		case 0:
			onEnterMenu();
			break;
		case 2:
			gameMode = 2;
			// A fixed seed makes the gameRandom sequence repeat in mode 2.
			seedRandom(-1426137394);
			break;
		case 4:
			RaceScene.gameMode = 0;
			// Clears every driver's points and restarts the race counter at 1.
			for (int i = 0; i < RaceScene.driverStats.length * 2; i++)
				GameData.stats[0x14 + i] = 0;
			GameData.stats[9] = 1;
			GameData.stats[0x37] = 0;
			break;
		case 6:
			gameMode = 1;
			itemCount = RaceScene.teamNames.length * 2;
			// Rebuilds the field from the order saved in stats[0x28..], then puts the player's
			// pair from stats[0x33] and stats[0x34] in the first two keys.
			for (int i = 0; i < itemCount / 2; i++) {
				slotOrder[i] = GameData.stats[0x28 + i];
				slotKeys[2 * i + 0] = slotOrder[i] * 2 + 0;
				slotKeys[2 * i + 1] = slotOrder[i] * 2 + 1;
			}
			slotKeys[0] = GameData.stats[0x33];
			slotKeys[1] = GameData.stats[0x34];
			break;
		case 7: {
			rankTeams();
			break;
		}
		case 9: {
			int cursor = GameData.stats[5];
			int half = itemCount / 2;
			// Here the first half of slotKeys holds seat-0 keys and the second half seat-1 keys,
			// with the team in stats[5] at 0 and half.
			slotKeys[0] = cursor * 2;
			slotKeys[half] = cursor * 2 + 1;
			int used = 1 << cursor;
			for (int i = 1; i < half; i++) {
				int pick;
				do
					pick = nextRandomBelow(RaceScene.driverStats.length);
				while ((used & 1 << pick) != 0);
				slotKeys[i] = pick * 2 + 0;
				slotKeys[i + half] = pick * 2 + 1;
				used |= 1 << pick;
			}
			break;
		}
		case 12:
		case 13: {
			rankDrivers();
			break;
		}
		case 11:
			GameData.stats[6] = GameData.stats[9] - 1;
			RaceScene.trackIndex = -1;
			break;
		case 8:
			RaceScene.gameMode = 0;
			GameData.stats[6] = 0;
			RaceScene.trackIndex = -1;
			gameMode = 0;
			break;
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
			RaceScene.clearRacers();
			if (screenId == 74) {
				RaceScene.setPlayerSlot(savedCursor * 2);
				RaceScene.totalLaps = 1;
				RaceScene.isRaining = (nextRandom16() & 1) != 0;
			} else {
				// At most 20 drivers, since used tracks them as bits of an int.
				itemCount = Math.min(20, itemCount);
				// The player's start slot is random on 72, kept from the previous start on 75, and
				// last on the other screens. For example, 20 drivers give slot 19.
				int first = screenId == 72 ? nextRandomBelow(itemCount)
						: screenId == 75 ? RaceScene.playerRacer.startSlot : itemCount - 1;
				// Bit 0 starts set, so slotKeys[0], the player's key, is never added a second
				// time.
				int used = 1;
				for (int i = 0; i < itemCount; i++) {
					if (i == first) {
						RaceScene.setPlayerSlot(slotKeys[0]);
					} else {
						int pick;
						// Retries random slots until it finds an unused one, so each key is added
						// once.
						for (pick = 0; (used & 1 << pick) != 0;) {
							pick = nextRandomBelow(itemCount);
						}
						used |= 1 << pick;
						RaceScene.addRacer(slotKeys[pick]);
					}
				}
				// Lap count comes from the lapCounts table indexed by stats[4], so stats[4] must
				// be 0..3. stats[7] of 0 makes rain random; 1 means rain, and 2 means no rain.
				RaceScene.totalLaps = screenId == 71 ? 1 : lapCounts[GameData.stats[4]];
				RaceScene.isRaining = (GameData.stats[7] == 0 ? nextRandom16() & 1 : 2 - GameData.stats[7]) != 0;
			}
			// raceState becomes 2 for screen 74, 1 for 71 and 0 for the rest.
			RaceScene.raceState = screenId == 74 ? 2 : screenId == 71 ? 1 : 0;
			if (RaceScene.gameMode == 0 && gameMode == 1 && screenId != 71 && screenId != 74)
				RaceScene.gameMode = 1;
			screenId = 0x46;
			// falls through to start the race
		case 70:
			nextStage = 2;
			break;
		case 76:
			screenId = 0x46;
			break;
		case 10:
			menuItems = menuPages[10];
			// The label of item 2 depends on raceState.
			menuItems[2].label = RaceScene.raceState == 2 ? GameData.texts[0x1f] : GameData.texts[0x1e];
			break;
		case 64:
			menuScroll = 0;
			cheatCount = 0;
			// Help text scrolls inside a 192x192 region at 36,64; updateHelp moves
			// through it by half a line height per key press.
			headingFont.setLayout(36, 64, 192, 192, 0);
			headingFont.layoutAll(GameData.hints);
			break;
		case 14: {
			GameData.stats[54] = 0;
			resetHud();
			break;
		}
		case 77:
			prepareResults();
			break;
		case 78:
			prepareFinalResult();
			break;
		case 15:
			RaceScene.gameMode = 0;
			break;
		case 80:
			loadLogo();
			break;
		case 81:
			loadTitle();
			break;
		}
	}

	public static final void handleMenuAction(int action) {
		switch (action) {
		case 6:
			goToScreen(0);
			break;
		case 2:
			goToScreen(6);
			break;
		case 11:
			saveSettings();
			goToScreen(0);
			break;
		case 9:
			goToScreen(4);
			break;
		case 13:
			goToScreen(pickNextScreen());
			break;
		case 10:
			if (gameMode == 0)
				goToScreen(1);
			else if (gameMode == 1)
				goToScreen(6);
			else
				goToScreen(0);
			break;
		case 1:
			setDefaultKeys();
			saveSettings();
			break;
		case 7:
			saveSettings();
			break;
		case 8:
			Renderer.running = false;
			break;
		}
		// Always clears the held item, whatever the action.
		draggedItem = null;
	}

	public static void seedRandom(int seed) {
		gameRandom.setSeed(seed);
		randomCalls = 0;
	}

	public static int randomRangeInclusive(int min, int max) {
		// Uses cosmeticRandom, so it does not shift the seeded gameRandom sequence. For example,
		// 3..5 gives 3 plus a value in 0..2.
		return min + (cosmeticRandom.nextInt() & 0xffff) % (max + 1 - min);
	}

	public static int nextRandom16() {
		int value = gameRandom.nextInt() & 0xffff;
		randomCalls++;
		return value;
	}

	public static int nextRandomBelow(int bound) {
		// bound must be positive. The result is the 16-bit value modulo bound, so it is always
		// below bound.
		return nextRandom16() % bound;
	}

	public static int randomInRange(int min, int max) {
		return min + nextRandom16() % (max + 1 - min);
	}

	public static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	public static int angleOf(int x, int y) {
		// isqrt returns 16 * sqrt(v), so this len equals the vector length. For example, x 0 and y
		// 16 give isqrt(1) = 16.
		int len = isqrt(x * x + y * y >> 8);
		if (len == 0) {
			return 0;
		}

		// |x| / len in 8.8 fixed point, from 0 to 256, so angleTable needs at least 257 entries.
		int abs = Math.abs((x << 8) / len);
		int a = angleTable[abs] >> 2;

		// Folds the quadrants onto 256 units per turn: a when x and y are non-negative, 128 - a
		// for negative x, 256 - a for negative y, and 128 + a for both.
		if (y >= 0) {
			if (x >= 0) {
				return a;
			}
			return 128 - a;
		}
		if (x >= 0) {
			return 256 - a;
		}
		return 128 + a;
	}

	public static int isqrt(int value) {
		long v = value;
		long shifted = v << 8;

		if (v == 0) {
			return 0;
		}

		// Newton steps toward sqrt(v * 256), starting from v. For v 1: 128, 65, 34, 20, 16, and
		// the final step gives 16.
		long g1 = v + shifted / v >> 1;
		long g2 = g1 + shifted / g1 >> 1;
		long g3 = g2 + shifted / g2 >> 1;
		long g4 = g3 + shifted / g3 >> 1;
		long g5 = g4 + shifted / g4 >> 1;

		return (int) (g5 + shifted / g5 >> 1);
	}

	public static final int signum(int value) {
		if (value < 0) {
			return -1;
		}
		if (value > 0) {
			return 1;
		}
		return 0;
	}

	public static int wrappedDelta(int from, int to) {
		// Shortest signed step on a 256-unit circle. From 250 to 10 the direct gap is 240, so the
		// wrapped answer is +16; from 10 to 250 it is -16.
		int d = from > to ? from - to : to - from;
		if (d <= 0x80)
			return to > from ? d : -d;
		int wrapped = 256 - d;
		return to > from ? -wrapped : wrapped;
	}

	public static final void loadTrigTables() {
		Renderer.openStream("/s");
		// Stream layout: one int that is skipped, then a count and that many shorts for sineTable,
		// then a count and that many ints, cut to short, for angleTable.
		Renderer.readInt();

		int sineCount = Renderer.readInt();
		sineTable = new short[sineCount];
		for (int i = 0; i < sineCount; i++) {
			sineTable[i] = Renderer.readShort();
		}

		int angleCount = Renderer.readInt();
		angleTable = new short[angleCount];
		for (int i = 0; i < angleCount; i++) {
			angleTable[i] = (short) Renderer.readInt();
		}

		Renderer.closeStream();
		return;
	}

	/**
	 * Two separate generators: gameRandom feeds race setup and can be seeded, while cosmeticRandom
	 * is used only by randomRangeInclusive.
	 */
	private static Random gameRandom = new Random();
	private static Random cosmeticRandom = new Random();
	public static int[] trackScores = new int[3];
	public static int[] trackTimes = new int[3];
	public static int[] trackLaps = new int[3];
	private static int randomCalls = 0;
	public static short[] sineTable;
	public static short[] angleTable;
}
