/*
 * Returns images for a resource name: "font", matched case-insensitively, loads them from the
 * bundled sheet, while any other name returns the passed array.
 */
package torsanex;

import javax.microedition.lcdui.Image;

public final class FontImages {

  private static Image[] fontImages;

  public static Image[] selectImages(String resource, Image[] fontImages) {
    if (resource.equalsIgnoreCase("font")) {
      // Every "font" call reloads the sheet and also stores the result in the static field.
      return FontImages.fontImages = (new ImageSheet("/torsanex/font.bin", 0)).images;
    }
    return fontImages;
  }
}
