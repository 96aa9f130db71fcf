/*
 * Stores the passenger selection in the "passengers" preferences: an instance writes both values
 * together, and the static getters read them with the defaults "Aa1" and "1" when nothing was
 * saved.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The passengers chosen for searches: categories with their counts joined by "-", e.g.
 * "Aa2-Ca1", and the total as text. One adult until the user picks others.
 */
public class DeviceInfo {

    private static final String PREFS = "passengers";

    private final SharedPreferences prefs;

    public DeviceInfo(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getPassengers(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("categories", "Aa1");
    }

    /**
     * The total number of passengers, as text.
     */
    public static String getTotal(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("total", "1");
    }

    /**
     * Both keys go in one editor and one apply, so they are written together.
     */
    public void saveSelection(String categories, String total) {
        prefs.edit().putString("categories", categories).putString("total", total).apply();
    }
}
