/*
 * Wraps the fused location provider for one context and one callback, asking for updates at a
 * 10-second interval while location permission is held. Each fix goes first to the callback, with
 * a flag that is true only for the first fix, then to a nested LocationSource for a Google Maps
 * layer, and is then stored as the last location. When the map activates the source, it gets the
 * stored fix at once or triggers requestLastLocation, whose cached fix is pushed through the same
 * update callback. The provider client is created lazily on first use.
 */
package trains;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;

public class LocationTracker {

    /**
     * forced is true only for the first fix this tracker delivers, when no earlier location was
     * stored.
     */
    public interface LocationCallback {
        /**
         * Called when location changes (approximately every 10 seconds).
         *
         * @param location Location object
         */
        void onLocationChanged(Location location, boolean forced);
    }

    /**
     * Forwards tracker locations to a single registered listener. deactivate() unregisters it.
     */
    public class FusedLocationSource implements LocationSource {

        /**
         * Tracker used to fetch a starting fix when the map activates this source.
         */
        private LocationTracker owner=null;
        /**
         * Map listener; it is null while the source is inactive, and notifyLocation drops fixes
         * then.
         */
        private LocationSource.OnLocationChangedListener callback=null;

        public FusedLocationSource(LocationTracker tracker) {
            owner=tracker;
        }

        @Override
        public void deactivate() {
            callback=null;
        }

        /**
         * Called by the tracker for every fix, after the main callback has run.
         */
        public void notifyLocation(Location location) {
            Log.d("TRENIT", "onFusedLocationChanged"+location.toString());

            if (callback!=null)
                callback.onLocationChanged(location);
        }

        @Override
        public void activate(LocationSource.OnLocationChangedListener listener) {
            callback=listener;

            if (callback!=null && owner!=null)
                if (owner!=null) {
                    // A stored fix is sent at once; otherwise a cached fix is requested and
                    // arrives later through notifyLocation.
                    Location lastLocation=owner.getLastLocation();
                    if (lastLocation!=null)
                        callback.onLocationChanged(lastLocation);
                    else
                        owner.requestLastLocation();
                }
        }

    }


    /**
     * Interval in milliseconds. The field is static, so all trackers share one request.
     */
    private static final LocationRequest LOCATION_REQUEST =
            new LocationRequest.Builder(10000L).build();

    /**
     * Must be an Activity when requestLocationPermission is used, because it is cast to one there.
     */
    Context context=null;

    FusedLocationProviderClient fusedClient=null;
    LocationCallback listener=null;
    FusedLocationSource locationSource;

    /**
     * Stays null until the first fix arrives, and its null state decides the forced flag.
     */
    Location lastLocation= null;

    /* Defines callbacks for receiving location updates */
    private com.google.android.gms.location.LocationCallback locationCallback=new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location newLocation=locationResult.getLastLocation();
            // listener is called without a null check, so the constructor must receive a non-null
            // callback.
            listener.onLocationChanged(newLocation, lastLocation==null);

            locationSource.notifyLocation(newLocation);

            // Must stay last, or the forced flag and getLastLocation would both see the new fix
            // too early.
            lastLocation=newLocation;
        }
    };

    public LocationTracker(Context context, LocationCallback listener) {
        this.context=context;
        this.listener=listener;

        locationSource=new FusedLocationSource(this);
    }

    private FusedLocationProviderClient getFusedClient() {
        // Created on first use by startLocationUpdates or requestLastLocation.
        if (fusedClient==null)
            fusedClient=LocationServices.getFusedLocationProviderClient(context);

        return fusedClient;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing without permission. Updates arrive on the Looper of the calling thread.
     */
    public void startLocationUpdates() {
        if (hasLocationPermission())
            getFusedClient().requestLocationUpdates(LOCATION_REQUEST, locationCallback, Looper.myLooper());
    }

    public void stopLocationUpdates() {
        // Skipped when no client was ever created, since no updates can have been registered then.
        if (fusedClient!=null)
            fusedClient.removeLocationUpdates(locationCallback);
    }

    public FusedLocationSource getLocationSource() {
        return locationSource;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestLastLocation() {
        if (hasLocationPermission()) {
            // A cached fix is handed on like a location update.
            getFusedClient().getLastLocation().addOnSuccessListener(location -> {
                // A null result means no fix is cached, and then nothing is delivered.
                if (location != null)
                    locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            });
        }
    }

    public void requestLocationPermission() {
        // Both fine and coarse permissions are asked for together, and the result comes back to
        // that activity's permission callback with request code 802.
        if (!hasLocationPermission())
            ActivityCompat.requestPermissions((Activity)context, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 802);
    }

}
