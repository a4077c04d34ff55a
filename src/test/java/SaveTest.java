/*
 * Round-trips the save record through the emulator's record store. Each test starts the MIDlet
 * only so that its record store exists, then takes a fresh Game class and sets static fields.
 * syncSave(true) writes them, the fields are then overwritten, and syncSave(false) reads them
 * back. The assertions pass only if the values came from the store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The save record (syncSave) written and read back field by field, on a fresh copy of the game. */
public class SaveTest {
	@Test
	public void playerOptionsRecordsAndMoneyComeBackFromTheRecordStore() throws Throwable {
		MidletHarness.start(); // the emulator's record store manager; the running game waits at its language list
		MidletHarness.waitState(31);
		Class<?> game = MidletHarness.freshLoader().loadClass("Game");
		MidletHarness.call(game, "loadSounds"); // the club tables that reading a player needs
		Object player = MidletHarness.create(game.getClassLoader().loadClass("Unit"), true, "Bob");
		((int[]) MidletHarness.field(player, "skills"))[2] = 3;
		((int[]) MidletHarness.field(player, "stats"))[8] = 1234567;
		((int[]) MidletHarness.field(player, "bestResults"))[5] = 2;
		MidletHarness.call(player, "setSkin", 6);
		MidletHarness.set(game, "player", player);
		MidletHarness.set(game, "sfxEnabled", true);
		MidletHarness.set(game, "languageIndex", 4);
		((boolean[]) MidletHarness.field(game, "unlocked"))[3] = true;
		// True writes the record from the current static fields.
		MidletHarness.call(game, "syncSave", true);


		// Clearing or changing each field makes the assertions depend on the read, not on values
		// still in memory.
		MidletHarness.set(game, "player", null);
		MidletHarness.set(game, "sfxEnabled", false);
		MidletHarness.set(game, "languageIndex", 0);
		((boolean[]) MidletHarness.field(game, "unlocked"))[3] = false;
		// False reads the record back into the statics, including a new player object.
		MidletHarness.call(game, "syncSave", false);

		assertEquals(true, MidletHarness.field(game, "sfxEnabled"));
		assertEquals(4, MidletHarness.field(game, "languageIndex"));
		assertTrue(((boolean[]) MidletHarness.field(game, "unlocked"))[3]);
		Object back = MidletHarness.field(game, "player");
		assertEquals("Bob", MidletHarness.call(back, "getName"));
		assertEquals(3, ((int[]) MidletHarness.field(back, "skills"))[2]);
		assertEquals(1234567, ((int[]) MidletHarness.field(back, "stats"))[8]);
		assertEquals(2, ((int[]) MidletHarness.field(back, "bestResults"))[5]);
		assertEquals(6, MidletHarness.call(back, "getSkin"));
	}

	@Test
	public void aRoundOnTheSecondCourseKeepsItsHoleScores() throws Throwable {
		MidletHarness.start();
		MidletHarness.waitState(31); // the running game has looked for its record store
		Class<?> game = MidletHarness.freshLoader().loadClass("Game");
		Object[] balls = (Object[]) MidletHarness.field(game, "resumeBallPositions");
		// Both ball slots get a Point before syncSave runs with a match marked as saved.
		for (int k = 0; k < 2; k++)
			balls[k] = MidletHarness.create(game.getClassLoader().loadClass("Point"));
		int[][] scores = (int[][]) MidletHarness.field(game, "resumeHoleScores");
		MidletHarness.set(game, "hasSavedMatch", true);
		// Hole index 20 lies on the second course (18 to 35), so index 19 is a hole already played
		// in this round.
		MidletHarness.set(game, "resumeHoleIndex", 20); // the round is at hole 21
		scores[0][19] = -1;
		scores[1][19] = 2;
		MidletHarness.call(game, "syncSave", true);
		// 127 and index 0 are written only so the read must restore -1, 2 and 20.
		scores[0][19] = scores[1][19] = 127;
		MidletHarness.set(game, "resumeHoleIndex", 0);
		MidletHarness.call(game, "syncSave", false);
		assertEquals(20, MidletHarness.field(game, "resumeHoleIndex"));
		assertEquals(-1, scores[0][19]);
		assertEquals(2, scores[1][19]);
	}
}
