package com.airbnb.lottie.utils;

public class MiscUtils {

    /** Clamps value into [min, max]. */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Whether value lies in [min, max]. */
    public static boolean contains(float value, float min, float max) {
        return value >= min && value <= max;
    }
}
