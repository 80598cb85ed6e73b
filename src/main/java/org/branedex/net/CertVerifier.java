package org.branedex.net;

import com.fennorix.bc.asn1.ASN1ObjectIdentifier;
import com.fennorix.bc.asn1.ASN1OctetString;
import com.fennorix.bc.asn1.pkcs.PKCSObjectIdentifiers;
import com.fennorix.bc.asn1.x500.RDN;
import com.fennorix.bc.asn1.x500.X500Name;
import com.fennorix.bc.asn1.x500.style.BCStyle;
import com.fennorix.bc.asn1.x500.style.IETFUtils;
import com.fennorix.bc.asn1.x509.BasicConstraints;
import com.fennorix.bc.asn1.x509.Certificate;
import com.fennorix.bc.asn1.x509.Extension;
import com.fennorix.bc.asn1.x509.Extensions;
import com.fennorix.bc.asn1.x509.GeneralName;
import com.fennorix.bc.asn1.x509.GeneralNames;
import com.fennorix.bc.asn1.x9.X9ObjectIdentifiers;
import com.fennorix.bc.crypto.Digest;
import com.fennorix.bc.crypto.digests.SHA1Digest;
import com.fennorix.bc.crypto.digests.SHA256Digest;
import com.fennorix.bc.crypto.digests.SHA384Digest;
import com.fennorix.bc.crypto.digests.SHA512Digest;
import com.fennorix.bc.crypto.params.AsymmetricKeyParameter;
import com.fennorix.bc.crypto.signers.DSADigestSigner;
import com.fennorix.bc.crypto.signers.ECDSASigner;
import com.fennorix.bc.crypto.signers.RSADigestSigner;
import com.fennorix.bc.crypto.util.PublicKeyFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Verifies server certificate chains. If a pin is set, only the leaf's fingerprint decides.
 * Otherwise a path is built from the leaf to a root from the {@link RootStore}, checking each
 * signature and validity window, and the host is checked on the leaf's SAN (CN as fallback).
 */
public final class CertVerifier {

    /** What the dialog needs when a cert is rejected, so it can show it and offer to pin it. */
    public static final class Untrusted extends IOException {
        /** SHA-256 of the leaf certificate DER, uppercase hex with ':' separators. */
        public final String fingerprint;
        /**
         * Readable leaf fields: "?" when the leaf cannot be parsed, and expiry as yyyy-MM-dd.
         */
        public final String subject, issuer, expires;
        /** True when a pin IS set but this isn't it: a MISMATCH, not a first contact. */
        public final boolean changed;
        /** DER chain, leaf first, so it can be staged for pinning. */
        public final List<byte[]> chain;
        Untrusted(String fingerprint, String subject, String issuer, String expires,
                  boolean changed, List<byte[]> chain) {
            super("untrusted certificate " + fingerprint);
            this.chain = chain; this.fingerprint = fingerprint; this.subject = subject;
            this.issuer = issuer; this.expires = expires; this.changed = changed;
        }
    }

    /* Messages for host mismatch and expired certificates; replaceable, e.g. for translation. */
    public static String msgMismatch = "The server certificate is for a different address (%1$s).";
    public static String msgDates    = "The server certificate has expired, or the phone's date is wrong.";

    /**
     * Always stored in norm() form; "" means no pin. Volatile so a pin set on one thread is seen
     * by connects on others.
     */
    private static volatile String pin = "";
    /** Source of CA roots. */
    private static RootStore roots;
    /**
     * Chains that have already passed a full CA-signature path check (SHA-1 hex of the whole
     * chain), so that check runs once per distinct chain instead of on every connect. Cert
     * lifetime is still checked every time, see verify(). Cleared when the root store changes.
     */
    private static final Set<String> verifiedChains = new HashSet<>();
    private CertVerifier() {}

    /**
     * Set the pinned SHA-256 fingerprint of the leaf certificate. Empty (default) means full CA
     * path validation. Accepts hex in any case or form: "ab:50:b7:4a:..." normalises to "AB50B74A...".
     */
    public static void setPin(String fp) {
        String n = norm(fp);
        // Setting the same fingerprint again in another form keeps existing sessions.
        if (!n.equals(pin)) {
            pin = n;
            Http.forgetSessions();   // an open keep-alive conn predates the new pin
        }
    }

    /** Normalise a fingerprint string: strip everything that isn't a hex digit, uppercase. */
    public static String norm(String fp) {
        // Example: "ab:50 B7" gives "AB50B7". Null gives "", which clears the pin.
        return fp == null ? "" : fp.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }

    /** SHA-256 over the leaf cert DER, as uppercase hex with ':' separators; "" on failure. */
    public static String sha256(byte[] der) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < h.length; i++) {
                if (i > 0) s.append(':');
                // & 0xFF makes a byte like -1 print as "FF" instead of a negative number; single
                // digits get a leading zero.
                String x = Integer.toHexString(h[i] & 0xFF).toUpperCase(Locale.US);
                if (x.length() == 1) s.append('0');
                s.append(x);
            }
            return s.toString();
        } catch (Exception e) { return ""; }
    }

    /** Build the "untrusted" dialog info from a chain: fingerprint + the leaf's human fields + the staged DER. */
    private static Untrusted untrusted(List<byte[]> chain, boolean changed) {
        byte[] leaf = chain.get(0);
        String subject = "?", issuer = "?", expires = "?";
        try {
            Certificate c = Certificate.getInstance(leaf);
            subject = String.valueOf(c.getSubject());
            issuer  = String.valueOf(c.getIssuer());
            expires = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(c.getEndDate().getDate());
        } catch (Exception ignore) {}
        // The fingerprint is taken from the leaf DER even when its fields could not be parsed.
        return new Untrusted(sha256(leaf), subject, issuer, expires, changed, chain);
    }

    /** Set the trusted roots. */
    public static void setRootStore(RootStore store) {
        roots = store;
        synchronized (verifiedChains) { verifiedChains.clear(); }
        // Old session was verified against the previous roots, drop it.
        Http.forgetSessions();
    }

    /**
     * Verify the chain. A pin alone decides; else full CA path validation.
     * @throws Untrusted when the leaf fingerprint doesn't match a set pin, or when no chain
     *                   to a trusted root can be built
     */
    public static void verify(List<byte[]> chain, String host) throws IOException {
        if (chain == null || chain.isEmpty()) {
            throw new IOException("Server sent no certificate");
        }
        // Read the pin once so a concurrent setPin cannot change it halfway through this check.
        String want = pin;
        if (want.length() > 0) {
            // do NOT also call full verify
            if (!norm(sha256(chain.get(0))).equals(want)) {
                // A set pin is a hard gate. Surface the fingerprint + "changed" so the dialog can
                // explain and offer to pin this server instead.
                throw untrusted(chain, true);
            }
            // Pinned leaf confirmed; the host is not checked.
            return;
        }
        if (roots == null) {
            throw new IOException("No trust store configured");
        }

        // Full CA path validation happens ONCE per distinct chain per roots set. It walks and signature
        // checks the entire chain (the heavy RSA work).
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        // The key covers every certificate in the order sent, so the same certs in another order
        // are verified again.
        for (int i = 0; i < chain.size(); i++) bb.write(chain.get(i), 0, chain.get(i).length);
        String chainKey = sha1Hex(bb.toByteArray());

        boolean cached;
        synchronized (verifiedChains) { cached = verifiedChains.contains(chainKey); }
        if (cached) {
            // Path already proven valid. Re-check only what can CHANGE since: host
            // mismatch, and validity window (checked live, never assume a past check is still fresh).
            Certificate leaf = Certificate.getInstance(chain.get(0));
            // The host is checked on every call because one cached chain may serve several hosts.
            if (!hostMatches(leaf, host)) {
                throw new IOException(String.format(msgMismatch, host));
            }
            // Same clock threshold as verifyFully, so both paths agree on when dates are enforced.
            if (new Date().getTime() > 1704067200000L) {
                checkDates(leaf, new Date());
            }
        } else {
            // Only a chain whose full check returns normally is cached; any exception leaves it
            // out.
            verifyFully(chain, host);
            synchronized (verifiedChains) { verifiedChains.add(chainKey); }
        }
    }

    /**
     * Build a path from the leaf up to any trusted root, verifying EVERY certificate along the way
     * (validity window, that each issuer really signed the one below, the host on the leaf's SAN). Any
     * valid chain passes; an unknown one raises {@link Untrusted} for the UI.
     */
    private static void verifyFully(List<byte[]> chain, String host) throws IOException {
        List<Certificate> p = new ArrayList<Certificate>();
        for (int i = 0; i < chain.size(); i++) p.add(Certificate.getInstance(chain.get(i)));
        Certificate cur = p.get(0);

        // The host is checked before any signature work, so a mismatch fails fast.
        if (!hostMatches(cur, host)) throw new IOException(String.format(msgMismatch, host));
        Date now = new Date();
        // The validity window is only checked once the clock reads a plausible date.
        boolean checkValidity = now.getTime() > 1704067200000L; // 2024-01-01
        // Each pass either accepts or climbs one link. Past 8 links it ends in "Certificate chain
        // too long", which also stops loops between certs that name each other as issuer.
        for (int depth = 0; depth < 8; depth++) {
            if (checkValidity) checkDates(cur, now);

            // Accept if a configured root is this cert itself, or is a CA that really signed it.
            byte[] issDer = cur.getIssuer().getEncoded("DER");
            // Null means no configured root for this issuer, so the bundle is searched next.
            List<byte[]> trustCa = roots.find(issDer);
            if (trustCa != null) {
                byte[] curDer = cur.getEncoded("DER");
                for (int i = 0; i < trustCa.size(); i++) {
                    // the current cert is itself a trusted root
                    if (Arrays.equals(trustCa.get(i), curDer)) return;
                    // a trusted root CA signed the current cert
                    Certificate ta = Certificate.getInstance(trustCa.get(i));
                    if (isCa(ta) && signatureValid(cur, ta)) return;
                }
            }
            // Otherwise extend up to the next CA certificate in the bundle. Real-world chains may be
            // out of order or carry extra certs, so search the whole bundle for the parent whose
            // subject equals the current issuer, not just its neighbour.
            Certificate next = null;
            // Starts at 1 so the leaf is never taken as a parent.
            for (int i = 1; i < p.size(); i++) {
                Certificate cand = p.get(i);
                // A parent must carry the issuer's name, be a CA, and have signed the current
                // cert; a matching name alone is not enough.
                if (cand != cur && Arrays.equals(cand.getSubject().getEncoded("DER"), issDer) && isCa(cand)
                        && signatureValid(cur, cand)) {
                    next = cand;
                    break;
                }
            }
            if (next == null) {
                // No path to a trusted root: stage the chain so the user can pin it manually.
                throw untrusted(chain, false);
            }
            cur = next;
        }
        throw new IOException("Certificate chain too long");
    }

    private static void checkDates(Certificate cert, Date now) throws IOException {
        Date nb = cert.getStartDate().getDate();
        Date na = cert.getEndDate().getDate();
        // Both bounds are inclusive: a cert is accepted at exactly notBefore or notAfter.
        if (now.before(nb) || now.after(na)) {
            throw new IOException(msgDates);
        }
    }

    /**
     * A real CA: basicConstraints says CA. A cert without any extensions counts as CA only
     * if it is older than v3.
     */
    private static boolean isCa(Certificate c) {
        Extensions exts = c.getTBSCertificate().getExtensions();
        // The version number is 1-based, so v1 and v2 certs without extensions count as CA and a
        // v3 cert does not.
        if (exts == null) return c.getTBSCertificate().getVersionNumber() < 3;
        BasicConstraints bc = BasicConstraints.fromExtensions(exts);
        // A missing basicConstraints extension means not a CA.
        return bc != null && bc.isCA();
    }

    /** Did {@code issuer}'s key produce {@code cert}'s signature? */
    static boolean signatureValid(Certificate cert, Certificate issuer) {
        try {
            ASN1ObjectIdentifier a = cert.getSignatureAlgorithm().getAlgorithm();
            byte[] msg = cert.getTBSCertificate().getEncoded("DER");
            byte[] sig = cert.getSignature().getOctets();
            AsymmetricKeyParameter key = PublicKeyFactory.createKey(issuer.getSubjectPublicKeyInfo());
            // Any algorithm not listed, such as RSA-PSS or DSA, falls through to false.
            if (a.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) return rsa(new SHA256Digest(), key, msg, sig);
            if (a.equals(PKCSObjectIdentifiers.sha384WithRSAEncryption)) return rsa(new SHA384Digest(), key, msg, sig);
            if (a.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) return rsa(new SHA512Digest(), key, msg, sig);
            if (a.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption))   return rsa(new SHA1Digest(), key, msg, sig);
            if (a.equals(X9ObjectIdentifiers.ecdsa_with_SHA256)) return ecdsa(new SHA256Digest(), key, msg, sig);
            if (a.equals(X9ObjectIdentifiers.ecdsa_with_SHA384)) return ecdsa(new SHA384Digest(), key, msg, sig);
            if (a.equals(X9ObjectIdentifiers.ecdsa_with_SHA512)) return ecdsa(new SHA512Digest(), key, msg, sig);
            // Could not confirm the signature, so don't trust this link in the chain.
            return false;
        } catch (Exception e) {
            // An issuer key of a kind we can't load is a reason to refuse, never to trust.
            return false;
        }
    }

    private static boolean rsa(Digest d, AsymmetricKeyParameter key, byte[] msg, byte[] sig) {
        RSADigestSigner s = new RSADigestSigner(d);
        s.init(false, key);
        s.update(msg, 0, msg.length);
        return s.verifySignature(sig);
    }

    private static boolean ecdsa(Digest d, AsymmetricKeyParameter key, byte[] msg, byte[] sig) {
        // Expects the signature as a DER SEQUENCE of r and s, the form X.509 carries.
        DSADigestSigner s = new DSADigestSigner(new ECDSASigner(), d);
        s.init(false, key);
        s.update(msg, 0, msg.length);
        return s.verifySignature(sig);
    }

    /**
     * Hosts are checked on the leaf's SAN, not the CN. CN only as a fallback when the
     * cert has no DNS SAN. Wildcards match one label (*.plex.direct). IP hosts need an iPAddress SAN.
     */
    static boolean hostMatches(Certificate cert, String host) {
        // The host is lowercased here; dnsMatch lowercases only the pattern and relies on this.
        String h = host.toLowerCase(Locale.US);
        boolean ip = isIpLiteral(h);
        boolean hasSan = false;
        Extensions exts = cert.getTBSCertificate().getExtensions();
        GeneralNames san = exts == null ? null : GeneralNames.fromExtensions(exts, Extension.subjectAlternativeName);
        if (san != null) {
            GeneralName[] names = san.getNames();
            for (int i = 0; i < names.length; i++) {
                GeneralName n = names[i];
                // Any DNS SAN, even one that doesn't match, turns off the CN fallback below.
                if (n.getTagNo() == GeneralName.dNSName) {
                    hasSan = true;
                    if (!ip && dnsMatch(String.valueOf(n.getName()), h)) return true;
                } else if (n.getTagNo() == GeneralName.iPAddress && ip) {
                    ASN1OctetString o = ASN1OctetString.getInstance(n.getName());
                    if (ipString(o.getOctets()).equals(h)) return true;
                }
            }
        }
        // An IP host never matches a CN.
        if (!hasSan && !ip) {
            X500Name subject = X500Name.getInstance(cert.getSubject());
            RDN[] cns = subject.getRDNs(BCStyle.CN);
            for (int i = 0; i < cns.length; i++) {
                if (dnsMatch(IETFUtils.valueToString(cns[i].getFirst().getValue()), h)) return true;
            }
        }
        return false;
    }

    static boolean dnsMatch(String pattern, String host) {
        String p = pattern.toLowerCase(Locale.US);
        // Trailing dots are dropped on both sides, so "a.example." matches "a.example".
        if (p.endsWith(".")) p = p.substring(0, p.length() - 1);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // Only a leading "*." is a wildcard: "*.plex.direct" matches "a.plex.direct" but not
        // "plex.direct" or "a.b.plex.direct". Any other asterisk compares literally.
        if (p.startsWith("*.")) {
            String suffix = p.substring(1);   // ".plex.direct"
            if (!host.endsWith(suffix)) return false;
            String first = host.substring(0, host.length() - suffix.length());
            return first.length() > 0 && first.indexOf('.') < 0;
        }
        return p.equals(host);
    }

    static boolean isIpLiteral(String h) {
        if (h.indexOf(':') >= 0) return true;   // IPv6
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) return false;
        }
        return true;
    }

    private static String ipString(byte[] o) {
        if (o.length == 4) {
            // & 0xFF maps signed bytes to 0..255, e.g. -64 gives 192.
            return (o[0] & 0xFF) + "." + (o[1] & 0xFF) + "." + (o[2] & 0xFF) + "." + (o[3] & 0xFF);
        }
        // Fail closed: an IP SAN that isn't IPv4 never matches a requested host.
        return "";
    }

    /** SHA-1 as lowercase hex, used for root asset names and the verified-chain cache. */
    public static String sha1Hex(byte[] b) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-1").digest(b);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < h.length; i++) {
                int v = h[i] & 0xFF;
                String x = Integer.toHexString(v);
                if (x.length() == 1) s.append('0');
                s.append(x);
            }
            // 40 lowercase hex characters, the form the root asset names must use.
            return s.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Source of trusted CA roots. Returns the DER root certs whose subject DN equals the given
     * issuer DN, or null if there are none.
     */
    public interface RootStore {
        List<byte[]> find(byte[] issuerDerName);
    }
}
