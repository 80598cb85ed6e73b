package org.branedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.fennorix.bc.asn1.x509.Certificate;

import org.branedex.net.CertVerifier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** HTTPS through the app's own TLS against Radicale serving certificates the tests make. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {
    static File certs;
    /** Self-signed; CA-signed for 127.0.0.1; CA-signed for another name. */
    static Radicale self, signed, wrongName;
    /**
     * The SHA-256 fingerprint of self.pem, which trust dialogs must show and accepting them must
     * store as the pin.
     */
    static String selfFp;
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Midnight today, used to place test events inside the agenda range queried later.
     */
    final long today = ICal.startOfDay(System.currentTimeMillis());

    @BeforeClass public static void start() throws Exception {
        certs = Files.createTempDirectory("certs").toFile();
        // With set -e, any failing command makes the script exit non-zero, which the assertEquals
        // below turns into a failure. other.pem has the same subject as self.pem but a new key, so
        // its fingerprint differs.
        String sh = "set -e\n"
                + "req() { openssl req -x509 -newkey rsa:2048 -nodes -days 30 \"$@\" 2>/dev/null; }\n"
                + "req -keyout self.key -out self.pem -subj /CN=calendar.test -addext subjectAltName=IP:127.0.0.1\n"
                + "req -keyout other.key -out other.pem -subj /CN=calendar.test -addext subjectAltName=IP:127.0.0.1\n"
                + "req -keyout ca.key -out ca.pem -subj '/CN=Test Root CA'\n"
                + "openssl req -newkey rsa:2048 -nodes -keyout srv.key -out srv.csr -subj /CN=127.0.0.1 2>/dev/null\n"
                + "echo subjectAltName=IP:127.0.0.1 > ip.ext; echo subjectAltName=DNS:other.example > dns.ext\n"
                + "for n in ip dns; do openssl x509 -req -in srv.csr -CA ca.pem -CAkey ca.key -CAcreateserial"
                + " -days 30 -extfile $n.ext -out $n.pem 2>/dev/null; done\n"
                + "for n in self other ca; do openssl x509 -in $n.pem -outform DER -out $n.der; done\n"
                + "keytool -genkeypair -alias old -keyalg EC -dname CN=127.0.0.1 -ext san=ip:127.0.0.1"
                + " -startdate 2024/06/01 -validity 30 -keystore old.p12 -storepass secret -storetype pkcs12 2>/dev/null\n"
                + "keytool -exportcert -alias old -keystore old.p12 -storepass secret -file old.der 2>/dev/null\n";
        Process p = new ProcessBuilder("sh", "-c", sh).directory(certs).inheritIO().start();
        assertEquals(0, p.waitFor());
        self = https("self.pem", "self.key");
        signed = https("ip.pem", "srv.key");
        wrongName = https("dns.pem", "srv.key");
        selfFp = CertVerifier.sha256(der("self"));
    }

    /**
     * Every server gets a "Work" collection for events, which the "It works" dialog lists as "•
     * Work".
     */
    static Radicale https(String cert, String key) throws Exception {
        Radicale r = new Radicale("--server-ssl", "True", "--server-certificate", new File(certs, cert).getPath(),
                "--server-key", new File(certs, key).getPath());
        r.calendar("work", "Work", "VEVENT", null);
        return r;
    }

    static byte[] der(String name) throws IOException { return Files.readAllBytes(new File(certs, name + ".der").toPath()); }

    @AfterClass public static void stop() {
        self.stop();
        signed.stop();
        wrongName.stop();
    }

    /**
     * Db is a singleton that would otherwise outlive the application of this test.
     */
    @After public void tearDown() throws Exception { Fixtures.resetDb(); }

    /**
     * Writes the account straight into the preferences, bypassing Settings. An empty pin means no
     * certificate is pinned.
     */
    void account(Radicale server, String pin) {
        App.prefs(ctx).edit().putString("url", server.url).putString("user", "alice")
                .putString("pass", "secret").putString("pin", pin).commit();
    }

    /** Trusts these roots besides the shipped ones, through the store GingerApp fills. */
    static void trust(final byte[] root) throws IOException {
        // Lookups by issuer return the test root when the issuer bytes equal the root's encoded
        // subject, and otherwise fall back to the shipped store, so the real roots keep working.
        final CertVerifier.RootStore shipped = new org.branedex.net.AssetRoots(RuntimeEnvironment.getApplication());
        final byte[] subject = Certificate.getInstance(root).getSubject().getEncoded();
        CertVerifier.setRootStore(issuer -> Arrays.equals(issuer, subject)
                ? Collections.singletonList(root) : shipped.find(issuer));
    }

    SettingsActivity settings(Radicale server) {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.url.setText(server.url);
        s.user.setText("alice");
        s.pass.setText("secret");
        // Pressing Save starts the connection test in the background, and its outcome appears
        // later as a dialog, which the callers wait for.
        Fixtures.button(s.getWindow().getDecorView(), L.t("Save and test connection")).performClick();
        return s;
    }

    /**
     * Declining must leave the pin empty. Pressing Save again and accepting must fill both the pin
     * field and the stored pin, after which the connection succeeds and lists Work.
     */
    @Test public void settingsTrustPromptPinsTheCertificate() throws Exception {
        SettingsActivity s = settings(self);
        AlertDialog ask = Fixtures.dialog(L.t("Trust this certificate?"));
        assertTrue(Fixtures.message(ask), Fixtures.message(ask).contains(selfFp));
        assertTrue(Fixtures.message(ask), Fixtures.message(ask).contains("CN=calendar.test"));
        Fixtures.click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", App.get(ctx, "pin"));

        Fixtures.button(s.getWindow().getDecorView(), L.t("Save and test connection")).performClick();
        Fixtures.click(Fixtures.dialog(L.t("Trust this certificate?")), DialogInterface.BUTTON_POSITIVE);
        assertEquals(selfFp, s.pin.getText().toString());
        assertEquals(selfFp, App.get(ctx, "pin"));
        assertTrue(Fixtures.message(Fixtures.dialog(L.t("It works"))).contains("• Work"));
    }

    void sync() {
        // The manual extra marks a user-started sync. handleIntent runs it synchronously on the
        // test thread.
        Robolectric.buildIntentService(SyncService.class, new Intent().putExtra("manual", true)).handleIntent();
    }

    @Test public void trustAfterBackgroundSyncFillsCalendar() throws Exception {
        // The event runs from 10:00 to 11:00 today, so the one-day agenda query below finds it
        // once sync succeeds.
        self.put("work", "a.ics", Radicale.event("a", "Dentist", today + 10 * ICal.HOUR, today + 11 * ICal.HOUR));
        account(self, "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync();
        AlertDialog ask = Fixtures.dialog(L.t("Trust this certificate?"));
        // The failed background sync both sets the status line and leads MainActivity to ask about
        // trust.
        assertTrue(a.status.getText().toString().contains(L.t("Server certificate is not trusted by this phone")));
        Fixtures.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(selfFp, App.get(ctx, "pin"));
        sync();
        assertEquals("Dentist", Db.get(ctx).agenda(today, ICal.addDays(today, 1)).get(0).title);
    }

    /**
     * A state broadcast sent from another package, carrying a made-up fingerprint, must not open a
     * trust dialog. A real sync afterwards still must.
     */
    @Test public void anotherAppCannotAskForItsPin() throws Exception {
        account(self, "");
        Robolectric.buildActivity(MainActivity.class).setup();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(ctx.getPackageManager()).installPackage(other);
        ctx.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(SyncService.STATE)
                .putExtra("state", "error").putExtra("fp", "AA:BB"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sync();
        assertTrue(Fixtures.message(Fixtures.dialog(L.t("Trust this certificate?"))).contains(selfFp));
    }

    @Test public void changedCertificateIsReported() throws Exception {
        // Pins the fingerprint of other.pem while the server presents self.pem, so the dialog must
        // report the actual fingerprint.
        account(self, CertVerifier.sha256(der("other")));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync();
        AlertDialog ask = Fixtures.dialog(L.t("Certificate changed!"));
        assertTrue(Fixtures.message(ask).contains(selfFp));
        assertTrue(a.status.getText().toString(),
                a.status.getText().toString().contains(L.t("Server certificate changed (does not match the pinned fingerprint)")));
    }

    @Test public void caSignedServerIsTrustedForItsNameOnly() throws Exception {
        trust(der("ca"));
        settings(signed);
        assertTrue(Fixtures.message(Fixtures.dialog(L.t("It works"))).contains("• Work"));

        settings(wrongName);
        String msg = Fixtures.message(Fixtures.dialog(L.t("Connection failed")));
        assertTrue(msg, msg.contains(L.f("The server certificate is for a different address (%1$s).", "127.0.0.1")));
    }

    @Test public void pinMatchesInAnyCaseAndSeparator() throws Exception {
        // The pin is given in lower case, and the connection must still be accepted.
        Dav dav = App.dav(self.url, "alice", "secret", selfFp.toLowerCase());
        assertEquals("Work", dav.calendars(dav.calendarHome()).get(0).name);
    }

    @Test public void expiredChainIsRefused() throws Exception {
        final byte[] old = der("old");
        // Every issuer lookup returns the certificate itself as its root, and no pin is set, so a
        // failure here can come only from the certificate's validity period.
        CertVerifier.setRootStore(issuer -> Collections.singletonList(old));
        CertVerifier.setPin("");
        try {
            CertVerifier.verify(Collections.singletonList(old), "127.0.0.1");
            fail("expired certificate accepted");
        } catch (IOException e) {
            assertEquals(L.t("The server certificate has expired, or the phone's date is wrong."), e.getMessage());
        }
    }
}
