/*
 * Dialog for one stored trip notification: the user turns it on or off, moves its time within a
 * window around departure and picks an update mode, and OK writes the choice to
 * TripNotificationsDB. onCreateView loads the notification's record from the store. It derives a
 * window from 5 hours before to 19 hours after departure, overlays any saved rotation state and
 * wires the controls. notificationCalendar is the shared state: null means disabled, updateViews
 * mirrors it into the switch and time text, and the plus and minus buttons shift it. The host
 * activity must implement NotificationDialogListener, which is told after each save.
 */
package ui.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.notifications.TripNotificationsDB;
import app.util.DateUtils;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import ui.dialogs.NotificationDialogListener;

import java.util.Calendar;
import java.util.Map;

public class NotificationTimeDialog extends AppCompatDialogFragment {
    private TextView notificationTimeView;
    private LinearLayout enabledLayout;
    private Switch enableSwitch;
    private CheckBox ignore5MinCheckBox, keepUpdatedCheckBox;
    private RadioGroup updateUntilGroup;
    private RadioButton updateUntilDepRadio, updateUntilArrRadio;
    /**
     * Null means the notification is off. The OK button saves this calendar's date and time when
     * the switch is on.
     */
    private Calendar notificationCalendar;
    private TripNotificationsDB store;

    private NotificationDialogListener callback;

    /**
     * notificationDate and notificationTime come first from the stored record and are then
     * overridden by saved state after a rotation.
     */
    private String notificationId, depDate, depTime, notificationDate, notificationTime;
    /**
     * Epoch-millisecond bounds computed in onCreateView; both adjustMinutes and initTime keep the
     * time inside them.
     */
    private long windowStart, windowEnd;

    /**
     * Keeps the two mode families exclusive. Choosing either update-until radio ticks keep-updated
     * and unticks ignore-5-min. Ticking keep-updated selects until-departure by default, and
     * unticking it clears the radios. Ticking ignore-5-min clears keep-updated and the radios.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.update_until_dep:
                case R.id.update_until_arr:
                    if (((RadioButton)view).isChecked()) {
                        keepUpdatedCheckBox.setChecked(true);
                        ignore5MinCheckBox.setChecked(false);
                    }
                    break;
                case R.id.keep_me_updated:
                    if (((CheckBox)view).isChecked()) {
                        updateUntilDepRadio.setChecked(true);
                        ignore5MinCheckBox.setChecked(false);
                    } else {
                        updateUntilGroup.clearCheck();
                    }
                    break;
                case R.id.ignore_5min_late:
                    if (((CheckBox)view).isChecked()) {
                        updateUntilGroup.clearCheck();
                        keepUpdatedCheckBox.setChecked(false);
                    }
            }
        }
    };

    /**
     * Applies the delta, then undoes it if the result leaves the window, so the time stays put
     * rather than being clamped. Example: at departure plus 18h50, a long press of +20 reaches
     * 19h10, past windowEnd, so it returns to 18h50. With no calendar it returns without touching
     * the views.
     */
    private void adjustMinutes(int delta) {
        if (notificationCalendar == null)
            return;

        notificationCalendar.add(Calendar.MINUTE, delta);
        long time = notificationCalendar.getTimeInMillis();
        if (time < windowStart || time > windowEnd)
            notificationCalendar.add(Calendar.MINUTE, -delta);

        updateViews();
    }

    private void clearTime() {
        notificationCalendar = null;
        updateViews();
    }

    /**
     * Builds the calendar from, in order of preference: a cached date and time, a stored time
     * placed on the departure date, or the store's schedule with the departure time as fallback.
     */
    private void initTime() {
        if (notificationTime != null) {
            if (notificationDate != null) {
                // Dates cached while rotating screen
                notificationCalendar = DateUtils.parseDateTime(notificationDate,
                        notificationTime);
            } else {
                // View just created: notificationTime is possibly the result of a previous store
                // query and the appropriate day might not have been chosen yet
                notificationCalendar = DateUtils.parseDateTime(depDate, notificationTime);
                // Example: departure at 01:00 and a stored time of 22:00 give a time 21 hours
                // after departure, past the 19-hour end, so the day moves back one, to 3 hours
                // before departure.
                long time = notificationCalendar.getTimeInMillis();
                if (time > windowEnd)
                    notificationCalendar.add(Calendar.DAY_OF_MONTH, -1);
                else if (time < windowStart)
                    notificationCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            // A null result from the store falls back to the departure time itself.
            notificationCalendar = store.getNotificationTime(depDate, depTime);
            if (notificationCalendar == null) {
                notificationCalendar = DateUtils.parseDateTime(depDate, depTime);
            }
        }
        updateViews();
    }

    /**
     * Ignore-5-min is checked first; the result is null when no option is selected, and that null
     * is saved as the mode.
     */
    private String getMode() {
        if (ignore5MinCheckBox.isChecked())
            return "IGNORE_5MIN_LATE";
        if (updateUntilDepRadio.isChecked())
            return "UPDATE_UNTIL_DEP";
        if (updateUntilArrRadio.isChecked())
            return "UPDATE_UNTIL_ARR";
        return null;
    }

    /**
     * The id and date go into the argument bundle so they survive recreation; onCreateView reads
     * them back under the same keys.
     */
    public static NotificationTimeDialog newInstance(String notificationId, String depDate) {
        NotificationTimeDialog fragment = new NotificationTimeDialog();
        Bundle args = new Bundle();
        args.putString("notificationID", notificationId);
        args.putString("depDate", depDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * All four boxes are cleared first. A null or unrecognised mode therefore leaves every option
     * unchecked.
     */
    private void setMode(String mode) {
        ignore5MinCheckBox.setChecked(false);
        keepUpdatedCheckBox.setChecked(false);
        updateUntilDepRadio.setChecked(false);
        updateUntilArrRadio.setChecked(false);
        if (mode != null) {
            switch (mode) {
                case "IGNORE_5MIN_LATE":
                    ignore5MinCheckBox.setChecked(true);
                    break;
                case "UPDATE_UNTIL_ARR":
                    keepUpdatedCheckBox.setChecked(true);
                    updateUntilArrRadio.setChecked(true);
                    break;
                case "UPDATE_UNTIL_DEP":
                    keepUpdatedCheckBox.setChecked(true);
                    updateUntilDepRadio.setChecked(true);
                    break;
            }
        }
    }

    /**
     * setChecked calls the switch listener set in onCreateView when the state changes, so this can
     * re-enter initTime or clearTime once.
     */
    private void updateViews() {
        if (notificationCalendar != null) {
            enableSwitch.setChecked(true);
            enabledLayout.setVisibility(View.VISIBLE);
            notificationTimeView.setText(DateUtils.formatTime(notificationCalendar));
        } else {
            enableSwitch.setChecked(false);
            enabledLayout.setVisibility(View.GONE);
        }
    }

    // The host activity must implement the dialog listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context without the listener is rethrown as a ClassCastException naming that
            // context.
            callback = (NotificationDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NotificationDialogFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE hides the dialog title; 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    // Builds the dialog's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_notificationtime_dialog, container, false);

        TextView depLineView, arrLineView, minusButton, plusButton;

        depLineView = rootView.findViewById(R.id.dep_line);
        arrLineView = rootView.findViewById(R.id.arr_line);
        enabledLayout = rootView.findViewById(R.id.notification_enabled_layout);
        enableSwitch = rootView.findViewById(R.id.enable_switch);
        notificationTimeView = rootView.findViewById(R.id.notification_time);

        minusButton = rootView.findViewById(R.id.minus);
        plusButton = rootView.findViewById(R.id.plus);

        ignore5MinCheckBox = rootView.findViewById(R.id.ignore_5min_late);
        ignore5MinCheckBox.setOnClickListener(optionClickListener);

        keepUpdatedCheckBox = rootView.findViewById(R.id.keep_me_updated);
        keepUpdatedCheckBox.setOnClickListener(optionClickListener);

        updateUntilGroup = rootView.findViewById(R.id.update_until_group);
        updateUntilDepRadio = rootView.findViewById(R.id.update_until_dep);
        updateUntilDepRadio.setOnClickListener(optionClickListener);
        updateUntilArrRadio = rootView.findViewById(R.id.update_until_arr);
        updateUntilArrRadio.setOnClickListener(optionClickListener);

        // Turning the switch on rebuilds the time through initTime, and turning it off nulls it
        // through clearTime.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    initTime();
                else
                    clearTime();
            }
        });

        // The arguments are read here, so the dialog must be created through newInstance.
        Bundle args = getArguments();

        notificationId = args.getString("notificationID");
        depDate = args.getString("depDate");

        // Retrieve data for this notification
        store = ((TheApp) getActivity().getApplicationContext()).getStorage();
        Map<String, String> notificationData = store.getNotificationData(notificationId);
        if (notificationData == null) // not a valid notification (should not happen)
            return rootView;

        depTime = notificationData.get("depTime");

        String depStation = notificationData.get("depStation");
        String arrTime = notificationData.get("arrTime");
        String arrStation = notificationData.get("arrStation");
        notificationDate = notificationData.get("notificationDate");
        notificationTime = notificationData.get("notificationTime");

        String mode = notificationData.get("mode");

        // The departure date comes from the arguments, while the departure time comes from the
        // stored record.
        long depTimestamp = DateUtils.parseDateTime(depDate, depTime).getTimeInMillis();

        // Example: a departure at 08:00 gives a window from 03:00 that day to 03:00 the next day,
        // a span of 24 hours.
        windowStart = depTimestamp - 5 * 3600 * 1000;   // 5 hours before departure
        windowEnd = depTimestamp + 19 * 3600 * 1000;    // 19 hours after departure

        String depLine = depTime + " " + depStation;
        String arrLine = arrTime + " " + arrStation;

        depLineView.setText(depLine);
        arrLineView.setText(arrLine);

        // Restore the view when rotating the screen
        if (savedInstanceState != null) {
            notificationDate = savedInstanceState.getString("notificationDate");
            notificationTime = savedInstanceState.getString("notificationTime");
            mode = savedInstanceState.getString("mode");
        }

        if (notificationTime != null) {
            // There is already a notification in the db
            initTime();
        } else {
            clearTime();
        }

        // The mode is applied after the time, taken from saved state when rotating and otherwise
        // from the stored record.
        setMode(mode);

        setCancelable(true);

        // A short press moves the time by 1 minute and a long press by 20; returning true consumes
        // the long press, so no click follows it.
        minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adjustMinutes(-1);
            }
        });
        minusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adjustMinutes(-20);
                return true;
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adjustMinutes(1);
            }
        });
        plusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adjustMinutes(20);
                return true;
            }
        });

        Button okButton = rootView.findViewById(R.id.positive_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableSwitch.isChecked()) {
                    // The date is taken from the calendar because initTime may have moved it to
                    // another day than the departure.
                    String time = DateUtils.formatTime(notificationCalendar);
                    String date = DateUtils.formatDate(notificationCalendar);
                    store.updateNotificationSchedule(notificationId, date, time, getMode());
                } else {
                    // Null date, time and mode remove the schedule for this notification.
                    store.updateNotificationSchedule(notificationId, null, null, null);
                }
                // The host is told only after the store update, then the dialog closes; Cancel
                // just closes it without saving.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cache the calendar  type times when rotating the screen
        outState.putString("notificationDate", DateUtils.formatDate(notificationCalendar));
        outState.putString("notificationTime", DateUtils.formatTime(notificationCalendar));
        // The mode is read from the checkboxes, so unsaved choices also survive the rotation.
        outState.putString("mode", getMode());
        super.onSaveInstanceState(outState);
    }
}
