import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the pause menu saves the round in progress; it ends the MIDlet, so it runs in a JVM of its own. */
public class ExitSaveTest {
	@Test
	public void exitDuringARoundWritesItForContinue() throws Throwable {
		new MenuScreensTest().toMainMenu();
		MenuScreensTest.choose(1);
		RoundTest.finishHole(4, 6);
		MidletHarness.press(MenuScreensTest.FIRE);
		RoundTest.startHole(); // the second hole
		int hole = MidletHarness.intField("Game", "holeIndex");
		MidletHarness.press(MenuScreensTest.RIGHT_SOFT);
		MidletHarness.waitState(14);
		MenuScreensTest.choose(5); // exit
		MidletHarness.waitState(36);
		MidletHarness.press(MenuScreensTest.UP);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(1);
		// Gives the save made on exit time to reach the memory record store before it is read
		// back.
		Thread.sleep(500);
		// Cleared first, so the asserts below can only pass if syncSave loads these from the
		// record.
		RoundTest.setGame("hasSavedMatch", false);
		RoundTest.setGame("resumeHoleIndex", -1);
		// start() returns the loader already running, since the MIDlet boots once per JVM.
		MidletHarness.call(MidletHarness.start().loadClass("Game"), "syncSave", false); // the record as the next start reads it
		assertTrue((Boolean) MidletHarness.get("Game", "hasSavedMatch"));
		assertEquals(0, MidletHarness.intField("Game", "resumeMode")); // continue reloads this hole (state 33)
		assertEquals(hole, MidletHarness.intField("Game", "resumeHoleIndex"));
	}
}
