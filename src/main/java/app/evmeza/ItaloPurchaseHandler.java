/*
 * Runs one carrier's ticket purchase inside a WebView, reacting only to substrings of each page
 * URL and acting through the WebViewController host. The host calls validateUrl before loading,
 * checkPageAllowed to send back any page other than the outbound selection, summary or error
 * pages, and handlePageStep after each full load. handlePageStep logs steps, clicks the train
 * matching the constructor's time pair, polls the cart total and requests the completion result.
 * The flags persist across loads, so the results, return-results and payment steps log once per
 * handler, while the travellers step logs and polls on every load.
 */
package app.evmeza;

import android.util.Log;

public class ItaloPurchaseHandler implements PurchaseHandler {

    WebViewController host;

    // extracted selectable departure and arrival times
    String departureTime;
    String arrivalTime;

    // boolean that checks if given log step has been reached (prevents adding repeated steps)
    boolean resultsLogged = false;
    boolean returnResultsLogged = false;
    boolean travellersLogged = false;
    boolean paymentLogged = false;

    /**
     * itTimePair needs at least two entries, departure at index 0 and arrival at index 1, written
     * exactly as the results page prints them, because selectSolution compares the joined text; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public ItaloPurchaseHandler(WebViewController host, String[] itTimePair) {
        this.host = host;
        this.departureTime = itTimePair[0];
        this.arrivalTime = itTimePair[1];
    }

    @Override
    public void selectAccountMode(boolean loginAccount) {
    }

    @Override
    public void showLoginPrompt() {
    }

    @Override
    public String validateUrl(String url) {
        String validation = null;
        // Null means valid; a URL that lacks the site's domain substring anywhere in it gets the
        // fixed error text.
        if (!url.contains("italotreno.it")) {
            validation = "errore 801: riprova pi\u00f9 tardi";
        }
        return validation;
    }

    @Override
    public boolean isSolutionAddUrl(String url) {
        return false;
    }

    @Override
    public boolean checkPageAllowed(String url) {
        boolean pageAllowed = true;
        // Only the outbound selection, summary and error pages pass; any other URL requests
        // navigateBack before false is returned.
        if (!(url.contains("Acquisto_SelezioneTreno_A") || url.contains("Acquisto_Riepilogo") ||
                url.contains("ErrorPage") || url.contains("ErrorMessage"))) {
            pageAllowed = false;
            host.navigateBack();
        }
        return pageAllowed;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public int handlePageStep(String url) {
        int loadingCompletion = 100;
        // The first matching substring wins, so chain order settles overlaps: a URL holding two
        // payment substrings logs only the earlier one. On the summary page the script yields
        // 'false' when no login section exists, otherwise 'true*' plus the points markup, sent
        // under the COMPLETED* prefix.
        if (url.contains("Acquisto_SelezioneTreno_A")) {
            // results page
            if (!resultsLogged) {
                resultsLogged = true;
                host.logStep("RESULTS");
                selectSolution();
                // Only this first outbound results load returns 70; repeat loads and every other
                // step keep the default 100.
                loadingCompletion = 70;
            }
        } else if (url.contains("Acquisto_SelezioneTreno_R")) {
            // return results page
            if (!returnResultsLogged) {
                returnResultsLogged = true;
                host.logStep("RESULTS_RET");
            }
        } else if (url.contains("Acquisto_Passeggeri")) {
            // travellers page
            if (!travellersLogged) {
                travellersLogged = true;
            }
            host.logStep("TRAVELLERS");
            // The script drops the first space and euro sign and turns the first comma into a dot,
            // e.g. '12,50 €' reads as '12.50'; it is tried up to 3 times, 1000 ms apart.
            host.pollScript(url, 1000, 3, "str = document.getElementById('paxTotalCartAmount').innerHTML;" +
                    "str.replace(' ', '').replace('€', '').replace(',','.');");
        } else if (url.contains("Acquisto_Pagamento")) {
            // payment page
            if (!paymentLogged) {
                paymentLogged = true;
                host.logStep("PAYMENT_SELECTION");
            }
        } else if (url.contains("nexigroup.com")) {
            // payment with card
            host.logStep("PAYMENT*CARD");
        } else if (url.contains("paypal.com")) {
            // payment with paypal
            host.logStep("PAYMENT*PAYPAL");
        } else if (url.contains("amazon")) {
            // payment with amazon pay
            host.logStep("PAYMENT*AMAZON");
        } else if (url.contains("Acquisto_Wait")) {
            // payment wait page
            host.logStep("PAYMENT_WAIT");
        } else if (url.contains("Acquisto_Riepilogo")) {
            // confirmation page
            String savePointsScript = "if (document.getElementsByClassName('loginSection').length == 0) { 'false' } " +
                    "else { 'true*' + document.getElementsByClassName('ada-punti')[0].innerHTML }";
            // looking for account status and points in the script result
            host.runScriptForResult("COMPLETED*", savePointsScript);
        }
        return loadingCompletion;
    }

    private void selectSolution() {
        Log.d("WebView TicketsPurchaseItalo", "select solution");
        // Clicks every child of the first main element whose first strong element reads 'departure
        // - arrival', e.g. '08:15 - 11:20'; the times are spliced into the script as literal text.
        String scriptItalo = "let solutionBtns=document.getElementsByTagName('main')[0].children;" +
                "   if (solutionBtns != null) {" +
                "       for (let i = 0; i < solutionBtns.length; i++) {" +
                "           let depAndArrTimes = solutionBtns[i].getElementsByTagName('strong')[0].innerHTML;" +
                "           if (depAndArrTimes == '" + (departureTime + " - " + arrivalTime) + "') {" +
                "               solutionBtns[i].click();" +
                "           }" +
                "       }" +
                "   } else {" +
                "       Android.log('solutionBtns NOT FOUND');" +
                "   }";
        host.runScript(scriptItalo);
        // The dismissal is requested whether or not a matching train was found.
        host.dismissLoadingScreen(500);
    }
}
