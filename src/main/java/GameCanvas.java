/*
 * Runs a complete game on a MIDP Canvas. A thread started by the constructor asks for a repaint
 * and waits until paint has run. At most once every 25 ms, paint advances a state machine held in
 * `state` that draws into an off-screen buffer and then copies it to the screen. The states lead
 * from image loading, through the logo intro and a loading step, to the menus (sub-states in
 * `screen`) and then level setup and play. During play, `playPhase` and `moveState` drive an 8x8
 * board of Gem objects that the player rotates in 2x2 groups. Key callbacks only set static flags,
 * which the per-frame code reads and then resets with clearKeys, and settings and a five-entry
 * score table persist in a record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * hidden stops paint from updating while the canvas is off screen. frameReady is the handshake
	 * flag between run and paint. menuReset makes the next menu setup open the language list.
	 * keyReleased blocks further presses until the current frame has consumed the pending one.
	 */
	public boolean hidden, frameReady = false, menuReset, keyReleased = false;

	/**
	 * Off-screen image that every state draws into through `graphics`; paint copies it to the
	 * screen after each update.
	 */
	public Image buffer;

	/**
	 * playTime is where the level clock starts, moved forward by each pause. timerStart is the
	 * moment the clock was last stopped. Both are in milliseconds.
	 */
	public static long lastFrameTime, playTime, timerStart;

	/**
	 * state selects the branch in updateState, and -1 ends the run loop. frame counts updated
	 * frames and drives small animations such as the arrow wobble and the background scroll.
	 */
	public static int state, playPhase, stateTimer, screenWidth, screenHeight, soundFlag, lastKey, frame, volume;

	public static ImageBank fontImages, menuSprites, itemSprites, backSprites;

	/**
	 * nameIndex is the name letter being edited (0 to 2), and nameLetter is its character code,
	 * kept within 65..90. playerName packs up to three letters, one per byte. rank is the score
	 * slot a new result goes into, or -1.
	 */
	public static int score, attempts, level, maxLevel, delay = 0, nameIndex, nameLetter, playerName, nameBlink, rank;

	public static Image[] logos;

	public static String[] menuList;

	/**
	 * menuSelection indexes menuList, and menuChoice holds the id of the entry that was selected
	 * at the start of the frame. menuScroll is the first line shown by scrolling text screens.
	 */
	public static int menuSelection, menuChoice, screen, menuScroll, menuTitleHeight, menuTitleSpacer, menuTextIndent, introPhase;

	/**
	 * Ids of the menu being shown. setMenu compares this by reference to decide whether the list
	 * needs rebuilding.
	 */
	public static int[] menuIds;

	/**
	 * Score and packed name pairs at even and odd indices. Only the first five pairs are saved;
	 * the sixth pair takes the entry pushed out when a new score is inserted.
	 */
	public static int[] highScores;

	public static Image backImage;

	public static Gem cursorBlock;

	/**
	 * The 64 gem objects keep their slots for the whole level. boardGrid maps cell x + y * 8 to a
	 * slot in blocks, so moving gems on the board means swapping bytes in boardGrid.
	 */
	public static Gem[] blocks;

	public static byte[] boardGrid;

	/**
	 * cursorX and cursorY give the top-left cell of the 2x2 group and stay within 0..6. moveState
	 * steps the board pipeline: 0 accepts input, 1 resolves matches, 2 waits for clears and then
	 * drops gems, 4 refills, 5 waits for the fall. matchBonus4 and matchBonus5 turn the next
	 * refilled cell into type 8 or type 9.
	 */
	public int cursorX, cursorY, moveState, matchBonus4, matchBonus5, movesMade, initScore, matchesFound, specialMatches, matchTarget, goalType;

	/**
	 * rotated picks the rotation direction. matchToProcess makes the next resolveMatches first
	 * fire a special gem among the four rotated cells.
	 */
	public boolean rotated, matchToProcess, isLevelScripted;

	public static SoundPlayer sound;

	public static MenuEntry[] menuEntries;

	public static String[] wrappedText;

	/**
	 * Set to 0 in the menu, 1 for scripted levels and 2 for other levels.
	 */
	public static int loadedLevelType;

	public static Image clockImage;

	public boolean newHighScore, showIntroNext;

	public static Graphics graphics;

	public static Random random;

	public static boolean upPress, downPress, leftPress, rightPress, firePress, directionPress, leftSoftKey, backKey, selectPress;

	/**
	 * The first ten paints only measure and clear the screen, so screenWidth and screenHeight are
	 * known before loadImages creates the buffer.
	 */
	public int resizeCounter = 10;

	/**
	 * Background colour for each logo, indexed like logoName.
	 */
	public static final int logoColor[] = { 0, 0xffffff, 0 };

	public static final String logoName[] = { "logo2", "logo", "title" };

	/**
	 * Character order of the bitmap font. drawChar draws the character at position p using glyph
	 * fontImages.images[p + 15].
	 */
	public static String charset = "!\u00a1\"'(\u00c2:.?\u00bf,*-0123456789\u00c4\u00d6\u00dc\u00c0\u00c9\u00c8\u00ca\u00dbABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00d2\u00d9\u00c1\u00cd\u00d3\u00da\u00c3\u00c7\u00d5\u0104\u0106\u0118\u0141\u0143\u015a\u017b\u0179\u011e\u0130\u015e\u00d1\u0102\u0110\u01a0\u01af\u1ea1\u1ea3\u1ead\u1eb7\u1ebd\u1ec7\u1ecb\u1ecd\u1ecf\u1ed9\u1edb\u1edd\u1edf\u1ee3\u1ee5\u1ee7\u1ee9\u1eeb\u1ef1\u1ef3\u1ef7\u00ce\u00d4";

	/**
	 * Pairs of a display name and a code. The code names the resource "/<code>.lng" that Text.load
	 * reads.
	 */
	public static String[] langTable = { "ENGLISH", "en", "DEUTSCH", "de", "ESPA\u00d1OL", "es", "FRAN\u00c7AIS", "fr", "ITALIANO", "it", "KISWAHILI", "sw", "PORTUGU\u00caS", "pt", "TI\u00caNG VI\u1ec7T", "vn" };

	/**
	 * Menu contents as indices into Text.strings. Entries whose text is "#" or "$" are layout
	 * markers that selection skips.
	 */
	public static final int[] mainMenu = { 2, 57, 3, 4, 5, 6 };

	public static final int[] soundMenu = { 49, 44, 12, 13 };

	public static final int[] pauseMenu = { 14, 44, 15, 7, 44, 16 };

	public static final int[] exitMenu = { 11, 44, 12, 13 };

	public static final int[] optionsMenu = { 3, 44, 7, 68, 44, 48 };

	/**
	 * levelInfo holds seven little-endian 16-bit values read through readLevelShort. levelLogic
	 * holds 64 starting types followed by 64 target types for a scripted level.
	 */
	public static byte[] levelInfo, levelLogic;

	/**
	 * True while the level clock is stopped, that is, while playPhase is not 1.
	 */
	public boolean isClockRunning = false;

	/**
	 * Random.nextInt can be negative and Java's % keeps the sign, so a negative remainder is
	 * shifted into range. For example, -7 % 5 gives -2, which becomes 3. The result always lies in
	 * 0..limit-1.
	 */
	public static int randomInt(int limit) {
		int num = random.nextInt() % limit;
		if (num < 0) {
			num += limit;
		}
		return num;
	}

	/**
	 * The font has a fixed 9-pixel advance, so the widest entry is its length times 9.
	 */
	private static int maxTextWidth(String[] items) {
		int max = 0;
		for (int i = 0; i < items.length; i++)
			max = (items[i].length() * 9 > max) ? items[i].length() * 9 : max;

		return max;
	}

	/**
	 * English is loaded first so Text.strings is filled before a language is picked. MidiSound
	 * replaces the basic player only when the MMAPI Manager class can be found.
	 */
	public GameCanvas() {
		try	{
			Text.load("/en.lng");
		} catch (Exception e){}

		sound = new SoundPlayer();

		try {
			Class.forName("javax.microedition.media.Manager");
			sound = new MidiSound();
		} catch (Exception e) {
		}

		// Without sound, the sound entries in the static main and pause menus are swapped for id
		// 45. These arrays are shared, so the change holds for the rest of the run.
		if (!sound.isAvailable()) {
			mainMenu[indexOf(mainMenu, 3)] = 45;
			pauseMenu[indexOf(pauseMenu, 7)] = 45;
		}

		setFullScreenMode(true);
		Display.getDisplay(Main.midlet).setCurrent(this);

		// highScores must exist before loadHighScores fills it, and the thread starts last so the
		// first frame sees a fully set-up object.
		random = new Random();
		highScores = new int[12];

		frame = 0;
		loadHighScores();

		new Thread(this).start();
	}

	/**
	 * Returns array.length when val is absent, so callers rely on the id being present.
	 */
	private static int indexOf(int[] array, int val) {
		int i = 0;
		while (i < array.length && array[i] != val)i++ ;
		return i;
	}

	/**
	 * When list is already the current menu, nothing is rebuilt and default_ is ignored, which
	 * keeps the current selection and scroll. Otherwise the labels are looked up in Text.strings
	 * and the entry whose id is default_ becomes selected.
	 */
	private static void setMenu(int scr, int[] list, int default_) {
		screen = scr;

		if (menuIds != list) {
			menuScroll = 0;

			menuList = new String[list.length];
			for (int i = 0; i < menuList.length; i++)
				menuList[i] = Text.strings[list[i]];

			menuIds = list;

			for (int i = 0; i < menuIds.length; i++)
				if (menuIds[i] == default_)
					menuSelection = i;
		}
	}

	/**
	 * Draws the menu centred (x and y of -1) and puts the given fontImages soft-key icons in the
	 * bottom corners; -1 leaves a corner empty.
	 */
	private void showMenuWithHints(boolean title, int leftOption, int rightOption) {
		moveMenuSelection(-1, -1, title);
		drawSoftKeys(leftOption, rightOption);
	}


	private void moveMenuSelection(int x, int y, boolean title) {
		// Read before the key handling below, so a select press handled by the caller acts on the
		// entry shown this frame.
		menuChoice = menuIds[menuSelection];

		// with a title the first two entries cannot be selected
		int gap = title ? 2 : 0;

		drawMenuList(menuList, x, y, -1, -1, true);

		// Up from the first selectable entry wraps to the last one, and down from the last wraps
		// to `gap`. Both loops keep stepping past "#" and "$" markers.
		if (upPress) {
			do {
				menuSelection--;
				if (menuSelection < gap)
					menuSelection = menuList.length - 1;
			}
      while (menuList[ menuSelection ].equals("#") ||menuList[ menuSelection ].equals("$"));
			clearKeys();
		}
		if (downPress) {
			do {
				menuSelection++;
				if (menuSelection > menuList.length - 1)
					menuSelection = gap;
			}
      while (menuList[ menuSelection ].equals("#") ||menuList[ menuSelection ].equals("$"));

			clearKeys();
		}
	}

	private void drawScrollingMenu(String[] list) {
		drawMenuList(list, -1, -1, -1, -1, false);
		drawSoftKeys(11, -1);

		if (upPress) {
			menuScroll--;

			if (menuScroll < 0)
				menuScroll = 0;

			clearKeys();
		}
		if (downPress) {
			menuScroll++;

			if (menuScroll > list.length - 9)
				menuScroll = list.length - 9;

			clearKeys();
		}
	}

	/**
	 * Draws a framed list of up to nine lines, 14 pixels apart. Coordinates and sizes of -1 are
	 * computed here, and the selected line gets wobbling arrows when selectable is true.
	 */
	private void drawMenuList(String[] list, int x, int y, int width, int height, boolean selectable) {
		int arrowLeftWidth = fontImages.images[13].getWidth();

		int count = list.length;

		int start;
		int end;

		// at most nine lines are shown at once
		if (count > 9) {
			count = 9;

			start = selectable ? menuSelection / 9 * 9 : menuScroll;
			end = start + 9;
		} else {
			start = 0;
			end = count;
		}
		if (start < 0)
			start = 0;

		if (end > list.length)
			end = list.length;

		// "$" entries take no space at all
		for ( int i = 0; i < list.length; i++ ) if ( list[ i ].equals( "$" ) ) count--;

		if (width == -1) {
			// Example: a widest entry of 10 characters gives 98 pixels; arrows of 7 pixels on a
			// selectable list add 24, for 122.
			width = maxTextWidth(list) + 8;
			if(selectable)
				width += ((arrowLeftWidth << 1) + 10);
		}
		if (height == -1) {
			height = ( ( ( count - 1 ) * 14 ) + 20 ) + 9;
		}
		// drawFrame adds a 10-pixel border on each side, so the 20 is taken off before centring.
		// Vertical centring also leaves out the title area above the list.
		if (x == -1)
			x = (screenWidth - width - 20) / 2;
		if (y == -1)
			y = (((screenHeight - height - 20) - menuTitleHeight) - menuTitleSpacer) / 2 + menuTitleHeight;

		if (list.length > 9) {
			// Long lists get 6 extra pixels above and below for the scroll arrows. Selectable
			// lists always show both arrows; text lists hide an arrow at the matching end.
			drawFrame(x, y - 6, width, height + 12, 0);

			if (selectable || menuScroll != 0)
				graphics.drawImage(fontImages.images[9], (screenWidth - 9) / 2, (y + 20) - 6 - 4, Graphics.TOP | Graphics.LEFT);

			if (selectable || menuScroll != list.length - 9)
				graphics.drawImage(fontImages.images[10], (screenWidth - 9) / 2, y + height + 3, Graphics.TOP | Graphics.LEFT);
		} else {
			drawFrame(x, y, width, height, 0);
		}

		x += 10;
		y += 20;

		String line;

		menuTextIndent = 0;

		for (int i = start; i < end; i++) {
			if(list[i].equals("$")) {
				continue;}

			// "#" is an empty line
			if(list[i].equals("#")) {
				y += 14;
				continue;}

			int wline = (list[i].length() * 9) - 1;
			int x2 = x + (width - wline) / 2;

			if (selectable && i == menuSelection) {
				// (frame >> 2) & 1 moves both arrows out by one pixel for four frames and back for
				// four.
				graphics.drawImage(fontImages.images[13], (x2 - 3) - arrowLeftWidth - (frame >> 2 & 1), y - 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(fontImages.images[14], ((x2 + wline) + 3 + 1) + (frame >> 2 & 1), y - 1, Graphics.TOP | Graphics.LEFT);
			}

			line = list[i];

			// "[" starts a block indented like this line, "]" ends it
			if (line.startsWith("["))
			{
				line = line.substring(1);
				menuTextIndent = (screenWidth - (line.length() * 9)) / 2;
			}

			if (line.startsWith("]")) {
				line = "";
				menuTextIndent = 0;
			}

			// drawText with align 1 centres on the whole screen and ignores x, while an active
			// indent left-aligns lines at the indented column.
			if (menuTextIndent != 0)
				drawText(menuTextIndent, y, line, 0);
			else
				drawText(0, y, line, 1);

			y += 14;

		}
	}

	/**
	 * Fills a width by height box offset by the 10-pixel border, then tiles 10-pixel edge pieces
	 * from fontImages 1 to 7 around it. Corner pieces are drawn last so they cover the ends of the
	 * edges. Bit 1 of flags centres the box horizontally and bit 2 centres it vertically.
	 */
	private static void drawFrame(int x, int y, int width, int height, int flags) {
		graphics.setColor(13957875);

		if ((flags & 1) == 1)
			x = (screenWidth - width - 20) / 2;

		if ((flags & 2) == 2)
			y = (screenHeight - height - 20) / 2;

		Image[] i = fontImages.images;

		graphics.fillRect(x + 10, y + 10, width, height);

		// After this, the border spans x..x+width and y..y+height, with edge tiles every 10
		// pixels.
		width += 10;
		height += 10;

		for (int j = 1; j < width / 10; j++) {
			graphics.drawImage(i[3], x + j * 10, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(i[4], x + j * 10, y + height, Graphics.TOP | Graphics.LEFT);
		}

		graphics.drawImage(i[3], ((x + width) - 10), y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(i[4], ((x + width) - 10), y + height, Graphics.TOP | Graphics.LEFT);

		for (int j = 1; j < height / 10; j++) {
			graphics.drawImage(i[1], x, y + j * 10, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(i[5], x + width, y + j * 10, Graphics.TOP | Graphics.LEFT);
		}

		graphics.drawImage(i[1], x, ((y + height) - 10), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(i[5], x + width, ((y + height) - 10), Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(i[0], x, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(i[2], x, y + height, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(i[7], x + width, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(i[6], x + width, y + height, Graphics.TOP | Graphics.LEFT);

	}


	/**
	 * Returns the drawn width at 9 pixels per character. Bit 1 of align centres horizontally, bit
	 * 2 centres vertically, and bit 4 right-aligns with x as the right margin. Example: 5
	 * characters give 45 pixels, and on a 176-pixel screen centring puts x at 65.
	 */
	private int drawText(int x, int y, String txt, int align) {
		int w = txt.length() * 9;

		if ((align & 1) == 1)
			x = (screenWidth - w) / 2;

		if ((align & 2) == 2)
			y = (screenHeight - 9) / 2 - 1;

		if ((align & 4) == 4)
			x = screenWidth - w - x;

		// An align of exactly 3 also draws a frame centred on the screen behind the text, used for
		// banner messages.
		if (align == 3) {
			drawFrame(0, 0, w + 9, 18, 3);
			y += 1;
		}

		for (int i = 0; i < txt.length(); i++) {
			drawChar(x, y, txt.charAt(i));
			x += 9;
		}

		return w;
	}

	/**
	 * Characters of code 32 or lower, and characters missing from charset, draw nothing, but
	 * drawText still advances 9 pixels for them. The lookup is a linear search through charset.
	 */
	private static void drawChar(int x, int y, int c) {
		int index;

		if (c > 32) {
			int charsetLength = charset.length();

			index = 0;
			while (index < charsetLength && charset.charAt(index) != c)
				index++;

			if (index != charsetLength)
				graphics.drawImage(fontImages.images[index + 15], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Icons sit in the bottom corners with a 1-pixel margin; -1 skips a side.
	 */
	private static void drawSoftKeys(int left, int right) {
		if (left != -1)
			graphics.drawImage(fontImages.images[left], 1, (screenHeight - fontImages.images[left].getHeight()) - 1, Graphics.TOP | Graphics.LEFT);

		if (right != -1)
			graphics.drawImage(fontImages.images[right], (screenWidth - fontImages.images[right].getWidth()) - 1, (screenHeight - fontImages.images[right].getHeight()) - 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Prints value zero-padded to minDigits, starting with a divisor of 10^(minDigits-1). For
	 * example, 1234 with six digits draws 0, 0, 1, 2, 3, 4. Font digits are fontImages 28 to 37,
	 * and the HUD digits are backSprites 1 to 10.
	 */
	private static void drawNumber(int x, int y, int value, int minDigits, boolean useFont) {
		int f = 1;
		for (int i = 0; i < minDigits - 1; i++)
			f *= 10;

		int d;

		for (int i = 0; i < minDigits; i++) {
			d = value / f;
			value -= d * f;
			f /= 10;

			if (useFont) {
				graphics.drawImage(fontImages.images[d + 28], x, y, Graphics.TOP | Graphics.LEFT);
				x += 9;
			} else {
				graphics.drawImage(backSprites.images[1 + d], x, y, Graphics.TOP | Graphics.LEFT);
				x += backSprites.images[1].getWidth() + 1;
			}
		}
	}

	// the name holds up to three characters, one per byte; the one being edited blinks
	private void drawStat(int score, int name, int y, int letterCount) {
		// A six-digit score takes 54 pixels, and the 9-pixel gap after it puts the name at x + 63.
		// The 90-pixel total is used to centre the row.
		int x = (screenWidth - 90) / 2;

		drawNumber(x, y, score, 6, true);
		x += 63;

		// letterCount is the index of the blinking letter; letters after it are hidden. The
		// blinking letter shows while (nameBlink & 7) <= 3, so it is on for four frames and off
		// for four. A count of 3 shows all letters steadily.
		if (letterCount == 0 && (nameBlink & 7) > 3)
		{
		} else {
			drawChar(x, y, name & 255);
		}
		x += 9;

		if (letterCount >= 1 && !(letterCount == 1 && (nameBlink & 7) > 3))
			drawChar(x, y, name >> 8 & 255);

		x += 9;

		if (letterCount >= 2) {
			if (letterCount == 2 && (nameBlink & 7) > 3)
			{
			} else {
				drawChar(x, y, name >> 16 & 255);
			}
		}
	}

	/**
	 * Breaks s at spaces and newlines into lines no wider than maxWidth at 9 pixels per character.
	 * The result goes to wrappedText and the scroll resets. Example with maxWidth 27 on "AB CD
	 * EF": the second space finds "AB CD" too wide, so "AB" is emitted; the tail "CD EF" is then
	 * split at its last space into "CD" and "EF".
	 */
	private static void wrapText(String s, int maxWidth) {
		String[] items = new String[200];
		int i = 0, count = 0, lineStart = 0, lastSpace = 0;
		for (; i < s.length(); i++) {
			if (s.charAt(i) == ' ') {
				if (s.substring(lineStart, i).length() * 9 <= maxWidth) {
					lastSpace = i;
				} else {
					// A word reaching past maxWidth with no earlier space on the line is cut at
					// the current space instead, so the line can be wider than maxWidth.
					if (lineStart == lastSpace)
						lastSpace = i;

					items[count++] = s.substring(lineStart, lastSpace);
					lineStart = lastSpace + 1;
					lastSpace = i;
				}
			} else if (s.charAt(i) == '\n') {
				if (s.substring(lineStart, i).length() * 9 <= maxWidth) {
					items[count++] = s.substring(lineStart, i);

					lastSpace = i + 1;
					lineStart = i + 1;

				} else {
					// The text before the newline did not fit, so it is split at the last space
					// that fit, giving two lines.
					items[count++] = s.substring(lineStart, lastSpace);
					items[count++] = s.substring(lastSpace + 1, i);

					lastSpace = i + 1;
					lineStart = i + 1;
				}
			}
		}
		// Text after the last separator is emitted here. A string ending in a space or newline
		// adds nothing more.
		if (s.charAt(i - 1) != '\n' && s.charAt(i - 1) != ' ') {
			if (s.substring(lineStart, i).length() * 9 <= maxWidth) {
				items[count++] = s.substring(lineStart, i);
			} else {
				items[count++] = s.substring(lineStart, lastSpace);
				items[count++] = s.substring(lastSpace + 1, i);
			}
		}
		wrappedText = new String[count];
		for (int j = 0; j < count; j++)
			wrappedText[j] = items[j];

		menuScroll = 0;

		System.gc();
	}

	/**
	 * Fills buf from pos until it is full or the stream ends, and stops early on an IOException.
	 * Calling it repeatedly with pos 0 steps through fixed-size records, leaving the last one read
	 * in buf.
	 */
	public static void readFully(DataInputStream in, byte[] buf, int pos) {
		int read = 0;
		try {
			while (true) {
				read = in.read(buf, pos, buf.length - pos);
				pos += read;
				if (read == -1 || pos >= buf.length)
					break;
			}
		} catch (IOException ex) {
		}
	}

	// state 7 can only be left by quitting
	private static void setState(int val) {
		if (!(state == 7 && val != -1))
			state = val;
	}

	/**
	 * Frame loop: it sets frameReady, requests a repaint, and sleeps until paint clears the flag
	 * and notifies. This runs until a state of -1 is reached, then the MIDlet is destroyed.
	 */
	public final void run() {

		setState(0);

		try {
			while (state != -1) {
				synchronized (this) {
					frameReady = true;
					repaint();
					while (frameReady)
						wait();
				}
			}
		} catch (Exception e) {
		}

		Main.midlet.destroyApp(true);
	}

	private void updateState() {
		switch (state) {
			case -1:
				break;
			case 0:
				loadImages();
				break;
			case 1:
				updateIntro();
				break;
			case 2:
				updateMenu();
				break;
			case 3:
				initGame();
				break;
			case 4:
				updateGameplay();
				break;
			case 5:
				// State 5 has no per-frame work.
				break;
			case 6:
				updateLoading();
				break;
		}
	}

	private void loadImages() {
		// The buffer needs the screen size, which paint has read during its first ten calls before
		// any state update runs.
		buffer = Image.createImage(screenWidth, screenHeight);
		graphics = buffer.getGraphics();

		// Gems draw through the same static Graphics, so they end up in the buffer.
		Gem.graphics = graphics;

		try {
			logos = new Image[3];

			for (int i = 0; i < 3; i++)
				logos[i] = Image.createImage("/" + logoName[i] + ".png");

			clockImage = Image.createImage("/clock.png");

			System.gc();
		} catch (Exception e) {}

		// The intro starts at logo 1, steps to 2, and ends when introPhase reaches 3.
		introPhase = 1;

		stateTimer = 0;

		setState(1);
	}

	private void updateIntro() {
		int introX = (screenWidth - logos[introPhase].getWidth()) / 2;
		int introY = (screenHeight - logos[introPhase].getHeight()) / 2;

		graphics.setColor(logoColor[introPhase]);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.drawImage(logos[introPhase], introX, introY, Graphics.TOP | Graphics.LEFT);

		// Fire puts the timer at 80 and the phase at 2, so the increment below ends the intro in
		// the same frame.
		if (firePress) {
			stateTimer = 80;
			introPhase = 2;
		}

		stateTimer++;

		// Each logo stays for 81 frames. After the last one the logos are released and the loading
		// state follows, with menuReset set so the menu opens on the language list.
		if (stateTimer > 80) {
			clearKeys();

			introPhase++;

			if (introPhase == 3) {
				for (int i = 0; i < 3; i++)
					logos[i] = null;

				stateTimer = 0;
				menuReset = true;

				setState(6);
			}

			stateTimer = 0;
		}
	}

	/**
	 * screen 0 only builds the menu assets and chooses the first screen: the language list on
	 * first entry, otherwise the name entry after a new high score, or the ending text. It returns
	 * so drawing starts next frame. Every other screen is drawn fresh each frame over a tiled
	 * background and the title image.
	 */
	private void updateMenu() {
		if (screen == 0) {
			menuSprites = new ImageBank("menu", true, false);

			menuEntries = new MenuEntry[16];

			for (int i = 0; i < 16; i++)
				menuEntries[i] = new MenuEntry();

			setMenu(1, mainMenu, 2);

			loadedLevelType = 0;

			if (menuReset) {
				menuSelection = 0;
				menuScroll = 0;

				// The language list uses dummy ids, so menuIds no longer matches any menu array
				// and the next setMenu call rebuilds.
				menuList = new String[langTable.length >> 1];
				menuIds = new int[langTable.length >> 1];

				for (int i = 0; i < langTable.length; i += 2)
					menuList[i >> 1] = langTable[i];

				screen = 15;

				menuReset = false;

			} else {
				nameIndex = 0;
				nameLetter = 65;

				if (newHighScore)
					screen = 10;

				// Checked after newHighScore, so the ending text wins; screen 11 then forwards to
				// name entry if a high score is pending.
				if (showIntroNext) {
					wrapText(Text.strings[62], screenWidth - 28);
					screen = 11;
					showIntroNext = false;
				}
			}

			System.gc();

			return;
		}

		// Music does not play on the sound question or the language list.
		if((screen != 7) && (screen != 15))
			sound.play();

		menuTitleHeight = menuSprites.images[1].getHeight() + 5;
		menuTitleSpacer = 10;

		int bgWidth = menuSprites.images[0].getWidth();
		int bgHeight = menuSprites.images[0].getHeight();
		// Starting one tile above the screen and offsetting by frame % bgHeight scrolls the
		// pattern down one pixel per frame without gaps.
		for (int y = -bgHeight; y < screenHeight; y += bgHeight) {
			for (int x = 0; x < screenWidth; x += bgWidth)
				graphics.drawImage(menuSprites.images[0], x, y + frame % bgHeight, Graphics.TOP | Graphics.LEFT);
		}


		for (int i = 0; i < 16; i++)
			menuEntries[i].update();

		graphics.drawImage(menuSprites.images[1], (screenWidth - menuSprites.images[1].getWidth()) / 2, 5, Graphics.TOP | Graphics.LEFT);

		if (screen == 15) {
			showMenuWithHints(false, 11, -1);

			if (selectPress) {
				clearKeys();

				try	{
					// The code sits at the odd index after each name; for example, selection 2
					// reads langTable[5].
					Text.load("/" + langTable[(menuSelection << 1) + 1] + ".lng");
				} catch (Exception e) {}

				if (sound.isAvailable())
					setMenu(7, soundMenu, 12);
				else
					setMenu(1, mainMenu, 2);
			}
		}
		int y;
		if (screen == 7) {
			showMenuWithHints(true, 11, -1);

			if (selectPress) {
				if (menuChoice == 12)
					soundFlag = 1;
				else
					soundFlag = 0;

				clearKeys();

				setMenu(1, mainMenu, 2);

			}
		} else if (screen == 11) {
			drawScrollingMenu(wrappedText);

			if (selectPress) {
				clearKeys();

				screen = 1;
				setMenu(1, mainMenu, 2);

				if (newHighScore) {
					screen = 10;
					return;
				}
			}
		} else if (screen == 1) {
			showMenuWithHints(false, 11, -1);

			if (selectPress) {
				// The level list has one entry per unlocked level, labelled with Text.strings[18]
				// followed by the level number.
				if (menuChoice == 2) {
					screen = 8;

					menuSelection = 0;
					menuScroll = 0;
					menuList = new String[maxLevel];
					menuIds = new int[maxLevel];

					for (int i = 0; i < menuList.length; i++)
						menuList[i] = Text.strings[ 18 ] + ( i + 1 );
				} else if (menuChoice == 57) {
					screen = 9;
				} else if (menuChoice == 5) {
					wrapText(Text.strings[0], screenWidth - 28);

					screen = 4;
				} else if (menuChoice == 4) {
					wrapText(Text.strings[1], screenWidth - 28);

					screen = 3;
				} else if (menuChoice == 3) {
					setMenu(2, optionsMenu, 7);
				} else if (menuChoice == 6) {
					setMenu(5, exitMenu, 13);
				}

				clearKeys();
			}
		} else if (screen == 8) {
			// With only one level unlocked, the list is skipped and the first level starts at once
			// by faking a select press.
			if (maxLevel <= 1) {
				maxLevel = 1;
				selectPress = true;
			} else {
				showMenuWithHints(false, 11, 12);
			}

			if (selectPress) {
				clearKeys();
				sound.stop();

				menuTitleHeight = 0;

				// Levels are zero-based here, while the HUD shows level + 1.
				level = menuSelection;

				score = 0;
				attempts = 3;

				// Menu assets are dropped so memory is free for initGame.
				menuSprites = null;
				menuList = null;
				menuEntries = null;

				setState(3);
			} else if (backKey) {
				setMenu(1, mainMenu, 2);

				clearKeys();
			}
		} else if (screen == 9) {

			y = (screenHeight - menuTitleHeight - menuTitleSpacer - 98) / 2 + menuTitleHeight;

			drawFrame(-1, y - 20, 126, 116, 1);

			drawText(0, y, Text.strings[57], 1);

			drawSoftKeys( 11, -1 );

			y += 28;

			// Entries are shown with letterCount 3, so all letters appear steadily.
			for (int i = 0; i < 5; i++)
				drawStat(highScores[i << 1], highScores[(i << 1) + 1], y + i * 14, 3);

			if (selectPress) {
				clearKeys();

				screen = 1;
			}
		} else if (screen == 10) {
			y = ((screenHeight - menuTitleHeight) - menuTitleSpacer - 56) / 2 + menuTitleHeight;

			drawFrame(-1, y - 20, 126, 74, 1);

			drawText( 0, y, Text.strings[ 58 ], 1 );

			y += 14;

			drawText( 0, y, Text.strings[ 59 ], 1 );

			y += 28;

			// put the letter being edited into its byte of the name
			playerName &= 255 << nameIndex * 8 ^ 16777215;
			playerName |= nameLetter << nameIndex * 8;

			drawStat(score, playerName, y, nameIndex);

			drawSoftKeys(11, -1);

			nameBlink++;

			if (leftPress) {
				clearKeys();

				nameLetter--;

				if (nameLetter < 65)
					nameLetter = 90;
			} else if (rightPress) {
				clearKeys();

				nameLetter++;

				if (nameLetter > 90)
					nameLetter = 65;
			} else if (selectPress) {
				clearKeys();

				nameIndex++;

				nameBlink = 0;

				if (nameIndex > 2) {
					screen = 1;

					int i;
					// Shifts slots rank..4 down by one, pushing slot 4 into the spare sixth pair.
					// The loop ends at rank - 1, so i++ lands on rank. Example, rank 2: slots 4 to
					// 5, 3 to 4, and 2 to 3 move, and the new entry goes into slot 2.
					for (i = 4; i >= rank; i--) {
						highScores[(i + 1) * 2] = highScores[i * 2];
						highScores[(i + 1) * 2 + 1] = highScores[i * 2 + 1];
					}
					i++;

					highScores[i * 2] = score;
					highScores[i * 2 + 1] = playerName;
				}
			}
		} else if (screen == 4) {
			drawScrollingMenu(wrappedText);

			if (selectPress) {
				clearKeys();

				// Returning with the entry that opened the text keeps that entry selected.
				setMenu(1, mainMenu, 5);
			}
		} else if (screen == 3) {
			drawScrollingMenu(wrappedText);

			if (selectPress) {
				clearKeys();

				setMenu(1, mainMenu, 4);
			}
		} else if (screen == 2) {
			// Labels are rebuilt every frame from the current flag and volume, so each change
			// shows at once.
			if (soundFlag == 1)
				menuList[indexOf(optionsMenu, 7)] = Text.strings[ 7 ] +  Text.strings[9] ;
			else
				menuList[indexOf(optionsMenu, 7)] = Text.strings[ 7 ]  + Text.strings[ 8 ];

			menuList[indexOf(optionsMenu, 68)] = Text.strings[ 68 ] + volume;

			showMenuWithHints(true, 11, 12);

			if (selectPress) {
				if (menuChoice == 48) {
					setMenu(1, mainMenu, 3);
				} else if (menuChoice == 7) {
					soundFlag ^= 1;
					if (soundFlag == 0)
						sound.stop();
				} else if (menuChoice == 68) {
					// Cycles the volume through 1..5: 5 becomes 1 and 3 becomes 4. Restarting the
					// music makes the new level audible.
					volume = volume % 5 + 1;

					sound.stop();
					sound.play();
				}

				clearKeys();
			} else if (backKey) {
				setMenu(1, mainMenu, 3);

				clearKeys();
			}
		} else if (screen == 5) {
			showMenuWithHints(true, 11, 12);

			if (selectPress) {
				if (menuChoice == 12) {
					sound.stop();

					// A state of -1 makes run leave its loop and destroy the MIDlet.
					setState(-1);
				} else if (menuChoice == 13) {
					setMenu( 1, mainMenu, 6 );
				}

				clearKeys();
			} else if (backKey) {
				setMenu(1, mainMenu, 6);

				clearKeys();
			}
		}
	}

	/**
	 * Returns the blocks slot at a cell, or -1 outside the 8x8 board.
	 */
	private static int cellIndex(int x, int y) {
		if ((x >= 0) && (y >= 0) && (x < 8) && (y < 8))
			return boardGrid[x + y * 8];
		else
			return -1;
	}

	private static void setBoardCell(int x, int y, int gemIndex) {
		boardGrid[(x + y * 8)] = (byte)gemIndex;
	}

	/**
	 * Returns -1 both outside the board and for an empty gem.
	 */
	private int getGemType(int x, int y) {
		int c = cellIndex(x, y);

		if (c == -1)
			return -1;

		return blocks[c].type;
	}

	private boolean hasMatch()
	{
		// True when any cell starts a run of three equal types, to the right or downward.
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				int i = getGemType(x, y);
				if (i ==
					getGemType(x + 1, y) && i == getGemType(x + 2, y)) return true;
				if (i ==
					getGemType(x, y + 1) && i == getGemType(x, y + 2)) return true;
			}
		}
		return false;
	}

	// type 8 clears the 3x3 area around it, type 9 its whole row and column
	private void clearGroup(int x, int y) {
		int c = cellIndex(x, y);

		// Cells already clearing (animation 20) stop the recursion, which keeps chains of special
		// gems from firing each other forever.
		if (c < 0 || blocks[c].animation == 20)
			return;

		clearCell(c);

		int y2;

		if (blocks[c].type == 8) {
			for (y2 = y - 1; y2 <= y + 1; y2++) {
				for (int x2 = x - 1; x2 <= x + 1; x2++)
					clearGroup(x2, y2);
			}
		} else if (blocks[c].type == 9) {
			// The first loop passes y2 as the x coordinate, which clears row y; the second clears
			// column x.
			for (y2 = 0; y2 < 8; y2++)
				clearGroup(y2, y);
			for (y2 = 0; y2 < 8; y2++)
				clearGroup(x, y2);
		}
	}

	/**
	 * Starts the clearing animation and counts a goal-type gem. Points are only given while
	 * playPhase is 1, so cascades from the initial board fill score nothing.
	 */
	private void clearCell(int c) {
		if (blocks[c].type == goalType)
			matchesFound++;

		blocks[c].setAnimation(20, false);

		if (playPhase == 1)
			score += 10;
	}

	private void resolveMatches() {
		int x;

		// After a rotation, the first special gem (type 8 or above) among the four rotated cells
		// is fired. The cells are checked top-left, top-right, bottom-left, then bottom-right.
		if (matchToProcess) {
			int clearX = -1;

			int clearY = 0;

			if (getGemType(cursorX, cursorY) >= 8) {
				clearX = cursorX;
				clearY = cursorY;
			} else if (getGemType(cursorX + 1, cursorY) >= 8) {
				clearX = cursorX + 1;
				clearY = cursorY;
			} else if (getGemType(cursorX, cursorY + 1) >= 8) {
				clearX = cursorX;
				clearY = cursorY + 1;
			} else if (getGemType(cursorX + 1, cursorY + 1) >= 8) {
				clearX = cursorX + 1;
				clearY = cursorY + 1;
			}

			if (clearX >= 0)
				clearGroup(clearX, clearY);

			matchToProcess = false;
		}

		matchBonus4 = 0;
		matchBonus5 = 0;

		for (int y = 0; y < 8; y++)   {
			for (x = 0; x < 8; x++)
				{
				int c = getGemType(x, y);
				// Clears the whole run by advancing x inside the inner loop. Example: types
				// 3,3,3,3,1 from x=0 clear cells 0 to 3 with matchLength 4, and the outer loop
				// then continues at x=4. A 4-run adds a 4-bonus and counts as special only when
				// goalType is 0; a run of 5 or more always counts.
				if (c != -1 && c == getGemType(x + 1, y) && c == getGemType(x + 2, y)) {
					int matchLength;

					for (matchLength = 1; ; matchLength++) {
						clearCell(cellIndex(x, y));

						if (c != getGemType(x + 1, y)) {
							if (matchLength == 4)
							{
								if (goalType == 0)
									specialMatches++;
								matchBonus4++;
							}
							else if (matchLength >= 5) {
								specialMatches++;
								matchBonus5++;
							}
							break ;
						}
						x++;
					}
				}
			}
		}

		// Cleared cells keep their type until drawGame empties them after the animation. The
		// column scan therefore still finds runs that cross a row already cleared, and both are
		// cleared.
		for (x = 0; x < 8; x++)   {
			for (int y = 0; y < 8; y++)
				{
					int c = getGemType(x, y);
				if (c != -1 && c == getGemType(x, y + 1) && c == getGemType(x, y + 2)) {
					int matchLength;

					for (matchLength = 1; ; matchLength++) {
						clearCell(cellIndex(x, y));

						if (c != getGemType(x, y + 1)) {
							if ( matchLength == 4 ) {
								if ( goalType == 0 ) specialMatches++;
								matchBonus4++;
							} else if ( matchLength >= 5 ) {
								specialMatches++;
								matchBonus5++;
							}
							break ;
						}
						y++;
					}
				}
			}
		}
	}

	/**
	 * A non-empty gem whose position differs from its target is still sliding.
	 */
	private static boolean anyBlockMoving()
	{
		for (int i = 0; i < 64; i++) {
			if (blocks[i].type != -1) {
				if ((blocks[i].posX != blocks[i].targetX) || (blocks[i].posY != blocks[i].targetY))
					return true;
			}
		}
		return false;
	}

	// picks a random type that equals at most `reuse` of the four neighbours
	private int pickColor(int x, int y, int itemsCount, int reuse)
	{
		// Starts at a random type and steps through the types cyclically until no more than
		// `reuse` neighbours share it. Cells off the board give -1, which never equals a type.
		// Example, 6 types and reuse 0: with the top and left neighbours both type 2, a random 2
		// moves on to 3, which is kept.
		int c = randomInt(itemsCount);
		int top = getGemType(x, y - 1);
		int bottom = getGemType(x, y + 1);
		int left = getGemType(x - 1, y);
		int right = getGemType(x + 1, y);
		while (true) {
			int sameCount = 4;
			if (c != top)
				sameCount--;
			if (c != bottom)
				sameCount--;
			if (c != left)
				sameCount--;
			if (c != right)
				sameCount--;
			if (sameCount <= reuse)
				break;
			c = (c + 1) % itemsCount;
		}
		return c;
	}

	/**
	 * Reads value number index as a little-endian signed 16-bit value, so bytes 0xFF,0xFF give -1.
	 * Value 0 marks a scripted level, 1 is a type count or a logic record number, 2 is the goal
	 * kind, 3 the target, 4 the goal type, 5 a time limit in seconds (-1 for none), and 6 the
	 * neighbour reuse.
	 */
	private static int readLevelShort(int index) {
		return (short)((levelInfo[index << 1] & 0xFF) + ((levelInfo[(index << 1) + 1] & 0xFF) << 8));
	}

	private void loadLevel(int level) {
		try {
			levelInfo = new byte[14];

			InputStream is = getClass().getResourceAsStream("/linfo.bin");
			DataInputStream dis = new DataInputStream(is);

			// Records in linfo.bin are 14 bytes each; reading level + 1 of them leaves the wanted
			// one in levelInfo.
			for (int i = 0; i < level + 1; i++)
				readFully(dis, levelInfo, 0);

			dis.close();

			if (readLevelShort(0) == 1) {
				isLevelScripted = true;
				levelLogic = new byte[128];

				is = getClass().getResourceAsStream("/logic.bin");
				dis = new DataInputStream(is);

				// Scripted levels pick a 128-byte record from logic.bin, numbered by value 1.
				for (int i = 0; i < readLevelShort(1) + 1; i++)	{
					readFully(dis, levelLogic, 0);
				}
				dis.close();
			} else {
				isLevelScripted = false;
			}

			matchTarget = readLevelShort(3);
			goalType = readLevelShort(4);
		} catch (IOException e) {
		}
	}

	/**
	 * Draws the HUD, the progress and timer bars, and the board, then advances the match pipeline
	 * and handles cursor input. Positions on the layout are relative to (40, -40), and gem
	 * coordinates are pixels times 256. The board starts at offset (24, 44), with 24-pixel cells.
	 */
	private void drawGame() {
		Image[] i = backSprites.images;

		int x = 40;
		int y = -40;

		graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);


		graphics.drawImage(i[17], x + 30, y + 254, Graphics.TOP | Graphics.LEFT);

		drawNumber(x + 30 + i[17].getWidth() + 2, y + 253, attempts, 2, false);

		graphics.drawImage(i[16], x + 78, y + 252, Graphics.TOP | Graphics.LEFT);
		drawNumber(x + 78 + i[16].getWidth() + 2, y + 253, level + 1, 2, false);

		graphics.drawImage(i[18], x + 126, y + 254, Graphics.TOP | Graphics.LEFT);
		drawNumber(x + 126 + i[18].getWidth() + 2, y + 253, score, 6, false);

		// The bar has 25 segments of 6 pixels, filled from the bottom.
		int barFill = 0;
		int timeLimit;

		int imageIndex = -1;
		int fillImageIndex = 35;

		if (isLevelScripted) {
			imageIndex = 15;

			// Scripted bars show the moves left. For example, a target of 8 moves with 2 made
			// gives 25 - 6 = 19 segments.
			barFill = 25 - movesMade * 25 / matchTarget;

			// the level is won once the board shows the target pattern
			boolean solved = true;
			for (int j = 0; j < 64; j++) {
				if (blocks[boardGrid[j]].type != levelLogic[64 + j]) {
					solved = false;
					break;
				}
			}

			if (solved)
				playPhase = 4;

			// An empty move bar during play fails the level; the message includes the attempts
			// left unless none remain.
			if ((barFill <= 0) && (playPhase == 1))	{
				playPhase = 6;

				String txt;
				if (attempts != 0)
					txt = Text.strings[67] +"\n\n" +  Text.strings[66] + attempts;
				else
					txt = Text.strings[56];
				wrapText(txt, screenWidth - 28);
			}
		} else {
			switch (readLevelShort(2)) {
				case 0:
					// Score goals count points since the level began. For example, 300 of 500
					// fills 15 segments, rows 24 down to 10.
					barFill = (score - initScore) * 25 / matchTarget;
					imageIndex = 13;
					break;
				case 1:
					imageIndex = 19 + goalType;
					fillImageIndex = 27 + goalType;

					barFill = matchesFound * 25 / matchTarget;

					break;
				case 2:
					if (goalType == 0)
						imageIndex = 11;
					else
						imageIndex = 12;

					barFill = specialMatches * 25 / matchTarget;

					break;
			}
		}

		int progressX = x + 5 + 1;
		int progressY = y + 64 + 1;

		graphics.drawImage(i[0], x + 5, y + 64, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(i[imageIndex], x + 4, y + 219, Graphics.TOP | Graphics.LEFT);

		if (barFill > 25)
			barFill = 25;

		for (int row = 24; row >= 25 - barFill; row--){
			graphics.drawImage(i[fillImageIndex], progressX, progressY + row * 6, Graphics.TOP | Graphics.LEFT);
		}

		// Non-scripted levels are won as soon as the clamped bar is full.
		if (!isLevelScripted && (barFill == 25))	{
			playPhase = 4;
		}

		if (readLevelShort(5) != -1) {
			timeLimit = readLevelShort(5);

			int timerX = x + 223 + 1;
			int timerY = y + 64 + 1;

			graphics.drawImage(i[0], x + 223, y + 64, Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(i[14], x + 221, y + 219, Graphics.TOP | Graphics.LEFT);

			int timeLeft;
			// While not playing, the elapsed time is frozen at the moment the clock stopped.
			if (playPhase == 1)
				timeLeft = ( timeLimit - ( int ) ( ( System.currentTimeMillis() - playTime ) / 1000L ) );
			else
				timeLeft = ( timeLimit - ( int ) ( ( timerStart - playTime ) / 1000L ) );

			int timeElapsed = timeLimit - timeLeft;

			if (timeElapsed >= timeLimit && playPhase == 1) {
				playPhase = 6;

				String txt;

				if (attempts != 0)
					txt = Text.strings[20] +"\n\n" + Text.strings[66] + attempts;
				else
					txt = Text.strings[56];

				wrapText(txt, screenWidth - 28);
			}

			// Example: a limit of 60 with 30 seconds gone gives t = 12, so segments 12 to 24
			// remain drawn and the bar shrinks from the top.
			int t = timeElapsed * 25 / timeLimit;

			for (int j = t; j < 25; j++)	{
				graphics.drawImage(i[35], timerX, timerY + j * 6, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Limits drawing to the 8x8 board so gems falling in from above stay hidden.
		graphics.setClip(x + 24, y + 44, 193, 193);

		for (int j = 0; j < 64; j++) {
			if (blocks[j].type != -1)
				blocks[j].draw(false);
		}

		if ((moveState == 1) && !anyBlockMoving())
		{
			resolveMatches();

			moveState = 2;
		}
		if (moveState == 2) {
			// Gems whose clearing animation has finished become empty. The drop waits until no
			// clearing animation is still running.
			boolean ready = true;
			for (int gem = 0; gem < 64; gem++) {
				if (blocks[gem].animation == 20) {
					if (blocks[gem].animationDone)
						blocks[gem].type = -1;
					else
						ready = false;
				}
			}
			if (ready) {
				// let the cells above the emptied ones fall down
				for (int j = 0; j < 8; j++) {
					// Eight passes per column, each swapping an empty cell with the cell above it,
					// move every empty cell to the top. Gems above an empty cell get a new target
					// one row lower.
					for (int pass = 0; pass < 8; pass++) {
						for (int y2 = 1; y2 < 8; y2++) {
							int c2 = cellIndex(j, y2);
							if (blocks[c2].type == -1) {
								int c3 = cellIndex(j, y2 - 1);
								setBoardCell(j, y2 - 1, c2);
								setBoardCell(j, y2, c3);
								// The shift binds looser than the additions, so the whole pixel
								// row is converted to fixed point.
								blocks[c3].targetY = y + y2 * 24 + 44 << 8;
							}
						}
					}
				}

				moveState = 4;
			}
		}

		if ((moveState == 3) && !anyBlockMoving())
		{
			moveState = 4;
		}

		x += 24;
		y += 44;

		if (moveState == 4) {
			// Every empty cell gets a new type: random for normal levels, or the scripted start
			// layout. It then slides in from eight rows above its cell. Only the first refilled
			// cell takes a pending bonus.
			for (int y3 = 0; y3 < 8; y3++) {
				for (int x2 = 0; x2 < 8; x2++) {
					byte gem = boardGrid[x2 + y3 * 8];
					if (blocks[gem].type == -1) {
						int firstAnimation = 12;
						int type;
						if (!isLevelScripted) {
							firstAnimation = 2;
							type = pickColor(x2, y3, readLevelShort(1), readLevelShort(6));

							if (matchBonus4 > 0) {
								type = 8;
								matchBonus4 = 0;
							} else if (matchBonus5 > 0) {
								type = 9;
								matchBonus5 = 0;
							}
						} else {
							type = levelLogic[x2 + y3 * 8];
						}
						blocks[gem].type = type;
						blocks[gem].setAnimation(firstAnimation + type, false);

						blocks[gem].setPath(x + x2 * 24 << 8, (y3 - 8) * 24 << 8, x + x2 * 24 << 8, y + y3 * 24 << 8);
					}
				}
			}

			moveState = 5;
		}

		if (moveState == 5)
		{
			if( !anyBlockMoving()) {
				// A fresh match on a normal level starts another resolve pass; otherwise input is
				// accepted again.
				if (hasMatch() && !isLevelScripted) moveState = 1; else moveState = 0;
			}
		}

		// Each frame tries one random gem for an idle animation, skipping gems that are clearing
		// or still animating.
		int ri = randomInt(64);

		if ((blocks[ri] != null) && (blocks[ri].animation != 20) && blocks[ri].animationDone)
			blocks[ri].playAnimation();

		if ((moveState == 0) && (playPhase == 1)) {
			cursorBlock.setPosition(x + cursorX * 24 << 8, y + cursorY * 24 << 8);

			if (!rotated)
				cursorBlock.setAnimation(0, true);
			else
				cursorBlock.setAnimation(1, true);

			cursorBlock.draw(false);

			if (leftPress) {
				cursorX--;

				if (cursorX < 0)
					cursorX = 0;

				clearKeys();
			} else if (rightPress) {
				cursorX++;

				// The cursor covers its own cell and the cells to the right and below, so 6 is the
				// last valid column and row.
				if (cursorX > 6)
					cursorX = 6;

				clearKeys();
			} else if (upPress) {
				cursorY--;

				if (cursorY < 0)
					cursorY = 0;

				clearKeys();
			} else if (downPress) {
				cursorY++;

				if (cursorY > 6)
					cursorY = 6;

				clearKeys();
			} else if (firePress) {
				// rotate the 2x2 block under the cursor
				int i1 = cellIndex(cursorX, cursorY);
				int i2 = cellIndex(cursorX + 1, cursorY);
				int i3 = cellIndex(cursorX, cursorY + 1);
				int i4 = cellIndex(cursorX + 1, cursorY + 1);

				// 6144 is one 24-pixel cell in fixed point. With rotated set, the four gems turn
				// anticlockwise: top-left down, top-right left, bottom-right up, bottom-left
				// right.
				if (rotated) {
					blocks[i1].targetY += 6144;
					blocks[i2].targetX -= 6144;
					blocks[i3].targetX += 6144;
					blocks[i4].targetY -= 6144;

					setBoardCell(cursorX, cursorY, i2);
					setBoardCell(cursorX + 1, cursorY, i4);
					setBoardCell(cursorX, cursorY + 1, i1);
					setBoardCell(cursorX + 1, cursorY + 1, i3);
				} else {
					// Clockwise turn: top-left moves right, top-right down, bottom-right left, and
					// bottom-left up. boardGrid is updated to match.
					blocks[i1].targetX += 6144;
					blocks[i2].targetY += 6144;
					blocks[i3].targetY -= 6144;
					blocks[i4].targetX -= 6144;

					setBoardCell(cursorX, cursorY, i3);
					setBoardCell(cursorX + 1, cursorY, i1);
					setBoardCell(cursorX, cursorY + 1, i4);
					setBoardCell(cursorX + 1, cursorY + 1, i2);
				}

				// Scripted levels never resolve matches; they only count moves against the target.
				if (!isLevelScripted) {
					matchToProcess = true;
					moveState = 1;
				} else {
					movesMade++;
				}

				// Snaps the cursor to its target, so it does not glide after the move.
				cursorBlock.posX = cursorBlock.targetX;
				cursorBlock.posY = cursorBlock.targetY;

				clearKeys();
			} else if (directionPress) {
				if (rotated)
					rotated = false;
				else
					rotated = true;

				clearKeys();
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Runs over two frames. The first draws the loading banner and frees old game data, then
	 * returns so the banner is on screen before the load. The second loads the images and level
	 * data and hands over to gameplay with playPhase 0.
	 */
	private void initGame()	{
		if (stateTimer == 0) {

			drawSoftKeys(-1, -1);
			drawBackdrop();

			clearResources();

			stateTimer++;

			return;
		}

		System.gc();

		try {
			backImage = Image.createImage("/back.png");
		} catch (Exception e)
		{
		}

		boardGrid = new byte[64];
		blocks = new Gem[64];

		backSprites = new ImageBank("back", true, false);
		itemSprites = new ImageBank("items", true, false);

		loadLevel(level);

		if (isLevelScripted)
			loadedLevelType = 1;
		else {
			loadedLevelType = 2;
		}

		playPhase = 0;

		setState(4);
	}

	private void updateGameplay() {
		// the level clock only runs while playing
		if (playPhase == 1) {
			// When play resumes, the stopped time is added to playTime, so pauses do not count
			// against the limit.
			if (isClockRunning) {
				playTime += System.currentTimeMillis() - timerStart;
				isClockRunning = false;
			}
		} else {
			if (!isClockRunning) {
				timerStart = System.currentTimeMillis();
				isClockRunning = true;
			}
		}

		sound.play();

		if (playPhase == 0) {
			// Empty gems with an identity grid and moveState 4 make the first drawGame fill the
			// whole board from above.
			for (int j = 0; j < 64; j++) {
				blocks[j] = new Gem(itemSprites, -1, -1, 2, false);
				blocks[j].type = -1;
				boardGrid[j] = (byte)j;
			}
			cursorX = 0;
			cursorY = 0;
			cursorBlock = new Gem(itemSprites, 0, 0, 0, true);
			moveState = 4;
			specialMatches = 0;
			matchesFound = 0;
			movesMade = 0;

			initScore = score;
			String txt = "";

			if (isLevelScripted) {
				txt += Text.strings[37] + matchTarget + Text.strings[38];
			} else {
				switch (readLevelShort(2)) {
					case 0:
						txt += Text.strings[23] + matchTarget + Text.strings[ 24 ];
						break;
					case 1:
						txt += Text.strings[25] + "\n" +  matchTarget  + Text.strings[26 + goalType] + Text.strings[34] + "\n";
						break;
					case 2:
						txt += Text.strings[35];
						if (goalType == 0)
							txt += Text.strings[42];
						else
							txt += Text.strings[43];
						txt += Text.strings[ 22] + "\n" + matchTarget  + Text.strings[36] + "\n";
						break;
				}
			}

			txt += Text.strings[39];
			if (readLevelShort(5) == -1)
				txt += Text.strings[41];
			else
				txt += readLevelShort(5) + Text.strings[40];

			// The narrower width leaves room for the wider level-text frame.
			wrapText(txt, screenWidth - 56);

			playTime = System.currentTimeMillis();
			timerStart = playTime;

			// One drawGame call starts the board fill so it is under way behind the intro text.
			drawGame();

			playPhase = 5;
		}
		if (playPhase == 5) {
			if (isLevelScripted) {
				// show the target pattern under the level text
				int cellSize = backSprites.images[19].getWidth();

				int height = 63 + cellSize * 8;
				int top = (screenHeight - height) / 2 - 10;

				int x = (screenWidth - cellSize * 8) / 2;
				int y = top + 63;

				drawMenuList(wrappedText, -1, top, screenWidth - 56, height, false);

				for (int cellY = 0; cellY < 8; cellY++) {
					for (int cellX = 0; cellX < 8; cellX++) {
						int imgIndex = 19 + levelLogic[64 + cellX + cellY * 8];
						graphics.drawImage(backSprites.images[imgIndex], x + cellX * cellSize, y + cellY * cellSize, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				drawMenuList(wrappedText, -1, -1, -1, -1, false);
			}

			drawSoftKeys(11, -1);

			if (selectPress) {
				clearKeys();

				playPhase = 1;
			}
		} else if (playPhase == 1)	{
			drawGame();

			if (backKey) {
				menuSelection = 2;

				playPhase = 2;

				// The pause menu has the ids 15 (resume), 7 (sound) and 16 (quit).
				setMenu(1, pauseMenu, 15);
				clearKeys();
			} else if (leftSoftKey) {
				// The left soft key brings the goal text back.
				playPhase = 5;

				clearKeys();
			}

			if (playPhase == 1)
				drawSoftKeys(126, 8);
		} else if (playPhase == 6) {
			drawGame();

			// The result waits 21 frames, clearing keys each frame, so a key held from play cannot
			// dismiss it.
			if (delay > 20) {
				drawScrollingMenu(wrappedText);

				drawSoftKeys(11, -1);

				if (selectPress) {
					clearKeys();

					// Each dismissal uses an attempt. The level restarts until attempts drops
					// below zero, and then the loading state takes over and checks for a high
					// score.
					attempts--;

					delay = 0;

					if (attempts < 0) {
						clearKeys();

						stateTimer = 0;

						setState(6);
					} else {
						playPhase = 0;
					}
				}
			} else {

				delay++;
				clearKeys();
			}
		} else if (playPhase == 4) {
			drawGame();

			if (delay > 20) {
				drawText(0, 0, Text.strings[18] + Text.strings[ 19 ], 3);

				drawSoftKeys(11, -1);

				if (selectPress) {
					clearKeys();
					stateTimer = 0;
					delay = 0;
					level++;

					// Unlocks the next level, up to 50. Finishing level 50 goes through loading to
					// the menu, where the ending text is shown.
					if (level + 1 > maxLevel)
						maxLevel = level + 1;
					if (maxLevel > 50)
						maxLevel = 50;

					showIntroNext = false;

					sound.stop();

					if (level == 50) {
						setState(6);

						showIntroNext = true;
					} else
						setState(3);
				}
			} else {
				delay++;
				clearKeys();
			}
		}
		// This check is separate from the chain above, so the pause menu appears in the same frame
		// as the back press. It draws over the last game frame still in the buffer.
		if (playPhase == 2) {
			if (sound.isAvailable()) {
				if (soundFlag == 1)
					menuList[indexOf(pauseMenu, 7)] = Text.strings[ 7 ] +  Text.strings[9] ;
				else
					menuList[indexOf(pauseMenu, 7)] = Text.strings[ 7 ]  + Text.strings[ 8 ];
			}

			showMenuWithHints(true, 11, -1);

			if (selectPress) {
				if (menuChoice == 16) {
					stateTimer = 0;

					setState(6);
				} else if (menuChoice == 7) {
					soundFlag ^= 1;
					if (soundFlag == 0)
						sound.stop();
				} else if (menuChoice == 15) {
					playPhase = 1;
				}

				clearKeys();
			}
		}
	}

	/**
	 * Dropping these lets the garbage collector reclaim them before the next load.
	 */
	private static void clearResources() {
		backImage = null;
		backSprites = null;
		blocks = null;
		boardGrid = null;
		itemSprites = null;
		levelInfo = null;
		levelLogic = null;
	}

	private void updateLoading() {
		// Same two-frame pattern as initGame. Before the font exists, only the clock image can be
		// shown.
		if (stateTimer == 0) {
			drawSoftKeys(-1, -1);

			sound.stop();

			if (fontImages == null) {
				graphics.setClip(0, 0, screenWidth, screenHeight);

				graphics.drawImage(clockImage, (screenWidth - clockImage.getWidth()) / 2, (screenHeight - clockImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else
				drawBackdrop();

			stateTimer = 2;

			return;
		}

		clearResources();

		System.gc();

		if (fontImages == null) {
			clockImage = null;
			fontImages = new ImageBank("font", true, false);
		}
		rank = -1;
		newHighScore = false;
		// The first slot whose score is beaten becomes the rank; an equal score does not qualify.
		for (int i = 0; i < 5; i++) {
			if (score > highScores[i << 1]) {
				rank = i;
				newHighScore = true;
				break;
			}
		}

		stateTimer = 0;

		screen = 0;

		setState(2);
	}

	private void drawBackdrop() {
		graphics.setColor( 5208265 );

		graphics.fillRect( 0, 0, screenWidth, screenHeight );

		drawText( 0, 0, Text.strings[ 17 ], 3 );

	}

	/**
	 * Shares its monitor with run. frameReady is cleared and waiters are notified on every call,
	 * including skipped ones, so run never stays blocked. The 25 ms check keeps updates to at most
	 * 40 per second.
	 */
	public final synchronized void paint(Graphics g) {
		// the first frames only read the screen size and clear it
		if (resizeCounter != 0) {
			screenHeight = getHeight();
			screenWidth = getWidth();

			g.setColor(16777215);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);

			resizeCounter--;
		} else if (!hidden) {
			if(System.currentTimeMillis() - lastFrameTime  >= 25L) {
				lastFrameTime = System.currentTimeMillis();
				updateState();
				g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );

				frame++;

				// Keys are only cleared after a released key has been seen by one full update.
				if ( keyReleased )
					clearKeys();
			}
		}

		frameReady = false;
		notifyAll();
	}

	/**
	 * Reads 4 bytes as a little-endian int; writeInt below stores the same layout.
	 */
	private static int readInt(byte[] buf, int pos) {
		int value = buf[pos] & 255;
		value += (buf[pos + 1] & 255) << 8;
		value += (buf[pos + 2] & 255) << 16;
		value += (buf[pos + 3] & 255) << 24;
		return value;
	}

	private static void writeInt(byte[] buf, int pos, int val) {
		buf[pos] = (byte)(val & 255);
		buf[pos + 1] = (byte)(val >> 8 & 255);
		buf[pos + 2] = (byte)(val >> 16 & 255);
		buf[pos + 3] = (byte)(val >> 24 & 255);
	}

	private void loadHighScores() {
		try {
			// Record layout: bytes 0-2 hold sound, maxLevel and volume. Bytes 7 onward hold
			// five entries of 8 bytes each, a score followed by a packed name.
			byte[] data = new byte[64];

			RecordStore rs = RecordStore.openRecordStore("VMSHIFTERS", true);

			// Only record 1 is used. On first run, defaults are written: volume 3, one unlocked
			// level, and scores of 10000, 8000, 6000, 4000 and 2000.
			if (rs.getNumRecords() > 0) {
				rs.getRecord(1, data, 0);

				soundFlag = data[0];
				maxLevel = data[1];
				volume = data[2];
			} else {
				volume = 3;
				maxLevel = 1;

				data[0] = (byte)soundFlag;
				data[1] = (byte)maxLevel;
				data[2] = (byte)volume;

				for (int j = 0; j < 5; j++) {
					writeInt(data, 7 + j * 8, (5 - j) * 2000);

					writeInt(data, 7 + j * 8 + 4, 2960685);
				}

				rs.addRecord(data, 0, data.length);
			}
			for (int i = 0; i < 5; i++) {
				highScores[(i << 1)] = readInt(data, 7 + i * 8);
				highScores[(i << 1) + 1] = readInt(data, 7 + i * 8 + 4);
			}
			// An exception leaves the values read so far, and highScores stays zero for unread
			// slots.
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final void saveHighScores() {
		try {
			byte[] data = new byte[64];

			data[0] = (byte)soundFlag;
			data[1] = (byte)maxLevel;
			data[2] = (byte)volume;
			for (int i = 0; i < 5; i++) {
				writeInt(data, 7 + i * 8, highScores[(i << 1)]);

				writeInt(data, 7 + i * 8 + 4, highScores[(i << 1) + 1]);
			}
			// Opens without creating, relying on the store made by loadHighScores, and writes the
			// same 64-byte layout back to record 1.
			RecordStore rs = RecordStore.openRecordStore("VMSHIFTERS", false);

			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void clearKeys(){
		downPress  =  false;
		rightPress =  false;
		leftPress  =  false;
		backKey    =  false;
		upPress    =  false;

		leftSoftKey=false;

		firePress=false;
		selectPress=false;
		directionPress=false;

		keyReleased=false;
	}

	/**
	 * Each key sets flags that updates read. Number keys are tested before the game action, so 2,
	 * 4, 5, 6, 8 and 0 keep their own meaning; 1 and 3 are ignored. A getGameAction failure leaves
	 * the action at 0.
	 */
	public final void keyPressed(int keyCode) {
		if (keyReleased) {
			return;
		}

		int gameAction = 0;

		lastKey = keyCode;

		// '*' and the left soft key confirm, '#' and the right soft key go back
		if (lastKey == KEY_STAR) {
			leftSoftKey = true;
			selectPress = true;
			return;
		}
		if (lastKey == KEY_POUND) {
			backKey = true;
			return;
		}
		if (lastKey == -6) {
			leftSoftKey = true;
			selectPress = true;
			return;
		}
		if (lastKey == -7) {
			backKey = true;
			return;
		}

		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception ex) {
		}

		if (lastKey == KEY_NUM1)
			return;
		if (lastKey == KEY_NUM2) {
			upPress = true;
			return;
		}
		if (lastKey == KEY_NUM3)
			return;
		if (lastKey == KEY_NUM4) {
			leftPress = true;
			return;
		}
		if (lastKey == KEY_NUM5) {
			firePress = true;
			selectPress = true;
			return;
		}
		if (lastKey == KEY_NUM6) {
			rightPress = true;
			return;
		}
		if (lastKey == KEY_NUM8) {
			downPress = true;
			return;
		}
		if (lastKey == KEY_NUM0) {
			directionPress = true;
			return;
		}
		if (gameAction == UP) {
			upPress = true;
			return;
		}
		if (gameAction == DOWN) {
			downPress = true;
			return;
		}
		if (gameAction == LEFT) {
			leftPress = true;
			return;
		}
		if (gameAction == RIGHT) {
			rightPress = true;
			return;
		}
		if (gameAction == FIRE) {
			firePress = true;
			selectPress = true;
		}
	}

	public final void keyReleased(int keyCode) {
		keyReleased = true;
	}

	/**
	 * Stops the sound; paint keeps signalling run but skips updates while hidden.
	 */
	public final void hideNotify() {
		sound.stop();
		hidden = true;
	}

	public final void showNotify() {
		hidden = false;
	}
}
