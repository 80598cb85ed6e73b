package org.branedex;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

/** Certificate fingerprint helpers. */
public final class Tls {
	private Tls() {}

	/** SHA-256 fingerprint of the given bytes as colon-separated uppercase hex. */
	public static String sha256(byte[] der) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(der);
			StringBuilder sb = new StringBuilder();
			// The & 0xFF stops bytes of 0x80 and above from printing sign-extended; a Locale.US
			// format keeps the digits ASCII.
			for (int i=0;i<h.length;i++) sb.append(i>0 ? ":" : "").append(String.format(Locale.US, "%02X", h[i]&0xFF));
			return sb.toString();
		} catch (GeneralSecurityException e) { return ""; }
	}

	/** Normalizes a user-typed fingerprint for comparison: hex digits only,
	 *  uppercase, no separators. */
	public static String normPin(String s) {
		// For example, "ab:cd" becomes "ABCD"; a full SHA-256 gives 64 digits.
		return s == null ? "" : s.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
	}
}
