package com.fenvetra.android.cloud;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.ListIterator;

/**
 * Singleton. UPDATE_CONTINUOUSLY keeps a provider listener registered. The other modes use a
 * handler cycle that searches for 30 seconds, then sleeps 10 minutes.
 */
public class WolframCloudLocationManager implements Runnable, LocationListener {

    private static WolframCloudLocationManager instance = new WolframCloudLocationManager();
    public final int UPDATE_CONTINUOUSLY = 0;
    public final int UPDATE_OCCASIONALLY = 1;
    public final int UPDATE_ONCE = 2;
    public boolean useLocation = false;
    private final int OCCASIONAL_INTERVAL = 600000; // once every 10 min
    private final int OCCASIONAL_SEARCH_TIMEOUT  = 30000;  // 30sec
    private boolean findLocationInHandler = true;
    private boolean pauseLocationUpdates;
    private Criteria locationProviderCriteria = null;
    /**
     * Created when the class loads, so the loading thread must have a Looper. The run callbacks
     * execute on that thread.
     */
    private Handler handler = new Handler();
    /**
     * -1 means no type is set yet, so the first setUpdateType always counts as a change.
     */
    private int updateType = -1;
    private LocationManager locationManager = null;

    private int DEFAULT_LOCATION_INTERVAL = 1;

    private WolframCloudLocationManager() {
        // disable default constructor
        locationProviderCriteria = new Criteria();
        locationProviderCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationProviderCriteria.setAltitudeRequired(false);
        locationProviderCriteria.setBearingRequired(false);
        locationProviderCriteria.setSpeedRequired(false);
    }

    /**
     * public method to get the singleton instance
     * This is a singleton class so to get instance of this class following method should be called
     *
     * @return WolframCloudLocationManager object
     */
    public static WolframCloudLocationManager getInstance() {
        return instance;
    }

    /**
     *
     * @return Returns the update type. The update types can be any of the following:
     * UPDATE_CONTINUOUSLY
     * UPDATE_OCCASIONALLY
     * UPDATE_ONCE
     */
    public int getUpdateType() {

        return updateType;
    }

    /**
     * Sets the update type. The accepted update types are:
     * UPDATE_CONTINUOUSLY
     * UPDATE_OCCASIONALLY
     * UPDATE_ONCE
     *
     * A new location fix will be searched each time the update type changes.
     */
    public void setUpdateType(int updateType) {
        if (this.updateType != updateType) {

            this.updateType = updateType;

            if (updateType == UPDATE_CONTINUOUSLY) {
                findLocationInHandler = false;
                // Removing before requesting re-registers against the provider that is currently
                // best.
                requestLocationUpdates(false);
                requestLocationUpdates(true);
            } else {
                pauseLocationUpdates = false;
                findLocationInHandler = true;
                // Pending callbacks are dropped first so only one handler cycle stays scheduled.
                handler.removeCallbacks(this);
                run();
            }
        }
    }

    /**
     * Call this routine to initialize location
     */
    public void initialize(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Returns the current state of location; enabled/disabled
     */
    public boolean isLocationEnabled() {
        return useLocation;
    }

    /**
     * sets location state to ON or OFF. Location state is OFF by default.
     */
    public void setLocationEnabled(boolean enableLocation) {

        if (useLocation != enableLocation) {

            if (enableLocation) {
                if (updateType == UPDATE_CONTINUOUSLY) {
                    // turn on location after it has been off.
                    useLocation = true;
                    requestLocationUpdates(false);
                    requestLocationUpdates(true);
                } else {
                    findLocationInHandler = true;
                }
            } else {
                // turn off location updates; getLocation returns null at once.
                requestLocationUpdates(false);
            }
        }
        useLocation = enableLocation;
    }

    /**
     * Returns a Location object with lat/lon or null
     */
    public Location getLocation() {
        // Returns null when location is off, when no enabled provider matches the criteria, or
        // when no provider has a last fix. initialize must be called first.
        Location loc = null;
        if (useLocation) {
            List<String> providers = locationManager.getAllProviders();
            String bestProvider = locationManager.getBestProvider(locationProviderCriteria, true);
            if (bestProvider != null) {
                loc = locationManager.getLastKnownLocation(bestProvider);
                if (loc == null) {
                    // The fallback walks every provider, disabled ones too, from the end of the
                    // list.
                    ListIterator<String> iter = providers.listIterator(providers.size());
                    while (iter.hasPrevious()) {  // try all providers, last one first
                        loc = locationManager.getLastKnownLocation(iter.previous());
                        if (loc != null) {
                            break;
                        }
                    }
                }
            }
        }

        return loc;
    }

    private void requestLocationUpdates(boolean turnOn) {

        if (locationManager != null) {
            // A request to turn updates on while location is disabled removes the listener
            // instead.
            if (isLocationEnabled() && turnOn) {
                String providerName = locationManager.getBestProvider(locationProviderCriteria, true);
                if (providerName != null) {
                    // Updates come at most every 10 seconds and every 10 meters.
                    locationManager.requestLocationUpdates(providerName, 10000, 10, this);
                }
            } else {
                locationManager.removeUpdates(this);
            }
        }
    }

    public void startLocationUpdates() {
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        } else {
            run();
        }
    }

    /**
     * Called by timer to turn on/or off location manager updates
     */
    @Override
    public void run() {
        if (updateType == UPDATE_CONTINUOUSLY) {
            // nothing to be done here, location update happens in the background

        } else if (findLocationInHandler && !pauseLocationUpdates) {
            // time to begin search new fix after sleeping for 10min
            requestLocationUpdates(true);
            // The next run, 30 seconds later, ends this search and starts the sleep.
            findLocationInHandler = false;
            handler.postDelayed(this, OCCASIONAL_SEARCH_TIMEOUT);
        } else {
            // sleep for 10 min
            requestLocationUpdates(false);
            // In UPDATE_ONCE the flag stays false, so the cycle keeps waking every 10 minutes
            // without searching again.
            if (updateType == UPDATE_OCCASIONALLY) {
                findLocationInHandler = true;
            }
            handler.postDelayed(this, OCCASIONAL_INTERVAL);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Re-registers with whichever enabled provider is now best.
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (updateType == UPDATE_CONTINUOUSLY) {
            requestLocationUpdates(true);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * In the handler modes only the flag is set. A search that is already running continues until
     * its timeout.
     */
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

    public int getDefaultLocationInterval() {
        return DEFAULT_LOCATION_INTERVAL;
    }
}
