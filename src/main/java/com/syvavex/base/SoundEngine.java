/*
 * Loads a fixed set of sound assets into one SoundPool when the singleton is first used, and plays
 * them on a dedicated background thread. Callers go through playSound, which filters by game-table
 * visibility, the global music switch and a per-category preference. It then posts the loaded
 * sound id as a message to a handler, whose thread calls SoundPool.play. The shared state is the
 * id array, filled once in the constructor, and the visibility flag that UI code sets.
 */
package com.syvavex.base;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.syvavex.base.data.preferences.SettingPreferences;
import com.zenberel.utils.Log;

/**
 * Building the one instance reads assets through BaseApplication.getInstance(), so the application
 * object must already exist when SoundEngine is first touched.
 */
public enum SoundEngine {
    INSTANCE;

    public static SoundEngine getInstance() {
        return INSTANCE;
    }

    public static enum Sound {
        FANFARE("fanfare.ogg",false),
        BELL("bell2.ogg",false),
        INFO("drip1.ogg",false),
        COIN("clink.ogg",false),
        MOVE("ding1.ogg",false),
        DICE("dice.ogg",false),
        BEEP("alien1.ogg",false),
        ACT("knock1.ogg",false),
        SHUFF1("shuffling1.ogg",true),
        SHUFF2("shuffling2.ogg",true),
        SHUFF3("shuffling3.ogg",true),
        SHUFF4("shuffling4.ogg",true)
        ;

        private final String filename;
        private final boolean optional;
        Sound(String filename,boolean optional) {
            this.filename=filename;
            this.optional = optional;
        }

    }

    /**
     * The key names a boolean preference that must be true (default true when unset) for that
     * category to sound; GLOBAL has no key and skips both that check and the table-visibility
     * check.
     */
    public enum Category {
        GLOBAL(null),
        YOUR_MOVE("soundOnYourMovePref"),
        OPP_MOVE("soundOnOpponentMovePref"),
        JOIN_TABLE("soundOnJoiningPref"),
        INVITATION("soundOnInvationPref");

        private final String key;

        Category(String key) {
            this.key = key;
        }
    }

    private SoundPool pool;
    /**
     * Indexed by Sound.ordinal(), each slot holding the pool's id or SOUND_NOT_LOADED.
     */
    private int[] soundIds;
    private int SOUND_NOT_LOADED=Integer.MIN_VALUE;
    private HandlerThread soundThread;
    private Handler soundHandler;

    SoundEngine() {
        pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[Sound.values().length];

        AssetManager assets = BaseApplication.getInstance().getAssets();
        for (int i = 0; i < Sound.values().length; i++) {
            Sound sound = Sound.values()[i];
            try {
                AssetFileDescriptor fd = assets.openFd("sound/" + sound.filename);
                soundIds[i] = pool.load(fd, 1);
            } catch (Exception e) {
                if(!sound.optional) {
                    // Thrown from the enum constructor, this fails initialization of INSTANCE, so
                    // every later use of SoundEngine fails as well.
                    throw new RuntimeException("Cannot load sounds", e);
                } else {
                    Log.i("Skipping optional sound "+ sound);
                    // Marker for an optional file that failed to open; playSound skips such a
                    // sound if it is requested later.
                    soundIds[i] = SOUND_NOT_LOADED;
                }
            }
        }
        soundThread = new HandlerThread("sound");
        soundThread.start();
        // The sound id travels as Message.what; playback runs on the sound thread at full left and
        // right volume, priority 0, no loop, normal rate.
        soundHandler = new Handler(soundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                pool.play(what, 1, 1, 0, 0, 1);
            }
        };

    }

    public void playSound(Sound sound,Category category) {

        // Filters run in order: non-GLOBAL sounds need the table visible, with music off only BEEP
        // gets through, then the category preference must be on. E.g. OPP_MOVE with the table
        // visible, music on and its preference unset plays; with music off it returns at the
        // second check.
        if ((!gameTableVisible) && category != Category.GLOBAL)
            return;
        if(!SettingPreferences.Companion.getInstance().getIsMusicOn() && sound != Sound.BEEP)
            return;

        if(category!=Category.GLOBAL && !SettingPreferences.Companion.getInstance().getBoolean(category.key, true))
            return;
        int id=soundIds[sound.ordinal()];
        if(id==SOUND_NOT_LOADED) {
            Log.i("Sound "+sound+" was not loaded");
            return;
        }

        // drop a still pending play of the same sound before queueing it again
        soundHandler.removeMessages(id);
        soundHandler.sendEmptyMessage(id);
    }

    public void playRandomSound(Category category,Sound... sounds) {
        // random()*length lies in [0, length), so floor picks 0..length-1, e.g. 0.74*4 = 2.96
        // gives index 2; at least one sound must be passed or the index is out of range.
        playSound(sounds[(int)Math.floor(Math.random()*sounds.length)],category);
    }

    public boolean isMusicOn() {
        return SettingPreferences.Companion.getInstance().getIsMusicOn();
    }

    public void setIsMusicOn(boolean isMusicOn) {
        SettingPreferences.Companion.getInstance().setIsMusicOn(isMusicOn);
    }

    /**
     * Starts false, so until UI code sets it only GLOBAL sounds can play.
     */
    private boolean gameTableVisible;

    public boolean isGameTableVisible() {
        return gameTableVisible;
    }

    public void setGameTableVisible(boolean gameTableVisible) {
        this.gameTableVisible = gameTableVisible;
    }

}
