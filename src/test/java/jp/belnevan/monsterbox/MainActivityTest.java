package jp.belnevan.monsterbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void assertSizes(int... expected) {
        assertArrayEquals(expected, new int[] { MainActivity.gl_width, MainActivity.gl_height,
            MainActivity.gl_fbuf_w, MainActivity.gl_fbuf_h, MainActivity.gl_disp_w, MainActivity.gl_disp_h });
    }

    @Test
    public void startAppliesTheCoreLimitsAndFitsTheDefaultScreen() {
        MainActivity a = App.start();

        assertEquals(Arrays.asList("ndkActivity(0,0)", "ndkActivity(0,1)"), App.core());
        assertEquals(480, MainActivity.GL_HEIGHT_MIN);
        assertFalse(MainActivity.TABLET);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // 320x470dp at mdpi: too short for the portrait branch, so the buffer fits the screen.
        assertSizes(480, 705, 960, 1410, 320, 470);
        FrameLayout layout = App.layout(a);
        assertEquals(320, layout.getLayoutParams().width);
        assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(layout.getChildAt(1) instanceof ImageView);
        assertTrue(a.gl_pause);

        App.idleFor(1600);
        assertEquals(1, layout.getChildCount());
        assertFalse(a.gl_pause);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void eachStartComputesItsOwnSizes() {
        App.start();
        assertSizes(360, 640, 720, 1280, 360, 640);

        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        App.start();
        assertSizes(480, 705, 960, 1410, 320, 470);
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void deviceFacts() {
        MainActivity a = App.start();
        assertTrue(MainActivity.TABLET);

        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("ja", a.getLanguage());
            assertEquals("JP", a.getCountry());
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(System.currentTimeMillis(), a.getTime_msec(), 1000);
    }

    @Test
    public void lifecycleReachesTheCore() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.ad_manager_init();
        a.ad_banner_init("banner", 0, null, null);
        a.ad_update(true, 0, false, 0, 0);
        App.idle();
        assertTrue(a.ad_loaded());
        a.onDrawFrame(null);

        c.pause().resume();
        assertEquals(0, a.lib_draw0);
        a.onWindowFocusChanged(false);
        assertTrue(a.gl_pause);
        a.onWindowFocusChanged(true);
        assertFalse(a.gl_pause);

        c.pause().stop().destroy();
        assertFalse(a.ad_loaded());
        assertEquals(Arrays.asList("ndkActivity(0,0)", "ndkActivity(0,1)", "ndkActivity(2,0)", "ndkActivity(2,0)",
            "ndkActivity(1,0)"), App.core());
    }

    @Test
    public void launchUrlLastsUntilTheFirstPause() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("jp.belnevan.monsterbox://stage/3"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity a = c.get();
        assertTrue(a.scheme_isLaunch());
        assertEquals("jp.belnevan.monsterbox://stage/3", a.scheme_getUrl());
        c.pause();
        assertFalse(a.scheme_isLaunch());

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.belnevan.monsterbox://news")));
        assertEquals("jp.belnevan.monsterbox://news", a.scheme_getUrl());
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(a.scheme_isLaunch());
    }

    @Test
    public void renderingDrawsOneStepOnlyWhileNotPaused() throws Exception {
        MainActivity a = App.start();
        // The GL thread has a looper of its own; onSurfaceCreated prepares it.
        Thread gl = new Thread(() -> a.onSurfaceCreated(null, null));
        gl.start();
        gl.join();
        a.onSurfaceChanged(null, 960, 1410);
        a.onDrawFrame(null);
        a.gl_pause = false;
        a.onDrawFrame(null);
        SystemClock.sleep(100);
        a.onDrawFrame(null);

        assertEquals(Arrays.asList("ndkGLRenderer(0,0)", "ndkGLRenderer(1,0)", "ndkGLRenderer(2,1)", "ndkGLRenderer(2,1)"),
            App.core().subList(2, 6));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void touchesReachTheCoreInGamePoints() {
        MainActivity a = App.start();
        GLSurfaceView view = (GLSurfaceView) App.layout(a).getChildAt(0);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = 3 + 4 * i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 * (i + 1);
            coords[i].y = 200 * (i + 1);
        }
        int second_down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int action : new int[] { second_down, MotionEvent.ACTION_MOVE }) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }

        // 640x940px at density 2 is 320x470 game points: half a pixel each.
        assertEquals(Arrays.asList("ndkTouchEvent(5,7,100.0,200.0)", "ndkTouchEvent(2,3,50.0,100.0)",
            "ndkTouchEvent(2,7,100.0,200.0)"), App.core().subList(2, 5));
    }

    @Test
    public void backIsConsumedAndEveryKeyUpReachesTheCore() {
        MainActivity a = App.start();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));

        assertFalse(a.isFinishing());
        assertEquals(Arrays.asList("ndkKeyEvent(0,0,4)", "ndkKeyEvent(0,1,24)"), App.core().subList(2, 4));
    }

    @Test
    public void accelerometerEventsReachTheCore() {
        MainActivity a = App.start();
        ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
        a.accele_start(0.02f);
        assertTrue(sensors.getListeners().isEmpty());

        // Without an accelerometer nothing registers; the next start looks again.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        a.accele_start(0.02f);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accel).setValues(new float[] { 1, 2, 9.5f }).setTimestamp(77).build());
        assertEquals("ndkAcceleEvent(77,1.0,2.0,9.5)", App.core().get(2));

        a.accele_stop();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(Surface.ROTATION_0, a.getRotation());
    }

    @Test
    public void sleepDisableKeepsTheScreenOn() {
        MainActivity a = App.start();
        a.setSleepDisable(true);
        App.idle();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        a.setSleepDisable(false);
        App.idle();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void musicLoadsAnAssetAndPlaysAtAPitch() throws Exception {
        MainActivity a = App.start();
        // The core reaches these private methods through JNI.
        Method load = MainActivity.class.getDeclaredMethod("bgm_load", MediaPlayer.class, String.class);
        Method pitch = MainActivity.class.getDeclaredMethod("bgm_setPitch", MediaPlayer.class, float.class);
        load.setAccessible(true);
        pitch.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer bgm = new MediaPlayer();

        assertEquals(true, load.invoke(a, bgm, "missing.ogg"));
        assertEquals(false, load.invoke(a, bgm, "launch.png"));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(bgm).getState());
        pitch.invoke(a, bgm, 1.5f);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bgm).getState());
    }
}
