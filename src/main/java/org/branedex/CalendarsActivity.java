/*
 * Lists the stored calendars as checkboxes with colour swatches and lets the user choose which
 * writable calendar receives new events. onCreate loads the calendars from Db once and builds
 * every view in code, keeping cals and boxes aligned by index. The default choice is saved to the
 * "defcal" preference as soon as it is picked, while checkbox changes are written to Db only in
 * onPause, which then starts a manual sync if any of them changed.
 */
package org.branedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-calendar enable checkboxes plus a "default calendar for new events"
 * picker.
 */
public class CalendarsActivity extends Activity {

    /**
     * Parallel lists: boxes.get(i) is the checkbox for cals.get(i), and onPause relies on that
     * pairing.
     */
    final List<Model.Cal> cals = new ArrayList<Model.Cal>();
    final List<CheckBox> boxes = new ArrayList<CheckBox>();
    /**
     * Created even when there are no calendars, because label() always writes to it, but it is
     * added to the layout only when calendars exist.
     */
    Button defBtn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle(L.t("Calendars"));
        Db db = Db.get(this);
        // A snapshot taken at creation; it is not reloaded while the screen stays open.
        cals.addAll(db.calendarList());

        LinearLayout ll = App.vbox(this);
        int p = App.dp(this, 8);
        ll.setPadding(p, p, p, p);
        if (cals.isEmpty()) {
            ll.addView(App.text(this,
                    L.t("No calendars yet. Set up the account in Settings and sync."),
                    14, Color.WHITE));
        }
        for (final Model.Cal c : cals) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            View swatch = new View(this);
            swatch.setBackgroundColor(c.color);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    App.dp(this, 6), ViewGroup.LayoutParams.MATCH_PARENT);
            sp.setMargins(0, App.dp(this, 6), App.dp(this, 4), App.dp(this, 6));
            row.addView(swatch, sp);
            CheckBox cb = new CheckBox(this);
            // Read-only calendars can still be switched on or off but are left out of the default
            // picker.
            cb.setText(c.name + (c.writable ? "" : "  " + L.t("(read-only)")));
            cb.setChecked(c.enabled);
            row.addView(cb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            boxes.add(cb);
            ll.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        defBtn = new Button(this);
        defBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickDefault();
            }
        });
        if (!cals.isEmpty()) {
            ll.addView(defBtn, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        setContentView(sv);
        // Must run after defBtn exists, since it sets that button's text.
        label();
    }

    void label() {
        String h = App.get(this, "defcal");
        // This fallback name stays when "defcal" is unset or matches no listed calendar, for
        // example after that calendar is gone; with no break, the last match wins.
        String name = L.t("first writable");
        for (Model.Cal c : cals) {
            if (c.href.equals(h)) {
                name = c.name;
            }
        }
        defBtn.setText(L.f("New events go to: %s", name));
    }

    void pickDefault() {
        // Only writable calendars are offered; if there are none, the dialog opens with an empty
        // list.
        final List<Model.Cal> writable = new ArrayList<Model.Cal>();
        for (Model.Cal c : cals) {
            if (c.writable) {
                writable.add(c);
            }
        }
        String[] names = new String[writable.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = writable.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(L.t("Default calendar"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        App.prefs(CalendarsActivity.this).edit()
                                .putString("defcal", writable.get(w).href).commit();
                        label();
                    }
                }).show();
    }

    @Override protected void onPause() {
        super.onPause();
        // Saving on pause covers every way of leaving the screen; only rows whose state changed
        // reach Db, and updating cal.enabled stops a later pause from writing them again.
        boolean changed = false;
        for (int i = 0; i < cals.size(); i++) {
            boolean on = boxes.get(i).isChecked();
            if (on != cals.get(i).enabled) {
                Db.get(this).setEnabled(cals.get(i).href, on);
                cals.get(i).enabled = on;
                changed = true;
            }
        }
        if (changed) {
            // Runs as a manual, unforced sync so the newly enabled or disabled calendars take
            // effect.
            App.requestSync(this, true, false);
        }
    }
}
