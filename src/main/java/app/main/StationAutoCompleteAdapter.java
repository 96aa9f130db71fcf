/*
 * Builds the suggestion list shown under a station field: an optional header with recent station
 * names from the search history, then an optional header with nearby stations from the repository.
 * Each row is a Map with a "name" and a Float "distance"; a negative distance marks a header, zero
 * a recent station and a positive value a nearby station shown with its distance in km. loadItems
 * fills both the internal list and the adapter, and the filter hands back that same list for any
 * typed text.
 */
package app.main;

import android.content.Context;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Space;
import android.widget.TextView;

import app.history.StationSearchCallback;
import app.stations.StationRepository;

import eu.ralmetix.oraritrenitalia.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StationAutoCompleteAdapter extends ArrayAdapter {

    private final Context			context;
    private StationRepository 		stationDb = null;
    private StationSearchCallback   recentStations = null;
	/**
	 * Mirrors the adapter's contents; isEnabled indexes it directly, so it must stay in step with
	 * what addAll put into the adapter.
	 */
	private List					items = new ArrayList();

	public StationAutoCompleteAdapter(final Context context, StationRepository stationDb, StationSearchCallback recentStations) {
		super(context, R.layout.item_autocompletetextview);
		this.context = context;
		this.stationDb = stationDb;
		this.recentStations = recentStations;
	}

	/**
	 * Returns false when there is neither a recent nor a nearby station. With nearby data present
	 * the recent part is capped at 5 names, otherwise at 10.
	 */
	public boolean loadItems() {
		clear();
        items.clear();
		int recentQty = 10;
		// Null means no nearby data; an empty list still lowers the recent cap to 5 but adds no
		// nearby section.
		List nearby = stationDb.getNearbyStations();
		if (nearby != null) {
            recentQty = 5;
        }
		Set recent = recentStations.getRecentStations(recentQty);
		if (recent != null && recent.size() > 0) {
            // aggiungo le stazioni recenti
            items.add(new HashMap() {{
                put("name", context.getResources().getString(R.string.recent_stations));
                // -1 marks a header row, which isEnabled rejects.
                put("distance", -1f);
            }});
			for (Object n : recent) {
                items.add(new HashMap() {{
                    put("name", (String) n);
                    // 0 marks a recent station, shown without a distance.
                    put("distance", 0f);
                }});
			}
       	}
        // aggiungo le stazioni nearby
        if (nearby != null && nearby.size() > 0) {
            items.add(new HashMap() {{
                put("name", context.getResources().getString(R.string.nearby_stations));
                put("distance", -1f);
            }});
            // Added as they are: each element must be a Map with a "name" and a Float "distance",
            // since getView and isEnabled cast them.
            items.addAll(nearby);
        }
		addAll(items);

        return (items.size() > 0);
	}

    @Override
    public Filter getFilter() {
        // The typed text is ignored: every query yields the whole list and publishing only redraws
        // it, so the suggestions never narrow.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = items;
                filterResults.count = items.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
              // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_autocompletetextview, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.spacing = (Space) view.findViewById(R.id.spacing);
                viewHolder.header = (TextView) view.findViewById(R.id.header);
                viewHolder.distance = (TextView) view.findViewById(R.id.distance);
                viewHolder.station = (TextView) view.findViewById(R.id.station);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

		// Every part is hidden first because a recycled view may still show another kind of row.
		Map item = (Map) getItem(position);
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.spacing.setVisibility(View.GONE);
		holder.header.setVisibility(View.GONE);
		holder.distance.setVisibility(View.GONE);
		holder.station.setVisibility(View.GONE);
		// mostro il nome della card
		float distance = (float) item.get("distance");
		if (distance < 0) {
			holder.header.setText(item.get("name").toString());
			holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.spacing.setVisibility(View.VISIBLE);
            holder.station.setText(item.get("name").toString());
            holder.station.setVisibility(View.VISIBLE);
            // Example: 12.34f formats as "12.3km".
            if (distance > 0) {
                DecimalFormat df = new DecimalFormat("0.0");
                String distanceString = df.format(distance) + "km";
                holder.distance.setText(distanceString);
                holder.distance.setVisibility(View.VISIBLE);
            }
		}

            // imposto l'hide del keyboard al termine dell'onclick
            view.setOnTouchListener(new View.OnTouchListener() {
                 @Override
                 public boolean onTouch(View view, MotionEvent motionEvent) {
                     // On touch down the keyboard is hidden half a second later; returning false
                     // leaves the touch to normal click handling.
                     if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                         final IBinder token = view.getApplicationWindowToken();
                         // delay di 0.5 secondi
                         view.postDelayed(new Runnable() {
                             @Override
                             public void run() {
                                 ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
                             }
                         }, 500);
                     }
                     return false;
                 }
            });

        return view;
    }

    @Override
	public boolean isEnabled(int position) {
		// Reads items rather than getItem; header rows return false so they cannot be chosen.
		Map item = (Map) items.get(position);
		float distance = (float) item.get("distance");
		return !(distance < 0);
	}

	/**
	 * Child views cached as the row's tag so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		public Space spacing;
		public TextView header;
		public TextView distance;
		public TextView station;
	}
}
