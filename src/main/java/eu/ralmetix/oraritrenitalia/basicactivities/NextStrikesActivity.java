/*
 * Shows the upcoming strikes page in an in-app WebView. The page URL ends with a value signed by
 * the Signer that the application object returns from getDataSync. On wide screens, side margins
 * are added around the web view. The inner client sends links matching one path pattern to an
 * external app. When the page finishes loading, the client hides the progress bar and shows the
 * web view.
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

public class NextStrikesActivity extends BaseToolbarActivity {

    /**
     * Read by StrikesWebViewClient.onPageFinished, so it has to be bound in onCreate before any
     * page loads.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup layout.
        super.onCreate(savedInstanceState);
        setupToolbar(R.string.action_nextstrikes, R.layout.webview);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Enable links management.
        final WebView webView = (WebView) this.findViewById(R.id.webview);

        // To set margin to webview container we need to access its generic parent (MarginLayoutParams).
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int sw = displayMetrics.widthPixels;
        // Integer division gives whole inches, rounded down. For example, 1080 px at 420 dpi gives
        // 2, so no margin is added. 1600 px at 320 dpi gives 5, so each side gets a margin of 160
        // px (a tenth of the width).
        int screenWidthInches = sw / displayMetrics.densityDpi;
        if (screenWidthInches >= 4) {
            // Add some margin to text.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            mlp.rightMargin= sw/10;
            mlp.leftMargin = sw/10;
            webView.setLayoutParams(mlp);
        }

        webView.setWebViewClient(new StrikesWebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        Signer s = ((TheApp)getApplicationContext()).getDataSync();
        // The last path segment is the Signer's key signed by the same Signer. This screen reads
        // nothing from the signed value.
        webView.loadUrl("https://m.timetable.example/nextstrikes/" + s.sign(s.getKey()));
    }

    public class StrikesWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matching links open through ACTION_VIEW in whatever app handles them. Returning true
            // stops the WebView from loading them itself. Every other URL returns false and loads
            // inside the WebView.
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
            // Runs for every finished page load, including pages reached by in-page navigation.
            // Repeating it only sets the same visibility again.
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }
}
