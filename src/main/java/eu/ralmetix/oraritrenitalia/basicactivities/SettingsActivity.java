/*
 * Settings screen. onCreate shows the app version with a free or full label and shows either the
 * purchase card or the already-full notice, depending on BillingManager. onResume re-reads the
 * system notification state, so it is current after the user returns from system settings.
 * onResume also wires the trip-notification dialog and the optional results switch. The dialog
 * reports back through onMinutesSelected, which stores the chosen minutes in AppPreferences.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import eu.ralmetix.oraritrenitalia.BillingManager;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import app.util.HtmlText;
import trains.AppPreferences;
import trains.BaseToolbarActivity;
import trains.ShareHelper;
import trains.ResultsSettings;

public class SettingsActivity extends BaseToolbarActivity implements TripNotificationDialog.OnMinutesSelectedListener {

    /**
     * Shared by onMinutesSelected and the dialog launcher in onResume. Both use it only after
     * onCreate has assigned it.
     */
    private AppPreferences preferences;

    @Override
    public void onMinutesSelected(int minutes) {
        preferences.setNotificationMinutesBeforeDeparture(minutes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup layout.
        super.onCreate(savedInstanceState);

        preferences = new AppPreferences(getApplicationContext());

        setupToolbar(R.string.action_settings, R.layout.activity_settings);

        TextView version = findViewById(R.id.version);
        // Built up as the version name, a space, and a bold free or full label, then rendered as
        // HTML at the end of onCreate.
        String app = "";

        // If the package lookup fails, the version name is left out and only the bold label is
        // shown.
        try {
            app += getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName + " ";
        } catch (PackageManager.NameNotFoundException e) {
        }
        CardView purchaseLayout = findViewById(R.id.fullversion_purchase);
        TextView hasAlreadyFullVersion = findViewById(R.id.has_full_version);
        BillingManager billing = ((TheApp)getApplication()).getBilling();

        // The purchase card and the full-version notice are mutually exclusive. Premium users see
        // only the notice, which is rendered from an HTML resource.
        if (billing.isPremium()) {
            app += "<b>" + getString(R.string.full) + "</b>";
            purchaseLayout.setVisibility(View.GONE);
            hasAlreadyFullVersion.setVisibility(View.VISIBLE);
            hasAlreadyFullVersion.setText(HtmlText.fromHtml(getResources().getString(R.string.has_full_version)));
        } else {
            app += "<b>" + getString(R.string.free) + "</b>";
            purchaseLayout.setVisibility(View.VISIBLE);
            hasAlreadyFullVersion.setVisibility(View.GONE);
        }

        version.setText(HtmlText.fromHtml(app));
    }

    public void onFullVersionButtonClick(View v){
        // Opens the purchase screen. That screen's own state comes from the same BillingManager.
        startActivity(new Intent(this, InAppPurchaseActivity.class));
    }

    public void onHasAlreadyFullVersionClick(View v) {
        // Facebook intent
        ShareHelper.openFacebook(this);
    }

    @Override
    protected void onResume() {
        // Always called back when the activity comes to front.
        super.onResume();

        // Trip notification settings are shown only if the app's notifications are enabled;
        // the switch leads to the system settings where the user can change them.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // These views are looked up again on every resume, and their listeners are replaced each
        // time rather than added to.
        SwitchCompat notificationsSwitch = findViewById(R.id.notifications_switch);
        TextView notificationsTitle = findViewById(R.id.followed_trips_settings_label);
        TextView notificationsSettings = findViewById(R.id.followed_trips_settings_button);
        // The switch mirrors the system setting and is not stored in the app. The minutes button
        // is hidden whenever the system blocks notifications.
        if (notificationManager.areNotificationsEnabled()) {
            notificationsSwitch.setChecked(true);
            notificationsTitle.setText(getResources().getString(R.string.notifications_followed_trips_label));
            notificationsSettings.setVisibility(View.VISIBLE);
        } else {
            notificationsSwitch.setChecked(false);
            notificationsTitle.setText(getResources().getString(R.string.notifications_followed_trips_description));
            notificationsSettings.setVisibility(View.GONE);
        }
        // The system screen opens once per tap, when the finger lifts. Returning false lets the
        // switch handle the touch normally; its checked state is set again from the system value
        // on the next resume.
        notificationsSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
                return false;
            }
        });
        notificationsSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the currently stored value. A value of zero or less opens
                // it with its switch turned off.
                DialogFragment newFragment = TripNotificationDialog.newInstance(preferences.getNotificationMinutesBeforeDeparture());
                try {
                    // show throws IllegalStateException once the activity has saved its state, for
                    // example during a late click.
                    newFragment.show(getSupportFragmentManager(), "notificationDialog");
                } catch (IllegalStateException ignored) {
                    // We should not risk crashing just to show a dialog.
                }
            }
        });

        // Results
        final ResultsSettings resultsSettings = ((TheApp)getApplication()).getResultsSettings();

        // The results row is made visible only when hasResultsMode is true. Otherwise it keeps
        // whatever visibility the layout gives it.
        if (resultsSettings.hasResultsMode()) {
            RelativeLayout carRidesBox = findViewById(R.id.car_rides);
            carRidesBox.setVisibility(View.VISIBLE);
            SwitchCompat carRidesSwitch = findViewById(R.id.car_rides_switch);
            carRidesSwitch.setChecked(resultsSettings.isResultsEnabled());
            // The listener is attached after setChecked. This way, restoring the stored value does
            // not fire a write back to resultsSettings.
            carRidesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    resultsSettings.setResultsEnabled(b);
                }
            });
        }
    }
}
