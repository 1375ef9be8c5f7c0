/*
 * Collects device, SIM, advertising and caller-supplied user properties on a background thread,
 * checks access with a remote service, and shows or hides the registered buttons from the reply.
 * connect starts the chain: it attaches the fragment, fills the fields, then connects a Google API
 * client. That client's callbacks try to record a location before running callGetAccess on another
 * new thread. callGetAccess sends the collected fields through addParametersToURL, and the reply
 * sets hasAccess and, on the UI thread, updates each button in listButton and fires the callback.
 * Buttons of type 1 or 2 open the platform activity through showPlatform, and its result returns
 * through onActivityResult to the same callback.
 */
package net.valnevio.androidmoonkit;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as a fragment without a view so activity results reach it. Its state sits in instance
 * fields that worker threads write and the UI thread and URL building read.
 */
public class ValnevioContent extends Fragment {

    /**
     * Set only by the access reply and false until then, so addButton before a positive reply just
     * stores the button; the reply shows it later.
     */
    private Boolean hasAccess = false;
    private Activity parentActivity;
    /**
     * Receives show, hide, success and close events; every call site assumes connect has already
     * set it.
     */
    public ValnevioCallback valnevioCallback;
    /**
     * The caller's map, read only on the worker thread in connect. Keys used: lang, geolocation,
     * gender, birthday, childDirectedTreatment, carrierName, countryCode, mcc, mnc,
     * contentIdentifier, clientId and version.
     */
    private HashMap<String,String> parameters;
    /**
     * Query values that stay null until the worker in connect sets them; addParametersToURL
     * appends most of these unconditionally, so a URL built before setup ends carries the text
     * null.
     */
    private String contentIdentifier, clientId, version, uid, limitAdTracking, screenWidth, screenHeight, osVersion, appVersion, connexionType, deviceType, origin,lang;
    /**
     * These start empty so addParametersToURL skips each one unless setup or saveGeolocation fills
     * it.
     */
    private String geolocation="",gender="",birthday="", carrierName="",countryCode="",mcc="",mnc="",childDirectedTreatment =""; // User Properties
    /**
     * Every button passed to addButton, in insertion order, walked on the UI thread whenever
     * access is decided.
     */
    private List<ValnevioButton> listButton = new ArrayList<>();

    /**
     * Built at most once per instance thanks to the null check in connect, connected at the end of
     * setup, and disconnected once onConnected has read a location.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Set in connect and shared by getUpdatedLocation, the one-shot listener and onDestroy to
     * register and remove updates.
     */
    LocationManager lm = null;
    private WebView webV;


    /**
     * Returns this at once; all collection and validation run on a new thread, so the fields are
     * not ready when this call returns.
     */
    public ValnevioContent connect(Activity activity, HashMap<String,String> parametersParam, ValnevioCallback valnevioCallbackParam) {

        // The fragment is added without a view so that showPlatform can call
        // startActivityForResult and the result comes back to onActivityResult here; a fragment
        // not attached to an activity throws on that call. The commit is asynchronous, so
        // attachment happens on a later main-thread pass.
        // The tag is set as soon as add is called, so a second connect on the same instance keeps
        // the fragment that the first one added.
        if (getTag() == null) {
            activity.getFragmentManager().beginTransaction().add(this, "ValnevioFragment").commit();
        }

        // These assignments happen on the calling thread before the worker starts, so the worker
        // sees them.
        parentActivity = activity; // contexte de l'activité.
        valnevioCallback = valnevioCallbackParam; // Récupère de l'instance sur l'activité parent ayant appelée connect
        parameters = parametersParam;
        lm = (LocationManager) parentActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        Thread lThread = new Thread(new Runnable() { @Override public void run() { try {


            //Important! Must occur inside try/catch, and must not occur on main thread. Without
            //an advertising ID, setup goes on and the uid is not sent.
            try {
                // If this lookup throws, uid and limitAdTracking keep their earlier values, null
                // on a first call, and addParametersToURL leaves out the uid pair.
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(parentActivity);

                uid = adInfo.getId();
                Boolean optOutEnabled = adInfo.isLimitAdTrackingEnabled();
                // Sent as limitAdTracking: 1 means the user opted out, 0 means normal tracking.
                if (optOutEnabled) {
                    //A user has opted-out of tracking
                    limitAdTracking = "1";
                } else {
                    //A user can be tracked normally
                    limitAdTracking = "0";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            WindowManager wm = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Pixel sizes of the default display, sent as screenWidth and screenHeight.
            screenWidth = String.valueOf(metrics.widthPixels);
            screenHeight = String.valueOf(metrics.heightPixels);

            osVersion =  Build.VERSION.RELEASE;
            if (parentActivity.getApplicationInfo() != null) {
                // Encoded here because addParametersToURL appends origin as is; with no
                // application info, origin stays null.
                origin = URLEncoder.encode(parentActivity.getApplicationInfo().loadLabel(parentActivity.getPackageManager()).toString());
            }

            Boolean isMobile = true;
            try {
                // Inches are pixels divided by dpi on each axis. A 1080x1920 screen at 420 dpi
                // gives about 2.57 by 4.57 inches, a 5.24 inch diagonal, so mobile; 1600x2560 at
                // 320 dpi gives 5 by 8, about 9.43 inches, so tablet.
                float yInches= metrics.heightPixels/metrics.ydpi;
                float xInches= metrics.widthPixels/metrics.xdpi;
                double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
                if (diagonalInches>=7.0){
                    isMobile = false;
                } else {
                    isMobile = true;
                }
            } catch (Exception e) {
                // Any failure in the size maths falls back to mobile.
                isMobile = true;
            }

            PackageManager packageManager = parentActivity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(parentActivity.getPackageName(), 0);
            appVersion = packageInfo.versionName;

            // Mobile needs both a screen size class of LARGE or smaller and a diagonal under 7
            // inches; an XLARGE class or a 7 inch diagonal gives Tablet.
            if ((parentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE && isMobile) {
                deviceType = "Mobile";
            } else {
                deviceType = "Tablet";
            }

            // A missing lang becomes empty and is left out of the URL.
            if (parameters.containsKey("lang")) {
                lang = parameters.get("lang");
            } else {
                lang = "";
            }

            // A string that fails to parse leaves the empty object in place. A missing type key
            // gets publisher, so {"latitude":"1"} becomes {"latitude":"1","type":"publisher"}
            // before it is encoded once for raw appending.
            if (parameters.containsKey("geolocation")) {
                JSONObject obj = new JSONObject();

                try {
                    obj = new JSONObject(parameters.get("geolocation"));
                } catch (Exception e) {
                    Log.e("ValnevioError", "type of geolocation must be geolocation JSON string" );
                }

                try {
                    obj.getString("type");
                } catch (Exception e) {
                   obj.put("type","publisher");
                }

                geolocation = URLEncoder.encode(obj.toString());

            } else {
                geolocation="";
            }
            // Only the three listed words are accepted; male is sent as 1.
            if (parameters.containsKey("gender")) {

                HashMap<String,String> genderList = new HashMap<>();

                genderList.put("unknown","0");
                genderList.put("male","1");
                genderList.put("female","2");

                if (genderList.containsKey(parameters.get("gender"))) {
                    gender = genderList.get(parameters.get("gender"));
                } else {
                    Log.e("ValnevioError", "type of gender must be string (\"unknown\",\"male\",\"female\")" );
                    // This return, like each one below, ends the worker before the API client
                    // connects, so no access check runs and the buttons stay as they are.
                    return;
                }

            } else {
                gender="";
            }
            if (parameters.containsKey("birthday")) {
                // Checks shape only: month 01 to 12 and day 01 to 31, so a February 31 with any
                // four-digit year passes.
                Pattern p = Pattern.compile("^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])$");
                Matcher m = p.matcher(parameters.get("birthday"));
                if (!m.matches()) {
                    Log.e("ValnevioError", "birthday must be a string formated as : YYYY-MM-DD" );
                    return;
                }
                birthday = parameters.get("birthday");
            } else {
                birthday="";
            }
            if (parameters.containsKey("childDirectedTreatment")) {

                // Only the exact lowercase strings pass; TRUE is rejected and setup ends.
                if (!parameters.get("childDirectedTreatment").equals("true") && !parameters.get("childDirectedTreatment").equals("false")) {
                    Log.e("ValnevioError", "childDirectedTreatment must be \"true\" or \"false\"" );
                    return;
                }
                childDirectedTreatment = parameters.get("childDirectedTreatment");
            } else {
                childDirectedTreatment="";
            }


            TelephonyManager tm = (TelephonyManager) parentActivity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // An empty SIM operator name, as with no SIM, falls back to the caller's carrierName.
            carrierName = tm.getSimOperatorName();

            if (carrierName == null || carrierName.equals("")) { // LE forfait n'est pas renseigné
                if (parameters.containsKey("carrierName")) {
                    carrierName = parameters.get("carrierName");
                } else {
                    carrierName = "";
                }
            }

            String countryCodeISO2 = tm.getSimCountryIso();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The SIM country ISO code is uppercased and turned into a calling code, so fr gives
            // FR and then 33. An empty or unknown region gives 0, which switches to the caller's
            // countryCode.
            countryCode = Integer.toString(phoneUtil.getCountryCodeForRegion(countryCodeISO2.toUpperCase()));
            if (countryCode == null || countryCode.equals("") || countryCode.equals("0")) { // Le code pays n'est pas renseigné
                if (parameters.containsKey("countryCode")) {
                    countryCode = parameters.get("countryCode");
                } else {
                    countryCode = "";
                }
            }

            String strSimOperator = tm.getSimOperator();
            if (!TextUtils.isEmpty(strSimOperator)) {
                // The SIM operator string is MCC then MNC, so 310260 gives mcc 310 and mnc 260;
                // substring(3) keeps MNCs of two or three digits.
                mcc = strSimOperator.substring(0, 3);
                mnc = strSimOperator.substring(3);
            }
            // Each code from the SIM wins; the caller's value is used only when the SIM gave
            // nothing.
            if (mcc == null || mcc.equals("")) { // LE mcc n'est pas renseigné
                if (parameters.containsKey("mcc")) {
                    mcc = parameters.get("mcc");
                } else {
                    mcc = "";
                }
            }
            if (mnc == null || mnc.equals("")) { // LE mnc n'est pas renseigné
                if (parameters.containsKey("mnc")) {
                    mnc = parameters.get("mnc");
                } else {
                    mnc = "";
                }
            }

            if (!parameters.containsKey("contentIdentifier")) {
                Log.e("ValnevioError", "contentIdentifier must be defined to use Valnevio Platform.");
                return;
            } else {
                int contentIdentifierInt;
                try {
                    // Parsing as int both checks and normalises the value: 007 is sent as 7, and a
                    // non-numeric value ends setup.
                    contentIdentifierInt = Integer.parseInt(parameters.get("contentIdentifier"));
                } catch (Exception e) {
                    Log.e("ValnevioError", "you must define a correct contentIdentifier parameter");
                    return;
                }

                contentIdentifier = String.valueOf(contentIdentifierInt);
            }

            if (!parameters.containsKey("clientId")) {
                Log.e("ValnevioError", "clientId must be defined to use Valnevio Platform.");
                return;
            } else {
                int clientIdInt;
                try {
                    // Same check as contentIdentifier: 0042 is sent as 42.
                    clientIdInt = Integer.parseInt(parameters.get("clientId"));
                } catch (Exception e) {
                    Log.e("ValnevioError", "you must define a correct clientId parameter");
                    return;
                }

                clientId = String.valueOf(clientIdInt);
            }

            if (!parameters.containsKey("version")) {
                Log.e("ValnevioError", "version must be defined to use Valnevio Platform.");
                return;
            } else {
                float versionFloat;
                try {
                    // Sent in float form, so 2 becomes 2.0 and 1.50 becomes 1.5.
                    versionFloat = Float.parseFloat(parameters.get("version"));
                } catch (Exception e) {
                    Log.e("ValnevioError", "you must define a correct version parameter");
                    return;
                }

                version = String.valueOf(versionFloat);
            }


            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(parentActivity.getApplicationContext())
                        .addConnectionCallbacks(mConnectionCallbacks)
                        .addOnConnectionFailedListener(mOnConnectionFailedListener)
                        .addApi(LocationServices.API)
                        .build();

            }
            // Connecting is asynchronous: success goes to mConnectionCallbacks and failure to
            // mOnConnectionFailedListener, and both start callGetAccess, so the access check only
            // happens after setup reaches this point.
            mGoogleApiClient.connect();


        } catch (Exception e) {
            // Any other exception, such as a failed package lookup, is printed and ends setup
            // without connecting.
            e.printStackTrace();
        } } }); lThread.start();


        return this;
    }

    /**
     * Makes a blocking request through SyncHttpClient, so it must run off the main thread; both
     * callers start a new thread for it. A system property can replace the default host.
     */
    private void callGetAccess() {

        SyncHttpClient syncClient = new SyncHttpClient();
        // Locale.toString uses an underscore, so a French device in France sends fr_FR.
        syncClient.addHeader("Accept-Language", Locale.getDefault().toString());
        syncClient.setUserAgent(System.getProperty("http.agent"));
        // The query comes from addParametersToURL, so it carries whatever the fields hold at this
        // moment.
        syncClient.get(addParametersToURL(System.getProperty("valnevio.api", "https://api.valnevio.net") + "/getAccess/"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // getBoolean throws when the key is missing or not a boolean; the catch below
                    // then hides the buttons as if access were denied.
                    Boolean _hasAccess = response.getBoolean("hasAccess");
                    if (_hasAccess) {
                        hasAccess = true;
                        // The response handler runs on this worker thread, so the view changes and
                        // callbacks are posted to the UI thread.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                valnevioCallback.onValnevioShow();

                                // On gère l'affichage et le handler des boutons stockés dans listButton
                                for (Iterator<ValnevioButton> it = listButton.iterator(); it.hasNext(); ) {
                                    ValnevioButton currentButton = it.next();

                                    // This if has no braces, so only the listener is conditional;
                                    // buttons of every type are still shown below.
                                    if (currentButton.getType()==1 || currentButton.getType()==2)
                                    currentButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                           showPlatform();
                                        }
                                    });

                                    // Any Throwable from one button is swallowed so the loop still
                                    // reaches the other buttons.
                                    try {
                                        currentButton.setType(currentButton.getType());
                                        currentButton.setVisibility(View.VISIBLE);
                                        currentButton.invalidate();
                                        currentButton.requestLayout();
                                    } catch (Throwable ignore) {
                                    }

                                    // For a type 0 button with a web view, a showButton message is
                                    // posted to the page after each load. evaluateJavascript needs
                                    // API 19 (KITKAT), so older versions run it as a javascript:
                                    // URL.
                                    if (currentButton.getType() == 0 && currentButton.webVButton!=null) {
                                        // Changer le handle webviewClient
                                        currentButton.webVButton.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    view.evaluateJavascript("window.postMessage({'message':'showButton'}, window.location.href);", null);
                                                } else {

                                                    view.loadUrl("javascript:window.postMessage({'message':'showButton'}, window.location.href);");
                                                }

                                            }
                                        });
                                    }

                                }

                            }
                        });
                        //RUNONUITHREAD POUR AFFICHER les elements
                    }else {
                        // A false reply hides every stored button with GONE, so they take no
                        // layout space.
                        hasAccess = false;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                valnevioCallback.onValnevioHide();
                                // On gère l'affichage des boutons stockés dans listButton
                                for (Iterator<ValnevioButton> it = listButton.iterator(); it.hasNext(); ) {
                                    ValnevioButton currentButton = it.next();
                                    try {
                                        currentButton.setVisibility(View.GONE);
                                        currentButton.invalidate();
                                        currentButton.requestLayout();
                                    } catch (Throwable ignore) {
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A reply that cannot be read is handled like a denial: hasAccess false, hide
                    // callback, buttons gone.
                    hasAccess = false;
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            valnevioCallback.onValnevioHide();
                            // On gère l'affichage des boutons stockés dans listButton
                            for (Iterator<ValnevioButton> it = listButton.iterator(); it.hasNext(); ) {
                                ValnevioButton currentButton = it.next();
                                try {
                                    currentButton.setVisibility(View.GONE);
                                    currentButton.invalidate();
                                    currentButton.requestLayout();
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                // An HTTP failure only logs: hasAccess keeps its value and neither show nor hide
                // fires, so the buttons keep their current state.
                Log.e("ValnevioError", "JSONHttp failure in callGetAccess" );
            }
        });
    }





    /**
     * Returns a last known fix, GPS first and then network, or null without permission or an
     * enabled provider. It also registers mLocationListener on each provider it queries, so a
     * fresh fix can later replace geolocation through saveGeolocation.
     */
    private Location getUpdatedLocation() {
        Location lLocation = null;

        try {
            if (ActivityCompat.checkSelfPermission(this.parentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.parentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (isGPSEnabled || isNetworkEnabled) {
                    if (isGPSEnabled) {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
                        if (lm != null)
                            lLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    // The network provider is asked only when GPS is off or had no stored fix.
                    if (isNetworkEnabled && lLocation == null) {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                        if (lm != null)
                            lLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lLocation;
    }


    /**
     * Takes a single fix and then unregisters itself. A fix that arrives after the access URL was
     * built affects only later URLs, such as the one built by showPlatform.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                saveGeolocation(location);
            }
            lm.removeUpdates(mLocationListener);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Uses the fused last location when it is less than one day old. The age is whole days by
     * integer division, so 23 hours gives 0 and counts as fresh, while 25 hours gives 1 and
     * triggers getUpdatedLocation.
     */
    private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {

            if (ActivityCompat.checkSelfPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(parentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (mLastLocation != null && ((System.currentTimeMillis() - mLastLocation.getTime()) / (1000 * 60 * 60 * 24)) < 1) {
                    // L'ancienne est valide
                    saveGeolocation(mLastLocation);
                } else {
                    //L'ancienne n'est pas valide on tente une mise à jour
                    Location lLocation = getUpdatedLocation();
                    if (lLocation != null) saveGeolocation(lLocation);
                }
            }
            // The access check starts whether or not location permission was granted, only without
            // a geolocation when it was not.
            Thread lThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callGetAccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            lThread.start();

            // The client serves a single location read, so it is disconnected right after starting
            // the check.
            mGoogleApiClient.disconnect();
        }

        @Override
        public void onConnectionSuspended(int i) { }
    };


    private final GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.e("ValnevioError", "Google API Client connection failed." );
            // Even without Play services the access check still runs, just with no device
            // location.
            Thread lThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callGetAccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            lThread.start();
        }
    };

    /**
     * Replaces any caller-supplied geolocation. All values are stored as strings, and type android
     * tells it apart from the caller's publisher. It is encoded once because addParametersToURL
     * appends it as is.
     */
    private void saveGeolocation(Location location) {

        JSONObject obj = new JSONObject();

        try {
            obj.put("latitude", String.valueOf(location.getLatitude()));
            obj.put("longitude", String.valueOf(location.getLongitude()));
            obj.put("altitude", String.valueOf(location.getAltitude()));
            obj.put("accuracy", String.valueOf(location.getAccuracy()));
            obj.put("heading", String.valueOf(location.getBearing()));
            obj.put("speed", String.valueOf(location.getSpeed()));
            obj.put("type", "android");
            geolocation = URLEncoder.encode(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh URL, which also re-reads the connection type, and starts the platform
     * activity with request code 1. The result comes back to onActivityResult on this fragment.
     */
    public void showPlatform() {
        Intent platformIntent = new Intent(parentActivity.getApplicationContext(),ValnevioActivity.class);

        String mUrlPlatform = addParametersToURL("https://app.valnevio.net/index.php");

        platformIntent.putExtra("url",mUrlPlatform);
        startActivityForResult(platformIntent,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled and the request code is not checked. openPlatform reopens the
        // platform, closePlatform calls onClose, and other messages are ignored.
        if (resultCode == Activity.RESULT_OK) {

            String message = data.getStringExtra("message");

            if (message != null) {
                switch (message) {
                    case "openPlatform":
                        showPlatform();
                        break;
                    case "closePlatform":
                        closePlatform();
                        break;
                }
            }

            // Read apart from the message, so one result can both close the platform and report
            // success. Success fires only when both extras are present.
            String transactionId = data.getStringExtra("transactionId");
            String accessToken = data.getStringExtra("accessToken");

            if (transactionId != null && accessToken != null) {
                valnevioCallback.onSuccess(transactionId,accessToken);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A location request that never got a fix is still registered; lm is null in a fragment
        // that the system restored without connect.
        if (lm != null) {
            lm.removeUpdates(mLocationListener);
        }
    }

    /**
     * Only forwards to the caller's onClose.
     */
    public void closePlatform() {
        valnevioCallback.onClose();
    }


    /**
     * Simply adds all the url parameters
     */
    public String addParametersToURL(String strURL) {
        ConnectivityManager connMgr = null;

        connexionType = "unknown";
        try {
            connMgr = (ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifi.isAvailable()) {
                // Do something for wifi connected
                connexionType = "wifi";

            } else if (mobile.isAvailable()) {

                TelephonyManager tm = (TelephonyManager) parentActivity.getSystemService(Context.TELEPHONY_SERVICE);

                switch (tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_HSDPA: {
                        connexionType = "3G";
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_EDGE : {
                        connexionType = "2G";
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_GPRS : {
                        connexionType = "2G";
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_HSPAP : {
                        connexionType = "4G";
                        break;
                    }
                    default: {break;}
                }
            } else {
                connexionType = "off";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // strURL must not already hold a query, since ?inApps=1 opens one. Values go in as is
        // except lang and carrierName, encoded below; geolocation and origin were encoded when
        // stored. A URL starts like ?inApps=1&contentIdentifier=12&clientId=34&version=2.0.
        String mURL = strURL+"?inApps=1";

        mURL += "&contentIdentifier=" + contentIdentifier;
        mURL += "&clientId=" + clientId;
        mURL += "&version=" + version;

        // The uid and its type are sent together, and only when an advertising ID was read.
        if (uid != null && !uid.equals("")) {
            mURL += "&uid=" + uid;
            mURL += "&uidType=androidAID";
        }

        mURL += "&screenWidth=" + screenWidth;
        mURL += "&screenHeight=" + screenHeight;
        mURL += "&os=Android";
        mURL += "&osVersion=" + osVersion;
        mURL += "&appVersion=" + appVersion;
        mURL += "&deviceType=" + deviceType;
        mURL += "&connexionType=" + connexionType;
        mURL += "&limitAdTracking=" + limitAdTracking;
        mURL += "&origin=" + origin;
        mURL += "&kit=androidmoonkit";

        // User-properties
        if (lang != null && !lang.equals("")) {
            mURL += "&lang=" + URLEncoder.encode(lang);
        }

        if (geolocation != null && !geolocation.equals("")) {
            mURL += "&geolocation=" + geolocation;
        }

        if (gender != null && !gender.equals("")) {
            mURL += "&gender=" + gender;
        }

        if (birthday != null && !birthday.equals("")) {
            mURL += "&birthday=" + birthday;
        }

        if (childDirectedTreatment != null && !childDirectedTreatment.equals("")) {
            mURL += "&childDirectedTreatment=" + childDirectedTreatment;
        }

        // User's Mobile Services
        if (carrierName != null && !carrierName.equals("")) {
            // The operator name can hold spaces and symbols, so it is encoded, unlike the numeric
            // codes below.
            mURL += "&carrierName=" + URLEncoder.encode(carrierName);
        }

        if (countryCode != null && !countryCode.equals("")) {
            mURL += "&countryCode=" + countryCode;
        }

        if (mcc != null && !mcc.equals("")) {
            mURL += "&mcc=" + mcc;
        }

        if (mnc != null && !mnc.equals("")) {
            mURL += "&mnc=" + mnc;
        }

        return mURL;
    }

    /**
     * Always stores the button. When access was already granted it also shows the whole list
     * again, not just the new button. Otherwise nothing else happens here: the access reply
     * handles it later, and after a denial a newly added button keeps its own visibility.
     */
    public void addButton(ValnevioButton valnevioButton) {
        listButton.add(valnevioButton);

        if (hasAccess) {

            // The listener is set on the calling thread, before the UI-thread work below.
            if (valnevioButton.getType()==1 || valnevioButton.getType()==2)
                valnevioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPlatform();
                    }
                });

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //afficher ce qu'il y a dans listButton si hasAccess est vrai
                    // On gère l'affichage et le handler des boutons stockés dans listButton

                    for (Iterator<ValnevioButton> it = listButton.iterator(); it.hasNext();) {
                        ValnevioButton currentButton = it.next();

                        try {
                            currentButton.setType(currentButton.getType());
                            currentButton.setVisibility(View.VISIBLE);
                            currentButton.invalidate();
                            currentButton.requestLayout();
                        } catch (Throwable ignore){}

                        // Same web view hook as in the access reply, so a type 0 button added
                        // after access also tells its page to show.
                        if (currentButton.getType() == 0 && currentButton.webVButton!=null) {
                            // Changer le handle webviewClient
                            currentButton.webVButton.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        view.evaluateJavascript("window.postMessage({'message':'showButton'}, window.location.href);", null);
                                    } else {
                                        view.loadUrl("javascript:window.postMessage({'message':'showButton'}, window.location.href);");
                                    }
                                }
                            });
                        }
                    }
                }
            });



        }
    }


}
