/*
 * Contract for a blocking HTTP client: exec sends one request and returns its code, etag, location
 * and body, which defaults to empty.
 */
package org.branedex;

import java.io.IOException;

/** Minimal blocking HTTP client. */
public interface Http {

    class Resp {
        public int code;
        public String etag;
        public String location;
        public String body = "";
    }

    /** @throws IOException for transport errors */
    Resp exec(String method, String url, String[] headers, String ctype, String body) throws IOException;

    void close();
}
