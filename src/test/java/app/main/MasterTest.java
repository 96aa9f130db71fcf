/*
 * Drives the search form on the main screen through its real views and checks what each user
 * action leaves on screen. Every test starts the activity through the base class, then clicks,
 * types or dispatches touches. After each step it idles or polls with waitFor until background
 * loading has shown its result. Helpers read station suggestions out of either adapter the station
 * field can hold, build the expected date button text in the Rome time zone, and find a calendar
 * cell or a car ride row. The page index from master().currentPage() tells which part of the form
 * is showing, from 0 to 3.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.history.StationSearchCallback;
import app.trip.Trip;
import app.util.DeviceInfo;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.basicactivities.SettingsActivity;
import eu.ralmetix.oraritrenitalia.mainactivity.master.StationEditText;
import eu.ralmetix.oraritrenitalia.mainactivity.master.routesresults.RoutesResultsListView;
import eu.ralmetix.utils.SimpleCalendarWidget;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The search form of MainActivity's MasterFragment, driven through its views against the
 * stand-in backend: station fields, date and hour, passengers, results and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MasterTest extends BackendTestBase {

    /**
     * Each test gets a freshly started activity, so passengers, recent searches and sort order
     * never carry over between tests.
     */
    @Before
    public void setUp() {
        start(null);
    }

    /**
     * Reads the current text of any TextView by id, for comparing labels and buttons as plain
     * strings.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * StationEditText wraps an AutoCompleteTextView under the id text, and the suggestion adapter
     * is set on that inner field.
     */
    private static AutoCompleteTextView field(StationEditText station) {
        return station.findViewById(R.id.text);
    }

    /**
     * Flattens the field's adapter into display names in adapter order, headers included, so a
     * whole dropdown can be compared with one assertEquals.
     */
    private static List<String> suggestions(AutoCompleteTextView field) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The adapter may be a cursor over the station database, where column 1 holds the
            // name, or a list of maps keyed by name for the recent and nearby entries.
            names.add(item instanceof Cursor ? ((Cursor) item).getString(1) : (String) ((Map) item).get("name"));
        }
        return names;
    }

    @Test
    public void stationFieldsListDbStationsRecentAndNearbyOnesAndCancelAndSwap() throws Exception {
        StationEditText from = view(R.id.from_text);
        StationEditText to = view(R.id.to_text);
        AutoCompleteTextView fromField = field(from);

        fromField.setText("Mila");
        // The cursor adapter is filled off the main thread, so this polls until it is in place and
        // has at least one row.
        waitFor(() -> fromField.getAdapter() instanceof StationCursorAdapter && fromField.getAdapter().getCount() > 0);
        List<String> found = suggestions(fromField);
        assertTrue(found.toString(), found.contains("Milano Centrale / Milan Central"));
        for (String name : found) {
            // Every match must contain the typed text ignoring case, so "Mila" may match the
            // middle of a name as well as its start.
            assertTrue(name, name.toLowerCase().contains("mila"));
        }
        // The cancel button only appears once the field holds text.
        assertEquals(View.VISIBLE, from.findViewById(R.id.cancel_btn).getVisibility());

        // the cancel button clears the field
        from.findViewById(R.id.cancel_btn).performClick();
        idle();
        assertEquals("", from.getText());

        // an empty field lists the recent stations, then also the nearby ones after a fix
        new StationSearchCallback(activity).saveSearch("Roma Termini", "Milano Centrale");
        // clearText re-runs the empty-field query, so the search just saved shows up without
        // recreating the view.
        from.clearText();
        idle();
        // The header row comes first, then the saved stations in the order they were passed to
        // saveSearch.
        assertEquals(List.of("Recent stations", "Roma Termini", "Milano Centrale"), suggestions(fromField));
        Location fix = new Location("gps");
        fix.setLatitude(45.4860);
        fix.setLongitude(9.2040);
        // The coordinates are next to Milano Centrale. The second argument is passed as false.
        activity.onLocationChanged(fix, false);
        idle();
        // The field is cleared again so the empty list is rebuilt with the location that just
        // arrived.
        from.clearText();
        idle();
        List<String> near = suggestions(fromField);
        // The three recent rows take indices 0 to 2, so the nearby header lands at 3 and the
        // nearest station at 4.
        assertEquals(near.toString(), "Nearby stations", near.get(3));
        assertEquals("Milano Centrale", near.get(4));

        // swap exchanges from and to
        from.setText("Roma Termini");
        to.setText("Milano Centrale");
        // Swapping exchanges the two texts in place without touching the suggestion lists.
        click(R.id.swap_button);
        assertEquals("Milano Centrale", from.getText());
        assertEquals("Roma Termini", to.getText());
    }

    /**
     * The Rome zone keeps the expected day in step with the app's day even when the JVM's zone is
     * elsewhere near midnight.
     */
    private static Calendar romeDay(int daysFromToday) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day;
    }

    private static String buttonText(Calendar day, String hour) {
        // The month name comes from the default locale, the same one the button is rendered with.
        String month = DateFormatSymbols.getInstance(Locale.getDefault()).getShortMonths()[day.get(Calendar.MONTH)];
        // For example, 5 March with hour "23" gives "05 Mar > 23h" under an English locale.
        // Locale.US only fixes the digits.
        return String.format(Locale.US, "%02d %s > %sh", day.get(Calendar.DAY_OF_MONTH), month, hour);
    }

    /** The calendar's cell for that day, moving to the next month when the day is not shown. */
    private static View dayCell(ViewGroup calendar, Calendar day) {
        // Rows 0 and 1 of the calendar are skipped as non-week rows. When no enabled cell matches
        // the day, child 2 of the first row is clicked to page forward, and one retry is enough
        // for tomorrow.
        for (int tries = 0; tries < 2; tries++) {
            for (int r = 2; r < calendar.getChildCount(); r++) {
                ViewGroup week = (ViewGroup) calendar.getChildAt(r);
                for (int d = 0; d < 7; d++) {
                    View cell = week.getChildAt(d);
                    Calendar tag = (Calendar) cell.getTag();
                    if (cell.isEnabled() && tag.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                            && tag.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
                        return cell;
                }
            }
            ((ViewGroup) calendar.getChildAt(0)).getChildAt(2).performClick();
        }
        // Reached only when neither the shown month nor the next one has an enabled cell for the
        // day.
        throw new AssertionError("no cell for " + day.getTime());
    }

    @Test
    public void dayPickedAndHourStepsAcrossMidnightMoveTheDayShownOnTheButton() {
        click(R.id.datehour_button);
        // The date and hour picker is page 1.
        assertEquals(1, master().currentPage());
        SimpleCalendarWidget calendar = view(R.id.calendar);
        Calendar tomorrow = romeDay(1);
        dayCell(calendar, tomorrow).performClick();
        idle();
        // The hour part of the button is not known yet, so only the first six characters are
        // compared: the two-digit day, a space and the start of the month name.
        assertTrue(text(R.id.datehour_button), text(R.id.datehour_button).startsWith(buttonText(tomorrow, "").substring(0, 6)));

        // Steps forward from whatever hour is showing until 23:00 is reached. The bound of 24
        // clicks stops the loop if the label never gets there.
        for (int i = 0; i < 24 && !text(R.id.hour_label).endsWith("23:00"); i++)
            click(R.id.plus_1_hour);
        assertEquals(buttonText(tomorrow, "23"), text(R.id.datehour_button));
        // One more hour crosses midnight, so the button moves on to the day after tomorrow at 00.
        click(R.id.plus_1_hour);
        assertEquals(buttonText(romeDay(2), "00"), text(R.id.datehour_button));
        assertTrue(text(R.id.hour_label).endsWith("00:00"));
        // Stepping back across midnight returns to tomorrow at 23, so the date is kept in step in
        // both directions.
        click(R.id.minus_1_hour);
        assertEquals(buttonText(tomorrow, "23"), text(R.id.datehour_button));
    }

    @Test
    public void passengersStopAtSevenAndTheSelectionIsSavedAndShown() {
        click(R.id.passengers_button);
        // The passengers page is page 1 plus one, that is page 2.
        assertEquals(2, master().currentPage());
        // The adult and child rows have ids named Aa and Ca that R does not hold as constants, so
        // they are looked up by name at run time.
        View adults = view(activity.getResources().getIdentifier("Aa", "id", activity.getPackageName()));
        View children = view(activity.getResources().getIdentifier("Ca", "id", activity.getPackageName()));
        View plus = adults.findViewById(R.id.plus);
        int clicks = 0;
        // Clicks plus until the button hides. The cap of 10 ends the loop if it never does.
        while (plus.getVisibility() == View.VISIBLE && clicks < 10) {
            plus.performClick();
            idle();
            clicks++;
        }
        // Six clicks from one adult reach seven. The plus button then hides, and the assertion
        // below shows the limit is on all passengers together, not on adults alone.
        assertEquals(6, clicks);
        assertEquals("7", text(R.id.passengers_number));
        // With seven passengers the child plus button hides too.
        assertEquals(View.INVISIBLE, children.findViewById(R.id.plus).getVisibility());

        // One adult less frees a seat, so the child plus works again and the total is back at
        // seven.
        adults.findViewById(R.id.minus).performClick();
        children.findViewById(R.id.plus).performClick();
        idle();
        // The saved form joins each kind and its count with a dash: six adults and one child give
        // "Aa6-Ca1".
        assertEquals("Aa6-Ca1", DeviceInfo.getPassengers(activity));

        // Recreating the activity checks that the selection comes back from the stored value, not
        // from view state alone.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("7", text(R.id.passengers_number));
        click(R.id.passengers_button);
        View shown = view(activity.getResources().getIdentifier("Ca", "id", activity.getPackageName()));
        // The child row restored from storage shows its count.
        assertEquals("1", ((TextView) shown.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void resultsSortByTimePriceAndDurationAndLoadMoreAtTheEnd() throws Exception {
        RoutesResultsListView list = searchAndWait("Milano Centrale", "Roma Termini");
        // The results list is page 3.
        assertEquals(3, master().currentPage());
        // The default order is by departure time. It is kept as the baseline for the two checks
        // below.
        List<Trip> byTime = results();
        assertTrue(byTime.size() > 1);

        click(R.id.sort_by_price);
        List<Trip> byPrice = results();
        for (int i = 1; i < byPrice.size(); i++)
            assertTrue(byPrice.get(i - 1).getPriceValue() <= byPrice.get(i).getPriceValue());
        assertTrue(text(R.id.list_header).startsWith("sorted by price"));

        click(R.id.sort_by_duration);
        List<Trip> byDuration = results();
        for (int i = 1; i < byDuration.size(); i++)
            assertTrue(byDuration.get(i - 1).getDurationMinutes() <= byDuration.get(i).getDurationMinutes());

        click(R.id.sort_by_time);
        // Going back to time order restores exactly the first list and hides the sort header.
        assertEquals(byTime, results());
        assertEquals(View.GONE, view(R.id.list_header).getVisibility());

        // a pull at the end of the list loads the next solutions
        assertEquals(View.VISIBLE, view(R.id.footer_can_load_more).getVisibility());
        // Scrolls to the second-to-last row so the list sits at its end before the pull.
        list.setSelection(list.getAdapter().getCount() - 2);
        // Lets the scroll and layout settle before the touch events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long now = SystemClock.uptimeMillis();
        // The pull starts 10 pixels above the bottom edge.
        float y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The move goes 200 pixels up at the bottom of the list, which the list takes as a pull
        // past its end.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, y - 200, 0));
        waitFor(() -> results().size() > byTime.size());
        // Later solutions are appended, so the rows already shown keep their order at the front.
        assertEquals(byTime, results().subList(0, byTime.size()));
    }

    @Test
    public void resultsButtonOffersTheReturnSearchAndTheBannerShowsForFreeUsers() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        ViewGroup banner = view(R.id.banner_container);
        // For a free user the ad slot's first child is shown.
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());

        click(R.id.results_button_layout);
        // The results button opens a dialog fragment under this tag. Its positive button starts
        // the return search.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("resultsButtonDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The return search puts the old destination in the from field.
        assertEquals("Roma Termini", ((StationEditText) view(R.id.from_text)).getText());
        // Results load in the background, so this polls until the first solution leaves from the
        // new origin.
        waitFor(() -> !results().isEmpty() && results().get(0).getDepartureStation().equals("Roma Termini"));
    }

    @Test
    public void searchToThePromotionsStationShowsItAndNoTrainBackOffersTheCarriersSite() throws Exception {
        // the timetable promotes Fiumicino Aeroporto and has no train back from it
        searchAndWait("Roma Termini", "Fiumicino Aeroporto");
        ViewGroup promo = view(R.id.custom_banner_container);
        // The promotion banner appears only after the search answer arrives, so the test waits for
        // it.
        waitFor(promo::isShown);
        assertTrue(((TextView) promo.getChildAt(0)).getText().toString().startsWith("Fiumicino airport"));
        promo.performClick();
        // Tapping the banner opens its link in another activity. Robolectric records the start
        // instead of running it.
        assertEquals("https://promo.timetable.example/fiumicino", shadowOf(activity).getNextStartedActivity().getDataString());

        click(R.id.results_button_layout);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.lefrecce.it/"));
        // With no train back, the results button opens the carrier's site directly, so no return
        // dialog fragment is ever added.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("resultsButtonDialogFragment"));
    }

    @Test
    public void backClosesTheDropDownThenLeavesThePickerForResultsThenHome() throws Exception {
        searchAndWait("Milano Centrale", "Roma Termini");
        StationEditText from = view(R.id.from_text);
        click(R.id.from_label);
        // Tapping the from label opens the station dropdown over the results.
        assertTrue(from.isDropDownShowing());
        activity.onBackPressed();
        assertFalse(from.isDropDownShowing());
        // The first back press only closes the dropdown and leaves the results page showing.
        assertEquals(3, master().currentPage());

        click(R.id.datehour_button);
        activity.onBackPressed();
        // The picker opened from the results returns to the results on back, not to the form.
        assertEquals(3, master().currentPage());
        activity.onBackPressed();
        assertEquals(0, master().currentPage());
        // One more back press goes to page 0 without finishing the activity.
        assertFalse(activity.isFinishing());
    }

    /**
     * Returns the list position of the first car ride trip. Header and footer items that are not
     * Trip objects are skipped. When no car ride row is present it returns -1.
     */
    private static int carRide(RoutesResultsListView list) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Trip && ((Trip) list.getItemAtPosition(i)).isBlaBlaCar())
                return i;
        return -1;
    }

    @Test
    public void carRideRowsShowInTheServersResultsModeUntilSettingsTurnsThemOff() throws Exception {
        // the server config fetched at sign-in (results mode "e") turns car rides on
        app.onUserChanged(app.getUserManager().getUid(), false);
        idle();
        RoutesResultsListView list = searchAndWait("Milano Centrale", "Roma Termini");
        // Car ride rows can arrive after the train solutions, so the test waits for one before
        // reading its position.
        waitFor(() -> carRide(list) >= 0);
        // The row count is noted while the car ride is still shown, for comparison after it is
        // switched off.
        int rows = results().size();
        // Clicking a car ride row opens an outside search page whose query starts with the
        // departure city.
        list.performItemClick(null, carRide(list), 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.blablacar.it/search?fn=Milano"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.car_rides).getVisibility());
        // The settings screen runs as its own activity in the same app. Its switch turns car rides
        // off, and the next search reads that choice.
        settings.findViewById(R.id.car_rides_switch).performClick();
        searchAndWait("Milano Centrale", "Roma Termini");
        // Both the end of loading and the one missing row are waited for, so a list that is still
        // half loaded cannot pass the check.
        waitFor(() -> !list.isLoadingVisible() && results().size() == rows - 1);
        assertEquals(-1, carRide(list));
    }
}
