package jp.belnevan.monsterbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private MainActivity a;
    private FrameLayout layout;

    @Before
    public void start() {
        a = App.start();
        App.idleFor(1600);
        layout = App.layout(a);
        a.ad_manager_init();
    }

    @After
    public void fill() {
        MobileAds.fill = true;
    }

    private void update(boolean banner_show, int banner_pos, boolean rect_show, int rect_pos, int inter_show) {
        a.ad_update(banner_show, banner_pos, rect_show, rect_pos, inter_show);
        App.idle();
    }

    private static FrameLayout.LayoutParams params(android.view.View v) {
        return (FrameLayout.LayoutParams) v.getLayoutParams();
    }

    @Test
    public void bannerAndRectangleShowWhereThePosBitsSayAndHide() {
        a.ad_banner_init("banner", 1, "launch.png", "https://example.com/shop");
        a.ad_rect_init("rect", null, null);
        a.ad_move(30, 60);
        // 480x705 game points on 320x470 pixels: two thirds of a pixel each.
        a.ad_rect_move(30, 60);

        update(true, 0x11, true, 0x122, 0);
        assertTrue(a.ad_loaded());
        assertFalse(a.ad_rect_loaded());
        assertNull(App.find(layout, AdView.class));
        update(true, 0x11, true, 0x122, 0);
        update(true, 0x11, true, 0x122, 0);
        assertTrue(a.ad_rect_loaded());
        AdView banner = (AdView) layout.getChildAt(1), rect = (AdView) layout.getChildAt(2);

        assertEquals(Gravity.LEFT | Gravity.TOP, params(banner).gravity);
        assertEquals(20, params(banner).leftMargin);
        assertEquals(40, params(banner).topMargin);
        assertNotNull(banner.getAnimation());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, params(rect).gravity);
        assertNull(rect.getAnimation());

        // On a centred axis the margin is halved.
        update(false, 0, false, 0, 0);
        assertEquals(1, layout.getChildCount());
        update(true, 0x300, false, 0, 0);
        assertEquals(Gravity.CENTER, params(banner).gravity);
        assertEquals(10, params(banner).leftMargin);
        assertNotNull(banner.getAnimation());
    }

    @Test
    public void fallbackShowsWhileTheAdFailsAndOpensItsLink() {
        a.ad_banner_init("banner", 0, "launch.png", "https://example.com/shop");
        MobileAds.fill = false;
        update(true, 0, false, 0, 0);
        update(true, 0, false, 0, 0);
        assertFalse(a.ad_loaded());
        ImageButton fallback = App.find(layout, ImageButton.class);
        fallback.performClick();
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.com/shop", link.getDataString());

        // A request 15 s after the failure loads; the fallback goes, then the ad shows.
        MobileAds.fill = true;
        SystemClock.sleep(15000);
        update(true, 0, false, 0, 0);
        assertTrue(a.ad_loaded());
        update(true, 0, false, 0, 0);
        assertNull(App.find(layout, ImageButton.class));
        update(true, 0, false, 0, 0);
        assertNotNull(App.find(layout, AdView.class));
    }

    @Test
    public void withoutAFallbackImageAFailedAdShowsNothing() {
        a.ad_banner_init("banner", 3, null, null);
        MobileAds.fill = false;
        update(true, 0, false, 0, 0);
        update(true, 0, false, 0, 0);
        assertEquals(1, layout.getChildCount());

        MobileAds.fill = true;
        SystemClock.sleep(15000);
        update(true, 0, false, 0, 0);
        update(true, 0, false, 0, 0);
        update(true, 0, false, 0, 0);
        assertNotNull(App.find(layout, AdView.class));
    }

    @Test
    public void anAdShownForAMinuteIsReleasedAndRequestedAgain() {
        a.ad_banner_init("banner", 0, null, null);
        update(true, 0, false, 0, 0);
        update(true, 0, false, 0, 0);
        SystemClock.sleep(61000);
        update(true, 0, false, 0, 0);
        assertEquals(1, App.logged("-- Admob Banner Release"));
        assertNull(App.find(layout, AdView.class));
        update(true, 0, false, 0, 0);
        assertEquals(2, App.logged("++ Admob Banner New"));
    }

    @Test
    public void oneRequestAtATimeOldestFirst() {
        AdManager man = new AdManager();
        AdBanner banner = new AdBanner(a, "banner", AdSize.BANNER);
        AdBanner rect = new AdBanner(a, "rect", AdSize.MEDIUM_RECTANGLE);
        AdInterstitial inter = new AdInterstitial(a, "inter");
        MobileAds.fill = false;
        man.update_request(null, null, inter);
        App.idle();
        SystemClock.sleep(1000);

        man.update_request(banner, rect, inter);
        assertTrue(banner.isLoading());
        man.update_request(banner, rect, inter);
        assertEquals(0, rect.req_time());
        App.idle();
        man.update_request(banner, rect, inter);
        assertTrue(rect.isLoading());
        App.idle();

        // After 3 minutes all three may retry: the interstitial failed first.
        SystemClock.sleep(180000);
        long banner_time = banner.req_time();
        man.update_request(banner, rect, inter);
        assertTrue(inter.isLoading());
        assertEquals(banner_time, banner.req_time());
    }

    @Test
    public void interstitialShowsOnceLoadedAndMayBeRequestedAgain() {
        a.ad_inter_init("inter");
        update(false, 0, false, 0, 1);
        assertTrue(a.ad_isInterstitialLoaded());
        update(false, 0, false, 0, 1);
        assertFalse(a.ad_isInterstitialLoaded());
        update(false, 0, false, 0, 0);
        assertEquals(2, App.logged("++ Admob Interstitial New"));
        assertTrue(a.ad_isInterstitialLoaded());
    }
}
