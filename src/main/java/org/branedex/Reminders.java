package org.branedex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/** Phone notifications for upcoming events, read from the app's own calendar
 *  data. A single alarm is kept pending for the next event. */
public final class Reminders {
	private Reminders() {}

	/** How long after an event starts it can still be announced. */
	private static final long CATCHUP_MS = 30*60*1000;

	static PendingIntent alarmIntent(Context cx) {
		Intent i = new Intent(cx, AlarmReceiver.class);
		i.setAction(AlarmReceiver.REMIND);
		// The same action and request code every time, so each call yields the same PendingIntent
		// and cancel() in schedule removes the earlier alarm.
		return PendingIntent.getBroadcast(cx, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Clears the single pending alarm and sets it again for whatever starts
	 *  next, minus the chosen lead time. */
	public static void schedule(Context cx) {
		AlarmManager am = (AlarmManager)cx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = alarmIntent(cx);
		am.cancel(pi);
		int lead = App.remind(cx);
		if (lead < 0) return;
		long now = System.currentTimeMillis();
		long done = App.prefs(cx).getLong("notified", 0);
		// Searches from the later of the last announced start and one minute ago, so events
		// already announced are not scheduled again.
		long next = Db.get(cx).nextStartAfter(Math.max(done, now - ICal.MIN));
		if (next < 0) return;
		// Never earlier than a second from now. With a 15 minute lead and an event at 10:00, the
		// alarm is 09:45; at 09:50 it fires after one second.
		long at = Math.max(now + 1_000, next - lead*ICal.MIN);
		am.set(AlarmManager.RTC_WAKEUP, at, pi);
	}

	/** Announces everything starting between the last announcement (at most
	 *  half an hour back) and the lead time ahead, then arms the next alarm. */
	public static void fire(Context cx) {
		int lead = App.remind(cx);
		if (lead < 0) return;
		long now = System.currentTimeMillis();
		long done = App.prefs(cx).getLong("notified", 0);
		List<Model.Ev> due = Db.get(cx).startingBetween(
				Math.max(done, now - CATCHUP_MS), now + lead*ICal.MIN + 30_000);

		NotificationManager nm = (NotificationManager)cx.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = cx.getResources().getIdentifier("stat_notify", "drawable", cx.getPackageName());
		if (icon == 0) icon = App.sysDrawable(cx, "ic_popup_reminder");
		long latest = done;
		for (Model.Ev ev : due) {
			Intent open = new Intent(cx, MainActivity.class);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(cx, 0, open, 0);
			Notification n = new Notification(icon, ev.title, ev.start);
			String text = App.when(cx, ev) + (ev.location.length() > 0 ? "  ·  " + ev.location : "");
			n.setLatestEventInfo(cx, ev.title.length()>0 ? ev.title : L.t("(no title)"), text, pi);
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults = Notification.DEFAULT_ALL;
			// The id comes from href plus start, so each occurrence gets its own notification and
			// announcing it again replaces it.
			nm.notify((ev.href + ev.start).hashCode(), n);
			if (ev.start > latest) latest = ev.start;
		}
		// The latest announced start becomes the lower bound for the next run.
		if (latest != done)
			App.prefs(cx).edit().putLong("notified", latest).commit();
		schedule(cx);
	}
}
