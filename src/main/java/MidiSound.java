import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loops the tune /music.mid through the media API while sound is on, at the volume set in the
 * sound settings (GameCanvas.volume, 1 to 5).
 */
public final class MidiSound extends SoundPlayer {

	Player player;

	public boolean isAvailable() {
		return true;
	}

	public void play() {
		// Plays only when soundFlag is 1.
		if (GameCanvas.soundFlag != 1)
			return;

		// Any failure of the media API leaves the game silent rather than stopping it.
		try {
			if (player == null) {
				player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
				// -1 loops without end.
				player.setLoopCount(-1);
				player.realize();
			}

			if (player.getState() != Player.STARTED) {
				// Volume 1 to 5 gives level 20 to 100 on the 0 to 100 scale.
				VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
				if (control != null)
					control.setLevel(GameCanvas.volume * 20);

				player.start();
			}
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
		}
	}
}
