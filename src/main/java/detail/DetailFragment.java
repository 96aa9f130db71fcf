/*
 * Shows one trip's details in a tabbed ViewPager: onCreateView inflates the layout, may add a
 * banner ad, and binds a DetailPagerAdapter whose pages call back through PageDetailListener. Most
 * of those callbacks are passed on to the host activity, which onAttach requires to implement
 * DetailListener. The host pushes data in through showTrip, showStops, showMyLocation and the
 * follow and share result methods, and can also call showEmptyState. The page to open first comes
 * from the arguments written by newInstance and is applied in onStart. A refreshing flag, together
 * with the menu saved in onCreateOptionsMenu, decides whether the refresh action is shown.
 */
package detail;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.stations.StationRepository;
import app.trains.StationsView;
import app.trip.Trip;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import app.util.ScreenUtils;

import trains.Analytics;
import trains.LocationTracker;

public class DetailFragment extends Fragment implements DetailPagerAdapter.PageDetailListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; only onDetailClosed checks it for
     * null, so the other forwarding methods assume the fragment is attached.
     */
    private DetailListener listener;
	private DetailPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Held from onCreateOptionsMenu so that later setRefreshing calls can update the refresh item;
     * it stays null until the menu is created.
     */
    private Menu menu;
    private RelativeLayout tripHeader;
    private LinearLayout controlsLayout;
    private TextView emptyDualPane;
    private AdView adView;
    /**
     * Set in onCreateView; both refresh paths log through it, so they rely on the view having been
     * created.
     */
    private Analytics tracker = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment never gets onCreateOptionsMenu, so the menu field would stay
        // null and the refresh item would never be updated.
        setHasOptionsMenu(true);
        TheApp application = (TheApp)getActivity().getApplication();
        tracker = application.getAnalytics();

        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        // These three views are filled in only by showTrip.
        dateText = (TextView)rootView.findViewById(R.id.date);
        depText = (TextView)rootView.findViewById(R.id.dep);
        arrText = (TextView)rootView.findViewById(R.id.arr);

        // Read the requested page from the arguments.
        if (savedInstanceState == null) {
            // Arguments are read only on first creation, so after recreation the field keeps
            // DetailPages.DEFAULT_VIEW unless setCreationView changes it. A missing key reads as 0.
            Bundle args = getArguments();
            if (args != null) {
                singlePaneCreationView = args.getInt(ARG_SINGLE_PANE_CREATION_VIEW);
            }
        }

        // Request ad.
        // Only if not purchased.
        if (!application.getBilling().isPremium() && !application.isBusy()) {
            // When the user is premium or the app is busy, adView stays null, and onPause,
            // onResume and onDestroy then skip it.
            adView = new AdView(getActivity());

            // Calculate ad dimension.
            int width = ScreenUtils.getWidthDp(getActivity().getWindowManager().getDefaultDisplay());
            // The screen width in dp sets the adaptive banner's size, and its height is used below
            // for the wrapper.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), width);

            adView.setAdSize(adSize);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            LinearLayout adWrapper = (LinearLayout) rootView.findViewById(R.id.banner_container);
            adWrapper.setVisibility(View.VISIBLE);
            // The wrapper is given the banner's exact pixel height so the layout keeps that space.
            LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    adSize.getHeightInPixels(getActivity()));
            adWrapper.setLayoutParams(adViewParams);
            adWrapper.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        tripHeader = (RelativeLayout) rootView.findViewById(R.id.trip_header);
        controlsLayout = (LinearLayout) rootView.findViewById(R.id.controls_layout);
        emptyDualPane = (TextView) rootView.findViewById(R.id.empty_dual_pane);

        LinearLayout tabs = (LinearLayout)rootView.findViewById(R.id.tabs);
        pagerAdapter = new DetailPagerAdapter(getActivity(), this, tabs);
		
		viewPager = (ViewPager)rootView.findViewById(R.id.viewpager);
        // Keeps up to two pages on each side of the current one alive instead of rebuilding them
        // on each swipe.
        viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		// Page changes made by swiping or by setCurrentItem are routed to onPageChanged.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
		        onPageChanged(i);
			}
		});

		return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (DetailListener)activity; 
        }
        catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a wrong host fails as soon as it is
            // attached.
            throw new ClassCastException(activity.toString() + " must implement IDetailListener");
        }
    }
    
	@Override
	public void onDetach() {
		super.onDetach();
        listener = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onDestroy() {
        // Both objects are null-checked: adView is null when no ad was created, and pagerAdapter
        // is null if the view was never built.
        if (adView != null)
            adView.destroy();
	    super.onDestroy();
        if (pagerAdapter != null)
            pagerAdapter.destroy();
	}
		
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    this.menu = menu;
        // Applies the current refreshing flag as soon as the menu exists, so a setRefreshing call
        // made earlier takes effect here.
        updateRefreshItem();
	}	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshDetails();
                tracker.logSelectContent("ui_action", "refresh_details_by_button", null, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageRefresh() {
        refreshDetails();
        tracker.logSelectContent("ui_action", "refresh_details_by_swipe", null, null);
    }

    private void refreshDetails() {
        // Clears the flag first, which hides the refresh action until a later showTrip with
        // fromUser sets it again, and then asks the host to reload.
        setRefreshing(false);
        listener.onRefreshRequested();
    }

	@Override
	public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
        pagerAdapter.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
        TheApp application = (TheApp)getActivity().getApplication();
        // In the dual pane nothing is resumed here unless the app is busy.
        if (!application.isBusy() && getId() == getResources().getIdentifier("detail_dual", "id", getActivity().getPackageName()))
            return;
        if (adView != null)
            adView.resume();
        pagerAdapter.resume();
        listener.onResumed();
	}

	@Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The adapter writes its own state into the same bundle the fragment saves.
        pagerAdapter.saveState(out);
    }

    public int getCurrentPage() {
        // Before the view exists this reports DetailPages.DEFAULT_VIEW.
        if (viewPager != null)
            return viewPager.getCurrentItem();
        else
            return DetailPages.DEFAULT_VIEW;
    }

    @Override
    public void onStart() {
        super.onStart();
        // DEFAULT_VIEW means no page was requested, so the pager is left on its current item.
        // Example: a creation view of TRIP_VIEW with TRIP_VIEW already current still calls
        // selectPage, which then goes through onPageChanged.
        if (singlePaneCreationView != DetailPages.DEFAULT_VIEW) {
            int cur_page = viewPager.getCurrentItem();
            // Reselects the creation page when another page is showing. DetailPages.TRIP_VIEW is always
            // reselected, even when it is already current.
            if (cur_page != singlePaneCreationView || singlePaneCreationView == DetailPages.TRIP_VIEW)
                selectPage(singlePaneCreationView);
        }
    }

    public void reloadPages() {
        pagerAdapter.refresh();
    }
    
    private void onPageChanged(int i) {
        TheApp application = (TheApp) getActivity().getApplication();
        application.isBusy();
    }

    public void refreshMap() {
        Log.d("TRENIT", "refreshMap");
        pagerAdapter.reloadMap();
    }

    @Override
    public void onFollowRequested() {
        listener.onFollowRequested();
    }

    @Override
    public void onPageSelected(int index) {
        listener.onPageSelected(index);
    }

    public void showFollowResult(String message, boolean showMe) {

        // The trip page is looked up by its tag; if no matching view is found, the message is
        // dropped.
        StationsView sv = (StationsView) viewPager.findViewWithTag(DetailPages.TRIP_VIEW);
        if (sv != null)
            sv.showFollowResult(message, showMe);
    }

    @Override
    public void onFavouriteChanged(String code, boolean favourite) {
        listener.onFavouriteChanged(code, favourite);
    }

    @Override
    public void onShareRequested() {
        listener.onShareRequested();
    }

    @Override
    public void showBuyDialog(String datasource, String returnYmdH, boolean buyInExternalBrowser, String origin) {
        listener.showBuyDialog(datasource, returnYmdH, buyInExternalBrowser, origin);
    }

    public void showShareResult(String message) {
        StationsView sv = (StationsView) viewPager.findViewWithTag(DetailPages.TRIP_VIEW);
        if (sv != null)
            sv.showShareResult(message);
    }

    @Override
    public void onDetailClosed() {
        if (listener != null)
            listener.onDetailClosed();
    }

    public void showMyLocation(LocationTracker locationTracker) {
        pagerAdapter.showMyLocation(locationTracker);
    }

    @Override
    public void onShowAllStops(String train, String trainId) {
        listener.onShowAllStops(train, trainId);
    }

    /**
     * Distribute received details among pages.
     */
    public void showTrip(Trip trip, boolean fromUser) {

        // Shows the header and controls and hides the empty message, the reverse of
        // showEmptyState.
        tripHeader.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);
        emptyDualPane.setVisibility(View.GONE);

        // The trip is handed over before refresh, so the pages redraw with the new data.
        pagerAdapter.setTrip(trip, fromUser);

        pagerAdapter.refresh();
        // Only trips loaded by the user change the flag: the refresh action is shown when the trip
        // has a reservation hint and hidden otherwise.
        if (fromUser)
            setRefreshing(trip.hasReservationHint());

        // The date line is blank for a national trip that has a code; otherwise it is the weekday,
        // then a line break, then the short date.
        String weekday = trip.hasCode() && trip.isNational() ? "" : trip.getWeekday() +"\n"+ trip.formatShortDate(false);
        dateText.setText(weekday);

        String dep = trip.getDepartureTime() + " " + trip.getDepartureStation();
        depText.setText(dep);

        String arr = trip.getArrivalTime() + " " + trip.getArrivalStation();
        arrText.setText(arr);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (pagerAdapter != null)
            pagerAdapter.trimMemory();
    }

    /**
     * Starts false, so the refresh action stays hidden until showTrip or setRefreshing turns it
     * on.
     */
    private boolean refreshing = false;
    /**
     * The page to select in onStart; DEFAULT_VIEW means none was requested.
     */
    private int singlePaneCreationView = DetailPages.DEFAULT_VIEW;

    private static final String ARG_SINGLE_PANE_CREATION_VIEW = "singlePaneCreationView";
    TextView dateText;
    TextView depText;
    TextView arrText;

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Before the menu exists only the flag is stored; onCreateOptionsMenu applies it later.
        if (menu != null)
            updateRefreshItem();
    }

    private void updateRefreshItem() {
        if (menu != null) {
            // When refreshing, the action is made visible and enabled; otherwise it is only
            // hidden, and its enabled state is left unchanged.
            if (refreshing) {
                menu.findItem(R.id.action_refresh).setVisible(true);
                menu.findItem(R.id.action_refresh).setEnabled(true);
            } else {
                menu.findItem(R.id.action_refresh).setVisible(false);
            }
        }
    }

    // Create new instace.
    public static DetailFragment newInstance(int creationView) {
        // The page goes into the arguments, which onCreateView reads only when there is no saved
        // state.
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SINGLE_PANE_CREATION_VIEW, creationView);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the trip header and controls and shows the placeholder text instead, for when no trip
     * is loaded.
     */
    public void showEmptyState() {
        tripHeader.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);
        emptyDualPane.setVisibility(View.VISIBLE);
    }

    public void showStops(StationRepository sr) {
        pagerAdapter.showStops(sr);
    }

    /**
     * Takes effect at the next onStart, which selects this page if it differs from the current
     * one.
     */
    public void setCreationView(int view) {
        singlePaneCreationView = view;
    }

    public void selectPage(int tab) {
        if (viewPager != null) {
            // setCurrentItem reaches onPageChanged through the page change listener; when the tab
            // is already current the listener is not called, so onPageChanged is called directly.
            if (tab != viewPager.getCurrentItem())
                viewPager.setCurrentItem(tab);
            else
                onPageChanged(tab);
        }
    }
}
