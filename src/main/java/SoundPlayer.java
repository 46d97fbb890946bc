/**
 * The sound player of a phone without the media API: nothing plays.
 */
public class SoundPlayer {

	/**
	 * Every method here does nothing; MidiSound overrides all three.
	 */
	public boolean isAvailable() {
		return false;
	}

	public void play() {
	}

	public void stop() {
	}
}
