/*
 * Custom view that lists a trip's legs with each leg's notification time, plus a repeat switch and
 * a summary of the repeat days. The constructor inflates the layout. If notifications are disabled
 * for the app it shows a disabled panel. Otherwise, when sync is true, it asks TripNotificationsDB
 * to resync, and the callback fills the rows and repeat state, then swaps the progress bar for the
 * main layout. Tapping a row opens NotificationTimeDialog, tapping the repeat row toggles the
 * switch and reports it through RepeatToggleListener, and tapping the days opens RepeatDaysDialog.
 */
package ui.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.notifications.TripNotificationsDB;
import app.trip.Trip;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.basicactivities.SettingsActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class NotificationsView extends RelativeLayout {
    RepeatToggleListener listener;
    LayoutInflater inflater;
    Context context;
    LinearLayout mainLayout, disabledLayout;
    ProgressBar progressBar;
    TableLayout tableLayout;
    LinearLayout repeatLayout;
    CardView settingsButton;
    Switch repeatSwitch;
    LinearLayout daysLayout;
    TripNotificationsDB store;
    String trainKey;

    public interface RepeatToggleListener {
        void onRepeatChanged(String trainKey, boolean newState);
    }

    /**
     * Inflates one row showing the train, departure and arrival lines, and the notification time,
     * or "OFF" when none is stored.
     */
    private void addRow(TableLayout tableLayout, final String key, final Trip.Leg leg, String notificationTime) {
        TableRow tableRow = (TableRow) inflater.inflate(R.layout.row_notification, tableLayout, false);

        TextView textView = tableRow.findViewById(R.id.train_number);
        textView.setText(leg.getType() + " " + leg.getName());

        textView = tableRow.findViewById(R.id.dep_line);
        textView.setText(leg.getDepartureTime() + " " + leg.getDepartureStation());

        textView = tableRow.findViewById(R.id.arr_line);
        textView.setText(leg.getArrivalTime() + " " + leg.getArrivalStation());

        textView = tableRow.findViewById(R.id.notification_time);
        if (notificationTime != null) {
            textView.setText(notificationTime);
        } else {
            textView.setText("OFF");
        }

        tableRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any status object on the leg is cancelled before the dialog opens for this
                // notification key and the leg's date.
                if (leg.getStatus() != null) {
                    leg.getStatus().cancel();
                }
                DialogFragment dialog = NotificationTimeDialog.newInstance(key, leg.getDate());

                // An IllegalStateException from showing is swallowed, so a tap made when the
                // fragment manager refuses a dialog, such as after state was saved, does nothing.
                try {
                    dialog.show(((FragmentActivity) context).getSupportFragmentManager(),
                            "notificationDialog");
                } catch (IllegalStateException ignored) {
                }
            }
        });
        tableLayout.addView(tableRow);
    }

    /**
     * Notification ids and legs are paired by position, so ids must not outnumber legs. An id with
     * no stored data or with a null leg gets no row.
     */
    private void showRows(Trip.Leg[] legs) {
        tableLayout.removeAllViews();
        String[] ids = store.getNotificationIds(trainKey);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                Trip.Leg leg = legs[i];
                Map<String, String> data = store.getNotificationData(ids[i]);
                if (data == null)
                    continue;
                String notificationTime = data.get("notificationTime");
                if (leg != null) {
                    addRow(tableLayout, ids[i], leg, notificationTime);
                }
            }
        }
    }

    /**
     * The stored days string has one character per weekday starting Monday, with 'Y' marking a
     * repeat day. Example: "YNNNNYN" in English shows "Mo + Sa". A null string turns the switch
     * off and hides the days.
     */
    private void refreshRepeatState() {
        String daysString = store.getRepeatDays(trainKey);
        if (daysString != null) {
            repeatSwitch.setChecked(true);
            daysLayout.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.days);

            String[] daysMap = new String[7];
            Map<String, Integer> calendarDays = Calendar.getInstance().getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

            // Calendar.getDisplayNames() returns a map having key=weekday-name and value=day-of-week.
            // Day-of-week numbers in Java are from 1 (sunday) to 7 (saturday), but we want to start
            // from Monday, so we convert them into the range 0-6
            for (Map.Entry<String, Integer> entry : calendarDays.entrySet()) {
                int day;
                if (entry.getValue() >= 2) {
                    day = entry.getValue() - 2;
                } else {
                    day = 6; // sunday
                }
                // Each label keeps at most two letters, the first upper case and the second lower
                // case, so "Mon" becomes "Mo".
                daysMap[day] = entry.getKey().substring(0, 1).toUpperCase();
                if (entry.getKey().length() > 1) {
                    daysMap[day] = daysMap[day] + entry.getKey().substring(1, 2).toLowerCase();
                }
            }

            String days = "";
            for (int i = 0; i < daysString.length(); i++) {
                if (daysString.charAt(i) == 'Y') {
                    if (!days.equals("")) {
                        days += " + ";
                    }
                    days += daysMap[i];
                }
            }

            // A string with no 'Y' shows "OFF" even though the repeat switch is on.
            if (days.equals("")) {
                textView.setText("OFF");
            } else {
                textView.setText(days);
            }
        } else {
            repeatSwitch.setChecked(false);
            daysLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Constructor used for inflating this class programmatically.
     */
    public NotificationsView(final Context context, final RepeatToggleListener listener, final Trip trip, boolean sync) {
        super(context);
        // With a null trip the view stays empty: no layout is inflated and no listener is set.
        if (trip == null) {
            return;
        }
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_notifications, this, true);
        mainLayout = findViewById(R.id.main_layout);
        progressBar = findViewById(R.id.progressBar);
        disabledLayout = findViewById(R.id.notifications_disabled);

        tableLayout = findViewById(R.id.table_layout);
        tableLayout.removeAllViews();
        tableLayout.setColumnStretchable(0, true);
        repeatLayout = findViewById(R.id.repeat_layout);
        repeatSwitch = findViewById(R.id.repeat_switch);
        daysLayout = findViewById(R.id.days_layout);
        settingsButton = findViewById(R.id.settings_button);

        trainKey = trip.getCode();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This checks whether the app's notifications are blocked at system level; if so, the list
        // is replaced by the disabled panel.
        if (!notificationManager.areNotificationsEnabled()) {
            // Notifications are disabled for the app
            mainLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            disabledLayout.setVisibility(View.VISIBLE);
        } else {
            store = ((TheApp) ((Activity) this.context).getApplication()).getStorage();
            // Rows and repeat state are filled only inside the sync callback, so with sync false
            // the main layout keeps its inflated visibility and the progress bar is not hidden
            // here.
            if (sync) {
                store.resyncWithListener(new TripNotificationsDB.SyncListener() {
                    public void onSynced() {
                        showRows(trip.getLegs());
                        refreshRepeatState();
                        mainLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, SettingsActivity.class));
            }
        });

        repeatLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is flipped and its new state reported, then refreshRepeatState resets
                // the switch and days text from the store's repeat days.
                repeatSwitch.setChecked(!repeatSwitch.isChecked());
                listener.onRepeatChanged(trainKey, repeatSwitch.isChecked());
                refreshRepeatState();
            }
        });
        daysLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The days are read fresh from the store on each tap and passed to the dialog.
                String daysString = store.getRepeatDays(trainKey);
                DialogFragment dialog = RepeatDaysDialog.newInstance(trainKey, daysString);
                try {
                    dialog.show(((FragmentActivity) context).getSupportFragmentManager(),
                            "repeatDaysDialog");
                } catch (IllegalStateException ignored) {
                }
            }
        });


    }
}
