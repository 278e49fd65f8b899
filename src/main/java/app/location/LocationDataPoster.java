package app.location;

import android.util.Log;

import app.cloud.task.LocationPostTask;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs after a delay, so the location is read when the task runs, not when the settings were
 * built. It adds the source and, if one is known, the location, then posts the settings to url.
 */
public final class LocationDataPoster implements Runnable {
    public final LocationSettingsManager manager;
    public final JSONObject settings;
    public final String url;

    @Override
    public final void run() {
        LocationSettingsManager locationSettingsManager = this.manager;
        JSONObject jSONObject = this.settings;
        String str = this.url;
        Objects.requireNonNull(locationSettingsManager);
        try {
            jSONObject.put("geoLocationSource", "Mobile");
            if (locationSettingsManager.app.getLastKnownLocation() != null) {
                // Latitude and longitude are joined by a comma, e.g. "48.1,11.5". With no known
                // location, only the source is added.
                jSONObject.put("geoLocation", locationSettingsManager.app.getLastKnownLocation().getLatitude() + "," + locationSettingsManager.app.getLastKnownLocation().getLongitude());
            }
        } catch (JSONException e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection JSON Location Exception: " + e);
        }
        // The settings are posted even if adding the location failed.
        new LocationPostTask(str, jSONObject).execute(new Void[0]);
    }

    public LocationDataPoster(LocationSettingsManager locationSettingsManager, JSONObject jSONObject, String str) {
        this.manager = locationSettingsManager;
        this.settings = jSONObject;
        this.url = str;
    }
}
