import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial offered before the first round (35): played, then the chosen round resumes. Its own JVM: the offer shows once. */
public class TutorialTest {
	@Test
	public void leavingTheTutorialStartsTheTournamentOnTheChosenCourse() throws Throwable {
		new MenuScreensTest().toMainMenu();
		MenuScreensTest.careerHub();
		MenuScreensTest.choose(2);
		MidletHarness.waitState(21);
		MidletHarness.press(MenuScreensTest.LEFT); // course 1, holes 19-36
		MenuScreensTest.choose(1);
		MidletHarness.waitState(35);
		MidletHarness.press(MenuScreensTest.LEFT_SOFT); // yes, the tutorial
		MidletHarness.waitState(3);
		assertEquals(5, MidletHarness.intField("Game", "gameMode"));
		assertEquals(0, MidletHarness.intField("Game", "holeIndex"));
		// Three strokes finish the tutorial's hole. Hole index 18 below is the first hole of
		// course 1.
		RoundTest.finishHole(3);
		RoundTest.finishHole(4); // the tournament's first hole
		assertEquals(15, RoundTest.state());
		assertEquals(4, MidletHarness.intField("Game", "gameMode"));
		assertEquals(1, MidletHarness.intField("Game", "courseChoice"));
		assertEquals(18, MidletHarness.intField("Game", "holeIndex"));
		assertEquals(4 - RoundTest.par(18), ((int[]) MidletHarness.field(RoundTest.player(0), "holeScores"))[18]);
		// The round must leave no trace from the game.
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}
}
