package org.branedex;

import java.io.IOException;

/** A server failure whose message is already the text meant for the user. */
public class DavException extends IOException {

    public DavException(String message) { super(message); }

    /** The server's certificate is not trusted: what the trust prompt shows and pins. */
    public static class UntrustedCert extends DavException {
        public final String fingerprint, subject, issuer, expires;
        /** True when a pin is set and this certificate doesn't match it. */
        public final boolean pinMismatch;

        public UntrustedCert(String fingerprint, String subject, String issuer, String expires,
                boolean pinMismatch) {
            super(pinMismatch
                    ? L.t("Server certificate changed (does not match the pinned fingerprint)")
                    : L.t("Server certificate is not trusted by this phone"));
            this.fingerprint = fingerprint;
            this.subject = subject;
            this.issuer = issuer;
            this.expires = expires;
            this.pinMismatch = pinMismatch;
        }
    }
}
