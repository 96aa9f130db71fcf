// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK (not served): draws
// nothing; keeps its markers and the last position its location source reported.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private LocationSource locationSource;
    private Location myLocation;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // With no location source set, this stub does nothing, while the Maps SDK falls back to
        // its own location provider.
        if (locationSource == null)
            return;
        if (enabled)
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            });
        else
            locationSource.deactivate();
    }

    public Location getMyLocation() {
        return myLocation;
    }

    /** Stand-in only: the markers on the map, for tests to read. */
    public List<Marker> getMarkers() {
        return markers;
    }
}
