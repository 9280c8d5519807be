/*
 * Holds the app-wide state of a request-reporting app: site branding and topic configuration,
 * contact details, GPS fixes with their geocoded addresses, and a rolling debug log. initData
 * restores all of it from SharedPreferences and saveData writes it back. GPS fixes arrive in
 * onLocationChanged and feed reverse geocoding; updateLocation turns a change of city into a site
 * lookup, and restResponse applies the server's JSON reply before telling every registered
 * GOLocationListener. Topic definitions in allTopics drive the additional-field, pick-list and
 * required-field helpers, and pick lists are fetched on demand by an inner request helper.
 * Uncaught exceptions are posted to a crash URL with the log attached.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android creates one Application object per process. This one is the LocationListener for GPS
 * updates, takes reverse-geocoded addresses through updateLocation, and is the RestClientInterface
 * whose restResponse handles the site lookup reply. Screens reach it through its getters and
 * setters and subscribe to location and site events with addLocationNotification.
 */
public class GORequestApp extends Application  implements  LocationListener, AsyncReverseLookupInterface,
        RestClientInterface {
    private static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";

    /**
     * Charset name passed to URLEncoder.encode when request URLs are built.
     */
    private static String UTF8 = "UTF-8";
    /**
     * Prefix that a new log buffer starts with, both in initData and in resetGOLog.
     */
    private static String initialDebugMsg = "Debug 1-";
    /**
     * Name of the private SharedPreferences file that holds every persisted value.
     */
    private static String PREF_NAME = "PREFS";

    /**
     * Preference keys. saveData writes each field under its key and initData reads it back, so the
     * string values are the stored names; changing one loses whatever was saved under the old
     * name.
     */
    private static final String SITE_INFORMATION = "siteInformation";
    private static final String ACCESS_KEY = "accessKey";
    private static final String TOPIC_HASH = "topicHash";
    private static final String REMEMBER_TOPIC = "rememberTopic";
    private static final String TOPIC_ROW = "topicRow";
    private static final String TOPIC = "topic";
    private static final String BASE_URL = "baseURL";
    private static final String LOGO_FILENAME = "logoFilename";
    private static final String TAGLINE = "tagline";
    private static final String CITY_NAME = "cityName";
    private static final String DISCLAIMER = "disclaimer";
    private static final String MESSAGE = "message";
    private static final String LOCK_GPS_ACCURACY = "lockGPSAccuracy";
    private static final String GEOCODE_METHOD = "geocodeMethod";
    private static final String MINIMUM_GPS_ACCURACY = "minimumGPSAccuracy";
    private static final String SEND_LOGS = "sendLogs";
    private static final String LOG_STR = "logStr";
    private static final String DEFAULT_LOCATION = "defaultLocation";
    private static final String BUTTONS = "buttons";
    private static final String REGISTRATION_ID = "registrationId";
    private static final String REGISTRATION_VER = "registrationVer";
    private static final String ALL_GROUPS = "allGroups";
    private static final String ALL_TOPICS = "allTopics";
    private static final String CURRENT_SITE = "currentSite";
    private static final String LAST_TOPICS = "lastTopics";
    private static final String LAST_SITES = "lastSites";
    private static final String GEOFENCE = "geofence";
    private static final String DISABLE_FENCE = "disablefence";

    /**
     * Keys for the reporter's last contact details, the unfinished description, and the serialized
     * pick lists and additional-field values.
     */
    private static final String LAST_EMAIL = "lastEmail";
    private static final String LAST_PHONE = "lastPhone";
    private static final String LAST_NAME = "lastName";
    private static final String LAST_DESCRIPTION = "lastDescription";
    private static final String PICK_LISTS = "pickLists";
    private static final String ADDITIONAL_FIELDS = "additionalFields";

    /**
     * Keys for the theme colours and alpha values that restResponse takes from the server.
     */
    private static final String ICON_COLOR = "iconColor";
    private static final String ICON_LABEL_TEXT_COLOR = "iconLabelTextColor";
    private static final String ICON_LABEL_BACKGROUND_COLOR = "iconLabelBackgroundColor";
    private static final String ICON_LABEL_BACKGROUND_ALPHA = "iconLabelBackgroundAlpha";
    private static final String LOGO_BACKGROUND_COLOR = "logoBackgroundColor";
    private static final String LOGO_BACKGROUND_ALPHA = "logoBackgroundAlpha";
    private static final String BUTTON_COLOR = "buttonColor";
    private static final String BUTTON_BORDER_COLOR = "buttonBorderColor";
    private static final String BUTTON_TEXT_COLOR = "buttonTextColorColor";
    private static final String BACKGROUND_COLOR = "backgroundColor";
    private static final String BACKGROUND_IMAGE = "backgroundImage";
    private static final String BACKGROUND_ALPHA = "backgroundAlpha";

    /**
     * Opened once in initData and reused by saveData.
     */
    private SharedPreferences prefs;

    /**
     * Read in initData from the manifest meta-data entry "googlegeocodekey"; here it is only
     * returned by getGeocodeKey.
     */
    private String geocodeKey = "";

    private String baseURL;
    private String accessKey;
    private String topicHash;
    private String logoFilename;
    private String tagline;
    private String description;
    private String lastEmail;
    private String lastPhone;
    /**
     * Kept apart from lastPhone. setRealPhone stores the value as given, with null mapped to "",
     * and never reformats it. It is not persisted.
     */
    private String realPhone = "";
    private String lastName;
    private String siteInformation;
    private boolean rememberTopic;
    private String topic;  // last used topic

    private String defaultLocation;

    /**
     * Current push token. setRegistrationId also copies it into deviceId, so it doubles as the
     * device identifier sent to the server.
     */
    private String registrationId;
    /**
     * Token the server was last told about. setRegistrationId sends a changetoken request when a
     * new token differs from this one and this one is non-empty. The field moves forward only in
     * that request's success callback.
     */
    private String oldRegistrationId;
    /**
     * App version in force when the token was last set. initData compares it with the running
     * version to force re-registration after an upgrade.
     */
    private String registrationVer;
    /**
     * Starts as "noinit" and is replaced by the push token in setRegistrationId. It is the
     * deviceId parameter of site requests and crash reports.
     */
    private String deviceId;
    
    /**
     * Colours are "#rrggbb" strings; restResponse builds them by putting "#" in front of the
     * server value. The int alphas run from 0 to 255, and the ...WithAlpha getters put them in
     * front of the colour.
     */
    private String iconColor;
    private String iconLabelTextColor;
    private String iconLabelBackgroundColor;
    private int    iconLabelBackgroundAlpha;
    private String logoBackgroundColor;
    private int    logoBackgroundAlpha;
    private String buttonColor;
    private String buttonBorderColor;
    private String buttonTextColor;
    private String backgroundColor;
    private String backgroundImage;
    private int backgroundAlpha;

    /**
     * Button definitions from the server. restResponse rewrites each "icon" into a full URL under
     * the iconURL resource. Persisted as JSON text.
     */
    private JSONArray buttons;

    /**
     * Photo details held for image saving; this class only stores and returns them. rotateBitmap
     * takes the orientation as a parameter and does not read this field.
     */
    private int photoExifOrientation = 0;
    private int photoOrgWidth;
    private int photoOrgHeight;
    private int photoButtonSampleSize;
    private boolean hasPhoto;

    /**
     * Subscribers for location, address and site events. addLocationNotification allows at most
     * one per simple class name, and every event loop walks the list in registration order.
     */
    private ArrayList<GOLocationListener> locationNotifications = new ArrayList<>();
    /**
     * Number of outstanding requireLocationUpdate(true) calls; GPS updates run while it is above
     * zero.
     */
    private int       locationUpdateCount = 0;

    private String disclaimer;

    /**
     * Worst accuracy, in meters as reported by Location.getAccuracy, that still triggers reverse
     * geocoding and still keeps a stored issue location. The server can override it, and it is
     * persisted.
     */
    private int minimumGPSAccuracy = 1500;
    /**
     * lockGPSAccuracy and geocodeMethod are persisted and can be overwritten by restResponse;
     * gpsLocked is neither. This class only stores and returns all three.
     */
    private int lockGPSAccuracy = 0;
    private int geocodeMethod = 0;
    private int gpsLocked = 0;

    /**
     * Read from a string resource. When it is non-empty, updateLocation never asks for a site, and
     * requiredFieldsNotEntered words the missing-location message differently.
     */
    private String onlySite;
    /**
     * Site id from the last successful reply. getSiteForLocation sends it as selectSite when
     * called with an empty site.
     */
    private String currentSite;
    /**
     * Display name taken from the reply's "name". restResponse compares the old and new values to
     * detect a city change.
     */
    private String cityName;

    /**
     * Sites offered by the last reply's "multipleSites" array, or null when that reply had none.
     * getAllSites merges them with the recent sites.
     */
    private GOSite[] multipleSites;

    /**
     * Topic group names, persisted as one string joined with "|" and split again in initData.
     */
    private String[] allGroups;
    /**
     * Cached allGroups.length > 0. initData and restResponse refresh it; setAllGroups does not.
     */
    private boolean  hasGroups;

    // Geofence polygons of the city. We invert them to create a polygon of everything except the city
    private JSONObject geofence;
    /**
     * Built from geofence by makeInvertedGeofence. hasGeofence is true only while it holds a
     * "features" entry.
     */
    private JSONObject invertedGeofence;
    /**
     * Server flag that is persisted; it is only stored and returned here.
     */
    private boolean    disableFence;

    /**
     * Topic definitions keyed by topic name. Each holds a "p" array of parameter objects read with
     * the keys "o" (field name), "l" (label), "r" (1 when required), "d" (display type) and "p"
     * (pick-list name). Null until a parse or a server reply succeeds.
     */
    private JSONObject allTopics;

    private int  topicRow;
    /**
     * Maps a pick-list name to its values. PickListServerHelper fills it, and it is persisted in
     * serialized form. A missing key means the list has not been fetched yet.
     */
    private Map<String, ArrayList<String>> pickLists;
    /**
     * Maps a field name to the value entered for the current topic's additional parameters.
     * Cleared when the server sends a new topic set.
     */
    private Map<String,String> additionalFields;

    /**
     * restResponse sets it on any reply, whether an error or not. Before that, a null address from
     * reverse geocoding is reported to listeners as a network error.
     */
    private boolean didSite;

    /**
     * Server flag; it is only stored, persisted and returned here.
     */
    private boolean sendLogs;
    /**
     * Rolling text log written by GOLog. It is persisted across launches and attached to crash
     * reports.
     */
    private StringBuilder logStr;
    private int debugVersion;

    private String appDirectory;
    private String appName;

    /**
     * Pixel sizes that initData derives from screen density; they are sent with each site request.
     */
    private int iconSize;
    private int logoHeight;

    private String videoFileName = "";

    /**
     * Most recent GPS fix and what reverse geocoding made of it. The string fields here never hold
     * null, because their setters map null to "".
     */
    private Location   gpsLocation = null;
    /**
     * "lon,lat,accuracy,1" as built in onLocationChanged; sent unencoded as locationCoord.
     */
    private String     gpsLongLat = "";
    private String     gpsAddress = "";
    private String     gpsCity = "";
    private String     gpsCounty = "";
    private String     gpsState = "";
    /**
     * Place last used for the site lookup. updateLocation asks the server again only when the
     * geocoded city differs from siteCity.
     */
    private Location   siteLocation = null;
    private String     siteAddress = "";
    private String     siteCity = "";
    private String     siteCounty = "";
    private String     siteState = "";
    /**
     * Wall-clock milliseconds at the start of the latest getSiteForLocation call.
     */
    private long       siteTime = 0;
    /**
     * Location of the issue being reported. restResponse drops it when its accuracy is worse than
     * minimumGPSAccuracy.
     */
    private Location   issueLocation = null;
    private String     issueAddress = "";
    /**
     * Cleared by restResponse when the city name changes.
     */
    private boolean    displayedDisclaimer;
    private boolean    locationOverridden;

    private String message = "";

    /**
     * Screen told through onAdditionalInfoReady when pick lists arrive; null when none is
     * registered.
     */
    private NewIssue newIssueActivity;
    private boolean waitingForPicklists;

    static boolean dumpedAllProviders = false;

    private String appVersion;

    /**
     * Obtained on the first startLocation and kept for stopLocation.
     */
    private LocationManager lm;

    /**
     * True only in debuggable builds; in those builds GOLog also writes to logcat.
     */
    private boolean outputLog = false;
    /**
     * Issue store. getSiteForLocation reads open issues from it and restResponse writes their
     * statuses back. Created in onCreate before initData runs.
     */
    private ExistingIssues helper = null;
    private boolean mainRunning = false;

    /**
     * Recently used sites and topics. Both are persisted as the text of their toString and rebuilt
     * from a JSONArray in initData.
     */
    private LastSites lastSites;
    private LastTopics lastTopics;

    /**
     * Crash upload endpoint from resources. It is set in onCreate before the exception handler
     * that uses it is installed.
     */
    private String crashURL;

    /**
     * The handler is installed first, so a crash inside initData is already reported. With a null
     * local path it only posts to crashURL.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        crashURL = getString(R.string.crashURL);
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, crashURL));

        // Determine if we're debugging
        try {
            // FLAG_DEBUGGABLE decides logcat output. Any failure here leaves outputLog false.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int flags = pi.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                this.outputLog = true;
            }
        } catch (Exception e) {
        }
        // Start up SQL issue database helper:
        helper = new ExistingIssues(this);

        // Runs after the issue store exists, because nothing later in startup creates it.
        initData();

        GOLog("In APP onCreate");
    }
    /**
     * Restores every persisted value with its default. It then derives the state that depends on
     * those values: the inverted geofence, push-token re-registration after an upgrade, the app
     * directory and the pixel sizes. A failure in one parsing step is swallowed, so that entry
     * keeps its default and startup does not stop.
     */
    private void initData() {
        // System-wide property read by the platform HTTP stack; it turns off connection reuse for
        // HttpURLConnection.
        System.setProperty("http.keepAlive", "false");

        appName = this.getString(R.string.app_name);
        this.didSite = false;
        this.sendLogs = false;
        // The saved log is appended to this prefix further down, so the buffer continues across
        // launches.
        this.logStr = new StringBuilder(initialDebugMsg);
        this.debugVersion = 0;
        this.onlySite = this.getString(R.string.onlySite);
        this.displayedDisclaimer = false;
        this.locationOverridden = false;
        this.tagline = "";
        this.description = "";
        this.lastEmail = "";
        this.lastPhone = "";
        this.lastName = "";
        this.topic = "";
        this.oldRegistrationId = "";
        this.deviceId = "noinit";

        // Empty defaults. The deserialization steps below replace them only when parsing succeeds.
        lastTopics = new LastTopics();
        pickLists = new HashMap<String,ArrayList<String>>();
        additionalFields = new HashMap<String,String>();

        prefs = getSharedPreferences(
                GORequestApp.PREF_NAME, Context.MODE_PRIVATE);

        this.topicHash         = prefs.getString(TOPIC_HASH, "");
        this.baseURL           = prefs.getString(BASE_URL, "");
        this.logoFilename      = prefs.getString(LOGO_FILENAME, "");
        this.tagline           = prefs.getString(TAGLINE, "");
        this.cityName          = prefs.getString(CITY_NAME, "");
        this.lastEmail         = prefs.getString(LAST_EMAIL, "");
        this.lastPhone         = prefs.getString(LAST_PHONE, "");
        this.description       = prefs.getString(LAST_DESCRIPTION, "");
        this.lastName          = prefs.getString(LAST_NAME, "");
        this.siteInformation   = prefs.getString(SITE_INFORMATION, "");
        this.accessKey         = prefs.getString(ACCESS_KEY, "");
        this.topicRow          = prefs.getInt(TOPIC_ROW, 0);
        this.topic             = prefs.getString(TOPIC, "");
        this.rememberTopic     = prefs.getBoolean(REMEMBER_TOPIC, false);
        this.disclaimer        = prefs.getString(DISCLAIMER, "");
        this.message           = prefs.getString(MESSAGE, "");
        this.lockGPSAccuracy   = prefs.getInt(LOCK_GPS_ACCURACY, 0);
        this.minimumGPSAccuracy   = prefs.getInt(MINIMUM_GPS_ACCURACY, 1500);
        this.geocodeMethod = prefs.getInt(GEOCODE_METHOD, 0);
        this.sendLogs          = prefs.getBoolean(SEND_LOGS, false);
        this.logStr.append(prefs.getString(LOG_STR, ""));
        // Defaults used until a server reply supplies colours. An alpha of 255 is opaque and 0 is
        // fully transparent.
        this.iconColor         = prefs.getString(ICON_COLOR, "#007e7a");
        this.iconLabelTextColor         = prefs.getString(ICON_LABEL_TEXT_COLOR, "#007e7a");
        this.iconLabelBackgroundColor         = prefs.getString(ICON_LABEL_BACKGROUND_COLOR, "#000000");
        this.iconLabelBackgroundAlpha         = prefs.getInt(ICON_LABEL_BACKGROUND_ALPHA, 255);
        this.logoBackgroundColor         = prefs.getString(LOGO_BACKGROUND_COLOR, "#000000");
        this.logoBackgroundAlpha         = prefs.getInt(LOGO_BACKGROUND_ALPHA, 0);
        this.buttonColor         = prefs.getString(BUTTON_COLOR, "#c8e2e2");
        this.buttonBorderColor         = prefs.getString(BUTTON_BORDER_COLOR, "#007e7a");
        this.buttonTextColor         = prefs.getString(BUTTON_TEXT_COLOR, "#007e7a");
        this.backgroundColor         = prefs.getString(BACKGROUND_COLOR, "#ffffff");
        this.backgroundImage            = prefs.getString(BACKGROUND_IMAGE, "");
        this.backgroundAlpha         = prefs.getInt(BACKGROUND_ALPHA, 255);
        this.defaultLocation         = prefs.getString(DEFAULT_LOCATION, "");

        // Both start equal, so setRegistrationId asks the server to swap tokens only once a
        // different token appears.
        this.registrationId = this.oldRegistrationId = prefs.getString(REGISTRATION_ID, "");
        this.registrationVer    = prefs.getString(REGISTRATION_VER, "");

        // An empty or corrupt string fails to parse and leaves an empty array, so getButtons does
        // not return null after startup.
        String buttonsStr = prefs.getString(BUTTONS, "");
        try {
            this.buttons = new JSONArray(buttonsStr);
        } catch (Exception e) {
            this.buttons = new JSONArray();  // Empty array of buttons if none
        }

        try {
            // The default value is a serialized empty map, so a first launch deserializes to an
            // empty map. If deserialization throws, the empty HashMap set above stays.
            this.pickLists = (Map<String,ArrayList<String>>) ObjectSerializer.deserialize(prefs.getString(PICK_LISTS, ObjectSerializer.serialize(new HashMap<String,ArrayList<String>>())));
        } catch (Exception e) {
        }

        try {
            // When no field values were saved, topicHash is cleared, so the next site request
            // sends an empty hash. Otherwise the saved map replaces the empty default.
            String serAddlFields = prefs.getString(ADDITIONAL_FIELDS, "");
            if (serAddlFields.length() == 0) {
                this.topicHash         = "";
            }
            else {
                this.additionalFields = (Map<String, String>) ObjectSerializer.deserialize(serAddlFields);
            }
        } catch (Exception e) {
        }

        // De-serialize the | separated list of groups
        String implodedGroups = prefs.getString(ALL_GROUPS, "");
        // split takes a regex, hence the escaped pipe: "Roads|Parks" gives two groups. The length
        // check is needed because splitting "" would yield one empty group.
        if (implodedGroups.length() > 0) {
            allGroups = implodedGroups.split("\\|");
        }
        else {
            allGroups = new String[0];
        }
        this.hasGroups = allGroups.length > 0;

        String topicsStr      = prefs.getString(ALL_TOPICS, "");
        // On failure allTopics stays null and the hash is cleared, so the next site request
        // carries no hash.
        try {
            this.allTopics = new JSONObject(topicsStr);
        } catch (Exception e) {
            this.topicHash         = "";
        }

        String lastTopicsStr      = prefs.getString(LAST_TOPICS, "");
        // On failure the empty LastTopics created above is kept.
        try {
            JSONArray atops = new JSONArray(lastTopicsStr);
            this.lastTopics = new LastTopics(atops);
        } catch (Exception e) {
        }

        this.currentSite      = prefs.getString(CURRENT_SITE, "");

        // An empty string throws before makeInvertedGeofence runs and leaves an empty geofence.
        // invertedGeofence then stays null and hasGeofence is false.
        String geofenceStr = prefs.getString(GEOFENCE, "");
        try {
            this.geofence = new JSONObject(geofenceStr);
            makeInvertedGeofence();
        }
        catch (Exception e) {
            this.geofence= new JSONObject();
        }
        this.disableFence      = prefs.getBoolean(DISABLE_FENCE, false);

        String lastSitesStr = prefs.getString(LAST_SITES, "");
        try {
            JSONArray asites = new JSONArray(lastSitesStr);
            this.lastSites = new LastSites(asites);
        }
        catch (Exception e) {
            this.lastSites = new LastSites();
        }

        //Determine Application Version Name
        try {
            // If NameNotFoundException is thrown, appVersion becomes "", and the registration
            // check below compares that like any other version.
            PackageManager manager = this.getBaseContext().getPackageManager();
            this.appVersion = manager.getPackageInfo(this.getBaseContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GOLog("Package Manager exception " + e.toString());
            this.appVersion = "";
        }
 
        // After an upgrade the stored token is discarded. Example: a saved version of "1.0" with
        // "1.1" running copies the token into oldRegistrationId and clears registrationId. With no
        // saved version, only the clear happens.
        if (!this.appVersion.equals(this.registrationVer)) {
            if (!this.registrationVer.equals("")) {  // When installing for the 1st time we don't need to do this!
                this.oldRegistrationId = this.registrationId;  // Push notification registration needs to be updated
            }
            this.registrationId = "";   // Force re-registration
        }

        // getToken returns null while Firebase has no token yet. When a token exists,
        // setRegistrationId stores it, stamps the running version and may tell the server about
        // the change.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            setRegistrationId(token);
        }

        try {
            // Reads the geocoding key from the application meta-data declared in the manifest.
            ApplicationInfo app = getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            this.geocodeKey = bundle.getString("googlegeocodekey");
        } catch (PackageManager.NameNotFoundException e) {
            GOLog("Package Manager getting geocodeKey exception " + e.toString());
            this.geocodeKey = "";
        }

        // Create the directory
        try {
            // getExternalFilesDir returns null when external storage is unavailable. toString then
            // throws into the outer catch, and appDirectory stays unset.
            this.setAppDirectory(this.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES).toString());
            File f = new File(this.getAppDirectory());
            try {
                // mkdirs returns false without throwing when creation fails; only a
                // SecurityException reaches the log.
                f.mkdirs();
            } catch (java.lang.SecurityException e) {
                GOLog("Unable to create directory of photos: "+ e.toString() + ", directory: " + this.getAppDirectory());
            }
        }
        catch (Exception e) {
            GOLog("Unable to set up external file for camera");
        }

        // Example: a density of 2.0 gives an iconSize of 128 pixels and a logoHeight of (int)
        // 266.6 = 266 pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        this.iconSize = (int) (64 * metrics.density);     // Icon size is 64 dp
        this.logoHeight = (int) (133.3f * metrics.density);    // Logo height is about 133 dp
    }
    /**
     * True after a geofence with a "features" key has been inverted. It is false while
     * invertedGeofence is null, and false after restResponse stores an empty object while waiting
     * for a new geofence.
     */
    public boolean hasGeofence() {
        return this.invertedGeofence != null && this.invertedGeofence.has("features");
    }

    /**
     * Invert the geofence so the surrounding area is inside but the city is the hole.
     */
    private void makeInvertedGeofence() {
        // Only the first feature is read. The geometry must be a "Polygon" or have
        // MultiPolygon-shaped coordinates, and any missing key throws into the catch below.
        if (geofence.has("features")) {
            try {
                String geoType = this.geofence.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getString("type");
                JSONArray rawCoords = this.geofence.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
                JSONArray srcCoords;
                // A Polygon's coordinates are a list of rings with the outer ring first. Wrapping
                // them in one more array gives the MultiPolygon layout, which is a list of
                // polygons.
                if (geoType.equals("Polygon")) {
                    // We convert polygons to MultiPolygons so we can process them the same way. Polygon is just MultiPolygon with a single element
                    srcCoords = new JSONArray();
                    srcCoords.put(rawCoords);
                }
                else {
                    srcCoords = rawCoords;
                }

                JSONArray dstCoords = new JSONArray();


                JSONArray coordinates = new JSONArray();
                // The first output polygon has this box as its outer ring and the outer ring of
                // every source polygon as a hole. The box is a closed ring in longitude, latitude
                // order: its last point repeats the first, as GeoJSON requires.
                JSONArray world = new JSONArray();

                // Create world and create holes for each coordinate
                world.put(newCoord(-170,78));
                world.put(newCoord(-20,78));
                world.put(newCoord(-21,13));
                world.put(newCoord(-170,6));
                world.put(newCoord(-170,78));

                coordinates.put(world);

                for (int i=0; i < srcCoords.length() ; i++) {
                    coordinates.put(srcCoords.getJSONArray(i).getJSONArray(0));
                }

                // The holes of the source polygons are appended after this first polygon, each as
                // a polygon of its own, so points inside a city hole fall inside the inverted
                // fence. Example: one source polygon [outerA, holeB] gives [[box, outerA],
                // [holeB]].
                dstCoords.put(coordinates);

                // Process the other dimension, everything becomes a hole
                for (int i=0; i < srcCoords.length(); i++) {
                    JSONArray curCoords = srcCoords.getJSONArray(i);
                    int count = curCoords.length();
                    if (count > 1) {
                        for (int j=1; j < count; j++) {
                            JSONArray coordinates1 = new JSONArray();
                            coordinates1.put(curCoords.get(j));
                            dstCoords.put(coordinates1);

                        }
                    }
                }

                // Wrapped as a FeatureCollection with one MultiPolygon feature, which is the shape
                // hasGeofence tests for.
                this.invertedGeofence = new JSONObject();
                this.invertedGeofence.put("type", "FeatureCollection");

                JSONObject feature = new JSONObject();
                feature.put("type", "Feature");

                JSONObject geometry = new JSONObject();
                geometry.put("type", "MultiPolygon");
                geometry.put("coordinates", dstCoords);
                feature.put("geometry", geometry);

                JSONArray features = new JSONArray();
                features.put(feature);

                this.invertedGeofence.put("features", features);
            } catch (Exception e) {
                GOLog("makeInvertedGeofence exception::" + e.toString());
            }
        }
    }
    /**
     * Builds one GeoJSON position, with longitude before latitude. JSONArray rejects NaN or
     * infinite numbers with a JSONException; the fixed corner values passed in here are finite.
     */
    JSONArray newCoord(float lon, float lat) {
        JSONArray cur = new JSONArray();
        try {
            cur.put(lon);  // Longitude
            cur.put(lat);  // Latitude
        }
        catch (Exception e) {} // Never happen
        return cur;
    }

    /**
     * Saves through done(). The same save is open to any caller through the public done() method.
     */
    @Override
    public void onTerminate() {
        GOLog("In App onTerminate");
        done();
        super.onTerminate();
    }
    public void done() {
        GOLog("In application done");
        saveData();
    }

    /**
     * All HTTP traffic in this class goes through the queue obtained from
     * NetworkRequestQueue.getInstance. add returns at once, and the listeners run later.
     */
    public void addToRequestQueue(Request req) {
        NetworkRequestQueue.getInstance(this).getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return NetworkRequestQueue.getInstance(this).getImageLoader();
    }
    
    
    
    //  Persist the application state in SharedPreferences
    public void saveData() {
        // Writes every persisted field through one editor. Nothing is written while baseURL is
        // empty, so state from before the first reply that set a URL is not saved. apply updates
        // the in-memory preferences at once and writes to disk in the background.
        if (baseURL.length() != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            
            editor.putString(TOPIC_HASH, topicHash);
            editor.putString(BASE_URL, baseURL);
            editor.putString(LOGO_FILENAME, logoFilename);
            editor.putString(TAGLINE, tagline);
            editor.putString(CITY_NAME, cityName);
            editor.putString(LAST_EMAIL, lastEmail);
            editor.putString(LAST_PHONE, lastPhone);
            editor.putString(LAST_NAME, lastName);
            editor.putString(LAST_DESCRIPTION, description);
            editor.putString(SITE_INFORMATION, siteInformation);
            editor.putString(ACCESS_KEY, accessKey);
            editor.putInt(TOPIC_ROW, topicRow);
            editor.putBoolean(REMEMBER_TOPIC, rememberTopic);
            editor.putInt(TOPIC_ROW, topicRow);
            editor.putString(TOPIC, topic);
            try {
                // A serialization failure skips only this key; the other values are still written.
                String pickListSerial = ObjectSerializer.serialize((Serializable) pickLists);
                editor.putString(PICK_LISTS, pickListSerial);
            } catch (Exception e) {
                // TOO Bad if we can't save the current ISSUE status!!!
            }
            try {
                String additionalFieldsSerial = ObjectSerializer.serialize((Serializable) additionalFields);
                editor.putString(ADDITIONAL_FIELDS, additionalFieldsSerial);
            } catch (Exception e) {
                // TOO Bad if we can't save the current ISSUE status!!!
            }
            editor.putString(DISCLAIMER, disclaimer);
            editor.putString(MESSAGE, message);
            editor.putInt(LOCK_GPS_ACCURACY, lockGPSAccuracy);
            editor.putInt(GEOCODE_METHOD, geocodeMethod);
            editor.putInt(MINIMUM_GPS_ACCURACY, minimumGPSAccuracy);
            editor.putBoolean(SEND_LOGS, sendLogs);
            editor.putString(LOG_STR, logStr.toString());
            editor.putString(ICON_COLOR, iconColor);
            editor.putString(ICON_LABEL_TEXT_COLOR, iconLabelTextColor);
            editor.putString(ICON_LABEL_BACKGROUND_COLOR, iconLabelBackgroundColor);
            editor.putInt(ICON_LABEL_BACKGROUND_ALPHA, iconLabelBackgroundAlpha);
            editor.putString(LOGO_BACKGROUND_COLOR, logoBackgroundColor);
            editor.putInt(LOGO_BACKGROUND_ALPHA, logoBackgroundAlpha);
            editor.putString(BUTTON_COLOR, buttonColor);
            editor.putString(BUTTON_BORDER_COLOR, buttonBorderColor);
            editor.putString(BUTTON_TEXT_COLOR, buttonTextColor);
            editor.putString(BACKGROUND_COLOR, backgroundColor);
            editor.putString(BACKGROUND_IMAGE, backgroundImage);
            editor.putInt(BACKGROUND_ALPHA, backgroundAlpha);
            editor.putString(DEFAULT_LOCATION, defaultLocation);

            editor.putString(BUTTONS, buttons.toString());
            editor.putString(REGISTRATION_ID, registrationId);
            editor.putString(REGISTRATION_VER, registrationVer);

            // Serialize the list of groups into a single string
            String implodedAllGroups = "";
            // Joins the groups with "|" for initData to split: ["Roads","Parks"] becomes
            // "Roads|Parks", and an empty array stores "". A group name that contains "|" would
            // come back as two groups.
            if (allGroups.length > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(allGroups[0]);
                for (int i = 1; i < allGroups.length; i++) {
                    sb.append("|");  // MUST put some character between them otherwise you wouldn't know when groups are 1 character long
                    sb.append(allGroups[i]);
                }
                implodedAllGroups = sb.toString();
            }
            editor.putString(ALL_GROUPS, implodedAllGroups);

            // allTopics is null when nothing has been parsed yet; the previously stored text is
            // then left as it is.
            if (allTopics != null) {
                editor.putString(ALL_TOPICS, allTopics.toString());
            }
            editor.putString(LAST_TOPICS, lastTopics.toString());
            editor.putString(CURRENT_SITE, currentSite);
            
            // geofence is never null here. initData sets an object even when parsing fails, and
            // restResponse only assigns an object it parsed.
            editor.putString(GEOFENCE, geofence.toString());
            editor.putBoolean(DISABLE_FENCE, disableFence);
            editor.putString(LAST_SITES, lastSites.toString());
            editor.apply();
        }
    }

    // Rotate the resulting image based on the exif values
    public Bitmap rotateBitmap(Bitmap bm, int photoExifOrientation) {

        // Maps the four EXIF rotation tags to degrees and returns a rotated copy. Any other value,
        // including the mirrored orientations, returns the input bitmap. On failure the error is
        // logged and the original bitmap comes back. Example: ORIENTATION_ROTATE_90 turns a
        // 4000x3000 bitmap into 3000x4000.
        int degs = 0;
        switch (photoExifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: degs = 0; break;
            case ExifInterface.ORIENTATION_ROTATE_90: degs = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degs = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degs = 270; break;
        }
        if (degs != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(degs);
                // createBitmap returns a new bitmap; the input is not recycled here.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
            } catch (Exception e) { // Who knows what can happen when processing bitmaps
                GOLog("GORequestApp: rotateBitmap: exception: " + e.toString());
            }
        }
        return bm;
    }
    /**
     * Appends a line of the form "MM.dd.yyyy hh:mm:ss - message", with a 12-hour clock, to the
     * in-memory log. Once the buffer passes 30000 characters its first 10000 are removed; a buffer
     * of 30050 drops to 20050, so the start may fall mid-line.
     */
    @Override
    public void GOLog(String str) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss", Locale.US);
        Date currentTime = new Date();

        String dateString = formatter.format(currentTime);
        this.logStr.append(dateString + " - " + str+"\n"); // Save in string

        if (this.logStr.length() > 30000) { // completely eliminate the 10000 oldest characters
            this.logStr.delete(0, 10000);
        }

        //Debug mode will spit logs to logcat
        if (this.outputLog) {
            Log.d("GORequest", str);
        }
    }
    /**
     * Discards all log text, including the copy loaded from preferences. The stored log stays as
     * it was until saveData overwrites it.
     */
    public void resetGOLog() {
        logStr = new StringBuilder(initialDebugMsg+" recreated - ");
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public String getLastEmail() { return this.lastEmail; }

    public void setDidSite(boolean didSite) {
        this.didSite = didSite;
    }

    public boolean getDidSite() {
        return this.didSite;
    }


    public Location getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(Location gpsLocation) {
        this.gpsLocation = gpsLocation;
    }


    public String getGpsLongLat() {
        return gpsLongLat;
    }

    /**
     * Null is stored as "" here and in the other string setters of this group, so callers can
     * compare or measure the getter results without a null check.
     */
    public void setGpsLongLat(String gpsLongLat) {
        if (gpsLongLat == null) {
            this.gpsLongLat = "";
        }
        else {
            this.gpsLongLat = gpsLongLat;
        }
    }

    public String getGpsAddress() {
        return gpsAddress;
    }

    public void setGpsAddress(String gpsAddress) {
        if (gpsAddress == null) {
            this.gpsAddress = "";
        }
        else {
            this.gpsAddress = gpsAddress;
        }
    }

    public String getGpsCity() {
        return gpsCity;
    }

    public void setGpsCity(String gpsCity) {
        if (gpsCity == null) {
            this.gpsCity = "";
        }
        else {
            this.gpsCity = gpsCity;
        }
    }

    public String getGpsCounty() {
        return gpsCounty;
    }

    public void setGpsCounty(String gpsCounty) {
        if (gpsCounty == null) {
            this.gpsCounty = "";
        }
        else {
            this.gpsCounty = gpsCounty;
        }
    }

    public String getGpsState() {
        return gpsState;
    }

    public void setGpsState(String gpsState) {
        if (gpsState == null) {
            this.gpsState = "";
        }
        else {
            this.gpsState = gpsState;
        }
    }

    public Location getSiteLocation() {
        return siteLocation;
    }

    public void setSiteLocation(Location siteLocation) {
        this.siteLocation = siteLocation;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public void setSiteAddress(String siteAddress) {
        if (siteAddress == null) {
            this.siteAddress = "";
        }
        else {
            this.siteAddress = siteAddress;
        }
    }

    public String getSiteCity() {
        return siteCity;
    }

    public void setSiteCity(String siteCity) {
        if (siteCity == null) {
            this.siteCity = "";
        }
        else {
            this.siteCity = siteCity;
        }
    }

    public String getSiteCounty() {
        return siteCounty;
    }

    public void setSiteCounty(String siteCounty) {
        if (siteCounty == null) {
            this.siteCounty = "";
        }
        else {
            this.siteCounty = siteCounty;
        }
    }

    public String getSiteState() {
        return siteState;
    }

    public void setSiteState(String siteState) {
        if (siteState == null) {
            this.siteState = "";
        }
        else {
            this.siteState = siteState;
        }
    }

    public Location getIssueLocation() {
        return issueLocation;
    }

    public void setIssueLocation(Location issueLocation) {
        this.issueLocation = issueLocation;
    }

    public String getIssueAddress() {
        return issueAddress;
    }

    public void setIssueAddress(String issueAddress) {
        if (issueAddress == null) {
            this.issueAddress = "";
        }
        else {
            this.issueAddress = issueAddress;
        }
    }

    /**
     * Duplicates are judged by simple class name, not by instance. A second listener of the same
     * class is logged and ignored even when it is a different object.
     */
    public void addLocationNotification(GOLocationListener n) {
        for (int i = 0; i < this.locationNotifications.size(); i++) {
            if (n.getClass().getSimpleName().equals(this.locationNotifications.get(i).getClass().getSimpleName())) {
                GOLog("App: addLocationNotification: ERROR: class " + n.getClass().getSimpleName() + " already present");
                return;
            }
        }
        this.locationNotifications.add(n);
        GOLog("App: addLocationNotification - "+n.getClass().getSimpleName()+", #"+this.locationNotifications.size());
    }
    /**
     * Reference-counted. The first true starts GPS and later trues only count; a false stops GPS
     * when the count reaches zero, and extra falses never push the count below zero. Example: two
     * screens call true (count 2), one calls false (count 1), and updates continue.
     */
    public void requireLocationUpdate(boolean need) {
        if (need) {
            this.locationUpdateCount++;
            if (this.locationUpdateCount == 1) {
                this.startLocation();   //  This will setup notifications
            }
        }
        else {
            if (this.locationUpdateCount > 0) {
                this.locationUpdateCount = this.locationUpdateCount-1;
            }
            if (this.locationUpdateCount == 0) {
                stopLocation();
            }
        }
        GOLog("App: requireLocationUpdate: need:"+need+", count:"+this.locationUpdateCount);
    }

    /**
     * Removal matches with equals on the listener. The GPS reference count is left to
     * requireLocationUpdate.
     */
    public void removeLocationNotification(GOLocationListener n) {
        this.locationNotifications.remove(n);
        GOLog("App: removeLocationNotification - "+n.getClass().getSimpleName()+", #"+this.locationNotifications.size());
    }


    /**
     * Re-registers for GPS updates only while at least one requireLocationUpdate(true) is
     * outstanding.
     */
    public void checkForLocation() {
        if (this.locationUpdateCount > 0) {
            startLocation();    // Resume location updates while someone still needs them
        }
    }
    /**
     * Registers only with the GPS provider. When GPS is disabled nothing is registered, but the
     * caller's count still stands, so a later checkForLocation can try again.
     */
    private void startLocation() {
        GOLog("App: startLocation");

        /* use the LocationManager class to obtain locations data */
        if (this.lm == null) {
            this.lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (this.lm != null && this.lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // registers this instance as a callback for location updates
            // but not more than once every 5 seconds and 5 meters
            try {
                // Asks for at most one update per 5000 ms and per 5 meters of movement. A
                // SecurityException means location permission is missing.
                this.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
            } catch (SecurityException e) {
                GOLog("startLocation: Unable to request location updates");
            }
        }
        else {
            GOLog("App: startLocation: no location manager. exiting");
        }
    }
    /**
     * removeUpdates detaches this listener. Before any startLocation, lm is null and nothing
     * happens.
     */
    private void stopLocation() {
        if (this.lm != null) {
            GOLog("App: stopLocation");
            this.lm.removeUpdates(this);
        }
    }
    
    
    
    /**
     * Stores the fix, tells every listener, and then decides whether to reverse geocode. The
     * previous fix is captured before it is overwritten, because the distance test compares
     * against it.
     */
    @Override
    public void onLocationChanged(Location loc) {
        GOLog("App: onLocationChanged: "+ loc);
        if (loc != null) {
            Location lastGpsLocation = this.gpsLocation;
            
            this.setGpsLocation(loc);
            // Example: longitude -122.5, latitude 37.75 and accuracy 12 become
            // "-122.500000,37.750000,12.000000,1". Locale.US keeps the decimal separator a dot, so
            // the commas stay field separators.
            this.setGpsLongLat(String.format(Locale.US,"%f,%f,%f,%d", loc.getLongitude(), loc.getLatitude(), loc.getAccuracy(), 1));
            
            for (int i = 0; i < this.locationNotifications.size(); i++) {
                GOLog("App: onLocationChanged: calling onLocationChanged for "+this.locationNotifications.get(i).getClass().getSimpleName());
                this.locationNotifications.get(i).onLocationChanged(loc);
            }
            
            // every 5 meters or so, get geocode information about my current location
            if (lastGpsLocation == null || (loc.distanceTo(lastGpsLocation) > 5 && loc.getAccuracy() < this.minimumGPSAccuracy)) {
                // Reached on the first fix, or when the new fix is more than 5 meters from the
                // previous fix and more accurate than minimumGPSAccuracy. With the default of
                // 1500, a fix with accuracy 2000 never triggers a lookup, however far it moved.
                if (lastGpsLocation != null) {
                    GOLog("App: OnLocationChanged: Distance from last geocode = "+loc.distanceTo(lastGpsLocation));
                }
                for (int i = 0; i < this.locationNotifications.size(); i++) {
                    GOLog("App: onLocationChanged: calling onAddressLookup for "+this.locationNotifications.get(i).getClass().getSimpleName());
                    this.locationNotifications.get(i).onAddressLookup(loc);
                }
                // Starts the reverse lookup for this fix with the app passed in. updateLocation is
                // the AsyncReverseLookupInterface method that receives an Address.
                new AsyncReverseLookup(this.getBaseContext(), this, this, loc);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        GOLog("App: onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        GOLog("App: onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    //Retrieve current address information from coordinates
    @Override
    public void updateLocation(Address address) {
        // Copies the geocoded address into the gps fields and tells listeners. Only a change of
        // city relative to siteCity copies it into the site fields. Unless onlySite is set, it
        // then either requests a site (US or unknown country) or reports that other countries are
        // not served. A null address before any site reply is a fatal network error; after one it
        // is ignored.
        if (address == null) {
            if (!this.didSite) {
                for (int i = 0; i < this.locationNotifications.size(); i++) {
                    GOLog("App: updateLocation: calling onSiteSelectError for "+this.locationNotifications.get(i).getClass().getSimpleName());
                    this.locationNotifications.get(i).onSiteSelectError("Unable to Run Application", "Network must be enabled to use this product", true);
                }
            }
            GOLog("App: updateLocation: Address null, returning");
            return;
        }
        
        String fullStreet = "";
        String locality = (address.getLocality() == null) ? "" : address.getLocality();
        
        if (address.getAddressLine(0) != null) {
            fullStreet = address.getAddressLine(0) + ", " + locality;
        }
        this.setGpsAddress(fullStreet);

        GOLog("Main: updateLocation: fullStreet: " + fullStreet);
        this.setGpsCity(address.getLocality());
        this.setGpsCounty(address.getSubAdminArea());
        this.setGpsState(address.getAdminArea());

        for (int i = 0; i < this.locationNotifications.size(); i++) {
            GOLog("App: updateLocation: calling onAddressChanged for "+this.locationNotifications.get(i).getClass().getSimpleName());
            this.locationNotifications.get(i).onAddressChanged(address);
        }

        // setGpsCity maps a null locality to "", so this comparison never sees null. On the first
        // address, siteCity "" differs from "Springfield" and triggers a site lookup.
        if (!this.getSiteCity().equals(this.getGpsCity())) {   // Only look up the site again when the city changes
            for (int i = 0; i < this.locationNotifications.size(); i++) {
                GOLog("App: updateLocation: calling onCityChanged for "+this.locationNotifications.get(i).getClass().getSimpleName());
                this.locationNotifications.get(i).onCityChanged(address);
            }
            this.setSiteCity(address.getLocality());
            this.setSiteCounty(address.getSubAdminArea());
            this.setSiteState(address.getAdminArea());

            String countryCode = (address.getCountryCode() == null) ? "" : address.getCountryCode();

            GOLog("App: updateLocation: Reverse Geocode back with "+ address.toString()+" -- city "+this.getSiteCity()+","+this.getSiteCounty()+" "+this.getSiteState()+","+countryCode);
            if (this.getOnlySite().length() <= 0) {   // If we don't ever allow other cities, don't look up the site
                if (countryCode.equals("US") || countryCode.equals("")) {  // A missing country code is accepted too
                    getSiteForLocation();
                }
                else {
                    // Clearing the site fields makes the next address in the same city differ
                    // again, so the error is repeated on later fixes.
                    this.setSiteCity("");
                    this.setSiteCounty("");
                    this.setSiteState("");
                    for (int i = 0; i < this.locationNotifications.size(); i++) {
                        GOLog("App: updateLocation: calling onSiteSelectError for "+this.locationNotifications.get(i).getClass().getSimpleName());
                        this.locationNotifications.get(i).onSiteSelectError("Unable to Run Application", "This product is only for use in the United States.", true);
                    }
                }
            }
        }
    }
    /**
     * An empty site means: reuse currentSite if one is known.
     */
    public void getSiteForLocation() {
        getSiteForLocation("");
    }
    /**
     * Sends the device description, geocoded place, coordinates, topic hash and access key, plus
     * up to 100 open issues, to the site-lookup URL. The reply goes to restResponse. siteTime is
     * stamped before the request is built.
     */
    public void getSiteForLocation(String site) {
        if (site.equals("") && !this.currentSite.equals("")) {
            site = this.currentSite;
        }
        this.setSiteTime(System.currentTimeMillis());
        
        String url = "";
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wmgr.getDefaultDisplay().getMetrics(metrics);

            // The coordinate string, onlySite, site and topic hash go in as they are. The other
            // free-text values are URL-encoded, with metrics using the platform default charset.
            url = String.format(Locale.US, "%s?cmd=siteForLocation&ver=%s&currentProcess=Android&osVer=%s&phoneModel=%s&manufacturer=%s&carrier=%s&screen=%s&mobileDebugVersion=%d&deviceId=%s&city=%s&county=%s&state=%s&locationCoord=%s&curCity=%s&onlySite=%s&selectSite=%s&hash=%s&key=%s&iconSize=%d&logoHeight=%d",
                    this.getString(R.string.getSiteURL),
                    this.getAppVersion(),
                    URLEncoder.encode(Build.VERSION.RELEASE, GORequestApp.UTF8),
                    URLEncoder.encode(Build.MODEL, GORequestApp.UTF8),
                    URLEncoder.encode(Build.MANUFACTURER, GORequestApp.UTF8),
                    URLEncoder.encode(Build.BRAND, GORequestApp.UTF8),
                    URLEncoder.encode(metrics.toString()),
                    this.getDebugVersion(),

                    URLEncoder.encode(this.getAppDeviceId(), GORequestApp.UTF8),
                    URLEncoder.encode(this.getSiteCity(), GORequestApp.UTF8),
                    URLEncoder.encode(this.getSiteCounty(), GORequestApp.UTF8),
                    URLEncoder.encode(this.getSiteState(), GORequestApp.UTF8),
                    this.getGpsLongLat(),
                    URLEncoder.encode(this.getCityName(), GORequestApp.UTF8),
                    this.getOnlySite(),
                    site,
                    this.getTopicHash(),
                    URLEncoder.encode(this.getAccessKey(), GORequestApp.UTF8)
                    , this.iconSize, this.logoHeight);

            // Ask for status updates on our open issues
            Cursor c = helper.getAll();
            // Each issue whose status does not start with "Closed" adds a pair such as
            // &requests[42][site]=...&requests[42][id]=.... The post-increment lets open issues 1
            // to 100 through and breaks on the 101st.
            c.moveToFirst();
            int numSent = 0;
            int MAX_SENT = 100;
            while (!c.isAfterLast()) {
                if (!helper.getStatus(c).startsWith("Closed")) {  // Any open status, ask for updates
                    if (numSent++ >= MAX_SENT) break;
                    long id = helper.getId(c);
                    url = url.concat("&requests["+id+"][site]=" + URLEncoder.encode(helper.getSite(c), UTF8) +
                    "&requests["+id+"][id]=" + URLEncoder.encode(helper.getDisplayId(c), UTF8));
                }
                c.moveToNext();
            }
            c.close();

            this.GOLog("App: getSiteForLocation: sending URL "+url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Success goes to restResponse. Errors are only logged, so listeners hear nothing when the
        // request fails.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Unqualified, this resolves to GORequestApp.restResponse, the site
                        // handler.
                        restResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                GOLog("App: getSiteForLocation: error:"+error.toString());
            }
        });

        this.addToRequestQueue(jsObjRequest);
    }
    //Receive site information from the server
    @Override
    public void restResponse (JSONObject ret) {
        // Tries the reply shapes in order. An "errorMsg" ends processing with a non-fatal error,
        // and a "multipleSites" array is recorded. A missing "count" then means either a network
        // failure or a choice of sites for the user. With a count, a positive value replaces the
        // topics. Each optional key is applied in its own try, so an absent key keeps the old
        // value, and all listeners finally get onSiteChanged.
        GOLog("App: restResponse: Returned: "+ret.toString());
        // Set before any check, so even an error reply stops later null addresses from being
        // treated as a network failure.
        this.setDidSite(true);

        try {
            String errorMsg = ret.getString("errorMsg");
            
            for (int i = 0; i < this.locationNotifications.size(); i++) {
                GOLog("App: restResponse: calling onSiteSelectError for "+this.locationNotifications.get(i).getClass().getSimpleName());
                this.locationNotifications.get(i).onSiteSelectError("City is Not Available", errorMsg, false);
            }
            return;
        } catch (JSONException e1) {
            // this is OK
        }
        try {  // If there is no errorMsg in the response but multipleSites ...
            // A missing or malformed entry throws out of the loop and leaves multipleSites null,
            // as if no sites had been sent.
            JSONArray jsonSites = ret.getJSONArray("multipleSites");
            GOSite[] allSites = new GOSite[jsonSites.length()];
            for (int i = 0; i < jsonSites.length(); i++) {
                JSONObject curItem = jsonSites.getJSONObject(i);
                String lname = curItem.getString("name");
                String lsite = curItem.getString("site");
                allSites[i] = new GOSite(lname, lsite);
            }
            this.setMultipleSites(allSites);
        }
        catch (JSONException e1) {
            this.setMultipleSites(null);  // Tell calling App there aren't any multiple sites
        }

        // If no errors and no multipleSites, we MUST have a successful response
        int i;
        try {
            i = ret.getInt("count");  // If this succeeds, it is the topic list info
        }
        catch (JSONException e1) {
            // With neither a count nor sites, the raw reply is posted through sendCrashToServer as
            // its filename argument, and every listener gets a fatal error.
            if (this.getMultipleSites() == null) {  // Network not working so don't work either
                this.sendCrashToServer("restResponse, no count and no sites", ret.toString());

                for (int j = 0; j < this.locationNotifications.size(); j++) {
                    GOLog("App: restResponse: calling onSiteSelectError need network for "+this.locationNotifications.get(j).getClass().getSimpleName());
                    this.locationNotifications.get(j).onSiteSelectError("Unable to Run Application", "Network must be enabled to use this product", true);
                }
                return;
            }
            else { // we have a list of possible sites, pass the buck to main to pick a site.
                for (int j = 0; j < this.locationNotifications.size(); j++) {
                    GOLog("App: restResponse: calling onSiteSelectPickSite for "+this.locationNotifications.get(j).getClass().getSimpleName());
                    this.locationNotifications.get(j).onSiteSelectPickSite();
                }
                return;
            }
        }

        // Handle all API data that is only returned with a count (topic info, ...)
        if (i > 0) { // Topics from server
            // A count of zero keeps the current topics and field values. A positive count replaces
            // the topic set and resets everything tied to the old one.
            try {
                this.allTopics = ret.getJSONObject("topics");
                String topicHash = ret.getString("topicHash");

                JSONArray jsonGroups = ret.getJSONArray("topicGroups");
                String[] allGroups = new String[jsonGroups.length()];
                for (int j = 0; j < jsonGroups.length(); j++) {
                    allGroups[j] = jsonGroups.getString(j);
                }
                this.setTopicHash(topicHash);
                this.setAllGroups(allGroups);
                this.hasGroups = allGroups.length > 0;

                this.setAllTopics(allTopics);

                // Clear data from old topicHash
                this.pickLists = new HashMap<String,ArrayList<String>>();
                // Together with the pick lists just cleared, the stored field values and the
                // chosen topic belong to the old topic set. setTopic("") clears the choice without
                // fetching pick lists.
                this.additionalFields = new HashMap<String,String>();
                this.setTopicRow(0);
                this.setTopic("");

                // Until this reply's geofence is processed below, hasGeofence is false; a reply
                // without a geofence leaves it false.
                this.invertedGeofence = new JSONObject(); // This will keep us from using its children until new polygons arrive

            } catch (JSONException e2) {
                // A topic reply missing topics, topicHash or topicGroups stops here, skipping the
                // optional data and the onSiteChanged calls.
                GOLog("Main: restResponse: Unable to fetch topicParms, exception - "+e2.toString());
                return;
            }
        }

        // Optional data
        try {
            this.setMinimumGPSAccuracy(ret.getInt("minimumGPSAccuracy"));
        }
        catch (JSONException e1) {
        }
       
        try {
            this.setLockGPSAccuracy(ret.getInt("lockGPSAccuracy"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setGeocodeMethod(ret.getInt("geocodeMethod"));
        }
        catch (JSONException e1) {
        }

        // | represents a newline, substitute \n for it to display multi line text
        String newDisclaimer = "";
        try {
            newDisclaimer = ret.getString("disclaimer").replace("|", "\n");
            this.setDisclaimer(newDisclaimer);
        }
        catch (JSONException e1) {
        }
        String newMessage = "";
        try {
            // The message, and further down the tagline, use the same "|" for a line break as the
            // disclaimer: "Line one|Line two" shows on two lines.
            newMessage = ret.getString("message").replace("|", "\n");
            this.setMessage(newMessage);
        }
        catch (JSONException e1) {
        }
        try {
            // Each new geofence is inverted at once. If inversion fails, invertedGeofence stays as
            // it was, which is the empty object when this reply also carried topics.
            this.geofence = ret.getJSONObject("geofence");
            this.makeInvertedGeofence();
        }
        catch (JSONException e1) {
        }
        try {
            this.disableFence = ret.getBoolean("disableFence");
        }
        catch (JSONException e1) {
        }

        try {
            // Colours arrive without "#": "007e7a" is stored as "#007e7a", the form
            // Color.parseColor and the ...WithAlpha getters expect.
            this.setIconColor("#"+ret.getString("iconColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setIconLabelTextColor("#"+ret.getString("iconLabelTextColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setIconLabelBackgroundColor("#"+ret.getString("iconLabelBackgroundColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setIconLabelBackgroundAlpha(ret.getInt("iconLabelBackgroundAlpha"));
        }
        catch (JSONException e1) {
        }

        try {
            this.setLogoBackgroundColor("#"+ret.getString("logoBackgroundColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setLogoBackgroundAlpha(ret.getInt("logoBackgroundAlpha"));
        }
        catch (JSONException e1) {
        }

        try {
            this.setButtonColor("#"+ ret.getString("buttonColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setButtonBorderColor("#"+ret.getString("buttonBorderColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setButtonTextColor("#"+ret.getString("buttonTextColor"));
        }
        catch (JSONException e1) {
        }
        try {
            this.setBackgroundAlpha(ret.getInt("backgroundAlpha"));
        }
        catch (JSONException e1) {
        }

        // Whenever "backgroundImage" is present, the colour key is not read, and an empty image
        // string keeps both the old image and the old colour. Only when the key is absent is the
        // colour applied and the image cleared.
        try {
            String backgroundImageURL = ret.getString("backgroundImage");
            if (!backgroundImageURL.equals("")) {
                this.setBackgroundImage(backgroundImageURL);
            }
        }
        catch ( JSONException e1) {  // background color and background image are mutually exclusive, if you set both all you get is the image
            try {
                this.setBackgroundColor("#" + ret.getString("backgroundColor"));
                this.setBackgroundImage("");
            }
            catch (JSONException e2) {
            }
        }

        try {
            JSONArray allButtons  = ret.getJSONArray("buttons");
            // Icons are names relative to the iconURL resource: "roads.png" becomes that base plus
            // "roads.png". The array is changed in place before it is stored. A button without
            // "icon" aborts the whole update, keeping the old buttons.
            for (int i1 = 0; i1 < allButtons.length(); i1++) {
                JSONObject cur = allButtons.getJSONObject(i1);
                String iconURL = cur.getString("icon");
                
                String localName = getString(R.string.iconURL)+iconURL;
                cur.put("icon", localName);
            }
            this.setButtons(allButtons);
        }
        catch (JSONException e1) {
        }

        try {
            this.setDefaultLocation(ret.getString("defaultLocation"));
        }
        catch (JSONException e1) {
        }
        try {
            // Both values share one try. Without "url" the site is not read; with "url" but no
            // "site", baseURL changes while currentSite keeps the old id.
            this.setBaseURL(ret.getString("url"));
            this.currentSite = ret.getString("site");
        }
        catch (JSONException e1) {
        }
        // Local
        String newLogo = "";
        try {
            newLogo = ret.getString("logo");
            this.setLogoFilename(newLogo);
        }
        catch (JSONException e1) {
        }
        String newTagLine = "";
        try {
            newTagLine = ret.getString("tagline").replace("|", "\n");
            this.setTagline(newTagLine);
        }
        catch (JSONException e1) {
        }
        try {
            this.setSiteInformation(ret.getString("siteInformation"));
        }
        catch (JSONException e1) {
        }
        boolean cityChanged;
        // Captured before the name is overwritten, so cityChanged can be computed after all the
        // updates.
        String oldCityName = this.getCityName();
        try {
            this.setCityName(ret.getString("name"));
            // Records the city name together with currentSite, which has just been updated from
            // "site" when that key was present.
            this.lastSites.add(this.cityName, this.currentSite);
        }
        catch (JSONException e1) {
        }
        try {
            // Only the value 1 enables log sending.
            int sl = ret.getInt("sendLogs");
            this.setSendLogs(sl == 1);
        }
        catch (JSONException e1) {
        }

        //Update the SQL database with latest issues and statuses
        try {
            // Each entry updates the stored status of one issue, matched by site and id.
            JSONArray  jsonResults = ret.getJSONArray("requests");
            for (int j = 0; j < jsonResults.length(); j++) {
                JSONObject  cur = jsonResults.getJSONObject(j);
                helper.updateStatus(cur.getString("site"), cur.getString("id"), cur.getString("status"));
            }
        } catch (JSONException e1) {
            // Not a big deal if the request array isn't present
        }

        // Drop an issue location that is less accurate than the site's minimum accuracy
        if (this.getIssueLocation() != null && this.getIssueLocation().getAccuracy() > this.getMinimumGPSAccuracy()) {
            // Example: a stored issue location with accuracy 2000 m and a minimum of 1500 is
            // discarded, along with its address.
            this.setIssueLocation(null);
            this.setIssueAddress("");
        }
        cityChanged = !this.getCityName().equals(oldCityName);
        // A new city shows its disclaimer again and forgets the recently used topics of the old
        // one.
        if (cityChanged) {
            this.setDisplayedDisclaimer(false);
            this.lastTopics.clear();
        }

        // Sent for every reply that gets this far, whether or not anything changed; the flag tells
        // listeners if the city did.
        for (int j = 0; j < this.locationNotifications.size(); j++) {
            GOLog("App: restResponse: calling onSiteChanged for "+this.locationNotifications.get(j).getClass().getSimpleName());
            this.locationNotifications.get(j).onSiteChanged(cityChanged);
        }
    }

    
    
    
    // Buncha getters and setters
    public boolean isLocationOverridden() {
        return locationOverridden;
    }
    public void setLocationOverridden(boolean locationOverridden) {
        this.locationOverridden = locationOverridden;
    }
    public String getTopicHash() {
        return topicHash;
    }
    public void setTopicHash(String topicHash) {
        this.topicHash = topicHash;
    }
    public int getTopicRow() {
        return topicRow;
    }
    public void setTopicRow(int topicRow) {
        this.topicRow = topicRow;
    }
    public void setLastTopic(String topic) {
         lastTopics.add(topic);
    }
    public ArrayList<String> getLastTopics() {
        return lastTopics.getList();
    }
    public void setLastSite(String name, String site) {
        lastSites.add(name, site);
    }
    public ArrayList<GOSite> getLastSites() {
        return lastSites.getList();
    }
    public JSONObject getGeofence() {
        return this.geofence;
    }
    public JSONObject getInvertedGeofence() {
        return this.invertedGeofence;
    }
    public boolean isDisableFence() {
        return this.disableFence;
    }
    public void setDisableFence(boolean f) {
        this.disableFence = f;
    }
    public boolean isRememberTopic() {
        return rememberTopic;
    }
    public void setRememberTopic(boolean rememberTopic) {
        this.rememberTopic = rememberTopic;
    }
    public String getBaseURL() {
        return baseURL;
    }
    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }
    public String getAccessKey() {
        return accessKey;
    }
    public String getGeocodeKey() { return geocodeKey; }
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }
    public String getOnlySite() {
        return onlySite;
    }
    public void setOnlySite(String onlySite) {
        this.onlySite = onlySite;
    }
    public boolean isSendLogs() {
        return sendLogs;
    }
    public void setSendLogs(boolean sendLogs) {
        this.sendLogs = sendLogs;
    }

    public String getLogStr() {
        return new String(this.logStr);
    }
    
    public int getDebugVersion() {
        return debugVersion;
    }
    public String getAppVersion() {
        return appVersion;
    }
    public String getAppName() {
        return appName;
    }
    public int getIconSize() { return this.iconSize; }
    public int getLogoHeight() { return this.logoHeight; }
    public void setDebugVersion(int debugVersion) {
        this.debugVersion = debugVersion;
    }
    public String getAppDeviceId() {
        return deviceId;
    }
    public String getSiteInformation() {
        return siteInformation;
    }

    public void setSiteInformation(String siteInformation) {
        this.siteInformation = siteInformation;
    }
    public String getDisclaimer() {
        return disclaimer;
    }
    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }
    public boolean isDisplayedDisclaimer() {
        return displayedDisclaimer;
    }
    public void setDisplayedDisclaimer(boolean displayedDisclaimer) {
        this.displayedDisclaimer = displayedDisclaimer;
    }
    public String getCityName() {
        return cityName;
    }
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public int getMinimumGPSAccuracy() {
        return minimumGPSAccuracy;
    }
    public void setMinimumGPSAccuracy(int minimumGPSAccuracy) {
        this.minimumGPSAccuracy = minimumGPSAccuracy;
    }

    public int getLockGPSAccuracy() {
        return lockGPSAccuracy;
    }
    public void setLockGPSAccuracy(int lockGPSAccuracy) {
        this.lockGPSAccuracy = lockGPSAccuracy;
    }
    public int getGeocodeMethod() {
        return geocodeMethod;
    }
    public void setGeocodeMethod(int geocodeMethod) {
        this.geocodeMethod = geocodeMethod;
    }

    public int getGPSLocked() {
        return gpsLocked;
    }
    public void setGPSLocked(int gpsLocked) {
        this.gpsLocked = gpsLocked;
    }
    public String getLastPhone() {
        return lastPhone;
    }
    /**
     * Keeps only the digits and reformats 7 or 10 of them: "555.1234" becomes "555-1234", and
     * "5551234567" becomes "(555) 123-4567". Any other count, such as 11 digits with a leading 1,
     * is stored exactly as typed.
     */
    public void setLastPhone(String lastPhone) {
        if (lastPhone == null) {
            this.lastPhone = "";
        }
        else {  // Normalize phone number to xxx-xxxx or (xxx) xxx-xxxx
            String justDigits = lastPhone.replaceAll("[^0-9]", "");
            if (justDigits.length() == 7)  {
                lastPhone = justDigits.substring(0,3) + "-" + justDigits.substring(3,7);
            }
            else if (justDigits.length() == 10)  {
                lastPhone = "(" + justDigits.substring(0,3) + ") " + justDigits.substring(3,6) + "-" + justDigits.substring(6,10);
            }
            this.lastPhone = lastPhone;
        }
    }
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMultipleSites(GOSite[] multipleSites) {
        this.multipleSites = multipleSites;
    }
    public GOSite[] getMultipleSites() {
        return this.multipleSites;
    }

    public void setAllGroups(String[] allGroups) {
        this.allGroups = allGroups;
    }
    public String[] getAllGroups() { return this.allGroups; }

    public boolean hasTopicGroups() { return this.hasGroups; }

    public void setAllTopics(JSONObject allTopics) {
        this.allTopics = allTopics;
    }
    public JSONObject getAllTopics() {
        return this.allTopics;
    }
    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public String getIconLabelTextColor() {
        return iconLabelTextColor;
    }

    public void setIconLabelTextColor(String iconLabelTextColor) {
        this.iconLabelTextColor = iconLabelTextColor;
    }

    public String getIconLabelBackgroundColor() {
        return iconLabelBackgroundColor;
    }
    /**
     * Builds "#AARRGGBB" for Color.parseColor: alpha 128 gives "80", so colour "#000000" becomes
     * "#80000000", and alpha 5 is padded to "05". The colour must start with "#" because its first
     * character is dropped. Alpha must be 0 to 255 to give two hex digits.
     */
    public String getIconLabelBackgroundColorWithAlpha() {
        String strAlpha = Integer.toHexString(this.iconLabelBackgroundAlpha);
        if (strAlpha.length() < 2) {
            strAlpha = "0" + strAlpha;
        }
        String clr = "#" + strAlpha + this.iconLabelBackgroundColor.substring(1);
        return clr;
    }

    public void setIconLabelBackgroundColor(String iconLabelBackgroundColor) {
        this.iconLabelBackgroundColor = iconLabelBackgroundColor;
    }

    public int getIconLabelBackgroundAlpha() {
        return iconLabelBackgroundAlpha;
    }

    public void setIconLabelBackgroundAlpha(int iconLabelBackgroundAlpha) {
        this.iconLabelBackgroundAlpha = iconLabelBackgroundAlpha;
    }

    public String getLogoBackgroundColor() {
        return logoBackgroundColor;
    }
    /**
     * Same layout as getIconLabelBackgroundColorWithAlpha, using the logo colour and alpha. The
     * default alpha of 0 gives a fully transparent colour.
     */
    public String getLogoBackgroundColorWithAlpha() {
        String strAlpha = Integer.toHexString(this.logoBackgroundAlpha);
        if (strAlpha.length() < 2) {
            strAlpha = "0" + strAlpha;
        }
        String clr = "#" + strAlpha + this.logoBackgroundColor.substring(1);
        return clr;
    }

    public void setLogoBackgroundColor(String logoBackgroundColor) {
        this.logoBackgroundColor = logoBackgroundColor;
    }

    public int getLogoBackgroundAlpha() {
        return logoBackgroundAlpha;
    }

    public void setLogoBackgroundAlpha(int logoBackgroundAlpha) {
        this.logoBackgroundAlpha = logoBackgroundAlpha;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public String getButtonBorderColor() {
        return this.buttonBorderColor;
    }

    public void setButtonBorderColor(String buttonBorderColor) {
        this.buttonBorderColor = buttonBorderColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    public void setTitleColor(Activity activity) {
    }
    /**
     * Gives a view a white rounded background with a 2-pixel stroke: the button border colour when
     * pressed or focused, light grey otherwise. StateListDrawable uses the first matching state,
     * so the empty state must stay last as the fallback. The border colour must be a string
     * Color.parseColor accepts, or this throws IllegalArgumentException.
     */
    public void setBorderColor(View view) {
        GradientDrawable selGD = new GradientDrawable();
        selGD.setColor(0xFFFFFFFF);
        selGD.setCornerRadius(5);
        selGD.setStroke(2, Color.parseColor(this.getButtonBorderColor()));

        GradientDrawable normalGD = new GradientDrawable();
        normalGD.setColor(0xFFFFFFFF);
        normalGD.setCornerRadius(5);
        normalGD.setStroke(2, 0xffd0d0d0);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, selGD);
        states.addState(new int[] {android.R.attr.state_focused}, selGD);
        states.addState(new int[] { }, normalGD);
        view.setBackgroundDrawable(states);
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public JSONArray getButtons() {
        return this.buttons;
    }
    public void setButtons(JSONArray buttons) {
        this.buttons = buttons;
    }
    public String getDefaultLocation() {
        return defaultLocation;
    }
    public void setDefaultLocation(String defaultLocation) {
        this.defaultLocation = defaultLocation;
    }
    public String getRegistrationId() {
        return registrationId;
    }
    /**
     * Stores the token as both the registration id and the device id and stamps the running app
     * version. When a token replaces a non-empty old one, it asks the server to swap them.
     * oldRegistrationId advances only in the success callback, so a later call after a failed
     * request still sees the difference and sends again. Example: old "A" and new "B" send
     * old=A&new=B, and on success the old id becomes "B".
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        this.deviceId = registrationId;
        this.registrationVer = this.getAppVersion();
        String url = "";

        // In case the registration id was changed without the knowledge of the server
         if (!registrationId.equals(this.oldRegistrationId) && !this.oldRegistrationId.equals("")) {  // New registration ID, if we ever had an old registrationID, make the server change the old ones to new
             try {
                 url = String.format("%s?cmd=changetoken&&ver=%s&currentProcess=Android&osVer=%s&deviceId=%s&old=%s&new=%s", this.getString(R.string.getSiteURL),
                         this.getAppVersion(),
                         URLEncoder.encode(Build.VERSION.RELEASE, GORequestApp.UTF8),
                         URLEncoder.encode(this.getAppDeviceId(), GORequestApp.UTF8),
                         URLEncoder.encode(this.oldRegistrationId, GORequestApp.UTF8),
                         URLEncoder.encode(this.registrationId, GORequestApp.UTF8));

                 this.GOLog("App: setRegistrationId: sending URL " + url);

                 JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                         Request.Method.GET, url, null,
                         new Response.Listener<JSONObject>() {
                             @Override
                             public void onResponse(JSONObject response) {
                                 oldRegistrationId = registrationId;  // This is not set unless server handles the old to new conversion
                             }
                         }, new Response.ErrorListener() {

                     @Override
                     public void onErrorResponse(VolleyError error) {
                         GOLog("App: setRegistrationId: error:"+error.toString());
                     }
                 });

                 this.addToRequestQueue(jsObjRequest);
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
         }
    }
    public String getOldRegistrationId() {
        return oldRegistrationId;
    }

    /**
     * Returns the "p" array of the current topic. It throws if allTopics is null or if the topic
     * or its array is missing.
     */
    public JSONArray getAdditionalParameters() throws Exception {
        try {
            return allTopics.getJSONObject(this.getTopic()).getJSONArray("p");
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * These fixed field names are filled from the contact details or the location, so the
     * additional-field helpers skip them.
     */
    public boolean isSpecialParm(String obj) {
        return obj.equals("Message") || obj.equals("FirstName") || obj.equals("LastName") || obj.equals("Email") || obj.equals("Phone") || obj.equals("Location");
    }
    /**
     * Counts the current topic's parameters outside the special set. Example: [Email, Size] counts
     * 1, so true; [Email, Phone] counts 0, so false. Any lookup failure gives false.
     */
    public boolean topicHasParms() {
        boolean hasParms = false;
        try {
            JSONArray allAdditional = allTopics.getJSONObject(this.topic).getJSONArray("p");
            if (allAdditional != null) {
                int numParms = 0;
                for (int i = 0; i < allAdditional.length(); i++) {
                    if (! this.isSpecialParm(allAdditional.getJSONObject(i).getString("o"))) {
                        numParms++;
                    }
                }
                if (numParms > 0) {hasParms = true;}
            }
        }
        catch (Exception e) { }
        return hasParms;
    }

    /**
     * Summarizes the named topic's extra fields: the first non-special label, cut at a "(" past
     * its first character, then ", ..." if another follows and " *" if any is required. Example:
     * "Size (inches)" then "Depth" gives "Size , ...". Returns "" when the current topic,
     * this.topic, has no extra fields, whichever topic was asked for.
     */
    public String getTopicAdditionalLabel(String topic) {
        String label = "";
        if (!this.topicHasParms()) {
            return label;
        }
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(topic).getJSONArray("p");
        }
        catch (Exception e) {}
        if (allAdditional != null) {
            StringBuilder retStr = new StringBuilder("");
            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    String objName = curObj.getString("o");
                    if (!this.isSpecialParm(objName)) {
                        if (retStr.length() > 0) {
                            retStr.append(", ...");
                            break;
                        }
                        retStr.append(curObj.optString("l", ""));
                        int paranIndex = retStr.indexOf("(");
                        if (paranIndex > 0) {
                            retStr.setLength(paranIndex);
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            if (topicHasAdditionalRequiredFields(topic)) {
                retStr.append(" *");
            }
            label = retStr.toString();
        }
        return label;
    }
    /**
     * Label of the current topic's field named objName, or "" when there is no such field or no
     * topic.
     */
    public String getAdditionalFieldLabel(String objName) {
        String label = "";
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(this.topic).getJSONArray("p");
        }
        catch (Exception e) {
        }
        if (allAdditional != null) {
            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    if (curObj.getString("o").equals(objName)) {
                        label = curObj.optString("l","");
                        break;
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return label;
    }
    /**
     * True when the current topic lists a "Location" field, required or not.
     */
    public boolean topicHasLocation() {
        boolean hasLocation = false;
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(this.topic).getJSONArray("p");
        }
        catch (Exception e) {
        }
        if (allAdditional != null) {
            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    if (curObj.getString("o").equals("Location")) {
                        hasLocation = true;
                        break;
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return hasLocation;
    }

    /**
     * True only when the current topic's matching field has "r" equal to 1; an unknown field gives
     * false.
     */
    public boolean getAdditionalFieldRequired(String objName) {
        boolean required = false;
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(this.topic).getJSONArray("p");
        }
        catch (Exception e) {
        }
        if (allAdditional != null) {
            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    if (curObj.getString("o").equals(objName)) {
                        required = curObj.optInt("r",0) == 1;
                        break;
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return required;
    }
    /**
     * Like the label method, it first checks that the current topic has extra fields. It then
     * scans the named topic for a required field outside the special set.
     */
    public boolean topicHasAdditionalRequiredFields(String topic) {
        boolean hasRequired = false;
        if (!this.topicHasParms()) {
            return hasRequired;
        }
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(topic).getJSONArray("p");
        }
        catch (Exception e) {}
        if (allAdditional != null) {
            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    String objName = curObj.getString("o");
                    if (!this.isSpecialParm(objName)) {
                        if (curObj.optInt("r", 0) == 1) {
                            hasRequired = true;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        return hasRequired;
    }
    /**
     * Starts from a copy of the recent sites and adds each offered site only when no entry of the
     * same name is in the list yet, so recent entries win. It then sorts by name with
     * case-sensitive compareTo. Example: recent [Oakton] and offered [Ashby, Oakton] give [Ashby,
     * Oakton]. Offered sites are copied into new GOSite objects.
     */
    public ArrayList<GOSite> getAllSites() {
        ArrayList<GOSite> newList = new ArrayList<GOSite>(lastSites.getList());

        if (multipleSites != null) {
            for (int i = 0; i < multipleSites.length; i++) {
                GOSite curSite = multipleSites[i];
                boolean already = false;
                for (int j = 0; j < newList.size(); j++) {
                    GOSite sSite = newList.get(j);
                    if (sSite.name.equals(curSite.name)) {
                        already = true;
                        break;
                    }
                }
                if (!already) {
                    newList.add(new GOSite(curSite.name, curSite.site));
                }
            }
        }
        Collections.sort(newList, new Comparator<GOSite>() {
            @Override
            public int compare(GOSite lsite, GOSite rsite) {
                return lsite.name.compareTo(rsite.name);
            }
        });
        return newList;
    }
    /**
     * Two or more sites in the merged list mean the user has a choice.
     */
    boolean hasMultipleSites() {
        return this.getAllSites().size() > 1;
    }
    /**
     * Collects every reason the issue cannot be sent. The TreeSet removes duplicate messages and
     * orders them alphabetically, and they are joined with blank lines; an empty string means
     * nothing is missing. FirstName and LastName both check lastName, so their shared message
     * appears once.
     */
    public String requiredFieldsNotEntered() {
        Set<String> errors = new TreeSet<String>();
        if (this.getTopic().length() == 0) {
            errors.add("You must select an issue type");
        }
        // Location is checked through its required flag. The message depends on whether the app is
        // fixed to one site.
        if (this.getAdditionalFieldRequired("Location")  && this.getIssueAddress().length() == 0) {
            if (this.getOnlySite().length() != 0) {
                errors.add("Location not specified. Please select a location.");
            }
            else {
                errors.add("Location not specified. Please wait a bit longer for an accurate GPS location or manually enter your location");
            }
        }
        if (!this.isHasPhoto() && this.getDescription().length() == 0) {
            errors.add("You must enter a comment if you do not add a photo");
        }
        if (this.getTopic().equals("Other") && this.getDescription().length() == 0) {
            errors.add("You must enter a comment");
        }
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(this.getTopic()).getJSONArray("p");
        }
        catch (Exception e) {
        }
        if (allAdditional != null) {
            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    if (curObj.optInt("r",0) == 1) {
                        String objName = curObj.getString("o");
                        // Location is handled above, and contact fields check the stored contact
                        // details. Any other field counts as empty when it is blank or holds the
                        // "(Please Select)" placeholder; reading it through getAdditionalField
                        // also adds it to the map with "".
                        if (!objName.equals("Location")) {
                            if (objName.equals("FirstName") || objName.equals("LastName")) {
                                if (this.getLastName().length() == 0) {
                                    errors.add("You must enter your name on the contact form for this topic");
                                }
                            }
                            else if (objName.equals("Email")) {
                                if (this.getLastEmail().length() == 0) {
                                    errors.add("You must enter an email address for this topic");
                                }
                            }
                            else if (objName.equals("Phone")) {
                                if (this.getLastPhone().length() == 0) {
                                    errors.add("You must enter a phone number for this topic");
                                }
                            }
                            else if (this.getAdditionalField(objName).length() == 0 || "(Please Select)".equals(this.getAdditionalField(objName))) {
                                String curLabel = curObj.optString("l","") .replace(":","");
                                if (curLabel.length() == 0) {
                                    errors.add("You must enter a required field");
                                }
                                else {
                                    // Colons are stripped from the label. Display type 0 is worded
                                    // as a text field, 1 as a single choice, and any higher value
                                    // as a multiple choice.
                                    int displayType = curObj.optInt("d", 0);
                                    switch (displayType) {
                                        case 0:
                                            errors.add("You must enter the field: " + curLabel);
                                            break;
                                        case 1:
                                            errors.add("You must select an item for the field: " + curLabel);
                                            break;
                                        default: // for 2 and all successors
                                            errors.add("You must select at least one item for the field: " + curLabel);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        StringBuilder errStr = new StringBuilder("");

        Iterator <String> it = errors.iterator();
        while (it.hasNext()) {
            if (errStr.length() > 0) {
                errStr.append("\n\n");
            }
            errStr.append(it.next());
        }
        return errStr.toString();
    }

    /**
     * Null when the list has not been fetched; otherwise a new array holding its values.
     */
    public String[] getPickList(String name) {
        ArrayList<String> curList = pickLists.get(name);
        return curList == null ? null : curList.toArray(new String[0]);

    }
    public Map<String,String> getAllAdditionalFields() {
        return additionalFields;
    }
    /**
     * Reading an unknown field adds it with "", so reads grow the map that saveData persists.
     */
    public String getAdditionalField(String objName) {
        if (!additionalFields.containsKey(objName)) {
            additionalFields.put(objName, "");
        }
        return additionalFields.get(objName);
    }

    public void setAdditionalField(String objName, String value) {
        additionalFields.put(objName, value);
    }

    /**
     * Prepares the current topic's fields. Each field name gets an empty value if it has none yet,
     * and the pick lists named by non-special fields that are not loaded are requested in one
     * batch. Existing values are kept, so switching back to a topic keeps what was entered.
     */
    public void checkTopicForAdditionalFields() {
        if (!this.topicHasParms()) {
            return;
        }
        JSONArray allAdditional = null;
        try {
            allAdditional = allTopics.getJSONObject(this.topic).getJSONArray("p");
        }
        catch (Exception e) {
        }
        if (allAdditional != null) {
            // Only add fields to additionalFields we don't already have
            Set<String> listsNeeded = new TreeSet<String>();

            for (int i = 0; i < allAdditional.length(); i++) {
                try {
                    JSONObject curObj = allAdditional.getJSONObject(i);
                    String curObjName = curObj.getString("o");
                    if (!additionalFields.containsKey(curObjName)) {
                        additionalFields.put(curObjName, "");
                    }
                    // optString returns "" when a field has no "p", and the length check then
                    // skips it.
                    String curPickName = curObj.optString("p");
                    if (!this.isSpecialParm(curObj.getString("o")) && curPickName.length() > 0 && !pickLists.containsKey(curPickName)) {
                        listsNeeded.add(curPickName);
                    }
                }
                catch (Exception e) {
                }
            }
            if (!listsNeeded.isEmpty()) {
                new PickListServerHelper(listsNeeded);
            }
        }
    }

    /**
     * Request any of the named pick lists that are not loaded yet
     */
    public void needPickLists(String[] names) {
        // Sends one request for all the named lists that are not loaded; names already present are
        // left out and repeats collapse in the set.
        Set<String> listsNeeded = new TreeSet<String>();

        for (int i = 0; i < names.length; i++) {
            if (!pickLists.containsKey(names[i])) {
                listsNeeded.add(names[i]);
            }
        }
        if (!listsNeeded.isEmpty()) {
            new PickListServerHelper(listsNeeded);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getMessage() {
        return message;
    }
    public void setTagline(String tagline) {
        this.tagline = tagline;
    }
    public String getTagline() {
        return tagline;
    }
    public void setLogoFilename(String logoFilename) {
        this.logoFilename = logoFilename;
    }
    public String getLogoFilename() {
        return logoFilename;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    /**
     * A non-empty topic also seeds its fields, requests missing pick lists and joins the recent
     * topics. An empty topic only clears the choice.
     */
    public void setTopic(String topic) {
        this.topic = topic;
        
        if (!topic.equals("")) {
            this.checkTopicForAdditionalFields();
            this.lastTopics.add(topic);
        }
    }
    public String getTopic() {
        return topic;
    }
    public void setAppDirectory(String appDirectory) {
        this.appDirectory = appDirectory;
    }
    public String getAppDirectory() {
        return this.appDirectory;
    }
    public void setMainRunning(boolean mainRunning) {
        this.mainRunning = mainRunning;
    }

    public boolean isMainRunning() {
        return mainRunning;
    }

    /**
     * Captures the current default handler when constructed, so it must be created before it is
     * installed, or it would capture itself; onCreate does both in one statement. On a crash it
     * renders the stack trace, writes it under localPath and posts it to url when those are
     * non-null. It then passes the exception to the captured handler.
     */
    public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
        private String localPath;
        private String url;
        private Thread.UncaughtExceptionHandler defaultUEH;

        /*
         * if any of the parameters is null, the respective functionality
         * will not be used
         */
        public CustomExceptionHandler(String localPath, String url) {
            // Null arguments turn off the matching output. onCreate passes a null path, so only
            // the server post runs.
            this.localPath = localPath;
            this.url = url;
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            // Without a Locale, the timestamp uses the device default. The name looks like
            // "MM.dd.yyyy hh:mm:ss.stacktrace".
            SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss");
            Date currentTime = new Date();
            String timestamp = formatter.format(currentTime);

            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            String filename = timestamp + ".stacktrace";

            if (localPath != null) {
                writeToFile(stacktrace, filename);
            }
            if (url != null) {
                sendCrashToServer(stacktrace, filename);
            }
            // Delegating last hands the exception to the handler that was in place before, so its
            // normal handling still runs after the report is queued.
            defaultUEH.uncaughtException(t, e);
        }

        /**
         * Writes the trace to localPath under filename. Errors are printed and swallowed, so the
         * handler still reaches the delegate.
         */
        private void writeToFile(String stacktrace, String filename) {
            try {
                BufferedWriter bos = new BufferedWriter(new FileWriter(
                        localPath + "/" + filename));
                bos.write(stacktrace);
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Posts a multipart form to crashURL with no file parts. It carries device and app details,
     * the reporter's email, the given text and the whole log. restResponse also calls it with a
     * description and the raw reply, so "stacktrace" and "filename" hold whatever the caller
     * passes. Responses and errors are ignored.
     */
    public void sendCrashToServer(String stacktrace, final String filename) {

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, crashURL,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // The timestamp and log are read when the request asks for its parameters, not
                // when sendCrashToServer was called.
                Map<String, String> params = new HashMap<String, String>();
                SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss", Locale.US);
                Date currentTime = new Date();
                String timestamp = formatter.format(currentTime);
                params.put("time", timestamp);
                params.put("filename", filename);
                params.put("onlysite",onlySite);
                params.put("build version", Build.VERSION.RELEASE);
                params.put("build model", Build.MODEL);
                params.put("build manufacturer",Build.MANUFACTURER);
                params.put("build brand",Build.BRAND);
                params.put("device id",getAppDeviceId());
                params.put("email",getLastEmail());
                params.put("app version", getAppVersion());
                params.put("debug version", String.valueOf(getDebugVersion()));
                params.put("stacktrace", stacktrace);
                params.put("log", new String(logStr));
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<String, DataPart>();
                return params;
            }
        };

        addToRequestQueue(multipartRequest);
    }

    /**
     * Null becomes "". Unlike setLastPhone, the value is not reformatted.
     */
    public void setRealPhone(String realPhone) {
        if (realPhone == null) {
            this.realPhone = "";
        }
        else {
            this.realPhone = realPhone;
        }
    }
    public String getRealPhone() {
        return this.realPhone;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
    public boolean isHasPhoto() {
        return hasPhoto;
    }
    
    
    // Used for Image saves
    public void setPhotoOrgWidth(int photoOrgWidth) {
        this.photoOrgWidth = photoOrgWidth;
    }
    public int getPhotoOrgWidth() {
        return photoOrgWidth;
    }
    public void setPhotoOrgHeight(int photoOrgHeight) {
        this.photoOrgHeight = photoOrgHeight;
    }
    public int getPhotoOrgHeight() {
        return photoOrgHeight;
    }
    public void setPhotoExifOrientation(int photoExifOrientation) {
        this.photoExifOrientation = photoExifOrientation;
    }
    public int getPhotoExifOrientation() {
        return photoExifOrientation;
    }
    public void setPhotoButtonSampleSize(int photoButtonSampleSize) {
        this.photoButtonSampleSize = photoButtonSampleSize;
    }
    public int getPhotoButtonSampleSize() {
        return photoButtonSampleSize;
    }
    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }
    public String getVideoFileName() { return videoFileName; }

    public void setSiteTime(long siteTime) {
        this.siteTime = siteTime;
    }
    public long getSiteTime() {
        return siteTime;
    }
    /**
     * Set true when a pick-list request is sent and false once its reply has been stored.
     */
    public boolean isWaitingForPicklists() {
        return this.waitingForPicklists;
    }
    public void setWaitingForPicklists(boolean waiting) {
        this.waitingForPicklists = waiting;
    }
    public NewIssue getNewIssueActivity() {
        return this.newIssueActivity;
    }
    public void setNewIssueActivity(NewIssue newIssueActivity) {
        this.newIssueActivity = newIssueActivity;
    }
    
    
    
    /**
     * Each instance sends one pick-list request from its constructor and handles the reply itself:
     * every array-valued key becomes a pick list, and the registered NewIssue screen is told. The
     * URL looks like baseURL?cmd=picklist&location=&name[]=Sizes&name[]=Colors, so baseURL must
     * already be set.
     */
    private class PickListServerHelper implements RestClientInterface {
        
        public PickListServerHelper(Set<String> needed) {
            StringBuilder url = new StringBuilder(GORequestApp.this.getBaseURL() + "?cmd=picklist&location=");
            try {
                Iterator <String> it = needed.iterator();
                while (it.hasNext()) {
                    url.append("&name[]=");
                    url.append(URLEncoder.encode(it.next(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The flag is raised before queueing, so isWaitingForPicklists is already true when
            // the constructor returns.
            GORequestApp.this.setWaitingForPicklists(true);

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.GET, url.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Resolves to PickListServerHelper.restResponse, the nearest enclosing
                            // method of that name, not the app's site handler.
                            restResponse(response);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    GOLog("App: PickListServerHelper: error:"+error.toString());
                }
            });
            GORequestApp.this.addToRequestQueue(jsObjRequest);
        }

        @Override
        public void restResponse(JSONObject ret) {
            // A key whose value is not an array throws inside the try and is skipped. A list
            // already present under the same name is replaced.
            Iterator <String> it = ret.keys();
            while (it.hasNext()) {
                String curKey = it.next();

                try {
                    JSONArray Jvalues = ret.getJSONArray(curKey);
                    ArrayList<String> values = new ArrayList<String>(Jvalues.length());
                    for (int i = 0; i < Jvalues.length(); i++) {
                        values.add(Jvalues.getString(i));
                    }
                    pickLists.put(curKey, values);
                } catch (Exception e) {
                }
            }
            GORequestApp.this.setWaitingForPicklists(false);
            // Looked up on the app when the reply arrives, so whichever NewIssue is registered at
            // that moment is the one notified.
            NewIssue newIssueActivity = GORequestApp.this.getNewIssueActivity();
            if (newIssueActivity != null) {  // It will be null if no new issue screen is open
                newIssueActivity.onAdditionalInfoReady();
            }
        }

        /**
         * Lets the helper satisfy RestClientInterface by writing into the app's log.
         */
        @Override
        public void GOLog(String str) {
            GORequestApp.this.GOLog(str);
        }
    }
}
