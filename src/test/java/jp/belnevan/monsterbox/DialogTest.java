package jp.belnevan.monsterbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        App.idle();
    }

    @Test
    public void exitShowsTheMessageAndEndsTheApp() {
        MainActivity a = App.start();
        a.onFinish(1, "Data is broken");
        AlertDialog dialog = App.dialog(a, "Exit");

        assertTrue(a.gl_pause);
        assertEquals("Data is broken", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("exit", exit.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void quitShowsTheRectangleAdAndAsksFirst() {
        MainActivity a = App.start();
        a.ad_manager_init();
        a.ad_rect_init("rect", "launch.png", "https://example.com/");
        a.ad_update(false, 0, false, 0, 0);
        App.idle();
        a.onFinish(0, null);
        AlertDialog dialog = App.dialog(a, "Quit");

        assertNotNull(App.find(dialog.getWindow().getDecorView(), AdView.class));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertNull(App.find(dialog.getWindow().getDecorView(), AdView.class));

        a.onFinish(0, null);
        press(App.dialog(a, "Quit"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void webViewOpensThePageAndReportsItsReturn() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.webview_open("https://example.com/news");
        assertEquals(1, a.webview_state);
        App.idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(400, started.requestCode);
        assertEquals(WebActivity.class.getName(), started.intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, started.intent).setup().get();
        WebView page = App.find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory("https://example.com/news");
        shadowOf(page).pushEntryToHistory("https://example.com/news/2");
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());

        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, a.webview_state);

        a.open_url("https://example.com/help");
        App.idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
    }
}
