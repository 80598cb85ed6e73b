/*
 * Runs the app's activities, receivers and database on Robolectric without any server. Each test
 * writes calendars and events straight into Db, then drives an activity or AlarmReceiver and
 * checks views, stored preferences, started services, notifications or alarms. tearDown resets the
 * database through Fixtures after every test, so each test starts from its own stored rows.
 */
package org.branedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

/** The app's local jobs: start, views, calendars, settings, reminders and alarms. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Start of the current day, used as the base for every event time below, so the tests follow
     * the real date.
     */
    final long today = ICal.startOfDay(System.currentTimeMillis());

    @After public void tearDown() throws Exception { Fixtures.resetDb(); }

    /** An account, a fresh sync and a window wide enough that no month is fetched. */
    void account() {
        // The url already ends in '/', as normalize would leave it. The window reaches 400 days on
        // either side of today.
        App.prefs(ctx).edit().putString("url", "https://cloud.example.com/").putString("user", "ana")
                .putLong("lastsync", System.currentTimeMillis())
                .putLong("win_from", ICal.addDays(today, -400)).putLong("win_to", ICal.addDays(today, 400))
                .commit();
    }

    /**
     * Sets only the fields these tests read; the rest keep Model.Cal's defaults.
     */
    static Model.Cal cal(String href, String name, int color, boolean writable) {
        Model.Cal c = new Model.Cal();
        c.href = href;
        c.name = name;
        c.color = color;
        c.writable = writable;
        return c;
    }

    /**
     * No calendar, uid or etag is set, since these tests only read the title and times.
     */
    static Model.Ev ev(String href, String title, long start, long end) {
        Model.Ev e = new Model.Ev();
        e.href = href;
        e.title = title;
        e.start = start;
        e.end = end;
        return e;
    }

    /**
     * Replaces the calendar's stored events with exactly the ones given, so a second call for the
     * same href drops earlier rows.
     */
    void store(Model.Cal c, Model.Ev... evs) {
        Db.get(ctx).saveCalendar(c);
        Db.get(ctx).replaceEvents(c.href, Arrays.asList(evs));
    }

    /**
     * With no account stored, the status line asks for setup and SettingsActivity is started at
     * once.
     */
    @Test public void startsAskingForSetup() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(L.t("Not set up yet: press Menu > Settings."), a.status.getText().toString());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void monthGridAndAgendaShowStoredEvents() {
        account();
        long tomorrow = ICal.addDays(today, 1);
        store(cal("/c/work/", "Work", 0xFFFF0000, true),
                ev("/c/work/a.ics", "Dentist", today + 10 * ICal.HOUR, today + 11 * ICal.HOUR),
                ev("/c/work/b.ics", "Standup", tomorrow + 9 * ICal.HOUR, tomorrow + 10 * ICal.HOUR));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(a.monthMode);
        // marks maps a day's start to the colors of that day's events, one entry per event here,
        // so each day holds a single red.
        assertEquals(Arrays.asList(0xFFFF0000), a.monthView.marks.get(today));
        assertEquals(Arrays.asList(0xFFFF0000), a.monthView.marks.get(tomorrow));
        // The day list opens on today and holds only today's event until another day is selected.
        assertEquals("Dentist", only(a.dayRows).title);
        a.daySelected(tomorrow);
        assertEquals("Standup", only(a.dayRows).title);

        // M_VIEW switches from month to agenda and stores the choice under "view".
        shadowOf(a).clickMenuItem(MainActivity.M_VIEW);
        assertFalse(a.monthMode);
        assertEquals("agenda", App.get(ctx, "view"));
        // Agenda rows interleave a Long day-start header with that day's events: [today, Dentist,
        // tomorrow, Standup]. The event entries are compared against the list's own elements.
        assertEquals(Arrays.<Object>asList(today, a.agendaRows.get(1), tomorrow, a.agendaRows.get(3)), a.agendaRows);
        assertEquals("Dentist", ((Model.Ev) a.agendaRows.get(1)).title);
        TextView header = (TextView) a.agendaAdapter.getView(0, null, a.agendaList);
        assertEquals(App.dayHeader(today), header.getText().toString());

        // A new activity opens in agenda mode after this one is destroyed, because the stored view
        // choice is read again.
        c.pause().stop().destroy();
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().monthMode);
    }

    /**
     * Asserts that exactly one row is present and returns it as an event.
     */
    static Model.Ev only(List<Object> rows) {
        assertEquals(1, rows.size());
        return (Model.Ev) rows.get(0);
    }

    @Test public void calendarsScreenTurnsOffAndPicksDefault() {
        account();
        store(cal("/c/hol/", "Holidays", 0xFF00FF00, true), ev("/c/hol/x.ics", "Feast", today + ICal.HOUR, today + 2 * ICal.HOUR));
        store(cal("/c/work/", "Work", 0xFFFF0000, true), ev("/c/work/a.ics", "Dentist", today + ICal.HOUR, today + 2 * ICal.HOUR));
        ActivityController<CalendarsActivity> c = Robolectric.buildActivity(CalendarsActivity.class).setup();
        CalendarsActivity a = c.get();
        // Box 0 is Holidays here, so this click turns it off. Item 1 in the default-calendar
        // dialog is Work.
        a.boxes.get(0).performClick();
        a.defBtn.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("/c/work/", App.get(ctx, "defcal"));
        assertEquals(L.f("New events go to: %s", "Work"), a.defBtn.getText().toString());
        // The choices take effect on pause. A SyncService start is queued, and Holidays' event no
        // longer appears in the agenda.
        c.pause();

        Intent sync = shadowOf(ctx).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        List<Model.Ev> left = Db.get(ctx).agenda(today, ICal.addDays(today, 1));
        assertEquals(1, left.size());
        assertEquals("Dentist", left.get(0).title);
        assertFalse(Db.get(ctx).calendars().get("/c/hol/").enabled);
    }

    @Test public void settingsSaveTheirRules() {
        // Old url and user with a nonzero lastsync, so the effect of changing the url can be seen
        // below.
        App.prefs(ctx).edit().putString("url", "https://old.example.com/").putString("user", "ana").putLong("lastsync", 5).commit();
        store(cal("/c/work/", "Work", 0xFFFF0000, true), ev("/c/work/a.ics", "Dentist", today, today + ICal.HOUR));
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        // Inputs the save has to clean up: spaces and no scheme in the url, a pin the test expects
        // to be dropped, and a lead time above the limit.
        s.url.setText("  cloud.example.com ");
        s.pin.setText("ab:cd");
        s.ahead.setText("1000");
        c.pause();
        // Expected: normalize's result for the url, an empty pin, 365 days ahead, an emptied
        // database and lastsync reset to 0.
        assertEquals("https://cloud.example.com/", App.get(ctx, "url"));
        assertEquals("", App.get(ctx, "pin"));
        assertEquals(365, App.ahead(ctx));
        assertEquals(0, Db.get(ctx).count());
        assertEquals(0, App.prefs(ctx).getLong("lastsync", -1));

        store(cal("/c/work/", "Work", 0xFFFF0000, true), ev("/c/work/a.ics", "Dentist", today, today + ICal.HOUR));
        // A pin of this length is kept, and 3 days is raised to 7, the lower bound the test
        // expects.
        String pin = "ab:" + "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcd";
        s.pin.setText(pin);
        s.ahead.setText("3");
        // Saving again with the same url and user keeps the stored event that was written back
        // above.
        c.resume().pause();
        assertEquals(pin, App.get(ctx, "pin"));
        assertEquals(7, App.ahead(ctx));
        assertEquals("same server and user keep the data", 1, Db.get(ctx).count());
    }

    @Test public void reminderNotifiesEventsWithinLeadTime() {
        account();
        // An event 10 minutes away gets a notification whose ticker is its title; one over three
        // hours away gets none.
        long soon = System.currentTimeMillis() + 10 * ICal.MIN;
        store(cal("/c/work/", "Work", 0xFFFF0000, true), ev("/c/work/a.ics", "Dentist", soon, soon + ICal.HOUR),
                ev("/c/work/b.ics", "Later", soon + 3 * ICal.HOUR, soon + 4 * ICal.HOUR));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        new AlarmReceiver().onReceive(ctx, new Intent(AlarmReceiver.REMIND));
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Dentist", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());

        nm.cancelAll();
        // notified is reset to 0 as well. Without that, the second run could stay silent merely
        // because Dentist was already notified, whatever remind is set to.
        App.prefs(ctx).edit().putInt("remind", -1).putLong("notified", 0).commit();
        new AlarmReceiver().onReceive(ctx, new Intent(AlarmReceiver.REMIND));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void alarmReceiverSyncsOrRearms() {
        account();
        long later = System.currentTimeMillis() + 5 * ICal.HOUR;
        store(cal("/c/work/", "Work", 0xFFFF0000, true), ev("/c/work/a.ics", "Dentist", later, later + ICal.HOUR));
        // A SYNC broadcast starts SyncService and leaves a wake lock held.
        new AlarmReceiver().onReceive(ctx, new Intent(AlarmReceiver.SYNC));
        Intent sync = shadowOf(ctx).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // No alarm is scheduled before the boot broadcast, and two are scheduled after it.
        assertNull(shadowOf(am).getNextScheduledAlarm());
        new AlarmReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }
}
