/*
 * Runs a mobile 3D golf game as one static state machine. The run thread ticks about every 83 ms,
 * turns key codes into bit masks in updateKeys and calls drawFrame, which increments phase and
 * dispatches on nextState to one screen handler. A handler sets up or draws when phase is 1, reads
 * keysPressed, and leaves by setting nextState and phase = 0, often keeping its return screen in
 * callerState. Archives are read through loadResource and readEntry, and texts through getText.
 * syncSave keeps settings, profile and a resumable match in one record. A round runs through
 * states 23, 5 or 33, 3, 15 and 25.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

final class Game implements Runnable
{
	/**
	 * Filled in the constructor from the microedition.platform property; detectPlatform takes the
	 * vendor prefix and, for vendorId 0, the model code from it when the config archive does not
	 * supply them.
	 */
	static String statusText;
	/**
	 * Entries 0 to 2 are switched on by applyFeatureFlags and never cleared afterwards. Entry 2
	 * makes the constructor and run use BufferedCanvas instead of GameCanvas. Entry 3 is set when
	 * config value 9 is 1, and it makes the splash screen load the lens flare image.
	 */
	static boolean[] featureFlags = { false, false, false, false };
	/**
	 * Parallel to codeStrings: findCodeIndex returns the entry at the matched position, and
	 * applyFeatureFlags turns its low three bits into featureFlags; a value of 4 sets
	 * featureFlags[2].
	 */
	static short[] codeValues = { 0, 0, 4, 4, 4, 4 };
	/**
	 * Only counters[0] is read, as default bits applied to featureFlags on every device before any
	 * model bits; the value 2 turns on featureFlags[1].
	 */
	static short[] counters = { 2, 0, 0, 0 };
	/**
	 * Model keys for the binary search in findCodeIndex, so they must stay in ascending character
	 * order. A key only has to match the beginning of an entry to be found.
	 */
	static String[] codeStrings = { "6234#", "E50##", "N70##", "N72##", "N90##", "N93##" };
	static Background background;
	/**
	 * Par of each of the 36 holes, indexed by holeIndex; 0 to 17 belong to the first course and 18
	 * to 35 to the second.
	 */
	static final int[] holePars;
	/**
	 * Tee set used in a career match against each opponentSlot, copied into teeSet by
	 * updateCareerMatchSetup when the match starts.
	 */
	static final int[] opponentTeeSets;
	/**
	 * Four skill levels for each preset golfer slot 0 to 4, passed to Unit.setSkills wherever a
	 * preset golfer or opponent is built.
	 */
	static final int[][] presetSkills;
	/**
	 * Indexed [opponent][tournamentTier] as an inclusive {min, max} range for that opponent's
	 * 18-hole total against par; buildOpponentScores reads rows 0 to 4. For tier 2 and opponent 0
	 * the target lands between -11 and -9.
	 */
	static final int[][][] opponentTotalRanges;
	/**
	 * Per tournamentTier, rising cut-offs on a 0 to 99 roll for hole deltas -2, -1, 0 and +1,
	 * anything at or above the last cut-off giving +2. Tier 0: rolls 0-2 give -2, 3-19 give -1,
	 * 20-59 give par, 60-89 give +1 and 90-99 give +2.
	 */
	static final int[][] holeScoreOdds;
	/**
	 * Price of raising a skill from level n to n + 1 for n from 0 to 3; the shop offers no step
	 * once skill plus pending steps reaches 4.
	 */
	static final int[] UPGRADE_COSTS;
	// The tournament's prize for each place on the leaderboard, times the tier (tournamentTier + 1).
	static final int[] PRIZES;
	/**
	 * Hole lengths indexed [teeSet][holeIndex], shown on the hole preview followed by unit text
	 * 97; each row covers all 36 holes.
	 */
	private static final int[][] holeLengths;
	/**
	 * Number of holes per tee set, derived from holeLengths and used to wrap holeIndex on the hole
	 * preview; each value is 36.
	 */
	static final int[] holeCounts;
	/**
	 * Main sprite sheet, also handed to HudOverlay; sequence 41 is the row cursor, 33 and 35 are
	 * the two arrows, and 42 to 45 are the pieces of the name screen.
	 */
	static SpriteFont spriteSheet;
	static SpriteFont fontLarge;
	/**
	 * These three are scaled from the 176x220 layout by applyLayout through scaleX and scaleY.
	 */
	static int hudTextInset;
	static int nameSlideX;
	static int nameSlideY;
	/**
	 * Screen to return to on back; -1 means none. Handlers treat 6 as the main menu and 14 as the
	 * pause menu, and several change their keys or footers based on it.
	 */
	static int callerState;
	/**
	 * Id of the current screen, dispatched by drawFrame. Setting it to 1 ends the loop in run,
	 * which then saves and closes the application.
	 */
	static int nextState;
	static boolean paused;
	static int stateAfterLoading;
	/**
	 * Zero-based hole from 0 to 35; holes 18 and up belong to the second course, so holeIndex % 18
	 * gives the hole within a course.
	 */
	static int holeIndex;
	/**
	 * One-based hole used by the level select (1-18 and 19-36) and by renderLoading while
	 * holeSelectEnabled is set.
	 */
	static int holeNumber;
	static boolean holeSelectEnabled;
	/**
	 * Step counter for drawSplashScreen, advanced once per call; each value runs one loading job.
	 */
	static int splashStep;
	/**
	 * Step counter for renderLoading; every caller resets it to 0 before entering state 5 or 33.
	 */
	static int initStep;
	static int playerCount;
	/**
	 * The two match slots. golfers[1] is created during startup loading and is read even in
	 * one-player rounds, so it must always be set.
	 */
	static Unit[] golfers;
	/**
	 * The saved profile, null until the name screen creates it or syncSave loads it from the
	 * store.
	 */
	static Unit player;
	static Unit presetGolfer;
	static Unit previewGolfer;
	static Unit tutorialGolfer;
	/**
	 * Terrain of the hole in play; null outside a round, and released before a new one is built.
	 */
	private static Terrain world;
	static long lastTick;
	static long lastFrameTime;
	/**
	 * Grows in resumeGame by the time between lastTick and the moment the game is shown again.
	 */
	static long totalPausedTime;
	static Graphics3D graphics3D;
	static Mesh mesh;
	static Transform transform;
	static boolean sfxEnabled;
	static boolean musicEnabled;
	static boolean hasPlayedRound;
	/**
	 * Language 0 to 6. It picks the pair of string records in loadLevelData and decides whether
	 * prices put the dollar sign before or after the amount.
	 */
	static int languageIndex;
	/**
	 * 0 single play, 1 two golfers with a second one that is not manual, 2 two manual golfers, 3
	 * practice from the career hub, 4 tournament, 5 tutorial. prepareModeEntry, advanceHole and
	 * the save code branch on it.
	 */
	static int gameMode;
	/**
	 * 1 sums strokes against par and 0 counts holes won; the scorecard, results and endCareerMatch
	 * read it.
	 */
	static int scoringMode;
	/**
	 * 0 plays holes 0-17, 1 plays holes 18-35, and 2 plays a single hole picked on the hole
	 * preview (state 16).
	 */
	static int courseChoice;
	/**
	 * Tee set 0 to 2, indexing holeLengths and the tee texts starting at 269.
	 */
	static int teeSet;
	static int bonusCounter;
	/**
	 * A true entry marks a golfer slot as still closed: menus draw it locked and refuse to start
	 * with it, and endCareerMatch clears the following entry after a win.
	 */
	static boolean[] unlocked;
	/**
	 * A true entry marks a tournament tier as closed. drawTournamentSetup locks row i when entry i
	 * - 1 is true, and first place in a tournament clears the next entry.
	 */
	static boolean[] achievements;
	// Set when the round was started from the career hub (28), against the golfer in opponentSlot.
	static boolean careerMatch;
	/**
	 * updateMenu ignores up and down while this is 10; every menu setup here sets it to 0.
	 */
	static byte menuPhase;
	static int menuRow;
	/**
	 * Row restored when coming back to a menu; the main and pause menus store the confirmed row
	 * here before leaving.
	 */
	static byte defaultIndex;
	/**
	 * Opponent slot 0 to 4, also choosing the name text 240 + slot and the skin 4 + slot.
	 */
	static int opponentSlot;
	static String headerText;
	static String[] menuItems;
	static boolean[] menuEnabled;
	/**
	 * Row count of the current menu, set before each updateMenu call.
	 */
	public static int itemCount;
	/**
	 * Marks rows that drawMenuItems shows as locked, greyed and briefly blinking, whenever
	 * initialized is set.
	 */
	static boolean[] itemDisabled;
	static Image backgroundImage;
	/**
	 * Selection bar image built once in drawMenuItems: selectionBarHeight rows of black whose
	 * alpha rises with distance from the right edge, plus one stronger bottom row.
	 */
	static int[] barPixels;
	static int[] fadeAlpha;
	static int[] buffer;
	/**
	 * Set while a match can be continued from main menu row 0; written and read by syncSave.
	 */
	public static boolean hasSavedMatch;
	/**
	 * 0 continues mid-hole through state 33; 1 continues at the next hole through state 25.
	 */
	public static int resumeMode;
	/**
	 * These resume fields are filled by saveGameState, written and read by syncSave, and copied
	 * back into the match by restoreGameState.
	 */
	public static int resumeGameMode;
	public static int resumeScoringMode;
	public static int resumeCourseChoice;
	public static int resumePlayerCount;
	public static int resumeGolferSlot;
	public static boolean resumeSecondManual;
	public static int resumeTeeSet;
	public static boolean resumeFirstIsAi;
	public static boolean resumeSecondIsAi;
	public static int resumeHoleIndex;
	public static int resumeOpponentSlot;
	public static int resumeTerrainBonus;
	public static Point[] resumeBallPositions;
	public static int[][] resumeHoleScores;
	public static int[] resumeHits;
	static int spriteSheetEntry;
	static Random courseRandom;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Set by applyLayout from the platform name; 5 switches keyToMask to a different numbering of
	 * soft keys and arrows.
	 */
	static int keyLayout;
	static String platformName;
	/**
	 * Ratio of the real screen to the 176x220 layout, set in the first step of runScreenStep.
	 */
	static float scaleX;
	static float scaleY;
	/**
	 * Non-zero when the screen is not one of the sizes the splash images were made for, in which
	 * case they are rescaled to the screen.
	 */
	static float offsetX;
	static float offsetY;
	/**
	 * Entries of the /Splash archive holding the logo and the menu background, chosen by
	 * applyLayout from the screen size.
	 */
	static int splashEntry;
	static int menuBackgroundEntry;
	static SpriteFont infoFont;
	static SpriteFont font;
	static SpriteFont menuFont;
	static GameCanvas canvas;
	static BufferedCanvas gameCanvas;
	/**
	 * The first configStringCount config entries kept as text, with the remaining ones parsed as
	 * integers into configValues.
	 */
	static String[] configStrings;
	static int configStringCount;
	static int[] configValues;
	/**
	 * Bit n asks runScreenStep to cache font palette n; 641 covers palettes 0, 7 and 9.
	 */
	static int fontPaletteMask;
	static SpriteFont overlaySprites;
	static int fontBaseIndex;
	/**
	 * Two animated cells loaded from /logo and drawn by drawCell; the end of their animations
	 * decides when startup and hole loading may finish.
	 */
	static SpriteFont[] cursorSprites;
	static Image logo;
	private static boolean showGolfer;
	static int menuRowHeight;
	static int selectionBarHeight;
	static int cursorOffset;
	/**
	 * Frame counter behind the blink of newly opened rows and the shop's short warning; setting it
	 * to 0 restarts both.
	 */
	private static int fadeCounter;
	/**
	 * Scratch matrices for the preview camera built in drawScene3D and drawNameEntry.
	 */
	private static Matrix viewRotation;
	private static Matrix rotMatrix;
	private static Matrix cameraMatrix;
	static HudOverlay menu;
	/**
	 * Rows of the main menu; grows to 10 when holeSelectEnabled adds the level list row.
	 */
	static int menuCount;
	/**
	 * These hold the match settings and golfers replaced by startTutorial; drawFrame puts them
	 * back when the tutorial hole ends.
	 */
	private static int savedGameMode;
	private static int savedScoringMode;
	private static int savedCourseChoice;
	private static Unit[] savedGolfers;
	private static int savedPlayerCount;
	private static int savedTeeSet;
	private static int savedHoleIndex;
	/**
	 * Skill steps bought but not yet applied per stat, and their total price; every shop page
	 * applies both on the right soft key.
	 */
	private static int[] pendingUpgrades;
	private static int pendingCost;
	public static int headerY;
	public static int buttonSpacing;
	public static int rowPadding;
	public static int labelPadding;
	public static int marginY;
	public static int priceTextX;
	public static int labelOffset;
	static String priceText;
	/**
	 * Current x of the scrolling ticker text; setting it to two thirds of the width restarts the
	 * scroll from there.
	 */
	private static int columnX;
	static int bannerOffset;
	static int tickerSpeed;
	static int bannerTop;
	/**
	 * Page 0 or 1 of the item list in drawShopItems, eight items each.
	 */
	private static int pageIndex;
	private static boolean[] secondColumn;
	private static int lastSelected;
	public static int bottomMargin;
	public static int valueColumnX;
	public static int statsTopY;
	public static int groupGap;
	/**
	 * Page 0 or 1 of drawHelpPages.
	 */
	static int helpPage;
	static int listStartY;
	static int helpLineHeight;
	/**
	 * Description page shown by the about screen; -1 makes updateItemPage load requestedPage on
	 * the next frame.
	 */
	static int currentItem;
	static int requestedPage;
	static int pageCount;
	static String infoText;
	static String carouselCaption;
	/**
	 * Line layout of infoText from SpriteFont.layoutText.
	 */
	static short[] wrappedText;
	static int infoTextOffsetY;
	static int[] scratchBuffer;
	/**
	 * Largest area requested from fillScratchBuffer so far, including requests too large to draw.
	 */
	static int maxBufferSize;
	static int cornerRadius;
	/**
	 * 0 shows holes 1 to 9 on the scorecard and 1 shows holes 10 to 18.
	 */
	private static int selectedTab;
	static int titleBarHeight;
	static int infoSpacing;
	static int highlightColor;
	static int rowSize;
	static int tabGap;
	static boolean firstTabSelected;
	static String playerNames;
	static String nameText;
	/**
	 * drawPlayerInfo rebuilds the names line whenever these two differ.
	 */
	static int playerSetId;
	static int cachedPlayerSetId;
	static int lineGap;
	/**
	 * Per-hole scores of the two golfers for the current course, copied as bytes for drawing.
	 */
	static byte[] rowA;
	static byte[] rowB;
	static int barLeft;
	/**
	 * Bit n set marks hole n as reached; drawProgressBar greys out cells whose bit is clear.
	 */
	static int unlockedLevels;
	/**
	 * With 0, an even stroke score is shown as "-"; with any other value positive scores get a "+"
	 * in front.
	 */
	static int signMode;
	static int recordIndex;
	/**
	 * One entry per results row; 0 picks the highlight colours in drawResults.
	 */
	static byte[] rowDone;
	static int overlayActive;
	/**
	 * Start offsets of each scrolled page of the hole text, with breakIndex selecting the current
	 * one.
	 */
	private static int[] lineBreaks;
	private static int breakIndex;
	private static boolean canScrollUp;
	private static boolean canScrollDown;
	static int wrapWidth;
	static int textMargin;
	static int textTop;
	/**
	 * One row of translucent black repeated down the text area by drawHolePreview and
	 * drawStringViewer.
	 */
	private static int[] scanlineBuffer;
	static int bottomY;
	static int titleY;
	static int subtitleY;
	static int maxLines;
	/**
	 * Match type on the setup screen, 0 to 2, labelled with texts 16 to 18; 2 is single play and
	 * hides the opponent row.
	 */
	private static int menuFocus;
	/**
	 * 0 to 4 picks a preset golfer, 5 the saved player.
	 */
	private static int golferSlot;
	static String line1Text;
	static String line2Text;
	static String line3Text;
	/**
	 * Targets of updateSplash: back goes to returnState and confirm to gcState.
	 */
	static int returnState;
	static int gcState;
	/**
	 * Per-hole score against par for each of the five tournament opponents, filled by
	 * buildOpponentScores.
	 */
	static int[][] opponentScores;
	/**
	 * Last hole each tournament opponent has finished, -1 before the first.
	 */
	static int[] opponentLastHole;
	/**
	 * Tournament level 0 to 2. It picks the odds and target ranges for the opponents and
	 * multiplies the prize.
	 */
	static int tournamentTier;
	/**
	 * random drives opponent scores, while windRandom below drives randomRange.
	 */
	static Random random;
	static Image icon;
	/**
	 * Frames spent in the current screen. drawFrame increments it before each dispatch, so a
	 * handler sees 1 on the frame after phase was set to 0.
	 */
	static int phase;
	static int stringIndex;
	/**
	 * Ten times the frame rate, computed by run.
	 */
	static long fps;
	static long lastFrameStart;
	static long updateMillis;
	static long renderMillis;
	static Image offscreenBuffer;
	static Graphics offscreenGraphics;
	static Graphics targetGraphics;
	/**
	 * Cleared by paint while a frame is drawn; run waits for it before starting the next frame.
	 */
	static boolean frameDone;
	/**
	 * Frames left during which keyPressed ignores input.
	 */
	static int keyLock;
	/**
	 * Held keys, keys that went down this frame, keys held last frame, and releases and presses
	 * gathered since the last frame; updateKeys combines them once per frame.
	 */
	static int keysDown;
	static int keysPressed;
	static int previousKeys;
	private static int keysReleased;
	private static int keysQueued;
	static Random windRandom;
	static int footerTextOffset;
	/**
	 * Record image written and read by syncSave.
	 */
	static byte[] saveBuffer;
	private static int courseIndex;
	/**
	 * Current x of the three sliding rows on the name screen, between 41 and 62.
	 */
	private static int[] slideOffsets;
	private static int animFrame;
	private static int nameEntryStep;
	static int nameEntryTop;
	static int lineHeight;
	static int columnCount;
	/**
	 * Letters of the name being typed, at most 8.
	 */
	static char[] letterBuffer;
	static String initials;
	static int nameLength;
	static boolean nameConfirmed;
	/**
	 * Realized players for the 16 sounds and up to 5 music tracks; currentPlayer is whichever one
	 * was started last.
	 */
	static Player[] soundPlayers;
	static Player[] musicPlayers;
	static Player currentPlayer;
	private static boolean initialized;
	/**
	 * Archive opened by loadResource: its path, number of offsets, offsets relative to the data
	 * area, and the entries when they were read into memory.
	 */
	static String resourcePath;
	static int entryCount;
	static int[] entryOffsets;
	static byte[][] entryCache;
	/**
	 * Raw string bytes and end offsets per page; only page 0 is used, and textStrings keeps
	 * decoded strings after the raw data is dropped.
	 */
	static byte[][] textData;
	static short[][] stringOffsets;
	public static String[] textStrings;
	private static String propertyKey;
	private static String recordStoreName;
	/**
	 * Frustum plane terms in 16384 fixed point, recomputed by setCameraAngle.
	 */
	static long frustumLeft;
	static long frustumRight;
	static long frustumBottom;
	static long frustumTop;
	static int cameraAngle;
	public static float projectionScaleX;
	public static float projectionScaleY;
	static Camera camera;
	public static Transform cameraTransform;
	static boolean exitRequested;
	/**
	 * Four-entry histories of key bits for each cheat check; the tmp arrays are used while
	 * shifting and the target arrays hold the sequence to match.
	 */
	static int[] seqC;
	static int[] seqE;
	static int[] seqD;
	static int[] tmpC;
	static int[] tmpE;
	static int[] tmpD;
	static int[] seqF;
	static int[] tmpF;
	static final int[] targetF;
	static final int[] targetC;
	static final int[] targetE;
	static final int[] targetD;
	static int[] seqG;
	static int[] tmpG;
	static final int[] targetG;
	/**
	 * True when loadLinks found no page to show; main menu row 5 is then neither drawn nor
	 * selectable.
	 */
	static boolean moreGamesEmpty;
	/**
	 * Page 0 to 6 of the link browser and its highlighted row.
	 */
	static int currentPage;
	static int selectedRow;
	static SpriteFont cornerSprite;
	static SpriteFont[] spriteSheets;
	/**
	 * Link address per page and row, null where the page or row is not shown.
	 */
	static String[][] linkTable;
	static String orangeUrl;
	static boolean hasOrangeLink;
	static String[] pageTitles;
	static String[] itemLabels;
	/**
	 * Indexes of the rows with links on the current list page, rowCountNow of them.
	 */
	static int[] rowOrder;
	static int rowCountNow;
	static int listTop;
	static SpriteFont textFont;
	/**
	 * Animation state of the two cells drawn by drawCell: time in the current frame, frame index,
	 * sequence, and whether the sequence has reached its end.
	 */
	static int[] cellStates;
	static int[] cellCounts;
	static int[] cellTypes;
	static boolean[] buttonReady;
	static int barHeight;
	static int barPadding;
	static int cornerSpriteEntry;
	/**
	 * While true, main menu row 5 blinks a badge from overlaySprites; syncSave stores the inverse
	 * value.
	 */
	static boolean musicOff;
	static boolean showArrows;
	static int frameTick;
	/**
	 * Set by setSize for a 320x240 screen; drawFrame then shows texts 410 to 412 instead of the
	 * game.
	 */
	static boolean fullscreenMode;
	/**
	 * Set by applyLayout for 176 or 208 wide screens that are 220 high; paint then draws into
	 * offscreenBuffer and copies it to the screen.
	 */
	static boolean doubleBuffered;
	/**
	 * Format of each of the 16 sound entries: 0 MIDI, 1 WAV, 2 AMR.
	 */
	static final int[] musicTypes;
	/**
	 * Track started last, track to restart after an interruption, frames left before restarting
	 * it, and the screen that was active when onPause ran.
	 */
	static int currentTrack;
	static int pendingTrack;
	static int soundDelay;
	static int soundState;
	static int panelY;
	// The tutorial's tip (texts 292-316) that HudOverlay shows; each stroke moves it on.
	static int tutorialTip;
	static int[] indexTable;

	/**
	 * Fills every table and default once when the class loads; screen-dependent values are
	 * overwritten later by applyLayout.
	 */
	static
	{
		String[] modelNames = { "6234", "E50", "N70", "N72", "N90", "N93" };
		background = new Background();
		holePars = new int[] { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 5, 4, 4, 5, 3, 4, 4, 4, 4, 4, 4, 4, 5, 3, 4,
				3, 5, 4, 4 };
		opponentTeeSets = new int[] { 0, 0, 1, 1, 2 };
		presetSkills = new int[][] { { 0, 2, 1, 1 }, { 1, 2, 3, 3 }, { 2, 4, 4, 2 }, { 3, 3, 3, 5 }, { 4, 5, 5, 5 } };
		opponentTotalRanges = new int[][][] { { { 1, 3 }, { -5, -2 }, { -11, -9 } }, { { 2, 4 }, { -4, -1 }, { -10, -7 } }, { { 3, 5 }, { -2, 0 }, { -8, -5 } },
				{ { 4, 6 }, { -1, 1 }, { -6, -4 } }, { { 5, 7 }, { 0, 2 }, { -5, -3 } }, { { 6, 8 }, { 1, 3 }, { -6, -2 } },
				{ { 9, 11 }, { 4, 7 }, { -1, 3 } }, { { 9, 11 }, { 4, 7 }, { -1, 3 } } };
		holeScoreOdds = new int[][] { { 3, 20, 60, 90 }, { 10, 40, 80, 95 }, { 15, 50, 80, 97 } };
		UPGRADE_COSTS = new int[] { 25000, 100000, 250000, 1000000 };
		PRIZES = new int[] { 250000, 100000, 50000, 25000, 10000, 5000 };
		holeLengths = new int[][] { { 275, 389, 279, 103, 385, 290, 102, 311, 242, 293, 301, 275, 286, 97, 378, 258, 121, 313, 273,
				354, 329, 124, 334, 386, 337, 226, 289, 327, 266, 432, 111, 241, 179, 257, 390, 418 },
				{ 303, 430, 324, 142, 438, 325, 136, 367, 273, 318, 359, 341, 298, 120, 458, 284, 142, 384, 331, 374,
				344, 152, 343, 431, 345, 277, 306, 356, 299, 440, 122, 263, 222, 274, 399, 447 },
				{ 362, 467, 401, 181, 484, 385, 157, 426, 309, 401, 404, 405, 348, 177, 511, 316, 174, 423, 428, 425,
				380, 189, 373, 486, 368, 333, 322, 405, 339, 458, 286, 315, 245, 297, 450, 491 } };
		// Derived from holeLengths, so the wrap on the hole preview follows the table size.
		holeCounts = new int[] { holeLengths[0].length, holeLengths[1].length, holeLengths[2].length };
		callerState = -1;
		holeIndex = 0;
		holeNumber = 1;
		holeSelectEnabled = false;
		graphics3D = Graphics3D.getInstance();
		transform = new Transform();
		hasPlayedRound = false;
		languageIndex = 0;
		courseChoice = 0;
		unlocked = new boolean[5];
		achievements = new boolean[3];
		defaultIndex = 1;
		opponentSlot = 0;
		menuItems = new String[20];
		menuEnabled = new boolean[20];
		itemCount = 0;
		hasSavedMatch = false;
		resumeHoleIndex = 0;
		resumeOpponentSlot = 0;
		resumeBallPositions = new Point[2];
		resumeHoleScores = new int[2][36];
		resumeHits = new int[2];
		spriteSheetEntry = 1;
		courseRandom = new Random();
		screenWidth = 0;
		screenHeight = 0;
		// -1 until applyLayout reads the platform name.
		keyLayout = -1;
		platformName = null;
		configStringCount = 2;
		fontPaletteMask = 641;
		fontBaseIndex = 0;
		cursorSprites = new SpriteFont[2];
		menuRowHeight = 16;
		selectionBarHeight = 13;
		cursorOffset = -1;
		viewRotation = new Matrix();
		rotMatrix = new Matrix();
		cameraMatrix = new Matrix();
		// Message box used for the tutorial offer and drawn by drawTutorialOffer.
		menu = new HudOverlay(null);
		menuCount = 9;
		savedGolfers = new Unit[2];
		pendingUpgrades = new int[4];
		priceText = null;
		bannerOffset = 27;
		tickerSpeed = 2;
		bannerTop = 0;
		listStartY = 30;
		helpLineHeight = 18;
		currentItem = -1;
		pageCount = 9;
		infoTextOffsetY = 0;
		scratchBuffer = new int[screenWidth * screenHeight / 2];
		maxBufferSize = 0;
		cornerRadius = 9;
		titleBarHeight = 20;
		infoSpacing = 25;
		highlightColor = 16777215;
		rowSize = 12;
		firstTabSelected = true;
		playerNames = "";
		nameText = "";
		cachedPlayerSetId = 15;
		lineGap = 4;
		rowA = new byte[18];
		rowB = new byte[18];
		signMode = 5;
		rowDone = new byte[8];
		overlayActive = 1;
		textMargin = 10;
		textTop = 48;
		bottomY = 90;
		titleY = 10;
		subtitleY = 30;
		maxLines = 7;
		opponentScores = new int[5][18];
		opponentLastHole = new int[5];
		tournamentTier = 2;
		random = new Random();
		phase = 0;
		stringIndex = 0;
		fps = 0L;
		offscreenBuffer = null;
		offscreenGraphics = null;
		frameDone = true;
		windRandom = new Random();
		footerTextOffset = 4;
		saveBuffer = new byte[283];
		courseIndex = 0;
		// Resting x of the three name screen rows; the selected one slides out to 62.
		slideOffsets = new int[] { 41, 41, 41 };
		nameEntryTop = 31;
		lineHeight = 45;
		columnCount = 4;
		// characters reachable from each keypad key
		char[][] keyChars = { { ' ', '0' }, { '1', '.', ',', '?', '!', '\'' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
				{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
				{ 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' }, { '-', '+', ':', '/', '@', '&', '*' } };
		letterBuffer = new char[8];
		textData = new byte[2][];
		stringOffsets = new short[2][];
		propertyKey = "MIDlet-Version";
		recordStoreName = "VJGolf3D";
		cameraAngle = 0;
		camera = new Camera();
		new Transform();
		cameraTransform = new Transform();
		exitRequested = false;
		seqC = new int[] { 0, 0, 0, 0 };
		seqE = new int[] { 0, 0, 0, 0 };
		seqD = new int[] { 0, 0, 0, 0 };
		tmpC = new int[] { 0, 0, 0, 0 };
		tmpE = new int[] { 0, 0, 0, 0 };
		tmpD = new int[] { 0, 0, 0, 0 };
		seqF = new int[] { 0, 0, 0, 0 };
		tmpF = new int[] { 0, 0, 0, 0 };
		targetF = new int[] { 262144, 524288, 262144, 524288 };
		targetC = new int[] { 262144, 524288, 512, 2048 };
		targetE = new int[] { 262144, 524288, 32768, 131072 };
		targetD = new int[] { 262144, 524288, 512, 32768 };
		seqG = new int[] { 0, 0, 0, 0 };
		tmpG = new int[] { 0, 0, 0, 0 };
		targetG = new int[] { 262144, 524288, 131072, 131072 };
		cellStates = new int[2];
		cellCounts = new int[2];
		cellTypes = new int[2];
		buttonReady = new boolean[2];
		barHeight = 32;
		barPadding = 2;
		cornerSpriteEntry = 7;
		musicOff = true;
		fullscreenMode = false;
		doubleBuffered = false;
		musicTypes = new int[] { 0, 0, 0, 0, 0, 1, 1, 0, 1, 2, 2, 2, 0, 1, 1, 1 };
		currentTrack = -1;
		pendingTrack = -1;
		soundDelay = 0;
		soundState = -1;
		panelY = 179;
	}

	final static Terrain getTerrain()
	{
		return world;
	}

	final static Unit[] getGolfers()
	{
		return golfers;
	}

	/**
	 * loadConfig must run before detectPlatform, which reads configStrings and configValues[9].
	 * The canvas has to exist before the thread starts, since run draws through it from the first
	 * frame.
	 */
	Game()
	{
		loadConfig();

		statusText = System.getProperty("microedition.platform");
		detectPlatform();

		if (featureFlags[2])
		{
			gameCanvas = new BufferedCanvas(this);
			gameCanvas.setFullScreenMode(true);
		}
		else
		{
			canvas = new GameCanvas(this);
			canvas.setFullScreenMode(true);
		}

		resumeBallPositions[0] = new Point();
		resumeBallPositions[1] = new Point();

		paused = false;
		phase = 0;
		nextState = 0;
		playerCount = 1;
		world = null;
		// From here the main loop runs on its own thread; nextState 0 starts with paintTransition.
		new Thread(this).start();
	}

	final static void loadConfig()
	{
		// keepData true keeps every entry in memory, so both readEntry calls return cached arrays
		// that stay valid after clearResources.
		loadResource("/config", true);

		byte[] textBytes = readEntry(0, false);
		byte[] offsetBytes = readEntry(1, false);
		clearResources();

		if (offsetBytes != null)
		{
			// Offset table: a 16-bit little-endian count, then one 16-bit little-endian end offset
			// per entry. Each end offset lies one byte past its text, so the separator byte is
			// dropped.
			int count = (offsetBytes[0] & 0xff) | ((offsetBytes[1] & 0xff) << 8);
			short[] offsets = new short[count];

			for (int idx = 0; idx < count; idx++)
				offsets[idx] = (short) ((offsetBytes[idx * 2 + 2] & 0xff) + ((offsetBytes[idx * 2 + 3] & 0xff) << 8));

			configStrings = new String[configStringCount];
			configValues = new int[count - configStringCount];

			for (int idx = 0; idx < configStringCount; idx++)
			{
				// Entry 0 starts at 0 and each later entry right after the previous end offset.
				// With offsets 5 and 9, entry 0 is bytes 0-3 and entry 1 bytes 5-7.
				int start = (idx == 0)
					? 0
					: offsets[idx - 1] & 0xffff;
				int len = (offsets[idx] & 0xffff) - start - 1;

				// An empty entry leaves the string null, which detectPlatform treats as not set.
				if (len > 0)
					configStrings[idx] = new String(textBytes, start, len);
			}

			for (int idx = configStringCount; idx < count; idx++)
			{
				int start = (idx == 0)
					? 0
					: offsets[idx - 1] & 0xffff;
				int len = (offsets[idx] & 0xffff) - start - 1;
				int value = 0;
				boolean negative = false;

				// Parses an optional leading minus and decimal digits. For "-12": '-' sets
				// negative, '1' gives 1 without multiplying since k is 1, '2' gives 12, and the
				// sign makes -12.
				for (int k = 0; k < len; k++)
				{
					int ch = textBytes[start++] & 0xffff;

					if (ch == '-')
						negative = true;
					else
					{
						if (negative && k > 1)
							value *= 10;
						else if (k > 0)
							value *= 10;

						value += ch - '0';
					}
				}

				if (negative)
					value = -value;

				configValues[idx - configStringCount] = value;
			}
		}
	}

	/**
	 * State 0: phases 2 and 3 clear a 416x416 black area, every call sleeps 50 ms, and on phase 3
	 * it hands over to the startup steps of state 2.
	 */
	final static void paintTransition(Graphics graphics)
	{
		try
		{
			if (phase > 1)
			{
				graphics.setClip(0, 0, 416, 416);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 416, 416);
			}

			Thread.sleep(50L);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (phase == 3)
		{
			phase = 0;
			nextState = 2;
		}
	}

	final static void detectPlatform()
	{
		String vendor = null;
		String model = null;
		int vendorId = -1;

		// Config strings take priority over the platform property: entry 0 gives the vendor prefix
		// and entry 1 the model, with "#" meaning no model.
		if (configStrings != null && configStrings[0] != null)
		{
			vendor = configStrings[0];

			if (configStrings[1] != null && !configStrings[1].equals("#"))
				model = configStrings[1];
		}

		if (statusText != null)
		{
			if (vendor == null)
				vendor = statusText.substring(0, 3);

			if (vendor.equalsIgnoreCase("Nok"))
				vendorId = 0;
			else if (vendor.equalsIgnoreCase("Son"))
				vendorId = 1;
			else if (vendor.equalsIgnoreCase("Sam"))
				vendorId = 2;

			int idx;

			// Only vendorId 0 reads the model from the property, taking characters 5 up to the
			// first slash, so "Abcde123/1.0" gives "123".
			if (model == null && (idx = statusText.indexOf("/")) != -1)
			{
				if (vendorId == 0)
					model = statusText.substring(5, idx);
			}
		}

		int flags = 0;

		// With no model the flags stay 0 and only the defaults from counters[0] apply.
		if (model != null)
			flags = findCodeIndex(model);

		applyFeatureFlags(vendorId, flags);

		if (configValues[9] == 1)
			featureFlags[3] = true;
	}

	// binary search of the model code table, returning the matching flag value
	private final static int findCodeIndex(String key)
	{
		int hi;
		int lo = 0;
		int mid = (hi = codeStrings.length - 1) >> 1;
		int pos = 0;
		char ch = key.charAt(0);
		int len = key.length();

		// Compares one character at a time: a match moves on to the next character, a mismatch
		// restarts at the first one and halves the range. For "E50", mid 2 "N70" is greater so hi
		// becomes 1, mid 0 "6234#" is less so lo becomes 1, and mid 1 "E50##" matches all three
		// characters.
		while (lo <= hi)
		{
			char c;

			if ((c = codeStrings[mid].charAt(pos)) == ch)
			{
				if (++pos == len)
					break;

				ch = key.charAt(pos);
			}
			else if (c > ch)
			{
				hi = mid - 1;
				mid = (hi + lo) >> 1;
				pos = 0;
				ch = key.charAt(0);
			}
			else
			{
				lo = mid + 1;
				mid = (hi + lo + 1) >> 1;
				pos = 0;
				ch = key.charAt(0);
			}
		}

		// lo above hi means the range emptied without a match, which gives 0.
		if (lo <= hi)
			return codeValues[mid];

		return 0;
	}

	/**
	 * Sets featureFlags 0 to 2 from the bits of counters[0] and then from the model flags. It only
	 * ever sets entries, so a model cannot turn a default off.
	 */
	private final static void applyFeatureFlags(int vendorId, int flags)
	{
		for (int bit = 0; bit < 3; bit++)
		{
			if ((counters[0] & (1 << bit)) != 0)
				featureFlags[bit] = true;
		}

		if (flags != 0)
		{
			for (int bit = 0; bit < 3; bit++)
			{
				if ((flags & (1 << bit)) != 0)
					featureFlags[bit] = true;
			}
		}
	}

	/**
	 * Loads the menu background once; later callers reuse it until backgroundImage is set to null.
	 */
	public final static void loadSplashImage()
	{
		if (backgroundImage == null)
		{
			// keepData false keeps only the offsets, so readEntry reopens the archive to read this
			// one image.
			loadResource("/Splash", false);

			byte[] bytes;
			backgroundImage = Image.createImage(bytes = readEntry(menuBackgroundEntry, false), 0, bytes.length);

			clearResources();

			// Non-zero offsets mean the image was not made for this screen, so ImageFilter
			// rescales it to exactly screenWidth by screenHeight.
			if (offsetX != 0.0F || offsetY != 0.0F)
			{
				int[] pixels = new int[backgroundImage.getWidth() * backgroundImage.getHeight()];
				backgroundImage.getRGB(pixels, 0, backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());

				ImageFilter filter = new ImageFilter(backgroundImage.getWidth(), backgroundImage.getHeight(), pixels);
				FilterResult result = filter.scale(screenWidth, screenHeight, false);
				backgroundImage = Image.createRGBImage((int[]) result.getPixels(), screenWidth, screenHeight, false);
			}
		}
	}

	public final static void loadLogoImages()
	{
		loadResource("/logo", true);

		// Each width uses two consecutive entries, one per cursor sprite: 128 uses 0 and 1, 176
		// and 208 use 2 and 3 (also the default), 240 and 352 use 4 and 5.
		int index = 2;

		switch (screenWidth)
		{
			case 128:
				index = 0;
				break;

			case 176:
			case 208:
				index = 2;
				break;

			case 240:
				index = 4;
				break;

			case 352:
				index = 4;
				break;

			default:
				break;
		}

		cursorSprites[0] = new SpriteFont();
		cursorSprites[0].load(readEntry(index++, false), 0);
		// The image caches are built while the archive is open; clearResources then drops the raw
		// entries.
		cursorSprites[0].buildImageCache(0, 0, -1, -1);

		cursorSprites[1] = new SpriteFont();
		cursorSprites[1].load(readEntry(index, false), 0);
		cursorSprites[1].buildImageCache(0, 0, -1, -1);

		clearResources();
	}

  /**
   * Startup loading for state 2, spread over frames: the switch runs a step only on the phase
   * values it lists, and other frames just redraw the progress screen. Fonts, sounds, sprites, the
   * badge and the menu background load in turn, then the save is read and texts are built. The
   * screen then waits for both cursor animations to end before entering stateAfterLoading.
   */
  static final void runScreenStep(Graphics graphics) {
    switch(phase - 1) {
      case 0:
        if (featureFlags[2]) {
          screenWidth = gameCanvas.getWidth();
          screenHeight = gameCanvas.getHeight();
        } else {
          screenWidth = canvas.getWidth();
          screenHeight = canvas.getHeight();
        }

        // Scale against the 176x220 layout; a 240x320 screen gives about 1.36 and 1.45.
        scaleX = (float)screenWidth / 176.0F;
        scaleY = (float)screenHeight / 220.0F;
        // applyLayout needs the screen size measured just above.
        applyLayout();
        wrapWidth = screenWidth - 20;
        graphics3D.setViewport(0, 0, screenWidth, screenHeight);
        graphics3D.setCamera(camera, null);
        break;
      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        try {
          loadLogoImages();
          Terrain.fieldImage = Image.createImage("/field.png");
          cellTypes[0] = 0;
          cellTypes[1] = 4;
          System.gc();
          break;
        } catch (Exception e) {
          break;
        }
      case 4:
        // The font archive stays open with its data from here until the step at phase 27 clears
        // it, so font records can be read across several frames.
        loadResource("/font", true);
        // the font set depends on the screen width
        switch(screenWidth) {
          case 128:
            fontBaseIndex = 0;
            break;
          case 176:
          case 208:
            fontBaseIndex = 4;
            break;
          case 240:
          case 352:
            fontBaseIndex = 8;
        }

        infoFont = new SpriteFont();
        // each font load takes the next record after fontBaseIndex, so on a 176 wide screen infoFont,
        // font, menuFont and charIndex read records 4, 5, 6 and 7 in that order
        infoFont.load(readEntry(fontBaseIndex++, false), 0);
        break;
      case 10:
        infoFont.buildImageCache(0, 0, -1, -1);
        break;
      case 14:
        font = new SpriteFont();
        font.load(readEntry(fontBaseIndex++, false), 0);
        // the HUD's message box draws with textFont
        textFont = font;
        break;
      case 18:
        for(int palette = 0; palette < font.paletteCount; ++palette) {
          // only palettes whose bit is set in fontPaletteMask get a cache; fontPaletteMask 5 builds palettes 0 and
          // 2
          if ((1 << palette & fontPaletteMask) != 0) {
            font.buildImageCache(palette, 0, -1, -1);
          }
        }
        break;
      case 22:
        menuFont = new SpriteFont();
        menuFont.load(readEntry(fontBaseIndex++, false), 0);
        break;
      case 26:
        menuFont.buildImageCache(0, 0, -1, -1);
        // charIndex is the record right after the three fonts.
        SpriteFont.charIndex = readEntry(fontBaseIndex++, false);
        clearResources();
        break;
      case 30:
        loadSounds();
        break;
      case 32:
        loadResource("/sprites", true);
        spriteSheet = new SpriteFont();
        HudOverlay.sprites = spriteSheet;
        spriteSheet.load(readEntry(spriteSheetEntry, false), 0);
        fontLarge = new SpriteFont();
        fontLarge.load(readEntry(3, false), 0);
        fontLarge.buildImageCache(0, 0, -1, -1);
        clearResources();
        spriteSheet.buildImageCache(0, 0, -1, -1);
        // Pixel data is dropped once the image caches exist, to free memory for later steps.
        spriteSheet.pixelData = null;
        spriteSheet.pixelOffsets = null;
        fontLarge.pixelData = null;
        fontLarge.pixelOffsets = null;
        clearResources();
        break;
      case 34:
        // The badge sprites are only needed while musicOff still asks for the blinking badge.
        if (musicOff) {
          loadResource("/igp", true);
          byte[] data = readEntry(21, false);
          clearResources();
          overlaySprites = new SpriteFont();
          overlaySprites.load(data, 0);
        }

        try {
          loadSplashImage();
        } catch (Exception e) {
        }
        break;
      case 36:
        try {
          golfers = new Unit[2];
          presetGolfer = new Unit(false, "");
          tutorialGolfer = new Unit(false, "");
          golfers[1] = new Unit(true, "");
          // Opening without creating throws RecordStoreNotFoundException on the first start, which
          // selects the first-run branch below.
          RecordStore store = RecordStore.openRecordStore(recordStoreName, false);

          try {
            if (store != null) {
              store.closeRecordStore();
            }
          } catch (Exception e) {
          }

          // Reads settings, profile and any resumable match from the store.
          syncSave(false);
          if (hasOrangeLink) {
            languageIndex = 1;
          }

          // stateAfterLoading holds the state entered once loading is done
          stateAfterLoading = 8;
          // With a saved profile the match setup starts on the player's own golfer.
          if (player != null) {
            golferSlot = 5;
          }
        } catch (RecordStoreNotFoundException e) {
          // first start: no saved data yet
          achievements[0] = false;
          achievements[1] = true;
          achievements[2] = true;
          // Writes the first-run defaults at once, so later starts take the other branch.
          syncSave(true);
          unlocked[0] = false;

          for(int index = 1; index < 5; ++index) {
            unlocked[index] = true;
          }

          if (hasOrangeLink) {
            languageIndex = 1;
            stateAfterLoading = 8;
          } else {
            stateAfterLoading = 31;
          }
        } catch (RecordStoreException e) {
        }

        // Texts are built after the language has been read from the store or set by default.
        loadLevelData();
    }

    // From phase 2 on, each frame tiles the field image and draws the logo and both cursor
    // animations.
    if (phase > 1) {
      int tileHeight = Terrain.fieldImage.getHeight();
      int tileWidth = Terrain.fieldImage.getWidth();
      graphics.setClip(0, 0, screenWidth, screenHeight);

      for(int y = 0; y < screenHeight; y += tileHeight) {
        for(int x = 0; x < screenWidth; x += tileWidth) {
          graphics.drawRegion(Terrain.fieldImage, 0, 0, tileWidth, tileHeight, 0, x, y, 0);
        }
      }

      cursorSprites[0].setPalette(1);
      cursorSprites[0].drawSequence(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
      cursorSprites[0].setPalette(0);
      // loading ends only after both cursor animations report ready, then switches to the state
      // kept in stateAfterLoading
      if (cursorSprites[0] != null && cursorSprites[1] != null) {
        drawCell(0, graphics, screenWidth >> 1, screenHeight >> 1);
        drawCell(1, graphics, screenWidth >> 1, screenHeight >> 1);
        if (buttonReady[1] && buttonReady[0]) {
          phase = 0;
          nextState = stateAfterLoading;
        }
      }
    }

  }

	/**
	 * Rebuilds textStrings from the /sp archive for languageIndex; callers run it again after
	 * every language change. The raw page is dropped at the end because textStrings holds decoded
	 * copies.
	 */
	static final void loadLevelData() {
    clearPage(0);
    loadResource("/sp", true);
    // each language uses a pair of records; languageIndex 1 reads records 2 and 3
    byte[] first = readEntry(languageIndex * 2, false);
    byte[] second = readEntry(languageIndex * 2 + 1, false);
    clearResources();
    setPageData(0, first, second);
    buildTexts();
    clearPage(0);
    System.gc();
  }

	/**
	 * State 8, asking whether to play with sound. Row 0 (text 85) turns sound effects and music on
	 * and preloads track 2, row 1 turns both off, and either way the splash loading of state 9
	 * follows.
	 */
	static final void drawTitleScreen(Graphics graphics) {
    if (phase == 1) {
      showGolfer = false;
      initialized = false;
      menuPhase = 0;
      menuRow = 1;
      headerText = getText(2);
      menuItems[0] = getText(85);
      menuEnabled[0] = true;
      menuItems[1] = getText(86);
      menuEnabled[1] = true;
    }

    itemCount = 2;
    updateMenu(graphics, 2);
    drawFooter(graphics, getText(90), null);
    // 0x202000 is the confirm pair from keyToMask: the left soft key or 5/fire.
    if ((keysPressed & 0x202000) != 0) {
      if (menuRow == 0) {
        sfxEnabled = true;
        musicEnabled = true;
        loadMusic(2);
      } else {
        sfxEnabled = false;
        musicEnabled = false;
      }

      phase = 0;
      nextState = 9;
    }

  }

	/**
	 * State 9 loads the logo and arrow images on its first frame, then does one loading job per
	 * frame while a bar grows by 20 px per step; at step 6 releaseResources moves on to the main
	 * menu.
	 */
	static final void drawSplashScreen(Graphics graphics) {
    if (phase == 1) {
      ++phase;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      try {
        loadResource("/Splash", false);
        byte[] data = readEntry(splashEntry, false);
        logo = Image.createImage(data, 0, data.length);
        if (offsetX != 0.0F || offsetY != 0.0F) {
          int[] pixels = new int[logo.getWidth() * logo.getHeight()];
          logo.getRGB(pixels, 0, logo.getWidth(), 0, 0, logo.getWidth(), logo.getHeight());
          ImageFilter imageFilter = new ImageFilter(logo.getWidth(), logo.getHeight(), pixels);
          FilterResult filterResult = imageFilter.scale(screenWidth, screenHeight, false);
          logo = Image.createRGBImage((int[]) filterResult.getPixels(), screenWidth, screenHeight, false);
        }

        clearResources();
        Terrain.arrowImage = Image.createImage("/arrow.png");
        Terrain.arrowShadowImage = Image.createImage("/arrow_shadow.png");
        if (featureFlags[3]) {
          Terrain.flareImage = Image.createImage("/lensflare.png");
        }

        playMusic(2, 1, 100);
      } catch (Exception e) {
      }
    }

    if (splashStep < 6) {
      graphics.drawImage(logo, 0, 0, 20);
      graphics.setColor(-1);
      graphics.fillRect(screenWidth / 2 - 50, screenHeight - 14 - 1, 100, 4);
      graphics.setColor(-16777216);
      // Bar width follows splashStep; step 3 gives 58 px.
      graphics.fillRect(screenWidth / 2 - 49, screenHeight - 14, splashStep * 20 - 2, 2);
    }

    switch(splashStep++) {
      case 1:
        initialized = false;
        showGolfer = true;
        break;
      case 2:
        // Textures and terrain are generated before the preview golfer is created.
        TextureCache.loadTextures();
        Terrain.generate();
        System.gc();
        previewGolfer = new Unit(true, "");
        previewGolfer.setSkin(8);
        break;
      case 3:
        mesh = Terrain.getGolfer();
        break;
      case 4:
        previewGolfer.loadAppearance();
        previewGolfer.node = mesh;
        return;
      case 5:
        return;
      case 6:
        menuFocus = 0;
        phase = 0;
        releaseResources();
    }

  }

	/**
	 * Draws the background, header, optional 3D golfer and the rows of menuItems. Rows with an
	 * empty label take no space, and a null label ends the list.
	 */
	static final void drawMenuItems(Graphics graphics, int count) {
    // Centres the rows vertically; the subtraction happens before the shift. A 220 high screen
    // with 17 px rows and 9 rows starts at (220 - 153) >> 1 = 33.
    int rowY = screenHeight - menuRowHeight * (moreGamesEmpty ? count - 1 : count) >> 1;
    int width = screenWidth;
    // The bar images are built on the first call and reused afterwards.
    if (fadeAlpha == null) {
      try {
        fadeAlpha = new int[width];
        buffer = new int[width];
        barPixels = new int[width * (selectionBarHeight + 1)];

        int column;
        for(column = width - 1; column > 0; --column) {
          // Black with alpha rising towards the left, capped at 136; column 0 stays transparent.
          fadeAlpha[column] = Math.min(136, (width - column) * 3) << 24;

          for(int row = 0; row < selectionBarHeight; ++row) {
            barPixels[row * width + column] = fadeAlpha[column];
          }
        }

        for(column = width - 1; column > 0; --column) {
          buffer[column] = Math.min(255, (width - column) * 4) << 24;
          barPixels[selectionBarHeight * width + column] = buffer[column];
        }
      } catch (Exception e) {
      }
    }

    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (backgroundImage == null) {
      loadSplashImage();
    }

    graphics.drawImage(backgroundImage, 0, 0, 20);
    drawColoredText(graphics, 16777215, 0, headerText.toUpperCase(), 10, 5, 20);
    if (showGolfer) {
      drawScene3D(graphics);
    }

    for(int index = 0; index < count; ++index) {
      // With no link pages, main menu row 5 is disabled and skipped, matching the one row left out
      // of the centring above.
      if (nextState == 6 && index == 5 && moreGamesEmpty) {
        menuEnabled[index] = false;
      } else {
        if (menuItems[index] == null) {
          break;
        }

        if (!menuItems[index].equals("")) {
          font.measureText(menuItems[index].toUpperCase());
          // The bar is cut so it covers the text plus 20 px and then fades. On a 176 wide screen
          // with text 60 wide, barOffset is -97, so gradient columns 97 to 175 are drawn over x 0
          // to 78.
          int barOffset = -1 - Math.max(0, screenWidth - SpriteFont.textWidth - 20);

          try {
            drawPixels(graphics, barPixels, -barOffset, screenWidth, 0, rowY + 1, screenWidth + barOffset, selectionBarHeight, true);
          } catch (RuntimeException e) {
            e.printStackTrace();
          }

          boolean hidden = false;
          String label;
          // The link, tournament and stats screens keep their labels as written; other menus show
          // them in upper case.
          if (21 == nextState || 30 == nextState || 34 == nextState) {
            label = new String(menuItems[index]);
          } else {
            label = new String(menuItems[index].toUpperCase());
          }

          // newly unlocked entries blink for a short while
          if (initialized && 30 != nextState && 21 != nextState && menuEnabled[index] && itemDisabled[index] && fadeCounter < 12 && fadeCounter % 4 < 2) {
            hidden = true;
          }

          if (!hidden) {
            int color = 0;
            // Selected rows get the highlight colour and the cursor sprite, enabled rows white,
            // disabled label rows a pale colour, and locked rows grey.
            if (index == menuRow) {
              color = 15173139;
              spriteSheet.drawSequence(graphics, 41, 2, rowY + 3, 0, 0, 0);
            } else if (menuEnabled[index]) {
              color = 16777215;
            } else {
              color = 16438388;
            }

            if (initialized && itemDisabled[index] && menuEnabled[index]) {
              color = 12171705;
            }

            if (29 == nextState && 8 == index) {
              color = 16438388;
            } else if (28 == nextState && 4 == index) {
              color = 15173139;
            }

            // Main menu row 5 is red unless selected; a blinking badge follows its text while
            // musicOff is set.
            if (nextState == 6 && index == 5) {
              if (index == menuRow || moreGamesEmpty) {
                color = 12171705;
                if (index == menuRow && !moreGamesEmpty) {
                  color = 15173139;
                }
              } else {
                color = 16711680;
              }

              if (musicOff && phase % 5 < 3) {
                overlaySprites.drawSequence(graphics, 0, 15 + SpriteFont.textWidth + 3, rowY + SpriteFont.textHeight, 0, 0, 20);
              }
            }

            drawColoredText(graphics, color, 0, label, 15, rowY - cursorOffset, 20);
          }

          rowY += menuRowHeight;
        }
      }
    }

    ++fadeCounter;
    // Locked rows start a ticker naming the slot to beat; with none, the ticker position resets so
    // the next ticker starts fresh.
    if (nextState != 30 && nextState != 21) {
      boolean anyUnlocked = false;
      if (initialized) {
        for(int index = 0; index < count; ++index) {
          if (itemDisabled[index] && menuEnabled[index]) {
            anyUnlocked = true;
            break;
          }
        }
      }

      if (anyUnlocked) {
        int slot;
        if (nextState == 29 && (!itemDisabled[9] || !menuEnabled[9])) {
          slot = golferSlot;
        } else {
          slot = opponentSlot;
        }

        drawTicker(graphics, getText(79) + " " + getText(239 + slot) + " " + getText(80), tickerSpeed);
      } else {
        columnX = screenWidth - screenWidth / 3;
      }
    }

    if (callerState != -1) {
      drawFooter(graphics, null, getText(88));
    }

  }

	/**
	 * Renders previewGolfer over what is already drawn. The view matrix is the rotation R with
	 * translation -R·eye, eye being (eyeX, eyeY, 170), all in fixed point with 4096 as 1.
	 */
	static final void drawScene3D(Graphics graphics) {
    int sin = MathUtil.sin(900);
    int cos = MathUtil.cos(900);
    // eye position rotated around the vertical axis, fixed point with 12 fraction bits
    int eyeX = -50 * sin + 500 * cos >> 12;
    int eyeY = -50 * cos - 500 * sin >> 12;
    viewRotation.m03 = 0;
    viewRotation.m13 = 0;
    viewRotation.m23 = 0;
    rotMatrix.m03 = 0;
    rotMatrix.m13 = 0;
    rotMatrix.m23 = 0;
    viewRotation.rotateX(-1000);
    rotMatrix.rotateY(-900);
    viewRotation.multiply(rotMatrix);
    cameraMatrix.m00 = viewRotation.m00;
    cameraMatrix.m01 = viewRotation.m01;
    cameraMatrix.m02 = viewRotation.m02;
    cameraMatrix.m03 = -(viewRotation.m00 * eyeX + viewRotation.m01 * eyeY + viewRotation.m02 * 170 >> 12);
    cameraMatrix.m10 = viewRotation.m10;
    cameraMatrix.m11 = viewRotation.m11;
    cameraMatrix.m12 = viewRotation.m12;
    cameraMatrix.m13 = -(viewRotation.m10 * eyeX + viewRotation.m11 * eyeY + viewRotation.m12 * 170 >> 12);
    cameraMatrix.m20 = viewRotation.m20;
    cameraMatrix.m21 = viewRotation.m21;
    cameraMatrix.m22 = viewRotation.m22;
    cameraMatrix.m23 = -(viewRotation.m20 * eyeX + viewRotation.m21 * eyeY + viewRotation.m22 * 170 >> 12);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    setCameraAngle(300);

    try {
      graphics3D.bindTarget(graphics);
      // Colour clearing is off so the 2D background stays behind the model.
      background.setColorClearEnable(false);
      graphics3D.clear(background);
      previewGolfer.render(cameraMatrix);
      graphics3D.releaseTarget();
    } catch (Exception e) {
      ErrorLogger.log(e, "Acme");
      // Releasing in the catch keeps Graphics3D from staying bound after a render failure.
      graphics3D.releaseTarget();
    }

    previewGolfer.animateIdle();
  }

	/**
	 * Moves menuRow with 8/down and 2/up, wrapping and skipping disabled rows, then draws the menu
	 * and handles back.
	 */
	static final void updateMenu(Graphics graphics, int count) {
    if (menuPhase != 10) {
      if ((keysPressed & 0x10000) != 0) {
        // The check keeps the do-while from looping forever when every row is disabled.
        boolean anyEnabled = false;

        for(int index = 0; index < count; ++index) {
          if (menuEnabled[index]) {
            anyEnabled = true;
          }
        }

        if (anyEnabled) {
          do {
            if (++menuRow >= count) {
              menuRow = 0;
            }
          } while(!menuEnabled[menuRow]);
        }
      } else if ((keysPressed & 1024) != 0) {
        boolean anyEnabled = false;

        for(int index = 0; index < count; ++index) {
          if (menuEnabled[index]) {
            anyEnabled = true;
          }
        }

        if (anyEnabled) {
          do {
            if (--menuRow < 0) {
              menuRow = count - 1;
            }
          } while(!menuEnabled[menuRow]);
        }
      }
    }

    drawMenuItems(graphics, count);
    if ((keysPressed & 0x1400000) != 0) {
      // confirm returns to callerState unless it is -1 or the state is 12 or 21; state 10 saves
      // first
      if (callerState != -1) {
        if (nextState != 12 && nextState != 21) {
          if (nextState == 10) {
            syncSave(true);
          }

          menuRow = defaultIndex;
          phase = 0;
          nextState = callerState;
          if (nextState == 6) {
            playMusic(2, 1, 100);
          }
        }
      }
    }

  }

	/**
	 * Shows the tutorial question (text 290) in state 35. Callers have usually set nextState to 23
	 * already, so callerState becomes 23 and declining carries on into the round.
	 */
	static final void offerTutorial() {
    callerState = nextState;
    phase = 0;
    nextState = 35;
    menu.showMessage(290, 5, 4);
  }

	static final void drawTutorialOffer(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(backgroundImage, 0, 0, 20);
    drawScene3D(graphics);
    menu.drawMessageBox(graphics);
    drawFooter(graphics, getText(85), getText(86));
    if ((keysPressed & 0x1600000) != 0) {
      // The left soft key picks text 85, the others pick text 86; phase then counts on from 2000
      // or 1000 while the message box closes.
      phase = (keysPressed & 0x200000) != 0 ? 2000 : 1000;
      menu.setFlags(0, 0);
    }

    if (!menu.isMessageVisible()) {
      // only a phase above 2000 starts gameplay; 1000 or less returns to callerState
      if (phase > 2000) {
        startTutorial();
      } else {
        phase = 0;
        nextState = callerState;
      }
    }

  }

	static final void startTutorial() {
    // keep the current settings so they can be restored afterwards
    savedGameMode = gameMode;
    savedScoringMode = scoringMode;
    savedCourseChoice = courseChoice;
    savedGolfers[0] = golfers[0];
    savedGolfers[1] = golfers[1];
    savedPlayerCount = playerCount;
    savedTeeSet = teeSet;
    savedHoleIndex = holeIndex;
    holeIndex = 0;
    phase = 0;
    tutorialTip = 0;
    callerState = 6;
    // gameMode 5 makes prepareModeEntry start at hole 0 on tee 0; drawFrame restores the saved
    // settings when the tutorial hole ends, unless the saved mode was itself 5.
    gameMode = 5;
    scoringMode = 1;
    courseChoice = 2;
    nextState = 23;
    int[] params = new int[]{0, 0, 0, 0};
    // tutorialGolfer plays alone, taking the name and skin of player when set, else string 240 and skin
    // 4
    golfers[0] = tutorialGolfer;
    playerCount = 1;
    teeSet = 0;
    if (player == null) {
      tutorialGolfer.setName(getText(240));
      tutorialGolfer.setSkin(4);
    } else {
      tutorialGolfer.setName(player.getName());
      tutorialGolfer.setSkin(player.getSkin());
    }

    // All four skills start at 0.
    tutorialGolfer.setSkills(params);
    tutorialGolfer.manual = true;
    tutorialGolfer.initShotDistances();
  }

	/**
     * Main menu. Rows and texts are set up only when phase is 1. The selected row in menuRow
     * decides which state comes next through nextState and callerState.
     */
    static final void updateMainMenu(Graphics graphics) {
        if (phase == 1) {
            logo = null;
            initialized = false;
            showGolfer = true;
            callerState = -1;
            menuPhase = 0;
            headerText = getText(3);
            for (int i = 0; i < menuCount; i++) {
                menuEnabled[i] = true;
            }
            menuItems[0] = getText(4);
            menuItems[1] = getText(5);
            menuItems[2] = getText(6);
            menuItems[3] = getText(7);
            menuItems[4] = getText(8);
            menuItems[6] = getText(9);
            menuItems[5] = getText(385);
            menuItems[7] = getText(55);
            menuItems[8] = getText(10);
            if (holeSelectEnabled) {
                menuItems[menuCount - 1] = getText(366);
                menuEnabled[menuCount - 1] = true;
            }
            // Row 0 continues a saved match and is shown only when one exists; otherwise its label
            // is empty and the cursor moves to row 1.
            menuEnabled[0] = hasSavedMatch;
            if (!hasSavedMatch) {
                menuItems[0] = "";
                if (menuRow == 0) {
                    menuRow = 1;
                }
            }
        }
        updateMenu(graphics, menuCount);
        drawFooter(graphics, getText(90), null);
        // The key sequence of checkLevelListCheat sets holeSelectEnabled and restarts the menu, so the phase 1
        // setup adds row 9, string 366, the level list.
        if (Terrain.cheatMode && !holeSelectEnabled) {
            phase = 0;
            holeSelectEnabled = true;
            // the row that holeSelectEnabled adds
            menuCount++;
            return;
        }
        // The -11 key opens the exit question straight from the menu.
        if ((keysPressed & 0x1000000) != 0) {
            phase = 0;
            // The current state is kept in callerState so screen 36 can return to it. Case 8
            // and the pause menu's back bit follow the same pattern.
            callerState = nextState;
            nextState = 36;
            return;
        }
        if ((keysPressed & 0x202000) != 0) {
            playSound(0, 1, 100, 1);
            // The chosen row is remembered, and the pause menu reopens on it, since its setup
            // copies defaultIndex into menuRow.
            defaultIndex = (byte) menuRow;
            switch (menuRow) {
                case 0:
                    restoreGameState(graphics);
                    return;
                case 1:
                    {
                        golferSlot = 0;
                        careerMatch = false;
                        phase = 0;
                        callerState = 6;
                        gameMode = 1;
                        scoringMode = 1;
                        // pick one of the two courses at random
                        if ((courseRandom.nextInt() & 1) == 1) {
                            // courseChoice picks the course, and holeNumber starts at its first hole:
                            // 1 for course 0 and 19 for course 1. These match the 1-18 and 19-36
                            // ranges of the level select. holeIndex starts at the same hole
                            // number.
                            courseChoice = 0;
                            holeNumber = 1;
                            holeIndex = 1;
                        } else {
                            courseChoice = 1;
                            holeNumber = 19;
                            holeIndex = 19;
                        }
                        nextState = 23;
                        resetMoveCounts();
                        if (player == null) {
                            golfers[0] = presetGolfer;
                            presetGolfer.setName(getText(240));
                            presetGolfer.setSkin(4);
                            presetGolfer.setSkills(presetSkills[0]);
                            presetGolfer.manual = true;
                            presetGolfer.initShotDistances();
                        } else {
                            golfers[0] = player;
                        }
                        opponentSlot = 0;
                        // opponentSlot takes the slot of the first unlocked entry among 1 to 4. If
                        // there is no player and no entry is found, slot 1 is used rather than 0.
                        for (int i = 1; i < 5; i++) {
                            if (unlocked[i]) {
                                // Finds the first closed slot i and picks a random opponent among
                                // 0 to i - 1, all of which are open; with no closed slot
                                // opponentSlot stays 0.
                                opponentSlot = randomRange(0, i - 1);
                                break;
                            }
                        }
                        if (player == null && opponentSlot == 0) {
                            opponentSlot = 1;
                        }
                        // When hasPlayedRound is set the round is not started here. The handler only
                        // leaves nextState at 23.
                        if (!hasPlayedRound) {
                            offerTutorial();
                            return;
                        }
                        break;
                    }
                case 2:
                    careerMatch = false;
                    phase = 0;
                    callerState = 6;
                    nextState = 29;
                    courseChoice = 0;
                    scoringMode = 1;
                    teeSet = 0;
                    golferSlot = player == null ? 0 : 5;
                    menuFocus = 1;
                    opponentSlot = 0;
                    if (unlocked[opponentSlot]) {
                        opponentSlot = 0;
                    }
                    menuRow = 1;
                    return;
                case 3:
                    // Without a profile the name screen (26) starts with a single "A"; with one,
                    // the career hub (18) opens.
                    phase = 0;
                    if (player == null) {
                        nameLength = 1;
                        nameConfirmed = false;
                        initials = "A";
                        letterBuffer[0] = 'A';
                        animFrame = 0;
                        courseIndex = 0;
                        previewGolfer.setXp(10);
                        nextState = 26;
                        previewGolfer.setSkin(courseIndex + 1);
                        previewGolfer.loadAppearance();
                        System.gc();
                        nameEntryStep = 0;
                        gcState = 18;
                        menuRow = 0;
                        return;
                    }
                    player.loadAppearance();
                    System.gc();
                    nextState = 18;
                    menuRow = 0;
                    return;
                case 4:
                    gameMode = 5;
                    startTutorial();
                    return;
                case 5:
                    if (moreGamesEmpty) {
                        return;
                    }
                    // phase -1 becomes 0 on the next frame, so the phase 0 step of loadMoreGames
                    // runs first.
                    phase = -1;
                    callerState = nextState;
                    stopActivePlayer();
                    openMoreGames();
                    break;
                case 6:
                    phase = 0;
                    // callerState 6 marks the main menu as the caller. The options screen tests
                    // for 14 to detect the pause menu.
                    callerState = 6;
                    nextState = 10;
                    menuRow = 1;
                    return;
                case 7:
                    phase = 0;
                    callerState = 6;
                    nextState = 12;
                    return;
                case 8:
                    phase = 0;
                    callerState = nextState;
                    nextState = 36;
                    return;
                case 9:
                    phase = 0;
                    callerState = 6;
                    nextState = 37;
                    menuRow = 1;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Returns to play (state 3) and restarts the golfer's animation from its current values;
     * bonusActive is set again when world.flags has bit 0x100.
     */
    static final void resumeFromPause() {
        nextState = 3;
        if ((world.flags & 0x100) != 0) {
            Terrain.bonusActive = true;
        }
        AnimatedSprite.savedSeq = world.player.currentSeq;
        AnimatedSprite.savedFrameTick = world.player.frameTick;
        AnimatedSprite.savedAnimTime = world.player.animTime;
        world.player.node.animate(world.player.animTime);
        // A negative pendingTrack means no track is restarted.
        if (pendingTrack >= 0) {
            playMusic(pendingTrack, 1, 100);
        }
    }

    static final void updatePauseMenu(Graphics graphics) {
        if (phase == 1) {
            showGolfer = true;
            initialized = false;
            callerState = -1;
            menuPhase = 0;
            menuRow = defaultIndex;
            headerText = getText(46);
            // Rows: 0 resume, 1 quit with save (state 38), 2 options, 3 scorecard, 4 help, 5 exit.
            for (int i = 0; i < 6; i++) {
                menuEnabled[i] = true;
            }
            menuItems[0] = getText(47);
            menuItems[1] = getText(48);
            menuItems[2] = getText(49);
            menuItems[3] = getText(50);
            menuItems[4] = getText(55);
            menuItems[5] = getText(51);
            // && binds before ||, so item 3 is disabled for gameMode 3, gameMode 5, or
            // gameMode 0 together with courseChoice 2.
            if (gameMode == 0 && courseChoice == 2 || gameMode == 3 || gameMode == 5) {
                menuEnabled[3] = false;
            }
        }
        itemCount = 6;
        // with the cheat on, a digit key enters the hole score for the player whose score is still open
        if (world.cheatEnabled && (world.player1Score == 0 || world.mode == 2 && world.player2Score == 0)) {
            int score = 0;
            // Digit key n enters score n and 0 enters 10; the first player whose score is still 0
            // receives it.
            if ((keysPressed & 0x100) != 0) {
                score = 10;
            } else if ((keysPressed & 0x20000) != 0) {
                score = 9;
            } else if ((keysPressed & 0x10000) != 0) {
                score = 8;
            } else if ((keysPressed & 0x8000) != 0) {
                score = 7;
            } else if ((keysPressed & 0x4000) != 0) {
                score = 6;
            } else if ((keysPressed & 0x2000) != 0) {
                score = 5;
            } else if ((keysPressed & 0x1000) != 0) {
                score = 4;
            } else if ((keysPressed & 0x800) != 0) {
                score = 3;
            } else if ((keysPressed & 0x400) != 0) {
                score = 2;
            } else if ((keysPressed & 0x200) != 0) {
                score = 1;
            }
            if (score != 0) {
                if (world.player1Score == 0) {
                    world.player1Score = score;
                } else {
                    world.player2Score = score;
                }
                // Clearing keysPressed keeps updateMenu from reading 2 or 8 as cursor moves in the
                // same frame.
                keysPressed = 0;
            }
        }
        // # turns the score entry off.
        if ((keysPressed & 0x80000) != 0) {
            world.cheatEnabled = false;
            keysPressed = 0;
        }
        updateMenu(graphics, 6);
        drawFooter(graphics, getText(90), null);
        if (world.cheatEnabled) {
            drawColoredText(graphics, 16777215, 0, "Complete hole cheat", 5, screenHeight - 60, 36);
            if (world.player1Score == 0) {
                if (phase % 3 == 0) {
                    drawColoredText(graphics, 16777215, 0, "Player 1 score: ", 5, screenHeight - 45, 36);
                }
            } else {
                drawColoredText(graphics, 16777215, 0,
                        new StringBuffer().append("Player 1 score: ").append(world.player1Score).toString(), 5,
                        screenHeight - 45, 36);
                if (playerCount == 2) {
                    if (world.player2Score == 0) {
                        if (phase % 3 != 0) {
                            drawColoredText(graphics, 16777215, 0, "Player 2 score: ", 5, screenHeight - 30, 36);
                        }
                    } else {
                        drawColoredText(graphics, 16777215, 0,
                                new StringBuffer().append("Player 2 score: ").append(world.player2Score).toString(), 5,
                                screenHeight - 30, 36);
                    }
                }
            }
        }
        int award;
        // Shows the first award marked in world.forcedAwards, if any.
        for (award = 0; award < 5 && !world.forcedAwards[award]; award++) {}
        switch (award) {
            case 0:
                drawColoredText(graphics, 16777215, 0, "POWER HITTER Forced", 5, screenHeight - 90, 36);
                break;
            case 1:
                drawColoredText(graphics, 16777215, 0, "LONG PUTT Forced", 5, screenHeight - 90, 36);
                break;
            case 2:
                drawColoredText(graphics, 16777215, 0, "CHIP IN Forced", 5, screenHeight - 90, 36);
                break;
            case 3:
                drawColoredText(graphics, 16777215, 0, "HAZARD SAVE Forced", 5, screenHeight - 90, 36);
                break;
            case 4:
                drawColoredText(graphics, 16777215, 0, "EAGLE CHASER Forced", 5, screenHeight - 90, 36);
                break;
            default:
                break;
        }
        // The -11 key goes straight back to play.
        if ((keysPressed & 0x1000000) != 0) {
            phase = 0;
            resumeFromPause();
            previewGolfer.loadAppearance();
            menuRow = defaultIndex;
            return;
        }
        if ((keysPressed & 0x202000) != 0) {
            playSound(0, 1, 100, 1);
            defaultIndex = (byte) menuRow;
            switch (menuRow) {
                case 0:
                    resumeFromPause();
                    return;
                case 1:
                    phase = 0;
                    callerState = nextState;
                    nextState = 38;
                    return;
                case 2:
                    phase = 0;
                    // callerState 14 tells the options screen to show only its first four rows and
                    // the scorecard to return here.
                    callerState = 14;
                    nextState = 10;
                    menuRow = 1;
                    return;
                case 3:
                    phase = 0;
                    callerState = 14;
                    nextState = 15;
                    // Splits holeIndex into two halves of 18. For example, 5 and 23 give 0, and
                    // 12 and 30 give 1.
                    selectedTab = holeIndex % 18 < 9 ? 0 : 1;
                    return;
                case 4:
                    phase = 0;
                    callerState = 14;
                    nextState = 12;
                    return;
                case 5:
                    phase = 0;
                    callerState = nextState;
                    nextState = 36;
                    return;
                default:
                    break;
            }
        }
    }

    static final void updateLevelSelect(Graphics graphics) {
        if (phase == 1) {
            showGolfer = false;
            menuPhase = 0;
            headerText = "chose a level to enter";
            menuItems[0] = "game club";
            menuEnabled[0] = false;
            menuItems[1] = new StringBuffer().append("< ").append(getText(100 + courseChoice)).append(" >").toString();
            menuEnabled[1] = true;
            menuItems[2] = "level";
            menuEnabled[2] = false;
            menuItems[3] = new StringBuffer().append(holeNumber).append("").toString();
            menuEnabled[3] = true;
        }
        itemCount = 4;
        updateMenu(graphics, 4);
        drawFooter(graphics, getText(90), getText(88));
        // 4, 5/fire and 6 all change values here and return, so only the left soft key reaches the
        // confirm check below.
        if ((keysPressed & 0x7000) != 0) {
            switch (menuRow) {
                case 1:
                    if (courseChoice < 1) {
                        courseChoice++;
                    } else {
                        courseChoice = 0;
                    }
                    // With holeSelectEnabled on, switching course also moves the hole to that course's
                    // first hole.
                    if (holeSelectEnabled) {
                        if (courseChoice == 0) {
                            holeNumber = 1;
                            break;
                        }
                        if (courseChoice == 1) {
                            holeNumber = 19;
                        }
                    }
                    break;
                case 3:
                    // holes 1-18 and 19-36 each wrap around
                    if (courseChoice == 0) {
                        // 4 steps down and 6 steps up; on course 0 going below 1 wraps to 18.
                        if ((keysPressed & 0x1000) != 0) {
                            holeNumber = holeNumber <= 1 ? 18 : holeNumber - 1;
                            break;
                        }
                        if ((keysPressed & 0x4000) != 0) {
                            holeNumber = holeNumber >= 18 ? 1 : holeNumber + 1;
                        }
                        break;
                    }
                    if (courseChoice == 1) {
                        if ((keysPressed & 0x1000) != 0) {
                            holeNumber = holeNumber <= 19 ? 36 : holeNumber - 1;
                            break;
                        }
                        if ((keysPressed & 0x4000) != 0) {
                            holeNumber = holeNumber >= 36 ? 19 : holeNumber + 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            phase = 0;
            return;
        }
        if ((keysPressed & 0x202000) != 0) {
            scoringMode = 1;
            gameMode = 0;
            // golferSlot 5 looks up unlocked[0] and any other value looks up its own entry. When
            // menuFocus is 2, the opponentSlot entry is not checked.
            if (!unlocked[5 != golferSlot ? golferSlot : 0] && (!unlocked[opponentSlot] || 2 == menuFocus)) {
                if (courseChoice == 2) {
                    nextState = 16;
                } else {
                    nextState = 23;
                    resetMoveCounts();
                }
                phase = 0;
                initialized = true;
                // Values 0 to 4 set up presetGolfer as a preset character, with name string
                // 240+golferSlot, type 4+golferSlot and stats TERRAIN_ORDER[golferSlot]. Value 5
                // uses the saved player.
                if (golferSlot != 5) {
                    presetGolfer.setName(getText(240 + golferSlot));
                    presetGolfer.setSkin(4 + golferSlot);
                    presetGolfer.setSkills(presetSkills[golferSlot]);
                    presetGolfer.manual = true;
                    presetGolfer.initShotDistances();
                    golfers[0] = presetGolfer;
                    return;
                }
                golfers[0] = player;
            }
        }
    }

    static final void updateOptions(Graphics graphics) {
        // opened from the pause menu only the first four rows are shown
        boolean fromPause = callerState == 14;
        int count = fromPause ? 4 : 8;
        if (phase == 1) {
            showGolfer = false;
            menuPhase = 0;
            headerText = getText(9);
            menuItems[0] = getText(52);
            menuEnabled[0] = false;
            // Rows 1 and 3 show on or off (texts 57 or 58) for sound effects and music.
            menuItems[1] = new StringBuffer().append("< ").append(sfxEnabled ? getText(57) : getText(58)).append(" >").toString();
            menuEnabled[1] = true;
            menuItems[2] = getText(53);
            menuEnabled[2] = false;
            menuItems[3] = new StringBuffer().append("< ").append(musicEnabled ? getText(57) : getText(58)).append(" >").toString();
            menuEnabled[3] = true;
            if (!fromPause) {
                menuItems[4] = getText(56);
                menuEnabled[4] = false;
                menuItems[5] = new StringBuffer().append("< ").append(getText(60 + languageIndex)).append(" >").toString();
                menuEnabled[5] = callerState != 14;
                menuItems[6] = getText(263);
                menuEnabled[6] = player != null;
                menuItems[7] = getText(353);
                menuEnabled[7] = true;
            }
        }
        itemCount = count;
        updateMenu(graphics, count);
        drawFooter(graphics, getText(90), getText(88));
        // 0x206000 includes a confirm bit and 0x4000. On row 5 these step languageIndex up and
        // return before the switch below. The (x+7)%7 form for the decrement keeps the value in
        // 0..6, so 0 steps to 6.
        if ((keysPressed & 0x206000) != 0 && menuRow == 5 && !fromPause) {
            languageIndex++;
            languageIndex %= 7;
            phase = 0;
            // Row labels come from getString with languageIndex in the index, so the texts are
            // reloaded and the menu rebuilt after every change.
            loadLevelData();
            return;
        }
        if ((keysPressed & 0x1000) != 0 && menuRow == 5 && !fromPause && callerState != 14) {
            languageIndex--;
            languageIndex = (languageIndex + 7) % 7;
            phase = 0;
            loadLevelData();
            return;
        }
        if ((keysPressed & 0x207000) != 0) {
            switch (menuRow) {
                case 1:
                    sfxEnabled = !sfxEnabled;
                    break;
                case 3:
                    musicEnabled = !musicEnabled;
                    // Switching music on from the main menu starts track 2; from the pause menu,
                    // or when switching off, the active player is stopped instead.
                    if (musicEnabled && !fromPause) {
                        playMusic(2, 1, 100);
                        break;
                    }
                    stopActivePlayer();
                    break;
                case 4:
                    if (!fromPause && (keysPressed & 0x202000) != 0) {
                        phase = 0;
                        nextState = 32;
                    }
                    break;
                case 5:
                    if ((keysPressed & 0x202000) != 0) {
                        phase = 0;
                        nextState = 12;
                    }
                    break;
                case 6:
                    // Row 6 opens the erase question (state 32); row 7 opens the about pages
                    // (state 13) with this screen as callerState.
                    if ((keysPressed & 0x202000) != 0) {
                        phase = 0;
                        nextState = 32;
                    }
                    break;
                case 7:
                    callerState = nextState;
                    nextState = 13;
                    defaultIndex = (byte) menuRow;
                    currentItem = -1;
                    requestedPage = 0;
                    break;
                default:
                    break;
            }
            // The click plays on row 1, and on any row of the pause menu while music is on.
            if (sfxEnabled && (musicEnabled && fromPause || menuRow == 1)) {
                playSound(0, 1, 100, 1);
            }
            phase = 0;
        }
    }

	/**
     * Shop page 1 of 4. menuRow 0 is the title row, and values 1 to 4 are stat rows 0 to 3.
     * pendingUpgrades holds the pending steps per row until they are applied, and pendingCost holds their
     * combined cost.
     */
    static final void updateShop(Graphics graphics) {
        try {
            // Drawing happens only on phase 1, and phase is set back to 0 at the end, so the whole
            // page redraws every frame.
            if (phase == 1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, 0, 0, 20);
                String title = new StringBuffer().append("< ").append(getText(33).toUpperCase()).append(" >").toString();
                int color;
                if (menuRow == 0) {
                    color = 15173139;
                } else {
                    color = 16777215;
                }
                drawColoredText(graphics, color, 0, title, 10, 5, 20);
                menuFont.drawSequence(graphics, player.getSkin(), 30, headerY, 0, 0, 0);
                int row = 0;
                int y = buttonSpacing;
                while (row < 4) {
                    drawPixels(graphics, barPixels, 0, screenWidth, 0, y, screenWidth, selectionBarHeight + 1, true);
                    drawColoredText(graphics, 16711680, 0, getText(35 + row), 5, y - labelOffset, 20);
                    // The price of the next step is shown only below level 4.
                    if (player.skills[row] + pendingUpgrades[row] < 4) {
                        if (languageIndex == 0) {
                            // languageIndex values 0, 4 and 6 put the dollar sign before the amount;
                            // all other values put it after.
                            priceText = new StringBuffer().append("$").append(Terrain.formatMoney(UPGRADE_COSTS[player.skills[row] + pendingUpgrades[row]])).toString();
                        } else if (languageIndex != 4 && languageIndex != 6) {
                            priceText = new StringBuffer().append(Terrain.formatMoney(UPGRADE_COSTS[player.skills[row] + pendingUpgrades[row]])).append("$").toString();
                        } else {
                            priceText = new StringBuffer().append("$").append(Terrain.formatMoney(UPGRADE_COSTS[player.skills[row] + pendingUpgrades[row]])).toString();
                        }
                        drawColoredText(graphics, 16766071, 0, priceText, priceTextX, y, 20);
                    }
                    int levelY = y + labelPadding;
                    drawPixels(graphics, barPixels, 0, screenWidth, 0, levelY, screenWidth, selectionBarHeight + 1, true);
                    if (menuRow == row + 1) {
                        spriteSheet.drawSequence(graphics, 41, 3, levelY + 3, 0, 0, 0);
                    }
                    if (pendingUpgrades[row] != 0) {
                        drawColoredText(graphics, 16766071, 0, "-", 40, levelY, 20);
                    }
                    // The remaining budget is player.stats[8] minus pendingCost, so pending purchases
                    // already count against the money. A "+" is offered only below level 4 and
                    // when the next step's cost fits that budget.
                    if (player.skills[row] + pendingUpgrades[row] < 4 && UPGRADE_COSTS[player.skills[row] + pendingUpgrades[row]] <= player.stats[8] - pendingCost) {
                        drawColoredText(graphics, 16766071, 0, "+", 60, levelY, 20);
                    }
                    drawColoredText(graphics, 16777215, 0, String.valueOf(player.skills[row] + pendingUpgrades[row]), 50, levelY, 20);
                    row++;
                    y = levelY + rowPadding;
                }
                drawFooter(graphics, null, getText(88));
                if (menuRow != 0 && fadeCounter < 10 && player.skills[menuRow - 1] + pendingUpgrades[menuRow - 1] < 4
                        && UPGRADE_COSTS[player.skills[menuRow - 1] + pendingUpgrades[menuRow - 1]] > player.stats[8] - pendingCost) {
                    drawColoredText(graphics, 16766071, 0, getText(341), 30, marginY, 20);
                } else {
                    if (languageIndex == 0) {
                        priceText = new StringBuffer().append("$").append(Terrain.formatMoney(player.stats[8] - pendingCost)).toString();
                    } else if (languageIndex != 4 && languageIndex != 6) {
                        priceText = new StringBuffer().append(Terrain.formatMoney(player.stats[8] - pendingCost)).append("$").toString();
                    } else {
                        priceText = new StringBuffer().append("$").append(Terrain.formatMoney(player.stats[8] - pendingCost)).toString();
                    }
                    drawColoredText(graphics, 16777215, 0, priceText, 30, marginY, 20);
                }
                fadeCounter++;
                drawColoredText(graphics, 16777215, 0, "1/4", screenWidth / 2, screenHeight - bottomMargin, 17);
                // The -11 key leaves without buying; the right soft key applies the pending steps,
                // takes the money and saves.
                if ((keysPressed & 0x1000000) != 0) {
                    phase = 0;
                    nextState = 18;
                    menuRow = 3;
                } else if ((keysPressed & 0x400000) != 0) {
                    phase = 0;
                    nextState = 18;
                    for (int i = 0; i < 4; i++) {
                        player.skills[i] += pendingUpgrades[i];
                    }
                    player.recomputeShotDistances();
                    player.stats[8] -= pendingCost;
                    menuRow = 3;
                    syncSave(true);
                } else if ((keysPressed & 0x400) != 0) {
                    if (menuRow == 0) {
                        menuRow = 4;
                    } else {
                        menuRow--;
                    }
                    phase = 0;
                } else if ((keysPressed & 0x10000) != 0) {
                    if (menuRow == 4) {
                        menuRow = 0;
                    } else {
                        menuRow++;
                    }
                    phase = 0;
                } else if ((keysPressed & 0x4000) != 0) {
                    if (menuRow == 0) {
                        nextState = 30;
                        pageIndex = 0;
                        menuRow = 0;
                    } else if (player.skills[menuRow - 1] + pendingUpgrades[menuRow - 1] < 4 && UPGRADE_COSTS[player.skills[menuRow - 1] + pendingUpgrades[menuRow - 1]] <= player.stats[8] - pendingCost) {
                        pendingCost += UPGRADE_COSTS[player.skills[menuRow - 1] + pendingUpgrades[menuRow - 1]];
                        pendingUpgrades[menuRow - 1]++;
                    } else {
                        // not enough money: show the warning for a few frames
                        fadeCounter = 0;
                    }
                    phase = 0;
                } else if ((keysPressed & 0x1000) != 0) {
                    // Left on the title row turns to the stats page (state 34), the last of the
                    // four.
                    if (menuRow == 0) {
                        nextState = 34;
                        phase = 0;
                    } else if (pendingUpgrades[menuRow - 1] > 0) {
                        pendingUpgrades[menuRow - 1]--;
                        // After the decrement the index points at the step just removed, so its
                        // price is refunded: skill 1 with one pending step refunds
                        // UPGRADE_COSTS[1], 100000.
                        pendingCost -= UPGRADE_COSTS[player.skills[menuRow - 1] + pendingUpgrades[menuRow - 1]];
                    }
                }
                phase = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the bar behind the ticker and moves the text speed pixels left per call; the clip
     * keeps the text in the lower half of the screen.
     */
    static final void drawTicker(Graphics graphics, String text, int speed) {
        drawPixels(graphics, barPixels, 0, screenWidth, 0, screenHeight - bannerOffset + bannerTop, screenWidth, selectionBarHeight + 1, true);
        graphics.setClip(1, screenHeight >> 1, screenWidth, screenHeight >> 1);
        drawColoredText(graphics, 16777215, 0, text, columnX, screenHeight - bannerOffset, 20);
        // The measured width in SpriteFont.textWidth is needed by the wrap check below. For
        // example, text 120 wide restarts at screenWidth once columnX drops below -120.
        font.measureText(text);
        // restart from the right edge once the text has scrolled out
        if (columnX < -SpriteFont.textWidth) {
            columnX = screenWidth;
            return;
        }
        columnX -= speed;
    }

	/**
	 * Shop pages 2 and 3: eight items per page, using texts 158 + j for names and 174 + j for the
	 * ticker, with j = i + 8 * pageIndex. Items the player does not own (player.flags false) are
	 * drawn locked.
	 */
	static final void drawShopItems(Graphics graphics) {
        if (phase == 1) {
            initialized = true;
            showGolfer = false;
            lastSelected = -1;
            callerState = 18;
            menuPhase = 0;
            // No row is selected until the first move, so no ticker shows at first.
            menuRow = -1;
            headerText = "< " + getText(34) + " " + (pageIndex + 1) + " >";
            secondColumn = new boolean[8];
            itemDisabled = new boolean[16];
            for (int i = 0; i < 8; i++) {
                int j = i + pageIndex * 7 + pageIndex;
                String text = getText(158 + j);
                menuItems[i] = text;
                menuEnabled[i] = true;
                itemDisabled[i] = !player.flags[j];
                if (i > 3) {
                    secondColumn[i] = true;
                } else {
                    secondColumn[i] = false;
                }
            }
        }
        itemCount = 8;
        updateMenu(graphics, 8);
        drawColoredText(graphics, 16777215, 0, pageIndex == 0 ? "2/4" : "3/4", screenWidth / 2, screenHeight - bottomMargin, 17);
        if (menuRow >= 0) {
            if (lastSelected != menuRow) {
                columnX = screenWidth - screenWidth / 3;
                lastSelected = menuRow;
            }
            drawTicker(graphics, getText(174 + menuRow + pageIndex * 7 + pageIndex), tickerSpeed);
        }
        // Left on page 0 returns to shop page 1 (state 11) and right on page 1 goes to the stats
        // page (34); otherwise the page changes and phase 0 rebuilds it.
        if ((keysPressed & 4096) != 0) {
            if (pageIndex == 0) {
                nextState = 11;
                callerState = 18;
                menuRow = 0;
            } else {
                --pageIndex;
            }
            phase = 0;
        } else {
            if ((keysPressed & 16384) != 0) {
                if (pageIndex == 1) {
                    nextState = 34;
                    callerState = 18;
                    phase = 0;
                } else {
                    ++pageIndex;
                }
                phase = 0;
                return;
            }
            if ((keysPressed & 16777216) != 0) {
                phase = 0;
                nextState = 18;
                menuRow = 3;
            } else {
                // Skills are raised before recomputeShotDistances so the shot distances see the new values. Money
                // is taken before syncSave so both changes are saved together. The stats page
                // applies the same paramDeltas and totalCost.
                if ((keysPressed & 4194304) != 0) {
                    phase = 0;
                    nextState = 18;
                    int i = 0;
                    while (i < 4) {
                        player.skills[i] += pendingUpgrades[i];
                        ++i;
                    }
                    player.recomputeShotDistances();
                    player.stats[8] -= pendingCost;
                    menuRow = 3;
                    syncSave(true);
                }
            }
        }
    }

	/**
	 * Shop page 4 lists player.stats once on entry; rows 0 and 1 add unit text 97, row 3 may take
	 * an extra label line, and gaps follow rows 3 and 7.
	 */
	static final void drawStatsPage(Graphics graphics) {
        if (phase == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            drawColoredText(graphics, 16777215, 0, "< " + getText(342).toUpperCase() + " >", 10, 5, 20);
            int rowY = statsTopY;
            // Rows 0-3 use texts 220-223. Rows 4-8 switch to base 330, giving texts 334-338. Row 8
            // shows its label only, and row 9 shows only the money from stats[8].
            int textIndex = 220;
            int i = 0;
            while (i < 10) {
                if (i == 4) {
                    textIndex = 330;
                }
                String text = "";
                if (i != 9) {
                    text = getText(textIndex + i) + " " + String.valueOf(player.stats[i]);
                }
                if (i == 0 || i == 1) {
                    text = text + " " + getText(97);
                }
                if (i == 8) {
                    text = getText(textIndex + i);
                }
                if (i == 9) {
                    if (languageIndex == 0) {
                        priceText = "$" + Terrain.formatMoney(player.stats[8]);
                    } else {
                        priceText = languageIndex == 4 || languageIndex == 6 ? "$" + Terrain.formatMoney(player.stats[8]) : Terrain.formatMoney(player.stats[8]) + "$";
                    }
                    text = priceText;
                }
                int textX = 2;
                if (i > 3 && i < 8 || i == 9) {
                    textX = valueColumnX;
                    graphics.setClip(textX - 10, 0, screenWidth, screenHeight);
                }
                boolean hasLabel = false;
                if (i == 3 && getText(351).length() > 0) {
                    String label = getText(textIndex + i);
                    hasLabel = true;
                    font.measureText(label);
                    drawPixels(graphics, barPixels, screenWidth - SpriteFont.textWidth - 10 < 0 ? 0 : screenWidth - SpriteFont.textWidth - 10, screenWidth, textX - 5, rowY - 1, SpriteFont.textWidth + 10, selectionBarHeight, true);
                    drawColoredText(graphics, 16766071, 0, label, textX, rowY + 1, 20);
                    text = getText(351) + String.valueOf(player.stats[i]);
                    rowY += menuRowHeight;
                }
                font.measureText(text);
                try {
                    drawPixels(graphics, barPixels, screenWidth - SpriteFont.textWidth - 8, screenWidth, textX - 2, rowY - 1, SpriteFont.textWidth + 9, selectionBarHeight, true);
                } catch (Exception ignored) {
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawColoredText(graphics, 16766071, 0, hasLabel ? "   " + text : text, textX, rowY, 20);
                rowY += menuRowHeight;
                if (i != 3 && i != 7) {
                    ++i;
                } else {
                    rowY += groupGap;
                    ++i;
                }
            }
            font.setPalette(0);
            drawColoredText(graphics, 16777215, 0, "4/4", screenWidth / 2, screenHeight - bottomMargin, 17);
            drawFooter(graphics, null, getText(88));
        }
        // Either of the two page keys leaves this screen. 16384 goes to state 11 and 4096 to state
        // 30. pageIndex is left at 1 for drawShopItems.
        if ((keysPressed & 20480) != 0) {
            nextState = (keysPressed & 16384) != 0 ? 11 : 30;
            callerState = 18;
            menuRow = 0;
            pageIndex = 1;
            phase = 0;
            return;
        }
        if ((keysPressed & 16777216) != 0) {
            phase = 0;
            nextState = 18;
            menuRow = 3;
            return;
        }
        if ((keysPressed & 4194304) != 0) {
            phase = 0;
            nextState = 18;
            int i = 0;
            while (i < 4) {
                player.skills[i] += pendingUpgrades[i];
                ++i;
            }
            player.recomputeShotDistances();
            player.stats[8] -= pendingCost;
            menuRow = 3;
            syncSave(true);
        }
    }

	static final void drawHelpPages(Graphics graphics) {
        if (phase == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            menuFont.setPalette(0);
            menuFont.drawLine(graphics, getText(55), screenWidth / 2, 10, 17);
            int rowY = listStartY;
            int i = 0;
            // Each page has four topics: heading 317 + page * 4 + i and body 326 + page * 4 + i
            // wrapped to the screen width; page 0 also adds text 325 after topic 2.
            while (i < 4) {
                drawColoredText(graphics, -10404, 0, getText(317 + helpPage * 4 + i), screenWidth / 2, rowY, 17);
                if (helpPage == 0 && i == 2) {
                    rowY += helpLineHeight;
                    drawColoredText(graphics, -10404, 0, getText(325), screenWidth / 2, rowY, 17);
                }
                String text = getText(326 + helpPage * 4 + i);
                short[] lines = font.layoutText(text, screenWidth);
                font.setPalette(0);
                font.drawLayout(graphics, text, lines, screenWidth / 2, rowY += helpLineHeight, 0, -1, 17);
                rowY += helpLineHeight + (screenWidth >= 240 ? 8 : 2);
                if (screenWidth == 128 && helpPage == 0 && i == 0) {
                    rowY += 4;
                }
                ++i;
            }
            drawColoredText(graphics, 16777215, 0, "<" + String.valueOf(helpPage + 1) + "/2>", screenWidth / 2, screenHeight - 15, 17);
            drawFooter(graphics, null, getText(88));
        }
        if ((keysPressed & 20480) != 0) {
            // Left or right flips between the two pages.
            helpPage = (byte) (1 - helpPage);
            phase = 0;
        } else {
            if ((keysPressed & 20971520) != 0) {
                // Back returns to the caller; menuRow 7 is the help row of the main menu, and
                // track 2 restarts when returning there.
                phase = 0;
                nextState = callerState;
                if (nextState == 6) {
                    playMusic(2, 1, 100);
                }
                menuRow = 7;
            }
        }
    }

	// Replaces the version that follows the version label in the description with the MIDlet's own
    public static final void injectVersion() {
        String version;
        if ((version = GloftPG073D.ms_gloftPG073d.getAppProperty("MIDlet-Version")) != null) {
            String label = getText(0).toUpperCase();
            int index;
            // Keeps the label and one character after it, inserts the version, and drops the next
            // five characters. With the label at index 10 and 7 long, text up to index 18 is kept
            // and the rest resumes at 23.
            if ((index = infoText.indexOf(label)) >= 0) {
                infoText = infoText.substring(0, index + label.length() + 1) + version + infoText.substring(index + label.length() + 6);
            }
        }
    }

	/**
	 * State 13: updateItemPage handles paging and back, and the page is drawn only when phase is
	 * 1.
	 */
	static final void drawAboutScreen(Graphics graphics) {
        updateItemPage();
        if (phase == 1) {
            drawDescription(graphics);
        }
    }

	/**
	 * Loads page currentItem from text 355 on and lays it out 8 px narrower than the screen.
	 */
	static final void loadDescription() {
        infoText = getText(currentItem + 355);
        injectVersion();
        wrappedText = font.layoutText(infoText, screenWidth - 8);
    }

	static final void drawDescription(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            loadSplashImage();
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        menuFont.setPalette(1);
        menuFont.drawLine(graphics, getText(353), screenWidth / 2, 8, 1);
        font.drawLine(graphics, carouselCaption, screenWidth / 2, 25, 1);
        font.measureText(carouselCaption);
        // The two arrows sit left and right of the caption, each shifted by its frame origin so
        // they hug the caption width.
        spriteSheet.drawSequence(graphics, 35, -spriteSheet.frameInfo[(spriteSheet.frameStart[35] << 2) + 1] - spriteSheet.glyphWidth[spriteSheet.frameInfo[spriteSheet.frameStart[35] << 2]] + screenWidth / 2 - SpriteFont.textWidth / 2 - 4, -spriteSheet.frameInfo[(spriteSheet.frameStart[35] << 2) + 2] + 25, 0, 0, 0);
        spriteSheet.drawSequence(graphics, 33, -spriteSheet.frameInfo[(spriteSheet.frameStart[33] << 2) + 1] + screenWidth / 2 + SpriteFont.textWidth / 2 + 4, -spriteSheet.frameInfo[(spriteSheet.frameStart[33] << 2) + 2] + 25, 0, 0, 0);
        font.setPalette(0);
        font.drawLayout(graphics, infoText, wrappedText, screenWidth >> 1, screenHeight / 2 + infoTextOffsetY, 0, -1, 3);
        drawFooter(graphics, null, getText(88));
    }

	static final void updateItemPage() {
        if (pageCount > 1) {
            // A new requestedPage reloads the text, and phase 0 redraws it on the next frame.
            if (currentItem != requestedPage) {
                currentItem = requestedPage;
                loadDescription();
                phase = 0;
            }
            carouselCaption = getText(354) + " " + (currentItem + 1) + " / " + pageCount;
            if ((keysPressed & 16384) != 0) {
                requestedPage = currentItem + 1;
                if (requestedPage >= pageCount) {
                    requestedPage = 0;
                }
            }
            if ((keysPressed & 4096) != 0) {
                requestedPage = currentItem - 1;
                if (requestedPage < 0) {
                    requestedPage = pageCount - 1;
                }
            }
        } else {
            carouselCaption = null;
        }
        // Back drops the text and its layout; callerState and defaultIndex are set for the main
        // menu.
        if ((keysPressed & 20971520) != 0) {
            nextState = callerState;
            callerState = 6;
            defaultIndex = 6;
            phase = 0;
            infoText = null;
            wrappedText = null;
        }
    }

	/**
	 * Fills an area with one ARGB colour through drawPixels; a request larger than scratchBuffer
	 * draws nothing.
	 */
	static final void fillScratchBuffer(Graphics graphics, int x, int y, int width, int height, int color) {
        int size;
        if ((size = width * height) > maxBufferSize) {
            maxBufferSize = size;
        }
        if (size > scratchBuffer.length) {
            return;
        }
        int i = 0;
        while (i < size) {
            scratchBuffer[i] = color;
            ++i;
        }
        drawPixels(graphics, scratchBuffer, 0, width, x, y, width, height, true);
    }

	/**
	 * Draws a bar two fifths of titleBarHeight high with notched tabs sized to the two soft-key
	 * labels, then the labels. Within a round (callerState other than -1 and 6) only the back
	 * label shows.
	 */
	static final void drawBottomBar(Graphics graphics, int barColor, int outlineColor, int lowerOutlineColor) {
        int barHeight = titleBarHeight * 2 / 5;
        int barY = screenHeight - barHeight;
        String leftLabel;
        String rightLabel;
        if (callerState != -1 && callerState != 6) {
            leftLabel = "";
            rightLabel = getText(88);
        } else {
            leftLabel = getText(89);
            rightLabel = getText(3).toLowerCase();
        }
        font.measureText(leftLabel);
        int leftWidth = SpriteFont.textWidth;
        font.measureText(rightLabel);
        int rightWidth = SpriteFont.textWidth;
        // An empty label takes the other one's width, so both tabs match.
        if (leftWidth == 0) {
            leftWidth = rightWidth;
        }
        if (rightWidth == 0) {
            rightWidth = leftWidth;
        }
        leftWidth += 3;
        rightWidth += 3;
        graphics.setColor(barColor);
        graphics.fillRect(0, barY, screenWidth, barHeight);
        graphics.setColor(outlineColor);
        graphics.drawLine(0, barY - cornerRadius, leftWidth, barY - cornerRadius);
        graphics.drawLine(leftWidth, barY - cornerRadius, leftWidth + cornerRadius, barY);
        graphics.drawLine(leftWidth + cornerRadius, barY, screenWidth - rightWidth - cornerRadius, barY);
        graphics.drawLine(screenWidth - rightWidth - cornerRadius, barY, screenWidth - rightWidth, barY - cornerRadius);
        graphics.drawLine(screenWidth - rightWidth, barY - cornerRadius, screenWidth, barY - cornerRadius);
        ++barY;
        graphics.setColor(lowerOutlineColor);
        graphics.drawLine(0, barY - cornerRadius, leftWidth, barY - cornerRadius);
        graphics.drawLine(leftWidth, barY - cornerRadius, leftWidth + cornerRadius, barY);
        graphics.drawLine(leftWidth + cornerRadius, barY, screenWidth - rightWidth - cornerRadius, barY);
        graphics.drawLine(screenWidth - rightWidth - cornerRadius, barY, screenWidth - rightWidth, barY - cornerRadius);
        graphics.drawLine(screenWidth - rightWidth, barY - cornerRadius, screenWidth, barY - cornerRadius);
        graphics.setColor(barColor);
        int i = 0;
        // Fills the slanted tab sides row by row, cornerRadius rows up from the bar.
        while (i < cornerRadius) {
            ++barY;
            graphics.drawLine(0, barY - cornerRadius, leftWidth, barY - cornerRadius);
            graphics.drawLine(leftWidth, barY - cornerRadius, leftWidth + cornerRadius, barY);
            graphics.drawLine(screenWidth - rightWidth - cornerRadius, barY, screenWidth - rightWidth, barY - cornerRadius);
            graphics.drawLine(screenWidth - rightWidth, barY - cornerRadius, screenWidth, barY - cornerRadius);
            ++i;
        }
        if (callerState != -1 && callerState != 6) {
            drawFooter(graphics, null, getText(88));
        } else {
            drawFooter(graphics, getText(89), getText(3).toLowerCase());
        }
    }

	/**
	 * Title bar with text 50 on the left: a line runs under the title, slopes up by slope px and
	 * continues to the right edge, and the title area above it is filled.
	 */
	static final void drawTopBar(Graphics graphics, int backColor, int lineColor, int titleBackColor) {
        int barHeight = titleBarHeight;
        int margin = 5;
        int slope = 9;
        switch (screenWidth) {
            default:
                break;
            case 128:
                margin = 3;
                slope = 5;
                break;
            case 176:
            case 208:
                margin = 3;
                slope = 9;
                break;
            case 240:
            case 352:
                margin = 8;
                slope = 12;
        }
        String title = getText(50);
        font.measureText(title.toUpperCase());
        int titleWidth = SpriteFont.textWidth + margin;
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.setColor(lineColor);
        int lineY = barHeight - (margin + 1);
        int i = 0;
        while (i < 1) {
            graphics.drawLine(0, lineY, titleWidth, lineY);
            graphics.drawLine(titleWidth, lineY, (titleWidth + slope), lineY - slope);
            graphics.drawLine(titleWidth + slope, lineY - slope, screenWidth, lineY - slope);
            --lineY;
            ++i;
        }
        graphics.setColor(titleBackColor);
        ++lineY;
        graphics.fillRect(0, 0, titleWidth, lineY);
        graphics.fillRect(titleWidth, 0, screenWidth, lineY - slope);
        i = 0;
        while (i < slope) {
            --lineY;
            graphics.drawLine(titleWidth, lineY, titleWidth + slope, lineY - slope);
            ++i;
        }
        font.setPalette(0);
        font.drawLine(graphics, title, margin >> 1, titleBarHeight - margin >> 1, 6);
    }

	public static final void drawScorecard(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawTopBar(graphics, 16023808, 16777215, 1732356);
        firstTabSelected = selectedTab == 0;
        int tabY = drawPlayerInfo(graphics, titleBarHeight) + infoSpacing;
        font.setPalette(0);
        // Tab label 75 or 76, with an arrow pointing to the other tab.
        font.drawLine(graphics, firstTabSelected ? getText(75) : getText(76), screenWidth >> 1, tabY - rowSize / 2 + 3, 33);
        font.measureText(firstTabSelected ? getText(75) : getText(76));
        // arrow pointing towards the other tab
        int arrow = firstTabSelected ? 33 : 35;
        spriteSheet.drawSequence(graphics, arrow, -spriteSheet.frameInfo[(spriteSheet.frameStart[arrow] << 2) + 1] + (firstTabSelected ? SpriteFont.textWidth / 2 + 5 : -spriteSheet.glyphWidth[spriteSheet.frameInfo[spriteSheet.frameStart[arrow] << 2]] - SpriteFont.textWidth / 2 - 5) + screenWidth / 2, -spriteSheet.frameInfo[(spriteSheet.frameStart[arrow] << 2) + 2] - spriteSheet.glyphHeight[spriteSheet.frameInfo[spriteSheet.frameStart[arrow] << 2]] + tabY - rowSize / 2 + 3, 0, 0, 0);
        int panelY = tabY + tabGap;
        drawStatsPanel(graphics, panelY, true, firstTabSelected);
        // The second panel starts three and a half rows below the first.
        drawStatsPanel(graphics, panelY + (3 * (rowSize + 2) + rowSize / 2), false, firstTabSelected);
        drawBottomBar(graphics, 1732356, 4034652, 11457539);
        if ((keysPressed & 2105344) != 0) {
            if (callerState == -1 || callerState == 6) {
                // From a finished hole, confirm advances to state 25 and sets unlockedLevels bit
                // holeIndex + 1; holeIndex 4 sets bit 5.
                stopActivePlayer();
                nextState = 25;
                // The shift amount is golferSlot + 1, so this sets the bit for the level after the
                // current one.
                unlockedLevels |= 1 << holeIndex + 1;
                phase = 0;
                return;
            }
        } else {
            if ((keysPressed & 20971520) != 0) {
                stopActivePlayer();
                phase = 0;
                menuRow = 0;
                // From the pause menu back returns there; otherwise the match is saved to continue
                // at the next hole and the main menu opens.
                if (callerState != -1 && callerState != 6) {
                    nextState = callerState;
                    return;
                }
                saveGameState(false);
                releaseResources();
                return;
            }
            // 6 or 8 shows holes 10 to 18; 4 or 2 shows holes 1 to 9.
            if (firstTabSelected && (keysPressed & 81920) != 0) {
                selectedTab = 1;
                phase = 1;
                return;
            }
            if (!firstTabSelected && (keysPressed & 5120) != 0) {
                selectedTab = 0;
                phase = 1;
            }
        }
    }

	/**
	 * Draws course, names, hole, par, scoring label and money starting at y, and returns the y of
	 * the money line so panels can follow it.
	 */
	static final int drawPlayerInfo(Graphics graphics, int y) {
        graphics.setColor(1732356);
        graphics.drawLine(5, y, screenWidth - 5, y);
        y += lineGap * 2;
        // Levels come in sets of 18. For golferSlot 20 this picks text 101 and shows level 3 (20 %
        // 18 + 1).
        String levelLabel = getText(holeIndex < 18 ? 100 : 101);
        font.setPalette(0);
        font.drawLine(graphics, levelLabel, 5, y, 20);
        y += lineGap + SpriteFont.textHeight;
        String names = playerNames;
        if (playerSetId != cachedPlayerSetId) {
            if (playerCount == 1) {
                names = golfers[0].getName();
            } else {
                names = golfers[0].getName() + " " + getText(19) + " " + golfers[1].getName();
            }
        }
        infoFont.setPalette(0);
        infoFont.drawLine(graphics, names, 5, y, 20);
        y += lineGap + SpriteFont.textHeight;
        graphics.setColor(1732356);
        graphics.drawLine(5, y, screenWidth - 5 + 1, y);
        y += lineGap;
        graphics.setColor(highlightColor);
        infoFont.drawLine(graphics, getText(45) + " " + (holeIndex % 18 + 1), 5, y, 20);
        infoFont.drawLine(graphics, getText(152) + " " + world.par, screenWidth * 2 / 5, y, 17);
        // Text 258 for scoringMode 1 and 259 for 0.
        infoFont.drawLine(graphics, getText(259 - scoringMode), screenWidth - 5, y, 24);
        y += 2 * lineGap + SpriteFont.textHeight;
        if (languageIndex == 0) {
            // The dollar sign goes before the amount for languages 0, 4 and 6 and after it for the
            // rest.
            priceText = "$" + Terrain.formatMoney(golfers[0].stats[8]);
        } else {
            priceText = languageIndex == 4 || languageIndex == 6 ? "$" + Terrain.formatMoney(golfers[0].stats[8]) : Terrain.formatMoney(golfers[0].stats[8]) + "$";
        }
        infoFont.drawLine(graphics, priceText, 5, y, 20);
        return y;
    }

	/**
	 * Draws one score row: a label cell up to offset, a black divider, then segments - 1 cells;
	 * returns the cell width so callers can place column text.
	 */
	static final int drawProgressBar(Graphics graphics, int x, int y, int totalWidth, int height, int offset, int segments, int fillColor, int bgColor, int startBitIndex, boolean drawDividers, int dimTimer) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y, offset - 1, height);
        graphics.setColor(0);
        graphics.drawLine(offset - 1, y, offset - 1, y + (height + 1));
        // With totalWidth 176, offset 36 and segments 8, each segment is 20 px wide. A segments value
        // of 1 divides by zero.
        int segmentWidth = (totalWidth - offset) / (segments - 1);
        int i = 0;
        while (i < segments - 1) {
            graphics.setColor(bgColor);
            // For startBitIndex 6 or 15 the last cell is the total column; its mask covers bits
            // startBitIndex - 5 to startBitIndex + 3, so bits 1-9 or 10-18.
            if (i == segments - 2 && (startBitIndex == 6 || startBitIndex == 15)) {
                // last segment is greyed out while none of the levels it covers is unlocked
                if ((unlockedLevels & ((1 << startBitIndex + 3 + 1) - 1 & ~((1 << startBitIndex - 5) - 1))) == 0) {
                    graphics.setColor(6052956);
                }
            } else if (startBitIndex + i == holeIndex % 18 + 1) {
                if (drawDividers) {
                    graphics.setColor(12867074);
                } else {
                    graphics.setColor(16023808);
                }
            } else {
                if ((unlockedLevels & 1 << startBitIndex + i) == 0) {
                    graphics.setColor(6052956);
                }
            }
            int fillWidth = segmentWidth - 1;
            if (i == segments - 2) {
                // The last cell stretches to the screen edge to absorb the rounding of
                // segmentWidth.
                fillWidth = screenWidth - (offset + i * segmentWidth) - 1;
            }
            // Any dimTimer of 0 or more greys every cell.
            if (dimTimer >= 0) {
                graphics.setColor(6052956);
            }
            graphics.fillRect(offset + i * segmentWidth, y, fillWidth, height);
            ++i;
        }
        return segmentWidth;
    }

	public static final void drawStatsPanel(Graphics g, int y, boolean upperPanel, boolean frontNine) {
        // The start index is nineOffset + holeOffset. It is 0 for holes 1-5, 5 for 6-9, 9 for 10-14 and
        // 14 for 15-18, so the four views split a course as 5+4+5+4. Only the four-column views
        // (upperPanel false) get the total column.
        int nineOffset = frontNine ? 0 : 9;
        int holeOffset = upperPanel ? 0 : 5;
        int columns = upperPanel ? 5 : 4;
        int columnW = 0;
        int rowCount = playerCount == 1 ? 2 : 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        // One row per line: hole numbers first, then one or two players.
        for (int i = 0; i < rowCount; i++) {
            columnW = drawProgressBar(g, 0, y + i * (rowSize + 2), screenWidth, rowSize + 1, screenWidth / 6 + barLeft, 6, 87296, 1732356, nineOffset + holeOffset + 1, i == 0, -1);
        }
        infoFont.setPalette(0);
        int labelText = 45;
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                labelText = 68;
            }
            if (i == 2) {
                labelText = 69;
            }
            if (playerCount == 1 && i == 2) {
                continue;
            }
            String lbl = getText(labelText);
            int cx = screenWidth / 12 + 2 * barLeft / 5;
            int cy = y + i * (rowSize + 2) + rowSize / 2;
            infoFont.drawLine(g, lbl, cx, cy, 3);
        }
        int panelY = y + rowSize / 2;
        for (int i = 0; i < columns; i++) {
            int cx = screenWidth / 6 + (i + 1) * barLeft / 5 + i * columnW + columnW / 2;
            String num = "" + (i + 1 + nineOffset + holeOffset);
            infoFont.drawLine(g, num, cx, panelY, 3);
        }
        int si = courseChoice == 1 ? 18 : 0;
        for (int i = 0; i < 18; i++, si++) {
            // Both players' rows are copied even with one player, so golfers[1] must be set. The
            // second course starts at index 18.
            rowA[i] = (byte) golfers[0].holeScores[si];
            rowB[i] = (byte) golfers[1].holeScores[si];
        }
        int playerLimit = playerCount == 1 ? 1 : 2;
        for (int pl = 0; pl < playerLimit; pl++) {
            byte[] rowData = pl == 0 ? rowA : rowB;
            int rowY = y + (1 + pl) * (rowSize + 2) + rowSize / 2;
            int idx = nineOffset + holeOffset;
            for (int i = 0; i < columns; i++, idx++) {
                byte score;
                // 127 marks a hole that has not been played
                if ((score = rowData[idx]) != 127) {
                    String display;
                    // Stroke play shows the score against par; match play shows 1 on a hole the
                    // player won and "-" otherwise.
                    if (scoringMode == 1) {
                        display = "" + score;
                        if (signMode == 0) {
                            if (score == 0) {
                                display = "-";
                            }
                        } else if (score > 0) {
                            display = '+' + display;
                        }
                    } else if (rowA[idx] != 127 && ((pl == 0 && rowA[idx] < rowB[idx]) || (pl == 1 && rowA[idx] > rowB[idx]))) {
                        display = "1";
                    } else {
                        display = "-";
                    }
                    int cx = screenWidth / 6 + (i + 1) * barLeft / 5 + i * columnW + columnW / 2;
                    g.setColor(highlightColor);
                    infoFont.drawLine(g, display, cx, rowY, 3);
                }
            }
            if (!upperPanel) {
                int subtotal = 0;
                // The total covers all 18 holes of the course, not only the visible columns.
                for (int i = 0; i < 18; i++) {
                    if (scoringMode == 1) {
                        byte score;
                        if ((score = rowData[i]) != 127) {
                            subtotal += score;
                        }
                    } else if (rowA[i] != 127 && ((pl == 0 && rowA[i] < rowB[i]) || (pl == 1 && rowA[i] > rowB[i]))) {
                        ++subtotal;
                    }
                }
                int cx = barLeft + 5 * columnW + columnW / 2;
                String tot = "" + subtotal;
                // The second player's total appears only when gameMode is non-zero.
                if (gameMode != 0 || pl == 0) {
                    infoFont.drawLine(g, tot, cx, rowY, 3);
                }
            }
        }
        if (!upperPanel) {
            int cx = barLeft + 5 * columnW + columnW / 2;
            String lbl = getText(77);
            int cy = y + rowSize / 2;
            infoFont.drawLine(g, lbl, cx, cy, 3);
        }
    }

	public static final void drawResults(Graphics g) {
        if (overlayActive != 0) {
            g.setColor(-16777216);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTopBar(g, 16023808, 16777215, 1732356);
            int top = drawPlayerInfo(g, titleBarHeight) + (lineGap + SpriteFont.textHeight);
            String[] names = new String[6];
            int[][] entries = new int[6][3];
            // Entry 0 is the player and 1 to 5 the opponents (texts 232 to 236); each holds score
            // to par, holes played and strokes.
            for (int n = 0; n <= 5; ++n) {
                names[n] = "";
                int total = 0;
                entries[n][0] = 0;
                entries[n][1] = 1;
                entries[n][2] = 0;
                if (n == 0) {
                    names[n] = golfers[0].getName();
                    int pos;
                    int j = pos = courseChoice == 1 ? 18 : 0;
                    for (int i = 0; j < pos + 18; ++j, ++i) {
                        rowA[i] = (byte) golfers[0].holeScores[j];
                    }
                    // Sums the holes before the current one, and the current hole too once
                    // rangedReady is set.
                    for (int i = 0; i < holeIndex % 18; ++i) {
                        if (rowA[i] != 127) {
                            total += holePars[i] + rowA[i];
                            entries[n][0] += rowA[i];
                        }
                    }
                    if (golfers[0].rangedReady) {
                        total += holePars[holeIndex] + golfers[0].holeScores[holeIndex];
                        entries[n][0] += golfers[0].holeScores[holeIndex];
                    }
                    // Holes played are the holeIndex % 18 earlier holes plus the current one once
                    // ready. For example, holeIndex = 5 gives 6 when ready and 5 otherwise.
                    entries[n][1] = holeIndex % 18 - ((golfers[0].rangedReady) ? 0 : 1) + 1;
                } else {
                    names[n] = getText(232 + n - 1);
                    // The sum runs up to and including opponentLastHole, so opponentLastHole is the last hole that
                    // opponent has finished.
                    for (int i = 0; i <= opponentLastHole[n - 1]; ++i) {
                        total += opponentScores[n - 1][i] + holePars[i];
                        entries[n][0] += opponentScores[n - 1][i];
                    }
                    entries[n][1] = opponentLastHole[n - 1] % 18 + 1;
                }
                entries[n][2] += total;
            }
            int colW = 0;
            for (int i = 0; i < 7; ++i) {
                if (i > 0 && rowDone[i - 1] == 0) {
                    colW = drawProgressBar(g, 0, top + i * (rowSize + 2), screenWidth, rowSize + 1, screenWidth / 3, 4, 12867074, 16023808, 0, false, i);
                } else {
                    colW = drawProgressBar(g, 0, top + i * (rowSize + 2), screenWidth, rowSize + 1, screenWidth / 3, 4, 87296, 1732356, 0, false, i);
                }
            }
            infoFont.setPalette(0);
            int ytext = top + (rowSize + 2 >> 1);
            infoFont.drawLine(g, getText(365), screenWidth / 6, ytext, 3);
            infoFont.drawLine(g, getText(152), screenWidth / 3 + colW / 2, ytext, 3);
            infoFont.drawLine(g, getText(67), screenWidth / 3 + colW + colW / 2, ytext, 3);
            infoFont.drawLine(g, getText(77), screenWidth / 3 + 2 * colW + colW / 2, ytext, 3);
            // list entries from lowest score upwards; a listed entry is pushed out of the way
            int place = 0;
            for (int i = 0; i <= 5; ++i) {
                int best = 0;
                int j = 1;
                while (j <= 5) {
                    if (entries[j][0] < entries[best][0]) {
                        best = j;
                    }
                    ++j;
                }
                if (best == 0) {
                    place = i;
                }
                String person = names[best];
                int cx = screenWidth / 6;
                infoFont.drawLine(g, person, cx, ytext += rowSize + 2, 3);
                infoFont.drawLine(g, String.valueOf(entries[best][0]), screenWidth / 3 + colW / 2, ytext, 3);
                infoFont.drawLine(g, String.valueOf(entries[best][1]), screenWidth / 3 + colW + colW / 2, ytext, 3);
                infoFont.drawLine(g, String.valueOf(entries[best][2]), screenWidth / 3 + 2 * colW + colW / 2, ytext, 3);
                entries[best][0] = 10000;
            }
            drawBottomBar(g, 1732356, 4034652, 11457539);
            if (callerState == -1 && (keysPressed & 2105344) != 0) {
                playSound(0, 1, 100, 1);
                phase = 0;
                // Before the last hole confirm moves on; after hole 17 of a course the prize is
                // paid and the career hub opens.
                if (holeIndex % 18 != 17) {
                    nextState = 25;
                } else {
                    nextState = 18;
                    menuRow = 2;
                    // The tournament is over: the prize for the player's place, and first place
                    // opens the next tier.
                    player.stats[8] += PRIZES[place] * (tournamentTier + 1);
                    // Place 1 on tier 2 pays 100000 * 3 = 300000; only first place clears the next
                    // tier's lock.
                    if (place == 0 && tournamentTier + 1 < achievements.length) {
                        achievements[tournamentTier + 1] = false;
                    }
                    syncSave(true);
                }
            } else {
                if ((keysPressed & 20971520) != 0) {
                    releaseResources();
                    phase = 0;
                    // Back goes to the queued callerState when there is one; otherwise it stops
                    // the active player.
                    if (callerState != -1) {
                        nextState = callerState;
                    } else {
                        stopActivePlayer();
                    }
                }
            }
        }
    }

	static final void drawHolePreview(Graphics g) {
        int end = 0;
        // Phase 1 resets the scroll. Scrolling sets phase to 1 so the next frame (phase 2) redraws
        // without this reset, while phase 0 starts again from the top.
        if (phase == 1) {
            lineBreaks = new int[30];
            lineBreaks[0] = 0;
            breakIndex = 0;
            scanlineBuffer = new int[screenWidth - textMargin];
            for (int i2 = 0; i2 < screenWidth - textMargin; ++i2) {
                scanlineBuffer[i2] = -1895825408;
            }
        } else {
            if (phase == 2) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (backgroundImage == null) {
                    loadSplashImage();
                }
                g.drawImage(backgroundImage, 0, 0, 20);
                menuFont.setPalette(0);
                menuFont.drawLine(g, getText(holeIndex < 18 ? 92 : 101), screenWidth / 2, titleY, 17);
                String text = "< " + getText(45).toLowerCase() + " " + (holeIndex + 1) + " >";
                drawColoredText(g, 16777215, 0, text, screenWidth / 2, subtitleY, 17);
                String holeInfo = getText(269 + teeSet) + " " + String.valueOf(holeLengths[teeSet][holeIndex]) + " " + getText(97);
                drawColoredText(g, 16777215, 0, holeInfo, screenWidth / 2, screenHeight - bannerOffset - selectionBarHeight, 17);
                // Only records below 8 are shown. A record of 0 shows 1 - holePars; any other shows
                // record - 4, so 6 gives 2.
                if (player != null && player.bestResults[holeIndex] < 8) {
                    int n;
                    if (player.bestResults[holeIndex] == 0) {
                        n = 1 - holePars[holeIndex];
                    } else {
                        n = player.bestResults[holeIndex] - 1 - 3;
                    }
                    drawColoredText(g, 16777215, 0, getText(339) + " " + n, screenWidth / 2, screenHeight - bannerOffset - (selectionBarHeight << 1), 17);
                }
                columnX = screenWidth - screenWidth / 3;
                int row = 0;
                try {
                    for (; row < bottomY; row++) {
                        drawPixels(g, scanlineBuffer, 0, 0, textMargin / 2, textTop + row, screenWidth - textMargin, 1, true);
                    }
                    // advance from the previous line start to the next one
                    int wordStart = lineBreaks[breakIndex];
                    int lineCount = 0;
                    canScrollUp = false;
                    canScrollDown = false;
                    // Hole texts are 272 + hole for the first course and 367 + hole - 18 for the
                    // second.
                    text = getText(holeIndex < 18 ? 272 + holeIndex : 367 + holeIndex - 18);
                    int pos = 0;
                    int finished;
                    do {
                        finished = 0;
                        pos += wordStart;
                        if (lineCount == 1) {
                            // The second line's start becomes the next page's start, so scrolling
                            // down moves by one line.
                            lineBreaks[breakIndex + 1] = pos;
                        }
                        String line = text.substring(pos);
                        int xpos = 10;
                        int lineFull = 0;
                        wordStart = 0;
                        // lay out words until the line width is used up
                        do {
                            int spaceIndex;
                            // Finds the next space after the current word; with none, the rest of
                            // the line is the last word.
                            if ((spaceIndex = line.charAt(wordStart) == ' ' ? line.indexOf(32, wordStart + 1) : line.indexOf(32, wordStart)) == -1) {
                                font.measureText(line);
                                if (SpriteFont.textWidth <= wrapWidth) {
                                    end = line.length();
                                    lineFull = 1;
                                    finished = 1;
                                } else {
                                    lineFull = 1;
                                }
                            } else {
                                font.measureText(line.substring(0, spaceIndex - 1));
                                if (textMargin + SpriteFont.textWidth <= wrapWidth) {
                                    end = spaceIndex;
                                } else {
                                    lineFull = 1;
                                }
                            }
                            font.measureText(line);
                            if (lineFull == 0 || SpriteFont.textWidth <= wrapWidth) {
                                String newLine = line.substring(wordStart, end);
                                drawColoredText(g, 16777215, 0, newLine, xpos, textTop + 4 + lineCount * 13, 20);
                                font.measureText(newLine + " ");
                                xpos += SpriteFont.textWidth;
                            }
                            if (finished == 0) {
                                wordStart = line.charAt(end) == ' ' ? end + 1 : end;
                            }
                        } while (lineFull == 0);
                        if (finished == 0) {
                            ++lineCount;
                        }
                    } while (lineCount < maxLines && finished == 0);
                    if (lineBreaks[breakIndex] > 0) {
                        g.setColor(16711680);
                        canScrollUp = true;
                        g.drawLine(screenWidth / 2 - 1, textTop - 5, screenWidth / 2 + 1, textTop - 5);
                        g.drawLine(screenWidth / 2 - 2, textTop - 4, screenWidth / 2 + 2, textTop - 4);
                        g.drawLine(screenWidth / 2 - 3, textTop - 3, screenWidth / 2 + 3, textTop - 3);
                        g.setColor(0);
                        g.drawLine(screenWidth / 2 - 4, textTop - 2, screenWidth / 2 + 4, textTop - 2);
                        g.drawLine(screenWidth / 2 - 4, textTop - 3, screenWidth / 2, textTop - 6);
                        g.drawLine(screenWidth / 2 + 4, textTop - 3, screenWidth / 2, textTop - 6);
                    }
                    if (lineCount >= maxLines) {
                        g.setColor(16711680);
                        canScrollDown = true;
                        g.drawLine(screenWidth / 2 - 1, textTop + bottomY + 5, screenWidth / 2 + 1, textTop + bottomY + 5);
                        g.drawLine(screenWidth / 2 - 2, textTop + bottomY + 4, screenWidth / 2 + 2, textTop + bottomY + 4);
                        g.drawLine(screenWidth / 2 - 3, textTop + bottomY + 3, screenWidth / 2 + 3, textTop + bottomY + 3);
                        g.setColor(0);
                        g.drawLine(screenWidth / 2 - 4, textTop + bottomY + 2, screenWidth / 2 + 4, textTop + bottomY + 2);
                        g.drawLine(screenWidth / 2 - 4, textTop + bottomY + 3, screenWidth / 2, textTop + bottomY + 6);
                        g.drawLine(screenWidth / 2 + 4, textTop + bottomY + 3, screenWidth / 2, textTop + bottomY + 6);
                    }
                } catch (Exception e) {
                    // layout running past the end of the text just stops drawing
                }
            }
        }
        if (phase >= 2) {
            g.setClip(0, screenHeight - bannerOffset + bannerTop, screenWidth, menuRowHeight);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawTicker(g, getText(95), tickerSpeed);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFooter(g, getText(90), getText(88));
        if ((keysPressed & 1024) != 0 && canScrollUp) {
            phase = 1;
            --breakIndex;
        } else {
            if ((keysPressed & 65536) != 0 && canScrollDown) {
                ++breakIndex;
                phase = 1;
            } else {
                if ((keysPressed & 4096) != 0) {
                    // 4 and 6 step through the holes with wrap; from 0 the left key goes to 35.
                    holeIndex = (holeCounts[teeSet] + (holeIndex - 1)) % holeCounts[teeSet];
                    phase = 0;
                } else {
                    if ((keysPressed & 16384) != 0) {
                        holeIndex = (holeIndex + 1) % holeCounts[teeSet];
                        phase = 0;
                    } else {
                        if ((keysPressed & 2105344) != 0) {
                            playSound(0, 1, 100, 1);
                            nextState = 23;
                            // holeNumber takes the zero-based index here.
                            holeNumber = holeIndex;
                            phase = 0;
                            if (!hasPlayedRound) {
                                offerTutorial();
                            }
                            resetMoveCounts();
                        } else {
                            if ((keysPressed & 20971520) != 0) {
                                phase = 0;
                                if (gameMode == 3) {
                                    nextState = 18;
                                    menuRow = 0;
                                } else {
                                    nextState = 29;
                                }
                            } else {
                                // * cycles the tee set and redraws without resetting the scroll.
                                if ((keysPressed & 262144) != 0) {
                                    teeSet = (teeSet + 1) % 3;
                                    phase = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

	static final void drawCareerHub(Graphics g) {
        if (phase == 1) {
            initialized = false;
            showGolfer = true;
            callerState = 6;
            menuPhase = 0;
            // Rows: 0 practice a chosen hole, 1 career match, 2 tournament, 3 shop.
            headerText = getText(28);
            menuItems[1] = getText(29);
            menuEnabled[1] = true;
            menuItems[0] = getText(30);
            menuEnabled[0] = true;
            menuItems[2] = getText(31);
            menuEnabled[2] = true;
            menuItems[3] = getText(32);
            menuEnabled[3] = true;
        }
        itemCount = 4;
        updateMenu(g, 4);
        // Leaving for state 6 unloads previewGolfer, so it must be set by then.
        if (nextState == 6) {
            previewGolfer.texture = null;
            System.gc();
        }
        drawFooter(g, getText(90), null);
        if ((keysPressed & 2105344) != 0) {
            playSound(0, 1, 100, 1);
            // Every hub mode plays with the saved profile.
            golfers[0] = player;
            switch (menuRow) {
                case 0: {
                    gameMode = 3;
                    courseChoice = 2;
                    phase = 0;
                    nextState = 16;
                    return;
                }
                case 1: {
                    gameMode = 1;
                    phase = 0;
                    menuRow = 1;
                    nextState = 28;
                    courseChoice = 0;
                    // A closed opponent slot falls back to slot 0.
                    if (unlocked[opponentSlot]) {
                        opponentSlot = 0;
                    }
                    return;
                }
                case 2: {
                    gameMode = 4;
                    phase = 0;
                    nextState = 21;
                    menuRow = 0;
                    return;
                }
                case 3: {
                    phase = 0;
                    callerState = 18;
                    menuRow = 0;
                    // This mode starts with the four pendingUpgrades and their total cleared, and back
                    // returns to state 18 through callerState.
                    pendingUpgrades[0] = 0;
                    pendingUpgrades[1] = 0;
                    pendingUpgrades[2] = 0;
                    pendingUpgrades[3] = 0;
                    pendingCost = 0;
                    nextState = 11;
                    break;
                }
                default:
                    break;
            }
        }
    }

	static final void drawTournamentSetup(Graphics g) {
        if (phase == 1) {
            // Row 0 is marked so the footer drops the confirm label there and confirm does nothing
            // on the course row.
            itemDisabled = new boolean[4];
            itemDisabled[0] = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backgroundImage, 0, 0, 20);
            String text = getText(40);
            drawColoredText(g, 16777215, 0, text, 10, 5, 20);
            int iconX = 0;
            int color = (0 == menuRow) ? 15173139 : 16777215;
            drawPixels(g, barPixels, 20, screenWidth, 0, 30, screenWidth - 20, selectionBarHeight, true);
            // Only courses 0 and 1 exist here; any other value becomes 0.
            if (courseChoice != 0 && courseChoice != 1) {
                courseChoice = 0;
            }
            if (courseChoice == 0) {
                String txt = "<" + getText(100) + ">";
                drawColoredText(g, color, 0, txt, 15, 30 + -labelOffset, 20);
            } else {
                if (courseChoice == 1) {
                    String txt = "<" + getText(101) + ">";
                    drawColoredText(g, color, 0, txt, 15, 30 + -labelOffset, 20);
                }
            }
            if (menuRow == 0) {
                spriteSheet.drawSequence(g, 41, 3, 32, 0, 0, 0);
            }
            int i = 0;
            int y = 30 + menuRowHeight;
            i = 1;
            while (i < 4) {
                itemDisabled[i] = achievements[i - 1];
                color = ((i == menuRow) ? 15173139 : 16777215);
                if (itemDisabled[i]) {
                    color = 12171705;
                }
                drawPixels(g, barPixels, 20, screenWidth, 0, y, screenWidth - 20, selectionBarHeight, true);
                text = getText(41 + i - 1);
                drawColoredText(g, color, 0, text, 15, y + -labelOffset, 20);
                if (menuRow == i) {
                    spriteSheet.drawSequence(g, 41, 3, y + 2, 0, 0, 0);
                }
                y += menuRowHeight + 2;
                ++i;
            }
            y += menuRowHeight >> 1;
            // The course image is loaded once per visit; a failed load leaves icon null.
            if (icon == null) {
                try {
                    icon = Image.createImage(courseChoice == 0 ? "/harbourtown.png" : "/loading.png");
                } catch (IOException e) {
                    // the preview image is optional
                }
            }
            g.setColor(0);
            g.fillRect(0, y - 8, screenWidth, 8);
            g.fillRect(0, y + icon.getHeight(), screenWidth, 8);
            g.drawImage(icon, iconX, y, 0);
            columnX = screenWidth - screenWidth / 3;
        }
        if ((keysPressed & 1024) != 0) {
            // Up and down wrap over the four rows; up from 0 gives 3.
            menuRow = (menuRow + 3) % 4;
            phase = 0;
        } else {
            if ((keysPressed & 65536) != 0) {
                menuRow = (menuRow + 1) % 4;
                phase = 0;
            } else {
                // 4 or 6 on the course row swaps courses and reloads the preview image.
                if (((keysPressed & 4096) != 0 || (keysPressed & 16384) != 0) && menuRow == 0) {
                    courseChoice = (courseChoice + 1) % 2;
                    phase = 0;
                    // Each course is 18 holes. holeIndex is zero-based (0 or 18) while holeNumber
                    // is one-based (1 or 19).
                    holeIndex = courseChoice * 18;
                    if (holeSelectEnabled) {
                        if (courseChoice == 0) {
                            holeNumber = 1;
                        } else if (courseChoice == 1) {
                            holeNumber = 19;
                        }
                    }
                    try {
                        icon = Image.createImage(courseChoice == 0 ? "/harbourtown.png" : "/loading.png");
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        if (itemDisabled[menuRow] && menuRow != 0) {
            String after = getText(82);
            // The hint names the item above the locked one: menuRow 2 uses text 41, the label of
            // row 1. No space is inserted when the trailing text starts with a comma.
            String text = getText(81) + " " + getText(41 + menuRow - 2) + ((after.charAt(0) == ',') ? "" : " ") + after;
            g.setClip(0, screenHeight - bannerOffset, screenWidth, menuRowHeight);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawTicker(g, text, tickerSpeed);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (itemDisabled[menuRow]) {
            drawFooter(g, null, getText(88));
        } else {
            drawFooter(g, getText(90), getText(88));
        }
        if ((keysPressed & 20971520) != 0) {
            phase = 0;
            nextState = 18;
            icon = null;
            initialized = false;
            menuRow = 2;
            return;
        }
        if ((keysPressed & 2105344) != 0 && !itemDisabled[menuRow]) {
            playSound(0, 1, 100, 1);
            // Rows 1 to 3 become levels 0 to 2, the same range the help screen cycles teeSet
            // through.
            teeSet = tournamentTier = menuRow - 1;
            holeIndex = (courseChoice == 0) ? 0 : 18;
            scoringMode = 1;
            resetMoveCounts();
            nextState = 23;
            phase = 0;
            initialized = false;
            if (!hasPlayedRound) {
                offerTutorial();
            }
            icon = null;
        }
    }

	static final void updateCareerMatchSetup(Graphics graphics) {
		if (phase == 1) {
			showGolfer = true;
			initialized = true;
			menuPhase = 0;
			headerText = getText(29);
			itemDisabled = new boolean[6];
			menuItems[0] = getText(12);
			menuEnabled[0] = false;
			itemDisabled[0] = false;
			menuItems[1] = new StringBuffer().append("< ").append(getText(100 + courseChoice)).append(" >").toString();
			menuEnabled[1] = true;
			itemDisabled[1] = false;
			menuItems[2] = getText(13);
			menuEnabled[2] = false;
			itemDisabled[2] = false;
			menuItems[3] = new StringBuffer().append("< ").append(getText(98 + scoringMode)).append(" >").toString();
			// courseChoice only cycles 0..1 here, but it can arrive as 2 from the other menu. In that
			// case row 3 cannot be changed.
			if (courseChoice == 2)
				menuEnabled[3] = false;
			else
				menuEnabled[3] = true;
			itemDisabled[3] = false;
			menuItems[4] = getText(19);
			menuEnabled[4] = false;
			itemDisabled[4] = false;
			menuItems[5] =
				new StringBuffer().append("< ").append(getText(240 + opponentSlot)).append(" >").toString();
			menuEnabled[5] = true;
			// The opponent row is drawn locked when that slot is closed.
			itemDisabled[5] = unlocked[opponentSlot];
		}
		itemCount = 6;
		updateMenu(graphics, 6);
		drawFooter(graphics, getText(90), getText(88));
		if ((keysPressed & 16384) != 0) {
			switch (menuRow) {
				case 1:
					if (courseChoice < 1)
						courseChoice++;
					else
						courseChoice = 0;
					break;
				case 3:
					if (scoringMode < 1)
						scoringMode++;
					else
						scoringMode = 0;
					break;
				case 5:
					if (opponentSlot < 4)
						opponentSlot++;
					else
						opponentSlot = 0;
			}
			phase = 0;
			return;
		}
		if ((keysPressed & 4096) != 0) {
			switch (menuRow) {
				case 1:
					if (courseChoice > 0)
						courseChoice--;
					else
						courseChoice = 1;
					break;
				case 3:
					if (scoringMode > 0)
						scoringMode--;
					else
						scoringMode = 1;
					break;
				case 5:
					if (opponentSlot > 0)
						opponentSlot--;
					else
						opponentSlot = 4;
			}
			phase = 0;
			return;
		}
		if ((keysPressed & 2105344) != 0) {
			// Confirm on a closed opponent restarts the blink instead of starting the match.
			if (itemDisabled[5]) {
				fadeCounter = 0;
				return;
			}
			nextState = 23;
			phase = 0;
			// teeSet is taken from opponentTeeSets for the chosen slot, not from the options
			// menu.
			teeSet = opponentTeeSets[opponentSlot];
			careerMatch = true;
			if (!hasPlayedRound)
				offerTutorial();
			resetMoveCounts();
			return;
		}
		if ((keysPressed & 20971520) != 0) {
			phase = 0;
			nextState = 18;
			initialized = false;
			menuRow = 1;
		}
	}

	// Match setup menu: left/right cycle the focused option, select starts the match.
	static final void updateMatchSetup(Graphics graphics) {
		// drawFrame increments phase before calling, so this branch runs only on a frame entered
		// with phase -1.
		if (phase == 0) {
			menuFocus = 2;
			courseChoice = 0;
		} else if (phase == 1) {
			showGolfer = false;
			initialized = true;
			menuPhase = 0;
			headerText = getText(11);
			itemDisabled = new boolean[10];
			menuItems[0] = getText(12);
			menuEnabled[0] = false;
			itemDisabled[0] = false;
			menuItems[1] = new StringBuffer().append("< ").append(getText(100 + courseChoice)).append(" >").toString();
			menuEnabled[1] = true;
			itemDisabled[1] = false;
			menuItems[2] = getText(13);
			menuEnabled[2] = false;
			itemDisabled[2] = false;
			menuItems[3] = new StringBuffer().append("< ").append(getText(98 + scoringMode)).append(" >").toString();
			menuEnabled[3] = true;
			itemDisabled[3] = false;
			menuItems[4] = getText(343);
			menuEnabled[4] = false;
			itemDisabled[4] = false;
			menuItems[5] =
				new StringBuffer().append("< ").append(getText(269 + teeSet)).append(" >").toString();
			menuEnabled[5] = true;
			itemDisabled[5] = false;
			menuItems[6] = new StringBuffer().append(getText(14)).append(" 1").toString();
			menuEnabled[6] = false;
			itemDisabled[6] = false;
			menuItems[7] = "< ";
			// Slot 5 without a profile falls back to preset slot 0.
			if ((player == null) & (5 == golferSlot))
				golferSlot = 0;
			if (5 == golferSlot) {
				menuItems[7] = new StringBuffer().append(menuItems[7]).append(player.getName()).toString();
				itemDisabled[7] = false;
			} else {
				itemDisabled[7] = unlocked[golferSlot];
				menuItems[7] = new StringBuffer().append(menuItems[7]).append(getText(240 + golferSlot)).toString();
			}
			menuItems[7] = new StringBuffer().append(menuItems[7]).append(" >").toString();
			menuEnabled[7] = true;
			menuItems[8] = new StringBuffer().append("< ").append(getText(16 + menuFocus)).append(" >").toString();
			menuEnabled[8] = true;
			itemDisabled[8] = false;
			if (2 == menuFocus) {
				menuItems[9] = null;
				menuEnabled[9] = false;
			} else {
				itemDisabled[9] = unlocked[opponentSlot];
				menuItems[9] =
					new StringBuffer().append("< ").append(getText(240 + opponentSlot)).append(" >").toString();
				menuEnabled[9] = true;
			}
		}
		updateMenu(graphics, 10);
		drawFooter(graphics, getText(90), getText(88));
		if ((keysPressed & 16384) != 0) {
			switch (menuRow) {
				case 1:
					if (courseChoice < 2)
						courseChoice++;
					else
						courseChoice = 0;
					if (holeSelectEnabled) {
						if (courseChoice == 0)
							holeNumber = 1;
						else if (courseChoice == 1)
							holeNumber = 19;
					}
					break;
				case 3:
					if (scoringMode < 1)
						scoringMode++;
					else
						scoringMode = 0;
					break;
				case 5:
					// teeSet cycles 0..2. Adding 2 steps backwards without going negative: 0
					// becomes (0 + 2) % 3 = 2.
					teeSet = (teeSet + 1) % 3;
					break;
				case 7:
					int extraSlot;
					if (player == null)
						extraSlot = 0;
					else
						extraSlot = 1;
					// golferSlot cycles 0 to 4, or 0 to 5 when a profile exists.
					if (golferSlot < 4 + extraSlot)
						golferSlot++;
					else
						golferSlot = 0;
					break;
				case 8:
					if (menuFocus < 2)
						menuFocus++;
					else
						menuFocus = 0;
					break;
				case 9:
					if (opponentSlot < 4)
						opponentSlot++;
					else
						opponentSlot = 0;
					// Restarts the locked-slot ticker for the newly shown opponent.
					columnX = screenWidth - screenWidth / 3;
			}
			phase = 0;
			return;
		}
		if ((keysPressed & 4096) != 0) {
			switch (menuRow) {
				case 1:
					if (courseChoice > 0)
						courseChoice--;
					else
						courseChoice = 2;
					if (courseChoice == 0)
						holeNumber = 1;
					else if (courseChoice == 1)
						holeNumber = 19;
					break;
				case 3:
					if (scoringMode > 0)
						scoringMode--;
					else
						scoringMode = 1;
					break;
				case 5:
					teeSet = (teeSet + 2) % 3;
					break;
				case 7:
					int extraSlot;
					if (player == null)
						extraSlot = 0;
					else
						extraSlot = 1;
					if (golferSlot > 0)
						golferSlot--;
					else
						golferSlot = 4 + extraSlot;
					break;
				case 8:
					if (menuFocus > 0)
						menuFocus--;
					else
						menuFocus = 2;
					break;
				case 9:
					if (opponentSlot > 0)
						opponentSlot--;
					else
						opponentSlot = 4;
					columnX = screenWidth - screenWidth / 3;
			}
			phase = 0;
			return;
		}
		if ((keysPressed & 2105344) != 0) {
			fadeCounter = 0;
			// Focus 0 is two manual golfers (gameMode 2), 1 two golfers with a second that is not
			// manual (gameMode 1), 2 single play (gameMode 0).
			switch (menuFocus) {
				case 0:
					playerCount = 2;
					gameMode = 2;
					break;
				case 1:
					playerCount = 2;
					gameMode = 1;
					break;
				case 2:
					playerCount = 1;
					gameMode = 0;
			}
			// courseChoice 0 starts at level 0 and courseChoice 1 at level 18. courseChoice 2 keeps the
			// current level.
			if (courseChoice != 2) {
				if (courseChoice == 1)
					holeIndex = 18;
				else
					holeIndex = 0;
			}
			if (!unlocked[5 != golferSlot ? golferSlot : 0] && (!unlocked[opponentSlot]
					|| 2 == menuFocus || (0 == menuFocus && menuItems[9] != null))) {
				if (courseChoice == 2)
					nextState = 16;
				else
					nextState = 23;
				phase = 0;
				initialized = true;
				if (golferSlot != 5) {
					// A course slot becomes a Unit named by string 240 + slot, with 4 + slot skin
					// and presetSkills[slot]. The same mapping is used in restoreGameState and
					// prepareModeEntry.
					presetGolfer.setName(getText(240 + golferSlot));
					presetGolfer.setSkin(4 + golferSlot);
					presetGolfer.setSkills(presetSkills[golferSlot]);
					presetGolfer.manual = true;
					presetGolfer.initShotDistances();
					golfers[0] = presetGolfer;
				} else
					golfers[0] = player;
			}
			// nextState is still 29 when a slot is locked, so nothing starts.
			if ((nextState == 23) && !hasPlayedRound)
				offerTutorial();
			resetMoveCounts();
			return;
		}
		if ((keysPressed & 20971520) != 0) {
			phase = 0;
			// Back returns to the main menu.
			releaseResources();
			initialized = true;
		}
	}

	// Static text screen: the back key returns to returnState, select goes to gcState.
	static final void updateSplash(Graphics graphics) {
		if (phase == 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage, 0, 0, 20);
			font.setPalette(0);
			font.drawLine(graphics, line1Text, screenWidth / 2, 35, 17);
			font.drawLine(graphics, line2Text, screenWidth / 2, 50, 17);
			font.drawLine(graphics, line3Text, screenWidth / 2, 75, 17);
			drawFooter(graphics, getText(85), getText(86));
		}
		if ((keysPressed & 20971520) != 0) {
			phase = 0;
			nextState = returnState;
			return;
		}
		if ((keysPressed & 2105344) != 0) {
			phase = 0;
			System.gc();
			nextState = gcState;
		}
	}

	// Fills each of the five rows of opponentScores with random -2..2 values, then nudges
	// single entries until the row total matches a target taken from opponentTotalRanges.
	static final void buildOpponentScores() {
		for (int row = 0; row < 5; row++) {
			int sum = 0;
			for (int col = 0; col < 18; col++) {
				// The roll is 0..99. holeScoreOdds rows hold rising cut-offs, so each band between
				// cut-offs is the chance of one delta.
				int roll = Math.abs(random.nextInt() % 100);
				int delta;
				// On tier 2 a roll of 45 is at least 15 but below 50, giving -1.
				if (roll < holeScoreOdds[tournamentTier][0])
					delta = -2;
				else if (roll < holeScoreOdds[tournamentTier][1])
					delta = -1;
				else if (roll < holeScoreOdds[tournamentTier][2])
					delta = 0;
				else if (roll < holeScoreOdds[tournamentTier][3])
					delta = 1;
				else
					delta = 2;
				opponentScores[row][col] = delta;
				sum += delta;
			}
			opponentLastHole[row] = -1;
			int target = randomRange(opponentTotalRanges[row][tournamentTier][0],
										opponentTotalRanges[row][tournamentTier][1]);
			if (sum < target) {
				// Raises random holes still under +2 by one until the row total reaches the
				// target.
				for (int remaining = -sum + target; remaining > 0;) {
					int pick = Math.abs(random.nextInt() % 18);
					if (opponentScores[row][pick] < 2) {
						opponentScores[row][pick]++;
						remaining--;
						sum++;
					}
				}
			}
			if (sum > target) {
				// Lowers random holes above -2 by one until the surplus is gone; the counter alone
				// ends this loop.
				for (int remaining = sum - target; remaining > 0;) {
					int pick = Math.abs(random.nextInt() % 18);
					if (opponentScores[row][pick] > -2) {
						opponentScores[row][pick]--;
						remaining--;
					}
				}
			}
		}
	}

	// Copies the running match settings and player state into the saved fields and
	// stores them; some modes are stored with hasSavedMatch cleared instead.
	static final void saveGameState(boolean midHole) {
		// When midHole is true, the state is saved to resume into state 33; otherwise it resumes into
		// state 25.
		hasSavedMatch = true;
		if (midHole)
			resumeMode = 0;
		else {
			world.needsRedraw = false;
			// These matches are stored with hasSavedMatch cleared and without copying the match fields:
			// gameMode 0 on courseChoice 2, gameMode 3, and gameMode 4 on its last level.
			if ((gameMode == 0 && courseChoice == 2)
					|| (gameMode == 3)
					|| ((gameMode == 4) && holeIndex == 35)) {
				hasSavedMatch = false;
				syncSave(true);
				return;
			}
			resumeMode = 1;
		}
		resumeGameMode = gameMode;
		resumeScoringMode = scoringMode;
		resumeCourseChoice = courseChoice;
		resumePlayerCount = playerCount;
		resumeHoleIndex = holeIndex;
		resumeTeeSet = teeSet;
		resumeGolferSlot = golferSlot;
		// golfers[1] is read even in one-player matches, so it must never be null here.
		resumeSecondManual = golfers[1].manual;
		resumeTerrainBonus = world.bonus;
		resumeOpponentSlot = opponentSlot;
		resumeFirstIsAi = golfers[0].isAi;
		resumeSecondIsAi = golfers[1].isAi;
		resumeBallPositions[0].x = Terrain.balls[0].getPosition().x;
		resumeBallPositions[0].y = Terrain.balls[0].getPosition().y;
		resumeBallPositions[0].z = Terrain.balls[0].getPosition().z;
		resumeHits[0] = golfers[0].getHits();
		// The array itself is kept, not a copy; resetMoveCounts gives golfers new arrays, so the
		// saved ones stay intact.
		resumeHoleScores[0] = golfers[0].holeScores;
		// The second ball is stored only for two players, but restoreGameState still reads
		// resumeHits[1] in every case.
		if (playerCount > 1) {
			resumeBallPositions[1].x = Terrain.balls[1].getPosition().x;
			resumeBallPositions[1].y = Terrain.balls[1].getPosition().y;
			resumeBallPositions[1].z = Terrain.balls[1].getPosition().z;
			resumeHits[1] = golfers[1].getHits();
			resumeHoleScores[1] = golfers[1].holeScores;
		}
		syncSave(true);
	}

	// Restores the match settings and player state kept by saveGameState, then
	// resumes into state 33 or 25.
	static final void restoreGameState(Graphics graphics) {
		gameMode = resumeGameMode;
		scoringMode = resumeScoringMode;
		courseChoice = resumeCourseChoice;
		playerCount = resumePlayerCount;
		holeIndex = resumeHoleIndex;
		teeSet = resumeTeeSet;
		// resumeGolferSlot holds the saved slotIndex. 5 means the own player.
		if (resumeGolferSlot != 5) {
			presetGolfer.setName(getText(240 + resumeGolferSlot));
			presetGolfer.setSkin(4 + resumeGolferSlot);
			presetGolfer.setSkills(presetSkills[resumeGolferSlot]);
			presetGolfer.manual = true;
			presetGolfer.initShotDistances();
			golfers[0] = presetGolfer;
		} else
			golfers[0] = player;
		// golfers[1] is always rebuilt as preset slot resumeOpponentSlot, with its manual flag
		// restored.
		golfers[1].manual = resumeSecondManual;
		golfers[1].setName(getText(240 + resumeOpponentSlot));
		golfers[1].setSkin(4 + resumeOpponentSlot);
		golfers[1].setSkills(presetSkills[resumeOpponentSlot]);
		golfers[1].initShotDistances();
		golfers[0].setHits(resumeHits[0]);
		golfers[1].setHits(resumeHits[1]);
		golfers[0].isAi = resumeFirstIsAi;
		golfers[1].isAi = resumeSecondIsAi;
		golfers[0].holeScores = resumeHoleScores[0];
		golfers[1].holeScores = resumeHoleScores[1];
		phase = 0;
		initStep = 0;
		// resumeMode 0 comes from a save with midHole set.
		if (resumeMode == 0) {
			nextState = 33;
			return;
		}
		phase = 0;
		nextState = 25;
	}

	// The end of a career match: a win (match play: more holes won; stroke play: fewer strokes)
	// pays 50000 per golfer slot and opens the next golfer.
	static final void endCareerMatch() {
		careerMatch = false;
		int lead = 0;
		// Looks at the 18 holes ending at holeIndex; advanceHole calls this on hole 17 or 35.
		for (int i = holeIndex - 17; i <= holeIndex; i++) {
			int a = golfers[0].holeScores[i], b = golfers[1].holeScores[i];
			// 127 marks a hole that has not been played
			if (a != 127 && b != 127)
				lead += scoringMode == 1 ? b - a : a < b ? 1 : a > b ? -1 : 0;
		}
		// In stroke play lead is the opponent's strokes minus the player's, so -2 against +1 gives
		// 3; in match play it is holes won minus lost. Beating slot 2 pays 150000.
		if (lead > 0) {
			player.stats[8] += 50000 * (opponentSlot + 1);
			if (opponentSlot < 4)
				unlocked[opponentSlot + 1] = false;
			// saved as a finished round, with nothing to continue
			hasSavedMatch = false;
			syncSave(true);
		}
	}

	// Sets up the players for the chosen gameMode, then moves on to loading (state 5).
	static final void prepareModeEntry(Graphics g) {
		hasPlayedRound = true;
		switch (gameMode) {
			case 0:
				playerCount = 1;
				// Fixed courses start at their first hole; course 2 keeps the hole picked on the
				// preview.
				if (courseChoice != 2) {
					if (courseChoice == 1)
						holeIndex = 18;
					else
						holeIndex = 0;
				}
				golfers[0].pending = true;
				break;
			case 1:
				playerCount = 2;
				// The second golfer becomes preset slot opponentSlot, not manual in this mode and
				// manual in gameMode 2.
				golfers[1].manual = false;
				golfers[1].setName(getText(240 + opponentSlot));
				golfers[1].setSkin(4 + opponentSlot);
				golfers[1].setSkills(presetSkills[opponentSlot]);
				golfers[1].initShotDistances();
				if (courseChoice != 2) {
					if (courseChoice == 1)
						holeIndex = 18;
					else
						holeIndex = 0;
				}
				golfers[0].pending = true;
				break;
			case 2:
				playerCount = 2;
				golfers[1].manual = true;
				golfers[1].setName(getText(240 + opponentSlot));
				golfers[1].setSkin(4 + opponentSlot);
				golfers[1].setSkills(presetSkills[opponentSlot]);
				golfers[1].initShotDistances();
				if (courseChoice != 2) {
					if (courseChoice == 1)
						holeIndex = 18;
					else
						holeIndex = 0;
				}
				break;
			case 3:
				playerCount = 1;
				golferSlot = 5;
				break;
			case 4:
				playerCount = 1;
				golfers[0].pending = true;
				golferSlot = 5;
				// Mode 4 needs opponentScores filled before loading starts.
				buildOpponentScores();
				break;
			case 5:
				teeSet = 0;
				holeIndex = 0;
				bonusCounter = 0;
				playerCount = 1;
				holeNumber = 0;
				break;
		}
		phase = 0;
		initStep = 0;
		nextState = 5;
	}

	// Moves on to the next level once one is finished, or ends the match when the
	// last level of the chosen set is done.
	static final void advanceHole(Graphics graphics) {
		switch (gameMode) {
			case 0:
			case 1:
			case 2:
				// Non-zero pendingEvents ends the round and returns to the main menu.
				if (world != null && world.pendingEvents != 0) {
					phase = 0;
					releaseResources();
					hasSavedMatch = false;
					return;
				}
				if (careerMatch && holeIndex % 18 == 17)
					endCareerMatch();
				// Course 0 ends after hole 17, course 1 after hole 35, and course 2 after its
				// single hole.
				switch (courseChoice) {
					case 0:
						if (holeIndex == 17) {
							phase = 0;
							releaseResources();
							hasSavedMatch = false;
							return;
						}
						break;
					case 1:
						if (holeIndex == 35) {
							phase = 0;
							releaseResources();
							hasSavedMatch = false;
							return;
						}
						break;
					case 2:
						phase = 0;
						releaseResources();
						hasSavedMatch = false;
						return;
				}
				holeIndex++;
				break;
			case 3:
				// Practice returns to the hole preview to pick the next hole.
				nextState = 16;
				return;
			case 4:
				// Mode 4 ends after level 35.
				if (holeIndex == 35) {
					phase = 0;
					releaseResources();
					return;
				}
				holeIndex++;
				break;
		}
		// The next hole is built through renderLoading.
		phase = 0;
		initStep = 0;
		nextState = 5;
	}

	/**
	 * Builds a hole over many frames: steps 0 to 9 run one per frame, then world.loadStep runs
	 * each frame. Once the terrain steps are done and the loading animation has ended, play starts
	 * in state 3 with resume passed to startHole.
	 */
	static final int renderLoading(Graphics g, boolean resume) {
		if (initStep <= 9) {
			switch (initStep++) {
				case 0:
					cellTypes[1] = 2;
					cellStates[1] = 0;
					cellCounts[1] = 0;
					buttonReady[1] = false;
					// Audio is stopped and the previous terrain freed before the new one is
					// allocated.
					stopActivePlayer();
					stopMusic();
					previewGolfer.texture = null;
					if (world != null)
						world.release();
					world = null;
					System.gc();
					break;
				case 1:
					world = new Terrain(playerCount);
					break;
				case 2:
					// With holeSelectEnabled, a level that matches holeNumber moves holeNumber on.
					// Otherwise the level snaps back to just before holeNumber.
					if (holeSelectEnabled) {
						if (holeIndex == holeNumber)
							holeNumber++;
						else
							holeIndex = holeNumber - 1;
					}
					break;
				case 3: {
					Game.loadResource("/MiniMapImage", true);
					break;
				}
				case 4: {
					// Mini-map entries are indexed by holeIndex directly.
					byte[] imageData = Game.readEntry(holeIndex, false);
					Game.clearResources();
					GameContext.mapImage = Image.createImage(imageData, 0, imageData.length);
					break;
				}
				case 5:
					// pinCoords and spawnCoords hold one x,y pair per level. Level 3 reads entries
					// 6 and 7.
					GameContext.pinX = GameContext.pinCoords[holeIndex << 1] / 2.0F;
					GameContext.pinY = GameContext.pinCoords[(holeIndex << 1) + 1] / 2.0F;
					GameContext.mapWidth = GameContext.mapImage.getWidth();
					GameContext.mapHeight = GameContext.mapImage.getHeight();
					GameContext.mapX = screenWidth - GameContext.mapWidth;
					GameContext.mapY = screenHeight - GameContext.mapHeight >> 1;
					GameContext.spawnX = GameContext.spawnCoords[holeIndex << 1];
					GameContext.spawnY = GameContext.spawnCoords[(holeIndex << 1) + 1];
					break;
				case 7: {
					// One archive per course: hole 20 reads /levels1 entry 2.
					Game.loadResource(new StringBuffer().append("/levels").append(holeIndex / 18).toString(),
							false);
					Terrain.levelData = Game.readEntry(holeIndex % 18, false);
					Game.clearResources();
					Terrain.levelHandle = 0;
					Terrain.levelHandle = world.loadLevel(Terrain.levelData, 0);
					System.gc();
					break;
				}
				case 8: {
					// The level bytes are released once world has loaded from them.
					world.unloadLevel(Terrain.levelData, Terrain.levelHandle);
					Terrain.levelData = null;
					System.gc();
					break;
				}
				case 9:
					System.gc();
					break;
			}
		} else if (initStep > 9) {
			world.loadStep(g);
			System.gc();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int tileH = Terrain.fieldImage.getHeight();
		int tileW = Terrain.fieldImage.getWidth();

		g.setClip(0, 0, screenWidth, screenHeight);
		for (int y = 0; y < screenHeight; y += tileH) {
			for (int x = 0; x < screenWidth; x += tileW) {
				g.drawRegion(Terrain.fieldImage, 0, 0, tileW, tileH, 0, x, y, 0);
			}
		}
		if (icon == null) {
			try {
				icon = Image.createImage("/loading.png");
			} catch (IOException ignored) {
			}
		}
		int iconH = icon.getHeight();
		int iconW = icon.getWidth();
		g.setColor(0);
		g.fillRect(0, screenHeight / 4 - 8, screenWidth, 8);
		g.fillRect(0, screenHeight / 4 + iconH, screenWidth, 8);
		g.drawImage(icon, (screenWidth - iconW) / 2, screenHeight / 4, 0);
		font.setPalette(11);
		font.drawLine(g, Game.getText(350), screenWidth / 2, screenHeight / 4 + iconH + 16, 17);
		Game.drawCell(1, g, screenWidth >> 1, screenHeight - 42);
		g.setColor(-15044860);
		g.fillRect(0, screenHeight - 42 - (barHeight >> 1) + barPadding, screenWidth, barPadding);
		g.fillRect(0, screenHeight - 42 + (barHeight >> 1) - (barPadding << 1), screenWidth,
				barPadding);
		if (buttonReady[1] && Terrain.loadStepsLeft <= 0) {
			phase = 0;
			nextState = 3;
			icon = null;
			world.startHole(g, resume);
		}
		return 0;
	}

	/**
	 * Updates and steps the world, then renders it, timing both; returns the result of world.step
	 * for drawFrame, where 10 ends the round and 11 finishes the hole.
	 */
	static final int renderFrame(Graphics graphics) {
		updateMillis = System.currentTimeMillis();
		world.update();
		int result = world.step();
		updateMillis = System.currentTimeMillis() - updateMillis;
		renderMillis = System.currentTimeMillis();
		world.render(graphics);
		// The timing bar lane is drawn only while no transition runs.
		if (Terrain.transitionTimer <= 0) {
			graphics.setClip(0, screenHeight - TimingBar.panelHeight, screenWidth, TimingBar.panelHeight);
			spriteSheet.drawSequence(graphics, TimingBar.lane, -spriteSheet.frameInfo[(spriteSheet.frameStart[TimingBar.lane] << 2) + 1], -spriteSheet.frameInfo[(spriteSheet.frameStart[TimingBar.lane] << 2) + 2] + screenHeight - 6, 4, 0, 0);
		}
		renderMillis = System.currentTimeMillis() - renderMillis;
		if (Terrain.showDebug) {
			graphics.setColor(16777215);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString(new StringBuffer().append("FPS: ").append(fps).toString(), screenWidth >> 1, 40, 0);
			graphics.drawString(new StringBuffer().append("Free mem: ").append(Runtime.getRuntime().freeMemory() / 1024L).append("K").append(" / ").append(Runtime.getRuntime().totalMemory() / 1024L).append("K").toString(), screenWidth >> 2, 15, 0);
			graphics.drawString(new StringBuffer().append("update: ").append(updateMillis).toString(), screenWidth >> 1, 85, 0);
			graphics.drawString(new StringBuffer().append("render: ").append(renderMillis).toString(), screenWidth >> 1, 100, 0);
		}
		return result;
	}

	/**
	 * Draws one frame: handles the delayed music restart, increments phase and calls the handler
	 * for nextState.
	 */
	static final void drawFrame(Graphics graphics) {
        // full-screen message drawn instead of the current state
        if (Game.fullscreenMode) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 500, 500);
            graphics.setColor(16777215);
            int lineHeight = Font.getDefaultFont().getHeight() + 2;
            for (int line = 0; line < 3; line++) {
                graphics.drawString(getText(line + 410), Game.screenWidth / 2, Game.screenHeight / 2 - 3 * lineHeight / 2 + line * lineHeight, 1);
            }
            return;
        }
        // After a pause in state 6 or 9, waits soundDelay frames before restarting the pending
        // track.
        if (Game.soundDelay > 0 && (6 == Game.soundState || Game.soundState == 9)) {
            Game.soundDelay--;
            if (Game.soundDelay == 0 && Game.pendingTrack >= 0) {
                Game.soundState = -1;
                playMusic(Game.pendingTrack, 1, 100);
                Game.pendingTrack = -1;
            }
        } else if ((Game.soundState == 3 || Game.soundState == -1 && Game.pendingTrack != -1) && Game.nextState == 6) {
            Game.soundState = -1;
            Game.pendingTrack = -1;
        }
        Game.phase++;
        graphics.setColor(16777215);
        switch (Game.nextState) {
            case 0:
                paintTransition(graphics);
                return;
            case 2:
                runScreenStep(graphics);
                return;
            case 3:
                // Once Terrain.timer has run out, the back key opens the pause menu and stops the
                // audio.
                if (Terrain.timer <= 0 && (Game.keysPressed & 0x1400000) != 0) {
                    openPauseMenu();
                    stopActivePlayer();
                    return;
                }
                switch (renderFrame(graphics)) {
                    case 10:
                        // Result 10 returns to the main menu and ignores keys for 5 frames.
                        releaseResources();
                        resetKeys(5);
                        return;
                    case 11:
                        // Mode 5 was entered from another match. The terrain is freed before the
                        // saved match settings and players are put back, and the game resumes in
                        // state 23, or goes back to the menu if the saved gameMode was also 5.
                        if (Game.gameMode == 5) {
                            Game.world.release();
                            Game.world = null;
                            System.gc();
                            if (Game.savedGameMode == 5) {
                                Game.nextState = 6;
                            } else {
                                Game.callerState = 6;
                                Game.gameMode = Game.savedGameMode;
                                Game.scoringMode = Game.savedScoringMode;
                                Game.courseChoice = Game.savedCourseChoice;
                                Game.golfers[0] = Game.savedGolfers[0];
                                Game.golfers[1] = Game.savedGolfers[1];
                                Game.teeSet = Game.savedTeeSet;
                                Game.playerCount = Game.savedPlayerCount;
                                Game.holeIndex = Game.savedHoleIndex;
                                Game.nextState = 23;
                            }
                            Game.phase = 0;
                            resetKeys(5);
                            return;
                        }
                        Game.phase = 0;
                        // State 4 shows the finished hole.
                        Game.nextState = 4;
                        return;
                    default:
                        return;
                }
            case 4:
                Game.world.render(graphics);
                Game.world.update();
                Game.world.step();
                // Keeps animating until a key is pressed or Terrain.timer reaches 0.
                if (Game.keysPressed == 0 && Terrain.timer != 0) {
                    break;
                }
                Game.keysPressed = 0;
                Game.phase = 0;
                // Single holes from the preview return there; other rounds show the scorecard with
                // callerState -1 so its confirm advances.
                if (Game.gameMode == 0 && Game.courseChoice == 2 || Game.gameMode == 3) {
                    Game.nextState = 16;
                    Game.menuRow = 1;
                    return;
                }
                Game.callerState = -1;
                Game.nextState = 15;
                // Tournament opponents move on while the player finishes a hole.
                updateGridRows();
                Game.selectedTab = Game.holeIndex % 18 < 9 ? 0 : 1;
                stopActivePlayer();
                playMusic(0, 1, 100);
                return;
            case 5: {
                renderLoading(graphics, false);
                return;
            }
            case 6:
                updateMainMenu(graphics);
                return;
            case 8:
                drawTitleScreen(graphics);
                return;
            case 9:
                drawSplashScreen(graphics);
                return;
            case 10:
                updateOptions(graphics);
                return;
            case 11:
                updateShop(graphics);
                return;
            case 12:
                drawHelpPages(graphics);
                return;
            case 13:
                drawAboutScreen(graphics);
                return;
            case 14:
                updatePauseMenu(graphics);
                return;
            case 15:
                if (Game.gameMode == 4) {
                    drawResults(graphics);
                    return;
                }
                drawScorecard(graphics);
                return;
            case 16:
                drawHolePreview(graphics);
                return;
            case 18:
                drawCareerHub(graphics);
                return;
            case 21:
                drawTournamentSetup(graphics);
                return;
            case 23:
                prepareModeEntry(graphics);
                return;
            case 25:
                advanceHole(graphics);
                return;
            case 26:
                drawNameEntry(graphics);
                return;
            case 27:
                drawNameConfirm(graphics);
                return;
            case 28:
                updateCareerMatchSetup(graphics);
                return;
            case 29:
                updateMatchSetup(graphics);
                return;
            case 30:
                drawShopItems(graphics);
                return;
            case 31:
                runSetupScreen(graphics);
                return;
            case 32:
                updateEraseConfirm(graphics);
                return;
            case 33: {
                renderLoading(graphics, true);
                return;
            }
            case 34:
                drawStatsPage(graphics);
                return;
            case 35:
                drawTutorialOffer(graphics);
                return;
            case 36:
                drawExitConfirm(graphics);
                return;
            case 37:
                updateLevelSelect(graphics);
                return;
            case 38:
                drawResetConfirm(graphics);
                return;
            case 39:
                loadMoreGames(graphics);
                return;
            case 40:
            case 41:
                updateAndRender(graphics);
                return;
            case 42:
                drawStringViewer(graphics);
                break;
            default:
                break;
        }
    }

	/**
	 * Debug viewer for every text: wraps text stringIndex into the shaded box using the same
	 * paging as drawHolePreview.
	 */
	static final void drawStringViewer(Graphics graphics) {
        int breakPos = 0;
        if (Game.phase == 1) {
            Game.lineBreaks = new int[30];
            Game.lineBreaks[0] = 0;
            Game.breakIndex = 0;
            // translucent row used to shade the text area
            Game.scanlineBuffer = new int[Game.screenWidth - Game.textMargin];
            for (int x = 0; x < Game.screenWidth - Game.textMargin; x++) {
                Game.scanlineBuffer[x] = -1895825408;
            }
        } else if (Game.phase == 2) {
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (Game.backgroundImage == null) {
                loadSplashImage();
            }
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
            Game.menuFont.setPalette(0);
            Game.menuFont.drawLine(graphics, "ALL STRINGS", Game.screenWidth / 2, Game.titleY, 17);
            drawColoredText(graphics, 16777215, 0, new StringBuffer().append("< STRING ").append(Game.stringIndex).append(" >").toString(), Game.screenWidth / 2,
                    Game.subtitleY, 17);
            Game.columnX = Game.screenWidth - Game.screenWidth / 3;
            int row = 0;
            try {
                for (; row < Game.bottomY; row++) {
                    drawPixels(graphics, Game.scanlineBuffer, 0, 0, Game.textMargin / 2, Game.textTop + row, Game.screenWidth - Game.textMargin, 1, true);
                }
                int wordStart = Game.lineBreaks[Game.breakIndex];
                int line = 0;
                Game.canScrollUp = false;
                Game.canScrollDown = false;
                String text;
                int length = (text = getText(Game.stringIndex)).length();
                // line breaks are shown as spaces
                for (int pos = 0; pos < length; pos++) {
                    if (text.charAt(pos) == '\n') {
                        String original = text;
                        text = new StringBuffer().append(original.substring(0, pos < 0 ? 0 : pos)).append(" ")
                                .append(original.substring(pos + 1)).toString();
                    }
                }
                int offset = 0;
                int lastWord;
                do {
                    lastWord = 0;
                    offset += wordStart;
                    if (line == 1) {
                        Game.lineBreaks[Game.breakIndex + 1] = offset;
                    }
                    String rest = text.substring(offset);
                    int x = 10;
                    int lineFull = 0;
                    wordStart = 0;
                    do {
                        int space;
                        if ((space = rest.charAt(wordStart) == ' ' ? rest.indexOf(32, wordStart + 1) : rest.indexOf(32, wordStart)) == -1) {
                            Game.font.measureText(rest);
                            if (SpriteFont.textWidth <= Game.wrapWidth) {
                                breakPos = rest.length();
                                lineFull = 1;
                                lastWord = 1;
                            } else {
                                lineFull = 1;
                            }
                        } else {
                            Game.font.measureText(rest.substring(0, space - 1));
                            if (Game.textMargin + SpriteFont.textWidth <= Game.wrapWidth) {
                                breakPos = space;
                            } else {
                                lineFull = 1;
                            }
                        }
                        Game.font.measureText(rest);
                        if (lineFull == 0 || SpriteFont.textWidth <= Game.wrapWidth) {
                            String word = rest.substring(wordStart, breakPos);
                            drawColoredText(graphics, 16777215, 0, word, x, Game.textTop + 4 + line * 13, 20);
                            Game.font.measureText(new StringBuffer().append(word).append(" ").toString());
                            x += SpriteFont.textWidth;
                        }
                        if (lastWord == 0) {
                            wordStart = rest.charAt(breakPos) == ' ' ? breakPos + 1 : breakPos;
                        }
                    } while (lineFull == 0);
                    if (lastWord == 0) {
                        line++;
                    }
                } while (line < Game.maxLines && lastWord == 0);
                // arrow above the text when earlier pages exist
                if (Game.lineBreaks[Game.breakIndex] > 0) {
                    graphics.setColor(16711680);
                    Game.canScrollUp = true;
                    graphics.drawLine(Game.screenWidth / 2 - 1, Game.textTop - 5, Game.screenWidth / 2 + 1, Game.textTop - 5);
                    graphics.drawLine(Game.screenWidth / 2 - 2, Game.textTop - 4, Game.screenWidth / 2 + 2, Game.textTop - 4);
                    graphics.drawLine(Game.screenWidth / 2 - 3, Game.textTop - 3, Game.screenWidth / 2 + 3, Game.textTop - 3);
                    graphics.setColor(0);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop - 2, Game.screenWidth / 2 + 4, Game.textTop - 2);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop - 3, Game.screenWidth / 2, Game.textTop - 6);
                    graphics.drawLine(Game.screenWidth / 2 + 4, Game.textTop - 3, Game.screenWidth / 2, Game.textTop - 6);
                }
                // arrow below the text when more lines follow
                if (line >= Game.maxLines) {
                    graphics.setColor(16711680);
                    Game.canScrollDown = true;
                    graphics.drawLine(Game.screenWidth / 2 - 1, Game.textTop + Game.bottomY + 5, Game.screenWidth / 2 + 1, Game.textTop + Game.bottomY + 5);
                    graphics.drawLine(Game.screenWidth / 2 - 2, Game.textTop + Game.bottomY + 4, Game.screenWidth / 2 + 2, Game.textTop + Game.bottomY + 4);
                    graphics.drawLine(Game.screenWidth / 2 - 3, Game.textTop + Game.bottomY + 3, Game.screenWidth / 2 + 3, Game.textTop + Game.bottomY + 3);
                    graphics.setColor(0);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop + Game.bottomY + 2, Game.screenWidth / 2 + 4, Game.textTop + Game.bottomY + 2);
                    graphics.drawLine(Game.screenWidth / 2 - 4, Game.textTop + Game.bottomY + 3, Game.screenWidth / 2, Game.textTop + Game.bottomY + 6);
                    graphics.drawLine(Game.screenWidth / 2 + 4, Game.textTop + Game.bottomY + 3, Game.screenWidth / 2, Game.textTop + Game.bottomY + 6);
                }
            } catch (Exception e1) {}
        }
        if (Game.phase >= 2) {
            graphics.setClip(0, Game.screenHeight - Game.bannerOffset, Game.screenWidth, Game.menuRowHeight);
            graphics.drawImage(Game.backgroundImage, 0, 0, 20);
            drawTicker(graphics, "Press 4,6,1,3,7,9 to choose string", Game.tickerSpeed);
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        drawFooter(graphics, null, getText(88));
        if ((Game.keysPressed & 0x400) != 0 && Game.canScrollUp) {
            Game.phase = 1;
            Game.breakIndex--;
            return;
        }
        if ((Game.keysPressed & 0x10000) != 0 && Game.canScrollDown) {
            Game.breakIndex++;
            Game.phase = 1;
            return;
        }
        if ((Game.keysPressed & 0x1000) != 0) {
            // 4 and 6 step by 1, 1 and 3 by 10, 7 and 9 by 50, wrapping over all texts.
            Game.stringIndex = (Game.stringOffsets[0].length + Game.stringIndex - 1) % Game.stringOffsets[0].length;
            Game.phase = 0;
            return;
        }
        if ((Game.keysPressed & 0x4000) != 0) {
            Game.stringIndex = (Game.stringIndex + 1) % Game.stringOffsets[0].length;
            Game.phase = 0;
            return;
        }
        if ((Game.keysPressed & 0x200) != 0) {
            Game.stringIndex = (Game.stringOffsets[0].length + Game.stringIndex - 10) % Game.stringOffsets[0].length;
            Game.phase = 0;
            return;
        }
        if ((Game.keysPressed & 0x800) != 0) {
            Game.stringIndex = (Game.stringIndex + 10) % Game.stringOffsets[0].length;
            Game.phase = 0;
            return;
        }
        if ((Game.keysPressed & 0x8000) != 0) {
            Game.stringIndex = (Game.stringOffsets[0].length + Game.stringIndex - 50) % Game.stringOffsets[0].length;
            Game.phase = 0;
            return;
        }
        if ((Game.keysPressed & 0x20000) != 0) {
            Game.stringIndex = (Game.stringIndex + 50) % Game.stringOffsets[0].length;
            Game.phase = 0;
            return;
        }
        if ((Game.keysPressed & 0x202000) != 0) {
            return;
        }
        // Back returns to the main menu; * redraws the current text.
        if ((Game.keysPressed & 0x1400000) != 0) {
            Game.phase = 0;
            releaseResources();
            return;
        }
        if ((Game.keysPressed & 0x40000) != 0) {
            Game.phase = 1;
        }
    }

	static final void drawExitConfirm(Graphics graphics) {
        try {
            if (Game.phase == 1) {
                Game.showGolfer = false;
                Game.initialized = false;
                Game.menuPhase = 0;
                Game.menuRow = 1;
                Game.headerText = getText(405);
                for (int option = 0; option < 2; option++) {
                    Game.menuItems[option] = getText(85 + option);
                    Game.menuEnabled[option] = true;
                }
                drawMenuItems(graphics, 2);
            }
        } catch (Exception e1) {}
        Game.itemCount = 2;
        updateMenu(graphics, 2);
        drawFooter(graphics, getText(90), getText(88));
        try {
            if ((Game.keysPressed & 0x202000) != 0) {
                // Row 1, the default, returns to the caller; row 0 ends the run loop, which then
                // saves and closes.
                if (Game.menuRow == 1) {
                    Game.nextState = Game.callerState;
                    Game.menuRow = Game.defaultIndex;
                    Game.phase = 0;
                } else {
                    // state 1 ends the main loop
                    Game.nextState = 1;
                }
                Game.phase = 0;
            } else if ((Game.keysPressed & 0x1400000) != 0) {
                Game.nextState = Game.callerState;
                Game.menuRow = Game.defaultIndex;
                Game.phase = 0;
            }
        } catch (Exception e1) {}
    }

	/**
	 * Asks with header text 48; yes saves the round to continue mid-hole and returns to the main
	 * menu.
	 */
	static final void drawResetConfirm(Graphics graphics) {
        try {
            if (Game.phase == 1) {
                Game.showGolfer = false;
                Game.initialized = false;
                Game.menuPhase = 0;
                Game.menuRow = 1;
                Game.headerText = getText(48);
                for (int option = 0; option < 2; option++) {
                    Game.menuItems[option] = getText(85 + option);
                    Game.menuEnabled[option] = true;
                }
                drawMenuItems(graphics, 2);
            }
        } catch (Exception e1) {}
        Game.itemCount = 2;
        updateMenu(graphics, 2);
        drawFooter(graphics, getText(90), getText(88));
        try {
            if ((Game.keysPressed & 0x202000) != 0) {
                // Any choice other than the default cursor 1 saves the round for the main menu's
                // continue before going back.
                if (Game.menuRow == 1) {
                    Game.nextState = Game.callerState;
                    Game.menuRow = Game.defaultIndex;
                    Game.phase = 0;
                } else {
                    saveGameState(true);
                    releaseResources();
                }
                Game.phase = 0;
            } else if ((Game.keysPressed & 0x1400000) != 0) {
                Game.nextState = Game.callerState;
                Game.menuRow = Game.defaultIndex;
                Game.phase = 0;
            }
        } catch (Exception e1) {}
    }

	/**
	 * Puts the game canvas back on the display and adds the time spent paused to totalPausedTime.
	 */
	final void resumeGame() {
        if (Game.featureFlags[2]) {
            Display.getDisplay(GloftPG073D.ms_gloftPG073d).setCurrent(Game.gameCanvas);
        }
        else {
            Display.getDisplay(GloftPG073D.ms_gloftPG073d).setCurrent(Game.canvas);
        }
        if (Game.paused) {
            Game.lastFrameTime = System.currentTimeMillis();
            Game.totalPausedTime += Game.lastFrameTime - Game.lastTick;
        }
        Game.paused = false;
    }

	/**
	 * Removes the canvas from the display and runs onPause.
	 */
	final void pauseGame() {
        Display.getDisplay(GloftPG073D.ms_gloftPG073d).setCurrent(null);
        onPause();
    }

	/**
	 * Turns the key events gathered since the last frame into held and newly pressed bits.
	 */
	private final void updateKeys() {
        // A new key sharing no bit with the held ones releases every held key: holding 2 and
        // pressing 6 leaves only 6 held.
        if (Game.previousKeys != 0 && Game.keysQueued != 0 && (Game.previousKeys & Game.keysQueued) == 0x0) {
            Game.keysReleased = Game.previousKeys;
        }
        Game.keysDown &= ~Game.keysReleased;
        Game.keysDown |= Game.keysQueued;
        // Keeps releases of keys also pressed this frame, so a key pressed and released within one
        // frame is held now and dropped next frame.
        Game.keysReleased &= Game.keysQueued;
        Game.keysQueued = 0;
        // Pressed means held now but not held last frame.
        Game.keysPressed = (Game.keysDown & ~Game.previousKeys);
        Game.previousKeys = Game.keysDown;
    }

	static final void drawPixels(final Graphics g, final int[] rgbData, int offset, final int scanlength, int x, int y, int width, int height, final boolean processAlpha) {
        // Cut to the screen, since MicroEmulator's drawRGB throws for pixels off it. The offset skips
        // the cut columns and rows: x = -3, y = -2 and scan length 10 start at 3 + 2*10 = 23.
        if (x < 0) {
            offset -= x;
            width += x;
            x = 0;
        }
        if (y < 0) {
            offset -= y * scanlength;
            height += y;
            y = 0;
        }
        // The right and bottom edges are trimmed too; nothing is drawn when no area is left.
        width = Math.min(width, screenWidth - x);
        height = Math.min(height, screenHeight - y);
        if (width > 0 && height > 0) {
            g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        }
    }

	/**
	 * Draws a frame for the repaint path, into offscreenBuffer when doubleBuffered, then sets
	 * frameDone so run can go on.
	 */
	public final void paint(final Graphics g) {
        Game.frameDone = false;
        Game.targetGraphics = g;
        Graphics graphics = g;
        if (Game.doubleBuffered) {
            Game.targetGraphics = g;
            graphics = Game.offscreenGraphics;
        }
        drawFrame(graphics);
        if (Game.doubleBuffered && Game.targetGraphics != null) {
            Game.targetGraphics.drawImage(Game.offscreenBuffer, 0, 0, 0);
        }
        Game.frameDone = true;
        if (Terrain.debugInfo && Game.nextState != 3) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append("Free mem: ").append(Runtime.getRuntime().freeMemory() / 1024L).append("K").append(" / ").append(Runtime.getRuntime().totalMemory() / 1024L).append("K").toString(), 0, 0, 0);
            graphics.drawString(new StringBuffer().append("step: ").append(Game.initStep).toString(), Game.screenWidth >> 2, 10, 0);
        }
    }

	public final void run() {
        GloftPG073D.ms_gloftPG073d.getAppProperty(Game.propertyKey);
        while (Game.nextState != 1) {
            Game.fps = System.currentTimeMillis() - Game.lastFrameStart;
            Game.lastFrameStart = System.currentTimeMillis();
            // fps holds ten times the rate: 83 ms per frame gives 10000 / 83 = 120, i.e. 12.0
            // frames per second.
            if (Game.fps > 0L) {
                Game.fps = 10000L / Game.fps;
            }
            if (!Game.paused) {
                Game.lastFrameTime = System.currentTimeMillis();
                if (Game.keyLock > 0) {
                    --Game.keyLock;
                }
                this.updateKeys();
                // The buffered canvas is drawn and flushed here; otherwise repaint leads to paint.
                if (Game.featureFlags[2]) {
                    try {
                        drawFrame(Game.gameCanvas.getBufferGraphics());
                    }
                    catch (Exception ex) {}
                    Game.gameCanvas.flushGraphics();
                }
                else {
                    Game.canvas.repaint();
                }
            }
            try {
                // frame period of 83 ms
                while (System.currentTimeMillis() - Game.lastFrameStart < 83L) {
                    sleepFor(1L);
                }
                while (!Game.frameDone) {
                    sleepFor(1L);
                }
                // phase counts frames of the current screen, so garbage is collected on every
                // 128th frame of a screen.
                if (Game.phase % 128 == 0) {
                    System.gc();
                    sleepFor(1L);
                }
            }
            catch (Exception ex2) {}
        }
        if (Game.nextState == 1) {
            // leaving during a round (pause, exit) saves the round for the main menu's continue
            if (Game.world != null)
                saveGameState(true);
            syncSave(true);
            GloftPG073D.ms_gloftPG073d.destroyApp(true);
        }
    }

    /**
     * Clears all key state and ignores presses for lockFrames frames; run decrements keyLock once
     * per unpaused frame.
     */
    static final void resetKeys(int lockFrames) {
        Game.keyLock = lockFrames;
        Game.keysDown = 0;
        Game.keysPressed = 0;
        Game.previousKeys = 0;
        Game.keysReleased = 0;
        Game.keysQueued = 0;
    }

	/**
	 * Queues the key's bit for updateKeys and feeds the cheat histories; the main menu (6), shop
	 * (11) and pause menu (14) each check their own sequences.
	 */
	public final void keyPressed(final int key) {
        if (Game.keyLock > 0) {
            return;
        }
        Game.keysQueued |= this.keyToMask(key);
        if (Game.nextState == 6) {
            pushCheatKey(this.keyToMask(key));
            checkUnlockCheat();
            checkLevelListCheat();
            this.checkStringViewerCheat();
            return;
        }
        if (Game.nextState == 11) {
            pushCheatKey(this.keyToMask(key));
            checkMoneyCheat();
            return;
        }
        if (Game.nextState == 14) {
            pushCheatKey(this.keyToMask(key));
            checkHoleScoreCheat();
        }
    }

	public final void keyReleased(final int key) {
        Game.keysReleased |= this.keyToMask(key);
    }

	// maps digit, letter and device soft key codes to input bit masks
    private final int keyToMask(final int key) {
        // Digit codes and pairs of letter codes share one bit each; '4', 'd' and 'f' all give
        // 4096. Space and '0' give 256, '#' 524288 and '*' 262144, and unknown keys give 0.
        switch (key) {
            case 32:
            case 48: {
                return 256;
            }
            case 35: {
                return 524288;
            }
            case 42: {
                return 262144;
            }
            case 49:
            case 101:
            case 114: {
                return 512;
            }
            case 50:
            case 116:
            case 121: {
                return 1024;
            }
            case 51:
            case 105:
            case 117: {
                return 2048;
            }
            case 52:
            case 100:
            case 102: {
                return 4096;
            }
            case 53:
            case 103:
            case 104: {
                return 8192;
            }
            case 54:
            case 106:
            case 107: {
                return 16384;
            }
            case 55:
            case 99:
            case 120: {
                return 32768;
            }
            case 56:
            case 98:
            case 118: {
                return 65536;
            }
            case 57:
            case 109:
            case 110: {
                return 131072;
            }
            default: {
                // keyLayout 5 uses its own numbering for soft keys and arrows; other devices use
                // the table below.
                if (Game.keyLayout == 5) {
                    switch (key) {
                        case -22: {
                            return 4194304;
                        }
                        case -21: {
                            return 2097152;
                        }
                        case -20: {
                            return 8192;
                        }
                        case -6: {
                            return 65536;
                        }
                        case -5: {
                            return 16384;
                        }
                        case -2: {
                            return 4096;
                        }
                        case -1: {
                            return 1024;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else {
                    switch (key) {
                        case -11: {
                            return 16777216;
                        }
                        case -8: {
                            return 8388608;
                        }
                        case -7: {
                            return 4194304;
                        }
                        case -6: {
                            return 2097152;
                        }
                        case -5: {
                            return 8192;
                        }
                        case -4: {
                            return 16384;
                        }
                        case -3: {
                            return 4096;
                        }
                        case -2: {
                            return 65536;
                        }
                        case -1: {
                            return 1024;
                        }
                        default: {
                            break;
                        }
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Returns a value from min to max inclusive; randomRange(-5, -2) adds 0 to 3 to -5.
     */
    static final int randomRange(final int min, final int max) {
        return min + Math.abs(Game.windRandom.nextInt()) % (max - min + 1);
    }

	/**
	 * Draws the left and right soft-key labels in the bottom corners; a null label is skipped.
	 */
	static final void drawFooter(final Graphics g, final String leftLabel, final String rightLabel) {
        if (leftLabel != null) {
            drawColoredText(g, 16766071, 0, leftLabel, 2, Game.screenHeight - Game.footerTextOffset, 36);
        }
        if (rightLabel != null) {
            drawColoredText(g, 16766071, 0, rightLabel, Game.screenWidth - 2, Game.screenHeight - Game.footerTextOffset, 40);
        }
    }

    /**
     * Splits str into lines no wider than maxLineWidth, breaking at the last space or at a
     * newline, and returns the line count; dest must hold every line.
     */
    static final int wrapText(final String str, final int maxLineWidth, final String[] dest) {
        final int lineLen = str.length();
        int startPos = 0;
        int segLen = 0;
        int destIdx = 0;
        int lastSpaceSeg = 0;
        while (startPos < lineLen) {
            char lineEnd = '\0';
            final boolean isEndOfFile = startPos + segLen >= lineLen;
            if (!isEndOfFile) {
                lineEnd = str.charAt(startPos + segLen);
            }
            final int segEnd = startPos + segLen;
            Game.font.measureText(str.substring(startPos, startPos + segLen));
            // The segment grows by one character while its width stays under the limit and the
            // next character is not a newline.
            if (!isEndOfFile && SpriteFont.textWidth < maxLineWidth && lineEnd != '\n') {
                ++segLen;
            }
            else {
                int segBreak = startPos + segLen;
                // Breaks at the last space inside the line when there is one; otherwise the line
                // is cut at the current length.
                if (lastSpaceSeg > startPos && !isEndOfFile && lineEnd != '\n') {
                    segBreak = lastSpaceSeg;
                }
                dest[destIdx++] = str.substring(startPos, segBreak);
                // Skips the break character, so the next line starts after the space or newline.
                startPos += segBreak - startPos + 1;
                segLen = 0;
            }
            if (lineEnd == ' ') {
                lastSpaceSeg = segEnd;
            }
        }
        return destIdx;
    }

	/**
	 * Writes (true) or reads (false) the single save record; any failure is swallowed, and the
	 * store is closed either way.
	 */
	static final void syncSave(boolean writeMode) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (writeMode) {
				int i = 0;
				// Bytes 0-4 hold settings, 5 a flag for a complete and ready world, 6-10 the
				// golfer locks and 11-13 the tier locks; the profile and match blocks follow.
				saveBuffer[0] = sfxEnabled ? (byte) 1 : (byte) 0;
				saveBuffer[1] = musicEnabled ? (byte) 1 : (byte) 0;
				saveBuffer[2] = musicOff ? (byte) 0 : (byte) 1;
				saveBuffer[3] = hasPlayedRound ? (byte) 1 : (byte) 0;
				saveBuffer[4] = (byte) languageIndex;
				saveBuffer[5] = world != null && world.complete
						&& world.ready ? (byte) 1 : (byte) 0;
				i = 6;
				for (int k = 0; k < 5; k++)
					saveBuffer[i++] = unlocked[k] ? (byte) 1 : (byte) 0;
				for (int k = 0; k < 3; k++)
					saveBuffer[i++] = achievements[k] ? (byte) 1 : (byte) 0;
				if (player != null) {
					saveBuffer[i++] = (byte) 1;
					char[] chars = player.getName().toCharArray();
					for (int k = 0; k < 8; k++) {
						if (k < chars.length)
							saveBuffer[i++] = (byte) chars[k];
						else
							saveBuffer[i++] = (byte) 0;
					}
					for (int k = 0; k < 4; k++)
						saveBuffer[i++] = (byte) player.skills[k];
					for (int k = 0; k < 16; k++)
						saveBuffer[i++] = player.flags[k] ? (byte) 1 : (byte) 0;
					// spareCount takes 3 little-endian bytes, money in stats[8] takes 4, and the
					// other stats 2.
					saveBuffer[i++] = (byte) player.spareCount;
					saveBuffer[i++] = (byte) (player.spareCount >> 8);
					saveBuffer[i++] = (byte) (player.spareCount >> 16);
					saveBuffer[i++] = (byte) player.getSkin();
					for (int k = 0; k < 9; k++) {
						saveBuffer[i++] = (byte) player.stats[k];
						saveBuffer[i++] = (byte) (player.stats[k] >> 8);
						// the last weight is stored with all four bytes
						if (k == 8) {
							saveBuffer[i++] = (byte) (player.stats[k] >> 16);
							saveBuffer[i++] = (byte) (player.stats[k] >> 24);
						}
					}
					for (int k = 0; k < 36; k++)
						saveBuffer[i++] = (byte) player.bestResults[k];
					saveBuffer[i++] = (byte) player.moveTicks;
					saveBuffer[i++] = (byte) player.idleTicks;
					saveBuffer[i++] = player.canAttack ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.canTurn ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.rangedReady ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.dying ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = player.shotDistancesStale ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) player.lastPiece;
					saveBuffer[i++] = (byte) player.lastMove;
					saveBuffer[i++] = (byte) player.lastState;
					saveBuffer[i++] = (byte) player.lastSlot;
					saveBuffer[i++] = player.engaged ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) player.lastHit;
					saveBuffer[i++] = player.frozen ? (byte) 1 : (byte) 0;
				} else {
					saveBuffer[i++] = (byte) 0;
					// keep the space of the player block so later fields stay at fixed offsets
					i += 104;
				}
				saveBuffer[i++] = hasSavedMatch ? (byte) 1 : (byte) 0;
				if (hasSavedMatch) {
					saveBuffer[i++] = (byte) resumeMode;
					saveBuffer[i++] = (byte) resumeGameMode;
					saveBuffer[i++] = (byte) resumeScoringMode;
					saveBuffer[i++] = (byte) resumeCourseChoice;
					saveBuffer[i++] = (byte) resumePlayerCount;
					saveBuffer[i++] = (byte) resumeHoleIndex;
					saveBuffer[i++] = (byte) resumeOpponentSlot;
					saveBuffer[i++] = (byte) resumeTerrainBonus;
					saveBuffer[i++] = (byte) resumeGolferSlot;
					saveBuffer[i++] = resumeSecondManual ? (byte) 1 : (byte) 0;
					saveBuffer[i++] = (byte) resumeTeeSet;
					for (int k = 0; k < 2; k++) {
						// Ball coordinates are stored as 16-bit little-endian values and read back
						// as signed shorts.
						saveBuffer[i++] = (byte) (resumeBallPositions[k].x & 0xff);
						saveBuffer[i++] = (byte) (resumeBallPositions[k].x >> 8);
						saveBuffer[i++] = (byte) (resumeBallPositions[k].y & 0xff);
						saveBuffer[i++] = (byte) (resumeBallPositions[k].y >> 8);
						saveBuffer[i++] = (byte) (resumeBallPositions[k].z & 0xff);
						saveBuffer[i++] = (byte) (resumeBallPositions[k].z >> 8);
						saveBuffer[i++] = (byte) resumeHits[k];
						// Only the 18 scores of the saved course are stored; hole 23 stores
						// indexes 18 to 35.
						for (int m = 0; m < 18; m++)
							saveBuffer[i++] = (byte) resumeHoleScores[k][resumeHoleIndex / 18 * 18 + m];
					}
					// This tail is written only for resumeGameMode 4, and the loader reads it only under the
					// same condition.
					if (resumeGameMode == 4) {
						saveBuffer[i++] = (byte) tournamentTier;
						for (int k = 0; k < 5; k++) {
							for (int m = 0; m < 18; m++)
								saveBuffer[i++] = (byte) opponentScores[k][m];
						}
						for (int k = 0; k < 5; k++)
							saveBuffer[i++] = (byte) opponentLastHole[k];
					}
				}
				// Overwrites the first record, or adds it on the first save.
				if (enumeration.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
				else
					store.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				try {
					// Reads the first record; a missing record only resets the enumeration.
					byte[] buf = store.getRecord(enumeration.nextRecordId());
					int i = 0;
					sfxEnabled = buf[i++] != 0;
					musicEnabled = buf[i++] != 0;
					musicOff = buf[i++] == 0;
					hasPlayedRound = buf[i++] != 0;
					languageIndex = buf[i++];
					// Byte 5 is skipped on loading.
					i++;
					for (int k = 0; k < 5; k++)
						unlocked[k] = buf[i++] != 0;
					for (int k = 0; k < 3; k++)
						achievements[k] = buf[i++] != 0;
					if (buf[i++] == 1) {
						String name = "";
						for (int k = 0; k < 8; k++) {
							char c;
							if ((c = (char) buf[i++]) != '\0')
								name = new StringBuffer().append(name).append(c).toString();
						}
						player = new Unit(true, name);
						player.manual = true;
						for (int k = 0; k < 4; k++)
							player.skills[k] = buf[i++];
						// Called after skills are restored and before the remaining player fields
						// are read. This matches the order used when a new player is created.
						player.initShotDistances();
						for (int k = 0; k < 16; k++)
							player.flags[k] = buf[i++] != 0;
						player.spareCount = buf[i++] & 0xff;
						player.spareCount |= (buf[i++] & 0xff) << 8;
						player.spareCount |= (buf[i++] & 0xff) << 16;
						player.setSkin(buf[i++] & 0xff);
						for (int k = 0; k < 9; k++) {
							player.stats[k] = buf[i++] & 0xff;
							player.stats[k] |= (buf[i++] & 0xff) << 8;
							if (k == 8) {
								player.stats[k] |= (buf[i++] & 0xff) << 16;
								player.stats[k] |= (buf[i++] & 0xff) << 24;
							}
						}
						for (int k = 0; k < 36; k++)
							player.bestResults[k] = buf[i++];
						player.moveTicks = buf[i++];
						player.idleTicks = buf[i++];
						player.canAttack = buf[i++] == 1;
						player.canTurn = buf[i++] == 1;
						player.rangedReady = buf[i++] == 1;
						player.dying = buf[i++] == 1;
						player.shotDistancesStale = buf[i++] == 1;
						player.lastPiece = buf[i++];
						player.lastMove = buf[i++];
						player.lastState = buf[i++];
						player.lastSlot = buf[i++];
						player.engaged = buf[i++] == 1;
						player.lastHit = buf[i++];
						player.frozen = buf[i++] == 1;
					} else
						i += 104;
					hasSavedMatch = buf[i++] == 1;
					if (hasSavedMatch) {
						resumeMode = buf[i++];
						resumeGameMode = buf[i++];
						resumeScoringMode = buf[i++];
						resumeCourseChoice = buf[i++];
						resumePlayerCount = buf[i++];
						resumeHoleIndex = buf[i++];
						resumeOpponentSlot = buf[i++];
						resumeTerrainBonus = buf[i++];
						resumeGolferSlot = buf[i++];
						resumeSecondManual = buf[i++] == 1;
						resumeTeeSet = buf[i++];
						for (int k = 0; k < 2; k++) {
							resumeBallPositions[k].x = buf[i++] & 0xff;
							resumeBallPositions[k].x = (short) (resumeBallPositions[k].x | (buf[i++] & 0xff) << 8);
							resumeBallPositions[k].y = buf[i++] & 0xff;
							resumeBallPositions[k].y = (short) (resumeBallPositions[k].y | (buf[i++] & 0xff) << 8);
							resumeBallPositions[k].z = buf[i++] & 0xff;
							resumeBallPositions[k].z = (short) (resumeBallPositions[k].z | (buf[i++] & 0xff) << 8);
							resumeHits[k] = buf[i++];
							for (int m = 0; m < 18; m++)
								resumeHoleScores[k][resumeHoleIndex / 18 * 18 + m] = buf[i++];
						}
						// The resumeGameMode 4 block exists only when the resumeGameMode just read is 4, so resumeGameMode must
						// stay ahead of it in the layout.
						if (resumeGameMode == 4) {
							tournamentTier = buf[i++];
							for (int k = 0; k < 5; k++) {
								for (int m = 0; m < 18; m++)
									opponentScores[k][m] = buf[i++];
							}
							for (int k = 0; k < 5; k++)
								opponentLastHole[k] = buf[i++];
						}
					}
				} catch (InvalidRecordIDException iridexception) {
					enumeration.reset();
				}
			}
		} catch (Exception exception) {
			/* empty */
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception exception) {
			/* empty */
		}
		System.gc();
	}

	/**
	 * Course and name screen. While nameEntryStep is 0, one of three courses is picked; above 0, the
	 * name letters are edited.
	 */
	static final void drawNameEntry(Graphics graphics) {
		animFrame++;
		animFrame &= 3;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		fillScratchBuffer(graphics, 0, 0, screenWidth, 19, 2030043136);
		drawColoredText(graphics, -10404, 0, getText(20), screenWidth >> 1, 1, 17);
		int lineY = 0;
		int rowTop = nameEntryTop;
		for (int row = 0; row < 3; row++) {
			int frameOffset = spriteSheet.frameStart[43 + row] << 2;
			int glyph = spriteSheet.frameInfo[frameOffset] & 0xff;
			int glyphW = spriteSheet.glyphWidth[glyph] & 0xff;
			lineY = rowTop + (spriteSheet.glyphHeight[glyph] & 0xff) + 1;
			// The selected row slides out 7 px per frame up to 62, and the others slide back to
			// 41.
			if (row == courseIndex && nameEntryStep == 0) {
				if (slideOffsets[row] < 62)
					slideOffsets[row] += 7;
				spriteSheet.drawSequence(graphics, 43 + row, slideOffsets[row] - glyphW, rowTop + 1, 0, 0, 0);
				graphics.setColor(-10404);
				graphics.drawLine(0, lineY, slideOffsets[row] - 1, lineY);
				spriteSheet.drawSequence(graphics, 42, slideOffsets[row], lineY, 3, 0, 0);
				fillScratchBuffer(graphics, 0, rowTop + 1, slideOffsets[row], nameEntryTop + 1, 2030043136);
			} else {
				if (slideOffsets[row] > 41)
					slideOffsets[row] -= 7;
				spriteSheet.drawSequence(graphics, 43 + row, slideOffsets[row] - glyphW, rowTop + 1, 0, 0, 0);
				graphics.setColor(-10404);
				graphics.drawLine(0, lineY, slideOffsets[row] - 1, lineY);
				spriteSheet.drawSequence(graphics, 42, slideOffsets[row], lineY, 3, 0, 0);
				fillScratchBuffer(graphics, 0, rowTop + 1, slideOffsets[row], nameEntryTop + 1, 2030043136);
			}
			rowTop += lineHeight;
		}
		if (nameEntryStep == 0) {
			// While choosing, 2 and 8 change courseIndex 0 to 2 and reload the preview golfer with
			// skin courseIndex + 1.
			if ((keysPressed & 0x400) != 0) {
				courseIndex--;
				if (courseIndex < 0)
					courseIndex = 2;
				previewGolfer.setSkin(courseIndex + 1);
				previewGolfer.loadAppearance();
				System.gc();
			} else if ((keysPressed & 0x10000) != 0) {
				courseIndex++;
				if (courseIndex >= 3)
					courseIndex = 0;
				previewGolfer.setSkin(courseIndex + 1);
				previewGolfer.loadAppearance();
				System.gc();
			}
		} else if (keysPressed != 0)
			updateNameLetters();
		lineY += lineHeight / 4 + 3;
		if (nameEntryStep > 0)
			fillScratchBuffer(graphics, 0, lineY, screenWidth, nameEntryTop, 1342177280);
		graphics.setColor(-10404);
		graphics.drawLine(1, lineY + 1, screenWidth, lineY + 1);
		spriteSheet.drawSequence(graphics, 42, 1, lineY + 1, 0, 0, 0);
		drawColoredText(graphics, -10404, 0, new StringBuffer().append(getText(14)).append(languageIndex == 1 ? " :" : ":").toString(), 12, lineY + lineHeight / 4 + 3, 20);
		StringBuffer stringbuffer = new StringBuffer(initials);
		font.measureText(new StringBuffer().append(getText(14)).append(languageIndex == 1 ? " :" : ":").toString());
		int textX = 12 + SpriteFont.textWidth + 3;
		int textY = lineY + lineHeight / 4 + 3;
		if (nameConfirmed || nameEntryStep > 0)
			drawColoredText(graphics, 16777215, 0, stringbuffer.toString(), textX, textY, 20);
		if (nameEntryStep > 0) {
			int cursorX = textX;
			cursorX -= spriteSheet.frameInfo[(spriteSheet.frameStart[38] << 2) + 1];
			if (initials.length() > 1) {
				String prefix = initials.substring(0, initials.length() - 1);
				font.measureText(prefix);
				cursorX += SpriteFont.textWidth;
			}
			spriteSheet.drawSequence(graphics,
					38,
					cursorX,
					textY - spriteSheet.frameInfo[(spriteSheet.frameStart[38] << 2) + 2] - columnCount,
					0,
					0,
					36);
			spriteSheet.drawSequence(graphics,
					40,
					cursorX,
					textY - spriteSheet.frameInfo[(spriteSheet.frameStart[40] << 2) + 2] + SpriteFont.textHeight * 3 / 2,
					0,
					0,
					20);
		}
		if (nameEntryStep == 0)
			fillScratchBuffer(graphics, 0, 167, screenWidth, nameEntryTop, 1342177280);
		int sin = MathUtil.sin(1024);
		int cos = MathUtil.cos(1024);
		int offset = -50;
		int distance = 520;
		// Same camera build as drawScene3D with angle 1024, distance 520 and height 68.
		int camX = (offset * sin + distance * cos) >> 12;
		int camY = (offset * cos - distance * sin) >> 12;
		offset = 68;
		viewRotation.m03 = 0;
		viewRotation.m13 = 0;
		viewRotation.m23 = 0;
		rotMatrix.m03 = 0;
		rotMatrix.m13 = 0;
		rotMatrix.m23 = 0;
		viewRotation.rotateX(-1024);
		rotMatrix.rotateY(-1024);
		viewRotation.multiply(rotMatrix);
		cameraMatrix.m00 = viewRotation.m00;
		cameraMatrix.m01 = viewRotation.m01;
		cameraMatrix.m02 = viewRotation.m02;
		cameraMatrix.m03 = -(
				(viewRotation.m00 * camX + viewRotation.m01 * camY + viewRotation.m02 * offset) >> 12);
		cameraMatrix.m10 = viewRotation.m10;
		cameraMatrix.m11 = viewRotation.m11;
		cameraMatrix.m12 = viewRotation.m12;
		cameraMatrix.m13 = -(
				(viewRotation.m10 * camX + viewRotation.m11 * camY + viewRotation.m12 * offset) >> 12);
		cameraMatrix.m20 = viewRotation.m20;
		cameraMatrix.m21 = viewRotation.m21;
		cameraMatrix.m22 = viewRotation.m22;
		cameraMatrix.m23 = -(
				(viewRotation.m20 * camX + viewRotation.m21 * camY + viewRotation.m22 * offset) >> 12);
		graphics3D.bindTarget(graphics);
		setCameraAngle(300);
		background.setColorClearEnable(false);
		graphics3D.clear(background);
		previewGolfer.render(cameraMatrix);
		graphics3D.releaseTarget();
		previewGolfer.animateIdle();
		if (nameEntryStep == 0)
			drawFooter(graphics, getText(90), getText(88));
		else
			drawFooter(graphics, nameLength < 3 ? null : getText(90), getText(88));
		// Back leaves letter editing, or from the first step returns to the main menu with the
		// preview golfer reset to skin 8.
		if ((keysPressed & 0x1400000) != 0) {
			if (nameEntryStep > 0)
				nameEntryStep = 0;
			else {
				releaseResources();
				previewGolfer.setSkin(8);
				previewGolfer.loadAppearance();
				System.gc();
				phase = 0;
			}
		}
		if (nameEntryStep == 0) {
			if ((keysPressed & 0x202000) != 0)
				nameEntryStep = 1;
		} else if ((keysPressed & 0x200000) != 0 && nameLength >= 3) {
			phase = 0;
			nextState = 27;
		}
	}

	private static final void updateNameLetters() {
		initials = "";
		for (int i = 0; i < nameLength; i++)
			initials = new StringBuffer().append(initials).append(i > 0 ? Character.toLowerCase(letterBuffer[i])
					: Character.toUpperCase(letterBuffer[i])).toString();
		// 4 or the clear key deletes the last letter, keeping at least one; 6 appends an 'A', up
		// to 8 letters.
		if ((keysPressed & 0x801000) != 0) {
			if (nameLength > 1)
				nameLength--;
		} else if ((keysPressed & 0x4000) != 0) {
			nameConfirmed = true;
			if (nameLength < 8)
				letterBuffer[nameLength++] = 'A';
		} else if ((keysPressed & 0x400) != 0) {
			nameConfirmed = true;
			// Up steps the letter back and down steps it forward through ' ' to 'Z', wrapping at
			// both ends and skipping '='.
			char c = (char) (letterBuffer[nameLength - 1] - 1);
			if (c < ' ')
				c = 'Z';
			if (c == '=')
				c = '<';
			letterBuffer[nameLength - 1] = c;
		} else if ((keysPressed & 0x10000) != 0) {
			nameConfirmed = true;
			char c = (char) (letterBuffer[nameLength - 1] + 1);
			if (c > 'Z')
				c = ' ';
			if (c == '=')
				c = '>';
			letterBuffer[nameLength - 1] = c;
		}
		initials = "";
		// The first letter is upper case and the rest lower case.
		for (int i = 0; i < nameLength; i++)
			initials = new StringBuffer().append(initials).append(i > 0 ? Character.toLowerCase(letterBuffer[i])
					: Character.toUpperCase(letterBuffer[i])).toString();
	}

	/**
	 * Confirmation after name entry. Back returns to letter editing in state 26; confirm builds
	 * the player from initials with skills zeroed and goes to state 18.
	 */
	static final void drawNameConfirm(Graphics graphics) {
		if (phase == 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage, 0, 0, 20);
			for (int i = 0; i < 5; i++)
				drawColoredText(graphics, 16777215, 0, getText(23 + i), screenWidth >> 1, 35 + i * 15, 17);
			drawFooter(graphics, getText(85), getText(86));
		}
		if ((keysPressed & 0x1400000) != 0) {
			phase = 0;
			nameEntryStep = 1;
			nextState = 26;
		} else if ((keysPressed & 0x200000) != 0) {
			player = new Unit(true, initials);
			player.manual = true;
			// The skin comes from the choice on the name screen, and all skills start at 0.
			player.setSkin(courseIndex + 1);
			for (int i = 0; i < 4; i++)
				player.skills[i] = 0;
			player.initShotDistances();
			phase = 0;
			nextState = 18;
			previewGolfer.setSkin(8);
			previewGolfer.loadAppearance();
			System.gc();
		}
	}

	/**
	 * Loads track index from /musics into a realized MIDI player kept for reuse; a failure leaves
	 * the slot null.
	 */
	static final void loadMusic(int index) {
		if (index < 0 || index >= 5)
			return;
		if (musicPlayers == null)
			musicPlayers = new Player[5];
		// Replaces whatever archive loadResource had open, so it must not run between another
		// loadResource and its readEntry calls.
		loadResource("/musics", true);
		byte[] musicData = readEntry(index, false);
		clearResources();
		try {
			musicPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(musicData), "audio/midi");
			musicPlayers[index].realize();
		} catch (Exception exception) {
			/* empty */
		}
		System.gc();
	}

	/**
	 * Language choice on the first start: rows 0 to 6 show texts 60 to 66.
	 */
	static final void runSetupScreen(Graphics graphics) {
		try {
			if (phase == 1) {
				showGolfer = false;
				initialized = false;
				menuPhase = 0;
				menuRow = 0;
				itemCount = 7;
				headerText = getText(59);
				for (int i = 0; i < 7; i++) {
					menuItems[i] = getText(60 + i);
					menuEnabled[i] = true;
				}
				drawMenuItems(graphics, itemCount);
			}
		} catch (Exception exception) {
			/* empty */
		}
		try {
			if ((keysPressed & 0x202000) != 0) {
				playSound(0, 1, 100, 1);
				// The highlighted menu row becomes languageIndex.
				languageIndex = menuRow;
				loadLevelData();
				// The chosen gameMode is saved right away, before leaving the screen.
				syncSave(true);
				phase = 0;
				// The sound question (state 8) follows.
				nextState = 8;
			} else {
				updateMenu(graphics, itemCount);
				drawFooter(graphics, getText(90), null);
			}
		} catch (Exception exception) {
			/* empty */
		}
	}

    /**
     * Shows texts 264 to 268; back returns to options, and confirm drops the profile, resets the
     * locks to first-start values, saves and goes to the main menu.
     */
    static final void updateEraseConfirm(Graphics graphics) {
        if (phase == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            for (int i = 0; i < 5; i++) {
                drawColoredText(graphics, 16777215, 0, getText(264 + i), screenWidth >> 1, 25 + i * 15, 17);
            }
            drawFooter(graphics, getText(85), getText(86));
        }
        if ((keysPressed & 0x1400000) != 0) {
            phase = 0;
            callerState = 6;
            nextState = 10;
        } else if ((keysPressed & 0x202000) != 0) {
            player = null;
            golferSlot = 5;
            unlocked[0] = false;
            for (int i = 1; i < 5; i++) {
                unlocked[i] = true;
            }
            achievements[0] = false;
            achievements[1] = true;
            achievements[2] = true;
            phase = 0;
            hasSavedMatch = false;
            syncSave(true);
            menuRow = 1;
            releaseResources();
        }
    }

    static final boolean loadResource(String path, boolean keepData) {

        clearResources();

        resourcePath = path;

        try {
            System.gc();
            // Resources are looked up through the String class, so paths are absolute within the
            // application.
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();

            // header: 16-bit little-endian entry count, then one 32-bit little-endian offset per entry
            entryCount = stream.read() & 0xff;
            entryCount += (stream.read() & 0xff) << 8;

            entryOffsets = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = stream.read() & 0xff;
                entryOffsets[i] += (stream.read() & 0xff) << 8;
                entryOffsets[i] += (stream.read() & 0xff) << 16;
                entryOffsets[i] += (stream.read() & 0xff) << 24;
            }

            // keepData reads each entry in order right after the header; the last offset marks the
            // end, so there are entryCount - 1 entries. With offsets 0, 40 and 100, entries 0 and
            // 1 are 40 and 60 bytes.
            if (keepData) {
                entryCache = new byte[entryCount][];
                for (int i = 0; i < entryCount - 1; i++) {
                    int size;
                    if ((size = entryOffsets[i + 1] - entryOffsets[i]) > 0) {
                        entryCache[i] = new byte[size];
                        new DataInputStream(stream).readFully(entryCache[i]);
                    }
                }
            }

            stream.close();
            System.gc();

        } catch (Exception ex) {
            // Any failure, such as a missing path, returns false.
            return false;
        }


        return true;
    }

	/**
	 * Forgets the open archive and its cached entries; the short sleeps give the garbage collector
	 * a chance to run.
	 */
	static final void clearResources() {
        resourcePath = null;
        entryOffsets = null;
        entryCache = (byte[][]) null;
        entryCount = 0;
        sleepFor(1L);
        System.gc();
        sleepFor(1L);
    }

	static final void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

	/**
	 * Drops one cached entry once it is no longer needed.
	 */
	static final void releaseEntry(int index) {
        if (index < 0 || index >= entryCount - 1 || entryCache == null) {
            return;
        }
        entryCache[index] = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Returns entry index, or null for an index outside 0 to entryCount - 2 or for an empty entry.
     */
    static final byte[] readEntry(int index, boolean keepData) {
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }

        int size;
        if ((size = entryOffsets[index + 1] - entryOffsets[index]) == 0) {
            return null;
        }

        if (entryCache != null) {
            // keepData true returns a copy the caller may keep after the cache is released; false
            // returns the cached array itself.
            if (keepData) {
                byte[] copy = new byte[size];
                System.arraycopy(entryCache[index], 0, copy, 0, size);
                return copy;
            }
            return entryCache[index];
        }

        // not cached: reopen the archive and skip the header and the preceding entries
        byte[] data = null;
        try {
            DataInputStream stream;
            (stream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath))).skipBytes(2 + 4 * entryCount + entryOffsets[index]);
            // With 24 offsets and the entry at 100, 2 + 96 + 100 = 198 bytes are skipped.
            data = new byte[size];
            stream.readFully(data);
            stream.close();
        } catch (Exception ex) {
        }
        System.gc();
        return data;
    }

    /**
     * Stores a text page and its end offsets: from a table of a 16-bit count and 16-bit values,
     * or, without a table, by scanning for zero bytes.
     */
    static final void setPageData(int index, byte[] data, byte[] table) {
        textData[index] = data;

        if (table != null) {
            int count = table[0] & 0xff | (table[1] & 0xff) << 8;
            stringOffsets[index] = new short[count];

            for (int i = 0; i < count; i++) {
                stringOffsets[index][i] = (short) ((table[i * 2 + 2] & 0xff) + ((table[i * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildPageIndex(index);
        }
    }

	static final void clearPage(int index) {
        stringOffsets[index] = null;
        textData[index] = null;
        System.gc();
    }

    /**
     * Each zero byte ends a string, and the stored offset is one past it; for "Hi\0Yo\0" the
     * offsets are 3 and 6.
     */
    static final void buildPageIndex(int index) {
        int count = 0;

        for (int i = 0; i < textData[index].length; i++) {
            if (textData[index][i] == 0) {
                count++;
            }
        }

        stringOffsets[index] = new short[count];
        int j = 0;

        for (int k = 0; k < textData[index].length; k++) {
            if (textData[index][k] == 0) {
                stringOffsets[index][j++] = (short) (k + 1);
            }
        }
    }

	/**
	 * Returns a decoded text; textStrings must have been built by loadLevelData.
	 */
	static final String getText(int index) {
        return textStrings[index];
    }

	static final void buildTexts() {
        textStrings = new String[stringOffsets[0].length];
        for (int i = 0; i < stringOffsets[0].length; i++) {
            textStrings[i] = readText(i);
        }
    }

	/**
	 * Reads the bytes from the previous end offset up to its own end minus the terminator; string
	 * 1 of "Hi\0Yo\0" starts at 3 and is 2 long.
	 */
	static final String readText(int index) {
        int start = index == 0 ? 0 : stringOffsets[0][index - 1] & 0xffff;
        int length;
        return (length = (stringOffsets[0][index] & 0xffff) - start - 1) == 0 ? "" : new String(textData[0], start, length);
    }

	static final void drawColoredText(Graphics graphics, int color, int flag, String text, int x, int y, int anchor) {
        // pick the font palette matching the requested RGB colour
        switch (color) {
            case -10404:
                font.setPalette(8);
                break;
            case 52479:
                font.setPalette(7);
                break;
            case 12171705:
                font.setPalette(4);
                break;
            case 15173139:
                font.setPalette(1);
                break;
            case 15400704:
                font.setPalette(6);
                break;
            case 16438388:
            case 16766071:
            case 16766812:
                font.setPalette(5);
                break;
            case 16711680:
                font.setPalette(2);
                break;
            case 16777215:
                // For white, flag picks palette 0 (flag 0), 9 (flag 2694300) or 11 (any other).
                if (flag == 2694300) {
                    font.setPalette(9);
                } else if (flag == 0) {
                    font.setPalette(0);
                } else {
                    font.setPalette(11);
                }
                break;
            default:
                font.setPalette(0);
                break;
        }
        // The text is drawn 2 px below y.
        font.drawLine(graphics, text, x, y + 2, anchor);
    }

    static final void setCameraAngle(int angle) {
        if (cameraAngle == angle) {
            return;
        }
        cameraAngle = angle;
        double angleRad;
        // 4096 units make pi, so 300 is about 0.23 radians.
        double sin = Math.sin(angleRad = cameraAngle * 3.141592653589793 / 4096.0);
        double cos;
        double cotangent = (cos = Math.cos(angleRad)) / sin;
        double aspect = (double) screenWidth / screenHeight;
        double ratio = cotangent / aspect;
        double sqrt = Math.sqrt(1.0 + ratio * ratio);
        double sqrt1 = Math.sqrt(1.0 + cotangent * cotangent);
        projectionScaleX = (float) ratio;
        projectionScaleY = (float) cotangent;

        // Frustum plane terms normalized and scaled by 16384.
        frustumLeft = -(long) (ratio * 16384.0 / sqrt);
        frustumRight = (long) (-16384.0 / sqrt);
        frustumBottom = -(long) (cotangent * 16384.0 / sqrt1);
        frustumTop = (long) (-16384.0 / sqrt1);

        // The field of view in degrees is 45 * angle / 512 plus 8, so 300 gives about 34.4.
        float fovDeg = 45.0F * cameraAngle / 512.0F;
        camera.setPerspective(fovDeg + 8.0F, (float) aspect, 40.0F, 32767.0F);

        float[] matrix;
        (matrix = Renderer.tempMatrix)[0] = projectionScaleX;
        matrix[1] = 0.0F;
        matrix[2] = 0.0F;
        matrix[3] = 0.0F;
        matrix[4] = 0.0F;
        matrix[5] = projectionScaleY;
        matrix[6] = 0.0F;
        matrix[7] = 0.0F;
        matrix[8] = 0.0F;
        matrix[9] = 0.0F;
        // These two terms match near 40 and far 32767 of setPerspective: (f + n) / (n - f) and 2fn
        // / (n - f).
        matrix[10] = -1.0024445F;
        matrix[11] = -80.09778F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = -1.0F;
        matrix[15] = 0.0F;

        cameraTransform.set(matrix);
    }

	// shifts the latest value into every four-entry input history
    static final void pushCheatKey(int value) {
        // Each history drops its oldest key and appends the new one at index 3.
        System.arraycopy(seqC, 1, tmpC, 0, 3);
        System.arraycopy(tmpC, 0, seqC, 0, 3);
        seqC[3] = value;

        System.arraycopy(seqD, 1, tmpD, 0, 3);
        System.arraycopy(tmpD, 0, seqD, 0, 3);
        seqD[3] = value;

        System.arraycopy(seqE, 1, tmpE, 0, 3);
        System.arraycopy(tmpE, 0, seqE, 0, 3);
        seqE[3] = value;

        System.arraycopy(seqF, 1, tmpF, 0, 3);
        System.arraycopy(tmpF, 0, seqF, 0, 3);
        seqF[3] = value;

        System.arraycopy(seqG, 1, tmpG, 0, 3);
        System.arraycopy(tmpG, 0, seqG, 0, 3);
        seqG[3] = value;
    }

	/**
	 * By keyToMask the sequence is *, #, 9, 9; it opens the string viewer (state 42).
	 */
	final boolean checkStringViewerCheat() {
        for (int i = 0; i < 4; i++) {
            if (seqG[i] != targetG[i]) {
                return false;
            }
        }

        nextState = 42;
        phase = 0;
        keysPressed = 0;
        resetKeys(1);
        return true;
    }

	/**
	 * The sequence *, #, *, # toggles Terrain.cheatMode, which updateMainMenu turns into the level
	 * list row.
	 */
	static final boolean checkLevelListCheat() {
        for (int i = 0; i < 4; i++) {
            if (seqF[i] != targetF[i]) {
                return false;
            }
        }

        Terrain.cheatMode = !Terrain.cheatMode;
        keysPressed = 0;
        return true;
    }

	/**
	 * The sequence *, #, 1, 3 in the pause menu allows typing hole scores.
	 */
	static final boolean checkHoleScoreCheat() {
        for (int i = 0; i < 4; i++) {
            if (seqC[i] != targetC[i]) {
                return false;
            }
        }

        world.cheatEnabled = true;
        world.cheatTimer = 0;
        world.cheatStep = 0;
        keysPressed = 0;
        resetKeys(1);
        return true;
    }

	/**
	 * The sequence *, #, 1, 7 in the shop adds 1000000 while the money is below 6000000.
	 */
	static final boolean checkMoneyCheat() {
        for (int i = 0; i < 4; i++) {
            if (seqD[i] != targetD[i]) {
                return false;
            }
        }

        if (player != null && player.stats[8] < 6000000) {
            player.stats[8] += 1000000;
        }
        keysPressed = 0;
        return true;
    }

	/**
	 * The sequence *, #, 7, 9 on the main menu opens every golfer slot and tournament tier.
	 */
	static final boolean checkUnlockCheat() {
        for (int i = 0; i < 4; i++) {
            if (seqE[i] != targetE[i]) {
                return false;
            }
        }

        for (int i = 0; i < 5; i++) {
            unlocked[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            achievements[i] = false;
        }
        return true;
    }

	/**
	 * Moves each tournament opponent on by 0 to 3 holes when the player ends a hole.
	 */
	static final void updateGridRows() {
        if (gameMode == 4) {
            for (int i = 0; i < 5; i++) {
                // Rows grow by up to 3 per call and are capped at 17. When holeIndex reaches 17,
                // every row is forced to the cap.
                opponentLastHole[i] += Math.abs(randomRange(0, 3));
                if (opponentLastHole[i] > 17) {
                    opponentLastHole[i] = 17;
                }
            }
            if (holeIndex == 17) {
                for (int i = 0; i < 5; i++) {
                    opponentLastHole[i] = 17;
                }
            }
        }
    }

	/**
	 * Gives both golfers fresh 36-hole arrays filled with 127, the not-played mark; new arrays
	 * leave saved resume arrays untouched.
	 */
	static final void resetMoveCounts() {
        if (golfers != null) {
            for (int i = 0; i < 2; i++) {
                if (golfers[i] != null) {
                    golfers[i].holeScores = new int[36];
                    for (int j = 0; j < 36; j++) {
                        golfers[i].holeScores[j] = 127;
                    }
                }
            }
        }
    }

	/**
	 * Opens the link browser: loads the link table once, starts on the first page with links, then
	 * goes to state 39 to load sprites or to 40 when they are already loaded.
	 */
	static final void openMoreGames() {

        textFont = font;

        if (linkTable == null) {
            loadLinks();
        }
        currentPage = 0;
        // Needs at least one page; the main menu does not allow this when moreGamesEmpty.
        while (linkTable[currentPage] == null) {
            currentPage++;
        }
        rowOrder = new int[4];
        layoutRows();

        if (spriteSheets == null) {
            nextState = 39;
        } else {
            nextState = 40;
        }

        // Saves with musicOff false, so later starts no longer show the badge.
        if (musicOff) {
            musicOff = false;
            syncSave(true);
            musicOff = true;
        }

        textFont.setSpacing(4);

    }

	/**
	 * Drops the browser's sprites and texts and resets the loading animation, so the next visit
	 * reloads them.
	 */
	static final void clearMenuData() {
        spriteSheets = null;
        cornerSprite = null;
        linkTable = null;
        pageTitles = null;
        itemLabels = null;
        rowOrder = null;
        cellStates[1] = 0;
        cellCounts[1] = 0;
        buttonReady[1] = false;
    }

	/**
	 * Draws the current frame of cell index and advances its animation; buttonReady turns true on
	 * reaching the last frame. A 5-frame sequence lasting 3 calls per frame is ready after 12
	 * calls.
	 */
	static final void drawCell(int index, Graphics graphics, int x, int y) {
        cursorSprites[index].drawSequenceFrame(graphics, cellTypes[index], cellCounts[index], x, y, 0, 0, 0);
        int frameCount;
        // A frame duration of 0 holds the animation still.
        if ((frameCount = cursorSprites[index].getFrameDuration(cellTypes[index], cellCounts[index])) != 0) {
            cellStates[index]++;
            if (cellStates[index] >= frameCount) {
                cellStates[index] = 0;
                cellCounts[index]++;
            }
            if (cellCounts[index] + 1 >= cursorSprites[index].getSequenceLength(cellTypes[index])) {
                buttonReady[index] = true;
            }
        }
    }

	/**
	 * Background, text 350 and the loading animation of cell 1.
	 */
	static final void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(-15044860);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        textFont.setPalette(1);
        textFont.drawLine(graphics, getText(350), screenWidth - 2, screenHeight - 2, 40);
        if (backgroundImage == null) {
            loadSplashImage();
        }

        graphics.drawImage(backgroundImage, 0, 0, 20);
        drawCell(1, graphics, screenWidth >> 1, screenHeight - 42);
        graphics.setColor(-15044860);
        graphics.fillRect(0, screenHeight - 42 - (barHeight >> 1) + barPadding, screenWidth, barPadding);
        graphics.fillRect(0, screenHeight - 42 + (barHeight >> 1) - (barPadding << 1), screenWidth, barPadding);
    }

	/**
	 * State 39 loads the browser over several frames keyed on phase, and moves to 40 once cell 1's
	 * animation has ended.
	 */
	static final void loadMoreGames(Graphics graphics) {
        switch (phase) {
            case 0:
                stopMusic();
                loadResource("/igp", true);
                // Restarts the cell 1 animation that paces this screen.
                cellTypes[1] = 2;
                cellStates[1] = 0;
                cellCounts[1] = 0;
                buttonReady[1] = false;
                musicOff = false;
                overlaySprites = null;
                break;
            case 1:
                spriteSheets = new SpriteFont[8];
                break;
            case 4:
                cornerSprite = new SpriteFont();
                // Entry cornerSpriteEntry holds the corner sprite, and the six sheets follow it at
                // cornerSpriteEntry + 1 to cornerSpriteEntry + 6.
                cornerSprite.load(readEntry(cornerSpriteEntry, false), 0);

                cornerSprite.buildImageCache(0, 0, -1, -1);
                cornerSprite.releaseData();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                spriteSheets[phase - 5] = new SpriteFont();
                spriteSheets[phase - 5].load(readEntry(phase - 5 + 1 + cornerSpriteEntry, false), 0);

                // Each sheet's cached bytes are dropped right after loading.
                releaseEntry(phase - 5 + 1 + cornerSpriteEntry);
                break;
            case 11:
                clearResources();

                if (!hasOrangeLink) {
                    spriteSheets[5] = spriteSheets[4];
                }
                // Slots 3 and 4 end up sharing sheet 3. Slot 5 takes the old sheet 4 only when
                // hasOrangeLink is false.
                spriteSheets[3] = spriteSheets[4] = spriteSheets[3];

                pageTitles = new String[7];
                pageTitles[0] = getText(386);
                pageTitles[1] = getText(387);
                pageTitles[2] = getText(388);
                pageTitles[3] = getText(389);
                pageTitles[4] = getText(390);
                pageTitles[6] = getText(391);

                itemLabels = new String[8];
                for (int i = 0; i < 8; i++) {
                    itemLabels[i] = getText(392 + i);
                }
                break;
        }
        drawLoadingScreen(graphics);
        font.setPalette(1);
        font.drawLine(graphics, getText(350), screenWidth / 2, screenHeight / 2, 17);

        if (buttonReady[1]) {

            phase = -1;
            nextState = 40;
        }
    }

	static final void loadLinks() {
        linkTable = new String[7][];
        for (int i = 0; i < 7; i++) {
            // Pages 3 and 4 hold four links, the others one.
            if ((1 << i & 0x18) != 0) {
                linkTable[i] = new String[4];
            } else {
                linkTable[i] = new String[1];
            }
        }

        linkTable[0][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-RF73");
        linkTable[1][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-ASR3");
        linkTable[2][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-MD3D");
        linkTable[3][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-WH-RRRA");
        linkTable[3][1] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-WH-GANG");
        linkTable[3][2] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-WH-TO07");
        linkTable[3][3] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-WH");
        linkTable[4][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-BS-SCDA");
        linkTable[4][1] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-BS-NBCO");
        linkTable[4][2] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-BS-BRBO");
        linkTable[4][3] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-BS");
        linkTable[5][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-SPORTS");
        linkTable[6][0] = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-OPERATOR");
        orangeUrl = GloftPG073D.ms_gloftPG073d.getAppProperty("URL-ORANGE");
        int deleted = 0, kept = 0;
        for (int i = 0; i < 7; i++) {
            int deletedInRow = 0;
            int keptInRow = 0;

            for (int k = 0; k < linkTable[i].length; k++) {
                if (linkTable[i][k] != null) {
                    // Values of three characters or fewer are not links; "DEL" also counts towards
                    // removing the page.
                    if (linkTable[i][k].length() <= 3) {
                        if (linkTable[i][k].toUpperCase().equals("DEL")) {
                            deletedInRow++;
                        }
                        linkTable[i][k] = null;
                    } else {
                        keptInRow++;
                    }
                }
            }

            // A page goes when all its entries say DEL, or when it has no link and is not page 0,
            // 1, 2 or 6.
            if (linkTable[i].length == deletedInRow || (keptInRow == 0 && (1 << i & 0x47) == 0)) {
                linkTable[i] = null;
            }
        }

        if (orangeUrl != null) {
            // A set orangeUrl other than "0" or "DEL" removes pages 3, 4 and 5.
            hasOrangeLink = (!orangeUrl.equals("0") && !orangeUrl.toUpperCase().equals("DEL"));
            if (hasOrangeLink) {
                linkTable[5] = linkTable[4] = linkTable[3] = null;
            }
        }
        int firstIndex;
        for (firstIndex = 0; firstIndex < 7 && linkTable[firstIndex] == null; firstIndex++);
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (linkTable[i] != null) {
                count++;
            }
            // After the loop showArrows is true unless exactly one page remains.
            showArrows = count != 1;
        }
        moreGamesEmpty = firstIndex >= 7;
    }

	/**
	 * For list pages 3 and 4 it records the rows with links and centres them; on a 220 high screen
	 * with four rows 110 + 34 - 72 = 72, raised to the minimum 85.
	 */
	static final void layoutRows() {
        selectedRow = 0;
        if ((1 << currentPage & 0x18) != 0) {
            rowCountNow = 0;
            for (int i = 0; i < 4; i++) {
                if (linkTable[currentPage][i] != null) {
                    rowOrder[rowCountNow++] = i;
                }
            }

            listTop = screenHeight / 2 + 34 - 36 * rowCountNow / 2;
            listTop = listTop < 85 ? 85 : listTop;

        } else {
            rowOrder[0] = 0;
        }
    }

	/**
	 * State 40 browses pages and rows; state 41 is the confirm box for opening a link.
	 */
	final static void updateAndRender( Graphics g ) {
		if ( nextState == 41 ) {
			if ( ( keysPressed & 0x202000 ) != 0 ) {
				if ( linkTable[currentPage][rowOrder[selectedRow]] != null ) {
					g.setColor( 0 );
					g.setClip( 0, 0, screenWidth, screenHeight );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					try {
						// Opening the link saves and ends the application.
						GloftPG073D.ms_gloftPG073d.platformRequest( linkTable[currentPage][rowOrder[selectedRow]] );
					}
					catch ( Exception e ) {
					}
					syncSave( true );
					GloftPG073D.ms_gloftPG073d.destroyApp( true );
				}
				return;
			}
			if ( ( keysPressed & 0x1400000 ) != 0 ) {
				nextState = callerState;
			}
		}
		else {
			// The confirm key does not open the link. It saves the current state in callerState
			// and switches to state 41, which draws a confirmation box.
			if ( ( keysPressed & 0x202000 ) != 0 && linkTable[currentPage][rowOrder[selectedRow]] != null ) {
				callerState = nextState;
				nextState = 41;
			}
			else {
				if ( ( keysPressed & 0x1400000 ) != 0 ) {
					textFont.setSpacing( 4 );

					releaseResources();
					phase = 0;
					clearMenuData();
					return;
				}
				// Left and right step through pages, skipping removed ones.
				if ( ( keysPressed & 0x1004 ) != 0 ) {
					do {
						currentPage = ( currentPage + 7 - 1 ) % 7;
					}
					while ( linkTable[currentPage] == null );

					layoutRows();
				}
				else if ( ( keysPressed & 0x4008 ) != 0 ) {
					do {
						currentPage = ( currentPage + 1 ) % 7;
					}
					while ( linkTable[currentPage] == null );

					layoutRows();
				}
			}

			if ( ( ( 1 << currentPage ) & 0x18 ) != 0 ) {
				// Up and down move through the rows of list pages, wrapping.
				if ( ( keysPressed & 65538 ) != 0 ) {
					selectedRow = ( selectedRow + 1 ) % rowCountNow;
				}
				else if ( ( keysPressed & 1025 ) != 0 ) {
					selectedRow = ( selectedRow + rowCountNow - 1 ) % rowCountNow;
				}
			}

		}

		drawScreen( g );
	}

	/**
	 * Fills from both edges towards the middle, col2 at top and bottom and col1 at the centre;
	 * drawGradient(g, 255, 0) gives black edges and blue in the middle.
	 */
	static final void drawGradient( Graphics g, int col1, int col2 ) {
		int stripHeight = screenHeight / 2;
		int topR = ( col1 & 0xff0000 ) >> 16;
		int topG = ( col1 & 0xff00 ) >> 8;
		int topB = ( col1 & 0xff ) >> 0;
		int botR = ( col2 & 0xff0000 ) >> 16;
		int botG = ( col2 & 0xff00 ) >> 8;
		int botB = ( col2 & 0xff ) >> 0;

		// Draw two gradient bands (top-down and bottom-up) for a mirrored effect
		for ( int r = 0; r < stripHeight + 1; r++ ) {
			g.setColor(
					( topR * r / stripHeight + botR * ( stripHeight - r ) / stripHeight << 16 ) |
							( topG * r / stripHeight + botG * ( stripHeight - r ) / stripHeight << 8 ) |
							( topB * r / stripHeight + botB * ( stripHeight - r ) / stripHeight << 0 ) );
			g.drawLine( 0, r, screenWidth, r );
			g.drawLine( 0, screenHeight - r, screenWidth, screenHeight - r );
		}
	}

	/**
	 * Draws the current browser page: banners for pages 0-2, link lists for 3 and 4, texts 400 and
	 * 401 for 5 and 6, paging arrows, the selection box, and a blinking prompt or the confirm box.
	 */
	final static void drawScreen( Graphics g ) {
		textFont.setPalette( 0 );

		if ( currentPage == 5 ) {
			drawGradient( g, 41640, 8483 );
		}
		else {
			drawGradient( g, 255, 0 );
		}

		// Page title
		if ( ( ( 1 << currentPage ) & 0x58 ) != 0 ) {
			textFont.setPalette( 2 );
			textFont.drawLine( g, pageTitles[currentPage], screenWidth / 2, 30 + ( ( screenWidth > 176 ) ? 45 : 20 ), 17 );
			textFont.setPalette( 0 );
		}

		// Page content
		switch ( currentPage ) {
			case 0:
			case 1:
			case 2:
				spriteSheets[currentPage].drawSequence( g, 0, ( screenWidth - 156 ) / 2 + 78, ( panelY >> 1 ) + ( ( screenWidth == 176 ) ? 4 : 0 ), 0, 0, 0 );
				if ( pageTitles[currentPage] != null )
					textFont.drawString( g, pageTitles[currentPage], screenWidth >> 1, ( panelY + screenHeight - 1 ) / 2 - 12, 3 );

				break;
			case 3:
			case 4:
				cursorSprites[0].drawSequence( g, 0, screenWidth / 2, 30, 0, 0, 17 );

				int index = ( currentPage - 3 ) * 4;
				int y = listTop;
				textFont.setSpacing( 4 );
				for ( int i = 0; i < rowCountNow; i++, y += 40 ) {
					spriteSheets[currentPage].drawSequence( g, index + rowOrder[i], 38, y, 0, 0, 0 );
					// The last entry of the page's group gets the highlight palette
					textFont.setPalette( ( index + rowOrder[i] == ( ( currentPage - 2 ) * 4 ) - 1 ) ? 2 : 0 );

					textFont.drawString( g, itemLabels[index + rowOrder[i]], 52, y, 6 );
				}
				textFont.resetSpacing();
				break;

			case 5:
				spriteSheets[currentPage].drawSequence( g, 0, screenWidth / 2, 20 + 20, 0, 0, 3 );
				int w = screenWidth - 48;
				short[] breaks = textFont.layoutText( getText( 400 ), w );

				textFont.drawLayout( g, getText( 400 ), breaks, screenWidth / 2, screenHeight / 2, 0, -1, 3 );
				break;

			case 6:
				if ( hasOrangeLink ) {
					int headerHeight = 15;
					g.setColor( 0 );
					g.setClip( 0, 0, screenWidth, screenHeight );
					g.fillRect( 0, 0, screenWidth, screenHeight );

					spriteSheets[5].drawSequence( g, 1, screenWidth >> 1, headerHeight, 0, 0, 0 );

					drawColoredText( g, 0xffffff, 0, getText( 404 ), 27, 60, 20 );

					spriteSheets[5].drawSequence( g, 0, screenWidth * 3 / 5, screenHeight * 3 / 5, 0, 0, 0 );

					break;
				}

				cursorSprites[0].drawSequence( g, 0, screenWidth / 2, 20, 0, 0, 17 );

				w = screenWidth - 48;

				breaks = textFont.layoutText( getText( 401 ), w );

				textFont.drawLayout( g, getText( 401 ), breaks, screenWidth / 2, screenHeight / 2, 0, -1, 3 );
				break;
		}

		if ( showArrows ) {
			cornerSprite.drawSequenceFrame( g, 0, frameTick % 5, 0, screenHeight / 2, 0, 0, 0 );
			cornerSprite.drawSequenceFrame( g, 1, frameTick % 5, screenWidth, screenHeight / 2, 0, 0, 0 );
		}

		// Current selection
		if ( ( ( 1 << currentPage ) & 0x18 ) != 0 ) {
			int rectY = listTop - 20 + 40 * selectedRow;
			g.setColor( 0x00ff0000 );
			g.drawRect( 27, rectY - 1, screenWidth - 50 - 4, 40 + ( ( screenWidth < 176 ) ? 1 : 2 ) );
		}

		// In state 41 a tiled box with text 405 covers the middle half of the screen.
		if ( nextState == 41 ) {
			int tileH, tileW;
			int startY, endY;

			g.setColor( 255, 255, 255 );
			g.setClip( 0, screenHeight >> 2, screenWidth, screenHeight >> 1 );

			tileH = Terrain.fieldImage.getHeight();
			tileW = Terrain.fieldImage.getWidth();

			startY = screenHeight >> 2;
			endY = ( screenHeight * 3 ) / 4;

			// Tiled background
			for ( int tileY = startY; tileY < endY; tileY += tileH ) {
				for ( int tileX = 0; tileX < screenWidth; tileX += tileW )
					g.drawRegion( Terrain.fieldImage, 0, 0, tileW, tileH, 0, tileX, tileY, 0 );
			}

			g.drawRect( 0, screenHeight >> 2, screenWidth - 1, ( screenHeight >> 1 ) - 1 );

			drawColoredText( g, 0xe78613, 0, getText( 405 ), screenWidth >> 1, screenHeight >> 1, 3 );

			g.setClip( 0, 0, screenWidth, screenHeight );
		}
		else if ( ( frameTick % 8 < 4 ) && linkTable[currentPage][rowOrder[selectedRow]] != null ) {
			switch ( currentPage ) {
				case 0:
				case 1:
				case 2: {
					String str = getText( 403 );
					textFont.measureText( str );

					int width = ( SpriteFont.textWidth + 3 * textFont.glyphWidth[0] ) & 255;
					int height = ( SpriteFont.textHeight + 1 * textFont.glyphHeight[0] ) & 255;

					g.setColor( 0xff0000 );
					g.fillRect( ( screenWidth - width ) / 2, ( screenHeight - height ) / 2, width, height );

					textFont.drawString( g, str, screenWidth / 2, screenHeight / 2 - 1, 3 );
					break;
				}
				case 5:
				case 6: {
					String str = getText( 402 );
					textFont.measureText( str );

					int width = ( SpriteFont.textWidth + 2 * textFont.glyphWidth[0] ) & 255;
					int height = ( SpriteFont.textHeight + 1 * textFont.glyphHeight[0] ) & 255;
					int yOffset = hasOrangeLink ? screenHeight * 3 / 8 + 3 : screenHeight >> 2;

					g.setColor( 0xff0000 );
					g.fillRect( ( screenWidth - width ) / 2, ( screenHeight - height ) / 2 + yOffset, width, height );

					textFont.drawString( g, str, screenWidth / 2, screenHeight / 2 + yOffset, 3 );
					break;
				}
			}
		}

		if ( linkTable[currentPage][rowOrder[selectedRow]] != null )
			drawFooter( g, getText( 90 ), getText( 88 ) );
		else
			drawFooter( g, null, getText( 88 ) );
		frameTick++;

	}

	/**
	 * Returns to the main menu: restarts track 2 and frees the preview texture and the terrain.
	 */
	final static void releaseResources() {
		playMusic( 2, 1, 100 );
		nextState = 6;
		previewGolfer.texture = null;
		if ( world != null )
			world.release();
		world = null;
		System.gc();
	}

	/**
	 * Stops and forgets the current player and clears every pending restart.
	 */
	final static void stopMusic() {
		if ( Game.currentPlayer != null )
			try {
				if ( currentPlayer.getState() == Player.STARTED ) {
					currentPlayer.stop();
				}
				currentPlayer = null;
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		soundDelay = 0;
		soundState = -1;
		pendingTrack = -1;
		currentTrack = -1;
	}

	/**
     * Stores the new screen size; a 320x240 screen turns on
     * full-screen mode and pauses and resumes the game.
     */
    public final void setSize( int newWidth, int newHeight ) {
		fullscreenMode = false;
		
		if((newWidth == 320) && (newHeight == 240) ){
			fullscreenMode = true;
			// onPause and onResume run before the new size is stored, so they still see the old
			// screenWidth and screenHeight.
			onPause();
			onResume();
		}

		screenWidth = newWidth;
    	screenHeight = newHeight;
    }

	final static void applyLayout() {
		// Picks the splash entries; zero offsets mean the images fit the screen, otherwise they
		// are rescaled.
		switch ( screenWidth ) {

			case 176:
			case 208:
				splashEntry = 4;
				menuBackgroundEntry = 5;

				if ( screenHeight == 220 ) {
					offsetX = 0;
					offsetY = 0;

					doubleBuffered = true;
					offscreenBuffer = Image.createImage( screenWidth, screenHeight );
					offscreenGraphics = offscreenBuffer.getGraphics();
				}
				else {
					offsetX = 1;
					offsetY = screenHeight / 220f;
				}
				break;

			case 128:
				if ( screenHeight == 128 ) {
					menuBackgroundEntry = 1;
					splashEntry = 0;

					offsetX = 0;
					offsetY = 0;
				}
				else {
					menuBackgroundEntry = 3;
					splashEntry = 2;

					if ( screenHeight == 160 ) {
						offsetX = 0;
						offsetY = 0;
					}
					else {
						offsetX = 1;
						offsetY = screenHeight / 160f;
					}
				}
				break;

			case 240:
				splashEntry = 6;
				menuBackgroundEntry = 7;
				offsetX = 0;
				offsetY = 0;

				if ( screenHeight == 294 ) {
					splashEntry = 8;
					menuBackgroundEntry = 9;
				}
				else if ( screenHeight == 320 ) {
				}
				else {
					offsetX = 1;
					offsetY = screenHeight / 320f;
				}
				break;

			case 352:
				splashEntry = 6;
				menuBackgroundEntry = 7;

				{
					offsetX = ( screenWidth ) / 240f;
					offsetY = screenHeight / 320f;
				}
				break;

			default:
				splashEntry = 6;
				menuBackgroundEntry = 7;
				offsetX = ( screenWidth ) / 240f;
				offsetY = screenHeight / 320f;
		}

		hudTextInset = ( int )( 140 * scaleX );

		nameSlideX = ( int )( 171 * scaleX );
		nameSlideY = ( int )( 185 * scaleY );

		bottomMargin = 11;
		headerY = 21;
		buttonSpacing = 53;
		rowPadding = 20;
		labelPadding = 17;
		marginY = 38;

		priceTextX = 100;
		labelOffset = 0;
		valueColumnX = 60;

		statsTopY = 27;
		groupGap = 8;


		if ( screenWidth == 128 ) {
			TimingBar.stepRate = 2;
			columnCount = 5;
			cornerSpriteEntry = 0;
			selectionBarHeight = 10;
			Terrain.hitLimit = 10;

			Terrain.timeLimit = 10;
			TimingBar.cell = 6;
			Terrain.scoreLimit = 49;
			Terrain.gravity = -3;

			lineGap = 2;
			titleBarHeight = 14;
			cornerRadius = 7;
			rowSize = 7;

			TimingBar.panelHeight = 26;
			TimingBar.borderWidth = 2;

			bottomMargin = 11;
			priceTextX = 65;
			valueColumnX = 40;
			infoTextOffsetY = 5;

			TimingBar.titleOffset = -2;
			Terrain.cameraHeight = 50;
			tabGap = 3;

			if ( screenHeight <= 128 ) {
				nameEntryTop = 15;
				lineHeight = 27;

				headerY = 15;
				buttonSpacing = 34;
				rowPadding = 11;
				labelPadding = 10;
				marginY = 25;

				statsTopY = 20;
				groupGap = 3;

				panelY = 110;

				bannerOffset = 21;

				infoSpacing = 10;
			}
			else {
				nameEntryTop = 20;
				lineHeight = 33;

				headerY = 17;
				buttonSpacing = 40;
				rowPadding = 15;
				labelPadding = 12;
				marginY = 29;

				statsTopY = 24;
				groupGap = 5;

				bannerOffset = 21;

				panelY = 130;
				infoSpacing = 20;
			}
			bottomMargin = 10;

			// On 128 wide screens a height of 160 gives helpLineHeight 11 and maxLines 6.
			helpLineHeight = 7 + ( screenHeight - 128 ) / 8;
			Terrain.treeHeight = 32 + ( screenHeight - 128 ) / 3;

			Terrain.horizonY = 70 + ( screenHeight - 128 );
			Terrain.mountainHeight = 55 + ( screenHeight - 128 );
			Terrain.fogStart = 60 + ( screenHeight - 128 );
			Terrain.fogEnd = 60 + ( screenHeight - 128 );
			Terrain.skyHeight = 60 + ( screenHeight - 128 );

			titleY = 5;
			subtitleY = 17;
			textTop = 32;
			bottomY = 48 + ( screenHeight - 128 );

			maxLines = 4 + ( screenHeight - 128 ) / 13;
			spriteSheetEntry = 0;

			barHeight = 22;

			barPadding = 1;

			footerTextOffset = 2;
		}
		else if ( screenWidth >= 240 ) {
			columnCount = 8;
			TimingBar.stepRate = 4;
			cornerSpriteEntry = 14;
			selectionBarHeight = 16;
			TimingBar.cell = 10;

			Terrain.scoreLimit = 95;
			Terrain.gravity = -7;
			cornerRadius = 12;

			barLeft = 10;

			if ( screenHeight == 240 ) {
				titleBarHeight = 20;
				lineGap = 2;
				rowSize = 16;
			}
			else {
				titleBarHeight = 28;
				lineGap = 7;
				rowSize = 18;
			}

			TimingBar.panelHeight = 32;
			TimingBar.borderWidth = 4;

			// At height 320, nameEntryTop = 20 + 80 * 3 / 8 = 50 and lineHeight = 55 + 80 / 16 = 60.
			nameEntryTop = 20 + ( ( screenHeight - 240 ) * 3 ) / 8;
			lineHeight = 55 + ( screenHeight - 240 ) / 16;

			bannerOffset = 35;
			listStartY = 50;
			// At 240x320 this gives helpLineHeight 25, bottomY 186 and maxLines 13.
			helpLineHeight = 22 + ( ( screenHeight - 294 ) / 8 );
			Terrain.mountainHeight = 190 + ( screenHeight - 294 );
			Terrain.fogEnd = 180 + ( screenHeight - 294 );
			panelY = 270;
			subtitleY = 35;
			textTop = 55;
			bottomY = 160 + ( screenHeight - 294 );
			cursorOffset = -3;
			maxLines = 12 + ( screenHeight - 294 ) / 14;
			spriteSheetEntry = 2;


			priceTextX = 130;

			bannerTop = -2;
			labelOffset = -2;

			TimingBar.labelOffset = 5;
		}
		else if ( screenWidth == 176 || screenWidth == 208 ) {
			Terrain.mountainHeight = 129 + ( screenHeight - 205 );
			Terrain.horizonY = 136 + ( screenHeight - 205 );
			Terrain.scoreLimit = 69;
			Terrain.gravity = -5;

			Terrain.treeHeight = 50 + ( ( screenHeight - 196 ) * 2 ) / 3;
			// bottomY and maxLines are changed in place, so applyLayout must run only once.
			bottomY += screenHeight - 196;

			maxLines += ( screenHeight - 196 ) / 13;
			TimingBar.textOffset = -2;
		}



		// Scales the current value, so this too assumes a single call: 16 at height 220 gives 17.
		menuRowHeight = ( menuRowHeight * screenHeight ) / 200;



		// PHONE SPECIFIC FIXES

		platformName = System.getProperty( "microedition.platform" );
		// Key layout from a case-sensitive prefix of the platform name: the first two prefixes
		// give 1 and 2, "j2me" at 240x294 gives 5, and any other name gives 4.
		if ( platformName != null ) {
			if ( platformName.startsWith( "nokia" ) )
				keyLayout = 1;
			else if ( platformName.startsWith( "sony" ) )
				keyLayout = 2;
			else if ( platformName.startsWith( "j2me" ) ) {
				if ( screenWidth == 240 && screenHeight == 294 )
					keyLayout = 5;
			}
			else
				keyLayout = 4;
		}
	}

	/**
	 * Creates 16 realized players from /sounds entries 0-15 in the format musicTypes gives, then
	 * reads gameplay tables from entries 16 to 23.
	 */
	static final void loadSounds() {

		loadResource( "/sounds", true );

		try {
			if ( soundPlayers == null )
				soundPlayers = new Player[16];

			ByteArrayInputStream is = null;

			int i;
			for ( i = 0; i < 16; i++ ) {
				is = new ByteArrayInputStream( readEntry( i, false ) );
				switch ( musicTypes[i] ) {
					case 1:
						soundPlayers[i] = Manager.createPlayer( is, "audio/x-wav" );
						break;
					case 2:
						soundPlayers[i] = Manager.createPlayer( is, "audio/amr" );
						break;
					default:
						soundPlayers[i] = Manager.createPlayer( is, "audio/midi" );
				}
				// A failure stops creating the remaining players, but the tables are still read.
				soundPlayers[i].realize();
			}
			if ( is != null )
				is.close();
		}
		catch ( Exception e ) {
		}

		Terrain.terrainData = readEntry( 16, false );
		Shot.carryPercent = readEntry( 17, false );
		Shot.baseLoft = readEntry( 18, false );
		Shot.backspinRate = readEntry( 19, false );
		Shot.loftDrop = readEntry( 20, false );
		Unit.clubBackspin = readEntry( 21, false );
		Unit.clubAllowed = readEntry( 22, false );

		byte[] data = readEntry( 23, false );
		int p = 0;

		// Entry 23 holds 90 little-endian 16-bit power values followed by 90 range values.
		Unit.clubPower = new short[90];
		for ( int i = 0; i < 90; i++ ) {
			Unit.clubPower[i] = ( short )( ( data[p] & 255 ) + ( ( data[p + 1] & 255 ) << 8 ) );
			p += 2;
		}

		Unit.clubRanges = new short[90];
		for ( int i = 0; i < 90; i++ ) {
			Unit.clubRanges[i] = ( short )( ( data[p] & 255 ) + ( ( data[p + 1] & 255 ) << 8 ) );
			p += 2;
		}

		System.gc();

		clearResources();
	}

	/**
	 * Forgets the track waiting to be restarted.
	 */
	final static void clearPendingTrack() {
		pendingTrack = -1;
		if ( musicEnabled && currentTrack >= 0 && ( musicPlayers == null || musicPlayers[currentTrack] == null ) ) {
		}


	}

	/**
	 * Starts track musicIdx, loading it on first use and stopping and rewinding whatever was
	 * playing.
	 */
	final static void playMusic( int musicIdx, int repeats, int volume ) {
		// Only indices 0..4 are valid music tracks.
		if ( !musicEnabled || musicIdx < 0 || musicIdx >= 5 )
			return;
		
		// While track 2 is playing, no other track may cut it off.
		if ( currentTrack == 2 && currentPlayer != null && currentPlayer.getState() == Player.STARTED )
			return;

		if ( musicPlayers == null || musicPlayers[musicIdx] == null )
			loadMusic( musicIdx );
		try {
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
				currentPlayer.stop();
				currentPlayer.setMediaTime( 0L );
			}

			currentPlayer = musicPlayers[musicIdx];

			if ( currentPlayer != null ) {
				( ( VolumeControl )currentPlayer.getControl( "VolumeControl" ) ).setLevel( volume );
				currentPlayer.setLoopCount( repeats );
				currentPlayer.start();
				// currentTrack is set only after start returns without throwing.
				currentTrack = musicIdx;
			}
		}
		catch ( Exception e ) {
		}
	}

	/**
	 * Plays sound index at level 50, stopping the current player first.
	 */
	static final void playSound( int index, int repeats, int volume, int unused ) {
		if ( !sfxEnabled || index < 0 || index >= 16 || soundPlayers[index] == null )
			return;

		// State 14 starts a sound even over track 2. In other states, track 2 blocks sounds while
		// it plays.
		if ( nextState == 14 || currentTrack != 2 || currentPlayer == null || currentPlayer.getState() != Player.STARTED ) {
			try {
				if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
					currentPlayer.stop();
					currentPlayer.setMediaTime( 0L );
				}

				currentPlayer = soundPlayers[index];
				if ( currentPlayer != null ) {
					currentPlayer.setLoopCount( repeats );
					( ( VolumeControl )currentPlayer.getControl( "VolumeControl" ) ).setLevel( 50 );
					currentPlayer.start();
				}
			}
			catch ( Exception e ) {
			}

			// currentTrack is cleared so a later playMusic is not held back by the track 2 rule.
			currentTrack = -1;
		}
	}

	/**
	 * Stops and rewinds the current player but keeps it as currentPlayer.
	 */
	static final void stopActivePlayer() {
		try {
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
				currentPlayer.stop();
				currentPlayer.setMediaTime( 0L );
			}
		}
		catch ( Exception e ) {
		}
	}

	/**
	 * Stops and rewinds the current player, the same way as stopActivePlayer.
	 */
	static final void resetPlayer() {
		try {
			if ( currentPlayer != null && currentPlayer.getState() == Player.STARTED ) {
				currentPlayer.stop();
				currentPlayer.setMediaTime( 0L );
			}
		}
		catch ( Exception e ) {
		}
	}

	protected final void onPause() {
		paused = true;
		// The player is stopped only when pendingTrack is -1. soundState keeps the state that was
		// active at the moment of pausing.
		if ( pendingTrack == -1 ) {
			int oldState = nextState;
			// During play the pause menu opens, so resuming lands there.
			if ( nextState == 3 ) {
				openPauseMenu();
			}
			else {
				clearPendingTrack();
			}
			
			soundState = oldState;
			if ( currentPlayer != null ) {
				try {
					currentPlayer.stop();
					currentPlayer = null;
					// drawFrame waits these 10 frames after resuming before restarting music.
					soundDelay = 10;
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		resetPlayer();
	}

	protected final void onResume() {
		paused = false;
		// On resume these states restart their phase, and the others reset menuRow.
		if ( nextState == 16 || nextState == 11 || nextState == 21 || nextState == 13 || nextState == 10 ) {
			phase = 0;
		}
		else if ( nextState == 8 || nextState == 36 || nextState == 38 ) {
			menuRow = 1;
		}
		else if ( nextState == 14 ) {
			menuRow = 0;
		}
	}

	/**
	 * Opens the pause menu (state 14) on its first row, loading the background image if it is
	 * missing.
	 */
	public static final void openPauseMenu() {
		phase = 0;
		loadSplashImage();
		// The Clock fields are copied from the golfer's current values, so this must run before
		// anything that advances them.
		AnimatedSprite.savedSeq = world.player.currentSeq;
		AnimatedSprite.savedFrameTick = world.player.frameTick;
		AnimatedSprite.savedAnimTime = world.player.animTime;

		clearPendingTrack();
		nextState = 14;
		defaultIndex = 0;
		menuRow = 0;
	}
}
