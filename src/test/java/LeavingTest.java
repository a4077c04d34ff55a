import static org.junit.Assert.*;

import org.junit.Test;

/** Leaving the game from the exit confirmation; it ends the MIDlet, so it runs in a JVM of its own. */
public class LeavingTest {
	@Test
	public void exitConfirmNoReturnsThenYesEndsTheGame() throws Throwable {
		new MenuScreensTest().toMainMenu();
		MenuScreensTest.choose(8);
		MidletHarness.waitState(36);
		assertEquals(1, MenuScreensTest.cursor()); // "no" first
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(6);
		MenuScreensTest.choose(8);
		MidletHarness.waitState(36);
		// From "no" on row 1, UP moves to "yes" on row 0.
		MidletHarness.press(MenuScreensTest.UP);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(1); // the game loop ends, then destroyApp
		// No thread still inside Game.run shows that the loop returned, not only that state 1 was
		// set.
		MidletHarness.waitFor("game loop ended", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("Game") && f.getMethodName().equals("run"))));
	}
}
