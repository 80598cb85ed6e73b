package org.branedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
