package app.evmeza;

/**
 * Each ticket site gets one implementation, which drives its purchase pages in a WebView. Several
 * hooks act on the host as a side effect, for example by navigating back or running scripts, so
 * they are not pure checks.
 */
public interface PurchaseHandler {

    /**
     * Chooses whether to buy with account
     */
    void selectAccountMode(boolean loginAccount);

    /**
     * Shows the login prompt to ask for an account
     */
    void showLoginPrompt();

    /**
     * Checks whether a purchase url is valid for an itinerary
     *
     * @param url of the purchase page (not the contents)
     * @return an error message or null
     */
    String validateUrl(String url);

    /**
     * Checks whether a trip was added to cart
     *
     * @param url of the purchase page (not the contents)
     * @return a boolean for the check result
     */
    boolean isSolutionAddUrl(String url);

    /**
     * Checks whether a purchase page is allowed
     *
     * @param url of the purchase page (not the contents)
     * @return a boolean for the check result
     */
    boolean checkPageAllowed(String url);

    /**
     * Handles an external link from the purchase page
     *
     * @param url of the external link
     * @return true if the link is not to be loaded in the WebView
     */
    boolean shouldOverrideUrl(String url);

    /**
     * Handles a purchase page loaded (completely) in the WebView
     *
     * @param url of the purchase page (not the contents)
     * @return a loading completion value to be shown on the loading screen
     */
    int handlePageStep(String url);
}
