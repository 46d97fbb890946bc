/*
 * The tests run in name order on one emulated game, and each goes on from the screen and values
 * the one before it left, so none can run alone. t1 reaches the goal text of level 12. t2 and t3
 * lose there by time, the second time with no attempts left. t4 and t5 play pattern levels. Two
 * helpers bring a level to its end: failByClock pushes GameCanvas.playTime back until the game
 * reports the loss, and winPattern lays out the target pattern with one block turned and then
 * turns it back. GameCanvas fields such as maxLevel, attempts and score are set directly to reach
 * these states quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in English: choosing levels, the clock, attempts, the pattern levels and the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {

	/**
	 * Called on the goal text: FIRE starts the board and, once it has settled, the clock is wound
	 * back. Phase 6 is the failure screen, and its first line names the cause.
	 */
	private static void failByClock(String message) {
		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		// as if the level's clock had been running for five minutes
		GameCanvas.playTime -= 300000;
		Game.waitFor("the clock to run out", () -> GameCanvas.playPhase == 6);
		assertEquals(message, GameCanvas.wrappedText[0]);
		Game.frames(25);
		Game.press(Game.FIRE);
	}

	/** Lays out the target pattern with the block at (x, y) turned once clockwise. */
	private static void arrangePattern(int x, int y) {
		synchronized (Game.canvas) {
			// From index 64, levelLogic holds the 64 target types row by row, so j % 8 is the
			// column and j / 8 the row; for example, j = 10 sets the gem at (2, 1).
			for (int j = 0; j < 64; j++)
				Game.gemAt(j % 8, j / 8).type = GameCanvas.levelLogic[64 + j];
			Gem topLeft = Game.gemAt(x, y), topRight = Game.gemAt(x + 1, y), bottomLeft = Game.gemAt(x, y + 1), bottomRight = Game.gemAt(x + 1, y + 1);
			// type keeps the top left's value until top right takes it. Each gem takes the type of
			// its neighbour one place back clockwise, so bottom left's type moves up to top left.
			int type = topLeft.type;
			topLeft.type = bottomLeft.type;
			bottomLeft.type = bottomRight.type;
			bottomRight.type = topRight.type;
			topRight.type = type;
		}
	}

	/**
	 * Uses the bottom right block at (6, 6), the last cursor position whose two by two block fits
	 * on the 8 by 8 board.
	 */
	private static void winPattern() {
		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		arrangePattern(6, 6);
		// arrangePattern turned the block clockwise, the default turn (PlayTest t4), so FLIP is
		// pressed to make the turn anticlockwise unless the canvas already has rotated set.
		if (!Game.canvas.rotated)
			Game.press(Game.FLIP);
		Game.rotateAt(6, 6);
		Game.waitFor("the level to end", () -> GameCanvas.playPhase == 4);
		Game.frames(25);
		Game.press(Game.FIRE);
	}

	@Test
	public void t1LevelChoiceAmongLevelsReached() {
		Game.toMainMenu("memory", 0, false);
		// as if twelve levels had been reached in an earlier game
		GameCanvas.maxLevel = 12;
		// With maxLevel above one, PLAY (text id 2) opens a list with one entry per level reached.
		Game.choose(2);
		assertEquals(12, GameCanvas.menuList.length);
		assertEquals("LEVEL 12", GameCanvas.menuList[11]);
		// The selection starts on LEVEL 1 and UP wraps it to the last entry, so level index 11 is
		// LEVEL 12.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor("the goal text", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
		assertEquals(11, GameCanvas.level);
		assertTrue(Game.wrappedText().endsWith("|TIME: 216 SECONDS|"));
	}

	@Test
	public void t2ClockRunningOutCostsAnAttempt() {
		failByClock("TIME IS UP!");
		assertEquals(2, GameCanvas.attempts);
		assertEquals(5, GameCanvas.playPhase);
		assertEquals(11, GameCanvas.level);
	}

	@Test
	public void t3LastAttemptEndsTheGameAndAHighScoreAsksForAName() {
		// With no attempts left this loss ends the game, and 9000 falls between the table's first
		// score, 10000, and its second, 8000.
		GameCanvas.attempts = 0;
		GameCanvas.score = 9000;
		failByClock("GAME OVER");
		int score = GameCanvas.score;
		Game.waitFor("the name entry", () -> GameCanvas.state == 2 && GameCanvas.screen == 10);
		Game.press(Game.RIGHT);
		for (int i = 0; i < 3; i++)
			Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.screen);
		// Even indexes of highScores hold the scores; each following odd index holds a name packed
		// as three character bytes, first letter lowest. The new score takes second place, so its
		// name is at index 3.
		int[] scores = { 10000, score, 8000, 6000, 4000 };
		for (int i = 0; i < 5; i++)
			assertEquals(scores[i], GameCanvas.highScores[i * 2]);
		assertEquals('B' | 'B' << 8 | 'B' << 16, GameCanvas.highScores[3]);
	}

	@Test
	public void t4PatternLevelFailsOutOfMovesAndIsWonByRebuildingIt() {
		// From LEVEL 1, four DOWNs select level index 4, a pattern level limited to 8 moves.
		Game.choose(2);
		for (int i = 0; i < 4; i++)
			Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the goal text", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
		assertTrue(Game.wrappedText().startsWith("REBUILD THE PATTERN IN 8|MOVES|"));
		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		// The eight turns all go to the top left block, away from the block left turned at (6, 6).
		arrangePattern(6, 6);
		for (int i = 0; i < 8; i++)
			Game.rotateAt(0, 0);
		Game.waitFor("the moves to run out", () -> GameCanvas.playPhase == 6);
		assertEquals("OUT OF MOVES!", GameCanvas.wrappedText[0]);
		Game.frames(25);
		Game.press(Game.FIRE);
		assertEquals(2, GameCanvas.attempts);

		winPattern();
		Game.waitFor("the next level", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
		assertEquals(5, GameCanvas.level);
	}

	@Test
	public void t5LevelFiftyShowsTheEnding() {
		// FIRE starts level 6's board, RIGHT_SOFT opens the pause menu, and text id 16 is its QUIT
		// entry.
		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		Game.press(Game.RIGHT_SOFT);
		Game.choose(16);
		Game.waitFor("the main menu", () -> GameCanvas.state == 2 && GameCanvas.screen == 1);
		GameCanvas.maxLevel = 50;
		Game.choose(2);
		// UP wraps to LEVEL 50, index 49, the last level; winning it leads to the ending screen 11
		// and not to a next goal.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor("the goal text", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
		assertEquals(49, GameCanvas.level);
		winPattern();
		Game.waitFor("the ending", () -> GameCanvas.state == 2 && GameCanvas.screen == 11);
		assertEquals("WELL DONE!", GameCanvas.wrappedText[0]);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.screen);
		assertEquals(50, GameCanvas.maxLevel);
	}
}
