/*
 * Runs a second carrier's purchase inside a WebView through the same host callbacks, keeping more
 * state across page loads. validateUrl checks the domain and rejects a departure date already
 * past. checkPageAllowed keeps results, confirmation and carrier pages, and turns travellers-page
 * loads into an account decision whose evalCondition callbacks set loginPending. isSolutionAddUrl
 * stamps each cart addition, and showLoginPrompt waits out three seconds from that stamp.
 * handlePageStep counts repeated loads of the form and results pages and acts only on the second,
 * injecting search and selection scripts built from the constructor's times, search type and
 * passenger counts.
 */
package app.evmeza;

import android.util.Log;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

public class TrenitaliaPurchaseHandler implements PurchaseHandler {

    WebViewController host;

    // counters that check how many times a step condition was reached (including any repeats)
    int minisitiVisits = 0;
    /**
     * minisitiVisits and searchResultsVisits count loads per handler; handlePageStep injects its
     * scripts only when a count is exactly 2, so a third or later load never reruns them.
     */
    int searchResultsVisits = 0;
    boolean returnResultsLogged = false;
    int travellersVisits = 0;

    // extracted selectable departure and arrival times
    String departureTime;
    String arrivalTime;

    // search type ("S" by default, "R" for regional trains)
    String searchType = "S";

    // search passengers (adults and children count)
    int adultCount = 1;
    /**
     * With the defaults of one adult and no children, runSearchScript skips passenger selection
     * entirely.
     */
    int childCount = 0;

    // account choice sent with the completion result ("Y" or "N")
    String accountChoice = "N";

    // boolean that checks if the program is in account "login mode" option selection
    boolean loginPending = false;

    /**
     * Zero until isSolutionAddUrl first matches; from zero, showLoginPrompt sees an elapsed time
     * far above 3000 ms and waits 0.
     */
    long lastSolutionAddTime = 0;

    /**
     * Logged as inches; runSearchScript treats values above 3 as wide when checking passenger
     * buttons, and the completion result reports it with two decimals.
     */
    float screenWidth;

    /**
     * Index 0 is departure and 1 arrival; index 2, when present, replaces the search type. Indexes
     * 3 and 4 are parsed as adult and child counts only when the array has more than four entries,
     * so a four-entry array keeps the defaults, and non-numeric counts throw
     * NumberFormatException.
     */
    public TrenitaliaPurchaseHandler(WebViewController host, String[] trenTimePair, float screenWidth) {
        this.host = host;
        this.departureTime = trenTimePair[0];
        this.arrivalTime = trenTimePair[1];
        if (trenTimePair.length > 2)
            this.searchType = trenTimePair[2];
        if (trenTimePair.length > 4) {
            this.adultCount = Integer.parseInt(trenTimePair[3]);
            this.childCount = Integer.parseInt(trenTimePair[4]);
        }
        Log.d("WebView TicketsPurchaseTrenitalia", "screenWidthInInches " + screenWidth);
        this.screenWidth = screenWidth;
    }

    @Override
    public void selectAccountMode(boolean loginAccount) {
        if (loginAccount) {
            host.openLoginPanel();
            host.logStep("BUY_WITH_ACCOUNT");
            accountChoice = "Y";
        } else {
            host.runScript("window.scrollTo(0,165);");
            host.pauseFor(0);
            host.logStep("BUY_WITHOUT_ACCOUNT");
            accountChoice = "N";
        }
    }

    @Override
    public void showLoginPrompt() {
        host.runScript("window.scrollTo(0,0); document.getElementsByClassName('card-body')[0].getElementsByTagName('button')[0].click();");
        host.logStep("SHOW_LOGIN");
        // Waits whatever remains of three seconds since the last cart addition, e.g. 1200 ms
        // elapsed gives 1800 ms, and 5000 ms elapsed gives 0.
        int delay = 3000 - (int) Math.min(3000, System.currentTimeMillis() - lastSolutionAddTime);
        if (delay < 0) {
            delay = 0;
        }
        host.delayBeforeLogin(delay);
    }

    @Override
    public String validateUrl(String url) {
        String validation = null;
        if (!url.contains("lefrecce.it")) {
            validation = "errore 801: riprova pi\u00f9 tardi";
        } else {
            // The date is the ten characters after the 14-character 'departureDate=' key, so
            // ddIndex + 24 is the end index; a URL too short for that gets the second error text.
            int ddIndex = url.indexOf("departureDate=");
            if (url.length() < (ddIndex + 24)) {
                validation = "errore 802: riprova pi\u00f9 tardi";
            } else {
                // read departure date
                String date = url.substring(ddIndex + 14, ddIndex + 24);
                // trip date in "DD-MM-YYYY" format
                LocalDate todayDate = LocalDate.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
                // Parsed as dd-MM-yyyy; a trip dated today passes, and only a strictly earlier
                // date, judged in the device's default time zone, is rejected.
                LocalDate tripDate = LocalDate.parse(date, formatter);
                if (todayDate.isAfter(tripDate)) {
                    validation = "cannot buy the selected trip<br>from your location";
                }
            }
        }
        return validation;
    }

    @Override
    public boolean isSolutionAddUrl(String url) {
        // While loginPending is set, add URLs are not counted and leave the timestamp unchanged.
        if (url.contains("add?solutionId") && !loginPending) {
            lastSolutionAddTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean checkPageAllowed(String url) {
        boolean pageAllowed = true;
        // Results, confirmation, the carrier's own site and the form page pass with no side
        // effect; every other URL returns false after some action.
        if (url.endsWith("search-results") || url.contains("thank-you") ||
                url.contains("trenitalia.com") || url.contains("MINISITI")) {
            // page of results OR confirmation (thank you page) OR valid for external Trenitalia page
        } else {
            // Travellers loads are never allowed: a ready form goes back after a 2000 ms pause,
            // and a visible login panel is hidden. Otherwise the second close button, if one
            // exists, is clicked, and a stored profile in localStorage decides between entering
            // and leaving the login flow.
            if (url.contains("travellers")) {
                // travellers
                pageAllowed = false;
                if (host.isFormReady()) {
                    host.pauseFor(2000);
                    host.navigateBack();
                } else if (host.isLoginVisible()) {
                    host.hideLoginPanel();
                } else {
                    String closeFormScript = "x = document.getElementsByClassName('close au-target');" +
                            "if (x.length>1) { x[1].click(); }";
                    host.runScript(closeFormScript);
                    String holdAccountCondition = "localStorage.getItem('pico_profile') != null";
                    host.evalCondition(holdAccountCondition, this::enterLoginFlow, this::exitLoginFlow);
                }
            } else {
                pageAllowed = false;
                host.navigateBack();
            }
        }
        return pageAllowed;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        Log.d("WebView TicketsPurchaseTrenitalia", "shouldOverrideUrlLoading " + url);
        // True keeps the link out of the WebView: tariff links are handed to the host, while the
        // other listed site's links are dropped.
        if (url.contains("trenitalia/Info_Tariffe")) {
            // external link to trenitalia page with tariff info
            host.openTariffInfo(url);
            return true;
        } else if (url.contains("www.trenord.it")) {
            // external link to trenord is not loaded
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int handlePageStep(String url) {
        // The default 100 is also what a third or later form load returns, since only visits 1 and
        // 2 are handled.
        int loadingCompletion = 100;
        if (url.contains("minisiti")) {
            // minisiti page
            minisitiVisits++;
            if (minisitiVisits == 1) {
                loadingCompletion = 20;
            } else if (minisitiVisits == 2) {
                host.logStep("FORM");
                runSearchScript();
                loadingCompletion = 30;
            }
        } else if (url.endsWith("search-results")) {
            // results page
            searchResultsVisits++;
            // A return-results URL continues past 'search-results', so endsWith keeps it out of
            // this branch.
            if (searchResultsVisits == 1) {
                loadingCompletion = 55;
            } else if (searchResultsVisits == 2) {
                host.logStep("RESULTS");
                runSelectSolutionScript();
                loadingCompletion = 70;
            } else {
                loadingCompletion = 0;
            }
        } else if (url.contains("search-results/R")) {
            // return results page
            if (!returnResultsLogged) {
                returnResultsLogged = true;
                host.logStep("RESULTS_RET");
            }
            loadingCompletion = 0;
        } else if (url.contains("travellers")) {
            // travellers page
            travellersVisits++;
            // the total amount is polled on every second travellers page visit
            if (travellersVisits % 2 == 0) {
                // The script reads the last hero2 element, removes all whitespace, then the first
                // euro sign, and turns the first comma into a dot, e.g. '1 234,00 €' becomes
                // '1234.00'; it is tried up to 5 times, 1000 ms apart.
                host.pollScript(url, 1000, 5, "hero2 = document.getElementsByTagName('hero2');" +
                        "str = hero2[hero2.length-1].innerHTML.replace(/\\s/g, '');" +
                        "str.replace('€', '').replace(',','.');");
            }
            loadingCompletion = 0;
        } else if (url.contains("europsl.eu")) {
            // payment with card/mybank
            if (url.contains("/mybk/")) {
                host.logStep("PAYMENT*MYBANK");
            } else {
                host.logStep("PAYMENT*CARD");
            }
        } else if (url.contains("paypal.com")) {
            // payment with paypal
            host.logStep("PAYMENT*PAYPAL");
        } else if (url.contains("satispay.com")) {
            // payment with satispay
            host.logStep("PAYMENT*SATISPAY");
        } else if (url.contains("amazon.it")) {
            // payment with amazon pay
            host.logStep("PAYMENT*AMAZON");
        } else if (url.contains("thank-you")) {
            // confirmation page
            String screenWidthString = String.format(Locale.US, "%.2f", screenWidth);
            // Locale.US keeps a dot in the width, so with a stored profile, account mode chosen
            // and width 6.1 the result reads 'true*as=Y,cID=<channelID>,sw=6.10'; without a
            // profile it starts with 'false', and a missing channelID prints as null.
            String saveAccountScript = "(localStorage.getItem('pico_profile') != null) + '*" +
                    "as=" +accountChoice+",cID=' + localStorage.getItem('channelID') +',sw=" + screenWidthString + "'";
            // looking for account status and id in a script for result
            host.runScriptForResult("COMPLETED*", saveAccountScript);
            // checks whether the purchase failed modal is shown
            host.waitForCondition(2000, "document.querySelectorAll(\"[i18n='thankyouPage.purchaseFailedModal.title']\").length == 1");
        }
        return loadingCompletion;
    }

    /**
     * The true callback of evalCondition marks the login flow pending so add URLs stop counting,
     * then leaves the travellers page.
     */
    private void enterLoginFlow() {
        loginPending = true;
        host.navigateBack();
    }

    private void exitLoginFlow() {
        loginPending = false;
        host.hideLoginPanel();
    }

    private void runSearchScript() {
        Log.d("WebView TicketsPurchaseTrenitalia", "perform search (run javascript)");
        // Every 800 ms, for up to 10 ticks, the script clicks the button found on the previous
        // tick, so the click lands one tick after discovery. The button is returned only once
        // passengers are set and the search type is set or more than five ticks have passed.
        String scriptSearchBase = "let searchTries = 0;let maxSearchTries = 10;var searchTypeSelected = false;var passengersSelected = false;var searchBtn = null;" +
                "const searchIntervalId = setInterval(() => {" +
                "   searchTries++;" +
                "   Android.log('performSearch try #'+searchTries);" +
                "   if (searchBtn != null) {" +
                "       searchBtn.click();" +
                "       clearInterval(searchIntervalId);" +
                "   } else if (searchTries == maxSearchTries) {" +
                "       clearInterval(searchIntervalId);" +
                "   }" +
                "   searchBtn = getSearchButton();" +
                "}, 800);" +
                "function getSearchButton() {" +
                "   let btn = document.getElementById('search-button');" +
                "   if (btn == null) {" +
                "       return null;" +
                "   }" +
                "   if (!searchTypeSelected) {" +
                "       searchTypeSelected = selectSearchType();" +
                "   }" +
                "   if (!passengersSelected) {" +
                "       passengersSelected = selectPassengers();" +
                "   }" +
                "   if (passengersSelected && (searchTypeSelected || searchTries > 5)) {" +
                "       return btn;" +
                "   }" +
                "   return null;" +
                "}";
        // This statement runs when the script is evaluated, before the first tick, so
        // getSearchButton never calls selectSearchType, which only the R variant defines.
        String scriptSearchTypeS = "searchTypeSelected = true;";
        String scriptSearchTypeR = "function selectSearchType() {" +
                "   var dropdownToggles = document.getElementsByClassName('dropdown-toggle btn');" +
                "   if (dropdownToggles == null || dropdownToggles.length==0) {" +
                "       return false;" +
                "   }" +
                "   dropdownToggles[0].click();" +
                "   var dropdownMenus = document.getElementsByClassName('dropdown-menu inner show');" +
                "   if (dropdownMenus == null || dropdownMenus.length==0) {" +
                "       return false;" +
                "   }" +
                // regional trains are the option at index 3 of the opened dropdown
                "   var selectOptions = dropdownMenus[0].querySelectorAll(\"[role='option']\");" +
                "   if (selectOptions == null || selectOptions.length==0) {" +
                "       return false;" +
                "   }" +
                "   selectOptions[3].click();" +
                "   return true;" +
                "}";
        String scriptPassengersSkip = "passengersSelected = true;";
        // Narrow screens (3 or less) wait for exactly 8 passenger buttons, wider ones for any. The
        // appended clicks run inside the else branch: button 0 once for zero adults, button 1
        // adultCount - 1 times and button 3 childCount times, e.g. 2 adults and 1 child click
        // buttons 1 and 3 once each.
        String scriptPassengers = "function selectPassengers() {" +
                "   let passBtns = document.getElementsByClassName('btn btn-secondary p-1 au-target');" +
                "   if (passBtns == null || " + ((screenWidth>3) ? "passBtns.length==0" : "passBtns.length!=8") + ") {" +
                "       return false;" +
                "   } else {" +
                "       Android.log(passBtns.length+' passengers buttons FOUND');";
        if (adultCount == 0)
            scriptPassengers += "passBtns[0].click();";
        if (adultCount > 1)
            scriptPassengers += "for (let i = 0; i < " + (adultCount - 1) +"; i++) { passBtns[1].click(); }";
        if (childCount > 0)
            scriptPassengers += "for (let i = 0; i < " + (childCount) +"; i++) { passBtns[3].click(); }";
        scriptPassengers += "         return true;" +
                "   }" +
                "}";
        if (Objects.equals(searchType, "S")) {
            scriptSearchBase += scriptSearchTypeS;
        } else if (Objects.equals(searchType, "R")) {
            Log.d("WebView TicketsPurchaseTrenitalia", "select regional searchType");
            scriptSearchBase += scriptSearchTypeR;
        }
        // One adult with no children needs no clicks, so only the flag is set.
        if (adultCount == 1 && childCount == 0) {
            scriptSearchBase += scriptPassengersSkip;
        } else {
            Log.d("WebView TicketsPurchaseTrenitalia", "select passengers (A/C): " + adultCount + "/" + childCount);
            scriptSearchBase += scriptPassengers;
        }
        host.runScript(scriptSearchBase);
    }

    private void runSelectSolutionScript() {
        Log.d("WebView TicketsPurchaseTrenitalia", "select solution (run javascript)");
        // Polls every 800 ms for up to 5 ticks; getSolutionBtn returns undefined when nothing
        // matches, which the loose != null check treats as null, so polling continues. A click on
        // tick 2, meaning the button was found on the first tick, also dismisses the loading
        // screen from the page after 500 ms.
        String scriptTrenitalia = "let selectSolutionTries = 0;" +
                "let maxSelectSolutionTries = 5;" +
                "var solutionBtn = null;" +
                "const selectSolutionIntervalId = setInterval(() => {" +
                "   selectSolutionTries++;" +
                "   Android.log('selectSolution try #'+selectSolutionTries);" +
                "   if (solutionBtn != null) {" +
                "       solutionBtn.click();" +
                "       if (selectSolutionTries==2) {" +
                "           Android.dismissLoadingScreen(500);" +
                "       }" +
                "       clearInterval(selectSolutionIntervalId);" +
                "   } else if (selectSolutionTries == maxSelectSolutionTries) {" +
                "       clearInterval(selectSolutionIntervalId);" +
                "   }" +
                "   solutionBtn = getSolutionBtn();" +
                "}, 800);" +
                "function getSolutionBtn() {" +
                "   let solutionBtns=document.getElementById('solution-accordion').querySelectorAll(\"[role='button']\");" +
                "   if (solutionBtns != null) {" +
                "       for (let i = 0; i < solutionBtns.length; i++) {" +
                "           let depAndArrTimes=solutionBtns[i].getElementsByClassName('row')[2].getElementsByTagName('b');" +
                "           let depTime=depAndArrTimes[0].innerHTML;" +
                "           let arrTime=depAndArrTimes[1].innerHTML;" +
                "           if (depTime == '"+ departureTime +"' && arrTime == '"+ arrivalTime +"') {" +
                "               return solutionBtns[i];" +
                "           }" +
                "       }" +
                "   }" +
                "}";
        host.runScript(scriptTrenitalia);
        host.dismissLoadingScreen(4000);
    }
}
