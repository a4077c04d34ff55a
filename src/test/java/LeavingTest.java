import static org.junit.Assert.*;

import org.junit.Test;

/** The two ways out of the game. Each ends the MIDlet, so each runs in its own class and JVM. */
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
		MidletHarness.press(MenuScreensTest.UP);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(1); // the game loop ends, then destroyApp
		MidletHarness.waitFor("game loop ended", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("Game") && f.getMethodName().equals("run"))));
	}

	/** The "more games" pages list the JAD's URL-* links; confirming one asks the platform to open it. */
	public static class MoreGames {
		@Test
		public void linkPagesComeFromTheJadAndOpenTheChosenLink() throws Throwable {
			new MenuScreensTest().toMainMenu();
			MenuScreensTest.choose(5);
			MidletHarness.waitState(40);
			String[][] links = (String[][]) MenuScreensTest.game("linkTable");
			assertEquals("http://localhost/rf73", links[0][0]);
			MidletHarness.press(MenuScreensTest.FIRE);
			MidletHarness.waitState(41);
			MidletHarness.press(MenuScreensTest.RIGHT_SOFT);
			MidletHarness.waitState(40);
			MidletHarness.press(MenuScreensTest.FIRE);
			MidletHarness.waitState(41);
			MidletHarness.press(MenuScreensTest.FIRE);
			MidletHarness.waitFor("link opened", () -> MidletHarness.platformRequests.contains("http://localhost/rf73"));
		}
	}
}
