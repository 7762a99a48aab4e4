/*
 * Runs a native game in one full-screen activity. onCreate works out a fixed-size GLSurfaceView
 * framebuffer from the display and a set of static size limits, then shows a fading launch.png
 * splash over it. After that, lifecycle, touch, key, accelerometer and per-frame render calls are
 * forwarded to the ndk_main library through the native methods at the end. Rendering stays stopped
 * while the volatile gl_pause is true; it starts true and is cleared by the splash animation, a
 * failed splash load or window focus. The helpers for assets, files, HTTP, ads, the web view and
 * URLs take plain values and ByteBuffers, and those that touch views post to handler, which exists
 * only after onCreate.
 */
package jp.belnevan.monsterbox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own GLSurfaceView.Renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame
 * run on the GL thread, while lifecycle and input callbacks run on the UI thread.
 */
public class MainActivity extends FragmentActivity implements GLSurfaceView.Renderer {

    private GLSurfaceView mGLView;
    private Handler handler;
    private FrameLayout layout;
    /**
     * Set in onCreate: true when smallestScreenWidthDp is at least 600 on API 13 and later, and
     * for every API 11 or 12 device.
     */
    public static boolean TABLET = false;
    public static boolean GL_DEPTH = false;
    /**
     * Game-area limits in dp; they start at 0 here and are read by onCreate right after the first
     * ndkActivity call to choose orientation and sizes.
     */
    public static int GL_WIDTH_MIN = 0;
    public static int GL_WIDTH_MAX = 0;
    public static int GL_HEIGHT_MIN = 0;
    public static int GL_HEIGHT_MAX = 0;
    /**
     * gl_width/gl_height are the game area in dp, gl_fbuf_* the GL framebuffer in pixels (game
     * size times gl_scale), gl_disp_* the on-screen layout in pixels and gl_dp_* that layout in
     * dp.
     */
    public static int gl_width;
    public static int gl_height;
    public static int gl_fbuf_w;
    public static int gl_fbuf_h;
    public static int gl_disp_w;
    public static int gl_disp_h;
    public static int gl_dp_w;
    public static int gl_dp_h;
    public static float gl_scale;
    /**
     * Cleared in onCreate before it is read, so setRequestedOrientation gets the fixed LANDSCAPE
     * or PORTRAIT value rather than the sensor-following one.
     */
    public static boolean ORIENTATION_SENSOR = true;
    /**
     * Data of the ACTION_VIEW intent that started or reached the activity; null otherwise, and
     * cleared again on every onPause.
     */
    private Uri scheme_url = null;

    /**
     * Every activity result is routed to webview_close, which reacts only to request code 400.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        DebugLog.Log("onActivityResult");
        webview_close(requestCode, resultCode, intent);
    }

    public boolean scheme_isLaunch() {
        return (scheme_url != null);
    }

    /**
     * Call only after scheme_isLaunch returns true; with scheme_url null, toString throws
     * NullPointerException.
     */
    public String scheme_getUrl() {
        return scheme_url.toString();
    }

    /**
     * A null intent, or any action other than ACTION_VIEW, clears the stored URL, so a plain
     * launcher start never reports a scheme launch.
     */
    private void scheme_setUrl(Intent intent) {
        if(intent == null) {
            scheme_url = null;
            return;
        }

        String action = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action)) {
            scheme_url = intent.getData();
        } else {
            scheme_url = null;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.Log("onCreate");

        scheme_setUrl(getIntent());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        TABLET = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            if(this.getResources().getConfiguration().smallestScreenWidthDp >= 600)
            {
                TABLET = true;
                DebugLog.Log("Tablet mode");
            }
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1){
            TABLET = true;
            DebugLog.Log("Tablet mode");
        }

        // This first native lifecycle call comes before GL_WIDTH_MIN and the other limits are read
        // below; the second call, (0, 1), comes once the view tree is built.
        ndkActivity(0, 0);

        ORIENTATION_SENSOR = false;
        // Landscape is chosen when the minimum width exceeds the minimum height; if both are 0 the
        // result is portrait.
        boolean landscape = (GL_WIDTH_MIN > GL_HEIGHT_MIN);
        setRequestedOrientation(
            ORIENTATION_SENSOR?
            ((landscape)? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            : ((landscape)? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        );

        // Created on the UI thread, so Runnables posted to it from other threads run on the UI
        // thread.
        handler = new Handler();

        // 画面サイズと描画サイズの計算
        DisplayMetrics disp = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(disp);
        int disp_w = disp.widthPixels;
        int disp_h = disp.heightPixels;
        // Metrics may follow the device's current orientation, so width and height are swapped to
        // match the requested one: a landscape game given 1080x1920 metrics works with 1920x1080.
        if((landscape && disp.widthPixels < disp.heightPixels) || (!landscape && disp.widthPixels > disp.heightPixels)){
            disp_w = disp.heightPixels;
            disp_h = disp.widthPixels;
        }

        // Converts pixels to dp by dividing by density and truncating: 1920 px at density 3.0
        // gives 640 dp.
        int dp_w = (int)(disp_w / disp.density);
        int dp_h = (int)(disp_h / disp.density);
        DebugLog.Log(String.format("%d*%dpx (%d*%ddp)", disp_w, disp_h, dp_w, dp_h));

        layout = new FrameLayout(this);

        // Zero marks the framebuffer as not yet sized, which the fit-to-screen fallback below
        // checks.
        gl_fbuf_w = gl_fbuf_h = 0;
        // Portrait branch: the dp width must lie within the limits and the dp height must meet the
        // minimum. A taller screen is capped at GL_HEIGHT_MAX, so with GL_HEIGHT_MAX 640, dp_h 700
        // and density 3.0, gl_height is 640 and gl_disp_h is (int)(640 * 3.0 + 0.5) = 1920 instead
        // of the full height.
        if(!landscape && (GL_WIDTH_MIN <= dp_w && dp_w <= GL_WIDTH_MAX) && (GL_HEIGHT_MIN <= dp_h)){
            // 縦画面
            gl_width = dp_w;
            gl_height = (dp_h > GL_HEIGHT_MAX)? GL_HEIGHT_MAX : dp_h;
            // disp_w / gl_width is integer division, and the four checks that follow leave 2.0 for
            // every quotient: 1 becomes 2, 2 stays 2, 3 becomes 2, 4 becomes 3 then 2, and 5 or
            // more becomes 4, then 3, then 2.
            gl_scale = disp_w / gl_width;
            if(gl_scale < 2.0f){ gl_scale = 2.0f; }
            if(gl_scale > 4.0f){ gl_scale = 4.0f; }
            if(gl_scale == 4.0f){ gl_scale = 3.0f; }
            if(gl_scale == 3.0f){ gl_scale = 2.0f; }
            gl_fbuf_w = (int)(gl_width * gl_scale);
            gl_fbuf_h = (int)(gl_height * gl_scale);
            gl_disp_w = disp_w;
            gl_disp_h = (dp_h > GL_HEIGHT_MAX)? (int)(gl_height * disp.density + 0.5f) : disp_h;
        }else if(landscape && (GL_HEIGHT_MIN <= dp_h && dp_h <= GL_HEIGHT_MAX) && (GL_WIDTH_MIN <= dp_w)){
            // 横画面
            gl_height = dp_h;
            gl_width = (dp_w > GL_WIDTH_MAX)? GL_WIDTH_MAX : dp_w;
            gl_scale = disp_h / gl_height;
            if(gl_scale < 2.0f){ gl_scale = 2.0f; }
            if(gl_scale > 4.0f){ gl_scale = 4.0f; }
            if(gl_scale == 4.0f){ gl_scale = 3.0f; }
            if(gl_scale == 3.0f){ gl_scale = 2.0f; }
            gl_fbuf_h = (int)(gl_height * gl_scale);
            gl_fbuf_w = (int)(gl_width * gl_scale);
            gl_disp_h = disp_h;
            gl_disp_w = (dp_w > GL_WIDTH_MAX)? (int)(gl_width * disp.density + 0.5f) : disp_w;
        }

        // This fit-to-screen path runs only while one of gl_fbuf_* is 0, which happens when
        // neither orientation branch matched.
        if(gl_fbuf_w == 0 || gl_fbuf_h == 0){
            // 縮小率に応じて描画のリサイズをする
            final float ratio_gl = (float)GL_WIDTH_MAX / (float)GL_HEIGHT_MAX;
            final float ratio_dev = (float)disp_w / (float)disp_h;
            if(ratio_dev < ratio_gl){
                // 端末の縦幅に合わせる
                gl_height = GL_HEIGHT_MAX;
                gl_width = (int)(gl_height * ratio_dev);
                if(gl_width < GL_WIDTH_MIN){ gl_width = GL_WIDTH_MIN; }
                gl_scale = disp_h / gl_height;
            }else{
                // 端末の横幅に合わせる
                gl_width = GL_WIDTH_MAX;
                gl_height = (int)(gl_width / ratio_dev);
                if(gl_height < GL_HEIGHT_MIN){ gl_height = GL_HEIGHT_MIN; }
                gl_scale = disp_w / gl_width;
            }

            if(gl_scale < 2.0f){ gl_scale = 2.0f; }
            if(gl_scale > 4.0f){ gl_scale = 4.0f; }
            if(gl_scale == 4.0f){ gl_scale = 3.0f; }
            if(gl_scale == 3.0f){ gl_scale = 2.0f; }

            gl_fbuf_w = (int)(gl_width * gl_scale);
            gl_fbuf_h = (int)(gl_height * gl_scale);

            // Both axes take the smaller of the two fit factors, so the framebuffer keeps its
            // aspect ratio. The rounded size is then clamped to the screen, and Gravity.CENTER in
            // setContentView centres the layout, leaving bars on the other axis.
            float disp_scale_w = (float)disp_w / (float)gl_fbuf_w;
            float disp_scale_h = (float)disp_h / (float)gl_fbuf_h;
            if(disp_scale_w < disp_scale_h){
                disp_scale_h = disp_scale_w;
            }else{
                disp_scale_w = disp_scale_h;
            }

            gl_disp_w = (int)(gl_fbuf_w * disp_scale_w + 0.5f);
            gl_disp_h = (int)(gl_fbuf_h * disp_scale_h + 0.5f);

            if(gl_disp_w > disp_w){ gl_disp_w = disp_w; }
            if(gl_disp_h > disp_h){ gl_disp_h = disp_h; }
        }
        // Displayed size in dp, which the touch handler uses to convert pixel coordinates.
        gl_dp_w = (int)(gl_disp_w / disp.density);
        gl_dp_h = (int)(gl_disp_h / disp.density);

        mGLView = new GLSurfaceView(this) {
            public boolean onTouchEvent(MotionEvent e) {
                // Masking drops the pointer-index bits, so secondary pointers arrive as
                // ACTION_POINTER_DOWN or ACTION_POINTER_UP, and their index comes from
                // getActionIndex.
                int act = e.getAction() & MotionEvent.ACTION_MASK;

                final int cnt;
                int idx;
                // A move event carries positions for all active pointers, so each one is
                // forwarded. For down and up events only the pointer at the action index is sent,
                // and the loop runs once.
                if(act == MotionEvent.ACTION_MOVE) {
                    idx = 0;
                    cnt = e.getPointerCount();
                }else{
                    idx = e.getActionIndex();
                    cnt = idx + 1;
                }

                for(int i = idx; i < cnt; i++){
                    final int   id = e.getPointerId(i);
                    // Scales view pixels by gl_dp_w / gl_disp_w: x 540, on a layout 1080 px wide
                    // shown as 360 dp, gives 180.
                    final float x = e.getX(i) * ((float)gl_dp_w / (float)gl_disp_w);
                    final float y = e.getY(i) * ((float)gl_dp_h / (float)gl_disp_h);
                    ndkTouchEvent(act, id, x, y);
                }
                return true;
            }
        };

        // The boolean form of setEGLConfigChooser requests a depth buffer only when GL_DEPTH is
        // true.
        mGLView.setEGLConfigChooser(GL_DEPTH);
        // Fixes the surface buffer at the framebuffer size; the system scales it to the gl_disp_w
        // by gl_disp_h layout size given in setContentView.
        mGLView.getHolder().setFixedSize(gl_fbuf_w, gl_fbuf_h);

        mGLView.setRenderer(this);
        layout.addView(mGLView);

        // The splash covers the GL view and fades from opaque to clear over 500 ms after a 1000 ms
        // delay; fill-after keeps it clear until the posted removal runs.
        try{
            final ImageView imageView = new ImageView(this);
            InputStream splash = getResources().getAssets().open("launch.png");
            Bitmap bitmap = BitmapFactory.decodeStream(splash);
            splash.close();
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            AlphaAnimation fade = new AlphaAnimation(1, 0);
            fade.setStartOffset(1000);
            fade.setDuration(500);
            fade.setFillAfter(true);
            fade.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationEnd(Animation animation){
                    layout.post(new Runnable(){
                        public void run(){
                            layout.removeView(imageView);
                        }
                    });
                    // LAUNCH_TYPE picks when rendering starts: 0 unpauses as the fade starts, 1
                    // only when it ends, and any other value leaves gl_pause to the focus
                    // callback.
                    if(LAUNCH_TYPE == 1){ gl_pause = false; }
                }
                public void onAnimationRepeat(Animation animation){ }
                public void onAnimationStart(Animation animation){ if(LAUNCH_TYPE == 0){ gl_pause = false; } }
            });

            imageView.startAnimation(fade);
            layout.addView(imageView);
        }catch(IOException e){
            gl_pause = false;
        }

        ndkActivity(0, 1);
        setContentView(layout, new FrameLayout.LayoutParams(gl_disp_w, gl_disp_h, Gravity.CENTER));

        DebugLog.Log(String.format("gl:%d*%dpt  fbuf:%d*%dpx  disp:%d*%dpx  scale:%4.2f",
                gl_width, gl_height, gl_fbuf_w, gl_fbuf_h, gl_disp_w, gl_disp_h, gl_scale)
        );
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent, and the scheme URL is
        // refreshed from that intent.
        setIntent(intent);
        DebugLog.Log("onNewIntent");

        scheme_setUrl(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.Log("onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.Log("onStart");
    }

    /**
     * Losing window focus, for example under a dialog, pauses rendering and regaining it resumes.
     * This can clear gl_pause before the splash rules in onCreate would.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        gl_pause = !hasFocus;
    }


    @Override
    protected void onResume() {
        DebugLog.Log("onResume");
        super.onResume();

        mGLView.onResume();
        ad_resume();

        // Zeroing the frame timestamps makes the next onDrawFrame reseed them relative to the
        // current time, so time spent paused does not count as late frames.
        lib_draw2 = 0;
        lib_draw1 = 0;
        lib_draw0 = 0;
        lib_draw_dt = 0;
    }

    @Override
    protected void onPause() {
        DebugLog.Log("onPause");

        // The GL thread and ads are paused before native code receives mode 2. The scheme URL is
        // cleared, so scheme_isLaunch reports false after the user returns.
        mGLView.onPause();
        ad_pause();
        ndkActivity(2, 0);

        scheme_setUrl(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DebugLog.Log("onDestroy");
        // Native teardown (mode 1) runs first; then the view, activity, handler and layout
        // references are cleared and the ads destroyed.
        ndkActivity(1, 0);
        mGLView = null;
        activity = null;
        handler = null;
        layout = null;
        ad_destroy();

        super.onDestroy();
    }

    /* Activity */
    public void onFinish(int state, final String message) {
        // Rendering is paused at once, and the dialog is built on the UI thread. State 0 shows
        // ExitDialog with the rectangle ad; state 1 shows an alert with message whose button ends
        // the task (finishAffinity on API 16 and later, otherwise finish). Any other state only
        // pauses.
        gl_pause = true;

        handler.post(new Runnable() {
            public void run() {
                if (state == 0) {
                    ExitDialog dialog = new ExitDialog();
                    dialog.ad_rect = ad_rect;
                    dialog.show(activity.getSupportFragmentManager(), "Quit");
                } else if (state == 1) {
                    SimpleAlertDialog dialog = new SimpleAlertDialog();
                    dialog.message = message;
                    dialog.ok = "exit";
                    dialog.listener = new SimpleAlertDialog.Listner() {
                        @Override
                        public void onEvent(int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            } else {
                                finish();
                            }
                        }
                    };
                    dialog.show(activity.getSupportFragmentManager(), "Exit");
                }
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean ret = false;

        // Only the back key is consumed and sent to native code as a key-down; every other key
        // goes to the default handling.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
            ndkKeyEvent(0, 0, keyCode);
            ret = true;
        }

        if(ret == false){
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event){
        // Every key-up, not only back, reaches native code, and the default handling still runs.
        ndkKeyEvent(0, 1, keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /* accele */
    private SensorManager sensorManager = null;
    private final SensorEventListener accelerometerListener = new SensorEventListener(){
        public void onAccuracyChanged(Sensor sensor, int ac){}

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Passes the event timestamp in nanoseconds and the x, y and z acceleration to
                // native code.
                ndkAcceleEvent(event.timestamp, event.values[0], event.values[1], event.values[2]);
            }
        }
    };

    /**
     * interval is in seconds: below 0.01 maps to FASTEST, below 0.04 to GAME, below 0.13 to UI and
     * anything else to NORMAL, so 0.02 gives SENSOR_DELAY_GAME.
     */
    public void accele_start(float interval) {
        if(sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // On a device with no accelerometer, sensorManager stays null, so the lookup repeats
            // on each call and nothing is registered.
            if(sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() <= 0) {
                sensorManager = null;
            }
        }

        if(sensorManager != null) {
            int rate;
            if(interval < 0.01f) {
                rate = SensorManager.SENSOR_DELAY_FASTEST;
            } else if(interval < 0.04f) {
                rate = SensorManager.SENSOR_DELAY_GAME;
            } else if(interval < 0.13f) {
                rate = SensorManager.SENSOR_DELAY_UI;
            } else {
                rate = SensorManager.SENSOR_DELAY_NORMAL;
            }

            sensorManager.registerListener(
                accelerometerListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                rate
            );
        }
    }

    /**
     * Unregisters from the default accelerometer; does nothing when accele_start found none.
     */
    public void accele_stop() {
        if(sensorManager != null) {
            sensorManager.unregisterListener(accelerometerListener,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        }
    }

    public int getRotation(){
        // Returns one of the Surface.ROTATION_* constants for the default display.
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /* GLSurface */
    private boolean looper_flag = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Looper.prepare throws if it is called twice on the same thread, and the surface can be
        // created more than once, so the flag makes the call happen only the first time.
        if(looper_flag == false){
            looper_flag = true;
            Looper.prepare();
        }
        DebugLog.Log("onSurfaceCreated");
        ndkGLRenderer(0, 0);
        DebugLog.Log("onSurfaceCreated end");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        DebugLog.Log(String.format("onSurfaceChanged (w*h:%d*%d)", width, height));
        // The width and height are only logged; native code gets mode 1 without them.
        ndkGLRenderer(1, 0);
    }

    /**
     * Times in ms of the last three frames, newest first, plus the accumulated lateness beyond a
     * 17 ms frame; only lib_draw0 enters the lateness sum.
     */
    long lib_draw0 = 0;
    long lib_draw1 = 0;
    long lib_draw2 = 0;
    int lib_draw_dt = 0;
    /**
     * Compile-time switches for the step count passed to native rendering; all of them are false
     * here.
     */
    public static final boolean GL_SCALE_3X = false;
    public static final boolean GL_SCALE_4X = false;
    public static final boolean GL_FRAMESKIP = false;
    public static final boolean GL_FBUF_DEVICE = false;

    public void onDrawFrame(GL10 gl) {
        // Unseeded timestamps (0 after construction or onResume) are backdated by one, two and
        // three frame lengths, so the first delta is exactly 17 ms and adds no lateness.
        if(lib_draw0 == 0){ lib_draw0 = System.currentTimeMillis() - 17; }
        if(lib_draw1 == 0){ lib_draw1 = System.currentTimeMillis() - 33; }
        if(lib_draw2 == 0){ lib_draw2 = System.currentTimeMillis() - 50; }
        long now = System.currentTimeMillis();
        // Lateness accumulates: a 50 ms gap adds 33, giving loop = (int)(33 / 16.67) = 1. Then 17
        // is subtracted, leaving 16, and loop becomes 2.
        lib_draw_dt += (now - lib_draw0) - 17;

        // 60fps 基準で遅れたフレーム数
        float frame_ms = (1000 / 60.0f);
        int loop = (int)(lib_draw_dt / frame_ms);

        if(loop > 0){ lib_draw_dt -= (17 * loop); }
        loop++;

        // With every switch false, the else branch sets loop to 1; GL_FRAMESKIP would clamp the
        // catch-up count to the range 1 to 3.
        if(GL_SCALE_4X){ loop = 4; }
        else if(GL_SCALE_3X){ loop = 3; }
        else if(GL_FRAMESKIP){ loop = (loop <= 0)? 1 : ((loop > 3)? 3 : loop); }
        else{ loop = 1; }

        // While paused the native frame is skipped, but the timestamps and the lateness sum keep
        // updating.
        if(gl_pause != true){
            ndkGLRenderer(2, loop);
        }

        lib_draw2 = lib_draw1;
        lib_draw1 = lib_draw0;
        lib_draw0 = now;
    }

    /* AD */
    private AdManager ad_man = null;
    /**
     * Created by the *_init methods and released in ad_destroy; each stays null if its init was
     * not called or got an empty ad id.
     */
    private AdBanner ad_banner = null;
    private AdBanner ad_rect = null;
    private AdInterstitial ad_inter = null;

    /**
     * Must run first, because ad_update skips all work while ad_man is null.
     */
    public void ad_manager_init(){
        ad_man = new AdManager();
    }

    /**
     * size indexes the table below: 0 BANNER, 1 LARGE_BANNER, 2 FULL_BANNER, 3 LEADERBOARD.
     * Out-of-range values or an empty id leave ad_banner unchanged.
     */
    public void ad_banner_init(String adid, int size, String image, String link){
        if(adid == null || adid.equals("")){ return; }
        if(size < 0 || size > 3){ return; }

        AdSize[] ad_size = { AdSize.BANNER, AdSize.LARGE_BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD };
        ad_banner = new AdBanner(activity, adid, ad_size[size]);

        if(ad_banner != null) {
            // The dummy image and link are stored only when both are non-empty.
            if (image != null && !image.equals("") && link != null && !link.equals("")) {
                ad_banner.dummy_image = image;
                ad_banner.dummy_link = link;
            }
        }
    }

    public void ad_rect_init(String adid, String image, String link){
        if(adid == null || adid.equals("")){ return; }

        ad_rect = new AdBanner(activity, adid, AdSize.MEDIUM_RECTANGLE);

        if(ad_rect != null) {
            if (image != null && !image.equals("") && link != null && !link.equals("")) {
                ad_rect.dummy_image = image;
                ad_rect.dummy_link = link;
            }
        }
    }

    public void ad_inter_init(String adid){
        if(adid == null || adid.equals("")){ return; }

        ad_inter = new AdInterstitial(activity, adid);
    }

    public void ad_update(boolean banner_show, int banner_pos, boolean rect_show, int rect_pos, int inter_show){
        // UI スレッドで実行する
        if(ad_man != null){
            // Posted to handler so the ad views change on the UI thread; inter_show 1 also shows
            // the interstitial when one exists.
            handler.post(new Runnable() {
                public void run() {
                    ad_man.update_request(ad_banner, ad_rect, ad_inter);
                    ad_man.update_banner(layout, ad_banner, banner_show, banner_pos, ad_rect, rect_show, rect_pos);
                    if(inter_show == 1 && ad_inter != null){ ad_inter.show(); }
                }
            });
        }
    }

    public boolean ad_isInterstitialLoaded(){
        return (ad_inter != null && ad_inter.isLoaded());
    }

    /**
     * Converts a position in game units to display pixels by gl_disp_w / gl_width: with 1080 px
     * showing 320 units, dpx 100 gives (int)337.5 = 337.
     */
    public void ad_move(int dpx, int dpy){
        if(ad_banner != null){
            float scale_x = (float)gl_disp_w / (float)gl_width;
            float scale_y = (float)gl_disp_h / (float)gl_height;

            int px = (int)(dpx * scale_x);
            int py = (int)(dpy * scale_y);
            // update_margin is raised only when the pixel offset changes, so repeated calls with
            // the same position leave it as it is.
            if(ad_banner.dx != px || ad_banner.dy != py){
                ad_banner.dx = px;
                ad_banner.dy = py;
                ad_banner.update_margin = true;
            }
        }
    }

    /**
     * Same conversion and change check as ad_move, applied to the rectangle ad.
     */
    public void ad_rect_move(int dpx, int dpy){
        if(ad_rect != null){
            float scale_x = (float)gl_disp_w / (float)gl_width;
            float scale_y = (float)gl_disp_h / (float)gl_height;

            int px = (int)(dpx * scale_x);
            int py = (int)(dpy * scale_y);
            if(ad_rect.dx != px || ad_rect.dy != py){
                ad_rect.dx = px;
                ad_rect.dy = py;
                ad_rect.update_margin = true;
            }
        }
    }

    public boolean ad_loaded(){
        return (ad_banner == null)? false : ad_banner.isLoaded();
    }

    public boolean ad_rect_loaded(){
        return (ad_rect == null)? false : ad_rect.isLoaded();
    }

    /**
     * Driven from onPause, onResume and onDestroy; each of these skips any ad that was never
     * created.
     */
    private void ad_pause(){
        if(ad_banner != null){ ad_banner.pause(); }
        if(ad_rect != null){ ad_rect.pause(); }
        if(ad_inter != null){ ad_inter.pause(); }
    }

    private void ad_resume(){
        if(ad_banner != null){ ad_banner.resume(); }
        if(ad_rect != null){ ad_rect.resume(); }
        if(ad_inter != null){ ad_inter.resume(); }
    }

    private void ad_destroy(){
        if(ad_banner != null){ ad_banner.destroy(); }
        if(ad_rect != null){ ad_rect.destroy(); }
        if(ad_inter != null){ ad_inter.destroy(); }

        ad_man = null;
        ad_banner = null;
        ad_rect = null;
        ad_inter = null;
    }

    /* Util */
    public int asset_loadImage(String name, ByteBuffer pixel){
        // Decodes the asset unscaled as ARGB_8888 into pixel from position 0, so pixel needs width
        // * height * 4 bytes. It returns (height << 16) | width, so 256x128 gives 0x00800100, and
        // both sizes must be below 65536 to survive the packing; 0 means the asset could not be
        // opened.
        int wh = 0;

        try{
            InputStream istr = getResources().getAssets().open(name);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(istr, null, opts);
            istr.close();

            pixel.position(0);
            bitmap.copyPixelsToBuffer(pixel);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            bitmap.recycle();

            wh = ((h << 16) | w);
        }catch(IOException e){
            wh = 0;
        }

        return wh;
    }

    /**
     * Single slot shared by asset_loadBitmap and asset_loadBitmapBuffer; asset_loadBitmap recycles
     * the previous bitmap first, so a caller must be done with it before the next load.
     */
    private Bitmap bitmap_tmp = null;
    public Bitmap asset_loadBitmap(String name, float scale){
        asset_loadBitmapRelease();

        InputStream istr = null;
        try{
            istr = getResources().getAssets().open(name);
        }catch(IOException e){
            return null;
        }

        float sx = 1.0f / scale;
        // Power-of-two reductions decode directly with inSampleSize: scale 0.25 gives sx 4 and a
        // quarter-size bitmap. Other scales, including enlargements such as 2.0 (sx 0.5), decode
        // at full size and then resample, so scale 0.75 on 200x100 gives 150x75.
        if(sx == 1.0f ||  sx == 2.0f || sx == 4.0f || sx == 8.0f || sx == 16.0f || sx == 32.0f || sx == 64.0f || sx == 128.0f || sx == 256.0f || sx == 512.0f){
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = (int)sx;
            bitmap_tmp = BitmapFactory.decodeStream(istr, null, opts);

        }else{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap tmp_bitmap = BitmapFactory.decodeStream(istr, null, opts);

            tmp_bitmap.setHasAlpha(true);
            int w = tmp_bitmap.getWidth();
            int h = tmp_bitmap.getHeight();
            bitmap_tmp = Bitmap.createScaledBitmap(tmp_bitmap, (int)(w * scale), (int)(h * scale), true);

            tmp_bitmap.recycle();
        }
        // The stream is closed on both paths, and a failure to close is ignored.
        try{ istr.close(); }catch(IOException e){ }

        return bitmap_tmp;
    }

    public void asset_loadBitmapRelease(){
        if(bitmap_tmp != null){
            bitmap_tmp.recycle();
            bitmap_tmp = null;
        }
    }

    /**
     * pixels must hold w * h * 4 bytes of ARGB_8888 data. The result is scaled by sx and sy, the
     * intermediate bitmap is recycled, and the result is kept in bitmap_tmp, where
     * asset_loadBitmapRelease can recycle it.
     */
    public Bitmap asset_loadBitmapBuffer(ByteBuffer pixels, int w, int h, float sx, float sy){
        Bitmap tmp_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tmp_bitmap.copyPixelsFromBuffer(pixels);
        tmp_bitmap.setHasAlpha(true);

        Matrix m = new Matrix();
        m.preScale(sx, sy);
        // A negative scale mirrors the image, and the translate shifts it back into view. Example:
        // sx -1 with w 64 gives dx 64.
        float dx = (sx < 0)? (w * -sx) : 0;
        float dy = (sy < 0)? (h * -sy) : 0;
        m.postTranslate(dx, dy);
        bitmap_tmp = Bitmap.createBitmap(tmp_bitmap, 0, 0, tmp_bitmap.getWidth(), tmp_bitmap.getHeight(), m, true);

        tmp_bitmap.recycle();
        return bitmap_tmp;
    }

    /**
     * Blocking GET, so it cannot run on the UI thread. It reads the body in 1 KB chunks until read
     * returns 0 or less and decodes it as UTF-8. Any exception, including the one getInputStream
     * throws for an error status, returns null.
     */
    public String http_request(String url_string) {
        HttpURLConnection http = null;
        InputStream in = null;
        String result = null;

        try{
            URL url = new URL(url_string);
            http = (HttpURLConnection)url.openConnection();
            http.setRequestMethod("GET");
            http.connect();
            in = http.getInputStream();

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            while(true){
                int size = in.read(buff);
                if(size <= 0){ break; }
                body.write(buff, 0, size);
            }
            result = body.toString("UTF-8");
        }catch(Exception e){
            result = null;
        }finally{
            try{
                if(http != null){ http.disconnect(); }
                if(in != null){ in.close(); }
            }catch(Exception e) { }
        }

        return result;
    }

    /**
     * Renders str into a new w by h bitmap and copies it into pixels, which needs w * h * 4 bytes.
     * The text is 12 * sx px with its baseline at 12 * sx, so sx 2 gives 24 px text at y 24; a
     * dark copy drawn 2 px right and down comes first, then the light text on top.
     */
    public void drawString(String str, ByteBuffer pixels, int w, int h, float sx, boolean bold){
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(12 * sx);

        bitmap.eraseColor(Color.TRANSPARENT);
        paint.setColor(0xff222222);
        canvas.drawText(str, 2, 2 + 12 * sx, paint);
        paint.setColor(0xffdddddd);
        canvas.drawText(str, 0, 0 + 12 * sx, paint);
        bitmap.copyPixelsToBuffer(pixels);
    }

    /**
     * Returns false on success and true on failure. A null player or name returns true without
     * touching the player, and prepare runs synchronously.
     */
    private boolean bgm_load(MediaPlayer bgm, String name){
        boolean ret = true;
        if(bgm == null || name == null){ return ret; }

        try {
            AssetFileDescriptor afd = getAssets().openFd(name);
            bgm.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            bgm.setAudioStreamType(AudioManager.STREAM_MUSIC);
            bgm.prepare();

            afd.close();
            ret = false;
        } catch (Exception e) { }
        return ret;
    }

    private void bgm_setPitch(MediaPlayer bgm, float speed){
        // Below API 23 this does nothing; otherwise it sets only the pitch and also starts
        // playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = new PlaybackParams();
            playbackParams.setPitch(speed);
            bgm.setPlaybackParams(playbackParams);
            bgm.start();
        }
    }

    public void setSleepDisable(final boolean flag){
        // Posted to the UI thread to set or clear the keep-screen-on window flag.
        handler.post(new Runnable() {
           public void run() {
               if (flag) {
                   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               } else {
                   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               }
           }
        });
    }

    /* File */
    public long file_size(String name){
        long size = 0;
        File f = new File(this.getFilesDir(), name);
        // File.length is 0 for a missing file, so a missing file and an empty file both report 0.
        if(f != null){ size = f.length(); }
        return size;
    }

    public long file_size_cache(String name){
        long size = 0;
        File f = new File(this.getCacheDir(), name);
        if(f != null){ size = f.length(); }
        return size;
    }

    public boolean file_load(String name, ByteBuffer buff){
        // Reads from the app's internal files directory; file_load_cache reads from getCacheDir
        // instead.
        return file_load(new File(getFilesDir(), name), buff);
    }

    /**
     * Returns false on success and true when the file is missing, is larger than buff.capacity()
     * or hits an I/O error. Reading starts at position 0, and on success buff is flipped, so its
     * limit equals the bytes read.
     */
    private boolean file_load(File file, ByteBuffer buff){
        boolean ret = true;
        FileInputStream istr = null;

        try{
            istr = new FileInputStream(file);
            FileChannel ch = istr.getChannel();

            if(ch.size() > buff.capacity()){
                ch.close();
                ret = true;
            }else{
                buff.position(0);
                ch.read(buff);
                buff.flip();
                ret = false;
            }
        }catch(FileNotFoundException e){
            ret = true;
        }catch(IOException e){
            ret = true;
        }finally{
            try{ if(istr != null){ istr.close(); } }catch(IOException e){ }
        }

        return ret;
    }

    public boolean file_load_cache(String name, ByteBuffer buff){
        return file_load(new File(getCacheDir(), name), buff);
    }

    public boolean file_save(String name, ByteBuffer buff){
        return file_save(new File(getFilesDir(), name), buff);
    }

    /**
     * Writes buff from position 0 up to its current limit, replacing any existing file, and
     * returns true on failure. After file_load the limit equals the loaded length, so loading and
     * then saving the same buffer writes back the same bytes.
     */
    private boolean file_save(File file, ByteBuffer buff){
        boolean ret = false;
        FileOutputStream ostr = null;
        try{
            ostr = new FileOutputStream(file);
            FileChannel ch = ostr.getChannel();

            buff.position(0);
            ch.write(buff);

            ch.close();
            ostr.close();
        }catch(FileNotFoundException e){
            ret = true;
        }catch(IOException e){
            ret = true;
        }finally{
            try{ if(ostr != null){ ostr.close(); } }catch(IOException e){ }
        }

        return ret;
    }

    public boolean file_save_cache(String name, ByteBuffer buff){
        return file_save(new File(getCacheDir(), name), buff);
    }

    /**
     * 0 before any web view has been opened, 1 once webview_open is called, 2 after the result for
     * request code 400 arrives.
     */
    public int webview_state = 0;
    public void webview_open(final String url_str) {
        webview_state = 1;
        MainActivity.this.handler.post(new Runnable() {
            public void run() {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("url", url_str);
                // 400 is the request code that webview_close matches.
                startActivityForResult(intent, 400);
            }
        });
    }

    private void webview_close(int requestCode, int resultCode, Intent data) {
        if(requestCode == 400) {
            webview_state = 2;
        }
    }

    /**
     * Posted to the UI thread; hands the URL to whichever activity handles ACTION_VIEW.
     */
    public void open_url(final String url_str) {
        MainActivity.this.handler.post(new Runnable() {
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_str));
                activity.startActivity(intent);
            }
        });
    }

    public void http_req(String string_url, String packet, int text_code, int tag) {
        Connection.send(string_url, packet, new Connection.Listner() {
            @Override
            public void onRecieve(int errorCode, String res) {

            }
        });
    }

    /**
     * Language and country codes of the default locale, for example ja and JP; getTime_msec
     * returns wall-clock milliseconds since the epoch.
     */
    public String getLanguage(){ return Locale.getDefault().getLanguage(); }
    public String getCountry(){ return Locale.getDefault().getCountry(); }
    public long getTime_msec(){ return System.currentTimeMillis(); }

    /**
     * Alias of this, used by the posted Runnables and the ad constructors; onDestroy sets it to
     * null.
     */
    private MainActivity activity = this;

    public static int LAUNCH_TYPE = 0;

    static {
        // Loads ndk_main when the class is initialised, before any native method below can be
        // called.
        System.loadLibrary("ndk_main");
    }

    /**
     * Volatile because onDrawFrame reads it on the GL thread while UI-thread callbacks write it;
     * starting true keeps frames from rendering before the splash or focus clears it.
     */
    public volatile boolean gl_pause = true;
    /**
     * Codes used in this class: ndkActivity (0,0) early and (0,1) late in onCreate, (2,0) in
     * onPause and (1,0) in onDestroy; ndkGLRenderer 0 on surface creation, 1 on change and 2 per
     * frame with the step count; ndkKeyEvent mode 0 for down and 1 for up.
     */
    private native void ndkActivity(int mode, int data1);
    private native void ndkGLRenderer(int type, int step);
    private native void ndkTouchEvent(int mode, int id, float x, float y);
    private native void ndkAcceleEvent(long time, float x, float y, float z);
    private native void ndkKeyEvent(int key_id, int key_mode, int keyCode);

}
