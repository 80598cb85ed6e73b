/*
 * Runs once when the app starts, before any activity. It picks the language, gives CertVerifier a
 * root store read through AssetRoots, sets the HTTP user agent and loads the translated TLS
 * messages.
 */
package org.branedex;

import android.app.Application;

import org.branedex.net.AssetRoots;
import org.branedex.net.CertVerifier;

/** Sets up language, TLS and the user agent when the app starts. */
public class GingerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // L.gl is true for any stored "lang" other than "en", including the default "gl" when
        // unset.
        L.gl = !"en".equals(getSharedPreferences("branedex", MODE_PRIVATE).getString("lang", "gl"));
        CertVerifier.setRootStore(new AssetRoots(this));
        org.branedex.net.Http.USER_AGENT = "CalendarLite/1.6 (Android 2.3)";
        tlsTexts();
    }

    /** Fill in CertVerifier's user-facing strings from the current language. */
    static void tlsTexts() {
        CertVerifier.msgMismatch = L.t("The server certificate is for a different address (%1$s).");
        CertVerifier.msgDates = L.t("The server certificate has expired, or the phone's date is wrong.");
    }
}
