/*
 * Keeps calendars and their downloaded events in one SQLite database behind a process-wide
 * singleton that serves as the Model.Store. Writers store calendars with saveCalendar and swap a
 * calendar's whole event set with replaceEvents. Readers go through query, which joins each event
 * to its calendar so only enabled calendars appear and each event picks up its calendar's color
 * and writability. setEnabled and forgetSyncState blank ctag and synced to mark calendars for a
 * fresh download.
 */
package org.branedex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.branedex.Model.Cal;
import org.branedex.Model.Ev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Single SQLite store for calendars and their cached events. */
public class Db extends SQLiteOpenHelper implements Model.Store {

    private static Db instance;

    /**
     * Synchronized so concurrent first calls build only one helper; the application context is
     * kept so the singleton does not hold the caller's context.
     */
    public static synchronized Db get(Context c) {
        if (instance == null) instance = new Db(c.getApplicationContext());
        return instance;
    }

    /**
     * Schema version 1; a higher version triggers onUpgrade.
     */
    private Db(Context c) { super(c, "branedex.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        // href is the primary key, so each calendar has exactly one row and saveCalendar's INSERT
        // OR REPLACE overwrites it. Booleans are stored as 0 or 1.
        db.execSQL("CREATE TABLE cals (href TEXT PRIMARY KEY, name TEXT, color INTEGER, " +
                "enabled INTEGER, writable INTEGER, ctag TEXT, synced INTEGER)");
        // events.cal holds the owning calendar's href with no foreign key, so the methods that
        // remove calendars delete their events explicitly.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, cal TEXT, " +
                "href TEXT, etag TEXT, uid TEXT, title TEXT, location TEXT, descr TEXT, " +
                "dtstart INTEGER, dtend INTEGER, allday INTEGER, recurring INTEGER)");
        // These indexes back the time-range lookups on dtstart and the per-calendar deletes on
        // cal.
        db.execSQL("CREATE INDEX ev_start ON events(dtstart)");
        db.execSQL("CREATE INDEX ev_cal ON events(cal)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {
        // An upgrade discards all cached calendars and events rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS cals");
        onCreate(db);
    }

    @Override public synchronized Map<String, Cal> calendars() {
        // LinkedHashMap keeps the name order from ORDER BY while still allowing lookup by href.
        Map<String, Cal> out = new LinkedHashMap<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT href, name, color, enabled, writable, ctag, synced FROM cals ORDER BY name",
                null);
        try {
            while (c.moveToNext()) {
                Cal cal = new Cal();
                cal.href = c.getString(0);
                cal.name = c.getString(1);
                cal.color = c.getInt(2);
                cal.enabled = c.getInt(3) != 0;
                cal.writable = c.getInt(4) != 0;
                cal.ctag = c.getString(5);
                cal.synced = c.getLong(6);
                out.put(cal.href, cal);
            }
        } finally { c.close(); }
        return out;
    }

    /** All known calendars in name order. */
    public List<Cal> calendarList() {
        return new ArrayList<>(calendars().values());
    }

    @Override public synchronized void saveCalendar(Cal c) {
        getWritableDatabase().execSQL(
                "INSERT OR REPLACE INTO cals (href, name, color, enabled, writable, ctag, synced) "
                + "VALUES (?,?,?,?,?,?,?)",
                new Object[]{c.href, c.name, c.color, c.enabled ? 1 : 0,
                        c.writable ? 1 : 0, c.ctag, c.synced});
    }

    /**
     * Toggle a calendar's visibility and reset its ctag and sync time, so the
     * next sync downloads it again. Disabling also drops its cached events.
     */
    public synchronized void setEnabled(String href, boolean enabled) {
        getWritableDatabase().execSQL("UPDATE cals SET enabled=?, ctag='', synced=0 WHERE href=?",
                new Object[]{enabled ? 1 : 0, href});
        if (!enabled) getWritableDatabase().execSQL("DELETE FROM events WHERE cal=?", new Object[]{href});
    }

    @Override public synchronized void deleteCalendar(String href) {
        SQLiteDatabase db = getWritableDatabase();
        // Events go first because nothing cascades from the cals row.
        db.execSQL("DELETE FROM events WHERE cal=?", new Object[]{href});
        db.execSQL("DELETE FROM cals WHERE href=?", new Object[]{href});
    }

    /** Reset every calendar's ctag and sync time. */
    public synchronized void forgetSyncState() {
        getWritableDatabase().execSQL("UPDATE cals SET ctag='', synced=0");
    }

    /** Drop every cached calendar and event. */
    public synchronized void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM events");
        db.execSQL("DELETE FROM cals");
    }

    @Override public synchronized void replaceEvents(String cal, List<Ev> events) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts commit together; if any insert throws, endTransaction without
        // setTransactionSuccessful rolls back and the old events stay.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM events WHERE cal=?", new Object[]{cal});
            for (Ev e : events) {
                db.execSQL("INSERT INTO events (cal, href, etag, uid, title, location, descr, " +
                                "dtstart, dtend, allday, recurring) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[]{cal, e.href, e.etag, e.uid, e.title, e.location, e.descr,
                                e.start, e.end, e.allDay ? 1 : 0, e.recurring ? 1 : 0});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Column indexes must match the order in EV_COLS; indexes 12 and 13 come from the joined cals
     * row, not from events.
     */
    static Ev read(Cursor c) {
        Ev e = new Ev();
        e.id = c.getLong(0);
        e.cal = c.getString(1);
        e.href = c.getString(2);
        e.etag = c.getString(3);
        e.uid = c.getString(4);
        e.title = c.getString(5);
        e.location = c.getString(6);
        e.descr = c.getString(7);
        e.start = c.getLong(8);
        e.end = c.getLong(9);
        e.allDay = c.getInt(10) != 0;
        e.recurring = c.getInt(11) != 0;
        e.color = c.getInt(12);
        e.writable = c.getInt(13) != 0;
        return e;
    }

    static final String EV_COLS =
            "e._id, e.cal, e.href, e.etag, e.uid, e.title, e.location, e.descr, " +
            "e.dtstart, e.dtend, e.allday, e.recurring, c.color, c.writable";

    List<Ev> query(String where, String[] args) {
        List<Ev> out = new ArrayList<>();
        // The caller's clause is wrapped in parentheses so an OR inside it cannot bypass c.enabled
        // = 1. Rows sort by start, then all-day before timed events at the same start, then by
        // title.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + EV_COLS + " FROM events e JOIN cals c ON c.href = e.cal " +
                        "WHERE c.enabled = 1 AND (" + where + ") ORDER BY e.dtstart, e.allday DESC, e.title",
                args);
        try { while (c.moveToNext()) out.add(read(c)); } finally { c.close(); }
        return out;
    }

    /** Events overlapping [from, to), plus zero-length events starting in it. */
    public synchronized List<Ev> agenda(long from, long to) {
        // AND binds tighter than OR. With from=100 and to=200, an event 50–100 is excluded because
        // dtend 100 is not > 100. A zero-length event at 100 fails the first branch but matches
        // the second because 100 >= 100.
        return query("e.dtend > ? AND e.dtstart < ? OR (e.dtstart = e.dtend AND e.dtstart >= ? AND e.dtstart < ?)",
                new String[]{String.valueOf(from), String.valueOf(to),
                        String.valueOf(from), String.valueOf(to)});
    }

    /** A single event by id, or null. */
    public synchronized Ev event(long id) {
        // _id is unique, so at most one row returns; null also results when the event's calendar
        // is disabled.
        List<Ev> r = query("e._id = ?", new String[]{String.valueOf(id)});
        return r.isEmpty() ? null : r.get(0);
    }

    /** Timed events starting in (from, to]. */
    public synchronized List<Ev> startingBetween(long from, long to) {
        // The window is open at from and closed at to, so consecutive windows (a,b] and (b,c]
        // never report the same event twice.
        return query("e.allday = 0 AND e.dtstart > ? AND e.dtstart <= ?",
                new String[]{String.valueOf(from), String.valueOf(to)});
    }

    /** Start time of the next timed event strictly after `after`, or -1. */
    public synchronized long nextStartAfter(long after) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(e.dtstart) FROM events e JOIN cals c ON c.href = e.cal " +
                "WHERE c.enabled = 1 AND e.allday = 0 AND e.dtstart > ?",
                new String[]{String.valueOf(after)});
        try {
            // MIN over no matching rows still yields one row holding NULL, hence the isNull check
            // before returning -1.
            return c.moveToNext() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally { c.close(); }
    }

    public synchronized int count() {
        // Counts every stored event row, without the calendar join or enabled filter used by
        // query.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null);
        try { return c.moveToNext() ? c.getInt(0) : 0; } finally { c.close(); }
    }
}
