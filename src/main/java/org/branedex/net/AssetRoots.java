package org.branedex.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CA root certificates bundled with the APK under {@code assets/roots/}.
 *
 * <p>Each root is stored as {@code <sha1-hex of issuer DER name>-<n>.der}, numbered from 0. This
 * store only finds the candidate roots for an issuer; {@link CertVerifier} decides whether the
 * chain is actually trusted by checking signatures.
 */
public final class AssetRoots implements CertVerifier.RootStore {

    private final Context ctx;
    /**
     * File names under roots/, listed once on the first find and never refreshed.
     */
    private Set<String> names;

    public AssetRoots(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /**
     * Returns null, not an empty list, when no root matches, and also on any read failure.
     */
    @Override public synchronized List<byte[]> find(byte[] issuerDerName) {
        try {
        if (names == null) {
            names = new HashSet<>();
            String[] a = ctx.getAssets().list("roots");
            if (a != null) for (int i = 0; i < a.length; i++) names.add(a[i]);
        }
        String key = CertVerifier.sha1Hex(issuerDerName);
        List<byte[]> out = null;
        // Numbering must have no gaps: lookup stops at the first missing index, so with -0 and -2
        // present only -0 is read.
        for (int i = 0; names.contains(key + "-" + i + ".der"); i++) {
            if (out == null) out = new ArrayList<byte[]>();
            out.add(readAll(ctx.getAssets().open("roots/" + key + "-" + i + ".der")));
        }
        return out;
        } catch (IOException e) { return null; }
    }

    /** Reads the whole stream and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int r; (r = in.read(buf)) > 0; ) b.write(buf, 0, r);
            return b.toByteArray();
        } finally { in.close(); }
    }
}
