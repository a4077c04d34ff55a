import static org.junit.Assert.*;

import org.junit.Test;

/** The "more games" pages list the JAD's URL-* links; confirming one asks the platform to open it. */
public class MoreGamesTest {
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
