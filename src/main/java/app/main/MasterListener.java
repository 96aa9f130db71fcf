package app.main;

import app.trip.RouteSearch;

/**
 * Implemented by the host activity; MasterFragment casts its context to this in onAttach and
 * throws if the cast fails.
 */
public interface MasterListener {
    public void showTitle(String text);
    public void onStationSelected(String code, boolean origin);
    public void refreshHeader();
    public void onTrainSelected(RouteSearch.ResultsButtonInfo resultsButtonInfo);
    public void onMessage(String text);
    public void onLoadingStarted();
    public void onProgress(int textId);
    public void onLoadingFinished();
    public void onFavoriteChanged(Long id, String departureDateTime, boolean followed);
    public void onSearch(String origin, String destination, String dateHour, String filter);
    public void onNavigate(int page, String filter, String[] args);
}
