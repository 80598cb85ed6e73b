/*
 * Sends HTTP/1.1 requests over plain sockets or TLS 1.2, optionally through a CONNECT proxy
 * tunnel, and returns each response with a body stream that frames its bytes. request runs a
 * redirect loop around requestOnce, which takes an idle pooled connection or opens a new one with
 * connect, writes the request and parses the status line and headers. The body stream chosen by
 * readResponse gives its connection back to the shared pool once the body is fully read and
 * keep-alive applies, and closes it otherwise. The static pool and TLS session maps are each
 * guarded by their own monitor. Callers must read each Response to the end or close it.
 */
package org.branedex.net;

import com.fennorix.bc.tls.Certificate;
import com.fennorix.bc.tls.CertificateRequest;
import com.fennorix.bc.tls.DefaultTlsClient;
import com.fennorix.bc.tls.NameType;
import com.fennorix.bc.tls.ProtocolVersion;
import com.fennorix.bc.tls.ServerName;
import com.fennorix.bc.tls.TlsAuthentication;
import com.fennorix.bc.tls.TlsClientProtocol;
import com.fennorix.bc.tls.TlsCredentials;
import com.fennorix.bc.tls.TlsServerCertificate;
import com.fennorix.bc.tls.TlsSession;
import com.fennorix.bc.tls.crypto.TlsCrypto;
import com.fennorix.bc.tls.crypto.impl.bc.BcTlsCrypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Minimal HTTP/1.1 client with keep-alive connection pooling, running TLS 1.2
 * through the bundled TLS library. TLS sessions are cached per host so
 * reconnects can resume instead of doing a full handshake.
 */
public final class Http {

    /**
     * Parses an absolute http or https URL. The scheme match ignores case, but host and path are
     * cut from the original string, so they keep the caller's case.
     */
    public static final class Url {
        public final boolean https;
        public final String host;
        public final int port;
        public final String path;

        public Url(String url) throws IOException {
            String u = url.toLowerCase(Locale.US);
            int s, p;
            if (u.startsWith("https://")) {
                // s is the length of the scheme prefix, so the host starts right after it; p is
                // the port used when the URL gives none.
                https = true; s = 8; p = 443;
            } else if (u.startsWith("http://")) {
                https = false; s = 7; p = 80;
            } else {
                throw new IOException("Bad URL: " + url);
            }
            int slash = url.indexOf('/', s);
            String hostport = slash < 0 ? url.substring(s) : url.substring(s, slash);
            path = slash < 0 ? "/" : url.substring(slash);
            int colon = hostport.lastIndexOf(':');
            // The ']' test keeps an IPv6 literal from being split at its own colons: "[::1]" stays
            // whole with the default port, while "[::1]:8080" gives host "[::1]" and port 8080.
            if (colon > 0 && hostport.indexOf(']') < colon) {
                host = hostport.substring(0, colon);
                try {
                    port = Integer.parseInt(hostport.substring(colon + 1));
                } catch (NumberFormatException e) {
                    throw new IOException("Bad port in " + url);
                }
            } else {
                host = hostport;
                port = p;
            }
        }

        /**
         * Key for the connection pool and the TLS session map; the scheme prefix keeps http and
         * https connections to the same host:port apart.
         */
        String key() {
            return (https ? "s:" : "p:") + host + ":" + port;
        }

        /**
         * Leaves out the port when it is the scheme's default, so https port 443 gives "h" and
         * port 8443 gives "h:8443".
         */
        String hostHeader() {
            if ((https && port == 443) || (!https && port == 80)) return host;
            return host + ":" + port;
        }
    }

    /**
     * One open socket plus the buffered streams that requests use; tls is set only for https, and
     * idleSince is stamped by release and checked by take.
     */
    static final class Conn {
        final String key;
        Socket socket;
        InputStream in;
        OutputStream out;
        TlsClientProtocol tls;
        long idleSince;

        Conn(String key) { this.key = key; }

        /**
         * Closes the TLS layer before the socket, each in its own try, so a failure in the first
         * does not skip the second.
         */
        void close() {
            try { if (tls != null) tls.close(); } catch (Exception e) {}
            try { if (socket != null) socket.close(); } catch (Exception e) {}
        }
    }

    /**
     * A parsed response; header keys are lower-cased, and contentLength is -1 for chunked bodies
     * and bodies that run until the connection closes.
     */
    public static final class Response {
        public final int code;
        public final String status;
        public final Map<String, String> headers;
        public final InputStream body;
        public final long contentLength;   // -1 unknown, 0 no body
        public final boolean chunked;

        Response(int code, String status, Map<String, String> headers,
                 InputStream body, long contentLength, boolean chunked) {
            this.code = code;
            this.status = status;
            this.headers = headers;
            this.body = body;
            this.contentLength = contentLength;
            this.chunked = chunked;
        }

        public String header(String name) {
            // Lower-cases the lookup name because readResponse stores every header key
            // lower-cased.
            return headers.get(name.toLowerCase(Locale.US));
        }

        public void close() {
            try { body.close(); } catch (IOException e) {}
        }

        public byte[] readAll() throws IOException {
            try {
                // Presizes the buffer to the declared length when it is positive and under
                // 4,000,000, and to 8192 otherwise.
                ByteArrayOutputStream bo = new ByteArrayOutputStream(
                    contentLength > 0 && contentLength < 4000000
                        ? (int)contentLength : 8192);
                byte[] t = new byte[8192];
                int n;
                while ((n = body.read(t)) > 0) bo.write(t, 0, n);
                return bo.toByteArray();
            } finally {
                // Closing in finally gives the connection back, or closes it, even when a read
                // throws.
                close();
            }
        }

        public String readString() throws IOException {
            return new String(readAll(), "UTF-8");
        }
    }

    /**
     * A pooled connection idle for this many milliseconds or more is closed by take instead of
     * reused.
     */
    private static final long IDLE_MS = 25000;

    private static TlsCrypto crypto;

    /**
     * Creates one shared crypto instance on first use; the method lock keeps concurrent first
     * callers from building two.
     */
    private static synchronized TlsCrypto crypto() {
        if (crypto == null) crypto = new BcTlsCrypto(new SecureRandom());
        return crypto;
    }

    /**
     * Idle connections per key, newest at the end; every access synchronizes on this map.
     */
    private static final Map<String, List<Conn>> pool = new HashMap<>();
    private static final Map<String, TlsSession> sessions = new HashMap<>();

    private Http() {}

    /**
     * Pops connections from the newest end and returns the first one that is both recent enough
     * and still open, closing each one it rejects; returns null when the key has no usable
     * connection.
     */
    private static Conn take(String key) {
        synchronized (pool) {
            List<Conn> l = pool.get(key);
            if (l == null) return null;
            long now = System.currentTimeMillis();
            while (!l.isEmpty()) {
                Conn c = l.remove(l.size() - 1);
                if (now - c.idleSince < IDLE_MS && !c.socket.isClosed()) return c;
                c.close();
            }
            return null;
        }
    }

    static void release(Conn c) {
        // The idle stamp is set before the lock is taken; take compares it with IDLE_MS later.
        c.idleSince = System.currentTimeMillis();
        synchronized (pool) {
            List<Conn> l = pool.get(c.key);
            if (l == null) { l = new ArrayList<>(); pool.put(c.key, l); }
            // Keeps at most 4 idle connections per key by closing the oldest, at index 0, before
            // adding the new one.
            if (l.size() >= 4) l.remove(0).close();
            l.add(c);
        }
    }

    /**
     * Drop all cached TLS sessions and keep-alive connections, so the next
     * request opens a fresh socket with a full handshake.
     */
    static void forgetSessions() {
        // With the sessions cleared, the next handshake cannot offer a session to resume, and
        // evictAll makes sure no pooled connection skips the handshake.
        synchronized (sessions) { sessions.clear(); }
        evictAll();
    }

    /** Close every cached connection. See {@link #forgetSessions}. */
    public static void evictAll() {
        // Connections are collected and the pool emptied under the lock, then closed outside it,
        // so other requests do not wait on socket closes; an empty pool returns without starting a
        // thread.
        final List<Conn> doomed = new ArrayList<>();
        synchronized (pool) {
            for (List<Conn> l : pool.values()) doomed.addAll(l);
            pool.clear();
        }
        if (doomed.isEmpty()) return;
        // Socket.close() can block briefly; close from a throwaway thread.
        Threads.start(new Runnable() {
            public void run() {
                for (int i = 0; i < doomed.size(); i++) doomed.get(i).close();
            }
        }, "http-evict");
    }

    /**
     * Opens a socket to the target, or to the proxy followed by a CONNECT tunnel, then runs the
     * TLS handshake for https. timeout bounds both the connect and each read. On any failure the
     * socket is closed and the error rethrown.
     */
    private static Conn connect(Url u, int timeout) throws IOException {
        Conn c = new Conn(u.key());
        Socket sock = new Socket();
        try {
            if (proxyHost != null) {
                sock.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                sock.setSoTimeout(timeout);
                OutputStream o = sock.getOutputStream();
                // The CONNECT target and its Host header are both host:port of the final server;
                // the TLS handshake then runs inside the tunnel.
                o.write(("CONNECT " + u.host + ":" + u.port + " HTTP/1.1\r\nHost: "
                    + u.host + ":" + u.port + "\r\n\r\n").getBytes("ISO-8859-1"));
                o.flush();
                InputStream in = sock.getInputStream();
                String st = readLine(in);
                // Any status line without " 200" counts as a refusal, and so does a proxy that
                // closes before replying.
                if (st == null || st.indexOf(" 200") < 0)
                    throw new IOException("Proxy refused: " + st);
                String line;
                // Skips the proxy's response headers up to the blank line; readLine reads one byte
                // at a time, so no tunnelled bytes are lost.
                do { line = readLine(in); } while (line != null && line.length() > 0);
            } else {
                sock.connect(new InetSocketAddress(u.host, u.port), timeout);
                sock.setSoTimeout(timeout);
            }
            // Turning off Nagle's algorithm sends small request writes at once instead of holding
            // them back.
            sock.setTcpNoDelay(true);
            c.socket = sock;

            if (u.https) {
                // connect blocks until the handshake completes; Client supplies SNI, the protocol
                // version, any cached session for this key and the server certificate check.
                TlsClientProtocol p = new TlsClientProtocol(
                    sock.getInputStream(), sock.getOutputStream());
                p.connect(new Client(crypto(), u.host, u.key()));
                c.tls = p;
                // The buffers wrap the TLS plaintext streams, not the raw socket, so buffered
                // bytes are already decrypted.
                c.in = new BufferedInputStream(p.getInputStream(), 8192);
                c.out = new BufferedOutputStream(p.getOutputStream(), 4096);
            } else {
                c.in = new BufferedInputStream(sock.getInputStream(), 8192);
                c.out = new BufferedOutputStream(sock.getOutputStream(), 4096);
            }
            return c;
        } catch (Throwable e) {
            try { sock.close(); } catch (Exception ignore) {}
            throw e;
        }
    }

    /** GET a URL, following up to 4 redirects. */
    public static Response get(String url, Map<String, String> extra, int timeout) throws IOException {
        return request("GET", url, extra, null, timeout);
    }

    public static Response request(String method, String urlIn, Map<String, String> extra,
                                   byte[] body, int timeout) throws IOException {
        return request(method, urlIn, extra, body, timeout, true);
    }

    public static Response requestNoRedirect(String method, String url, Map<String, String> extra,
                                             byte[] body, int timeout) throws IOException {
        return request(method, url, extra, body, timeout, false);
    }

    /**
     * Each hop is timed and logged, with the URL passed through DiagLog.redact. Successful
     * requests for transcode and cover paths are not logged, but failures always are. Redirects
     * are followed only when follow is set, the code is 301, 302, 307 or 308, the method is GET or
     * HEAD, and hop is under 4. That allows at most 4 redirects, and a fifth redirect response is
     * returned to the caller as is.
     */
    private static Response request(String method, String urlIn, Map<String, String> extra,
                                    byte[] body, int timeout, boolean follow) throws IOException {
        String url = urlIn;
        for (int hop = 0; ; hop++) {
            long t0 = System.currentTimeMillis();
            Response r;
            try {
                r = requestOnce(method, url, extra, body, timeout);
            } catch (IOException e) {
                DiagLog.log(method + " " + DiagLog.redact(url)
                    + " -> FAILED after " + (System.currentTimeMillis() - t0)
                    + "ms: " + Threads.describe(e));
                throw e;
            } catch (RuntimeException e) {
                DiagLog.log(method + " " + DiagLog.redact(url)
                    + " -> FAILED: " + Threads.describe(e));
                throw e;
            }
            boolean hot = url.contains("/photo/:/transcode") || url.contains("/cover");
            if (!hot) DiagLog.log(method + " " + DiagLog.redact(url)
                + " -> " + r.code + " (" + (System.currentTimeMillis() - t0) + "ms)");
            if (follow && (r.code == 301 || r.code == 302 || r.code == 307 || r.code == 308)
                && hop < 4 && ("GET".equals(method) || "HEAD".equals(method))) {
                String loc = r.header("location");
                // The redirect response is closed before the next hop so its connection is
                // released or closed first.
                r.close();
                if (loc == null) throw new IOException("Redirect without location");
                url = loc.startsWith("/")
                    ? (new Url(url).https ? "https://" : "http://") + new Url(url).hostHeader() + loc
                    : loc;
                continue;
            }
            return r;
        }
    }

    private static Response requestOnce(String method, String urlIn, Map<String, String> extra,
                                        byte[] body, int timeout) throws IOException {
        Url u = new Url(urlIn);
        // Makes at most two attempts. A failure on a newly opened connection is thrown at once. A
        // failure on a pooled connection closes it and tries again, and the second attempt may
        // take another pooled connection.
        for (int attempt = 0; attempt < 2; attempt++) {
            Conn c = take(u.key());
            boolean reused = c != null;
            if (c == null) c = connect(u, timeout);
            try {
                // The timeout is set on every attempt because a pooled connection keeps whatever
                // timeout its last request used.
                c.socket.setSoTimeout(timeout);
                writeRequest(c, u, method, extra, body);
                return readResponse(c, method);
            } catch (IOException e) {
                c.close();
                // A kept-alive socket can die between requests (NAT idle, server
                // keep-alive limit). Retry once on a fresh one.
                if (!reused) throw e;
            }
        }
        // Reached only when both attempts used pooled connections and both failed.
        throw new IOException("Request failed");
    }

    /**
     * Builds the whole header block in one string and writes it and the body before a single
     * flush. Entries with null values are skipped. The default User-Agent is added only when extra
     * has none, in any letter case.
     */
    private static void writeRequest(Conn c, Url u, String method, Map<String, String> extra,
                                     byte[] body) throws IOException {
        StringBuilder b = new StringBuilder(512);
        b.append(method).append(' ').append(u.path).append(" HTTP/1.1\r\n");
        b.append("Host: ").append(u.hostHeader()).append("\r\n");
        boolean ua = false;
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                if (e.getValue() == null) continue;
                if ("user-agent".equalsIgnoreCase(e.getKey())) ua = true;
                b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        if (!ua) b.append("User-Agent: ").append(USER_AGENT).append("\r\n");
        b.append("Connection: keep-alive\r\n");
        // Content-Length is sent whenever a body is given, and as 0 for a POST or PUT without one.
        if (body != null || "POST".equals(method) || "PUT".equals(method)) {
            b.append("Content-Length: ").append(body != null ? body.length : 0).append("\r\n");
        }
        b.append("\r\n");
        c.out.write(b.toString().getBytes("UTF-8"));
        if (body != null) c.out.write(body);
        c.out.flush();
    }

    /**
     * The code is the text between the first and second spaces: "HTTP/1.1 200 OK" gives 200, and
     * "HTTP/1.1 204", with no reason phrase, is trimmed to 204.
     */
    private static Response readResponse(Conn c, String method) throws IOException {
        String status = readLine(c.in);
        if (status == null) throw new IOException("Connection closed");
        int sp1 = status.indexOf(' ');
        if (sp1 < 0) throw new IOException("Bad status line");
        int sp2 = status.indexOf(' ', sp1 + 1);
        int code;
        try {
            code = Integer.parseInt(sp2 < 0 ? status.substring(sp1 + 1).trim()
                                            : status.substring(sp1 + 1, sp2));
        } catch (NumberFormatException e) {
            throw new IOException("Bad status line");
        }
        boolean http10 = status.startsWith("HTTP/1.0");

        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        // Headers end at a blank line or at end of stream; a line whose colon is missing or comes
        // first is skipped.
        while ((line = readLine(c.in)) != null && line.length() > 0) {
            int cl = line.indexOf(':');
            if (cl <= 0) continue;
            String k = line.substring(0, cl).trim().toLowerCase(Locale.US);
            String v = line.substring(cl + 1).trim();
            String prev = headers.get(k);
            // Repeated headers are joined with ", ", so two Set-Cookie lines become one
            // comma-separated value.
            headers.put(k, prev == null ? v : prev + ", " + v);
        }
        // An interim 1xx reply other than 101 is followed by the real one on the same connection.
        if (code >= 100 && code < 200 && code != 101) return readResponse(c, method);

        String te = headers.get("transfer-encoding");
        String cl = headers.get("content-length");
        String conn = headers.get("connection");
        // HTTP/1.0 responses are never kept alive; otherwise the connection is kept unless the
        // Connection header contains "close".
        boolean keep = !http10 && (conn == null || conn.toLowerCase(Locale.US).indexOf("close") < 0);
        boolean chunked = te != null && te.toLowerCase(Locale.US).indexOf("chunked") >= 0;
        long length = -1;
        // Chunked encoding takes precedence over Content-Length; an unparsable length stays -1, so
        // the body is read until the connection closes.
        if (!chunked && cl != null) {
            try { length = Long.parseLong(cl.trim()); } catch (NumberFormatException ignore) {}
        }

        InputStream body;
        boolean noBody =
            "HEAD".equals(method)
            || code == 204 || code == 304
            || (code >= 100 && code < 200);
        // For HEAD the Response keeps the declared length while the stream reads nothing; other
        // bodiless replies, including a 101, report 0.
        if (noBody) {
            body = new FixedStream(c, 0, keep);
            length = "HEAD".equals(method) ? length : 0;
        } else if (chunked) {
            body = new ChunkedStream(c, keep);
        } else if (length >= 0) {
            body = new FixedStream(c, length, keep);
        } else {
            body = new EofStream(c);   // read to close
        }
        return new Response(code, status, headers, body, length, chunked);
    }

    /**
     * Read one CRLF-terminated line byte-by-byte so no bytes past the line are
     * consumed from the stream. Header lines are short; the body, which is not,
     * goes through buffered/bulk reads.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder(64);
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') {
                int n = b.length();
                if (n > 0 && b.charAt(n - 1) == '\r') b.setLength(n - 1);
                return b.toString();
            }
            b.append((char)ch);
            if (b.length() > 16384) throw new IOException("Header line too long");
        }
        return b.length() == 0 ? null : b.toString();
    }

    /** Close the socket under a response's body without draining it. */
    public static void abort(Response r) {
        if (r == null) return;
        InputStream b = r.body;
        Conn c = null;
        if (b instanceof FixedStream) c = ((FixedStream) b).c;
        else if (b instanceof ChunkedStream) c = ((ChunkedStream) b).c;
        else if (b instanceof EofStream) c = ((EofStream) b).c;
        if (c != null) {
            try { c.socket.close(); } catch (Exception e) {}
        }
    }

    /**
     * Delivers exactly the declared number of bytes. The connection goes back to the pool only
     * when all of them were read and keep-alive applies; if the body is closed early or ends
     * short, the connection is closed so leftover bytes cannot corrupt the next response.
     */
    private static final class FixedStream extends InputStream {
        private final Conn c;
        private long left;
        private final boolean keepAlive;
        private boolean closed;

        FixedStream(Conn c, long left, boolean keepAlive) {
            this.c = c; this.left = left; this.keepAlive = keepAlive;
            // An empty body releases its connection at once, before the caller reads anything.
            if (left == 0) finish(true);
        }

        private void finish(boolean cleanEnd) {
            // The closed flag makes finish run once, so a connection is never both released and
            // closed, or released twice.
            if (closed) return;
            closed = true;
            if (cleanEnd && keepAlive) release(c); else c.close();
        }

        public int read() throws IOException {
            byte[] t = new byte[1];
            int n = read(t, 0, 1);
            return n <= 0 ? -1 : (t[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) { finish(true); return -1; }
            if (closed) return -1;
            // Reads are capped at the remaining length so they never consume bytes of a following
            // response.
            int want = (int)Math.min(len, left);
            int n = c.in.read(b, off, want);
            if (n < 0) { finish(false); throw new IOException("Unexpected end of stream"); }
            left -= n;
            if (left == 0) finish(true);
            return n;
        }

        public int available() throws IOException {
            return closed ? 0 : (int)Math.min(c.in.available(), left);
        }

        /**
         * Closing counts as a clean end only when every byte was read.
         */
        public void close() { finish(left == 0); }
    }

    /**
     * Reads chunk-size lines in hex, drops any extension after ';', and delivers each chunk's
     * data. The zero-size chunk consumes the trailers and releases the connection.
     */
    private static final class ChunkedStream extends InputStream {
        private final Conn c;
        private long chunkLeft = 0;
        private boolean eof;
        private boolean closed;
        private final boolean keepAlive;

        ChunkedStream(Conn c, boolean keepAlive) {
            this.c = c; this.keepAlive = keepAlive;
        }

        private void finish(boolean cleanEnd) {
            if (closed) return;
            closed = true;
            if (cleanEnd && keepAlive) release(c); else c.close();
        }

        private boolean nextChunk() throws IOException {
            if (eof) return false;
            String line = readLine(c.in);
            if (line == null) throw new IOException("Unexpected end of chunked stream");
            // A blank line here is the CRLF left over from the previous chunk, so the size is on
            // the next line.
            if (line.length() == 0) {   // trailing CRLF from previous chunk
                line = readLine(c.in);
                if (line == null) throw new IOException("Bad chunk");
            }
            int semi = line.indexOf(';');
            String size = semi >= 0 ? line.substring(0, semi) : line;
            try {
                // A size line of "1a;name=v" gives 26 bytes of data.
                chunkLeft = Long.parseLong(size.trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Bad chunk size");
            }
            if (chunkLeft == 0) {
                // Last chunk: consume trailers until blank line.
                while ((line = readLine(c.in)) != null && line.length() > 0) {}
                eof = true;
                finish(true);
                return false;
            }
            return true;
        }

        public int read() throws IOException {
            byte[] t = new byte[1];
            int n = read(t, 0, 1);
            return n <= 0 ? -1 : (t[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) return -1;
            // At a chunk boundary the next size line is read; after the last chunk this returns
            // -1.
            if (chunkLeft == 0 && !nextChunk()) return -1;
            int want = (int)Math.min(len, chunkLeft);
            int n = c.in.read(b, off, want);
            if (n < 0) { finish(false); throw new IOException("Unexpected end of chunk"); }
            chunkLeft -= n;
            if (chunkLeft == 0) {
                // Each chunk data is followed by CRLF; eat that (readLine
                // stops at LF so a lone read-then-readLine is fine) and, if it
                // wasn't there, treat as a malformed stream and drop the conn.
                String t = readLine(c.in);
                // If the stream ends right after chunk data, the connection is closed, but the
                // bytes just read are still returned.
                if (t == null) finish(false);
                else if (t.length() != 0) { finish(false); throw new IOException("Bad chunk terminator"); }
            }
            return n;
        }

        public int available() throws IOException {
            return closed ? 0 : (int)Math.min(c.in.available(), chunkLeft);
        }

        public void close() {
            // The connection is reused only if the last chunk was reached; otherwise it is closed.
            finish(eof);
        }
    }

    /**
     * For bodies with neither a length nor chunking: the data runs until the server closes the
     * socket, so reaching the end or closing always closes the connection.
     */
    private static final class EofStream extends InputStream {
        private final Conn c;
        private boolean closed;

        EofStream(Conn c) { this.c = c; }

        public int read() throws IOException {
            if (closed) return -1;
            int n = c.in.read();
            if (n < 0) close();
            return n;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) return -1;
            int n = c.in.read(b, off, len);
            if (n < 0) close();
            return n;
        }

        public void close() {
            if (closed) return;
            closed = true;
            c.close();   // no framing: the connection cannot be reused
        }
    }

    /**
     * One instance per handshake; started times the handshake for the log, and sessionKey matches
     * the pool key.
     */
    private static final class Client extends DefaultTlsClient {
        private final String host;
        private final String sessionKey;
        private final long started = System.currentTimeMillis();

        Client(TlsCrypto crypto, String host, String sessionKey) {
            super(crypto);
            this.host = host;
            this.sessionKey = sessionKey;
        }

        /**
         * The hostname for the SNI extension. For IP literals, don't send it
         * at all: RFC 6066 prohibits them.
         */
        @Override
        protected Vector getSNIServerNames() {
            if (CertVerifier.isIpLiteral(host)) return null;
            Vector v = new Vector();
            try {
                // The host is sent as US-ASCII bytes; if that encoding is unavailable, no SNI is
                // sent.
                v.addElement(new ServerName(NameType.host_name, host.getBytes("US-ASCII")));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            return v;
        }

        /** TLS 1.2 only. */
        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.TLSv12.only();
        }

        /** Offer the cached session for this host so a reconnect can resume. */
        @Override
        public TlsSession getSessionToResume() {
            synchronized (sessions) { return sessions.get(sessionKey); }
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            // Logs whether the session was resumed and how long it took since this client was
            // made, then caches the session only if it can be resumed, replacing any earlier one
            // for the key.
            super.notifyHandshakeComplete();
            boolean resumed = context.getSecurityParametersConnection().isResumedSession();
            DiagLog.log("TLS " + (resumed ? "resumed" : "full handshake") + " with "
                + host + " in " + (System.currentTimeMillis() - started) + "ms");
            TlsSession s = context.getSession();
            if (s != null && s.isResumable()) synchronized (sessions) { sessions.put(sessionKey, s); }
        }

        @Override
        public TlsAuthentication getAuthentication() throws IOException {
            // Sends no client certificate. The server chain goes in order, in encoded form, to
            // CertVerifier.verify with the host. An exception there fails the handshake, and
            // connect then closes the socket.
            return new TlsAuthentication() {
                @Override
                public TlsCredentials getClientCredentials(CertificateRequest r) {
                    return null;
                }

                @Override
                public void notifyServerCertificate(TlsServerCertificate c) throws IOException {
                    Certificate cs = c.getCertificate();
                    List<byte[]> chain = new ArrayList<byte[]>();
                    for (int i = 0; i < cs.getLength(); i++) {
                        chain.add(cs.getCertificateAt(i).getEncoded());
                    }
                    CertVerifier.verify(chain, host);
                }
            };
        }
    }

    /**
     * Mutable default, used only when the caller's extra headers have no User-Agent.
     */
    public static String USER_AGENT = "PlexampLite/1.0";

    /**
     * When set, every new connection, plain http included, is tunnelled with CONNECT through
     * proxyHost:proxyPort.
     */
    public static String proxyHost;
    public static int proxyPort;

}
