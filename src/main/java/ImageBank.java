import javax.microedition.lcdui.Image;

import torsanex.FontImages;
import torsanex.ImageSheet;

/**
 * The frames of one packed sheet: "font" is the font sheet, any other name the sheet /name.bin.
 */
public final class ImageBank {

	public Image[] images;

	public ImageBank(String name, boolean shared, boolean linked) {
		// Frames that FontImages gives no sheet for come from /name.bin instead.
		images = FontImages.selectImages(name, null);

		if (images == null)
			images = new ImageSheet("/" + name + ".bin", 0).images;
	}
}
