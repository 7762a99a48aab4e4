package jp.belnevan.monsterbox;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.google.android.gms.ads.MobileAds;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRewardTest {

    @After
    public void fill() {
        MobileAds.fill = true;
    }

    private static AlertDialog ask(MainActivity a, AdReward reward) {
        reward.setString("Bonus", "Watch a video for a gift?", "Play", "Later");
        reward.showDialog();
        return App.dialog(a, "tag");
    }

    @Test
    public void watchingTheVideoStoresTheRewardTime() {
        MainActivity a = App.start();
        AdReward reward = new AdReward();
        reward.init(a, "reward-id");
        App.idle();
        assertTrue(reward.isPrepared());

        AlertDialog dialog = ask(a, reward);
        assertEquals("Watch a video for a gift?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        long now = System.currentTimeMillis() / 1000;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();

        long stored = PreferenceManager.getDefaultSharedPreferences(a).getLong("reward-id", 0);
        assertEquals(now, stored, 1);
        assertEquals(stored, reward.getCompletedTime());
        // Closed: the next video loads 5 s later.
        assertFalse(reward.isPrepared());
        App.idleFor(5000);
        assertTrue(reward.isPrepared());

        reward.resetCompletedTime();
        assertEquals(0, reward.getCompletedTime());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getLong("reward-id", -1));
    }

    @Test
    public void cancelPlaysNothingAndAFailedLoadRetriesAfterAMinute() {
        MainActivity a = App.start();
        MobileAds.fill = false;
        AdReward reward = new AdReward();
        reward.init(a, "reward-id");
        App.idle();
        MobileAds.fill = true;
        App.idleFor(59000);
        assertFalse(reward.isPrepared());
        App.idleFor(1000);
        assertTrue(reward.isPrepared());

        ask(a, reward).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals(0, reward.getCompletedTime());
        assertTrue(reward.isPrepared());
    }
}
