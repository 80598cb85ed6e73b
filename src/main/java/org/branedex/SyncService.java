/*
 * Runs one sync per intent. It returns early when unconfigured or, for non-manual runs, offline;
 * otherwise it calls Syncer.sync and records lastsync, status, the error flag and the window
 * bounds in preferences. Start, done and error broadcasts go only to this package. The finally
 * block runs even on early return.
 */
package org.branedex;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

/** Runs a sync off the UI thread and reports the outcome both as a broadcast
 *  and into preferences. */
public class SyncService extends IntentService {
	public static final String STATE = "org.branedex.SYNC_STATE";
	/**
	 * Volatile, because the worker thread sets it and other threads read it.
	 */
	public static volatile boolean running = false;

	public SyncService() { super("BraneDexSync"); }

	@Override protected void onHandleIntent(Intent intent) {
		// A null intent counts as neither manual nor forced.
		boolean manual = intent != null && intent.getBooleanExtra("manual", false);
		boolean fullResync = intent != null && intent.getBooleanExtra("force", false);
		SharedPreferences p = App.prefs(this);
		Dav dav = null;
		try {
			if (!App.configured(this)) return;
			if (!manual && !App.online(this)) return;
			running = true;
			send("start", null, null);
			dav = App.dav(this);
			long now = System.currentTimeMillis();
			Syncer.Result r = Syncer.sync(dav, Db.get(this), now, App.BACK_DAYS, App.ahead(this), fullResync);
			p.edit().putLong("lastsync", now).putString("status", r.summary())
					.putBoolean("error", false)
					.putLong("win_from", r.from).putLong("win_to", r.to).commit();
			send("done", r.summary(), null);
		} catch (DavException.UntrustedCert e) {
			// Only this failure attaches certificate details to the broadcast, so a receiver can
			// offer to trust it.
			p.edit().putString("status", e.getMessage()).putBoolean("error", true).commit();
			send("error", e.getMessage(), e);
		} catch (Throwable t) {
			String msg = App.describe(t);
			p.edit().putString("status", msg).putBoolean("error", true).commit();
			send("error", msg, null);
		} finally {
			running = false;
			if (dav != null) dav.close();
			// Reminder errors are swallowed so AlarmReceiver.release() still runs.
			try { Reminders.schedule(this); } catch (RuntimeException e) {}
			AlarmReceiver.release();
		}
	}

	void send(String state, String msg, DavException.UntrustedCert untrusted) {
		Intent i = new Intent(STATE);
		i.setPackage(getPackageName());
		i.putExtra("state", state);
		if (msg != null) i.putExtra("msg", msg);
		if (untrusted != null) {
			i.putExtra("fp", untrusted.fingerprint);
			i.putExtra("subject", untrusted.subject);
			i.putExtra("issuer", untrusted.issuer);
			i.putExtra("expires", untrusted.expires);
			i.putExtra("mismatch", untrusted.pinMismatch);
		}
		sendBroadcast(i);
	}
}
