/*
 * Builds a settings screen in code with fields for server, user, app password, pin and days ahead,
 * plus buttons for sync interval, reminder lead, language, a connection test and a full
 * re-download. Stored values are loaded into the widgets. save() writes them back, clears local
 * data when the server or user changed, and re-arms sync and reminders. It runs on pause, before a
 * test, before a language switch and before a re-download. The test runs in an AsyncTask and, on
 * an untrusted certificate, offers to pin its fingerprint and retries.
 */
package org.branedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Server, credentials, sync window, reminders and language, including the
 *  pinned certificate fingerprint. */
public class SettingsActivity extends Activity {
	EditText url, user, pass, pin, ahead;
	Button intervalBtn, remindBtn;
	Button langBtn;
	/**
	 * Pending choices from the interval and reminder dialogs, written only by save(); a negative
	 * remind means off.
	 */
	int interval, remind;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		setTitle(L.t("Calendar Lite settings"));
		LinearLayout root = App.vbox(this);
		int p = App.dp(this,8); root.setPadding(p,p,p,p);

		TextView help = App.text(this, L.t("Nextcloud server: your normal https:// address. This app brings its own modern TLS, so no bridge is needed, at home or away. Use an app password, not your real one."), 12, 0xFFB0BEC5);
		root.addView(help);

		url  = field(root, L.t("Server address"), "https://cloud.example.com", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
		user = field(root, L.t("User name"), "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		pass = field(root, L.t("App password"), "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pin  = field(root, L.t("Pinned certificate SHA-256 (filled in for you)"), L.t("optional"), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ahead = field(root, L.t("Days ahead to sync"), "60", InputType.TYPE_CLASS_NUMBER);

		intervalBtn = new Button(this);
		root.addView(intervalBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		remindBtn = new Button(this);
		root.addView(remindBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		langBtn = new Button(this);
		root.addView(langBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button test = new Button(this);
		test.setText(L.t("Save and test connection"));
		root.addView(test, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button resync = new Button(this);
		resync.setText(L.t("Re-download everything"));
		root.addView(resync, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ScrollView sv = new ScrollView(this);
		sv.addView(root);
		setContentView(sv);

		// Widgets are filled only after they exist, and labels() runs after interval and remind
		// are read because it formats both.
		url.setText(App.get(this,"url"));
		user.setText(App.get(this,"user"));
		pass.setText(App.get(this,"pass"));
		pin.setText(App.get(this,"pin"));
		ahead.setText(String.valueOf(App.ahead(this)));
		interval = App.interval(this);
		remind = App.remind(this);
		labels();

		intervalBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
			String[] names = new String[App.INTERVALS.length];
			for (int i=0;i<names.length;i++) names[i] = intervalLabel(App.INTERVALS[i]);
			new AlertDialog.Builder(SettingsActivity.this).setTitle(L.t("Background sync")).setItems(names, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int which){
				interval = App.INTERVALS[which]; labels();
			}}).show();
		}});
		remindBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
			// -1 is the Off entry; labels() and Reminders treat any negative lead as off.
			final int[] opts = new int[]{-1,0,5,10,15,30,60};
			String[] names = new String[opts.length];
			for (int i=0;i<names.length;i++) names[i] = opts[i]<0 ? L.t("Off") : App.alarmLabel(opts[i]);
			new AlertDialog.Builder(SettingsActivity.this).setTitle(L.t("Phone notification")).setItems(names, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int which){
				remind = opts[which]; labels();
			}}).show();
		}});
		langBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
			new AlertDialog.Builder(SettingsActivity.this).setTitle("Lingua / Language")
				.setItems(new String[]{"Galego","English"}, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int which){
					// Index 0 is Galego and 1 is English, matching the item order; picking the
					// current language returns without doing anything.
					boolean gl = which==0;
					if (gl == L.gl) return;
					// Saves before the restart so typed values survive. The activity finishes and
					// relaunches itself so every label is rebuilt in the new language.
					save();
					App.prefs(SettingsActivity.this).edit().putString("lang", gl ? "gl" : "en").commit();
					L.gl = gl;
					GingerApp.tlsTexts();
					finish();
					startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
				}}).show();
		}});
		test.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) { confirmAndTest(); }});
		resync.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
			// Saves first so the re-download uses what is on screen, then drops the sync state
			// before requesting the sync.
			save();
			Db.get(SettingsActivity.this).forgetSyncState();
			App.requestSync(SettingsActivity.this, true, true);
			App.toast(SettingsActivity.this, L.t("Re-downloading in the background"));
			finish();
		}});
	}

	/**
	 * Adds a label and then a single-line, full-width input to root and returns the input; call
	 * order sets on-screen order.
	 */
	EditText field(LinearLayout root, String label, String hint, int inputType) {
		TextView t = App.text(this, label, 13, 0xFFFFFFFF);
		t.setPadding(App.dp(this,4), App.dp(this,8), 0, 0);
		root.addView(t);
		EditText e = new EditText(this);
		e.setHint(hint);
		e.setSingleLine(true);
		e.setInputType(inputType);
		root.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return e;
	}

	/**
	 * Hours 0 means manual, 1 gets its own wording, and anything else is formatted, e.g. 6 gives
	 * "Every 6 hours".
	 */
	static String intervalLabel(int hours) {
		if (hours == 0) return L.t("Manual only");
		if (hours == 1) return L.t("Every hour");
		return L.f("Every %d hours", hours);
	}

	/**
	 * Must be called after any change to interval, remind or language, because the button texts
	 * are not refreshed otherwise.
	 */
	void labels() {
		intervalBtn.setText(L.f("Background sync: %s", intervalLabel(interval)));
		remindBtn.setText(L.f("Notification: %s", remind < 0 ? L.t("off") : App.alarmLabel(remind)));
		langBtn.setText(L.f("Language: %s", L.gl ? "Galego" : "English"));
	}

	/**
	 * Trimmed text; save() uses it for every field except the password, which is stored exactly as
	 * typed.
	 */
	static String txt(TextView t) { return t.getText().toString().trim(); }

	@Override protected void onPause() {
		super.onPause();
		// An empty address skips saving, so leaving a blank form writes nothing and clears no
		// stored data.
		if (txt(url).length() > 0) save();
	}

	void save() {
		// The stored url and user are read before they are overwritten, so the check below
		// compares against the previous account.
		String was = App.get(this,"url") + "|" + App.get(this,"user");
		// Non-numeric input falls back to 60, then the value is clamped to 7..365, e.g. "3" gives
		// 7 and "900" gives 365.
		int days; try { days = Integer.parseInt(txt(ahead)); } catch (NumberFormatException e) { days = 60; }
		String u = txt(url);
		if (u.length() > 0) u = Dav.normalize(u);
		// The pin is kept only if it reduces to 64 hex digits, the length of a SHA-256 hash.
		// "AB:CD:…" with 32 pairs is stored as typed; anything else is stored empty.
		App.prefs(this).edit()
			.putString("url", u)
			.putString("user", txt(user))
			.putString("pass", pass.getText().toString())
			.putString("pin", Tls.normPin(txt(pin)).length()==64 ? txt(pin) : "")
			.putInt("ahead", Math.max(7, Math.min(365, days)))
			.putInt("interval", interval)
			.putInt("remind", remind)
			.commit();
		// Changing server or user wipes the database and the sync bookkeeping, so the old
		// account's events do not mix with the new one's. The comparison uses the normalized
		// address.
		if (!was.equals(u + "|" + txt(user))) {
			Db.get(this).clearAll();
			App.prefs(this).edit().putLong("lastsync",0).putLong("win_from",0).putLong("win_to",0).putString("status","").commit();
		}
		// Sync and reminder alarms are re-armed after every save, since interval, remind or the
		// account may have changed.
		App.scheduleSync(this);
		Reminders.schedule(this);
	}

	void confirmAndTest() {
		String s = txt(url);
		if (s.length()==0 || txt(user).length()==0) { App.toast(this, L.t("Server address and user name are required.")); return; }
		// Plain http to a non-LAN host needs explicit confirmation. The scheme is checked on the
		// normalized address and the LAN test on the raw text.
		if (Dav.normalize(s).startsWith("http://") && !App.isLan(s)) {
			new AlertDialog.Builder(this).setTitle(L.t("Unencrypted connection"))
				.setMessage(L.t("http:// sends your password in clear text over the internet. Use the https:// address instead, or only use http:// to a LAN address."))
				.setPositiveButton(L.t("Use anyway"), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int i){ save(); new TestTask().execute(); }})
				.setNegativeButton(L.t("Cancel"), null).show();
			return;
		}
		save();
		new TestTask().execute();
	}

	/**
	 * Returns either the calendar list or the Throwable as Object, so onPostExecute can branch on
	 * the UI thread.
	 */
	class TestTask extends AsyncTask<Void,Void,Object> {
		ProgressDialog pd;
		protected void onPreExecute() { pd = ProgressDialog.show(SettingsActivity.this, null, L.t("Connecting…")); }
		protected Object doInBackground(Void... v) {
			Dav dav = null;
			// The Dav is closed in finally whether the listing succeeds or throws.
			try { dav = App.dav(SettingsActivity.this); return dav.calendars(dav.calendarHome()); }
			catch (Throwable t) { return t; }
			finally { if (dav != null) dav.close(); }
		}
		protected void onPostExecute(Object r) {
			// A failing dismiss is ignored so the result is still shown.
			try { pd.dismiss(); } catch (RuntimeException e) {}
			// Checked before the generic Throwable branch because it is one too. On acceptance the
			// fingerprint goes into the pin field, is saved, and the test reruns.
			if (r instanceof DavException.UntrustedCert) {
				App.askTrust(SettingsActivity.this, (DavException.UntrustedCert)r, new App.Trusted(){ public void trusted(String fp){
					pin.setText(fp); save(); new TestTask().execute();
				}});
				return;
			}
			if (r instanceof Throwable) {
				new AlertDialog.Builder(SettingsActivity.this).setTitle(L.t("Connection failed")).setMessage(App.describe((Throwable)r))
					.setPositiveButton(L.t("OK"), null).show();
				return;
			}
			// Any non-Throwable result is the list returned by calendars().
			@SuppressWarnings("unchecked") List<Model.Cal> cals = (List)r;
			StringBuilder sb = new StringBuilder(L.f("Connected. Calendars found: %d\n", cals.size()));
			for (Model.Cal c : cals) sb.append("\n• ").append(c.name).append(c.writable ? "" : " " + L.t("(read-only)"));
			new AlertDialog.Builder(SettingsActivity.this).setTitle(L.t("It works")).setMessage(sb.toString())
				.setPositiveButton(L.t("Sync now"), new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int i){
					App.requestSync(SettingsActivity.this, true, false); finish();
				}}).show();
		}
	}
}
