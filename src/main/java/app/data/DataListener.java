/*
 * Callbacks that the hosting activity implements; DataFragment casts its context to this type in
 * onAttach. DataFragment and DataManager call it to show results, the status, link outcomes and
 * the station repository.
 */
package app.data;

import app.stations.StationRepository;
import app.trip.RouteSearch;
import app.trip.Trip;
import app.trip.RouteList;

public interface DataListener {

    void showRouteDetails(Trip route, boolean check);

    void showSearchResult(RouteSearch searchResult, boolean error, boolean scroll);

    void updateStore(RouteList result, boolean updateCache);

    void onStatusChanged(int status);

    void onLinkResult(boolean opened, String message);

    void setStationRepository(StationRepository stationRepository);

    void onRouteSaved(String code, boolean error);

    void showError(String title, String shareUrl, String errorMessage);

    void showOptions(int type, String title, String[] options);
}
