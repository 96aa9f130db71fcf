package app.evmeza;

/**
 * These are the operations a purchase handler asks of the WebView host. Scripts are JavaScript
 * source strings, and none of these calls returns a script's result to the caller.
 */
public interface WebViewController {

    /**
     * Hides the loading screen
     *
     * @param duration in milliseconds
     */
    void dismissLoadingScreen(int duration);

    /**
     * Runs a script in the WebView
     *
     * @param script to run
     */
    void runScript(String script);

    /**
     * Runs a script in the WebView and retrieves a result
     *
     * @param prefix of the expected result
     * @param script to run
     */
    void runScriptForResult(String prefix, String script);

    /**
     * Logs a step
     *
     * @param code of the step
     */
    void logStep(String code);

    /**
     * Navigates back to the last page
     */
    void navigateBack();

    /**
     * Keeps polling in the WebView with a script
     *
     * @param url of the page (not the contents)
     * @param interval between tries in milliseconds
     * @param maxTries to keep polling
     * @param script to run
     */
    void pollScript(String url, int interval, int maxTries, String script);

    boolean isLoginVisible();
    void openLoginPanel();
    void hideLoginPanel();
    boolean isFormReady();

    /**
     * Opens the trenitalia page with tariff info
     *
     * @param url of the trenitalia tariff page
     */
    void openTariffInfo(String url);

    /**
     * Waits before showing the login panel
     *
     * @param delay to wait in milliseconds
     */
    void delayBeforeLogin(int delay);

    /**
     * Pauses for the given number of milliseconds
     *
     * @param milliseconds to pause
     */
    void pauseFor(int milliseconds);

    /**
     * Runs a script and performs one action or another if the condition is true or false
     *
     * @param condition to check
     * @param ifTrue action to run
     * @param ifFalse action to run
     */
    void evalCondition(String condition, Runnable ifTrue, Runnable ifFalse);

    /**
     * Runs a script that checks a condition after a delay
     *
     * @param timeout in milliseconds
     * @param condition to check
     */
    void waitForCondition(int timeout, String condition);
}
