import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * What a career round earns when it ends, played from the career hub with the phone's keys: the
 * tournament's prize for the player's place and the next tier, a won match's prize and the next
 * golfer. The last hole's scores are set on its scorecard or leaderboard, before it is confirmed.
 */
public class CareerTest {
	@Before
	public void toMainMenu() throws Throwable {
		// JUnit runs only this class's own @Before methods, so MenuScreensTest's is called by
		// hand.
		new MenuScreensTest().toMainMenu();
	}

	/** Plays a round's first hole with these strokes, then its last (hole 18 of course 0), to the screen after it. */
	private static void firstAndLastHole(int... strokes) throws Throwable {
		RoundTest.finishHole(strokes);
		// Set one short of the last hole, index 17, so that confirming this hole's screen starts
		// the last one.
		RoundTest.setGame("holeIndex", 16);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(5);
		RoundTest.finishHole(strokes);
	}

	private static int money(Object player) throws Throwable {
		// Slot 8 of stats holds the money, the same slot the shop test reads.
		return ((int[]) MidletHarness.field(player, "stats"))[8];
	}

	/** Confirms the screen after the round's last hole and returns the money the round earned. */
	private static int confirm(Object player, int next) throws Throwable {
		int before = money(player);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(next);
		// The difference separates the round's prize from whatever the player already held.
		return money(player) - before;
	}

	/**
	 * Plays the first tier's tournament to its leaderboard after the last hole, the CPU golfer k on
	 * cpu[k] a hole and the player one under par a hole, with tier 2 locked.
	 */
	private static Object tournament(int... cpu) throws Throwable {
		Object player = MenuScreensTest.careerHub();
		MenuScreensTest.choose(2);
		MidletHarness.waitState(21);
		MenuScreensTest.choose(1);
		firstAndLastHole(4);
		int[][] costs = (int[][]) MidletHarness.get("Game", "opponentScores");
		// All 18 holes are overwritten, so the totals come from these values alone.
		for (int i = 0; i < 18; i++) {
			((int[]) MidletHarness.field(player, "holeScores"))[i] = -1;
			for (int k = 0; k < 5; k++)
				costs[k][i] = cpu[k];
		}
		java.util.Arrays.fill((int[]) MidletHarness.get("Game", "opponentLastHole"), 17);
		// True means locked, so a win must be seen clearing this.
		locks("achievements")[1] = true;
		return player;
	}

	/**
	 * Plays a career match against golfer 0 to the scorecard after its last hole, in match play (0)
	 * or stroke play (1), with golfer 1 locked.
	 */
	private static Object match(int scoringMode) throws Throwable {
		Object player = MenuScreensTest.careerHub();
		RoundTest.setGame("opponentSlot", 0);
		MenuScreensTest.choose(1);
		MidletHarness.waitState(28);
		RoundTest.setUp(3, "scoringMode", scoringMode);
		MidletHarness.press(MenuScreensTest.FIRE);
		firstAndLastHole(4, 4);
		int[] mine = (int[]) MidletHarness.field(player, "holeScores"), golfer = (int[]) MidletHarness.field(RoundTest.player(1), "holeScores");
		for (int i = 0; i < 18; i++) { // ten holes won by a stroke, eight lost by five: more holes, more strokes
			mine[i] = i < 10 ? -1 : 5;
			golfer[i] = 0;
		}
		// Locked here so that the win must be seen clearing it.
		locks("unlocked")[1] = true;
		return player;
	}

	/** The Game class as a new start of the MIDlet reads the record store. */
	private static Class<?> restarted() throws Throwable {
		Class<?> game = MidletHarness.freshLoader().loadClass("Game");
		MidletHarness.call(game, "loadSounds"); // the club tables that reading a player needs
		// Called on the fresh loader's own Game, so the values come from the record store and not
		// from the running game's statics.
		MidletHarness.call(game, "syncSave", false);
		return game;
	}

	private static boolean[] locks(String name) throws Throwable {
		return (boolean[]) MidletHarness.get("Game", name);
	}

	@Test
	public void winningTheTournamentPaysTheFirstPrizeAndOpensTheNextTierForGood() throws Throwable {
		Object player = tournament(1, 1, 1, 1, 1);
		assertEquals(250000, confirm(player, 18));
		assertFalse(locks("achievements")[1]);
		assertTrue(locks("achievements")[2]);
		Class<?> game = restarted();
		// Equal money across the two loaders shows the prize was written to the record store, not
		// only held in memory.
		assertEquals(money(player), money(MidletHarness.field(game, "player")));
		assertFalse(((boolean[]) MidletHarness.field(game, "achievements"))[1]);
		MenuScreensTest.back(6);
	}

	@Test
	public void secondPlaceInTheTournamentPaysTheSecondPrizeAndOpensNothing() throws Throwable {
		Object player = tournament(-2, 1, -1, 1, 1); // one golfer ahead, one level: the player lists first of a tie
		assertEquals(100000, confirm(player, 18));
		assertTrue(locks("achievements")[1]);
		MenuScreensTest.back(6);
	}

	@Test
	public void winningMoreHolesWinsACareerMatchInMatchPlayItPaysAndOpensTheNextGolferForGood() throws Throwable {
		Object player = match(0);
		// Ten holes won against eight lost is a match-play win, paying 50000.
		assertEquals(50000, confirm(player, 6));
		assertFalse(locks("unlocked")[1]);
		Class<?> game = restarted();
		assertEquals(money(player), money(MidletHarness.field(game, "player")));
		assertFalse(((boolean[]) MidletHarness.field(game, "unlocked"))[1]);
		assertFalse("a finished round", (Boolean) MidletHarness.field(game, "hasSavedMatch"));
	}

	@Test
	public void theSameCardLosesInStrokePlayAndEarnsNothing() throws Throwable {
		// In stroke play the card totals 10 × -1 + 8 × 5 = 30 against the golfer's 0, so it loses.
		assertEquals(0, confirm(match(1), 6));
		assertTrue(locks("unlocked")[1]);
	}
}
