/*
 * Base class for the tests that talk to the local timetable server. Its @Before starts the server
 * and makes AsyncTasks run inline, its @After stops it, and start() launches MainActivity.
 * Subclasses search through the form with search() or searchAndWait(), or call searchRoutes() on a
 * DataManager, always for tomorrow from 08:00. Answers arrive on other threads, so waitFor()
 * alternates short sleeps with idling the main looper until a condition holds.
 */
package eu.ralmetix.oraritrenitalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.data.DataManager;
import app.main.MasterFragment;
import app.trip.RouteSearch;
import app.trip.Trip;
import backend.TimetableServer;
import detail.DetailFragment;
import eu.ralmetix.oraritrenitalia.mainactivity.MainActivity;
import eu.ralmetix.oraritrenitalia.mainactivity.master.StationEditText;
import eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults.RoutesResultsListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests against the stand-in backend share: the server on 127.0.0.1 around each test
 * (AsyncTasks run inline), MainActivity with Play services present, and a search for tomorrow
 * from 08:00, through the form or as DataFragment makes it.
 */
@Config(shadows = ShadowGoogleApiAvailability.class)
public abstract class BackendTestBase {

    protected TimetableServer server;
    protected TheApp app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Each AsyncTask runs on the calling thread, so its background work finishes before
        // execute returns; whatever it posts to the main looper still needs idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TimetableServer.start();
        app = (TheApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (answers come on their own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep plus an idle, about ten seconds; the final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static boolean logged(String tag, String message) {
        // Only an exact match of the whole message under that tag in Robolectric's captured log
        // counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    /** Tomorrow in Rome, yyyy-MM-dd. */
    public static String tomorrow() {
        return day(1);
    }

    /** That many days from today in Rome, yyyy-MM-dd. */
    public static String day(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        // The L suffix keeps the multiplication in long; formatting in Europe/Rome makes 23:30 UTC
        // in winter, 00:30 in Rome, already count as the next day for day(0).
        return format.format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** Milano Centrale to any Rome station, tomorrow from 08:00, as DataFragment.searchRoutes does. */
    public static RouteSearch searchRoutes(DataManager manager) {
        manager.setErrorStatus(101);
        // The date-hour argument is tomorrow's date with -08 appended, in the yyyy-MM-dd-HH shape.
        manager.searchRoutes("Milano Centrale / Milan Central", "Roma (all stations)", tomorrow() + "-08", "Aa1", null);
        // Runs what the search posted to the main looper, so the current search is filled before
        // it is returned.
        idle();
        return manager.getCurrentSearch();
    }

    /** MainActivity started (null: the launcher's intent). */
    protected MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected <T extends Fragment> T fragment(String tag) {
        // The caller's expected type decides T, so a wrong type fails at the caller with
        // ClassCastException; an unknown tag gives null.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected MasterFragment master() {
        return fragment("MASTER_FRAGMENT");
    }

    protected DetailFragment detail() {
        return fragment("DETAIL_FRAGMENT");
    }

    /** Fills the form (the date picker's answer: tomorrow at 8) and taps search. */
    protected void search(String from, String to) {
        ((StationEditText) view(R.id.from_text)).setText(from);
        ((StationEditText) view(R.id.to_text)).setText(to);
        master().setDateHour(tomorrow() + "-08");
        // click() idles, so the search has started by the time this returns.
        click(R.id.search_button);
    }

    /** The solutions the results list shows, in its order. */
    protected List<Trip> results() {
        ListView list = view(R.id.routes_list);
        List<Trip> trips = new ArrayList<>();
        // Header rows and any other non-Trip rows are skipped, and a missing list gives an empty
        // result instead of failing.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Trip) {
                trips.add((Trip) list.getItemAtPosition(i));
            }
        }
        return trips;
    }

    /** Searches and waits until the results list shows the solutions. */
    protected RoutesResultsListView searchAndWait(String from, String to) throws InterruptedException {
        search(from, to);
        RoutesResultsListView list = view(R.id.routes_list);
        // Ready means the list is shown, its loading indicator is hidden and at least one Trip row
        // exists; a search with no solutions would time out in waitFor.
        waitFor(() -> list.isShown() && !list.isLoadingVisible() && !results().isEmpty());
        return list;
    }
}
