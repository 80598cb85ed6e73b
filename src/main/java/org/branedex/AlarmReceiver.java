package org.branedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/*
 * One receiver, three jobs:
 *  - SYNC fires on the periodic timer: take a wakelock, sync in background;
 *  - REMIND fires at event start: notify;
 *  - anything else re-arms both alarms.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Sent by Reminders-armed alarms; handled without a wakelock here.
     */
    public static final String REMIND = "org.branedex.REMIND";
    public static final String SYNC = "org.branedex.SYNC";

    private static PowerManager.WakeLock lock;

    @Override
    public void onReceive(Context ctx, Intent i) {
        String a = i.getAction();
        if (REMIND.equals(a)) {
            Reminders.fire(ctx);
        } else if (SYNC.equals(a)) {
            // The lock is taken before the service starts so the device stays awake until the sync
            // begins.
            acquire(ctx);
            App.requestSync(ctx, false, false);
        } else {
            App.scheduleSync(ctx);
            Reminders.schedule(ctx);
        }
    }

    static synchronized void acquire(Context ctx) {
        if (lock == null) {
            PowerManager pm = (PowerManager) ctx.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calendar Lite sync");
            // Not reference counted, so repeated SYNC alarms re-arm one lock and a single
            // release() frees it.
            lock.setReferenceCounted(false);
        }
        // The timeout of 5 * 60 * 1000 = 300000 ms frees the lock even if release() is never
        // reached.
        lock.acquire(5 * 60 * 1000);
    }

    static synchronized void release() {
        if (lock != null && lock.isHeld()) lock.release();
    }
}
