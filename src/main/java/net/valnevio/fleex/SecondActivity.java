/*
 * Runs one round of the reaction game. With lives left, it counts down from 3. Play then spends a
 * life, waits a random 1 to 4 seconds, turns the background blue and starts a chronometer. A tap
 * anywhere ends the round and returns to MainActivity with the elapsed seconds and whether the tap
 * came before the colour change. With no lives, it shows the come-back-tomorrow text and connects
 * a ValnevioContent whose success adds five lives and reopens MainActivity. onStop and onStart
 * cancel and restart the countdown, and onDestroy cancels the random wait.
 */
package net.valnevio.fleex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Random;

import net.valnevio.androidmoonkit.ValnevioButton;
import net.valnevio.androidmoonkit.ValnevioCallback;
import net.valnevio.androidmoonkit.ValnevioContent;

public class SecondActivity extends Activity {

    private ImageButton back;
    private TextView count;
    private TextView tapScreen;
    private RelativeLayout globalLayout;
    /**
     * Stays true until the random wait ends; a tap while it is true is reported as a failed round,
     * and MainActivity then ignores the time.
     */
    private Boolean invalidTouch = true;
    /**
     * timer drives the 3-2-1 countdown; timerPlay drives the random wait before the colour change.
     */
    private CountDownTimer timer;
    private CountDownTimer timerPlay;
    /**
     * Never added to the layout; only its base is used, and the score is computed from
     * elapsedRealtime minus that base.
     */
    private Chronometer scoreChrono;
    private AppEventsLogger logger;
    private ValnevioButton imageValnevio;
    private ValnevioContent valnevioContent;
    private TextView useValnevio;
    private TextView tomorrow;

    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppEventsLogger.activateApp(this.getApplication());
        logger = AppEventsLogger.newLogger(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_second);

        this.back = (ImageButton)this.findViewById(R.id.back);
        this.count = (TextView)this.findViewById(R.id.number);
        this.tapScreen = (TextView)this.findViewById(R.id.tapScreen);
        this.globalLayout = (RelativeLayout)this.findViewById(R.id.globalLayoutView2);
        this.scoreChrono = new Chronometer(this);

        this.useValnevio = (TextView)this.findViewById(R.id.useValnevio);
        this.tomorrow = (TextView)this.findViewById(R.id.tomorrow);
        ValnevioButton imageValnevio = (ValnevioButton) findViewById(R.id.imageValnevio);
        // The back button, like the system back key, reopens MainActivity without extras, so it
        // shows the play button.
        this.back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mainPage = new Intent(SecondActivity.this, MainActivity.class);
                finish();
                startActivity(mainPage);
                overridePendingTransition(0, 0);
            }
        });
        SharedPreferences sharedPref = getSharedPreferences(
                "Fleex", Context.MODE_PRIVATE);
        Integer lives = sharedPref.getInt("lives", -1);

        // Zero lives, or -1 when nothing was stored yet, leads to the tomorrow branch instead of a
        // round.
        if(lives > 0) {
            tapScreen.setVisibility(View.VISIBLE);
            this.tomorrow.setVisibility(View.INVISIBLE);
            this.count.setVisibility(View.VISIBLE);
            this.useValnevio.setVisibility(View.GONE);
            imageValnevio.setVisibility(View.GONE);
            if(count != null){
                count.setText("3");
                // millisUntilFinished / 1000 truncates, so values just under 4000 show 3, 2100
                // shows 2 and 900 shows 0. The "3" set above covers the moment before the first
                // tick, and onFinish starts the round.
                timer = new CountDownTimer(4000, 100) {
                    public void onTick(long millisUntilFinished) {
                        count.setText(Long.toString(millisUntilFinished / 1000));
                    }

                    public void onFinish() {
                        count.setText("0");
                        Play();
                    }
                }.start();
            }

        }
        else {
            tapScreen.setVisibility(View.INVISIBLE);
            this.tomorrow.setVisibility(View.VISIBLE);
            this.count.setVisibility(View.INVISIBLE);
            this.useValnevio.setVisibility(View.GONE);
            imageValnevio.setVisibility(View.GONE);

            // Only connected when there are no lives, so valnevioContent stays null in the round
            // branch.
            valnevioContent = new ValnevioContent();
            valnevioContent.connect(this, new HashMap<String, String>() {{
                                       put("clientId", "YOUR_CLIENT_ID");
                                       put("contentIdentifier", "YOUR_CONTENT_IDENTIFIER");
                                       put("version", "2.0");
                                       put("lang", "en_US");
                                   }},
                    new ValnevioCallback() {
                        @Override
                        public void onSuccess(String transactionId, String accessToken) {
                            Log.i("Fleex", "onSuccess called. TransactionId : " + transactionId);
                            // give lives
                            SharedPreferences sharedPref = getSharedPreferences(
                                    "Fleex", Context.MODE_PRIVATE);
                            // Five lives are added to the stored count, so 0 becomes 5.
                            // MainActivity is then reopened and reads the new count in its
                            // onCreate.
                            Integer lives = sharedPref.getInt("lives", -1);
                            lives += 5;
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("lives", lives);
                            editor.apply();

                            Intent mainPage = new Intent(SecondActivity.this, MainActivity.class);
                            finish();
                            startActivity(mainPage);
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onClose() {
                            Log.i("Fleex", "onClose called.");
                        }

                        @Override
                        public void onValnevioShow() {

                            Log.i("Fleex", "onValnevioShow called.");
                            // Shows the tomorrow text together with the use prompt while the
                            // content is displayed.
                            useValnevio = (TextView)findViewById(R.id.useValnevio);
                            tomorrow = (TextView)findViewById(R.id.tomorrow);
                            tomorrow.setVisibility(View.VISIBLE);
                            useValnevio.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onValnevioHide() {
                            Log.i("Fleex", "onValnevioHide called.");
                        }
                    });
            if (imageValnevio != null) {
                imageValnevio.setContent(valnevioContent);
            }
            imageValnevio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    logger.logEvent("clickMoonkeyImageView2Android");
                }
            });
        }

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Overrides the default so that back always reopens MainActivity instead of simply closing
     * this screen.
     */
    public void onBackPressed(){
        Intent mainPage = new Intent(this, MainActivity.class);
        finish();
        startActivity(mainPage);
        overridePendingTransition(0, 0);
    }

    /**
     * Hides the controls and takes a life before the wait starts, so an early tap or leaving the
     * screen still costs that life. Going from 1 life to 0 means the next round screen shows the
     * tomorrow branch.
     */
    public void Play() {
        back.setVisibility(View.INVISIBLE);
        tapScreen.setVisibility(View.INVISIBLE);
        count.setVisibility(View.INVISIBLE);

        // lives management
        SharedPreferences sharedPref = getSharedPreferences(
                "Fleex", Context.MODE_PRIVATE);
        Integer lives = sharedPref.getInt("lives", -1);
        lives = lives - 1;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("lives", lives);
        editor.apply();


        logger.logEvent("partiesAndroid");


        Random rand = new Random();

        // Random delay between 1000 and 3999 ms.
        Long randNumber = new Long(rand.nextInt(3000) + 1000);

        // The interval equals the whole duration, so only onFinish matters and onTick does
        // nothing.
        timerPlay = new CountDownTimer(randNumber, randNumber) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // The colour change and the chronometer base are set together, so the time is
                // measured from the moment the blue appears, and only then does a tap count as
                // valid.
                globalLayout.setBackgroundColor(Color.parseColor("#3375AF"));
                scoreChrono.setBase(SystemClock.elapsedRealtime());
                scoreChrono.start();
                invalidTouch = false;
            }
        }.start();


        // The tap listener is set only here, so a tap during the countdown does nothing.
        globalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scoreChrono.stop();
                // 1234 ms becomes 1.234 s. On an early tap the wait has not set the base yet, and
                // MainActivity ignores this value because invalidTouch is still true.
                Long scoreLong = SystemClock.elapsedRealtime() - scoreChrono.getBase();
                Float score = scoreLong / 1000.0f;
                Intent mainPage = new Intent(SecondActivity.this, MainActivity.class);
                mainPage.putExtra("score", score);
                mainPage.putExtra("invalidTouch", invalidTouch);
                finish();
                startActivity(mainPage);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // A countdown that onStop cancelled before Play starts again from 3.
        if (timer != null && count.getVisibility() == View.VISIBLE) {
            timer.cancel();
            timer.start();
        }

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Second Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.valnevio.fleex/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the countdown while the screen is hidden; onStart restarts it from the full four
        // seconds if the number is still visible, which is only before Play runs.
        if(timer != null) {
            timer.cancel();
        }

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Second Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.valnevio.fleex/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The random wait must not change a screen that an early tap or back has finished.
        if (timerPlay != null) {
            timerPlay.cancel();
        }
    }
}
