package jp.belnevan.monsterbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Drives the app as Android and the native core do, and reads what comes out. */
final class App {
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the core stand-in received, in order. */
    static List<String> core() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ndk_main")) calls.add(item.msg);
        return calls;
    }

    /** How often msg was logged, whatever the tag. */
    static int logged(String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.equals(msg)) n++;
        return n;
    }

    /** The first view of type in the tree under v, or null. */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog that a DialogFragment shown under tag put up, once the looper has run. */
    static AlertDialog dialog(MainActivity a, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The activity's own FrameLayout: the GL view, the splash and the ads. */
    static FrameLayout layout(MainActivity a) {
        return (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
