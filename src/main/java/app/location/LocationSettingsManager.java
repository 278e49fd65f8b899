package app.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.cloud.task.LocationPostTask;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettingsManager {

    /**
     * reference to Wolfram Cloud application
     *
     */
    public WolframCloudApplication app;

    public LocationSettingsManager() {

        this.app = WolframCloudApplication.instance;

    }

    /**
     * Returns true if some location provider other than the passive one is available, false otherwise.
     *
     * @param activity is the activity which owns the location manager to use.
     * @return are location updates available via the best matching provider?
     */
    public boolean isLocationProviderAvailable(WolframCloudContentActivity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
        locationCriteria.setBearingAccuracy(Criteria.NO_REQUIREMENT);
        locationCriteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
        locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        locationCriteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
        locationCriteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
        String bestProviderName = locationManager.getBestProvider(locationCriteria, true);
        // The passive provider only relays fixes that other requests produce, so it does not
        // count. A null or empty name means no provider.
        return bestProviderName != null && !bestProviderName.equals("") && !bestProviderName.equals(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * Posts our time zone to the cloud settings. If the location is to be used, location updates
     * are started first and the location (source "Mobile") is posted along with it; if no location
     * provider is available, the location settings screen is opened instead.
     *
     * @param useLocation should the location data be used at all?
     * @param activity the current activity
     */
    public void sendSettings(boolean useLocation, WolframCloudContentActivity activity) {

        String url = app.getBaseUrl() + "app/cloudsession/settings";

        JSONObject settings = new JSONObject();
        TimeZone tz = Calendar.getInstance().getTimeZone();

        try {

            // The time zone ID, e.g. "Europe/Berlin", is part of every post, with or without
            // location.
            settings.put("timeZone", tz.getID());

            if( useLocation) {
                boolean isAvailable = isLocationProviderAvailable(activity);
                if (!isAvailable) {
                    // With no provider the system location settings open with request code 1000.
                    // Nothing is posted in this call, not even the time zone.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivityForResult(intent, 1000);
                } else {
                    // Enable before starting. setUpdates requests nothing while disabled. In modes
                    // other than 0 the following run needs needsUpdate to switch updates on;
                    // setEnabled sets it only when the tracker was disabled, so it is set here too.
                    app.locationTracker.setEnabled(true);
                    LocationUpdater tracker = app.locationTracker;
                    if(tracker.state == 0) {
                        tracker.setUpdates(true);
                    } else {
                        // The cycle already posted by the application is restarted, not doubled.
                        tracker.handler.removeCallbacks(tracker);
                        tracker.needsUpdate = true;
                        tracker.run();
                    }
                    // Stores the choice so the location checkbox preference reads as on.
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    prefs.putBoolean(activity
                            .getString(R.string.use_location_checkbox_preference_key), true);
                    prefs.apply();
                    // post the settings after a delay of two seconds
                    activity.handler = new Handler();
                    // The two-second delay gives the tracker time to get a fix before the poster
                    // reads the last known location. Assigning a new handler does not cancel a
                    // poster already queued on an earlier one.
                    activity.handler.postDelayed(new LocationDataPoster(this, settings, url), 2000);
                }
            }
            else {

                // post the time zone only
                new LocationPostTask(url, settings).execute();
            }
        } catch (JSONException je){

            Log.e("Wolfram Cloud", "WolframCloudConnection JSON Location Exception: " + je);

        }
    }
}
