package com.airbnb.lottie;

/**
 * The frame range and frame rate of a composition, as its frame animator reads them.
 */
public class LottieComposition {

    private final float startFrame;
    private final float endFrame;
    private final float frameRate;

    public LottieComposition(float startFrame, float endFrame, float frameRate) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameRate = frameRate;
    }

    /** Duration in milliseconds at the frame rate. */
    public float getDuration() {
        return (endFrame - startFrame) / frameRate * 1000f;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public float getFrameRate() {
        return frameRate;
    }
}
