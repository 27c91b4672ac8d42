/*
 * Wraps the system LocationManager to fetch one GPS fix on demand. getLocation first checks that
 * the GPS provider is enabled; if it is not, it reports error() at once. Otherwise it registers a
 * single-update listener whose only active callback forwards the fix to location(), so each
 * request yields at most one result.
 */
package com.teltevex.rocketship;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class RSLocationManager {

    // Constructor
    public RSLocationManager(Context context)  {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
        // The provider is fixed to GPS, so network-based location is never consulted.
        this.provider = LocationManager.GPS_PROVIDER;
    }

    // Callback Interface
    public interface RSLocationCallback {
        void location(Location location);
        void error();
    }

    // Variables
    protected LocationManager manager;
    private Context context;
    private String provider;

    // Public Methods
    public void getLocation(final RSLocationCallback callback) {
        if(canGetLocation()) {
            LocationListener locationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    callback.location(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            // requestSingleUpdate delivers one fix and then unregisters the listener. The null
            // looper means the callback runs on the calling thread's looper.
            manager.requestSingleUpdate(provider, locationListener, null);
        } else {
            callback.error();
        }
    }

    // Private Methods
    private boolean canGetLocation()  {
        return this.manager.isProviderEnabled(this.provider);
    }

}
