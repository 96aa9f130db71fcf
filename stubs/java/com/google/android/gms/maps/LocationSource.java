// Stand-in for Google Maps' LocationSource (com.google.android.gms.maps.LocationSource): a source
// of "my location" fixes that a map activates with its listener and deactivates.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
