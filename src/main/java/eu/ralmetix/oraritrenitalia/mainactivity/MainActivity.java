/*
 * Runs the app's main screen as one activity. It shows a master fragment for searches and route
 * lists and a detail fragment for trip pages, side by side when the layout has a dual_pane view,
 * or swapped inside one single_pane container backed by the fragment back stack otherwise. A
 * headless DataFragment, found by tag, does the loading; its callbacks and the UI fragments'
 * callbacks land here and are forwarded to the other fragment. lastMasterView, lastDetailView and
 * lastSinglePaneFragment are written in onSaveInstanceState, read back in onCreate and applied in
 * onResume, so the open pages survive recreation. Launch intents are consumed by processIntent
 * when the master or detail fragment resumes.
 */
package eu.ralmetix.oraritrenitalia.mainactivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import app.data.DataFragment;
import app.data.DataListener;

import detail.DetailFragment;
import detail.DetailListener;
import detail.DetailPages;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.basicactivities.InAppPurchaseActivity;

import app.main.MasterFragment;
import app.main.MasterListener;

import results.ResultsButtonDialogFragment;

import routes.RouteListListener;

import app.util.ScreenUtils;

import app.stations.StationRepository;

import app.trains.WebViewDialog;

import trains.AppPreferences;
import trains.LocationTracker;
import trains.MenuNavigation;
import trains.ShareHelper;

import app.trip.RouteList;
import app.trip.RouteSearch;
import app.trip.Trip;

import app.ui.BuyDialogFragment;

import ui.dialogs.NotificationDialogListener;

/**
 * Implements every fragment and dialog listener itself, so children call back into the activity,
 * and the activity relays each call to the right fragment, found by its tag.
 */
public class MainActivity extends AppCompatActivity implements DataListener, MasterListener, DetailListener, LocationTracker.LocationCallback,
        AlertDialogFragment.AlertDialogListener, RouteListListener, BuyDialogFragment.BuyDialogListener, ResultsButtonDialogFragment.ResultsButtonListener,
        NotificationDialogListener {


    /**
     * Log tag shared by every Log call in this activity.
     */
    private static final String TRENIT = "TRENIT";
    /**
     * The tags under which the fragments are added; the getters below look fragments up by these
     * exact strings, so a fragment added under another tag would be invisible to them.
     */
    private static final String MASTER_TAG = "MASTER_FRAGMENT";
    private static final String DETAIL_TAG = "DETAIL_FRAGMENT";
    private static final String DATA_TAG = "DATA_FRAGMENT";
    /**
     * Dialog tags passed to show(); the alert dialogs all share ALERT_DIALOG_TAG.
     */
    private static final String TRAIN_STOPS_DIALOG_TAG = "trainStopsDialogFragment";
    private static final String RESULTS_BUTTON_DIALOG_TAG = "resultsButtonDialogFragment";
    private static final String BUY_DIALOG_TAG = "buyDialog";
    private static final String ALERT_DIALOG_TAG = "alertDialog";
    /**
     * Action the local receiver is registered for in onStart; only broadcasts with this action
     * reach messageReceiver.
     */
    private static final String BROADCAST_RECEIVER_INTENT = "BROADCAST_RECEIVER_INTENT";
    /**
     * Extra key whose value onReceive compares against the two message constants below.
     */
    private static final String BROADCAST_RECEIVER_MESSAGE = "BROADCAST_RECEIVER_MESSAGE";
    private static final String BROADCAST_RECEIVER_MESSAGE_USER_VERIFIED = "BROADCAST_RECEIVER_MESSAGE_USER_VERIFIED";
    private static final String BROADCAST_RECEIVER_MESSAGE_TRIP_NOTIFICATION = "BROADCAST_RECEIVER_MESSAGE_TRIP_NOTIFICATION";
    /**
     * Status codes for onStatusChanged; only these two change the master's loading state.
     */
    private static final int STATUS_SEARCHING = 101;
    private static final int STATUS_LOADING_MORE = 102;
    /**
     * Request codes handed to showAlertDialog; the dialog reports them back to onPositiveClick and
     * onNegativeClick, which switch on them to decide what the button does.
     */
    private static final int UPDATE_POPUP = 102;
    private static final int INVALID_NAME_BUTTON = 103;
    private static final int FOLLOWS_LIMIT_DIALOG = 105;
    private static final int UNFOLLOW_DIALOG = 106;
    private static final int RATE_DIALOG = 108;
    private static final int RATE_DIALOG_COMMENTS = 109;
    private static final int RATE_DIALOG_FEEDBACK = 110;
    /**
     * Permission request codes; onRequestPermissionsResult matches on them to log the choice and,
     * for location, start updates.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 801;
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 802;
    /**
     * Null until setStationRepository is called; onLocationChanged checks for null, while
     * onMasterFragmentResumed and onResumed hand it to the fragments as it is.
     */
    private StationRepository stationRepository = null;
    /**
     * True when the inflated layout contains R.id.dual_pane; every branch between tablet and phone
     * behaviour reads this flag.
     */
    private boolean dualPane = false;
    /**
     * Master page to restore; -1 until a saved state supplies a page, and onResume passes it to
     * showPage as is.
     */
    private int lastMasterView = -1;
    /**
     * Detail page to open next; updated by onPageSelected, onSaveInstanceState and processIntent,
     * and used whenever the detail pane is shown.
     */
    private int lastDetailView = DetailPages.DEFAULT_VIEW;
    /**
     * Which fragment filled the single pane when state was saved; onCreate re-pushes the detail
     * pane when this holds DETAIL_TAG.
     */
    private String lastSinglePaneFragment = MASTER_TAG;
    /**
     * Created in onCreate with this activity as its callback; updates start in onStart and stop in
     * onStop.
     */
    private LocationTracker locationHelper;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * Created by processIntent for short links and dismissed by onLinkResult, showRouteDetails,
     * showSearchResult or onDestroy, whichever runs first.
     */
    private ProgressDialog progressDialog;
    /**
     * Built in onCreate and registered and unregistered in onStart and onStop, so broadcasts are
     * handled only while the activity is started.
     */
    private BroadcastReceiver messageReceiver;

    /**
     * Stays null unless onCreate creates a banner, which it does only on tablets for non-premium
     * users.
     */
    private AdView adView;
    /**
     * Stores the rating prompt state; showRatingPromptIfNeeded reads it and the rate-dialog button
     * handlers update it.
     */
    private AppPreferences ratingPrompt;

    // ==================================================================
    //  Play Services / Dialogs
    // ==================================================================

    private void checkPlayServices() {
        // Checks Play Services at each start; a user-resolvable problem shows the library's error
        // dialog, any other problem shows a toast and finishes.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(this, status,
                        0);
                // Cancelling the resolution dialog closes the activity rather than letting it run
                // without Play Services.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.show();
            } else {
                Toast.makeText(this, R.string.WEBSERVICE_ERROR_UNKNOWN, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Analytics
        PackageManager packageManager = getPackageManager();
        // Stays "none" when the Play Services package is not installed, because
        // NameNotFoundException is swallowed; the analytics event below is sent in every case,
        // even after finish().
        String playServicesVersion = "none";
        try {
            PackageInfo pInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
            playServicesVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TheApp) getApplication()).getAnalytics().logSelectContent("user_info", "PlayServices", playServicesVersion, null);
    }

    // ==================================================================
    //  Navigation / Fragment transitions
    // ==================================================================

    private boolean showRatingPromptIfNeeded() {
        // The prompt is recorded as shown right after the request, even if showAlertDialog returned
        // early without displaying it. Returning true makes the caller consume the back press.
        if (ratingPrompt.shouldShowRateDialog()) {
            showAlertDialog(RATE_DIALOG, null, null);
            ratingPrompt.setRateDialogShown(true);
            return true;
        }
        return false;
    }

    // ==================================================================
    //  Fragment getters
    // ==================================================================

    private DataFragment getDataFragment() {
        // findFragmentByTag only finds the DataFragment after the add committed in onCreate has
        // run.
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (DataFragment) fragmentManager.findFragmentByTag(DATA_TAG);
    }

    private DetailFragment getDetailFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (DetailFragment) fragmentManager.findFragmentByTag(DETAIL_TAG);
    }

    /**
     * Reuses an existing detail fragment by removing it synchronously, so the caller can add the
     * same instance to another container; position only matters when a new instance is created.
     */
    private DetailFragment getOrCreateDetailFragment(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment == null) {
            detailFragment = DetailFragment.newInstance(position);
        } else {
            fragmentManager.beginTransaction().remove(detailFragment).commit();
            // Runs the removal now, so the following replace or add does not meet the fragment
            // still attached to its old container.
            fragmentManager.executePendingTransactions();
        }
        return detailFragment;
    }

    /**
     * Like the detail getter: an existing master is detached synchronously and returned for
     * re-adding. With initializing true, the whole back stack is popped first, so a detail pushed
     * in single-pane mode is discarded before the master moves to master_dual.
     */
    private MasterFragment getOrCreateMasterFragment(boolean initializing) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment == null) {
            masterFragment = new MasterFragment();
        } else {
            if (initializing) {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            fragmentManager.beginTransaction().remove(masterFragment).commit();
            fragmentManager.executePendingTransactions();
        }
        return masterFragment;
    }

    private MasterFragment getMasterFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (MasterFragment) fragmentManager.findFragmentByTag(MASTER_TAG);
    }

    // ==================================================================
    //  Google Play In-App Review
    // ==================================================================

    private static void onReviewComplete(Task<Void> task) {
        // Nothing to do once the review flow has finished.
    }

    /**
     * Runs when requestReviewFlow finishes; only a successful request launches the Play review
     * flow, and either outcome is logged to analytics.
     */
    private void onReviewInfoReady(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(MainActivity::onReviewComplete);
            Log.d(TRENIT, "MainActivity: GooglePlay review flow started");
            ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "google_play_review_flow_started", "yes", null);
        } else {
            // There was some problem, log it.
            Log.d(TRENIT, "MainActivity: GooglePlay review flow didn't start");
            ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "google_play_review_flow_started", "no", null);
        }
    }

    // ==================================================================
    //  Single-pane detail
    // ==================================================================

    private void showDetailPane(int view) {
        // Pops every back-stack entry, then puts the detail fragment in single_pane on a fresh
        // back-stack entry. Only one detail entry is ever stacked, and one back press returns to
        // the master.
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // With a null name and POP_BACK_STACK_INCLUSIVE, every entry is popped; the pop is
            // asynchronous and runs before the transaction committed below.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            DetailFragment detailFragment = getOrCreateDetailFragment(view);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.single_pane, detailFragment, DETAIL_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (IllegalStateException e) {
            // couldn't show detail in single pane activity mode.
            return;
        }
    }

    /**
     * Asks Firebase for the dynamic link in the current intent; the result is only logged. The
     * listeners are bound to this activity, so they are dropped when it stops.
     */
    private void handleDynamicLink() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        Log.w(TRENIT, "FirebaseDynamicLink:onSuccess: " + deepLink);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TRENIT, "FirebaseDynamicLink:onFailure", e);
                    }
                });
    }

    /**
     * Show the train stops dialog
     */
    @Override
    public void onShowAllStops(String train, String trainId) {
        // A finishing activity cannot host a new dialog, and show() throws IllegalStateException
        // after state is saved, so both cases quietly skip the dialog.
        if (isFinishing()) {
            // Can't show dialog anymore
            return;
        }
        DialogFragment dialog = WebViewDialog.newInstance(train, trainId);
        try {
            dialog.show(getSupportFragmentManager(), TRAIN_STOPS_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // Unable to show the train stops dialog
            return;
        }
    }

    @Override
    public void onMasterFragmentResumed() {
        // Gives the master the station repository, then lets processIntent consume any pending
        // notification or link. Only when there is none does it refresh followed routes and start
        // the route search.
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null) {
            masterFragment.setStationSource(stationRepository);
            // Check intent
            if (processIntent(false)) {
                Log.d(TRENIT, "MainActivity.onMasterFragmentResumed processedIntent");
                // The intent is processed, nothing else to refresh.
                return;
            }
            // Refresh followed routes and route list
            DataFragment dataFragment = getDataFragment();
            dataFragment.followedRoutesFragmentRefresh();
            dataFragment.searchRoutesFragmentStart();
        }
    }

    /**
     * A non-null logMessage triggers the share sheet; the placeholder text goes to the detail page
     * whenever a detail fragment exists.
     */
    @Override
    public void showError(String message, String logMessage, String mapPlaceholderText) {
        // Share the trip if there is something to share
        if (logMessage != null) {
            ShareHelper.share(this, message, logMessage, getResources().getString(R.string.share_trip));
        }
        // Show the message on the map placeholder
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            detailFragment.showShareResult(mapPlaceholderText);
        }
    }

    @Override
    public void showTitle(String s) {
        // The title follows the master only on a phone with no detail fragment; onResumed sets the
        // phone detail title, and onResume sets a fixed tablet title.
        boolean singlePaneDetailPage = getDetailFragment() != null;
        if (!singlePaneDetailPage && !dualPane) {
            toolbar.setTitle(s);
        }
    }

    @Override
    public void onRouteSaved(String routeId, boolean isSaved) {
        // Update the map info on the detail page
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            detailFragment.showFollowResult(routeId, isSaved);
        }
    }

    /**
     * twoPages true opens or selects the lastDetailView page; otherwise the link finished without
     * a trip to show, so the loading dialog is closed and the text, if any, shown as a snackbar.
     */
    @Override
    public void onLinkResult(boolean twoPages, String toastText) {
        if (twoPages) {
            DetailFragment detailFragment = getDetailFragment();
            if (detailFragment == null) {
                // If needed, display the detailFragment
                showDetailPane(lastDetailView);
            } else {
                detailFragment.selectPage(lastDetailView);
            }
        } else {
            // Dismiss the progress dialog and show the message in a snackbar
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
            MasterFragment masterFragment = getMasterFragment();
            if (toastText != null && masterFragment != null) {
                masterFragment.showSnackbar(toastText);
            }
        }
    }

    /**
     * The stored page is read back by showDetailPane callers and written to the saved state.
     */
    @Override
    public void onPageSelected(int position) {
        // Store last viewed page
        lastDetailView = position;
    }

    /**
     * Does nothing while no detail fragment exists. A null trip shows an empty state on tablets,
     * but on phones it pops back to the master's first page. The progress dialog is closed only
     * when doAnimations is true.
     */
    @Override
    public void showRouteDetails(Trip trip, boolean doAnimations) {
        // Show trip details
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            if (trip != null) {
                // a Trip was found
                detailFragment.showTrip(trip, doAnimations);
            } else {
                // A Trip was not found.
                if (dualPane) {
                    // Tablet - Show information in the current pane
                    detailFragment.showEmptyState();
                } else {
                    // Phone - close the Detail panel
                    try {
                        // Asynchronous pop; it throws IllegalStateException after state is saved,
                        // which is caught below.
                        getSupportFragmentManager().popBackStack();
                        MasterFragment masterFragment = getMasterFragment();
                        if (masterFragment != null) {
                            masterFragment.showPage(0);
                        }
                    } catch (IllegalStateException e) {
                        // can't do this.
                    }
                }
            }
            // Stop the progress indicator
            if (progressDialog != null && progressDialog.isShowing() && doAnimations) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Routes are always handed to the master when it exists; the loading dialog is closed with an
     * invalid-link snackbar only for a connection error on a non-null search with an error
     * message.
     */
    @Override
    public void showSearchResult(RouteSearch search, boolean connectionError, boolean addInCache) {
        // Show routes
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null) {
            masterFragment.showRoutes(search, connectionError, addInCache);
            // Stop the progress indicator
            if (progressDialog != null && progressDialog.isShowing() && connectionError && search != null && search.getErrorMessage() != null) {
                progressDialog.dismiss();
                masterFragment.showSnackbar(getResources().getString(R.string.invalid_link));
            }
        }
    }

    @Override
    public void onSearchUrl(String s) {
        searchByUrl(s);
    }

    /**
     * isSearchResult is passed through so the master can decide which route list tab receives the
     * result.
     */
    @Override
    public void updateStore(RouteList result, boolean isSearchResult) {
        // Update the elements on the RouteList tabs
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null) {
            masterFragment.setRouteList(result, isSearchResult);
        }
    }

    /**
     * When a detail fragment exists, it gets stations and the location tracker. On phones its
     * title is set and pending links are handled with onlyTrainStops true. In every case not
     * stopped by a handled intent, the data fragment is told the search routes view is selected.
     */
    @Override
    public void onResumed() {
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            detailFragment.showStops(stationRepository);
            detailFragment.showMyLocation(locationHelper);
            // On the phone a handled intent returns early and skips searchRoutesFragmentSelected.
            if (dualPane == false) {
                // if phone, then set the detail title
                toolbar.setTitle(R.string.detail_view);
                // check intent
                if (processIntent(true)) {
                    return;
                }
            }
        }
        getDataFragment().searchRoutesFragmentSelected();
    }

    @Override
    public void onFavouriteChanged(String text, boolean isFollowed) {
        // Null-checked because a callback can arrive before the DataFragment is attached.
        DataFragment dataFragment = getDataFragment();
        if (dataFragment != null) {
            dataFragment.updateFollowed(text, isFollowed);
        }
    }

    @Override
    public void onLocationChanged(Location location, boolean showMap) {
        // The map is refreshed only when the caller asks for it, but nearby stations are
        // recomputed on every fix once a repository is set.
        if (showMap) {
            DetailFragment detailFragment = getDetailFragment();
            if (detailFragment != null) {
                detailFragment.refreshMap();
            }
        }
        // Notify the GPS update to the stationRepository
        if (stationRepository != null) {
            stationRepository.refreshNearby(location);
        }
    }

    @Override
    public void onFollowRequested() {
        DataFragment dataFragment = getDataFragment();
        dataFragment.requestReload();
    }

    /**
     * Reuses the alert dialog path, so the user's choice comes back through onPositiveClick or
     * onNegativeClick with the same requestId.
     */
    @Override
    public void showOptions(int requestId, String text, String[] params) {
        showAlertDialog(requestId, text, params);
    }

    @Override
    public void showResultsButtonDialog(RouteSearch.ResultsButtonInfo resultButtonInfo) {
        if (isFinishing()) {
            // Can't show dialog anymore
            return;
        }
        // Title, message and action are copied from the info object into the dialog's arguments;
        // the button result returns through ResultsButtonListener.
        DialogFragment dialog = ResultsButtonDialogFragment.newInstance(resultButtonInfo.getTitle(), resultButtonInfo.getMessage(), resultButtonInfo.getAction());
        try {
            dialog.show(getSupportFragmentManager(), RESULTS_BUTTON_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // Unable to show the dialog
            return;
        }
    }

    @Override
    public void onBuyRequested(String returnYmdH, boolean buyInExternalBrowser,
                               String clickOrigin) {
        // buyInExternalBrowser chooses between the route website in a browser and the tickets
        // WebView; both get the same return time and click origin.
        DataFragment dataFragment = getDataFragment();
        if (buyInExternalBrowser) {
            dataFragment.openRouteWebsite(returnYmdH, clickOrigin);
        } else {
            dataFragment.openTicketsWebview(returnYmdH, clickOrigin);
        }
    }

    /**
     * Handles the positive button for each request code. The rating flow chains: yes on
     * RATE_DIALOG opens RATE_DIALOG_COMMENTS, and yes there starts the Play in-app review. Codes
     * without a case are ignored.
     */
    @Override
    public void onPositiveClick(int requestCode, String inputId) {
        switch (requestCode) {
            case RATE_DIALOG:
                showAlertDialog(RATE_DIALOG_COMMENTS, null, null);
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "do_you_like_app_dialog", "yes", null);
                break;
            case RATE_DIALOG_COMMENTS:
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The review info arrives asynchronously; the lambda keeps the manager so
                // onReviewInfoReady can launch the flow with it.
                request.addOnCompleteListener(task -> MainActivity.this.onReviewInfoReady(manager, task));
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "rate_on_google_play_dialog", "yes", null);
                break;
            case FOLLOWS_LIMIT_DIALOG:
                // Open the premium activity
                Intent intent = new Intent(this, InAppPurchaseActivity.class);
                startActivity(intent);
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "follows_limit_upgrade_dialog", "yes", null);
                break;
            case INVALID_NAME_BUTTON:
                // Update recent searches
                MasterFragment masterFragment = getMasterFragment();
                if (masterFragment != null) {
                    // inputId carries the recent search to drop; for UNFOLLOW_DIALOG below it is
                    // the followed route to remove.
                    masterFragment.removeRecentSearch(inputId);
                }
                break;
            case UNFOLLOW_DIALOG:
                DataFragment dataFragment = getDataFragment();
                dataFragment.removeFollowedRoute(inputId);
                break;
            case UPDATE_POPUP:
                ((TheApp) getApplication()).getAnalytics().logSelectContent("ui_action", "update_popup", "ok", null);
                break;
            case RATE_DIALOG_FEEDBACK:
                ShareHelper.sendEmail(this, "feedback@app.example", "Android App Feedback", null);
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "send_feedback_dialog", "yes", null);
                break;
        }
    }

    /**
     * On phones it loads the route, then shows the detail pane or moves it to lastDetailView. On
     * tablets it stops the refresh indicator and reselects the current page to redraw it.
     */
    @Override
    public void onFollowedRouteSelected(String urlSuffix) {
        DataFragment dataFragment = getDataFragment();
        DetailFragment detailFragment = getDetailFragment();

        if (dualPane == false) {
            // phone case
            dataFragment.followedRouteDetailsFragmentSelected(urlSuffix, false);
            if (detailFragment == null) {
                // If needed, display the detailFragment
                showDetailPane(lastDetailView);
            } else {
                detailFragment.selectPage(lastDetailView);
            }
        } else {
            // Tablet case
            dataFragment.followedRouteDetailsFragmentSelected(urlSuffix, true);
            if (detailFragment != null) {
                detailFragment.setRefreshing(false);
                detailFragment.selectPage(detailFragment.getCurrentPage());
            }
        }

    }

    @Override
    public void onNegativeClick(int requestCode, String inputId) {
        // Declining either rating dialog stores a timestamp through setRateDialogNoCommentMillis;
        // declining the first one also offers the feedback dialog. Codes without a case, such as
        // UNFOLLOW_DIALOG, do nothing on negative.
        switch (requestCode) {
            case RATE_DIALOG:
                ratingPrompt.setRateDialogNoCommentMillis();
                showAlertDialog(RATE_DIALOG_FEEDBACK, null, null);
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "do_you_like_app_dialog", "no", null);
                break;
            case RATE_DIALOG_COMMENTS:
                ratingPrompt.setRateDialogNoCommentMillis();
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "rate_on_google_play_dialog", "no", null);
                break;
            case FOLLOWS_LIMIT_DIALOG:
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "follows_limit_upgrade_dialog", "no", null);
                break;
            case RATE_DIALOG_FEEDBACK:
                ((TheApp) getApplication()).getAnalytics().logSelectContent("marketing", "send_feedback_dialog", "no", null);
                break;
        }
    }

    @Override
    public void onShareRequested() {
        // The data fragment fetches the route details; the result returns through showError, which
        // opens the share sheet.
        DataFragment dataFragment = getDataFragment();
        dataFragment.requestRouteDetails();
    }

    @Override
    public void onLoadMoreRoutes() {
        // Reached when the master needs more results; loading is reported back through
        // onStatusChanged and updateStore.
        DataFragment dataFragment = getDataFragment();
        dataFragment.requestMoreRoutes();
    }

    @Override
    public void onRefreshRequested() {
        DataFragment dataFragment = getDataFragment();
        dataFragment.loadRoutes();
    }

    @Override
    public void onSortRoutes(int type) {
        DataFragment dataFragment = getDataFragment();
        dataFragment.sortRoutes(type);
    }

    /**
     * Reloads every detail page, so onNotificationSaved can reuse it to redraw the notification
     * page.
     */
    @Override
    public void onDetailRefresh() {
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            detailFragment.reloadPages();
        }
    }

    @Override
    public void onNotificationSaved() {
        // Redraw the detail pages so the notifications page shows the saved time
        onDetailRefresh();
    }

    @Override
    public void showBuyDialog(String datasource, String returnYmdH, boolean buyInExternalBrowser, String clickOrigin) {
        // Same guards as the other dialogs; the choice comes back to onBuyRequested with these
        // same arguments.
        if (isFinishing()) {
            // Can't show dialog anymore
            return;
        }
        DialogFragment dialog = BuyDialogFragment.newInstance(datasource, returnYmdH, buyInExternalBrowser, clickOrigin);
        try {
            dialog.show(getSupportFragmentManager(), BUY_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // Unable to show the dialog
            return;
        }
    }

    @Override
    public void onRefreshFollowed() {
        DataFragment dataFragment = getDataFragment();
        if (dataFragment != null) {
            dataFragment.followedRoutesFragmentRefresh();
        }
    }

    // ==================================================================
    //  Search Trip by URL
    // ==================================================================

    public void searchByUrl(String encodedSearch) {
        // Tokens are separated by '*', spaces are written as '_'
        String search = encodedSearch.replace("_", " ");
        // String.split drops trailing empty strings, so "A*B*" yields two tokens; underscores are
        // turned into spaces before splitting, so a station name cannot contain a literal
        // underscore.
        String[] token = search.split("\\*");
        // [from]*[to]* [opt: y]*[opt: m]*[opt: d]*[opt: h]* [opt: trainNumber]
        if (token.length >= 2) {
            MasterFragment masterFragment = getMasterFragment();
            masterFragment.setStations(token[0], token[1]);
            String trainNumber = null;
            if (token.length >= 6) {
                // Six or more tokens set the date as the four parts joined by '-'; only exactly
                // seven tokens also pass token[6] as the train number, so an eighth token drops
                // the train.
                String dateHour = token[2] + "-" + token[3] + "-" + token[4] + "-" + token[5];
                masterFragment.setDateHour(dateHour);
                if (token.length == 7) {
                    trainNumber = token[6];
                }
            }
            masterFragment.startSearch(trainNumber);
            // Analytics
            ((TheApp) getApplication()).getAnalytics().logSelectContent("searchurl", search, null, null);
        }
    }

    /**
     * On phones, a followed route opens page 1 and any other route reopens lastDetailView. On
     * tablets, a followed route jumps to PRICES_VIEW and any other route keeps the current page.
     */
    @Override
    public void onRouteSelected(Long checkInMillis, String routeId, boolean followed) {
        DataFragment dataFragment = getDataFragment();
        if (dualPane == false) {
            // phone case
            dataFragment.selectFollowedRoute(checkInMillis, routeId, false);
            int page = followed ? 1 : lastDetailView;
            showDetailPane(page);
        } else {
            // Tablet case
            dataFragment.selectFollowedRoute(checkInMillis, routeId, true);
            DetailFragment detailFragment = getDetailFragment();
            if (detailFragment != null) {
                // Force to reload the last selected page on tablets
                detailFragment.setRefreshing(false);
                int page = followed ? DetailPages.PRICES_VIEW : detailFragment.getCurrentPage();
                detailFragment.selectPage(page);
            }
        }
    }

    /**
     * Handles a trip notification click or a link contained in the activity intent.
     * Returns true if the intent was processed.
     */
    public boolean processIntent(boolean onlyTrainStops) {

        // Notification extras are checked first; when no followed route matches, control falls
        // through to the data URI check.
        Intent intent = getIntent();
        // check extras
        Bundle extras = intent.getExtras();
        if (extras != null) {
            DataFragment dataFragment = getDataFragment();
            String action = extras.getString("INTENT_TYPE");
            if (action != null && action.equals("TRIP_NOTIFICATION_CLICKED")) {
                // Remove the extras from the intent to avoid loading it more than one time
                getIntent().removeExtra("INTENT_TYPE");
                String trainNum = extras.getString("trainNum");
                String depTime = extras.getString("depTime");
                String url = dataFragment.findFollowedCode(trainNum, depTime);
                if (url != null) {
                    // Set before onFollowedRouteSelected so the phone path opens the notification
                    // page instead of the last viewed one.
                    lastDetailView = DetailPages.NOTIFICATION_VIEW;
                    onFollowedRouteSelected(url);
                    return true;
                }
            }
        }
        // Check if the Intent contains a Uri
        Uri uri = getIntent().getData();
        if (uri != null) {
            DataFragment dataFragment = getDataFragment();
            String shortenedUrl = uri.toString();
            // routeId is everything after the last '/', for example "abc?x=1" for a URI ending in
            // "/abc?x=1".
            String routeId = shortenedUrl.substring(shortenedUrl.lastIndexOf("/") + 1);
            if (shortenedUrl.contains("/search/")) {
                // When called from the detail fragment's resume, the detail entry is popped first
                // so the search results show on the master.
                if (onlyTrainStops) {
                    getSupportFragmentManager().popBackStack();
                }
                // the intent is a search passed by URL
                searchByUrl(routeId);
                // Cleared so the next resume does not run the same search again.
                getIntent().setData(null);
            } else {
                progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_trip), true);
                progressDialog.show();
                // Cut the query part, if the short url has additional parameters
                int param = routeId.indexOf("?");
                // A '?' at index 0 is not cut, so the query is removed only after a non-empty id,
                // for example "abc?x=1" becomes "abc".
                if (param > 0) {
                    routeId = routeId.substring(0, param);
                }

                // Request download of RouteSearch in DataFragment
                dataFragment.requestRouteSearch(routeId);
                // Analytics
                ((TheApp) getApplication()).getAnalytics().logSelectContent("shorturl", routeId, null, null);

                // For dynamic-link hosts the data stays on the intent and Firebase resolves the
                // link; other short links are cleared after the request is sent.
                if (shortenedUrl.contains("links.example")) {
                    handleDynamicLink();
                } else {
                    getIntent().setData(null);
                }
            }
            return true;
        }
        return false;
    }

    public void requestNotificationPermission() {
        // For Android 13+ we need to ask explicitly to the
        // User permission to POST notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The permission is named by string, and the dialog is requested only on API 33 and
            // above and only while not yet granted; the answer arrives in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_CODE_POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // When the master is visible it gets the first chance to consume back, and no rating
        // prompt appears. Otherwise the rating prompt may consume it, before the default handling
        // pops the back stack or finishes.
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null && masterFragment.isVisible()) {
            if (masterFragment.handleBack()) {
                return;
            }
        } else if (showRatingPromptIfNeeded()) {
            return;
        }
        try {
            // The default handling throws IllegalStateException when called after state is saved;
            // that press is ignored.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            // Ignored
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Create Rating manager
        ratingPrompt = new AppPreferences(getApplicationContext());

        // The layout resource decides the mode: only the dual-pane layout defines this view.
        dualPane = findViewById(R.id.dual_pane) != null;

        TheApp theApp = (TheApp) getApplication();
        theApp.setBusy(dualPane);

        // Init GPS tracking
        locationHelper = new LocationTracker(this, this);

        // Setup ActionBar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_short);
        setSupportActionBar(toolbar);

        // Configure toolbar progressbar
        progressBar = (ProgressBar) findViewById(R.id.toolbar_progress_bar);
        // Tint the progress bar white
        Drawable progressBarDrawable = progressBar.getIndeterminateDrawable();
        // Multiplying every channel by zero and adding full RGB turns every pixel of the
        // indeterminate drawable white while keeping its alpha.
        progressBarDrawable.setColorFilter(new LightingColorFilter(0, 0xffffff));

        // Activate and save DataFragment for process activity intent and data
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The DataFragment is added only on first creation; on recreation the FragmentManager
        // restores it under DATA_TAG, and the saved page fields are read back instead.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(new DataFragment(), DATA_TAG).commit();
        } else {
            lastMasterView = savedInstanceState.getInt("lastMasterView");
            lastDetailView = savedInstanceState.getInt("lastDetailView");
            lastSinglePaneFragment = savedInstanceState.getString("lastSinglePaneFragment");
        }
        // Add the fragments for the current layout
        if (dualPane == false && fragmentManager.findFragmentById(R.id.single_pane) == null) {
            MasterFragment masterFragment = getOrCreateMasterFragment(false);
            fragmentManager.beginTransaction().add(R.id.single_pane, masterFragment, MASTER_TAG).commit();
            // load detail page
            if (lastSinglePaneFragment.equals(DETAIL_TAG)) {
                showDetailPane(lastDetailView);
            }
        }
        // getOrCreateMasterFragment(true) pops the whole back stack and detaches any master
        // restored from a single-pane layout, so it can be re-added in master_dual.
        if (dualPane == true && fragmentManager.findFragmentById(R.id.master_dual) == null) {
            MasterFragment masterFragment = getOrCreateMasterFragment(true);
            fragmentManager.beginTransaction().add(R.id.master_dual, masterFragment, MASTER_TAG).commit();
        }
        // The detail fragment is created or moved the same way, opening at lastDetailView when it
        // is new.
        if (dualPane == true && fragmentManager.findFragmentById(R.id.detail_dual) == null) {
            DetailFragment detailFragment = getOrCreateDetailFragment(lastDetailView);
            fragmentManager.beginTransaction().add(R.id.detail_dual, detailFragment, DETAIL_TAG).commit();
        }

        // Create a banner advertisement for non-premium users on tablets.
        if (theApp.getBilling().isPremium() == false && dualPane) {
            adView = new AdView(this);
            Display display = getWindowManager().getDefaultDisplay();
            int adWidth = ScreenUtils.getWidthDp(display);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            adView.setAdSize(adSize);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            LinearLayout adContainerView = findViewById(R.id.banner_container);
            adContainerView.setVisibility(View.VISIBLE);
            adContainerView.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        // We register a BroadCastReceiver on this Activity in order to notify the
        // DataFragment when the user is verified or a trip notification arrives.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(BROADCAST_RECEIVER_MESSAGE);
                if (message.equals(BROADCAST_RECEIVER_MESSAGE_USER_VERIFIED)) {
                    DataFragment dataFragment = getDataFragment();
                    if (dataFragment != null) {
                        dataFragment.handleIntent();
                    }
                    return;
                }
                if (message.equals(BROADCAST_RECEIVER_MESSAGE_TRIP_NOTIFICATION)) {
                    DataFragment dataFragment = getDataFragment();
                    if (dataFragment != null) {
                        dataFragment.followedRoutesFragmentRefresh();
                    }
                    return;
                }
            }
        };
        // We request the permission to post notification in Android 13+
        requestNotificationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Adjust assigned intent
        super.onNewIntent(intent);
        // processIntent reads getIntent(), so the new intent must replace the stored one before
        // the fragments resume.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuNavigation carries out the item's action; the superclass result is still returned.
        MenuNavigation menuNavigation = new MenuNavigation(item);
        menuNavigation.navigate(this);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as after a cancelled request, counts as denied; only a granted
        // location permission starts updates here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_POST_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    TheApp theApp = (TheApp) getApplication();
                    theApp.getAnalytics().logSelectContent("ui_action", "notification_permission_granted", "yes", null);
                } else {
                    TheApp theApp = (TheApp) getApplication();
                    theApp.getAnalytics().logSelectContent("ui_action", "notification_permission_granted", "no", null);
                }
                break;
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    locationHelper.startLocationUpdates();
                    TheApp theApp = (TheApp) getApplication();
                    theApp.getAnalytics().logSelectContent("ui_action", "location_permission_granted", "yes", null);
                } else {
                    TheApp theApp = (TheApp) getApplication();
                    theApp.getAnalytics().logSelectContent("ui_action", "location_permission_granted", "no", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Restore pages
        super.onResume();
        // Puts the master back on lastMasterView and tells the detail which page to open on
        // creation; a tablet also gets its fixed toolbar title.
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null) {
            masterFragment.showPage(lastMasterView);
        }
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            detailFragment.setCreationView(lastDetailView);
        }
        // Fixed toolbar title only if this is a tablet.
        if (dualPane == true) {
            toolbar.setTitle("tablet");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The page fields are refreshed from the live fragments before saving. The detail check
        // runs second, so a phone with the detail on top of the back stack records DETAIL_TAG.
        super.onSaveInstanceState(savedInstanceState);
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null) {
            lastMasterView = masterFragment.currentPage();
            if (dualPane == false) {
                lastSinglePaneFragment = MASTER_TAG;
            }
        }
        DetailFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            lastDetailView = detailFragment.getCurrentPage();
            if (dualPane == false) {
                lastSinglePaneFragment = DETAIL_TAG;
            }
        }
        // Save values on bundle
        savedInstanceState.putInt("lastMasterView", lastMasterView);
        savedInstanceState.putInt("lastDetailView", lastDetailView);
        savedInstanceState.putString("lastSinglePaneFragment", lastSinglePaneFragment);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so a Play Services problem found after returning to the app still
        // finishes the activity.
        checkPlayServices();

        // Start GPS monitoring
        locationHelper.requestLocationPermission();
        locationHelper.startLocationUpdates();
        // Register message receiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiver, new IntentFilter(BROADCAST_RECEIVER_INTENT));

    }

    @Override
    protected void onDestroy() {
        // A trip link still loading leaves its progress dialog with this window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // unregister message receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onStop();
        locationHelper.stopLocationUpdates();
    }

    @Override
    public void setStationRepository(StationRepository repository) {
        // The repository is handed to the master in onMasterFragmentResumed and to the detail in
        // onResumed, and receives each GPS fix through onLocationChanged.
        stationRepository = repository;
    }

    @Override
    public void onSearch(String from, String to, String dateHour, String train) {
        // Forward the search to the DataFragment
        DataFragment dataFragment = getDataFragment();
        // Results return through showSearchResult and updateStore, and progress through
        // onStatusChanged.
        dataFragment.searchRoutes(from, to, dateHour, train);
    }

    @Override
    public void onDetailClosed() {
        // The phone pop runs immediately, so the master is back in single_pane before its page is
        // reset to 0.
        if (dualPane == false) {
            // We move back to MasterPane, fragment transition
            getSupportFragmentManager().popBackStackImmediate();
        }
        // We have to reset in master the selection to initial page.
        MasterFragment masterFragment = getMasterFragment();
        if (masterFragment != null) {
            masterFragment.showPage(0);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // 0 hides the bar and any other value shows it. STATUS_SEARCHING sets the master to
        // loading, STATUS_LOADING_MORE clears it, and other values only affect the bar.
        progressBar.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        if (status == STATUS_SEARCHING || status == STATUS_LOADING_MORE) {
            MasterFragment masterFragment = getMasterFragment();
            if (masterFragment != null) {
                masterFragment.setLoading(status == STATUS_SEARCHING);
            }
        }
    }

    @Override
    public void showAlertDialog(int requestId, String id, String[] params) {
        if (isFinishing()) {
            // Can't show dialog anymore
            return;
        }
        // Every alert dialog shares one tag; the requestId travels with the dialog and comes back
        // to onPositiveClick or onNegativeClick.
        DialogFragment dialog = AlertDialogFragment.newInstance(requestId, id, params);
        try {
            dialog.show(getSupportFragmentManager(), ALERT_DIALOG_TAG);
        } catch (IllegalStateException e) {
            // Unable to show the dialog
            return;
        }
    }
}
