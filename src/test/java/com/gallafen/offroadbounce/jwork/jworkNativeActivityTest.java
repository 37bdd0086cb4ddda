/*
 * Drives the game activity through Robolectric as a player would, then checks what the screen, the
 * engine shadow's fields, the saved preferences, the sound pool and the dialogs show. Each test
 * starts from a fresh activity whose main menu is already built by start(), so every job begins on
 * the menu. The helpers fall into two groups: hands (idle, tap, touch, tilt, pressBack,
 * networkOff) that feed input or advance the main looper, and eyes (shown, find, button, text,
 * engine, prefs) that read state back. Frames run only when the main looper is idled, so a check
 * made straight after an input sees only what that input changed at once.
 */
package com.gallafen.offroadbounce.jwork;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The game's jobs, each from its start through the stand-ins of stubs/, as a player would: taps,
 * touches, the back key, the device's gravity sensor and network.
 */
@RunWith(RobolectricTestRunner.class)
public class jworkNativeActivityTest {
    /**
     * Kept so that a test can drive the activity's lifecycle, as pauseStopsAndResumeGoesOn does
     * with controller.pause().
     */
    ActivityController<jworkNativeActivity> controller;
    jworkNativeActivity game;
    SensorManager sensors;

    @Before
    public void start() {
        // The gravity sensor is added before the activity is built, so the game finds it when it
        // registers for gravity; levelButtonStartsLevelWithItsScreen expects exactly one listener
        // on it.
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        controller = Robolectric.buildActivity(jworkNativeActivity.class).setup();
        game = controller.get();
        // setup() alone leaves the loading screen up until frames have run, so the menu is waited
        // for here.
        waitFor(() -> game.menuLayer != null);
    }

    //////////////  the player's hands  //////////////

    void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due by then, including frames
        // posted every 16 ms; idle(0) runs only what is already due, such as posted listener
        // calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // frames run until done; the init and quake-wait Timers are real threads, so it waits for them
    void waitFor(BooleanSupplier done) {
        // At most 1000 rounds of 1 ms real sleep and 16 ms of looper time, about 16 s of game
        // time; the final assert fails the test if the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle(16);
        }
        assertTrue(done.getAsBoolean());
    }

    void tap(View v) {
        // A view the player could not see is never clicked, so a listener reachable only on a
        // hidden screen fails the test.
        assertTrue(shown(v));
        v.performClick();
    }

    void enter(int pack) {
        // Pack tiles share packClick and are told apart by their view id, which is the pack
        // number: enter(2) taps the shown view with id 2.
        tap(button(game.packClick, pack));
    }

    void play(int level) {
        tap(game.levelButtons.get(level));
    }

    void touch(int action, float x) {
        // The touch is at the vertical middle of the screen. The tests use scrW / 4 for the left
        // side, which drives backwards, and scrW * 3 / 4 for the right side, which jumps at once.
        game.gameScreen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, game.scrH / 2, 0));
    }

    void tilt(float x, float y, float z) {
        // Delivers one gravity reading, in m/s², to the listeners registered on the sensor added
        // in start().
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[]{x, y, z}).build());
    }

    void pressBack() {
        // The back key is sent as both down and up events, as a real key press would be.
        View decor = game.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    void networkOff() {
        // With no active network, a later ad load fails.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    //////////////  the player's eyes  //////////////

    boolean shown(View v) {
        // A null view counts as not shown. Otherwise the view and every ancestor up to the first
        // non-View parent must be VISIBLE. A detached view is checked alone, so a removed layer
        // can still count as shown.
        if (v == null) return false;
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    View find(Predicate<View> match) {
        return find(game.rootLayer, match);
    }

    View find(View v, Predicate<View> match) {
        // Searches depth-first, parent before children, and returns the first match. Hidden views
        // are searched too, so callers that need visibility put shown() in the predicate.
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); ++i) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    View button(View.OnClickListener listener) {
        // Matches by listener identity. Views that share one listener, such as pack tiles and jump
        // buttons, need the id overload to pick one.
        return find(v -> shown(v) && shadowOf(v).getOnClickListener() == listener);
    }

    View button(View.OnClickListener listener, int id) {
        return find(v -> shown(v) && shadowOf(v).getOnClickListener() == listener && v.getId() == id);
    }

    TextView text(String text) {
        // Matches the whole text of a shown TextView exactly. Returns null when none matches,
        // which the tests use to assert that a text is gone.
        return (TextView) find(v -> shown(v) && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    String textOf(TextView v) {
        return v.getText().toString();
    }

    float shownTime() {
        // Expects "Your time: " followed by a number: "Your time: 2.50" gives 2.5. Any other text
        // throws NumberFormatException.
        return Float.parseFloat(textOf(game.timeText).substring("Your time: ".length()));
    }

    Object engine(String field) {
        // Reads a field of the engine shadow by name through reflection. The value comes back
        // boxed, so assertEquals(2, engine("pack")) compares Integers.
        return ReflectionHelpers.getField(Shadow.extract(game), field);
    }

    float carX() {
        return (float) engine("x");
    }

    SharedPreferences prefs() {
        return game.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    //////////////  jobs  //////////////

    @Test
    public void startShowsLoadingThenMainMenu() {
        // The loading layer's second child carries the loading text. Once the menu is ready, the
        // layer has no parent.
        assertEquals("Loading...", textOf((TextView) game.loadingLayer.getChildAt(1)));
        assertNull(game.loadingLayer.getParent());
        assertTrue(shown(game.menuLayer));
        assertNotNull(text("Ultra Racing"));
        for (int n = 1; n <= 6; ++n) assertNotNull(text("Pack" + n));
        assertNotNull(text("Help"));
        assertTrue(shown(game.bannerAd));
        // The banner is rootLayer's last child, so it is drawn above the menu.
        assertSame(game.bannerAd, game.rootLayer.getChildAt(game.rootLayer.getChildCount() - 1));
        // left during the loading screen and back before the main menu is built
        ActivityController<jworkNativeActivity> second = Robolectric.buildActivity(jworkNativeActivity.class).setup();
        assertNotNull(second.get().loadingLayer.getParent());
        second.pause().stop().restart().start().resume();
        waitFor(() -> second.get().menuLayer != null);
        assertTrue(shown(second.get().bannerAd));
    }

    @Test
    public void helpShowsHelpTextAndCloses() throws Exception {
        tap(button(game.helpOpenClick));
        // The help screen shows the whole help.txt asset, read here as UTF-8, as one text.
        assertNotNull(text(new String(Files.readAllBytes(Paths.get("src/main/assets/help.txt")), UTF_8)));
        tap(button(game.helpCloseClick));
        assertFalse(shown(game.helpScreen));
        tap(button(game.helpOpenClick));
        pressBack();
        assertFalse(shown(game.helpScreen));
        assertTrue(shown(game.menuLayer));
    }

    @Test
    public void packTileOpensPackScreenAndKeepsIt() {
        enter(2);
        assertTrue(shown(game.packScreen));
        assertFalse(shown(game.menuLayer));
        assertEquals(2, engine("pack"));
        assertNotNull(button(game.backFromPack));
        // There are four level buttons, the number of levels the engine reports through
        // getShaderNum.
        assertEquals(4, game.levelButtons.size());
        for (int n = 1; n <= 4; ++n) assertNotNull(text(String.valueOf(n)));
        assertEquals(11, game.carButtons.size());
        assertEquals(12, game.colorButtons.size());
        View screen = game.packScreen;
        pressBack();
        assertTrue(shown(game.menuLayer));
        enter(2);
        // Going back and entering again reuses the same pack screen object.
        assertSame(screen, game.packScreen);
        assertTrue(shown(screen));
    }

    @Test
    public void carTileSelectsCarWithItsOwnColour() {
        enter(1);
        tap(game.carButtons.get(3));
        // The selection frame sits carSelectInset to the left of the chosen tile: a tile at x 300
        // with an inset of 6 puts the frame at 294.
        assertEquals(game.carButtons.get(3).getX() - game.carSelectInset, game.carSelect.getX(), 0.01);
        assertEquals(3, engine("carId"));
        // A car with no chosen colour takes its default from defaultColorIds.
        int colour = game.defaultColorIds[3];
        assertEquals(colour, engine("carColorId"));
        assertEquals(game.colorButtons.get(colour).getX() - game.colorSelectInset, game.colorSelect.getX(), 0.01);
        assertEquals(3, prefs().getInt("carID", 0));
    }

    @Test
    public void colourSwatchIsRememberedForItsCar() {
        enter(1);
        tap(game.colorButtons.get(5));
        assertEquals(game.colorButtons.get(5).getX() - game.colorSelectInset, game.colorSelect.getX(), 0.01);
        assertEquals(5, engine("carColorId"));
        // Colours are saved per car; here the key is carColor0, since the tap comes before any car
        // is chosen.
        assertEquals(5, prefs().getInt("carColor0", -1));
        tap(game.carButtons.get(2));
        // Car 2 has no saved colour, so it gets its default. Going back to car 0 restores swatch 5
        // and moves the frame with it.
        assertEquals(game.defaultColorIds[2], engine("carColorId"));
        tap(game.carButtons.get(0));
        assertEquals(5, engine("carColorId"));
        assertEquals(game.colorButtons.get(5).getX() - game.colorSelectInset, game.colorSelect.getX(), 0.01);
    }

    @Test
    public void levelButtonStartsLevelWithItsScreen() {
        enter(1);
        play(0);
        assertTrue(shown(game.gameScreen));
        assertFalse(shown(game.packScreen));
        assertNotNull(text("Level 1 start"));
        assertFalse(shown(game.bestText));
        assertTrue(shown(game.rotateIcon) && shown(game.backArrow) && shown(game.upArrow) && shown(game.addBloodIcon));
        assertFalse(shown(game.bigWheelText));
        assertEquals(1, game.bloodBars.size());
        assertTrue(shown(game.bloodBars.get(0)));
        assertNotNull(button(game.pauseClick));
        // State 1 is the engine's playing state, set by retryLevel.
        assertEquals(1, engine("state"));
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void carDrivesOnAndFollowsTouchesAndTilt() {
        enter(1);
        play(0);
        idle(300);
        float x = carX();
        // At 4 track units per second at full drive, 300 ms would give 1.2 units; the 0.8 bound
        // leaves room for the first frame's delay.
        assertTrue(x > 0.8f);
        // Holding the left quarter drives backwards, so x falls over the next ten frames.
        touch(MotionEvent.ACTION_DOWN, game.scrW / 4);
        idle(160);
        assertTrue(carX() < x);
        touch(MotionEvent.ACTION_UP, game.scrW / 4);
        x = carX();
        idle(160);
        assertTrue(carX() > x);
        x = carX();
        touch(MotionEvent.ACTION_DOWN, game.scrW * 3 / 4);
        // A right-side touch jumps the car one unit at once, before any frame runs.
        assertEquals(x + 1, carX(), 0.001);
        touch(MotionEvent.ACTION_UP, game.scrW * 3 / 4);
        tilt(4.9f, 0, -9.8f);
        // The game passes the readings divided by 9.8: 4.9 becomes 0.5 and -9.8 becomes -1.
        assertEquals(0.5f, (float) engine("gravityX"), 0.001);
        assertEquals(-1f, (float) engine("gravityZ"), 0.001);
    }

    @Test
    public void crashPackJumpsWithItsButtonsAndDrivesOnlyToFive() {
        enter(4);
        play(0);
        assertEquals(0, game.bloodBars.size());
        // In this pack the car stops at x 5; two idle periods later it has not moved.
        waitFor(() -> carX() >= 5);
        idle(100);
        float x = carX();
        idle(100);
        assertEquals(x, carX(), 0.001);
        // Jump buttons share jumpClick and carry the jump length as their id. Jump 2 takes x from
        // 5 to 7, then jump 3 reaches 10, the length of level 0's track, which wins.
        tap(button(game.jumpClick, 2));
        assertEquals(x + 2, carX(), 0.001);
        tap(button(game.jumpClick, 3));
        waitFor(() -> shown(game.passedText));
        assertEquals("You Win !!", textOf(game.passedText));
    }

    @Test
    public void pauseStopsAndResumeGoesOn() {
        enter(1);
        play(0);
        idle(200);
        tap(button(game.pauseClick));
        assertNotNull(text("Paused"));
        for (View.OnClickListener l : new View.OnClickListener[]{game.resumeClick, game.backToMenu, game.replayClick, game.nextClick}) {
            assertNotNull(button(l));
        }
        float x = carX();
        idle(200);
        // While paused the car does not move at all, even across 200 ms of frames.
        assertEquals(x, carX(), 0);
        tap(button(game.resumeClick));
        assertNull(text("Paused"));
        idle(200);
        assertTrue(carX() > x);
        // paused, and then left while paused: neither counts in the level's time
        tap(button(game.pauseClick));
        idle(1000);
        controller.pause();
        assertNotNull(text("Paused"));
        idle(1000);
        tap(button(game.resumeClick));
        waitFor(() -> shown(game.passedText));
        // Level 0's track is 10 units, which takes 2.5 s at 4 units per second. The two seconds
        // spent paused in the game and with the activity paused add nothing to it.
        assertEquals(2.5f, shownTime(), 0.1f);
    }

    @Test
    public void timedWinShowsTimeAndStarsAndKeepsThem() {
        enter(1);
        play(0);
        waitFor(() -> shown(game.passedText));
        assertEquals("Level 1 passed", textOf(game.passedText));
        float time = shownTime();
        assertEquals(2.5f, time, 0.1f);
        // A time of 2.5 s is within the three-star time of 3.125 s (a quarter of the track length
        // times 1.25), so all three stars show.
        assertTrue(shown(game.star1) && shown(game.star2) && shown(game.star3));
        // On a first three-star win, neither a best time nor a next star time is shown.
        assertFalse(shown(game.bestTimeText));
        assertEquals(time, prefs().getFloat("LTRK1_0", 0), 0.001);
        pressBack();
        // three small stars beside the image, the cover and the number
        assertEquals(6, game.levelButtons.get(0).getChildCount());
        play(0);
        // Opening the level again shows the saved record with two decimals.
        assertEquals(String.format("Best time: %.2f", time), textOf(game.bestText));
        assertTrue(shown(game.bestText));
    }

    @Test
    public void timedStarsNextStarTimeAndBestTimeFollowTheFinishingTime() {
        enter(3);
        play(0);
        // face down for a second the car lies still: about 3.5 s, two stars
        tilt(0, 0, -9.8f);
        idle(1000);
        tilt(0, 0, 9.8f);
        waitFor(() -> shown(game.passedText));
        // Level 0's star times are 3.125 s for three stars, 3.75 s for two and 5 s for one.
        // Driving 2.5 s plus lying still 1 s gives 3.5 s, which is two stars, and the next star
        // time of 3.125 is shown rounded as 3.13.
        assertTrue(shown(game.star2) && !shown(game.star3));
        assertEquals("3 star time: 3.13", textOf(game.bestTimeText));
        float first = prefs().getFloat("LTRK3_0", 0);
        // faster: the best time is broken and kept
        tap(button(game.replayClick));
        // Replay hides the result first; waiting for that keeps the next wait from seeing the old
        // result.
        waitFor(() -> !shown(game.passedText));
        waitFor(() -> shown(game.passedText));
        // Without the stop this run takes about 2.5 s, under the saved 3.5 s, so the record is
        // broken and three stars show.
        assertEquals("Level 1 best time broken", textOf(game.passedText));
        assertTrue(shown(game.star3));
        float best = prefs().getFloat("LTRK3_0", 0);
        assertTrue(best < first);
        // slower with three stars: the best time is shown and stays
        tap(button(game.replayClick));
        waitFor(() -> !shown(game.passedText));
        tilt(0, 0, -9.8f);
        idle(300);
        tilt(0, 0, 9.8f);
        waitFor(() -> shown(game.passedText));
        // This run takes 2.5 + 0.3 = 2.8 s: still three stars, but slower than the record, so the
        // record is shown and kept unchanged.
        assertEquals("Level 1 passed", textOf(game.passedText));
        assertEquals(String.format("Best time: %.2f", best), textOf(game.bestTimeText));
        assertEquals(best, prefs().getFloat("LTRK3_0", 0), 0);
    }

    @Test
    public void failShowsFailed() {
        enter(2);
        play(0);
        // Driving backwards from the start takes the car behind x -1, and the level is failed.
        touch(MotionEvent.ACTION_DOWN, game.scrW / 4);
        waitFor(() -> shown(game.passedText));
        assertEquals("Failed !", textOf(game.passedText));
        assertFalse(shown(game.star1));
    }

    @Test
    public void otherPacksShowFailedWithoutTimes() {
        enter(6);
        play(0);
        touch(MotionEvent.ACTION_DOWN, game.scrW / 4);
        waitFor(() -> shown(game.passedText));
        assertEquals("Failed !", textOf(game.passedText));
        // Pack 6 shows no time text at all.
        assertNull(game.timeText);
    }

    @Test
    public void stuckHintShowsWhileTheCarIsStuck() {
        enter(2);
        play(0);
        tilt(0, 0, -9.8f);
        // Face down, the car stops and its stuck time grows; after 100 ms the hint shows.
        idle(100);
        assertNotNull(text("You maybe stuck, you can pause and retry."));
        tilt(0, 0, 9.8f);
        // Face up again resets the stuck time, and the hint is gone within a few frames.
        idle(50);
        assertNull(text("You maybe stuck, you can pause and retry."));
    }

    @Test
    public void replayAndNextRestartOrGoOn() {
        enter(1);
        play(0);
        idle(300);
        tap(button(game.pauseClick));
        tap(button(game.replayClick));
        // Replay from the pause screen restarts the level with the car back at x 0 and the start
        // text shown.
        assertEquals(0, carX(), 0);
        assertNotNull(text("Level 1 start"));
        waitFor(() -> shown(game.passedText));
        tap(button(game.replayClick));
        idle(16);
        // Replay on the result screen does not hide the result within one frame; the start text
        // comes later.
        assertTrue(shown(game.passedText));
        waitFor(() -> text("Level 1 start") != null);
        tap(button(game.pauseClick));
        tap(button(game.nextClick));
        waitFor(() -> text("Level 2 start") != null);
        // Next moves on to level index 1, which is shown as Level 2.
        assertEquals(1, engine("level"));
        // after the last level, next goes on to the first
        pressBack();
        play(3);
        tap(button(game.pauseClick));
        tap(button(game.nextClick));
        waitFor(() -> text("Level 1 start") != null);
    }

    @Test
    public void backGoesToPackScreenThenMenuThenAsksToQuit() {
        enter(1);
        play(0);
        idle(200);
        pressBack();
        assertTrue(shown(game.packScreen));
        assertFalse(shown(game.gameScreen));
        // Going back from a level stops it, and the engine's state returns to 0.
        assertEquals(0, engine("state"));
        tap(button(game.backFromPack));
        assertTrue(shown(game.menuLayer));
        assertFalse(shown(game.packScreen));
        pressBack();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit ?", shadowOf(dialog).getMessage().toString());
        // the placeholder ad ids' checks have called finish() already
        shadowOf(game).resetIsFinishing();
        // The negative button keeps the game running and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
        pressBack();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void soundsPlayFromTheEnginesTable() {
        // The activity's SoundPool, read by field name, records the game's play calls.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(game, "soundPool"));
        enter(1);
        play(0);
        idle(50);
        List<ShadowSoundPool.Playback> engineSound = sounds.getResourcePlaybacks(R.raw.engine);
        assertEquals(1, engineSound.size());
        // The engine sound loops forever (-1) and starts at volume 0.5, the engine table's value
        // while drive is 0.
        assertEquals(-1, engineSound.get(0).loop);
        assertEquals(0.5f, engineSound.get(0).leftVolume, 0.001);
        touch(MotionEvent.ACTION_DOWN, game.scrW * 3 / 4);
        idle(20);
        assertEquals(0, sounds.getResourcePlaybacks(R.raw.jump).get(0).loop);
        touch(MotionEvent.ACTION_UP, game.scrW * 3 / 4);
        tap(button(game.pauseClick));
        tap(button(game.resumeClick));
        idle(20);
        // Pause stops the engine sound and resume plays it again, which gives a second playback.
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.engine).size());
        waitFor(() -> shown(game.passedText));
        assertTrue(sounds.wasResourcePlayed(R.raw.win));
    }

    @Test
    public void interstitialShowsOnceThenAfter45Seconds() {
        tap(button(game.helpOpenClick));
        // Opening help shows the interstitial, which hides the banner. The interstitial's close is
        // posted to the main looper, so idle(0) brings the banner back.
        assertFalse(shown(game.bannerAd));
        idle(0);
        assertTrue(shown(game.bannerAd));
        tap(button(game.helpCloseClick));
        assertTrue(shown(game.bannerAd));
        // After 46 s, more than the 45 s the test name gives, opening help shows the interstitial
        // again.
        idle(46000);
        tap(button(game.helpOpenClick));
        assertFalse(shown(game.bannerAd));
        idle(0);
        assertTrue(shown(game.bannerAd));
        pressBack();
        enter(1);
        // Entering a pack keeps the banner as rootLayer's last child, on top of the pack screen.
        assertSame(game.bannerAd, game.rootLayer.getChildAt(game.rootLayer.getChildCount() - 1));
    }

    @Test
    public void networkDialogWhenNoAdLoads() {
        enter(1);
        play(0);
        networkOff();
        // the pause reloads the banner, which fails for want of a network
        tap(button(game.pauseClick));
        idle(0);
        tap(button(game.resumeClick));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The failed load takes the game out of the level to the pack screen and asks for a
        // network.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Network not available"));
        assertTrue(shown(game.packScreen));
        assertFalse(shown(game.gameScreen));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        pressBack();
        enter(1);
        // With no network, entering a pack shows the dialog again instead of the pack screen; its
        // positive button opens the system settings.
        assertFalse(shown(game.packScreen));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void boxerHasThreeBarsColouredByTheEngine() {
        enter(5);
        play(0);
        assertEquals(3, game.bloodBars.size());
        // Boxer level 0 has two cars, so the third bar is hidden; from level index 2 on there are
        // three cars.
        assertFalse(shown(game.bloodBars.get(2)));
        pressBack();
        play(2);
        for (int i = 0; i < 3; ++i) {
            assertTrue(shown(game.bloodBars.get(i)));
            // Each bar's background colour is the engine's colour for that car.
            assertEquals(game.getCarColor(i), ((ColorDrawable) game.bloodBars.get(i).bar.getBackground()).getColor());
        }
    }

    @Test
    public void bigWheelHintShowsForBigWheelCars() {
        enter(1);
        tap(game.carButtons.get(7));
        play(1);
        // Car 7 on level 1 shows the big-wheel hint in place of the rotate icon.
        assertTrue(shown(game.bigWheelText));
        assertFalse(shown(game.rotateIcon));
    }
}
