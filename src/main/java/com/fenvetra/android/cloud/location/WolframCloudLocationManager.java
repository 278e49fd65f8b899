/*
 * Process-wide singleton that decides when the system LocationManager registers this object as a
 * listener, while reading fixes only through getLastKnownLocation; onLocationChanged ignores the
 * updates it receives. initialize must supply the LocationManager first: requestLocationUpdates
 * does nothing while it is null, and getLocation needs it once location is enabled. In continuous
 * mode the listener stays registered while location is enabled and not paused. In the other modes
 * run() reschedules itself on the handler: a 30 s search window, then a 10 minute idle period.
 * Occasional mode repeats the search, while once mode only keeps idling.
 */
package com.fenvetra.android.cloud.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.ListIterator;

public class WolframCloudLocationManager implements Runnable, LocationListener {

    /**
     * Created eagerly, so the Handler below is bound to the Looper of the thread that first loads
     * this class; that thread must have one.
     */
    private static WolframCloudLocationManager instance = new WolframCloudLocationManager();

    private boolean useLocation = false;
    private boolean pauseLocationUpdates;
    /**
     * True means the next run() opens a search window instead of idling.
     */
    private boolean findLocationInHandler = true;
    private Criteria locationProviderCriteria = null;
    private Handler handler = new Handler();
    /**
     * -1 matches none of the constants, so until set it takes the non-continuous branches and
     * behaves like UPDATE_ONCE.
     */
    private int updateType = -1;
    private LocationManager locationManager = null;

    private int DEFAULT_LOCATION_INTERVAL = 1;

    private final int UPDATE_CONTINUOUSLY = 0;
    private final int UPDATE_OCCASIONALLY = 1;
    public final int UPDATE_ONCE = 2;

    private final int OCCASIONAL_INTERVAL = 1000 * 60 * 10; // 10 minutes
    private final int OCCASIONAL_SEARCH_TIMEOUT = 1000 * 30; // 30 seconds

    public static WolframCloudLocationManager getInstance() {
        return instance;
    }

    private WolframCloudLocationManager() {
        locationProviderCriteria = new Criteria();
        locationProviderCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationProviderCriteria.setAltitudeRequired(false);
        locationProviderCriteria.setBearingRequired(false);
        locationProviderCriteria.setSpeedRequired(false);
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        // Setting the same type again is a no-op, so the handler cycle is not restarted.
        if (this.updateType != updateType) {
            this.updateType = updateType;
            if (updateType == UPDATE_CONTINUOUSLY) {
                findLocationInHandler = false;
                // Removing first means the listener ends up registered once, with the current best
                // provider.
                requestLocationUpdates(false);
                requestLocationUpdates(true);
            } else { // UPDATE_OCCASIONALLY and UPDATE_ONCE
                pauseLocationUpdates = false;
                findLocationInHandler = true;
                // Pending callbacks are dropped before run() so only one cycle stays scheduled.
                handler.removeCallbacks(this);
                run();
            }
        }
    }

    public void initialize(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public boolean isLocationEnabled() {
        return useLocation;
    }

    public void setLocationEnabled(boolean useLocation) {
        if (this.useLocation != useLocation) {
            if (useLocation) {
                // useLocation is set before requesting because requestLocationUpdates checks
                // isLocationEnabled; otherwise it would just remove updates.
                if (updateType == UPDATE_CONTINUOUSLY) {
                    this.useLocation = true;
                    requestLocationUpdates(false);
                    requestLocationUpdates(true);
                } else { // UPDATE_OCCASIONALLY and UPDATE_ONCE
                    // Non-continuous modes only arm the next search here; updates begin at the
                    // next run().
                    findLocationInHandler = true;
                }
            } else {
                // Pending handler runs are not cancelled. Their later request calls see location
                // disabled and remove updates instead.
                requestLocationUpdates(false);
            }
        }
        this.useLocation = useLocation;
    }

    public Location getLocation() {
        Location loc = null;
        if (useLocation) {
            List<String> providers = locationManager.getAllProviders();
            String provider = locationManager.getBestProvider(locationProviderCriteria, true);
            // With no enabled provider matching the criteria, null is returned even if some
            // provider holds a cached fix.
            if (provider != null) {
                loc = locationManager.getLastKnownLocation(provider);
                if (loc == null) {
                    // Fall back to the last known location of any provider, newest-registered first.
                    ListIterator<String> reverseIter = providers.listIterator(providers.size());
                    while (reverseIter.hasPrevious()) {
                        provider = reverseIter.previous();
                        loc = locationManager.getLastKnownLocation(provider);
                        if (loc != null) break;
                    }
                }
            }
        }
        return loc;
    }

    @SuppressWarnings({"ResourceType", "MissingPermission"})
    private void requestLocationUpdates(boolean request) {
        if (locationManager != null) {
            // Any call that is not an enabled request, including request=true while disabled,
            // unregisters the listener. Registration asks for at most one update per 10 s or 10 m.
            if (isLocationEnabled() && request) {
                String provider = locationManager.getBestProvider(locationProviderCriteria, true);
                if (provider != null) {
                    locationManager.requestLocationUpdates(provider, 10000, 10, this);
                }
            } else {
                locationManager.removeUpdates(this);
            }
        }
    }
    
    public void startLocationUpdates() {
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        } else { // UPDATE_OCCASIONALLY and UPDATE_ONCE
            run();
        }
    }


    @Override
    public void run() {
        if (updateType != UPDATE_CONTINUOUSLY) {
            // Pausing blocks only new search windows. A window already open still closes when its
            // 30 s timeout runs.
            if (findLocationInHandler && !pauseLocationUpdates) {
                requestLocationUpdates(true);
                findLocationInHandler = false;
                handler.postDelayed(this, OCCASIONAL_SEARCH_TIMEOUT);
            } else {
                requestLocationUpdates(false);
                // Only occasional mode re-arms the search, so once mode keeps idling in 10 minute
                // steps without searching again.
                if (updateType == UPDATE_OCCASIONALLY) {
                    findLocationInHandler = true;
                }
                handler.postDelayed(this, OCCASIONAL_INTERVAL);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-requesting picks the best provider now enabled; the other modes leave this to the
        // next search window.
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Re-requesting picks the best provider still enabled.
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        }
    }

    public void pauseLocationUpdates() {
        pauseLocationUpdates = true;
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(false);
        }
    }

    public void resumeLocationUpdates() {
        pauseLocationUpdates = false;
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        }
    }

    public int getDefaultLocationInterval(){
        return DEFAULT_LOCATION_INTERVAL;
    }
}
