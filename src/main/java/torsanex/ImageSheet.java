package torsanex;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds one PNG per frame of a packed sheet: a shared palette block, then per frame its offsets,
 * size and raw scanlines wrapped in a single stored deflate block.
 */
final public class ImageSheet {

  public Image[] images;
  private short[] offsetX;
  private short[] offsetY;

  public ImageSheet(String res, int type) {
    load(res, -1, null, 0);
  }

  private void load(String resource, int type, boolean[] sustainedColors, int flags) {
    InputStream input = null;
    try {
      byte[] buf;

      if ((input = getClass().getResourceAsStream(resource)) == null) {
        throw new Exception("FILE NOT FOUND");
      }

      int bitDepth = input.read();
      int width = readUnsignedShort(input);
      int height = readUnsignedShort(input);
      // The palette entry count is one byte of RGB triples; zero means the full 256 entries, 768
      // bytes.
      int length = readUnsignedByte(input) * 3;

      if (length == 0) {
        length = 768;
      }

      // Twelve extra bytes hold the 8-byte PLTE length and tag header plus the 4-byte CRC read
      // after the palette.
      buf = new byte[length + 12];
      System.arraycopy(pngTemplate, 61, buf, 0, 8);
      buf[2] = (byte) (length >> 8);
      buf[3] = (byte) length;
      readFully(input, buf, 8, length + 4);
      images = new Image[readUnsignedByte(input)];
      offsetX = new short[images.length];
      offsetY = new short[images.length];

      for (int i = 0; i < images.length; ++i) {

        offsetX[i] = (short) readUnsignedShort(input);
        width = readUnsignedShort(input);
        offsetY[i] = (short) readUnsignedShort(input);
        height = readUnsignedShort(input);

        // A zero-width or zero-height frame leaves its image slot null.
        if (width == 0) {
          continue;
        }
        if (height == 0) {
          continue;
        }

        // Each scanline carries one leading filter byte, so a 10x4 frame needs 11 * 4 = 44 bytes.
        int dataLength = (width + 1) * height;

        // A single stored block holds at most 65535 bytes, so dataLength must stay within that for
        // this layout.
        int result =  33 + buf.length + 4 + 6 + 5 + dataLength + 8 + 12;
        if ((flags & 1) == 0) {
          result +=13;
        }

        byte[] data = new byte[result];
        int idx = 33 + buf.length;

        System.arraycopy(pngTemplate, 0, data, 0, 29);

        data[18] = (byte) (width >> 8);
        data[19] = (byte) width;
        data[22] = (byte) (height >> 8);
        data[23] = (byte) height;
        // The IHDR CRC covers its tag and fields, bytes 12 to 28, which is why crc32 starts at
        // byte 12.
        writeBigEndianInt(data, 29, crc32(12, 29, data));
        System.arraycopy(buf, 0, data, 33, buf.length);

        // transparency chunk, only when bit 0 of the flags is clear
        if ((flags & 1) == 0) {
          System.arraycopy(pngTemplate, 29, data, idx, 13);
          idx += 13;
        }

        // IDAT length is the 2-byte zlib header, 5-byte block header, the data and the 4-byte
        // checksum read below: dataLength + 11.
        writeBigEndianInt(data, idx, dataLength + 11);
        idx += 4;

        System.arraycopy(pngTemplate, 42, data, idx, 6);
        idx += 6;

        // stored deflate block header: final flag, length, one's complement of length
        int index = 0;

        data[idx + index++] = 1;
        data[idx + index++] = (byte) dataLength;
        data[idx + index++] = (byte) (dataLength >> 8);
        int invertedLength = 65535 - dataLength;
        data[idx + index++] = (byte) invertedLength;
        data[idx + index++] = (byte) (invertedLength >> 8);
        idx += index;

        readFully(input, data, idx, dataLength);
        idx += dataLength;
        // The 8 bytes read here supply the zlib checksum and the IDAT CRC, so the stream must
        // contain them precomputed.
        readFully(input, data, idx, 8);
        idx += 8;
        System.arraycopy(pngTemplate, 49, data, idx, 12);
        images[i] = Image.createImage(data, 0, data.length);
      }
    } catch (Exception ex) {
      throw new RuntimeException(resource + ": " + ex);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
    }
    System.gc();
  }

  /** The PNG file template used to construct PNG files when decoding images. The file is split into segments to allow for data
   * to be inserted. */
  private static byte[] pngTemplate = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
      0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, (byte) 230, (byte) 216, 102, 73, 68, 65, 84, 120, (byte) 218, 1,
      0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130, 0, 0, 0, 0, 80, 76, 84, 69};

  /** The CRC table used in PNG generation. */
  private static long[] crcTable;

  /** Write an int to specified position in a byte array.
   *
   * @param buffer The byte array to write to.
   * @param index The array index to write the int on.
   * @param value The value to be written. */
  private static void writeBigEndianInt(byte[] buffer, int index, int value) {
    buffer[index++] = (byte) (value >> 24);
    buffer[index++] = (byte) (value >> 16);
    buffer[index++] = (byte) (value >> 8);
    buffer[index] = (byte) value;
  }

  /** Computes a CRC32 over the byte buffer up to the excluded end byte, used for PNG file generation.
   *
   * @param start Unused; the CRC always starts at byte 12.
   * @param end The end byte, excluded.
   * @param buffer The byte array.
   * @return The CRC32. */
  private static int crc32(int start, int end, byte[] buffer) {
    // Only valid for the IHDR chunk, since the start position is fixed at 12.
    int i, j, crc = 0;
    if (crcTable == null) {
      crcTable = new long[256];
      for (i = 0; i < 256; i++) {
        long n = i;
        for (j = 7; j >= 0; j--) {
          int bit = ((n & 1) == 1) ? 1 : 0;
          n >>= 1;
          if (bit != 0) {
            n ^= 0xEDB88320L;
          }
        }
        crcTable[i] = n;
      }
    }
    long n = 0xFFFFFFFFL;
    for (i = 12; i < end; i++) {
      long c = crcTable[(int) ((n ^ buffer[i]) & 0xff)];
      n >>= 8;
      n ^= c;
    }
    return (int) (n ^ 0xFFFFFFFFL);
  }

  /** Fills the given byte array with data from the given InputStream from the start index up to the given number of bytes.
   *
   * @param inputStream The InputStream to read from.
   * @param buffer The byte buffer to read data into.
   * @param start The start index of the buffer to write data into.
   * @param byteCount The maximum number of bytes to read.
   * @throws IOException */
  private static void readFully(final InputStream inputStream, final byte[] buffer, final int start, final int byteCount) throws IOException {
    // Stops early at end of stream without reporting it, leaving the rest of the buffer untouched.
    int i = inputStream.read(buffer, start, byteCount);
    int j = start;
    int remaining = byteCount;
    while (remaining > 0 && i >= 0) {
      remaining -= i;
      j += i;
      i = inputStream.read(buffer, j, remaining);
    }
  }

  /** Read one unsigned byte.
   *
   * @param inputStream The InputStream to read from.
   * @return The unsigned byte. */
  private static int readUnsignedByte(final InputStream inputStream) throws IOException {
    return inputStream.read() & 0xFF;
  }

  /** Read one little-endian unsigned short.
   *
   * @param inputStream The InputStream to read from.
   * @return The unsigned short. */
  private static int readUnsignedShort(final InputStream inputStream) throws IOException {
    // End of stream returns -1, which becomes 0xFF in the low byte and a negative high part.
    return (inputStream.read() & 0xFF) | (inputStream.read() << 8);
  }
}
