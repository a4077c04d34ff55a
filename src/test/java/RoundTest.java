import static org.junit.Assert.*;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

/**
 * Rounds as the MIDlet plays them from the phone's keys: the scorecard or leaderboard after each
 * hole, the next hole, the end of the round, and leaving a round and continuing it. A hole is
 * finished as the pause menu's score entry does it: the strokes set in Terrain.player1Score/player2Score.
 */
public class RoundTest {
	static final int FIRE = MenuScreensTest.FIRE, RIGHT_SOFT = MenuScreensTest.RIGHT_SOFT;

	@Before
	public void toMainMenu() throws Throwable {
		new MenuScreensTest().toMainMenu();
	}

	static int state() {
		return MidletHarness.intField("Game", "nextState");
	}

	static Object player(int i) throws Throwable {
		return ((Object[]) MidletHarness.get("Game", "golfers"))[i];
	}

	/** The hole's phase: 0 until the loading screen has placed the balls (state 3 is set just before), 1 its fly-in, 2 on in play. */
	static int phase() throws Exception {
		return (Integer) MidletHarness.field(MidletHarness.get("Game", "world"), "phase");
	}

	/** Declines the tutorial offer (35) and waits for the hole to be played (3) after its fly-in. */
	static Object startHole() throws Throwable {
		MidletHarness.waitFor("the tutorial offer or the hole", () -> state() == 35 || state() == 3);
		if (state() == 35)
			MidletHarness.press(RIGHT_SOFT);
		MidletHarness.waitFor("the hole's fly-in", () -> state() == 3 && phase() >= 2);
		return MidletHarness.get("Game", "world");
	}

	/** Pause, then the pause menu's "main menu" row, confirmed. */
	static void leaveHole() throws Throwable {
		MidletHarness.press(RIGHT_SOFT);
		MidletHarness.waitState(14);
		MenuScreensTest.choose(1);
		MidletHarness.waitState(38);
		MenuScreensTest.choose(0);
		MidletHarness.waitState(6);
	}

	/** Holes out the players with these strokes and waits for the screen after the hole. */
	static void finishHole(int... strokes) throws Throwable {
		Object world = startHole();
		MidletHarness.set(world, "player1Score", strokes[0]);
		if (strokes.length > 1)
			MidletHarness.set(world, "player2Score", strokes[1]);
		MidletHarness.waitFor("the end of the hole", () -> state() != 3 && state() != 4);
	}

	static void setGame(String name, Object value) throws Throwable {
		MidletHarness.set(MidletHarness.start().loadClass("Game"), name, value);
	}

	static int par(int hole) throws Throwable {
		return ((int[]) MidletHarness.get("Game", "holePars"))[hole];
	}

	@Test
	public void twoHolesAreScoredOnTheScorecardAndTheLastHoleEndsTheRound() throws Throwable {
		MenuScreensTest.choose(1); // quick match against a CPU golfer, course 0 (holes 0-17) or 1 (18-35)
		int first = MidletHarness.intField("Game", "courseChoice") * 18;
		finishHole(4, 6);
		assertEquals(15, state());
		int[] moves = (int[]) MidletHarness.field(player(0), "holeScores");
		assertEquals(4 - par(first), moves[first]);
		assertEquals(6 - par(first), ((int[]) MidletHarness.field(player(1), "holeScores"))[first]);
		setGame("holeIndex", first + 16); // on to the course's last hole
		MidletHarness.press(FIRE);
		MidletHarness.waitState(5);
		finishHole(3, 5);
		assertEquals(15, state());
		assertEquals(first + 17, MidletHarness.intField("Game", "holeIndex"));
		assertEquals(3 - par(first + 17), moves[first + 17]);
		assertEquals(4 - par(first), moves[first]);
		MidletHarness.press(FIRE);
		MidletHarness.waitState(6); // the round is over: the main menu, with nothing to continue
		assertFalse((Boolean) MidletHarness.get("Game", "hasSavedMatch"));
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}

	@Test
	public void aSingleHoleMatchEndsInTheMainMenuAfterItsHole() throws Throwable {
		MenuScreensTest.choose(2);
		MidletHarness.waitState(29);
		setUp(1, "courseChoice", 2); // the course row's third choice: one hole, picked on the next screen
		MidletHarness.press(FIRE);
		MidletHarness.waitState(16);
		MidletHarness.press(FIRE);
		int hole = MidletHarness.intField("Game", "holeIndex");
		finishHole(4, 5);
		assertEquals(15, state());
		MidletHarness.press(FIRE);
		MidletHarness.waitState(6);
		assertEquals(hole, MidletHarness.intField("Game", "holeIndex"));
		assertFalse((Boolean) MidletHarness.get("Game", "hasSavedMatch"));
	}

	@Test
	public void tournamentLeaderboardMovesTheCpuRowsOnEachHoleAndEndsInTheCareerHub() throws Throwable {
		MenuScreensTest.careerHub();
		MenuScreensTest.choose(2);
		MidletHarness.waitState(21);
		MenuScreensTest.choose(1); // the first tier, course 0
		finishHole(4);
		assertEquals(15, state());
		assertEquals(4, MidletHarness.intField("Game", "gameMode")); // the leaderboard
		int[] rows = (int[]) MidletHarness.get("Game", "opponentLastHole");
		setGame("holeIndex", 16);
		MidletHarness.press(FIRE);
		MidletHarness.waitState(5);
		finishHole(5);
		assertEquals(15, state());
		assertArrayEquals("every CPU golfer has finished the course", new int[] { 17, 17, 17, 17, 17 }, rows);
		assertEquals(5 - par(17), ((int[]) MidletHarness.field(player(0), "holeScores"))[17]);
		MidletHarness.press(FIRE);
		MidletHarness.waitState(18);
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}

	/** Moves the set-up screen's cursor to row and presses right until the setting has the value. */
	static void setUp(int row, String setting, int value) throws Throwable {
		for (int i = 0; i < 12 && MenuScreensTest.cursor() != row; i++)
			MidletHarness.press(MenuScreensTest.DOWN);
		for (int i = 0; i < 3 && MidletHarness.intField("Game", setting) != value; i++)
			MidletHarness.press(MenuScreensTest.RIGHT);
		assertEquals(value, MidletHarness.intField("Game", setting));
	}

	@Test
	public void matchPlayGivesEachHoleToTheFewerStrokesAndCountsTheHolesWon() throws Throwable {
		MenuScreensTest.choose(2);
		MidletHarness.waitState(29);
		setUp(3, "scoringMode", 0); // match play
		setUp(8, "menuFocus", 0); // two players
		MidletHarness.press(FIRE);
		finishHole(4, 5); // hole 1 to player 1
		assertEquals(15, state());
		int[] a = (int[]) MidletHarness.field(player(0), "holeScores"), b = (int[]) MidletHarness.field(player(1), "holeScores");
		a[1] = 1; // hole 2 to player 2
		b[1] = 0;
		a[2] = b[2] = 0; // hole 3 halved
		List<int[]> ones = MidletHarness.glyphs("infoFont", '1'); // last on the card: hole 1's number, the holes won, the totals
		int n = ones.size(), row = MidletHarness.intField("Game", "rowSize") + 2;
		int[] hole1 = ones.get(n - 5), wonA = ones.get(n - 4), wonB = ones.get(n - 3), totalA = ones.get(n - 2), totalB = ones.get(n - 1);
		assertArrayEquals("player 1 won hole 1", new int[] { hole1[0], hole1[1] + row }, wonA);
		assertEquals("player 2 won hole 2", hole1[1] + 2 * row, wonB[1]);
		assertTrue(wonB[0] > wonA[0]);
		assertArrayEquals("one hole won each, the halved hole none", new int[] { totalA[0], totalA[1] + row }, totalB);
		MidletHarness.press(FIRE);
		startHole();
		leaveHole();
	}

	@Test
	public void theLeaderboardListsTheFewestStrokesFirstAndThePlayerAheadOfTheGolfersHeTies() throws Throwable {
		MenuScreensTest.careerHub(); // the player "Aaa": the only capital A on the leaderboard
		MenuScreensTest.choose(2);
		MidletHarness.waitState(21);
		MenuScreensTest.choose(1);
		finishHole(4);
		int[][] cpu = (int[][]) MidletHarness.get("Game", "opponentScores");
		int[] holes = (int[]) MidletHarness.get("Game", "opponentLastHole");
		((int[]) MidletHarness.field(player(0), "holeScores"))[0] = 0;
		for (int k = 0; k < 5; k++) {
			holes[k] = 0; // every CPU golfer has played hole 1, one over par
			cpu[k][0] = 1;
		}
		List<int[]> first = MidletHarness.glyphs("infoFont", 'A');
		cpu[0][0] = cpu[1][0] = -1; // two under par
		cpu[2][0] = 0; // level with the player
		List<int[]> third = MidletHarness.glyphs("infoFont", 'A');
		int row = MidletHarness.intField("Game", "rowSize") + 2;
		assertEquals("two rows lower", first.get(first.size() - 1)[1] + 2 * row, third.get(third.size() - 1)[1]);
		MidletHarness.press(FIRE);
		startHole();
		leaveHole();
	}

	@Test
	public void thePauseMenuKeySequenceEntersTheHoleScore() throws Throwable {
		MenuScreensTest.choose(1);
		int first = MidletHarness.intField("Game", "courseChoice") * 18;
		Object world = startHole();
		MidletHarness.press(RIGHT_SOFT);
		MidletHarness.waitState(14);
		for (int key : new int[] { '*', '#', '1', '3' })
			MidletHarness.press(key);
		assertEquals(true, MidletHarness.field(world, "cheatEnabled"));
		MidletHarness.press('4');
		assertEquals(4, MidletHarness.field(world, "player1Score"));
		MidletHarness.set(world, "player2Score", 5); // the CPU golfer's, which the sequence does not enter
		MenuScreensTest.choose(0); // resume
		MidletHarness.waitFor("the end of the hole", () -> state() == 15);
		assertEquals(4 - par(first), ((int[]) MidletHarness.field(player(0), "holeScores"))[first]);
		MidletHarness.press(FIRE);
		startHole();
		leaveHole();
	}

	/** Waits for the player at the keys to aim (the hole's phase 2). */
	static Object playersTurn(Object world) throws Throwable {
		MidletHarness.waitFor("the player's turn", () -> phase() == 2 && (Boolean) MidletHarness.field(MidletHarness.field(world, "player"), "manual"));
		Thread.sleep(1000); // the panels slide in
		return MidletHarness.field(world, "player");
	}

	@Test
	public void thePlayersTurnShowsThePowerInTheBottomPanelAndTheNameInsideTheScreen() throws Throwable {
		MenuScreensTest.choose(1);
		Object world = startHole();
		MidletHarness.call(player(0), "setName", "Q"); // the only Q on the screen
		MidletHarness.call(player(1), "setName", "Q");
		playersTurn(world);
		int width = MidletHarness.intField("Game", "screenWidth"), height = MidletHarness.intField("Game", "screenHeight");
		List<int[]> percent = MidletHarness.glyphs("font", '%'), name = MidletHarness.glyphs("font", 'Q');
		assertEquals(1, percent.size());
		assertTrue("in the bottom panel", percent.get(0)[1] > height - MidletHarness.intField("TimingBar", "panelHeight"));
		assertEquals(1, name.size());
		assertTrue("on the right", name.get(0)[0] > width / 2);
		leaveHole();
	}

	@Test
	public void eachStrokeInTheTutorialMovesOnToTheNextTipUpToTheLast() throws Throwable {
		setGame("tutorialTip", 7); // a tip from an earlier tutorial
		MenuScreensTest.choose(4);
		Object world = startHole();
		assertEquals(0, MidletHarness.intField("Game", "tutorialTip"));
		for (int tip : new int[] { 1, 24 }) {
			Object golfer = playersTurn(world);
			int hits = (Integer) MidletHarness.field(golfer, "hits");
			for (int i = 0; i < 3; i++, Thread.sleep(600))
				MidletHarness.press(FIRE);
			MidletHarness.waitFor("the stroke", () -> (Integer) MidletHarness.field(golfer, "hits") > hits);
			assertEquals(tip, MidletHarness.intField("Game", "tutorialTip"));
			setGame("tutorialTip", 24); // the last tip, text 316
		}
		leaveHole();
	}

	@Test
	public void turningThePhoneSidewaysPausesTheHoleUntilItIsTurnedBack() throws Throwable {
		MenuScreensTest.choose(1);
		startHole();
		Object canvas = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		int width = MidletHarness.intField("Game", "screenWidth"), height = MidletHarness.intField("Game", "screenHeight");
		MidletHarness.call(canvas, "sizeChanged", 320, 240);
		assertEquals(14, state());
		assertEquals(true, MidletHarness.get("Game", "fullscreenMode"));
		MidletHarness.call(canvas, "sizeChanged", width, height);
		assertEquals(false, MidletHarness.get("Game", "fullscreenMode"));
		assertEquals(width, MidletHarness.intField("Game", "screenWidth"));
		MenuScreensTest.choose(0);
		MidletHarness.waitState(3);
		leaveHole();
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}

	@Test
	public void pauseToMainMenuSavesTheRoundAndContinueResumesItsHoleStrokesAndBall() throws Throwable {
		MenuScreensTest.choose(1);
		finishHole(4, 6);
		MidletHarness.press(FIRE);
		Object world = startHole(); // the second hole
		int hole = MidletHarness.intField("Game", "holeIndex");
		Object ball = ((Object[]) MidletHarness.get("Terrain", "balls"))[0];
		int x = (Integer) MidletHarness.field(MidletHarness.call(ball, "getPosition"), "x") + 3000;
		int y = (Integer) MidletHarness.field(MidletHarness.call(ball, "getPosition"), "y") + 2000;
		MidletHarness.call(ball, "reset", x, y, MidletHarness.call(world, "heightAt", x, y)); // two strokes played
		MidletHarness.call(player(0), "setHits", 2);
		leaveHole();
		assertTrue((Boolean) MidletHarness.get("Game", "hasSavedMatch"));
		MenuScreensTest.choose(0); // continue
		MidletHarness.waitFor("the resumed hole", () -> state() == 3 && phase() > 0);
		assertTrue(MidletHarness.states.contains(33));
		assertEquals(hole, MidletHarness.intField("Game", "holeIndex"));
		assertEquals(2, MidletHarness.call(player(0), "getHits"));
		assertEquals(4 - par(hole - 1), ((int[]) MidletHarness.field(player(0), "holeScores"))[hole - 1]);
		Object at = MidletHarness.call(((Object[]) MidletHarness.get("Terrain", "balls"))[0], "getPosition");
		assertEquals(x, MidletHarness.field(at, "x"));
		assertEquals(y, MidletHarness.field(at, "y"));
		startHole();
		leaveHole();
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}
}
