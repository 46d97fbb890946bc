import javax.microedition.lcdui.Graphics;

/**
 * A gem of the board, or the cursor: an animation of four frames of the items sheet, drawn at a
 * position that moves toward its target. Positions are 8.8 fixed point (pixels << 8).
 */
public final class Gem {

	public static Graphics graphics;

	// how far a moving gem goes in one frame: 8 pixels
	private static final int STEP = 8 << 8;

	public int type, animation, posX, posY, targetX, targetY;

	public boolean animationDone;

	private ImageBank bank;

	private int animationFrame;

	private boolean loop;

	public Gem(ImageBank bank, int x, int y, int animation, boolean loop) {
		this.bank = bank;
		setPosition(x << 8, y << 8);
		// -1 matches no animation, so the setAnimation below always starts from frame 0.
		this.animation = -1;
		setAnimation(animation, loop);
	}

	/**
	 * An animation already playing goes on, so the cursor's, set every frame, keeps looping.
	 */
	public void setAnimation(int animation, boolean loop) {
		this.loop = loop;

		if (this.animation != animation) {
			this.animation = animation;
			playAnimation();
		}
	}

	public void playAnimation() {
		animationFrame = 0;
		animationDone = false;
	}

	public void setPath(int fromX, int fromY, int toX, int toY) {
		posX = fromX;
		posY = fromY;
		targetX = toX;
		targetY = toY;
	}

	public void setPosition(int x, int y) {
		setPath(x, y, x, y);
	}

	/**
	 * Moves at most STEP toward the target and lands exactly on it: from 0 toward 20 pixels (5120)
	 * it goes 2048, 4096, then 5120.
	 */
	private static int approach(int pos, int target) {
		if (pos < target)
			return (target - pos > STEP) ? pos + STEP : target;

		return (pos - target > STEP) ? pos - STEP : target;
	}

	/**
	 * The move comes before drawing, so a gem given a path is first drawn one step from its start.
	 */
	public void draw(boolean flip) {
		posX = approach(posX, targetX);
		posY = approach(posY, targetY);

		if (bank.images[animation * 4 + animationFrame] != null)
			graphics.drawImage(bank.images[animation * 4 + animationFrame], posX >> 8, posY >> 8, Graphics.TOP | Graphics.LEFT);

		// A loop wraps after frame 3; otherwise frame 3 stays, and animationDone turns true on the
		// draw that first shows it.
		if (animationFrame < 3)
			animationFrame++;
		else if (loop)
			animationFrame = 0;
		else
			animationDone = true;
	}
}
