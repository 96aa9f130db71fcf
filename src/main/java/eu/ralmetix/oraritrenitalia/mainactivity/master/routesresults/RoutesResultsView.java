/*
 * Hosts the trip results screen: sort tabs, a results button, a banner area, the results list and
 * an error panel. setLoading prepares the list for a new or additional page. showResults passes
 * the search to the adapter and marks the active tab. After layout it turns the pull hint on and
 * adds the page count to a running total. showError swaps everything for a message. Sort taps, row
 * taps, pulls and banner or button clicks go out through RoutesResultsListener, which the adapter
 * also uses.
 */
package eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import app.trip.PromoBanner;
import app.trip.RouteSearch;
import app.trip.Trip;

public class RoutesResultsView extends RelativeLayout implements RoutesResultsListView.PullToLoadMoreListener {
    private RoutesResultsAdapter adapter;
    private RoutesResultsListener listener;
    private RoutesResultsListView routesList;
    private Context context;
    private TextView firstLoadingMessage, routesErrorMessage;
    private LinearLayout errorLayout, bannerContainer, resultsButtonLayout, sortTabsLayout;
    private TextView resultsButtonLabel, resultsButtonText;
    private TextView sortByTimeLabel, sortByPriceLabel, sortByDurationLabel;
    private RelativeLayout sortByTimeView, sortByPriceView, sortByDurationView;
    /**
     * A running total of the result counts added by each showResults call, e.g. pages of 10 and
     * then 5 results make 15. It is passed along when a car-ride row is tapped.
     */
    private int loadedCount;
    private TheApp app;
    private String packageName;

    /**
     * Receives the user actions from this view and its adapter rows. Sort types are 0 for time, 1
     * for price and 2 for duration, matching the tab handlers and showResults.
     */
    public interface RoutesResultsListener {
        void onLoadMoreRequested();

        void onSortSelected(int sortType);

        void onBannerVisibilityChanged(int visibility);

        void onDetailsRequested();

        void onCarRidesRequested(String url, int loadedCount);

        void onResultsButtonClicked(RouteSearch.ResultsButtonInfo resultsButtonInfo);

        /**
         * showPrice is true when the price balloon was tapped and false for a tap elsewhere on the
         * row.
         */
        void onSolutionSelected(Long timestamp, String solutionId, boolean showPrice);
    }

    public RoutesResultsView(Context context, RoutesResultsListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_routesresults, this, true);
        packageName = context.getPackageName();

        // The context must be an Activity, because both the adapter and the application lookup
        // below cast it.
        adapter = new RoutesResultsAdapter((Activity) context, this.listener);

        sortTabsLayout = (LinearLayout) findViewById(R.id.sort_tabs_layout);
        resultsButtonLayout = (LinearLayout) findViewById(R.id.results_button_layout);
        resultsButtonLabel = (TextView) findViewById(R.id.results_button_label);
        resultsButtonText = (TextView) findViewById(R.id.results_button_text);
        sortByTimeLabel = (TextView) findViewById(R.id.label_by_time);
        // Each tab starts in the unselected color. showResults later gives one of them the
        // selected background and color.
        sortByTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
        sortByTimeLabel.setText(getResources().getString(R.string.sorter_by_time_label).toUpperCase());
        sortByTimeView = (RelativeLayout) findViewById(R.id.sort_by_time);
        sortByTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortSelected(0);

            }
        });

        sortByDurationLabel = (TextView) findViewById(R.id.label_by_duration);
        sortByDurationLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
        sortByDurationLabel.setText(getResources().getString(R.string.sorter_by_duration_label).toUpperCase());
        sortByDurationView = (RelativeLayout) findViewById(R.id.sort_by_duration);
        sortByDurationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortSelected(2);

            }
        });

        sortByPriceLabel = (TextView) findViewById(R.id.label_by_price);
        sortByPriceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
        sortByPriceLabel.setText(getResources().getString(R.string.sorter_by_price_label).toUpperCase());
        sortByPriceView = (RelativeLayout) findViewById(R.id.sort_by_price);
        sortByPriceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSortSelected(1);
            }
        });

        routesList = (RoutesResultsListView) findViewById(R.id.routes_list);
        routesList.setAdapter(adapter);
        routesList.setPullToLoadMoreListener(this);
        // Positions include the header row, so the trip is looked up through the list's
        // getItemAtPosition, and a null result is ignored.
        routesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int pos, long id) {
                Trip solution = (Trip) routesList.getItemAtPosition(pos);

                if (solution != null) {
                    // A car-ride row passes the trip's remarks as the url together with the
                    // running result total. Other rows select the solution without the price flag.
                    if (solution.isBlaBlaCar()) {
                        listener.onCarRidesRequested(solution.getRemarks(), loadedCount);
                    }
                    else
                        listener.onSolutionSelected(solution.getTimestamp(), solution.getNumber(), false);
                }
            }
        });
        bannerContainer = (LinearLayout) findViewById(R.id.custom_banner_container);
        firstLoadingMessage = (TextView) findViewById(R.id.first_loading_message);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        routesErrorMessage = (TextView) findViewById(R.id.routes_error_message);

        app = (TheApp) ((Activity) context).getApplication();
    }

    @Override
    public void onLoadMoreRequested() {
        listener.onLoadMoreRequested();
    }

    /**
     * routeSearch must be non-null: the adapter ignores a null search, but getSortType is called
     * on it directly. loaded chooses between the sorted-range header and the loading header, and
     * also gates the footer updates after layout.
     */
    public void showResults(final RouteSearch routeSearch, final boolean loaded, final boolean scrollToTop) {
        adapter.setResults(routeSearch);

        firstLoadingMessage.setVisibility(View.GONE);
        routesList.setVisibility(View.VISIBLE);

        // Time sorting hides the header, while price and duration sorting show one. A sort type
        // other than 0, 1 or 2 leaves the tabs and header as they were.
        if (routeSearch.getSortType() == 0) {
            sortByTimeLabel.setBackgroundResource(R.drawable.toolbar_tab_selected_circled);
            sortByTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.top_color));
            sortByDurationLabel.setBackgroundResource(0);
            sortByDurationLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
            sortByPriceLabel.setBackgroundResource(0);
            sortByPriceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
            routesList.setHeader(null);
        }
        else if (routeSearch.getSortType() == 1) {
            // The range start and end fill the string's two format arguments, and the result is
            // lowercased.
            if (loaded)
                routesList.setHeader(getResources().getString(R.string.sortedbyprice_label, routeSearch.getSortedRangeStart(), routeSearch.getSortedRangeEnd()).toLowerCase());
            else
                routesList.setHeader(getResources().getString(R.string.loading_routes_label));

            sortByPriceLabel.setBackgroundResource(R.drawable.toolbar_tab_selected_circled);
            sortByPriceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.top_color));
            sortByTimeLabel.setBackgroundResource(0);
            sortByTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
            sortByDurationLabel.setBackgroundResource(0);
            sortByDurationLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
        }
        else if (routeSearch.getSortType() == 2) {
            if (loaded)
                routesList.setHeader(getResources().getString(R.string.sortedbyduration_label, routeSearch.getSortedRangeStart(), routeSearch.getSortedRangeEnd()).toLowerCase());
            else
                routesList.setHeader(getResources().getString(R.string.loading_routes_label));

            sortByDurationLabel.setBackgroundResource(R.drawable.toolbar_tab_selected_circled);
            sortByDurationLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.top_color));
            sortByTimeLabel.setBackgroundResource(0);
            sortByTimeLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
            sortByPriceLabel.setBackgroundResource(0);
            sortByPriceLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.tabs_color));
        }

        // Paddings are applied again after the background changes above, because setting a
        // background drawable can replace a view's padding.
        sortByTimeLabel.setPadding(getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing),
                0, getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing), 0);
        sortByPriceLabel.setPadding(getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing),
                0, getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing), 0);
        sortByDurationLabel.setPadding(getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing),
                0, getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing), 0);

        sortByTimeView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.balloon_radius),
                0, getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing));
        sortByPriceView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.balloon_radius),
                0, getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing));
        sortByDurationView.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.balloon_radius),
                0, getResources().getDimensionPixelOffset(R.dimen.searchbox_textview_spacing));

        sortTabsLayout.setVisibility(View.VISIBLE);

        /* run once the list has been laid out */
        routesList.post(new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    // The pull hint is enabled only when the search can load more and the list
                    // content overflows the view. When loaded is true, the loading footer is
                    // hidden either way.
                    if (routeSearch.canLoadMore() && routesList.isContentScrollable())
                        routesList.setCanLoadMoreEnabled(true);
                    routesList.setLoadingVisible(false);
                }
                if (scrollToTop)
                    routesList.setSelection(0);

                try {
                    // The count arrives as a string, e.g. "10" adds 10 to the running total.
                    loadedCount += Integer.parseInt(routeSearch.getResultsCount());
                }
                catch (NumberFormatException e) {
                    // non-numeric count: keep the previous total
                }
            }
        });
    }

    public void showError(String errorType, String errorMsg, final String errorURL) {
        int errid;

        if (errorMsg != null)
            routesErrorMessage.setText(errorMsg);
        else {
            // Without a message, the text comes from a string resource named after the error type:
            // for type X this is WEBSERVICE_ERROR_X. getIdentifier returns 0 when no such resource
            // exists, which falls back to the unknown-error string.
            errid = getResources().getIdentifier("WEBSERVICE_ERROR_" + errorType,
                    "string", packageName);
            if (errid == 0)
                errid = R.string.WEBSERVICE_ERROR_UNKNOWN;

            routesErrorMessage.setText(getResources().getString(errid));
        }

        // A given URL makes the message open it. For the two listed types, the message becomes a
        // padded button that opens this app's store page by package name. Any other case removes
        // an earlier click handler.
        if (errorURL != null)
            routesErrorMessage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(errorURL));
                    context.startActivity(intent);
                }
            });
        else if (errorType.equals("URL_NOT_FOUND") || errorType.equals("GET_ROUTES_EXTRA_NOT_ENABLED")) {
            routesErrorMessage.setBackgroundResource(R.drawable.button_with_shadow_bg);
            // These padding values are raw pixels, not scaled by density.
            routesErrorMessage.setPadding(50, 50, 50, 50);
            routesErrorMessage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    context.startActivity(intent);
                }
            });
        }
        else {
            routesErrorMessage.setOnClickListener(null);
        }

        // The error panel replaces every other part of the screen, including the results button
        // and sort tabs.
        resultsButtonLayout.setVisibility(View.GONE);
        sortTabsLayout.setVisibility(View.GONE);
        routesList.setVisibility(View.GONE);
        firstLoadingMessage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    public void showBanner(final PromoBanner banner) {
        // Nothing happens for premium users or a null banner, so the banner area keeps its
        // previous state.
        if (!app.getBilling().isPremium() && banner != null) {
            // A default banner hides the custom container and tells the listener to show its own
            // banner. The app flag is set to true only when the banner also has no id.
            if (banner.useDefaultBanner()) {
                listener.onBannerVisibilityChanged(View.VISIBLE);
                bannerContainer.setVisibility(View.GONE);
                if (banner.getId() == null)
                    app.setEnabled(true);
            }
            else {
                // Old views are removed first, so the container holds one banner. Showing it logs
                // "shown_" plus the banner id, and a click opens the banner URL and then logs
                // "clicked_" plus the id.
                bannerContainer.removeAllViews();
                bannerContainer.addView(banner.createView(context));
                bannerContainer.setVisibility(View.VISIBLE);
                app.getAnalytics().logSelectContent("banner", banner.getCampaign(), "shown_" + banner.getId(), 0L);
                bannerContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
                        context.startActivity(intent);
                        app.getAnalytics().logSelectContent("banner", banner.getCampaign(), "clicked_" + banner.getId(), 0L);
                    }
                });

                // A custom banner makes the listener hide its own banner, and the app flag is set
                // to false.
                listener.onBannerVisibilityChanged(View.GONE);
                app.setEnabled(false);
            }
        }
    }

    /**
     * With resetResults, the old rows are cleared and only the first-loading message shows. In
     * both cases the pull hint is turned off and the loading footer is requested. The list's pull
     * gesture then stays inactive until showResults turns the hint back on.
     */
    public void setLoading(boolean resetResults) {
        if (resetResults) {
            adapter.clearResults();
            routesList.setVisibility(View.GONE);
            firstLoadingMessage.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            resultsButtonLayout.setVisibility(View.GONE);
            sortTabsLayout.setVisibility(View.GONE);
            routesList.setHeader(null);
        }
        routesList.setCanLoadMoreEnabled(false);
        routesList.setLoadingVisible(true);
    }

    /**
     * routeSearch must be non-null. A null button info hides the button row.
     */
    public void setResultsButton(final RouteSearch routeSearch) {
        final RouteSearch.ResultsButtonInfo info = routeSearch.getResultsButton();

        if (info != null) {
            resultsButtonLayout.setVisibility(View.VISIBLE);
            resultsButtonLabel.setText(info.getLabel());
            // Without a URL only the label shows, and an earlier search's click handler is removed.
            if (info.getUrl() == null) {
                resultsButtonText.setVisibility(View.GONE);
                resultsButtonLayout.setOnClickListener(null);
            } else {
                resultsButtonText.setVisibility(View.VISIBLE);
                resultsButtonText.setText(info.getText());
                resultsButtonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (info.opensInBrowser()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
                            context.startActivity(intent);
                        }
                        else
                            listener.onResultsButtonClicked(info);
                        // Logged on every tap, whether the URL opened in the browser or went to
                        // the listener.
                        app.getAnalytics().logSelectContent("ui_action", "results_button", info.getText(), 0L);
                    }
                });
            }
        }
        else
            resultsButtonLayout.setVisibility(View.GONE);
    }
}
