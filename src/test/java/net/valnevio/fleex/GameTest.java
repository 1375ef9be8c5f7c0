/*
 * Checks the game's own rules against its SharedPreferences file "Fleex". There, lives holds the
 * count, nextTimeLives the yyyyMMdd day of the last refill check, and highscore the best reaction
 * time. Each test seeds those keys, then builds MainActivity or SecondActivity through
 * Robolectric, either plainly or with the extras a finished round sends back. It then reads texts,
 * visibility, started intents and stored values. pay simulates a purchase result arriving at the
 * activity's ValnevioFragment.
 */
package net.valnevio.fleex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.share.widget.ShareButton;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd");
    private static final String TODAY = DAY.format(new Date());
    /**
     * Formatted with the same pattern as TODAY, so a stored value compares as an earlier day.
     */
    private static final String YESTERDAY = DAY.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.withPlayServices();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Fleex", Context.MODE_PRIVATE);
    }

    private void store(int lives, String day) {
        // commit writes synchronously, so the activity built next reads these values.
        prefs.edit().putInt("lives", lives).putString("nextTimeLives", day).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Rebuilds MainActivity with the score and invalidTouch extras that a finished round sends,
     * which makes it act as the result screen.
     */
    private static MainActivity result(float score, boolean invalidTouch) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("score", score).putExtra("invalidTouch", invalidTouch);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static SecondActivity round() {
        // Started by its action string, as the game's Play button does, not by class.
        Intent intent = new Intent("net.valnevio.fleex.SecondActivity");
        return Robolectric.buildActivity(SecondActivity.class, intent).setup().get();
    }

    @Test
    public void firstLaunchStoresTenLivesAndShowsPlay() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        // With no stored lives, a first launch writes 10 and today's date and shows only Play. The
        // score, reload and high-score views stay INVISIBLE.
        assertEquals(10, prefs.getInt("lives", -1));
        assertEquals(TODAY, prefs.getString("nextTimeLives", ""));
        assertEquals("Lives : 10", text(main, R.id.lives));
        assertEquals(View.VISIBLE, visibility(main, R.id.play));
        assertEquals(View.INVISIBLE, visibility(main, R.id.score));
        assertEquals(View.INVISIBLE, visibility(main, R.id.reload));
        assertEquals(View.INVISIBLE, visibility(main, R.id.highScore));

        // A stored highscore of 0.42 makes the high-score line visible as "High Score : 0.42s".
        prefs.edit().putFloat("highscore", 0.42f).commit();
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, visibility(main, R.id.highScore));
        assertEquals("High Score : 0.42s", text(main, R.id.highScore));
    }

    @Test
    public void livesRefillOnceOnALaterDay() {
        // 3 lives dated yesterday refill to 10, and the date moves to today.
        store(3, YESTERDAY);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(10, prefs.getInt("lives", -1));
        assertEquals(TODAY, prefs.getString("nextTimeLives", ""));
        assertEquals("Lives : 10", text(main, R.id.lives));

        // The same count dated today is left as is, so the refill runs once per day.
        store(3, TODAY);
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(3, prefs.getInt("lives", -1));
        assertEquals("Lives : 3", text(main, R.id.lives));

        // 12 lives from yesterday stay at 12, because the refill does not lower a count above 10.
        // The date still moves to today.
        store(12, YESTERDAY);
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(12, prefs.getInt("lives", -1));
        assertEquals(TODAY, prefs.getString("nextTimeLives", ""));
        assertEquals("Lives : 12", text(main, R.id.lives));
    }

    @Test
    public void roundReturnsTheReactionTime() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.play).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("net.valnevio.fleex.SecondActivity", play.getAction());
        // The play intent is resolved through the manifest to find the activity class that handles
        // its action.
        String resolved = main.getPackageManager().resolveActivity(play, 0).activityInfo.name;
        Activity second = Robolectric.buildActivity(Class.forName(resolved).asSubclass(Activity.class), play)
                .setup().get();

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The countdown starts at 3, shows 2 after 1.5 s and shows 0 after 4 s in total. By then
        // one life has been used, taking the count from 10 to 9.
        assertEquals("3", text(second, R.id.number));
        looper.idleFor(Duration.ofMillis(1500));
        assertEquals("2", text(second, R.id.number));
        looper.idleFor(Duration.ofMillis(2500));
        assertEquals("0", text(second, R.id.number));
        assertEquals(9, prefs.getInt("lives", -1));

        View layout = second.findViewById(R.id.globalLayoutView2);
        int waited = 0;
        // Steps the clock 1 ms at a time, so waited equals the milliseconds until the background
        // becomes a solid colour. The loop is capped at 5000 steps, and the assertion expects
        // between 1 and 4 seconds.
        while (!(layout.getBackground() instanceof ColorDrawable) && waited < 5000) {
            looper.idleFor(Duration.ofMillis(1));
            waited++;
        }
        assertTrue("waited " + waited + " ms", waited >= 1000 && waited < 4000);
        assertEquals(0xFF3375AF, ((ColorDrawable) layout.getBackground()).getColor());

        // Tapping 350 ms after the colour change returns to MainActivity with score 0.35 and
        // invalidTouch false.
        looper.idleFor(Duration.ofMillis(350));
        layout.performClick();
        Intent back = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0.35f, back.getFloatExtra("score", 0), 0.0001f);
        assertFalse(back.getBooleanExtra("invalidTouch", true));
    }

    @Test
    public void resultScreenKeepsTheBestTime() {
        store(9, TODAY);
        prefs.edit().putFloat("highscore", 0.42f).commit();
        // 0.35 beats the stored 0.42, so it is saved, shown as the high score and quoted in the
        // share button. Play stays hidden, and Reload starts a new round.
        MainActivity main = result(0.35f, false);

        assertEquals("0.35s", text(main, R.id.score));
        assertEquals("High Score : 0.35s", text(main, R.id.highScore));
        assertEquals(0.35f, prefs.getFloat("highscore", 0), 0f);
        ShareButton share = main.findViewById(R.id.fb_share_button);
        assertEquals("New High Score on Fleex : 0.35s", share.getShareContent().getQuote());
        assertEquals(View.INVISIBLE, visibility(main, R.id.play));
        main.findViewById(R.id.reload).performClick();
        assertEquals("net.valnevio.fleex.SecondActivity", shadowOf(main).getNextStartedActivity().getAction());

        // A slower 0.5 is shown as the score but leaves the high score at 0.35.
        main = result(0.5f, false);
        assertEquals("0.5s", text(main, R.id.score));
        assertEquals("High Score : 0.35s", text(main, R.id.highScore));
        assertEquals(0.35f, prefs.getFloat("highscore", 0), 0f);
    }

    @Test
    public void earlyTapShowsFail() {
        store(7, TODAY);
        // An invalid touch shows "Fail !", leaves lives at 7 and stores no high score, even though
        // a score of 0.1 was passed.
        MainActivity main = result(0.1f, true);

        assertEquals("Fail !", text(main, R.id.score));
        assertEquals("Lives : 7", text(main, R.id.lives));
        assertEquals(View.VISIBLE, visibility(main, R.id.reload));
        assertEquals(View.INVISIBLE, visibility(main, R.id.play));
        assertNull(prefs.getAll().get("highscore"));
    }

    @Test
    public void backFromTheRoundOpensTheStartScreen() {
        store(5, TODAY);
        SecondActivity second = round();
        // The on-screen back button opens MainActivity without extras, so it shows the start
        // screen rather than a result.
        second.findViewById(R.id.back).performClick();
        Intent next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());

        second = round();
        // A back key press, down then up, also opens MainActivity and finishes the round.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        next = shadowOf(second).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    private static void pay(Activity activity) {
        Fragment kit = activity.getFragmentManager().findFragmentByTag("ValnevioFragment");
        // Hands the fragment request code 1, RESULT_OK and a transaction ID and token, as the
        // platform activity's result would arrive.
        kit.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("transactionId", "tx").putExtra("accessToken", "token"));
    }

    @Test
    public void outOfLivesOffersTheKitAndAPurchaseGivesFiveLives() throws Exception {
        store(0, TODAY);
        SecondActivity second = round();
        // With 0 lives, the round shows the tomorrow message instead of the countdown.
        assertEquals(View.VISIBLE, visibility(second, R.id.tomorrow));
        assertEquals(View.INVISIBLE, visibility(second, R.id.number));
        // The game's own connect is rejected by the kit's contentIdentifier check. After 5 more
        // seconds nothing has changed: lives stay 0, no activity starts and the Valnevio image
        // stays GONE.
        assertTrue(Device.idleUntil(() -> Device.logged("ValnevioError", "you must define a correct contentIdentifier")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, prefs.getInt("lives", -1));
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(View.GONE, visibility(second, R.id.imageValnevio));

        // A purchase adds five lives to the 0 and starts MainActivity, which shows the new count.
        pay(second);
        assertEquals(5, prefs.getInt("lives", -1));
        Intent next = shadowOf(second).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Lives : 5", text(main, R.id.lives));
    }

    @Test
    public void buyingLivesFromTheStartScreen() {
        store(10, TODAY);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The purchase adds to the current count, 10 + 5 = 15, and the start screen updates in
        // place.
        pay(main);
        assertEquals(15, prefs.getInt("lives", -1));
        assertEquals("Lives : 15", text(main, R.id.lives));
    }
}
