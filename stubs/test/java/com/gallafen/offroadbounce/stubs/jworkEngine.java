// Stand-in for the game's native library libjworkNativeActivity (its engine: renderer, physics,
// sound table, levels), which is not rebuilt. A Robolectric shadow of jworkNativeActivity that
// answers its native methods with a plain world: it renders nothing. A level is a straight track
// that the player's car drives along; the engine thread's frames run on the main looper.
package com.gallafen.offroadbounce.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gallafen.offroadbounce.jwork.jworkNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(jworkNativeActivity.class)
public class jworkEngine extends shadowNativeActivity {
    static final int LEVELS = 4;
    static final int PACK_BOXER = 5;
    static final int ENGINE = 0, JUMP = 1, WIN = 2, FAIL = 3;
    static final String[] SOUND_NAMES = {"engine", "jump", "win", "fail"};
    static final int[] CAR_COLORS = {0xff40c0ff, 0xffff40a0, 0xffa0ff40};

    @RealObject
    jworkNativeActivity game;

    final Handler handler = new Handler(Looper.getMainLooper());
    volatile boolean iniOK = false;
    volatile int avoidQuake = 0;
    long lastFrame;

    int pack, carId, carColorId;
    int state = 0, level, carsSize;
    boolean playerNull = true, paused;
    float x, health, drive, stuckTime, length;
    float gravityX, gravityY, gravityZ;

    final int[] soundIds = {-1, -1, -1, -1};
    final int[] streamIds = {-1, -1, -1, -1};
    final boolean[] playSignals = new boolean[4];
    final boolean[] stopSignals = new boolean[4];
    boolean enginePlaying;

    final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // the native side's initialization is done once its first frame has run
            iniOK = true;
            long now = SystemClock.uptimeMillis();
            float elapsed = (now - lastFrame) / 1000f;
            lastFrame = now;
            step(elapsed);
            game.frameMove(elapsed);
            handler.postDelayed(this, 16);
        }
    };

    @Override
    protected void startNativeCode() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                game.showUI();
                lastFrame = SystemClock.uptimeMillis();
                handler.postDelayed(frame, 16);
            }
        });
    }

    void step(float elapsed) {
        if (avoidQuake > 0) --avoidQuake;
        if (state != 1 || paused) return;
        if (gravityZ >= 0) {
            x += drive * 4 * elapsed;
            stuckTime = 0;
        } else {
            // the device face down: the car lies on its roof
            stuckTime += elapsed;
        }
        if (x >= length) {
            state = 2;
            stopEngine();
            playSignals[WIN] = true;
        } else if (x < -1) {
            health = 0;
            state = 3;
            stopEngine();
            playSignals[FAIL] = true;
        }
    }

    void startEngine() {
        playSignals[ENGINE] = true;
        enginePlaying = true;
    }

    void stopEngine() {
        if (enginePlaying) stopSignals[ENGINE] = true;
        enginePlaying = false;
    }

    @Implementation
    protected void destroyJworkRender() {
        handler.removeCallbacks(frame);
    }

    @Implementation
    protected boolean getIniOK() {
        return iniOK;
    }

    @Implementation
    protected float getScrW() {
        return game.getResources().getDisplayMetrics().widthPixels;
    }

    @Implementation
    protected float getScrH() {
        return game.getResources().getDisplayMetrics().heightPixels;
    }

    //////////////  packs and cars  //////////////

    @Implementation
    protected void setPack(int packID) {
        pack = packID;
    }

    @Implementation
    protected int getShaderNum() {
        return LEVELS;
    }

    @Implementation
    protected void setNowCarID(int id) {
        carId = id;
    }

    @Implementation
    protected void setNowCarColorID(int id) {
        carColorId = id;
    }

    //////////////  the level  //////////////

    @Implementation
    protected void retryLevel(int levelID) {
        level = levelID;
        state = 1;
        playerNull = false;
        x = 0;
        health = 1;
        drive = 0;
        stuckTime = 0;
        paused = false;
        length = trackLength(levelID);
        carsSize = pack == PACK_BOXER ? (levelID < 2 ? 2 : 3) : 1;
        startEngine();
    }

    static float trackLength(int level) {
        return 10 + 2 * level;
    }

    @Implementation
    protected int getAllCarsSize() {
        return carsSize;
    }

    @Implementation
    protected boolean getPlayerCarIsNULL() {
        return playerNull;
    }

    @Implementation
    protected int getCarColor(int id) {
        return CAR_COLORS[id];
    }

    @Implementation
    protected void shiftDrive(int state) {
        drive = state;
    }

    @Implementation
    protected void jump(int id) {
        if (state != 1 || paused) return;
        x += id;
        playSignals[JUMP] = true;
    }

    @Implementation
    protected void jumpTouch() {
        jump(1);
    }

    @Implementation
    protected int getStateStop0start1win2fail3() {
        return state;
    }

    @Implementation
    protected float getPlayerCarX() {
        return x;
    }

    @Implementation
    protected float getPlayerCarHealth() {
        return health;
    }

    @Implementation
    protected float getCarHealth(int id) {
        if (id == 0) return health;
        return Math.min(1, 1 - x / length);
    }

    @Implementation
    protected float getPlayerCarStuckTime() {
        return stuckTime;
    }

    @Implementation
    protected void setGravityVecX(float g) {
        gravityX = g;
    }

    @Implementation
    protected void setGravityVecY(float g) {
        gravityY = g;
    }

    @Implementation
    protected void setGravityVecZ(float g) {
        gravityZ = g;
    }

    //////////////  timers  //////////////

    @Implementation
    protected void stopTimer() {
        state = 0;
        stopEngine();
    }

    @Implementation
    protected void stopTimerAvoidQuake() {
        paused = true;
        avoidQuake = 3;
        stopEngine();
    }

    @Implementation
    protected int getAvoidQuakeDec() {
        return avoidQuake;
    }

    @Implementation
    protected void resume() {
        paused = false;
        if (state == 1) startEngine();
    }

    //////////////  stars  //////////////

    @Implementation
    protected float getStarTime(int num, int level) {
        float par = trackLength(level) / 4;
        if (num >= 3) return par * 1.25f;
        if (num == 2) return par * 1.5f;
        return par * 2;
    }

    @Implementation
    protected int getStarNum(float time, int level) {
        int stars = 0;
        for (int n = 1; n <= 3; ++n) {
            if (time <= getStarTime(n, level)) ++stars;
        }
        return stars;
    }

    //////////////  sound table  //////////////

    @Implementation
    protected int getAllSoundsNum() {
        return SOUND_NAMES.length;
    }

    @Implementation
    protected String getSoundFName(int soundID) {
        return SOUND_NAMES[soundID];
    }

    @Implementation
    protected int getLoop(int soundID) {
        return soundID == ENGINE ? -1 : 0;
    }

    @Implementation
    protected int getPriority(int soundID) {
        return 1;
    }

    @Implementation
    protected float getVolume(int soundID) {
        return soundID == ENGINE ? 0.5f + 0.5f * Math.abs(drive) : 1;
    }

    @Implementation
    protected float getRate(int soundID) {
        return soundID == ENGINE ? 1 + 0.5f * Math.abs(drive) : 1;
    }

    @Implementation
    protected boolean getPlaySignal(int soundID) {
        boolean signal = playSignals[soundID];
        playSignals[soundID] = false;
        return signal;
    }

    @Implementation
    protected boolean getStopSignal(int soundID) {
        boolean signal = stopSignals[soundID];
        stopSignals[soundID] = false;
        return signal;
    }

    @Implementation
    protected boolean getIsPlaying(int soundID) {
        return soundID == ENGINE && enginePlaying;
    }

    @Implementation
    protected int getSoundID(int soundID) {
        return soundIds[soundID];
    }

    @Implementation
    protected void setSoundID(int soundID, int id) {
        soundIds[soundID] = id;
    }

    @Implementation
    protected int getStreamID(int soundID) {
        return streamIds[soundID];
    }

    @Implementation
    protected void setStreamID(int soundID, int streamID) {
        streamIds[soundID] = streamID;
    }
}
