/*
 * A composite view that lets the user pick a date on a calendar widget and an hour on a seek bar
 * or with minus and plus buttons. It keeps the chosen date and hour as two strings and reports
 * them to its listener joined as date, a dash, then hour. The constructor inflates the layout,
 * wires the controls, and then calls setDateHour with the starting value. Hour steps that cross
 * midnight ask the calendar to move by a day and change the date only if the calendar returns a
 * new one.
 */
package app.ui.datehour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.utils.SimpleCalendarWidget;

import java.util.Locale;

public class DateHourPickerView extends LinearLayout implements SimpleCalendarWidget.OnDateSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Receives the combined date-dash-hour string whenever the user changes the date or the hour.
     */
    public interface DateHourListener {
        public void onDateHourChanged(String dateHour);
    }

    private DateHourListener                                       listener;
    private SimpleCalendarWidget                                   calendar;
    private TextView                                               hourLabel;
    private SeekBar                                                hourSeekBar;
    private TextView                                               minusHourButton;
    private TextView                                               plusHourButton;
    /**
     * Current date (the first ten characters of the input) and hour as text; both are null until
     * setDateHour runs in the constructor.
     */
    private String                                                 date, hour;


    public DateHourPickerView(Context context, DateHourListener listener, String dateHour) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        inflater.inflate(R.layout.view_datehourpicker, this, true);

        this.listener = listener;

        calendar = (SimpleCalendarWidget) this.findViewById(R.id.calendar);

        hourLabel = (TextView) this.findViewById(R.id.hour_label);

        hourSeekBar = (SeekBar) this.findViewById(R.id.hour_seekbar);
        hourSeekBar.setOnSeekBarChangeListener(this);

        minusHourButton = (TextView) this.findViewById(R.id.minus_1_hour);
        minusHourButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateHourIncrement(-1);
            }
        });
        plusHourButton = (TextView) this.findViewById(R.id.plus_1_hour);
        plusHourButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateHourIncrement(1);
            }
        });

        setDateHour(dateHour);
    }


    private void updateHourLabel(int hour) {
        hourLabel.setText(getResources().getString(R.string.starting_from) + " " + String.format(
                Locale.US, "%02d", hour) + ":00"
        );
    }


    @Override
    public void onDateSelected(String date) {
        this.date = date;
        // The listener gets the date joined to the current hour, so a date change keeps the hour
        // that was already chosen.
        listener.onDateHourChanged(this.date + "-" + hour);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        updateHourLabel(progress);

        // Progress is stored zero-padded to two digits, for example 7 becomes "07".
        hour = String.format(Locale.US, "%02d", progress);

        // Only user drags are reported; progress set from code updates the label and hour without
        // calling the listener.
        if (byUser) {
            listener.onDateHourChanged(this.date + "-" + hour);
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /**
     * Expects a ten-character date, one separator character, then the hour digits; shorter input
     * throws, and a non-numeric hour makes Integer.valueOf throw.
     */
    public void setDateHour(final String dateHour) {
        String dateToSet = dateHour.substring(0, 10);
        String hourToSet = dateHour.substring(11);

        // Skips the calendar and seek bar updates when the value matches the current one; this
        // method itself never calls the listener.
        if (!dateToSet.equals(this.date) || !hourToSet.equals(this.hour)) {
            this.date = dateToSet;
            this.hour = hourToSet;

            calendar.setDate(this, this.date);

            hourSeekBar.setProgress(Integer.valueOf(hour));
            updateHourLabel(Integer.valueOf(hour));
        }
    }


    public void setDateHourIncrement(final int increment) {
        // With hour "23" and increment 1, current is 24, so the calendar moves one day forward and
        // hour becomes "0".
        int current = Integer.valueOf(hour) + increment;

        // Going past midnight moves the calendar to the adjacent day, if it can
        if (current < 0) {
            String nextDate = calendar.addDays(-1);
            // A null result from addDays leaves both date and hour unchanged, so the step past
            // midnight is dropped.
            if (nextDate != null) {
                this.date = nextDate;
                current += 24;
                this.hour = String.valueOf(current);
            }
        } else {
            if (current > 23) {
                String nextDate = calendar.addDays(1);
                if (nextDate != null) {
                    this.date = nextDate;
                    current -= 24;
                    this.hour = String.valueOf(current);
                }
            } else {
                // This hour string is not zero-padded, for example 5 becomes "5".
                this.hour = String.valueOf(current);
            }
        }

        hourSeekBar.setProgress(Integer.valueOf(hour));
        updateHourLabel(Integer.valueOf(hour));
        listener.onDateHourChanged(this.date + "-" + hour);
    }
}
