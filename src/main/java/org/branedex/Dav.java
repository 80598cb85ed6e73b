/*
 * The CalDAV client: discovery of the calendar home, the calendar list, the events of a time
 * window, and reading, creating, updating and deleting one event. Every request goes through the
 * Http it is given, with Basic auth; redirects on the configured server are followed here.
 */
package org.branedex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** CalDAV over {@link Http}. Hrefs are kept as the server gave them. */
public class Dav {
    /**
     * Namespace URIs matched against response elements. D is also the namespace of every
     * multistatus, response and propstat element read below.
     */
    static final String D = "DAV:", C = "urn:ietf:params:xml:ns:caldav",
            CS = "http://calendarserver.org/ns/", A = "http://apple.com/ns/ical/";
    /**
     * Declares the d, c, cs and a prefixes used by propfindBody and the calendar-query body, so
     * every property string passed in must use these four prefixes.
     */
    static final String XMLNS = " xmlns:d=\"DAV:\" xmlns:c=\"" + C + "\" xmlns:cs=\"" + CS
            + "\" xmlns:a=\"" + A + "\"";
    static final String XML_TYPE = "application/xml; charset=utf-8";

    final Http http;
    final String url;
    final String auth;

    public Dav(Http http, String url, String user, String pass) {
        this.http = http;
        this.url = normalize(url);
        // The Authorization value is built once here and sent by exec with every request. The user
        // and password are not kept in any other field.
        auth = "Basic " + B64.encode((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    public void close() { http.close(); }

    /** Trimmed, https:// when no scheme is given, and a trailing slash. */
    public static String normalize(String url) {
        String u = url.trim();
        if (u.indexOf("://") < 0) u = "https://" + u;
        return u.endsWith("/") ? u : u + "/";
    }

    /* ---- discovery ---- */

    public String calendarHome() throws IOException {
        // The configured address is asked first. The well-known path at the server root is tried
        // only when that gives a non-2xx reply or an empty href. A 401 or 403 throws inside exec
        // and ends discovery without the fallback.
        String p = principal(url);
        if (p == null) p = principal(origin(url) + "/.well-known/caldav");
        if (p == null) throw new DavException(L.t("Server did not report a CalDAV principal"));
        // Unlike principal(), this PROPFIND throws on a non-2xx reply, and only the first response
        // element is read.
        Xml.Node r = propfind(p, "0", "<c:calendar-home-set/>").child(D, "response");
        Xml.Node home = r == null ? null : prop(r, C, "calendar-home-set");
        Xml.Node href = home == null ? null : home.find(D, "href");
        // A principal without a home set is taken as its own home.
        return href != null ? href.text() : p;
    }

    /** The principal's href at this address, or null when it reports none. */
    String principal(String at) throws IOException {
        Http.Resp r = exec("PROPFIND", at, XML_TYPE, propfindBody("<d:current-user-principal/>"),
                "Depth", "0");
        // Any non-2xx status counts as no principal, so calendarHome can try the next address
        // instead of failing.
        if (r.code / 100 != 2) return null;
        Xml.Node resp = Xml.parse(r.body).child(D, "response");
        Xml.Node cup = resp == null ? null : prop(resp, D, "current-user-principal");
        Xml.Node href = cup == null ? null : cup.find(D, "href");
        return href == null || href.text().length() == 0 ? null : href.text();
    }

    public List<Model.Cal> calendars(String home) throws IOException {
        // Depth 1 returns the home collection as well as its children. The home itself is skipped
        // below because its resourcetype has no calendar element.
        Xml.Node ms = propfind(home, "1", "<d:resourcetype/><d:displayname/><a:calendar-color/>"
                + "<cs:getctag/><d:sync-token/><c:supported-calendar-component-set/>"
                + "<d:current-user-privilege-set/>");
        List<Model.Cal> out = new ArrayList<Model.Cal>();
        for (Xml.Node r : ms.children(D, "response")) {
            Xml.Node type = prop(r, D, "resourcetype");
            if (type == null || type.child(C, "calendar") == null) continue;
            Xml.Node comps = prop(r, C, "supported-calendar-component-set");
            // A collection that reports no component set is kept. One whose set lacks VEVENT, such
            // as a task-only list, is skipped.
            if (comps != null && !hasComp(comps, "VEVENT")) continue;
            Model.Cal c = new Model.Cal();
            c.href = r.child(D, "href").text();
            c.name = text(prop(r, D, "displayname"));
            // Without a display name, the last path segment is used: "/alice/plain/" gives
            // "plain".
            if (c.name.length() == 0) {
                String h = c.href.endsWith("/") ? c.href.substring(0, c.href.length() - 1) : c.href;
                c.name = h.substring(h.lastIndexOf('/') + 1);
            }
            String color = text(prop(r, A, "calendar-color"));
            // Accepts #RRGGBB or #RRGGBBAA but parses only the first six hex digits and forces
            // full alpha, so "#FF0000CC" becomes 0xFFFF0000. Any other form leaves Cal's default
            // color.
            if (color.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
                c.color = 0xFF000000 | Integer.parseInt(color.substring(1, 7), 16);
            }
            c.ctag = text(prop(r, CS, "getctag"));
            // The sync token is the fallback change marker. If neither property is present, ctag
            // stays empty.
            if (c.ctag.length() == 0) c.ctag = text(prop(r, D, "sync-token"));
            Xml.Node privs = prop(r, D, "current-user-privilege-set");
            // With no privilege set reported, the calendar counts as writable. Otherwise a write
            // element somewhere in the set is required.
            c.writable = privs == null || privs.find(D, "write") != null;
            out.add(c);
        }
        return out;
    }

    static boolean hasComp(Xml.Node set, String name) {
        // Component names are compared ignoring case, so "vevent" matches too.
        for (Xml.Node k : set.children(C, "comp")) if (name.equalsIgnoreCase(k.attr("name"))) return true;
        return false;
    }

    /* ---- events ---- */

    /** Every occurrence touching [from, to), an override standing in for the one it moves. */
    public List<Model.Ev> events(Model.Cal cal, long from, long to) throws IOException {
        // The server only filters VEVENTs to the window and returns whole resources. Recurrences
        // are expanded locally by ICal.occurrences within the same from and to.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><c:calendar-query" + XMLNS + ">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter>"
                + "<c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:time-range start=\"" + ICal.utc(from) + "\" end=\"" + ICal.utc(to) + "\"/>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        Xml.Node ms = multistatus("REPORT", cal.href, "1", body);
        List<Model.Ev> out = new ArrayList<Model.Ev>();
        for (Xml.Node r : ms.children(D, "response")) {
            String ics = text(prop(r, C, "calendar-data"));
            if (ics.length() == 0) continue;
            String etag = text(prop(r, D, "getetag"));
            List<ICal.VEvent> ves = ICal.parse(ics);
            boolean recurring = ICal.isRecurring(ics);
            // Start times of the instances that an override in this same resource replaces, parsed
            // in the override's own time zone.
            Set<Long> moved = new HashSet<Long>();
            for (ICal.VEvent v : ves) {
                if (v.recurrenceId != null) moved.add(ICal.parseTime(v.recurrenceId, v.tz.getID(), null)[0]);
            }
            for (ICal.VEvent v : ves) {
                for (long[] o : ICal.occurrences(v, from, to)) {
                    // Skips the master's occurrence at a replaced instance; the override yields
                    // its own occurrence instead. Example: a daily series at +0h, +24h and +48h,
                    // with +48h moved to +53h, gives +0h, +24h and +53h.
                    if (v.recurrenceId == null && moved.contains(o[0])) continue;
                    Model.Ev e = new Model.Ev();
                    e.cal = cal.href;
                    // Every occurrence from one resource shares its href and etag, so editing or
                    // deleting any one of them acts on the whole resource.
                    e.href = r.child(D, "href").text();
                    e.etag = etag;
                    e.uid = v.uid;
                    e.title = v.summary;
                    e.location = v.location;
                    e.descr = v.description;
                    e.start = o[0];
                    e.end = o[1];
                    e.allDay = v.allDay;
                    // The flag comes from the whole resource text, so an override is marked
                    // recurring as well.
                    e.recurring = recurring;
                    e.color = cal.color;
                    e.writable = cal.writable;
                    out.add(e);
                }
            }
        }
        return out;
    }

    /** {ics text, etag} of one event. */
    public String[] get(String href) throws IOException {
        Http.Resp r = exec("GET", href, null, null);
        if (r.code / 100 != 2) throw new DavException(L.f("Could not load event: HTTP %d", r.code));
        return new String[] {r.body, r.etag};
    }

    public void create(String calHref, String uid, String ics) throws IOException {
        // The resource is named after the uid inside calHref, which must end in '/':
        // "/alice/work/" and "lunch" give "/alice/work/lunch.ics". If-None-Match * makes the
        // server answer 412 when that name already exists.
        written(exec("PUT", calHref + uid + ".ics", "text/calendar; charset=utf-8", ics,
                "If-None-Match", "*"), "Saving failed: HTTP %d");
    }

    public void update(String href, String etag, String ics) throws IOException {
        // With If-Match, the server answers 412 when its current etag differs from the one read
        // earlier, so another client's change is not overwritten.
        written(exec("PUT", href, "text/calendar; charset=utf-8", ics, "If-Match", etag),
                "Saving failed: HTTP %d");
    }

    public void delete(String href, String etag) throws IOException {
        written(exec("DELETE", href, null, null, "If-Match", etag), "Delete failed: HTTP %d");
    }

    static void written(Http.Resp r, String failed) throws DavException {
        // 412 is checked before the generic test so that a failed precondition gets its own
        // message rather than the bare status code.
        if (r.code == 412) {
            throw new DavException(L.t("Event was changed on the server meanwhile. Sync and try again."));
        }
        if (r.code / 100 != 2) throw new DavException(L.f(failed, r.code));
    }

    /* ---- requests ---- */

    Xml.Node propfind(String href, String depth, String props) throws IOException {
        return multistatus("PROPFIND", href, depth, propfindBody(props));
    }

    static String propfindBody(String props) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind" + XMLNS + "><d:prop>"
                + props + "</d:prop></d:propfind>";
    }

    Xml.Node multistatus(String method, String href, String depth, String body) throws IOException {
        Http.Resp r = exec(method, href, XML_TYPE, body, "Depth", depth);
        // The message names the method, href and status, with a hint for 404 and for 405 or 501.
        // Example: "REPORT /alice/gone/ failed: HTTP 404" plus the not-found hint.
        if (r.code / 100 != 2) {
            throw new DavException(L.f("%s %s failed: HTTP %d%s", method, href, r.code,
                    r.code == 404 ? L.t(" (not found)")
                    : r.code == 405 || r.code == 501 ? L.t(" (not a WebDAV URL?)") : ""));
        }
        return Xml.parse(r.body);
    }

    /** One request with auth, following redirects that stay on the configured server. */
    Http.Resp exec(String method, String href, String ctype, String body, String... extra)
            throws IOException {
        // Names and values alternate, Authorization first, followed by the caller's pairs such as
        // Depth or If-Match.
        String[] h = new String[extra.length + 2];
        h[0] = "Authorization";
        h[1] = auth;
        System.arraycopy(extra, 0, h, 2, extra.length);
        // Hrefs relative to the server are resolved against the configured address.
        String at = resolve(url, href);
        // Each redirect target gets the same method, headers and body. Hops 0 to 4 follow at most
        // four redirects, and a fifth redirect reply throws.
        for (int hop = 0; ; hop++) {
            Http.Resp r = http.exec(method, at, h, ctype, body);
            // 401 and 403 throw here for every method, not only for writes.
            if (r.code == 401) {
                throw new DavException(L.t("Login refused (401). Check the user name and use a "
                        + "Nextcloud app password (Settings > Security > Devices & sessions)."));
            }
            if (r.code == 403) {
                throw new DavException(L.t("Not allowed to write to this calendar (403). It may be read-only/shared."));
            }
            boolean redirect = r.code == 301 || r.code == 302 || r.code == 307 || r.code == 308;
            // A redirect without a Location is handed back as an ordinary response, which then
            // fails the caller's own status check.
            if (!redirect || r.location == null) return r;
            String to = resolve(at, r.location);
            // A Location that resolves to the current address would repeat forever, so it stops
            // here before the origin check.
            if (to.equals(at)) {
                throw new DavException(L.f("Redirect loop (HTTP %d back to the same address). "
                        + "Use the server's https:// address in Settings.", r.code));
            }
            // Only redirects to the same scheme, host and port are followed, compared ignoring
            // case, so the Authorization header never goes to another origin.
            if (!origin(to).equalsIgnoreCase(origin(at))) {
                throw new DavException(L.f("The server redirected to %s, not the address set in "
                        + "the app. Put that address in Settings.", to));
            }
            if (hop >= 4) throw new DavException(L.t("Too many redirects from the server."));
            at = to;
        }
    }

    /** A server href or Location made absolute against the address it came from. */
    static String resolve(String from, String ref) {
        // Any reference containing "://" is returned unchanged.
        if (ref.indexOf("://") >= 0) return ref;
        if (ref.startsWith("/")) return origin(from) + ref;
        return from.substring(0, from.lastIndexOf('/') + 1) + ref;
    }

    /** scheme://host[:port] of an absolute URL. */
    static String origin(String url) {
        int s = url.indexOf("://") + 3;
        int slash = url.indexOf('/', s);
        return slash < 0 ? url : url.substring(0, slash);
    }

    /** A property's node from the response's successful propstats, or null. */
    static Xml.Node prop(Xml.Node response, String ns, String name) {
        for (Xml.Node ps : response.children(D, "propstat")) {
            Xml.Node st = ps.child(D, "status");
            // A propstat with no status counts as successful. One whose status lacks " 200", such
            // as a 404 for an unknown property, is skipped.
            if (st != null && st.text().indexOf(" 200") < 0) continue;
            Xml.Node n = ps.find(ns, name);
            // The first match among the successful propstats is returned.
            if (n != null) return n;
        }
        return null;
    }

    /**
     * null becomes the empty string, so callers test length instead of checking for null.
     */
    static String text(Xml.Node n) { return n == null ? "" : n.text(); }
}
