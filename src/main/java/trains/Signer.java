/*
 * Every request goes through post: url adds the path to the base address, params merges the shared
 * fields with the call's key/value pairs, and a WebserviceResponse is built from the shared
 * client. The purchase URLs instead put a signed segment in the path: purchase joins the trip
 * fields and sign encodes and hashes them. No field changes after construction; premium flag, mode
 * and language are read anew for each request.
 */
package trains;

import android.content.Context;
import android.util.Base64;

import app.trip.Trip;

import eu.ralmetix.oraritrenitalia.BillingManager;
import eu.ralmetix.oraritrenitalia.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

/**
 * Client of the app's backend. The base URL is the system property "webservice.url". Every
 * request is a form POST that also carries the user id, the premium flag, the car-ride results
 * mode and the language. The fetch methods block, so call them off the main thread; the URL
 * builders, sign(), getKey() and getToken() do no network.
 */
public class Signer {

    private static final String DEFAULT_URL = "https://ws.timetable.example/";
    /**
     * Key of the HMAC in sign.
     */
    private static final String SIGN_KEY = "timetable-android";

    /**
     * One client for all requests, so connections and threads are pooled rather than created per
     * call.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final UserManager userManager;
    private final BillingManager billing;
    private final ResultsSettings resultsSettings;

    public Signer(Context context, UserManager userManager, BillingManager billing, ResultsSettings resultsSettings) {
        this.context = context;
        this.userManager = userManager;
        this.billing = billing;
        this.resultsSettings = resultsSettings;
    }

    private String url(String path) {
        // Read on every call, so changing the property redirects the next request.
        return System.getProperty("webservice.url", DEFAULT_URL) + path;
    }

    private HashMap<String, String> params(String... pairs) {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", getToken());
        params.put("pr", billing.isPremium() ? "1" : "0");
        params.put("rm", resultsSettings.getResultsMode());
        params.put("lang", Locale.getDefault().getLanguage());
        // Pairs are put after the shared fields, so a pair with the same key replaces it:
        // fetchConfig's "uid" overrides getToken's value. An odd last element is dropped, e.g.
        // three arguments use only the first two.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            params.put(pairs[i], pairs[i + 1]);
        return params;
    }

    private WebserviceResponse post(String path, String... pairs) {
        return new WebserviceResponse(client, url(path), params(pairs));
    }

    /**
     * The server config: ssbr, mfrf, mfrp, srsr, srfr, brd.
     */
    public WebserviceResponse fetchConfig(String uid) {
        return post("config", "uid", uid, "app", context.getPackageName());
    }

    public WebserviceResponse fetchSolutions(String origin, String destination, String year, String month, String day,
                                             String hour, String minute, String passengers, String trainNumber) {
        // The date and time parts are joined with hyphens as given, no padding: hour "8" and
        // minute "5" end the value with "-8-5".
        return post("solutions", "o", origin, "d", destination,
                "t", year + "-" + month + "-" + day + "-" + hour + "-" + minute, "p", passengers, "n", trainNumber);
    }

    public WebserviceResponse fetchLaterSolutions(String origin, String destination, String year, String month, String day,
                                                  String hour, String minute, String passengers, String trainNumber) {
        return post("solutions/later", "o", origin, "d", destination,
                "t", year + "-" + month + "-" + day + "-" + hour + "-" + minute, "p", passengers, "n", trainNumber);
    }

    public WebserviceResponse fetchTripDetails(String tripKey, Trip trip) {
        // The trip's datasource goes with the key as "s".
        return post("trip", "k", tripKey, "s", trip.getDatasource());
    }

    public WebserviceResponse followRoute(String tripKey, String routeListId) {
        return post("follow", "k", tripKey, "id", routeListId);
    }

    /**
     * The followed list; favourites (RouteList.getFavourites) are the trips the server keeps starred.
     */
    public WebserviceResponse fetchFollowedRoute(String routeListId, String favourites) {
        return post("followed", "id", routeListId, "fav", favourites);
    }

    /**
     * Stops following the trip with that code.
     */
    public WebserviceResponse unfollowRoute(String code, String routeListId) {
        return post("unfollow", "c", code, "id", routeListId);
    }

    /**
     * The search a share code stands for.
     */
    public WebserviceResponse fetchShortUrl(String code) {
        return post("short", "c", code);
    }

    /**
     * A share code ("c") for the trip.
     */
    public WebserviceResponse fetchShareCode(String tripKey) {
        return post("share", "k", tripKey);
    }

    /**
     * metadataUrl comes from buildTicketsUrl.
     */
    public WebserviceResponse fetchMetadata(String metadataUrl) {
        // Goes to metadataUrl as is, not through url(), with only the shared fields.
        return new WebserviceResponse(client, metadataUrl, params());
    }

    public WebserviceResponse sendBuyProgress(String purchaseId, String step) {
        return post("buy/progress", "id", purchaseId, "s", step);
    }

    public WebserviceResponse updateUserData(HashMap userData) {
        HashMap<String, String> params = params();
        // User entries go in after the shared fields, so equal keys take the user's value.
        params.putAll((HashMap<String, String>) userData);
        return new WebserviceResponse(client, url("user"), params);
    }

    /**
     * The payload is departure*arrival*timestamp*number*passengers, then time condition, return
     * and click origin separated by |; buildRouteUrl and buildTicketsUrl carry the same signed
     * segment and differ only in path.
     */
    private String purchase(Trip trip, String timeCondition, String passengers, String returnYmdH, String clickOrigin) {
        return sign(trip.getDepartureStation() + "*" + trip.getArrivalStation() + "*" + trip.getTimestamp() + "*"
                + trip.getNumber() + "*" + passengers + "|" + timeCondition + "|" + returnYmdH + "|" + clickOrigin);
    }

    /**
     * The page that sends the browser on to the carrier's booking site.
     */
    public String buildRouteUrl(Trip trip, String timeCondition, String passengers, String returnYmdH, String clickOrigin) {
        return url("route/") + purchase(trip, timeCondition, passengers, returnYmdH, clickOrigin);
    }

    /**
     * The address of the purchase metadata, for fetchMetadata.
     */
    public String buildTicketsUrl(Trip trip, String timeCondition, String passengers, String returnYmdH, String clickOrigin) {
        return url("tickets/") + purchase(trip, timeCondition, passengers, returnYmdH, clickOrigin);
    }

    /**
     * The payload in URL-safe Base64, a dot, and its HMAC-SHA256 in hex: usable as a path segment
     * the server can read and check.
     */
    public String sign(String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // URL_SAFE swaps + and / for - and _, NO_PADDING drops '=' and NO_WRAP avoids line breaks,
        // so the text fits in a path segment.
        StringBuilder result = new StringBuilder(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        result.append('.');
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // HMAC-SHA256 gives 32 bytes, so 64 hex digits; %x formats a negative byte as its
            // unsigned value, so -1 prints ff.
            for (byte b : mac.doFinal(bytes))
                result.append(String.format(Locale.US, "%02x", b));
        } catch (Exception e) {
            // On failure the result is still returned, ending with the dot and no hash.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Language and time of the request, for the signed info pages.
     */
    public String getKey() {
        // Seconds since the epoch, from integer division of the milliseconds.
        return Locale.getDefault().getLanguage() + "|" + System.currentTimeMillis() / 1000;
    }

    /**
     * The user id.
     */
    public String getToken() {
        // With no UserManager the uid field of every request is null.
        return userManager != null ? userManager.getUid() : null;
    }
}
