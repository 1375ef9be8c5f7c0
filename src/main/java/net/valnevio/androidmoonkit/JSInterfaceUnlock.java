/*
 * Routes calls from the button WebView's page script into its ValnevioContent. A token result
 * first closes the platform and then passes the transaction ID and token to the content's callback
 * onSuccess. The "openPlatform" and "closePlatform" messages show or close it, and any other
 * message is ignored.
 */
package net.valnevio.androidmoonkit;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JSInterfaceUnlock {

    Context mContext;
    ValnevioContent valnevioContent;

    JSInterfaceUnlock(Context c, ValnevioContent mc) {
        mContext = c;
        valnevioContent = mc;
    }

    @JavascriptInterface
    public void getAccessToken(String transactionID, String access_token) {
        valnevioContent.closePlatform();
        valnevioContent.valnevioCallback.onSuccess(transactionID, access_token);
    }

    @JavascriptInterface
    public void getMessage(String s) {
        switch (s) {
            case "openPlatform":
                valnevioContent.showPlatform();
                break;

            case "closePlatform":
                valnevioContent.closePlatform();
                break;
        }
    }
}
