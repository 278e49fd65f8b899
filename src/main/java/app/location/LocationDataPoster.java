/*
 * Completes a settings payload and posts it, running as a Runnable, e.g. after a delay on a
 * Handler. It marks the location source as mobile, adds the last known position when one exists,
 * then starts a LocationPostTask with its URL and object.
 */
package app.location;

import android.util.Log;

import app.cloud.task.LocationPostTask;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationDataPoster implements Runnable {
    public final LocationSettingsManager manager;
    public final JSONObject settings;
    public final String url;

    @Override
    public final void run() {
        Objects.requireNonNull(manager);
        try {
            settings.put("geoLocationSource", "Mobile");
            if (manager.app.getLastKnownLocation() != null) {
                // Latitude and longitude joined by a comma, e.g. 40.1,-88.2.
                settings.put("geoLocation", manager.app.getLastKnownLocation().getLatitude() + "," + manager.app.getLastKnownLocation().getLongitude());
            }
        } catch (JSONException e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection JSON Location Exception: " + e);
        }
        new LocationPostTask(url, settings).execute(new Void[0]);
    }

    public LocationDataPoster(LocationSettingsManager manager, JSONObject settings, String url) {
        this.manager = manager;
        this.settings = settings;
        this.url = url;
    }
}
