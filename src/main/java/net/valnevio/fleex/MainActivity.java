/*
 * Shows the home and result screen of a reaction-time game, keeping lives, the day of the last
 * refill and the best time in the private "Fleex" preferences that SecondActivity also uses.
 * onCreate connects a ValnevioContent whose success adds five lives, and tops lives up to ten once
 * a new calendar day has begun. It then chooses ProcessScore or ProcessNoScore from the intent
 * extras or from the saved state. ProcessScore keeps the lower time as the best and fills the
 * share button. ProcessNoScore shows either the play button or a fail message. Play closes this
 * screen and opens the round screen, while onStart and onStop bracket an app-indexing view on the
 * API client.
 */
package net.valnevio.fleex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.valnevio.androidmoonkit.ValnevioButton;
import net.valnevio.androidmoonkit.ValnevioCallback;
import net.valnevio.androidmoonkit.ValnevioContent;

public class MainActivity extends Activity {

    private Button play;
    private TextView scoreLabel;
    private TextView highScoreLabel;
    private TextView livesLabel;
    private ImageButton reload;
    private AppEventsLogger logger;
    private ValnevioContent valnevioContent;
    /**
     * Last time shown by ProcessScore, kept as a boxed Float so it can be null;
     * onSaveInstanceState stores it so that a recreated screen shows the same result again.
     */
    private Float score;

    /**
     * Built at the end of onCreate and connected in onStart, so onStart relies on onCreate having
     * run before it, which the activity lifecycle ensures.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppEventsLogger.activateApp(this.getApplication());
        logger = AppEventsLogger.newLogger(this);
        valnevioContent = new ValnevioContent();
        // The callback reads lives fresh from preferences and adds five, so 2 stored lives become
        // 7. It then writes the new count back and updates livesLabel, which onCreate assigns
        // further down.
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
                                       Integer lives = sharedPref.getInt("lives", -1);
                                       lives += 5;
                                       SharedPreferences.Editor editor = sharedPref.edit();
                                       editor.putInt("lives", lives);
                                       editor.apply();
                                       livesLabel.setText("Lives : " + lives.toString());
                                   }

                                   @Override
                                   public void onClose() {
                                       Log.i("Fleex", "onClose called.");
                                   }

                                   @Override
                                   public void onValnevioShow() {
                                       Log.i("Fleex", "onValnevioShow called.");
                                   }

                                   @Override
                                   public void onValnevioHide() {
                                       Log.i("Fleex", "onValnevioHide called.");
                                   }
                               });
        // A window feature has to be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // Both buttons share the one content object connected above, and the null checks let a
        // layout without either view still load.
        ValnevioButton getMoreLives = (ValnevioButton) findViewById(R.id.getMoreLives);
        if (getMoreLives != null) {
            getMoreLives.setContent(valnevioContent);
        }

        ValnevioButton valnevioButton = (ValnevioButton) findViewById(R.id.valnevioButton);
        if (valnevioButton != null) {
            valnevioButton.setContent(valnevioContent);
        }

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.play = (Button) this.findViewById(R.id.play);
        this.scoreLabel = (TextView)this.findViewById(R.id.score);
        this.reload = (ImageButton)this.findViewById(R.id.reload);
        this.highScoreLabel = (TextView)this.findViewById(R.id.highScore);
        this.livesLabel = (TextView)this.findViewById(R.id.lives);

        // A lives value of -1 means nothing has been stored yet; nextTimeLives holds the yyyyMMdd
        // day of the last refill.
        SharedPreferences sharedPref = getSharedPreferences(
                "Fleex", Context.MODE_PRIVATE);
        Integer lives = sharedPref.getInt("lives", -1);
        String nextTimeLives = sharedPref.getString("nextTimeLives", "");

        // Formatting today and parsing it back drops the time of day, so after compares whole days
        // only. A day stored as yesterday gives true and triggers a refill; a day stored as today
        // gives false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String today = sdf.format(new Date());

        if(lives != -1) {
            if(!nextTimeLives.equals("")) {
                try {
                    Date date = sdf.parse(today);
                    if (date.after(sdf.parse(nextTimeLives))) {
                        // The refill only tops up: 4 lives become 10, while 12 lives stay 12.
                        if(lives < 10) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("lives", 10);
                            editor.apply();
                            livesLabel.setText("Lives : 10");
                        }
                        else {
                            livesLabel.setText("Lives : " + lives.toString());
                        }
                        // Today is stamped even when no top-up was needed, so the next refill
                        // waits for the following day.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("nextTimeLives", today);
                        editor.apply();
                    }
                    else {
                        livesLabel.setText("Lives : " + lives.toString());
                    }
                } catch (ParseException e) {
                }
            }
            else {
                // Lives stored without a refill day are treated like a first run.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("nextTimeLives", today);
                editor.putInt("lives", 10);
                editor.apply();
                livesLabel.setText("Lives : 10");
            }
        }
        else {
            // First run: start with 10 lives and today as the refill day.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("nextTimeLives", today);
            editor.putInt("lives", 10);
            editor.apply();
            livesLabel.setText("Lives : 10");
        }

        // On first creation the extras come from SecondActivity. getFloat returns 0 when the key
        // is absent, so score is never null once extras exist, and the time is shown only when
        // invalidTouch is false.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            Float score = null;
            // Defaults to true so that an intent without extras can never count as a valid round.
            Boolean invalidTouch = true;
            if(extras == null) {
                score= null;
            } else {
                score= extras.getFloat("score");
                invalidTouch = extras.getBoolean("invalidTouch");
            }
            if(score != null) {
                if(!invalidTouch) {
                    score = extras.getFloat("score");
                    ProcessScore(score);
                }
                else {
                    ProcessNoScore();
                }
            }
            else {
                ProcessNoScore();
            }
        }else{
            // Null when no round's time was shown, which leads to the no-score screen.
            Float score = (Float) savedInstanceState.getSerializable("score");
            if(score!= null) {
                ProcessScore(score);
            }
            else {
                ProcessNoScore();
            }
        }

        // Only built here; the connection is opened in onStart.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Shows this round's time and updates the best time, where lower is better and 0.0 means no
     * best time is stored yet. With a best of 0.52 s, a new 0.41 s is stored and shown, while a
     * new 0.60 s leaves 0.52 s. The share content always carries the best time, which need not be
     * this round's time.
     */
    public void ProcessScore(Float score) {
        this.score = score;
        scoreLabel.setText(Float.toString(score)+"s");

        SharedPreferences sharedPref = getSharedPreferences(
                "Fleex", Context.MODE_PRIVATE);
        Float highScore = 0.0f;
        if(sharedPref != null) {
            highScore = sharedPref.getFloat("highscore", 0.0f);
        }
        // 0.0 works as "no best yet", so the first valid time is always stored.
        if(highScore == 0.0f) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("highscore", score);
            editor.apply();
            highScore = score;
            highScoreLabel.setText("High Score : " + score.toString() + "s");
        }
        else if(score < highScore){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("highscore", score);
            editor.apply();
            highScore = score;
            highScoreLabel.setText("High Score : " + score.toString() + "s");
        }
        else {
            highScoreLabel.setText("High Score : " + highScore.toString() + "s");
        }

        // Built after the comparison so that the text uses the updated best time.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=net.valnevio.fleex"))
                .setContentTitle("New High Score on Fleex : " + highScore.toString() + "s")
                .setQuote("New High Score on Fleex : " + highScore.toString() + "s")
                .build();

        ShareButton shareButton = (ShareButton)findViewById(R.id.fb_share_button);
        shareButton.setShareContent(content);

        // Replaces the play button with the reload button; both start a new round through Play.
        this.play.setVisibility(View.INVISIBLE);
        this.scoreLabel.setVisibility(View.VISIBLE);
        this.reload.setVisibility(View.VISIBLE);
        this.reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Play();
            }
        });
    }

    /**
     * Handles every arrival without a valid time. When invalidTouch is true, meaning a tap came
     * before the colour change, it shows "Fail !" with the reload button. When invalidTouch is
     * false or there are no extras, it shows the play button. In every case the stored best time
     * is shown with share content, or hidden when there is none.
     */
    public void ProcessNoScore() {
        Bundle extras = getIntent().getExtras();
        if(extras!= null) {
            Boolean invalidTouch = extras.getBoolean("invalidTouch");
            if(invalidTouch) {
                SharedPreferences sharedPref = getSharedPreferences(
                        "Fleex", Context.MODE_PRIVATE);
                Integer lives = sharedPref.getInt("lives", -1);
                if(lives != -1) {
                    livesLabel.setText("Lives : " + lives.toString());
                }
                this.scoreLabel.setText("Fail !");
                this.scoreLabel.setVisibility(View.VISIBLE);
                this.play.setVisibility(View.INVISIBLE);
                this.reload.setVisibility(View.VISIBLE);
                this.reload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Play();
                    }
                });
            }
            else {
                this.play.setVisibility(View.VISIBLE);
                this.scoreLabel.setVisibility(View.INVISIBLE);
                this.reload.setVisibility(View.INVISIBLE);
                this.play.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Play();
                    }
                });
            }
        }
        else {
            this.play.setVisibility(View.VISIBLE);
            this.scoreLabel.setVisibility(View.INVISIBLE);
            this.reload.setVisibility(View.INVISIBLE);
            this.play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Play();
                }
            });
        }

        SharedPreferences sharedPref = getSharedPreferences(
                "Fleex", Context.MODE_PRIVATE);
        Float highScore = 0.0f;
        if(sharedPref != null) {
            highScore = sharedPref.getFloat("highscore", 0.0f);
        }
        // With no best time stored, the label is hidden and the share button keeps whatever
        // content it already had.
        if(highScore == 0.0f) {
            highScoreLabel.setVisibility(View.INVISIBLE);
        }
        else {
            highScoreLabel.setText("High Score : " + highScore.toString() + "s");

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=net.valnevio.fleex"))
                    .setContentTitle("New High Score on Fleex : " + highScore.toString() + "s")
                    .setQuote("New High Score on Fleex : " + highScore.toString() + "s")
                    .build();

            ShareButton shareButton = (ShareButton)findViewById(R.id.fb_share_button);
            shareButton.setShareContent(content);
        }
    }


    /**
     * The intent is resolved by its action string, so it needs a matching intent filter on
     * SecondActivity. Finishing first takes this screen off the back stack, and the zero
     * transitions switch screens without animation.
     */
    public void Play() {
        Intent secondPage = new Intent("net.valnevio.fleex.SecondActivity");
        finish();
        startActivity(secondPage);
        overridePendingTransition(0, 0);
    }

    /**
     * The client is connected before the view action is started, and onStop ends the action before
     * disconnecting, keeping the same order in reverse.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.valnevio.fleex/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.valnevio.fleex/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no valid time was shown, which onCreate turns into the no-score screen.
        outState.putSerializable("score", score);
    }

    protected void onResume() {
        super.onResume();
        // Reports the app as active each time the screen comes to the front, not only on creation.
        AppEventsLogger.activateApp(this.getApplication());
    }

    protected void onPause() {
        super.onPause();
    }
}
