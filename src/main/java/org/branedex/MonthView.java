/*
 * Draws one month as a six-row, seven-column grid of days and turns touches into day and month
 * callbacks. setMonth fills days with day-start timestamps, beginning on the first weekday on or
 * before the 1st. It must run before anything is drawn, because onDraw draws nothing while month
 * is -1. Callers supply selected and marks keyed by those same timestamps, and each setter
 * invalidates the view so it redraws. Touches pass through a GestureDetector, which maps positions
 * to cells with dayAt and reports taps, long presses and horizontal flings to the Listener.
 */
package org.branedex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Month grid: weeks as rows, colored marks for the day's events, the selected
 * day filled, today outlined.
 */
public class MonthView extends View {
    public interface Listener {
        void daySelected(long dayMillis);
        void dayLongPressed(long dayMillis);
        void monthSwiped(int direction); // -1 previous, +1 next
    }

    final float density;
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint line = new Paint();

    /**
     * Filled once in the constructor from L, so a language change only shows up in a newly built
     * view.
     */
    final String[] weekdays = new String[7]; // in the UI language and order
    /**
     * Forty-two cells are always enough. A 31-day month whose 1st falls in the last column needs 6
     * + 31 = 37 cells, which is still six rows.
     */
    final long[] days = new long[42];        // six 7-day rows
    /**
     * Stays -1 until setMonth runs; onDraw returns early while it is negative.
     */
    int month = -1;                          // 0-based month being shown
    /**
     * A selected value of -1 matches no cell. today is recomputed only in setMonth, so it can go
     * stale if the view stays up past midnight without another setMonth call.
     */
    long selected = -1, today;

    /** Event colors per day start. */
    Map<Long, List<Integer>> marks = new HashMap<Long, List<Integer>>();

    Listener listener;

    final GestureDetector gestures;

    static final int BG = 0xFF101418, GRID = 0xFF2A3036, WEEKDAY = 0xFF90A4AE,
        NUM = 0xFFECEFF1, OTHER = 0xFF5C666E, SELECTED = 0xFF2E3B44, TODAY = 0xFF3D8EF0;

    public MonthView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        line.setColor(GRID);

        // weekday headers, starting at the first day of the week
        DateFormatSymbols s = L.symbols();
        String[] sw = s.getShortWeekdays();
        int first = L.firstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // Maps grid column i to a 0-based weekday. With first = 2 (Monday), i = 0 gives 1,
            // which reads sw[2], Monday; i = 6 gives (1 + 6) % 7 = 0, which reads sw[1], Sunday.
            int calDay = (first - 1 + i) % 7;           // 0..6, Sunday = 0
            String w = sw[Calendar.SUNDAY + calDay];
            // Names longer than three characters are cut to three so the headers fit in narrow
            // cells.
            weekdays[i] = w.length() > 3 ? w.substring(0, 3) : w;
        }

        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown makes onTouchEvent claim the gesture. Without it the view
            // would not receive the later events that produce taps, long presses and flings.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) {
                long d = dayAt(e.getX(), e.getY());
                // A negative day means the touch landed in the header row, so no callback is made.
                if (d >= 0 && listener != null) listener.daySelected(d);
                return true;
            }
            @Override public void onLongPress(MotionEvent e) {
                long d = dayAt(e.getX(), e.getY());
                if (d >= 0 && listener != null) { performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); listener.dayLongPressed(d); }
            }
            // Only a clearly horizontal, fast fling switches months.
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Needs horizontal speed above 1.5 times the vertical speed and above 250 dp/s. At
                // density 2, vx = -800 with vy = 400 passes both tests (800 > 600 and 800 > 500)
                // and reports +1, the next month.
                if (listener == null || Math.abs(vx) <= Math.abs(vy) * 1.5f || Math.abs(vx) <= 250 * density) return false;
                listener.monthSwiped(vx < 0 ? 1 : -1); // finger dragged left = next month
                return true;
            }
        });
    }

    /** Show the month containing this timestamp. */
    public void setMonth(long anyDayInMonth) {
        Calendar c = Calendar.getInstance();
        // The cell values are derived from ICal.startOfDay of the given time. Marks and selected
        // must therefore use the same normalization for the map lookups and equality checks to
        // match.
        c.setTimeInMillis(ICal.startOfDay(anyDayInMonth));
        c.set(Calendar.DAY_OF_MONTH, 1);
        month = c.get(Calendar.MONTH);
        // back up to the first day of the week
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - L.firstDayOfWeek() + 7) % 7));
        // Calendar.add steps by calendar day rather than a fixed count of milliseconds, so every
        // cell stays at the same wall-clock time across daylight-saving changes.
        for (int i = 0; i < 42; i++) { days[i] = c.getTimeInMillis(); c.add(Calendar.DAY_OF_MONTH, 1); }
        today = ICal.startOfDay(System.currentTimeMillis());
        invalidate();
    }

    public long gridStart() { return days[0]; }
    /**
     * Returns the day after the last cell, so together with gridStart it forms an end-exclusive
     * range covering all 42 cells.
     */
    public long gridEnd() { return ICal.addDays(days[41], 1); }

    /**
     * Only the month field is compared, not the year. That is enough here because the grid spans
     * at most three consecutive months.
     */
    public boolean inMonth(long dayMillis) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(dayMillis);
        return c.get(Calendar.MONTH) == month;
    }

    public void setSelected(long dayMillis) { selected = dayMillis; invalidate(); }

    /** dayMillis -> list of 0xAARRGGBB colors. */
    public void setMarks(Map<Long, List<Integer>> newMarks) { marks = newMarks; invalidate(); }

    /**
     * A fixed 16 dp strip at the top holds the weekday names; the six rows share the remaining
     * height.
     */
    float headerH() { return 16 * density; }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        int h;
        if (MeasureSpec.getMode(hSpec) == MeasureSpec.EXACTLY) h = MeasureSpec.getSize(hSpec);
        else {
            // The cell height is two thirds of the cell width, clamped between 22 and 44 dp. At
            // density 2 and a width of 700 px this gives 66 px, so h = 32 + 6 × 66 = 428 px.
            float cell = Math.max(22 * density, Math.min(w / 7f * 0.66f, 44 * density));
            h = (int) (headerH() + cell * 6);
            // AT_MOST: never exceed the height the parent allows.
            if (MeasureSpec.getMode(hSpec) == MeasureSpec.AT_MOST) h = Math.min(h, MeasureSpec.getSize(hSpec));
        }
        setMeasuredDimension(w, h);
    }

    long dayAt(float x, float y) {
        float cellW = getWidth() / 7f, cellH = (getHeight() - headerH()) / 6f;
        // Touches in the header, or before the view has a size, return -1.
        if (y < headerH() || cellW <= 0 || cellH <= 0) return -1;
        // Clamping maps touches on the far right or bottom edge into the last column or row
        // instead of past the array.
        int col = Math.min(6, Math.max(0, (int) (x / cellW)));
        int row = Math.min(5, Math.max(0, (int) ((y - headerH()) / cellH)));
        return days[row * 7 + col];
    }

    @Override public boolean onTouchEvent(MotionEvent event) { return gestures.onTouchEvent(event); }

    @Override protected void onDraw(Canvas canvas) {
        if (month < 0) return;
        // Cell sizes are recomputed from the current view size on every draw, so they always match
        // dayAt.
        float w = getWidth(), cellW = w / 7f, top = headerH(), cellH = (getHeight() - top) / 6f;

        fill.setStyle(Paint.Style.FILL);
        fill.setColor(BG);
        canvas.drawRect(0, 0, w, getHeight(), fill);

        // weekday headers
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(false);
        text.setTextSize(11 * density);
        text.setColor(WEEKDAY);
        for (int i = 0; i < 7; i++)
            canvas.drawText(weekdays[i], i * cellW + cellW / 2, top - 4 * density, text);

        float numSize = Math.min(14 * density, cellH * 0.45f);
        float dotSize = Math.max(2, 3 * density), dotGap = 2 * density;

        for (int i = 0; i < 42; i++) {
            float x = (i % 7) * cellW, y = top + (i / 7) * cellH;
            long day = days[i];

            // The selected fill is drawn first so that the number, the outline and the dots paint
            // over it.
            if (day == selected) { fill.setColor(SELECTED); canvas.drawRect(x, y, x + cellW, y + cellH, fill); }
            boolean isToday = day == today, inMonth = inMonth(day);
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(day);
            String num = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

            text.setTextSize(numSize);
            text.setFakeBoldText(isToday);
            text.setColor(isToday ? TODAY : inMonth ? NUM : OTHER);
            // ascent() is negative, so subtracting it places the top of the digits 12% of the cell
            // height below the top of the cell.
            float baseline = y + cellH * 0.12f - text.ascent(); // ascent is negative
            canvas.drawText(num, x + cellW / 2, baseline, text);
            if (isToday) {
                // The outline is inset by one pixel so the stroke stays inside the cell.
                // Afterwards the style goes back to FILL because the same paint also draws the
                // backgrounds and dots.
                fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(Math.max(1, 1.5f * density));
                fill.setColor(TODAY);
                canvas.drawRect(x + 1, y + 1, x + cellW - 1, y + cellH - 1, fill);
                fill.setStyle(Paint.Style.FILL);
            }

            List<Integer> colors = marks.get(day);
            if (colors != null && !colors.isEmpty()) {
                // At most four dots are drawn; any further colors for the day are not shown.
                int n = Math.min(4, colors.size());
                // The width is chosen so that four dots and five gaps fit in a cell, capped at 6
                // dp. The actual dots are then centred using totalW.
                float dotW = Math.min(6 * density, (cellW - 5 * dotGap) / 4);
                float totalW = n * dotW + (n - 1) * dotGap;
                float startX = x + (cellW - totalW) / 2;
                // The dots sit just under the number but never closer than 3 dp to the bottom of
                // the cell.
                float dotTop = Math.min(y + cellH - dotSize - 3 * density, baseline + text.descent() + 2 * density);
                for (int k = 0; k < n; k++) {
                    // For days outside the month the color keeps its RGB and its alpha is replaced
                    // with 0x77, which dims the dot.
                    fill.setColor(inMonth ? colors.get(k) : (colors.get(k) & 0xFFFFFF) | 0x77000000);
                    canvas.drawRect(startX, dotTop, startX + dotW, dotTop + dotSize, fill);
                    startX += dotW + dotGap;
                }
            }
        }
        // Draws seven horizontal lines: the top of the first row, the borders between rows, and
        // the bottom edge of the last row.
        for (int row = 0; row <= 6; row++)
            canvas.drawLine(0, top + row * cellH, w, top + row * cellH, line);
    }
}
