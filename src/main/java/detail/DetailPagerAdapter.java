/*
 * Serves four detail pages to a ViewPager and keeps the tabs strip in step with it. The trip and
 * its loaded flag are set with setTrip and read when pages are built, so refresh after setTrip
 * rebuilds the three content pages while the single MapView is reused. The map draws only once
 * onMapReady has delivered a GoogleMap; until then the stop and location setters just store their
 * inputs for the next drawMap. The host passes its lifecycle calls to the MapView through this
 * adapter, and clicks from the page views go on to PageDetailListener.
 */
package detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.stations.StationRepository;
import app.trains.StationsView;
import app.trip.Trip;
import app.ui.PriceTableView;
import eu.ralmetix.oraritrenitalia.R;
import trains.LocationTracker;
import ui.notifications.NotificationsView;

/**
 * Builds the detail pages of a trip (trip, prices, notifications and map), fills the tabs strip
 * and passes the pages' actions on to PageDetailListener. Each page view is tagged with its
 * Integer position.
 */
public class DetailPagerAdapter extends PagerAdapter implements StationsView.StationsListener,
        PriceTableView.TicketClickListener, NotificationsView.RepeatToggleListener, OnMapReadyCallback {

    public interface PageDetailListener {
        void onPageRefresh();
        void onFollowRequested();
        void onPageSelected(int index);
        void onFavouriteChanged(String code, boolean favourite);
        void onShareRequested();
        void showBuyDialog(String datasource, String returnYmdH, boolean buyInExternalBrowser, String origin);
        void onDetailClosed();
        void onShowAllStops(String train, String trainId);
    }

    /**
     * Indexed by page position, so its order must match the DetailPages constants.
     */
    private static final int[] TITLES = { R.string.detail_tab_trip, R.string.detail_tab_prices,
            R.string.detail_tab_notifications, R.string.detail_tab_map };

    private final Activity activity;
    private final PageDetailListener listener;
    private final LinearLayout tabs;
    /**
     * Set in startUpdate; until then tab clicks do nothing.
     */
    private ViewPager pager;
    private Trip trip;
    // The trip's details are loaded (fromUser of setTrip): the pages show them or say they are
    // missing instead of loading.
    private boolean loaded;
    /**
     * setPrimaryItem ignores positions equal to this, so the default page isn't reported when it
     * first shows.
     */
    private int selectedPage = DetailPages.DEFAULT_VIEW;

    private final MapView mapView;
    private GoogleMap map;
    private StationRepository stations;
    private LocationTracker locationTracker;

    public DetailPagerAdapter(Activity activity, PageDetailListener listener, LinearLayout tabs) {
        this.activity = activity;
        this.listener = listener;
        this.tabs = tabs;
        mapView = new MapView(activity);
        // Created with no saved state; the map arrives asynchronously in onMapReady.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
        for (int i = 0; i < TITLES.length; i++) {
            final int page = i;
            // Inflated without attaching and added below in order, so a tab's index in the strip
            // equals its page position.
            TextView tab = (TextView) activity.getLayoutInflater().inflate(R.layout.detail_tab, tabs, false);
            tab.setText(TITLES[i]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager != null)
                        pager.setCurrentItem(page);
                }
            });
            tabs.addView(tab);
        }
    }

    @Override
    public int getCount() {
        return DetailPages.PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // ViewPager calls this before instantiating pages, which gives the tabs a pager to move.
        pager = (ViewPager) container;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page;
        // Content pages are built from the current trip and loaded flag; any other position gets
        // the shared MapView.
        if (position == DetailPages.TRIP_VIEW)
            page = new StationsView(activity, this, trip, loaded);
        else if (position == DetailPages.PRICES_VIEW)
            page = new PriceTableView(activity, this, trip, loaded);
        else if (position == DetailPages.NOTIFICATION_VIEW)
            page = new NotificationsView(activity, this, trip, loaded);
        else
            page = mapView;
        // Tagged with the boxed position so a page can be found by its index.
        page.setTag(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The map page is kept and redrawn; the other pages are rebuilt from the trip.
        return object == mapView ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Called on every layout pass; the check reports each page change to the listener and the
        // tabs only once.
        if (position == selectedPage)
            return;
        selectedPage = position;
        for (int i = 0; i < tabs.getChildCount(); i++)
            tabs.getChildAt(i).setSelected(i == position);
        listener.onPageSelected(position);
    }

    public void setTrip(Trip trip, boolean fromUser) {
        this.trip = trip;
        // Pages already built keep the old trip until refresh rebuilds them.
        this.loaded = fromUser;
    }

    public void refresh() {
        // getItemPosition answers POSITION_NONE for the content pages, so this makes the pager
        // rebuild them.
        notifyDataSetChanged();
        drawMap();
    }

    public void showStops(StationRepository stations) {
        this.stations = stations;
        drawMap();
    }

    public void showMyLocation(LocationTracker locationTracker) {
        this.locationTracker = locationTracker;
        drawMap();
    }

    public void reloadMap() {
        drawMap();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        drawMap();
    }

    /**
     * A marker for each stop found in the station database, and the user's position once the
     * location permission is granted.
     */
    private void drawMap() {
        if (map == null)
            return;
        // Clearing first keeps repeated calls from stacking markers.
        map.clear();
        if (trip != null && stations != null) {
            // getLegs is iterated without a null check, so a trip drawn with stations set must
            // have legs.
            for (Trip.Leg leg : trip.getLegs()) {
                if (leg == null || !leg.hasStops())
                    continue;
                for (Trip.Leg.Stop stop : leg.getStops()) {
                    // Stops whose station isn't in the repository get no marker.
                    StationRepository.Station station = stop == null ? null : stations.findStation(stop.getStation());
                    if (station != null)
                        map.addMarker(new MarkerOptions()
                                .position(new LatLng(station.getLatitude(), station.getLongitude()))
                                .title(stop.getStation()));
                }
            }
        }
        // The location layer is turned on only with permission granted.
        if (locationTracker != null && locationTracker.hasLocationPermission()) {
            map.setLocationSource(locationTracker.getLocationSource());
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * These pass the host's lifecycle on to the MapView, which needs them to render and to free
     * its resources.
     */
    public void pause() {
        mapView.onPause();
    }

    public void resume() {
        mapView.onResume();
    }

    public void destroy() {
        mapView.onDestroy();
    }

    public void saveState(Bundle out) {
        mapView.onSaveInstanceState(out);
    }

    public void trimMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onShowMe() {
        // The trip page's onShowMe closes the detail through onDetailClosed.
        listener.onDetailClosed();
    }

    @Override
    public void onShare() {
        listener.onShareRequested();
    }

    @Override
    public void onFollow() {
        listener.onFollowRequested();
    }

    @Override
    public void onBuyTicket(String datasource, String returnYmdH, boolean external, String origin) {
        listener.showBuyDialog(datasource, returnYmdH, external, origin);
    }

    @Override
    public void onRefresh() {
        listener.onPageRefresh();
    }

    @Override
    public void onShowAllStops(String train, String trainId) {
        listener.onShowAllStops(train, trainId);
    }

    @Override
    public void onPricesBuyRequested(String datasource, String returnYmdH, boolean external, String origin) {
        // Buy requests from the trip page and the prices page both end in showBuyDialog.
        listener.showBuyDialog(datasource, returnYmdH, external, origin);
    }

    @Override
    public void onRepeatChanged(String trainKey, boolean newState) {
        // A repeat toggle is reported as a favourite change for the same key.
        listener.onFavouriteChanged(trainKey, newState);
    }
}
