/*
 * Builds a two-leg trip by hand in the server's JSON shape and checks what Trip derives from it:
 * the ends of the trip, a minute count, a price number and each stop's platform and status. It
 * then reuses the same legs in one object that gains fields along the way, to check a missing
 * price, a price without a comma and an hours-only duration.
 */
package trains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.trip.Trip;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A trip read from the server's JSON as Trip reads it: times from its legs, stops, Italian price and duration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TripJsonTest {

    @Test
    public void tripTakesItsTimesFromItsLegsAndReadsStopsPriceAndDuration() throws Exception {
        JSONArray stops = new JSONArray()
                .put(new JSONObject().put("s", "Milano Centrale").put("a", "--:--").put("d", "08:00")
                        .put("p", "12 Est").put("i", "D").put("v", "+5'"))
                .put(new JSONObject().put("s", "Bologna Centrale").put("a", "09:05").put("d", "--:--"));
        JSONArray legs = new JSONArray()
                .put(new JSONObject().put("n", "9515").put("ds", "Milano Centrale").put("as", "Bologna Centrale")
                        .put("dt", "08:00").put("at", "09:05").put("stops", stops))
                .put(new JSONObject().put("n", "8931").put("ds", "Bologna Centrale").put("as", "Roma Termini")
                        .put("dt", "09:30").put("at", "11:40"));
        // The departure comes from the first leg's dt and ds, and the arrival from the last leg's
        // at and as. So the trip ends at 11:40 at Roma Termini, not at the first leg's 09:05.
        Trip trip = new Trip(new JSONObject().put("dx", 1741330800L).put("ns", "9515").put("dd", "2025-03-07")
                .put("dur", "1g2h30'").put("pr", "1.249,90").put("l", legs), "2025-03-07");

        assertEquals("08:00", trip.getDepartureTime());
        assertEquals("Milano Centrale", trip.getDepartureStation());
        assertEquals("11:40", trip.getArrivalTime());
        assertEquals("Roma Termini", trip.getArrivalStation());
        // "1g2h30'" reads as 1 × 1440 + 2 × 60 + 30 = 1590 minutes.
        assertEquals(1590, (int) trip.getDurationMinutes());
        // The dot groups thousands and the comma marks decimals, so "1.249,90" becomes 1249.9.
        assertEquals(1249.9f, trip.getPriceValue(), 0.001f);
        // legs without a short type are trains, not car rides
        assertFalse(trip.isBlaBlaCar());

        Trip.Leg.Stop[] read = trip.getLeg(0).getStops();
        // From "12 Est" the platform keeps "12 " with its trailing space.
        assertEquals("12 ", read[0].getPlatform());
        // The first stop's "i" and "v" fields give "departed +5'". The second stop has neither
        // field and gets null.
        assertEquals("departed +5'", read[0].getStatusText(RuntimeEnvironment.getApplication().getResources()));
        assertNull(read[1].getStatusText(RuntimeEnvironment.getApplication().getResources()));

        // a price without a comma is not an amount; no price sorts after it
        JSONObject bare = new JSONObject().put("dx", 1741330800L).put("ns", "9515").put("l", legs);
        assertEquals(10000f, new Trip(bare, null).getPriceValue(), 0f);
        // put changes bare in place, so this Trip and the next one also see the fields added
        // before them.
        assertEquals(9000f, new Trip(bare.put("pr", "29"), null).getPriceValue(), 0f);
        // a whole number of hours
        assertEquals(120, (int) new Trip(bare.put("dd", "2025-03-07").put("dur", "2h"), null).getDurationMinutes());
    }
}
