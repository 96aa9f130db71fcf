/*
 * Shows the full-version purchase screen, backed by the BillingManager held by the application
 * object. onCreate fetches that manager first and then calls updateFullVersionView. That method
 * either shows the price and purchase button, or shows the activated panel. The purchase button
 * starts the billing flow with this activity as the listener. When a purchase is acknowledged, the
 * app's launch activity is restarted in a cleared task.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import eu.ralmetix.oraritrenitalia.BillingManager;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import trains.BaseToolbarActivity;

public class InAppPurchaseActivity extends BaseToolbarActivity implements BillingManager.PurchaseEventListener {

	/**
	 * Stays null until onCreate assigns it. Every method here dereferences it, so none of them may
	 * run before onCreate.
	 */
	BillingManager billing = null;


	/**
	 * Exactly one of the two panels is visible, chosen by isPremium. Only the not-activated branch
	 * reads the price.
	 */
	public void updateFullVersionView() {
		if (!billing.isPremium()) {
			findViewById(R.id.full_version_not_activated).setVisibility(View.VISIBLE);
			findViewById(R.id.full_version_activated).setVisibility(View.GONE);
			String price = billing.getPrice();
			((TextView)findViewById(R.id.fullversion_title)).setText(getResources().getString(R.string.fullversion_title, price.replaceAll("\\s", "")));
			TextView purchaseButton = ((TextView)findViewById(R.id.fullversion_purchase_btn));
			// Show the price on the purchase button if it has no text yet.
			if (purchaseButton.getText().toString().equals("")) {
				// Because of the empty check, a text the button already has, for example one set
				// by the layout, is never replaced by the price string.
				purchaseButton.setText(getResources().getString(R.string.fullversion_purchase_btn, price));
			}
		} else {
			findViewById(R.id.full_version_not_activated).setVisibility(View.GONE);
			findViewById(R.id.full_version_activated).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPurchaseAcknowledged() {
		Log.d("TRENIT", "InAppBilling: onPurchaseFinished");
		// Builds the package's own launch intent. CLEAR_TASK together with CLEAR_TOP throws away
		// the existing task, so the app starts again from its entry screen.
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

	@Override
	public void onPurchaseError(String error) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TRENIT", "InAppBilling: create PurchasesActivity");
		super.onCreate(savedInstanceState);
		setupToolbar(R.string.action_purchase, R.layout.activity_inapppurchases);

		// Must come before updateFullVersionView, which reads billing straight away.
		this.billing = ((TheApp)getApplication()).getBilling();

		updateFullVersionView();
	}


	public void onPurchaseButtonClick(View view) {
		// Start the purchase flow.
		this.billing.launchPurchaseFlow(this);
	}
}
