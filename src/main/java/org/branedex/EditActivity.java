/*
 * Shows a form for a new or existing event and uploads the result through the Dav client on
 * background tasks. The start and end times live in two Calendar fields that the pickers change
 * and refresh() redraws. For an existing event, onCreate first fills the form from the intent
 * extras, then LoadTask fetches the current iCalendar text and etag. Saving stays disabled until
 * that fetch succeeds, because SaveTask edits that text. New events get a random UID, go to the
 * chosen writable calendar, and that calendar then becomes the default.
 */
package org.branedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** Create or edit one event. */
public class EditActivity extends Activity {

    EditText title, location, notes;
    CheckBox allDay;
    Button startDate, startTime, endDate, endTime, alarmBtn, calBtn, save;

    final Calendar start = Calendar.getInstance();
    final Calendar end = Calendar.getInstance();
    /**
     * Alarm minutes shown and saved: 15 for a new event, replaced by the loaded event's alarm when
     * editing, and otherwise set only from App.ALARMS in pickAlarm.
     */
    int alarm = 15;
    /**
     * Set from the loaded event in LoadTask and compared in SaveTask to tell whether the user
     * changed the alarm; new events never read it.
     */
    int originalAlarm = -3;
    String calHref;

    /**
     * Only calendars that are both enabled and writable, filled in onCreate; it backs the calendar
     * chooser and the default choice.
     */
    List<Model.Cal> cals = new ArrayList<Model.Cal>();

    // present when editing an existing event
    Model.Ev editing;
    String ics;    // whole .ics text, passed to ICal.modify on save
    /**
     * Etag sent with the update; LoadTask takes it from the server response, or from the intent
     * when the server returned none.
     */
    String etag;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        // An "href" extra marks edit mode; the other extras are the ones editIntent writes, and
        // missing strings become "" through str().
        String href = getIntent().getStringExtra("href");
        if (href != null) {
            editing = new Model.Ev();
            editing.href = href;
            editing.cal = str("cal");
            editing.etag = str("etag");
            editing.title = str("title");
            editing.location = str("location");
            editing.descr = str("descr");
            editing.start = getIntent().getLongExtra("start", 0);
            editing.end = getIntent().getLongExtra("end", 0);
            editing.allDay = getIntent().getBooleanExtra("allDay", false);
        }

        setTitle(editing == null ? L.t("New event") : L.t("Edit event"));

        for (Model.Cal c : Db.get(this).calendarList())
            if (c.enabled && c.writable)
                cals.add(c);

        LinearLayout root = App.vbox(this);
        int pad = App.dp(this, 8);
        root.setPadding(pad, pad, pad, pad);

        title = field(root, L.t("Title"), false);

        allDay = new CheckBox(this);
        allDay.setText(L.t("All day"));
        allDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });
        root.addView(allDay);

        root.addView(label(L.t("Starts")));
        startDate = new Button(this);
        startTime = new Button(this);
        root.addView(pair(startDate, startTime));

        root.addView(label(L.t("Ends")));
        endDate = new Button(this);
        endTime = new Button(this);
        root.addView(pair(endDate, endTime));

        location = field(root, L.t("Location"), false);
        notes = field(root, L.t("Notes"), true);

        alarmBtn = new Button(this);
        root.addView(alarmBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        calBtn = new Button(this);
        root.addView(calBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        save = new Button(this);
        save.setText(L.t("Save"));
        root.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);

        startDate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickDate(start, true); } });
        endDate.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickDate(end, false); } });
        startTime.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickTime(start, true); } });
        endTime.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickTime(end, false); } });
        alarmBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickAlarm(); } });
        calBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickCalendar(); } });
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { save(); } });

        // New event: with a "day" extra (-1 when absent) other than today, it starts at 9:00 that
        // day; otherwise an hour from now, rounded down to the hour. Example: at 14:35 the start
        // becomes 15:35, then clearing minutes, seconds and millis gives 15:00, and the end is
        // 16:00.
        if (editing == null) {
            long now = System.currentTimeMillis();
            long day = getIntent().getLongExtra("day", -1);
            if (day >= 0 && day != ICal.startOfDay(now)) {
                start.setTimeInMillis(day);
                start.set(Calendar.HOUR_OF_DAY, 9);
            } else {
                start.setTimeInMillis(now);
                start.add(Calendar.HOUR_OF_DAY, 1);
            }
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            end.setTimeInMillis(start.getTimeInMillis() + 60 * 60 * 1000);

            // The default is the first writable calendar unless the saved "defcal" preference
            // names one still in the list; with no writable calendar calHref stays null and save()
            // refuses.
            String def = App.get(this, "defcal");
            calHref = cals.isEmpty() ? null : cals.get(0).href;
            for (Model.Cal c : cals) if (c.href.equals(def)) calHref = def;
            refresh();
        } else {
            calHref = editing.cal;
            // An existing event's calendar can't be changed here, and Save waits for LoadTask,
            // since SaveTask modifies the server copy rather than building a new event.
            calBtn.setEnabled(false);
            fill(editing.title, editing.location, editing.descr, editing.start, editing.end, editing.allDay);
            save.setEnabled(false);
            new LoadTask().execute();
        }
    }

    String str(String k) {
        String v = getIntent().getStringExtra(k);
        return v == null ? "" : v;
    }

    // --- builders ---

    static Intent editIntent(Context c, Model.Ev e) {
        // The extra keys written here must match the ones onCreate reads back.
        Intent i = new Intent(c, EditActivity.class);
        i.putExtra("href", e.href);
        i.putExtra("cal", e.cal);
        i.putExtra("etag", e.etag);
        i.putExtra("title", e.title);
        i.putExtra("location", e.location);
        i.putExtra("descr", e.descr);
        i.putExtra("start", e.start);
        i.putExtra("end", e.end);
        i.putExtra("allDay", e.allDay);
        return i;
    }

    /**
     * Adds a full-width text field to root and returns it; multi-line fields show at least three
     * lines.
     */
    EditText field(LinearLayout root, String hint, boolean multi) {
        EditText e = new EditText(this);
        e.setHint(hint);
        if (multi) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            e.setMinLines(3);
        } else {
            e.setSingleLine(true);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        root.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return e;
    }

    TextView label(String s) {
        TextView t = App.text(this, s, 13, 0xFFB0BEC5);
        t.setPadding(App.dp(this, 4), App.dp(this, 6), 0, 0);
        return t;
    }

    LinearLayout pair(Button a, Button b) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The date button and the time button share the row in a 3:2 ratio.
        row.addView(a, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        return row;
    }

    void fill(String ti, String loc, String de, long s, long e, boolean ad) {
        title.setText(ti);
        location.setText(loc);
        notes.setText(de);
        allDay.setChecked(ad);
        start.setTimeInMillis(s);
        // all-day ends are exclusive on the wire; show them inclusive
        end.setTimeInMillis(ad ? Math.max(s, ICal.addDays(e, -1)) : e);
        refresh();
    }

    // --- controls ---

    void refresh() {
        // Redraws every button from start, end, alarm and calHref, and every picker calls it after
        // changing state. For all-day events the time buttons are only hidden, while start and end
        // keep their times.
        boolean ad = allDay.isChecked();
        startDate.setText(App.day(start.getTimeInMillis()));
        endDate.setText(App.day(end.getTimeInMillis()));
        startTime.setText(App.time(this, start.getTimeInMillis()));
        endTime.setText(App.time(this, end.getTimeInMillis()));
        startTime.setVisibility(ad ? View.GONE : View.VISIBLE);
        endTime.setVisibility(ad ? View.GONE : View.VISIBLE);

        alarmBtn.setText(L.f("Alarm: %s", App.alarmLabel(alarm)));
        String cn = "?";
        // Looks the name up in the full calendar list, not just cals, so an event in a read-only
        // or disabled calendar still shows its name; "?" when nothing matches.
        for (Model.Cal c : Db.get(this).calendarList()) if (c.href.equals(calHref)) cn = c.name;
        calBtn.setText(L.f("Calendar: %s", cn));
    }

    void pickDate(final Calendar c, final boolean isStart) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker p, int y, int m, int d) {
                // keep the span when moving the whole event
                long span = end.getTimeInMillis() - start.getTimeInMillis();
                c.set(y, m, d);
                // Only a start change drags the end along. Example: 9:00–10:00 moved to the next
                // day ends at 10:00 that day. A negative span is clamped, so the end lands on the
                // start, and changing the end date leaves the start alone.
                if (isStart) end.setTimeInMillis(start.getTimeInMillis() + Math.max(0, span));
                refresh();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }

    void pickTime(final Calendar c, final boolean isStart) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker p, int h, int mi) {
                long span = end.getTimeInMillis() - start.getTimeInMillis();
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, mi);
                // As in pickDate: a new start hour keeps the duration, so 9:00–10:30 moved to
                // 13:00 becomes 13:00–14:30.
                if (isStart) end.setTimeInMillis(start.getTimeInMillis() + Math.max(0, span));
                refresh();
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    void pickAlarm() {
        String[] items = new String[App.ALARMS.length];
        // Labels are built in App.ALARMS order, so the chosen index w maps straight back to an
        // alarm value.
        for (int i = 0; i < items.length; i++) items[i] = App.alarmLabel(App.ALARMS[i]);
        new AlertDialog.Builder(this).setTitle(L.t("Alarm (saved in the event)")).setItems(items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        alarm = App.ALARMS[w];
                        refresh();
                    }
                }).show();
    }

    void pickCalendar() {
        String[] items = new String[cals.size()];
        // Lists only cals, so index w maps straight back to a writable calendar.
        for (int i = 0; i < items.length; i++) items[i] = cals.get(i).name;
        new AlertDialog.Builder(this).setTitle(L.t("Calendar")).setItems(items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        calHref = cals.get(w).href;
                        refresh();
                    }
                }).show();
    }

    // --- save ---

    static String txt(TextView t) {
        // Surrounding whitespace is dropped, so a title of only spaces counts as empty in save().
        return t.getText().toString().trim();
    }

    void save() {
        final boolean ad = allDay.isChecked();
        long s, e;
        if (ad) {
            // All-day: the start snaps to midnight and the end becomes the midnight after the last
            // shown day, so a one-day event on the 5th goes out as 00:00 on the 5th to 00:00 on
            // the 6th.
            s = ICal.startOfDay(start.getTimeInMillis());
            e = ICal.addDays(ICal.startOfDay(end.getTimeInMillis()), 1); // exclusive end
        } else {
            // Timed: seconds and millis are dropped, e.g. 10:07:42.500 becomes 10:07:00.000.
            s = start.getTimeInMillis() - start.getTimeInMillis() % ICal.MIN;
            e = end.getTimeInMillis() - end.getTimeInMillis() % ICal.MIN;
        }
        // Timed events may have zero length; all-day events need at least one day, which after the
        // steps above fails only when the end day is before the start day.
        if (e < s || (ad && e <= s)) {
            App.toast(this, L.t("The end is before the start."));
            return;
        }
        if (calHref == null) {
            App.toast(this, L.t("No writable calendar. Sync first."));
            return;
        }

        String t = txt(title);
        if (t.length() <= 0) t = L.t("(no title)");
        new SaveTask(t, txt(location), notes.getText().toString().trim(), s, e, ad).execute();
    }

    /**
     * Shows an error whose only button closes the activity; used when the event can't be loaded or
     * edited.
     */
    void fail(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton(L.t("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        finish();
                    }
                }).show();
    }

    /**
     * The result is either the Throwable that stopped the fetch or the String[] from Dav.get, so
     * one Object carries both; the Dav client is closed in every case.
     */
    class LoadTask extends AsyncTask<Void, Void, Object> {
        ProgressDialog dlg;

        protected void onPreExecute() {
            dlg = ProgressDialog.show(EditActivity.this, null, L.t("Loading\u2026"));
        }

        protected Object doInBackground(Void... a) {
            Dav d = null;
            try {
                d = App.dav(EditActivity.this);
                return d.get(editing.href); // [ics, etag]
            } catch (Throwable e) {
                return e;
            } finally {
                if (d != null) d.close();
            }
        }

        protected void onPostExecute(Object r) {
            try {
                // A failing dismiss is ignored so the result is still handled.
                dlg.dismiss();
            } catch (RuntimeException e) {
            }
            if (r instanceof Throwable) {
                fail(L.t("Can't load event"), App.describe((Throwable) r));
                return;
            }
            String[] g = (String[]) r;
            ics = g[0];
            etag = g[1] != null ? g[1] : editing.etag;

            // Recurring events are refused instead of loaded, and only the first parsed event is
            // used.
            if (ICal.isRecurring(ics)) {
                fail(L.t("Repeating event"),
                        L.t("Repeating events can't be edited on the phone yet. Edit the series in Nextcloud."));
                return;
            }
            List<ICal.VEvent> es = ICal.parse(ics);
            if (es.isEmpty()) {
                fail(L.t("Can't edit"), L.t("The server returned no event data."));
                return;
            }
            ICal.VEvent v = es.get(0);
            // Both alarm fields start equal, so SaveTask sends -2 unless the user picks another
            // alarm.
            alarm = v.alarmMin;
            originalAlarm = v.alarmMin;
            fill(v.summary, v.location, v.description, v.start, v.end, v.allDay);
            save.setEnabled(true);
        }
    }

    /**
     * Holds the values save() checked; alarm, calHref, editing, ics and etag are read from the
     * activity when the task runs.
     */
    class SaveTask extends AsyncTask<Void, Void, Throwable> {
        ProgressDialog dlg;
        final String t, loc, desc;
        final long s, e;
        final boolean ad;

        SaveTask(String t, String loc, String desc, long s, long e, boolean ad) {
            this.t = t;
            this.loc = loc;
            this.desc = desc;
            this.s = s;
            this.e = e;
            this.ad = ad;
        }

        protected void onPreExecute() {
            dlg = ProgressDialog.show(EditActivity.this, null, L.t("Saving\u2026"));
        }

        protected Throwable doInBackground(Void... a) {
            Dav d = null;
            try {
                d = App.dav(EditActivity.this);
                if (editing == null) {
                    // A random uppercase UUID serves as the new event's UID and goes to create
                    // together with calHref.
                    String uid = UUID.randomUUID().toString().toUpperCase();
                    d.create(calHref, uid, ICal.newEvent(uid, t, loc, desc, s, e, ad, alarm));
                } else {
                    // -2 = alarm not touched
                    int al = alarm == originalAlarm ? -2 : alarm;
                    // The new text is built from the loaded ics, and the update carries the etag
                    // from LoadTask.
                    String out = ICal.modify(ics, t, loc, desc, s, e, ad, al);
                    d.update(editing.href, etag, out);
                }
                return null;
            } catch (Throwable ex) {
                return ex;
            } finally {
                if (d != null) d.close();
            }
        }

        protected void onPostExecute(Throwable err) {
            try {
                dlg.dismiss();
            } catch (RuntimeException ignored) {
            }
            // On failure the form stays open with its values, so the user can try again.
            if (err != null) {
                new AlertDialog.Builder(EditActivity.this).setTitle(L.t("Not saved")).setMessage(App.describe(err))
                        .setPositiveButton(L.t("OK"), null).show();
                return;
            }
            // Only a new event's calendar becomes the default that onCreate reads back as
            // "defcal"; then a sync is requested and the activity closes.
            if (editing == null) App.prefs(EditActivity.this).edit().putString("defcal", calHref).commit();
            App.requestSync(EditActivity.this, true, false);
            App.toast(EditActivity.this, L.t("Saved"));
            finish();
        }
    }
}
