/*
 * Shows the about screen. After the toolbar and layout are set up, five text views are filled with
 * HTML string resources rendered through HtmlText. A sixth view shows the user's UID, which comes
 * from the user manager held by the application object.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.os.Bundle;
import android.widget.TextView;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import app.util.HtmlText;
import trains.BaseToolbarActivity;

public class AboutActivity extends BaseToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup layout.
        super.onCreate(savedInstanceState);
        setupToolbar(R.string.info_header_label, R.layout.activity_about);

        // Render HTML descriptions.
        ((TextView) findViewById(R.id.trenit)).setText(HtmlText.fromHtml(getString(R.string.description_about_trenit)));
        ((TextView) findViewById(R.id.author)).setText(HtmlText.fromHtml(getString(R.string.description_about_startup)));
        ((TextView) findViewById(R.id.technologies)).setText(HtmlText.fromHtml(getString(R.string.description_about_technologies)));
        ((TextView) findViewById(R.id.languages)).setText(HtmlText.fromHtml(getString(R.string.description_about_languages)));
        ((TextView) findViewById(R.id.special_thanks)).setText(HtmlText.fromHtml(getString(R.string.description_about_special_thanks)));

        TextView uid = findViewById(R.id.version);
        // The UID is wrapped in italic tags and goes through the same HTML rendering as the
        // descriptions. The cast assumes the application object is a TheApp.
        uid.setText(HtmlText.fromHtml("<i>UID: " + ((TheApp)getApplication()).getUserManager().getUid() + "</i>"));
    }
}
