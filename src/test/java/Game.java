import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode in this JVM and plays it through its keys.
 */
final class Game {

	/**
	 * LEFT_SOFT and RIGHT_SOFT are the negative key codes -6 and -7 that the game receives for the
	 * soft keys.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, FLIP = Canvas.KEY_NUM0, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameCanvas canvas;

	interface Condition {
		boolean holds();
	}

	/**
	 * Polls every 5 ms and fails the test after 30 seconds.
	 */
	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void start(String rms) {
		// Cleared so the wait below sees the MIDlet of this start, not one left in the JVM by an
		// earlier test.
		Main.midlet = null;
		// The system class loader makes the game's classes the ones the tests read; the screen is
		// 320 by 240.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240", "--rms", rms, "Main" });
		waitFor("the canvas", () -> Main.midlet != null && Display.getDisplay(Main.midlet).getCurrent() != null);
		canvas = (GameCanvas)Display.getDisplay(Main.midlet).getCurrent();
	}

	static void frames(int count) {
		// Also ends once the game has exited (state -1), when frames stop counting.
		int end = GameCanvas.frame + count;
		waitFor("frames", () -> GameCanvas.frame >= end || GameCanvas.state == -1);
	}

	// one press and release, each seen by a frame of its own
	static void press(int key) {
		// Keys go in under the canvas lock, like every change these tests make to the running
		// game.
		synchronized (canvas) {
			canvas.keyPressed(key);
		}
		frames(2);
		synchronized (canvas) {
			canvas.keyReleased(key);
		}
		frames(2);
	}

	/** Starts the game, skips the intro, picks a language of the list and answers the sound question. */
	static void toMainMenu(String rms, int language, boolean sound) {
		start(rms);
		waitFor("the intro", () -> GameCanvas.state == 1);
		press(FIRE);
		waitFor("the language list", () -> GameCanvas.state == 2 && GameCanvas.screen == 15);
		for (int i = 0; i < language; i++)
			press(DOWN);
		press(FIRE);
		waitFor("the sound question", () -> GameCanvas.screen == 7);
		if (!sound)
			press(DOWN);
		press(FIRE);
		waitFor("the main menu", () -> GameCanvas.screen == 1);
	}

	/** Moves the selection of the menu on screen to the entry with this text id and chooses it. */
	static void choose(int id) {
		// Fails once more presses than the menu has entries have not found the id.
		for (int i = 0; GameCanvas.menuIds[GameCanvas.menuSelection] != id; i++) {
			if (i > GameCanvas.menuIds.length)
				fail("no menu entry " + id);
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu: PLAY, the level's entry if there is a choice, then the goal text. */
	static void playLevel(int level) {
		choose(2);
		// State 2 here means a level list is shown; with one level reached PLAY goes straight to
		// the goal text.
		if (GameCanvas.state == 2) {
			for (int i = 0; i < level; i++)
				press(DOWN);
			press(FIRE);
		}
		waitFor("the goal text", () -> GameCanvas.state == 4 && GameCanvas.playPhase == 5);
		press(FIRE);
		waitUntilIdle();
	}

	static void waitUntilIdle() {
		// Settled when play is not running or, while it runs (phase 1), no move is under way.
		waitFor("the board to settle", () -> GameCanvas.playPhase != 1 || canvas.moveState == 0);
	}

	/** The lines of the text on screen, each followed by '|'. */
	static String wrappedText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameCanvas.wrappedText.length; i++)
			text.append(GameCanvas.wrappedText[i]).append('|');
		return text.toString();
	}

	static Gem gemAt(int x, int y) {
		// boardGrid maps the 8 by 8 cells, row by row, to indexes in blocks.
		return GameCanvas.blocks[GameCanvas.boardGrid[x + y * 8]];
	}

	/** Sets every gem of the board: a layout where no rotation makes a line, with the given exceptions (x, y, type). */
	static void arrange(int... exceptions) {
		synchronized (canvas) {
			// Types 0 to 3: a row reads 0, 1, 2, 3, 0, ... and the row below 2, 3, 0, 1, ...;
			// neighbours in a row differ by 1 and in a column by 2.
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					gemAt(x, y).type = (x + 2 * y) % 4;
			for (int i = 0; i < exceptions.length; i += 3)
				gemAt(exceptions[i], exceptions[i + 1]).type = exceptions[i + 2];
		}
	}

	/** Arranges the board so that turning the top left block makes a line of gems of one type in the top row, and turns it. */
	static void rotateIntoLine(int length, int type) {
		// A clockwise turn moves (0, 0) to (1, 0), so cells 1 to length of the top row end up of
		// this type: five gems for length 5.
		arrange(0, 0, type);
		synchronized (canvas) {
			for (int x = 2; x <= length; x++)
				gemAt(x, 0).type = type;
		}
		rotateAt(0, 0);
	}

	static void rotateAt(int x, int y) {
		synchronized (canvas) {
			canvas.cursorX = x;
			canvas.cursorY = y;
		}
		press(FIRE);
		waitUntilIdle();
	}
}
