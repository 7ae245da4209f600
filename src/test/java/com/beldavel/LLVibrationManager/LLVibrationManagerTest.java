/*
 * Checks that LLVibrationManagerPlayVibration plays a one-shot vibration of the given length and
 * amplitude. The played effect is compared with VibrationEffect.createOneShot through the segments
 * ShadowVibrator records. The second call passes true as the third argument and a low amplitude,
 * and the same comparison must still hold.
 */
package com.beldavel.LLVibrationManager;

import static org.junit.Assert.*;

import android.os.VibrationEffect;

import com.beldavel.LLActivity.LLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class LLVibrationManagerTest {
    // Reads the segments of the last vibration, which ShadowVibrator keeps.
    static class LastVibration extends ShadowVibrator {
        /**
         * Returns ShadowVibrator's protected static record of the last effect's segments.
         */
        static Object segments() { return vibrationEffectSegments; }
    }

    @Test
    public void playsOneShotOfGivenLengthAndAmplitude() {
        Robolectric.buildActivity(LLActivity.class).setup();
        LLVibrationManager.LLVibrationManagerPlayVibration(300, 128, false);
        // Matching segments show both the 300 ms length and the 128 amplitude reached the
        // vibrator.
        assertEquals(((VibrationEffect.Composed) VibrationEffect.createOneShot(300, 128)).getSegments(), LastVibration.segments());
        assertEquals(300, new LastVibration().getMilliseconds());

        // The amplitude is honoured, so a vibration meant to be low plays too.
        LLVibrationManager.LLVibrationManagerPlayVibration(100, 50, true);
        // The amplitude of 50 is expected unchanged when the third argument is true.
        assertEquals(((VibrationEffect.Composed) VibrationEffect.createOneShot(100, 50)).getSegments(), LastVibration.segments());
    }
}
