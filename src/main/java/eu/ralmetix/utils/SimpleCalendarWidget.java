/*
 * Builds a header, a weekday row and six rows of seven day cells in code, then redraws every cell
 * from month and selected whenever either changes. Arrow taps shift only the month; a day tap
 * replaces the selection and reports it. All calendars sit at Rome midnight, so equals and
 * before/after compare whole days against the fixed first and last.
 */
package eu.ralmetix.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Month calendar for picking a day, from today (Rome time) to MAX_DAYS days ahead. Dates are
 * "yyyy-MM-dd". Only a tap on a day calls the listener; setDate and addDays do not.
 */
public class SimpleCalendarWidget extends LinearLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }

    /**
     * Inclusive: a day exactly 120 days after today is still allowed.
     */
    private static final int MAX_DAYS = 120;

    /**
     * Locale.US keeps ASCII digits whatever the device language.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final Calendar first, last;
    /**
     * month always holds the first day of the shown month and is null until showDate runs;
     * selected may lie in another month.
     */
    private Calendar selected, month;
    private OnDateSelectedListener listener;
    private final TextView title;
    /**
     * Six weeks of seven: a 31-day month starting on Sunday needs all six Monday-first rows.
     */
    private final TextView[] cells = new TextView[42];

    public SimpleCalendarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TimeZone rome = TimeZone.getTimeZone("Europe/Rome");
        format.setTimeZone(rome);
        first = Calendar.getInstance(rome);
        // Zeroing the time makes first a midnight, like every calendar built from it or parsed, so
        // equals matches whole days.
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        last = (Calendar) first.clone();
        last.add(Calendar.DAY_OF_MONTH, MAX_DAYS);
        selected = (Calendar) first.clone();

        LinearLayout header = new LinearLayout(context);
        TextView prev = newCell(context, header, "<");
        title = newCell(context, header, "");
        ((LayoutParams) title.getLayoutParams()).weight = 5;
        TextView next = newCell(context, header, ">");
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows are not limited by first or last, so months with every cell disabled
                // can be shown.
                month.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                showMonth();
            }
        });
        addView(header);

        // weeks start on Monday
        LinearLayout weekDays = new LinearLayout(context);
        String[] names = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        for (int d = 0; d < 7; d++) {
            // getShortWeekdays is indexed 1 to 7 from Sunday; d=0 gives index 2 (Monday), d=5
            // gives 7 (Saturday), d=6 wraps to 1 (Sunday).
            newCell(context, weekDays, names[(d + 1) % 7 + 1]);
        }
        addView(weekDays);

        for (int w = 0; w < 6; w++) {
            LinearLayout week = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                final TextView cell = newCell(context, week, "");
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is the cell's own copy of its day from showMonth, so selected
                        // never aliases the loop calendar.
                        selected = (Calendar) cell.getTag();
                        showMonth();
                        if (listener != null) {
                            listener.onDateSelected(format.format(selected.getTime()));
                        }
                    }
                });
                cells[w * 7 + d] = cell;
            }
            addView(week);
        }
        // Runs after title and cells exist, since showMonth writes to them; it also creates month
        // for the arrows.
        showDate();
    }

    private TextView newCell(Context context, LinearLayout row, String text) {
        TextView cell = new TextView(context);
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int padding = Math.round(getResources().getDisplayMetrics().density * 8);
        cell.setPadding(0, padding, 0, padding);
        row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    /**
     * Sets the listener and the selected day, and shows that day's month.
     */
    public void setDate(OnDateSelectedListener listener, String date) {
        this.listener = listener;
        try {
            // parse yields midnight Rome of that day; a malformed string leaves selected as it was
            // but the month is still redrawn.
            selected.setTime(format.parse(date));
        } catch (ParseException e) {
            // keep the previous day
        }
        showDate();
    }

    /**
     * Moves the selection by delta days. Returns the new date, or null (no change) when the day
     * falls outside the range.
     */
    public String addDays(int delta) {
        // Works on a clone so an out-of-range step leaves the selection alone. From today, delta
        // 120 lands on last; 121 or -1 returns null.
        Calendar day = (Calendar) selected.clone();
        day.add(Calendar.DAY_OF_MONTH, delta);
        if (day.before(first) || day.after(last)) {
            return null;
        }
        selected = day;
        showDate();
        return format.format(selected.getTime());
    }

    private void showDate() {
        month = (Calendar) selected.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        showMonth();
    }

    private void showMonth() {
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        monthFormat.setTimeZone(format.getTimeZone());
        title.setText(monthFormat.format(month.getTime()));
        // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (dow+5)%7 counts days since Monday: a month
        // starting Wednesday (4) steps back 2, one starting Sunday (1) steps back 6.
        Calendar day = (Calendar) month.clone();
        // back to the Monday of the first week
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        for (TextView cell : cells) {
            boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            boolean enabled = inMonth && !day.before(first) && !day.after(last);
            boolean isSelected = day.equals(selected);
            cell.setText(inMonth ? String.valueOf(day.get(Calendar.DAY_OF_MONTH)) : "");
            cell.setTag(day.clone());
            cell.setEnabled(enabled);
            cell.setSelected(isSelected);
            cell.setTextColor(isSelected ? Color.WHITE : (enabled ? Color.BLACK : Color.LTGRAY));
            cell.setBackgroundColor(isSelected ? ContextCompat.getColor(getContext(), R.color.top_color) : Color.TRANSPARENT);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
