/*
 * Shows whether the full version has been bought and lets the user buy it. onCreate takes the
 * shared billing object from the application and calls updateFullVersionView, which shows either
 * the price and purchase button or the activated section. A button click starts the purchase with
 * this activity as listener. When the purchase finishes, the app's launch screen is started in a
 * fresh task.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;
import eu.ralmetix.oraritrenitalia.InAppBilling;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

public class PurchasesActivity extends BaseActivity
        implements InAppBilling.PurchaseListener {


    /**
     * Assigned in onCreate; updateFullVersionView reads it, so it must not run before then.
     */
    InAppBilling inAppBilling = null;

    public void updateFullVersionView() {

        if (!inAppBilling.isFullVersionPurchased()) {
            // full version not purchased: show price and purchase button
            findViewById(R.id.full_version_not_activated).setVisibility(View.VISIBLE);
            findViewById(R.id.full_version_activated).setVisibility(View.GONE);

            // The title uses the price with all whitespace removed (for example "1,99 €" becomes
            // "1,99€"), while the button keeps the original formatting.
            String formattedPrice = inAppBilling.getFormattedPrice();
            TextView tv1 = findViewById(R.id.fullversion_title);
            tv1.setText(getResources().getString(R.string.fullversion_title,
                    formattedPrice.replaceAll("\\s", "")));

            // Only an empty button text is filled, so text already set on this view is kept.
            TextView tv2 = findViewById(R.id.fullversion_purchase_btn);
            // button text is empty so set it with the price
            if ((tv2.getText().toString()).equals(""))
                tv2.setText(getResources().getString(R.string.fullversion_purchase_btn,
                        formattedPrice));

        } else {
            // full version present
            findViewById(R.id.full_version_not_activated).setVisibility(View.GONE);
            findViewById(R.id.full_version_activated).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("TRENIT", "InAppBilling: create PurchasesActivity");

        super.onCreate(savedInstanceState);

        setupContent(R.string.action_purchase, R.layout.activity_purchases );

        // Must precede updateFullVersionView, which calls methods on this object.
        inAppBilling = ((TheApp) getApplication()).getInAppBilling();

        updateFullVersionView();
    }

    public void onPurchaseButtonClick(View view) {
        // Passes this activity, which implements the purchase listener that receives the result.
        inAppBilling.purchaseFullVersion(this);
    }

    @Override
    public void onPurchaseFinished() {
        Log.d("TRENIT", "InAppBilling: onPurchaseFinished");
        // Restart the app
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // Clearing the task drops the existing activities, so the relaunched app rebuilds its
        // screens after the purchase.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity );
    }

    @Override
    public void onBillingError(String errorMessage) {

    }

}
