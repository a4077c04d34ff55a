/*
 * Checks rules the screens rely on by calling the game's static methods through reflection, on a
 * Game class from a new loader set up before each test. A pack must be opened with loadResource
 * before readEntry or the font helpers can read its entries. SpriteFont.charIndex must be set from
 * the pack before a font is loaded or measured. The key test alone uses the started MIDlet,
 * because keyToMask is called on the running game object.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Rules the screens rest on, run on an unstarted copy of the game classes (see MidletHarness.freshLoader). */
public class RulesTest {
	private ClassLoader loader;
	private Class<?> game;

	@Before
	public void freshGame() throws Throwable {
		// A new loader for each test keeps static state, such as languageIndex or the open pack,
		// from leaking between tests.
		loader = MidletHarness.freshLoader();
		game = loader.loadClass("Game");
	}

	private Object call(Object target, String method, Object... args) throws Throwable {
		return MidletHarness.call(target, method, args);
	}

	private Object get(Class<?> c, String name) throws Throwable {
		return MidletHarness.field(c, name);
	}

	/**
	 * Returns the bytes of one entry of the pack last opened by loadResource; the tests below show
	 * null for indexes out of range.
	 */
	private byte[] entry(int index) throws Throwable {
		return (byte[]) call(game, "readEntry", index, false);
	}

	@Test
	public void configGivesTwoStringsThenTenIntegers() throws Throwable {
		call(game, "loadConfig");
		// "#" is kept as text: detectPlatform reads it as "no model".
		assertArrayEquals(new String[] { "Gen", "#" }, (String[]) get(game, "configStrings"));
		assertArrayEquals(new int[10], (int[]) get(game, "configValues"));
	}

	@Test
	public void packEntriesReadFromCacheOrStreamAndOutOfRangeIsNull() throws Throwable {
		assertEquals(true, call(game, "loadResource", "/Splash", true));
		int count = (Integer) get(game, "entryCount");
		// The count includes the end offset, so the last readable entry is count - 2, and both
		// count - 1 and -1 give null.
		assertEquals(11, count); // ten images and the end offset
		byte[] cached = entry(4);
		assertNotNull(entry(count - 2));
		assertNull(entry(count - 1));
		assertNull(entry(-1));
		assertEquals(true, call(game, "loadResource", "/Splash", false));
		byte[] streamed = entry(4);
		// Cached and streamed reads of the same entry must give identical bytes.
		assertArrayEquals(cached, streamed);
		assertEquals("\u0089PNG", new String(streamed, 0, 4, "ISO-8859-1"));
		// A failed open returns false and leaves no readable entry, not even entry 0 of the
		// previous pack.
		assertEquals(false, call(game, "loadResource", "/no-such-pack", true));
		assertNull(entry(0));
	}

	@Test
	public void stringTableIsReloadedForTheChosenLanguage() throws Throwable {
		call(game, "loadLevelData"); // language 0 (languageIndex) as on a first start
		assertEquals("L0-0", call(game, "getText", 0));
		assertEquals("L0-412", call(game, "getText", 412));
		MidletHarness.set(game, "languageIndex", 6);
		call(game, "loadLevelData");
		assertEquals("L6-85", call(game, "getText", 85));
		// 413 strings means valid text ids run from 0 to 412, as the first language's checks use.
		assertEquals(413, ((String[]) get(game, "textStrings")).length);
	}

	@Test
	public void keysMapToConfirmBackAndDirections() throws Throwable {
		MidletHarness.start();
		// keyToMask is an instance method, so it runs on the live game object rather than the
		// fresh copy.
		Object live = MidletHarness.get("GloftPG073D", "ms_game");
		int confirm = 0x202000, back = 0x1400000;
		for (int key : new int[] { '5', -5, -6 })
			assertNotEquals("key " + key, 0, (Integer) call(live, "keyToMask", key) & confirm);
		int rightSoft = (Integer) call(live, "keyToMask", -7);
		assertNotEquals(0, rightSoft & back);
		assertEquals(0, rightSoft & confirm);
		// up, down, left, right give the masks of keypad 2, 8, 4, 6; menus move on 1024 and 0x10000
		int[][] pairs = { { -1, '2', 1024 }, { -2, '8', 0x10000 }, { -3, '4', 0x1000 }, { -4, '6', 0x4000 } };
		for (int[] p : pairs) {
			assertEquals(p[2], call(live, "keyToMask", p[0]));
			assertEquals(p[2], call(live, "keyToMask", p[1]));
		}
	}

	/**
	 * Builds a font from an entry of the open pack; charIndex must already be set on SpriteFont.
	 */
	private Object font(int index) throws Throwable {
		Object font = MidletHarness.create(loader.loadClass("SpriteFont"));
		call(font, "load", entry(index), 0);
		return font;
	}

	/**
	 * measureText leaves its result in the static textWidth, which is read back here.
	 */
	private int width(Object font, String text) throws Throwable {
		call(font, "measureText", text);
		return (Integer) get(font.getClass(), "textWidth");
	}

	@Test
	public void everyShippedFontMeasuresLongerTextWider() throws Throwable {
		call(game, "loadResource", "/font", true);
		// Each group of four entries holds three fonts at base to base + 2 and their character
		// table at base + 3.
		for (int base = 0; base <= 8; base += 4) { // 128, 176/208 and 240/352 wide screens
			MidletHarness.set(loader.loadClass("SpriteFont"), "charIndex", entry(base + 3));
			for (int i = 0; i < 3; i++) {
				Object font = font(base + i);
				int one = width(font, "A");
				assertTrue("font " + (base + i), one > 0);
				assertTrue("font " + (base + i), width(font, "AB") > one);
				assertTrue("font " + (base + i), width(font, "A B") > width(font, "AB"));
			}
		}
	}

	@Test
	public void layoutBreaksBetweenWordsWithinTheWidth() throws Throwable {
		call(game, "loadResource", "/font", true);
		MidletHarness.set(loader.loadClass("SpriteFont"), "charIndex", entry(7));
		Object font = font(5); // Game.font on a 176 wide screen
		String text = "the quick brown fox jumps over the lazy dog and back again";
		int max = 60;
		short[] layout = (short[]) call(font, "layoutText", text, max);
		assertTrue(layout[0] > 2);
		List<String> lines = new ArrayList<String>();
		for (int k = 0, start = 0; k < layout[0]; k++) {
			// layout[0] is the line count; each line's end offset is in the low 12 bits of
			// layout[1 + 2k], so lines are cut at offsets below 4096.
			int end = layout[1 + 2 * k] & 0xfff;
			String line = text.substring(start, end).trim();
			assertTrue(line, width(font, line) <= max);
			lines.add(line);
			start = end;
		}
		// Joining the trimmed lines with single spaces gives back the text, so breaks fall only at
		// spaces and no word is lost.
		assertEquals(text, String.join(" ", lines));
	}
}
