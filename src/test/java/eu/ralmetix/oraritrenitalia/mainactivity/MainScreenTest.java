package eu.ralmetix.oraritrenitalia.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.data.DataFragment;
import app.data.DataManager;
import app.home.HomeItem;
import app.trip.RouteList;
import app.trip.Trip;
import detail.DetailPages;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.mainactivity.master.StationEditText;
import trains.AppPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity on a phone, driven as a user drives it, against the stand-in backend: the start,
 * a search and its errors, the home list, links, back and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest extends BackendTestBase {

    private static final String FROM = "Milano Centrale";
    private static final String TO = "Roma Termini";

    /**
     * The rating test asserts null here once no dialog is up, so callers must check for null
     * before reading arguments.
     */
    private DialogFragment alert() {
        return fragment("alertDialog");
    }

    /** Taps that button of the alert dialog shown. */
    private void answer(int button) {
        // The idle after the click lets the dialog's handler run, which may dismiss this dialog or
        // show the next one, before the caller reads alert() again.
        alert().getView().findViewById(button).performClick();
        idle();
    }

    /** Taps the first solution: the phone shows the trip's detail page instead of the form. */
    private Trip openFirstResult() throws InterruptedException {
        // Clicks at position getHeaderViewsCount() so that header rows are skipped and the click
        // lands on the row of results().get(0). It then blocks until the detail fragment is
        // visible, which on a phone replaces the form.
        ListView list = view(R.id.routes_list);
        Trip first = results().get(0);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        waitFor(() -> detail() != null && detail().isVisible());
        return first;
    }

    /**
     * Depth-first walk of the view tree. A match is a shown TextView whose text contains the given
     * string as a substring, so text on a hidden page does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads adapter items rather than child views, so rows scrolled off screen are included, in
     * list order.
     */
    private List<Integer> homeRows() {
        ListView list = view(R.id.home_list);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            types.add(((HomeItem) list.getItemAtPosition(i)).getType());
        }
        return types;
    }

    @Test
    public void startShowsTheSearchFormAndAsksForTheLocation() throws Exception {
        start(new Intent());
        assertTrue(master().isVisible());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DATA_FRAGMENT"));
        // On a phone-width screen there is no dual pane, which the tablet test relies on to pick
        // its layout.
        assertNull(activity.findViewById(R.id.dual_pane));
        for (int id : new int[]{R.id.from_text, R.id.to_text, R.id.datehour_button, R.id.passengers_button, R.id.search_button}) {
            assertTrue(view(id).isShown());
        }
        assertEquals(activity.getString(R.string.master_view_home), activity.getSupportActionBar().getTitle());
        // The location permission is requested during start, without any tap. The test checks the
        // request code and that fine location is among the permissions asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(802, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void tabletShowsMasterAndDetailSideBySideWithTheBanner() throws Exception {
        // A width of 960 dp selects the layout that contains dual_pane, with master and detail in
        // their own containers.
        start(new Intent());
        assertNotNull(view(R.id.dual_pane));
        assertEquals(R.id.master_dual, master().getId());
        assertEquals(R.id.detail_dual, detail().getId());
        assertTrue(master().isVisible() && detail().isVisible());
        // the activity's own banner, under both panes (the master has one of its own, hidden here)
        ViewGroup panes = (ViewGroup) view(R.id.dual_pane).getParent();
        // The banner is found as the last child of dual_pane's parent, so it depends on the banner
        // staying last in that layout.
        View banner = panes.getChildAt(panes.getChildCount() - 1);
        assertEquals(R.id.banner_container, banner.getId());
        assertTrue(banner.isShown());
    }

    @Test
    public void searchShowsTheServersTrains() throws Exception {
        start(new Intent());
        searchAndWait(FROM, TO);
        assertEquals(3, master().currentPage());
        for (Trip trip : results()) {
            assertEquals(FROM, trip.getDepartureStation());
            assertEquals(TO, trip.getArrivalStation());
        }
        // The first result's departure time has to be visible text inside the routes list, not
        // only present in the data.
        assertTrue(shows(view(R.id.routes_list), results().get(0).getDepartureTime()));
    }

    @Test
    public void noPassengersAndTheSameStationTwiceShowTheirErrors() throws Exception {
        start(new Intent());
        click(R.id.passengers_button);
        // One tap on minus in that row leaves the count at 0. The search after it must then fail
        // with the no-passengers error.
        view(R.id.Aa).findViewById(R.id.minus).performClick();
        idle();
        assertEquals("0", ((TextView) view(R.id.passengers_number)).getText().toString());
        search(FROM, TO);
        waitFor(() -> shows(view(R.id.error_layout), activity.getString(R.string.WEBSERVICE_ERROR_NO_PASSENGERS)));

        click(R.id.passengers_button);
        // Restores a passenger, so the next search with the same station twice can fail only on
        // its parameters.
        view(R.id.Aa).findViewById(R.id.plus).performClick();
        idle();
        search(FROM, FROM);
        waitFor(() -> shows(view(R.id.error_layout), activity.getString(R.string.WEBSERVICE_ERROR_NON_VALID_SEARCH_PARAMS)));
        assertTrue(results().isEmpty());
    }

    @Test
    public void homeListShowsAFollowedTripAndARecentSearchThatCanBeRemoved() throws Exception {
        start(new Intent());
        searchAndWait(FROM, TO);
        Trip followed = openFirstResult();
        // the follow button of the detail page
        activity.onFollowRequested();
        idle();
        // The first back leaves the detail page for the results. The second returns the master to
        // its home page, where the list is rebuilt.
        activity.onBackPressed();
        idle();
        assertTrue(master().isVisible());
        activity.onBackPressed();
        idle();
        waitFor(() -> homeRows().equals(Arrays.asList(100, 101, 100, 102)));
        assertTrue(shows(view(R.id.home_list), followed.getNumber()));
        assertTrue(shows(view(R.id.home_list), FROM));

        // (x) on the recent search, then yes on "remove this search?"
        ListView list = view(R.id.home_list);
        // Child 3 is the fourth row on screen. It matches the fourth item from homeRows only while
        // the whole list fits and is scrolled to the top.
        list.getChildAt(3).findViewById(R.id.cancel_img).performClick();
        idle();
        assertEquals(103, alert().getArguments().getInt("type"));
        answer(R.id.positive_button);
        // Confirming removes both of the last two rows, not only the one tapped.
        assertEquals(Arrays.asList(100, 101), homeRows());
    }

    @Test
    public void searchLinkAndShortLinkOpenTheirSearch() throws Exception {
        // Turns every '-' into '*' so that the date-hour fits the link's '*'-separated fields. For
        // example, a date a-b-c followed by -08 becomes a*b*c*08.
        String dateHour = (tomorrow() + "-08").replace('-', '*');
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.timetable.example/search/Milano_Centrale*Roma_Termini*" + dateHour)));
        waitFor(() -> results().size() > 0);
        assertEquals(FROM, ((StationEditText) view(R.id.from_text)).getText());
        assertEquals(TO, results().get(0).getArrivalStation());
        // A string compare is enough here because times are zero-padded "HH:MM", so "08:15" sorts
        // after "08:00".
        assertTrue(results().get(0).getDepartureTime().compareTo("08:00") >= 0);

        // share a trip from its detail page: the share sheet gets its short link
        Trip shared = openFirstResult();
        activity.onShareRequested();
        idle();
        // Sharing goes through a chooser. The link is the EXTRA_TEXT of the intent carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://share.example/"));

        // A fresh start with the short link must open the detail page of the same trip that was
        // shared.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> detail() != null && detail().isVisible() && shows(detail().getView(), shared.getNumber()));

        // A short link the server does not know ends in the invalid_link message somewhere in the
        // window.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/nothing")));
        waitFor(() -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.invalid_link)));
    }

    @Test
    public void backGoesFromResultsToHomeThenOut() throws Exception {
        start(new Intent());
        searchAndWait(FROM, TO);
        activity.onBackPressed();
        idle();
        // The first back leaves the results for master page 0, where either the home list or its
        // empty view shows. The activity must still be running.
        assertEquals(0, master().currentPage());
        assertTrue(view(R.id.home_list).isShown() || view(R.id.home_empty).isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterEightSearchesBackFromTheDetailPageAsksForARatingOnce() throws Exception {
        start(new Intent());
        // Eight real searches reach the count at which the rating prompt becomes due.
        for (int i = 0; i < 8; i++) {
            searchAndWait(FROM, TO);
        }
        openFirstResult();
        activity.onBackPressed();
        idle();
        assertEquals(108, alert().getArguments().getInt("type"));
        // The prompt appears while the detail fragment still exists, before back takes the user
        // anywhere.
        assertNotNull(detail());
        // no: the feedback question, whose yes writes the feedback e-mail
        answer(R.id.negative_button);
        assertEquals(110, alert().getArguments().getInt("type"));
        answer(R.id.positive_button);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@app.example", email.getDataString());
        assertEquals("Android App Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // After the e-mail, back closes the prompt and shows the master. The second trip to the
        // detail page and back proves the prompt is not asked again.
        activity.onBackPressed();
        idle();
        assertNull(alert());
        assertTrue(master().isVisible());
        openFirstResult();
        activity.onBackPressed();
        idle();
        assertNull(alert());
    }

    @Test
    public void yesToTheRatingPromptThenToThePlayStoreRequestsTheInAppReview() throws Exception {
        start(new Intent());
        // seven searches counted before, the eighth made here
        AppPreferences preferences = new AppPreferences(activity);
        // Seven counted searches plus the real one below make eight, without seven more round
        // trips to the server.
        for (int i = 0; i < 7; i++) {
            preferences.incrementSearchCount();
        }
        searchAndWait(FROM, TO);
        openFirstResult();
        activity.onBackPressed();
        idle();
        answer(R.id.positive_button);
        assertEquals(109, alert().getArguments().getInt("type"));
        answer(R.id.positive_button);
        // play:review 2.0.1 asks the Play Store, which Robolectric's device lacks: its request
        // fails, and MainActivity's answer to it logs that no review flow started
        assertTrue(logged("TRENIT", "MainActivity: GooglePlay review flow didn't start"));
    }

    @Test
    public void signInAfterAnUpdateShowsTheUpdatedDialog() throws Exception {
        AppPreferences preferences = new AppPreferences(app);
        // A last installed version of 0 makes the running build count as newer, so the next
        // sign-in shows the updated dialog.
        preferences.setLastInstalledAppVersion(0);
        preferences.incrementSearchCount();
        start(new Intent());
        // the Auth stand-in's answer, as UserManager hands it to the app
        app.onUserChanged(app.getUserManager().getUid(), false);
        idle();
        assertEquals(102, alert().getArguments().getInt("type"));
    }

    /** Follows the first solution from that date-hour (the detail's follow button), then home. */
    private RouteList.TripEntry followFirst(String dateHour) throws Exception {
        ((StationEditText) view(R.id.from_text)).setText(FROM);
        ((StationEditText) view(R.id.to_text)).setText(TO);
        // The date-hour is set directly on the master, bypassing the picker dialog.
        master().setDateHour(dateHour);
        click(R.id.search_button);
        waitFor(() -> !results().isEmpty());
        openFirstResult();
        activity.onFollowRequested();
        idle();
        // Two backs go from the detail page to the results, and then to the home list, where
        // waitFor expects the followed row.
        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        waitFor(() -> homeRows().contains(101));
        // The followed trip is at position 1, the same place the home-list test sees it after the
        // row at 0.
        return (RouteList.TripEntry) ((ListView) view(R.id.home_list)).getItemAtPosition(1);
    }

    @Test
    public void tripNotificationClickOpensTheFollowedTripOnItsNotificationsPage() throws Exception {
        start(new Intent());
        Trip.Leg leg = followFirst(tomorrow() + "-08").getTrip().getLeg(0);
        // the intent TripNotificationBuilder puts on the notification, to the running activity
        Intent click = new Intent(activity, MainActivity.class).putExtra("INTENT_TYPE", "TRIP_NOTIFICATION_CLICKED")
                .putExtra("trainNum", leg.getName()).putExtra("depTime", leg.getDepartureTime());
        // Pausing, delivering the intent and resuming is how Robolectric feeds an intent to an
        // activity that is already running, as a notification tap would.
        controller.pause().newIntent(click).resume();
        waitFor(() -> detail() != null && detail().isVisible() && shows(detail().getView(), leg.getName()));
        // The notification opens the followed trip's detail on its notifications page, not its
        // default one.
        assertEquals(DetailPages.NOTIFICATION_VIEW, detail().getCurrentPage());
    }

    private DataManager dataManager() throws Exception {
        // Reflection on the private field ties this test to the name dataManager. Renaming the
        // field breaks the test at runtime, not at compile time.
        Field field = DataFragment.class.getDeclaredField("dataManager");
        field.setAccessible(true);
        return (DataManager) field.get(fragment("DATA_FRAGMENT"));
    }

    @Test
    public void followedTripIsStarredReloadedByAPullAndOpenedFromTheHomeList() throws Exception {
        start(new Intent());
        // the next trip from 08:00, not more than 24 h ahead: its icon is the star
        boolean beforeEight = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome")).get(Calendar.HOUR_OF_DAY) < 8;
        Trip followed = followFirst(day(beforeEight ? 0 : 1) + "-08").getTrip();
        ListView list = view(R.id.home_list);
        list.getChildAt(1).findViewById(R.id.favourite_img).performClick();
        idle();
        assertEquals(activity.getString(R.string.favourite_trip_toast), ShadowToast.getTextOfLatestToast());
        Trip starred = ((RouteList.TripEntry) list.getItemAtPosition(1)).getTrip();
        assertTrue(starred.isFavorite());
        // Starring stores repeat days under the trip's code. The later steps check that these
        // survive a restart and a reload and are removed when the trip is unstarred.
        String days = app.getStorage().getRepeatDays(starred.getCode());
        assertNotNull(days);

        // left with back and opened again: the list comes back from the cache, still starred
        controller.pause().stop().destroy();
        start(new Intent());
        waitFor(() -> homeRows().contains(101));
        ListView reopened = view(R.id.home_list);
        assertTrue(((RouteList.TripEntry) reopened.getItemAtPosition(1)).getTrip().isFavorite());
        assertEquals(days, app.getStorage().getRepeatDays(starred.getCode()));

        // the pull, once the refresh interval has passed, reloads the list; the star stays
        dataManager().setLastRefreshTime(0);
        // Robolectric has no drag gesture, so the listener in SwipeRefreshLayout's private field
        // is fired directly.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(view(R.id.swipe_refresh_layout))).onRefresh();
        idle();
        Trip reloaded = ((RouteList.TripEntry) reopened.getItemAtPosition(1)).getTrip();
        // A different Trip object proves the row was rebuilt from the reload and was not kept from
        // before.
        assertNotSame(starred, reloaded);
        assertTrue(reloaded.isFavorite());
        assertEquals(days, app.getStorage().getRepeatDays(starred.getCode()));

        // unstarred: the repeat days go
        reopened.getChildAt(1).findViewById(R.id.favourite_img).performClick();
        idle();
        assertFalse(((RouteList.TripEntry) reopened.getItemAtPosition(1)).getTrip().isFavorite());
        assertNull(app.getStorage().getRepeatDays(starred.getCode()));

        // Position 1 is the followed trip's row, and clicking it must open that trip's detail.
        reopened.performItemClick(null, 1, 0);
        waitFor(() -> detail() != null && detail().isVisible() && shows(detail().getView(), followed.getNumber()));
    }

    @Test
    public void followedTripMoreThanADayAheadOffersItsCalendarEvent() throws Exception {
        start(new Intent());
        // Three days ahead is beyond 24 h, so tapping the star starts a calendar insert instead of
        // starring.
        Trip trip = followFirst(day(3) + "-08").getTrip();
        ((ListView) view(R.id.home_list)).getChildAt(1).findViewById(R.id.favourite_img).performClick();
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        // The intent's begin time is in milliseconds and the trip timestamp is in seconds. For
        // example, a timestamp of 1000 gives 1 000 000.
        assertEquals(trip.getTimestamp() * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertTrue(event.getStringExtra(CalendarContract.Events.DESCRIPTION).contains(trip.getCode()));
    }
}
