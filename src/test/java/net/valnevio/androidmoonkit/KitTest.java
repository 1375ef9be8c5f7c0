/*
 * Exercises the kit end to end under Robolectric, inside a bare Activity that inflates the game's
 * main layout. setUp makes the advertising-ID bind answer, starts a GetAccessServer built with
 * "12:7" and publishes its URL in the valnevio.api system property; tearDown stops it and clears
 * the property. Most tests call connect to build a ValnevioContent and attach it to both buttons.
 * They then call request, which idles the main looper until the server has recorded a getAccess
 * query and returns its parameters. Callback results land as strings in events, which tests
 * compare and clear between steps.
 */
package net.valnevio.androidmoonkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.android.gms.ads.identifier.AdvertisingIdService;

import net.valnevio.api.GetAccessServer;
import net.valnevio.fleex.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The kit in a game built with numeric ids (12 and 7), against the getAccess stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KitTest {

    /**
     * Each callback appends one string here, such as "success tx1 token1" for onSuccess. The list
     * is synchronized, so single adds and reads are atomic.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final ValnevioCallback callback = new ValnevioCallback() {
        public void onClose() {
            events.add("close");
        }

        public void onSuccess(String transactionId, String accessToken) {
            events.add("success " + transactionId + " " + accessToken);
        }

        public void onValnevioShow() {
            events.add("show");
        }

        public void onValnevioHide() {
            events.add("hide");
        }
    };

    private GetAccessServer server;
    private ActivityController<Activity> hostController;
    private Activity host;
    private ValnevioButton textButton;
    private ValnevioButton webButton;

    @Before
    public void setUp() throws Exception {
        Device.withPlayServices();
        server = new GetAccessServer("12:7");
        System.setProperty("valnevio.api", server.url());
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        host.setContentView(R.layout.activity_main);
        textButton = host.findViewById(R.id.getMoreLives);
        webButton = host.findViewById(R.id.valnevioButton);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("valnevio.api");
    }

    /**
     * Takes alternating keys and values, so connect("clientId", "12") maps clientId to 12. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private ValnevioContent connect(String... keysAndValues) {
        HashMap<String, String> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Both buttons get the same content, so one access answer drives the visibility of both.
        ValnevioContent content = new ValnevioContent().connect(host, parameters, callback);
        textButton.setContent(content);
        webButton.setContent(content);
        return content;
    }

    /**
     * Waits for the show callback that follows a successful access answer for clientId 12 and
     * contentIdentifier 7. It then clears events so later assertions see only what follows.
     */
    private ValnevioContent connectShown() throws Exception {
        ValnevioContent content = connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        assertTrue(Device.idleUntil(() -> events.contains("show")));
        events.clear();
        return content;
    }

    private Map<String, String> request() throws Exception {
        List<Map<String, String>> seen = new ArrayList<>();
        // ArrayList.add returns true, so the condition holds at the first non-null request. Each
        // call therefore consumes exactly one request from the server, and two connects need two
        // calls.
        assertTrue("no getAccess request", Device.idleUntil(() -> {
            Map<String, String> request = server.nextRequest();
            return request != null && seen.add(request);
        }));
        return seen.get(0);
    }

    private static JSONObject geolocation(Map<String, String> request) throws Exception {
        // The geolocation parameter arrives as URL-encoded JSON and is decoded as UTF-8 before
        // parsing.
        return new JSONObject(URLDecoder.decode(request.get("geolocation"), "UTF-8"));
    }

    private String startedActivity() {
        // Pops the next intent the host started, so successive calls see successive launches. It
        // throws a NullPointerException if nothing was started.
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void connectChecksItsParametersBeforeGetAccess() throws Exception {
        // The request shows normalisation: contentIdentifier 007 is sent as 7 and version 1 as
        // 1.0. It also carries fixed fields such as os and deviceType, and limitAdTracking as 0.
        connect("clientId", "12", "contentIdentifier", "007", "version", "1");
        Map<String, String> request = request();
        assertEquals("7", request.get("contentIdentifier"));
        assertEquals("12", request.get("clientId"));
        assertEquals("1.0", request.get("version"));
        assertEquals("Android", request.get("os"));
        assertEquals("1.0", request.get("appVersion"));
        assertEquals("Fleex", request.get("origin"));
        assertEquals("Mobile", request.get("deviceType"));
        assertEquals("0", request.get("limitAdTracking"));

        // Each row holds a parameter name, a bad value and the start of the expected ValnevioError
        // log message. A null value stands for a missing parameter.
        String[][] bad = {
                {"contentIdentifier", "seven", "you must define a correct contentIdentifier parameter"},
                {"clientId", null, "clientId must be defined"},
                {"gender", "Male", "type of gender must be string"},
                {"birthday", "2001-13-01", "birthday must be a string formated as : YYYY-MM-DD"},
                {"childDirectedTreatment", "True", "childDirectedTreatment must be \"true\" or \"false\""},
        };
        for (String[] parameter : bad) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("clientId", "12");
            parameters.put("contentIdentifier", "7");
            parameters.put("version", "2.0");
            parameters.put(parameter[0], parameter[1]);
            // Removes the first entry whose value is null, so the clientId row leaves clientId
            // absent instead of mapped to null.
            parameters.values().remove(null);
            new ValnevioContent().connect(host, parameters, callback);
            // Device.logged matches on the message prefix, so the third column only needs the
            // start of the message.
            assertTrue(parameter[2], Device.idleUntil(() -> Device.logged("ValnevioError", parameter[2])));
        }
        // The valid request was consumed above, so an empty queue here shows that no rejected
        // connect reached the server.
        assertNull(server.nextRequest());
    }

    @Test
    public void setupGoesOnWithoutAdvertisingIdOrLabelResource() throws Exception {
        // The advertising-ID bind is refused and the label exists only as nonLocalizedLabel, yet
        // connect still reaches the server. uid is omitted and origin comes from that label text.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(AdvertisingIdService.ACTION);
        host.getApplicationInfo().labelRes = 0;
        host.getApplicationInfo().nonLocalizedLabel = "Fleex";
        connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        Map<String, String> request = request();
        assertFalse(request.containsKey("uid"));
        assertEquals("Fleex", request.get("origin"));
    }

    @Test
    public void accessShowsOrHidesTheButtons() throws Exception {
        // Before any access answer, the text button is GONE.
        assertEquals(View.GONE, textButton.getVisibility());
        connectShown();
        assertEquals(View.VISIBLE, textButton.getVisibility());
        assertEquals(View.VISIBLE, webButton.getVisibility());
        textButton.performClick();
        assertEquals(ValnevioActivity.class.getName(), startedActivity());

        // clientId 13 does not match the pair the server was built with. The answer leads to the
        // hide callback, and both buttons go GONE.
        connect("clientId", "13", "contentIdentifier", "7", "version", "2.0");
        assertTrue(Device.idleUntil(() -> events.contains("hide")));
        assertEquals(View.GONE, textButton.getVisibility());
        assertEquals(View.GONE, webButton.getVisibility());

        // With the server stopped, the HTTP call fails. After the looper is drained, no show or
        // hide may have fired, so a failed request leaves the callbacks untouched.
        server.stop();
        events.clear();
        connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        assertTrue(Device.idleUntil(() -> Device.logged("JsonHttpRH", "onFailure")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void urlCarriesOnlyTheGivenUserProperties() throws Exception {
        // gender female is sent as 2, and the given geolocation JSON gains type publisher. The
        // network and advertising ID appear as connexionType wifi, a 36-character uid and uidType
        // androidAID.
        connect("clientId", "12", "contentIdentifier", "7", "version", "2.0", "lang", "fr_FR",
                "gender", "female", "birthday", "2001-12-31", "childDirectedTreatment", "true",
                "geolocation", "{\"latitude\":\"48.8\"}", "countryCode", "33");
        Map<String, String> request = request();
        assertEquals("fr_FR", request.get("lang"));
        assertEquals("2", request.get("gender"));
        assertEquals("2001-12-31", request.get("birthday"));
        assertEquals("true", request.get("childDirectedTreatment"));
        assertEquals("publisher", geolocation(request).getString("type"));
        assertEquals("48.8", geolocation(request).getString("latitude"));
        assertEquals("33", request.get("countryCode"));
        assertEquals("wifi", request.get("connexionType"));
        assertTrue(request.get("uid").matches("[0-9a-f-]{36}"));
        assertEquals("androidAID", request.get("uidType"));

        // A second connect without user properties must not carry over any value from the first
        // call.
        connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        request = request();
        for (String key : Arrays.asList("lang", "gender", "birthday", "childDirectedTreatment", "geolocation", "countryCode")) {
            assertFalse(key, request.containsKey(key));
        }
    }

    @Test
    public void buttonsComeFromTheLayout() throws Exception {
        connectShown();
        // Gives the button 100 ms of posted work before drawing, so its text is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> drawn = new ArrayList<>();
        // The Canvas subclass records each drawText call instead of drawing, so the assertion
        // checks that the button draws exactly one string.
        textButton.draw(new Canvas(Bitmap.createBitmap(500, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals(Arrays.asList("Unlock with Valnevio"), drawn);

        // The web button loads a page whose URL starts with the access query and ends with the
        // image, type and intro values. It also exposes a JSInterfaceUnlock bridge named
        // AndroidFunction.
        WebView page = webButton.webVButton;
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://app.unlockservice.example/unlock.php?inApps=1&contentIdentifier=7&clientId=12"));
        assertTrue(url, url.endsWith("&imgSrc=lives.png&typeValnevio=paywall&introValnevio=Lives"));
        assertTrue(shadowOf(page).getJavascriptInterface("AndroidFunction") instanceof JSInterfaceUnlock);
    }

    @Test
    public void showPlatformOpensTheFullScreenPage() throws Exception {
        ValnevioContent content = connectShown();
        content.showPlatform();
        // showPlatform starts an activity with a url extra. ValnevioActivity then loads that url
        // into its WebView and attaches a JSInterface bridge.
        Intent intent = shadowOf(host).getNextStartedActivity();
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith("https://app.valnevio.net/index.php?inApps=1&contentIdentifier=7&clientId=12"));

        ValnevioActivity platform = Robolectric.buildActivity(ValnevioActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(platform.webV).getLastLoadedUrl());
        assertTrue(shadowOf(platform.webV).getJavascriptInterface("AndroidFunction") instanceof JSInterface);
    }

    /** Opens the platform from the kit, lets the page call its bridge, and hands the result back. */
    private ValnevioActivity platform(ValnevioContent content, Consumer<JSInterface> page) {
        content.showPlatform();
        Intent intent = shadowOf(host).getNextStartedActivity();
        ValnevioActivity platform = Robolectric.buildActivity(ValnevioActivity.class, intent).setup().get();
        page.accept((JSInterface) shadowOf(platform.webV).getJavascriptInterface("AndroidFunction"));
        // Only a finishing platform has a result to return. receiveResult feeds its code and
        // intent back to the host, as onActivityResult would on a device.
        if (platform.isFinishing()) {
            shadowOf(host).receiveResult(intent, shadowOf(platform).getResultCode(), shadowOf(platform).getResultIntent());
        }
        return platform;
    }

    @Test
    public void platformResultsReachTheCallback() throws Exception {
        ValnevioContent content = connectShown();

        // getAccessToken ends the platform, and onSuccess receives the same transaction ID and
        // token.
        platform(content, bridge -> bridge.getAccessToken("tx1", "token1"));
        assertEquals(Arrays.asList("success tx1 token1"), events);

        events.clear();
        platform(content, bridge -> bridge.getMessage("closePlatform"));
        assertEquals(Arrays.asList("close"), events);

        // openPlatform, called from within the platform, starts another ValnevioActivity.
        platform(content, bridge -> bridge.getMessage("openPlatform"));
        assertEquals(ValnevioActivity.class.getName(), startedActivity());

        // setOrientation locks the activity to landscape and also reports the orientation back to
        // the page through evaluated JavaScript.
        ValnevioActivity platform = platform(content, bridge -> bridge.setOrientation("landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, platform.getRequestedOrientation());
        assertTrue(shadowOf(platform.webV).getLastEvaluatedJavascript().contains("'orientation':'landscape'"));
    }

    @Test
    public void unlockButtonBridgeCompletesThePurchase() throws Exception {
        connectShown();
        JSInterfaceUnlock bridge = (JSInterfaceUnlock) shadowOf(webButton.webVButton).getJavascriptInterface("AndroidFunction");

        // For one purchase, the unlock bridge reports close before success.
        bridge.getAccessToken("tx2", "token2");
        assertEquals(Arrays.asList("close", "success tx2 token2"), events);
        bridge.getMessage("openPlatform");
        assertEquals(ValnevioActivity.class.getName(), startedActivity());
    }

    @Test
    public void deviceLocationGoesIntoGeolocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        // A fresh GPS fix is in place before both connects, so the location permission is the only
        // difference between them.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        // Without ACCESS_FINE_LOCATION, the fix is ignored and no geolocation is sent.
        assertFalse(request().containsKey("geolocation"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        // With the permission granted, geolocation carries type android and the fix's coordinates
        // as strings.
        JSONObject geolocation = geolocation(request());
        assertEquals("android", geolocation.getString("type"));
        assertEquals("48.85", geolocation.getString("latitude"));
        assertEquals("2.35", geolocation.getString("longitude"));
    }

    @Test
    public void connectAgainAndDestroyLeaveNothingBehind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ValnevioContent content = connect("clientId", "12", "contentIdentifier", "7", "version", "2.0");
        // Connecting the same content twice sends two getAccess requests, and both are drained
        // here.
        content.connect(host, new HashMap<>(Map.of("clientId", "12", "contentIdentifier", "7", "version", "2.0")), callback);
        request();
        request();

        LocationManager lm = app.getSystemService(LocationManager.class);
        // Location updates are registered while the host lives. All listeners, including any left
        // by the repeated connect, must be gone once the host is destroyed.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        hostController.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
