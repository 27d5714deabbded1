/*
 * Checks that an image written by IOUtility reads back in memory with the same size and every
 * pixel's ARGB value, and that I3dTextureType picks lossy or lossless from a file's extension and
 * rejects any other.
 */
package net.dalmedex.i3d.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class IOUtilityTest {

    @Test
    void embeddedImageReadsBackTheSamePixels() throws IOException {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                // Alpha is 0x80 in every pixel, so the round trip must also keep transparency; for
                // x=2, y=1 the value is 0x80A07821 (red 160, green 120, blue 33).
                image.setRGB(x, y, 0x80000000 | (x * 80 << 16) | (y * 120 << 8) | 33);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtility.writeBufferedImage(out, image);

        BufferedImage read = IOUtility.readBufferedImage(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(3, read.getWidth());
        assertEquals(2, read.getHeight());
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                assertEquals(image.getRGB(x, y), read.getRGB(x, y));
            }
        }
    }

    @Test
    void textureTypeFollowsTheExtension() {
        assertEquals(I3dTextureType.TEXTURE_TYPE_LOSSY, I3dTextureType.getTextureType(new File("a.jpg")));
        // The upper-case name expects extension matching to ignore case.
        assertEquals(I3dTextureType.TEXTURE_TYPE_LOSSLESS, I3dTextureType.getTextureType(new File("B.PNG")));
        assertThrows(IllegalArgumentException.class, () -> I3dTextureType.getTextureType(new File("c.gif")));
    }
}
