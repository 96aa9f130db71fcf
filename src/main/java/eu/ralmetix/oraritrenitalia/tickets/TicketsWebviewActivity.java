/*
 * Runs a ticket purchase inside a WebView, steered by a purchase handler chosen from the intent's
 * data source. onCreate sets up views and the WebView, then a background task fetches ticket
 * metadata. handleTicketInfo picks the handler, validates the page URL and loads it, with this
 * activity exposed to page scripts as Android. The WebViewClient then passes page events to the
 * handler, which calls back through the WebViewController methods to switch panels, run scripts
 * and poll for the amount. Steps go to the data service through logStep, and a shared Handler
 * drives a fake progress bar.
 */
package eu.ralmetix.oraritrenitalia.tickets;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.evmeza.ItaloPurchaseHandler;
import app.evmeza.PurchaseHandler;
import app.evmeza.TrenitaliaPurchaseHandler;
import app.evmeza.WebViewController;

import app.util.HtmlText;
import util.JsonUtils;

import org.json.JSONObject;

import trains.Analytics;
import trains.Signer;
import trains.WebserviceResponse;

public class TicketsWebviewActivity extends AppCompatActivity implements WebViewController {

    /**
     * Created with the constructing thread's looper, the main one for an activity, so
     * progressRunnable ticks run on the UI thread.
     */
    Handler handler = new Handler();

    ProgressBar progressBar;
    LinearLayout loadingScreen;
    TextView loadingMessage;
    LinearLayout accountSelectionScreen;
    LinearLayout loginHelperScreen;

    WebView webView;
    /**
     * Data service that fetches metadata and stores purchase steps; set in onCreate, and both
     * background tasks do nothing while it is null.
     */
    Signer ticketService = null;
    /**
     * Null until handleTicketInfo picks it; the page is loaded only after it is set, and the
     * WebViewClient callbacks use it without a null check.
     */
    PurchaseHandler purchaseImplementation = null;
    /**
     * Ticket ID from the metadata, sent along with every logged step.
     */
    String purchaseId;
    String dataSource;
    Analytics analytics;
    /**
     * Latest poll executor, kept so onDestroy can shut it down; each pollScript call replaces it.
     */
    ScheduledExecutorService pollExecutor;

    /**
     * Fakes page-load progress. Each second it adds 3 until the bar passes 95, then resets to 0
     * and stops rescheduling. Started at 5, the ticks give 8, 11, up to 95 and 98, and the tick
     * after 98 resets, about 31 seconds in. Started at 100, its first tick resets at once.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = progressBar.getProgress();
            if (progress > 95) {
                // progress reaches 100%, reset the progress
                updatePageLoadingProgress(0);
                return;
            }
            progress = progress + 3;
            progressBar.setProgress(progress);

            // Schedule the next runnable to increase progress
            handler.postDelayed(this, 1000);
            Log.d("WebView", "runnableProgressIncrease: newProgress " + progress);
        }

    };

    /**
     * Metadata parsed from the service JSON: id, page URL u, title t, and a star-separated action
     * list a. Example: a = "x*y" gives actions {x, y}; without a, actions stays null.
     */
    private static class TicketInfo {
        String pageUrl;
        String ticketId;
        String title;
        String[] actions;
        public TicketInfo(JSONObject json) {
            this.ticketId = JsonUtils.getString(json, "id");
            this.pageUrl = JsonUtils.getString(json, "u");
            this.title = JsonUtils.getString(json, "t");
            String actionsString = JsonUtils.getString(json, "a");
            if (actionsString != null) {
                this.actions = actionsString.split("\\*");
            }
        }
    }

    private class TicketsWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The handler maps the finished URL to a progress value; 100 shows briefly before the
            // bar resets, and 0 stops the fake progress.
            int progress = purchaseImplementation.handlePageStep(url);
            Log.d("WebView", "onPageFinished: " + url + " / progress " + progress);
            updatePageLoadingProgress(progress);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called off the UI thread for every resource request, so the panel switch is posted
            // to a view. Returning null lets the WebView load the resource itself.
            String url = request.getUrl().toString();
            if (purchaseImplementation.isSolutionAddUrl(url)) {
                accountSelectionScreen.post(TicketsWebviewActivity.this::hideLoginPanel);
                logStep("ACCOUNT_SELECTION");
            }
            return null;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d("WebView", "shouldOverrideUrlLoading: " + url);
            // URLs the handler consumes are never loaded. For other URLs, fake progress restarts
            // only when the bar is idle at 0 or done at 100, so a load already in progress keeps
            // its value.
            if (purchaseImplementation.shouldOverrideUrl(url)) {
                Log.d("WebView", "purchaseImplementation HANDLED: " + url);
                return true;
            }
            int currentProgress = progressBar.getProgress();
            if (currentProgress == 0 || currentProgress == 100) {
                updatePageLoadingProgress(5);
            }
            return false;
        }
    }

    private float getScreenWidthInches() {
        // Width in pixels divided by dpi, e.g. 1080 px at 420 dpi gives about 2.57 inches; passed
        // to one of the two purchase handlers.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Calculate screen width in inches
        return metrics.widthPixels / (float)metrics.densityDpi;
    }

    private void hideAccountSelection() {
        Log.d("WebView", "dismissAccountSelection: executed");
        accountSelectionScreen.setVisibility(View.GONE);
        updatePageLoadingProgress(0);
    }

    private void hideLoadingScreen() {
        // The guard makes repeated calls from the page harmless once the panel is gone.
        if (loadingScreen.getVisibility() != View.GONE) {
            Log.d("WebView", "dismissLoadingScreen: executed");
            updatePageLoadingProgress(0);
            loadingScreen.setVisibility(View.GONE);
        }
    }


    private void hideLoginHelper() {
        Log.d("WebView", "dismissLoginHelper: executed");
        loadingScreen.setVisibility(View.GONE);
        accountSelectionScreen.setVisibility(View.GONE);
        loginHelperScreen.setVisibility(View.GONE);
        updatePageLoadingProgress(0);
    }

    private void evaluateJs(String code) {
        // Every script run here has its result checked as a payment-failure flag.
        webView.evaluateJavascript(code, new PaymentFailedCallback(this));
    }

    /**
     * One poll attempt, on the UI thread. It claims the next attempt number and stops the executor
     * once the page has left the target URL or the attempts are used up. Otherwise it evaluates
     * the script and leaves success detection to BuyAmountCallback. With maxAttempts 5, attempts 1
     * to 5 evaluate and attempt 6 stops.
     */
    private void checkBuyAmountTick(AtomicInteger attempt, String targetUrl, int maxAttempts, ScheduledExecutorService executor, String jsCode) {
        int thisAttempt = attempt.getAndIncrement();

        String currentUrl = webView.getUrl();
        if (!Objects.equals(currentUrl, targetUrl) || thisAttempt > maxAttempts) {
            executor.shutdown();
            // Cancel the executor
            return;
        }

        Log.d("WebView", "updateBuyAmountWithJsValue: try #" + thisAttempt);

        webView.evaluateJavascript(jsCode, new BuyAmountCallback(this, thisAttempt, maxAttempts, executor));
    }

    private void postToWebView(Runnable runnable) {
        webView.post(runnable);
    }

    private boolean isLoadingScreenShowing() {
        // True only while the loading panel is visible with both other panels hidden; the back key
        // uses it to tell the loading phase apart.
        return loadingScreen.getVisibility() == View.VISIBLE && accountSelectionScreen.getVisibility() == View.GONE && loginHelperScreen.getVisibility() == View.GONE;
    }

    /**
     * Runs on the UI thread after the metadata task. Checks run in order: empty URL (error 702),
     * the UPDATE_APP marker (stop and ask to update), unknown data source (703), then the
     * handler's own URL validation. Each failure shows its message and stops the progress; only a
     * URL that passes every check registers the bridge and loads.
     */
    private void handleTicketInfo(TicketInfo metadata) {
        String pageUrl = metadata.pageUrl;
        if (pageUrl == null || pageUrl.equals("")) {
            loadingMessage.setText(HtmlText.fromHtml("errore 702: riprova più tardi"));
            updatePageLoadingProgress(0);
            return;
        }
        // Set before the UPDATE_APP check, so that step is logged with this ticket's ID.
        purchaseId = metadata.ticketId;
        if (Objects.equals(metadata.pageUrl, "UPDATE_APP")) {
            webView.stopLoading();
            updatePageLoadingProgress(0);
            logStep("UPDATE_APP");
            showUpdateDialog();
            return;
        }
        loadingMessage.setText(HtmlText.fromHtml(metadata.title));

        // An unmatched source leaves the handler null, which the next check reports as error 703.
        switch (dataSource) {
            case "PICO":
                purchaseImplementation = new TrenitaliaPurchaseHandler(this, metadata.actions, getScreenWidthInches());
                break;
            case "ITALO":
                purchaseImplementation = new ItaloPurchaseHandler(this, metadata.actions);
                break;
        }
        if (purchaseImplementation == null) {
            loadingMessage.setText(HtmlText.fromHtml("errore 703: riprova più tardi"));
            updatePageLoadingProgress(0);
            return;
        }
        String validationError = purchaseImplementation.validateUrl(metadata.pageUrl);
        if (validationError == null) {
            // Registered before loadUrl because an added interface only shows up in pages loaded
            // afterwards; the page can then call dismissLoadingScreen and log.
            webView.addJavascriptInterface(this, "Android");
            webView.loadUrl(metadata.pageUrl);
        } else {
            loadingMessage.setText(HtmlText.fromHtml(validationError));
            updatePageLoadingProgress(0);
        }
    }

    /**
     * Delay 0 hides account selection at once and leaves the progress as it is. Otherwise the bar
     * animates over delay minus 300 ms and the panel hides after delay, resetting the progress.
     * Example: 1000 animates for 700 ms and hides at 1000 ms; delays of 300 or less skip the
     * animation.
     */
    @Override
    public void pauseFor(int delay) {
        Log.d("WebView", "dismissAccountSelection: delay " + delay);
        if (delay == 0) {
            accountSelectionScreen.setVisibility(View.GONE);
        } else {
            Runnable runnable = () -> {
                hideAccountSelection();
            };
            this.animateProgressBar(delay - 300);
            accountSelectionScreen.postDelayed(runnable, delay);
        }
    }

    /**
     * Only the literal result true picks truePath; false, null, strings and numbers all take
     * falsePath.
     */
    @Override
    public void evalCondition(String jscode, Runnable truePath, Runnable falsePath) {
        webView.evaluateJavascript(jscode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("WebView", "runCodeBasedOnJsBooleanValue: jsValue " + value);
                if (Objects.equals(value, "true")) {
                    truePath.run();
                } else {
                    falsePath.run();
                }
            }
        });
    }

    @Override
    public boolean isLoginVisible() {
        return loginHelperScreen.getVisibility() == View.VISIBLE;
    }

    /**
     * Going back loads a page, so fake progress restarts from 5.
     */
    @Override
    public void navigateBack() {
        Log.d("WebView", "goBackWithinTheWebview");
        webView.goBack();
        updatePageLoadingProgress(5);
    }

    /**
     * The form counts as ready exactly while the account selection panel is visible.
     */
    @Override
    public boolean isFormReady() {
        return accountSelectionScreen.getVisibility() == View.VISIBLE;
    }

    /**
     * After delay ms the script runs and its result is checked as a payment-failure flag.
     */
    @Override
    public void waitForCondition(int delay, String jscode) {
        webView.postDelayed(() -> evaluateJs(jscode), delay);
    }

    /**
     * The script's result is discarded.
     */
    @Override
    public void runScript(String jscode) {
        webView.evaluateJavascript(jscode, null);
    }

    /**
     * Like pauseFor, but every panel is hidden; with delay 0 they hide at once and the progress is
     * left as it is.
     */
    @Override
    public void delayBeforeLogin(int delay) {
        Log.d("WebView", "dismissLoginHelper: delay " + delay);
        if (delay == 0) {
            loadingScreen.setVisibility(View.GONE);
            accountSelectionScreen.setVisibility(View.GONE);
            loginHelperScreen.setVisibility(View.GONE);
        } else {
            Runnable runnable = () -> {
                hideLoginHelper();
            };
            this.animateProgressBar(delay - 300);
            loginHelperScreen.postDelayed(runnable, delay);
        }
    }

    /**
     * The result has its quotes stripped and is logged with the prefix, e.g. prefix P* and result
     * "ok" give the step P*ok.
     */
    @Override
    public void runScriptForResult(String jsPrefix, String jscode) {
        webView.evaluateJavascript(jscode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String jsString = value.replace("\"", "");
                Log.d("WebView", "updateBuyProgressWithJsValue: jsString " + jsString);
                logStep(jsPrefix + jsString);
            }
        });
    }

    /**
     * Despite its name this shows the account selection panel and hides the other two;
     * shouldInterceptRequest calls it when the handler recognises a request URL.
     */
    @Override
    public void hideLoginPanel() {
        Log.d("WebView", "showAccountSelection");
        loadingScreen.setVisibility(View.GONE);
        accountSelectionScreen.setVisibility(View.VISIBLE);
        loginHelperScreen.setVisibility(View.GONE);
    }

    /**
     * Page scripts call this on a WebView background thread, so the hiding is posted to the
     * WebView, which also applies the delay.
     */
    @Override
    @JavascriptInterface
    public void dismissLoadingScreen(int delay) {
        Log.d("WebView", "dismissLoadingScreen: delay " + delay);
        webView.postDelayed(this::hideLoadingScreen, delay);
    }

    /**
     * Shows only the login helper panel.
     */
    @Override
    public void openLoginPanel() {
        Log.d("WebView", "showLoginHelper");
        loadingScreen.setVisibility(View.GONE);
        accountSelectionScreen.setVisibility(View.GONE);
        loginHelperScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches metadata off the UI thread and hands it to handleTicketInfo on it. A null service or
     * an error response yields null, after which nothing more happens and the loading message
     * stays.
     */
    private class LoadTicketInfoTask extends AsyncTask<String, Void, TicketInfo> {
        protected TicketInfo doInBackground(String... keys) {
            if (ticketService != null) {
                WebserviceResponse result = ticketService.fetchMetadata(keys[0]);
                if (result.getError() == null) {
                    return new TicketInfo(result.getJson());
                }
            }
            return null;
        }
        protected void onPostExecute(TicketInfo metadata) {
            if (metadata != null) {
                handleTicketInfo(metadata);
            }
        }
    }

    /**
     * Sends one step off the UI thread; purchaseId is read when the task runs, so steps logged
     * before metadata is handled carry null.
     */
    private class SaveBuyProgressTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... keys) {
            if (ticketService != null) {
                ticketService.sendBuyProgress(purchaseId, keys[0]);
            }
            return null;
        }
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ticket_purchase_update_dialog_title));
        builder.setMessage(getResources().getString(R.string.ticket_purchase_update_dialog_message));
        // The dialog can't be cancelled, so the user must pick a button, and both buttons close
        // the activity. The positive one first tries to open the market link and logs analytics
        // only if that start succeeds.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.ticket_purchase_update_dialog_positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.oraritrenitalia"));
                    startActivity(intent);
                    analytics.logSelectContent("ui_action", "update_app", "yes", null);
                } catch (ActivityNotFoundException ex) {
                    // Play Store is not installed or installed but disabled
                }
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.ticket_purchase_update_dialog_negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                analytics.logSelectContent("ui_action", "update_app", "no", null);
                finish();
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Opens the conditions URL in an external app; an unmatched intent is not caught here.
     */
    @Override
    public void openTariffInfo(String conditionsUrl) {
        Log.d("WebView", "openUrlInBrowser: " + conditionsUrl);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(conditionsUrl));
        startActivity(browserIntent);
    }

    /**
     * Animates the bar's progress property from 0 to 100 over the given time; zero or negative
     * durations do nothing.
     */
    public void animateProgressBar(int milliseconds) {
        if (milliseconds > 0) {
            Log.d("WebView", "animateProgressBar: " + milliseconds + " ms");
            int startValue = 0;
            int endValue = 100;

            ObjectAnimator progressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", startValue, endValue);
            progressBarAnimator.setDuration(milliseconds);
            progressBarAnimator.start();
        }
    }

    /**
     * Three values control the fake-progress loop: 5 restarts it after 200 ms, 100 schedules one
     * tick after 500 ms that resets the bar, and 0 stops it. Other values only set the bar.
     * Removing callbacks first keeps a single pending tick.
     */
    public void updatePageLoadingProgress(int progress) {
        Log.d("WebView", "updatePageLoadingProgress " + progress);
        switch(progress) {
            case 5:
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 200);
                break;
            case 100:
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, 500);
                break;
            case 0:
                handler.removeCallbacks(progressRunnable);
                break;
        }
        progressBar.setProgress(progress);
    }

    @Override
    public void pollScript(String urlForJs, int interval, int maxTries, String jsCode) {
        // The first tick comes after interval ms and then every interval ms; interval must be
        // positive or scheduling throws. With 1000 and 5 tries, checks run at 1 to 5 s and the
        // tick at 6 s shuts the executor down.
        AtomicInteger tries = new AtomicInteger(1);
        // Each call gets its own executor. Ticks are posted to the WebView because getUrl and
        // evaluateJavascript must run on the UI thread.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Kept so that leaving the screen shuts it down (onDestroy).
        pollExecutor = executor;
        Runnable tick = () -> {
            checkBuyAmountTick(tries, urlForJs, maxTries, executor, jsCode);
        };
        Runnable check = () -> {
            postToWebView(tick);
        };
        executor.scheduleAtFixedRate(check, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Button handlers: new user passes false and existing user passes true to the handler's
     * account mode.
     */
    public void onAccountSelectionNewUserClick(View v) {
        purchaseImplementation.selectAccountMode(false);
    }

    public void onAccountSelectionExistingUserClick(View v) {
        purchaseImplementation.selectAccountMode(true);
    }


    public void onLoginConfirmClick(View v) {
        purchaseImplementation.showLoginPrompt();
    }

    /**
     * Create the webview activity
     * @param savedInstanceState App status previously saved
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: dataSource is read before applyBrandStyle and before handleTicketInfo
        // switches on it, and the client and settings are in place before any page loads. Without
        // a metadataUrl extra, error 701 shows and nothing loads.
        Log.d("TicketsWebviewActivity", "onCreate");
        super.onCreate(savedInstanceState);
        dataSource = getIntent().getStringExtra("datasource");
        String metadataUrl = getIntent().getStringExtra("metadataUrl");
        setContentView(R.layout.webview_tickets);

        TheApp app = (TheApp)getApplicationContext();
        this.analytics = app.getAnalytics();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        loadingScreen = (LinearLayout) findViewById(R.id.loadingScreen);
        loadingMessage = (TextView) findViewById(R.id.loadingMessage);
        accountSelectionScreen = (LinearLayout) findViewById(R.id.accountSelectionScreen);
        loginHelperScreen = (LinearLayout) findViewById(R.id.loginHelperScreen);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new TicketsWebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // DOM storage and JavaScript are needed by the purchase pages and by the scripts the
        // handlers inject.
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);

        ticketService = app.getDataSync();
        applyBrandStyle();

        if (metadataUrl != null) {
            updatePageLoadingProgress(5);
            new LoadTicketInfoTask().execute(metadataUrl);
        } else {
            loadingMessage.setText(HtmlText.fromHtml("errore 701: riprova più tardi"));
        }
    }

    /**
     * Fills header, account-selection and login-helper texts and images for the two known sources;
     * any other source keeps the layout's defaults. Only the PICO source first clears all
     * WebStorage data, so its page starts with no saved web storage.
     */
    private void applyBrandStyle() {
        TextView headerText = (TextView) findViewById(R.id.header);
        ImageView companyLogo = (ImageView) findViewById(R.id.companyLogo);
        TextView accountSelectionExistingUserText = (TextView) findViewById(R.id.accountSelectionExistingUserText);
        TextView accountSelectionExistingUserButton = (Button) findViewById(R.id.accountSelectionExistingUserButton);
        TextView loginHelperTextQuestion = (TextView) findViewById(R.id.loginHelperTextQuestion);
        ImageView loginHelperPwdImage = (ImageView) findViewById(R.id.loginHelperPwdImage);
        TextView loginHelperTextAnswer = (TextView) findViewById(R.id.loginHelperTextAnswer);
        String headerString = null;
        int logoId= 0;
        int pwdImageId = 0;
        switch (dataSource) {
            case "PICO":
                WebStorage.getInstance().deleteAllData();
                headerString = "Trenitalia";
                logoId = R.drawable.logo_trenitalia;
                pwdImageId = R.drawable.ticket_purchase_trenitalia_pwd;
                break;
            case "ITALO":
                headerString = "Italo";
                logoId = R.drawable.logo_italo;
                pwdImageId = R.drawable.ticket_purchase_italo_pwd;
                break;
        }
        if (headerString != null) {
            headerText.setText(getResources().getString(R.string.ticket_webview_header, headerString));
            accountSelectionExistingUserText.setText(getResources().getString(R.string.ticket_account_selection_existing_user_text, headerString));
            accountSelectionExistingUserButton.setText(getResources().getString(R.string.ticket_account_selection_existing_user_button, headerString));
            loginHelperTextQuestion.setText(HtmlText.fromHtml(getResources().getString(R.string.ticket_login_helper_question, headerString)));
            loginHelperTextAnswer.setText(HtmlText.fromHtml(getResources().getString(R.string.ticket_login_helper_answer)));
        }
        // Zero means no source matched, so the layout image is kept.
        if (logoId > 0) {
            companyLogo.setImageDrawable(ContextCompat.getDrawable(this, logoId));
        }
        if (pwdImageId > 0) {
            loginHelperPwdImage.setImageDrawable(ContextCompat.getDrawable(this, pwdImageId));
        }
    }

    @Override
    protected void onDestroy() {
        // Polling ticks can no longer reach the detached page.
        if (pollExecutor != null)
            pollExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Each step is sent by its own background task.
     */
    @Override
    public void logStep(String step) {
        Log.d("WebView", "updateBuyProgress " + step);
        new SaveBuyProgressTask().execute(step);
    }

    /**
     * JS log of the activity
     * @param jsMessage Message to be shown in the console
     */
    @JavascriptInterface
    public void log(String jsMessage) {
        // Page scripts call this as Android.log; the message goes to logcat under WebViewConsole.
        Log.d("WebViewConsole", jsMessage);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A history size of 1 means the current page is the only entry, so back never stays in
            // the flow.
            WebBackForwardList history = webView.copyBackForwardList();
            int historySize = history.getSize();
            String url = webView.getUrl();
            Log.d("WebView", "onKeyDown: historySize: " + historySize + " / url: " + url);
            // Back is swallowed, doing nothing, only while the web flow is active, history has
            // more than one entry and the handler disallows leaving this page. Otherwise loading
            // stops and the default handling runs. Other keys only get the default handling.
            if (!isLoadingScreenShowing() && purchaseImplementation != null && url != null && historySize > 1 && !purchaseImplementation.checkPageAllowed(url)) {
                return true;
            }
            Log.d("WebView", "exit webview");
            // Loading is stopped and the fake progress cleared before the default back handling
            // runs.
            webView.stopLoading();
            updatePageLoadingProgress(0);
        }
        return super.onKeyDown(keyCode, event);
    }
}
