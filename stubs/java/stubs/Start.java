/*
 * The start command's launcher: Robolectric stands in for the Android host. It brings up the
 * backend stand-in, points the app's Api at it, launches MainActivity and prints what the screen
 * shows. It is not a test; `mvn -q test-compile exec:exec@start` runs it (see README).
 */
package stubs;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrelor.app.Api;
import com.alrelor.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] a) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Backend b = Backend.start(0);
        try {
            Api.INSTANCE.setActiveBase(b.base());
            Api.INSTANCE.setFallbackBase(b.base());
            Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The screens load over HTTP on background threads and post back to the main looper.
            for (int i = 0; i < 100; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
            StringBuilder out = new StringBuilder();
            print(act.getWindow().getDecorView(), out);
            System.out.println("MainActivity shows:\n" + out);
        } finally {
            b.stop();
        }
    }

    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
    }
}
