/*
 * Reads and writes iCalendar text using only java.util dates, zones and collections. On input,
 * unfold joins folded lines, prop splits each line into name, parameters and value, and parse
 * walks those lines with a stack of open component names to build VEvent records; finish then
 * fills in a missing end. occurrences turns a VEvent's RRULE into concrete {start, end} pairs
 * inside a window, using addDays and a Calendar in the event's zone. On output, newEvent builds a
 * one-event file and modify rewrites the first top-level event while copying the other lines. Both
 * send their lines through join, which folds each line and ends it with CRLF. All members are
 * static and share no mutable state.
 */
package org.branedex;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The RFC 5545 logic, on plain java.util.Date, java.util.TimeZone and
 * basic collections only. It never touches Android APIs.
 *
 * Supported: line folding, the text escapes, TZID and UTC times, the
 * all-day DATE form, durations, RRULE expansion (DAILY, WEEKLY with
 * BYDAY, MONTHLY, YEARLY with INTERVAL, COUNT, UNTIL and EXDATE), and
 * single VALARM reminders. Editing keeps the whole file and touches
 * only the event being edited.
 */
public class ICal {

    /**
     * Fixed millisecond spans; DAY is always 86,400,000 ms, so it serves durations only, while
     * calendar-day steps go through addDays.
     */
    public static final long MIN = 60000L;
    public static final long HOUR = 60 * MIN;
    public static final long DAY = 24 * HOUR;

    /**
     * Used for values ending in Z and for every DATE-TIME this class writes.
     */
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** One unfolded content line. */
    public static class Prop {
        /**
         * prop upper-cases the name and the parameter keys; parameter values keep their case,
         * minus one pair of surrounding quotes.
         */
        public String name = "";
        public final Map<String, String> params = new HashMap<String, String>();
        public String value = "";
        /**
         * Returns null when the parameter is absent; keys are stored upper-cased, so callers must
         * pass upper-case names.
         */
        public String param(String name) { return params.get(name); }
    }

    /** One event as read from a file. */
    public static class VEvent {
        public String uid = "";
        public String summary = "";
        public String location = "";
        public String description = "";
        public boolean allDay;
        /**
         * Zone of DTSTART: UTC for a Z value, else the TZID zone or the default zone; occurrences
         * steps recurrences in this zone.
         */
        public TimeZone tz = TimeZone.getDefault();
        /**
         * start and end are UTC millis with end exclusive; for all-day events they are midnights
         * in the default zone.
         */
        public long start;
        public long end;
        public String rrule;
        /**
         * Compared by exact millisecond in occurrences, so an EXDATE only removes an instance it
         * parses to the very same instant.
         */
        public final List<Long> exdates = new ArrayList<Long>();
        public int alarmMin = -1;       // minutes before start, from the first audio/display alarm
        long duration = -1;             // DURATION millis, when there is no DTEND
        /**
         * Set only by DTEND; finish uses it to decide whether end must be derived.
         */
        boolean hasEnd;
        /**
         * Only a flag: RDATE values are never read, but isRecurring treats their presence as a
         * schedule.
         */
        boolean hasRdate;
        public String recurrenceId;     // RECURRENCE-ID, for overrides of one occurrence
        public int sequence;
    }

    // ---------- lines and structure ----------

    /** Unfold RFC 5545 folded lines into logical lines. */
    public static List<String> unfold(String text) {
        // Any of CRLF, LF or CR ends a raw line.
        List<String> out = new ArrayList<String>();
        String[] raw = text.split("\r\n|\n|\r");
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i];
            // A continuation line loses its first space or tab and is glued onto the previous
            // line, so "SUMMARY:Lun" followed by " ch" becomes "SUMMARY:Lunch". Empty lines are
            // dropped; a continuation with nothing before it is kept as a line of its own.
            if ((line.startsWith(" ") || line.startsWith("\t")) && !out.isEmpty()) {
                int last = out.size() - 1;
                out.set(last, out.get(last) + line.substring(1));
            } else if (line.length() > 0) {
                out.add(line);
            }
        }
        return out;
    }

    /**
     * Example: X-A;P="a:b";Q=c:v gives name X-A, params P=a:b and Q=c, and value v; a line with no
     * colon outside quotes has an empty value.
     */
    public static Prop prop(String line) {
        Prop p = new Prop();
        // Split the parameters from the value at the first colon that is
        // outside a quoted parameter value.
        int colon = -1;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { quoted = !quoted; }
            else if (c == ':' && !quoted) { colon = i; break; }
        }
        String head = colon < 0 ? line : line.substring(0, colon);
        p.value = colon < 0 ? "" : line.substring(colon + 1);
        // Parameters are split on semicolons outside quotes, with the same quote toggling as the
        // colon search.
        List<String> parts = new ArrayList<String>();
        int start = 0;
        boolean q = false;
        for (int i = 0; i < head.length(); i++) {
            char c = head.charAt(i);
            if (c == '"') { q = !q; }
            else if (c == ';' && !q) { parts.add(head.substring(start, i)); start = i + 1; }
        }
        parts.add(head.substring(start));
        // Locale.US keeps upper-casing independent of the device locale.
        p.name = parts.get(0).toUpperCase(Locale.US);
        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i);
            int eq = part.indexOf('=');
            // A parameter with no '=' is dropped; a repeated parameter keeps its last value, since
            // HashMap.put overwrites.
            if (eq < 0) { continue; }
            String val = part.substring(eq + 1);
            if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                val = val.substring(1, val.length() - 1);
            }
            p.params.put(part.substring(0, eq).toUpperCase(Locale.US), val);
        }
        return p;
    }

    // ---------- values ----------

    public static String unescape(String v) {
        // Returns the same string when there is nothing to unescape.
        if (v.indexOf('\\') < 0) { return v; }
        StringBuilder out = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // \n or \N becomes a newline, any other escaped character is kept as itself, and a
            // backslash at the very end is kept literally.
            if (c == '\\' && i + 1 < v.length()) {
                c = v.charAt(++i);
                if (c == 'n' || c == 'N') { out.append('\n'); }
                else { out.append(c); }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Escapes backslash, semicolon, comma and newline and drops CR, so "a,b\r\nc" becomes a\,b\nc;
     * colons are left alone.
     */
    public static String escape(String v) {
        StringBuilder out = new StringBuilder(v.length() + 8);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' || c == ';' || c == ',') { out.append('\\').append(c); }
            else if (c == '\n') { out.append("\\n"); }
            else if (c != '\r') { out.append(c); }
        }
        return out.toString();
    }

    /** A named zone, or the default zone when the name is missing or unknown. */
    public static TimeZone zone(String id) {
        // A missing name falls back to the default zone.
        if (id == null || id.length() == 0) { return TimeZone.getDefault(); }
        // A TZID written with a leading slash is looked up without it.
        if (id.startsWith("/")) { id = id.substring(1); }
        TimeZone tz = TimeZone.getTimeZone(id);
        // TimeZone.getTimeZone answers GMT for an ID it does not know, so a GMT result for a name
        // mentioning neither GMT nor UTC means unknown, and the default zone is used; "Foo/Bar"
        // gives the default zone, "Etc/GMT" stays GMT.
        if ("GMT".equals(tz.getID()) && !id.toUpperCase(Locale.US).contains("GMT")
                && !id.toUpperCase(Locale.US).contains("UTC")) {
            return TimeZone.getDefault();
        }
        return tz;
    }

    /**
     * Parse a DATE or DATE-TIME value into UTC milliseconds. The returned
     * value has the form {millis, allDay}.
     */
    public static long[] parseTime(String v, String tzid, String valueType) {
        // Malformed input throws from substring or parseInt; parse catches that per property.
        String s = v.trim();
        // A comma-separated list of values; use the first.
        int comma = s.indexOf(',');
        if (comma > 0) { s = s.substring(0, comma); }
        // Eight characters or VALUE=DATE mean date-only; in a DATE-TIME, index 8 holds the 'T'
        // separator, so hours are read from index 9.
        boolean allDay = "DATE".equalsIgnoreCase(valueType) || s.length() == 8;
        int y = Integer.parseInt(s.substring(0, 4));
        // Calendar months are zero-based, hence the minus one.
        int mo = Integer.parseInt(s.substring(4, 6)) - 1;
        int d = Integer.parseInt(s.substring(6, 8));
        if (allDay) {
            // All-day dates become midnight in the default zone whatever TZID says, matching
            // date() on output; clear() zeroes the milliseconds and every unset field.
            Calendar c = Calendar.getInstance(zone(null));
            c.clear();
            c.set(y, mo, d, 0, 0, 0);
            return new long[] {c.getTimeInMillis(), 1};
        }
        // Seconds default to 0 when the value has none.
        int h = Integer.parseInt(s.substring(9, 11));
        int mi = Integer.parseInt(s.substring(11, 13));
        int se = s.length() >= 15 ? Integer.parseInt(s.substring(13, 15)) : 0;
        // A trailing Z wins over any TZID.
        TimeZone tz = s.endsWith("Z") ? UTC : zone(tzid);
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(y, mo, d, h, mi, se);
        return new long[] {c.getTimeInMillis(), 0};
    }

    /** Parse a DURATION (or a reminder trigger) into milliseconds, negative for "before". */
    public static long parseDuration(String v) {
        // Digits accumulate until a unit letter adds them to the total; P, T and unknown letters
        // add nothing, and trailing digits with no unit are dropped. Example: -PT15M gives
        // -900,000 and P1DT2H gives 93,600,000.
        String s = v.trim().toUpperCase(Locale.US);
        int sign = 1;
        int i = 0;
        if (s.startsWith("-")) { sign = -1; i = 1; }
        else if (s.startsWith("+")) { i = 1; }
        long total = 0;
        long num = 0;
        boolean time = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') { num = num * 10 + (c - '0'); }
            else if (c == 'T') { time = true; }
            else if (c == 'W') { total += num * 7 * DAY; num = 0; }
            else if (c == 'D') { total += num * DAY; num = 0; }
            else if (c == 'H') { total += num * HOUR; num = 0; }
            else if (c == 'M' && time) { total += num * MIN; num = 0; }
            else if (c == 'S') { total += num * 1000; num = 0; }
        }
        return sign * total;
    }

    // ---------- parsing a file ----------

    /** All top-level VEVENTs of the text, with their first audio/display alarm. */
    public static List<VEvent> parse(String text) {
        // depth is a stack of open component names, so a VEVENT at size 2 sits directly inside the
        // outer VCALENDAR; deeper VEVENTs are ignored.
        List<VEvent> out = new ArrayList<VEvent>();
        List<String> depth = new ArrayList<String>();
        VEvent cur = null;
        boolean inAlarm = false;
        String alarmAction = null;
        // trigger is not cleared per alarm, but gotTrigger is, so a value left by an earlier alarm
        // is never used.
        long trigger = 0;
        boolean relatedEnd = false;
        boolean gotTrigger = false;
        for (String line : unfold(text)) {
            Prop p = prop(line);
            if (p.name.equals("BEGIN")) {
                String comp = p.value.trim().toUpperCase(Locale.US);
                depth.add(comp);
                // A VALARM only opens alarm state inside a top-level event, which is what lets
                // END:VALARM use cur without a null check.
                if (comp.equals("VEVENT") && depth.size() == 2) {
                    cur = new VEvent();
                } else if (comp.equals("VALARM") && cur != null) {
                    inAlarm = true;
                    alarmAction = null;
                    relatedEnd = false;
                    gotTrigger = false;
                }
                continue;
            }
            if (p.name.equals("END")) {
                String comp = p.value.trim().toUpperCase(Locale.US);
                if (comp.equals("VALARM") && inAlarm) {
                    inAlarm = false;
                    // Only a start-related trigger at or before the start, with ACTION DISPLAY,
                    // AUDIO or none, counts; the first such alarm wins. Example: TRIGGER:-PT10M
                    // gives trigger -600,000 and alarmMin 10.
                    if (gotTrigger && !relatedEnd && trigger <= 0 && cur.alarmMin < 0
                            && (alarmAction == null || alarmAction.equals("DISPLAY")
                                    || alarmAction.equals("AUDIO"))) {
                        cur.alarmMin = (int) (-trigger / MIN);
                    }
                }
                if (comp.equals("VEVENT") && cur != null && depth.size() == 2) {
                    finish(cur);
                    out.add(cur);
                    cur = null;
                }
                // The guard keeps a stray END from failing on an empty stack.
                if (!depth.isEmpty()) { depth.remove(depth.size() - 1); }
                continue;
            }
            // Properties outside an event, such as calendar-level or VTIMEZONE lines, are skipped.
            if (cur == null) { continue; }
            if (inAlarm) {
                if (p.name.equals("ACTION")) { alarmAction = p.value.trim().toUpperCase(Locale.US); }
                if (p.name.equals("TRIGGER")) {
                    // Absolute DATE-TIME triggers are skipped, so such an alarm yields no
                    // reminder.
                    if (!"DATE-TIME".equalsIgnoreCase(p.param("VALUE"))) {
                        try {
                            trigger = parseDuration(p.value);
                            gotTrigger = true;
                            relatedEnd = "END".equalsIgnoreCase(p.param("RELATED"));
                        } catch (RuntimeException e) { /* leave as none */ }
                    }
                }
                continue;
            }
            // Only properties directly in the event count; lines of other subcomponents sit at
            // depth 3 or more.
            if (depth.size() == 2) {
                try {
                    if (p.name.equals("UID")) { cur.uid = p.value.trim(); }
                    else if (p.name.equals("SUMMARY")) { cur.summary = unescape(p.value); }
                    else if (p.name.equals("LOCATION")) { cur.location = unescape(p.value); }
                    else if (p.name.equals("DESCRIPTION")) { cur.description = unescape(p.value); }
                    else if (p.name.equals("RRULE")) { cur.rrule = p.value.trim(); }
                    else if (p.name.equals("RDATE")) { cur.hasRdate = true; }
                    else if (p.name.equals("SEQUENCE")) { cur.sequence = Integer.parseInt(p.value.trim()); }
                    else if (p.name.equals("RECURRENCE-ID")) { cur.recurrenceId = p.value.trim(); }
                    else if (p.name.equals("DTSTART")) {
                        long[] t = parseTime(p.value, p.param("TZID"), p.param("VALUE"));
                        cur.start = t[0];
                        cur.allDay = t[1] == 1;
                        // The zone is kept apart from the parsed instant so occurrences can step
                        // in local time.
                        cur.tz = p.value.trim().endsWith("Z") ? UTC : zone(p.param("TZID"));
                    } else if (p.name.equals("DTEND")) {
                        cur.end = parseTime(p.value, p.param("TZID"), p.param("VALUE"))[0];
                        cur.hasEnd = true;
                    } else if (p.name.equals("DURATION")) {
                        cur.duration = parseDuration(p.value);
                    } else if (p.name.equals("EXDATE")) {
                        String[] v = p.value.split(",");
                        for (int i = 0; i < v.length; i++) {
                            // List entries shorter than a date are skipped rather than parsed.
                            if (v[i].trim().length() >= 8) {
                                cur.exdates.add(parseTime(v[i], p.param("TZID"), p.param("VALUE"))[0]);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // One bad property must not lose the rest of the file.
                }
            }
        }
        return out;
    }

    static void finish(VEvent e) {
        // Without DTEND a non-negative DURATION sets the end; otherwise an all-day event lasts one
        // calendar day and a timed one has zero length. A negative DURATION counts as none.
        if (!e.hasEnd) {
            if (e.duration >= 0) { e.end = e.start + e.duration; }
            else { e.end = e.allDay ? addDays(e.start, 1) : e.start; }
        }
        // An end before the start is clamped to the start, so len in occurrences is never
        // negative.
        if (e.end < e.start) { e.end = e.start; }
    }

    // ---------- dates ----------

    public static long addDays(long t, int days) {
        // Calendar in the default zone; adding DAY_OF_MONTH keeps the wall-clock time, so across a
        // DST change one step can be 23 or 25 hours.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /** True when the span [start, end) touches the calendar day starting at dayStart. */
    public static boolean onDay(long start, long end, long dayStart) {
        // dayStart is expected to be a local midnight such as startOfDay returns.
        long next = addDays(dayStart, 1);
        if (end <= start) {
            // A zero-length event sits on its start day only.
            return start >= dayStart && start < next;
        }
        // Half-open overlap: an event ending exactly at dayStart does not touch that day.
        return start < next && end > dayStart;
    }

    public static long startOfDay(long t) {
        // Midnight in the default zone, the same zone addDays and all-day parsing use.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ---------- recurrence ----------

    /**
     * Occurrences that touch [from, to), as {start, end} UTC millis.
     * WEEKLY BYDAY supported; other BYxxx rules are ignored.
     */
    public static List<long[]> occurrences(VEvent e, long from, long to) {
        List<long[]> out = new ArrayList<long[]>();
        // Every occurrence gets the length of the first instance.
        long len = e.end - e.start;
        if (e.rrule == null) {
            // The second test keeps a zero-length event whose start lies in the window.
            if ((e.end > from && e.start < to) || (e.start >= from && e.start < to)) {
                out.add(new long[] { e.start, e.end });
            }
            return out;
        }
        Map<String, String> r = new HashMap<String, String>();
        String[] parts = e.rrule.split(";");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // RRULE keys are upper-cased; values stay as written.
            if (eq > 0) { r.put(parts[i].substring(0, eq).toUpperCase(Locale.US), parts[i].substring(eq + 1)); }
        }
        String freq = r.containsKey("FREQ") ? r.get("FREQ").toUpperCase(Locale.US) : "DAILY";
        // A missing FREQ means DAILY, an INTERVAL below 1 becomes 1, and COUNT -1 means unlimited.
        int interval = r.containsKey("INTERVAL") ? Math.max(1, Integer.parseInt(r.get("INTERVAL"))) : 1;
        int count = r.containsKey("COUNT") ? Integer.parseInt(r.get("COUNT")) : -1;
        long until = Long.MAX_VALUE;
        if (r.containsKey("UNTIL")) {
            long[] uv = parseTime(r.get("UNTIL"), null, null);
            // A date-only UNTIL covers its whole day, ending one millisecond before the next local
            // midnight; a timed UNTIL is read in the default zone unless it ends in Z.
            until = uv[1] == 1 ? addDays(uv[0], 1) - 1 : uv[0];
        }
        int[] byday = null;
        if (freq.equals("WEEKLY") && r.containsKey("BYDAY")) {
            String[] bd = r.get("BYDAY").split(",");
            byday = new int[bd.length];
            // Non-letters are stripped, so 1MO gives Monday and -1FR gives Friday; the ordinal is
            // dropped.
            for (int i = 0; i < bd.length; i++) { byday[i] = weekday(bd[i].replaceAll("[^A-Za-z]", "")); }
        }
        // Stepping in the event's zone keeps the local time of day across DST; all-day events use
        // the default zone their start was built in.
        Calendar cur = Calendar.getInstance(e.allDay ? zone(null) : e.tz);
        cur.setTimeInMillis(e.start);
        // Any other FREQ, HOURLY included, steps by days.
        int unit = freq.equals("YEARLY") ? Calendar.YEAR : freq.equals("MONTHLY") ? Calendar.MONTH
                : freq.equals("WEEKLY") ? Calendar.WEEK_OF_YEAR : Calendar.DATE;
        int produced = 0;
        // Hard cap of 3000 periods from the window start, so a rule with no COUNT or UNTIL still
        // ends and one that began long before the window still reaches it.
        for (int n = 0, left = 3000; left > 0; n++) {
            // Step n intervals from DTSTART on a fresh copy so month ends do not drift.
            Calendar base = (Calendar) cur.clone();
            // Example: a MONTHLY rule from the 31st gives the last day of February at n=1 and the
            // 31st of March at n=2.
            base.add(unit, n * interval);
            // left counts only periods at or after the window start, so earlier periods use none
            // of the budget.
            if (base.getTimeInMillis() >= from) left--;
            List<Long> dates = new ArrayList<Long>();
            if (byday != null) {
                // Expand each week: every BYDAY that falls in this week and is on/after DTSTART.
                Calendar sow = (Calendar) base.clone();
                // set the day-of-week to the Monday of this week (ISO: week starts Monday)
                int dowFirst = (sow.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
                // Example: Wednesday is DAY_OF_WEEK 4, so (4-2+7)%7 is 2 and the week starts two
                // days back; Sunday gives 6.
                sow.add(Calendar.DATE, -dowFirst);
                for (int d = 0; d < 7; d++) {
                    Calendar day = (Calendar) sow.clone();
                    day.add(Calendar.DATE, d);
                    for (int j = 0; j < byday.length; j++) {
                        if (day.get(Calendar.DAY_OF_WEEK) == byday[j]
                                && day.getTimeInMillis() >= e.start) {
                            dates.add(day.getTimeInMillis());
                        }
                    }
                }
            } else {
                dates.add(base.getTimeInMillis());
            }
            for (int j = 0; j < dates.size(); j++) {
                long os = dates.get(j);
                // UNTIL is inclusive. COUNT counts from DTSTART, not from the window, and an
                // excluded instance still counts, since produced grows before the EXDATE test.
                if (os > until || (count >= 0 && produced >= count)) { return out; }
                produced++;
                if (e.exdates.contains(os)) { continue; }
                if ((os < to && os + len > from) || (len == 0 && os >= from && os < to)) {
                    out.add(new long[] { os, os + len });
                }
            }
            // A period starting at or after the window end is still expanded, then the walk stops.
            if (base.getTimeInMillis() >= to) { break; }
        }
        return out;
    }

    static int weekday(String s) {
        s = s.toUpperCase(Locale.US);
        if (s.equals("MO")) { return Calendar.MONDAY; }
        if (s.equals("TU")) { return Calendar.TUESDAY; }
        if (s.equals("WE")) { return Calendar.WEDNESDAY; }
        if (s.equals("TH")) { return Calendar.THURSDAY; }
        if (s.equals("FR")) { return Calendar.FRIDAY; }
        if (s.equals("SA")) { return Calendar.SATURDAY; }
        // Any unrecognised code maps to Sunday.
        return Calendar.SUNDAY;
    }

    // ---------- building and editing ----------

    public static String utc(long t) {
        // A fresh formatter per call, as SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(UTC);
        return f.format(new Date(t));
    }

    public static String date(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // The default zone matches parseTime's all-day handling, so a date read in and written out
        // gives the same text.
        f.setTimeZone(zone(null));
        return f.format(new Date(t));
    }

    static void timeProps(List<String> out, long start, long end, boolean allDay) {
        // Timed values are always written in UTC, so any original TZID is not kept; the all-day
        // DTEND is the exclusive next day as the caller passes it.
        if (allDay) {
            out.add("DTSTART;VALUE=DATE:" + date(start));
            out.add("DTEND;VALUE=DATE:" + date(end));
        } else {
            out.add("DTSTART:" + utc(start));
            out.add("DTEND:" + utc(end));
        }
    }

    static void alarm(List<String> out, int min) {
        // A negative minute count writes no alarm. Example: 15 gives TRIGGER:-PT15M, which parse
        // reads back as alarmMin 15.
        if (min < 0) { return; }
        out.add("BEGIN:VALARM");
        out.add("ACTION:DISPLAY");
        out.add("DESCRIPTION:Reminder");
        out.add("TRIGGER:-PT" + min + "M");
        out.add("END:VALARM");
    }

    /** A new file holding one event. */
    public static String newEvent(String uid, String summary, String location,
            String description, long start, long end, boolean allDay, int alarmMin) {
        List<String> out = new ArrayList<String>();
        out.add("BEGIN:VCALENDAR");
        out.add("VERSION:2.0");
        out.add("PRODID:-//CalendarLite//Android 2.3//EN");
        out.add("BEGIN:VEVENT");
        out.add("UID:" + uid);
        // DTSTAMP, CREATED and LAST-MODIFIED share one instant.
        long now = System.currentTimeMillis();
        out.add("DTSTAMP:" + utc(now));
        out.add("CREATED:" + utc(now));
        out.add("LAST-MODIFIED:" + utc(now));
        timeProps(out, start, end, allDay);
        out.add("SUMMARY:" + escape(summary));
        // Summary is always written; empty location and description are left out. The uid is
        // written without escaping.
        if (location.length() > 0) { out.add("LOCATION:" + escape(location)); }
        if (description.length() > 0) { out.add("DESCRIPTION:" + escape(description)); }
        alarm(out, alarmMin);
        out.add("END:VEVENT");
        out.add("END:VCALENDAR");
        return join(out);
    }

    /** True when the file has a schedule we must not rewrite as one event. */
    public static boolean isRecurring(String text) {
        List<VEvent> events = parse(text);
        // A file with more than one top-level event, or an event with RRULE, RECURRENCE-ID or
        // RDATE, holds more than modify's single-event rewrite covers; no events at all gives
        // false.
        if (events.size() > 1) { return true; }
        for (VEvent ev : events) {
            if (ev.rrule != null || ev.recurrenceId != null || ev.hasRdate) { return true; }
        }
        return false;
    }

    /**
     * Properties dropped from the edited event because modify writes fresh ones; DURATION goes
     * because a DTEND is always written. UID and CREATED are not listed, so they are kept.
     */
    static final String[] REPLACED = { "DTSTART", "DTEND", "DURATION", "SUMMARY", "LOCATION",
            "DESCRIPTION", "DTSTAMP", "LAST-MODIFIED", "SEQUENCE" };

    /**
     * Replace the first VEVENT's time, text and reminder, keeping every
     * other component and property word for word. alarmMin -1 removes
     * the reminder, -2 keeps it as it was.
     */
    public static String modify(String text, String summary, String location,
            String description, long start, long end, boolean allDay, int alarmMin) {
        List<String> lines = unfold(text);
        List<String> out = new ArrayList<String>();
        List<String> depth = new ArrayList<String>();
        // done keeps any later top-level VEVENT from being edited.
        boolean inEvent = false;
        boolean done = false;
        boolean inAlarm = false;
        int seq = 0;
        for (String line : lines) {
            Prop p = prop(line);
            if (p.name.equals("BEGIN")) {
                String comp = p.value.trim().toUpperCase(Locale.US);
                depth.add(comp);
                if (comp.equals("VEVENT") && depth.size() == 2 && !done) { inEvent = true; }
                // Unless alarmMin is -2, each alarm of the edited event is dropped, starting with
                // its BEGIN line; its name stays on the stack until the matching END pops it.
                if (comp.equals("VALARM") && inEvent && alarmMin != -2) { inAlarm = true; continue; }
            } else if (p.name.equals("END")) {
                String comp = p.value.trim().toUpperCase(Locale.US);
                if (comp.equals("VALARM") && inAlarm) {
                    depth.remove(depth.size() - 1);
                    inAlarm = false;
                    continue;
                }
                // New properties go just before END:VEVENT, after the kept ones. SEQUENCE is one
                // more than the old value, 3 becomes 4, or 1 when none was read.
                if (comp.equals("VEVENT") && inEvent && depth.size() == 2) {
                    long now = System.currentTimeMillis();
                    out.add("DTSTAMP:" + utc(now));
                    out.add("LAST-MODIFIED:" + utc(now));
                    out.add("SEQUENCE:" + (seq + 1));
                    timeProps(out, start, end, allDay);
                    out.add("SUMMARY:" + escape(summary));
                    if (location.length() > 0) { out.add("LOCATION:" + escape(location)); }
                    if (description.length() > 0) { out.add("DESCRIPTION:" + escape(description)); }
                    if (alarmMin != -2) { alarm(out, alarmMin); }
                    inEvent = false;
                    done = true;
                }
                if (!depth.isEmpty()) { depth.remove(depth.size() - 1); }
            } else {
                if (inAlarm) { continue; }
                // Lines of other subcomponents of the edited event are copied unchanged.
                if (inEvent && depth.size() == 2) {
                    if (p.name.equals("SEQUENCE")) {
                        // SEQUENCE is read before being dropped; an unreadable value leaves seq at
                        // 0.
                        try { seq = Integer.parseInt(p.value.trim()); } catch (RuntimeException ignore) { }
                    }
                    boolean replaced = false;
                    for (int i = 0; i < REPLACED.length; i++) {
                        if (REPLACED[i].equals(p.name)) { replaced = true; }
                    }
                    if (replaced) { continue; }
                }
            }
            // Lines are copied in unfolded form and refolded by join, so their folding may change.
            out.add(line);
        }
        return join(out);
    }

    static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        // Every line, the last included, ends with CRLF.
        for (String line : lines) { sb.append(fold(line)).append("\r\n"); }
        return sb.toString();
    }

    static String fold(String line) {
        // Keep lines within 75 octets. Never split a surrogate pair.
        try {
            // Length is measured in UTF-8 bytes, not chars; lines within the limit are returned
            // unchanged.
            if (line.getBytes("UTF-8").length > 75) {
                StringBuilder sb = new StringBuilder();
                int bytes = 0;
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // A high surrogate is taken with its pair, so a character's bytes are never
                    // split across lines.
                    String ch = Character.isHighSurrogate(c) && i + 1 < line.length()
                            ? line.substring(i, i + 2) : String.valueOf(c);
                    i += ch.length() - 1;
                    int n = ch.getBytes("UTF-8").length;
                    // The leading space of a continuation counts as one byte of the new line.
                    // Example: 80 ASCII characters give 75, then CRLF, a space and the last 5.
                    if (bytes + n > 75) { sb.append("\r\n "); bytes = 1; }
                    sb.append(ch);
                    bytes += n;
                }
                return sb.toString();
            }
        } catch (UnsupportedEncodingException e) {
            // utf-8 is mandatory on every jvm
        }
        return line;
    }
}
