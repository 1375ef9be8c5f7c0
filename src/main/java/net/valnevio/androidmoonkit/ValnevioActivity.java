/*
 * Full-screen activity that loads the URL from the "url" intent extra into a WebView, with
 * JavaScript on and JSInterface bound as "AndroidFunction". Through that bridge the page can
 * request orientation changes and finish this activity with a result for its caller. JSInterface
 * reaches the WebView through the public webV field. Without extras or without a "url" value
 * nothing is created and webV stays null. Page load progress drives the window's progress bar.
 */
package net.valnevio.androidmoonkit;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ValnevioActivity extends Activity {

    /**
     * Created in onCreate only when a URL was supplied; JSInterface posts orientation messages
     * through it.
     */
    public WebView webV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String initialURL = bundle.getString("url");
            if (initialURL != null) {
                webV = new WebView(ValnevioActivity.this);

                final Activity activity = this;

                // The window only accepts requestFeature before content is set, so this must
                // precede setContentView.
                getWindow().requestFeature(Window.FEATURE_PROGRESS);
                setContentView(webV);

                //GENERAL SETTINGS
                webV.getSettings().setJavaScriptEnabled(true);


                //JS TO JAVA AND FROM JAVA TO JS
                JSInterface jsInterface = new JSInterface(ValnevioActivity.this);
                // Called straight from Java at start: a device in landscape gets portrait
                // requested, while in portrait nothing is requested and rotation stays free until
                // the page asks.
                jsInterface.setOrientation("portrait");
                webV.addJavascriptInterface(jsInterface, "AndroidFunction");

                //PROGRESS
                webV.setWebChromeClient(
                        new WebChromeClient() {
                            public void onProgressChanged(WebView view, int progress) {
                                activity.setProgress(progress * 1000);
                            }
                        }
                );

                //CLIENT
                webV.setWebViewClient(new WebViewClient() {
                    // Empty override, so a failed load triggers no action here.
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
                });

                //SETTINGS WEBVIEW
                webV.getSettings().setAllowContentAccess(true);
                webV.getSettings().setAppCacheEnabled(true);
                webV.getSettings().setBlockNetworkImage(false);
                webV.getSettings().setGeolocationEnabled(true);
                webV.getSettings().setLoadsImagesAutomatically(true);
                webV.getSettings().setLoadWithOverviewMode(true);
                // setMediaPlaybackRequiresUserGesture exists from API 17; from then on media may
                // start without a tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webV.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }
                webV.getSettings().setNeedInitialFocus(false);
                webV.getSettings().setEnableSmoothTransition(true);
                webV.getSettings().setLightTouchEnabled(true);
                webV.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                webV.getSettings().setDomStorageEnabled(true);
                webV.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webV.getSettings().setAllowFileAccess(true);
                // Both setters exist from API 16. File access stays on, but script on file: pages
                // may not read other files or other origins.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webV.getSettings().setAllowFileAccessFromFileURLs(false);
                    webV.getSettings().setAllowUniversalAccessFromFileURLs(false);
                }

                webV.loadUrl(initialURL);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the window returns to full screen when the user comes back.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
