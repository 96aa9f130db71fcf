/*
 * Shows one of four stacked panels at a time (followed routes, date/hour picker, passengers picker
 * and route results) inside a RelativeLayout that the host hands over, and passes user actions
 * from those panels on to a MainPanelListener while logging analytics events. Each panel view is
 * built lazily by createTab, added to the container as GONE, and made visible by selectTab, which
 * hides the others and reports the new tab id back to the listener. setContainer must be called
 * first, because most public methods do nothing while resultsContainer is null. selectedTab and
 * resultsLoaded together decide where handleBack goes.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.home.HomeView;
import app.trip.PromoBanner;
import app.trip.RouteList;
import app.trip.RouteSearch;
import app.ui.datehour.DateHourPickerView;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.mainactivity.master.passengerspicker.PassengersPicker;
import eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults.RoutesResultsView;
import trains.Analytics;

/**
 * Implements each panel's callback interface so that createTab can pass this object as the
 * listener of every view it builds.
 */
public class MainPanelManager implements RoutesResultsView.RoutesResultsListener,
        DateHourPickerView.DateHourListener, PassengersPicker.SelectionListener,
        HomeView.HomeActionListener
{
    // ******************* PUBLIC INTERFACE *********************


    public interface MainPanelListener
    {
        /**
         * Called by selectTab after every switch, including a switch to the tab already shown.
         */
        void showTab(int tab);
        void chooseRoute(Long routeId, String routeName, boolean showPrice);
        void resultsButtonClicked(RouteSearch.ResultsButtonInfo itemInfo);
        void refreshFollowed();
        void setDateHour(String dateHour);
        void removeFollowedRoute(String label, String key);
        void loadMoreRoutes();
        void sortRoutes(int whatToSort);
        void setFavouriteFollowed(String followedId, boolean isFavourite);
        void selectFollowedRoute(String followedName);
        void startSearch(String filter);
        void removeHistory(String label, String key);
        void setStations(String from, String to);
        void showPassengersSummary(String summary);
        void setBannerVisibility(int visibility);
        void showHelp();

    }

    // **************** PUBLIC METHODS *******************




    public MainPanelManager(Context context, MainPanelListener listener)
    {
        this.context = context;
        this.listener = listener;
        // The context must be an Activity whose Application is TheApp, otherwise these casts throw
        // ClassCastException.
        tracker = ((TheApp) ((Activity) context).getApplication()).getAnalytics();

        // -1 means no tab has been chosen yet; setContainer, setRouteResults and handleBack each
        // treat this value specially.
        selectedTab = -1;
    }


    public void setContainer(RelativeLayout container, String dateHour)
    {
        // Takes the existing panel views out of the previous container so that the same view
        // objects can be added to the new one below.
        if(resultsContainer != null)
            resultsContainer.removeAllViewsInLayout();
        resultsContainer = container;
        this.dateHour = dateHour;

        if(followedRoutesView != null)
            addToContainer(followedRoutesView);

        if(dateHourView != null)
            addToContainer(dateHourView);
        else
        {
            // Build the date/hour view lazily, then take it out of GONE so it can be laid out
            resultsContainer.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because the picker may have been built by selectTab between
                    // posting and running.
                    if(dateHourView == null)
                        createTab(DATE_HOUR_TAB);
                }
            });

            resultsContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only a GONE picker is changed, so one that selectTab has already made
                    // VISIBLE keeps its state.
                    if (dateHourView != null && dateHourView.getVisibility() == View.GONE)
                        dateHourView.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }

        if(passengersView != null)
            addToContainer(passengersView);

        if(routesResultsView != null)
            addToContainer(routesResultsView);
        else
        {
            // Without a results view nothing is loaded, so handleBack from a picker falls back to
            // the followed tab.
            resultsLoaded = false;
            hasFollowedRoutes = false;
        }

        // Re-added views all start GONE, so the earlier selection is applied again to show the
        // right panel in the new container.
        if(selectedTab > -1)
            selectTab(selectedTab);
    }


    public void showTab(int whichTab)
    {
        // -1 is mapped to the followed tab; the call is ignored until a container has been set.
        if(resultsContainer != null)
            selectTab(whichTab == -1 ? FOLLOWED_TAB : whichTab);
    }


    public void setFollowedRoutes(RouteList list, boolean removeMode)
    {
        if(resultsContainer != null)
        {
            // Tracks whether the last list had any entries; list must not be null.
            if (list.size() > 0 && !hasFollowedRoutes)
                hasFollowedRoutes = true;
            else if (list.size() == 0 && hasFollowedRoutes)
                hasFollowedRoutes = false;

            if (followedRoutesView == null)
                createTab(FOLLOWED_TAB);
            followedRoutesView.setFollowedTrips(list, removeMode);
        }
    }


    public void setRouteResults(RouteSearch results, boolean notify, boolean toTop)
    {
        if(resultsContainer != null)
        {
            if (results == null)
            {
                // With no results, an open date/hour or passengers picker stays on screen;
                // otherwise the view falls back to followed routes.
                if (selectedTab != DATE_HOUR_TAB && selectedTab != PASSENGERS_TAB)
                    showTab(FOLLOWED_TAB);

                resultsLoaded = false;
            }
            else
            {
                if (routesResultsView == null)
                    createTab(ROUTES_RESULTS_TAB);

                // An error is shown in place of results; the results button and list are left
                // untouched.
                if (results.getError() != null)
                {
                    routesResultsView.showError(results.getError(), results.getErrorMessage(), results.getErrorExtra());
                }
                else
                {
                    routesResultsView.setResultsButton(results);

                    // A result set with no error and no entries updates only the button, and
                    // resultsLoaded keeps its old value.
                    if (results.size() > 0)
                    {
                        routesResultsView.showResults(results, notify, toTop);

                        if (!resultsLoaded)
                            resultsLoaded = true;
                    }
                }

                String carpoolSearchId = results.getCarpoolSearchId();
                // Long.valueOf throws NumberFormatException if the id is not a decimal number.
                if (carpoolSearchId != null)
                {
                    tracker.logSelectContent("results", "blablacar", "android_blablacar_search", Long.valueOf(carpoolSearchId));
                }

                PromoBanner banner = results.getPromoBanner();
                if (banner != null)
                    routesResultsView.showBanner(banner);

                // Switches to results only if nothing was selected yet or results are already
                // shown, so a result that arrives while another tab is open does not replace it.
                if (selectedTab == -1 || selectedTab == ROUTES_RESULTS_TAB)
                    showTab(ROUTES_RESULTS_TAB);
            }
        }
    }


    public void setDateHour(String dateHour)
    {
        if(resultsContainer != null)
            dateHourView.setDateHour(dateHour);
    }


    public void setRoutesLoading(boolean enable)
    {
        if(resultsContainer != null)
        {
            // showTab creates the results view if it is missing, so the next line has a non-null
            // view.
            showTab(ROUTES_RESULTS_TAB);
            routesResultsView.setLoading(enable);
        }
    }


    public Integer getSelectedTab()
    {
        // Boxed on return; it is -1 before the first selection.
        return selectedTab;
    }


    /**
     * Returns true when it changed the tab, and false on the followed tab or before any selection,
     * so the host can handle back itself. Example: on the passengers tab with resultsLoaded true,
     * back goes to results; with it false, back goes to followed routes.
     */
    public boolean handleBack()
    {
        boolean handled = false;

        switch(selectedTab)
        {
            case DATE_HOUR_TAB:
                showTab(resultsLoaded ? ROUTES_RESULTS_TAB : FOLLOWED_TAB);
                handled = true;
                break;

            case PASSENGERS_TAB:
                showTab(resultsLoaded ? ROUTES_RESULTS_TAB : FOLLOWED_TAB);
                handled = true;
                break;

            case ROUTES_RESULTS_TAB:
                showTab(FOLLOWED_TAB);
                handled = true;
                break;
        }

        return handled;
    }


    // ******************* INTERFACE CALLBACK METHODS *************************


    @Override public void onSortSelected(int whatToSort)
    {
        listener.sortRoutes(whatToSort);
        String labelValue = null;
        // Sort codes 0, 1 and 2 map to labels; any other code is logged with a null label.
        switch(whatToSort)
        {
            case 0:
                labelValue = "byTime";
                break;
            case 1:
                labelValue = "byPrice";
                break;
            case 2:
                labelValue = "byDuration";
                break;
        }
        tracker.logSelectContent("ui_action", "sort_routes", labelValue, null);
    }


    @Override public void onSolutionSelected(Long index, String solutionId, boolean showPrice)
    {
        listener.chooseRoute(index, solutionId, showPrice);
        tracker.logSelectContent("ui_action", "select_route", solutionId, null);
    }


    @Override public void onResultsButtonClicked(RouteSearch.ResultsButtonInfo itemInfo)
    {
        listener.resultsButtonClicked(itemInfo);
    }


    @Override public void onDetailsRequested()
    {
        listener.showHelp();
        tracker.logSelectContent("ui_action", "click_on_help", "blablacar", null);
    }


    @Override public void onCarRidesRequested(String url, int loadedCount)
    {
        // Opens the URL through an implicit VIEW intent started from the stored context.
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
        context.startActivity(i);

        // The count of loaded results is sent as the event value, e.g. 3 becomes 3L.
        tracker.logSelectContent("results", "blablacar", "clicked_android_result", (long)loadedCount);
    }


    @Override public void onRefresh()
    {
        listener.refreshFollowed();
        tracker.logSelectContent("ui_action", "swipe_to_refresh_followed_routes", null, null);

    }


    @Override public void onDateHourChanged(String dateHour)
    {
        listener.setDateHour(dateHour);
    }


    @Override public void onFollowedTripOpened(String followedId)
    {
        listener.selectFollowedRoute(followedId);
        tracker.logSelectContent("ui_action", "select_followed_route", null, null);
    }


    @Override public void onFollowedTripRemoved(String label, String key)
    {
        listener.removeFollowedRoute(label, key);
        tracker.logSelectContent("ui_action", "remove_followed_route", null, null);
    }


    @Override public void onFavouriteToggled(String followedId, boolean isFavourite)
    {
        listener.setFavouriteFollowed(followedId, isFavourite);
        tracker.logSelectContent("ui_action", "favourite_followed_route", (isFavourite ? "yes":"no"), null);
    }


    @Override public void onSearchOpened(String from, String to)
    {
        // Fills in the stations first, then runs a search without a filter.
        listener.setStations(from, to);
        listener.startSearch(null);
        // The label joins the two stations, e.g. "Roma - Milano".
        tracker.logSelectContent("ui_action", "search_fromhistory", from + " - " + to, null);
    }


    @Override public void onSearchRemoved(String label, String key)
    {
        listener.removeHistory(label, key);
        tracker.logSelectContent("ui_action", "remove_history", null, null);
    }


    @Override public void onLoadMoreRequested()
    {
        listener.loadMoreRoutes();
        tracker.logSelectContent("ui_action", "search_loadmore", null, null);
    }


    @Override public void onBannerVisibilityChanged(int height)
    {
        listener.setBannerVisibility(height);
    }


    @Override public void onTotalChanged(String summary)
    {
        listener.showPassengersSummary(summary);
    }


    // *************** PRIVATE FIELDS *******************

    private int selectedTab;
    /**
     * Each view is created on first need and kept across setContainer calls, so its state survives
     * a container change.
     */
    private RoutesResultsView routesResultsView;
    private DateHourPickerView dateHourView;
    private PassengersPicker passengersView;
    private HomeView followedRoutesView;

    private RelativeLayout resultsContainer;
    /**
     * Initial value for the date/hour picker when createTab builds it.
     */
    private String dateHour;
    private Context context;
    private MainPanelListener listener;
    private Analytics tracker;

    private boolean hasFollowedRoutes;
    /**
     * Becomes true once a non-empty result set is shown, and false on null results or a container
     * without a results view.
     */
    private boolean resultsLoaded;

    /**
     * Tab ids are also the values passed to showTab.
     */
    private static final int FOLLOWED_TAB = 0;
    private static final int DATE_HOUR_TAB = 1;
    private static final int PASSENGERS_TAB = 2;
    private static final int ROUTES_RESULTS_TAB = 3;


    // *************** PRIVATE METHODS ********************


    private void addToContainer(View view)
    {
        if(resultsContainer != null)
        {
            // Every panel fills the same space between the search box and the banner, so they
            // overlap and only their visibility decides which one is seen.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.addRule(RelativeLayout.BELOW, R.id.search_box);
            containerParams.addRule(RelativeLayout.ABOVE, R.id.banner_container);
            // Starts as GONE so that a newly added view stays hidden until selectTab shows it.
            view.setVisibility(View.GONE);

            view.setBackgroundColor(ContextCompat.getColor(context, R.color.views_background_color));
            resultsContainer.addView(view, containerParams);
        }
    }


    private boolean hasTab(int whichTab)
    {
        boolean hasTab = false;
        // An unknown id yields false.
        switch (whichTab)
        {
            case FOLLOWED_TAB:
                hasTab = followedRoutesView != null;
                break;
            case DATE_HOUR_TAB:
                hasTab = dateHourView != null;
                break;
            case PASSENGERS_TAB:
                hasTab = passengersView != null;
                break;
            case ROUTES_RESULTS_TAB:
                hasTab = routesResultsView != null;
                break;
        }
        return hasTab;
    }


    private void createTab(int whichTab)
    {
        switch (whichTab)
        {
            case FOLLOWED_TAB:
                followedRoutesView = new HomeView(context, this);
                addToContainer(followedRoutesView);
                break;
            case DATE_HOUR_TAB:
                // Uses the date/hour stored by the last setContainer call as the picker's starting
                // value.
                dateHourView = new DateHourPickerView(context, this, dateHour);
                addToContainer(dateHourView);
                break;
            case PASSENGERS_TAB:
                passengersView = new PassengersPicker(context, this);
                addToContainer(passengersView);
                break;
            case ROUTES_RESULTS_TAB:
                routesResultsView = new RoutesResultsView(context, this);
                addToContainer(routesResultsView);
                break;
        }
    }


    private void selectTab(int whichTab)
    {
        // Creating the view first lets the switch below use the view field without a null check.
        if(!hasTab(whichTab))
            createTab(whichTab);

        switch(whichTab)
        {
            case FOLLOWED_TAB:
                // updateVisibility runs before the visibility check, so its effect is taken into
                // account when deciding whether to hide the other tabs.
                followedRoutesView.updateVisibility();
                // The other tabs are hidden only when this one was not already visible; selecting
                // a tab that is already shown leaves the rest alone.
                if (followedRoutesView.getVisibility() != View.VISIBLE)
                {
                    followedRoutesView.setVisibility(View.VISIBLE);
                    hideTab(DATE_HOUR_TAB);
                    hideTab(PASSENGERS_TAB);
                    hideTab(ROUTES_RESULTS_TAB);
                }
                break;
            case DATE_HOUR_TAB:
                if (dateHourView.getVisibility() != View.VISIBLE)
                {
                    dateHourView.setVisibility(View.VISIBLE);
                    hideTab(FOLLOWED_TAB);
                    hideTab(PASSENGERS_TAB);
                    hideTab(ROUTES_RESULTS_TAB);
                }
                break;
            case PASSENGERS_TAB:
                if (passengersView.getVisibility() != View.VISIBLE)
                {
                    passengersView.setVisibility(View.VISIBLE);
                    hideTab(FOLLOWED_TAB);
                    hideTab(DATE_HOUR_TAB);
                    hideTab(ROUTES_RESULTS_TAB);
                }
                break;
            case ROUTES_RESULTS_TAB:
                if (routesResultsView.getVisibility() != View.VISIBLE)
                {
                    routesResultsView.setVisibility(View.VISIBLE);
                    hideTab(FOLLOWED_TAB);
                    hideTab(DATE_HOUR_TAB);
                    hideTab(PASSENGERS_TAB);
                }
                break;
        }

        if(whichTab != selectedTab)
            selectedTab = whichTab;

        // The listener is told even when the tab did not change.
        listener.showTab(selectedTab);
    }


    private void hideTab(int whichTab)
    {
        // Only a VISIBLE view becomes INVISIBLE; GONE views stay GONE and views not yet built are
        // skipped.
        switch(whichTab)
        {
            case FOLLOWED_TAB:
                if (followedRoutesView != null && followedRoutesView.getVisibility() == View.VISIBLE)
                    followedRoutesView.setVisibility(View.INVISIBLE);
                break;
            case DATE_HOUR_TAB:
                if (dateHourView != null && dateHourView.getVisibility() == View.VISIBLE)
                    dateHourView.setVisibility(View.INVISIBLE);
                break;
            case PASSENGERS_TAB:
                if (passengersView != null && passengersView.getVisibility() == View.VISIBLE)
                    passengersView.setVisibility(View.INVISIBLE);
                break;
            case ROUTES_RESULTS_TAB:
                if (routesResultsView != null && routesResultsView.getVisibility() == View.VISIBLE)
                    routesResultsView.setVisibility(View.INVISIBLE);
                break;
        }
    }


}
