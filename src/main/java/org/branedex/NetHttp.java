/*
 * Adapts the Http interface onto org.branedex.net.Http. exec hands each request to a shared
 * three-thread pool and blocks until execHere finishes on a worker. execHere sets the pin on
 * CertVerifier, builds the header map, sends without following redirects, and copies code, ETag,
 * Location and body into a Resp.
 */
package org.branedex;

import java.io.IOException;

/** HTTP through {@link org.branedex.net.Http}, checked against the pinned
 *  certificate fingerprint.
 *
 *  <p>{@link #exec} runs the request on a worker thread, never the calling one,
 *  and waits for its result. */
public class NetHttp implements Http {
	final int timeoutMs;
	final String pin;

	public NetHttp(String pin, int timeoutMs) {
		// A null pin becomes an empty string, so the field is never null.
		this.pin = pin == null ? "" : pin;
		this.timeoutMs = timeoutMs;
	}

	/** Shared pool of three worker threads for all requests. */
	private static final java.util.concurrent.ExecutorService NET =
			org.branedex.net.Threads.pool("net", 3);

	public Resp exec(final String method, final String urlStr, final String[] headers,
			final String contentType, final String body) throws IOException {
		try {
			return NET.submit(new java.util.concurrent.Callable<Resp>() {
				public Resp call() throws IOException {
					return execHere(method, urlStr, headers, body, contentType);
				}
			}).get();
		} catch (java.util.concurrent.ExecutionException e) {
			// Unwraps the worker's failure so callers see the original IOException, runtime
			// exception or error instead of ExecutionException.
			Throwable c = e.getCause();
			if (c instanceof IOException) throw (IOException)c;
			if (c instanceof RuntimeException) throw (RuntimeException)c;
			if (c instanceof Error) throw (Error)c;
			throw new IOException(String.valueOf(c));
		} catch (InterruptedException e) {
			throw new IOException(L.t("Interrupted"));
		}
	}

	Resp execHere(String method, String urlStr, String[] headers, String body,
			String contentType) throws IOException {
		org.branedex.net.CertVerifier.setPin(pin);
		java.util.Map<String, String> h = new java.util.LinkedHashMap<String, String>();
		// Headers alternate name and value. A trailing unpaired name is dropped: {"A","1","B"}
		// yields only A=1. A repeated name keeps its last value.
		for (int i = 0; i + 1 < headers.length; i += 2) h.put(headers[i], headers[i + 1]);
		byte[] b = null;
		if (body != null) {
			b = body.getBytes("UTF-8");
			// Set after the loop, so with a body it replaces any Content-Type passed in headers.
			if (contentType != null) h.put("Content-Type", contentType);
		}
		org.branedex.net.Http.Response r;
		try {
			r = org.branedex.net.Http.requestNoRedirect(method, urlStr, h, b, timeoutMs);
		} catch (org.branedex.net.CertVerifier.Untrusted u) {
			throw new org.branedex.DavException.UntrustedCert(
					u.fingerprint, u.subject, u.issuer, u.expires, u.changed);
		}
		Resp o = new Resp();
		o.code = r.code;
		o.etag = r.header("etag");
		o.location = r.header("location");
		o.body = r.readString();
		return o;
	}

	public void close() {}
}
