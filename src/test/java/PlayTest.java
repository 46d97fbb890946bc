/*
 * The tests run in name order on one English game without sound, each going on from where the
 * previous one stopped. t1 enters level 1, t2 wins three levels one after another, and t3 uses the
 * goal text and pause menu of level 4, then quits. t4 to t7 play level 41 and check turning and
 * clearing by setting gem types directly through Game.arrange. Game.gemAt finds a cell's Gem
 * through boardGrid, so a turn moves the same Gem objects between cells, which assertSame relies
 * on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game in English without sound: the first levels, the pause menu, then the rules of the board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	/**
	 * Phase 4 is the won level; FIRE then leads to the next level's goal text.
	 */
	private static void nextLevel() {
		Game.waitFor("the level to end", () -> GameCanvas.playPhase == 4);
		Game.frames(25);
		Game.press(Game.FIRE);
		Game.waitFor("the next goal", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
	}

	@Test
	public void t1PlayShowsTheGoalThenTheBoard() {
		Game.toMainMenu("memory", 0, false);
		Game.choose(2);
		Game.waitFor("the goal text", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
		assertEquals("SCORE 200 POINTS|TIME: NO LIMIT|", Game.wrappedText());
		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		for (int i = 0; i < 64; i++)
			assertTrue(GameCanvas.blocks[i].type >= 0 && (GameCanvas.blocks[i].type < 5 || GameCanvas.blocks[i].type >= 8));
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		assertEquals(1, Game.canvas.cursorX);
		assertEquals(1, Game.canvas.cursorY);
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		// The second LEFT leaves the cursor at column 0 instead of wrapping.
		assertEquals(0, Game.canvas.cursorX);
	}

	@Test
	public void t2GoalsOfScoreColourAndLinesOpenTheNextLevel() {
		// At 50 points a five-gem line (t7), four turns reach the 200 goal; the loop stops as soon
		// as the board leaves phase 1.
		for (int i = 0; i < 10 && GameCanvas.playPhase == 1; i++)
			Game.rotateIntoLine(5, 7);
		nextLevel();
		assertEquals(1, GameCanvas.level);
		// Winning level index 0 raises maxLevel to 2, so it counts levels reached, one more than
		// the new level's index.
		assertEquals(2, GameCanvas.maxLevel);
		assertTrue(Game.wrappedText().startsWith("COLLECT|10 "));

		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		for (int i = 0; i < 10 && GameCanvas.playPhase == 1; i++)
			Game.rotateIntoLine(7, Game.canvas.goalType);
		nextLevel();
		assertTrue(Game.wrappedText().startsWith("MAKE 4-GEM LINES|1 TIMES|"));

		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		Game.rotateIntoLine(4, 7);
		nextLevel();
		assertEquals(3, GameCanvas.level);
		assertEquals(4, GameCanvas.maxLevel);
	}

	@Test
	public void t3GoalAgainAndPauseMenu() {
		Game.press(Game.FIRE);
		Game.waitUntilIdle();
		// LEFT_SOFT shows the goal again (phase 5) and FIRE goes back. RIGHT_SOFT pauses (phase
		// 2), and in the pause menu the "#" entries are skipped, as one DOWN reaches the sound
		// entry.
		Game.press(Game.LEFT_SOFT);
		assertEquals(5, GameCanvas.playPhase);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, GameCanvas.playPhase);
		assertArrayEquals(new String[] { "PAUSE", "#", "CONTINUE", "SOUND: OFF", "#", "QUIT" }, GameCanvas.menuList);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.soundFlag);
		assertEquals("SOUND: ON", GameCanvas.menuList[3]);
		Game.press(Game.FIRE);
		assertEquals(0, GameCanvas.soundFlag);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(1, GameCanvas.playPhase);
		Game.press(Game.RIGHT_SOFT);
		Game.choose(16);
		Game.waitFor("the main menu", () -> GameCanvas.state == 2 && GameCanvas.screen == 1);
	}

	@Test
	public void t4RotationTurnsTheFourGemsEitherWay() {
		// level 41: a score goal out of reach of these tests, and new gems never match their neighbours
		GameCanvas.maxLevel = 50;
		Game.playLevel(40);
		// No exceptions: no turn anywhere can make a line, so only movement is checked.
		Game.arrange();
		Gem topLeft = Game.gemAt(0, 0), topRight = Game.gemAt(1, 0), bottomLeft = Game.gemAt(0, 1), bottomRight = Game.gemAt(1, 1);
		int score = GameCanvas.score;

		// The default turn is clockwise: top left moves to (1, 0), top right to (1, 1), and so on
		// around.
		Game.rotateAt(0, 0);
		assertSame(topLeft, Game.gemAt(1, 0));
		assertSame(topRight, Game.gemAt(1, 1));
		assertSame(bottomRight, Game.gemAt(0, 1));
		assertSame(bottomLeft, Game.gemAt(0, 0));
		// + binds tighter than <<, so these are 88 << 8 and 28 << 8: the board starts at x 64, y
		// 4, with cells 24 pixels apart, and the settled gem has reached its target.
		assertEquals(64 + 24 << 8, topLeft.posX);
		assertEquals(4 + 24 << 8, topRight.posY);

		Game.press(Game.FLIP);
		// FLIP switches the cursor to animation 1 and reverses the turn, so this anticlockwise
		// turn undoes the first one.
		assertEquals(1, GameCanvas.cursorBlock.animation);
		Game.rotateAt(0, 0);
		assertSame(topLeft, Game.gemAt(0, 0));
		assertSame(bottomRight, Game.gemAt(1, 1));
		assertEquals(64 << 8, topLeft.posX);
		Game.press(Game.FLIP);
		assertEquals(score, GameCanvas.score);
	}

	@Test
	public void t5LineOfThreeClearsAndScores() {
		int score = GameCanvas.score;
		Game.rotateIntoLine(3, 7);
		// Three gems score 30, ten points a gem.
		assertEquals(score + 30, GameCanvas.score);
	}

	@Test
	public void t6LineOfFourLeavesABombThatClearsItsSquare() {
		int score = GameCanvas.score;
		Game.rotateIntoLine(4, 7);
		assertEquals(score + 40, GameCanvas.score);
		// The four-gem line leaves a bomb, type 8, at (1, 0), the turned block's top right cell.
		assertEquals(8, Game.gemAt(1, 0).type);

		Game.arrange(3, 3, 8);
		Gem outside = Game.gemAt(2, 3);
		Game.rotateAt(3, 3);
		// Turning the block at (3, 3) moves the bomb to (4, 3). The 90 points are nine gems at ten
		// each, and (2, 3) keeps its Gem because it lies outside the cleared square.
		assertEquals(score + 40 + 90, GameCanvas.score);
		assertSame(outside, Game.gemAt(2, 3));
	}

	@Test
	public void t7LineOfFiveLeavesALineGemThatClearsRowAndColumn() {
		int score = GameCanvas.score;
		Game.rotateIntoLine(5, 7);
		assertEquals(score + 50, GameCanvas.score);
		assertEquals(9, Game.gemAt(1, 0).type);

		Game.arrange(3, 3, 9);
		Game.rotateAt(3, 3);
		// A line gem clears its row and its column: 8 + 8 − 1 = 15 gems, so 150 points.
		assertEquals(score + 50 + 150, GameCanvas.score);
	}
}
