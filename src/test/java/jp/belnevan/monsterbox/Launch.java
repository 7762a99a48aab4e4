package jp.belnevan.monsterbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does and prints its log: mvn -B test -Dtest=Launch. Its name keeps it
 * out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class)
            .create().start().resume().visible().windowFocusChanged(true);
        App.idleFor(2000);
        app.pause().stop().destroy();
    }
}
