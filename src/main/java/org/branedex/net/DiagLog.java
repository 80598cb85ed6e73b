package org.branedex.net;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A small in-memory log of recent network diagnostics, keeping at most {@link #MAX} timestamped
 * lines. Credentials can be stripped from a line with {@link #redact}.
 */
public final class DiagLog {

    private static final int MAX = 400;
    private static final List<String> lines = new ArrayList<String>();
    /**
     * SimpleDateFormat is not thread-safe, so every use locks on it.
     */
    private static final SimpleDateFormat fmt =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    private DiagLog() {}

    /** Append a line, timestamped. Safe from any thread. */
    public static void log(String line) {
        String stamped;
        // Stamped outside the list lock, so lines from different threads can land slightly out of
        // time order.
        synchronized (fmt) { stamped = fmt.format(new Date()) + " " + line; }
        synchronized (lines) {
            lines.add(stamped);
            while (lines.size() > MAX) lines.remove(0);
        }
    }

    /** All buffered lines, newest last. */
    public static String dump() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (int i = 0; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
        }
        return sb.toString();
    }

    public static void clear() { synchronized (lines) { lines.clear(); } }

    /**
     * Strip credentials from a line: the values of X-Plex-Token, token, T and Passwd
     * key=value parameters are replaced by "***". Null gives "".
     */
    public static String redact(String s) {
        if (s == null) return "";
        // A value runs to the next '&' or the end of the string, e.g. "T=abc&x=1" gives
        // "T=***&x=1". Keys are case-sensitive and unanchored, so "ST=1" is masked too.
        return s.replaceAll("((?:X-Plex-Token|token|T|Passwd)=)[^&]*", "$1***");
    }
}
