/*
 * Exercises the screens reached from MainActivity's menu. open() clicks an item, checks that the
 * started intent targets the expected class and builds that activity from the intent, because
 * Robolectric records started activities without launching them. Signed web pages are checked by
 * decoding the payload before the dot and signing it again with the app's Signer. The ticket tests
 * build TicketsWebviewActivity from an intent made by ticketsIntent(), which runs a search through
 * a separate DataManager, and then drive the WebView client by hand.
 */
package eu.ralmetix.oraritrenitalia.basicactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.DataListener;
import app.data.DataManager;
import app.trip.RouteSearch;
import app.trip.Trip;
import eu.ralmetix.oraritrenitalia.BackendTestBase;
import eu.ralmetix.oraritrenitalia.BillingManager;
import eu.ralmetix.oraritrenitalia.R;
import eu.ralmetix.oraritrenitalia.tickets.TicketsWebviewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import trains.AppPreferences;
import trains.Signer;

/**
 * The menu screens opened from the main screen's menu, the premium purchase, and the ticket
 * purchase screen fed by the stand-in backend (the carrier pages are the host's part: the test
 * reports their page loads to the WebView client).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends BackendTestBase {

    @Before
    public void setUp() {
        start(null);
    }

    /** Picks the menu item on the main screen and starts the screen it asks for. */
    private <T extends Activity> T open(int item, Class<T> screen) {
        shadowOf(activity).clickMenuItem(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent that was recorded and taken through setup(),
        // then idled.
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return opened;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsItsSectionsAndTheUserId() {
        AboutActivity about = open(R.id.action_about, AboutActivity.class);
        // The uid that UserManager holds must be the one shown after the UID: prefix.
        String uid = app.getUserManager().getUid();
        assertNotNull(uid);
        assertEquals("UID: " + uid, text(about, R.id.version));
        assertTrue(text(about, R.id.technologies).startsWith("Technologies"));
    }

    @Test
    public void contactsShowsTheFaqAndLeadsToTicketsInfo() {
        ContactsActivity contacts = open(R.id.action_contacts, ContactsActivity.class);
        assertTrue(text(contacts, R.id.faqs).startsWith("FAQ"));
        assertEquals(View.GONE, contacts.findViewById(R.id.toolbar_progress_bar).getVisibility());
        // The click handler is called directly with a null view; the next started intent must
        // target TicketsInfoActivity.
        contacts.onTicketsInfoButtonClick(null);
        assertEquals(TicketsInfoActivity.class.getName(),
                shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
    }

    /** The page address ends with a Signer signature of the language and the time. */
    private void assertSignedPage(Activity page, String address) {
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(address));
        // The tail after the address is the Base64 payload, a dot and the rest of the signature.
        String signed = url.substring(address.length());
        String payload = new String(Base64.decode(signed.substring(0, signed.indexOf('.')), Base64.URL_SAFE));
        assertTrue(payload.startsWith(Locale.getDefault().getLanguage() + "|"));
        // The payload starts with the default locale's language and a bar, and signing it again
        // must rebuild the whole tail, so payload and signature are checked together.
        assertEquals(app.getDataSync().sign(payload), signed);
    }

    @Test
    public void nextStrikesAndTicketsInfoLoadTheirSignedPages() {
        assertSignedPage(open(R.id.action_nextstrikes, NextStrikesActivity.class),
                "https://m.timetable.example/nextstrikes/");
        assertSignedPage(open(R.id.action_tickets, TicketsInfoActivity.class),
                "https://m.timetable.example/ticketsinfo/");
    }

    @Test
    public void settingsShowsVersionAndFreeAndSavesTheMinutes() {
        SettingsActivity settings = open(R.id.action_settings, SettingsActivity.class);
        // A fresh install is free, so the version reads 1.0 free, the purchase button shows and
        // the has_full_version view is hidden.
        assertEquals("1.0 free", text(settings, R.id.version));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fullversion_purchase).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.has_full_version).getVisibility());

        settings.findViewById(R.id.followed_trips_settings_button).performClick();
        idle();
        TripNotificationDialog dialog = (TripNotificationDialog) settings.getSupportFragmentManager()
                .findFragmentByTag("notificationDialog");
        View view = dialog.getView();
        assertEquals("10", ((TextView) view.findViewById(R.id.minutes)).getText().toString());
        view.findViewById(R.id.plus).performClick();
        view.findViewById(R.id.plus).performLongClick();
        view.findViewById(R.id.positive_button).performClick();
        idle();
        // One click and one long click on plus take the minutes from 10 to 21, and the positive
        // button saves that value to AppPreferences.
        assertEquals(21, new AppPreferences(app).getNotificationMinutesBeforeDeparture());

        // one tap (down, up) on the notifications switch opens the system screen once
        View toggle = settings.findViewById(R.id.notifications_switch);
        // obtain takes down time, event time, action, x, y and meta state; a down and an up at (1,
        // 1) form a single tap.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        int opened = 0;
        // Every started intent is drained and the notification-settings ones are counted, so a
        // second launch from the same tap would make the count 2.
        for (Intent started; (started = shadowOf(settings).getNextStartedActivity()) != null; )
            opened += Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(started.getAction()) ? 1 : 0;
        assertEquals(1, opened);
    }

    @Test
    public void purchaseShowsThePriceAndStaysFreeWhenTheFlowIsRefused() {
        InAppPurchaseActivity purchase = open(R.id.action_fullversion, InAppPurchaseActivity.class);
        BillingManager billing = app.getBilling();
        assertEquals("2,49 €", billing.getPrice());
        assertEquals("Full version for 2,49€", text(purchase, R.id.fullversion_title));
        assertEquals("Buy for 2,49 €", text(purchase, R.id.fullversion_purchase_btn));

        purchase.findViewById(R.id.fullversion_purchase_btn).performClick();
        // When the refused flow returns, the app stays free and only the not-activated view is
        // shown.
        idle();
        assertFalse(billing.isPremium());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.full_version_not_activated).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.full_version_activated).getVisibility());
    }

    /** The first solution of a search for tomorrow, and its tickets intent as DataFragment builds it. */
    private Intent ticketsIntent(String datasource) {
        DataManager manager = new DataManager(app);
        // Every method of this proxy listener returns null, so the manager's callbacks are
        // ignored.
        manager.setListener((DataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DataListener.class }, (proxy, method, args) -> null));
        RouteSearch routes = searchRoutes(manager);
        // The first solution of the search is the trip whose tickets intent is built.
        Trip trip = routes.get(0);
        Signer signer = manager.getProvider();
        // A null datasource keeps the trip's own, and any other value replaces it, as the
        // unknown-carrier test does with TRENORD; buildTicketsUrl also gets the search's time
        // condition and passengers and the strings main and detail.
        return new Intent(app, TicketsWebviewActivity.class)
                .putExtra("datasource", datasource == null ? trip.getDatasource() : datasource)
                .putExtra("metadataUrl", signer.buildTicketsUrl(trip, routes.getTimeCondition(),
                        routes.getPassengers(), "main", "detail"));
    }

    @Test
    public void ticketsLoadTheCarrierPageOfTheMetadataAndLogItsFirstStep() {
        TicketsWebviewActivity tickets = Robolectric.buildActivity(TicketsWebviewActivity.class,
                ticketsIntent(null)).setup().get();
        idle();
        assertEquals("Buy on Trenitalia", text(tickets, R.id.header));
        // The loading message must name the train, 9515.
        assertTrue(text(tickets, R.id.loadingMessage).contains("9515"));
        WebView webView = tickets.findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The WebView must have loaded the carrier's page with train=9515 in its address.
        assertTrue(page, page.startsWith("https://www.lefrecce.it/") && page.contains("train=9515"));

        // The carrier's site opens its search form, which loads twice.
        String form = "https://www.lefrecce.it/Channels.Website.WEB/minisiti";
        shadowOf(webView).getWebViewClient().onPageFinished(webView, form);
        // After the first finish nothing is logged yet; only the second finish of the same form
        // address, once the looper is idled, logs updateBuyProgress FORM and evaluates script that
        // mentions search-button.
        assertFalse(logged("WebView", "updateBuyProgress FORM"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, form);
        idle();
        assertTrue(logged("WebView", "updateBuyProgress FORM"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("search-button"));
    }

    @Test
    public void ticketsPageKeepsLoadingOnOtherKeysAndItsPollingStopsWithTheScreen() throws Exception {
        ActivityController<TicketsWebviewActivity> screen = Robolectric.buildActivity(TicketsWebviewActivity.class,
                ticketsIntent(null)).setup();
        TicketsWebviewActivity tickets = screen.get();
        idle();
        ProgressBar progress = tickets.findViewById(R.id.progressBar);
        int loading = progress.getProgress();
        // Progress above zero shows loading has started; a volume-up key press must leave it
        // exactly where it was.
        assertTrue(loading > 0);
        tickets.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(loading, progress.getProgress());

        // as the purchase handler polls the amount on the payment page
        tickets.pollScript("https://www.lefrecce.it/pay", 1000, 5, "document.title");
        // pollExecutor is private, so it is read by reflection once polling has been started.
        Field field = TicketsWebviewActivity.class.getDeclaredField("pollExecutor");
        field.setAccessible(true);
        ExecutorService polling = (ExecutorService) field.get(tickets);
        // Pausing, stopping and destroying the screen must shut that executor down, so no poll
        // outlives the activity.
        screen.pause().stop().destroy();
        assertTrue(polling.isShutdown());
    }

    @Test
    public void ticketsOfAnUnknownCarrierShowError703() {
        TicketsWebviewActivity tickets = Robolectric.buildActivity(TicketsWebviewActivity.class,
                ticketsIntent("TRENORD")).setup().get();
        idle();
        // An unknown carrier shows the 703 error message, and the WebView never loads a page, so
        // its last loaded address stays null.
        assertEquals("errore 703: riprova più tardi", text(tickets, R.id.loadingMessage));
        assertEquals(null, shadowOf((WebView) tickets.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
