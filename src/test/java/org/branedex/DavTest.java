/*
 * Exercises Dav together with the app's settings check, sync, month fetch, editing and deleting,
 * against a real CalDAV server started once for the class. Before each test the server is emptied
 * and a "work" calendar is recreated. Each test then stores account preferences, drives an
 * activity, SyncService or Dav directly, and checks the server's stored iCalendar text, the local
 * Db or the exception message. A one-shot socket server sends scripted raw HTTP replies for the
 * interim and cross-origin cases.
 */
package org.branedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** The server jobs against a real Radicale, through the app's activities and SyncService. */
@RunWith(RobolectricTestRunner.class)
public class DavTest {
    /**
     * Started once per class and shared by all tests; setUp clears it before each one.
     */
    static Radicale server;
    final Application ctx = RuntimeEnvironment.getApplication();
    final long today = ICal.startOfDay(System.currentTimeMillis());

    @BeforeClass public static void start() throws Exception { server = new Radicale(); }
    @AfterClass public static void stop() { server.stop(); }

    @Before public void setUp() throws Exception {
        server.clear();
        // calendars() reads the color "#FF0000CC" as opaque red 0xFFFF0000, which
        // syncFillsDbAndStatusLine and calendarsKeepOnlyEventCalendars expect.
        server.calendar("work", "Work", "VEVENT", "#FF0000CC");
    }

    @After public void tearDown() throws Exception { Fixtures.resetDb(); }

    void account() {
        // Unlike AppTest's account, this one stores the password too, so sync can log in.
        App.prefs(ctx).edit().putString("url", server.url).putString("user", "alice")
                .putString("pass", "secret").commit();
    }

    void sync() {
        // Handles one manual SyncService intent on the current thread.
        Robolectric.buildIntentService(SyncService.class, new Intent().putExtra("manual", true)).handleIntent();
    }

    void dentistToday() throws IOException {
        // The CATEGORIES line and the VALARM block are extra properties that
        // editKeepsOtherProperties expects to survive an edit.
        server.put("work", "dentist.ics", Radicale.event("dentist", "Dentist",
                today + 10 * ICal.HOUR, today + 11 * ICal.HOUR, "CATEGORIES:Health",
                "BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:x", "TRIGGER:-PT30M", "END:VALARM"));
    }

    @Test public void settingsTestListsCalendars() throws Exception {
        // A second calendar that lists VEVENT among its components, so the connection test reports
        // 2 calendars.
        server.calendar("home", "Home", "VEVENT,VTODO", null);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.url.setText(server.url);
        s.user.setText("alice");
        s.pass.setText("secret");
        Fixtures.button(s.getWindow().getDecorView(), L.t("Save and test connection")).performClick();
        // The server address is plain http, so the unencrypted-connection warning comes first and
        // is confirmed.
        Fixtures.click(Fixtures.dialog(L.t("Unencrypted connection")), DialogInterface.BUTTON_POSITIVE);
        String msg = Fixtures.message(Fixtures.dialog(L.t("It works")));
        assertTrue(msg, msg.startsWith(L.f("Connected. Calendars found: %d\n", 2)));
        assertTrue(msg, msg.contains("\n• Work") && msg.contains("\n• Home"));
    }

    @Test public void syncFillsDbAndStatusLine() throws Exception {
        account();
        dentistToday();
        sync();
        List<Model.Ev> evs = Db.get(ctx).agenda(today, ICal.addDays(today, 1));
        assertEquals(1, evs.size());
        assertEquals("Dentist", evs.get(0).title);
        assertEquals(0xFFFF0000, evs.get(0).color);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.status.getText().toString(), a.status.getText().toString().endsWith(L.f("%d calendars: %d refreshed (%d events)", 1, 1, 1)));
    }

    @Test public void monthViewFetchesMonthOutsideWindow() throws Exception {
        account();
        // Sync runs while the calendar is still empty. The event 120 days out is added afterwards,
        // so only a month fetch can bring it in.
        sync();
        long far = ICal.addDays(today, 120);
        server.put("work", "far.ics", Radicale.event("far", "Far away", far + 8 * ICal.HOUR, far + 9 * ICal.HOUR));
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (!a.monthView.inMonth(far)) a.monthSwiped(1);
        final long gs = a.monthView.gridStart();
        // The month fetch finishes asynchronously; the test polls until fetched holds the shown
        // grid's start.
        Fixtures.waitFor(() -> a.fetched.containsKey(gs));
        assertEquals(1, a.monthEvents.size());
        assertEquals("Far away", a.monthEvents.get(0).title);
        assertTrue(a.monthView.marks.containsKey(ICal.startOfDay(far)));
    }

    @Test public void newEventFromEditActivityReachesServer() throws Exception {
        account();
        sync();
        long day = ICal.addDays(today, 2);
        final EditActivity e = Robolectric.buildActivity(EditActivity.class,
                new Intent(ctx, EditActivity.class).putExtra("day", day)).setup().get();
        e.title.setText("Lunch");
        e.save.performClick();
        Fixtures.waitFor(e::isFinishing);
        String ics = server.all("work");
        assertTrue(ics, ics.contains("SUMMARY:Lunch"));
        // The new event on the chosen day starts at 9:00, and the only calendar becomes the stored
        // default.
        assertTrue(ics, ics.contains("DTSTART:" + ICal.utc(day + 9 * ICal.HOUR)));
        assertEquals("/alice/work/", App.get(ctx, "defcal"));
    }

    @Test public void editKeepsOtherProperties() throws Exception {
        account();
        dentistToday();
        sync();
        Model.Ev ev = Db.get(ctx).agenda(today, ICal.addDays(today, 1)).get(0);
        final EditActivity e = Robolectric.buildActivity(EditActivity.class, EditActivity.editIntent(ctx, ev)).setup().get();
        // Save stays disabled until the event's text has been loaded from the server.
        Fixtures.waitFor(e.save::isEnabled);
        e.title.setText("Dentist, moved");
        e.save.performClick();
        Fixtures.waitFor(e::isFinishing);
        String ics = server.read("work", "dentist.ics");
        // The comma in the new title is stored escaped as "\,".
        assertTrue(ics, ics.contains("SUMMARY:Dentist\\, moved"));
        assertTrue(ics, ics.contains("CATEGORIES:Health"));
        assertTrue(ics, ics.contains("TRIGGER:-PT30M"));
        assertTrue(ics, ics.contains("UID:dentist"));
    }

    @Test public void deleteFromMainActivityLeavesServer() throws Exception {
        account();
        dentistToday();
        sync();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the first row opens a dialog titled with the event. Its neutral button asks
        // about deleting and the positive button confirms.
        a.dayList.performItemClick(null, 0, 0);
        Fixtures.click(Fixtures.dialog("Dentist"), DialogInterface.BUTTON_NEUTRAL);
        Fixtures.click(Fixtures.dialog(L.t("Delete event?")), DialogInterface.BUTTON_POSITIVE);
        Fixtures.waitFor(() -> server.read("work", "dentist.ics") == null);
        // After the resource is gone, the first day row becomes a String instead of an event.
        Fixtures.waitFor(() -> a.dayRows.get(0) instanceof String);
        Intent sync = shadowOf(ctx).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    }

    /**
     * Returns the message of the IOException the call throws and fails the test when the call
     * returns normally. Any other exception propagates.
     */
    static String failure(Callable c) {
        try {
            c.call();
        } catch (IOException e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    /**
     * A void call that may throw IOException, so method references such as wrong::calendarHome and
     * lambdas fit it.
     */
    interface Callable { void call() throws IOException; }

    @Test public void serverRefusalsGiveTheirTexts() throws Exception {
        // The wrong password gets a 401, and exec throws on the first request.
        Dav wrong = App.dav(server.url, "alice", "wrong", "");
        assertEquals(L.t("Login refused (401). Check the user name and use a Nextcloud app password "
                + "(Settings > Security > Devices & sessions)."), failure(wrong::calendarHome));

        dentistToday();
        final Dav dav = App.dav(server.url, "alice", "secret", "");
        // A stale etag gets a 412, and the server copy still holds the original summary.
        assertEquals(L.t("Event was changed on the server meanwhile. Sync and try again."),
                failure(() -> dav.update("/alice/work/dentist.ics", "\"stale\"", Radicale.event("dentist", "X", today, today))));
        assertTrue(server.read("work", "dentist.ics").contains("SUMMARY:Dentist"));
        // an interim 100 reply comes before the real one
        final Dav interim = App.dav(once("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 412 Precondition Failed\r\n"
                + "Content-Length: 0\r\n\r\n"), "alice", "secret", "");
        // Getting the 412 message shows that the interim reply was passed over and the 412 after
        // it was handled.
        assertEquals(L.t("Event was changed on the server meanwhile. Sync and try again."),
                failure(() -> interim.update("/alice/work/dentist.ics", "\"stale\"", Radicale.event("dentist", "X", today, today))));

        final Model.Cal gone = new Model.Cal();
        gone.href = "/alice/gone/";
        // A REPORT on a calendar that does not exist returns 404, and the message carries the
        // not-found hint.
        assertEquals(L.f("%s %s failed: HTTP %d%s", "REPORT", "/alice/gone/", 404, L.t(" (not found)")), failure(() -> dav.events(gone, today, today + ICal.DAY)));
    }

    /** A server at the returned address that gives one request this reply. */
    static String once(final String reply) throws IOException {
        // Port 0 lets the system choose a free port, which goes into the returned address.
        final ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            // Serves one connection only: it reads a single chunk of the request, writes the
            // reply, then closes both sockets. An IO error just ends the thread.
            try (ss; Socket s = ss.accept()) {
                s.getInputStream().read(new byte[4096]);
                OutputStream o = s.getOutputStream();
                o.write(reply.getBytes("UTF-8"));
            } catch (IOException ignored) {
            }
        }).start();
        return "http://localhost:" + ss.getLocalPort() + "/";
    }

    @Test public void redirectToAnotherServerIsRefused() throws Exception {
        // The 301 points at the real server, a different origin, so exec throws instead of sending
        // a second request.
        Dav dav = App.dav(once("HTTP/1.1 301 Moved\r\nLocation: " + server.url + "\r\nContent-Length: 0\r\n"
                + "Connection: close\r\n\r\n"), "alice", "secret", "");
        assertEquals(L.f("The server redirected to %s, not the address set in the app. Put that address in Settings.",
                server.url), failure(dav::calendarHome));
    }

    @Test public void recurringEventExpandsWithOverrideAndExdate() throws Exception {
        // A daily series of five starting tomorrow at 10:00, at +0h to +96h. EXDATE drops +24h and
        // the override moves +48h to +53h, leaving 4 events: +0h, Moved at +53h, +72h and +96h,
        // all flagged recurring.
        long d0 = ICal.addDays(today, 1) + 10 * ICal.HOUR;
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
                + "BEGIN:VEVENT\r\nUID:daily\r\nDTSTAMP:20260101T000000Z\r\nDTSTART:" + ICal.utc(d0)
                + "\r\nDTEND:" + ICal.utc(d0 + ICal.HOUR) + "\r\nSUMMARY:Daily\r\nRRULE:FREQ=DAILY;COUNT=5\r\n"
                + "EXDATE:" + ICal.utc(d0 + ICal.DAY) + "\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:daily\r\nDTSTAMP:20260101T000000Z\r\nRECURRENCE-ID:" + ICal.utc(d0 + 2 * ICal.DAY)
                + "\r\nDTSTART:" + ICal.utc(d0 + 2 * ICal.DAY + 5 * ICal.HOUR) + "\r\nDTEND:"
                + ICal.utc(d0 + 2 * ICal.DAY + 6 * ICal.HOUR) + "\r\nSUMMARY:Moved\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        server.put("work", "daily.ics", ics);
        Dav dav = App.dav(server.url, "alice", "secret", "");
        // Work is the only calendar at this point, so get(0) is that calendar.
        Model.Cal work = dav.calendars(dav.calendarHome()).get(0);
        List<Model.Ev> evs = dav.events(work, today, ICal.addDays(today, 30));
        StringBuilder got = new StringBuilder();
        for (Model.Ev e : evs) {
            assertTrue(e.recurring);
            got.append(e.title).append('@').append((e.start - d0) / ICal.HOUR).append(' ');
        }
        assertEquals(4, evs.size());
        assertTrue(got.toString(), got.toString().contains("Moved@53 "));
        assertFalse(got.toString(), got.toString().contains("@24 ") || got.toString().contains("@48 "));
    }

    @Test public void calendarsKeepOnlyEventCalendars() throws Exception {
        server.calendar("tasks", "Tasks", "VTODO", null);
        // The task-only calendar must be dropped. The one with no display name and no color is
        // kept.
        server.calendar("plain", null, "VEVENT", null);
        Dav dav = App.dav(server.url, "alice", "secret", "");
        List<Model.Cal> cals = dav.calendars(dav.calendarHome());
        assertEquals(2, cals.size());
        // The order of the list is not assumed; the plain calendar is picked out by its href.
        Model.Cal plain = cals.get(0).href.equals("/alice/plain/") ? cals.get(0) : cals.get(1);
        Model.Cal work = cals.get(0) == plain ? cals.get(1) : cals.get(0);
        assertEquals("Work", work.name);
        assertEquals(0xFFFF0000, work.color);
        assertEquals("/alice/work/", work.href);
        assertTrue(work.writable);
        assertFalse(work.ctag.isEmpty());
        // Without a calendar-color property, the color stays at Model.Cal's default.
        assertEquals(new Model.Cal().color, plain.color);
    }
}
