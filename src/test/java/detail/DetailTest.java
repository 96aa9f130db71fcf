/*
 * Drives the trip detail that a phone shows after a result is tapped. Each test runs a search,
 * opens a result through open(), then reads the detail pager's pages, which it finds by a tag
 * equal to their DetailPages position. open() first backs out of any open detail, because the
 * phone shows either the results or the detail, and then waits until the trip page has built its
 * stops table. The actions are checked by what they leave behind: snackbar text, the dialog
 * fragment found by its tag, the next started intent, and signed addresses whose payload is
 * decoded by payload().
 */
package detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import app.trains.StationsView;
import app.trip.Trip;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.TheApp;
import eu.ralmetix.oraritrenitalia.basicactivities.InAppPurchaseActivity;
import eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults.RoutesResultsListView;
import eu.ralmetix.oraritrenitalia.tickets.TicketsWebviewActivity;
import trains.LocationTracker;
import trains.Signer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The trip detail of a result tapped in MainActivity (phone), against the stand-in backend: its
 * pages and its follow, share, buy, refresh and all-stops actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends BackendTestBase {

    /**
     * Station names in travel order for the first Milano Centrale to Roma Termini result; both the
     * trip table and the map markers are compared against this list.
     */
    private static final List<String> STOPS = List.of("Milano Centrale", "Milano Rogoredo",
            "Reggio Emilia AV Mediopadana", "Bologna Centrale", "Firenze Santa Maria Novella", "Roma Termini");

    @Before
    public void setUp() {
        // JUnit runs the superclass @Before first, so the server is already up when MainActivity
        // is launched here with the launcher's intent.
        start(null);
    }

    /** Back to the results when a detail page is open (the phone shows one or the other). */
    private void closeDetail() {
        // detail() is the fragment tagged DETAIL_FRAGMENT; back is pressed only when it exists, so
        // calling this while the list is shown does nothing.
        if (detail() != null) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Taps the index-th result of the list: the detail opens with the trip's stops. */
    private Trip open(int index) throws InterruptedException {
        closeDetail();
        RoutesResultsListView list = activity.findViewById(R.id.routes_list);
        // Header rows come before the trips, so the adapter position is the header count plus the
        // index; with one header, index 0 is position 1.
        int position = list.getHeaderViewsCount() + index;
        Trip trip = (Trip) list.getItemAtPosition(position);
        // The item click listener receives a null view, so position and id are what identify the
        // tapped trip.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // The stops table is built only after the trip's answer arrives on another thread, so the
        // wait needs both the StationsView and its table_layout, not just the page.
        waitFor(() -> page(DetailPages.TRIP_VIEW) instanceof StationsView
                && ((StationsView) page(DetailPages.TRIP_VIEW)).findViewById(R.id.table_layout) != null);
        return trip;
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.viewpager);
    }

    private View page(int position) {
        // Gives null both when no pager is shown and when the page at that position has not been
        // created yet.
        return pager() == null ? null : pager().findViewWithTag(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getDeclaredField sees only fields declared on the owner's own class, so an inherited field
     * throws NoSuchFieldException; the unchecked cast takes whatever type the caller assigns the
     * result to.
     */
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void tripPageListsTheLegAndItsStops() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        open(0);
        TableLayout table = page(DetailPages.TRIP_VIEW).findViewById(R.id.table_layout);
        // Row 0 holds the train name and row 1 is skipped; from row 2 there is one row per stop,
        // so the six stops fill rows 2 to 7.
        assertEquals("Frecciarossa 9515", text(table.getChildAt(0), R.id.train_name));
        List<String> stops = new ArrayList<>();
        for (int i = 2; i < table.getChildCount(); i++)
            stops.add(text(table.getChildAt(i), R.id.stn));
        assertEquals(STOPS, stops);
        // Departure is read from the first stop row and arrival from the last, row 7 = 2 + 6 - 1.
        assertEquals("08:00", text(table.getChildAt(2), R.id.dep));
        assertEquals("11:11", text(table.getChildAt(7), R.id.arr));
        // Searched across the whole activity, the first dep view found reads the time followed by
        // the origin, unlike the table cell that holds only the time.
        assertEquals("08:00 Milano Centrale", ((TextView) activity.findViewById(R.id.dep)).getText().toString());
    }

    @Test
    public void pricesPageShowsTheFaresOfEachClass() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        Trip trip = open(0);
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(DetailPages.PRICES_VIEW).performClick();
        // Tab children are indexed like the pager, so the click above on child PRICES_VIEW selects
        // that page; idling runs the switch before the current item is checked.
        idle();
        assertEquals(DetailPages.PRICES_VIEW, pager().getCurrentItem());
        View prices = page(DetailPages.PRICES_VIEW);
        assertTrue(text(prices, R.id.header_info).endsWith("from " + trip.getPrice() + "€"));
        TableLayout table = prices.findViewById(R.id.table_layout);
        assertEquals("Frecciarossa 9515", text(table.getChildAt(0), R.id.train_numbers));
        // Row 1 labels the fare columns; from row 2 each row is one class, with Standard showing
        // the trip's price as fare1 and sold out as fare2, and Business in row 4.
        assertEquals("Super Economy", text(table.getChildAt(1), R.id.fare2));
        View standard = table.getChildAt(2);
        assertEquals("Standard", text(standard, R.id.ticket_class));
        assertEquals(trip.getPrice() + "€", text(standard, R.id.fare1));
        assertEquals("sold out", text(standard, R.id.fare2));
        assertEquals("Business", text(table.getChildAt(4), R.id.ticket_class));
    }

    /**
     * Unlike BackendTestBase.click(int), the id is searched inside the given view, so ids repeated
     * on several pages or dialogs resolve to the intended one.
     */
    private void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private String snackbar() {
        // The snackbar's text view has the Material library's id, so it is looked up through that
        // library's R class.
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private View dialog(String tag) {
        // getDialog() is null until the fragment's dialog exists, so this is called only after the
        // opening click has been idled.
        return ((DialogFragment) fragment(tag)).getDialog().findViewById(android.R.id.content);
    }

    @Test
    public void followUpToTheFreeLimitThenTheUpgradeDialogOpensThePremiumScreen() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        // The first three follows succeed, each confirmed by the snackbar text.
        for (int i = 0; i < 3; i++) {
            open(i);
            click(page(DetailPages.TRIP_VIEW), R.id.follow_button);
            assertEquals(activity.getString(R.string.follow_success_toast), snackbar());
        }
        // The fourth follow is past the free limit: it opens the alertDialog, whose positive
        // button must start InAppPurchaseActivity.
        open(3);
        click(page(DetailPages.TRIP_VIEW), R.id.follow_button);
        click(dialog("alertDialog"), R.id.positive_button);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareOpensTheShareSheetWithTheServersCode() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        open(0);
        click(page(DetailPages.TRIP_VIEW), R.id.share_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the shared link is that intent's
        // text.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("https://share\\.example/\\w+"));
        Signer signer = ((TheApp) activity.getApplication()).getDataSync();
        // The link's last path segment is a short code; fetching it back through the app's Signer
        // gives 9515 under key k, so the server stored this trip's train.
        assertEquals("9515", signer.fetchShortUrl(link.substring(link.lastIndexOf('/') + 1)).getStringValue("k"));
    }

    private static String payload(String url) {
        // Keeps the last path segment and decodes the part before its first dot as URL-safe
        // Base64; for .../abc.def only abc is decoded, and a segment without a dot makes substring
        // throw.
        String signed = url.substring(url.lastIndexOf('/') + 1);
        return new String(android.util.Base64.decode(signed.substring(0, signed.indexOf('.')), android.util.Base64.URL_SAFE));
    }

    @Test
    public void buyOpensTheTicketsPageInAppOrTheCarriersSiteInTheBrowser() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        Trip trip = open(0);
        click(page(DetailPages.TRIP_VIEW), R.id.ticket_button);
        // The buy dialog's title names the carrier; tapping add_return_trip must show the return
        // layout before the purchase is confirmed.
        View buy = dialog("buyDialog");
        assertEquals("Buy on Trenitalia", text(buy, R.id.title));
        click(buy, R.id.add_return_trip);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.return_trip_layout).getVisibility());
        click(buy, R.id.positive_button);
        Intent tickets = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketsWebviewActivity.class.getName(), tickets.getComponent().getClassName());
        assertEquals("PICO", tickets.getStringExtra("datasource"));
        String metadataUrl = tickets.getStringExtra("metadataUrl");
        assertTrue(metadataUrl, metadataUrl.startsWith(server.getUrl() + "tickets/"));
        // The decoded payload holds the train number between asterisks and ends with a date in the
        // yyyy-MM-dd-11 shape followed by |stations.
        assertTrue(payload(metadataUrl), payload(metadataUrl).matches(".*\\*9515\\*.*\\|\\d{4}-\\d\\d-\\d\\d-11\\|stations"));
        Signer signer = ((TheApp) activity.getApplication()).getDataSync();
        // Resolving the metadata address on the server gives a u value that contains lefrecce.it.
        assertTrue(signer.fetchMetadata(metadataUrl).getStringValue("u").contains("lefrecce.it"));

        // a regional train ("EB") is bought on the carrier's site, here from the prices page
        closeDetail();
        searchAndWait("Roma Termini", "Civitavecchia");
        open(0);
        // This buy button is the one on PRICES_VIEW, so the payload's last field reads prices
        // instead of stations.
        click(page(DetailPages.PRICES_VIEW), R.id.ticket_button);
        click(dialog("buyDialog"), R.id.positive_button);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        assertTrue(url, url.startsWith(server.getUrl() + "route/"));
        // The field before it reads null for this trip.
        assertTrue(payload(url), payload(url).endsWith("|null|prices"));
    }

    @Test
    public void refreshWithinTheIntervalReshowsTheTripWithoutLoading() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        open(0);
        // The first refresh, right after opening, shows the trip page again; the second one below
        // is timed with nanoTime.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        View shown = page(DetailPages.TRIP_VIEW);
        long start = System.nanoTime();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        // RefreshWaitTask waits a second, then the same trip is shown again
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        View reshown = page(DetailPages.TRIP_VIEW);
        // A different page view shows the trip was built again, not left in place; its table still
        // has the train row, the skipped row and six stops, eight children in all.
        assertNotSame(shown, reshown);
        TableLayout table = reshown.findViewById(R.id.table_layout);
        assertEquals("Frecciarossa 9515", text(table.getChildAt(0), R.id.train_name));
        assertEquals(STOPS.size() + 2, table.getChildCount());
    }

    @Test
    public void allStopsOpensTheWebDialogWithTheSignedTrainId() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        open(0);
        TableLayout table = page(DetailPages.TRIP_VIEW).findViewById(R.id.table_layout);
        // all_stops sits inside row 0, the train row.
        click(table.getChildAt(0), R.id.all_stops);
        View dialog = dialog("trainStopsDialogFragment");
        assertEquals("Frecciarossa 9515", text(dialog, R.id.loadingLabel));
        Signer signer = ((TheApp) activity.getApplication()).getDataSync();
        WebView webView = dialog.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The dialog's WebView loads the timetable address followed by Signer's signature of 9515,
        // a bar and the token; decoding the part before the dot gives back exactly that text.
        assertEquals("https://ws.timetable.example/tsl/" + signer.sign("9515|" + signer.getToken()), url);
        assertEquals("9515|" + signer.getToken(), payload(url));
    }

    @Test
    public void mapPageMarksEachStopOfTheStationDbAndTheUserAfterAFix() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        open(0);
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(DetailPages.MAP_VIEW).performClick();
        idle();
        // The tab click above selected MAP_VIEW; map[0] is read right after getMapAsync, so the
        // callback has already run by then, and the one-element array lets the lambda store the
        // map.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) page(DetailPages.MAP_VIEW)).getMapAsync(googleMap -> map[0] = googleMap);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map[0].getMarkers())
            titles.add(marker.getTitle());
        assertEquals(STOPS, titles);
        // The first marker must lie within 0.01 degrees of 45.486, 9.204.
        assertEquals(45.486, map[0].getMarkers().get(0).getPosition().latitude, 0.01);
        assertEquals(9.204, map[0].getMarkers().get(0).getPosition().longitude, 0.01);

        // the first fix from the device, once location is allowed
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is fed straight to the private locationCallback of the activity's
        // locationHelper, both reached by reflection, instead of coming from a location provider.
        Location fix = new Location("fused");
        fix.setLatitude(45.4640);
        fix.setLongitude(9.1900);
        LocationTracker tracker = field(activity, "locationHelper");
        LocationCallback device = field(tracker, "locationCallback");
        device.onLocationResult(LocationResult.create(List.of(fix)));
        idle();
        // The map's my-location is the very same Location object, and no marker is added for the
        // user, so the count stays at the six stops.
        assertSame(fix, map[0].getMyLocation());
        assertEquals(STOPS.size(), map[0].getMarkers().size());
    }
}
