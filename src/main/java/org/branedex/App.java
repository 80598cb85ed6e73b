/*
 * Holds the shared helpers that callers use. Settings are read from one private preferences file,
 * a Dav client is built from the stored url, user, pass and pin, SyncService is started with
 * manual and force extras, and the repeating alarm is armed that AlarmReceiver handles through its
 * SYNC action. It also turns exceptions into text for the user, shows the certificate trust prompt
 * that passes the accepted fingerprint back through Trusted, formats times and day headers, and
 * builds small views in code. Every member is static, and the only state is what the preferences
 * file holds.
 */
package org.branedex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennorix.bc.tls.TlsException;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

/** Settings access, tiny UI builders, error text, and trust-prompt helper. */
public final class App {

    /**
     * Private constructor, so the class is never instantiated and is used only through its static
     * members.
     */
    private App() {}

    /** The sync cadence ladder. 0 means manual sync only; the rest are hours. */
    public static final int[] INTERVALS = {0, 1, 3, 6, 12, 24};
    /** Reminder lead times (minutes). -1 means reminders off entirely. */
    public static final int[] ALARMS = {-1, 0, 5, 10, 15, 30, 60, 120, 1440};
    /** Events are kept this far before "now" (days ago). */
    public static final int BACK_DAYS = 35;

    public static SharedPreferences prefs(Context c) {
        // Every setting lives in this one preferences file named "branedex", and all the getters
        // below read through it.
        return c.getSharedPreferences("branedex", Context.MODE_PRIVATE);
    }

    public static String get(Context c, String k) {
        // A missing key comes back as an empty string rather than null, so callers can test
        // length() without a null check.
        return prefs(c).getString(k, "");
    }

    public static boolean configured(Context c) {
        // The account counts as configured when url and user are both non-empty; pass and pin are
        // not checked, so an empty password still passes.
        return get(c, "url").length() > 0 && get(c, "user").length() > 0;
    }

    /** Sync cadence in whole hours. 0 = manual only. */
    public static int interval(Context c) {
        // Returns 3 when the setting has never been saved, which is one of the INTERVALS entries.
        return prefs(c).getInt("interval", 3);
    }

    public static int remind(Context c) {
        // Returns 15 minutes when unset, one of the ALARMS entries.
        return prefs(c).getInt("remind", 15);
    }

    public static int ahead(Context c) {
        // Returns 60 when the setting has never been saved.
        return prefs(c).getInt("ahead", 60);
    }

    public static Dav dav(Context c) throws Exception {
        // Reads the four stored settings and hands them to the overload below; an unset pin
        // arrives as an empty string.
        return dav(get(c, "url"), get(c, "user"), get(c, "pass"), get(c, "pin"));
    }

    public static Dav dav(String url, String user, String pass, String pin) throws Exception {
        // Each call creates a new NetHttp and a new Dav from the given values.
        return new Dav(new NetHttp(pin, 30000), url, user, pass);
    }

    public static boolean online(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a null active network (no default network) are both
        // treated as offline.
        NetworkInfo x = cm == null ? null : cm.getActiveNetworkInfo();
        return x != null && x.isConnected();
    }


    /** Kick the sync service. Intent extras carry the two "type" flags. */
    public static void requestSync(Context c, boolean manual, boolean force) {
        // Explicit intent to SyncService; AlarmReceiver's timer path passes false for both flags.
        Intent i = new Intent(c, SyncService.class);
        i.putExtra("manual", manual);
        i.putExtra("force", force);
        c.startService(i);
    }

    /** (Re)arm the periodic sync alarm from the preferred interval. */
    public static void scheduleSync(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(AlarmReceiver.SYNC);
        // Request code 1 with the same component and action gives back a matching PendingIntent on
        // every call, which lets the cancel below remove whatever alarm was armed before.
        PendingIntent pi = PendingIntent.getBroadcast(c, 1, i, 0);
        // Cancel first so that setting the interval to 0, or clearing the account, leaves no alarm
        // running.
        am.cancel(pi);
        int h = interval(c);
        if (h > 0 && configured(c)) {
            // First firing is one period from now, then once every period; for example h=3 repeats
            // every three hours. RTC does not wake the device, so the alarm is delivered at the
            // next wake, and inexact repeating lets the system batch it.
            long p = h * ICal.HOUR;
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + p, p, pi);
        }
    }

    /* ---- LAN / private-address detection ---- */
    public static boolean isLan(String url) {
        try {
            // A malformed address makes URI.create throw IllegalArgumentException, which the catch
            // below turns into false.
            URI u = URI.create(Dav.normalize(url));
            String h = u.getHost();
            if (h == null) {
                return false;
            }
            // Lowercased with Locale.US, so the suffix checks ignore case whatever the device
            // locale is.
            h = h.toLowerCase(java.util.Locale.US);
            if (h.startsWith("10.") || h.startsWith("192.168.") || h.equals("localhost")
                    || h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home.arpa")) {
                return true;
            }
            if (h.startsWith("172.")) {
                int b = Integer.parseInt(h.split("\\.")[1]);
                return b >= 16 && b <= 31;
            }
            if (h.startsWith("100.")) {
                int b = Integer.parseInt(h.split("\\.")[1]);
                // Accepts 100.64.x.x through 100.127.x.x.
                return b >= 64 && b <= 127;     /* CGNAT / Tailscale */
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    /* ---- error text for the UI ---- */

    public static String describe(Throwable e) {
        // Dav errors are returned as their own message text, unchanged.
        if (e instanceof DavException || e instanceof DavException.UntrustedCert) {
            return e.getMessage();
        }
        // Checks run from specific to general: UnknownHost, Connect, SocketTimeout and SSL
        // exceptions are all IOExceptions, so they must come before the IOException test or they
        // would get the generic network text.
        if (e instanceof UnknownHostException) {
            return L.f("Can't resolve %s. No connection, or a typo in the server address.",
                    e.getMessage());
        }
        if (e instanceof java.net.ConnectException) {
            return L.f("Can't connect to the server (%s). Wrong address or port, or the server is down?",
                    e.getMessage());
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return L.t("The server took too long to answer.");
        }
        if (e instanceof javax.net.ssl.SSLException
                || e instanceof TlsException) {
            return L.f("TLS error: %s", e.getMessage());
        }
        if (e instanceof java.io.IOException) {
            // Passing e itself formats it with toString, which includes the exception class name.
            return L.f("Network error: %s", e);
        }
        // Because the parameter is a Throwable, an OutOfMemoryError can arrive here, and it gets
        // advice to shrink the sync window.
        if (e instanceof OutOfMemoryError) {
            return L.t("Out of memory. Lower 'Days ahead' in Settings.");
        }
        return L.f("Error: %s", e);
    }

    public static void toast(Context c, String m) {
        Toast.makeText(c, m, Toast.LENGTH_LONG).show();
    }

    /** Called with the fingerprint the user decided to trust. */
    public interface Trusted {
        void trusted(String fingerprint);
    }

    /** Show the fingerprint trust prompt; 'then' receives the accepted fingerprint. */
    public static void askTrust(Activity act, final DavException.UntrustedCert u, final Trusted then) {
        // The opening paragraph depends on pinMismatch, and the certificate details and
        // fingerprint follow it in both cases.
        String msg = (u.pinMismatch
                ? L.t("WARNING: the server certificate changed since you trusted it. "
                + "That happens when a self-signed certificate is regenerated - or when "
                + "someone is intercepting the connection.\n\n")
                : L.t("The server certificate isn't signed by a known authority "
                + "(normal for a self-signed server or an old TLS 1.0 bridge).\n\n"))
                + L.f("Subject: %s\nIssuer: %s\nExpires: %s\n\nSHA-256:\n%s\n\nOnly trust it if this matches the fingerprint printed on your server.",
                u.subject, u.issuer, u.expires, u.fingerprint);
        // Cancel has no listener, so declining does nothing; the callback runs only on Trust, and
        // keeping the fingerprint is up to the callback.
        new AlertDialog.Builder(act)
                .setTitle(u.pinMismatch ? L.t("Certificate changed!") : L.t("Trust this certificate?"))
                .setMessage(msg)
                .setPositiveButton(L.t("Trust"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        then.trusted(u.fingerprint);
                    }
                })
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    /* ---- formatting ---- */

    public static String time(Context c, long millis) {
        // Uses 24-hour or 12-hour format to match the device setting.
        return L.df(android.text.format.DateFormat.is24HourFormat(c)
                ? "HH:mm" : "h:mma").format(new Date(millis));
    }

    public static String day(long millis) {
        // The year is shown only when the date falls in a different calendar year from today.
        boolean thisYear = year(millis) == year(System.currentTimeMillis());
        return L.df(thisYear ? "EEE d MMM" : "EEE d MMM yyyy").format(new Date(millis));
    }

    static int year(long millis) {
        // Calendar.getInstance uses the default time zone, so the year follows local time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }

    /** 'Today  ·  Fri 26 Jun' and friends for the sticky date headers. */
    public static String dayHeader(long startOfDay) {
        // The comparison is exact on milliseconds, so callers must pass a value from
        // ICal.startOfDay; any other time of day matches neither Today nor Tomorrow.
        long today = ICal.startOfDay(System.currentTimeMillis());
        if (startOfDay == today) {
            return L.f("Today  ·  %s", day(startOfDay));
        }
        if (startOfDay == ICal.addDays(today, 1)) {
            return L.f("Tomorrow  ·  %s", day(startOfDay));
        }
        return day(startOfDay);
    }

    public static String when(Context c, Model.Ev e) {
        if (e.allDay) {
            // For a one-day event starting Monday and ending Tuesday, lastDay is Monday, which
            // equals start, so the text is just "All day".
            long lastDay = ICal.addDays(e.end, -1);   /* the end date is exclusive */
            if (lastDay <= e.start) {
                return L.t("All day");
            }
            return L.f("All day, until %s", day(lastDay));
        }
        String s = time(c, e.start);
        if (e.end > e.start) {
            // Using end - 1 keeps an event that ends exactly at midnight on its start day: 22:00
            // to 00:00 shows only the two times, not a second date.
            if (ICal.startOfDay(e.end - 1) != ICal.startOfDay(e.start)) {
                s += " – " + day(e.end) + " " + time(c, e.end);
            } else {
                s += " – " + time(c, e.end);
            }
        }
        return s;
    }

    public static String alarmLabel(int minutes) {
        if (minutes < 0) {
            return L.t("No reminder");
        }
        if (minutes == 0) {
            return L.t("At start time");
        }
        if (minutes < 60) {
            // Integer division truncates: 90 gives "1 h before", and 1440 or more goes to days, so
            // 2880 gives "2 day before".
            return L.f("%d min before", minutes);
        }
        if (minutes < 24 * 60) {
            return L.f("%d h before", minutes / 60);
        }
        return L.f("%d day before", minutes / (24 * 60));
    }

    /* ---- tiny UI builders (saves a lot of layout XML) ---- */

    public static int dp(Context c, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5dp at density 1.5 is 7.5,
        // plus 0.5 gives 8.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize with a single float treats the value as scaled pixels (sp).
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Looks up a system-theme drawable (like ic_menu_add) at runtime. */
    public static int sysDrawable(Context c, String name) {
        // getIdentifier returns 0 when the android package has no drawable with that name.
        return c.getResources().getIdentifier(name, "drawable", "android");
    }
}
