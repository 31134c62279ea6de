/*
 * Runs a falling-creature puzzle game on a MIDP device through one engine object. update() runs
 * the logic for the current `state` and render() draws it. The states go 1 (initialize), 0 (intro
 * logos), 6 (language list), 3 (menus), 4 (level setup), 5 (play), and play leads back to 3. In
 * state 3, updateMenu picks a screen by `nextState`. In state 5, updateGame advances timers,
 * releases lemmings, steps each lemming's sequence and reads input, then drawScene draws terrain,
 * objects, lemmings and the HUD. buildLevel draws each level from a byte file into a map image
 * wrapped by a TileMask, and digging, bashing, mining, building and explosions then edit that
 * mask. Unlocked levels per world, sound mode, world and language are stored as eight ints in one
 * record store entry.
 */
package unnamed;

import com.mbizglobal.MoMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * One instance is built and published through the static `instance` field; most state is public
 * fields shared between the update and render paths, so the order in which those two are called
 * each frame decides what a frame shows.
 */
public final class GameEngine 
{
	/**
	 * Set to the wall clock in milliseconds when initGame finishes setting up a level.
	 */
	public static long startTime = 0L;
	// lemming sequence given by each skill slot of the HUD
	public static final int[] skillOrder = { 11, 8, 6, 5, 10, 4, 7, 3 };
	public FrameImage titleSprite;
	public FrameImage bannerSprite;
	public FrameImage mapSprite;
	public FrameImage cursorSprite;
	public FrameImage lockSprite;
	public FrameImage boomShape;
	public FrameImage tileSprite;
	public FrameImage samsungLogo;
	public FrameImage ifoneLogo;
	public FrameImage bigTitleLogo;
	public FrameImage hudSprite;
	public FrameImage fontSprite;
	public FrameImage fontAltSprite;
	public FrameImage numbersSprite;
	public FrameImage numbersWhiteSprite;
	public FrameImage trapdoorSprite;
	public FrameImage exitSprite;
	public FrameImage hazardSprite;
	public FrameImage levelTiles;
	public FrameImage allLemmingsSprite;
	public FrameImage levelBackTile;
	public FrameImage objectSprites[];
	public FrameImage skillSprites[];
	/**
	 * Id of the record that saveProgress and loadProgress use; saveProgress replaces it with the
	 * id returned by addRecord when setRecord on this id throws.
	 */
	private static int recordId = 1;
	/**
	 * 1 while the third world cannot be chosen; showOutcome clears it once the first two worlds
	 * are fully unlocked, and it is saved with progress.
	 */
	public int lastWorldLocked = 1;
	public int worldIndex = 0;
	/**
	 * Highest unlocked level per world, counted from 1 inside the world; the global level number
	 * is worldIndex * 10 + this value, so world 1 with 4 unlocked reaches level 14.
	 */
	public int unlockedLevels[] = { 1, 1, 1 };
	/**
	 * Number of levels in each world; unlockedLevels never goes past these, and reaching the last
	 * one shows the world-complete text.
	 */
	public int maxLevels[] = { 10, 10, 8 };
	/**
	 * Up to 128 scaled rectangles {x, y, width, height} built by buildLevel; isChangeable refuses
	 * to dig inside any of the first blockCount entries.
	 */
	public int blockRects[][];
	public int blockCount = 0;
	public int frameCounter = 0;
	public int menuScroll = 0;
	public Animator lemmings[];
	/**
	 * Engine state read by update() and render(): 0 intro, 1 initialize, 3 menus, 4 level setup, 5
	 * play, 6 language list.
	 */
	public int state;
	public TileMask terrain;
	public static GameEngine instance;
	/**
	 * First used as the id passed to each new Animator, then reset to 0 and used as the index of
	 * the next lemming to release; release stops when it reaches lemmingCount.
	 */
	public int nextLemmingIndex;
	public int camMoved;
	public int camHoldFrames;
	public int camSpeed;
	public int timeUp;
	public int spawnX;
	public int spawnY;
	public int exitX;
	public int exitY;
	/**
	 * Index into the AppConfig level tables, derived from levelNumber through AppConfig.levelMap
	 * every menu frame; static because isChangeable tests it for levels 11 and 24.
	 */
	public static int levelIndex;
	/**
	 * Global level number shown to the player; showLevelSelect keeps it within the chosen world's
	 * unlocked range.
	 */
	public int levelNumber;
	/**
	 * Freezes lemming updates, release and the level clock; static, so one flag covers the whole
	 * engine.
	 */
	public static boolean paused;
	/**
	 * When set, updateGame returns at once and drawScene shows the pause menu instead of the
	 * level.
	 */
	public boolean pauseRequested;
	/**
	 * Counts frames in the nuke double-press window, and while key 16 is held; see
	 * updatePlayerInput.
	 */
	public int nukeTimer;
	/**
	 * 0 idle, 1 first nuke press seen, 2 nuke running: release stops and updateGame arms one fuse
	 * per frame.
	 */
	public int nukeState;
	/**
	 * How many pixels the map reaches below the HUD top (mapHeight - hudY), floored at 0;
	 * scrollOffset stays within 0..scrollLimit.
	 */
	public int scrollLimit;
	/**
	 * The level's base release rate; spawnRate may be raised from it up to 99 but never lowered
	 * below it.
	 */
	public int releaseRate;
	public int spawnRate;
	/**
	 * Six shorts per frame of the lemming sheet: source x, source y, width, height, anchor x,
	 * anchor y; 816 shorts give 136 frames.
	 */
	public short spriteData[];
	/**
	 * Mirrored anchor x for each of the 136 sheet frames, computed the first time a left-facing
	 * lemming uses the frame; -1 means not computed yet.
	 */
	public int[] spriteCache;
	public int lemmingCount;
	public int timeLeft;
	public int savedPercent;
	public int savedCount;
	public int activeCount;
	public int cursorX;
	public int cursorY;
	/**
	 * 1 when the cursor is over a lemming, or follow mode is on; updateGame clears it each frame
	 * before updatePlayerInput sets it again.
	 */
	public int cursorOnLemming;
	/**
	 * Index into `lemmings` that skills, follow mode and the camera act on.
	 */
	public int selectedLemming;
	public int viewX;
	public int viewY;
	/**
	 * In follow mode a nonzero value moves viewX by this much per frame instead of locking it to
	 * the lemming.
	 */
	public int viewDelta;
	public int requiredPercent;
	public int doorFrame;
	public int selectedSkill;
	public int menuIndex = 0;
	public int currentMenu = 0;
	/**
	 * Menu id seen on the previous frame; updateMenu compares it with `state` to fill currentMenu.
	 */
	public int prevState = 0;
	/**
	 * Which menu screen updateMenu shows while state is 3; 2 is the level outcome screen that
	 * updateGame and the pause menu switch to.
	 */
	public int nextState = 0;
	/**
	 * Highlighted row of the current menu; static, and each screen resets it to 0 when it changes
	 * nextState.
	 */
	public static int menuSelection = 0;
	/**
	 * Rows in the current menu; updateMenu and showPauseMenu stop menuSelection at menuItemCount -
	 * 1.
	 */
	public int menuItemCount = 4;
	/**
	 * 0 until the level ends, then counts frames; past frameRate * 2 the outcome screen opens.
	 */
	public int exitTimer;
	/**
	 * 1 when the camera and cursor follow the selected lemming; any direction key or the lemming
	 * leaving play turns it back to 0.
	 */
	public int followMode;
	public int savedExtra;
	public int tileset;
	public int hazardCount;
	public int objectCount;
	public int objectX[];
	public int objectY[];
	public int objectFlip[];
	public int objectType[];
	/**
	 * Animation frame counter for each object; -1 hides a type-4 object until it is triggered, and
	 * 0 means an idle trigger object.
	 */
	public int objectTimer[];
	public int hazardX[];
	public int hazardY[];
	/**
	 * Remaining uses of each of the eight HUD skills, loaded per level from AppConfig.levelSkills.
	 */
	public int skillCounts[];
	public static int languageIndex;
	public int titleVisits;
	public int pageTotal = 0;
	public int skillPageCount = 8;
	public int keysPageCount = 8;
	public int rulesPageCount = 9;
	public int musicTrack;
	public int pageOffset = 0;
	public UnlockScreen unlockScreen;
	public String language = "English";
	/**
	 * Top of the HUD on screen: the screen height minus the tallest of the HUD sprite and the
	 * skill sprites.
	 */
	public int hudY;
	public int hudX;
	/**
	 * The HUD sprite is a grid of 6 columns and 2 rows; slotWidth and slotHeight are one cell of
	 * that grid.
	 */
	public int slotWidth;
	public int slotHeight;
	/**
	 * Vertical scroll of the play area in pixels; positive values show the part of the map hidden
	 * under the HUD, and drawScene sets it negative when the map is shorter than the space above
	 * the HUD.
	 */
	public int scrollOffset;
	/**
	 * Intro progress: -1 first logo, 0 and 1 second logo, 2 title, 3 and above go to the language
	 * list.
	 */
	public int introStep = -1;
	public int introDuration = GameScreen.frameRate * 3;
	/**
	 * Brush type of each terrain piece, 48 entries per tileset, ended by -1; buildLevel searches
	 * it for a record's type.
	 */
	public byte brushExists[];
	/**
	 * Six shorts per brush, matching brushExists by index; the first four give the source x, y,
	 * width and height in the tileset sheet.
	 */
	public short brushOffsets[];
	/**
	 * Presses of key 15 on the world menu; more than 8 without pressing fire unlock every level.
	 */
	public int poundPresses;
	/**
	 * While true, the next screen that shows a placeholder text fills it in and then sets this to
	 * false; leaving the screen sets it true again.
	 */
	public boolean listDirty;
	public boolean listFresh;
	/**
	 * Copy of a text table taken before its placeholder is filled, put back when the screen is
	 * left so the next fill starts from the raw text.
	 */
	public String savedList[];
	public int outTextY;
	public int inTextY;
	public int statusY;
	/**
	 * frameCounter at the moment the pause menu opened; showPauseMenu ignores resume presses for
	 * 10 frames after it.
	 */
	public int pauseFrame;
	/**
	 * Counts 1, 2, 3 across frames; updateGame skips updateLemmings on the frame where it equals
	 * GameSettings.extraValue.
	 */
	public int tick;
	// glyph tables for extra letters, filled from the alphabet resource
	public String alphabetUpper[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W" };
	public String[] alphabetLower = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W" };
	
	/**
	 * Allocates the fixed-size tables: 8 objects, 32 hazards, 128 block rectangles, 5 object
	 * sprites and 8 skill sprites; later code drops level records that do not fit these sizes.
	 */
	public GameEngine(UnlockScreen unlockScreen) {
		poundPresses = 0;
		listDirty = true;
		listFresh = true;
		tick = 0;
		this.unlockScreen = unlockScreen;
		objectX = new int[8];
		objectY = new int[8];
		objectFlip = new int[8];
		objectType = new int[8];
		objectTimer = new int[8];
		hazardX = new int[32];
		hazardY = new int[32];
		blockRects = new int[128][4];
		objectSprites = new FrameImage[5];
		skillSprites = new FrameImage[8];
		spriteData = new short[816];
		spriteCache = new int[136];
		// -1 marks every mirrored offset as not yet computed, which drawLemmings checks before it
		// fills an entry.
		for (int i = 0; i < 136; i++)
			spriteCache[i] = -1;
		skillCounts = new int[8];
		// State 1 makes the first update() call run initialize.
		state = 1;
		instance = this;
	}

	/**
	 * Also clears GameScreen.hidden, so a hide notice that arrived before the state change is not
	 * turned into a pause by updateGame.
	 */
	public final void enterState(int i) {
		GameScreen.hidden = false;
		state = i;
	}

	/**
	 * Drawing per state: 0 intro, 3 menus, 5 play, 6 language. Logic for states 1, 4 and 5 runs in
	 * update.
	 */
	public final void render() {
		switch (state) {

		case 0:
			updateIntro();
			break;

		case 3:
			updateMenu();
			frameCounter++;
			return;

		case 5:
			drawScene();
			return;

		case 6:
			selectLocale();
			return;

		default:
			break;
		}
	}

	public final void update() {
		switch (state) {

		// initialize and initGame run for one update each and then switch state themselves, to 0
		// and 5.
		case 1:
			initialize();
			return;

		case 4:
			initGame();
			return;

		case 5:
			updateGame();
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the language list and handles its keys every frame until a language is accepted, which
	 * loads the localized assets and opens the menus.
	 */
	public final void selectLocale() {
		int i = unlockScreen.midlet.platform;
		String languages[] = { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };
	    
		String[] languages1 = null;
		// The platform id picks the list: two entries, five fixed languages, or those five plus
		// the configured second language.
		if (i == MoMIDlet.SUWON_GSM_XE) {
			languages1 = new String[2];
			languages1[0] = "English";
			languages1[1] = AppConfig.secondLanguage;
		} else if (i == MoMIDlet.GUMI_GSM_XE) {
			languages1 = new String[2];
			languages1[0] = "English";
			languages1[1] = AppConfig.secondLanguage;
		} else if (i == MoMIDlet.GUMI_GSM_XX || i == MoMIDlet.SUWON_GSM_XA
				|| i == MoMIDlet.SUWON_GSM_XB) {
			languages1 = new String[5];
			languages1[0] = "English";
			languages1[1] = "Fran\u00e7ais";
			languages1[2] = "Italiano";
			languages1[3] = "Deutsch";
			languages1[4] = "Espa\u00f1ol";

		} else {
			languages1 = new String[6];
			languages1[0] = "English";
			languages1[1] = "Fran\u00e7ais";
			languages1[2] = "Italiano";
			languages1[3] = "Deutsch";
			languages1[4] = "Espa\u00f1ol";
			languages1[5] = AppConfig.secondLanguage;

		}
		
		// With globalMode 1 only one entry remains, and the accept test below then fires on the
		// first frame without a key press.
		if (EngineEntry.globalMode == 1) {
			languages1 = new String[1];
			languages1[0] = "English";
		}
		// Loaded here on demand because drawBackground draws nothing while tileSprite is null.
		if (tileSprite == null)
			tileSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.generalDir))).append("/tile").toString());
		drawBackground();
		// Together the two tests set menuScroll to exactly -(languageIndex * 30).
		int j = -(languageIndex * 30);
		if (menuScroll < j)
			menuScroll = j;
		if (menuScroll > j)
			menuScroll = j;
		// With one entry nothing is drawn and `language` keeps its current value.
		if (languages1.length > 1) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			int k = font.getHeight();
			// Centres the block of rows vertically: with a 20-pixel font, 6 entries and a
			// 220-pixel screen, the first row is at (220 - 120) / 2 = 50.
			int l = (GameScreen.screenHeight - k * languages1.length) / 2;
			for (int i1 = 0; i1 < languages1.length; i1++) {
				int j1 = 0;
				String s = languages1[i1];
				font.stringWidth(s);
				// `language` is taken from the highlighted row while drawing, before this frame's
				// up and down keys, so a fire press in the same frame accepts the row shown at the
				// start of the frame.
				if (i1 == languageIndex) {
					language = s;
					GameScreen.fillScreenRect(0, l + k * i1,
							GameScreen.screenWidth, k, 0);
				}
				GameScreen.drawText(s, GameScreen.screenWidth / 2 + j1 + 1,
						l + i1 * k, Graphics.TOP | Graphics.HCENTER, 48441, font);
			}

		}
		// Keys 19 and 20 move the highlight up and down; the clamps that follow keep it inside the
		// list.
		if (GameScreen.newlyPressed[19] != 0)
			languageIndex--;
		if (GameScreen.newlyPressed[20] != 0)
			languageIndex++;
		if (languageIndex < 0)
			languageIndex = 0;
		if (languageIndex > languages1.length - 1)
			languageIndex = languages1.length - 1;
		// Keys 18 and 16 accept; a single-entry list is accepted at once.
		if (GameScreen.newlyPressed[18] != 0 || languages1.length == 1
				|| GameScreen.newlyPressed[16] != 0) {
			System.out.println((new StringBuffer("--key fire language select:"))
					.append(language).toString());
			// The language is applied and stored before initAssets runs, because initAssets loads
			// the text bank for `language`.
			unlockScreen.setLanguage(language);
			unlockScreen.saveLanguage(language);
			titleVisits++;
			frameCounter = 0;
			GameScreen.freeImage(titleSprite);
			System.out.println("end of title screen:");
			initAssets();
			enterState(3);
		}
		// The status bar is drawn last so it sits on top of the list.
		drawStatusBar("OK", " ", 0);
	}

	/**
	 * loadProgress runs before levelNumber is set, so the starting level is the saved unlocked
	 * count of world 0.
	 */
	public final void initialize() {
		GameScreen.resetCamera();
		loadProgress();
		levelNumber = unlockedLevels[0];
		// One TileMask is created here and reused for every level; buildLevel points it at the map
		// image each time.
		terrain = new TileMask();
		loadAlphabet();
		enterState(0);
	}

	/**
	 * Loads the language-dependent text and fonts after a language is chosen; skill sprites are
	 * loaded only where the slot is still empty.
	 */
	public final void initAssets() {
		// localized font sprites and tile sprite
		TextBank.loadLanguage(language);
		tileSprite = GameScreen.loadImage((new StringBuffer(String
					 .valueOf(GameSettings.generalDir))).append("/tile").toString());
		bannerSprite = GameScreen.loadImage((new StringBuffer(String
					 .valueOf(GameSettings.path176))).append("/banner").toString());
		fontSprite = GameScreen.loadImage((new StringBuffer(String
					 .valueOf(GameSettings.f1Path))).append("/font").toString());
		fontAltSprite = GameScreen.loadImage((new StringBuffer(String
					    .valueOf(GameSettings.f1Path))).append("/font2").toString());
		
		for(int i = 0; i < 8 ;i++)
		{
			if(skillSprites[i] == null)
				skillSprites[i] = GameScreen.loadImage((new StringBuffer(String
									.valueOf(GameSettings.s0Path)))
									.append("/cam").append(i + 1).toString());		
		}	
	}

	/**
	 * Loads the lemming sheet and its frame table once; later calls do nothing while
	 * allLemmingsSprite is set.
	 */
	public final void loadLemmingSheet() {
		if (allLemmingsSprite == null) {
			allLemmingsSprite = GameScreen.loadImage((new StringBuffer(String.valueOf(GameSettings.g0Path)))
                    				.append("/all_lemmings").toString());
			GameScreen.readResourceShorts((new StringBuffer(String.valueOf(GameSettings.g0Path)))
                                          .append("/all_lemmings.dat").toString(), spriteData);
		}
	}

	/**
	 * Sets up play graphics and the HUD geometry; it needs `tileset` from buildLevel for the exit
	 * and hazard sheets.
	 */
	public final void initLevelGraphics() {
		loadLemmingSheet();
		SoundPlayer.playTrack(musicTrack);
		// The track number goes up by one for each level started.
		musicTrack++;
		if (hudSprite == null)
			hudSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.s0Path))).append("/hud").toString());
		// The HUD band takes the height of the tallest of the HUD sprite and the 8 skill sprites.
		int hudHeight = hudSprite.height;
		for (int i = 0; i < 8; i++) {
			if (skillSprites[i] == null)
				skillSprites[i] = GameScreen.loadImage((new StringBuffer(String
						.valueOf(GameSettings.s0Path)))
						.append("/cam").append(i + 1).toString());
			if (hudHeight < skillSprites[i].height)
				hudHeight = skillSprites[i].height;
		}
		// The HUD is centred horizontally and sits on the bottom edge of the screen.
		hudX = GameScreen.screenWidth / 2 - hudSprite.width / 2;
		hudY = GameScreen.screenHeight - hudHeight;
		slotWidth = hudSprite.width / 6;
		slotHeight = hudSprite.height / 2;
		// Example: mapHeight 160 and hudY 140 give scrollLimit 20, so the last 20 map rows can be
		// scrolled above the HUD.
		scrollLimit = -(hudY - AppConfig.mapHeight);
		System.err.println((new StringBuffer("scroll limit ")).append(scrollLimit).toString());
		System.out.println((new StringBuffer("hudy ")).append(hudY).toString());
		System.out.println((new StringBuffer("screen height ")).append(GameScreen.screenHeight).toString());
		System.out.println((new StringBuffer("hud height ")).append(hudHeight).toString());
		System.out.println((new StringBuffer("map height = ")).append(AppConfig.mapHeight).toString());
		// A negative limit means the map ends above the HUD; then there is nothing to scroll, and
		// scrollOffset is left for drawScene to set.
		if (scrollLimit < 0)
			scrollLimit = 0;
		else
			scrollOffset = 0;
		GameScreen.setClipRect(0, 0, AppConfig.mapWidth, AppConfig.mapHeight + hudHeight);
		if (lockSprite == null)
			lockSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.generalDir))).append("/pointer_lock").toString());
		if (cursorSprite == null)
			cursorSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.generalDir))).append("/cursors").toString());
		if (numbersSprite == null)
			numbersSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.s0Path))).append("/numbers").toString());
		if (numbersWhiteSprite == null)
			numbersWhiteSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.s0Path))).append("/numberswhite").toString());
		if (boomShape == null)
			boomShape = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.g0Path))).append("/boom_shape").toString());
		if (trapdoorSprite == null)
			trapdoorSprite = GameScreen.loadImage((new StringBuffer(String
					.valueOf(GameSettings.g0Path))).append("/trapdoor").toString());
		// The exit sprite and hazard frames depend on the tileset, so they are reloaded for every
		// level; the other sprites load only once.
		exitSprite = GameScreen.loadImage((new StringBuffer(String
				.valueOf(GameSettings.g0Path))).append("/exit_").append(tileset).toString());
		hazardSprite = GameScreen.loadImage((new StringBuffer(String
				.valueOf(GameSettings.g0Path))).append("/L").append(tileset).append("_").append(64).toString());
		// The five object sheets are named by AppConfig.objectNames and load only into empty
		// slots.
		for (int i = 0; i < 5; i++) {
			if (objectSprites[i] == null)
				objectSprites[i] = GameScreen.loadImage((new StringBuffer(String
						.valueOf(GameSettings.g0Path))).append("/").append(AppConfig.objectNames[i]).toString());
		}
		// Each level starts with the free cursor rather than follow mode.
		followMode = 0;
	}

	/**
	 * Steps through the logo screens, advancing introStep each time frameCounter passes
	 * introDuration, then frees the images and opens the language list.
	 */
	public final void updateIntro()
	{
		if (introStep == -1) {
			if (samsungLogo == null)
				samsungLogo = GameScreen.loadImage((new StringBuffer(String
						.valueOf(GameSettings.path176))).append("/samsung")
						.toString());
			GameScreen.drawSprite(samsungLogo,
					GameScreen.screenWidth - samsungLogo.width >> 1,
					GameScreen.screenHeight - samsungLogo.height >> 1);
		} else if (introStep <= 1) {
			if (ifoneLogo == null)
				ifoneLogo = GameScreen.loadImage((new StringBuffer(String
						.valueOf(GameSettings.path176))).append("/ifone")
						.toString());
			GameScreen.fillScreenRect(0, 0, GameScreen.screenWidth,
					GameScreen.screenHeight, 0xffffff);
			GameScreen.drawSprite(ifoneLogo, 0, GameScreen.screenHeight
					- ifoneLogo.height >> 1);
		}
		// Step 1 moves on to 2 in the frame it begins, so the title takes over from the second
		// logo straight after step 0 ends.
		if (introStep == 1)
			introStep++;
		if (introStep > 1) {
			if (bigTitleLogo == null)
				bigTitleLogo = GameScreen.loadImage((new StringBuffer(String
						.valueOf(GameSettings.path176))).append("/bigtitle")
						.toString());
			GameScreen.drawSprite(bigTitleLogo, 0, GameScreen.screenHeight
					- bigTitleLogo.height >> 1);
		}
		// Once past step 2 the three logo images are freed before the language list opens.
		if (introStep > 2) {
			GameScreen.freeImage(samsungLogo);
			GameScreen.freeImage(ifoneLogo);
			GameScreen.freeImage(bigTitleLogo);
			enterState(6);
		}
		// A step lasts introDuration + 1 frames: the counter is reset and then counted up again,
		// for example from 1 to 61 when introDuration is 60.
		if (frameCounter > introDuration) {
			frameCounter = 0;
			introStep++;
		}
		frameCounter++;
	}

	/**
	 * Loads the sheet that holds every terrain piece of tileset i.
	 */
	public final FrameImage loadLevelSprite(int i) {
		return GameScreen.loadImage((new StringBuffer(String
                .valueOf(GameSettings.g0Path))).append("/L").append(i)
                .append("_all").toString());
	}

	/**
	 * Reads the raw level file named by the level index.
	 */
	public final byte[] loadLevelData(int i) {
		return GameScreen.readResourceBytes((new StringBuffer(String
				.valueOf(GameSettings.generalDir))).append("/").append(i)
				.toString());
	}

	/**
	 * Draws a level into mapSprite from its data file and fills the hazard, object and
	 * block-rectangle tables. Layout: byte 0 is the record count, byte 1 the tileset, then 6 bytes
	 * per record: type, x low, x high, y low, y high, flip.
	 */
	public final void buildLevel() {
		System.out.println((new StringBuffer("build level:")).append(levelIndex).toString());
    	
		int xPos[] = new int[128];
		int yPos[] = new int[128];
		int type[] = new int[128];
		int flip[] = new int[128];
		hazardCount = 0;
		objectCount = 0;
		blockCount = 0;

		byte[] dataLine = loadLevelData(levelIndex);

		// Bytes are signed in Java, so values below 0 get 256 added; this is the unsigned record
		// count, 0..255.
		int charsCount = dataLine[0];
		if(charsCount < 0)
			charsCount += 256;
		// The map image is created once with the map size and reused for every level.
		if (mapSprite == null)
            mapSprite = GameScreen.createImage(AppConfig.mapWidth, AppConfig.mapHeight);

		if(levelBackTile == null)
		{          
		  // background tile drawn under the level
		  levelBackTile = GameScreen.createImage(64, 64);
          GameScreen.fillSpriteRect(levelBackTile, 0, 0, 64, 64, 0);

		}

		// Clears the whole map by tiling the black 64x64 tile over it before pieces are drawn.
		for (int i = 0; i < AppConfig.mapWidth; i += 64)
		    for (int j = 0; j < AppConfig.mapHeight; j += 64)
              GameScreen.blitSprite(levelBackTile, mapSprite, 0, 0, 64, 64, i, j, 0);
		
		tileset = dataLine[1];
		// The mask is pointed at the map image and tileset before any piece is drawn into the
		// image.
		terrain.setMask(mapSprite, tileset);
		levelTiles = loadLevelSprite(tileset);

		// each record: type, x (2 bytes), y (2 bytes), flip
		for (int i = 0; i < charsCount; i++) {
			int j = dataLine[2 + i * 6 + 0];
			if(j < 0)
				j += 256;

			type[i] = j;

			j = dataLine[2 + i * 6 + 1];
			if(j < 0)
				j += 256;

			int k = dataLine[2 + i * 6 + 2];
			if(k < 0)
				k += 256;

			// Little-endian 16-bit value made signed: bytes 16 and 255 give 16 + 255 * 256 =
			// 65296, which is above 32767, so x becomes -240.
			xPos[i] = j + k * 256;
			if (xPos[i] > 32767)
				xPos[i] -= 65536;

			j = dataLine[2 + i * 6 + 3];
			if(j < 0)
				j += 256;

			k = dataLine[2 + i * 6 + 4];
			if(k < 0)
				k += 256;

			yPos[i] = j + k * 256;
			if (yPos[i] > 32767)
				yPos[i] -= 65536;

			j = dataLine[2 + i * 6 + 5];
			if(j < 0)
				j += 256;

			flip[i] = j;
		}

         // The brush tables are loaded on first use and kept for later levels.
         if (brushExists == null) {
                brushExists = GameScreen.readResourceBytes((new StringBuffer(String
                        .valueOf(GameSettings.g0Path))).append("/brushexists.dat")
                        .toString());
         }

         if (brushOffsets == null) {
                brushOffsets = new short[1440];
                GameScreen.readResourceShorts((new StringBuffer(String
                                                                .valueOf(GameSettings.g0Path))).append("/brushoffsets.dat")
                                              .toString(), brushOffsets);
         }

		// Record types split three ways: 64 is a hazard box (at most 32 kept), above 64 an object whose
		// type is type - 65 (at most 8 kept), anything else a terrain piece. Records past a full
		// table are dropped quietly.
		for (int i = 0; i < charsCount; i++) {
			if (type[i] == 64) {
				if (hazardCount >= 32) continue;
				hazardX[hazardCount] = xPos[i];
				hazardY[hazardCount++] = yPos[i];
				continue;
			}
			if (type[i] > 64) {
				if (objectCount >= 8) continue;
				objectX[objectCount] = xPos[i];
				objectY[objectCount] = yPos[i];
				objectFlip[objectCount] = flip[i];
				objectType[objectCount] = type[i] - 65;
				objectTimer[objectCount] = 0;
				if (objectType[objectCount] == 4)
					objectTimer[objectCount] = -1;
				objectCount++;
				continue;
			}
			// A terrain piece may also match rows of AppConfig.blockTable for this tileset; each
			// match adds a scaled rectangle that isChangeable treats as not diggable. blockRects
			// holds 128 entries.
			for (int j = 0; j < 9; j++) {
                // Each row of blockTable is {tileset, type, width, height}; position and size are
                // scaled, so with scalePercent 75 an x of 100 becomes 75.
                if (AppConfig.blockTable[j][0] != tileset || AppConfig.blockTable[j][1] != type[i])
                    continue;
                int k = AppConfig.scalePercent;
                blockRects[blockCount][0] = xPos[i] * k / 100;
                blockRects[blockCount][1] = yPos[i] * k / 100;
                blockRects[blockCount][2] = AppConfig.blockTable[j][2] * k / 100;
                blockRects[blockCount][3] = AppConfig.blockTable[j][3] * k / 100;
				blockCount++;
			}

            if (type[i] != -1)
            {
                for (int k = 0; k < 99; k++)
                {
                    // The search ends at the first brush whose type matches or at the -1 end
                    // marker; setting k to 99 stops the loop.
                    if (brushExists[(tileset - 1) * 48 + k] == type[i]) {
                        int scaleP = AppConfig.scalePercent;
                        // Entry k of tileset t starts at ((t - 1) * 48 + k) * 6 in brushOffsets,
                        // giving source x, y, width and height; the piece is drawn at the scaled
                        // record position with the record's flip.
                        GameScreen.blitSprite(levelTiles, mapSprite,
                                              brushOffsets[((tileset - 1) * 48) * 6 + k * 6 + 0], brushOffsets[((tileset - 1) * 48) * 6 + k * 6 + 1],
                                              brushOffsets[((tileset - 1) * 48) * 6 + k * 6 + 2], brushOffsets[((tileset - 1) * 48) * 6 + k * 6 + 3],
                                              xPos[i] * scaleP/100, yPos[i] * scaleP/100, flip[i]);
                        k = 99;
                    } else if (brushExists[(tileset - 1) * 48 + k] == -1)
                        k = 99;

                }
            }
		}

		// The tileset sheet is freed once all pieces have been drawn into the map.
		GameScreen.freeImage(levelTiles);
		System.out.println((new StringBuffer("build level end:")).append(levelIndex).toString());
	}

	/**
	 * buildLevel must run before initLevelGraphics, because the exit and hazard sheets are picked
	 * by the tileset that buildLevel reads from the level file.
	 */
	public final void initGame() {
		System.err.println("[InitGame] ");
		// Loads the in-game text, then resets the level state before buildLevel draws the terrain.
		TextBank.loadGameLanguage(language);
		loadProgressLevel();		
		buildLevel();
		initLevelGraphics();
		GameEngine.startTime = System.currentTimeMillis();
		enterState(5);
		// Mode 1 asks for a garbage collection after the level images are in place.
		if (EngineEntry.mode == 1)
			System.gc();
	}

	/**
	 * Resets everything for the level at levelIndex: positions, lemmings, skill counts, rates,
	 * clock and pause flags.
	 */
	public final void loadProgressLevel() {
		// Spawn and exit positions are scaled by scalePercent; the view starts centred on the
		// spawn x at the top of the map.
		viewX = spawnX = AppConfig.spawnPositions[levelIndex][0] * AppConfig.scalePercent / 100;
		viewY = 0;
		spawnY = AppConfig.spawnPositions[levelIndex][1] * AppConfig.scalePercent / 100;
		exitX = AppConfig.exitPositions[levelIndex][0] * AppConfig.scalePercent / 100;
		exitY = AppConfig.exitPositions[levelIndex][1] * AppConfig.scalePercent / 100;
		GameScreen.centerCamera(viewX, viewY, 1);
		nukeState = 0;
		nukeTimer = 0;
		lemmings = new Animator[20];
		nextLemmingIndex = 0;
		// All 20 lemmings are created at the spawn point before play; release only sets inPlay on
		// the next one.
		for (int i = 0; i < 20; i++)
			lemmings[i] = new Animator(nextLemmingIndex++, spawnX, spawnY);
		nextLemmingIndex = 0;
		// Skill counts come from the row for levelIndex - 1.
		for (int i = 0; i < 8; i++)
			skillCounts[i] = AppConfig.levelSkills[levelIndex - 1][i];
		doorFrame = 0;
		frameCounter = 0;
		exitTimer = 0;
		// Both start at the level's rate; spawnRate is the one the HUD changes and the release
		// interval uses.
		releaseRate = AppConfig.releaseRates[levelIndex];
		spawnRate = AppConfig.releaseRates[levelIndex];
		cursorX = GameScreen.screenWidth >> 1;
		cursorY = GameScreen.screenHeight >> 1;
		activeCount = 0;
		savedPercent = 0;
		savedCount = 0;
		lemmingCount = AppConfig.lemmingCounts[levelIndex];
		// The clock counts frames: with frameRate 20, 6019 frames show 5:00. Levels below 10 get 3
		// minutes and levels above 17 get 8.
		timeLeft = GameScreen.frameRate * 301 - 1;
		if (levelNumber < 10)
			timeLeft = GameScreen.frameRate * 181 - 1;
		if (levelNumber > 17)
			timeLeft = GameScreen.frameRate * 481 - 1;
		timeUp = 0;
		selectedLemming = 0;
		paused = false;
		pauseRequested = false;
		// Clears key state so a press from the menu does not act in the first play frame.
		GameScreen.clearKeys();
	}

	/**
	 * Tiles the 64-pixel background over the whole screen; nothing is drawn before tileSprite
	 * loads.
	 */
	public final void drawBackground() {
		if (tileSprite == null)
			return;
		for (int i = 0; i < GameScreen.screenHeight; i += 64)
			for (int j = 0; j < GameScreen.screenWidth; j += 64)
				GameScreen.drawSpriteAbsolute(tileSprite, j, i);
	}

	/**
	 * Runs and draws the menu screen chosen by nextState, then moves menuSelection with the up and
	 * down keys.
	 */
	public final void updateMenu()
    {
         // state is 3 whenever this runs, so currentMenu copies the previous frame's menu id
         // unless that id was 3.
         if (state != prevState)
         {
                currentMenu = prevState;
         }
         prevState = nextState;
         // levelIndex and requiredPercent follow levelNumber each frame, so the level screens
         // always show data for the selected level.
         levelIndex = AppConfig.levelMap[levelNumber];

         requiredPercent = AppConfig.requiredPercents[levelIndex];

         drawBackground();

         switch (nextState)
         {
         case 0:
                showMainMenu();
                break;
         case 1:
                showLevelInfo();
                break;
         case 2:
                showOutcome();
                break;
         case 3:
                showOptions();
                break;
         case 4:
                showExitMenu();
                break;
         case 5:
                showSkillPages();
                break;
         case 6:
                showKeys();
                break;
         case 7:
                showLoading();
                break;
         case 8:
                showLevelSelect();
                break;
         case 9:
                showWorldMenu();
                break;
         case 10:
                showAbout();
                break;
         case 11:
                showRules();
                break;
         default:
                break;
         }

         if (GameScreen.newlyPressed[19] != 0)
         {
                menuSelection--;
                // In game modes below 1, the world menu skips rows 1 and 2: moving up from 3 lands
                // on 0, and moving down from 0 lands on 3.
                if(EngineEntry.gameMode < 1)
                	if(nextState == 9 && menuSelection == 2)
                		menuSelection = 0;
         }

         if (GameScreen.newlyPressed[20] != 0)
         {
                menuSelection++;
                if(EngineEntry.gameMode < 1)
                	if(nextState == 9 && menuSelection == 1)
                		menuSelection = 3;
         }

         if (menuSelection < 0)
                menuSelection = 0;

         // One row per key press means an equality test is enough to stop at the last row.
         if (menuSelection == menuItemCount)
             menuSelection = menuItemCount - 1;
       }

	/**
	 * Lets the player pick a level within the chosen world with left and right; OK on row 0 opens
	 * the level info and row 1 goes back to the world menu.
	 */
	public final void showLevelSelect() {
		menuItemCount = 2;
		
		// Header shows the world's playable range; world 1 with 4 unlocked reads "11-14".
		drawTextAligned("" + (worldIndex * 10 + 1) + "-" + (worldIndex * 10 + unlockedLevels[worldIndex]) + " " + TextBank.getText(68, 0), 2, (GameScreen.screenHeight >> 1) - (AppConfig.lineHeight * 3), true, 1);
		for (int j = 0; j < TextBank.texts[25 + (levelIndex - 1)].length; j++) {
			GameScreen.fillScreenRect(0, (GameScreen.screenHeight >> 1) - AppConfig.lineHeight + AppConfig.lineHeight * j - 1, GameScreen.screenWidth, AppConfig.lineHeight + 1, 0xff000000);
			drawTextAligned(TextBank.getText(25 + (levelIndex - 1), j), 2, (GameScreen.screenHeight >> 1) - AppConfig.lineHeight + AppConfig.lineHeight * j, true, 0);
		}
		
		// Entry 0 of table 13 is rewritten every frame so the menu row shows the current level
		// number.
		TextBank.texts[13][0] = "" + TextBank.getText(12, 0) + levelNumber;
		
		drawMenuOptions(13, (GameScreen.screenHeight >> 1) + AppConfig.lineHeight * 2);
		
		if(GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[16] != 0)
		{
			if (menuSelection == 0) {
				nextState = 1;
				menuSelection = 0;
			}

			if (menuSelection == 1) {
				nextState = 9;
				menuSelection = 0;
			}
		}
		
		// Left and right change the level only while row 0 is highlighted.
		if(menuSelection == 0)
		{
			if (GameScreen.newlyPressed[21] != 0)
				levelNumber--;
			
			if (GameScreen.newlyPressed[22] != 0)
				levelNumber++;
		}
		
	    // Clamps to the first level of the world and its highest unlocked level.
	    if(levelNumber < (1 + worldIndex * 10))
			levelNumber = 1 + worldIndex * 10;
		if(levelNumber > (unlockedLevels[worldIndex] + worldIndex * 10))
				levelNumber = unlockedLevels[worldIndex] + worldIndex * 10;
		// Draw left arrow
		if(levelNumber != (1 + worldIndex * 10))
		    GameScreen.drawSpriteRegionFlipped(fontAltSprite, 4, (GameScreen.screenHeight >> 1) + AppConfig.lineHeight * 2, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX, AppConfig.arrowSrcY, 0);
		// Draw right arrow
		if(levelNumber != (unlockedLevels[worldIndex] + worldIndex * 10))
		    GameScreen.drawSpriteRegionFlipped(fontAltSprite, GameScreen.screenWidth - 4 - 16, (GameScreen.screenHeight >> 1) + AppConfig.lineHeight * 2, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX + AppConfig.arrowWidth, AppConfig.arrowSrcY, 0);         
		
         drawFooter("OK", " ");
    }

	/**
	 * Title menu: 4 rows in full mode, 7 when gameMode is below 1, and those rows are drawn higher
	 * on screen.
	 */
	public final void showMainMenu()
    {
         GameScreen.drawSpriteAbsolute(bannerSprite, (GameScreen.screenWidth - bannerSprite.width) / 2, 8);
       	 menuItemCount = 4;
       	 int k = GameScreen.screenHeight >> 1;
         if(EngineEntry.gameMode < 1)
         {   
        	 menuItemCount = 7;
        	 if (GameScreen.screenHeight <= 176)
        		 k = (GameScreen.screenHeight >> 1) - 25;
        	 
        	 k = k - 10;
         }
         else
        	if(EngineEntry.gameMode == 1)
        	   menuItemCount = 4; 
         
       	 // The text table 0, 1 or 2 is chosen by sound mode, so the sound row shows its current
       	 // setting.
       	 if(SoundPlayer.getSoundMode() == 0)
       		 drawMenuOptions(0, k);
       	 else
       	 if(SoundPlayer.getSoundMode() == 1)
       		 drawMenuOptions(1, k);
       	 else
       	 if(SoundPlayer.getSoundMode() == 2)
       		 drawMenuOptions(2, k);

         if (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[16] != 0)
         {
              if (menuSelection == 0)
              {
                    nextState = 9;
                    menuSelection = 0;
              }

              if (menuSelection == 1)
              {
                     nextState = 3;
                     menuSelection = 0;
                     menuIndex = 0;
                     pageOffset = 0;
               }

              // Row 2 toggles sound between mode 0 and mode 2 and saves at once.
              if (menuSelection == 2)               
              {
                  if(SoundPlayer.getSoundMode() == 0)
                   SoundPlayer.setSoundMode(2);
                  else
            	   SoundPlayer.setSoundMode(0);
                  saveProgress();
               }
              
              if(menuSelection == 3)        
              {
        	     nextState = 4;
        	     menuSelection = 0;
              }
        	  // Rows 4 to 6 exist only in modes below 1 and hand control to the unlock screen.
        	  if(menuSelection == 4)                       
        	  {
        	     System.out.println("purchase this game");   
        	     if(EngineEntry.gameMode == -1)  
        	    	unlockScreen.showPurchaseScreen();
                if(EngineEntry.gameMode == 0)  
                	unlockScreen.showNoticeScreen();
        	  }
        	if(menuSelection == 5)                       
        	{         	     	
        	     unlockScreen.showPinScreen(null);
        	}
        	if(menuSelection == 6)                       
        	{
        	     System.out.println("purchase help");
        	     unlockScreen.showPurchaseHelp();
        	}
        	
         }
         
         drawFooter("OK", " ");

     }

	/**
	 * World menu: rows 0 to 2 choose a world, starting at its highest unlocked level, and row 3
	 * returns to the title menu.
	 */
	public final void showWorldMenu() {
		GameScreen.drawSpriteAbsolute(bannerSprite, (GameScreen.screenWidth - bannerSprite.width) / 2, 8);
		menuItemCount = 4;
		// while the last world is locked its entry blinks
		if (lastWorldLocked == 1) {
			// Switching between tables 3 and 4 every 8 frames makes the locked world's row blink.
			if ((frameCounter & 0xf) <= 7)
				drawMenuOptions(3, GameScreen.screenHeight >> 1);
			else
				drawMenuOptions(4, GameScreen.screenHeight >> 1);
		} else
			drawMenuOptions(3, GameScreen.screenHeight >> 1);
		// Each press of key 15 is counted; on the ninth press every world is filled to its maximum
		// and the third world opens. OK resets the count.
		if (GameScreen.newlyPressed[15] != 0) {
			poundPresses++;
			if (poundPresses > 8) {
				unlockedLevels[0] = maxLevels[0];
				unlockedLevels[1] = maxLevels[1];
				unlockedLevels[2] = maxLevels[2];
				lastWorldLocked = 0;
			}
		}
		if (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[16] != 0) {
			poundPresses = 0;
			if (menuSelection == 0) {
				nextState = 8;
				menuSelection = 0;
				worldIndex = 0;
				levelNumber = unlockedLevels[worldIndex] + 10 * worldIndex;
			}
			if (menuSelection == 1) {
				nextState = 8;
				menuSelection = 0;
				worldIndex = 1;
				levelNumber = unlockedLevels[worldIndex] + 10 * worldIndex;
			}
			// World 2 can be entered only after lastWorldLocked is cleared.
			if (menuSelection == 2 && lastWorldLocked == 0) {
				nextState = 8;
				menuSelection = 0;
				worldIndex = 2;
				levelNumber = unlockedLevels[worldIndex] + 10 * worldIndex;
			}
			if (menuSelection == 3) {
				nextState = 0;
				menuSelection = 0;
			}
		}
		drawFooter("OK", " ");		
	}

	/**
	 * Draws the loading text and switches to state 4, so the next update runs initGame after this
	 * frame has been drawn.
	 */
	public final void showLoading() {
		GameScreen.drawSpriteAbsolute(bannerSprite, (GameScreen.screenWidth - bannerSprite.width) / 2, 8);
		drawTextAligned(TextBank.getText(55, 0), 0, GameScreen.screenHeight >> 1, true, 1);
		drawTextAligned(TextBank.getText(55, 1), 0, (GameScreen.screenHeight >> 1) + AppConfig.lineHeight * 1, true, 1);
		enterState(4);
		menuSelection = 0;
	}

	/**
	 * Shows the level title and goal. Row 0 starts the level through the loading screen, and row 1
	 * returns to level select.
	 */
	public final void showLevelInfo() {

		GameScreen.fillScreenRect(0, 14, GameScreen.screenWidth, AppConfig.lineHeight * 2 + 4, 0xff000000);
		for (int j = 0; j < TextBank.texts[25 + (levelIndex - 1)].length; j++) {
			drawTextAligned(TextBank.getText(25 + (levelIndex - 1), j), 2, 16 + AppConfig.lineHeight * j, true, 0);
		}
		
		// The placeholder fill is skipped when the previous frame's menu id was 2, and while
		// listDirty stays true the goal lines below are not drawn.
		if (listDirty && currentMenu != 2) {
			// The unfilled table is saved once so it can be put back; otherwise a later fill would
			// find no placeholder left.
			if (listFresh) {
				savedList = new String[TextBank.texts[56].length];
				for (int l = 0; l < savedList.length; l++)
					savedList[l] = TextBank.getText(56, l);

				listFresh = false;
			}
			String as2[] = TextBank.fillPlaceholder(TextBank.texts[56], requiredPercent);
			TextBank.texts[56] = as2;
			listDirty = false;
		}
		
		// The loop's listDirty test hides the lines until the fill has been done.
		for (int l = 0; l < TextBank.texts[56].length && !listDirty; l++)
			drawTextAligned(TextBank.getText(56, l), 2, 16 * (1 + l) + AppConfig.lineHeight * 3, true, 1);

		menuItemCount = 2;
		drawMenuOptions(11, GameScreen.screenHeight - AppConfig.lineHeight * 3);
		
		// Both exits put the raw table back and mark the list for a new fill.
		if (levelIndex != -1 && (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[16] != 0)) {
			if (menuSelection == 0) {
				nextState = 7;
				listDirty = true;
				listFresh = true;
				TextBank.texts[56] = savedList;
			} else {
				nextState = 8;
				listDirty = true;
				listFresh = true;
				TextBank.texts[56] = savedList;
			}
		}
		drawFooter("OK", " ");
	}

	/**
	 * Result screen after a level ends. It shows world-complete text after a world's last level,
	 * and otherwise a message matched to the saved percentage with retry or next and back rows.
	 */
	public final void showOutcome() {
		int offset = 1;
		// Passing the last level of a world, for example level 28 in world 2 (8 + 20), shows only
		// the world text and goes back to the title menu without saving.
		if (savedPercent >= requiredPercent && levelNumber >= maxLevels[worldIndex] + worldIndex * 10)
		{
			menuItemCount = 1;
			drawMenuOptions(7, GameScreen.screenHeight - AppConfig.lineHeight * 2);
			
			if(worldIndex == 0)
			{
				for (int j = 0; j < TextBank.texts[57].length; j++) 
				    drawTextAligned(TextBank.getText(57, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);
			}
			else
			if(worldIndex == 1)
			{
				for (int j = 0; j < TextBank.texts[58].length; j++) 
					 drawTextAligned(TextBank.getText(58, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);
			}
			else
			if(worldIndex == 2)
			{
			    for (int j = 0; j < TextBank.texts[59].length; j++) 
					drawTextAligned(TextBank.getText(59, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);
			}
		    if (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[16] != 0) {
		    	nextState = 0;
		    	menuSelection = 0;
		    }

		    drawFooter("OK", " ");
		    return;
		}

		if (timeUp != 0)
		{
			// offset goes up twice per line, so the time-up lines are separated by blank rows.
			for (int j = 0; j < TextBank.texts[61].length; j++) {
				drawTextAligned(TextBank.getText(61, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);
				offset++;
			}
		}

		menuItemCount = 2;
		if (savedPercent >= requiredPercent)
			drawMenuOptions(9, GameScreen.screenHeight - AppConfig.lineHeight * 3);
		else
			drawMenuOptions(10, GameScreen.screenHeight - AppConfig.lineHeight * 3);

		int k;
		// Tables by result: 62 for all saved, 63 for passed with the percentage, 64 for none
		// saved, 65 for failed with the percentage; k remembers which one was shown.
		if (savedPercent == 100) 
		{
			k = 62;
			for (int j = 0; j < TextBank.texts[62].length; j++) 
				drawTextAligned(TextBank.getText(62, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);
		} else
		if (savedPercent >= requiredPercent)
		{
			k = 63;
			if (listDirty)
			{
				if (listFresh) 
				{
					savedList = new String[TextBank.texts[63].length];
					for (int l = 0; l < savedList.length; l++)
						savedList[l] = TextBank.getText(63, l);
					listFresh = false;
				}
				String as1[] = TextBank.fillPlaceholder(TextBank.texts[63], savedPercent);
				TextBank.texts[63] = as1;
				listDirty = false;
			}
			for (int j = 0; j < TextBank.texts[63].length; j++) 
				drawTextAligned(TextBank.getText(63, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);
		} else
	    if (savedPercent == 0) 
	    {
		     k = 64;
		     for (int j = 0; j < TextBank.texts[64].length; j++) 
			     drawTextAligned(TextBank.getText(64, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);

	    } 
	    else
	    {
		     k = 65;
		     if (listDirty) 
		     {
			      if (listFresh) 
			      {
				       savedList = new String[TextBank.texts[65].length];
				       for (int l = 0; l < savedList.length; l++)
					        savedList[l] = TextBank.getText(65, l);
				       listFresh = false;
			      }
			      String as[] = TextBank.fillPlaceholder(TextBank.texts[65], savedPercent);
			      TextBank.texts[65] = as;
			      listDirty = false;
		     }
		     for (int j = 0; j < TextBank.texts[65].length; j++)
			      drawTextAligned(TextBank.getText(65, j), 2, 2 + (offset++) * AppConfig.lineHeight, true, 1);

	    }

		// Keys 18 and 17 both leave; the filled table is put back first if it was filled.
		if (levelIndex != -1 && (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[17] != 0)) 
		{
			if (!listDirty) 
				TextBank.texts[k] = savedList;
			listDirty = true;
			listFresh = true;
			if (savedPercent >= requiredPercent)
			{
				// Unlocks the next level only when the newest unlocked one was just passed: world
				// 1, level 14, unlocked 4 gives 14 - 10 = 4, so the count becomes 5.
				if(levelNumber - worldIndex * 10 == unlockedLevels[worldIndex] && unlockedLevels[worldIndex] != maxLevels[worldIndex])
						unlockedLevels[worldIndex]++;

				// Completing both of the first two worlds clears lastWorldLocked, which opens the
				// third.
				if (unlockedLevels[0] == maxLevels[0] && unlockedLevels[1] == maxLevels[1])
					lastWorldLocked = 0;
				saveProgress();
			}
			// Row 0 replays a failed level or moves on to the next after a pass; the other row
			// returns to the title menu.
			if (menuSelection == 0) 
			{
				if (savedPercent >= requiredPercent)
					levelNumber++;
				nextState = 1;
				menuSelection = 0;
			} else
			{
				listDirty = true;
				nextState = 0;
				menuSelection = 0;
			}
		}
		// Key 17 on its own also sends the player to the title menu.
		if (GameScreen.newlyPressed[17] != 0)
			nextState = 0;
	}

	/**
	 * Options menu: skill help (5), rules (11), keys (6), about (10) and back (0); each opens on
	 * its first page.
	 */
	public final void showOptions() {
		GameScreen.drawSpriteAbsolute(bannerSprite, (GameScreen.screenWidth - bannerSprite.width) / 2, 8);
		menuItemCount = 5;
		drawMenuOptions(5, (GameScreen.screenHeight >> 1) + AppConfig.optionsOffset);
        if (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[16] != 0)
		{
		   if (menuSelection == 0) 
		   {
			    nextState = 5;
			    menuSelection = 0;
			    menuIndex = 0;
		   }
	     
	       if (menuSelection == 1) 
	       {
				menuIndex = 0;
				nextState = 11;
				menuSelection = 0;
		   }
		   
		   if (menuSelection == 2) 
		   {
				nextState = 6;
				menuIndex = 0;
				menuSelection = 0;
		   }
		   if (menuSelection == 3) 
		   {
				nextState = 10;
				menuIndex = 0;
				menuSelection = 0;
	       }
		   if (menuSelection == 4) 
		   {
			    nextState = 0;
		     	menuSelection = 0;
		   }
	 }
     drawFooter("OK", " ");
	}
	
	/**
	 * Asks to quit. OK on row 1 saves and ends the app, other rows go back, and key 17 returns to
	 * the title menu.
	 */
	public final void showExitMenu() {
		int top = bannerSprite.height + 8;
		int space = GameScreen.screenHeight - top;
		int step = space / 5;
		// 11/20 of the free space in 8-bit fixed point: space 200 gives 51200 * 11 / 20 >> 8 =
		// 110.
		int y = (space << 8) * 11 / 20 >> 8;

		GameScreen.drawSpriteAbsolute(bannerSprite, (GameScreen.screenWidth - bannerSprite.width) / 2, 8);
		for (int k = 0; k < TextBank.texts[66].length; k++) {
			drawTextAligned(TextBank.getText(66, k), 2, top + step + k * (AppConfig.charHeight + 2), true, 1);
			// Moves the menu down by k rows for line k, so three text lines add 0 + 1 + 2 = 3
			// character heights.
			y += k * AppConfig.charHeight;
		}

		menuItemCount = 2;
		drawMenuOptions(8, top + y);

		if (GameScreen.newlyPressed[18] != 0)
		{
			if (menuSelection == 1) 
			{
				saveProgress();
				EngineEntry.instance.notifyDestroyed();
			} 
			else
				nextState = 0;
		}
		if (GameScreen.newlyPressed[17] != 0) 
		{
			nextState = 0;
			menuSelection = 0;
		}
	}

	/**
	 * Rows that fit in h pixels, less one: 200 pixels with rowHeight 16 give 12 - 1 = 11.
	 */
	public final int rowsForHeight(int h) {
		int space = h;
		return space / AppConfig.rowHeight - 1;
	}

	/**
	 * Pages of table i at j rows per page, rounded up only when there is at least one full page:
	 * 25 lines at 11 per page give 3, but 5 lines give 0, and callers treat 0 as a special case.
	 */
	public final int pageCount(int i, int j) {
		int k = 0;
		int l = TextBank.texts[i].length % j;
		if (l != 0 && TextBank.texts[i].length / j >= 1)
			k = (TextBank.texts[i].length / j) + 1;
		else
			k = TextBank.texts[i].length / j;
		return k;
	}

	/**
	 * Skill help: one topic per skill (menuIndex 0..7), text table 16 + menuIndex split into
	 * pages; right and left page through each topic and on into the next or previous one.
	 */
	public final void showSkillPages() {
		GameScreen.fillScreenRect(0, AppConfig.lineHeight * 1 - 2, GameScreen.screenWidth, AppConfig.lineHeight * 1 + 4, 0xff000000);
		int j = 16 + menuIndex;
		int k = AppConfig.lineHeight * 2;
		// The space for text leaves room for the skill picture drawn at the bottom.
		int l = rowsForHeight(GameScreen.screenHeight - k - skillSprites[menuIndex].height);
		if (skillSprites[menuIndex] != null)
			GameScreen.drawSpriteAbsolute(skillSprites[menuIndex],
					GameScreen.screenWidth - skillSprites[menuIndex].width >> 1,
					GameScreen.screenHeight - skillSprites[menuIndex].height - 2 - 12);
		pageTotal = pageCount(j, l);
		drawTextAligned(TextBank.getText(72 + menuIndex, 0), 2, AppConfig.menuTopY, true, 0);
		drawMenuList(j, pageOffset, l, k);
		// Going left past page 0 moves to the previous topic's first page, not its last.
		if (GameScreen.newlyPressed[21] != 0) {
			pageOffset--;
			if (pageOffset < 0) {
				menuIndex--;
				pageOffset = 0;
			}
		}
		
		if (GameScreen.newlyPressed[22] != 0) {
			pageOffset++;
			// Going right past the last page opens the next topic; at the last topic pageOffset
			// stays on its last page.
			if (pageOffset >= pageTotal) {
				if (menuIndex != skillPageCount - 1) {
					menuIndex++;
					pageOffset = 0;
				} else
				if (pageTotal > 0)
					pageOffset = pageTotal - 1;
				else
					pageOffset = 0;
			}
		}
		
		if (menuIndex >= skillPageCount)
			menuIndex = skillPageCount - 1;
		if (menuIndex < 0)
			menuIndex = 0;
		if (menuIndex != 0 || pageOffset != 0)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, 4, AppConfig.lineHeight * 1, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX, AppConfig.arrowSrcY, 0);
		
		// The right arrow shows unless this is the last page of the last topic.
		if (menuIndex != skillPageCount - 1 || pageOffset != pageTotal - 1
				&& pageTotal > 0)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, GameScreen.screenWidth - 4 - 16, AppConfig.lineHeight * 1, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX + AppConfig.arrowWidth, AppConfig.arrowSrcY, 0);
		
		if (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[16] != 0) {
			nextState = 3;
			menuSelection = 0;
			menuIndex = 0;
			pageOffset = 0;

		}

		drawFooter("OK", " ");
	}

	/**
	 * Draws page j of table i, k rows per page, starting at row 2 of the screen grid. Rows past
	 * the end of the table are drawn as empty text.
	 */
	public final void drawMenuList(int i, int j, int k, int l) {
		for (int i1 = 0; i1 < k; i1++) {
			if (j * k + i1 >= TextBank.texts[i].length)
				drawTextAligned("", 0, AppConfig.rowHeight * (i1 + 2), true, 1);
			else {
				// an empty first row is removed from the text table
				if (TextBank.getText(i, j * k + i1).equals("") && i1 == 0) {
					Vector vector = new Vector();
					for (int k1 = 0; k1 < TextBank.texts[i].length; k1++)
						vector.addElement(TextBank.texts[i][k1]);

					vector.removeElementAt(j * k + i1);
					TextBank.texts[i] = new String[vector.size()];
					for (int l1 = 0; l1 < vector.size(); l1++)
						TextBank.texts[i][l1] = (String) vector.elementAt(l1);

				}
				drawTextAligned(TextBank.getText(i, j * k + i1), 0, AppConfig.rowHeight * (i1 + 2), true, 1);
			}
		}
	}

	/**
	 * Rules pages from table 15; the header shows "page n of m", or the short form "n-m" on
	 * screens under 125 pixels wide.
	 */
	public final void showRules() {
		int i = 2 * AppConfig.lineHeight;
		int j = rowsForHeight(GameScreen.screenHeight - i);
		rulesPageCount = pageCount(15, j);

		GameScreen.fillScreenRect(0, AppConfig.lineHeight * 1 - 2, GameScreen.screenWidth, AppConfig.lineHeight * 1 + 4, 0xff000000);

		if (GameScreen.screenWidth < 125)
			drawTextAligned((new StringBuffer(String.valueOf(TextBank.getText(67, 0)))).append(" ").append(menuIndex + 1).append("-").append(rulesPageCount)
					.toString(), 2, AppConfig.menuTopY, true, 0);
		else
			drawTextAligned((new StringBuffer(String.valueOf(TextBank.getText(67, 0)))).append(" ").append(menuIndex + 1).append(" ").append(TextBank.getText(71, 0)).append(" ").append(rulesPageCount)
				.toString(), 2, AppConfig.menuTopY, true, 0);
     
		drawMenuList(15, menuIndex, j, i);
		if (GameScreen.newlyPressed[21] != 0)
			menuIndex--;
		
		if (GameScreen.newlyPressed[22] != 0)
			menuIndex++;
		
		// With 0 pages this sets -1 first and the next test brings it back to 0.
		if (menuIndex >= rulesPageCount)
			menuIndex = rulesPageCount - 1;
		
		if (menuIndex < 0)
			menuIndex = 0;
		
		if (menuIndex != 0)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, 4, AppConfig.menuTopY, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX, AppConfig.arrowSrcY, 0);
		
		if (menuIndex != rulesPageCount - 1)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, GameScreen.screenWidth - 15, AppConfig.lineHeight * 1, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX + AppConfig.arrowWidth, AppConfig.arrowSrcY, 0);
		
		if (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[16] != 0) {
			nextState = 3;
			menuSelection = 0;
			menuIndex = 0;
			pageOffset = 0;

		}

		drawFooter("OK", "");
	}

	/**
	 * About pages from table 14; the page count is left out of the title when there is a single
	 * page.
	 */
	public final void showAbout() {
		int k = 2 * AppConfig.lineHeight;
		int l = rowsForHeight(GameScreen.screenHeight - k);
		int aboutPageCount = pageCount(14, l);

		GameScreen.fillScreenRect(0, AppConfig.lineHeight * 1 - 2, GameScreen.screenWidth, AppConfig.lineHeight * 1 + 4, 0xff000000);
		
		if (aboutPageCount > 1)
			drawTextAligned((new StringBuffer(String.valueOf(TextBank.getText(69, 0)))).append(" ").append(menuIndex + 1).append(" ").append(TextBank.getText(71, 0)).append(" ").append(aboutPageCount)
					.toString(), 2, AppConfig.menuTopY, true, 0);
		else
			drawTextAligned(TextBank.getText(69, 0), 2, AppConfig.menuTopY, true, 0);
		
		drawMenuList(14, menuIndex, l, k);
		if (GameScreen.newlyPressed[21] != 0)
			menuIndex--;
		
		if (GameScreen.newlyPressed[22] != 0)
			menuIndex++;
		
		if (menuIndex >= aboutPageCount)
			menuIndex = aboutPageCount - 1;
		
		if (menuIndex < 0)
			menuIndex = 0;
		
		// The arrows are not drawn at all when the text is shorter than one page and pageCount
		// returned 0.
		if (menuIndex != 0 && aboutPageCount != 0)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, 4, AppConfig.menuTopY, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX, AppConfig.arrowSrcY, 0);
		if (menuIndex != aboutPageCount - 1 && aboutPageCount != 0)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, GameScreen.screenWidth - 4 - 16, AppConfig.menuTopY, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX + AppConfig.arrowWidth, AppConfig.arrowSrcY, 0);
		
		if (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[16] != 0) {
			nextState = 3;
			menuSelection = 0;
			menuIndex = 0;
			pageOffset = 0;

		}
		drawFooter("OK", "");
	}
	
	/**
	 * Key help pages from table 24, with the same paging as the rules screen.
	 */
	public final void showKeys() {
		int k = 2 * AppConfig.lineHeight;
		int l = rowsForHeight(GameScreen.screenHeight - k);
		keysPageCount = pageCount(24, l);

		GameScreen.fillScreenRect(0, AppConfig.lineHeight * 1 - 2, GameScreen.screenWidth, AppConfig.lineHeight * 1 + 4, 0xff000000);
		
		drawTextAligned((new StringBuffer(String.valueOf(TextBank.getText(70, 0)))).append(" ").append(menuIndex + 1).append(" ").append(TextBank.getText(71, 0)).append(" ").append(keysPageCount)
					.toString(), 2, AppConfig.menuTopY, true, 0);
			
		drawMenuList(24, menuIndex, l, k);
		if (GameScreen.newlyPressed[21] != 0)
			menuIndex--;
		
		if (GameScreen.newlyPressed[22] != 0)
			menuIndex++;
		
		if (menuIndex >= keysPageCount)
			menuIndex = keysPageCount - 1;
		
		if (menuIndex < 0)
			menuIndex = 0;
		
		if (menuIndex != 0)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, 4, AppConfig.menuTopY, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX, AppConfig.arrowSrcY, 0);
		if (menuIndex != keysPageCount - 1)
			GameScreen.drawSpriteRegionFlipped(fontAltSprite, GameScreen.screenWidth - 4 - 16, AppConfig.menuTopY, AppConfig.arrowWidth, AppConfig.arrowHeight, AppConfig.arrowSrcX + AppConfig.arrowWidth, AppConfig.arrowSrcY, 0);
		
		if (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[16] != 0) {
			nextState = 3;
			menuSelection = 0;
			menuIndex = 0;
			pageOffset = 0;

		}
		drawFooter("OK", "");
	}

	/**
	 * Pause menu drawn in place of the level. Row 0 resumes, and the other row ends the level and
	 * opens the outcome screen.
	 */
	public final void showPauseMenu() {
		// frameCounter goes up here because updateGame returns early while the pause menu is open.
		frameCounter++;
		menuItemCount = 2;
		drawBackground();
		drawMenuOptions(4, (GameScreen.screenHeight >> 1) - AppConfig.lineHeight);

		if (GameScreen.newlyPressed[19] != 0)
			menuSelection--;

		if (GameScreen.newlyPressed[20] != 0)
			menuSelection++;

		if (menuSelection < 0)
			menuSelection = 0;
		if (menuSelection == menuItemCount)
			menuSelection = menuItemCount - 1;
		
		if (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[17] != 0) {
			if (menuSelection == 0) {
				// Resume is ignored until 10 frames after the pause, so the press that opened the
				// menu cannot close it.
				if (frameCounter > pauseFrame + 10) {
					pauseRequested = false;
					paused = false;
					SoundPlayer.resume();
					return;
				}
			} else {
				nextState = 2;
				enterState(3);
			}
		}
	}

	/**
	 * Draws menuItemCount rows of text table i, one lineHeight apart from y = j. During play the
	 * in-game text bank is used, and the mode-specific one otherwise.
	 */
	public final void drawMenuOptions(int i, int j) {

		for (int k = 0; k < menuItemCount; k++) {
			if (k == menuSelection) {
				// the selected entry blinks
				if ((frameCounter & 0xf) > 7) {
					if (state == 5)
						drawTextAligned(TextBank.getGameText(i, k), 8 + GameScreen.cameraOffsetX,
								k * AppConfig.lineHeight + j, true, 1);
					else
						drawTextAligned(TextBank.getTextForMode(i, k, EngineEntry.gameMode),
								8 + GameScreen.cameraOffsetX, k * AppConfig.lineHeight + j,
								true, 1);
				}
			} else
			if (state == 5)
				drawTextAligned(TextBank.getGameText(i, k),
						8 + GameScreen.cameraOffsetX, k * AppConfig.lineHeight + j, true, 1);
			else
				drawTextAligned(TextBank.getTextForMode(i, k, EngineEntry.gameMode),
						8 + GameScreen.cameraOffsetX, k * AppConfig.lineHeight + j, true, 1);
		}
	}

	/**
	 * Tests one lemming against every object. Objects with trigger 1 catch it anywhere inside
	 * their box and switch it to sequence 14. Others take it away when it stands at the centre x
	 * near the bottom edge and the object is idle.
	 */
	public final void checkObjects(int index) {
		Animator lem = lemmings[index];

		for (int i = 0; i < objectCount; i++) {
			if (AppConfig.objectTrigger[objectType[i]] == 1) {
				if (lem.posX > objectX[i] * AppConfig.scalePercent / 100
						&& lem.posX < (objectX[i] + AppConfig.objectWidths[objectType[i]]) * AppConfig.scalePercent / 100
						&& lem.posY > objectY[i] * AppConfig.scalePercent / 100
						&& lem.posY < (objectY[i] + AppConfig.objectHeights[objectType[i]]) * AppConfig.scalePercent / 100
						&& lem.sequence != 14) 
				{
					// A lemming in sequence 8 is frozen, so the fall test in updateLemmings leaves
					// it alone while sequence 14 plays.
					if (lem.sequence == 8)
						lem.paused = true;
					lem.setSequence(14);
				}
			} else {
				int range = 2;
				if (objectType[i] == 3)
					range = 10;
				// Centre x must match exactly, and the distance to the bottom edge must be under 2
				// pixels, or under 10 for type 3.
				if (lem.posX == (objectX[i] + (AppConfig.objectWidths[objectType[i]] >> 1)) * AppConfig.scalePercent / 100
						&& Math.abs(lem.posY - (objectY[i] + AppConfig.objectHeights[objectType[i]]) * AppConfig.scalePercent / 100) < range
						&& AppConfig.objectTrigger[objectType[i]] == 0
						&& objectTimer[i] <= 0) {
					lem.inPlay = false;
					activeCount--;
					// Starting the timer makes the object busy: tickTimers runs it to objectFrames
					// and back to idle, and a type-4 object goes from -1 to 0 and so becomes
					// visible.
					objectTimer[i]++;
				}
			}
		}

	}

	/**
	 * Draws a bar with left and right labels in the medium system font at the bottom of the
	 * screen; anchor 20 is TOP | LEFT and 24 is TOP | RIGHT.
	 */
	public final void drawStatusBar(String leftText, String rightText,
			int selection) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameScreen.fillScreenRect(0, GameScreen.screenHeight - (font.getHeight() + 3), GameScreen.screenWidth, font.getHeight() + 3, 787714);
        GameScreen.drawText(leftText, 2, GameScreen.screenHeight - (font.getHeight() + 2), 20, 48441, font);
        GameScreen.drawText(rightText, GameScreen.screenWidth - 2, GameScreen.screenHeight - (font.getHeight() + 2), 24, 48441, font);
	}

	/**
	 * Footer drawn with the bitmap font; the right label is placed by charWidth times its length,
	 * not by its measured width.
	 */
	public final void drawFooter(String leftText, String rightText) {
	    GameScreen.fillScreenRect(0, GameScreen.screenHeight - (AppConfig.charHeight + 3), GameScreen.screenWidth, AppConfig.charHeight + 3, 787714);
	    drawTextAligned(leftText, 2, GameScreen.screenHeight - (AppConfig.charHeight + 2), false, 1);
	    drawTextAligned(rightText, (GameScreen.screenWidth - AppConfig.charWidth * rightText.length()) - 2, GameScreen.screenHeight - (AppConfig.charHeight + 2), false, 1);
	}

	// turns a walker around when it meets a blocker
	public final boolean handleLemmingCollision(int index) {
		// The reach is scaled by the speed ratio: numerator 3 over denominator 2 gives reachY 15
		// and reachX 9.
		int reachY = 10 * AppConfig.speedNumerator / AppConfig.speedDenominator;
		int reachX = 6 * AppConfig.speedNumerator / AppConfig.speedDenominator;
		Animator anim = lemmings[index];
		for (int i = 0; i < 20; i++) {
			// Only blockers (sequence 5) in play count. The first one in range decides, and true
			// is returned only when the lemming turned around.
			if (!lemmings[i].inPlay || lemmings[i].sequence != 5 || i == index)
				continue;
			int difY = Math.abs(lemmings[i].posY - anim.posY);
			int difX = Math.abs(lemmings[i].posX - anim.posX);
			if (difY < reachY) {
				if (anim.direction == 1) {
					if (difX == reachX) {
						anim.direction = 0;
						return true;
					}
					// One pixel short of the reach, the lemming moves one pixel in the way it is
					// facing instead of turning.
					if (difX == (reachX - 1)) {
						anim.moveX(1);
						return false;
					}
				} else {
					if (difX == reachX) {
						anim.direction = 1;
						return true;
					}
					if (difX == (reachX - 1)) {
						anim.moveX(-1);
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A hazard box catches a lemming in an area 24 units wide, from 6 to 16 units below the box
	 * top (unscaled). slideX gets the signed distance to the box centre.
	 */
	public final void enterHazard(int index) {
		// Every hazard is tested, so when boxes overlap the last match sets slideX. Example at
		// scale 100: box x 40, y 100 catches x 40..64 and y 101..115 exclusive at both ends, with
		// centre 52, so a lemming at x 45 gets slideX 7.
		for (int i = 0; i < hazardCount; i++) {
			Animator anim = lemmings[index];
			if (anim.posX >= hazardX[i] * AppConfig.scalePercent / 100
					&& anim.posX <= (hazardX[i] + 24) * AppConfig.scalePercent / 100
					&& anim.posY > (hazardY[i] + 6) * AppConfig.scalePercent / 100
					&& anim.posY < (hazardY[i] + 16) * AppConfig.scalePercent / 100) {
				anim.setSequence(12);
				anim.setFrame(0);
				anim.slideX = ((hazardX[i] + 12) * AppConfig.scalePercent / 100) - anim.posX;
			}
		}
	}

	/**
	 * Only lemmings in play are updated, and all updates stop while paused.
	 */
	public final void updateLemmings() {
		for (int i = 0; i < lemmings.length; i++) {
			Animator l2 = lemmings[i];
			if (!l2.inPlay || paused)
				continue;
			// Objects and hazards are checked before movement, so a lemming caught this frame
			// already plays its new sequence below.
			checkObjects(i);
			if (l2.sequence != 12)
				enterHazard(i);
			int j = l2.posX;
			int k = l2.posY;
			// A lemming with nothing solid in the 8 pixels from its feet down starts falling,
			// unless it is climbing, floating, in a hazard, already falling, exploding or frozen.
			if (l2.sequence != 11 && l2.sequence != 8 && l2.sequence != 12
					&& l2.sequence != 0 && l2.sequence != 6
					&& !isSolid(j, k) && !isSolid(j, k + 1)
					&& !isSolid(j, k + 2) && !isSolid(j, k + 3)
					&& !isSolid(j, k + 4) && !isSolid(j, k + 5)
					&& !isSolid(j, k + 6) && !isSolid(j, k + 7) && !l2.paused) {
				int l = l2.sequence;
				l2.setSequence(0);
				// A digger or miner that drops out of its hole starts with counter -5, so it gets
				// five extra pixels of fall before counter reaches fallLimit.
				if (l == 3 || l == 7)
					l2.counter = -5;
			}
			// The floating animation holds on its last frame instead of looping.
			if (l2.sequence != 8) {
				l2.nextFrame();
			} else {
				if (!l2.isLastFrame())
					l2.nextFrame();
			}
			switch (l2.sequence) {
			case 0:
				// Falling moves up to 2 pixels per frame, and floating (case 8) moves 1.
				moveLemming(l2, 2);
				break;

			case 1:
				handleLemmingCollision(i);
				if (l2.direction == 0)
					l2.moveX(-1);
				else
					l2.moveX(1);
				int i1 = l2.posX;
				int j1 = l2.posY;
				// Only climbers test for a wall 12 pixels high one pixel ahead; they start
				// climbing and their working y moves up 4.
				if (l2.climber) {
					if (l2.direction == 1) {
						// A walker facing 12 solid pixels straight ahead starts sequence 11 if its
						// climber flag is set.
						if (isSolid(i1 + 1, j1 - 1)
								&& isSolid(i1 + 1, j1 - 2)
								&& isSolid(i1 + 1, j1 - 3)
								&& isSolid(i1 + 1, j1 - 4)
								&& isSolid(i1 + 1, j1 - 5)
								&& isSolid(i1 + 1, j1 - 6)
								&& isSolid(i1 + 1, j1 - 7)
								&& isSolid(i1 + 1, j1 - 8)
								&& isSolid(i1 + 1, j1 - 9)
								&& isSolid(i1 + 1, j1 - 10)
								&& isSolid(i1 + 1, j1 - 11)
								&& isSolid(i1 + 1, j1 - 12)) {
							l2.setSequence(11);
							j1 -= 4;
						}
					}
					else if (isSolid(i1 - 1, j1 - 1)
							&& isSolid(i1 - 1, j1 - 2)
							&& isSolid(i1 - 1, j1 - 3)
							&& isSolid(i1 - 1, j1 - 4)
							&& isSolid(i1 - 1, j1 - 5)
							&& isSolid(i1 - 1, j1 - 6)
							&& isSolid(i1 - 1, j1 - 7)
							&& isSolid(i1 - 1, j1 - 8)
							&& isSolid(i1 - 1, j1 - 9)
							&& isSolid(i1 - 1, j1 - 10)
							&& isSolid(i1 - 1, j1 - 11)
							&& isSolid(i1 - 1, j1 - 12)) {
						l2.setSequence(11);
						j1 -= 4;
					}
				}
				// step up small slopes, turn around at walls
				for (int l1 = 0; l1 < AppConfig.climbHeight; l1++) {
					if (!isSolid(i1, j1))
						break;
					j1--;
					if (l1 == AppConfig.climbHeight - 1) {
						j1 += AppConfig.climbHeight;
						if (l2.direction == 1)
							i1--;
						else
							i1++;
						l2.direction ^= 1;
					}
				}

				l2.posX = i1;
				l2.posY = j1;
				// Then drops up to climbHeight pixels to follow ground that slopes down.
				for (int i2 = 0; i2 < AppConfig.climbHeight
						&& !isSolid(l2.posX, l2.posY + 1); i2++)
					l2.moveY(1);

				// The exit catches a lemming at the exact exit x and within 3 pixels of its y.
				if (Math.abs(l2.posX - exitX) < 1
						&& Math.abs(l2.posY - exitY) < 4)
					l2.setSequence(2);
				break;

			case 2:
				// When the exit animation ends the lemming counts as saved.
				if (l2.isLastFrame()) {
					l2.inPlay = false;
					activeCount--;
					savedCount++;
				}
				break;

			case 3:
				// Digging down: at the end of each cycle, if any of the 3 pixels under the feet
				// can be dug, a rectangle is cleared and the lemming drops digDownHeight;
				// otherwise it walks.
				if (l2.isLastFrame()) {
					int j2 = 0;
					for (int k2 = 0; k2 < 3; k2++) {
						boolean flag = canDig(l2.posX, l2.posY + k2, 2);
						if (flag)
							j2++;
					}
					if (j2 > 0) {
						terrain.fillMaskedRegion(l2.posX + AppConfig.digDownX, l2.posY, AppConfig.digDownWidth, AppConfig.digDownHeight, true);
						l2.moveY(AppConfig.digDownHeight);
					} else
						l2.setSequence(1);
				}
				break;

			case 4:
				if (l2.isLastFrame()) {
					int k3 = 0;
					// Bashing tests the scaled width ahead at foot level; any diggable pixel
					// clears a box in the facing direction.
					int l3 = 6 * AppConfig.speedNumerator / AppConfig.speedDenominator;
					for (int i5 = 0; i5 < l3; i5++) {
						boolean flag5;
						if (l2.direction == 1)
							flag5 = canDig(l2.posX + i5, l2.posY, l2.direction);
						else
							flag5 = canDig((l2.posX - i5) + 1, l2.posY,
									l2.direction);
						if (flag5)
							k3++;
					}
					if (k3 > 0) {
						if (l2.direction == 1)
							terrain.fillMaskedRegion(l2.posX + AppConfig.bashRightX, l2.posY + AppConfig.bashRightY,
									AppConfig.bashWidth, AppConfig.bashHeight, true);
						else
							terrain.fillMaskedRegion(l2.posX + AppConfig.bashLeftX + 1, l2.posY + AppConfig.bashLeftY,
									AppConfig.bashWidth, AppConfig.bashHeight, true);

						// After a bash it advances up to 3 pixels. A pixel inside a block
						// rectangle stops it, moves it back one pixel, turns it to face the other
						// way and sets it walking.
						for (int j5 = 0; j5 < 3; j5++)
							if (l2.direction == 0) {
								if (!isChangeable(l2.posX - 1, l2.posY, l2.direction)) {
									l2.setSequence(1);
									l2.moveX(1);
									l2.direction = 1;
									break;
								}
								l2.moveX(-1);
							} else {
								if (!isChangeable(l2.posX + 1, l2.posY, l2.direction)) {
									l2.setSequence(1);
									l2.moveX(-1);
									l2.direction = 0;
									break;
								}
								l2.moveX(1);
							}

					} else {
						l2.setSequence(1);
					}
				}
				break;

			case 5:
				// A blocker stays until the ground under it is removed.
				if (!isSolid(l2.posX, l2.posY + 1))
					l2.setSequence(1);
				break;

			case 6:
				if (l2.isLastFrame()) {
					// At the end of the explosion the crater shape is cut only if the pixel under
					// the feet can be dug; the lemming always leaves play.
					if (canDig(l2.posX, l2.posY + 1, l2.direction))
						terrain.drawSpriteAt(boomShape, l2.posX - (8 * AppConfig.scalePercent / 100), l2.posY - (14 * AppConfig.scalePercent / 100));
					l2.inPlay = false;
					activeCount--;
				}
				break;

			case 7:
				if (l2.isLastFrame()) {
					// Mining moves down one pixel each cycle, then clears a slanted box ahead and
					// steps one pixel forward; with nothing diggable it walks.
					l2.moveY(1);
					if (canDig(l2.posX, l2.posY, l2.direction)) {
						if (l2.direction == 1) {
							terrain.fillMaskedRegion(l2.posX + AppConfig.digRightX, l2.posY + AppConfig.digRightY, AppConfig.digWidth, AppConfig.digHeight, true);
							l2.moveX(1);
						} else {
							terrain.fillMaskedRegion(l2.posX + AppConfig.digLeftX, l2.posY + AppConfig.digLeftY, AppConfig.digWidth, AppConfig.digHeight, true);
							l2.moveX(-1);
						}
					} else {
						l2.setSequence(1);
					}
				}
				break;

			case 8:
				moveLemming(l2, 1);
				break;

			case 9:
				if (l2.isLastFrame()) {
					l2.inPlay = false;
					activeCount--;
				}
				break;

			case 10:
				if (l2.isLastFrame()) {
					l2.setFrame(0);
          
					if (l2.direction == 1) {
						for (int k1 = 0; k1 < AppConfig.buildWidth; k1++)
							terrain.fillMaskedRegion(l2.posX + 1 + k1, l2.posY, 1, AppConfig.buildStepHeight, false);

						// Steps forward up to buildSteps pixels, stopping at block rectangles, and
						// checks for blockers at each step.
						for (int l1 = 0; l1 < AppConfig.buildSteps; l1++) {
							if (isChangeable(l2.posX + 1, l2.posY, 1))
								l2.moveX(1);
							handleLemmingCollision(l2.index);
						}
					} else {
						for (int i2 = 0; i2 < AppConfig.buildWidth; i2++)
							terrain.fillMaskedRegion(l2.posX - 6 + i2, l2.posY, 1, AppConfig.buildStepHeight, false);

						for (int j2 = 0; j2 < AppConfig.buildSteps; j2++) {
							if (isChangeable(l2.posX - 1, l2.posY, 0))
								l2.moveX(-1);
							handleLemmingCollision(l2.index);
						}
					}
					// Moves up one brick. A wall 4 pixels ahead, or terrain 10 pixels above,
					// undoes the step and sets it walking.
					l2.moveY(-AppConfig.buildStepHeight);
					if (l2.direction == 1) {
						if (isSolid(l2.posX + 4, l2.posY)
								|| isSolid(l2.posX + 4, l2.posY - 10)
								|| isSolid(l2.posX, l2.posY - 10)) {
							l2.setSequence(1);
							l2.moveX(-(AppConfig.buildSteps - 1));
							l2.moveY(AppConfig.buildStepHeight);
						}
					}
					else if (isSolid(l2.posX - 4, l2.posY)
							|| isSolid(l2.posX - 4, l2.posY - 10)
							|| isSolid(l2.posX, l2.posY - 10)) {
						l2.setSequence(1);
						l2.moveX(AppConfig.buildSteps - 1);
						l2.moveY(AppConfig.buildStepHeight);
					}
					// timer counts bricks; the eighth brick ends building through sequence 13.
					l2.advanceTimer(1);
					if (l2.timer == 8)
						l2.setSequence(13);
				}
				break;

			case 11:
				// Climbing moves up one pixel per frame; terrain within 6 pixels overhead makes it
				// turn, shift 2 pixels back, drop 2 pixels and fall.
				l2.moveY(-1);
				if (isSolid(l2.posX, l2.posY - 1)
						|| isSolid(l2.posX, l2.posY - 2)
						|| isSolid(l2.posX, l2.posY - 3)
						|| isSolid(l2.posX, l2.posY - 4)
						|| isSolid(l2.posX, l2.posY - 5)
						|| isSolid(l2.posX, l2.posY - 6)) {
					if (l2.direction == 1) {
						l2.direction = 0;
						l2.moveX(-2);
					} else {
						l2.moveX(2);
						l2.setDirection(l2.direction ^ 1);
					}
					l2.moveY(2);
					l2.setSequence(0);
				}
				// When the wall beside it ends, it has reached the top: it shifts 2 pixels over
				// the edge and falls onto it.
				if (l2.direction == 1) {
					if (!isSolid(l2.posX + 1, l2.posY)) {
						l2.setFrame(0);
						l2.setSequence(0);
						l2.moveX(2);
					}
				} else if (!isSolid(l2.posX - 1, l2.posY)) {
					l2.setFrame(0);
					l2.setSequence(0);
					l2.moveX(-2);
				}
				break;

			case 12:
				// In a hazard box the lemming slides 1 pixel per frame towards the
				// box centre, stored in slideX.
				if (l2.slideX < 0) {
					l2.slideX++;
					l2.moveX(-1);
				}
				if (l2.slideX > 0) {
					l2.slideX--;
					l2.moveX(1);
				}
				if (l2.isLastFrame()) {
					l2.inPlay = false;
					activeCount--;
				}
				break;

			case 13:
				if (l2.isLastFrame())
					l2.setSequence(1);
				break;

			case 14:
				if (l2.isLastFrame()) {
					l2.inPlay = false;
					activeCount--;
				}
				break;

			default:
				break;
			}
			// fuse counts down, and at 0 the lemming switches to sequence 6; -1
			// means no fuse.
			if (l2.fuse > 0) {
				l2.fuse--;
				if (l2.fuse == 0)
					l2.setSequence(6);
			}
			// Falling more than 14 pixels below the map removes the lemming.
			if (l2.posY > AppConfig.mapHeight + 14) {
				l2.inPlay = false;
				activeCount--;
			}
		}

	}

	/**
	 * Moves a falling lemming down one pixel at a time, up to i pixels, until it lands or changes
	 * sequence.
	 */
	public final void moveLemming(Animator l2, int i) {
		for (int j = 0; j < i; j++) {
			if (l2.floater) {
				l2.advanceTimer(1);
				// With the floater flag set, a fall longer than fallHeight switches to sequence 8.
				if (l2.timer > AppConfig.fallHeight
						&& l2.sequence != 8) {
					l2.setFrame(0);
					l2.setSequence(8);
					return;
				}
			}
			if (isSolid(l2.posX, l2.posY + 1)) {
				// Landing after counter has reached fallLimit kills the lemming (sequence 9),
				// unless it is floating.
				if (l2.counter >= AppConfig.fallLimit
						&& l2.sequence != 8) {
					l2.setFrame(0);
					l2.setSequence(9);
					return;
				}
				// A safe landing resets the float timer and sets it walking one pixel higher; the
				// walking step then settles it back onto the ground.
				l2.timer = 0;
				l2.setSequence(1);
				l2.moveY(-1);
				return;
			}
			l2.addCounter(1);
			l2.moveY(1);
		}
	}

	/**
	 * Handles play input each frame: finds the lemming under the cursor, moves the cursor and
	 * camera, applies the selected skill, works the HUD slots, and handles pause, nuke, follow and
	 * skill cycling.
	 */
	public final void updatePlayerInput() {
		// A lemming is under the cursor when it is within 8 pixels on both axes in screen terms
		// (body 7 pixels above the feet, with scrollOffset); a later array index replaces an
		// earlier one.
		for (int i = 0; i < lemmings.length; i++) {
			Animator l2 = lemmings[i];
			if (!l2.inPlay || followMode != 0
					|| Math.abs((l2.posX - GameScreen.scrollX) - cursorX) >= 8
					|| Math.abs((l2.posY - GameScreen.scrollY - 7) - cursorY - scrollOffset) >= 8)
				continue;
			cursorOnLemming = 1;
			selectedLemming = i;
		}

		Animator l3 = lemmings[selectedLemming];
		if (followMode == 0) {
			camMoved = 0;
			// Held keys move the cursor 4 pixels per frame, and 16 once keys have been held for
			// more than 4 frames; each held key adds to the count.
			if (GameScreen.previousKeys[21] != 0) {
				camHoldFrames++;
				camMoved = 1;
				cursorX -= 4 * camSpeed;
			}
			if (GameScreen.previousKeys[22] != 0) {
				camHoldFrames++;
				camMoved = 1;
				cursorX += 4 * camSpeed;
			}
			if (GameScreen.previousKeys[19] != 0) {
				camHoldFrames++;
				camMoved = 1;
				cursorY -= 4 * camSpeed;
			}
			if (GameScreen.previousKeys[20] != 0) {
				camHoldFrames++;
				camMoved = 1;
				cursorY += 4 * camSpeed;
			}
			if (camMoved == 0)
				camHoldFrames = 0;
			if (camHoldFrames > 4)
				camSpeed = 4;
			else
				camSpeed = 1;
			if (cursorX < 0)
				cursorX = 0;
			// Pushing the cursor against the top or bottom edge scrolls the view 4 pixels per
			// frame within 0..scrollLimit.
			if (cursorY < 0) {
				cursorY = 0;
				if (scrollOffset > 0)
					scrollOffset -= 4;
				else
					scrollOffset = 0;
			}
			if (cursorX > GameScreen.screenWidth - 1)
				cursorX = GameScreen.screenWidth - 1;
			if (cursorY > GameScreen.screenHeight - 1) {
				cursorY = GameScreen.screenHeight - 1;
				if (scrollOffset < scrollLimit)
					scrollOffset += 4;
				else
					scrollOffset = scrollLimit;
			}
			// Pushing against the left or right edge pans 16 pixels. viewX is then kept half a
			// screen from each side of the map: screen 176 and map 480 give 88..391.
			if (cursorX <= 0 && GameScreen.previousKeys[21] != 0)
				viewX -= 16;
			if (cursorX >= GameScreen.screenWidth - 1 && GameScreen.previousKeys[22] != 0)
				viewX += 16;
			if (viewX < (GameScreen.screenWidth >> 1))
				viewX = GameScreen.screenWidth >> 1;
			if (viewX > AppConfig.mapWidth - (GameScreen.screenWidth >> 1) - 1)
				viewX = AppConfig.mapWidth - (GameScreen.screenWidth >> 1) - 1;
			if (cursorY <= 0 && GameScreen.previousKeys[19] != 0)
				viewY -= 4;
			if (cursorY >= GameScreen.screenHeight - 1 && GameScreen.previousKeys[20] != 0)
				viewY += 4;
			GameScreen.centerCamera(viewX, viewY, 1);
		} else {
			// camera follows the selected lemming
			cursorX = l3.posX - GameScreen.scrollX;
			// In follow mode the cursor sits on the selected lemming. If that is under the HUD,
			// the view scrolls down: hudY 150 with cursorY + 6 = 160 adds 20, up to scrollLimit.
			cursorY = (l3.posY - GameScreen.scrollY - 6) - scrollOffset;
			if (cursorY + 6 > hudY) {
				scrollOffset += (cursorY + 6) - hudY + 10;
				if (scrollOffset > scrollLimit)
					scrollOffset = scrollLimit;
			}
			if (cursorY < 0)
				cursorY = 0;
			cursorOnLemming = 1;
			if (viewDelta == 0)
				viewX = l3.posX;
			else
				viewX += viewDelta;
			if (viewX < (GameScreen.screenWidth >> 1))
				viewX = GameScreen.screenWidth >> 1;
			if (viewX > AppConfig.mapWidth - (GameScreen.screenWidth >> 1) - 1)
				viewX = AppConfig.mapWidth - (GameScreen.screenWidth >> 1) - 1;
			GameScreen.centerCamera(viewX, 0, 1);
			if (GameScreen.previousKeys[21] != 0)
				followMode = 0;
			if (GameScreen.previousKeys[22] != 0)
				followMode = 0;
			if (GameScreen.previousKeys[19] != 0)
				followMode = 0;
			if (GameScreen.previousKeys[20] != 0)
				followMode = 0;
		}
               
		if (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[29] != 0) {
			// These sequences count as falling: 0 falling, 9 splat, 12 hazard, 8 floating.
			boolean falling = l3.sequence == 0 || l3.sequence == 9
					|| l3.sequence == 12 || l3.sequence == 8;
			boolean blocking = l3.sequence == 5;
			boolean climbing = l3.sequence == 11;
			int newSequence = skillOrder[selectedSkill];
			// A skill needs remaining uses, no countdown already running (fuse -1), a
			// lemming in play under the cursor, and a different sequence from the current one.
			if (skillCounts[selectedSkill] > 0 && l3.fuse == -1
					&& l3.inPlay && cursorOnLemming == 1
					&& l3.sequence != newSequence) {
				switch (newSequence) {
				case 3:
					if (!falling && !blocking && !climbing) {
						l3.setSequence(3);
						skillCounts[selectedSkill]--;
					}
					break;

				case 4:
					if (!falling && !blocking && !climbing) {
						l3.setSequence(4);
						skillCounts[selectedSkill]--;
					}
					break;

				case 5:
					if (!falling && !climbing) {
						l3.setSequence(5);
						skillCounts[selectedSkill]--;
					}
					break;

				case 6:
					// The countdown lasts 5 seconds; the number above the lemming shows
					// fuse / frameRate + 1. With frameRate 20, 99 shows 5.
					l3.fuse = GameScreen.frameRate * 5 - 1;
					skillCounts[selectedSkill]--;
					break;

				case 7:
					if (!falling && !blocking && !climbing) {
						l3.setSequence(7);
						skillCounts[selectedSkill]--;
					}
					break;

				// Skill 8 sets the floater flag only once per lemming; a second try uses no charge.
				case 8:
					if (!l3.floater) {
						l3.floater = true;
						skillCounts[selectedSkill]--;
					}
					break;

				case 10:
					if (!falling && !blocking && !climbing) {
						l3.setSequence(10);
						l3.timer = 0;
						skillCounts[selectedSkill]--;
					}
					break;

				// The inner test of climber is already true here, so only the count changes after
				// the flag is set.
				case 11:
					// Skill 11 sets the climber flag once; lemmings in sequences 0, 8, 9 or 12
					// cannot take it.
					if (!falling && !l3.climber) {
						if (!l3.climber)
							l3.climber = true;
						skillCounts[selectedSkill]--;
					}
					break;

				default:
					break;
				}
			}
		}
		// find the HUD slot under the cursor
		int i1 = -1;
		int j = -1;
		for (int yr = 0; yr < 2; yr++) {
			int y1 = hudY + slotHeight * yr;
			// Each row's band runs from its top to y1 + hudY, so a point in the lower row also
			// lies in the upper row's band; the later j replaces i1, so the lower row's slot is
			// kept.
			int y2 = y1 + hudY;
			for (int c = 0; c < 6; c++) {
				int x1 = hudX + slotWidth * c;
				int x2 = x1 + slotWidth;
				j++;
				if (cursorX <= x1 || cursorX >= x2 || cursorY <= y1
						|| cursorY >= y2 || i1 >= j)
					continue;
				i1 = j;
			}

		}

		if (GameScreen.newlyPressed[18] != 0
				|| GameScreen.newlyPressed[29] != 0) {
			// The pause slot pauses on the first press, and a press while paused opens the pause
			// menu.
			if (i1 == 6) {
				menuSelection = 0;
				if (paused) {
					pauseRequested = true;
					pauseFrame = frameCounter;
				}
				paused = true;
				SoundPlayer.pause();
			} else if (i1 == 7) {
				// The first press on the nuke slot sets nukeState 1, and a second press within
				// frameRate + 2 frames sets 2, which starts the nuke.
				if (nukeState < 2)
					nukeState++;
			} else if (i1 != -1 && i1 != 0 && i1 != 1)
				if (i1 <= 5)
					selectedSkill = i1 - 2;
				else
					selectedSkill = i1 - 4;
		} else
		if (GameScreen.previousKeys[18] != 0
				|| GameScreen.previousKeys[29] != 0)
			if (i1 == 0) {
				spawnRate--;
				if (spawnRate < AppConfig.releaseRates[levelIndex])
					spawnRate = AppConfig.releaseRates[levelIndex];
			} else
			if (i1 == 1) {
				spawnRate++;
				if (spawnRate > 99)
					spawnRate = 99;
			}
		// When the selected skill is used up, the selection moves forward to the next skill with
		// uses left.
		if (skillCounts[selectedSkill] == 0)
			cycleSkill(1);
		// The nuke window lasts frameRate + 2 frames after the first press; then nukeState goes
		// back to 0.
		if (nukeState == 1) {
			nukeTimer++;
			if (nukeTimer == GameScreen.frameRate + 2)
				nukeState = 0;
		}
		// In nukeState 0, holding key 16 starts the nuke at once.
		if (nukeState == 0) {
			if (GameScreen.previousKeys[16] != 0) {
				nukeTimer++;
				nukeState = 2;
			} else {
				nukeTimer = 0;
			}
		}
		if (nukeTimer == GameScreen.frameRate + 2) {
			nukeState = 2;
		}
		// While paused, a fire press on a lemming resumes play.
		if (paused && cursorOnLemming == 1
				&& (GameScreen.newlyPressed[18] != 0 || GameScreen.newlyPressed[29] != 0)) {
			paused = false;
			SoundPlayer.resume();
		}
		// Key 17 pauses; pressed again while paused it opens the pause menu.
		if (GameScreen.newlyPressed[17] != 0) {
			if (paused) {
				pauseRequested = true;
				pauseFrame = frameCounter;
			}
			paused = true;
			SoundPlayer.pause();
		}
        // Key 13 moves the selection to the lemming nearest the cursor and turns on follow mode.
        if (GameScreen.newlyPressed[13] != 0) {
			selectNearestLemming();
			followMode = 1;
		}
		if (followMode == 1 && !lemmings[selectedLemming].inPlay)
			followMode = 0;
        
		if (GameScreen.newlyPressed[14] != 0)
			cycleSkill(-1);
		if (GameScreen.newlyPressed[15] != 0)
			cycleSkill(1);
	}

    /**
     * Advances per-frame animation counters: restarts sound on frame 2, opens the trapdoor and
     * runs object timers.
     */
    public final void tickTimers() {
    	if (frameCounter == 2)
			SoundPlayer.resume();
		// The trapdoor starts opening after frame 10, one frame per tick, and stops at frame 9 of
		// its 10.
		if (frameCounter > 10)
			doorFrame++;
		if (doorFrame > 9)
			doorFrame = 9;
		
		for (int i = 0; i < objectCount; i++) {
			// Trigger-0 objects run only after checkObjects starts them and return to idle at
			// objectFrames; type 4 goes back to -1 and is hidden again.
			if (AppConfig.objectTrigger[objectType[i]] == 0) {
	    	     if(objectType[i] == 4)
	    	     {
		    	    if(objectTimer[i] != -1)
				        objectTimer[i]++;
		    	}
		    	else
		    	if(objectTimer[i] != 0)
						objectTimer[i]++;
		    	
				if (objectTimer[i] == AppConfig.objectFrames[objectType[i]]) {
					if (objectType[i] == 4) {
						objectTimer[i] = -1;
					} else {
						objectTimer[i] = 0;
					}
				}
			} else {
				// Trigger-1 objects loop their animation all the time.
				objectTimer[i]++;
				if (objectTimer[i] == AppConfig.objectFrames[objectType[i]])
					objectTimer[i] = 0;
			}
		}
    }

	/**
	 * Draws play: the pause menu replaces the level when requested; otherwise the map and lemmings
	 * are drawn shifted by gradInset, and the HUD is drawn on top without the shift.
	 */
	public final void drawScene() {
		if (pauseRequested) {
			showPauseMenu();
			return;
		}
		int gradInset = 0;
		outTextY = hudY + 1;
		inTextY = hudY + (hudSprite.height >> 1);
		statusY = 2;
		if (AppConfig.mapHeight < GameScreen.screenHeight) 
				GameScreen.fillScreenRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
		// When the HUD top is below the map, the map moves down by the gap: hudY 180 with
		// mapHeight 160 moves it 20 pixels. The banner goes in the gap if it fits, and the clock
		// goes under it.
		if (hudY - AppConfig.mapHeight > 0) {
			gradInset = hudY - AppConfig.mapHeight;
			scrollOffset = -gradInset;
			if (gradInset > bannerSprite.height) {
				GameScreen.drawSpriteAbsolute(bannerSprite,
						(GameScreen.screenWidth - bannerSprite.width) / 2, 8);
				statusY = gradInset + 1;
			} else
			if (paused)
				statusY = 2;
		} else
		if (scrollLimit > 0)
			gradInset = -scrollOffset;
		GameScreen.translateGraphics(0, gradInset);
		drawTerrainObjects();
		drawLemmings();
		// The shift is removed before drawHud so the HUD stays fixed to the screen.
		GameScreen.translateGraphics(0, -gradInset);
		drawHud();
	}

	public final void drawTerrainObjects() {
		GameScreen.drawSpriteAbsolute(mapSprite,
				GameScreen.cameraOffsetX - GameScreen.scrollX, 0);
		// The trapdoor sheet holds 10 frames stacked vertically; doorFrame picks one, drawn
		// centred on the spawn point.
		GameScreen.drawSpriteRegion(trapdoorSprite, spawnX - (trapdoorSprite.width >> 1),
				spawnY - trapdoorSprite.height / 10, trapdoorSprite.width,
				trapdoorSprite.height / 10, 0, trapdoorSprite.height / 10
						* doorFrame, 0);
		// The exit is drawn centred on its x, with its bottom edge at the exit y.
		GameScreen.drawSprite(exitSprite, exitX - (exitSprite.width >> 1),
				exitY - exitSprite.height);
		for (int i = 0; i < hazardCount; i++) {
			// Hazard boxes play 8 frames of 16 rows; adding i keeps neighbouring boxes out of step.
			GameScreen.drawSpriteRegion(hazardSprite,
					hazardX[i]* AppConfig.scalePercent / 100, hazardY[i] * AppConfig.scalePercent / 100, 24 * AppConfig.scalePercent / 100,
					16 * AppConfig.scalePercent / 100, 0, ((frameCounter + i) & 7) * 16 * AppConfig.scalePercent / 100,
					0);
		}

		for (int j = 0; j < objectCount; j++) {
			// Hidden objects (timer -1) are skipped. The frame is the timer modulo objectFrames,
			// and a flip value other than 0 draws the sprite mirrored.
			if (objectTimer[j] != -1) 
			{
				// type 3 has its frames side by side, the others stacked
				if(objectType[j] == 3)
				{
				    if (objectFlip[j] == 0)
					    GameScreen.drawSpriteRegion(objectSprites[objectType[j]],
								objectX[j] * AppConfig.scalePercent / 100, 
								objectY[j] * AppConfig.scalePercent / 100, 
								AppConfig.objectWidths[objectType[j]] * AppConfig.scalePercent / 100, 
								AppConfig.objectHeights[objectType[j]] * AppConfig.scalePercent / 100,	
								(objectTimer[j] % AppConfig.objectFrames[objectType[j]])
						        * AppConfig.objectWidths[objectType[j]] * AppConfig.scalePercent / 100, 0, 0);
				     else
					     GameScreen.drawSpriteRegion(objectSprites[objectType[j]],
								objectX[j] * AppConfig.scalePercent / 100, 
								objectY[j] * AppConfig.scalePercent / 100,	
								AppConfig.objectWidths[objectType[j]] * AppConfig.scalePercent / 100, 
								AppConfig.objectHeights[objectType[j]] * AppConfig.scalePercent / 100,	
								(objectTimer[j] % AppConfig.objectFrames[objectType[j]])
						        * AppConfig.objectWidths[objectType[j]] * AppConfig.scalePercent / 100, 0, 1);
				}
				else
				{
					if (objectFlip[j] == 0)
					    GameScreen.drawSpriteRegion(objectSprites[objectType[j]],
						    		objectX[j] * AppConfig.scalePercent / 100, 
						    		objectY[j] * AppConfig.scalePercent / 100,
						            AppConfig.objectWidths[objectType[j]] * AppConfig.scalePercent / 100, 
						            AppConfig.objectHeights[objectType[j]] * AppConfig.scalePercent / 100,	
									0, (objectTimer[j] % AppConfig.objectFrames[objectType[j]])
						            * AppConfig.objectHeights[objectType[j]] * AppConfig.scalePercent / 100, 0);
     				 else
					    GameScreen.drawSpriteRegion(objectSprites[objectType[j]],
									objectX[j] * AppConfig.scalePercent / 100, 
									objectY[j] * AppConfig.scalePercent / 100,
									AppConfig.objectWidths[objectType[j]] * AppConfig.scalePercent / 100, 
									AppConfig.objectHeights[objectType[j]] * AppConfig.scalePercent / 100,	
									0, (objectTimer[j] % AppConfig.objectFrames[objectType[j]])
									* AppConfig.objectHeights[objectType[j]] * AppConfig.scalePercent / 100, 1);
				}
			}
		}
	}

	/**
	 * Draws each lemming in play from the shared sheet, using the frame table to place each frame
	 * by its anchor, and adds a countdown number over lit fuses.
	 */
	public final void drawLemmings() {
		int screenOffsetX = GameScreen.cameraOffsetX - GameScreen.scrollX;
		int screenOffsetY = GameScreen.cameraOffsetY - GameScreen.scrollY;
		for (int index = 0; index < lemmings.length; index++) {
			Animator lem = lemmings[index];

			if (lem.inPlay) {

				// Blockers get one more nextFrame here in addition to the one in updateLemmings.
				if (lem.sequence == 5)
					lem.nextFrame();
				int lemX = lem.posX;
				int lemY = lem.posY;
				int lemSequence = lem.sequence;
				int lemFrame = lem.frame;

				// Left-facing climbers and all builders are drawn a few pixels away from their
				// logical position so the sprite lines up with the wall or brick.
				if (lem.sequence == 11) {
					if (lem.direction != 1) {
						lemX += 10*AppConfig.speedNumerator / AppConfig.speedDenominator;
						lemX -= 2;
					}
				} else if (lem.sequence == 10) {
					if (lem.direction == 1) {
						lemY++;
						lemX -= 2;
					} else {
						lemY++;
						lemX += 2;
					}
				}
				
				int currFrame = 0;
				try
				{
				    // A frame index past the end of the sequence's list draws that sequence's
				    // first frame.
				    if(lemFrame >= AppConfig.frameSequences[lemSequence].length)
				    	lemFrame = 0;
				    currFrame = AppConfig.frameSequences[lemSequence][lemFrame];
				} 
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				int offset = currFrame * 6;
				int xOffsetReversed = 0;
				// mirrored frames need their own x offset, cached per frame
				if (lem.direction == 0) {
					if (spriteCache[currFrame] == -1) {
						int frameOffset = AppConfig.frameSequences[lemSequence][0] * 6;
						int frameOffset2 = 0;
						if (lem.sequence == 10)
							frameOffset2 = (spriteData[frameOffset + 4]
									- spriteData[offset + 4] - 5);
						else
							frameOffset2 = (spriteData[frameOffset + 4] - spriteData[offset + 4]);
						int frameOffset3 = spriteData[frameOffset + 2]
								- spriteData[offset + 2];
						int frameWidthOffset = frameOffset2 - frameOffset3;
						spriteCache[currFrame] = spriteData[frameOffset + 4]
								+ frameWidthOffset;
					}
					xOffsetReversed = spriteCache[currFrame];
				} else {
					xOffsetReversed = spriteData[offset + 4];
				}
				
				// The flip passed is direction ^ 1, so the two facings use opposite flips of one
				// set of frames.
				GameScreen.drawSpriteRegionFlipped(allLemmingsSprite,  lemX
								- xOffsetReversed + screenOffsetX,
						          lemY - spriteData[offset + 5]
								+ screenOffsetY, spriteData[offset + 2],
						        spriteData[offset + 3], spriteData[offset + 0],
						        spriteData[offset + 1], lem.direction ^ 1);
				// countdown above a lemming that is about to explode
				if (lem.fuse != -1)
					drawNumber("" + (lem.fuse / GameScreen.frameRate + 1), GameScreen.cameraOffsetX + lem.posX - GameScreen.scrollX,
							GameScreen.cameraOffsetY + (lem.posY - 20) - GameScreen.scrollY, 1, null);
			}
		}

	}

	/**
	 * Draws the HUD: the clock, or blinking pause text, the counts of lemmings out and saved, the
	 * grid sprite with the selected slot framed, two-digit rates and skill counts, and the cursor.
	 */
	public final void drawHud() {
		
		// Stops a negative count, which also matters for updateGame's activeCount == 0 end test on
		// the next frame.
		if (activeCount < 0)
			activeCount = 0;
		
		String timeLeftText = "";
		if (!paused) {
			// Minutes and seconds from frames, with seconds padded to two digits: 6019 frames at
			// frameRate 20 give 300 seconds, shown as 5:00.
			if ((timeLeft / GameScreen.frameRate) % 60 < 10)
				timeLeftText = (new StringBuffer(String.valueOf(TextBank.getGameText(0, 0))))
						.append(timeLeft / GameScreen.frameRate / 60)
						.append(":0").append((timeLeft / GameScreen.frameRate) % 60)
						.toString();
			else
				timeLeftText = (new StringBuffer(String.valueOf(TextBank.getGameText(0, 0))))
						.append(timeLeft / GameScreen.frameRate / 60)
						.append(":").append((timeLeft / GameScreen.frameRate) % 60)
						.toString();
		
		} else
		if ((frameCounter & 7) < 4)
			timeLeftText = TextBank.getGameText(1, 0);
		
		int h = statusY;
		
		// Status bar
		GameScreen.fillScreenRect(0, h - 1, GameScreen.screenWidth, AppConfig.altGlyphHeight + 1, 0);
		drawTextAligned(timeLeftText, 2, h, false, 1);
					
		GameScreen.fillScreenRect(0, hudY, GameScreen.screenWidth - hudSprite.width, GameScreen.screenHeight - hudY + 1, 0);
		
		if (GameScreen.screenWidth <= 128) 
		{
				drawTextAligned((new StringBuffer(String.valueOf(TextBank.getGameText(2, 0)))).append(" ").toString(), 0, outTextY, false, 1);
				drawTextAligned((new StringBuffer(" ")).append(activeCount).append(" ").toString(), 0, outTextY + 11, false, 1);
		} else
				drawTextAligned((new StringBuffer(String.valueOf(TextBank.getGameText(2, 0))))
						.append(" ").append(activeCount).toString(), 0, outTextY, false, 1);
		
		if (savedPercent == 100)
			drawTextAligned("100%", 0, hudY + (hudSprite.height >> 1), false, 1);
		else
		if (GameScreen.screenWidth <= 128) 
		{
			    drawTextAligned((new StringBuffer(String.valueOf(TextBank.getGameText(3, 0)))).append(" ").toString(), 0, inTextY, false, 1);
				drawTextAligned((new StringBuffer(" ")).append(savedPercent).append("%").toString(), 0, inTextY + 11, false, 1);
		} else
			    drawTextAligned((new StringBuffer(String.valueOf(TextBank.getGameText(3, 0))))
			    		.append(" ").append(savedPercent).append("%").toString(), 0, inTextY, false, 1);
		
		// Hud skill selection indicator
		GameScreen.drawSpriteAbsolute(hudSprite, hudX, hudY);
		// The frame around the selected skill follows the slot mapping: column selectedSkill % 4 +
		// 2, top row for skills 0..3.
		GameScreen.drawScreenRect(hudX + (selectedSkill % 4 + 2) * slotWidth, selectedSkill < 4 ? hudY : hudY + slotHeight - 1, slotWidth - 1, slotHeight, 0xFFFFFF00);
		
		// Release Rate
		if (releaseRate < 10)
			drawNumber((new StringBuffer("0")).append(releaseRate).toString(), hudX + 3, hudY + 2, 0, null);
		else
			drawNumber((new StringBuffer("")).append(releaseRate).toString(), hudX + 3, hudY + 2, 0, null);
		
		if (spawnRate < 10)
			drawNumber((new StringBuffer("0")).append(spawnRate).toString(), hudX + slotWidth + 3, hudY + 2, 0, null);
		else
			drawNumber((new StringBuffer("")).append(spawnRate).toString(), hudX + slotWidth + 3, hudY + 2, 0, null);
		
		// Skill remaining
		for (int j = 0; j < 8; j++)
			if (skillCounts[j] != 0) {
				int k = hudX + (j % 4 + 2) * slotWidth + 3;
				int l = (j < 4 ? hudY : hudY + slotHeight) + 2;
				if (skillCounts[j] < 10)
					drawNumber((new StringBuffer("0")).append(skillCounts[j]).toString(), k, l, 0, null);
				else
					drawNumber((new StringBuffer("")).append(skillCounts[j]).toString(), k, l, 0, null);
			}

		if (skillSprites[selectedSkill] != null && GameScreen.screenWidth > 128) {
			GameScreen.drawSpriteAbsolute(skillSprites[selectedSkill],
					GameScreen.screenWidth - skillSprites[selectedSkill].width,
					GameScreen.screenHeight - skillSprites[selectedSkill].height);
		}

		// lock indicator while following a lemming
		if (followMode != 0) {
			GameScreen.drawSpriteAbsolute(lockSprite,
					GameScreen.screenWidth - lockSprite.width - 2, 1);
			cursorOnLemming = 1;
		}

		// Cursor
		if (cursorOnLemming == 0)
			GameScreen.drawSpriteRegionFlipped(cursorSprite, cursorX - 7, cursorY - 7, 14, 13,
					0, 0, 0);
		else
			GameScreen.drawSpriteRegionFlipped(cursorSprite, cursorX - 7, cursorY - 7, 14, 15,
					0, 13, 0);
	}
	
	/**
	 * One play frame: handles hiding, ticks timers, releases lemmings, arms the nuke, updates the
	 * clock and lemmings, reads input, and opens the outcome screen about two seconds after the
	 * level ends.
	 */
	public final void updateGame() {
		
		// If the screen was hidden, play pauses and the pause menu opens.
		if (GameScreen.hidden) {
			paused = true;
			pauseRequested = true;
			pauseFrame = frameCounter;
			SoundPlayer.pause();
			GameScreen.hidden = false;
		}
		
		if (pauseRequested)
			return;
		frameCounter++;
		
		tickTimers();
	
		// Lemmings are released only after frame 20, while not paused and not during the nuke
		// (nukeState 2). The interval is ((100 - spawnRate) >> 1) + 2 frames; spawnRate 50 gives
		// 27 frames, and 99 gives 2.
		if (!paused
				&& frameCounter > 20
				&& nukeState != 2
				&& frameCounter % ((100 - spawnRate >> 1) + 2) == 0
				&& nextLemmingIndex < lemmingCount) {
			lemmings[nextLemmingIndex++].inPlay = true;
			activeCount++;
		}
		if (nukeState == 2) {
			// Each frame the nuke lights at most one new fuse (i = 999 ends the loop), so lemmings
			// explode one after another.
			for (int i = 0; i < 20; i++) {
				if (!lemmings[i].inPlay)
					continue;
				if (lemmings[i].fuse == -1
						&& lemmings[i].sequence != 6) {
					lemmings[i].fuse = GameScreen.frameRate * 5 - 1;
					i = 999;
				}
			}

		}
		
		cursorOnLemming = 0;
		// Whole-number percent: 7 saved of 20 gives 35.
		savedPercent = savedCount * 100 / lemmingCount;
		
		if (!paused)
			timeLeft--;
		
		if (timeLeft < 0)
			timeLeft = 0;
		
		// tick takes the values 1, 2, 3 in turn; if extraValue equals one of them, lemmings skip
		// one frame in three and move at two thirds speed.
		tick++;
		
		if (tick != GameSettings.extraValue)
			updateLemmings();
		
		if (tick > 2)
			tick = 0;
	
		updatePlayerInput();
		
		// level is completed
		if (timeLeft == 0 && exitTimer == 0) {
			timeUp = 1;
			exitTimer = 1;
		}
		
		// The end countdown also starts when no lemming is in play and either all have been
		// released or the nuke has run.
		if (activeCount == 0) {
			if ((nextLemmingIndex >= lemmingCount || nukeState == 2)
					&& exitTimer == 0)
				exitTimer = 1;
			if (nukeState == 2 && exitTimer == 0)
				exitTimer = 1;
		}
		
		if (exitTimer != 0)
			exitTimer++;
		
		// exitTimer starts at 1 and is raised in the same frame, so the outcome screen opens about
		// frameRate * 2 frames after the end.
		if (exitTimer > GameScreen.frameRate * 2) {
			nextState = 2;
			enterState(3);
			SoundPlayer.stop();
		}
	}

	/**
	 * Stops the sound, resets every world to level 1, goes to the title menu, and shows the
	 * purchase screen.
	 */
	public final void endTrial() {
		SoundPlayer.stop();
		nextState = 2;
		enterState(3);
		unlockedLevels[0] = 1;
		unlockedLevels[1] = 1;
		unlockedLevels[2] = 1;
		listDirty = true;
		nextState = 0;
		menuSelection = 0;
		unlockScreen.showPurchaseScreen();
	}

	/**
	 * Steps the selected skill by i, wrapping with & 7 (7 + 1 gives 0, 0 - 1 gives 7), until a
	 * skill with uses left is found. With none, eight steps of one bring it back to where it
	 * started.
	 */
	public final void cycleSkill(int i) {
		for (int j = 0; j < 8; j++) {
			selectedSkill += i;
			selectedSkill &= 7;
			if (skillCounts[selectedSkill] > 0)
				return;
		}

	}

	/**
	 * Points outside the map count as empty, so lemmings can walk off the sides and fall out of
	 * the bottom.
	 */
	public final boolean isSolid(int xPos, int yPos) {
        if (xPos < 0)
			return false;
		if (yPos < 0)
			return false;
		if (xPos >= AppConfig.mapWidth)
			return false;
		if (yPos >= AppConfig.mapHeight)
			return false;
		
		return terrain.isOpaqueAt(xPos, yPos);
	}

    /**
     * Returns false for points inside a block rectangle, and on levelIndex 11 and 24 for some
     * fixed regions too. direction is the facing (0 or 1), or 2 when digging down. The level 11
     * regions apply to 1 and 2, the level 24 region to 0 and 2.
     */
    public final boolean isChangeable(int xPos, int yPos, int direction) {
		
		for (int r = 0; r < blockCount; r++) {

			int x1 = blockRects[r][0];
			int y1 = blockRects[r][1];
			int x2 = blockRects[r][0] + blockRects[r][2];
			int y2 = blockRects[r][1] + blockRects[r][3];
			
            // Both bounds are inclusive, so a rectangle at x 10 with width 5 covers x 10..15.
            if (xPos >= x1 && xPos <= x2 && yPos >= y1 && yPos <= y2)
            {
				return false;
			}

		}

		if ((direction == 1 || direction == 2) && levelIndex == 11) {
			for (int i = 0; i < 4; i++) {
				int x1 = AppConfig.solidRegions[i][0]*AppConfig.scalePercent / 100;
				int y1 = AppConfig.solidRegions[i][1]*AppConfig.scalePercent / 100;
				int x2 = AppConfig.solidRegions[i][0]*AppConfig.scalePercent / 100+ AppConfig.solidRegions[i][2]*AppConfig.scalePercent / 100;
				int y2 = AppConfig.solidRegions[i][1]* AppConfig.scalePercent / 100+ AppConfig.solidRegions[i][3]*AppConfig.scalePercent / 100;
				if (xPos >= x1 && xPos <= x2 && yPos >= y1 && yPos <= y2) {
					return false;
				}
			}

		}
		if ((direction == 0 || direction == 2) && levelIndex == 24) {
			for (int i = 0; i < 1; i++) {
				int x1 = AppConfig.slopeRegions[i][0]*AppConfig.scalePercent / 100;
				int y1 = AppConfig.slopeRegions[i][1]*AppConfig.scalePercent / 100;
				int x2 = AppConfig.slopeRegions[i][0]*AppConfig.scalePercent / 100+ AppConfig.slopeRegions[i][2]*AppConfig.scalePercent / 100;
				int y2 = AppConfig.slopeRegions[i][1]* AppConfig.scalePercent / 100+ AppConfig.slopeRegions[i][3]*AppConfig.scalePercent / 100;
				if (xPos >= x1 && xPos <= x2 && yPos >= y1 && yPos <= y2) {
					return false;
				}
			}
		}
		return true;
	}

    /**
     * True only for opaque terrain that isChangeable also allows.
     */
    public final boolean canDig(int xPos1, int yPos1, int direction) {
		// Negative coordinates are refused before the mask is read.
		if (xPos1 < 0)
			return false;
		if (yPos1 < 0)
			return false;
		if (xPos1 > AppConfig.mapWidth)
			return false;
		if (yPos1 > AppConfig.mapHeight)
			return false;
		
        boolean isSolid = terrain.isOpaqueAt(xPos1, yPos1);
		if(isSolid == false)
			return false;
		
		return isChangeable(xPos1, yPos1, direction);
	}

	/**
	 * Writes eight ints in this order: three unlocked counts, savedExtra, sound mode,
	 * lastWorldLocked, worldIndex, languageIndex. loadProgress reads them back in the same order.
	 */
	public final void saveProgress()
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int mode = unlockScreen.getGameMode();
			// In modes below 1, the unlocked counts are reset to 1 both in memory and in the
			// record.
			if(mode < 1)
			{
			    unlockedLevels[0] = 1;
			    unlockedLevels[1] = 1;
			    unlockedLevels[2] = 1;
			}
			
			dos.writeInt(unlockedLevels[0]);
			dos.writeInt(unlockedLevels[1]);
			dos.writeInt(unlockedLevels[2]);
			dos.writeInt(savedExtra);
			dos.writeInt(SoundPlayer.getSoundMode());
			dos.writeInt(lastWorldLocked);
			dos.writeInt(worldIndex);
			dos.writeInt(languageIndex);

			byte data[] = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("Lemmings", true);
			try {
				// When setRecord on the stored id throws, for example with no record yet, the data
				// is added as a new record and its id is kept.
				rs.setRecord(recordId, data, 0, data.length);
			} catch (Exception ex) {
				recordId = rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
			return;
		} catch (Throwable t) {
			return;
		}
	}

	/**
	 * Restores saved progress. With no record under recordId the defaults stay and true is
	 * returned; false means the store or the data could not be read, and the fields read before
	 * the failure are kept.
	 */
	public final boolean loadProgress() {
		try {
			RecordStore rs = RecordStore.openRecordStore("Lemmings", true);
			byte data[] = null;
			try {
				data = rs.getRecord(recordId);
			} catch (InvalidRecordIDException invalidrecordidexception) {
			}
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				unlockedLevels[0] = dis.readInt();
				unlockedLevels[1] = dis.readInt();
				unlockedLevels[2] = dis.readInt();
				
				// The unlocked counts are read first and then reset to 1 in modes below 1, so the
				// rest of the record stays in step.
				int mode = unlockScreen.getGameMode();
				if(mode < 1)
				{
				    unlockedLevels[0] = 1;
				    unlockedLevels[1] = 1;
				    unlockedLevels[2] = 1;
				}
				savedExtra = dis.readInt();
				SoundPlayer.setSoundMode(dis.readInt());
				lastWorldLocked = dis.readInt();
				worldIndex = dis.readInt();
				languageIndex = dis.readInt();

				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception ee) {
			return false;
		}
	}

	/**
	 * Draws the digits of s from a strip of 10 equal cells and returns the x after the last one;
	 * any other character moves 3 pixels.
	 */
	public final int drawNumber(String s, int xPos, int yPos, int fontIndex,
			FrameImage sprite) {
		for (int i = 0; i < s.length(); i++) {
			char myChar = s.charAt(i);
			int digit = -1;
			if (myChar != ' ' && myChar >= '0' && myChar < ':') {
				digit = myChar - 48;
			}

			if (digit == -1) {
				xPos += 3;
			} else if (fontIndex == 0) {
				GameScreen.drawSpriteRegionFlipped(numbersSprite, xPos, yPos,
						numbersSprite.width / 10, numbersSprite.height,
						digit * numbersSprite.width / 10, 0, 0);
				xPos += numbersSprite.width / 10;
			} else {
				GameScreen.drawSpriteRegionFlipped(numbersWhiteSprite, xPos, yPos,
						numbersWhiteSprite.width / 10, numbersWhiteSprite.height,
						digit * numbersWhiteSprite.width / 10, 0, 0);
				xPos += numbersWhiteSprite.width / 10;
			}
		}

		return xPos;
	}

	// first half of the resource fills alphabetUpper, second half alphabetLower
	private void loadAlphabet() {
		try {
			byte[] bs = new byte[4048];
			InputStream resourceAsStream = getClass().getResourceAsStream("/ru_alpa.txt");
			resourceAsStream.read(bs);
			String s1 = decodeUtf8(bs).trim();
			resourceAsStream.close();
			int length = s1.length();
			for (int i = 0; i < length; i++) {
				if (i < length / 2)
					alphabetUpper[i] = s1.substring(i, i + 1);
				else
					alphabetLower[i - length / 2] = s1.substring(i, i + 1);
			}
			return;
		} catch (Exception e1) {
			System.out.println((new StringBuffer("load ru alpa error")).append(e1).toString());
			return;
		}
	}

	/**
	 * Decodes 1- to 3-byte UTF-8 sequences into chars, for example bytes C3 A9 give ((0x03) << 6)
	 * | 0x29 = 0xE9. A sequence cut off at the end of the buffer throws.
	 */
	public final String decodeUtf8(byte[] buffer) {
		char characters[] = new char[buffer.length];
		int i = 0;
		for (int j = 0; j < buffer.length; j++) {
			int c = buffer[j] & 0xff;
			if (c >= 128) {
				if (c < 224)
					c = ((c & 0x1f) << 6) | buffer[++j] & 0x3f;
				else
					c = ((c & 0xf) << 12) | ((buffer[++j] & 0x3f) << 6)
							| buffer[++j] & 0x3f;
				// skip the byte order mark
				if (c == 65279)
					continue;
			}
			characters[i++] = (char) c;
		}

		return new String(characters, 0, i);
	}

	/**
	 * Position i in either table maps to glyph 84 + i, after the fixed glyphs that end at 83, so
	 * upper and lower case share a glyph.
	 */
	private int findGlyphIndex(String s) {
		for (int i = 0; i < alphabetUpper.length; i++) {
			if (s.equals(alphabetUpper[i]) || s.equals(alphabetLower[i]))
				return 84 + i;
		}

		return -1;
	}

	// draws s with the bitmap font (or only measures it) and returns the x after the last glyph;
	// with a target the glyphs are copied into that image
	public final int drawText(String s, int x, int y, boolean measureOnly, FrameImage target, int fontIndex) 
	{
		// Without the main font image, the alternate font is used.
		if (fontSprite == null || fontSprite.image == null)
			fontIndex = 1;
        
		for (int i = 0; i < s.length(); i++) {
			char codePoint = s.charAt(i);
			
			int glyphIndex = -1;
			int trim = 1;
			// Letters of either case map to glyphs 10..35 and digits to 0..9; the switch covers
			// punctuation and accented capitals.
			if (codePoint > '@' && codePoint <= 'Z') {
				glyphIndex = codePoint - 65 + 10;
			} else if (codePoint > '`' && codePoint <= 'z') {
				glyphIndex = codePoint - 97 + 10;
			} else if (codePoint >= '0' && codePoint < ':') {
				glyphIndex = codePoint - 48;
			} else {
				switch (codePoint) {
				case '!':
					glyphIndex = 44;
					break;
				case '"':
					glyphIndex = 55;
					break;
				case '#':
					glyphIndex = 59;
					break;
				case '%':
					glyphIndex = 37;
					break;
				case '&':
					glyphIndex = 47;
					break;
				case '\'':
					glyphIndex = 46;
					break;
				case '(':
					glyphIndex = 57;
					break;
				case ')':
					glyphIndex = 58;
					break;
				case '*':
					glyphIndex = 56;
					break;
				case '+':
					glyphIndex = 52;
					break;
				case ',':
					glyphIndex = 43;
					break;
				case '-':
					glyphIndex = 36;
					break;
				case '.':
					glyphIndex = 42;
					break;
				case '/':
					glyphIndex = 54;
					break;
				case ':':
					glyphIndex = 38;
					break;
				case ';':
					glyphIndex = 39;
					break;
				case '<':
					glyphIndex = 60;
					break;
				case '>':
					glyphIndex = 61;
					break;
				case '?':
					glyphIndex = 45;
					break;
				case '@':
					glyphIndex = 40;
					break;
				case '\\':
					glyphIndex = 53;
					break;
				case '~':
					glyphIndex = 62;
					break;
				case '\u00a1':
					glyphIndex = 82;
					break;
				case '\u00a3':
					glyphIndex = 41;
					break;
				case '\u00bf':
					glyphIndex = 83;
					break;
				case '\u00c0':
					glyphIndex = 68;
					break;
				case '\u00c1':
					glyphIndex = 77;
					break;
				case '\u00c2':
					glyphIndex = 69;
					break;
				case '\u00c4':
					glyphIndex = 75;
					break;
				case '\u00c7':
					glyphIndex = 64;
					break;
				case '\u00c8':
					glyphIndex = 66;
					break;
				case '\u00c9':
					glyphIndex = 65;
					break;
				case '\u00ca':
					glyphIndex = 67;
					break;
				case '\u00cd':
					glyphIndex = 79;
					break;
				case '\u00ce':
					glyphIndex = 70;
					break;
				case '\u00d1':
					glyphIndex = 78;
					break;
				case '\u00d3':
					glyphIndex = 80;
					break;
				case '\u00d4':
					glyphIndex = 71;
					break;
				case '\u00d6':
					glyphIndex = 73;
					break;
				case '\u00d9':
					glyphIndex = 72;
					break;
				case '\u00da':
					glyphIndex = 81;
					break;
				case '\u00dc':
					glyphIndex = 74;
					break;
				case '\u00df':
					glyphIndex = 76;
					break;
				default:
					break;
				}
			}

			String sym = s.substring(i, i + 1);

			if (glyphIndex == -1) {
				glyphIndex = findGlyphIndex(sym);
			}

			// The sheet has 16 glyphs per row: glyph 37 is at column 5, row 2.
			if (glyphIndex != -1) {
				// these glyphs use the full cell width
				if (glyphIndex == 22 || glyphIndex == 32 || glyphIndex == 88
						|| glyphIndex == 91 || glyphIndex == 96 || glyphIndex == 115)
					trim = 0;
				if (!measureOnly) {
					if (fontIndex == 0) {
						if (target == null)
							GameScreen.drawSpriteRegionFlipped(fontSprite, x, y,
									AppConfig.glyphWidth, AppConfig.charHeight,
									(glyphIndex & 0xf) * AppConfig.glyphWidth,
									glyphIndex / 16 * AppConfig.charHeight, 0);
						else
							GameScreen.blitSprite(fontSprite, target,
									(glyphIndex & 0xf) * AppConfig.glyphWidth,
									glyphIndex / 16 * AppConfig.charHeight,
									AppConfig.glyphWidth, AppConfig.charHeight, x, y, 0);
					} else if (target == null)
						GameScreen.drawSpriteRegionFlipped(fontAltSprite, x, y,
								AppConfig.glyphWidth - trim, AppConfig.altGlyphHeight,
								(glyphIndex & 0xf) * AppConfig.glyphWidth + trim,
								glyphIndex / 16 * AppConfig.altGlyphHeight, 0);
					else
						GameScreen.blitSprite(fontAltSprite, target,
								(glyphIndex & 0xf) * AppConfig.glyphWidth + trim,
								glyphIndex / 16 * AppConfig.altGlyphHeight,
								AppConfig.glyphWidth - trim, AppConfig.altGlyphHeight, x, y, 0);
				}
				// The alternate font advances charWidth - trim + 1, so with charWidth 8 most
				// glyphs take 8 pixels and the full-width ones take 9.
				if (fontIndex == 0)
					x += AppConfig.charWidth;
				else
					x += AppConfig.charWidth - trim + 1;
			} else {
				// A character without a glyph advances half a cell, as a space does.
				x += AppConfig.charWidth / 2;
			}
		}

		return x;
	}

	/**
	 * With aligned set, x is used only to measure, and the text is centred on the screen. The
	 * measured width is returned only in that case; otherwise the result is 0.
	 */
	public final int drawTextAligned(String str, int x, int y, boolean aligned, int fontIndex) {
		int strWidth = 0;
		if (aligned) {
			// The width is measured from x, so x does not change where the text lands: a width of
			// 60 on a 176-pixel screen starts at 58.
			strWidth = drawText(str, x, y, true, null, fontIndex) - x;
			drawText(str, (GameScreen.screenWidth - strWidth) >> 1, y, false, null, fontIndex);
		} 
		else
			drawText(str, x, y, false, null, fontIndex);
		
		return strWidth;
	}

	/**
	 * Selects the released lemming (index below lemmingCount) nearest the cursor by squared screen
	 * distance: dx 3 and dy 4 give 25. With none in play the selection stays, but the cursor still
	 * reports a lemming.
	 */
	public final void selectNearestLemming() {
		int temporaryIndex = -1;
		int d = 99999;
		for (int i = 0; i < lemmingCount; i++) {
			if(lemmings[i].inPlay)
			{
			    int xDelta = lemmings[i].posX - GameScreen.scrollX - cursorX;
				int yDelta = (lemmings[i].posY - GameScreen.scrollY - 7) - cursorY - scrollOffset;
				int dh = xDelta * xDelta + yDelta * yDelta;
				if (dh < d) {
					temporaryIndex = i;
					d = dh;
				}
			}
		}
		if (temporaryIndex != -1)
			selectedLemming = temporaryIndex;
		cursorOnLemming = 1;
	}
}
