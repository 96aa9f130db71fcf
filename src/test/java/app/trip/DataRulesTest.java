/*
 * Checks the data rules directly, without the activity: how the first and later search answers
 * merge into one RouteSearch, how RouteList rates a trip for following and keeps favourites across
 * reloads, and how StationRepository orders text matches and nearby stations. The search test
 * talks to a TimetableServer through the app's Signer. The other two tests build their input as
 * JSON or run queries on the station database. The limits of RouteList are static, so they are put
 * back after every test.
 */
package app.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.location.Location;
import android.os.Looper;

import app.stations.StationRepository;
import backend.TimetableServer;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.TheApp;
import trains.Signer;
import trains.WebserviceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules the data jobs rest on: merging the two parallel search answers, the follow checks,
 * and the order of station search and nearby stations.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Only started by tests that need the server, and stopped in tearDown when present.
     */
    private TimetableServer server;

    @After
    public void tearDown() {
        // The limits are static fields shared by every test in the JVM, so they are put back to
        // these values after each test.
        RouteList.FREE_LIMIT = 3;
        RouteList.PAID_LIMIT = 20;
        if (server != null)
            server.stop();
    }

    @Test
    public void bothSearchAnswersMergeInEitherOrder() throws Exception {
        server = TimetableServer.start();
        Signer signer = ((TheApp) RuntimeEnvironment.getApplication()).getDataSync();
        // tomorrow() is split on dashes into the three date parts that the fetch calls take
        // separately.
        String[] day = BackendTestBase.tomorrow().split("-");
        WebserviceResponse first = signer.fetchSolutions("Milano Centrale", "Roma", day[0], day[1], day[2], "08", "00", "Aa1", null);
        WebserviceResponse later = signer.fetchLaterSolutions("Milano Centrale", "Roma", day[0], day[1], day[2], "08", "00", "Aa1", null);
        // An unknown station makes an answer that fails, used below for the error cases.
        WebserviceResponse failed = signer.fetchSolutions("Atlantide", "Roma", day[0], day[1], day[2], "08", "00", "Aa1", null);
        // The condition joins the date parts and the hour 08 with dashes.
        String condition = day[0] + "-" + day[1] + "-" + day[2] + "-08";

        RouteSearch inOrder = new RouteSearch("Milano Centrale", "Roma", condition, "Aa1");
        // The first answer alone gives three solutions, with no prices and no more to load.
        assertTrue(inOrder.updateFromResponse(first, false));
        assertEquals(3, inOrder.size());
        assertFalse(inOrder.hasPrices() || inOrder.canLoadMore());
        // The later answer adds solutions and prices, and both flags turn on.
        assertTrue(inOrder.updateFromResponse(later, true));
        RouteSearch reversed = new RouteSearch("Milano Centrale", "Roma", condition, "Aa1");
        // Applying the answers in reverse order must give the same eight solutions in the same
        // order, each with a price.
        reversed.updateFromResponse(later, true);
        reversed.updateFromResponse(first, false);
        for (RouteSearch search : new RouteSearch[]{inOrder, reversed}) {
            assertEquals(8, search.size());
            assertTrue(search.hasPrices() && search.canLoadMore());
            for (int i = 0; i < 8; i++) {
                assertEquals(inOrder.get(i).getNumber(), search.get(i).getNumber());
                // Prices are formatted with a decimal comma.
                assertTrue(search.get(i).getPrice().contains(","));
            }
        }

        Trip selected = inOrder.findRoute(inOrder.get(0).getTimestamp(), inOrder.get(0).getNumber());
        WebserviceResponse details = signer.fetchTripDetails(inOrder.getTripKey(selected), selected);
        // replaceTrip swaps the detailed data into the trip already in the list and returns that
        // same object.
        assertSame(selected, inOrder.replaceTrip(new Trip(details.getData(), inOrder.getSearchDate())));
        inOrder.updateFromResponse(later, true);
        // A later answer applied again does not replace the detailed trip, which keeps its stops.
        assertSame(selected, inOrder.get(0));
        assertTrue(selected.getLeg(0).hasStops());

        // A failed answer on a search that already has results returns false and sets no error.
        assertFalse(inOrder.updateFromResponse(failed, false));
        assertNull(inOrder.getError());
        RouteSearch empty = new RouteSearch("Atlantide", "Roma", condition, "Aa1");
        empty.updateFromResponse(failed, false);
        // The same failed answer on an empty search records the error code.
        assertEquals("UNKNOWN_STATION", empty.getError());
    }

    /**
     * Builds the smallest trip JSON: the number dx is 1000 plus i, the name is "T" plus i, the
     * code is "c" plus i, and there are no legs.
     */
    private static JSONObject trip(int i) throws Exception {
        return new JSONObject().put("dx", 1000 + i).put("ns", "T" + i).put("code", "c" + i).put("l", new JSONArray());
    }

    /**
     * Builds a route list with id L1 and trips 0 to count minus 1.
     */
    private static JSONObject list(int count) throws Exception {
        JSONArray trips = new JSONArray();
        for (int i = 0; i < count; i++)
            trips.put(trip(i));
        return new JSONObject().put("id", "L1").put("trips", trips);
    }

    @Test
    public void followChecksAndKeptFavourites() throws Exception {
        RouteList list = new RouteList();
        // resize sets the two limits that validateTrip checks against.
        list.resize(2, 3);
        assertTrue(list.loadFromJson(list(2)));
        Trip other = new Trip(trip(9), null);
        // A trip whose code is already in the list gives 103.
        assertEquals(103, list.validateTrip(new Trip(trip(1), null), false));
        // A new trip gives 105 when the second argument is false and 101 when it is true.
        assertEquals(105, list.validateTrip(other, false));
        assertEquals(101, list.validateTrip(other, true));
        list.loadFromJson(list(3));
        // With three trips loaded, the same new trip gives 106 instead.
        assertEquals(106, list.validateTrip(other, true));

        list.setFollowed("c1", true);
        // Reloading the same list keeps the followed flag on the trip with code c1, at index 1,
        // and leaves the others unmarked.
        list.loadFromJson(list(3));
        assertTrue(list.get(1).isFavourite());
        assertFalse(list.get(0).isFavourite());
        assertEquals("L1", list.getRouteId());
    }

    @Test
    public void stationSearchPutsPrefixMatchesFirstAndNearbyNearestFirst() {
        // Runs every AsyncTask inline, so the repository's work is finished before the next line
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StationRepository stations = new StationRepository(RuntimeEnvironment.getApplication());
        stations.open();
        Cursor cursor = stations.searchStations("ro");
        List<String> names = new ArrayList<>();
        // A do-while is used because the cursor is read from its current row first, before any
        // move.
        do {
            names.add(cursor.getString(cursor.getColumnIndex("string_to_display")));
        } while (cursor.moveToNext());
        cursor.close();
        assertEquals("Roma / Rome (all stations)", names.get(0));
        assertEquals("Roma Termini / Rome Termini", names.get(1));
        int others = 0;
        // Counts the names at the front that start with R. Prefix matches come first, with the
        // city-wide entry ahead of the single stations.
        while (names.get(others).startsWith("R"))
            others++;
        assertEquals(4, others);
        for (String name : names.subList(others, names.size()))
            assertFalse(name, name.startsWith("R"));
        // The lookup ignores case, and the latitude is compared within 0.0001.
        assertEquals(41.9010, stations.findStation("roma termini").getLatitude(), 0.0001);

        Location here = new Location("test");
        here.setLatitude(41.9005);
        here.setLongitude(12.5010);
        stations.refreshNearby(here);
        // Nearby stations are delivered through the main looper, so it is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> nearby = new ArrayList<>();
        for (Object item : stations.getNearbyStations())
            nearby.add((String) ((Map) item).get("name"));
        // The point is just east of Roma Termini, so the list is ordered by distance, nearest
        // first.
        assertEquals(List.of("Roma Termini", "Roma Tiburtina", "Roma Ostiense"), nearby);
    }
}
