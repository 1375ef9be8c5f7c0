/*
 * Bridge bound as "AndroidFunction" in ValnevioActivity that lets page script change screen
 * orientation and end the activity with a result. Orientation changes are echoed back to the page
 * as a window message. That message is posted through runOnUiThread because bridge methods are
 * called off the UI thread. Token and message calls put extras on a result Intent, set RESULT_OK
 * and finish the activity.
 */
package net.valnevio.androidmoonkit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.JavascriptInterface;

public class JSInterface {
    /**
     * Owning activity; its public webV field is how the page gets orientation messages back.
     */
    ValnevioActivity valnevioActivity;

    JSInterface(ValnevioActivity activity) {
        valnevioActivity = activity;
    }

    @JavascriptInterface
    public void setOrientation(final String s) {
        // Set only when the current orientation is the opposite of the one asked for. Asking for
        // the orientation already in effect neither locks it nor notifies the page, and any value
        // other than "portrait" or "landscape" is ignored.
        Boolean orientationNeeded = false;

        switch (s) {
            case "portrait":
                if (valnevioActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    orientationNeeded = true;
                    valnevioActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            case "landscape":
                if (valnevioActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientationNeeded = true;
                    valnevioActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }

        if (orientationNeeded) {
            valnevioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists from API 19; older releases run the same script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        valnevioActivity.webV.evaluateJavascript("window.postMessage({'orientation':'" + s + "'},window.location.href);", null);
                    } else {
                        valnevioActivity.webV.loadUrl("javascript:window.postMessage({'orientation':'" + s + "'},window.location.href);");
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void getAccessToken(String transactionID, String access_token) {
        // The caller that started the activity reads "transactionId" and "accessToken" from this
        // Intent once it finishes.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("transactionId",transactionID);
        returnIntent.putExtra("accessToken",access_token);
        valnevioActivity.setResult(Activity.RESULT_OK,returnIntent);
        valnevioActivity.finish();
    }

    @JavascriptInterface
    public void getMessage(String s) {
        Intent returnIntent = new Intent();
        // Both known messages return RESULT_OK with the message echoed under "message"; any other
        // string is ignored and the activity stays open.
        switch (s) {
            case "openPlatform":
                returnIntent.putExtra("message","openPlatform");
                valnevioActivity.setResult(Activity.RESULT_OK,returnIntent);
                valnevioActivity.finish();
                break;

            case "closePlatform":
                returnIntent.putExtra("message","closePlatform");
                valnevioActivity.setResult(Activity.RESULT_OK,returnIntent);
                valnevioActivity.finish();
                break;
        }
    }
}
