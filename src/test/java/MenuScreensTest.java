/*
 * Drives the running MIDlet from its main menu with key presses through MidletHarness and checks
 * each screen by reading Game's statics: the state it moved to (nextState), the list cursor
 * (menuRow), texts, the career player's fields and any game stack traces. One MIDlet serves every
 * test in the JVM, so toMainMenu runs before each test and brings it back to state 6 from wherever
 * the last test stopped. careerHub reuses a player that an earlier test created. CareerTest uses
 * choose, back and careerHub too.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

/** The menu screens as a player reaches them from the main menu with the phone's keys. */
public class MenuScreensTest {
	/**
	 * Key codes as the game's Canvas handlers get them: negative for arrows and soft keys, the
	 * character '5' for fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static int state() throws Throwable {
		return MidletHarness.intField("Game", "nextState");
	}

	static int cursor() throws Throwable {
		return MidletHarness.intField("Game", "menuRow");
	}

	static Object game(String name) throws Throwable {
		return MidletHarness.get("Game", name);
	}

	/** Boots to the main menu on the first call, then comes back to it with the back key. */
	@Before
	public void toMainMenu() throws Throwable {
		MidletHarness.start();
		// states keeps every state ever sampled, so after the first boot this passes at once; the
		// check below goes by the current state instead.
		MidletHarness.waitFor("boot", () -> MidletHarness.states.contains(31) || MidletHarness.states.contains(6));
		// On a first start, fire takes the highlighted language to the sound question (8) and the
		// left soft key answers it, which leads to the main menu.
		if (state() == 31) {
			MidletHarness.press(FIRE);
			MidletHarness.waitState(8);
			MidletHarness.press(LEFT_SOFT);
		}
		// Up to four back presses unwind the screen a previous test left; stopping at 6 keeps a
		// press off the main menu itself.
		for (int i = 0; i < 4 && state() != 6; i++)
			MidletHarness.press(RIGHT_SOFT);
		MidletHarness.waitState(6);
	}

	/** Moves the cursor of the current list to row and confirms it. */
	static void choose(int row) throws Throwable {
		// Twelve presses at most; the assertion fails if the list never reaches row, for example
		// when it is shorter.
		for (int i = 0; i < 12 && cursor() != row; i++)
			MidletHarness.press(DOWN);
		assertEquals(row, cursor());
		MidletHarness.press(FIRE);
	}

	static void back(int expected) throws Throwable {
		MidletHarness.press(RIGHT_SOFT);
		MidletHarness.waitState(expected);
	}

	@Test
	public void optionsLanguageRowReloadsTheTexts() throws Throwable {
		choose(6);
		MidletHarness.waitState(10);
		// Row 5 of the options list is the language row.
		for (int i = 0; i < 12 && cursor() != 5; i++)
			MidletHarness.press(DOWN);
		int language = MidletHarness.intField("Game", "languageIndex");
		MidletHarness.press(RIGHT);
		// Seven languages that wrap, so right from 6 goes to 0; the new header text shows the
		// texts were reloaded in that language.
		int next = (language + 1) % 7;
		assertEquals(next, MidletHarness.intField("Game", "languageIndex"));
		assertEquals("L" + next + "-9", game("headerText"));
		MidletHarness.press(LEFT);
		assertEquals(language, MidletHarness.intField("Game", "languageIndex"));
		back(6);
		assertEquals("L" + language + "-3", game("headerText"));
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}

	@Test
	public void helpAndAboutPagesReturnWhereTheyWereOpened() throws Throwable {
		choose(7);
		MidletHarness.waitState(12);
		back(6);
		choose(6);
		MidletHarness.waitState(10);
		choose(7);
		MidletHarness.waitState(13);
		MidletHarness.waitFor("about text", () -> MidletHarness.get("Game", "infoText") != null);
		assertTrue((String) game("infoText"), ((String) game("infoText")).endsWith(" 1.0.0"));
		MidletHarness.press(RIGHT);
		// Right turns the text to its second item (index 1).
		assertEquals(1, MidletHarness.intField("Game", "currentItem"));
		back(10);
		back(6);
	}

	/** Creates the career player "Aaa" through name entry unless there is one, then opens the career hub. */
	static Object careerHub() throws Throwable {
		// No player yet means name entry runs; it happens once per JVM because the player stays in
		// Game afterwards.
		if (game("player") == null) {
			choose(3);
			MidletHarness.waitState(26);
			MidletHarness.press(FIRE); // from the skin to the letters
			MidletHarness.press(RIGHT); // two more letters: "Aaa"
			MidletHarness.press(RIGHT);
			MidletHarness.press(LEFT_SOFT);
			MidletHarness.waitState(27);
			MidletHarness.press(LEFT_SOFT);
			MidletHarness.waitState(18);
			assertEquals("Aaa", MidletHarness.call(game("player"), "getName"));
			back(6);
		}
		choose(3);
		MidletHarness.waitState(18);
		return game("player");
	}

	@Test
	public void careerNameEntryCreatesThePlayerThenTheShopSpendsHisMoney() throws Throwable {
		Object player = careerHub();
		choose(3);
		MidletHarness.waitState(11);
		int[] stats = (int[]) MidletHarness.field(player, "stats");
		int money = stats[8];
		// Adds 1,000,000 to stats[8], the player's money.
		for (int key : new int[] { '*', '#', '1', '7' }) // the money key sequence of the shop
			MidletHarness.press(key);
		assertEquals(money + 1000000, stats[8]);
		int level = ((int[]) MidletHarness.field(player, "skills"))[0];
		int[] ranges = ((int[]) MidletHarness.field(player, "shotDistances")).clone(); // each club's carry
		MidletHarness.press(DOWN);
		MidletHarness.press(RIGHT); // one step of the first attribute, pending
		// The price of the next step depends on the attribute's current level, here indexed
		// straight from it.
		int cost = ((int[]) game("UPGRADE_COSTS"))[level];
		assertEquals(cost, MidletHarness.intField("Game", "pendingCost"));
		// The purchase is held as pendingCost until this key commits it and returns to the hub
		// (18).
		MidletHarness.press(RIGHT_SOFT); // buys it
		MidletHarness.waitState(18);
		assertEquals(level + 1, ((int[]) MidletHarness.field(player, "skills"))[0]);
		assertFalse("the clubs' ranges follow the attribute", java.util.Arrays.equals(ranges, (int[]) MidletHarness.field(player, "shotDistances")));
		assertEquals(money + 1000000 - cost, stats[8]);
		back(6);
	}

	@Test
	public void theShopsStatsPagePaintsItsBarThatStartsLeftOfTheScreenAndItsRightSoftKeyReturnsToTheHub() throws Throwable {
		careerHub();
		choose(3);
		MidletHarness.waitState(11);
		MidletHarness.press(LEFT); // on the title row: the stats page, whose row 3 bar starts at x -3
		MidletHarness.waitState(34);
		MidletHarness.grabFrame();
		back(18);
		assertEquals("[]", MidletHarness.gameTraces().toString());
		back(6);
	}

	@Test
	public void erasingThePlayerForgetsHimAndLocksTheTiersAgain() throws Throwable {
		careerHub();
		back(6);
		((boolean[]) game("unlocked"))[2] = false; // a tournament tier opened
		choose(6);
		MidletHarness.waitState(10);
		choose(6);
		MidletHarness.waitState(32);
		MidletHarness.press(FIRE);
		MidletHarness.waitFor("the player erased", () -> MidletHarness.get("Game", "player") == null);
		assertTrue(((boolean[]) game("unlocked"))[2]);
		assertFalse(((boolean[]) game("unlocked"))[0]);
		assertEquals(5, MidletHarness.intField("Game", "golferSlot"));
	}

	@Test
	public void setUpScreensOpenMoveAndLeaveToTheirCaller() throws Throwable {
		choose(2);
		MidletHarness.waitState(29);
		int row = cursor();
		MidletHarness.press(DOWN);
		assertNotEquals(row, cursor());
		back(6);
		careerHub();
		// Each pair is a hub row and the state it opens; back must return to 18 with the cursor on
		// that row.
		for (int[] screen : new int[][] { { 1, 28 }, { 2, 21 }, { 0, 16 } }) {
			choose(screen[0]);
			MidletHarness.waitState(screen[1]);
			back(18);
			assertEquals(screen[0], cursor()); // the hub reopens on the row that led away
		}
		back(6);
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}

	@Test
	public void hiddenLevelListAndTextViewerOpenWithTheirKeySequences() throws Throwable {
		for (int key : new int[] { '*', '#', '9', '9' })
			MidletHarness.press(key);
		MidletHarness.waitState(42);
		back(6);
		for (int key : new int[] { '*', '#', '*', '#' })
			MidletHarness.press(key);
		// This sequence adds a tenth row to the main menu, and row 9 opens the level list (37).
		MidletHarness.waitFor("level list row", () -> MidletHarness.intField("Game", "menuCount") == 10);
		choose(9);
		MidletHarness.waitState(37);
		back(6);
		for (int key : new int[] { '*', '#', '7', '9' }) // opens every tournament tier
			MidletHarness.press(key);
		// All false means every tier is open.
		assertEquals("[false, false, false, false, false]", java.util.Arrays.toString((boolean[]) game("unlocked")));
	}
}
