/*
 * Robolectric tests that start each job on a fresh DataManager, call idle() so queued answers
 * reach a recording listener, then check the listener's fields and the manager's state.
 * searchRoutes, tomorrow, idle, server and app come from BackendTestBase. Most tests search first,
 * since following, refreshing and sharing act on a solution picked from the current search with
 * findRoute.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.stations.StationRepository;
import app.task.CheckAppVersionTask;
import app.task.FollowTrainTask;
import app.task.LoadTrainTask;
import app.task.RefreshTrainTask;
import app.task.ResolveShortUrlTask;
import app.task.SaveTrainTask;
import app.task.SelectSolutionTask;
import app.task.SendPayloadTask;
import app.task.ShareTrainTask;
import app.trip.RouteList;
import app.trip.RouteSearch;
import app.trip.Trip;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through DataManager, its tasks and the real Signer, against the stand-in backend.
 * Tasks run inline (their answers then reach the listener when the main looper idles).
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest extends BackendTestBase {

    /**
     * Keeps only what the last call of each callback passed; a field stays null, false or 0 until
     * its callback runs, and status and station calls are ignored.
     */
    static class Listener implements DataListener {
        RouteSearch search;
        boolean loaded;
        Trip trip;
        RouteList store;
        Boolean linkOpened;
        /**
         * linkOpened is a Boolean so null tells "never answered" apart from false.
         */
        String linkMessage, saved, shareUrl, shareError;
        /**
         * The type of the last showOptions call; 0 means none was shown.
         */
        int option;

        public void showRouteDetails(Trip route, boolean check) { trip = route; }
        public void showSearchResult(RouteSearch result, boolean loaded, boolean scroll) { search = result; this.loaded = loaded; }
        public void updateStore(RouteList result, boolean updateCache) { store = result; }
        public void onStatusChanged(int status) { }
        public void onLinkResult(boolean opened, String message) { linkOpened = opened; linkMessage = message; }
        public void setStationRepository(StationRepository stationRepository) { }
        public void onRouteSaved(String message, boolean icon) { saved = message; }
        public void showError(String title, String url, String error) { shareUrl = url; shareError = error; }
        public void showOptions(int type, String title, String[] options) { option = type; }
    }

    private DataManager manager;
    private final Listener listener = new Listener();

    @Before
    public void setUp() {
        // Each test gets a new manager wired to this instance's listener.
        manager = new DataManager(app);
        manager.setListener(listener);
    }

    /** The search of searchRoutes, as the listener is shown it. */
    private RouteSearch search() {
        // Relies on searchRoutes having delivered its result before it returns.
        searchRoutes(manager);
        return listener.search;
    }

    private String string(int id) {
        return app.getString(id);
    }

    @Test
    public void searchShowsSolutionsFromTheAskedHourAndCountsIt() {
        RouteSearch search = search();
        assertTrue(listener.loaded);
        assertNull(search.getError());
        assertEquals(8, search.size());
        assertEquals("9515", search.get(0).getNumber());
        assertEquals("08:00", search.get(0).getDepartureTime());
        for (Trip trip : search) {
            assertEquals("Milano Centrale", trip.getDepartureStation());
            assertTrue(trip.getArrivalStation().startsWith("Roma "));
            assertTrue(trip.getPrice().contains(","));
        }
        assertTrue(search.hasPrices() && search.canLoadMore());
        assertEquals(1, manager.getPreferences().getNumSearches());
    }

    @Test
    public void searchErrorsAreShownOnTheSearch() {
        // No idle before these two checks: missing passengers and equal stations are reported on
        // the spot, while the unknown station needs idle() because it comes back from the server.
        manager.searchRoutes("Milano Centrale", "Roma Termini", tomorrow() + "-08", "", null);
        assertEquals("NO_PASSENGERS", listener.search.getError());
        manager.searchRoutes("Roma Termini", "Roma Termini", tomorrow() + "-08", "Aa1", null);
        assertEquals("NON_VALID_SEARCH_PARAMS", listener.search.getError());
        manager.searchRoutes("Atlantide", "Roma Termini", tomorrow() + "-08", "Aa1", null);
        idle();
        assertEquals("UNKNOWN_STATION", listener.search.getError());
        assertEquals("Unknown station: Atlantide", listener.search.getErrorMessage());
        // None of the three failed searches was counted.
        assertEquals(0, manager.getPreferences().getNumSearches());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.searchRoutes("Milano Centrale", "Roma Termini", tomorrow() + "-08", "Aa1", null);
        assertEquals("NO_CONNECTION", listener.search.getError());
        assertEquals(0, manager.getErrorStatus());
    }

    @Test
    public void loadMoreAppendsTheNextSolutions() {
        RouteSearch search = search();
        // Set to 102 first so the later check shows the load reset it to 0.
        manager.setErrorStatus(102);
        manager.loadMoreRoutes();
        idle();
        // Eight more appended after the first eight: index 8 is the later page's first train, and
        // strictly rising timestamps show no solution appears twice.
        assertEquals(16, search.size());
        assertEquals("9515", search.get(0).getNumber());
        assertEquals("8931", search.get(8).getNumber());
        for (int i = 1; i < search.size(); i++)
            assertTrue(search.get(i - 1).getTimestamp() < search.get(i).getTimestamp());
        assertEquals(0, manager.getErrorStatus());
        // the later page is the same search: counted once
        assertEquals(1, manager.getPreferences().getNumSearches());
    }

    @Test
    public void sortByPriceAndByDuration() {
        search();
        // Sort mode and task carry the same type, 1 for price and 2 for duration; the range start
        // is the cheapest price plus the euro sign.
        manager.setSortMode(1);
        new SelectSolutionTask(1).start(manager);
        idle();
        RouteSearch byPrice = listener.search;
        assertEquals(1, byPrice.getSortType());
        for (int i = 1; i < byPrice.size(); i++)
            assertTrue(byPrice.get(i - 1).getPriceValue() <= byPrice.get(i).getPriceValue());
        assertEquals(byPrice.get(0).getPrice() + "€", byPrice.getSortedRangeStart());

        manager.setSortMode(2);
        new SelectSolutionTask(2).start(manager);
        idle();
        RouteSearch byDuration = listener.search;
        assertEquals(2, byDuration.getSortType());
        for (int i = 1; i < byDuration.size(); i++)
            assertTrue(byDuration.get(i - 1).getDurationMinutes() <= byDuration.get(i).getDurationMinutes());
        // 3h06' is the shortest duration, in the range format.
        assertEquals("3h06'", byDuration.getSortedRangeStart());
        // Sorting leaves the current search in departure order, still led by 9515.
        assertEquals("9515", manager.getCurrentSearch().get(0).getNumber());
    }

    @Test
    public void selectedSolutionGetsItsStopsAndFares() {
        Trip solution = search().get(0);
        // findRoute picks this solution for the task that follows.
        manager.getCurrentSearch().findRoute(solution.getTimestamp(), solution.getNumber());
        new RefreshTrainTask().start(manager);
        idle();
        // Same object, not a copy: the details are filled into the search's own Trip.
        assertTrue(listener.trip == solution && solution.isLinked());
        Trip.Leg.Stop[] stops = solution.getLeg(0).getStops();
        assertEquals(6, stops.length);
        assertEquals("Milano Centrale", stops[0].getStation());
        assertEquals("Roma Termini", stops[5].getStation());
        assertEquals("11:11", stops[5].getArrival());
        assertEquals(1, solution.getRouteCount());
        assertEquals(3, solution.getRoute(0).getLabels().length);
    }

    private void follow(int index) {
        // Picks the solution at index, then follows it and waits for the answer.
        Trip solution = manager.getCurrentSearch().get(index);
        manager.getCurrentSearch().findRoute(solution.getTimestamp(), solution.getNumber());
        new FollowTrainTask().start(manager);
        idle();
    }

    @Test
    public void followUpToTheFreeLimit() {
        search();
        follow(0);
        assertEquals(string(R.string.follow_success_toast), listener.saved);
        RouteList store = manager.getStore();
        assertEquals(1, store.size());
        assertFalse(store.getRouteId().isEmpty());
        assertNotNull(store.get(0).getKey());
        follow(0);
        // The repeat adds nothing: after two more follows the list holds 1+2=3.
        assertEquals(string(R.string.follow_already_following_toast), listener.saved);
        follow(1);
        follow(2);
        assertEquals(3, store.size());
        // A fourth follow passes the free limit of 3: the listener gets option type 105 and the
        // list stays at 3.
        follow(3);
        assertEquals(105, listener.option);
        assertEquals(3, store.size());
    }

    @Test
    public void unfollowRemovesTheTripHereAndOnTheServer() {
        search();
        follow(0);
        follow(1);
        String code = manager.getStore().get(0).getKey();
        // Removed locally first, then SendPayloadTask tells the server; a reload from the server
        // with LoadTrainTask(false) returning one other key shows the server dropped it too.
        manager.getStore().remove(app, code);
        new SendPayloadTask(code).start(manager);
        idle();
        assertEquals(1, manager.getStore().size());
        new LoadTrainTask(false).start(manager);
        idle();
        assertEquals(1, listener.store.size());
        assertFalse(code.equals(listener.store.get(0).getKey()));
    }

    @Test
    public void followedListReloadsAndIsRestoredOffline() {
        search();
        follow(0);
        String code = manager.getStore().get(0).getKey();
        new LoadTrainTask(false).start(manager);
        idle();
        assertEquals(code, listener.store.get(0).getKey());
        // Saved before the server stops, so the restarted manager's SaveTrainTask can only restore
        // the list from what was saved here, with the same route id.
        manager.saveResponse();

        server.stop();
        Listener offline = new Listener();
        DataManager restarted = new DataManager(app);
        restarted.setListener(offline);
        new SaveTrainTask().start(restarted);
        idle();
        assertEquals(1, offline.store.size());
        assertEquals(code, offline.store.get(0).getKey());
        assertEquals(manager.getStore().getRouteId(), restarted.getStore().getRouteId());
    }

    @Test
    public void sharedLinkOpensTheTrip() {
        Trip solution = search().get(2);
        manager.getCurrentSearch().findRoute(solution.getTimestamp(), solution.getNumber());
        new ShareTrainTask(manager.getCurrentSearch(), manager.getStore()).start(manager);
        idle();
        assertNull(listener.shareError);
        assertTrue(listener.shareUrl.startsWith("https://share.example/"));
        // The share code is the last path segment of the URL.
        String code = listener.shareUrl.substring(listener.shareUrl.lastIndexOf('/') + 1);

        manager.clearSearch();
        // Search cleared and error status set so the opened trip can only come from resolving the
        // code.
        manager.setErrorStatus(103);
        new ResolveShortUrlTask(code).start(manager);
        idle();
        assertEquals(Boolean.TRUE, listener.linkOpened);
        assertEquals(solution.getNumber(), listener.trip.getNumber());
        assertEquals(solution.getTimestamp(), listener.trip.getTimestamp());
        assertTrue(listener.trip.getLeg(0).hasStops());

        // An unknown code still answers through onLinkResult, with FALSE rather than leaving it
        // null.
        new ResolveShortUrlTask("nothing").start(manager);
        idle();
        assertEquals(Boolean.FALSE, listener.linkOpened);
        assertEquals(string(R.string.invalid_link), listener.linkMessage);
    }

    @Test
    public void serverConfigIsApplied() {
        // Version 0 and one counted search are set before the check runs.
        manager.getPreferences().setLastInstalledAppVersion(0);
        manager.getPreferences().incrementSearchCount();
        // Disabled first so the true after the check shows the config turned the app back on.
        app.setEnabled(false);
        new CheckAppVersionTask(true).start(manager);
        idle();
        assertEquals(30, manager.getRoutesInterval());
        assertEquals(60, manager.getRefreshInterval());
        // These limits are static on RouteList, so the values the config sets are visible through
        // the class.
        assertEquals(3, RouteList.FREE_LIMIT);
        assertEquals(20, RouteList.PAID_LIMIT);
        assertTrue(app.isEnabled());
        assertEquals("b", app.getResultsSettings().getResultsMode());
        assertEquals(102, listener.option);
    }
}
