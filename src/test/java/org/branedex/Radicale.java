/*
 * Runs a real Radicale CalDAV server for the tests, on a free loopback port, with a temporary
 * directory that holds a plain-text password file for alice, the storage tree and the server log.
 * The constructor returns only once the port accepts connections. Tests then work on the storage
 * files directly: they create collections, seed or read items, and check what the app wrote
 * without making HTTP requests. Call calendar before put, because put writes into the directory
 * that calendar creates.
 */
package org.branedex;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A real CalDAV server for the tests: Debian's Radicale on 127.0.0.1, user alice:secret. */
final class Radicale {
    final File dir;
    final int port;
    final String url;
    final Process process;

    /** Starts Radicale; extra are more command-line options (https). */
    Radicale(String... extra) throws Exception {
        dir = Files.createTempDirectory("radicale").toFile();
        // Binding port 0 lets the OS pick a free port. The socket is closed right away so that
        // Radicale can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File users = new File(dir, "users");
        Files.write(users.toPath(), "alice:secret\n".getBytes(StandardCharsets.UTF_8));
        // Radicale checks logins against the users file with plain encryption, matching the
        // unhashed alice:secret line written above.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/radicale",
                "--server-hosts", "127.0.0.1:" + port,
                "--storage-filesystem-folder", new File(dir, "store").getPath(),
                "--auth-type", "htpasswd", "--auth-htpasswd-filename", users.getPath(),
                "--auth-htpasswd-encryption", "plain"));
        cmd.addAll(Arrays.asList(extra));
        process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        url = (extra.length > 0 ? "https" : "http") + "://127.0.0.1:" + port + "/";
        // Polls every 50 ms by opening a socket. It gives up after 201 failed retries (about ten
        // seconds), or as soon as the process has exited, and puts the server log in the error.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; }
            catch (IOException e) {
                if (i > 200 || !process.isAlive()) throw new IOException("radicale did not start: " + log());
                Thread.sleep(50);
            }
        }
    }

    String log() throws IOException { return new String(Files.readAllBytes(new File(dir, "log").toPath())); }

    void stop() { process.destroy(); }

    /**
     * Radicale's filesystem layout is collection-root/USER/COLLECTION, so each name maps to one
     * calendar directory of alice.
     */
    File collection(String name) { return new File(dir, "store/collection-root/alice/" + name); }

    /** Removes every calendar of alice. */
    void clear() throws Exception {
        // Deletes alice's whole collection root, so the calendar method has to recreate each
        // collection before put can write into it.
        new ProcessBuilder("rm", "-rf", new File(dir, "store/collection-root/alice").getPath()).start().waitFor();
    }

    /** A collection with a display name (null: none), components and colour (null: none). */
    void calendar(String name, String display, String comps, String color) throws IOException {
        File c = collection(name);
        c.mkdirs();
        // Values are inserted without JSON escaping, so they must not contain quotes or
        // backslashes. For example, ("work", "Work", "VEVENT", null) gives {"tag": "VCALENDAR",
        // "C:supported-calendar-component-set": "VEVENT", "D:displayname": "Work"}.
        String props = "{\"tag\": \"VCALENDAR\", \"C:supported-calendar-component-set\": \"" + comps + "\""
                + (display == null ? "" : ", \"D:displayname\": \"" + display + "\"")
                + (color == null ? "" : ", \"ICAL:calendar-color\": \"" + color + "\"") + "}";
        Files.write(new File(c, ".Radicale.props").toPath(), props.getBytes(StandardCharsets.UTF_8));
    }

    void put(String cal, String file, String ics) throws IOException {
        Files.write(new File(collection(cal), file).toPath(), ics.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of an item, or null when there is none. */
    String read(String cal, String file) throws IOException {
        File f = new File(collection(cal), file);
        // Returning null rather than throwing lets tests assert that an item was deleted.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** All items of a calendar, joined. */
    String all(String cal) throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] fs = collection(cal).listFiles();
        // A missing collection makes listFiles return null and yields "". Only .ics files count,
        // so .Radicale.props and Radicale's other files are skipped.
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".ics")) sb.append(read(cal, f.getName()));
        return sb.toString();
    }

    /** One timed event in UTC. */
    static String event(String uid, String summary, long start, long end, String... more) {
        // Lines end in CRLF as iCalendar requires, and DTSTAMP is fixed. Each extra line in "more"
        // is copied verbatim into the VEVENT before END:VEVENT.
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n");
        sb.append("UID:").append(uid).append("\r\nDTSTAMP:20260101T000000Z\r\n");
        sb.append("DTSTART:").append(ICal.utc(start)).append("\r\nDTEND:").append(ICal.utc(end)).append("\r\n");
        sb.append("SUMMARY:").append(summary).append("\r\n");
        for (String m : more) sb.append(m).append("\r\n");
        return sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n").toString();
    }
}
