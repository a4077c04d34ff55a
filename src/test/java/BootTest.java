import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The MIDlet as MicroEmulator runs it, from a first start (empty memory RMS) to the main menu. */
public class BootTest {
	@Test
	public void firstStartLoadsThenShowsLanguageList() throws Exception {
		MidletHarness.start();
		// The sampled history is checked rather than nextState, because by the time this runs the
		// game may already have moved past 31.
		MidletHarness.waitFor("state 31 reached", () -> MidletHarness.states.contains(31));
		List<Integer> seen = new ArrayList<Integer>(MidletHarness.states);
		// Only the states up to the first 31 are compared; whatever follows it is not part of this
		// check.
		assertEquals("[0, 2, 31]", seen.subList(0, seen.indexOf(31) + 1).toString());
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}

	@Test
	public void languageThenSoundNoReachesDrawnMainMenu() throws Exception {
		MidletHarness.start();
		MidletHarness.waitState(31);
		MidletHarness.press(-2); // down twice: language 2
		MidletHarness.press(-2);
		MidletHarness.press('5');
		MidletHarness.waitState(8);
		MidletHarness.press(-6); // the cursor starts on "no"
		MidletHarness.waitState(6);
		assertEquals(false, MidletHarness.get("Game", "sfxEnabled"));
		MidletHarness.waitFor("menu set up", () -> MidletHarness.intField("Game", "phase") > 1);
		assertEquals("L2-3", MidletHarness.get("Game", "headerText")); // main menu title, language 2
		Map<Integer, Integer> colours = new HashMap<Integer, Integer>();
		int[] frame = MidletHarness.grabFrame();
		for (int p : frame)
			colours.merge(p | 0xFF000000, 1, Integer::sum);
		// The count of the most common colour, taken as the background.
		int background = Collections.max(colours.values());
		assertTrue("background covers most of the screen: " + colours, background > frame.length / 2);
		// the rows of the menu (bars and labels, about 14% of the screen) more than the footer alone
		assertTrue("menu drawn over it: " + colours, frame.length - background > frame.length / 20);
		assertEquals("[]", MidletHarness.gameTraces().toString());
	}
}
