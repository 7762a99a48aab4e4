package jp.belnevan.monsterbox;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
    private static final byte[] SAVE = "level=7".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void filesSaveLoadAndSizeInTheFilesDir() {
        MainActivity a = App.start();
        assertFalse(a.file_save("save.dat", ByteBuffer.wrap(SAVE)));
        assertTrue(new File(a.getFilesDir(), "save.dat").exists());
        assertEquals(SAVE.length, a.file_size("save.dat"));

        ByteBuffer buff = ByteBuffer.allocate(64);
        assertFalse(a.file_load("save.dat", buff));
        assertEquals(SAVE.length, buff.limit());
        assertEquals("level=7", StandardCharsets.US_ASCII.decode(buff).toString());
        assertTrue(a.file_load("save.dat", ByteBuffer.allocate(4)));
        assertTrue(a.file_load("none.dat", buff));
    }

    @Test
    public void cacheFilesSaveLoadAndSizeInTheCacheDir() {
        MainActivity a = App.start();
        assertFalse(a.file_save_cache("news.dat", ByteBuffer.wrap(SAVE)));
        assertTrue(new File(a.getCacheDir(), "news.dat").exists());
        assertEquals(SAVE.length, a.file_size_cache("news.dat"));
        assertEquals(0, a.file_size("news.dat"));

        ByteBuffer buff = ByteBuffer.allocate(64);
        assertFalse(a.file_load_cache("news.dat", buff));
        assertEquals("level=7", StandardCharsets.US_ASCII.decode(buff).toString());
        assertTrue(a.file_load_cache("news.dat", ByteBuffer.allocate(4)));
        assertTrue(a.file_load_cache("none.dat", buff));
    }
}
