/*
 * Layout that reads its mode and styling from XML attributes and stays hidden after construction;
 * its content is built when setType is called. Types 1 and 2 add a drawn ValnevioView with a
 * rounded background that changes when pressed, and type 1 also draws centred text. Type 0 adds a
 * transparent WebView with JSInterfaceUnlock bound as "AndroidFunction". That WebView loads an
 * unlock page whose query comes from ValnevioContent plus this button's image, paywall and intro
 * attributes. setContent must run before setType(0), since building the URL reads valnevioContent
 * and the bridge is created with it.
 */
package net.valnevio.androidmoonkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URLEncoder;

/**
 * Modes: 0 web unlock page, 1 drawn button with text, 2 drawn button without text.
 */
public class ValnevioButton extends RelativeLayout {

    //Type
    private int type;

    //ValnevioContent
    private ValnevioContent valnevioContent;

    //Attributes
    private String text;
    /**
     * Appended URL-encoded as imgSrc to the web button's URL when non-empty.
     */
    private String imgSrc;
    /**
     * When true the web button's URL carries typeValnevio=paywall.
     */
    private boolean paywall;
    private String paywallIntro;

    //XML Attributes
    private float textSize;
    /**
     * Text size in pixels: the XML value, default 18, times scaledDensity; with a scaledDensity of
     * 2 the default becomes 36.
     */
    private int textColor;
    private int textStyle;
    private int backgroundColor;
    private int borderColor;
    private int borderWidth;
    private int borderRadius;
    /**
     * Resource id from android:background, or -1 when absent. Any other value replaces the drawn
     * state shapes as the view's background.
     */
    private int background;

    /**
     * Kept so children created later in setType get the same context and attribute set as this
     * layout.
     */
    private Context parentContext;
    private AttributeSet parentAttrs;

    //Class View
    private ValnevioView viewButton;

    //WebView
    public WebView webVButton;

    /**
     * Reads every styled attribute once. The view then stays GONE, so it is not shown until
     * something outside this constructor makes it visible.
     */
    public ValnevioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ValnevioButton,
                0, 0
        );

        try {
            type = typedArray.getInt(R.styleable.ValnevioButton_valnevioType,0);
            text = typedArray.getString(R.styleable.ValnevioButton_valnevioText);
            imgSrc = typedArray.getString(R.styleable.ValnevioButton_valnevioImgSrc);
            paywall = typedArray.getBoolean(R.styleable.ValnevioButton_valnevioPaywall,false);
            paywallIntro = typedArray.getString(R.styleable.ValnevioButton_valnevioPaywallIntro);

            // Only type 1 draws text, so only that type gets a default label when none is given.
            if (type == 1 && (text == null || text.equals("")))
                text = "Unlock with Valnevio";

            textSize = typedArray.getFloat(R.styleable.ValnevioButton_valnevioTextSize,18);
            textSize = textSize * getResources().getDisplayMetrics().scaledDensity;
            textColor = typedArray.getInt(R.styleable.ValnevioButton_valnevioTextColor, Color.BLACK);
            textStyle = typedArray.getInt(R.styleable.ValnevioButton_valnevioTextStyle, Typeface.BOLD);
            backgroundColor = typedArray.getInt(R.styleable.ValnevioButton_valnevioBackgroundColor,Color.parseColor("#FABB00"));
            borderColor = typedArray.getInt(R.styleable.ValnevioButton_valnevioBorderColor,Color.BLACK);
            borderWidth = typedArray.getInt(R.styleable.ValnevioButton_valnevioBorderWidth,8);
            borderRadius = typedArray.getInt(R.styleable.ValnevioButton_valnevioBorderRadius,15);
            // android:background is not part of the ValnevioButton styleable, so it is read
            // straight from the raw attribute set in the android namespace.
            background = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android","background", -1);

            parentContext = context;
            parentAttrs = attrs;

            this.setVisibility(View.GONE);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            typedArray.recycle();
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Each case creates its child at most once, so repeating a type is a no-op. A different type,
     * though, adds a second child next to the first. Invalid values only log an error.
     */
    public void setType(int t) {
        switch (t) {
            case 1:
                if (viewButton == null) {
                    viewButton = new ValnevioView(parentContext, parentAttrs);
                    this.addView(viewButton);
                }
                break;

            case 0:
                if (webVButton == null) {
                    webVButton = new WebView(parentContext);
                    // Transparent so whatever is behind the button shows through around the loaded
                    // page.
                    webVButton.setBackgroundColor(Color.TRANSPARENT);
                    this.addView(webVButton);

                    //GENERAL SETTINGS
                    webVButton.getSettings().setJavaScriptEnabled(true);


                    //SETTINGS WEBVIEW
                    webVButton.getSettings().setAllowContentAccess(true);
                    webVButton.getSettings().setAppCacheEnabled(true);
                    webVButton.getSettings().setBlockNetworkImage(false);
                    webVButton.getSettings().setGeolocationEnabled(true);
                    webVButton.getSettings().setLoadsImagesAutomatically(true);
                    webVButton.getSettings().setLoadWithOverviewMode(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        webVButton.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }
                    webVButton.getSettings().setNeedInitialFocus(false);
                    webVButton.getSettings().setEnableSmoothTransition(true);
                    webVButton.getSettings().setLightTouchEnabled(true);
                    webVButton.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    webVButton.getSettings().setDomStorageEnabled(true);

                    //JS TO JAVA
                    JSInterfaceUnlock jsInterfaceUnlock = new JSInterfaceUnlock(parentContext, valnevioContent);
                    // Same bridge name that ValnevioActivity uses for JSInterface, here bound to
                    // the in-place unlock handler instead.
                    webVButton.addJavascriptInterface(jsInterfaceUnlock, "AndroidFunction");

                    //CLIENT
                    webVButton.setWebViewClient(new WebViewClient() {
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
                    });

                    String urlButton = "https://app.unlockservice.example/unlock.php";
                    urlButton = addParametersToURL(urlButton);

                    webVButton.loadUrl(urlButton);
                }
                break;

            case 2:
                if (viewButton == null) {
                    viewButton = new ValnevioView(parentContext, parentAttrs);
                    this.addView(viewButton);
                }
                break;

            default:
                Log.e("ValnevioError","Invalid button type on attribute ValnevioButton.");
        }
    }

    //Add parameters to URL
    private String addParametersToURL(String url) {

        url = valnevioContent.addParametersToURL(url);

        if (imgSrc != null && !imgSrc.equals("")) {
            url = url + "&imgSrc=" + URLEncoder.encode(imgSrc);
        }

        if (paywall)
            url = url + "&typeValnevio=paywall";

        if (paywallIntro != null && !paywallIntro.equals(""))
            url = url + "&introValnevio=" + URLEncoder.encode(paywallIntro);

        return url;
    }

    //Add valnevioContent
    public void setContent(ValnevioContent m) {
        valnevioContent = m;
        valnevioContent.addButton(this);
    }

    /**
     * Drawn face for types 1 and 2, styled from the outer button's fields.
     */
    private class ValnevioView extends View {

        private Paint textPaint;
        private GradientDrawable shape,shapePressed;

        private ValnevioView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * Reads the outer fields, so it relies on the constructor having filled them before
         * setType creates this view.
         */
        private void init() {
            textPaint = new Paint();
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,textStyle));
            shape = new GradientDrawable();
            shape.setCornerRadius(borderRadius);
            shape.setColor(backgroundColor);
            shape.setStroke(borderWidth, borderColor);
            // Pressed look is the normal shape at alpha 200 out of 255, a slightly see-through
            // copy.
            shapePressed = new GradientDrawable();
            shapePressed.setCornerRadius(borderRadius);
            shapePressed.setColor(backgroundColor);
            shapePressed.setStroke(borderWidth,borderColor);
            shapePressed.setAlpha(200);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Rebuilds and assigns the state background on every draw.
            drawBackground(shape,shapePressed);
            if (type == 1)
                drawCenterText(canvas,textPaint,text);
        }

        private void drawBackground(GradientDrawable shape,GradientDrawable shapePressed) {
            StateListDrawable states = new StateListDrawable();

            // The focused state also uses the pressed look.
            states.addState(new int[] {android.R.attr.state_pressed}, shapePressed);
            states.addState(new int[] {android.R.attr.state_focused}, shapePressed);
            // An empty state set matches any state, and a StateListDrawable uses the first match,
            // so this default has to come last.
            states.addState(new int[] { }, shape);
            // setBackground exists only from API 16; older releases use setBackgroundDrawable for
            // the same result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (background != -1)
                    setBackgroundResource(background);
                else
                    setBackgroundDrawable(states);
            } else {
                if (background != -1)
                    setBackgroundResource(background);
                else
                    setBackground(states);
            }

        }

        /**
         * Uses the clip size as the drawing area, then measures the text's bounds relative to its
         * baseline. It offsets by those bounds so the glyphs, not the nominal line box, sit in the
         * middle. Example: a 200x80 clip and text bounds of left 2, width 100, height 20, bottom 5
         * give x = 100 - 50 - 2 = 48 and y = 40 + 10 - 5 = 45.
         */
        private void drawCenterText(Canvas canvas, Paint paint, String text) {

            Rect r = new Rect();
            canvas.getClipBounds(r);
            // Clip dimensions are read before getTextBounds overwrites r with the text bounds.
            int cHeight = r.height();
            int cWidth = r.width();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.getTextBounds(text, 0, text.length(), r);
            float x = cWidth / 2f - r.width() / 2f - r.left;
            float y = cHeight / 2f + r.height() / 2f - r.bottom;
            canvas.drawText(text, x, y, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }
}
