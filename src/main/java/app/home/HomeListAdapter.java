/*
 * Feeds the home list with three kinds of HomeItem rows: section headers (type 100), followed
 * trips (type 101) and recent station searches (type 102). refresh rebuilds the whole item list
 * from the trips stored by setFollowedTrips and from the searches read through
 * StationSearchCallback. getView then binds each row into one shared item layout by hiding every
 * part first and showing only what the row type needs. Taps on a row's star and cancel icons go to
 * the HomeActionListener, except that starring a search updates StationSearchCallback directly and
 * rebuilds the list.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.history.StationSearchCallback;
import app.util.HtmlText;
import app.trip.RouteList;
import app.trip.Trip;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class HomeListAdapter extends ArrayAdapter {

    private final Activity activity;
    /**
     * Receives favourite toggles and removals from the row icons.
     */
    private HomeView.HomeActionListener listener;
    /**
     * Source of recent searches; refresh reads it anew on each call.
     */
    private StationSearchCallback recentSearches = null;
    /**
     * Null until setFollowedTrips is called; refresh treats null like an empty list.
     */
    private RouteList followedTrips = null;

    /**
     * Taken from the activity and reused for both row and leg layouts.
     */
    LayoutInflater inflater = null;

    /**
     * The search source is created here, so refresh can run before any trips are set.
     */
    public HomeListAdapter(Activity activity, HomeView.HomeActionListener listener) {
        super(activity, R.layout.item_home);
        this.activity = activity;
        this.listener = listener;
        recentSearches = new StationSearchCallback(activity);
        inflater = activity.getLayoutInflater();
    }

    /**
     * Rebuilds the list from scratch in a fixed order: the followed-trips header, then the trips,
     * then, only when at least one search exists, the recent-searches header and the searches. The
     * trips header is always added, so the count never drops below one.
     */
    public void refresh() {
        clear();
        Boolean hasTrips = (followedTrips != null && followedTrips.size() > 0);
        Boolean hasMessages = (followedTrips != null && followedTrips.hasNotifications());
        String title =
                activity.getResources().getString(R.string.followed_trips_title);
        SectionHeaderItem sectionTrips = new SectionHeaderItem(title);
        // Non-short-circuit OR: the subtitle is shown unless there are both trips and
        // notifications, so trips without notifications still get it.
        if (!hasTrips | !hasMessages) {
            sectionTrips.setSubtitle(activity.getResources().getString(R.string.with_notifications));
        }
        // With no trips the header itself carries the empty-state footer, which getView renders as
        // a text row below the title.
        if (!hasTrips) {
            sectionTrips.setFooter(activity.getResources().getString(R.string.not_following_trips));
        }
        add(sectionTrips);
        if (hasTrips)
            addAll(followedTrips);
        // A null result and an empty list both skip the searches section.
        ArrayList<HomeItem> arrayRecentSearches = recentSearches.getSearches();
        if (arrayRecentSearches != null && arrayRecentSearches.size() > 0) {
            title = activity.getResources().getString(R.string.recent_searches_title);
            SectionHeaderItem section = new SectionHeaderItem(title);
            add(section);
            addAll(arrayRecentSearches);
        }
    }

    /**
     * Only stores the trips; the list changes only once refresh is called.
     */
    public void setFollowedTrips(RouteList trips, boolean hasMessages) {
        followedTrips = trips;
    }

    /**
     * Binds one row. A recycled view carries a ViewHolder in its tag, so the lookups below run
     * only for a newly inflated view. Every binding then starts by resetting the parts that an
     * earlier row of any type may have changed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // inflate the layout
            view = inflater.inflate(R.layout.item_home, null);

            // Viewholder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.layoutTitle = (LinearLayout) view.findViewById(R.id.title_layout);
            viewHolder.titleLabel = (TextView) view.findViewById(R.id.title_label);
            viewHolder.titleExtraLabel = (TextView) view.findViewById(R.id.titleextra_label);
            viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
            viewHolder.sectionSubtitle = (TextView) view.findViewById(R.id.section_subtitle);
            viewHolder.stationsLayout = (RelativeLayout) view.findViewById(R.id.stations_layout);
            viewHolder.actionImage = (ImageView) view.findViewById(R.id.action_img);
            viewHolder.actionDate = (LinearLayout) view.findViewById(R.id.action_date);
            viewHolder.actionDay = (TextView) view.findViewById(R.id.action_day);
            viewHolder.actionMonth = (TextView) view.findViewById(R.id.action_month);
            viewHolder.depPlatform = (TextView) view.findViewById(R.id.dep_platform);
            viewHolder.arrPlatform = (TextView) view.findViewById(R.id.arr_platform);
            viewHolder.depLine = (TextView) view.findViewById(R.id.dep_line);
            viewHolder.arrLine = (TextView) view.findViewById(R.id.arr_line);
            viewHolder.favouriteImage = (ImageView) view.findViewById(R.id.favourite_img);
            viewHolder.cancelImage = (ImageView) view.findViewById(R.id.cancel_img);
            viewHolder.trainsLayout = (LinearLayout) view.findViewById(R.id.trains_layout);
            // Stored so later calls that get this view back skip the findViewById lookups.
            view.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) view.getTag();
        HomeItem item = (HomeItem) getItem(position);
        String tag = item.getKey();
        // Without this reset a recycled view would keep the visibility, leg rows or icons left
        // from the row it showed before.
        holder.layoutTitle.setVisibility(View.GONE);
        holder.itemLayout.setVisibility(View.GONE);
        // A recycled header row with a footer had its background removed.
        holder.itemLayout.setBackgroundResource(R.drawable.listitem_routesresults_bg);
        holder.sectionSubtitle.setVisibility(View.GONE);
        holder.actionImage.setVisibility(View.INVISIBLE);
        holder.stationsLayout.setVisibility(View.GONE);
        // Leg rows are added afresh further down, so the old ones must be removed first.
        holder.trainsLayout.removeAllViews();
        holder.trainsLayout.setVisibility(View.GONE);
        // Header rows return null here; their key is also null, so the star binding below never
        // unboxes it for them.
        Boolean status = item.isFavourite();
        // Trip and search rows carry a key; it is stored on both icons so their click handlers can
        // read it back from the clicked view.
        if (tag != null) {
            holder.actionImage.setVisibility(View.VISIBLE);
            holder.stationsLayout.setVisibility(View.VISIBLE);
            holder.depPlatform.setVisibility(View.GONE);
            holder.arrPlatform.setVisibility(View.GONE);
            holder.depLine.setText(item.getDeparture());
            holder.arrLine.setText(item.getArrival());
            holder.cancelImage.setTag(tag);
            holder.favouriteImage.setTag(tag);
            holder.favouriteImage.setImageResource(status ? R.drawable.ic_star_full : R.drawable.ic_star_empty);
        }

        // Header row: only the title bar is shown, plus the item area as a plain text footer when
        // a footer is set.
        if (item.getType() == 100) {
            holder.layoutTitle.setVisibility(View.VISIBLE);
            SectionHeaderItem sectionHeader = (SectionHeaderItem)item;
            holder.titleLabel.setText(sectionHeader.getTitle());
            holder.titleExtraLabel.setText(sectionHeader.getSubtitle());
            if (sectionHeader.getFooter() != null) {
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setBackgroundResource(0);
                holder.sectionSubtitle.setVisibility(View.VISIBLE);
                holder.sectionSubtitle.setText(sectionHeader.getFooter());
            }
        } else if (item.getType() == 101) {
            // Followed trip: the date badge takes the place of the action icon.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.actionImage.setVisibility(View.GONE);
            holder.actionDate.setVisibility(View.VISIBLE);
            RouteList.TripEntry trip = (RouteList.TripEntry)item;
            Trip tripRef = trip.getTrip();
            // Without a Trip only the shared parts bound above are shown.
            if (tripRef != null) {
                // Captured for the click handler; future trips get a calendar action instead of a
                // favourite toggle.
                final boolean future = tripRef.isFuture();
                // Departure platform
                String platformDep = trip.getDeparturePlatform();
                String platformArr;
                // Platform badges stay hidden when the platform is unknown; a confirmed platform
                // gets the dark badge, an unconfirmed one the gray badge.
                if (platformDep != null) {
                    holder.depPlatform.setVisibility(View.VISIBLE);
                    holder.depPlatform.setText(this.activity.getResources().getString(R.string.platform_header_label).toLowerCase() + " " + platformDep);
                    holder.depPlatform.setBackgroundResource(trip.isDeparturePlatformConfirmed() ? R.drawable.baloon_dark_indigo_bg:R.drawable.balloon_gray_bg);
                }
                // Arrival platform
                platformArr = trip.getArrivalPlatform();
                if (platformArr != null) {
                    holder.arrPlatform.setVisibility(View.VISIBLE);
                    holder.arrPlatform.setText(this.activity.getResources().getString(R.string.platform_header_label).toLowerCase() + " " + platformArr);
                    holder.arrPlatform.setBackgroundResource(trip.isArrivalPlatformConfirmed() ? R.drawable.baloon_dark_indigo_bg:R.drawable.balloon_gray_bg);
                }
                holder.trainsLayout.setVisibility(View.VISIBLE);
                // For a future trip the icon opens the calendar's insert screen; for any other
                // trip it toggles the favourite state through the listener.
                holder.favouriteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Manage calendar
                        if (future) {
                            String calendarTitle = activity.getResources().getString(R.string.calendar_event_first_row_title) + "\n";
                            String eventTitle = calendarTitle + tripRef.getDepartureTime() + " " + tripRef.getDepartureStation() + "\n" + tripRef.getArrivalTime() + " " + tripRef.getArrivalStation();
                            // Times are read as Rome local time, so the millisecond values do not
                            // depend on the device's time zone.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
                            // Left null if parsing fails, in which case the end-time extra is
                            // null.
                            Long arrivalTimeMillis = null;
                            Long departureTimeMillis = null;
                            try {
                                departureTimeMillis = formatter.parse(tripRef.getDate() + " " + tripRef.getArrivalTime()).getTime();
                                // Only the hour digits are compared, so both times need two-digit
                                // hours: departure 23:10 and arrival 01:05 give 23 > 1 and add
                                // 86,400,000 ms, while 10:50 to 10:55 give equal hours and no
                                // shift.
                                if (Integer.parseInt(tripRef.getDepartureTime().substring(0, 2)) > Integer.parseInt(tripRef.getArrivalTime().substring(0, 2))) {
                                    // case 14:00->00:00, skip to next day
                                    arrivalTimeMillis = departureTimeMillis + (24 * 3600 * 1000);
                                } else {
                                    arrivalTimeMillis = departureTimeMillis;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The event description begins with a line built from the trip code,
                            // then lists each non-null leg's type and name with its departure and
                            // arrival times and stations.
                            String calendarLink = "https://app.example/" + tripRef.getCode() + "\n";
                            // do we have segments?
                            Trip.Leg[] schedule = tripRef.getLegs();
                            if (schedule != null) {
                                for (Trip.Leg leg : schedule) {
                                    if (leg != null) {
                                        calendarLink += leg.getType() + " " + leg.getName() + ":" + "\n" + leg.getDepartureTime() + " " + leg.getDepartureStation() + "\n" + leg.getArrivalTime() + " " + leg.getArrivalStation() + "\n";
                                    }
                                }
                            }
                            // The begin time is the trip timestamp multiplied by 1000, so the
                            // timestamp is in seconds; the end time is the value computed above.
                            Intent intent = new Intent(Intent.ACTION_INSERT)
                                    .setData(CalendarContract.Events.CONTENT_URI)
                                    .putExtra(CalendarContract.Events.TITLE, eventTitle)
                                    .putExtra(CalendarContract.Events.EVENT_LOCATION, activity.getResources().getString(R.string.station_for_calendar, tripRef.getDepartureStation()))
                                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, tripRef.getTimestamp() * 1000)
                                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, arrivalTimeMillis)
                                    .putExtra(CalendarContract.Events.DESCRIPTION, calendarLink);
                            activity.startActivity(intent);
                            ((TheApp)activity.getApplication()).getAnalytics().logSelectContent("ui_action", "open_calendar", null, null);
                        } else {
                            // The toast appears only when a favourite is being added, not when one
                            // is removed.
                            if (!status) {
                                // Show alert in case favourite isn't already saved
                                String toastTrips = activity.getResources().getString(R.string.favourite_trip_toast);
                                Toast.makeText(activity, toastTrips, Toast.LENGTH_LONG).show();
                            }
                            // Sends the row key and the new state, the inverse of the state bound
                            // when the row was drawn.
                            listener.onFavouriteToggled((String)v.getTag(), !status);
                        }
                    }
                });
                holder.cancelImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the row label and key; the removal itself is left to the
                        // listener.
                        listener.onFollowedTripRemoved(item.getLabel(),(String)v.getTag());
                    }
                });
                // Replaces the star set earlier so the icon matches the calendar action.
                if (future) {
                    holder.favouriteImage.setImageResource(R.drawable.ic_action_calendar);
                }
                // Calculate day and month
                String date = tripRef.getDate();
                // Expects a year-month-day string split by '-': a middle part of 03 gives index 2,
                // the third short month name of the default locale, and the day label is the third
                // part as written, leading zero included.
                String[] dateArray = date.split("-");
                DateFormatSymbols dfs = DateFormatSymbols.getInstance(Locale.getDefault());
                String months[] = dfs.getShortMonths();
                String month = months[Integer.valueOf(dateArray[1]) - 1];
                holder.actionDay.setText(dateArray[2]);
                holder.actionMonth.setText(month);
                // Draw segments
                Trip.Leg[] schedule = tripRef.getLegs();
                // Set once any leg has status data; decides whether the not-available row below
                // replaces the leg rows.
                boolean displayed = false;
                if (schedule != null) {
                    for (Trip.Leg leg : schedule) {
                        if (leg != null) {
                            // Inflated against trainsLayout only for its layout parameters; it is
                            // attached by the addView at the end of the loop.
                            LinearLayout trainRow = (LinearLayout) inflater.inflate(R.layout.train_followed_route, holder.trainsLayout, false);
                            TextView trainNumber = (TextView) trainRow.findViewById(R.id.train_number);
                            TextView statusInfo = (TextView) trainRow.findViewById(R.id.status_info);
                            TextView locationInfo = (TextView) trainRow.findViewById(R.id.location_info);
                            String info = "";
                            String places = "";
                            Trip.Leg.LegStatus legStatus = leg.getStatus();
                            String title = leg.getShortType();
                            String trainName = leg.getName();
                            // A non-empty train name is appended after the short type, separated
                            // by a space.
                            if (!trainName.equals("")) {
                                title += " " + trainName;
                            }
                            trainNumber.setText(HtmlText.fromHtml(title));
                            // A leg without status still gets a row showing only its title, since
                            // info and places stay empty.
                            if (legStatus != null) {
                                // Case: data got
                                displayed = true;
                                String legType = legStatus.getType();
                                // Typed statuses fill info (the badge text) and places (an italic
                                // HTML line); a status without a type falls back to its note.
                                if (legType != null) {
                                    // Simple string
                                    if (legType.equals("NOT_DEPARTED")) {
                                        // NOT DEPARTED
                                        places = "<i>" + activity.getResources().getString(R.string.not_departed_label) + "</i>";
                                    } else if (legType.equals("CANCELLED")) {
                                        // CANCELLED
                                        statusInfo.setBackgroundResource(R.drawable.balloon_warning_bg);
                                        // Cancelled legs get only this badge; the delay block
                                        // belongs to the other branch and is skipped.
                                        statusInfo.setTextColor(Color.WHITE);
                                        info += activity.getResources().getString(R.string.cancelled_label);
                                    } else if (legType.equals("POSSIBLE_STRIKE")) {
                                        // Strike
                                        statusInfo.setBackgroundResource(R.drawable.balloon_yellow_bg);
                                        // The strike label with a question mark on yellow, again
                                        // without delay text.
                                        statusInfo.setTextColor(Color.BLACK);
                                        info += activity.getResources().getString(R.string.strike) + "?";
                                    } else {
                                        // Remaining types: completed legs, legs with place
                                        // updates, and NOT_UPDATED, which gets the place line but
                                        // no delay badge.
                                        statusInfo.setTextColor(Color.WHITE);
                                        if (legType.equals("LEG_COMPLETED")) {
                                            // COMPLETED
                                            info += activity.getResources().getString(R.string.arrived_label);
                                            // The separator joins the arrived label to the delay
                                            // text appended below, giving e.g. the arrived label,
                                            // ": ", the late label and 5'.
                                            if (legStatus.getUpdated() != null)
                                                info += ": ";
                                        } else {
                                            // PLACE
                                            String updated = "";
                                            // What is updated?
                                            if (legStatus.getUpdated() != null) {
                                                // Builds the update label and the updated value,
                                                // then '@' and the location, wrapped in italics;
                                                // either part may be missing.
                                                updated = activity.getResources().getString(R.string.update_label) + " " + legStatus.getUpdated() + " ";
                                            }
                                            if (legStatus.getLocation() != null) {
                                                updated += "<b>@</b> " + legStatus.getLocation();
                                            }
                                            if (updated != "")
                                                updated = "<i>" + updated + "</i>";
                                            places = updated;
                                        }
                                        // NOT_UPDATED legs get no delay badge.
                                        if (!legType.equals("NOT_UPDATED")) {
                                            // Delays
                                            int delay = legStatus.getDelayMinutes();
                                            // Delay in minutes: 7 gives the late label with 7' on
                                            // the warning background; -3 gives the early label
                                            // with 3' on the on-time background; 0 shows the
                                            // on-time label only when an update value exists.
                                            if (delay > 0) {
                                                // Late
                                                statusInfo.setBackgroundResource(R.drawable.balloon_warning_bg);
                                                String delayString = String.valueOf(delay) + "'";
                                                info += activity.getResources().getString(R.string.late_label) + " " + delayString;
                                            } else {
                                                statusInfo.setBackgroundResource(R.drawable.balloon_ontime_bg);
                                                int mdelay = delay;
                                                if (delay < 0) {
                                                    // Early
                                                    mdelay *= -1;
                                                    String delayString = String.valueOf(mdelay) + "'";
                                                    info += activity.getResources().getString(R.string.early_label) + " " + delayString;
                                                } else {
                                                    // On time
                                                    if (legStatus.getUpdated() != null)
                                                        info += activity.getResources().getString(R.string.ontime_label);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // WITHOUT TYPE -> check for NAME
                                    if (legStatus.getNote() != null) {
                                        // The note becomes the only place text, in italics.
                                        places += "<i>" + legStatus.getNote() + "</i>";
                                    }
                                }
                            }
                            // Show status info
                            if (info != "") {
                                // Info is shown as plain text, while places goes through HTML
                                // parsing.
                                statusInfo.setText(info);
                            } else {
                                // Hides the badge when no text was built for it.
                                statusInfo.setVisibility(View.GONE);
                            }
                            // Show places
                            if (places != "") {
                                locationInfo.setText(HtmlText.fromHtml(places));
                            }
                            // Each non-null leg adds exactly one row, whatever its status.
                            holder.trainsLayout.addView(trainRow);
                        }
                    }
                }
                // Data not available
                if (tripRef.isNational() && tripRef.isFavorite() && !displayed) {
                    // National favourite trips with no leg status get a single notice row that
                    // carries the trip's short date.
                    LinearLayout trainRow = (LinearLayout) inflater.inflate(R.layout.train_followed_route, holder.trainsLayout, false);
                    TextView trainNumber = (TextView) trainRow.findViewById(R.id.train_number);
                    TextView statusInfo = (TextView) trainRow.findViewById(R.id.status_info);
                    TextView locationInfo = (TextView) trainRow.findViewById(R.id.location_info);
                    trainNumber.setVisibility(View.GONE);
                    statusInfo.setVisibility(View.GONE);
                    locationInfo.setText(HtmlText.fromHtml("&nbsp;<i>" + activity.getResources().getString(R.string.not_available_on_date, tripRef.formatShortDate(true)) + "</i>"));
                    // Removes any title-only leg rows drawn above so only the notice remains.
                    holder.trainsLayout.removeAllViews();
                    holder.trainsLayout.addView(trainRow);
                }
            }
        } else if (item.getType() == 102) {
            // Search row: the search icon is shown and the date badge hidden.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.actionImage.setVisibility(View.VISIBLE);
            holder.actionDate.setVisibility(View.GONE);
            holder.actionImage.setImageResource(R.drawable.ic_action_home_search);
            holder.favouriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!status) {
                        // Show alert in case favourite isn't already saved
                        String toastSearch = activity.getResources().getString(R.string.favourite_search_toast);
                        Toast.makeText(activity, toastSearch, Toast.LENGTH_LONG).show();
                    }
                    // Updates the stored search directly instead of going through the listener,
                    // then rebuilds the list so the rows and stars reflect the change.
                    recentSearches.setFavourite((String)v.getTag(), !status);
                    refresh();
                }
            });
            holder.cancelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal goes through the listener, unlike starring.
                    listener.onSearchRemoved(item.getLabel(),(String)v.getTag());
                }
            });
        }

        // Return view
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Selectability comes from each item, so rows whose item is not selectable receive no item
        // clicks.
        return ((HomeItem)getItem(position)).isSelectable();
    }

    /**
     * Holds the views of one inflated item_home layout; getView keeps it in the view's tag.
     */
    static class ViewHolder {
        public LinearLayout layoutTitle;
        public TextView titleLabel;
        public TextView titleExtraLabel;
        public LinearLayout itemLayout;
        public TextView sectionSubtitle;
        public RelativeLayout stationsLayout;
        public ImageView actionImage;
        public LinearLayout actionDate;
        public TextView actionDay;
        public TextView actionMonth;
        public TextView depPlatform;
        public TextView arrPlatform;
        public TextView depLine;
        public TextView arrLine;
        public ImageView favouriteImage;
        public ImageView cancelImage;
        public LinearLayout trainsLayout;
    }

}
