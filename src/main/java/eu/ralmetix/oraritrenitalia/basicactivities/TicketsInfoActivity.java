/*
 * Shows the tickets information page in an in-app WebView. The page URL ends with a value signed
 * by the Signer that the application object returns from getDataSync. On screens at least four
 * whole inches wide, a tenth of the width is added as a margin on each side. The inner client
 * opens links matching one path pattern in an external app. When a page finishes loading, the
 * client hides the progress bar and reveals the web view.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import trains.BaseToolbarActivity;
import trains.Signer;

public class TicketsInfoActivity extends BaseToolbarActivity {

    /**
     * Read by TicketsWebViewClient.onPageFinished, so it must be bound in onCreate before loadUrl
     * runs.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup layout.
        super.onCreate(savedInstanceState);
        setupToolbar(R.string.action_tickets, R.layout.webview);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Enable links management.
        final WebView webView = (WebView) this.findViewById(R.id.webview);

        // To set margin to webview container we need to access its generic parent (MarginLayoutParams).
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int sw = displayMetrics.widthPixels;
        // Integer division rounds down to whole inches. For example, 720 px at 320 dpi gives 2, so
        // no margins are added. 2048 px at 320 dpi gives 6, so each margin is 204 px.
        int screenWidthInches = sw / displayMetrics.densityDpi;
        if (screenWidthInches >= 4) {
            // Add some margin to text.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            mlp.rightMargin = sw / 10;
            mlp.leftMargin = sw / 10;
            webView.setLayoutParams(mlp);
        }

        webView.setWebViewClient(new TicketsWebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        Signer s = ((TheApp) getApplicationContext()).getDataSync();
        // The path ends with the Signer's key signed by itself, the same scheme the strikes screen
        // uses.
        webView.loadUrl("https://m.timetable.example/ticketsinfo/" + s.sign(s.getKey()));
    }

    public class TicketsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching URLs go to an external app through ACTION_VIEW. Returning true keeps them
            // out of the WebView, while other URLs return false and load in place.
            if (url.contains("timetable.example/x/")) {
                Intent externalIntent = new Intent(Intent.ACTION_VIEW);
                externalIntent.setData(Uri.parse(url));
                startActivity(externalIntent);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Runs after every finished load, so later in-page navigations repeat these visibility
            // calls harmlessly.
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }
}
