/*
 * Dialog for choosing how many minutes before departure a trip notification fires, or for turning
 * such notifications off. The value lives in the minutes field: a value above 0 means enabled, and
 * -1 means disabled. It is seeded from the arguments set by newInstance, or from saved state after
 * recreation. Each change goes through updateUi, which syncs the switch, the layout and the text.
 * On confirm, the host activity receives the value through OnMinutesSelectedListener, which
 * onAttach insists the host implements.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import eu.ralmetix.oraritrenitalia.R;

public class TripNotificationDialog extends AppCompatDialogFragment {

    /**
     * The value used when the switch is turned on, since the previous count has already been
     * replaced by -1.
     */
    private static int DEFAULT_MINUTES = 10;

    public interface OnMinutesSelectedListener {
        void onMinutesSelected(int minutes);
    }

    private SwitchCompat enableSwitch;
    private TextView minutesText;
    private LinearLayout notificationLayout;

    /**
     * Only positive values count as enabled in updateUi. Zero or a negative value, such as -1 from
     * the disable path or from the arguments, shows the dialog switched off.
     */
    private int minutes;

    private OnMinutesSelectedListener listener;


    /**
     * The whole step is rejected if the result would fall outside 1 to 60; it is not clamped. For
     * example, 55 + 10 = 65 leaves the value at 55, and 5 - 10 = -5 leaves it at 5.
     */
    private void adjustMinutes(int step){
        int mins = minutes + step;
        if (mins > 0 && mins <= 60)  {
            minutes = mins;
            updateUi();
        }
    }

    private void disableTripNotifications(){
        // Disable trip notifications in dialog.
        minutes = -1;
        updateUi();
    }

    private void enableTripNotifications(){
        // Enable trip notifications in dialog.
        minutes = DEFAULT_MINUTES;
        updateUi();
    }

    /**
     * Keeping the value in the arguments bundle rather than a field lets it survive when the
     * system recreates the fragment.
     */
    public static TripNotificationDialog newInstance(int minutes) {
        TripNotificationDialog frag = new TripNotificationDialog();
        Bundle args = new Bundle();
        args.putInt("minutes", minutes);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Needs the three views bound in onCreateView. Calling it before then would dereference null
     * fields.
     */
    private void updateUi(){
        Log.d("TRENIT", "updateUI");

        if (minutes > 0) {
            enableSwitch.setChecked(true);
            notificationLayout.setVisibility(View.VISIBLE);
            minutesText.setText(String.valueOf(minutes));
            Log.d("TRENIT", "set minutes to: " + minutes);
        } else {
            enableSwitch.setChecked(false);
            notificationLayout.setVisibility(View.GONE);
        }

    }

    // The host activity must receive the selected minutes.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for a host that does not implement the interface. The
            // ClassCastException is rethrown with the host's name in the message.
            listener = (OnMinutesSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NotificationDialogFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes title bar
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_settings_tripnotifications_dialog, container, false);
        this.notificationLayout = view.findViewById(R.id.notification_enabled_layout);
        this.enableSwitch = view.findViewById(R.id.enable_switch);
        this.minutesText = view.findViewById(R.id.minutes);
        final TextView minusButton = view.findViewById(R.id.minus);
        final TextView plusButton = view.findViewById(R.id.plus);

        // A click listener is used instead of a checked-change listener. This way, updateUi's own
        // setChecked calls do not loop back into enable or disable.
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchCompat sw = (SwitchCompat) v;
                if (sw.isChecked()) {
                    enableTripNotifications();
                } else {
                    disableTripNotifications();
                }
            }
        });

        // Load requested minutes.
        if (savedInstanceState != null) {
            // Saved state takes priority, so a value the user edited survives rotation instead of
            // resetting to the launch argument.
            this.minutes = savedInstanceState.getInt("minutes");
        } else {
            // Assumes the fragment was created through newInstance. Otherwise getArguments returns
            // null and this line throws.
            this.minutes = getArguments().getInt("minutes");
        }
        updateUi();

        setCancelable(true);


        // Click listeners.
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustMinutes(-1);
            }
        });
        // Long presses move the value by ten but follow the same range rule, so a step that would
        // cross 1 or 60 does nothing.
        minusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                adjustMinutes(-10);
                return true;
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            adjustMinutes(+1);
        }
        });
        plusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                adjustMinutes(+10);
                return true;
            }
        });
        Button positiveButton = (Button) view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is parsed from the text view that updateUi last filled, which matches
                // the minutes field while the switch is on.
                if (enableSwitch.isChecked()) {
                    listener.onMinutesSelected(Integer.valueOf(minutesText.getText().toString()));
                } else {
                    listener.onMinutesSelected(-1);
                }
                dismiss();
            }
        });

        // Closes the dialog without calling the listener, so the stored preference stays
        // unchanged.
        Button negativeButton = (Button) view.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    // Save content so that we can recover it on back or rotation.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current value, including -1, so onCreateView can restore it from
        // savedInstanceState.
        outState.putInt("minutes", this.minutes);
        super.onSaveInstanceState(outState);
    }
}
