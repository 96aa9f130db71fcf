/*
 * Builds the trip detail screen for one Trip. It shows a header with the duration or following
 * text and the number of changes, then a share header. Below that is a table with, for each leg,
 * an intro row followed by a stop header and one row per stop. The constructor builds everything
 * in one pass and wires buttons that only forward to the StationsListener supplied by the host,
 * which carries out refresh, follow, share, ticket and all-stops actions. Follow and share clicks
 * put their button layouts into a busy state that lasts until the host calls showFollowResult or
 * showShareResult, which clear it and show a snackbar.
 */
package app.trains;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.trip.Trip;
import app.util.HtmlText;
import trains.Analytics;

/**
 * Inflates view_stations into itself with attachToRoot true, so this RelativeLayout is the parent
 * of the inflated hierarchy and findViewById on it reaches every child used below.
 */
public class StationsView extends RelativeLayout {

	/**
	 * Used for resources and cast to Activity to reach the application's analytics, so it must be
	 * an Activity whose application is TheApp, or the casts throw ClassCastException.
	 */
	Context context;
	TableLayout table;
	/**
	 * Reused by addLegRow and addStopRows to inflate each table row against the table as parent
	 * without attaching it.
	 */
	LayoutInflater inflater;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Receives every user action from this view; the view itself performs none of them.
	 */
	StationsListener listener;
	/**
	 * Number of legs in the trip; legCount - 1 is the number of train changes shown in the header.
	 */
	int legCount;

    public interface StationsListener {
    	public void onShowMe();
        public void onShare();
        public void onFollow();
        /**
         * At the one call site the first argument is trip.getDatasource(), the second is the
         * computed year-month-day-hour string or null, and source is the literal "stations".
         */
        public void onBuyTicket(String tripDate, String departureDate, boolean eurostar, String source);
        public void onRefresh();
        public void onShowAllStops(String train, String trainId);
    }

	/**
	 * With a null trip the constructor returns right after super, leaving the view empty and its
	 * fields unset. userDate tells whether the trip is for a date the user chose; it selects the
	 * stops-unavailable text and allows the ticket box.
	 */
	public StationsView(Context context, StationsListener stationsListener, Trip trip, boolean userDate) {
        super(context);
        if (trip == null) {
        	return;
		}
	    this.context = context;
        this.listener = stationsListener;
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.view_stations, this, true);

		// Refresh action
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only forwards the gesture to the host; nothing here stops the refresh spinner.
                listener.onRefresh();
            }
        });
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.trains_bg_color));
        // Pull-to-refresh works only when the trip has a reservation hint; otherwise the gesture
        // is ignored.
        refreshLayout.setEnabled(trip.hasReservationHint());

		// Trip details
		Trip.Leg leg;
		Trip.Leg[] legs = trip.getLegs();
		legCount = legs.length;
		String durationInfo;
		// A trip without a code shows "duration label: duration", while a trip with a code shows
		// the currently-following text; the same string is reused in the share header below.
		if (!trip.hasCode())
			durationInfo = getResources().getString(R.string.trip_duration_label) + ": " + trip.getDuration();
		else {
			durationInfo = getResources().getString(R.string.currently_following);
		}
		String tripInfo = durationInfo;
		// For example, three legs add a second line "changes: 2", and a single leg adds nothing.
		if (legCount > 1) {
            tripInfo += "<br>" + getResources().getString(R.string.train_changes) + ": " + String.valueOf(legCount - 1);
		}
		TextView textView = findViewById(R.id.header_info);
		textView.setText(HtmlText.fromHtml(tripInfo));

        // Share header
        textView = findViewById(R.id.share_header_date);
        // The share header repeats the short date and the duration or following line in italics,
        // then departure and arrival time and station in bold on two lines; the text is passed
        // through HTML so the i, b and br tags render.
        textView.setText(HtmlText.fromHtml("<i>" + trip.formatShortDate(false) + " / " + durationInfo + "</i>"));
        textView = findViewById(R.id.share_header_stations);
        String s = "<b>";
        s += trip.getDepartureTime() + " " + trip.getDepartureStation() + "<br>";
        s += trip.getArrivalTime() + " " + trip.getArrivalStation() + "</b>";
        textView.setText(HtmlText.fromHtml(s));

		table = findViewById(R.id.table_layout);
		// Drops any rows left from the layout resource, so the table holds only the rows built
		// below.
		table.removeAllViews();
        // Column 1 may shrink so long text wraps instead of widening the row, and column 5 takes
        // the leftover width.
        table.setColumnShrinkable(1, true);
        table.setColumnStretchable(5, true);

        // Analytics
        final Analytics analytics = ((TheApp) ((Activity) this.context).getApplication()).getAnalytics();

		// Populate table of stations
		for (int i = 0; i < legs.length; i++) {

			leg = legs[i];

			// Each leg appends its intro row first, then, when it has stops, a header row and its
			// stop rows, so the table lists legs in trip order.
			addLegRow(leg, i, userDate, table);

			if (leg != null) {

				if (leg.hasStops()) {

					addStopRows(leg, table);

				}
			}

		}

        // Follow functions
        if (!trip.hasCode()) {
	    	// Share
            textView = (TextView) findViewById(R.id.share_label);
            // A trip without a code is not followed yet, so the share label is hidden and the
            // follow button is shown.
            textView.setVisibility(View.GONE);
            // Follow
            CardView followButton = (CardView) findViewById(R.id.follow_button);
            final RelativeLayout followButtonLayout = (RelativeLayout) findViewById(R.id.follow_button_layout);
            followButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The layout stays disabled from this click until the host calls
                    // showFollowResult, which enables it again.
                    followButtonLayout.setEnabled(false);
                    followTrip();
                    analytics.logSelectContent("ui_action","follow_button", null, null);
                }
            });
            followButton.setVisibility(View.VISIBLE);
        }
        // The share button is shown only for trips that are not national.
        if (!trip.isNational()) {
            // Share
            CardView shareButton = findViewById(R.id.share_button);
            final RelativeLayout shareButtonLayout = (RelativeLayout) findViewById(R.id.share_button_layout);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays selected until the host calls showShareResult.
                    shareButtonLayout.setSelected(true);
                    shareTrip();
                    analytics.logSelectContent("ui_action","share_trip_button", null, null);
                }
            });
            shareButton.setVisibility(View.VISIBLE);
        }
		// Buy tickets button
		if (userDate) {
			String price = trip.getPrice();
			// The ticket box appears only for a user-chosen date and a price containing a comma;
			// for example "19,90" becomes the from_price text plus " 19,90€". A null or comma-free
			// price shows no ticket box.
			if (price != null && price.contains(",")) {
				String ticketDate = trip.getTicketDate();
				String info = getResources().getString(R.string.from_price) + " " + price + "€";
				TextView ticketInfo = findViewById(R.id.ticket_info);
				// The ticket date, when present, replaces the generic tickets-available text as
				// the first line.
				if (ticketDate != null)
					ticketInfo.setText(ticketDate + "\n" + info);
				else
					ticketInfo.setText(getResources().getString(R.string.tickets_available) + "\n" + info);
				LinearLayout ticketView = findViewById(R.id.ticket);
				ticketView.setVisibility(View.VISIBLE);
	            CardView ticketButton = findViewById(R.id.ticket_button);
				ticketButton.setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View v) {
		    		    // Departure date in Italian local time
                        Calendar c = Calendar.getInstance(Locale.ITALY);
                        // The calendar uses the Rome time zone so its date fields give the Italian
                        // local date whatever the device zone is.
                        TimeZone tzInItaly = TimeZone.getTimeZone("Europe/Rome");
                        c.setTimeZone(tzInItaly);
                        long trainDepartureTimestamp = trip.getTimestamp();
                        // The trip timestamp is in seconds, so it is converted to milliseconds.
                        c.setTimeInMillis(trainDepartureTimestamp * 1000L);
                        String departureDate = null;
                        String departureTime = trip.getDepartureTime();
                        String arrivalTime = trip.getArrivalTime();
                        if (departureTime != null && arrivalTime != null) {
                            // Times are compared as "HH:mm" strings, so a departure that sorts
                            // after the arrival marks an overnight trip; "23:10" against "06:05"
                            // moves the date forward one day.
                            if (departureTime.compareTo(arrivalTime) > 0) {
                                c.add(Calendar.DATE, 1);
                            }
                            // Builds zero-padded year-month-day plus the first two characters of
                            // the arrival time; in the overnight example this is the next day
                            // followed by "-06". If either time is null, departureDate stays null.
                            departureDate = String.format(Locale.US, "%02d", c.get(Calendar.YEAR)) + "-" +
                            String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1) + "-" +
                            String.format(Locale.US, "%02d", c.get(Calendar.DATE)) + "-" + arrivalTime.substring(0, 2);
                        }
                        boolean eurostar = false;
                        // The eurostar flag is set when the ticket number contains "EB".
                        if (trip.getTicketNumber() != null && trip.getTicketNumber().contains("EB"))
                        	eurostar = true;
                        listener.onBuyTicket(trip.getDatasource(), departureDate, eurostar, "stations");
                        ((TheApp) ((Activity) context).getApplication()).getAnalytics().logSelectContent(
                                "ui_action", "buy_ticket_button_stations", trip.getDatasource(), null);
		            }
		        });
			}
        }

	}

	/**
	 * Inflates and appends one intro row for leg j, holding the train name, note icons, an
	 * optional all-stops link, the status block and a loading or unavailable line. Its getters are
	 * called directly, so leg must be non-null.
	 */
	@SuppressWarnings("deprecation")
    @SuppressLint("SetTextI18n")
	private void addLegRow(Trip.Leg leg, int j, boolean userDate, TableLayout table) {

		String type, number;
        final String name;

		TableRow row = (TableRow) inflater.inflate(R.layout.row_intro_stations, table, false);

		TextView trainNameText = row.findViewById(R.id.train_name);
		// The short type is the fallback when the full type is null; for example, short type "R"
		// with name "123" gives "R 123".
		type = leg.getType() != null ? leg.getType() : leg.getShortType();
		number = " " + leg.getName();
        name = type + number;
		trainNameText.setText(name);

        // Notes
        LinearLayout notesLayout = row.findViewById(R.id.notes);
        String[] notes = leg.getNotes();
        if (notes != null) {
            // Generate notes rectangles if any
            for (int i = 0; i < notes.length; i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setBackgroundResource(R.drawable.note_bg);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(10, 0, 0, 0);
                // Looks up a drawable named after the note code plus "_rect". getIdentifier
                // returns 0 when none exists, and then the icon shows only the note_bg background,
                // still with its 10-pixel left margin.
                int resId = getResources().getIdentifier(notes[i] + "_rect", "drawable", getContext().getPackageName());
                if (resId != 0)
                	imageView.setImageResource(resId);
                notesLayout.addView(imageView, params);
            }
            // Tag the notes layout with the leg index
            notesLayout.setTag("notes_" + j);

        }

		// Show all stops
		if (leg.hasAllStopsLink()) {
			TextView allStops = row.findViewById(R.id.all_stops);
			allStops.setVisibility(View.VISIBLE);
			// The link text is underlined through HTML; a click sends the full train name and the
			// leg's train ID to the host.
			allStops.setText(Html.fromHtml("<u>" + getResources().getString(R.string.all_stops) + "</u>"));
			// Handle button responses
			allStops.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onShowAllStops(name, leg.getTrainId());
					((TheApp) ((Activity) context).getApplication()).getAnalytics()
                            .logSelectContent("ui_action", "show_all_stops", null, null);
				}
			});
		}
		// Status info, if any
        if (leg.hasStatus())
            addLegStatus(row, leg);
		// Check if there are stations
		TextView loadingStations = row.findViewById(R.id.loading_stations);
		// A leg without stops keeps this line visible. For a user date it shows italic unavailable
		// text; otherwise it keeps the layout's own text and sets the leg box params again, which
		// requests a new layout pass.
		if (!leg.hasStops()) {
			// Stations not available for a user date
			if (userDate) {
                loadingStations.setText(HtmlText.fromHtml("<i>" + getResources().getString(R.string.stations_not_available) + "</i>"));
            }
			else {
                // Reapply the leg box layout params
                LinearLayout legLayout = row.findViewById(R.id.leg_intro);
                TableRow.LayoutParams param = (TableRow.LayoutParams) legLayout.getLayoutParams();
                legLayout.setLayoutParams(param);
            }
			loadingStations.setVisibility(VISIBLE);
		}
		else
            loadingStations.setVisibility(GONE);

		// Add leg row
		table.addView(row);

	}

	/**
	 * Fills the status parts of a leg row from leg.getStatus(): orientation, note, then a status
	 * line made of a label balloon and location text. Each part is shown only when it has content
	 * and otherwise keeps the layout's default visibility. The status must be non-null.
	 */
	@SuppressWarnings("deprecation")
    private void addLegStatus(TableRow row, Trip.Leg leg) {
        String loc;
	    Trip.Leg.LegStatus status = leg.getStatus();
		if ((loc = status.getOrientation()) != null) {
		    TextView originView = row.findViewById(R.id.orientation);
		    originView.setText(HtmlText.fromHtml(loc));
		    originView.setVisibility(View.VISIBLE);
        }
		// Status note
		String note = status.getNote();
		if (note != null) {
		    TextView noteView = row.findViewById(R.id.status_note);
		    noteView.setText(HtmlText.fromHtml(note));
		    noteView.setVisibility(View.VISIBLE);
        }
		// Status line
		String type = status.getType();
		if (type != null) {
		    LinearLayout statusLine = row.findViewById(R.id.train_status);
		    TextView txStatus = statusLine.findViewById(R.id.status_info);
		    TextView txLocation = statusLine.findViewById(R.id.location_info);
            statusLine.setVisibility(VISIBLE);
		    // statusLabel is plain text and locationLabel is HTML; each is shown only if the type
		    // branches below leave it non-empty.
		    String statusLabel = "";
            String locationLabel = "";
		    // NOT_DEPARTED sets only the italic not-departed location text.
		    if (type.equals("NOT_DEPARTED"))
                locationLabel = "<i>" + getResources().getString(R.string.not_departed_label) + "</i>";
			else if (type.equals("CANCELLED"))
            {
				// Show warning only if no note
				if (note == null) {
				    // A cancellation shows the warning balloon unless a note exists; with a note
				    // the whole status line is hidden and the note alone explains it.
				    txStatus.setBackgroundResource(R.drawable.balloon_warning_bg);
                    statusLabel += getResources().getString(R.string.cancelled_label);
				}
				else
				    statusLine.setVisibility(GONE);
			}
			// Possible strike shows no labels
			else if (!type.equals("POSSIBLE_STRIKE"))
            {
				// A completed leg with no update time and zero delay shows only the arrived text;
				// otherwise a colon is added, giving for example "arrived: late 5'".
				if (type.equals("LEG_COMPLETED"))
	            {
					statusLabel = getResources().getString(R.string.arrived_label);
					// The colon is added only when text follows: a delay, or on-time text when an
					// update exists.
					if (status.getUpdated() != null || status.getDelayMinutes() != 0)
	                    statusLabel += ": ";
				}
				else
	            {
					String location = "";
					// For a train under way, an update time of 10:32 and a location X give "update
					// 10:32 @ X" in italics, and either part may be missing.
					if (status.getUpdated() != null)
						location = getResources().getString(R.string.update_label) + " " + status.getUpdated() + " ";
					if (status.getLocation() != null)
					    location += "<b>@</b> " + status.getLocation();
					if (location != "")
	                    locationLabel = "<i>" + location + "</i>";
				}
				// NOT_UPDATED skips the delay part, so at most the location text appears.
				if (!type.equals("NOT_UPDATED")) {
				    // Delay
					int delay = status.getDelayMinutes();
					// A delay of 5 gives "late 5'" on the warning balloon, and -2 gives "early 2'"
					// on the on-time balloon. A delay of 0 gives the on-time text only when an
					// update time exists; otherwise the label stays empty and is never shown.
					if (delay > 0) {
					    txStatus.setBackgroundResource(R.drawable.balloon_warning_bg);
	                    String s = String.valueOf(delay);
	                    s += "'";
	                    statusLabel += getResources().getString(R.string.late_label) + " " + s;
					}
					else {
					    txStatus.setBackgroundResource(R.drawable.balloon_ontime_bg);
						if (delay < 0) {
	                        String s = String.valueOf(Math.abs(delay));
	                        s += "'";
	                        statusLabel += getResources().getString(R.string.early_label) + " " + s;
						}
						else if (status.getUpdated() != null)
	                        statusLabel += getResources().getString(R.string.ontime_label);
					}
				}
			}
			if (!statusLabel.equals("")) {
			    txStatus.setText(statusLabel);
			    txStatus.setVisibility(VISIBLE);
            }
			if (!locationLabel.equals("")) {
			    txLocation.setText(HtmlText.fromHtml(locationLabel));
			    txLocation.setVisibility(VISIBLE);
            }
		}
	}

	/**
	 * Appends one header row for the leg, then one row per stop with times, platform, status, a
	 * route icon and text colours that dim columns that do not apply.
	 */
	@SuppressWarnings("deprecation")
	private void addStopRows(Trip.Leg leg, TableLayout table) {

		Trip.Leg.Stop[] stops = leg.getStops();

		// Table header
        TableRow row1 = (TableRow) inflater.inflate(R.layout.row_header_stations, table, false);
		TextView stationText = row1.findViewById(R.id.stn);
		TextView arrivalText = row1.findViewById(R.id.arr);
		TextView departureText = row1.findViewById(R.id.dep);
		TextView platformText = row1.findViewById(R.id.plf);
		TextView infoText = row1.findViewById(R.id.info);
		// The info column header is cleared when the leg has no all-stops link.
		if (!leg.hasAllStopsLink())
			infoText.setText("");

		// Add header row
		table.addView(row1);

		// Text color for origin, middle and destination stops
		// which are not departure or arrival station
	    int origColor = ContextCompat.getColor(getContext(), R.color.orig_dest_row_text);

		// Add station rows
		for (int i = 0; i < stops.length; i++) {

            // Each stop gets a freshly inflated row, so colours and typefaces start from the
            // layout defaults.
            row1 = (TableRow) inflater.inflate(R.layout.row_station, table, false);

			ImageView imageView = row1.findViewById(R.id.stn_icon);

			stationText = row1.findViewById(R.id.stn);
			arrivalText = row1.findViewById(R.id.arr);
			departureText = row1.findViewById(R.id.dep);
			platformText = row1.findViewById(R.id.plf);
			infoText = row1.findViewById(R.id.info);

			if (stops[i] == null) {
				stationText.setText("");
				arrivalText.setText("");
				departureText.setText("");
				platformText.setText("");
				infoText.setText("");
			}
			else {

				stationText.setText(stops[i].getStation());
				arrivalText.setText(stops[i].getArrival());
				departureText.setText(stops[i].getDeparture());
				platformText.setText(stops[i].getPlatform());
				// Platform change is shown bold in the top color
				if (stops[i].isPlatformChanged()) {
					// A changed platform is shown bold in the top colour; otherwise normal black
					// is set explicitly.
					platformText.setTypeface(null, Typeface.BOLD);
                    platformText.setTextColor(ContextCompat.getColor(getContext(), R.color.top_color));
				}
				else {
					platformText.setTypeface(null, Typeface.NORMAL);
					platformText.setTextColor(Color.BLACK);
				}

				String statusCode = stops[i].getStatusCode();
				if (statusCode != null) {
                    // Status code "C" is coloured as a warning, but the icon rules below may later
                    // reset the info colour to the dimmed colour for origin or destination rows.
                    infoText.setText(stops[i].getStatusText(getResources()));
					if (statusCode.equals("C"))
                        infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.train_status_warning));
				}

				// White background for even rows
                if (i % 2 == 0) {
                    // Rows 0, 2, 4 and so on get a white background, and odd rows keep the
                    // layout's background.
                    row1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

				// Icon rules are checked in order: first stop, departure station, last stop,
				// arrival station, otherwise middle. A first stop that is not the leg's departure
				// is the train's origin before the boarded part, so its station, departure and
				// info are dimmed. A last stop that is not the leg's arrival is dimmed in the same
				// way.
				String station = stops[i].getStation();
                // A passed stop picks the "reached" variant of each icon.
                boolean stopPassed = stops[i].hasPassed();

				// Station icon
                if (i == 0) {
                	// First station is departure and origin
                    if (station.equals(leg.getDepartureStation())) {
                        imageView.setImageResource(stopPassed ? R.drawable.stn_dep_orig_reached : R.drawable.stn_dep_orig);
						// Arrival time is not relevant for departure
						arrivalText.setTextColor(origColor);
                    }
					// First station is origin but not departure
					else {
                        imageView.setImageResource(stopPassed ? R.drawable.stn_orig_non_dep_reached : R.drawable.stn_orig_non_dep);
                        stationText.setTextColor(origColor);
						departureText.setTextColor(origColor);
						infoText.setTextColor(origColor);
					}
                }
                else if (station.equals(leg.getDepartureStation())) {
                    // Departure is not origin
                    imageView.setImageResource(stopPassed ? R.drawable.stn_dep_non_orig_reached : R.drawable.stn_dep_non_orig);
                    // Arrival time is not relevant for departure
                    arrivalText.setTextColor(origColor);
                }
                else if (i == stops.length - 1) {
                	// Last station is arrival and destination
                	if (station.equals(leg.getArrivalStation())) {
                		imageView.setImageResource(stopPassed ? R.drawable.stn_arr_dest_reached : R.drawable.stn_arr_dest);
                        // Departure time is not relevant for arrival
                        departureText.setTextColor(origColor);
					}
					// Last station is destination but not arrival
					else {
						imageView.setImageResource(stopPassed ? R.drawable.stn_dest_non_arr_reached : R.drawable.stn_dest_non_arr);
						stationText.setTextColor(origColor);
						arrivalText.setTextColor(origColor);
						infoText.setTextColor(origColor);
					}
				}
                else if (station.equals(leg.getArrivalStation())) {
                    // Arrival is not destination
                    imageView.setImageResource(stopPassed ? R.drawable.stn_arr_non_dest_reached : R.drawable.stn_arr_non_dest);
                    // Departure time is not relevant for arrival
                    departureText.setTextColor(origColor);
                }
                else {
                    // For a middle stop, any time shown as "--:--" is dimmed.
                    imageView.setImageResource(stopPassed ? R.drawable.stn_middle_reached : R.drawable.stn_middle);
                    // Dim missing times
                    if (stops[i].getDeparture().equals("--:--"))
                        departureText.setTextColor(origColor);
                    if (stops[i].getArrival().equals("--:--"))
                        arrivalText.setTextColor(origColor);
                }

				table.addView(row1);
			}

		}

	}

	private void followTrip()
	{
        // Forwards to the host, which reports back through showFollowResult.
        listener.onFollow();
	}

	private void shareTrip()
	{
        // Forwards to the host, which reports back through showShareResult.
        listener.onShare();
	}

	@SuppressWarnings("deprecation")
    private void showSnackbar(String message, boolean showMe) {
        // The snackbar is anchored to this view and shown for the long duration; with showMe it
        // gets a link-coloured action that calls onShowMe.
        Snackbar snackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG);
        if (showMe) {
            String label = context.getResources().getString(R.string.show_me);
            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.link_color));
            snackbar.setAction(label, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onShowMe();
                }
            });
        }
        snackbar.show();
    }

    public void showFollowResult(String message, boolean showMe) {
	    RelativeLayout followButtonLayout = (RelativeLayout) findViewById(R.id.follow_button_layout);
	    // Enables again the follow layout that the follow click disabled, then shows the message.
	    followButtonLayout.setEnabled(true);
	    showSnackbar(message, showMe);
    }

	public void showShareResult(String message) {
        RelativeLayout shareButtonLayout = (RelativeLayout) findViewById(R.id.share_button_layout);
        // Clears the selected state set by the share click; a null message shows no snackbar.
        shareButtonLayout.setSelected(false);
	    if (message != null)
            showSnackbar(message, false);
    }

}
