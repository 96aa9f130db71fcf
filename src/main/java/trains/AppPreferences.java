/*
 * Stores settings and counters as typed values in the private SharedPreferences file "general". It
 * offers generic typed getters and setters plus named accessors for the rate dialog, search count,
 * notification lead time, followed routes and last installed version. Every setter builds an
 * editor and commit()s it, so each write reaches storage before the call returns. Three keys drive
 * the rate dialog: a search counter, a shown flag and a timestamp. incrementSearchCount clears the
 * flag and timestamp after 90 days, which lets shouldShowRateDialog return true again.
 */
package trains;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Set once in the constructor; every accessor reads or writes through it.
     */
    SharedPreferences prefs=null;

    private static String rateDialogShownKey="rate_dialog_shown";
    private static String rateDialogNoCommentMillisKey="rate_dialog_no_comment_millis";
    private static String lastInstalledAppVersionKey="last_installed_app_version";
    private static String notificationMinutesKey="notification_minutes_before_departure";
    private static String followedRoutesKey="followed_routes_response";
    private static String numSearchesKey="num_searches";

    public AppPreferences(Context context) {
        prefs=context.getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously, and its boolean result is discarded.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor=prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void remove(String key) {
        SharedPreferences.Editor editor=prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * A missing key counts as 0, so the first call stores and returns 1. The read and the write
     * are separate calls.
     */
    public int incrementInt(String key) {
        int oldValue=getInt(key, 0);
        int newValue=oldValue+1;
        putInt(key, newValue);
        return newValue;
    }


    // ===================================
    // last installed app version
    // ===================================

    public int getLastInstalledAppVersion() {
        return getInt(lastInstalledAppVersionKey, 0);
    }

    public void setLastInstalledAppVersion(int version) {
        putInt(lastInstalledAppVersionKey, version);
    }

    // ===================================
    // notifications
    // ===================================

    public int getNotificationMinutesBeforeDeparture() {
        // Defaults to 10 minutes until a value is set.
        return getInt(notificationMinutesKey, 10);
    }

    public void setNotificationMinutesBeforeDeparture(int minutes) {
        putInt(notificationMinutesKey, minutes);
    }

    // ===================================
    // followed routes
    // ===================================

    public String getFollowedRoutesResponse() {
        // null means no response has been saved.
        return getString(followedRoutesKey, null);
    }

    public void setFollowedRoutesResponse(String response) {
        putString(followedRoutesKey, response);
    }

    // ===================================
    // rate dialog
    // ===================================

    public boolean shouldShowRateDialog() {
        // Once the dialog is marked shown, it stays suppressed until incrementSearchCount clears
        // the flag.
        if (getBoolean(rateDialogShownKey, false))
            return false;

        // Needs at least 8 searches: a count of 7 gives false and 8 gives true.
        if (getNumSearches()>=8)
            return true;

        return false;
    }

    public void setRateDialogShown(boolean value) {
        putBoolean(rateDialogShownKey, value);
    }

    public void setRateDialogNoCommentMillis() {
        // The stored time starts the 90-day period checked in incrementSearchCount.
        putLong(rateDialogNoCommentMillisKey, System.currentTimeMillis());
    }

    public int getNumSearches() {
        return getInt(numSearchesKey, 0);
    }

    public int incrementSearchCount() {
        // The counter is raised before the reset check, and the value returned is the new count.
        int numSearches=incrementInt(numSearchesKey);

        Long rateDialogNoCommentMillis=getLong(rateDialogNoCommentMillisKey, 0l);
        // The default of 0 means no timestamp was recorded, so no reset happens.
        if (rateDialogNoCommentMillis>0) {
            // 90L makes the product a long, since 90*24*60*60*1000 is 7,776,000,000 ms, beyond int
            // range. For example, a 91-day-old timestamp removes both keys, so the next
            // shouldShowRateDialog call with 8 or more searches returns true.
            if (System.currentTimeMillis()-rateDialogNoCommentMillis > 90L*24*60*60*1000) {
                remove(rateDialogNoCommentMillisKey);
                remove(rateDialogShownKey);
            }
        }

        return numSearches;
    }
}
