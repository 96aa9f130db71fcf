/*
 * Hosts the home screen: a list fed by HomeListAdapter inside a pull-to-refresh container, and an
 * empty label shown instead of the list when it holds only the always-present trips header.
 * setFollowedTrips hands the trips to the adapter and calls updateVisibility, which rebuilds the
 * rows, picks list or empty label and stops the refresh spinner. Pull-to-refresh is enabled only
 * while trips exist and the list is scrolled fully to the top; pulls, row taps and icon taps all
 * reach the HomeActionListener.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.trip.RouteList;
import eu.ralmetix.oraritrenitalia.R;

public class HomeView extends RelativeLayout {

    /**
     * Callbacks raised both by this view and by the adapter's row icons.
     */
    public interface HomeActionListener {
        void onSearchOpened(String from, String to);
        void onSearchRemoved(String label, String key);
        void onFavouriteToggled(String key, boolean favourite);
        void onFollowedTripOpened(String code);
        void onFollowedTripRemoved(String label, String key);
        void onRefresh();
    }

    private TextView emptyLabel;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private HomeListAdapter adapter;
    /**
     * Set from the latest trips; gates pull-to-refresh in the scroll listener.
     */
    private boolean hasFollowedTrips;

    public HomeView(Context context, HomeActionListener listener) {
        super(context);

        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_home, this, true);

        // The context must be an Activity, because of this cast.
        this.adapter = new HomeListAdapter((Activity)context, listener);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Stays disabled until a scroll callback finds trips and the list at its top.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                listener.onRefresh();
            }
        });
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.trains_bg_color));

        listView = findViewById(R.id.home_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                HomeItem item = (HomeItem) listView.getItemAtPosition(position);
                // Header rows (type 100) do nothing; trips open by key, and every other type opens
                // a search with its two stations.
                if (item != null && item.getType() != 100) {
                    if (item.getType() == 101)
                        listener.onFollowedTripOpened(item.getKey());
                    else
                        listener.onSearchOpened(item.getDeparture(), item.getArrival());
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Noop
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The first row must be both first and flush with the top, so a list scrolled
                // partway into its first row keeps the drag for scrolling.
                refreshLayout.setEnabled(hasFollowedTrips && listView.getFirstVisiblePosition() == 0 &&
                        (listView.getChildAt(0) != null) && (listView.getChildAt(0).getTop() == 0));

            }
        });

        emptyLabel = findViewById(R.id.home_empty);
    }

    public void updateVisibility() {
        adapter.refresh();
        // More than one row means something beyond the trips header exists; e.g. no trips and no
        // searches give a count of 1, so the empty label shows.
        if (adapter.getCount() > 1) {
            emptyLabel.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Posted so the selection reset runs after the list has laid out the new rows.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionAfterHeaderView();
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
        }
        // Ends any refresh spinner started by a pull, whichever branch ran.
        refreshLayout.setRefreshing(false);
    }

    public void setFollowedTrips(RouteList trips, boolean hasMessages) {
        // trips must be non-null here, since its size is read.
        if (adapter != null) {
            adapter.setFollowedTrips(trips, hasMessages);
            hasFollowedTrips = (trips.size() > 0);
            updateVisibility();
        }
    }

}
