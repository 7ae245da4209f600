/*
 * Plays one-shot vibrations through the system vibrator from a static entry point. A single shared
 * instance gets the vibrator from the activity in LLActivity.selfInstance, so that activity must
 * be set before the first call. On API 26 and above the requested amplitude is applied. Older
 * devices vibrate at default strength, or skip calls flagged as low-amplitude.
 */
package com.beldavel.LLVibrationManager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;

public class LLVibrationManager {

    private static final String TAG = "LLVibrationManager";

    Vibrator vibrator;

    private static LLVibrationManager getInstance() {
        return LLVibrationManager.Singleton.getInstance();
    }

    /**
     * Holder class: the instance is built the first time getInstance runs, not when the outer
     * class loads.
     */
    private static class Singleton {
        private static final LLVibrationManager instance = new LLVibrationManager();

        private static LLVibrationManager getInstance() {
            return instance;
        }
    }

    private LLVibrationManager() {
        LLCustomDebug.logDebug(TAG, "Start LLVibrationManager");
        vibrator = (Vibrator)getCurrentActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void playVibration(long milliseconds, int amplitude, boolean is_lower_amplitude220Lvl)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            vibrator.vibrate(getVibrationEffect(milliseconds,amplitude));
        }
        // Amplitude cannot be set before API 26, so skip vibrations meant to be low-amplitude only
        else if (!is_lower_amplitude220Lvl)
        {
            vibrator.vibrate(milliseconds);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    VibrationEffect getVibrationEffect(long milliseconds, int amplitude)
    {
        Log.d(TAG, "getVibrationEffect: play");
        // createOneShot needs a positive duration and an amplitude of 1 to 255 or
        // DEFAULT_AMPLITUDE, else it throws.
        return VibrationEffect.createOneShot(milliseconds, amplitude);
    }

    private Activity getCurrentActivity()
    {
        return LLActivity.selfInstance;
    }

    public static void LLVibrationManagerPlayVibration(long milliseconds, int amplitude, boolean is_lower_amplitude220Lvl)
    {
        getInstance().playVibration(milliseconds, amplitude, is_lower_amplitude220Lvl);
    }

}
