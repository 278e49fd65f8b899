/*
 * Builds a settings payload holding the device time zone, and optionally its coordinates, then
 * posts it to the cloud's session settings path through a WolframCloudLocationTask.
 * postLocationRequestFirstTime clears the stored first-time flag and then either requests location
 * permission or goes straight on to postLocationRequest. postLocationRequest sends the time zone
 * at once when location is not wanted. If no usable provider exists, it opens the system location
 * settings and posts nothing. Otherwise it enables location updates on the shared application
 * object, saves the preference, and posts two seconds later so a fix can arrive first.
 */
package com.fenvetra.android.cloud.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.asynctask.WolframCloudLocationTask;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WolframCloudLocation {

    private WolframCloudApplication mWolframCloudApplication;

    public WolframCloudLocation(){
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    public void postLocationRequestFirstTime(boolean useLocation, Activity activity){
        // The flag is cleared before the permission branch, so it is stored as false whichever way
        // the call goes.
        setFirstTime(false, activity);

        //permission not already given.
        if(!mWolframCloudApplication.canAccessLocation()){
            // Request code 50 identifies this request in the activity's permission callback; no
            // post is made from this call on this path.
            ActivityCompat.requestPermissions(activity, WolframCloudApplication.LOCATION_PERMISSION,
                    50);
        }else{
            // The cast needs the caller to be a WolframCloudContentActivity, or it throws
            // ClassCastException.
            postLocationRequest(useLocation, (WolframCloudContentActivity) activity);
        }
    }

    /**
     * Keeps the in-memory flag and the stored preference in step; apply() writes the preference in
     * the background, not before returning.
     */
    private void setFirstTime(boolean isFirstTime, Activity activity){
        mWolframCloudApplication.setFirstTime(isFirstTime);

        // Update First Time in SharedPreferences with the new value of isFirstTime
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(activity.getString(R.string.is_first_time_preference_key), isFirstTime);
        editor.apply();
    }

    public void postLocationRequest(boolean useLocation, WolframCloudContentActivity activity){
        // The path is appended directly to the base URL with no separator added.
        final String url = mWolframCloudApplication.getWolframCloudUrl() + "app/cloudsession/settings";
        final JSONObject jsonObject = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        TimeZone timezone = calendar.getTimeZone();
        try {
            // The ID is a zone name such as "Europe/Paris", not an offset.
            jsonObject.put("timeZone", timezone.getID());

            // The time zone is always posted; the location only when useLocation is set.
            if (useLocation) {

                // We want to post the location. Checking if location is available.

                if (!isProviderAvailable(activity)) {
                    // Location services have been disabled on the device. Prompt to re-enable.
                    Intent callGPSSettingIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    // Show the location prompt as we don't have the location.
                    activity.startActivityForResult(callGPSSettingIntent, 1000);
                }
                else
                {
                    // A provider is available. Posting the location.

                    mWolframCloudApplication.setLocationEnabled(true);
                    // Updates are started before the delayed read below, so the application has
                    // the two-second window to obtain a fix.
                    mWolframCloudApplication.startLocationUpdates();

                    // Update location preference.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(activity.getString(R.string.use_location_checkbox_preference_key), true);
                    editor.apply();

                    // Assumes location was obtained promptly. If the location still is unspecified,
                    // need to revisit the code sequence associated with Location.
                    activity.uiHandler = new Handler();
                    // jsonObject is final so the lambda can still fill it after this method has
                    // returned. If getLocation() is still null after 2000 ms, the post carries
                    // geoLocationSource but no geoLocation.
                    activity.uiHandler.postDelayed(() -> {
                        // Get location.
                        try{
                            jsonObject.put("geoLocationSource", "Mobile");
                            if (mWolframCloudApplication.getLocation() != null) {
                                // Sent as "latitude,longitude" text, for example "48.85,2.35".
                                jsonObject.put("geoLocation", mWolframCloudApplication.getLocation().getLatitude() + "," +
                                        mWolframCloudApplication.getLocation().getLongitude());
                            }
                        }catch(JSONException e){
                            Log.e("Wolfram Cloud", "WolframCloudConnection JSON Location Exception: " + e);
                        }
                        System.out.println("Sita Rama = "+jsonObject);
                        startLocationTask(url, jsonObject);
                    }, 2000);
                }
            }
            else
            {
                // We do not want to post location.

                startLocationTask(url, jsonObject);
            }
        }catch(JSONException e){
            // A failure while adding the time zone lands here, and then no task is started.
            Log.e("Wolfram Cloud", "WolframCloudConnection JSON Location Exception: " + e);
        }
    }

    /**
     * Every criterion is NO_REQUIREMENT, so any enabled provider can be returned. Passing true
     * makes getBestProvider consider only enabled providers.
     */
    public boolean isProviderAvailable(WolframCloudContentActivity activity){
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setBearingAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);

        String provider = locationManager.getBestProvider(criteria, true);
        // "passive" does not count because that provider only relays fixes that other requests
        // produce.
        if(provider == null || provider.equals("") || provider.equals("passive")){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * A new task is built on each call, since an AsyncTask instance can be executed only once.
     */
    private void startLocationTask(String url, JSONObject jsonObject){
        WolframCloudLocationTask wolframCloudLocationTask = new WolframCloudLocationTask(url, jsonObject);
        wolframCloudLocationTask.execute();
    }
}
