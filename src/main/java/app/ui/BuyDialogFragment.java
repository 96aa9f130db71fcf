/*
 * A dialog that cannot be cancelled asks the user to confirm a ticket purchase and can add a
 * return trip whose day and hour are stepped one at a time. newInstance stores the data source,
 * default return time, external-browser flag and click origin as fragment arguments. The return
 * time is held in the returnDate Calendar, where null means one way. It is converted to and from a
 * "year-month-day-hour" string by parseYmdH and formatReturnYmdH. That string is kept across
 * recreation through the saved instance state and handed to the host activity, which must
 * implement BuyDialogListener, when the positive button is pressed.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class BuyDialogFragment extends AppCompatDialogFragment {
    public interface BuyDialogListener {
        void onBuyRequested(String returnYmdH, boolean buyInExternalBrowser, String origin);
    }

    /**
     * Set in onAttach from the host context and called only by the positive button.
     */
    BuyDialogListener listener;
    /**
     * Null means one way; the step buttons change this Calendar in place.
     */
    Calendar returnDate;
    LinearLayout returnTripLayout;
    TextView dateText;
    TextView hourText;

    /**
     * Splits on "-" and expects four numeric parts; a part that is not a number throws
     * NumberFormatException and fewer than four parts throws ArrayIndexOutOfBoundsException.
     */
    private Calendar parseYmdH(String datetime) {
        if (datetime == null) return null;
        String[] ymdh = datetime.split("-");
        Calendar calendar = Calendar.getInstance(Locale.ITALY);
        // The time zone is set before the fields so they are read as Rome local time.
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        calendar.set(Calendar.YEAR, Integer.valueOf(ymdh[0]));
        // Calendar months are zero-based, so "03" becomes index 2.
        calendar.set(Calendar.MONTH, Integer.valueOf(ymdh[1])-1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(ymdh[2]));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(ymdh[3]));
        // Minute, second and millisecond are zeroed so the value sits exactly on the hour and
        // formats back to the same string.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Reverses parseYmdH: the month index gets 1 added and month, day and hour are padded to two
     * digits, so month index 2 and hour 7 give "03" and "07"; Locale.US keeps the digits ASCII.
     */
    private String formatReturnYmdH() {
        if (returnDate == null) return null;
        return String.format(Locale.US, "%02d", returnDate.get(Calendar.YEAR)) + '-' +
                String.format(Locale.US, "%02d", returnDate.get(Calendar.MONTH)+1) + '-' +
                String.format(Locale.US, "%02d", returnDate.get(Calendar.DAY_OF_MONTH)) + '-' +
                String.format(Locale.US, "%02d", returnDate.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Values go into the arguments Bundle so they survive fragment recreation and are read back
     * through getArguments().
     */
    public static BuyDialogFragment newInstance(String datasource, String defaultReturnYmdH, boolean buyInExternalBrowser, String clickOrigin) {
        BuyDialogFragment d = new BuyDialogFragment();
        Bundle args = new Bundle();
        args.putString("datasource", datasource);
        args.putString("defaultReturnYmdH", defaultReturnYmdH);
        args.putBoolean("buyInExternalBrowser", buyInExternalBrowser);
        args.putString("clickOrigin", clickOrigin);
        d.setArguments(args);
        return d;
    }

    /**
     * Needs the view fields set in onCreateView; the hour is shown unpadded with ":00", so hour 7
     * reads "7:00".
     */
    private void updateReturnViews() {
        if (returnDate == null) {
            returnTripLayout.setVisibility(View.GONE);
        } else {
            returnTripLayout.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMMM", Locale.getDefault());
            // Formatting in the same zone as returnDate keeps the shown weekday and day equal to
            // the calendar's own fields.
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            dateText.setText(dateFormat.format(returnDate.getTime()));
            String rfh = getResources().getString(R.string.buy_dialog_return_from_hour);
            String hourStr = rfh + " " + returnDate.get(Calendar.HOUR_OF_DAY) + ":00";
            hourText.setText(hourStr);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement BuyDialogListener; otherwise the cast fails and is
        // rethrown with the context named in the message.
        try {
            listener = (BuyDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BuyDialogFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores the value written in onSaveInstanceState. A saved null means no return trip.
        if (savedInstanceState != null) {
            returnDate = parseYmdH(savedInstanceState.getString("returnYmdH"));
        }

        // Back presses and outside touches do not close the dialog; only the two buttons call
        // dismiss.
        setCancelable(false);
        View v = inflater.inflate(R.layout.view_buydialog, container, false);

        CheckBox addReturnTrip = v.findViewById(R.id.add_return_trip);
        TextView dateMinus = v.findViewById(R.id.date_minus);
        TextView datePlus = v.findViewById(R.id.date_plus);
        TextView hourMinus = v.findViewById(R.id.hour_minus);
        TextView hourPlus = v.findViewById(R.id.hour_plus);
        dateText = v.findViewById(R.id.date_text);
        hourText = v.findViewById(R.id.hour_text);
        returnTripLayout = v.findViewById(R.id.return_trip_layout);

        // Brings the views in line with any restored returnDate; a new dialog starts with the
        // return section hidden.
        updateReturnViews();

        addReturnTrip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    // Checking the box always reloads the default return time, discarding earlier
                    // day or hour steps.
                    returnDate = parseYmdH(getArguments().getString("defaultReturnYmdH"));
                } else {
                    returnDate = null;
                }
                updateReturnViews();
        }});
        dateMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calendar.add rolls over months and years, so stepping back from the first of a
                // month lands on the last day of the previous one.
                returnDate.add(Calendar.DATE, -1);
                updateReturnViews();
        }});
        datePlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnDate.add(Calendar.DATE, 1);
                updateReturnViews();
        }});
        hourMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hour steps also cross days, so 0:00 minus one hour becomes 23:00 of the day
                // before.
                returnDate.add(Calendar.HOUR, -1);
                updateReturnViews();
        }});
        hourPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnDate.add(Calendar.HOUR, 1);
                updateReturnViews();
        }});

        String ds = null;
        // "PICO" and "ITALO" map to display names; any other value keeps the title defined in the
        // layout.
        switch (getArguments().getString("datasource")) {
            case "PICO": ds = "Trenitalia"; break;
            case "ITALO": ds = "Italo"; break;
        }
        if (ds != null) {
            TextView title = v.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.buy_dialog_title, ds));
        }

        Button yesButton = v.findViewById(R.id.positive_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return string is null for a one-way trip; the listener gets it together with
                // the flag and origin from the arguments.
                listener.onBuyRequested(formatReturnYmdH(), getArguments().getBoolean("buyInExternalBrowser"), getArguments().getString("clickOrigin"));
                dismiss();
                // The analytics label is chosen by whether a return time exists.
                String tripType = (formatReturnYmdH() == null) ? "ONE WAY" : "RETURN";
                ((TheApp) (getActivity().getApplication())).getAnalytics().logSelectContent("ui_action", "buy_dialog_yes", tripType, null);
            }
        });
        Button noButton = v.findViewById(R.id.negative_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((TheApp) (getActivity().getApplication())).getAnalytics().logSelectContent("ui_action", "buy_dialog_no", null, null);
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null for one way; onCreateView parses it back, and parseYmdH turns a null back
        // into no return trip.
        outState.putString("returnYmdH", formatReturnYmdH());
    }
}
