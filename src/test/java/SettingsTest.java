import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The settings and the sound. */
public class SettingsTest {
	@Before
	public void mainMenu() {
		Phone.toMainMenu();
	}

	/** Job 7: hard mode, sound and language are kept in the record store across starts. */
	@Test
	public void settingsAreKeptAcrossStarts() {
		// The starting values are kept, so the second toggle can be checked against them.
		boolean easy = GMIDlet.hasFlag(8), silent = GMIDlet.hasFlag(1);
		toggleHardModeAndSound();
		assertEquals(!easy, GMIDlet.hasFlag(8));
		assertEquals(!silent, GMIDlet.hasFlag(1));

		// A restart reads the settings back from the record store.
		Phone.restart();
		assertEquals(!easy, GMIDlet.hasFlag(8));
		assertEquals(!silent, GMIDlet.hasFlag(1));
		assertEquals(0, MainCanvas.curLang);
		assertEquals(Phone.canvas.gameScreen, Phone.canvas.currentScreen);

		// Toggling again leaves the store as it was found for later tests.
		toggleHardModeAndSound();
		assertEquals(easy, GMIDlet.hasFlag(8));
		assertEquals(silent, GMIDlet.hasFlag(1));
	}

	/** Job 14: each sound the game plays has its clip; the sound option silences them. */
	@Test
	public void soundsPlayUnlessSilenced() {
		int[] played = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15 };
		for (int i = 0; i < played.length; i++)
			assertNotNull("sound " + played[i], GMIDlet.sounds[played[i]]);
		assertFalse(GMIDlet.hasFlag(1));
		// A machine without an audio device makes MMAPI throw; the game stays silent and goes on.
		GMIDlet.playTune(1);
		assertEquals(1, GMIDlet.tune);

		Phone.choose(Phone.canvas.settingsItem);
		// DOWN reaches the sound option and RIGHT toggles it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertTrue(GMIDlet.hasFlag(1));
		GMIDlet.playSound(3);
		// While silenced, no player is created.
		assertNull(GMIDlet.player);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(GMIDlet.hasFlag(1));
	}

	/**
	 * RIGHT toggles hard mode on the first item, DOWN then RIGHT toggles sound, and the right soft
	 * key closes settings.
	 */
	private static void toggleHardModeAndSound() {
		Phone.choose(Phone.canvas.settingsItem);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT_SOFT);
	}
}
