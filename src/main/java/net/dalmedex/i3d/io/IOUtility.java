/*
 * Reads and writes the primitive fields of a binary stream: unsigned numbers of 1 to 8 bytes
 * stored least significant byte first, floats as their raw 32-bit patterns, 16-float transforms,
 * zero-terminated UTF-8 strings, identifiers sized by a total count, and images. Each write method
 * has a read counterpart, and nothing carries a type tag or length besides strings and images, so
 * callers must read fields in the order and with the sizes they were written. Images pass through
 * a temporary PNG file in the system temp directory.
 */
package net.dalmedex.i3d.io;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.dalmedex.common.io.FastFileInputStream;
import net.dalmedex.common.io.FastFileOutputStream;

public class IOUtility {

  private IOUtility() {
  }

  /**
   * Smallest byte count that holds an unsigned value: up to 255 takes 1, up to 65535 takes 2, up
   * to 16777215 takes 3, anything larger 4; e.g. 300 needs 2.
   */
  public static final int getRequiredBytes(final int count) {
    if (count < 0)
      throw new IllegalArgumentException("Number must be unsigned");
    int requiredBytes = 4;
    if (count <= 255) {
      requiredBytes = 1;
    } else if (count <= 65535) {
      requiredBytes = 2;
    } else if (count <= 16777215) {
      requiredBytes = 3;
    }

    return requiredBytes;
  }

  /**
   * Always 64 bytes with no length prefix, which readTransform reads back.
   */
  public static final void writeTransform(final OutputStream out, final float[] toWrite) throws IOException {
    if (toWrite.length != 16) {
      throw new IllegalArgumentException("Array must be of size 16");
    }
    for (int i = 0; i < 16; i++) {
      writeFloat(out, toWrite[i]);
    }
  }

  public static final float[] readTransform(final InputStream in) throws IOException {
    float[] result = new float[16];
    for (int i = 0; i < 16; i++) {
      result[i] = readFloat(in);
    }
    return result;
  }

  /**
   * A null string is written as only the terminator, so it reads back as "" rather than null.
   */
  public static final void writeString(final OutputStream out, final String toWrite) throws IOException {
    if (toWrite != null) {
      out.write(toWrite.getBytes(StandardCharsets.UTF_8));
    }
    out.write(0);
  }

  /**
   * Stops at the first zero byte, which is consumed but not kept, so text must not contain U+0000,
   * which UTF-8 also encodes as a zero byte.
   */
  public static final String readString(final InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // reads up to the terminating zero byte
    int c = in.read();
    while (c != 0) {
      if (c == -1) {
        throw new EOFException("Unexpected end of i3d data");
      }
      buffer.write(c);
      c = in.read();
    }
    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * The width depends on totalCount, not id, so the reader must pass the same totalCount; e.g.
   * with 1000 items every id takes 2 bytes.
   */
  public static final void writeIdentifier(final OutputStream out, final int id, final int totalCount) throws IOException {
    writeNumber(out, id, getRequiredBytes(totalCount));
  }

  public static final int readIdentifier(final InputStream in, final int totalCount) throws IOException {
    return (int) readNumber(in, getRequiredBytes(totalCount));
  }

  /**
   * Byte i holds bits 8i to 8i+7, so 0x1234 in 2 bytes is written as 0x34, 0x12; bits above the
   * requested width are dropped.
   */
  public static final void writeNumber(final OutputStream out, final long toWrite, final int bytes) throws IOException {
    byte[] b = new byte[bytes];
    for (int i = 0; i < bytes; i++) {
      b[i] = (byte) ((toWrite >> (i * 8)) & 0xff);
    }
    out.write(b);
  }

  public static final long readNumber(final InputStream in, final int bytes) throws IOException {
    long result = 0;
    for (int i = 0; i < bytes; i++) {
      int b = in.read();
      if (b == -1) {
        throw new EOFException("Unexpected end of i3d data");
      }
      result += ((long) (b & 0xff)) << (i * 8);
    }
    return result;
  }

  public static final void writeInt(final OutputStream out, final int toWrite) throws IOException {
    writeNumber(out, toWrite, Integer.BYTES);
  }

  /**
   * The cast keeps the low 32 bits, so bytes FF FF FF FF read back as -1, matching writeInt(-1).
   */
  public static final int readInt(final InputStream in) throws IOException {
    return (int) readNumber(in, Integer.BYTES);
  }

  public static final long readLong(final InputStream in) throws IOException {
    return readNumber(in, Long.BYTES);
  }

  public static final void writeFloat(final OutputStream out, final float toWrite) throws IOException {
    writeInt(out, Float.floatToIntBits(toWrite));
  }

  public static final void writeFloatArray(final OutputStream out, final float[] toWrite) throws IOException {
    for (int i = 0; i < toWrite.length; i++) {
      writeFloat(out, toWrite[i]);
    }
  }

  public static final float readFloat(final InputStream in) throws IOException {
    return Float.intBitsToFloat(readInt(in));
  }

  public static final float[] readFloatArray(final InputStream in, final int size) throws IOException {
    float[] rv = new float[size];
    for (int i = 0; i < rv.length; i++) {
      rv[i] = IOUtility.readFloat(in);
    }
    return rv;
  }

  /**
   * Expects width, height, image type and PNG byte length, in the order writeBufferedImage writes
   * them. PNG bytes are copied to a randomly named temp file, decoded with ImageIO, and the file
   * is deleted even if decoding fails.
   */
  public static final BufferedImage readBufferedImage(final InputStream in) throws IOException {
    BufferedImage bi = null;
    int w = readInt(in);
    int h = readInt(in);
    int t = readInt(in);
    int size = readInt(in);
    if (size > 0) {
      int rnd = (int) (Math.random() * Integer.MAX_VALUE);
      String tmp = System.getProperty("java.io.tmpdir");
      tmp += File.separator + rnd + ".png";
      File f = new File(tmp);

      try {
        FastFileOutputStream foutput = new FastFileOutputStream(f);
        try {
          for (int i = 0; i < size; i++) {
            int c = in.read();
            if (c == -1) {
              break;
            }
            foutput.write((byte) c);
          }
        } finally {
          foutput.close();
        }
        bi = ImageIO.read(f);
      } finally {
        if (f.exists()) {
          f.delete();
        }
      }
    } else {
      // Zero length means no PNG bytes follow, so an empty image of the recorded size and type is
      // built.
      bi = new BufferedImage(w, h, t);
    }
    return bi;
  }

  public static final void writeBufferedImage(final OutputStream out, final BufferedImage toWrite) throws IOException {
    int w = toWrite.getWidth();
    int h = toWrite.getHeight();

    writeInt(out, w);
    writeInt(out, h);
    writeInt(out, toWrite.getType());

    int rnd = (int) (Math.random() * Integer.MAX_VALUE);
    String tmp = System.getProperty("java.io.tmpdir");
    tmp += File.separator + rnd + ".png";
    File f = new File(tmp);
    ImageIO.write(toWrite, "png", f);

    int size = 0;
    if (f.exists()) {
      size = (int) f.length();
    }
    // The written length tells readBufferedImage exactly how many following bytes belong to the
    // image.
    writeInt(out, size); // temp length
    if (size > 0) {
      FastFileInputStream finput = new FastFileInputStream(f);

      try {
        int result;
        while ((result = finput.read()) != -1) {
          out.write(result);
        }
      } finally {
        finput.close();
        if (f.exists()) {
          f.delete();
        }
      }
    }
  }

  public static final void writeLong(final OutputStream out, final long toWrite) throws IOException {
    writeNumber(out, toWrite, Long.BYTES);
  }

}
