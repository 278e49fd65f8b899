package app.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * This class supplies functionality to get location updates from the {@link LocationManager}.
 * When run, it switches the updates on and off periodically.
 *
 */
public class LocationUpdater implements LocationListener, Runnable {

    /**
     * The shared instance of this class.
     */
    public static LocationUpdater instance = new LocationUpdater();

    /**
     * While false, every setUpdates call removes updates instead of requesting them.
     */
    public boolean enabled = false;

    public boolean needsUpdate = true;
    public boolean paused;

    public Handler handler = new Handler();

    /**
     * Update mode. In mode 0 the periodic run does nothing and updates are requested directly;
     * in mode 1 updates are switched on again after each pause.
     */
    public int state = -1;

    public int accuracy = Criteria.ACCURACY_FINE;

    /**
     * Represents the criteria to use when deciding which location provider to use.
     */
    public Criteria criteria;

    /**
     * Current instance of the {@link LocationManager}.
     */
    public LocationManager locationManager = null;

    public LocationUpdater() {
        super();
        criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
    }

    /**
     * Depending on the given parameter, location updates are requested from the best matching
     * provider, or they are removed.
     *
     * @param state toggles service of location updates -- true on, or false off
     */
    public final void setUpdates(boolean state) {

        // Without a location manager every call is ignored, including requests to stop.
        if (locationManager == null) {

            return;

        }

        // Any call while disabled, or with false, removes this listener, so this is also the off
        // switch.
        if (enabled && state) {

            String bestProvider = locationManager.getBestProvider(criteria, true);

            if (bestProvider != null) {

                // At most one fix every 10000 ms, and only after moving at least 10 m.
                locationManager.requestLocationUpdates(bestProvider, 10000, 10, this);

            }
        } else {

            locationManager.removeUpdates(this);

        }

    }

    public void setEnabled(boolean enabled) {

        // Only a change from false to true acts. In mode 0 updates restart at once; otherwise the
        // next run switches them on.
        if (this.enabled != enabled && enabled) {

            if (state == 0) {

                setUpdates(false);
                setUpdates(true);

            } else {

                needsUpdate = true;
            }
        }
        this.enabled = enabled;
    }

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onProviderDisabled(String provider) {

        // In mode 0 a provider change requests updates from the best provider again; other modes
        // rely on the periodic run.
        if (state == 0) {

            setUpdates(true);

        }
    }

    @Override
    public void onProviderEnabled(String provider) {

        if (state == 0) {

            setUpdates(true);

        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The {@link Runnable} which is used to time the turning on and the turning off the
     * {@link LocationUpdater}.
     */
    @Override
    public void run() {

        if (state == 0) {

            return;

        }

        // Updates stay on for 30 s, then off for 10 minutes (600000 ms). Only mode 1 sets
        // needsUpdate again, so only that mode repeats the cycle. Otherwise runs keep updates off
        // until needsUpdate is set elsewhere, and while paused they always stay off.
        if (needsUpdate && !paused) {

            setUpdates(true);
            needsUpdate = false;
            handler.postDelayed(this, 30 * 1000);

        } else {

            setUpdates(false);

            if (state == 1) {

                needsUpdate = true;

            }

            handler.postDelayed(this, 10 * 60 * 1000);

        }
    }
}
