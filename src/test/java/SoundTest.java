import static org.junit.Assert.*;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import org.junit.Assume;
import org.junit.Test;

/**
 * Sound through MMAPI players, with sound chosen on at the first start. Needs an audio device; CI
 * gives it a PulseAudio null sink.
 */
public class SoundTest {
	static final int STARTED = 400; // javax.microedition.media.Player.STARTED

	static int playerState() throws Throwable {
		Object player = MidletHarness.get("Game", "currentPlayer");
		return player == null ? -1 : (Integer) MidletHarness.call(player, "getState");
	}

	@Test
	public void menuThemePlaysWithSoundOnAndStopsWhenTheGameLeavesTheForeground() throws Throwable {
		try (Sequencer sequencer = MidiSystem.getSequencer()) {
			sequencer.open();
		} catch (Exception noAudioDevice) {
			Assume.assumeNoException(noAudioDevice);
		}
		MidletHarness.start();
		MidletHarness.waitState(31);
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(8);
		MidletHarness.press(MenuScreensTest.UP); // "yes"
		MidletHarness.press(MenuScreensTest.FIRE);
		MidletHarness.waitState(6);
		assertEquals(2, MidletHarness.intField("Game", "currentTrack")); // the menu theme, /musics 2
		assertEquals(STARTED, playerState());
		Object canvas = MidletHarness.get("Game", "canvas");
		MidletHarness.call(canvas, "hideNotify");
		assertEquals(true, MidletHarness.get("Game", "paused"));
		assertNotEquals(STARTED, playerState());
		MidletHarness.call(canvas, "showNotify");
		assertEquals(false, MidletHarness.get("Game", "paused"));
		// sound off in the options stops what plays, and then nothing starts
		MenuScreensTest.choose(6);
		MidletHarness.waitState(10);
		MenuScreensTest.choose(3);
		assertEquals(false, MidletHarness.get("Game", "musicEnabled"));
		MenuScreensTest.choose(1);
		assertEquals(false, MidletHarness.get("Game", "sfxEnabled"));
		MenuScreensTest.back(6);
		MenuScreensTest.choose(7);
		MidletHarness.waitState(12);
		assertNotEquals(STARTED, playerState());
	}
}
