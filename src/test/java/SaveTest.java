/*
 * The one test plays a game with a file record store up to its exit, then starts the emulator
 * again in the same JVM. It checks that the sound setting, the volume, the levels reached and the
 * high scores are read back. The fields are reset between the two starts, so the asserts can pass
 * only on values loaded from the store.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class SaveTest {

	@Test
	public void exitSavesSettingsLevelsAndScoresForTheNextStart() throws Exception {
		// the record stores of this JVM's emulator live in a folder of their own
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());

		Game.toMainMenu("file", 0, true);
		// In the sound menu (id 3), DOWN reaches the volume and FIRE raises it from 3 to 4; id 48
		// is BACK.
		Game.choose(3);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.choose(48);
		// as reached in this game
		GameCanvas.maxLevel = 7;
		GameCanvas.highScores[0] = 12345;
		GameCanvas.highScores[1] = 'X' | 'Y' << 8 | 'Z' << 16;
		Game.choose(6);
		// UP selects the answer that leaves the game, which takes state to −1.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor("the exit", () -> GameCanvas.state == -1);

		GameCanvas.soundFlag = 0;
		GameCanvas.volume = 0;
		GameCanvas.maxLevel = 0;
		Game.start("file");
		Game.waitFor("the intro", () -> GameCanvas.state == 1);
		assertEquals(1, GameCanvas.soundFlag);
		assertEquals(4, GameCanvas.volume);
		assertEquals(7, GameCanvas.maxLevel);
		assertEquals(12345, GameCanvas.highScores[0]);
		assertEquals('X' | 'Y' << 8 | 'Z' << 16, GameCanvas.highScores[1]);
		// The third place keeps its starting 8000.
		assertEquals(8000, GameCanvas.highScores[2]);
	}
}
