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
		new MenuScreensTest().toMainMenu();
	}

	/** Plays the first tier's tournament to its leaderboard after the last hole, the CPU golfer k on cpu[k] a hole and the player one under par a hole. */
	private static Object tournament(int... cpu) throws Throwable {
		Object player = MenuScreensTest.careerHub();
		MenuScreensTest.choose(2);
		MidletHarness.waitState(21);
		MenuScreensTest.choose(1);
		RoundTest.finishHole(4);
		RoundTest.setGame("frameTick2", 16);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(5);
		RoundTest.finishHole(4);
		int[][] costs = (int[][]) MidletHarness.get("Game", "costTable");
		for (int i = 0; i < 18; i++) {
			((int[]) MidletHarness.field(player, "moveCounts"))[i] = -1;
			for (int k = 0; k < 5; k++)
				costs[k][i] = cpu[k];
		}
		java.util.Arrays.fill((int[]) MidletHarness.get("Game", "gridRow"), 17);
		return player;
	}

	/** Plays a career match against golfer 0 to the scorecard after its last hole, in match play (0) or stroke play (1). */
	private static Object[] match(int subMode) throws Throwable {
		Object player = MenuScreensTest.careerHub();
		RoundTest.setGame("activeSlot", 0);
		MenuScreensTest.choose(1);
		MidletHarness.waitState(28);
		RoundTest.setUp(3, "subMode", subMode);
		MidletHarness.press(MenuScreensTest.FIRE);
		RoundTest.finishHole(4, 4);
		RoundTest.setGame("frameTick2", 16);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(5);
		RoundTest.finishHole(4, 4);
		int[] mine = (int[]) MidletHarness.field(player, "moveCounts"), golfer = (int[]) MidletHarness.field(RoundTest.player(1), "moveCounts");
		for (int i = 0; i < 18; i++) { // ten holes won by a stroke, eight lost by five: more holes, more strokes
			mine[i] = i < 10 ? -1 : 5;
			golfer[i] = 0;
		}
		return new Object[] { player, MidletHarness.field(player, "weights") };
	}

	/** The Game class as a new start of the MIDlet reads the record store. */
	private static Class<?> restarted() throws Throwable {
		Class<?> game = MidletHarness.freshLoader().loadClass("Game");
		MidletHarness.call(game, "loadSounds"); // the club tables that reading a player needs
		MidletHarness.call(game, "syncSave", false);
		return game;
	}

	private static boolean[] locks(String name) throws Throwable {
		return (boolean[]) MidletHarness.get("Game", name);
	}

	@Test
	public void winningTheTournamentPaysTheFirstPrizeAndOpensTheNextTierForGood() throws Throwable {
		Object player = tournament(1, 1, 1, 1, 1);
		int money = ((int[]) MidletHarness.field(player, "weights"))[8];
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(18);
		assertEquals(money + 250000, ((int[]) MidletHarness.field(player, "weights"))[8]);
		assertFalse(locks("achievements")[1]);
		assertTrue(locks("achievements")[2]);
		Class<?> game = restarted();
		assertEquals(money + 250000, ((int[]) MidletHarness.field(MidletHarness.field(game, "player"), "weights"))[8]);
		assertFalse(((boolean[]) MidletHarness.field(game, "achievements"))[1]);
		MenuScreensTest.back(6);
	}

	@Test
	public void secondPlaceInTheTournamentPaysTheSecondPrizeAndOpensNothing() throws Throwable {
		Object player = tournament(-2, 1, -1, 1, 1); // one golfer ahead, one level: the player lists first of a tie
		locks("achievements")[1] = true;
		int money = ((int[]) MidletHarness.field(player, "weights"))[8];
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(18);
		assertEquals(money + 100000, ((int[]) MidletHarness.field(player, "weights"))[8]);
		assertTrue(locks("achievements")[1]);
		MenuScreensTest.back(6);
	}

	@Test
	public void winningMoreHolesWinsACareerMatchInMatchPlayItPaysAndOpensTheNextGolferForGood() throws Throwable {
		Object[] round = match(0);
		locks("unlocked")[1] = true;
		int money = ((int[]) round[1])[8];
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(6);
		assertEquals(money + 50000, ((int[]) round[1])[8]);
		assertFalse(locks("unlocked")[1]);
		Class<?> game = restarted();
		assertEquals(money + 50000, ((int[]) MidletHarness.field(MidletHarness.field(game, "player"), "weights"))[8]);
		assertFalse(((boolean[]) MidletHarness.field(game, "unlocked"))[1]);
		assertFalse("a finished round", (Boolean) MidletHarness.field(game, "dirty"));
	}

	@Test
	public void theSameCardLosesInStrokePlayAndEarnsNothing() throws Throwable {
		Object[] round = match(1);
		locks("unlocked")[1] = true;
		int money = ((int[]) round[1])[8];
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(6);
		assertEquals(money, ((int[]) round[1])[8]);
		assertTrue(locks("unlocked")[1]);
	}
}
