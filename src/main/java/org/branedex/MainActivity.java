/*
 * Runs the calendar's main screen, showing either a scrolling agenda or a month grid with the
 * selected day's events beside or below it. reload sends the work to loadAgenda or loadMonth.
 * These read events from Db and fill the shared row lists behind the Rows adapters, or the
 * MonthView marks. Months outside the stored window are fetched from the server by FetchTask and
 * cached in fetched, keyed by grid start. A broadcast receiver, registered in onResume and removed
 * in onPause, reloads when a sync ends. Event dialogs lead to editing, or to DeleteTask, which
 * deletes on the server, drops the event locally and requests a sync.
 */
package org.branedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements MonthView.Listener {
    /**
     * Item ids for the options menu; onOptionsItemSelected switches on them and
     * onPrepareOptionsMenu finds the view toggle by M_VIEW.
     */
    static final int M_SYNC = 1, M_NEW = 2, M_CALS = 3, M_SETTINGS = 4, M_VIEW = 5, M_TODAY = 6;

    LinearLayout root, body;
    TextView status, monthTitle;
    MonthView monthView;
    ListView agendaList, dayList;
    /**
     * monthMode picks which body buildBody lays out; askedSetup makes the unconfigured case open
     * Settings only once per activity instance; uiGl holds the L.gl value seen at creation so
     * onResume can detect a change.
     */
    boolean monthMode, askedSetup, uiGl;
    boolean rxRegistered;
    long selectedDay;                               // start-of-day of the selected day
    String fetchError;

    /**
     * Rows holding three kinds of object: Long day headers, Model.Ev events and String messages;
     * Rows.getView and the click listener tell them apart by type.
     */
    final List<Object> agendaRows = new ArrayList<Object>(), dayRows = new ArrayList<Object>();
    final Rows agendaAdapter = new Rows(agendaRows), dayAdapter = new Rows(dayRows);
    List<Model.Ev> monthEvents = new ArrayList<Model.Ev>();     // currently visible
    /**
     * Filled only by FetchTask and emptied whenever an edit, new event, delete or manual sync may
     * have made the server copy stale.
     */
    final Map<Long, List<Model.Ev>> fetched = new HashMap<Long, List<Model.Ev>>(); // per month-grid
    /**
     * -1 means no fetch is in flight; otherwise it is the gridStart of the grid being fetched,
     * which stops loadMonth from starting a second fetch for it.
     */
    long fetching = -1;                                         // grid start being loaded

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Captured once here; onResume compares it with L.gl and recreates the activity when they
        // differ.
        uiGl = L.gl;
        // Any stored value other than "agenda", including none at all, starts in month mode.
        monthMode = !"agenda".equals(App.get(this, "view"));
        selectedDay = ICal.startOfDay(System.currentTimeMillis());

        root = App.vbox(this);
        status = App.text(this, "", 11, 0xFFAAAAAA);
        int p = App.dp(this, 4);
        status.setPadding(p * 2, p, p * 2, p);
        status.setBackgroundColor(0xFF1C1C1C);
        root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Both lists and the month widgets are created once and reused; buildBody only moves them
        // between new containers.
        agendaList = list(agendaAdapter, agendaRows);
        dayList = list(dayAdapter, dayRows);
        monthView = new MonthView(this);
        monthView.listener = this;
        monthView.setMonth(selectedDay);
        monthView.setSelected(selectedDay);
        monthTitle = App.text(this, "", 15, 0xFFFFFFFF);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goToday(); }
        });

        buildBody();
        setContentView(root);
        App.scheduleSync(this);
    }

    ListView list(Rows a, final List<Object> rows) {
        ListView lv = new ListView(this);
        lv.setAdapter(a);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // Only event rows open a dialog; header and message rows are also disabled in the
                // adapter, so taps on them do nothing.
                Object row = rows.get(pos);
                if (row instanceof Model.Ev) showEvent((Model.Ev) row);
            }
        });
        return lv;
    }

    // A view belongs to exactly one container; this must run before re-adding it elsewhere
    static void detach(View v) {
        ViewParent p = v.getParent();
        if (p instanceof LinearLayout) ((LinearLayout) p).removeView(v);
    }

    /**
     * Called at creation, on configuration changes and on view toggles, so it tears down the
     * previous body and detaches every reused view first. Adding a view that still has a parent
     * would throw.
     */
    void buildBody() {
        if (body != null) root.removeView(body);
        detach(agendaList);
        detach(dayList);
        detach(monthView);
        detach(monthTitle);
        body = App.vbox(this);
        if (!monthMode) {
            body.addView(agendaList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            LinearLayout nav = new LinearLayout(this);
            nav.setOrientation(LinearLayout.HORIZONTAL);
            nav.setBackgroundColor(0xFF1C2329);
            nav.addView(navArrow("\u00AB", -1), new LinearLayout.LayoutParams(App.dp(this, 56), App.dp(this, 34)));
            nav.addView(monthTitle, new LinearLayout.LayoutParams(0, App.dp(this, 34), 1f));
            nav.addView(navArrow("\u00BB", 1), new LinearLayout.LayoutParams(App.dp(this, 56), App.dp(this, 34)));
            body.addView(nav, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Wide means landscape-like: width greater than height. Month grid and day list then
            // sit side by side with weights 1.25 to 1, so the grid gets about 56% of the width.
            boolean wide = getResources().getDisplayMetrics().widthPixels >
                           getResources().getDisplayMetrics().heightPixels;
            if (wide) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.addView(monthView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.25f));
                row.addView(dayList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                body.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                body.addView(monthView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                body.addView(dayList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * dir is -1 for the left arrow and +1 for the right, passed straight to monthSwiped as a month
     * offset.
     */
    TextView navArrow(String s, final int dir) {
        TextView t = App.text(this, s, 20, 0xFF3D8EF0);
        t.setGravity(Gravity.CENTER);
        int bg = App.sysDrawable(this, "list_selector_background");
        // A result of 0 means no such system drawable was found, so the arrow keeps a plain
        // background.
        if (bg != 0) t.setBackgroundResource(bg);
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { monthSwiped(dir); }
        });
        return t;
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Rebuilding rechecks the width against the height, so a rotation switches between the
        // side-by-side and stacked month layouts.
        buildBody();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns before registering the receiver, so onPause relies on rxRegistered not to
        // unregister a receiver that was never added.
        if (uiGl != L.gl) { finish(); startActivity(new Intent(this, MainActivity.class)); return; }
        // Passing a permission means only broadcasters holding it can deliver SyncService.STATE
        // intents to this receiver.
        registerReceiver(rx, new IntentFilter(SyncService.STATE), "org.branedex.permission.SYNC_STATE", null);
        rxRegistered = true;
        // Without configuration nothing is loaded; Settings is opened automatically the first time
        // only, and later resumes just show the not-set-up status.
        if (!App.configured(this)) {
            showStatus();
            if (!askedSetup) {
                askedSetup = true;
                startActivity(new Intent(this, SettingsActivity.class));
            }
            return;
        }
        // If the date changed while the app was away, the grid is rebuilt around the same month,
        // taking its reference cell days[15], so the today marking follows the new date.
        if (ICal.startOfDay(System.currentTimeMillis()) != monthView.today) monthView.setMonth(monthView.days[15]);
        reload(true);
        long last = App.prefs(this).getLong("lastsync", 0);
        // Syncs automatically when no sync is running and the last recorded one is more than 15 ×
        // 60 × 1000 = 900,000 ms (15 minutes) old; a last value of 0 always qualifies.
        if (!SyncService.running && System.currentTimeMillis() - last > 15 * 60 * 1000L)
            App.requestSync(this, true, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rxRegistered) {
            unregisterReceiver(rx);
            rxRegistered = false;
        }
    }

    final BroadcastReceiver rx = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            // A sync that is just starting only updates the status line; any other state is
            // treated as finished and reloads the events.
            if ("start".equals(i.getStringExtra("state"))) { showStatus(); return; }
            reload(true);
            // a sync ended: if it hit an untrusted certificate, offer to accept the pin
            String fp = i.getStringExtra("fp");
            if (fp != null) App.askTrust(MainActivity.this, new DavException.UntrustedCert(
                    fp, i.getStringExtra("subject"), i.getStringExtra("issuer"),
                    i.getStringExtra("expires"), i.getBooleanExtra("mismatch", false)),
                    new App.Trusted() {
                        public void trusted(String p) {
                            // The accepted pin is stored, and a new sync is requested so the
                            // server can be retried with it.
                            App.prefs(MainActivity.this).edit().putString("pin", p).commit();
                            App.requestSync(MainActivity.this, true, false);
                        }
                    });
        }
    };

    /**
     * Messages are checked in priority order and the first match wins: not configured, sync
     * running, month fetch in progress, month fetch error, then the last sync's outcome from
     * prefs.
     */
    void showStatus() {
        if (!App.configured(this)) { status.setText(L.t("Not set up yet: press Menu > Settings.")); return; }
        if (SyncService.running) { status.setText(L.t("Syncing…")); status.setTextColor(0xFFAAAAAA); return; }
        if (monthMode && fetching >= 0) {
            status.setText(L.f("Loading %s from the server…", monthTitle.getText()));
            status.setTextColor(0xFFAAAAAA); return;
        }
        if (monthMode && fetchError != null) {
            status.setText(L.f("Couldn't load this month: %s", fetchError));
            status.setTextColor(0xFFFF8A80); return;
        }
        long last = App.prefs(this).getLong("lastsync", 0);
        boolean err = App.prefs(this).getBoolean("error", false);
        String msg = App.get(this, "status");
        // A lastsync of 0 means no sync has ever completed and is shown as "never" rather than as
        // a date.
        String when = last == 0 ? L.t("never") : (App.day(last) + " " + App.time(this, last));
        if (err) {
            status.setText(L.f("Sync failed: %s\nLast good sync: %s", msg, when));
            status.setTextColor(0xFFFF8A80);
        } else {
            // The stored status text is appended after a separator only when it is non-empty.
            status.setText(L.f("Synced %s", when) + (msg.length() > 0 ? "  ·  " + msg : ""));
            status.setTextColor(0xFFAAAAAA);
        }
    }

    void reload(boolean wantFetch) {
        if (monthMode) loadMonth(wantFetch);
        else loadAgenda();
        showStatus();
    }

    void loadAgenda() {
        agendaRows.clear();
        long from = ICal.startOfDay(System.currentTimeMillis());
        // The range covers today plus the configured number of days ahead; the extra day makes the
        // last ahead-day fully included. With ahead 7, from is today's midnight and to is 8 days
        // later.
        long to = ICal.addDays(from, App.ahead(this) + 1);
        long lastDay = -1;
        for (Model.Ev e : Db.get(this).agenda(from, to)) {
            // Events that began before today are grouped under today's header. An event running
            // from yesterday into tomorrow is listed under today, not yesterday.
            long d = Math.max(ICal.startOfDay(e.start), from);
            // A header is added only when the day differs from the previous event's, so grouping
            // depends on Db returning events in start order.
            if (d != lastDay) { agendaRows.add(d); lastDay = d; }
            agendaRows.add(e);
        }
        if (agendaRows.isEmpty()) {
            // An empty agenda shows a single hint row, and only when configured; unconfigured, the
            // list stays empty under the status line.
            if (App.configured(this)) agendaRows.add(L.t("No upcoming events. Menu > New event, or Menu > Sync."));
        }
        agendaAdapter.notifyDataSetChanged();
    }

    void loadMonth(boolean wantFetch) {
        long gs = monthView.gridStart(), ge = monthView.gridEnd();
        monthTitle.setText(L.monthTitle(monthView.days[15]));
        long from = App.prefs(this).getLong("win_from", 0);
        long to = App.prefs(this).getLong("win_to", 0);
        // When the whole grid lies inside the stored sync window (win_from..win_to, with from > 0
        // meaning one exists), the local database is authoritative and no network fetch is made.
        if (from > 0 && gs >= from && ge <= to) {
            fetchError = null;
            showMonthEvents(Db.get(this).agenda(gs, ge));
            return;
        }
        // outside the cached window: keep showing whatever we have, then go fetch
        List<Model.Ev> f = fetched.get(gs);
        // A previously fetched result for this grid start is preferred; otherwise whatever the
        // database holds for the grid is shown while the fetch runs.
        showMonthEvents(f != null ? f : Db.get(this).agenda(gs, ge));
        // No new fetch starts if this same grid is already being fetched. A fetch for another grid
        // does not block it, so quick month changes can run several tasks.
        if (wantFetch && fetching != gs && App.configured(this))
            new FetchTask(gs, ge).execute();
    }

    /**
     * Builds a map from day start to the colours of the events on that day; MonthView receives it
     * through setMarks, and the selected day's list is refreshed from the same events.
     */
    void showMonthEvents(List<Model.Ev> es) {
        monthEvents = es;
        Map<Long, List<Integer>> marks = new HashMap<Long, List<Integer>>();
        long gs = monthView.gridStart(), ge = monthView.gridEnd();
        for (Model.Ev e : es) {
            long d = Math.max(ICal.startOfDay(e.start), gs);
            // Walks forward day by day from the event's first visible day while it still occupies
            // the day, stopping at the grid end and after 42 days at most. An event from Monday to
            // Wednesday adds its colour to three days.
            for (int i = 0; d < ge && i < 42 && occupies(e, d); d = ICal.addDays(d, 1), i++) {
                List<Integer> l = marks.get(d);
                if (l == null) { l = new ArrayList<Integer>(); marks.put(d, l); }
                l.add(e.color);
            }
        }
        monthView.setMarks(marks);
        showDay();
    }

    static boolean occupies(Model.Ev e, long d) { return ICal.onDay(e.start, e.end, d); }

    void showDay() {
        dayRows.clear();
        int n = 0;
        // n counts the matches so that an empty day gets a single message row instead of an empty
        // list.
        for (Model.Ev e : monthEvents) if (occupies(e, selectedDay)) { dayRows.add(e); n++; }
        if (n == 0) dayRows.add(L.f("Nothing on %s. Long-press a day to add an event.", App.day(selectedDay)));
        dayAdapter.notifyDataSetChanged();
    }

    // MonthView callbacks
    public void daySelected(long day) {
        // A tap on a day outside the current month, such as a leading or trailing grid cell, moves
        // the grid to that month and reloads it with a fetch; within the month only the day list
        // is refreshed.
        selectedDay = day;
        monthView.setSelected(day);
        if (!monthView.inMonth(day)) {
            monthView.setMonth(day);
            reload(true);
        } else showDay();
    }

    public void dayLongPressed(long day) {
        // Selecting first makes the grid and day list follow the pressed day before the editor
        // opens for it.
        daySelected(day);
        newEvent(day);
    }

    public void monthSwiped(int dir) {
        Calendar c = Calendar.getInstance();
        // Starts from the grid's reference cell, moves to the 1st and adds dir months, so Calendar
        // handles year rollover: January with dir -1 becomes 1 December of the previous year.
        c.setTimeInMillis(monthView.days[15]);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, dir);
        long first = c.getTimeInMillis();
        monthView.setMonth(first);
        long today = ICal.startOfDay(System.currentTimeMillis());
        // Today stays selected when it falls in the new month; otherwise the 1st of that month is
        // selected.
        selectedDay = monthView.inMonth(today) ? today : ICal.startOfDay(first);
        monthView.setSelected(selectedDay);
        // Clears an error from the previous month so it isn't shown against the new one before its
        // own fetch reports.
        fetchError = null;
        reload(true);
    }

    void goToday() {
        selectedDay = ICal.startOfDay(System.currentTimeMillis());
        monthView.setMonth(selectedDay);
        monthView.setSelected(selectedDay);
        reload(true);
    }

    /**
     * Loads one grid's events straight from the server; the result or the thrown error crosses to
     * the UI thread as a single Object.
     */
    class FetchTask extends AsyncTask<Void, Void, Object> {
        final long gs, ge;
        FetchTask(long a, long b) { gs = a; ge = b; }

        @Override protected void onPreExecute() {
            // Marking the grid as in flight before the background work begins makes showStatus
            // show the loading message and keeps loadMonth from starting a duplicate.
            fetching = gs;
            fetchError = null;
            showStatus();
        }

        @Override protected Object doInBackground(Void... p) {
            Dav dav = null;
            try {
                dav = App.dav(MainActivity.this);
                List<Model.Ev> out = new ArrayList<Model.Ev>();
                for (Model.Cal c : Db.get(MainActivity.this).calendarList()) {
                    // Disabled calendars are skipped. Each event takes its calendar's colour and
                    // writability, which the grid marks, list bar and dialog buttons use.
                    if (!c.enabled) continue;
                    for (Model.Ev e : dav.events(c, gs, ge)) {
                        e.color = c.color;
                        e.writable = c.writable;
                        out.add(e);
                    }
                }
                // Sorted by start time ascending, so merged results from several calendars come
                // out in one order.
                Collections.sort(out, new Comparator<Model.Ev>() {
                    public int compare(Model.Ev a, Model.Ev b) {
                        return a.start < b.start ? -1 : (a.start > b.start ? 1 : 0);
                    }
                });
                return out;
            } catch (Throwable t) {
                // Any failure, including errors, is returned rather than thrown, so onPostExecute
                // can report it in the status line.
                return t;
            } finally {
                // The connection is closed on both success and failure.
                if (dav != null) dav.close();
            }
        }

        @Override protected void onPostExecute(Object res) {
            // Clears the in-flight marker only if no later fetch has replaced it; otherwise the
            // newer fetch keeps its own marker.
            if (fetching == gs) fetching = -1;
            if (res instanceof Throwable) {
                fetchError = App.describe((Throwable) res);
            } else {
                @SuppressWarnings("unchecked") List<Model.Ev> es = (List<Model.Ev>) res;
                // The result is cached even if the user has moved on, so returning to that month
                // shows it without waiting; it is drawn only if the grid still starts at gs.
                fetched.put(gs, es);
                if (monthMode && monthView.gridStart() == gs) showMonthEvents(es);
            }
            showStatus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Order values 0 to 5 fix the menu order, independent of the M_ ids.
        icon(m.add(0, M_VIEW, 0, L.t("View")), "ic_menu_month");
        icon(m.add(0, M_NEW, 1, L.t("New event")), "ic_menu_add");
        icon(m.add(0, M_SYNC, 2, L.t("Sync")), "ic_menu_refresh");
        icon(m.add(0, M_TODAY, 3, L.t("Today")), "ic_menu_today");
        icon(m.add(0, M_CALS, 4, L.t("Calendars")), "ic_menu_agenda");
        icon(m.add(0, M_SETTINGS, 5, L.t("Settings")), "ic_menu_preferences");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        MenuItem v = m.findItem(M_VIEW);
        if (v != null) {
            // The toggle shows the mode it switches to: "Agenda" while in month mode and "Month"
            // otherwise.
            v.setTitle(monthMode ? L.t("Agenda") : L.t("Month"));
            icon(v, monthMode ? "ic_menu_agenda" : "ic_menu_month");
        }
        return true;
    }

    void icon(MenuItem it, String name) {
        int id = App.sysDrawable(this, name);
        // Falls back to a generic system icon when the named one is not found; if that returns 0
        // too, the item has no icon.
        if (id == 0) id = App.sysDrawable(this, "ic_menu_my_calendar");
        if (id != 0) it.setIcon(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case M_SYNC:
            if (!App.configured(this)) startActivity(new Intent(this, SettingsActivity.class));
            else { fetched.clear(); App.requestSync(this, true, false); }
            return true;
        case M_NEW:
            // In month mode the editor gets the selected day; in agenda mode -1 means no day extra
            // is sent.
            newEvent(monthMode ? selectedDay : -1);
            return true;
        case M_CALS:
            startActivity(new Intent(this, CalendarsActivity.class));
            return true;
        case M_SETTINGS:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        case M_VIEW:
            monthMode = !monthMode;
            // The chosen mode is saved under "view", which onCreate reads, so the app reopens in
            // the same mode.
            App.prefs(this).edit().putString("view", monthMode ? "month" : "agenda").commit();
            buildBody();
            reload(true);
            return true;
        case M_TODAY:
            // In agenda mode Today scrolls to the first row, which holds today's header whenever
            // today has events.
            if (monthMode) goToday(); else agendaList.setSelection(0);
            return true;
        }
        return false;
    }

    void newEvent(long day) {
        List<Model.Cal> cals = writableCalendars();
        // At least one enabled and writable calendar is required; otherwise the editor is not
        // opened.
        if (cals.isEmpty()) {
            App.toast(this, L.t("Sync first: no writable calendar yet."));
            return;
        }
        Intent it = new Intent(this, EditActivity.class);
        if (day >= 0) it.putExtra("day", day);
        // Cached fetches are dropped because the new event will change server data once saved.
        fetched.clear();
        startActivity(it);
    }

    List<Model.Cal> writableCalendars() {
        List<Model.Cal> out = new ArrayList<Model.Cal>();
        for (Model.Cal c : Db.get(this).calendarList())
            if (c.enabled && c.writable) out.add(c);
        return out;
    }

    void showEvent(final Model.Ev e) {
        StringBuilder sb = new StringBuilder();
        sb.append(App.day(e.start)).append("\n").append(App.when(this, e));
        // Location, description, calendar name and the repeating-series note are each added only
        // when present, separated by blank lines.
        if (e.location.length() > 0) sb.append("\n\n").append(e.location);
        if (e.descr.length() > 0) sb.append("\n\n").append(e.descr);
        Model.Cal cal = Db.get(this).calendars().get(e.cal);
        if (cal != null) sb.append("\n\n").append(L.f("Calendar: %s", cal.name));
        if (e.recurring) sb.append("\n\n")
                .append(L.t("Repeating event: edit the series in Nextcloud. Delete removes the whole series."));
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(e.title.length() > 0 ? e.title : L.t("(no title)"))
                .setMessage(sb.toString())
                .setNegativeButton(L.t("Close"), null);
        // Edit is offered only for writable single events; recurring ones get Delete alone, which
        // confirmDelete warns removes the whole series.
        if (e.writable && !e.recurring) b.setPositiveButton(L.t("Edit"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                fetched.clear();
                startActivity(EditActivity.editIntent(MainActivity.this, e));
            }
        });
        if (e.writable) b.setNeutralButton(L.t("Delete"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) { confirmDelete(e); }
        });
        b.show();
    }

    void confirmDelete(final Model.Ev e) {
        new AlertDialog.Builder(this)
                .setTitle(L.t("Delete event?"))
                .setMessage(e.recurring
                        ? L.f("This deletes EVERY occurrence of \"%s\".", e.title)
                        : L.f("\"%s\" will be deleted on the server.", e.title))
                .setPositiveButton(L.t("Delete"), new DialogInterface.OnClickListener() {
                    // Deletion runs in the background, so the confirmation dialog closes before
                    // any network work starts.
                    public void onClick(DialogInterface d, int w) { new DeleteTask(e).execute(); }
                })
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    class DeleteTask extends AsyncTask<Void, Void, Throwable> {
        final Model.Ev e;
        ProgressDialog pd;

        DeleteTask(Model.Ev e) { this.e = e; }

        @Override protected void onPreExecute() {
            pd = ProgressDialog.show(MainActivity.this, null, L.t("Deleting…"));
        }

        @Override protected Throwable doInBackground(Void... p) {
            Dav dav = null;
            try {
                dav = App.dav(MainActivity.this);
                // The href and etag are passed together to the delete call.
                dav.delete(e.href, e.etag);
                return null;
            } catch (Throwable t) {
                return t;
            } finally {
                if (dav != null) dav.close();
            }
        }

        @Override protected void onPostExecute(Throwable err) {
            // Any RuntimeException while dismissing the progress dialog is ignored so the rest of
            // the result handling still runs.
            try { pd.dismiss(); } catch (RuntimeException ignore) {}
            if (err != null) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(L.t("Delete failed")).setMessage(App.describe(err))
                        .setPositiveButton(L.t("OK"), null).show();
                return;
            }
            // gone for good: drop it locally now, get the database right after
            List<Model.Ev> kept = new ArrayList<Model.Ev>();
            // Events are matched by href, so every displayed copy of that event is dropped from
            // the month view.
            for (Model.Ev old : monthEvents) if (!old.href.equals(e.href)) kept.add(old);
            fetched.clear();
            // Walks backward so that removing a row doesn't shift the indices still to be visited;
            // day headers are left in place even if their day becomes empty.
            for (int i = agendaRows.size() - 1; i >= 0; i--) {
                Object row = agendaRows.get(i);
                if (row instanceof Model.Ev && ((Model.Ev) row).href.equals(e.href)) agendaRows.remove(i);
            }
            agendaAdapter.notifyDataSetChanged();
            if (monthMode) showMonthEvents(kept);
            // The follow-up sync brings the database in line with the server.
            App.requestSync(MainActivity.this, true, false);
        }
    }

    // The agenda/day columns: date headers and events in one list
    class Rows extends BaseAdapter {
        final List<Object> rows;

        Rows(List<Object> r) { rows = r; }
        public int getCount() { return rows.size(); }
        public Object getItem(int i) { return rows.get(i); }
        public long getItemId(int i) { return i; }
        /**
         * Two view types, text rows and event rows, make the list hand getView only recycled views
         * of the matching kind.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int i) { return rows.get(i) instanceof Model.Ev ? 1 : 0; }
        @Override public boolean areAllItemsEnabled() { return false; }
        /**
         * Only event rows are enabled, so headers and message rows can't be tapped or highlighted.
         */
        @Override public boolean isEnabled(int i) { return rows.get(i) instanceof Model.Ev; }

        public View getView(int i, View v, ViewGroup parent) {
            Object row = rows.get(i);
            if (!(row instanceof Model.Ev)) {
                // Header and message rows share one TextView: Long rows get the dark header
                // colours and the formatted date, other rows the muted message style.
                TextView t = (v instanceof TextView) ? (TextView) v
                        : App.text(MainActivity.this, "", 13, 0xFFFFFFFF);
                int p = App.dp(MainActivity.this, 5);
                t.setPadding(p * 2, p, p, p);
                boolean header = row instanceof Long;
                t.setBackgroundColor(header ? 0xFF2E3B44 : 0);
                t.setTextColor(header ? 0xFFFFFFFF : 0xFF90A4AE);
                t.setText(header ? App.dayHeader(((Long) row).longValue()) : String.valueOf(row));
                return t;
            }
            final Model.Ev e = (Model.Ev) row;
            Holder h;
            // A recycled event view carries its Holder as a tag; without one a new layout is
            // built: colour bar on the left, then a column with time, title and location.
            if (v != null && v.getTag() instanceof Holder) h = (Holder) v.getTag();
            else {
                h = new Holder();
                LinearLayout box = new LinearLayout(MainActivity.this);
                v = box;
                box.setOrientation(LinearLayout.HORIZONTAL);
                h.bar = new View(MainActivity.this);
                box.addView(h.bar, new LinearLayout.LayoutParams(App.dp(MainActivity.this, 5), LinearLayout.LayoutParams.MATCH_PARENT));
                LinearLayout col = App.vbox(MainActivity.this);
                int p = App.dp(MainActivity.this, 5);
                col.setPadding(p * 2, p, p, p);
                h.time = App.text(MainActivity.this, "", 12, 0xFFB0BEC5);
                h.title = App.text(MainActivity.this, "", 16, 0xFFFFFFFF);
                h.where = App.text(MainActivity.this, "", 12, 0xFF90A4AE);
                col.addView(h.time);
                col.addView(h.title);
                col.addView(h.where);
                box.addView(col, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                v.setTag(h);
            }
            h.bar.setBackgroundColor(e.color);
            h.time.setText(App.when(MainActivity.this, e) + (e.recurring ? "  " + L.t("(repeats)") : ""));
            h.title.setText(e.title.length() > 0 ? e.title : L.t("(no title)"));
            h.where.setText(e.location);
            // The location line is hidden when empty so events without one take less height.
            h.where.setVisibility(e.location.length() > 0 ? View.VISIBLE : View.GONE);
            return v;
        }
    }

    /**
     * Caches an event row's child views on the row itself so recycling avoids rebuilding the
     * layout.
     */
    static class Holder {
        View bar;
        TextView time, title, where;
    }
}
