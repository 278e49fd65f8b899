package com.fenvetra.android.cloud;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import app.cloud.connection.WolframCloudConnection;
import app.location.LocationUpdater;
import cloud.welrolor.CloudSession;

import com.fenvetra.android.cloud.data.CompleteProData;
import com.fenvetra.android.cloud.data.NotebookState;

import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/*
Application object holding the state shared by the whole app.
onCreate sets this state up once, when the application process starts.
 */
public class WolframCloudApplication extends MultiDexApplication {

    public static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    public static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    public static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String[] COARSE_LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] FINE_LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    public static WolframCloudApplication instance;

    /**
     * Built once in the static initializer below.
     */
    public static ArrayList<String> fontNames;
    public static String ttfExtension;
    public static String otfExtension;
    public static String woffExtension;
    public static ArrayList<String> fontExtensions;
    public static String ttfMimeType;
    public static String otfMimeType;
    public static String woffMimeType;
    public static ArrayList<String> fontMimeTypes;

    public String consumerKey = "";
    public String consumerSecret = "";
    public String password;

    public String cloudUrl;
    public String username;

    public boolean initialized;
    public java.util.List<HttpCookie> cookies;
    public OkHttpClient httpClient;
    public Certificate signingCertificate;
    public byte[] signatureBytes;
    public boolean isFirstTime;
    public CloudSession account;
    public WolframCloudConnection cloudService;
    public File stateDir;
    public String cloudServer;
    public boolean willLocate;
    public int sortType;
    public boolean showHiddenFiles;
    public boolean useLocation;
    public NotebookState notebookState;
    public CompleteProData completeProData;
    public LocationUpdater locationTracker;
    public static Typeface mediumTypeface;
    public static Typeface regularTypeface;
    public static HashMap<String, TypedArray> resourceCache;
    public boolean isTablet;
    /**
     * True while the login screen was opened by a VIEW intent (a link to open once signed in).
     */
    public boolean openedFromLink;

    static {
        final class FontNameList extends java.util.ArrayList<String> {
            private static final long serialVersionUID = -1124043788444875905L;

            public FontNameList() {
                super();
                add("Mathematica");
                add("Mathematica-Bold");
                add("MathematicaMono");
                add("MathematicaMono-Bold");
                add("MathematicaSans");
                add("MathematicaSans-Bold");
                add("Roboto-Black");
                add("Roboto-BlackItalic");
                add("Roboto-Bold");
                add("Roboto-BoldItalic");
                add("Roboto-Italic");
                add("Roboto-Light");
                add("Roboto-LightItalic");
                add("Roboto-Medium");
                add("Roboto-MediumItalic");
                add("Roboto-Regular");
                add("Roboto-Thin");
                add("Roboto-ThinItalic");
                add("SourceSansPro-Black");
                add("SourceCodePro-BlackIt");
                add("SourceCodePro-Bold");
                add("SourceCodePro-BoldIt");
                add("SourceCodePro-ExtraLight");
                add("SourceCodePro-ExtraLightIt");
                add("SourceCodePro-It");
                add("SourceCodePro-Light");
                add("SourceCodePro-LightIt");
                add("SourceCodePro-Medium");
                add("SourceCodePro-MediumIt");
                add("SourceCodePro-Regular");
                add("SourceCodePro-Semibold");
                add("SourceCodePro-SemiboldIt");
                add("SourceSansPro-Black");
                add("SourceSansPro-BlackItalic");
                add("SourceSansPro-Bold");
                add("SourceSansPro-BoldItalic");
                add("SourceSansPro-ExtraLight");
                add("SourceSansPro-ExtraLightItalic");
                add("SourceSansPro-Italic");
                add("SourceSansPro-Light");
                add("SourceSansPro-LightItalic");
                add("SourceSansPro-Regular");
                add("SourceSansPro-Semibold");
                add("SourceSansPro-SemiboldItalic");
            }
        }
        // The extension strings must be assigned before FontExtensionList is constructed, because
        // its constructor reads them. Otherwise nulls would be added. The same holds for the MIME
        // types and FontMimeTypeList.
        fontNames = new FontNameList();
        ttfExtension = "ttf";
        otfExtension = "otf";
        woffExtension = "woff";
        final class FontExtensionList extends java.util.ArrayList<String> {
            private static final long serialVersionUID = 6556062038909104033L;

            public FontExtensionList() {
                super();
                this.add(ttfExtension);
                this.add(otfExtension);
                this.add(woffExtension);
            }

        }
        // Index i here pairs with index i in fontMimeTypes: ttf, otf, woff in both lists.
        fontExtensions = new FontExtensionList();
        ttfMimeType = "application/x-font-ttf";
        otfMimeType = "application/x-font-opentype";
        woffMimeType = "application/font-woff";
        final class FontMimeTypeList extends java.util.ArrayList<String> {
            private static final long serialVersionUID = -7312247134912457765L;

            public FontMimeTypeList() {
                super();
                this.add(ttfMimeType);
                this.add(otfMimeType);
                this.add(woffMimeType);
            }
        }
        fontMimeTypes = new FontMimeTypeList();
    }

    /**
     * @return true when both the coarse and the fine location permissions are granted
     */
    public boolean hasLocationPermission() {
        // Both permissions must be granted. Coarse alone returns false.
        boolean hasCoarse = ContextCompat.checkSelfPermission(this, COARSE_LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
        boolean hasFine = ContextCompat.checkSelfPermission(this, FINE_LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;

        if (hasCoarse && hasFine) {
            return true;
        } else {
            return false;
        }
    }


    public WolframCloudApplication() {
        instance = this;
        // Taken once at construction. The tracker configured in onCreate is this same object.
        this.locationTracker = LocationUpdater.instance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext and run before any class from a secondary dex file
        // is loaded.
        MultiDex.install(this);
    }

    /**
     * Parse a comma delimited string of bytes into a byte array
     */
    public byte[] parseBytes(String toParse) {
        // A null input returns an empty array.
        byte[] byteArray = new byte[0];

        if (toParse != null) {
            // Each comma-separated field keeps its slot. A field that fails to parse, including
            // values outside -128..127, stays 0. For example "1,x,-3" gives {1,0,-3}, "" gives
            // {0}, and "1,2," gives {1,2} because split drops trailing empty fields.
            String[] byteStrings = toParse.split(",");
            byteArray = new byte[byteStrings.length];
            for (int i = 0; i < byteStrings.length; i++) {
                try {
                    byte addByte = Byte.parseByte(byteStrings[i]);
                    byteArray[i] = addByte;
                } catch (Exception e) {
                    //ignore bytes that you can't parse
                }
            }
        }
        return byteArray;
    }

    /**
     * Given a context, finds the activity it wraps
     *
     * @return the activity, or null when the context does not wrap one
     */
    public AppCompatActivity findActivity(Context context) {
        // Walks base contexts until one is an AppCompatActivity. It stops at the first context
        // that is not a ContextWrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }


    public byte[] loadPngResource(int resource)
    {
        // Returns an empty array when the resource cannot be decoded. The quality value is ignored
        // for PNG.
        byte[] bytes = new byte[0];
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), resource);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bmp != null) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }
        return bytes;
    }


    /**
     * @return DisplayMetrics of the activity's default display
     */
    public DisplayMetrics getDisplayMetrics(AppCompatActivity act) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = act.getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * Asks the best enabled provider for its last known location and, when it has none,
     * falls back to the other providers
     *
     * @return Location, or null when location is disabled or no provider is available
     */
    public Location getLastKnownLocation() {
        Location lastLocation = null;
        if (this.locationTracker.enabled) {
            List<String> providers = this.locationTracker.locationManager.getAllProviders();
            String name = this.locationTracker.locationManager.getBestProvider(this.locationTracker.criteria,
                    true);
            if (name != null) {
                // Only an enabled provider is chosen first.
                lastLocation = this.locationTracker.locationManager.getLastKnownLocation(name);
                if (lastLocation == null) {
                    // Walk the providers from the last one back until one has a known location
                    for (ListIterator<String> providerIter = providers.listIterator(providers.size()); lastLocation == null && providerIter.hasPrevious(); ) {
                        lastLocation = this.locationTracker.locationManager.getLastKnownLocation(providerIter.previous());
                    }
                }
            }


        }
        return lastLocation;
    }

    /**
     * @param data
     * @return MD5 checksum string for given data
     */
    public String md5Hex(byte[] data) {
        String result = "";

        try {
            MessageDigest hash = MessageDigest.getInstance("MD5");
            hash.update(data);
            // The 032 width restores leading zeros that BigInteger drops. A digest starting with
            // byte 00 still gives 32 uppercase hex digits. The result is "" if MD5 is unavailable.
            result = String.format("%1$032X", new BigInteger(1, hash.digest()));
        } catch (NoSuchAlgorithmException nsae) {
        }

        return result;
    }

    public String getVersionName() {
        String versionName = "";
        PackageManager packageManager = this.getPackageManager();

        try {
            versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns "" when the package lookup fails.
        return versionName;
    }

    /**
     * @return the cloud connection, created on first use
     */
    public WolframCloudConnection getCloudService() {
        if (cloudService == null) {
            cloudService = new WolframCloudConnection();
        }
        return cloudService;
    }

    /**
     * @return URL of base of cloud server
     */
    public String getBaseUrl() {
        // Before onCreate sets cloudServer, the host part is the text "null".
        return "https://" + this.cloudServer + "/";
    }

    /**
     * Hides the keyboard, defaults to hiding using current focused view
     */
    public void hideKeyboard(AppCompatActivity activity, View view) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null) {
            view = activity.getCurrentFocus();
            if (view == null) {
                view = new View(activity);
            }
        }
        // hide the keyboard
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * @return true is there's an active network connection
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Also true while a connection is still being established.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * @return true if the cloud server set in the preferences is a specific server (www.devel or www.test)
     * that may be under development (experimental)
     */
    public boolean isDevelopmentServer() {
        // Substring match, so any host containing either name counts. Throws NullPointerException
        // if called before onCreate sets cloudServer.
        return this.cloudServer.contains("www.devel.appserver.example") ||
                this.cloudServer.contains("www.test.appserver.example");
    }

    /**
     * @return true if the device is a tablet
     */
    public boolean isTabletDevice() {
        // Uses a resource flag. onCreate sets isTablet from screenLayout instead, so the two can
        // differ.
        return getResources().getBoolean(R.bool.istablet);
    }


    //this method performs an 'xor' on two arrays; the longer array's extra bytes are copied
    //as they are and trailing zero bytes are trimmed from the result
    public byte[] xorBytes(byte[] b1, byte[] b2) {
        // Example: {1,2,3} and {1,2} give {0,0,3}. {1,2} and {3,2} give {2,0}, trimmed to {2}.
        // {5,0} and {5} trim to an empty array.
        int length = (b1.length > b2.length) ? b1.length : b2.length;
        byte[] result = new byte[length];

        for (int i = 0; (i < b1.length) && (i < b2.length); i++) {
            result[i] = (byte) (b1[i] ^ b2[i]);
        }

        // With equal lengths both copies run with length 0.
        if ((b1.length - b2.length) >= 0)
            System.arraycopy(b1, b2.length, result, (b2.length), (b1.length - b2.length));
        if ((b2.length - b1.length) >= 0)
            System.arraycopy(b2, b1.length, result, (b1.length), (b2.length - b1.length));

        int nzPos = length;
        while ((nzPos > 0) && (result[nzPos - 1] == 0)) {
            nzPos--;
        }

        return ((nzPos < length) ? Arrays.copyOf(result, nzPos) : result);
    }

    /**
     * Called when the Application is created, each activity, service etc. may be started but the Application remains.
     * Sets up the data used by the whole application.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Also set in the constructor. Both assignments point at this same object.
        WolframCloudApplication.instance = this;
        /*
        Private directory for the saved state.

        isTablet: the screen size bits of screenLayout are compared with
        SCREENLAYOUT_SIZE_XLARGE
         */

        this.stateDir = this.getDir("state", MODE_PRIVATE);

        // isTablet is true only for the XLARGE size class. LARGE screens count as not tablet.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        this.isTablet = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // consumerKey and consumerSecret are built by appending string resources throughout
        // onCreate. The order of these appends decides the final value.
        this.consumerKey = this.consumerKey + this.getString(R.string.one_consumer_key);
        this.consumerSecret = this.consumerSecret + this.getString(R.string.secret_one_consumer);

        this.initialized = true;
        /*
        Settings read from the user preferences:

         cloudServer - host of the server to contact
         showHiddenFiles
         useLocation - true to enable location
         isFirstTime
         sortType
         */

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        this.cloudServer = preferences.getString(
                getString(R.string.cloud_server_preference_key),
                "www.appserver.example");
        this.showHiddenFiles = preferences.getBoolean(
                getString(R.string.show_hidden_files_checkbox_preference_key),
                false);
        this.consumerKey = this.consumerKey + this.getString(R.string.key_second_consumer);
        this.useLocation = preferences.getBoolean(
                getString(R.string.use_location_checkbox_preference_key),
                false);

        // The location precision is taken from the tracker's accuracy setting
        String sourceAccuracy;
        sourceAccuracy = Integer.toString(this.locationTracker.accuracy);

        this.locationTracker.setEnabled(this.useLocation);
        this.consumerSecret = this.consumerSecret + this.getString(R.string.consumer_2_secret);

        // Assigned before the precision handling below calls into the tracker.
        this.locationTracker.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        LocationUpdater tracker = this.locationTracker;
        // This always equals tracker.accuracy, since sourceAccuracy was made from it.
        int precision = Integer.parseInt(sourceAccuracy);
        // Nothing changes when the precision is already current.
        if (tracker.state != precision) {
            tracker.state = precision;
            // Precision 0 turns periodic updates off and calls setUpdates with false, then
            // true.
            if (precision == 0) {
                tracker.needsUpdate = false;
                tracker.setUpdates(false);
                tracker.setUpdates(true);
            } else {
                tracker.paused = false;
                tracker.needsUpdate = true;
                // Pending posts of the tracker are removed before run() is called directly, so an
                // earlier post does not also fire.
                tracker.handler.removeCallbacks(tracker);
                tracker.run();
            }
        }


        this.isFirstTime = preferences.getBoolean(getString(R.string.is_first_time_preference_key), true);
        String sortTypeKey = getString(R.string.sort_type_preference_key);
        this.sortType = preferences.getInt(sortTypeKey, 1);

        /* END PREFERENCES */

        /*
        try in case these typefaces cannot be loaded from the assets
         */
        try {
            Typeface.createFromAsset(this.getAssets(),
                    "fonts/Roboto/Roboto-Bold.ttf");
        } catch (Exception e) {
        }

        try {
            Typeface.createFromAsset(this.getAssets(),
                    "fonts/Roboto/Roboto-Light.ttf");
        } catch (Exception e) {
        }

        this.consumerKey = this.consumerKey + this.getString(R.string.three_consumer_key);

        try {
            // If loading fails, the typeface stays null, so readers must handle null.
            mediumTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto/Roboto-Medium.ttf");
        } catch (Exception e) {
        }

        try {
            regularTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        } catch (Exception e) {
        }

        this.consumerSecret = this.consumerSecret + this.getString(R.string.consumer_secret_three);

        resourceCache = new HashMap<String, TypedArray>();
        // Map the name string of every key array listed in all_keys to that array
        TypedArray allKeys = this.getResources().obtainTypedArray(R.array.all_keys);
        this.consumerKey = this.consumerKey + this.getString(R.string.four_consumer_key);

        final int allKeysCount = allKeys.length();
        int newKeys[] = new int[allKeysCount];

        for (int i = 0; i < allKeysCount; i++) {
            newKeys[i] = allKeys.getResourceId(i, 0);
            TypedArray ta = newKeys[i] != 0 ? this.getResources().obtainTypedArray(newKeys[i]) : null;
            if (ta != null) {
                int id = ta.getResourceId(0, 0);
                // The key is the string named by the array's first item. A later array with the
                // same name replaces an earlier one.
                if (id != 0) {
                    //add the item to the hashmap if it contains a non-null id
                    resourceCache.put(this.getResources().getString(ta.getResourceId(0, 0)), ta);
                }
            }
        }

        this.consumerSecret = this.consumerSecret + this.getString(R.string.secret_consumer_four);

        // Only allKeys is recycled, and only after the loop has read all its entries.
        allKeys.recycle();
    }
}
