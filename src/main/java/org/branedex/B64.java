/*
 * Encodes bytes as base64 using the standard alphabet with '=' padding, packing each group of
 * three bytes into a 24-bit int and splitting it into four 6-bit indexes into T.
 */
package org.branedex;

/** Standard base64 encoder. */
public final class B64 {

    private B64() {}

    private static final char[] T =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] in) {
        // Every started group of three bytes yields four characters, so 5 bytes gives (5+2)/3*4 =
        // 8.
        StringBuilder out = new StringBuilder((in.length + 2) / 3 * 4);
        for (int i = 0; i < in.length; i += 3) {
            int b = (in[i] & 0xff) << 16;
            if (i + 1 < in.length) {
                b |= (in[i + 1] & 0xff) << 8;
            }
            if (i + 2 < in.length) {
                b |= (in[i + 2] & 0xff);
            }
            out.append(T[b >> 18 & 63]).append(T[b >> 12 & 63]);
            // With one byte left, only the top two characters are real and two '=' follow; with
            // two bytes left, one '=' follows.
            out.append(i + 1 < in.length ? T[b >> 6 & 63] : '=');
            out.append(i + 2 < in.length ? T[b & 63] : '=');
        }
        return out.toString();
    }
}
