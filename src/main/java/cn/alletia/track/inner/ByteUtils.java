/*
 * Converts between ints and big-endian byte arrays, decodes UTF-8 and copies byte ranges. Bad
 * arguments make the methods return "", 0 or null instead of throwing.
 */
package cn.alletia.track.inner;

public class ByteUtils {

  public static String bytesToUtf8(byte[] by) {
    String res = "";
    try {
      // A failure, such as a null array, is swallowed and yields "".
      res = new String(by, "UTF-8");
    } catch (Exception e) {

    }
    return res;
  }
  
  public static String bytesToUtf8(byte[] by, int offset, int len) {
    String res = "";
    // offset + len must fit in the array; for example, length 4 with offset 2 and len 3 returns
    // "".
    if (by == null || offset < 0 || len < 0 || by.length < offset + len) {
      return res;
    }

    byte[] array = new byte[len];
    int index = 0;
    for (int i = offset; i < offset + len; i++) {
      array[index] = by[i];
      index++;
    }
    res = bytesToUtf8(array);

    return res;
  }

  public static byte[] intToByte(int v) {
    byte[] buf = new byte[1];
    // Keeps only the low 8 bits, so 0x1234 becomes {0x34}.
    buf[0] = (byte) (v & 0x000000FF);
    return buf;
  }

  public static byte[] intToBytesOfLength(int v, int len) {
    if (len > 4 || len < 1) {
      return null;
    }
    byte[] buf = new byte[len];
    for (int i = 0; i < len; ++i) {
      // Most significant byte first; for v = 0x01020304 and len = 2 the shifts are 8 and 0, giving
      // {0x03, 0x04}.
      buf[i] = (byte) ((v >> 8 * (len - i - 1)) & 0xFF);
    }
    return buf;
  }

  public static int bytesToInt(byte[] buf) {
    int res = 0;
    // More than four bytes returns 0; four bytes can yield a negative value, for example {0xFF,
    // 0xFF, 0xFF, 0xFF} gives -1.
    if (buf == null || buf.length > 4) {
      return res;
    }
    for (int i = 0; i < buf.length; ++i) {
      // The mask stops sign extension, so {0x01, 0x80} gives 0x0180 = 384.
      res |= (0xFF & buf[i]) << 8 * (buf.length - i - 1);
    }

    return res;
  }

  public static int bytesToInt(byte[] by, int offset, int len) {
    int res = 0;
    if (by == null || offset < 0 || len < 0 || by.length < offset + len) {
      return res;
    }

    byte[] array = new byte[len];
    int index = 0;
    for (int i = offset; i < offset + len; i++) {
      array[index] = by[i];
      index++;
    }
    res = bytesToInt(array);

    return res;
  }

  public static byte[] shortToBytes(int v) {
    byte[] buf = new byte[2];

    // Only the low 16 bits of v are kept.
    buf[0] = (byte) (v >> 8 & 0xFF);
    buf[1] = (byte) (v & 0x000000FF);

    return buf;
  }

  public static byte[] intToBytes(int v) {
    byte[] buf = new byte[4];

    buf[0] = (byte) (v >> 24 & 0xFF);
    buf[1] = (byte) (v >> 16 & 0xFF);
    buf[2] = (byte) (v >> 8 & 0xFF);
    buf[3] = (byte) (v & 0x000000FF);

    return buf;
  }

  public static byte[] mediumToBytes(int v) {
    byte[] buf = new byte[3];

    buf[0] = (byte) (v >> 16 & 0xFF);
    buf[1] = (byte) (v >> 8 & 0xFF);
    buf[2] = (byte) (v & 0x000000FF);

    return buf;
  }

  public static byte[] copyBytes(byte[] by, int offset, int len) {
    if (by == null || offset < 0 || len < 0 || by.length < offset + len) {
      return null;
    }
    byte[] res = new byte[len];
    for (int i = offset; i < offset + len; i++) {
      res[i - offset] = by[i];
    }
    return res;
  }

}
