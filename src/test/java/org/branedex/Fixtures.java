package org.branedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared test plumbing: a fresh Db per test and waiting on background tasks. */
final class Fixtures {
    private Fixtures() {}

    /** Db is a process-wide singleton; each Robolectric test gets a new application. */
    static void resetDb() throws Exception {
        Field f = Db.class.getDeclaredField("instance");
        f.setAccessible(true);
        Db db = (Db) f.get(null);
        if (db != null) db.close();
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, as AsyncTask results arrive there. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                throw new AssertionError("timed out" + (d == null ? "" : ", last dialog: " + message(d)));
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The button showing this text under v, or null. */
    static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Waits for an alert with this title and returns it. */
    static AlertDialog dialog(final String title) throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }
}
