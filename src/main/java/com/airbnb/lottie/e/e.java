package com.airbnb.lottie.e;

public class e {

    /** Clamps value into [min, max]. */
    public static float b(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Whether value lies in [min, max]. */
    public static boolean c(float value, float min, float max) {
        return value >= min && value <= max;
    }
}
