/*
 * Starts the app under Robolectric and prints what it shows, for running by hand rather than
 * asserting anything. Optional system properties first set the language and type an account into
 * Settings. MainActivity is then created, every service it starts is handled on this thread, and
 * the main looper is drained so that posted results land. Finally the status line and the agenda
 * rows are printed.
 */
package org.branedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as the phone's launcher does, not a test: README's start command.
 * -Durl, -Duser and -Dpass are typed into Settings first; -Dlang=en picks English.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void run() {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("lang") != null) {
            App.prefs(app).edit().putString("lang", System.getProperty("lang")).commit();
            // onCreate is run again after the preference is stored, because the application was
            // already created before the lang value existed.
            app.onCreate();
        }
        if (System.getProperty("url") != null) {
            ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
            c.get().url.setText(System.getProperty("url"));
            c.get().user.setText(System.getProperty("user", ""));
            c.get().pass.setText(System.getProperty("pass", ""));
            // Settings is closed through its lifecycle alone, without pressing any button, the way
            // a user leaving the screen would close it.
            c.pause().stop().destroy();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the queue of started services. Each intent is handled synchronously here, so the
        // queue is empty when the loop ends.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(SyncService.class, i).handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity running; status line: " + main.status.getText());
        if (next != null) System.out.println("Opened: " + next.getComponent().getShortClassName());
        // After this item is selected, agendaRows mixes Long day starts, which print as headers,
        // Model.Ev events, which print indented with time and title, and any other row, which
        // prints as it is.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(MainActivity.M_VIEW));
        for (Object row : main.agendaRows) {
            System.out.println(row instanceof Long ? App.dayHeader((Long) row)
                    : row instanceof Model.Ev ? "  " + App.when(main, (Model.Ev) row) + "  " + ((Model.Ev) row).title : row);
        }
    }
}
