/*
 * Keeps a stored results mode, "e" or "d", and a per-mode on/off flag in AppPreferences, and
 * derives a short mode code from the pair. The mode is read once in the constructor and cached in
 * resultsMode, while the flags are read from preferences on each call.
 */
package trains;

import android.content.Context;

public class ResultsSettings {

    private AppPreferences prefs=null;
    /**
     * Cached copy, so a change saved by another instance is not seen here.
     */
    String resultsMode;

    public ResultsSettings(Context context) {
        prefs=new AppPreferences(context);
        resultsMode=prefs.getString("blablacar_results_default", null);
    }

    public boolean hasResultsMode() {
        return resultsMode != null;
    }

    public String getResultsMode() {
        if (!hasResultsMode())
            return "";

        // For example, mode "d" with the enabled flag stored as true gives "bwe"; with the flag
        // unset it falls through and gives "bne".
        if (isResultsEnabled()) {
            if (resultsMode.equals("e")) return "b";
            if (resultsMode.equals("d")) return "bwe";
        }

        if (resultsMode.equals("e")) return "bwd";
        if (resultsMode.equals("d")) return "bne";

        return "";
    }

    public void setResultsMode(String newMode) {
        resultsMode=newMode;
        prefs.putString("blablacar_results_default", newMode);
    }

    public boolean isResultsEnabled() {
        if (!hasResultsMode())
            return false;

        // In mode "e", results are on unless switched off, so a missing flag means enabled.
        if (resultsMode.equals("e")) {
            Boolean disabled=prefs.getBoolean("blablacar_results_disabled", false);
            return !disabled;
        }

        // In mode "d", results are off unless switched on; any other mode string gives false.
        if (resultsMode.equals("d")) {
            Boolean enabled=prefs.getBoolean("blablacar_results_enabled", false);
            if (enabled)
                return true;
        }

        return false;
    }


    public void setResultsEnabled(boolean enabled) {
        if (!hasResultsMode())
            return;

        // Mode "e" stores the inverse, so a missing key still means enabled.
        if (resultsMode.equals("e"))
            prefs.putBoolean("blablacar_results_disabled", !enabled);

        if (resultsMode.equals("d"))
            prefs.putBoolean("blablacar_results_enabled", enabled);
    }

}
