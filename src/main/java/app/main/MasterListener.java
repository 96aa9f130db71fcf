/*
 * Callbacks the hosting activity must implement; onAttach casts the context to this type, and the
 * fragment forwards searches, route choices, dialogs and titles through it.
 */
package app.main;

import app.trip.RouteSearch;

public interface MasterListener {
    public void showTitle(String text);
    public void onFavouriteChanged(String code, boolean favourite);
    public void onMasterFragmentResumed();
    public void showResultsButtonDialog(RouteSearch.ResultsButtonInfo resultsButtonInfo);
    public void onFollowedRouteSelected(String code);
    public void onLoadMoreRoutes();
    public void onSortRoutes(int sortType);
    public void onRefreshFollowed();
    public void onRouteSelected(Long timestamp, String name, boolean showPrice);
    public void onSearch(String origin, String destination, String dateHour, String filter);
    public void showAlertDialog(int requestId, String id, String[] params);
}
