import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

final class Game implements Runnable
{
	static String statusText;
	static boolean[] featureFlags = { false, false, false, false };
	/**
	 * This is index-aligned with codeStrings, and the value for a model is read as a bit mask by
	 * applyFeatureFlags.
	 */
	static short[] codeValues = { 0, 0, 4, 4, 4, 4 };
	/**
	 * Bits 0-2 of element 0 are feature bits that apply on every device.
	 */
	static short[] counters = { 2, 0, 0, 0 };
	/**
	 * These must stay sorted ascending, because findCodeIndex performs a binary search over them.
	 */
	static String[] codeStrings = { "6234#", "E50##", "N70##", "N72##", "N90##", "N93##" };
	static Background background;
	static final int[] holePars;
	static final int[] tierIndex;
	static final int[][] tierTable;
	static final int[][][] rangeTable;
	static final int[][] chanceTable;
	static final int[] scoreThresholds;
	private static final int[][] holeLengths;
	static final int[] holeCounts;
	static SpriteFont fontMain;
	static SpriteFont fontSmall;
	static int menuItem;
	static int menuCount;
	static int menuTop;
	static int pendingMenu;
	static int nextState;
	static boolean paused;
	static int stateTimer;
	static int subState;
	static int courseNumber;
	static boolean stateChanged;
	static int menuScroll;
	static int menuOffset;
	static int playerCount;
	static Unit[] players2;
	static Unit ballUnit;
	static Unit flagUnit;
	static Unit holeUnit;
	static Unit markerUnit;
	private static World world;
	static long startTime;
	static long elapsedTime;
	static long frameTime;
	static Graphics3D graphics3d;
	static Mesh mesh;
	static Transform transform;
	static boolean inGame;
	static boolean swinging;
	static boolean autoPlay;
	static int shotCount;
	static int strokeCount;
	static int totalStrokes;
	static int holeScore;
	static int windSpeed;
	static int windDirection;
	static boolean[] optionFlags;
	static boolean[] modeFlags;
	static byte language;
	static int languageCount;
	static byte defaultIndex;
	static int selectedOption;
	static String titleText;
	static String[] messageLines;
	static boolean[] messageFlags;
	public static int messageCount;
	static boolean[] unlockFlags;
	static Image backgroundImage;
	static int[] palette;
	static int[] lineWidths;
	static int[] lineOffsets;
	public static boolean soundEnabled;
	public static int musicVolume;
	public static int soundVolume;
	public static int vibrationLevel;
	public static int difficulty;
	public static int handicap;
	public static int clubIndex;
	public static boolean rightHanded;
	public static int viewMode;
	public static boolean showMap;
	public static boolean showHints;
	public static int roundType;
	public static int activePlayer;
	public static int currentHole;
	public static Point[] scoreRecords;
	public static int[][] rowCells;
	public static int[] totals;
	static int holeNumber;
	static Random random;
	static int screenWidth;
	static int screenHeight;
	static int keyLayout;
	static String platformName;
	static float scaleX;
	static float scaleY;
	static float offsetX;
	static float offsetY;
	static int uiStyleA;
	static int uiStyleB;
	static SpriteFont iconFont;
	static SpriteFont arrowSprites;
	static SpriteFont hudSprites;
	static GameCanvas canvas;
	static BufferedCanvas gameCanvas;
	static String[] configStrings;
	static int stringCount;
	static int[] configValues;
	static int layoutCode;
	static SpriteFont menuSprites;
	static int selectedIndex;
	static SpriteFont[] cursorSprites;
	static Image logo;
	private static boolean initialized;
	static int iconScale;
	static int lineHeight;
	static int currentSound;
	private static int breakIndex;
	private static Ticker swingTimer;
	private static Ticker flightTimer;
	private static Ticker fadeTimer;
	static Input inputHandler;
	static int visibleRows;
	private static int scrollPos;
	private static int scrollMax;
	private static int scrollStep;
	private static Unit[] savedPanels;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int[] panelState;
	private static int panelIndex;
	public static int powerLevel;
	public static int accuracy;
	public static int aimX;
	public static int aimY;
	public static int aimAngle;
	public static int spin;
	public static int meterPos;
	static String pendingText;
	private static int textScroll;
	static int charWidth;
	static int charGap;
	static int textIndex;
	private static int textLength;
	private static boolean[] keyStates;
	private static int heldKey;
	public static int heldFrames;
	public static int lastKey;
	public static int keyCode;
	public static int gameAction;
	static int softKeyLeft;
	static int barHeight;
	static int barWidth;
	static int focusIndex;
	static int columnCount;
	static int rowCount;
	static String leftLabel;
	static String rightLabel;
	static short[] textOffsets;
	static int textStart;
	static int[] pixelBuffer;
	static int bufferIndex;
	static int fontHeight;
	private static int fontWidth;
	static int marginX;
	static int marginY;
	static int textColor;
	static int smallFontHeight;
	static int lineSpacing;
	static boolean centered;
	static String inputText;
	static String nameText;
	static int inputCursor;
	static int maxNameLength;
	static int nameRows;
	static byte[] strokesA;
	static byte[] strokesB;
	static int bestScore;
	static int recordCount;
	static int recordIndex;
	static byte[] nameBytes;
	static int recordVersion;
	private static int[] scoreList;
	private static int scoreIndex;
	private static boolean newRecord;
	private static boolean recordSaved;
	static int ballX;
	static int ballRadius;
	static int flagHeight;
	private static int[] trail;
	static int pitch;
	static int zoom;
	static int fov;
	static int clubCount;
	private static int cameraStep;
	private static int cameraMode;
	static String holeTitle;
	static String parText;
	static String distanceText;
	static int distance;
	static int lie;
	static int[][] scoreCards;
	static int[] totalScores;
	static int maxPlayers;
	static Random shotRandom;
	static Image offscreen;
	static int phase;
	static int fadeLevel;
	static long lastTick;
	static long tickDelta;
	static long frameStart;
	static long frameEnd;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static Graphics screenGraphics;
	static boolean painted;
	static int drawX;
	static int drawY;
	static int drawWidth;
	static int drawHeight;
	private static int blinkTimer;
	private static int blinkState;
	static Random windRandom;
	static int windLevels;
	static byte[] saveBuffer;
	private static int courseIndex;
	private static int[] slotCounts;
	private static int slotIndex;
	private static int slotOffset;
	static int gridColumns;
	static int gridRows;
	static int gridGap;
	static char[] nameChars;
	static String editText;
	static int editPos;
	static boolean editing;
	static Player[] musicPlayers;
	static Player[] soundPlayers;
	static Player activeTrack;
	private static boolean soundOn;
	static String versionText;
	static int versionNumber;
	static int[] soundLengths;
	static byte[][] soundData;
	static byte[][] meshData;
	static short[][] meshIndices;
	public static String[] menuItems;
	private static String versionKey;
	private static String storeName;
	static long pauseTime;
	static long resumeTime;
	static long idleTime;
	static long lastKeyTime;
	static int cameraIndex;
	public static float cameraYaw;
	public static float cameraPitch;
	static Camera camera;
	public static Transform cameraTransform;
	static boolean cameraMoved;
	static int[] animStart;
	static int[] animEnd;
	static int[] animStep;
	static int[] animValue;
	static int[] animTime;
	static int[] animDelay;
	static int[] animMin;
	static int[] animMax;
	static final int[] moveLimits;
	static final int[] turnLimits;
	static final int[] zoomLimits;
	static final int[] tiltLimits;
	static int[] easeIn;
	static int[] easeOut;
	static final int[] fadeLimits;
	static boolean replaying;
	static int replayFrame;
	static int replayLength;
	static SpriteFont scoreFont;
	static SpriteFont[] numberFonts;
	static String[][] helpPages;
	static String helpTitle;
	static boolean helpShown;
	static String[] courseNames;
	static String[] playerNames;
	static int[] courseRecords;
	static int helpPage;
	static int helpLine;
	static SpriteFont flagSprite;
	static int[] cursorX;
	static int[] cursorY;
	static int[] cursorFrame;
	static boolean[] cursorVisible;
	static int tileSize;
	static int tileGap;
	static int tileCount;
	static boolean showGrid;
	static boolean showScore;
	static int scoreFlash;
	static boolean demoMode;
	static boolean tutorialMode;
	static final int[] clubTypes;
	static int lastClub;
	static int lastHole;
	static int bonusPoints;
	static int selectedCourse;
	static int alphaLevel;

	static
	{
		String[] modelNames = { "6234", "E50", "N70", "N72", "N90", "N93" };
		background = new Background();
		holePars = new int[] { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 5, 4, 4, 5, 3, 4, 4, 4, 4, 4, 4, 4, 5, 3, 4,
				3, 5, 4, 4 };
		tierIndex = new int[] { 0, 0, 1, 1, 2 };
		tierTable = new int[][] { { 0, 2, 1, 1 }, { 1, 2, 3, 3 }, { 2, 4, 4, 2 }, { 3, 3, 3, 5 }, { 4, 5, 5, 5 } };
		rangeTable = new int[][][] { { { 1, 3 }, { -5, -2 }, { -11, -9 } }, { { 2, 4 }, { -4, -1 }, { -10, -7 } }, { { 3, 5 }, { -2, 0 }, { -8, -5 } },
				{ { 4, 6 }, { -1, 1 }, { -6, -4 } }, { { 5, 7 }, { 0, 2 }, { -5, -3 } }, { { 6, 8 }, { 1, 3 }, { -6, -2 } },
				{ { 9, 11 }, { 4, 7 }, { -1, 3 } }, { { 9, 11 }, { 4, 7 }, { -1, 3 } } };
		chanceTable = new int[][] { { 3, 20, 60, 90 }, { 10, 40, 80, 95 }, { 15, 50, 80, 97 } };
		scoreThresholds = new int[] { 25000, 100000, 250000, 1000000 };
		holeLengths = new int[][] { { 275, 389, 279, 103, 385, 290, 102, 311, 242, 293, 301, 275, 286, 97, 378, 258, 121, 313, 273,
				354, 329, 124, 334, 386, 337, 226, 289, 327, 266, 432, 111, 241, 179, 257, 390, 418 },
				{ 303, 430, 324, 142, 438, 325, 136, 367, 273, 318, 359, 341, 298, 120, 458, 284, 142, 384, 331, 374,
				344, 152, 343, 431, 345, 277, 306, 356, 299, 440, 122, 263, 222, 274, 399, 447 },
				{ 362, 467, 401, 181, 484, 385, 157, 426, 309, 401, 404, 405, 348, 177, 511, 316, 174, 423, 428, 425,
				380, 189, 373, 486, 368, 333, 322, 405, 339, 458, 286, 315, 245, 297, 450, 491 } };
		// All three rows hold 36 lengths, so each count is 36, matching the 36 entries of
		// holePars.
		holeCounts = new int[] { holeLengths[0].length, holeLengths[1].length, holeLengths[2].length };
		pendingMenu = -1;
		subState = 0;
		courseNumber = 1;
		stateChanged = false;
		graphics3d = Graphics3D.getInstance();
		transform = new Transform();
		autoPlay = false;
		shotCount = 0;
		holeScore = 0;
		optionFlags = new boolean[5];
		modeFlags = new boolean[3];
		defaultIndex = 1;
		selectedOption = 0;
		messageLines = new String[20];
		messageFlags = new boolean[20];
		messageCount = 0;
		soundEnabled = false;
		roundType = 0;
		activePlayer = 0;
		scoreRecords = new Point[2];
		rowCells = new int[2][36];
		totals = new int[2];
		holeNumber = 1;
		random = new Random();
		screenWidth = 0;
		screenHeight = 0;
		keyLayout = -1;
		platformName = null;
		stringCount = 2;
		layoutCode = 641;
		selectedIndex = 0;
		cursorSprites = new SpriteFont[2];
		iconScale = 16;
		lineHeight = 13;
		currentSound = -1;
		swingTimer = new Ticker();
		flightTimer = new Ticker();
		fadeTimer = new Ticker();
		inputHandler = new Input(null);
		visibleRows = 9;
		savedPanels = new Unit[2];
		panelState = new int[4];
		pendingText = null;
		charWidth = 27;
		charGap = 2;
		textIndex = 0;
		barHeight = 30;
		barWidth = 18;
		focusIndex = -1;
		rowCount = 9;
		textStart = 0;
		// screenWidth and screenHeight are still 0 here, so this array is created empty.
		pixelBuffer = new int[screenWidth * screenHeight / 2];
		bufferIndex = 0;
		fontHeight = 9;
		marginX = 20;
		marginY = 25;
		textColor = 16777215;
		smallFontHeight = 12;
		centered = true;
		inputText = "";
		nameText = "";
		maxNameLength = 15;
		nameRows = 4;
		strokesA = new byte[18];
		strokesB = new byte[18];
		recordCount = 5;
		nameBytes = new byte[8];
		recordVersion = 1;
		ballRadius = 10;
		flagHeight = 48;
		pitch = 90;
		zoom = 10;
		fov = 30;
		clubCount = 7;
		scoreCards = new int[5][18];
		totalScores = new int[5];
		maxPlayers = 2;
		shotRandom = new Random();
		phase = 0;
		fadeLevel = 0;
		lastTick = 0L;
		bufferImage = null;
		bufferGraphics = null;
		painted = true;
		windRandom = new Random();
		windLevels = 4;
		saveBuffer = new byte[283];
		courseIndex = 0;
		slotCounts = new int[] { 41, 41, 41 };
		gridColumns = 31;
		gridRows = 45;
		gridGap = 4;
		// characters reachable from each keypad key
		char[][] keyChars = { { ' ', '0' }, { '1', '.', ',', '?', '!', '\'' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
				{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
				{ 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' }, { '-', '+', ':', '/', '@', '&', '*' } };
		nameChars = new char[8];
		meshData = new byte[2][];
		meshIndices = new short[2][];
		versionKey = "MIDlet-Version";
		storeName = "VJGolf3D";
		cameraIndex = 0;
		camera = new Camera();
		new Transform();
		cameraTransform = new Transform();
		cameraMoved = false;
		animStart = new int[] { 0, 0, 0, 0 };
		animEnd = new int[] { 0, 0, 0, 0 };
		animStep = new int[] { 0, 0, 0, 0 };
		animValue = new int[] { 0, 0, 0, 0 };
		animTime = new int[] { 0, 0, 0, 0 };
		animDelay = new int[] { 0, 0, 0, 0 };
		animMin = new int[] { 0, 0, 0, 0 };
		animMax = new int[] { 0, 0, 0, 0 };
		moveLimits = new int[] { 262144, 524288, 262144, 524288 };
		turnLimits = new int[] { 262144, 524288, 512, 2048 };
		zoomLimits = new int[] { 262144, 524288, 32768, 131072 };
		tiltLimits = new int[] { 262144, 524288, 512, 32768 };
		easeIn = new int[] { 0, 0, 0, 0 };
		easeOut = new int[] { 0, 0, 0, 0 };
		fadeLimits = new int[] { 262144, 524288, 131072, 131072 };
		cursorX = new int[2];
		cursorY = new int[2];
		cursorFrame = new int[2];
		cursorVisible = new boolean[2];
		tileSize = 32;
		tileGap = 2;
		tileCount = 7;
		showGrid = true;
		demoMode = false;
		tutorialMode = false;
		clubTypes = new int[] { 0, 0, 0, 0, 0, 1, 1, 0, 1, 2, 2, 2, 0, 1, 1, 1 };
		lastClub = -1;
		lastHole = -1;
		bonusPoints = 0;
		selectedCourse = -1;
		alphaLevel = 179;
	}

	final static World getScreen()
	{
		return world;
	}

	final static Unit[] getSprites()
	{
		return players2;
	}

	Game()
	{
		// The order matters. detectPlatform reads configStrings and configValues, and the
		// featureFlags it sets decide which canvas is built below.
		loadConfig();

		statusText = System.getProperty("microedition.platform");
		detectPlatform();

		// featureFlags[2] selects BufferedCanvas. Otherwise GameCanvas is used, and only one of
		// the two fields is ever set.
		if (featureFlags[2])
		{
			gameCanvas = new BufferedCanvas(this);
			((Canvas) gameCanvas).setFullScreenMode(true);
		}
		else
		{
			canvas = new GameCanvas(this);
			((Canvas) canvas).setFullScreenMode(true);
		}

		scoreRecords[0] = new Point();
		scoreRecords[1] = new Point();

		paused = false;
		phase = 0;
		nextState = 0;
		playerCount = 1;
		world = null;
		// The game thread starts only after every field it reads has been initialised.
		new Thread(this).start();
	}

	final static void loadConfig()
	{
		loadResource("/config", true);

		byte[] textBytes = loadBytes(0, false);
		byte[] offsetBytes = loadBytes(1, false);
		finishLoad();

		if (offsetBytes != null)
		{
			// The table starts with a little-endian 16-bit entry count, followed by one
			// little-endian 16-bit end offset per entry. Each entry runs from the previous end
			// offset up to one byte before its own, so one separator byte is dropped each time.
			// For offsets {5, 9}, entry 0 is bytes 0-3 and entry 1 is bytes 5-7.
			int count = (offsetBytes[0] & 0xff) | ((offsetBytes[1] & 0xff) << 8);
			short[] offsets = new short[count];

			for (int idx = 0; idx < count; idx++)
				offsets[idx] = (short) ((offsetBytes[idx * 2 + 2] & 0xff) + ((offsetBytes[idx * 2 + 3] & 0xff) << 8));

			configStrings = new String[stringCount];
			// The first stringCount entries become strings and the rest become integers.
			// configValues[i] therefore holds entry stringCount + i.
			configValues = new int[count - stringCount];

			for (int idx = 0; idx < stringCount; idx++)
			{
				int start = (idx == 0)
					? 0
					: (int) (offsets[idx - 1] & 0xffff);
				int len = (int) (offsets[idx] & 0xffff) - start - 1;

				// An empty entry leaves its string null, and detectPlatform checks for that.
				if (len > 0)
					configStrings[idx] = new String(textBytes, start, len);
			}

			for (int idx = stringCount; idx < count; idx++)
			{
				int start = (idx == 0)
					? 0
					: (int) (offsets[idx - 1] & 0xffff);
				int len = (int) (offsets[idx] & 0xffff) - start - 1;
				int value = 0;
				boolean negative = false;

				for (int k = 0; k < len; k++)
				{
					int ch = textBytes[start++] & 0xffff;

					if (ch == '-')
						negative = true;
					else
					{
						// Digits accumulate in decimal. The multiply is skipped for the first
						// digit, which is k = 1 when a leading '-' took k = 0. "-42" gives 4, then
						// 42, then -42. "42" gives 4, then 42. Only '-' is treated specially, and
						// every other byte is added as (ch - '0').
						if (negative && k > 1)
							value *= 10;
						else if (k > 0)
							value *= 10;

						value += ch - '0';
					}
				}

				if (negative)
					value = -value;

				configValues[idx - stringCount] = value;
			}
		}
	}

	final static void paintTransition(Graphics graphics)
	{
		try
		{
			// From phase 2 on, each call blacks out a fixed 416x416 area, which covers any screen
			// no larger than that.
			if (phase > 1)
			{
				graphics.setClip(0, 0, 416, 416);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 416, 416);
			}

			// Each call takes at least 50 ms. This paces the transition, and any exception is
			// printed and ignored.
			Thread.sleep(50L);
		}
		catch (Exception ex)
		{
			Exception err = ex;
			ex.printStackTrace();
		}

		// Reaching phase 3 ends the transition. Phase is reset to 0 and state 2 is requested.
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

		// Config strings take priority over the platform property. Entry 0 is the vendor, and
		// entry 1 is the model, where "#" means no model is given.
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

			// A model is read from the platform property only for vendor 0. It is the text from
			// index 5 up to the first '/'.
			if (model == null && (idx = statusText.indexOf("/")) != -1)
			{
				if (vendorId == 0)
					model = statusText.substring(5, idx);
			}
		}

		int flags = 0;

		if (model != null)
			flags = findCodeIndex(model);

		applyFeatureFlags(vendorId, flags);

		// This needs loadConfig to have produced at least ten integer values. Index 9 is the only
		// source of featureFlags[3].
		if (configValues[9] == 1)
			featureFlags[3] = true;
	}

	// binary search of the model code table, returning the matching flag value
	private final static int findCodeIndex(String key)
	{
		int hi;
		int lo = 0;
		// Finds a match only while codeStrings stays sorted ascending and index-aligned with
		// codeValues. Each mismatch moves the bounds and restarts the comparison at the first
		// character. For "N90": mid 2 ("N70##") fails at '7' < '9', so lo becomes 3 and mid
		// (5+3+1)>>1 = 4. "N90##" then matches all three characters, and codeValues[4] = 4 is
		// returned.
		int mid = (hi = codeStrings.length - 1) >> 1;
		int pos = 0;
		char ch = key.charAt(0);
		int len = key.length();

		while (lo <= hi)
		{
			char c;

			if ((c = codeStrings[mid].charAt(pos)) == ch)
			{
				// A match needs only the key's characters to equal the start of the entry, so the
				// "#" padding is never compared. Breaking here leaves lo <= hi, and the check
				// after the loop relies on that to tell a hit from a miss.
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

		// The loop ends with lo > hi only when no entry matched, and that gives 0, which sets no
		// feature bits.
		if (lo <= hi)
			return codeValues[mid];

		return 0;
	}

	private final static void applyFeatureFlags(int vendorId, int flags)
	{
		for (int bit = 0; bit < 3; bit++)
		{
			// Bits 0-2 of counters[0] and of the model's flag value are ORed into
			// featureFlags[0..2], and no flag is ever cleared. With counters[0] = 2,
			// featureFlags[1] is always set. Each listed model code gives 4, which sets
			// featureFlags[2].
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

	public final static void loadSplashImage()
	{
		// The splash is decoded only once, and later calls reuse the cached image.
		if (backgroundImage == null)
		{
			loadResource("/Splash", false);

			byte[] bytes;
			backgroundImage = Image.createImage(bytes = loadBytes(uiStyleB, false), 0, bytes.length);

			finishLoad();

			// The image is rescaled to the full screen only when an offset is set. Otherwise it is
			// used at its stored size.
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

		int index = 2;

		// The logo entries come in pairs per screen size, and the entry at index + 1 is always
		// loaded as well. 128 uses 0 and 1. 240 and 352 use 4 and 5. Every other width uses 2 and
		// 3.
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
		cursorSprites[0].load(loadBytes(index++, false), 0);
		cursorSprites[0].buildImageCache(0, 0, -1, -1);

		cursorSprites[1] = new SpriteFont();
		cursorSprites[1].load(loadBytes(index, false), 0);
		cursorSprites[1].buildImageCache(0, 0, -1, -1);

		// Every loadResource call is paired with finishLoad after the last loadBytes.
		finishLoad();
	}
}
