/*
 * Runs a racing game whose rendering and physics live in native code, and builds the Android
 * menus, HUD, sound playback, tilt input and ads on top of it, exchanging state through the JNI
 * methods at the end of the class. showUI shows a full-screen popup with a loading layer and polls
 * getIniOK every 10 ms. Once native init reports ready, initSound loads the sounds and sets up the
 * gravity sensor, then buildMainMenu builds the pack grid, help screen and ads on the UI thread.
 * Picking a pack makes enterPack rebuild the pack screen (levels, cars, colors) and the game
 * screen with its pause and result views, and picking a level runs prepareLevel. frameMove plays
 * sounds from the native sound table and then posts updateGame, which turns the native game state
 * into HUD, driving and result changes; the car, each car's color and each level's best time
 * persist in the "data" SharedPreferences.
 */
package com.gallafen.offroadbounce.jwork;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class jworkNativeActivity extends NativeActivity {

    //////////////  sensor  //////////////

    private SensorManager sensorManager;
    /**
     * Set in initSound to the default TYPE_GRAVITY sensor, not an accelerometer; getDefaultSensor
     * returns null when the device has none.
     */
    private Sensor accelSensor;
    /**
     * Created in initSound, so stopSounds, resumeClick and showLevelStartUi, which all call into
     * it, must not run before native init has completed.
     */
    private gravitySensor gravityListener;

    /**
     * Forwards gravity readings to the native side. Listening starts when a level starts or
     * resumes and stops with stopSounds.
     */
    class gravitySensor implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent e) {
            // Only gravity readings are forwarded; other sensor types are dropped.
            if (e.sensor.getType() != Sensor.TYPE_GRAVITY) return;
            // Each axis is divided by 9.8, so readings arrive in units of standard gravity: 9.8
            // m/s² becomes 1.0 and 4.9 becomes 0.5.
            setGravityVecX(e.values[0] / 9.8f);
            setGravityVecY(e.values[1] / 9.8f);
            setGravityVecZ(e.values[2] / 9.8f);
        }

        public void startListen() {
            // SENSOR_DELAY_GAME sets the delivery rate that Android uses for game input.
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        public void stopListen() {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }


    //////////////  network & ads  //////////////

    private void OpenNetworkSetting() {
        // Opens the top-level system Settings screen. No result handler for request code 101 is
        // defined in this class.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, 101);
    }

    private void showNetworkDialog() {
        // The dialog and view changes are posted to the UI thread so that this method can be
        // called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameScreen != null && gameScreen.getVisibility() == View.VISIBLE) {
                    // A null view makes backToMenu skip its interstitial, so the player is dropped
                    // back to the pack screen before the dialog appears.
                    backToMenu.onClick(null);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(jworkNativeActivity.this);
                builder.setMessage("Network not available, please check if this App's network access is turned off, now goto Setting to turn on network ?");
                // OK closes the dialog and then opens system Settings; Cancel only closes it.
                builder.setPositiveButton("OK", (dialog, which) -> {
                    dialog.cancel();
                    OpenNetworkSetting();
                });
                builder.setNegativeButton("Cancel", (dialog, which) ->
                        dialog.cancel());
                builder.show();
            }
        });
    }


    //////////////  menu  //////////////

    AdView bannerAd;
    /**
     * Uses the older InterstitialAd API with isLoaded and show, which showInterstitial relies on.
     */
    InterstitialAd interstitialAd;
    /**
     * Both are created once in showUI; contentView is the inflated layout that holds the banner
     * (R.id.adView) and the root layer (R.id.baseView).
     */
    PopupWindow popup = null;
    View contentView = null;

    /**
     * Display density, used to convert pixel font sizes to scaled units and to size the banner.
     */
    float density;
    /**
     * Screen size in pixels, read from the native side.
     */
    float scrW, scrH;
    float labelHeight;
    /**
     * True when the width-to-height ratio is below 1.5, which applies for example to a 4:3 screen.
     */
    boolean narrowScreen;
    /**
     * Base layout size in pixels. Almost every other size is a multiple of it.
     */
    float unit;
    float iconSize;
    float sideMargin;
    float btnW, btnH;
    /**
     * listY is set per pack in enterPack as a quarter of the spare vertical space; buildCarList
     * uses it as padding around the car strip.
     */
    float listWidth, listX, listY;
    /**
     * On narrow screens, half the height left over after fitting a 16:9 band to the width.
     */
    float topMargin;
    float carWidth, carHeight;
    float passedTextY, failOffsetY;
    ImageView colorSelect;
    float colorSelectInset;
    ImageView carSelect;
    float carSelectInset;
    HorizontalScrollView carScroll;
    float carListWidth;
    float colorBtnSize;
    /**
     * Keys stored: "carID", "carColor<car>" and "LTRK<pack ordinal>_<level index>" for best times.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Wall-clock millis of the last interstitial load request; showInterstitial compares against
     * it for its 45-second rule.
     */
    double lastInterstitialTime;

    /**
     * Must run on the UI thread after rootLayer is set. For 1920x1080 the ratio 1.78 is not
     * narrow, so unit = 1080 * 0.15625 = 168.75. For 1440x1080 the ratio is 1.33, so unit =
     * 126.5625 and topMargin = (1080 - 0.5625 * 1440) / 2 = 135.
     */
    void initScreenMetrics() {
        density = getResources().getDisplayMetrics().density;
        scrW = getScrW();
        scrH = getScrH();
        final float RATIO = 9f / 16;
        if (scrW / scrH < 1.5f) {
            narrowScreen = true;
        } else {
            narrowScreen = false;
        }
        sideMargin = 0;
        unit = scrH * 0.15625f;
        topMargin = 0;
        if (narrowScreen) {
            unit = scrH * 0.1171875f;
            topMargin = (scrH - RATIO * scrW) / 2;
        }
        iconSize = unit * 1.5f;
        carHeight = unit * 1.25f;
        carWidth = carHeight * 1.5f;
        labelHeight = unit * 0.2f;

        // The loading layer stays visible until showUI removes it once native init reports ready.
        RelativeLayout base = loadingLayer = addFullLayer(rootLayer);
        addText(base, "Ultra Racing", scrW / 4, (scrH - unit) / 2, scrW / 2, unit, unit * 0.6f, 0xffc0c0c0);
        addText(loadingLayer, "Loading...", scrW * 0.75f, scrH - unit, scrW / 4, unit, unit * 0.3f, 0xffc0c0c0);
    }

    /**
     * Must run on the UI thread after initScreenMetrics and after showUI has inflated contentView.
     * It restores the saved car and color and lays out six pack buttons in a 3x2 grid below the
     * title.
     */
    void buildMainMenu() {
        prefsEditor = (prefs = getSharedPreferences("data", MODE_PRIVATE)).edit();
        carId = prefs.getInt("carID", 0);
        // carId indexes defaultColorIds (11 entries), so the stored car id must lie in 0..10.
        colorId = prefs.getInt(colorKey(carId), defaultColorIds[carId]);

        RelativeLayout base = menuLayer = addFullLayer(rootLayer);

        addText(base, "Ultra Racing", scrW * 0.2f, topMargin + 0.17f * unit, scrW * 0.6f, unit,
                unit * 0.6f, 0xffff4d00);
        float marginH = topMargin;
        // The grid fills the height below the title row. For scrH 1080 and unit 168.75 with no
        // margin, listH = 911.25 and the gap is 91.125.
        float listH = scrH - unit - 2 * marginH;
        listWidth = scrW - sideMargin * 2;
        listX = (scrW - listWidth) / 2;
        float gap = 0.1f * listH;
        final int COL = 3, ROW = 2;
        // The int cast applies before dividing by the count, so each result is an integer
        // quotient: (1920 - 182.25) gives 1737 / 3 = 579 for cellW, and (911.25 - 273.375) gives
        // 637 / 2 = 318 for cellH.
        int cellW = (int) (listWidth - gap * 2) / COL;
        int cellH = (int) (listH - gap * 3) / ROW;
        float y = unit + gap + marginH;
        for (int yi = 0; yi < ROW; ++yi) {
            for (int xi = 0; xi < COL; ++xi) {
                // packId runs 1..6 and becomes the button's view id. packClick uses it as an
                // ordinal of gamePack, so 1 is packCross and 6 is packJump, and packNull is never
                // chosen here.
                int packId = yi * COL + xi + 1;
                // The pack label occupies the bottom 15% of each cell, drawn over the pack image.
                addText(
                    addButton(menuLayer, packClick,
                            drawableId(String.format("pack%d", packId)),
                            sideMargin + (xi * cellW + xi * gap), yi * cellH + yi * gap + y, cellW, cellH,
                            packId),
                    String.format("Pack%d", packId), 0, cellH * 0.85f, cellW, cellH * 0.15f, cellH * 0.12f, 0xffffffff);
            }
        }

        // The Help button sits in the top-left corner, 1.5 units wide and one unit tall.
        addText(addColorButton(menuLayer, helpOpenClick, 0, 0, unit * 1.5f, unit, 0xff505050),
                "Help", 0, unit * 0.25f, cellW, unit * 0.5f, unit * 0.3f, 0xffffffff);

        // The help screen covers the whole screen and starts hidden; helpOpenClick shows it.
        base = helpScreen = addFullLayer(rootLayer);
        base.setVisibility(View.INVISIBLE);
        addButton(base, helpCloseClick, R.drawable.back, sideMargin, 0, unit, unit, 0);
        String helpText = "";
        // Reads help.txt from assets into one buffer. On any exception the help screen shows empty
        // text.
        try {
            InputStream is = getAssets().open("help.txt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            helpText = new String(buffer);
        } catch (Exception e) {
        }
        TextView helpTextView = addText(base, helpText, 0, unit * 1.2f, scrW, scrH - unit,
                unit * 0.3f, 0xffc0c0c0);
        // Help text is left-aligned and not bold, unlike the centered bold default of addText.
        helpTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
        helpTextView.setTypeface(null, Typeface.NORMAL);

        bannerAd = contentView.findViewById(R.id.adView);
        {// obfuscated security
            String adId = bannerAd.getAdUnitId();
            int adIdL = adId.length();
            if (Integer.parseInt(adId.substring(adIdL - 5, adIdL)) == 6684) {
                if (Integer.parseInt(adId.substring(adIdL - 10, adIdL - 5)) != 57058)
                    finish();
            } else {
                finish();
            }
        }
        // Error codes 0 and 2 (internal and network errors in the Mobile Ads SDK) mark the banner
        // as not loaded, which makes isAdReady show the network dialog. Any other failure leaves
        // adLoaded unchanged.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (error.getCode() == 0 || error.getCode() == 2) {
                    adLoaded = false;
                }
            }
            @Override
            public void onAdLoaded() {
                adLoaded = true;
            }
        });
        loadBannerAd();
        // The banner is taken as 50 dp tall and scaled so that its height equals unit. Scaling
        // happens about the center, so setY moves it down by half the growth: with unit 168.75 and
        // density 3, scale is 1.125 and the offset is 150 * 0.125 / 2 = 9.375 px.
        float scale = unit / (50 * density);
        bannerAd.setScaleX(scale);
        bannerAd.setScaleY(scale);
        bannerAd.setY(50 * density * (scale - 1) / 2);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadInterstitialAd();
        // After an interstitial closes, the banner reappears and the next interstitial is
        // requested at once.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (bannerAd != null) bannerAd.setVisibility(View.VISIBLE);
                loadInterstitialAd();
            }
        });
        {// obfuscated security
            String adId = interstitialAd.getAdUnitId();
            int adIdL = adId.length();
            if (Integer.parseInt(adId.substring(adIdL - 5, adIdL)) == 21907) {
                if (Integer.parseInt(adId.substring(adIdL - 10, adIdL - 5)) != 68465)
                    finish();
            } else {
                finish();
            }
        }

        // Raises the banner above its sibling views within its parent.
        bringAdToFront();
    }

    View.OnClickListener helpOpenClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening and closing the help screen each try to show an interstitial and reload the
            // banner.
            helpScreen.setVisibility(View.VISIBLE);
            showInterstitial(true);
        }
    };

    View.OnClickListener helpCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            helpScreen.setVisibility(View.INVISIBLE);
            showInterstitial(true);
        }
    };

    View.OnClickListener packClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starting a pack needs a loaded banner; otherwise isAdReady shows the network dialog
            // and nothing else happens.
            if (!isAdReady()) return;
            int id = v.getId();
            // false skips the banner reload before the interstitial check.
            showInterstitial(false);
            menuLayer.setVisibility(View.INVISIBLE);
            // setPack is sent here and again inside enterPack when the pack changes; both calls
            // pass the same value, because the ordinal of values()[id] is id.
            setPack(id);
            enterPack(gamePack.values()[id]);
        }
    };


    //////////////  game menu  //////////////

    boolean adAllowed = true;
    /**
     * Starts true, so taps are not blocked before the first banner result arrives.
     */
    boolean adLoaded = true;
    /**
     * Starts as packNull, so the first enterPack always builds the pack screen.
     */
    gamePack pack = gamePack.packNull;

    RelativeLayout rootLayer = null;
    RelativeLayout loadingLayer = null;
    RelativeLayout menuLayer = null;
    RelativeLayout packScreen = null;
    RelativeLayout gameScreen = null;
    RelativeLayout helpScreen = null;

    /**
     * Twelve RGB triples with components in 0..1, one per color id. Color id n uses entries 3n,
     * 3n+1 and 3n+2, and the same id is passed to the native side.
     */
    final float[] carColorRgb = {
            0.519531f, 0.058594f, 0.050781f,
            0.809375f, 0.050000f, 0.050000f,
            0.996094f, 0.703125f, 0.812500f,
            0.996094f, 0.585938f, 0.000000f,
            0.511719f, 0.246094f, 0.101562f,
            0.050781f, 0.312500f, 0.035156f,
            0.050656f, 0.258594f, 0.355781f,
            0.355469f, 0.378906f, 0.378906f,
            0.013281f, 0.250000f, 0.555625f,
            0.011719f, 0.113281f, 0.257812f,
            0.000000f, 0.000000f, 0.000000f,
            0.906250f, 0.906250f, 0.906250f};
    /**
     * Indexed by color id, level index and car id respectively, matching the view ids given to the
     * buttons.
     */
    ArrayList<jButton> colorButtons = new ArrayList<>();
    ArrayList<jButton> levelButtons = new ArrayList<>();
    ArrayList<jButton> carButtons = new ArrayList<>();

    /**
     * Goes from the pack screen back to the main menu. It also hides the game screen, so it needs
     * both screens to exist, which holds once enterPack has run.
     */
    View.OnClickListener backFromPack = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            showInterstitial(true);
            packScreen.setVisibility(View.INVISIBLE);
            gameScreen.setVisibility(View.INVISIBLE);
            menuLayer.setVisibility(View.VISIBLE);
        }
    };


    //////////////  game pack  //////////////

    int[] defaultColorIds = {11, 8, 3, 7, 1, 5, 9, 7, 3, 9, 1};
    /**
     * Zero-based index of the current level; the screen shows levelId + 1.
     */
    int levelId = 0;
    int colorId = 0;

    /**
     * Needs listY and colorBtnSize from enterPack. Each car takes a slot of 1.04 car widths, with
     * a 0.04-width gap before the first car and after the last. For carWidth 316.40625,
     * carListWidth = 11 * 329.0625 + 12.65625 = 3632.34375.
     */
    void buildCarList() {
        float height = carHeight + listY * 2;
        carScroll = new HorizontalScrollView(this);
        carScroll.setBackgroundColor(0x00000000);
        packScreen.addView(carScroll, (int) listWidth, (int) height);

        RelativeLayout carLayer = new RelativeLayout(this);
        carListWidth = carCount() * carWidth * 1.04f + carWidth * (1.04f - 1);
        carScroll.addView(carLayer, (int) carListWidth, (int) height);
        carLayer.setBackgroundColor(0x00000000);
        carLayer.setClickable(true);

        carScroll.setX(listX);
        // Places the strip directly above the color row, with listY of padding below it.
        carScroll.setY(scrH - listY - colorBtnSize - height);

        carButtons.clear();
        for (int i = 0; i < carCount(); ++i) {
            jButton btn = addButton(carLayer, carClick,
                    drawableId(String.format("car%d", i)),
                    i * 1.04f * carWidth + carWidth * (1.04f - 1), listY, carWidth, carHeight, i);
            carButtons.add(btn);
        }
        // The selection frame is 329/317 as wide as a car. Half the extra width is the inset on
        // each side, so the frame centers on the car.
        float selectSize = 329 * carWidth / 317;
        carSelectInset = (selectSize - carWidth) / 2;
        carSelect = addImage(carLayer, R.drawable.car_select, carWidth * (1.04f - 1) - carSelectInset,
                listY - carSelectInset, selectSize, carHeight + carSelectInset * 2);
        // Moves the frame to the saved car and tells the native side which car is selected.
        updateCarSelect(carId);
        setNowCarID(carId);
    }

    /**
     * Returns 7; showLevelStartUi shows the big-wheel hint in timed packs when carId is 7 or more.
     */
    int bigWheelMinCarId() {
        return difference(617, 610);
    }

    void scrollCarListToCurrent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Centers the selected car in the visible strip. For car 5, width 316.40625 and a
                // 1920 px view, x = 1645.3125 - 960 + 158.203125 + 12.65625 = 856.17.
                float x = carWidth * 1.04f * carId - carScroll.getWidth() / 2f +
                        carWidth / 2 + carWidth * (1.04f - 1);
                x = Math.max(0, x);
                // The clamps keep the scroll inside the content: 0 at the left end and
                // carListWidth minus the view width at the right end.
                x = Math.min(x, carListWidth - carScroll.getWidth());
                carScroll.scrollTo((int) x, 0);
            }
        });
    }

    View.OnClickListener carClick = new View.OnClickListener() {
        @Override
        public void onClick(final View btn) {
            showInterstitial(true);
            // The button id is the car index.
            selectCar(btn.getId());
        }
    };

    /**
     * Picking the current car does nothing. Otherwise the native side gets the new car, the frame
     * moves, and the color becomes this car's stored color or its default, so each car keeps its
     * own color.
     */
    void selectCar(int id) {
        if (carId == id) return;
        carId = id;
        setNowCarID(carId);
        updateCarSelect(carId);
        colorId = prefs.getInt(colorKey(carId), defaultColorIds[carId]);
        updateCarColor();
        prefsEditor.putInt("carID", carId);
        // apply writes the preference in the background without blocking the UI thread.
        prefsEditor.apply();
    }

    /**
     * Re-entering the current pack only shows its existing screen and scrolls the car list. A
     * different pack rebuilds the pack screen and the game screen from scratch, because button
     * sizes, HUD parts and result views differ by pack.
     */
    void enterPack(gamePack selectedPack) {
        int columnCount = 3;
        String buttonDrawableFormat;
        menuLayer.setVisibility(View.INVISIBLE);
        if (selectedPack == pack) {
            scrollCarListToCurrent();
            packScreen.setVisibility(View.VISIBLE);
            return;
        }
        pack = selectedPack;
        setPack(selectedPack.ordinal());
        // Defaults for offroad. columnCount is how many level buttons stack vertically in each
        // scroll column, because k sets the y position below.
        btnW = listWidth / 8;
        btnH = unit;
        colorBtnSize = unit * 0.5f;
        if (selectedPack == gamePack.packJump) {
            columnCount = 3;
            buttonDrawableFormat = "jump%d";
            btnW = listWidth / 11;
        } else if (selectedPack == gamePack.packLine) {
            columnCount = 3;
            buttonDrawableFormat = "line%d";
            btnW = unit;
        } else if (selectedPack == gamePack.packCrash) {
            columnCount = 3;
            buttonDrawableFormat = "crash%d";
            btnW = unit;
        } else if (selectedPack == gamePack.packCross) {
            columnCount = 2;
            buttonDrawableFormat = "cross%d";
            btnW = listWidth / 6;
            btnH = btnW * 0.6f;
        } else if (selectedPack == gamePack.packBoxer) {
            columnCount = 1;
            buttonDrawableFormat = "boxer%d";
            btnW = listWidth / 5;
            btnH = btnW * 0.75f;
        } else {
            columnCount = 3;
            buttonDrawableFormat = "offroad%d";
        }
        // The height left after the title, the level grid, the car strip (unit * 1.25 tall) and
        // the color row is split into four equal gaps. For offroad with scrH 1080 and unit 168.75,
        // this gives (1080 - 168.75 - 506.25 - 210.9375 - 84.375) / 4 = 27.42.
        listY = scrH - unit - btnH * columnCount - unit * 1.25f - colorBtnSize;
        listY /= 4;
        float levelListY = unit + listY;

        if (packScreen != null) {
            // The previous pack's screen is detached before a new one is built, so only one pack
            // screen exists at a time.
            rootLayer.removeView(packScreen);
        }
        RelativeLayout base = packScreen = addFullLayer(rootLayer);

        addText(base, "Ultra Racing", scrW * 0.2f, 0.17f * unit, scrW * 0.6f, unit,
                unit * 0.6f, 0xffff4d00);

        addButton(base, backFromPack, R.drawable.back,
                sideMargin, 0, unit, unit, 0);
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setBackgroundColor(0x00000000);
        packScreen.addView(sv, (int) listWidth, (int) (btnH * columnCount));
        RelativeLayout scrollLayer = new RelativeLayout(this);
        // The content is as wide as the number of columns needed, rounded up. For 20 levels with 3
        // per column that is 6 + 1 = 7 columns of btnW.
        sv.addView(scrollLayer,
                (int) ((getShaderNum() / columnCount + (getShaderNum() % columnCount > 0 ? 1 : 0)) *
                        btnW), (int) (btnH * columnCount));
        scrollLayer.setBackgroundColor(0x00000000);
        scrollLayer.setClickable(true);
        sv.setX(listX);
        sv.setY(levelListY);

        float margin = labelHeight / 5;
        levelButtons.clear();
        // At most 27 columns are built. Levels beyond 27 * columnCount never get a button.
        for (int j = 0; j < 27; ++j) {
            for (int k = 0; k < columnCount; ++k) {
                final int index = j * columnCount + k;
                final int levelNumber = index + 1;
                // getShaderNum is used as the pack's level count; slots past it get no button.
                if (index >= getShaderNum()) {
                    continue;
                }
                // The view id is the zero-based level index, which levelClick reads. The image
                // name is the 1-based number, for example "offroad1".
                jButton levelButton = addButton(scrollLayer, levelClick,
                        drawableId(String.format(buttonDrawableFormat, levelNumber)),
                        j * btnW, k * btnH, btnW, btnH, index);
                // The level number sits in the button's top-left corner. This label is the third
                // child of the button, and updateStars counts on that.
                addText(levelButton, String.format("%d", levelNumber), margin, 0, btnW / 4,
                        unit * 0.25f, labelHeight, 0xffffffff).setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
                levelButtons.add(levelButton);
            }
        }
        updateStars();

        // Built after the level list because it uses listY and colorBtnSize set above.
        buildCarList();

        float y = scrH - colorBtnSize - listY;
        // Twelve swatches spaced 1.2 sizes apart, without the trailing gap, centered on screen.
        // For a size of 84.375 the row is 12 * 101.25 - 16.875 = 1198.125 wide and starts at x =
        // 360.94.
        float colorListWidth = colorBtnSize * 1.2f * colorCount() - colorBtnSize * (1.2f - 1);
        float colorListX = (scrW - colorListWidth) / 2;
        colorButtons.clear();
        for (int i = 0; i < colorCount(); ++i) {
            // Converts each 0..1 component to 0..255 by multiplying by 255 and truncating, then
            // packs them into an opaque ARGB int; 0.5 becomes 127.
            int color = 0xff000000 | ((int) (carColorRgb[i * 3 + 0] * 0xff) << 16)
                    | ((int) (carColorRgb[i * 3 + 1] * 0xff) << 8)
                    | ((int) (carColorRgb[i * 3 + 2] * 0xff));
            jButton b = addColorButton(packScreen, colorClick,
                    colorListX + colorBtnSize * 1.2f * i, y, colorBtnSize, colorBtnSize, color);
            b.setId(i);
            // A pure black entry is drawn as dark grey 0xff1a1a1a instead of pure black.
            if (carColorRgb[i * 3 + 0] == 0 && carColorRgb[i * 3 + 1] == 0 &&
                    carColorRgb[i * 3 + 2] == 0) {
                b.setBackgroundColor(0xff1a1a1a);
            }
            colorButtons.add(b);
        }
        // The color selection frame is 96/84 of a swatch and is centered on it by the inset.
        float buttonImageSize = 96 * colorBtnSize / 84;
        colorSelectInset = (buttonImageSize - colorBtnSize) / 2;
        colorSelect = addImage(packScreen, R.drawable.color_select, colorListX - colorSelectInset,
                y - colorSelectInset, buttonImageSize, buttonImageSize);

        // Needs colorButtons filled and colorSelect created, both just done, and sends colorId to
        // the native side.
        updateCarColor();

        if (gameScreen != null) {
            // The old game screen's views are removed and their field references cleared, so parts
            // that the new pack does not create stay null instead of pointing at detached views.
            gameScreen.removeAllViews();
            rootLayer.removeView(gameScreen);
            clearViews();
        }
        base = gameScreen = addFullLayer(rootLayer);
        // The pause layer is a child of the game screen and holds the resume, back, replay and
        // next buttons.
        pauseLayer = addFullLayer(base);

        // Touches on empty parts of the game screen go to touchListener and drive the car; buttons
        // on top handle their own touches.
        gameScreen.setOnTouchListener(touchListener);
        gameScreen.setBackgroundColor(0x00000000);
        base.setVisibility(View.INVISIBLE);

        // Health bars sit at the bottom-right: healthSpaceY is the gap from the right edge and
        // healthSpaceX is the gap from the bottom and between bars. With unit 168.75 the first bar
        // is 236.25 wide at x = 1599.375.
        float healthW = 1.4f * unit, healthH = 0.3f * unit, healthSpaceX = 0.05f * unit, healthSpaceY = 0.5f * unit;
        bloodBars.clear();
        // Crash and jump packs get no health bars, boxer gets three (the player's at the right and
        // two to its left), and the other packs get one.
        if (pack != gamePack.packCrash && pack != gamePack.packJump) {
            bloodBars.add(new bloodBar(this, gameScreen, scrW - sideMargin - healthW - healthSpaceY,
                    scrH - healthH - healthSpaceX, healthW, healthH));
            if (pack == gamePack.packBoxer) {
                bloodBars.add(new bloodBar(this, gameScreen, scrW - sideMargin -
                        healthSpaceX - healthW * 2 - healthSpaceY, scrH - healthH - healthSpaceX,
                        healthW, healthH));
                bloodBars.add(new bloodBar(this, gameScreen, scrW - sideMargin -
                        healthSpaceX * 2 - healthW * 3 - healthSpaceY, scrH - healthH - healthSpaceX,
                        healthW, healthH));
            }
        }

        pauseLayer.setVisibility(View.INVISIBLE);
        pauseLayer.setBackgroundColor(0);
        pausedText = addText(pauseLayer, "Paused", 0, scrH * 0.2f, scrW, scrH * 0.1f,
                scrH * 0.08f, 0xffffffff);
        float resumeSize = unit * 1.2f;
        resumeButton = addButton(pauseLayer, resumeClick, R.drawable.resume,
                (scrW - resumeSize) / 2, scrH / 2 - resumeSize * 0.5f, resumeSize, resumeSize, 0);
        // Back, replay and next sit in a row 1.5 units apart, 1.25 units below the screen center.
        float menuY = scrH / 2 + unit * 1.25f + topMargin * 0.3f;
        float menuX = (scrW - unit * 4) / 2;
        addButton(pauseLayer, backToMenu, R.drawable.back,
                menuX, menuY, unit, unit, 0);
        addButton(pauseLayer, replayClick, R.drawable.replay,
                menuX + unit * 1.5f, menuY, unit, unit, 0);
        addButton(pauseLayer, nextClick, R.drawable.next,
                menuX + unit * 1.5f * 2, menuY, unit, unit, 0);

        rotateIcon = addImage(base, R.drawable.rotate,
                scrW / 2 - unit * 0.75f, scrH - unit * 1.9f, unit * 1.8167f, unit * 1.5f);
        // The pause button uses a drawable parsed from XML and is drawn at 60% opacity.
        Button pauseButton = addXmlButton(base, pauseClick, R.xml.pause,
                0, 0, unit, unit, 0);
        pauseButton.setAlpha(0.6f);

        startText = addText(base, "start", 0, scrH * 0.28f, scrW, scrH * 0.1f,
                scrH * 0.08f, 0xffffffff);
        backArrow = addImage(base, R.drawable.arrow_back,
                sideMargin, scrH / 2 - unit / 2, unit, unit);
        // Only the cross, offroad and line packs get best-time text, stars, the time result and
        // the stuck and big-wheel hints; the other packs get a plain win message.
        if (hasTimedResult()) {
            bestText = addText(base, "best", 0, scrH * 0.38f, scrW, scrH * 0.1f,
                    scrH * 0.05f, 0xffffffff);
            upArrow = addImage(base, R.drawable.arrow_up,
                    scrW - unit - sideMargin, scrH / 2 - unit / 2, unit, unit);
            // The line pack gets no add-blood hint icon.
            if (pack != gamePack.packLine) {
                addBloodIcon = addImage(base, R.drawable.add_blood,
                        scrW - unit * 1.9f - sideMargin, scrH - unit * 1.9f,
                        unit * 1.8167f, unit * 1.5f);
            }

            // Three stars of size r sit 1.5r apart, centered on the screen and above its middle;
            // the time and best-time texts go below them.
            float r = 0.15f * scrH, starY = scrH / 2 - r * 1.2f;
            passedTextY = scrH * 0.2f;
            failOffsetY = scrH * 0.08f;
            passedText = addText(base, "passed", 0, passedTextY, scrW, scrH * 0.1f, scrH * 0.08f, 0xffff4d00);
            timeText = addText(base, "time", 0, starY + r * 1.1f, scrW, scrH * 0.1f, scrH * 0.066f, 0xffffffff);
            bestTimeText = addText(base, "best", 0, starY + r + scrH * 0.1f, scrW, scrH * 0.1f, scrH * 0.05f, 0xffffffff);
            star1 = addImage(base, R.drawable.star, (scrW - r) / 2 - r * 1.5f, starY, r, r);
            star2 = addImage(base, R.drawable.star, (scrW - r) / 2, starY, r, r);
            star3 = addImage(base, R.drawable.star, (scrW - r) / 2 + r * 1.5f, starY, r, r);
            stuckText = addText(base, "You maybe stuck, you can pause and retry.", 0, scrH * 0.6f,
                    scrW, scrH * 0.1f, scrH * 0.06f, 0xffffffff);
            bigWheelText = addText(base, "Please use big wheel cars in these levels.", 0, scrH * 0.6f,
                    scrW, scrH * 0.1f, scrH * 0.06f, 0xffffffff);
        } else {
            passedText = addText(base, "You Win !!", 0, scrH * 0.28f,
                    scrW, scrH * 0.1f, scrH * 0.08f, 0xffff4d00);
            // The crash pack gets three jump buttons on the right with ids 3, 2 and 1 from top to
            // bottom; jumpClick passes the id to the native jump.
            if (pack == gamePack.packCrash) {
                // With no side margin the buttons are inset by 0.1 unit from the right edge.
                float x = scrW - unit - (sideMargin == 0 ? unit * 0.1f : 0) - sideMargin;
                float jumpButtonY = scrH / 2 - unit * 0.25f;
                Button b = addXmlButton(base, jumpClick, R.xml.btnarrowup3, x, jumpButtonY, unit, unit, 3);
                b.setAlpha(0.6f);
                b = addXmlButton(base, jumpClick, R.xml.btnarrowup2, x, jumpButtonY + unit * 1.1f, unit, unit, 2);
                b.setAlpha(0.6f);
                b = addXmlButton(base, jumpClick, R.xml.btnarrowup1, x, jumpButtonY + unit * 2.2f, unit, unit, 1);
                b.setAlpha(0.6f);
            } else {
                upArrow = addImage(base, R.drawable.arrow_up,
                        scrW - unit - sideMargin, scrH / 2 - unit / 2, unit, unit);
            }
        }

        bringAdToFront();
    }

    /**
     * Called before the game screen is rebuilt. Views that the next pack does not create keep
     * these nulls, and the null checks in updateGame, showLevelStartUi and setResultVisibility
     * rely on that.
     */
    void clearViews() {

        startText = null;
        bestText = null;
        passedText = null;
        timeText = null;
        bestTimeText = null;
        stuckText = null;
        bigWheelText = null;
        star1 = null;
        star2 = null;
        star3 = null;
        backArrow = null;
        upArrow = null;
        rotateIcon = null;
        addBloodIcon = null;
        pausedText = null;
        resumeButton = null;
        pauseLayer = null;
    }

    /**
     * Does nothing until a pack screen exists. colorId must be below the number of swatches (12)
     * because it indexes colorButtons.
     */
    void updateCarColor() {
        if (colorSelect != null) {
            setNowCarColorID(colorId);
            jButton btn = colorButtons.get(colorId);
            colorSelect.setX(btn.getX() - colorSelectInset);
        }
    }

    /**
     * Posted to the UI thread. carSelect stays null until the first buildCarList, so earlier calls
     * do nothing.
     */
    void updateCarSelect(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (carSelect != null) {
                    jButton btn = carButtons.get(id);
                    carSelect.setX(btn.getX() - carSelectInset);
                }
            }
        });
    }

    String colorKey(int id) {
        // One key per car, for example "carColor3".
        return String.format("carColor%d", id);
    }

    View.OnClickListener colorClick = new View.OnClickListener() {
        @Override
        public void onClick(final View b) {
            showInterstitial(true);
            // The swatch id is the color id; the choice is saved for the current car only.
            colorId = b.getId();
            updateCarColor();
            prefsEditor.putInt(colorKey(carId), colorId);
            prefsEditor.apply();
        }
    };

    /**
     * Only timed packs show stars. Each level button starts with three children (cover, image and
     * number label), so any child beyond three is an existing star, and the loop adds only the
     * missing ones; calling this again after a level does not duplicate stars.
     */
    void updateStars() {
        if (!hasTimedResult()) return;
        // The stars are a quarter of the button height, spaced 1.5 sizes apart (1.2 in the line
        // pack). x centers the row of three, which is 2 * spacing + size wide: for btnW 240 and
        // btnH 168.75 that is 168.75, so x = 35.625.
        float starSize = btnH / 4, starSpacing = starSize * 1.5f;
        if (pack == gamePack.packLine) {
            starSpacing = starSize * 1.2f;
        }
        float x = (btnW - (starSpacing * 3 - (starSpacing - starSize))) / 2;
        for (int i = 0; i < levelButtons.size(); ++i) {
            // A stored time of 0 means the level has no recorded time, so it gets no stars.
            float time = prefs.getFloat(levelTimeKey(i), 0);
            if (time > 0) {
                jButton btn = levelButtons.get(i);
                int count = getStarNum(time, i);
                for (int j = Math.max(0, btn.getChildCount() - 3); j < count; ++j) {
                    addImage(btn, R.drawable.star_small, x + j * starSpacing, btnH - starSize, starSize, starSize);
                }
            }
        }
    }

    String levelTimeKey(int id) {
        // One best-time key per pack ordinal and level index; for example, ordinal 2 and level 4
        // give "LTRK2_4".
        return String.format("LTRK%d_%d", pack.ordinal(), id);
    }

    View.OnClickListener resumeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resuming needs a loaded banner, like starting a level.
            if (!isAdReady()) return;
            if (bannerAd != null) bannerAd.setVisibility(View.INVISIBLE);
            gravityListener.startListen();
            resume();
            // The time spent paused does not count towards the level time.
            levelStartTime += System.currentTimeMillis() - pauseStartTime;
            // Hides the resume button, the Paused text and the pause layer.
            setLevelButtonsVisibility(View.INVISIBLE);
        }
    };

    View.OnClickListener pauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null view, as sent by onPause, skips the interstitial.
            if (v != null) showInterstitial(true);
            // Stops native timing and every looping sound, which also stops gravity listening.
            stopTimerAvoidQuake();
            stopSounds();
            if (startText != null) startText.setVisibility(View.INVISIBLE);
            if (bestText != null) bestText.setVisibility(View.INVISIBLE);
            // A second pause, as when leaving the app while paused, keeps the first pause's start.
            if (pausedText.getVisibility() != View.VISIBLE) pauseStartTime = System.currentTimeMillis();
            // Shows the resume button and the Paused text, and the pause layer with its dim
            // background.
            setLevelButtonsVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener jumpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button id, 1 to 3, selects which jump the native side performs.
            jump(v.getId());
        }
    };

    /**
     * Toggles the resume button and the Paused text together with the pause layer.
     */
    void setLevelButtonsVisibility(int visibility) {
        resumeButton.setVisibility(visibility);
        pausedText.setVisibility(visibility);
        setPauseVisibility(visibility);
    }

    /**
     * Also toggles the pause layer, so back, replay and next appear together with the result.
     */
    void setResultVisibility(int visibility) {
        passedText.setVisibility(visibility);
        if (timeText != null) timeText.setVisibility(visibility);
        if (bestTimeText != null) bestTimeText.setVisibility(visibility);
        if (star1 != null) star1.setVisibility(visibility);
        if (star2 != null) star2.setVisibility(visibility);
        if (star3 != null) star3.setVisibility(visibility);
        setPauseVisibility(visibility);
    }

    /**
     * Reads the visibility of pausedText and passedText, so callers must set those first. The
     * layer is dimmed with half-transparent black while paused or while a timed pack shows its
     * result; otherwise it is transparent.
     */
    void setPauseVisibility(int visibility) {
        pauseLayer.setVisibility(visibility);
        if (pausedText.getVisibility() != View.VISIBLE &&
            (!hasTimedResult() || passedText.getVisibility() != View.VISIBLE)) {
            pauseLayer.setBackgroundColor(0x00000000);
        } else {
            pauseLayer.setBackgroundColor(0x80000000);
        }
    }

    /**
     * Used for the win and fail messages, which also bring up the pause layer with its buttons.
     */
    void setPassedVisibility(int visibility) {
        passedText.setVisibility(visibility);
        setPauseVisibility(visibility);
    }

    void showLevelStartUi() {
        // The hint icons show only on the first level of a pack.
        if (levelId < 1) {
            if (rotateIcon != null) rotateIcon.setVisibility(View.VISIBLE);
            if (addBloodIcon != null) addBloodIcon.setVisibility(View.VISIBLE);
            if (backArrow != null) backArrow.setVisibility(View.VISIBLE);
            if (upArrow != null) upArrow.setVisibility(View.VISIBLE);
        } else {
            if (rotateIcon != null) rotateIcon.setVisibility(View.INVISIBLE);
            if (addBloodIcon != null) addBloodIcon.setVisibility(View.INVISIBLE);
            if (backArrow != null) backArrow.setVisibility(View.INVISIBLE);
            if (upArrow != null) upArrow.setVisibility(View.INVISIBLE);
        }
        // The big-wheel hint shows in timed packs for car ids from bigWheelMinCarId upward.
        if (hasTimedResult() && carId >= bigWheelMinCarId()) {
            if (bigWheelText != null) bigWheelText.setVisibility(View.VISIBLE);
        } else {
            if (bigWheelText != null) bigWheelText.setVisibility(View.INVISIBLE);
        }
        // updateGame subtracts each frame's elapsedTime from these timers: the start text hides
        // after 0.75 and the hints after 1.5.
        startTextTimer = 0.75f;
        arrowHideTimer = 1.5f;
        startText.setVisibility(View.VISIBLE);
        startText.setText(String.format("Level %d start", levelId + 1));
        if (bestText != null) {
            bestText.setVisibility(View.INVISIBLE);
            // The stored best is rounded to hundredths before being shown; 0 means no record, so
            // the text stays hidden.
            float time = round2(prefs.getFloat(levelTimeKey(levelId), 0));
            if (time > 0) {
                bestText.setVisibility(View.VISIBLE);
                bestText.setText(String.format("Best time: %.2f", time));
            }
        }
        if (stuckText != null) stuckText.setVisibility(View.INVISIBLE);
        // Both calls end in setPauseVisibility, which hides the pause layer once the Paused and
        // result texts are hidden.
        setLevelButtonsVisibility(View.INVISIBLE);
        setResultVisibility(View.INVISIBLE);
        gravityListener.startListen();
        // Resets the finger count so that auto-drive in updateGame starts again.
        touchCount = 0;
        // Starts the wall-clock level timer that updateGame reads on a win.
        levelStartTime = System.currentTimeMillis();
    }

    void prepareLevel() {
        // Posted to the UI thread because waitAvoidQuake calls this from a Timer thread. Native
        // timing and sounds stop and the start UI is reset before retryLevel restarts the level on
        // the native side.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                stopSounds();
                showLevelStartUi();
                retryLevel(levelId);
                if (pack == gamePack.packBoxer) {
                    // Boxer levels use three bars; the third is hidden on the first two levels.
                    // Each bar takes its car's color from the native side, so the car count must
                    // not be above the three bars.
                    bloodBar thirdBar = bloodBars.get(2);
                    if (levelId < 2) {
                        thirdBar.setVisibility(View.INVISIBLE);
                    } else {
                        thirdBar.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < getAllCarsSize(); ++i) {
                        bloodBars.get(i).setColor(getCarColor(i));
                    }
                }
            }
        });
    }

    // polls the native quake delay and restarts the level once it has run out
    void waitAvoidQuake() {
        stopTimerAvoidQuake();
        // The check runs every 10 ms on the Timer's own thread. Cancelling both the task and the
        // Timer once the delay has run out ends that thread.
        final Timer waitTimer = new Timer();
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getAvoidQuakeDec() <= 0) {
                    prepareLevel();
                    cancel();
                    waitTimer.cancel();
                }
            }
        }, 0, 10);
    }

    View.OnClickListener replayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isAdReady()) return;
            if (bannerAd != null) bannerAd.setVisibility(View.INVISIBLE);
            // While paused the level restarts at once; after a win or fail the restart waits for
            // the native delay.
            if (pausedText.getVisibility() == View.VISIBLE) {
                prepareLevel();
            } else {
                waitAvoidQuake();
            }
        }
    };

    View.OnClickListener nextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isAdReady()) return;
            if (bannerAd != null) bannerAd.setVisibility(View.INVISIBLE);
            ++levelId;
            // Wraps past the last level to the first. With 20 levels, index 19 becomes 20 % 20 =
            // 0.
            levelId %= getShaderNum();
            waitAvoidQuake();
        }
    };

    View.OnClickListener backToMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null view, as sent by onPause, onBackPressed and the network dialog, skips the
            // interstitial.
            if (v != null) showInterstitial(true);
            scrollCarListToCurrent();
            if (gameScreen != null) gameScreen.setVisibility(View.INVISIBLE);
            if (helpScreen != null) helpScreen.setVisibility(View.INVISIBLE);
            if (packScreen != null) packScreen.setVisibility(View.VISIBLE);
            if (pauseLayer != null) pauseLayer.setVisibility(View.INVISIBLE);
            stopTimer();
            stopSounds();
            // Adds star icons for any times saved during the level.
            updateStars();
        }
    };

    boolean hasTimedResult() {
        // The three packs that record times, show stars and auto-drive whenever no finger is down.
        return (pack == gamePack.packCross || pack == gamePack.packOffroad || pack == gamePack.packLine);
    }

    View.OnClickListener levelClick = new View.OnClickListener() {
        @Override
        public void onClick(View b) {
            // A level starts only with a loaded banner and native init complete.
            if (!isAdReady() || !getIniOK()) return;
            if (bannerAd != null) bannerAd.setVisibility(View.INVISIBLE);
            levelId = b.getId();
            packScreen.setVisibility(View.INVISIBLE);
            gameScreen.setVisibility(View.VISIBLE);
            prepareLevel();
        }
    };

    /**
     * Number of fingers on the game screen; auto-drive in updateGame runs only while it is 0.
     */
    int touchCount = 0;

    /**
     * A press on the right half triggers a jump on each new finger. A press on the left half sends
     * shiftDrive(-1), and lifting a finger there sends shiftDrive(1). The pointer index comes from
     * the action bits, so a second finger is handled by its own position.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = event.getPointerId(pointerIndex);
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    ++touchCount;
                    int index = event.findPointerIndex(pointerId);
                    if (event.getX(index) > scrW / 2) {
                        jumpTouch();
                    } else {
                        shiftDrive(-1);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Kept at 0 or above if more ups than downs arrive, for example after a
                    // cancel.
                    touchCount = Math.max(0, --touchCount);
                    int upIndex = event.findPointerIndex(pointerId);
                    if (event.getX(upIndex) <= scrW / 2) {
                        shiftDrive(1);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Every call also requests a new banner. The result is the flag's value at call time, so after
     * a failure, actions stay blocked until a later banner load succeeds.
     */
    boolean isAdReady() {
        if (!adLoaded) {
            showNetworkDialog();
        }
        loadBannerAd();
        return adLoaded;
    }


    //////////////  sound  //////////////

    private volatile SoundPool soundPool = null;

    void initSound() {
        // Runs once, on the init Timer thread; later calls return at once.
        if (soundPool != null) return;
        SoundPool pool;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The builder is used from Lollipop on; older versions use the constructor with the
            // music stream. Both allow 64 streams at once.
            pool = new SoundPool.Builder().setMaxStreams(64).build();
        } else {
            pool = new SoundPool(64, AudioManager.STREAM_MUSIC, 0);
        }
        int preId = -1, id = -1;
        for (int i = 0; i < getAllSoundsNum(); ++i) {
            String soundFname = getSoundFName(i);
            int rid = rawResourceId(soundFname);
            // Adjacent table entries with the same raw resource share one loaded sound id; the
            // same file in entries that are not adjacent is loaded again.
            if (rid != preId) {
                id = pool.load(this, rid, 0);
            }
            setSoundID(i, id);
            preId = rid;
        }
        // The pool is published only once every sound id is set, as frameMove on the native
        // thread starts using it then.
        soundPool = pool;
        // The sensor setup happens here, so gravityListener exists only after native init has
        // completed.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gravityListener = new gravitySensor();
    }

    void stopSounds() {
        // Only looping sounds (loop -1) are stopped; one-shot sounds play to their end. soundPool
        // must already be set.
        for (int i = 0, num = getAllSoundsNum(); i < num; ++i) {
            if (getLoop(i) == -1) {
                soundPool.stop(getStreamID(i));
            }
        }
        gravityListener.stopListen();
    }


    //////////////  game UI  //////////////

    TextView startText = null;
    TextView bestText = null;
    /**
     * Selected car index, used in carButtons and defaultColorIds and in the car-color preference
     * keys.
     */
    int carId = 0;
    TextView passedText = null;
    TextView timeText = null;
    TextView bestTimeText = null;
    TextView stuckText = null;
    TextView bigWheelText = null;
    ImageView star1 = null;
    ImageView star2 = null;
    ImageView star3 = null;
    ImageView backArrow = null;
    ImageView upArrow = null;
    ImageView rotateIcon = null;
    ImageView addBloodIcon = null;
    TextView pausedText = null;
    jButton resumeButton = null;
    RelativeLayout pauseLayer = null;

    /**
     * A RelativeLayout used as a button. A half-transparent black cover shows while it is pressed,
     * and click listeners still fire because the touch handler returns false.
     */
    class jButton extends RelativeLayout {
        /**
         * Added first in initButton; the image constructor brings it to the front so it stays
         * above the image.
         */
        RelativeLayout cover;

        public jButton(Context context, RelativeLayout layout, float x, float y, float w, float h, int color) {
            super(context);
            initButton(context, layout, x, y, w, h);
            setBackgroundColor(color);
        }

        public jButton(Context context, RelativeLayout layout, int rid, float x, float y, float w, float h) {
            super(context);
            initButton(context, layout, x, y, w, h);
            // After construction the image button has two children, the cover and the image.
            addImage(this, rid, 0, 0, w, h);
            cover.bringToFront();
        }

        void initButton(Context context, RelativeLayout layout, float x, float y, float w, float h) {
            layout.addView(this, new FrameLayout.LayoutParams((int) w, (int) h));
            setX(x);
            setY(y);
            // The cover fills the button and stays hidden until a press.
            addView(cover = new RelativeLayout(context), new FrameLayout.LayoutParams((int) w,
                    (int) h));
            cover.setBackgroundColor(0x80000000);
            cover.setVisibility(INVISIBLE);
            setOnTouchListener(touchBtn);
        }

        View.OnTouchListener touchBtn = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cover.setVisibility(VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                    cover.setVisibility(INVISIBLE);
                }
                // Returning false leaves the event to the view's normal handling, so clicks still
                // reach the OnClickListener.
                return false;
            }
        };
    }

    /**
     * Health bar: a border image with an inner colored bar inset by 12% of the height on each
     * side.
     */
    class bloodBar extends RelativeLayout {
        float width, height;
        float blank;
        float barW;
        ImageView border;
        RelativeLayout bar;

        public bloodBar(Context context, RelativeLayout layout, float x, float y, float w, float h) {
            super(context);
            width = w;
            height = h;
            layout.addView(this, new FrameLayout.LayoutParams((int) width, (int) height));
            setX(x);
            setY(y);
            setBackgroundColor(0x00000000);
            border = addImage(this, R.drawable.health_bar_back, 0, 0, width, height);
            blank = height * 0.12f;
            bar = new RelativeLayout(context);
            barW = width - blank * 2;
            addView(bar, new FrameLayout.LayoutParams((int) barW, (int) (height - blank * 2)));
            bar.setBackgroundColor(0xffff4d00);
            bar.setX(blank);
            bar.setY(blank);
        }

        /**
         * The value 1 fills the bar and 0 empties it. Scaling happens about the center, and the x
         * shift keeps the right edge at blank + barW, so the bar shrinks towards the right: with
         * barW 200 and 0.5, the visible bar runs from blank + 100 to blank + 200.
         */
        public void setBlood(float blood) {
            bar.setScaleX(blood);
            bar.setX(blank + (1 - blood) * 0.5f * barW);
        }

        public void setColor(int color) {
            bar.setBackgroundColor(color);
        }
    }

    /**
     * Ordinals are sent to setPack and used in best-time keys, and the main menu's ids 1..6 map to
     * these by ordinal, so reordering the constants changes both.
     */
    enum gamePack {
        packNull,
        packCross,
        packOffroad,
        packLine,
        packCrash,
        packBoxer,
        packJump
    }

    /**
     * Index 0 is the player's bar; in the boxer pack, indexes 1 and 2 follow native car indexes 1
     * and 2.
     */
    ArrayList<bloodBar> bloodBars = new ArrayList<>();

    float startTextTimer = -1;
    /**
     * Runs on the UI thread once per frame via frameMove. It does nothing in native state 0 or
     * without a player car, and otherwise runs the HUD timers, health bars, auto-drive and the win
     * or fail handling.
     */
    void updateGame(float elapsedTime) {
        int state = getStateStop0start1win2fail3();
        if (state == 0 || getPlayerCarIsNULL()) return;
        if (startTextTimer > 0) {
            startTextTimer -= elapsedTime;
            if (startTextTimer <= 0) {
                if (startText != null) startText.setVisibility(View.INVISIBLE);
                if (bestText != null) bestText.setVisibility(View.INVISIBLE);
            }
        }
        if (arrowHideTimer > 0) {
            arrowHideTimer -= elapsedTime;
            if (arrowHideTimer <= 0) {
                if (rotateIcon != null) rotateIcon.setVisibility(View.INVISIBLE);
                if (addBloodIcon != null) addBloodIcon.setVisibility(View.INVISIBLE);
                if (upArrow != null) upArrow.setVisibility(View.INVISIBLE);
                if (backArrow != null) backArrow.setVisibility(View.INVISIBLE);
                if (bigWheelText != null) bigWheelText.setVisibility(View.INVISIBLE);
            }
        }
        if (bloodBars.size() > 0) {
            // Health values go straight into setBlood, which expects a fraction from 0 to 1.
            bloodBars.get(0).setBlood(getPlayerCarHealth());
            int carNum = getAllCarsSize();
            if (carNum > 0 && pack == gamePack.packBoxer) {
                for (int i = 1; i < carNum; ++i) {
                    bloodBars.get(i).setBlood(getCarHealth(i));
                }
            }
        }
        // Once a result or fail message shows, the result code below is skipped. The best time is
        // therefore saved and the interstitial tried only on the frame when the message first
        // appears, and a car with health left gets shiftDrive(0).
        if (passedText.getVisibility() == View.VISIBLE) {
            if (getPlayerCarHealth() > 0) {
                shiftDrive(0);
            }
            return;
        } else {
            if (hasTimedResult()) {
                // The stuck hint follows the native stuck time but never shows in the line pack.
                if (getPlayerCarStuckTime() > 0 && pack != gamePack.packLine) {
                    stuckText.setVisibility(View.VISIBLE);
                } else {
                    stuckText.setVisibility(View.INVISIBLE);
                }
                // Timed and boxer packs drive forward by themselves whenever no finger is down.
                if (getPlayerCarHealth() > 0 && touchCount == 0) {
                    shiftDrive(1);
                }
            } else if (pack == gamePack.packCrash || pack == gamePack.packJump) {
                if (getPlayerCarHealth() > 0) {
                    // In crash and jump packs the car drives forward until its native x reaches 5,
                    // then shiftDrive(0) is sent.
                    if (getPlayerCarX() < 5) {
                        if (touchCount == 0) {
                            shiftDrive(1);
                        }
                    } else {
                        shiftDrive(0);
                    }
                }
            } else if (pack == gamePack.packBoxer) {
                if (getPlayerCarHealth() > 0 && touchCount == 0) {
                    shiftDrive(1);
                }
            }
        }
        if (hasTimedResult()) {
            float passedY = passedTextY;
            if (state == 2) {
                // The elapsed time is measured on the wall clock from levelStartTime, which resume
                // moves past the paused time, and rounded to hundredths. For example, 12345 ms
                // becomes 12.35.
                float time = round2((System.currentTimeMillis() - levelStartTime) / 1000f);
                setResultVisibility(View.VISIBLE);
                // A stored 0 means no record, so a first run reports "passed" rather than a broken
                // best time.
                float originalBest = round2(prefs.getFloat(levelTimeKey(levelId), 0));
                if (time < originalBest) {
                    passedText.setText(String.format("Level %d best time broken", levelId + 1));
                } else {
                    passedText.setText(String.format("Level %d passed", levelId + 1));
                }
                timeText.setText(String.format("Your time: %.2f", time));
                int levelStars = getStarNum(time, levelId);
                star1.setVisibility(View.INVISIBLE);
                star2.setVisibility(View.INVISIBLE);
                star3.setVisibility(View.INVISIBLE);
                if (levelStars == 1) {
                    star1.setVisibility(View.VISIBLE);
                } else if (levelStars == 2) {
                    star1.setVisibility(View.VISIBLE);
                    star2.setVisibility(View.VISIBLE);
                } else if (levelStars == 3) {
                    star1.setVisibility(View.VISIBLE);
                    star2.setVisibility(View.VISIBLE);
                    star3.setVisibility(View.VISIBLE);
                }
                bestTimeText.setVisibility(View.VISIBLE);
                // With fewer than three stars the text shows the time needed for the next star.
                // With three stars it shows the old best when this run was slower, and nothing
                // otherwise.
                if (levelStars < 3) {
                    bestTimeText.setText(String.format("%d star time: %.2f", levelStars + 1, getStarTime(levelStars + 1, levelId)));
                } else if (time > originalBest && originalBest != 0) {
                    bestTimeText.setText(String.format("Best time: %.2f", originalBest));
                } else {
                    bestTimeText.setVisibility(View.INVISIBLE);
                }
                // The time is saved only when there was no record or the old one was beaten.
                if (originalBest == 0 || time < originalBest) {
                    prefsEditor.putFloat(levelTimeKey(levelId), time);
                    prefsEditor.apply();
                }
            } else if (state == 3) {
                passedText.setText("Failed !");
                // The fail message sits failOffsetY lower than the win message; passedText's y is
                // set again on every frame of this branch.
                passedY = failOffsetY + passedTextY;
                setPassedVisibility(View.VISIBLE);
            }
            passedText.setY(passedY);
        } else {
            if (state == 2) {
                passedText.setText("You Win !!");
                setPassedVisibility(View.VISIBLE);
            } else if (state == 3) {
                passedText.setText("Failed !");
                setPassedVisibility(View.VISIBLE);
            }
        }
        if (passedText.getVisibility() == View.VISIBLE) {
            // Tries an interstitial on the frame where a result or fail message first appears.
            showInterstitial(true);
        }
    }


    //////////////  ads  //////////////

    void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // The timestamp marks the request, not a successful load, and starts the 45-second window
        // in showInterstitial.
        lastInterstitialTime = System.currentTimeMillis();
    }

    void loadBannerAd() {
        // The banner exists only once the main menu is built.
        if (bannerAd != null) bannerAd.loadAd(new AdRequest.Builder().build());
    }

    void bringAdToFront() {
        if (bannerAd != null) bannerAd.bringToFront();
    }

    /**
     * With adAllowed false, a loaded ad and a last request 50 s ago, the ad shows. If the ad is
     * not loaded after 50 s, a new request is made and the window starts again. The banner is
     * hidden while an interstitial shows and made visible otherwise.
     */
    void showInterstitial(boolean reloadBanner) {
        if (reloadBanner) loadBannerAd();
        // After 45 seconds, an interstitial can show even if adAllowed is false, and a missing ad
        // is requested again.
        boolean force = System.currentTimeMillis() - lastInterstitialTime > 45 * 1000;
        boolean shown = false;
        if (interstitialAd.isLoaded()) {
            if (force || adAllowed) {
                if (bannerAd != null) bannerAd.setVisibility(View.INVISIBLE);
                interstitialAd.show();
                shown = true;
                adAllowed = false;
            }
        } else if (force) {
            loadInterstitialAd();
        }
        if (!shown) {
            if (bannerAd != null) bannerAd.setVisibility(View.VISIBLE);
        }
    }


    //////////////  states  //////////////

    long levelStartTime;
    long pauseStartTime;
    /**
     * Counts down in updateGame; the hint icons hide when it reaches 0.
     */
    float arrowHideTimer = -1;


    //////////////  UI common  //////////////

    int difference(int a, int b) {
        if (a > b) return a - b;
        return b - a;
    }

    /**
     * Full-screen layers are opaque black and clickable, so touches on a layer do not reach layers
     * beneath it.
     */
    RelativeLayout addFullLayer(RelativeLayout base) {
        RelativeLayout layer = new RelativeLayout(this);
        base.addView(layer, new FrameLayout.LayoutParams((int) scrW, (int) scrH));
        layer.setBackgroundColor(0xff000000);
        layer.setClickable(true);
        return layer;
    }

    /**
     * Rounds to hundredths by adding 0.5 before truncating: 3.456 becomes 345.6 + 0.5 = 346.1,
     * truncated to 346, which is 3.46.
     */
    float round2(float f) {
        return (int) (f * 100 + 0.5f) / 100f;
    }

    /**
     * Returns 11, matching the 11 entries of defaultColorIds.
     */
    int carCount() {
        return difference(811, 800);
    }

    /**
     * Returns 12, matching the 12 RGB triples in carColorRgb.
     */
    int colorCount() {
        return difference(1012, 1000);
    }

    /**
     * Looks up a generated drawable id by field name through reflection, for example "pack3". It
     * returns -1 when no such field exists.
     */
    int drawableId(String name) {
        try {
            return R.drawable.class.getDeclaredField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    public int rawResourceId(String name) {
        try {
            // The name is lower-cased first because the native sound file names may differ in case
            // from the raw resource names.
            return R.raw.class.getDeclaredField(name.toLowerCase()).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only for
        // a while.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    jButton addColorButton(RelativeLayout layout, View.OnClickListener listener, float x,
                           float y, float width, float height, int color) {
        // Color buttons get no view id here; enterPack sets their color id afterwards.
        jButton btn = new jButton(this, layout, x, y, width, height, color);
        btn.setOnClickListener(listener);
        return btn;
    }

    jButton addButton(RelativeLayout layout, View.OnClickListener listener, int rid, float x, float y,
                      float width, float height, int id) {
        jButton btn = new jButton(this, layout, rid, x, y, width, height);
        btn.setOnClickListener(listener);
        // The id is how listeners tell buttons apart: pack number, level index, car index, or 0
        // for single buttons.
        btn.setId(id);
        return btn;
    }

    Button addXmlButton(RelativeLayout layout, View.OnClickListener listener, int xid, float x,
                        float y, float width, float height, int id) {
        Button btn = new Button(this);
        btn.setOnClickListener(listener);
        layout.addView(btn, (int) width, (int) height);
        btn.setX(x);
        btn.setY(y);
        Drawable drawable = null;
        // Parses the XML resource as a drawable; on any failure the button gets no background.
        try {
            Resources res = getResources();
            XmlResourceParser parser = res.getXml(xid);
            drawable = Drawable.createFromXml(res, parser);
        } catch (Exception e) {}
        btn.setBackground(drawable);
        btn.setId(id);
        return btn;
    }

    TextView addText(RelativeLayout layout, String text, float x, float y, float width,
                     float height, float fontSize, int textColor) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView, (int) width, (int) height);
        textView.setX(x);
        textView.setY(y);
        // fontSize is given in pixels and setTextSize takes scaled units, so it is divided by
        // density; the two match when the system font scale is 1.
        textView.setTextSize(fontSize / density);
        textView.setTextColor(textColor);
        textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        return textView;
    }

    ImageView addImage(RelativeLayout layout, int rid, float x, float y, float width,
                       float height) {
        ImageView img = new ImageView(this);
        layout.addView(img, (int) width, (int) height);
        img.setX(x);
        img.setY(y);
        // FIT_XY stretches the image to the given box, ignoring its aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setImageResource(rid);
        return img;
    }


    //////////////  init  //////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        // Hides the system bars again whenever their visibility changes, for example after the
        // user swipes them in.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        hideSystemUi();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finished level (2 or 3) returns to the pack screen, a running one (1) is paused, and
        // any other state leaves the screens as they are.
        int state = getStateStop0start1win2fail3();
        if (state == 2 || state == 3) {
            backToMenu.onClick(null);
        } else if (state == 1) {
            pauseClick.onClick(null);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Requests a fresh banner when the activity comes back after being stopped.
        loadBannerAd();
    }

    @Override
    public void onDestroy() {
        // The native renderer is destroyed before the activity, and then the whole process exits.
        destroyJworkRender();
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost visible screen first: game, then pack, then help. From the
        // main menu it asks before quitting.
        if (gameScreen != null && gameScreen.getVisibility() == View.VISIBLE) {
            backToMenu.onClick(null);
        } else if (packScreen != null && packScreen.getVisibility() == View.VISIBLE) {
            backFromPack.onClick(null);
        } else if (helpScreen != null && helpScreen.getVisibility() == View.VISIBLE) {
            helpCloseClick.onClick(null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to quit ?");
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }
    }

    @SuppressLint("InflateParams")
    public void showUI() {
        // Does nothing once the popup exists.
        if (popup == null) {
            final Context host = this;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    contentView = layoutInflater.inflate(R.layout.activity_main, null);
                    // The game UI lives in a full-screen popup shown over an empty content view.
                    popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    RelativeLayout dummyLayout = new RelativeLayout(host);
                    ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    margin.setMargins(0, 0, 0, 0);
                    setContentView(dummyLayout, margin);
                    // The Mobile Ads SDK is initialized before buildMainMenu requests any ad; the
                    // completion callback is empty.
                    MobileAds.initialize(host, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
                    popup.showAtLocation(dummyLayout, Gravity.START | Gravity.TOP, 0, 0);
                    popup.update();
                    rootLayer = contentView.findViewById(R.id.baseView);
                    rootLayer.setBackgroundColor(0x00000000);

                    // Shows the loading layer while the native side initializes.
                    initScreenMetrics();

                    final Timer initTimer = new Timer();
                    initTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Checked every 10 ms on the Timer thread. When native init is ready,
                            // sounds load on that thread, the loading layer is swapped for the
                            // main menu on the UI thread, and the Timer stops.
                            if (getIniOK()) {
                                initSound();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rootLayer.removeView(loadingLayer);
                                        buildMainMenu();
                                    }
                                });
                                cancel();
                                initTimer.cancel();
                            }
                        }
                    }, 0, 10);
                }
            });
        }
    }

    public void frameMove(final float elapsedTime) {
        // Does nothing until initSound has published the pool.
        if (soundPool == null) return;
        for (int i = 0, num = getAllSoundsNum(); i < num; ++i) {
            int id = getSoundID(i);
            float volume = getVolume(i);
            int loop = getLoop(i);
            float rate = getRate(i);
            // A play signal restarts the sound: any earlier stream of the same entry is stopped
            // and the new stream id is stored back on the native side.
            if (getPlaySignal(i)) {
                int preID = getStreamID(i);
                if (preID >= 0) {
                    soundPool.stop(preID);
                }
                int streamID = soundPool.play(id, volume, volume,
                        getPriority(i),
                        loop, rate);
                setStreamID(i, streamID);
            }
            // Looping sounds (loop -1) are stopped on a stop signal, or otherwise get the current
            // volume and rate while the native side reports them playing.
            if (loop == -1) {
                int streamID = getStreamID(i);
                if (getStopSignal(i)) {
                    soundPool.stop(streamID);
                } else if (getIsPlaying(i)) {
                    soundPool.setVolume(streamID, volume, volume);
                    soundPool.setRate(streamID, rate);
                }
            }
        }
        // The UI update is posted to the UI thread, so it runs after the sound work and not on the
        // caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGame(elapsedTime);
            }
        });
    }


    //////////////  native  //////////////

    static {
        // Loads the native library when the class is first used, before any native method can be
        // called.
        System.loadLibrary("jworkNativeActivity");
    }
    /**
     * Used as the number of levels in the current pack.
     */
    public native int getShaderNum();

    public native int getAllSoundsNum();

    public native int getSoundID(int soundID);

    /**
     * Stores the SoundPool sound id loaded for one entry of the native sound table.
     */
    public native void setSoundID(int soundID, int streamID);

    public native int getStreamID(int soundID);

    public native void setStreamID(int soundID, int streamID);

    public native String getSoundFName(int soundID);

    public native boolean getPlaySignal(int soundID);

    public native float getVolume(int soundID);

    public native int getPriority(int soundID);

    public native int getLoop(int soundID);

    public native float getRate(int soundID);

    public native boolean getStopSignal(int soundID);

    public native boolean getIsPlaying(int soundID);

    public native void setNowCarID(int id);

    public native void setNowCarColorID(int id);

    public native float getScrW();

    public native float getScrH();

    public native void setPack(int packID);

    public native void setGravityVecX(float g);

    public native void setGravityVecY(float g);

    public native void setGravityVecZ(float g);

    /**
     * Sent -1 when the left half is pressed, 1 to drive forward, and 0 once a result shows or a
     * crash or jump car passes x = 5.
     */
    public native void shiftDrive(int state);

    public native void retryLevel(int levelID);

    public native void stopTimerAvoidQuake();

    public native void stopTimer();

    /**
     * waitAvoidQuake polls this until it reaches 0 or less before restarting the level.
     */
    public native int getAvoidQuakeDec();

    public native boolean getIniOK();

    public native void destroyJworkRender();

    /**
     * This code treats 0 as no game running, 1 as a level in progress, 2 as won and 3 as failed.
     */
    public native int getStateStop0start1win2fail3();

    public native float getPlayerCarStuckTime();

    public native float getPlayerCarX();

    public native float getPlayerCarHealth();

    public native int getAllCarsSize();

    public native float getCarHealth(int id);

    public native int getCarColor(int id);

    public native void jump(int id);

    public native void jumpTouch();

    public native boolean getPlayerCarIsNULL();

    public native void resume();

    /**
     * Maps a level time to a star count; updateGame treats 1 to 3 as stars shown.
     */
    public native int getStarNum(float time, int level);

    public native float getStarTime(int num, int level);
}
