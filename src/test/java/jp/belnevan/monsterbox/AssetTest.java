package jp.belnevan.monsterbox;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    private MainActivity a;

    @Before
    public void start() {
        a = App.start();
    }

    /** A pixel's four bytes, as copyPixelsToBuffer writes them, read as one big-endian int. */
    private static int rgba(ByteBuffer pixels, int index) {
        return pixels.order(ByteOrder.BIG_ENDIAN).getInt(index * 4);
    }

    @Test
    public void loadImageCopiesThePixelsAndPacksTheSize() {
        ByteBuffer pixels = ByteBuffer.allocateDirect(64 * 96 * 4);
        assertEquals((96 << 16) | 64, a.asset_loadImage("launch.png", pixels));
        // The splash is 0x203060 throughout; Skia's native order is RGBA or BGRA by build.
        int last = rgba(pixels, 64 * 96 - 1);
        assertTrue(last == 0x203060ff || last == 0x603020ff);
        assertEquals(0, a.asset_loadImage("missing.png", pixels));
    }

    @Test
    public void loadBitmapSubsamplesOrResamplesAndKeepsOne() {
        Bitmap full = a.asset_loadBitmap("launch.png", 1.0f);
        Bitmap half = a.asset_loadBitmap("launch.png", 0.5f);
        assertTrue(full.isRecycled());
        assertEquals(32, half.getWidth());
        assertEquals(48, half.getHeight());

        Bitmap three_quarters = a.asset_loadBitmap("launch.png", 0.75f);
        assertTrue(half.isRecycled());
        assertEquals(48, three_quarters.getWidth());
        assertEquals(72, three_quarters.getHeight());
        assertEquals(0xff203060, three_quarters.getPixel(47, 71));

        a.asset_loadBitmapRelease();
        assertTrue(three_quarters.isRecycled());
        assertNull(a.asset_loadBitmap("missing.png", 1.0f));
    }

    @Test
    public void loadBitmapBufferScalesAndMirrors() {
        // Black then white, which read the same in either byte order.
        ByteBuffer pixels = ByteBuffer.allocateDirect(2 * 4).putInt(0x000000ff).putInt(0xffffffff);
        pixels.rewind();
        Bitmap mirrored = a.asset_loadBitmapBuffer(pixels, 2, 1, -2.0f, 1.0f);
        assertEquals(4, mirrored.getWidth());
        assertEquals(0xffffffff, mirrored.getPixel(0, 0));
        assertEquals(0xff000000, mirrored.getPixel(3, 0));
    }

    @Test
    public void drawStringDrawsLightTextOverADarkShadow() {
        ByteBuffer pixels = ByteBuffer.allocateDirect(96 * 48 * 4);
        a.drawString("HI", pixels, 96, 48, 3.0f, true);
        boolean text = false, shadow = false;
        for (int i = 0; i < 96 * 48; i++) {
            text |= rgba(pixels, i) == 0xddddddff;
            shadow |= rgba(pixels, i) == 0x222222ff;
        }
        assertTrue(text);
        assertTrue(shadow);
        assertEquals(0, rgba(pixels, 96 * 48 - 1));
    }
}
