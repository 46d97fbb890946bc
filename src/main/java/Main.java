import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, which makes itself current, and saves the settings and
 * high scores when the game is left.
 */
public final class Main extends MIDlet {

	public static Main midlet;

	public GameCanvas canvas;

	public void startApp() {
		midlet = this;

		// startApp runs again on resume after a pause, so the canvas is made only once.
		if (canvas == null)
			canvas = new GameCanvas();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Saved before notifyDestroyed; with no canvas there is nothing to save.
		if (canvas != null)
			canvas.saveHighScores();

		notifyDestroyed();
	}
}
