import javax.microedition.lcdui.Graphics;

/**
 * One of the sprites that drift over the menu background; one that leaves the screen comes back
 * in at the other edge.
 */
public final class MenuEntry {

	private int x, y, speedX, speedY, image;

	public MenuEntry() {
		x = GameCanvas.randomInt(GameCanvas.screenWidth);
		y = GameCanvas.randomInt(GameCanvas.screenHeight);
		// speedX is -1, 0 or 1 and speedY -1 or -2, so every sprite rises; image is 2 to 9.
		speedX = GameCanvas.randomInt(3) - 1;
		speedY = -1 - GameCanvas.randomInt(2);
		image = 2 + GameCanvas.randomInt(8);
	}

	public void update() {
		int width = GameCanvas.menuSprites.images[image].getWidth();
		int height = GameCanvas.menuSprites.images[image].getHeight();

		x += speedX;
		y += speedY;

		if (x < -width)
			x = GameCanvas.screenWidth;
		else if (x > GameCanvas.screenWidth)
			x = -width;

		// Sprites only rise, so only the top edge wraps.
		if (y < -height)
			y = GameCanvas.screenHeight;

		GameCanvas.graphics.drawImage(GameCanvas.menuSprites.images[image], x, y, Graphics.TOP | Graphics.LEFT);
	}
}
