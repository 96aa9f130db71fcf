/*
 * Builds a price card for one Trip. The header shows the starting price and a buy button, or a
 * message when no prices are available. Each route then adds a train-description row, a header of
 * up to four fare labels and one row per fare type. The buy button derives a return time from the
 * trip's arrival, sends it with the data source to TicketClickListener, and logs an analytics
 * event. All of this is done once, in the constructor.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;

import app.util.HtmlText;
import app.trip.Trip;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PriceTableView extends RelativeLayout {
    public interface TicketClickListener {
        void onPricesBuyRequested(String datasource, String returnYmdH, boolean isForEball, String origin);
    }

    LayoutInflater inflater;
    TableLayout table;
    Context context;
    TicketClickListener listener;

    /**
     * A null trip returns before anything is inflated, leaving an empty view whose fields stay
     * null.
     */
    public PriceTableView(Context context, TicketClickListener listener, final Trip trip, boolean regionPricesLoaded) {
        super(context);
        if (trip == null) {
            return;
        }
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's children this view's own, so
        // findViewById on this finds them.
        inflater.inflate(R.layout.view_prices, this, true);
        TextView headerInfo = (TextView) findViewById(R.id.header_info);
        table = (TableLayout) findViewById(R.id.table_layout);

        // Clears any rows the layout defines; column 0 shrinks so long text wraps, and column 5
        // stretches to fill the width.
        table.removeAllViews();
        table.setColumnShrinkable(0, true);
        table.setColumnStretchable(5, true);

        int size = trip.getRouteCount();

        TextView ticketsNotAvailable = (TextView) findViewById(R.id.tickets_not_available);
        CardView ticketButton = (CardView) findViewById(R.id.ticket_button);

        final String price = trip.getPrice();
        // A null price, or one without a comma, takes the no-prices branch and hides the header.
        if (price == null || !price.contains(",")) {    // no prices available
            RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
            header.setVisibility(GONE);
            String tna = null;
            if (regionPricesLoaded) {
                tna = getResources().getString(R.string.prices_not_available);
                if (price != null) {
                    // A non-null price without a comma is tried as the name of a string resource;
                    // getIdentifier returns 0 when none exists, so the generic message stays.
                    int id = getResources().getIdentifier(trip.getPrice(), "string", context.getPackageName());
                    if (id != 0) tna = getResources().getString(id);
                }
            } else tna = getResources().getString(R.string.loading_prices);
            ticketsNotAvailable.setVisibility(VISIBLE);
            ticketsNotAvailable.setText(tna);
        } else {
            // Gives "from" text, the price, then the euro sign.
            String longPrice = getResources().getString(R.string.from_price) + " " + price + '\u20ac';
            final String ticketDate = trip.getTicketDate();
            if (ticketDate != null) {
                headerInfo.setText(ticketDate + "\n" + longPrice);
            } else {
                headerInfo.setText(getResources().getString(R.string.tickets_available) + "\n" + longPrice);
            }
            ticketButton.setVisibility(VISIBLE);
            ticketButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String returnYmdH = null;
                    Calendar cal = Calendar.getInstance(Locale.ITALY);
                    cal.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
                    // The timestamp is in seconds; the 1000L factor makes the multiplication long
                    // when converting to milliseconds.
                    cal.setTimeInMillis(trip.getTimestamp() * 1000L);
                    String depTime = trip.getDepartureTime();
                    String arrTime = trip.getArrivalTime();
                    if (depTime != null && arrTime != null) {
                        // A plain string comparison of zero-padded "HH:mm" times: a departure of
                        // "23:10" sorts after an arrival of "01:05", so the date moves to the next
                        // day.
                        if (depTime.compareTo(arrTime) > 0) { // the trip goes past midnight
                            cal.add(Calendar.DATE, 1);
                        }
                        // The hour is the first two characters of the arrival time, so "18:45"
                        // gives "18"; if either time is null, returnYmdH stays null.
                        returnYmdH = String.format(Locale.US, "%02d", cal.get(Calendar.YEAR)) + '-' +
                                String.format(Locale.US, "%02d", cal.get(Calendar.MONTH)+1) + '-' +
                                String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH)) + '-' +
                                arrTime.substring(0,2);
                    }

                    // A ticket number containing "EB" sets the flag passed to the listener.
                    boolean isForEball = trip.getTicketNumber() != null && trip.getTicketNumber().contains("EB");
                    listener.onPricesBuyRequested(trip.getDatasource(), returnYmdH, isForEball, "prices");
                    ((TheApp) ((Activity) context).getApplication()).getAnalytics().logSelectContent("ui_action", "buy_ticket_button_prices", trip.getDatasource(), null);
                }
            });
        }

        TextView loadingPrices = (TextView) findViewById(R.id.loading_prices);
        // Hidden by default; with no routes it is shown only while region prices are still loading
        // and the buy button is visible.
        loadingPrices.setVisibility(GONE);

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                addPriceRow(table, trip, i);
            }
        } else {
            if (!regionPricesLoaded && ticketButton.getVisibility() == VISIBLE) {
                loadingPrices.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * For route r, adds a description row, a header row and fare rows; a null route adds nothing.
     */
    private void addPriceRow(TableLayout table, Trip trip, int r) {
        Trip.RouteDetails details = trip.getRoute(r);
        if (details == null) return;

        TextView cell;
        TableRow row = null;

        row = (TableRow) inflater.inflate(R.layout.row_intro_prices, table, false);
        TextView numbersText = row.findViewById(R.id.train_numbers);
        TextView detailsText = row.findViewById(R.id.train_details);

        int[] ids = details.getIds();
        StringBuilder numbersBuilder = new StringBuilder("");
        StringBuilder detailsBuilder = new StringBuilder("");
        for (int i = 0; i < ids.length; i++) {
            int legID = ids[i];
            // The first leg id at or beyond getLegCount ends the loop, so every id after it is
            // dropped as well.
            if (legID >= trip.getLegCount()) break;
            if (i > 0) {
                numbersBuilder.append(" + ");
                detailsBuilder.append("\n");
            }
            Trip.Leg leg = trip.getLeg(legID);

            // The full type falls back to the short type when it is null; with more than two legs,
            // the short type is always used.
            String type = leg.getType() != null ? leg.getType() : leg.getShortType();
            if (ids.length > 2) {
                type = leg.getShortType();
            }
            numbersBuilder.append(type).append(" ").append(leg.getName());

            String dep = leg.getDepartureTime();
            // With a departure time the detail reads "(dep) A > B (arr)"; without one it is just
            // "A > B".
            if (dep != null) {
                detailsBuilder.append("(").append(dep).append(") ")
                        .append(leg.getDepartureStation()).append(" > ")
                        .append(leg.getArrivalStation()).append(" (")
                        .append(leg.getArrivalTime()).append(")");
            } else {
                detailsBuilder.append(leg.getDepartureStation()).append(" > ")
                        .append(leg.getArrivalStation());
            }
        }

        // Train numbers are rendered as HTML through HtmlText; the details stay plain text.
        numbersText.setText(HtmlText.fromHtml(numbersBuilder.toString()));
        detailsText.setText(detailsBuilder.toString());
        table.addView(row);

        String[] columns = details.getLabels();
        String[] fare_types = details.getCodes();
        Resources res = getResources();
        String pname = context.getPackageName();

        // At most four label columns are shown; their cells are found by the resource id names
        // fare0 to fare3.
        int ncolumns = Math.min(columns.length, 4);
        row = (TableRow) inflater.inflate(R.layout.row_header_prices, table, false);
        for (int c = 0; c < ncolumns; c++) {
            String tagName = "fare" + c;
            int tagID = res.getIdentifier(tagName, "id", pname);
            cell = row.findViewById(tagID);
            cell.setText(columns[c]);
        }
        table.addView(row);

        for (int ft = 0; ft < fare_types.length; ft++) {
            row = (TableRow) inflater.inflate(R.layout.row_prices, table, false);
            // The row is coloured by fare index before the null check, so a skipped null-fare row
            // still counts toward the white and plain alternation.
            if (ft % 2 == 0) row.setBackgroundColor(Color.WHITE);
            String[] fares = details.getFares(ft);
            if (fares == null) continue;
            TextView ftype = row.findViewById(R.id.ticket_class);
            ftype.setText(fare_types[ft]);
            for (int c = 0; c < ncolumns; c++) {
                String tagName = "fare" + c;
                int tagID = res.getIdentifier(tagName, "id", pname);
                cell = row.findViewById(tagID);
                // "out" shows the sold-out text in its own colour and size; null, empty or missing
                // entries stay blank; any other value gets the euro sign, so "29,90" becomes
                // "29,90€".
                if (fares.length > c && fares[c] != null && fares[c].equals("out")) {
                    cell.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.orig_dest_row_text));
                    int spSize = getResources().getInteger(R.integer.ticket_soldout_text_sp);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
                    cell.setText(getResources().getString(R.string.sold_out));
                } else if (fares.length > c && fares[c] != null && !fares[c].equals("")) {
                    cell.setText(fares[c] + '\u20ac');
                }
            }
            table.addView(row);
        }
    }
}
