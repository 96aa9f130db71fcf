/*
 * Builds the contacts screen. Three tappable rows open email, Facebook and Twitter through
 * ShareHelper, and an FAQ text is rendered from an HTML resource. The toolbar's progress bar is
 * tinted white in onCreate and hidden in onResume, which runs after it. A public handler opens the
 * tickets info screen.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ralmetix.oraritrenitalia.R;

import app.util.HtmlText;
import trains.BaseToolbarActivity;
import trains.ShareHelper;

public class ContactsActivity extends BaseToolbarActivity {

    /**
     * Assigned in onCreate and read in onResume, so onResume depends on onCreate having run first.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup layout.
        super.onCreate(savedInstanceState);
        setupToolbar(R.string.action_contacts, R.layout.activity_contacts);

        // Ensure progress bar is white.
        progressBar = findViewById(R.id.toolbar_progress_bar);
        // The filter multiplies every colour channel by 0 and then adds 0xFF to it. Whatever the
        // drawable's own colour, it ends up pure white.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0x000000, 0xFFFFFF));

        // Handle clicks on contact buttons.
        ((RelativeLayout) findViewById(R.id.email_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.sendEmail(ContactsActivity.this, "android@contact.example", "Android app", null);
            }
        });

        // Gives the anonymous listeners below a handle on this activity. It refers to the same
        // object as ContactsActivity.this.
        final Activity activity = this;
        ((RelativeLayout) findViewById(R.id.facebook_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { ShareHelper.openFacebook(activity); }
        });

        ((RelativeLayout) findViewById(R.id.twitter_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { ShareHelper.openTwitter(activity); }
        });

        ((TextView)findViewById(R.id.faqs)).setText(HtmlText.fromHtml(getString(R.string.faqs)));
    }

    @Override
    public void onResume() {
        // Always called when the activity comes to front.
        super.onResume();

        // Hide loading animation on toolbar.
        progressBar.setVisibility(View.GONE);
    }

    // Handle button click that launches the tickets info page.
    public void onTicketsInfoButtonClick(View view) {
        // Takes a View so it matches the click-handler signature. It starts TicketsInfoActivity on
        // top of this screen.
        Intent intent = new Intent(this, TicketsInfoActivity.class);
        startActivity(intent);
    }
}
