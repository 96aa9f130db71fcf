/*
 * Reads the trip key and a seven-character day string from arguments, ticks one checkbox per day,
 * and on OK rebuilds the string, stores it through the application's TripNotificationsDB, notifies
 * the host and closes. Cancel closes with nothing stored.
 */
package ui.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.notifications.TripNotificationsDB;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import ui.dialogs.NotificationDialogListener;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Dialog that picks the days a followed trip notifies on: seven toggles, Monday first, saved as a
 * Y/N string when OK is pressed.
 */
public class RepeatDaysDialog extends AppCompatDialogFragment {
    /**
     * Parallel to CALENDAR_DAYS: position i names the same day in both arrays and in the Y/N
     * string.
     */
    private static final int[] DAY_IDS = { R.id.day_monday, R.id.day_tuesday, R.id.day_wednesday,
            R.id.day_thursday, R.id.day_friday, R.id.day_saturday, R.id.day_sunday };
    private static final int[] CALENDAR_DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

    private NotificationDialogListener callback;

    public static RepeatDaysDialog newInstance(String trainKey, String daysString) {
        RepeatDaysDialog fragment = new RepeatDaysDialog();
        Bundle args = new Bundle();
        args.putString("trainKey", trainKey);
        args.putString("days", daysString);
        fragment.setArguments(args);
        return fragment;
    }

    // The host activity must implement the dialog listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException while attaching when the host doesn't implement the
        // listener.
        callback = (NotificationDialogListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_repeatdays_dialog, container, false);

        final String trainKey = getArguments().getString("trainKey");
        String days = getArguments().getString("days");
        // getWeekdays is indexed by Calendar constants, so dayNames[CALENDAR_DAYS[i]] labels boxes
        // Monday to Sunday in the default locale.
        String[] dayNames = DateFormatSymbols.getInstance().getWeekdays();

        final CheckBox[] dayBoxes = new CheckBox[7];
        for (int i = 0; i < 7; i++) {
            dayBoxes[i] = rootView.findViewById(DAY_IDS[i]);
            dayBoxes[i].setText(dayNames[CALENDAR_DAYS[i]]);
            // A null string leaves all boxes clear; otherwise character i is read, so the string
            // needs seven characters: "YNNNNNY" ticks Monday and Sunday.
            dayBoxes[i].setChecked(days != null && days.charAt(i) == 'Y');
        }

        Button okButton = rootView.findViewById(R.id.positive_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newDays = "";
                for (CheckBox dayBox : dayBoxes) {
                    // Order follows dayBoxes, Monday first: Monday and Friday ticked gives
                    // "YNNNYNN".
                    newDays += dayBox.isChecked() ? "Y" : "N";
                }
                TripNotificationsDB store = ((TheApp) getActivity().getApplicationContext()).getStorage();
                // Stored before the callback, so the host can reload and see the new days.
                store.setRepeatDaysForTrip(trainKey, newDays);
                callback.onNotificationSaved();
                dismiss();
            }
        });

        Button cancelButton = rootView.findViewById(R.id.negative_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
