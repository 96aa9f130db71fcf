/*
 * Binds trip search results to list rows, one row per trip. setResults replaces the adapter's
 * items with a search's entries and records whether prices exist. getView then reuses or inflates
 * a row and caches its child views in a ViewHolder. It fills in times, stations, a price balloon,
 * a status balloon taken from the first leg, and one label per leg. Taps on a row's duration,
 * car-rides label and price balloon go to the RoutesResultsListener given at construction.
 */
package eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.ralmetix.oraritrenitalia.R;

import app.trip.RouteSearch;
import app.trip.Trip;
import app.util.HtmlText;

public class RoutesResultsAdapter extends ArrayAdapter {
    private final Activity activity;
    private int rightMargin;
    private int paddingLeft;
    private int paddingRight;
    private LinearLayout.LayoutParams segmentLayoutParams;
    private RoutesResultsView.RoutesResultsListener listener;
    private View.OnClickListener clickListener;
    /**
     * Set by setResults from the last search. While it is false, every row shows the placeholder
     * price with the disabled balloon, whatever the trip's own price.
     */
    private boolean pricesAvailable;

    public RoutesResultsAdapter(Activity activity, RoutesResultsView.RoutesResultsListener listener) {
        super(activity, R.layout.item_routesresults);

        this.activity = activity;
        this.listener = listener;
        /* dimensions used by train labels */
        float density = activity.getResources().getDisplayMetrics().densityDpi / 160.0f;
        // Converts density-independent sizes to pixels, using densityDpi / 160 as the scale. At
        // 480 dpi the scale is 3.0, which gives a right margin of round(10.5) = 11, a left padding
        // of 9 and a right padding of round(28.5) = 29 pixels.
        this.rightMargin = Math.round((density * 3.5f));
        this.paddingLeft = Math.round((density * 3));
        this.paddingRight = Math.round((density * 9.5f));

        // Automatic refreshes are turned off here. clearResults and setResults each call
        // notifyDataSetChanged themselves once the list has changed.
        setNotifyOnChange(false);

        // One listener instance is shared by the duration text and the car-rides label of every
        // row, so both ask for details without saying which row was tapped.
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RoutesResultsAdapter.this.listener.onDetailsRequested();
            }
        };

        // Shared by all leg labels added in getView. Only the right margin separates consecutive
        // labels.
        segmentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        segmentLayoutParams.setMargins(0, 0, this.rightMargin, 0);
    }

    public void clearResults() {
        clear();
        notifyDataSetChanged();
    }

    public void setResults(RouteSearch routeSearch) {
        // A null search is ignored, so the current rows and the pricesAvailable flag stay as they
        // were.
        if (null == routeSearch)
            return;
        clear();
        addAll(routeSearch);
        pricesAvailable = routeSearch.hasPrices();
        notifyDataSetChanged();
    }

    /**
     * Holds the child views of one inflated row, so they are looked up once per row instead of on
     * every rebind. It is stored as the row view's tag.
     */
    static class ViewHolder {
        public RelativeLayout root;
        public TextView departureTime;
        public TextView nextDay;
        public TextView departureStation;
        public TextView arrivalTime;
        public TextView arrivalStation;
        public TextView price;
        public TextView status;
        public TextView duration;
        public LinearLayout trains;
        public TextView note;
        public TextView carRidesLabel;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Only a new row is inflated and wired. A recycled row already carries its ViewHolder and
        // its shared click listeners.
        if (view == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.item_routesresults, null);
            final ViewHolder element = new ViewHolder();
            element.root = (RelativeLayout) view;
            element.departureTime = (TextView) view.findViewById(R.id.dep_time);
            element.nextDay = (TextView) view.findViewById(R.id.next_day);
            element.departureStation = (TextView) view.findViewById(R.id.dep_station);
            element.arrivalTime = (TextView) view.findViewById(R.id.arr_time);
            element.arrivalStation = (TextView) view.findViewById(R.id.arr_station);
            element.price = (TextView) view.findViewById(R.id.price);
            element.duration = (TextView) view.findViewById(R.id.duration);
            element.duration.setOnClickListener(clickListener);
            element.status = (TextView) view.findViewById(R.id.status);
            element.trains = (LinearLayout) view.findViewById(R.id.trains);
            element.note = (TextView) view.findViewById(R.id.note);
            element.carRidesLabel = (TextView) view.findViewById(R.id.car_rides_results_label);
            element.carRidesLabel.setOnClickListener(clickListener);

            view.setTag(element);
        }

        final ViewHolder element = (ViewHolder) view.getTag();
        final Trip trip = (Trip) getItem(position);

        /* solution information */
        element.departureTime.setText(trip.getDepartureTime());
        element.departureTime.setTag(trip.getTimestamp());

        // The short date shows only when the trip's arrival is flagged as changed. The explicit
        // GONE branch clears it on a recycled row.
        if (trip.isArrivalChanged()) {
            element.nextDay.setVisibility(View.VISIBLE);
            element.nextDay.setText(trip.formatShortDate(true));
        }
        else
            element.nextDay.setVisibility(View.GONE);

        element.departureStation.setText(trip.getDepartureStation());
        element.arrivalTime.setText(trip.getArrivalTime());
        element.arrivalStation.setText(trip.getArrivalStation());
        element.price.setVisibility(View.VISIBLE);
        String price = trip.getPrice();
        // The cases are checked in order. No prices in the search gives the placeholder. A price
        // with a comma, e.g. "19,90", shows as "19,90€" on the highlighted balloon. OVER_DEP shows
        // its short string. Anything else, null included, shows the not-available string.
        if (!pricesAvailable) {
            element.price.setText("...? €");
            element.price.setBackgroundResource(R.drawable.balloon_disabled_bg);
        }
        else if (price != null && price.contains(",")) {
            element.price.setText(price + "€");
            element.price.setBackgroundResource(R.drawable.balloon_evidence_bg);
        }
        else if (price != null && price.equals("OVER_DEP")) {
            element.price.setText(activity.getResources().getString(R.string.OVER_DEP_SHORT));
            element.price.setBackgroundResource(R.drawable.balloon_disabled_bg);
        }
        else {
            element.price.setText(activity.getResources().getString(R.string.not_available_short));
            element.price.setBackgroundResource(R.drawable.balloon_disabled_bg);
        }

        element.duration.setText(trip.getDuration());

        Trip.Leg[] legs = trip.getLegs();

        /* default value */
        element.status.setVisibility(View.GONE);

        /* train information */
        element.trains.setTag(trip.getNumber());
        // Labels left by the trip previously bound to a recycled row are removed before this
        // trip's legs are added.
        element.trains.removeAllViews();

        // Car-ride rows make the duration clickable instead of the price, show the car-rides label
        // and use their own background.
        if (trip.isBlaBlaCar()) {
            element.price.setClickable(false);
            element.duration.setClickable(true);
            element.carRidesLabel.setVisibility(View.VISIBLE);
            element.root.setBackgroundResource(R.drawable.listitem_routesresults_bg_help);
        }
        else {
            // A new listener is made on each bind because it captures this row's trip. It selects
            // the solution with showPrice set to true, unlike a plain row tap.
            element.price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSolutionSelected(trip.getTimestamp(), trip.getNumber(), true);
                }
            });

            element.price.setClickable(true);
            element.duration.setClickable(false);
            element.carRidesLabel.setVisibility(View.GONE);
            element.root.setBackgroundResource(R.drawable.listitem_routesresults_bg);
        }

        // With null legs the row gets no leg labels and the status balloon stays hidden.
        if (legs != null) {
            for (int l = 0; l < legs.length; l++) {
                // Only the first leg's status decides the status balloon. A null status or any
                // other type leaves it hidden.
                if (l == 0) {
                    Trip.Leg.LegStatus status = legs[0].getStatus();
                    String type;
                    if (status != null && (type = status.getType()) != null) {
                        if (type.equals("LATE") || type.equals("CANCELLED")) {
                            element.status.setVisibility(View.VISIBLE);
                            element.status.setBackgroundResource(R.drawable.balloon_warning_bg);
                            element.status.setTextColor(0xFFFFFFFF);
                            // LATE shows the delay in minutes followed by an apostrophe, e.g. 12
                            // minutes as "12'".
                            if (type.equals("LATE"))
                                element.status.setText(String.valueOf(status.getDelayMinutes()) + "'");
                            else
                                element.status.setText("CANC");
                        }
                        else if (type.equals("POSSIBLE_STRIKE")) {
                            element.status.setVisibility(View.VISIBLE);
                            element.status.setBackgroundResource(R.drawable.balloon_yellow_bg);
                            element.status.setTextColor(0xFF000000);
                            element.status.setText(activity.getResources().getString(R.string.strike) + "?");
                        }
                        else if (type.equals("EARLY") || type.equals("ON_TIME")) {
                            element.status.setVisibility(View.VISIBLE);
                            element.status.setBackgroundResource(R.drawable.balloon_ontime_bg);
                            element.status.setTextColor(0xFFFFFFFF);
                            element.status.setText("ok");
                        }
                    }
                }

                String trainLabel = "<b>" + legs[l].getShortType() + "</b>";
                TextView trainTextView = new TextView(activity);
                trainTextView.setSingleLine();
                trainTextView.setTextColor(0xFFFFFFFF);
                trainTextView.setBackgroundResource(R.drawable.trainnumber_bg);
                trainTextView.setPadding(paddingLeft, 0, paddingRight, 0);
                // getDimension already returns pixels, so the value is passed with COMPLEX_UNIT_PX
                // to avoid scaling it twice.
                trainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.listviewitem_status_textsize));

                String name = legs[l].getName();
                // When a trip has at most three legs, every leg gets its name appended; otherwise
                // only the first leg does. A four-leg trip therefore shows one name and three bare
                // types. An empty name is never appended.
                if ((legs.length <= 3 || l == 0) && !name.equals(""))
                    trainLabel += " " + name;

                trainTextView.setText(HtmlText.fromHtml(trainLabel));
                element.trains.addView(trainTextView, segmentLayoutParams);
            }
        }

        element.note.setText(HtmlText.fromHtml(trip.getDisplayName()));

        return view;
    }
}
