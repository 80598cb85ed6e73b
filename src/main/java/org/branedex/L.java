/*
 * Translates the app's text into Galician. It looks strings up by their exact English text, at
 * runtime, whenever the volatile flag gl is true. t returns the Galician entry, or the English key
 * itself when the flag is off or the key is absent. f then formats whichever template t chose. The
 * date helpers start from US-locale DateFormatSymbols and swap in Galician month and weekday
 * names, and df, monthTitle and MonthView's headers build on them. The map is filled once by the
 * static block, and put is private, so after class load the table is only read.
 */
package org.branedex;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the app can say. English by default; when {@link #gl} is set,
 * every string found in the table is shown in Galician.
 *
 * Strings are written in English in the source and looked up at runtime.
 * Unknown keys simply render in English, so a missing entry is never a
 * blank button.
 */
public final class L {
    /**
     * Volatile so that a switch made on one thread is seen by every later t, symbols or
     * firstDayOfWeek call on other threads. Text that was already produced is not touched and
     * keeps the language it was built in.
     */
    public static volatile boolean gl;

    /**
     * Everything is static; the private constructor keeps the class from being instantiated.
     */
    private L() {}

    /**
     * Keyed by the exact English text, including punctuation, placeholders, leading spaces and
     * trailing newlines. A caller string that differs by one character misses the table and shows
     * in English, for example three dots instead of the single ellipsis character in "Syncing…".
     */
    private static final Map<String, String> GL = new HashMap<>();
    static {
        // Each Galician template must carry the same format specifiers in the same order as its
        // English key. f passes one argument list to whichever template t returns, so a Galician
        // %d where the English has %s would make String.format throw for a String argument.
        put("Not set up yet: press Menu > Settings.",
            "Aínda sen configurar: preme Menú > Configuración.");
        put("Syncing…", "Sincronizando…");
        put("Loading %s from the server…", "Cargando %s do servidor…");
        put("Couldn't load this month: %s", "Non se puido cargar este mes: %s");
        put("never", "nunca");
        put("Sync failed: %s\nLast good sync: %s",
            "Erro de sincronización: %s\nÚltima sincronización correcta: %s");
        put("Synced %s", "Sincronizado: %s");
        put("No upcoming events. Menu > New event, or Menu > Sync.",
            "Non hai eventos próximos. Menú > Novo evento ou Menú > Sincronizar.");
        put("Nothing on %s. Long-press a day to add an event.",
            "Non hai nada o %s. Mantén premido un día para engadir un evento.");
        put("View", "Vista");
        put("Agenda", "Axenda");
        put("Month", "Mes");
        put("New event", "Novo evento");
        put("Sync", "Sincronizar");
        put("Today", "Hoxe");
        put("Calendars", "Calendarios");
        put("Settings", "Configuración");
        put("Sync first: no writable calendar yet.",
            "Sincroniza primeiro: aínda non hai ningún calendario con permiso de escritura.");
        put("Calendar: %s", "Calendario: %s");
        put("Repeating event: edit the series in Nextcloud. Delete removes the whole series.",
            "Evento periódico: edita a serie en Nextcloud. Eliminar borra a serie completa.");
        put("(no title)", "(sen título)");
        put("(repeats)", "(repítese)");
        put("Close", "Pechar");
        put("Edit", "Editar");
        put("Delete", "Eliminar");
        put("Delete event?", "Eliminar o evento?");
        put("This deletes EVERY occurrence of \"%s\".",
            "Isto elimina TODAS as repeticións de «%s».");
        put("\"%s\" will be deleted on the server.", "«%s» eliminarase no servidor.");
        put("Cancel", "Cancelar");
        put("Deleting…", "Eliminando…");
        put("Delete failed", "Non se puido eliminar");
        put("OK", "Aceptar");
        put("Today  ·  %s", "Hoxe  ·  %s");
        put("Tomorrow  ·  %s", "Mañá  ·  %s");
        put("All day", "Todo o día");
        put("All day, until %s", "Todo o día, ata o %s");
        put("No reminder", "Sen aviso");
        put("At start time", "Á hora de comezo");
        put("%d min before", "%d min antes");
        put("%d h before", "%d h antes");
        put("%d day before", "%d día antes");
        put("Edit event", "Editar evento");
        put("Title", "Título");
        put("Starts", "Comeza");
        put("Ends", "Remata");
        put("Location", "Lugar");
        put("Notes", "Notas");
        put("Save", "Gardar");
        put("Alarm: %s", "Aviso: %s");
        put("Alarm (saved in the event)", "Aviso (gárdase no evento)");
        put("Calendar", "Calendario");
        put("The end is before the start.", "O final é anterior ao comezo.");
        put("No writable calendar. Sync first.",
            "Non hai ningún calendario con permiso de escritura. Sincroniza primeiro.");
        put("Loading…", "Cargando…");
        put("Can't load event", "Non se puido cargar o evento");
        put("Repeating event", "Evento periódico");
        put("Repeating events can't be edited on the phone yet. Edit the series in Nextcloud.",
            "Os eventos periódicos aínda non se poden editar no teléfono. Edita a serie en Nextcloud.");
        put("Can't edit", "Non se pode editar");
        put("The server returned no event data.", "O servidor non devolveu os datos do evento.");
        put("Saving…", "Gardando…");
        put("Not saved", "Non se gardou");
        put("Saved", "Gardado");
        put("No calendars yet. Set up the account in Settings and sync.",
            "Aínda non hai calendarios. Configura a conta en Configuración e sincroniza.");
        put("(read-only)", "(só lectura)");
        put("first writable", "o primeiro con escritura");
        put("New events go to: %s", "Os eventos novos gárdanse en: %s");
        put("Default calendar", "Calendario predeterminado");
        put("Calendar Lite settings", "Configuración de Calendar Lite");
        put("Nextcloud server: your normal https:// address. This app brings its own "
            + "modern TLS, so no bridge is needed, at home or away. Use an app password, "
            + "not your real one.",
            "Servidor Nextcloud: o teu enderezo https:// de sempre. Esta aplicación trae o seu "
            + "propio TLS moderno, así que non fai falta ningunha ponte, nin na casa nin fóra. "
            + "Usa un contrasinal de aplicación, non o teu contrasinal real.");
        put("Server address", "Enderezo do servidor");
        put("User name", "Usuario");
        put("App password", "Contrasinal de aplicación");
        put("Pinned certificate SHA-256 (filled in for you)",
            "SHA-256 do certificado fixado (énchese automaticamente)");
        put("optional", "opcional");
        put("Days ahead to sync", "Días futuros que sincronizar");
        put("Save and test connection", "Gardar e probar a conexión");
        put("Re-download everything", "Descargar todo de novo");
        put("Background sync", "Sincronización automática");
        put("Background sync: %s", "Sincronización automática: %s");
        put("Manual only", "Só manual");
        put("Every hour", "Cada hora");
        put("Every %d hours", "Cada %d horas");
        put("Phone notification", "Notificación no teléfono");
        put("Notification: %s", "Notificación: %s");
        put("Off", "Desactivada");
        put("off", "desactivada");
        put("Language: %s", "Lingua: %s");
        put("Re-downloading in the background", "Descargando todo de novo en segundo plano");
        put("Server address and user name are required.",
            "O enderezo do servidor e o usuario son obrigatorios.");
        put("Unencrypted connection", "Conexión sen cifrar");
        put("http:// sends your password in clear text over the internet. Use the https:// "
            + "address instead, or only use http:// to a LAN address.",
            "Con http:// o contrasinal viaxa sen cifrar por internet. Usa o enderezo https://, "
            + "ou usa http:// só cun enderezo da rede local.");
        put("Use anyway", "Usar igualmente");
        put("Connecting…", "Conectando…");
        put("Connection failed", "Erro de conexión");
        // The trailing newline is part of the key, so the caller must pass it too. Callers can
        // then append further text straight after the count.
        put("Connected. Calendars found: %d\n", "Conectado. Calendarios atopados: %d\n");
        put("It works", "Funciona");
        put("Sync now", "Sincronizar agora");
        put("WARNING: the server certificate changed since you trusted it. That happens when "
            + "a self-signed certificate is regenerated - or when someone is intercepting the "
            + "connection.\n\n",
            "AVISO: o certificado do servidor cambiou desde que confiaches nel. "
            + "Isto pasa se se rexenera un certificado autoasinado, ou se alguén está a "
            + "interceptar a conexión.\n\n");
        put("The server certificate isn't signed by a known authority (normal for a "
            + "self-signed server or an old TLS 1.0 bridge).\n\n",
            "O certificado do servidor non está asinado por unha autoridade coñecida (é normal "
            + "nun servidor autoasinado ou nunha ponte TLS 1.0 antiga).\n\n");
        // Four %s values in a fixed order (subject, issuer, expiry, fingerprint). Both languages
        // consume them in that order, so one argument list fits either template.
        put("Subject: %s\nIssuer: %s\nExpires: %s\n\nSHA-256:\n%s\n\n"
            + "Only trust it if this matches the fingerprint printed on your server.",
            "Suxeito: %s\nEmisor: %s\nCaduca: %s\n\nSHA-256:\n%s\n\n"
            + "Confía nel só se coincide coa pegada dixital que mostra o teu servidor.");
        put("Certificate changed!", "O certificado cambiou!");
        put("Trust this certificate?", "Confiar neste certificado?");
        put("Trust", "Confiar");
        put("Interrupted", "Interrompido");
        // The explicit index %1$s picks the first argument in either language, even though the
        // wording around it moves.
        put("The server certificate is for a different address (%1$s).",
            "O certificado do servidor é doutro enderezo (%1$s).");
        put("The server certificate has expired, or the phone's date is wrong.",
            "O certificado do servidor caducou ou a data do teléfono é incorrecta.");
        put("Server certificate changed (does not match the pinned fingerprint)",
            "O certificado do servidor cambiou (non coincide coa pegada fixada)");
        put("Server certificate is not trusted by this phone",
            "Este teléfono non confía no certificado do servidor");
        put("Can't resolve %s. No connection, or a typo in the server address.",
            "Non se pode resolver %s. Non hai conexión ou hai un erro no enderezo do servidor.");
        put("Can't connect to the server (%s). Wrong address or port, or the server is down?",
            "Non se pode conectar co servidor (%s). Enderezo ou porto incorrecto, ou servidor caído?");
        put("The server took too long to answer.",
            "O servidor tardou de máis en responder.");
        put("TLS error: %s", "Erro TLS: %s");
        put("Network error: %s", "Erro de rede: %s");
        put("Out of memory. Lower 'Days ahead' in Settings.",
            "Sen memoria. Reduce «Días futuros» na configuración.");
        put("Error: %s", "Erro: %s");
        put("Login refused (401). Check the user name and use a Nextcloud app password "
            + "(Settings > Security > Devices & sessions).",
            "Acceso rexeitado (401). Comproba o usuario e usa un contrasinal de aplicación de "
            + "Nextcloud (Configuración > Seguranza > Dispositivos e sesións).");
        put("Not allowed to write to this calendar (403). It may be read-only/shared.",
            "Non tes permiso para escribir neste calendario (403). Pode ser de só lectura ou compartido.");
        put("Too many redirects from the server.",
            "O servidor fixo demasiadas redireccións.");
        put("The server redirected to %s, not the address set in the app. Put that address in Settings.",
            "O servidor redirixiu a %s, que non é o enderezo configurado na aplicación. Pon ese enderezo na configuración.");
        put("Redirect loop (HTTP %d back to the same address). Use the server's https:// address in Settings.",
            "Bucle de redirección (HTTP %d ao mesmo enderezo). Usa o enderezo https:// do servidor na configuración.");
        // A single template used for many request failures. The last %s takes a suffix such as "
        // (not found)" or " (not a WebDAV URL?)". Those suffixes are translated separately because
        // they start with a space and are appended as fragments.
        put("%s %s failed: HTTP %d%s", "%s %s fallou: HTTP %d%s");
        put(" (not found)", " (non atopado)");
        put(" (not a WebDAV URL?)", " (non é un URL WebDAV?)");
        put("Server did not report a CalDAV principal", "O servidor non informou de ningún principal CalDAV");
        put("Could not load event: HTTP %d", "Non se puido cargar o evento: HTTP %d");
        put("Saving failed: HTTP %d", "Non se puido gardar: HTTP %d");
        put("Event was changed on the server meanwhile. Sync and try again.",
            "O evento cambiou no servidor mentres tanto. Sincroniza e téntao de novo.");
        put("Delete failed: HTTP %d", "Non se puido eliminar: HTTP %d");
        put("Bad XML from server: %s", "XML incorrecto do servidor: %s");
        put("Empty XML from server", "XML baleiro do servidor");
        // The Galician sentence is worded differently but keeps the three %d in the same order.
        // With arguments 5, 2, 40 the English gives "5 calendars: 2 refreshed (40 events)" and the
        // Galician gives "Calendarios: 5, actualizados: 2 (eventos: 40)".
        put("%d calendars: %d refreshed (%d events)", "Calendarios: %d, actualizados: %d (eventos: %d)");
        // A fragment that is appended after the previous line's text. The leading comma and space
        // belong to the key.
        put(", %d unchanged", ", sen cambios: %d");
    }
    /**
     * HashMap.put replaces any earlier value, so if the same English key were added twice the
     * later Galician text would win.
     */
    private static void put(String en, String gl) { GL.put(en, gl); }

    /** Translate a constant string. No-op in English. */
    public static String t(String english) {
        // In English no lookup is needed; the argument is returned as is.
        if (!gl) return english;
        String g = GL.get(english);
        // A key absent from the table falls back to its English text, never to null or an empty
        // string.
        return g != null ? g : english;
    }

    /** Format with English-locale digits/separators either way. */
    public static String f(String english, Object... args) {
        // Translates first, then formats with Locale.US rather than the device default, so numbers
        // are written the same way whatever the phone's locale. For example, f("%d h before", 2)
        // gives "2 h antes" when gl is true and "2 h before" otherwise.
        return String.format(java.util.Locale.US, t(english), args);
    }

    /* -------- Galician month and weekday names -------- */

    static final String[] GL_MONTHS = { "xaneiro", "febreiro", "marzo", "abril", "maio",
        "xuño", "xullo", "agosto", "setembro", "outubro", "novembro", "decembro" };
    /**
     * Twelve entries indexed 0..11, matching Calendar.MONTH values, as DateFormatSymbols expects.
     */
    static final String[] GL_MONTHS_SHORT = { "xan", "feb", "mar", "abr", "mai",
        "xuñ", "xul", "ago", "set", "out", "nov", "dec" };
    /** Sunday..Saturday, index 1..7. */
    static final String[] GL_DAYS = { "", "domingo", "luns", "martes", "mércores", "xoves", "venres", "sábado" };
    /**
     * Index 0 is left empty because DateFormatSymbols indexes weekdays by Calendar.SUNDAY (1)
     * through Calendar.SATURDAY (7).
     */
    static final String[] GL_DAYS_SHORT = { "", "dom", "lun", "mar", "mér", "xov", "ven", "sáb" };

    /** Date formatting symbols for the current language, built on the US locale. */
    public static DateFormatSymbols symbols() {
        // A new instance is built on every call, so the setters below never change symbols that
        // other formatters already hold. In English the plain US symbols are returned unchanged.
        DateFormatSymbols s = new DateFormatSymbols(Locale.US);
        if (!gl) return s;
        s.setMonths(GL_MONTHS);
        s.setShortMonths(GL_MONTHS_SHORT);
        s.setWeekdays(GL_DAYS);
        s.setShortWeekdays(GL_DAYS_SHORT);
        // AM/PM markers are replaced only in Galician. Patterns that use "a" then print these
        // strings.
        s.setAmPmStrings(new String[] { "a.m.", "p.m." });
        return s;
    }

    /**
     * Returns a fresh SimpleDateFormat on each call, using the current language's symbols and the
     * default time zone. SimpleDateFormat is not thread-safe, so a new one per use avoids sharing
     * state between threads.
     */
    public static SimpleDateFormat df(String pattern) {
        return new SimpleDateFormat(pattern, symbols());
    }

    /** Month-view header: "Xuño de 2026" / "June 2026". */
    public static String monthTitle(long millis) {
        // The quoted 'de' is a literal in the pattern. A June timestamp formats as "xuño de …" in
        // Galician and "June …" in English.
        String pattern = gl ? "MMMM 'de' yyyy" : "MMMM yyyy";
        String s = df(pattern).format(new Date(millis));
        // Galician month names in GL_MONTHS are lowercase, so the first character is upper-cased:
        // "xuño de …" becomes "Xuño de …". The isEmpty check keeps charAt(0) from failing on an
        // empty result.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** First day of week: 2 = Monday in Galician, the locale's Calendar value otherwise. */
    public static int firstDayOfWeek() {
        // Calendar.MONDAY has the value 2. In English the answer comes from a default-locale
        // Calendar, for instance 1 (Sunday) in a US locale. MonthView uses this value both for its
        // header order and for where each grid row starts.
        return gl ? Calendar.MONDAY
                : Calendar.getInstance().getFirstDayOfWeek();
    }
}
