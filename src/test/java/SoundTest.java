/*
 * t1 answers yes to the sound question, and t2 goes on from the main menu that t1 reaches.
 * waitForMusic polls the MidiSound player's state instead of asserting it at once, and counts a
 * missing player as not playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in English with sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

	private static void waitForMusic(boolean playing) {
		Game.waitFor("the music", () -> {
			Player player = ((MidiSound)GameCanvas.sound).player;
			return playing == (player != null && player.getState() == Player.STARTED);
		});
	}

	@Test
	public void t1SoundQuestionYesPlaysMusic() {
		Game.toMainMenu("memory", 0, true);
		assertEquals(1, GameCanvas.soundFlag);
		waitForMusic(true);
	}

	@Test
	public void t2SoundSettingsTurnSoundOffAndOnAndCycleTheVolume() {
		Game.choose(3);
		// The volume starts at 3.
		assertArrayEquals(new String[] { "SOUND", "#", "SOUND: ON", "VOLUME: 3", "#", "BACK" }, GameCanvas.menuList);
		Game.press(Game.FIRE);
		assertEquals(0, GameCanvas.soundFlag);
		waitForMusic(false);
		Game.press(Game.FIRE);
		assertEquals("SOUND: ON", GameCanvas.menuList[2]);
		waitForMusic(true);

		Game.press(Game.DOWN);
		// Each FIRE raises the volume by one and wraps from 5 back to 1. MidiSound sets the
		// player's level to volume × 20, so 20 to 100.
		int[] volumes = { 4, 5, 1 };
		for (int i = 0; i < volumes.length; i++) {
			Game.press(Game.FIRE);
			assertEquals(volumes[i], GameCanvas.volume);
			assertEquals("VOLUME: " + volumes[i], GameCanvas.menuList[3]);
			waitForMusic(true);
		}
		// Id 48 is BACK, which returns to the main menu.
		Game.choose(48);
		assertEquals(1, GameCanvas.screen);
	}
}
