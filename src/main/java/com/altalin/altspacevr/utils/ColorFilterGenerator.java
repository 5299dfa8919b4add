/*
 * Turns a hue angle into a ColorMatrixColorFilter. Subtracting 180 makes 180 the neutral input,
 * while 0 and 360 both rotate by 180 degrees. The matrix is a hue rotation around fixed luminance
 * weights and is post-concatenated onto any matrix the caller passes in.
 */
package com.altalin.altspacevr.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;

/**
 * Generates a ColorFilter to adjust a hue-angle (0-360) value.
 */
public class ColorFilterGenerator {

    public static ColorFilter adjustHue(float value) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, value);
        return new ColorMatrixColorFilter(cm);
    }

    public static void adjustHue(ColorMatrix cm, float value) {
        // Examples: 180 becomes 0 (no change), 270 becomes +90 degrees, and 90 becomes -90
        // degrees.
        value-=180;//normalize adjustment value to move in both directions from 180.

        Log.d("TAG", "adjusthue: " + value);
        value = (float) Math.toRadians(value);
        Log.d("TAG", "adjusthue after clean: " + value);
        // The value is exactly zero only for an input of 180, and then cm is left untouched.
        if (value != 0) {
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);
            Log.d("TAG", "cos: " + cosVal);
            Log.d("TAG", "sin: " + sinVal);
            // The weights sum to 1, and in each row the cos and sin terms cancel when R, G and B
            // are equal, so greys keep their value under any rotation.
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                            0f, 0f, 0f, 1f, 0f,
                            0f, 0f, 0f, 0f, 1f};
            // postConcat applies this rotation after whatever transform cm already holds.
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Clamps into [-p_limit, p_limit]; for example cleanValue(200, 180) returns 180 and
     * cleanValue(-200, 180) returns -180.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }
}
