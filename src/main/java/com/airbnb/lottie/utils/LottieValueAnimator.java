package com.airbnb.lottie.utils;

import android.view.Choreographer;

import com.airbnb.lottie.LottieComposition;

public class LottieValueAnimator extends BaseLottieAnimator implements Choreographer.FrameCallback {

    private LottieComposition composition;
    private float speed = 1f;
    private long lastFrameTimeNs = 0;
    private float frame = 0;
    private int repeatCount = 0;
    // Sentinel bounds: while unset, the composition's own start and end frames apply.
    private float minFrame = -Integer.MAX_VALUE;
    private float maxFrame = Integer.MAX_VALUE;
    protected boolean isRunning = false;

    // Nanoseconds per frame at the current speed.
    private float getFrameDurationNs() {
        if (composition == null) {
            return Float.MAX_VALUE;
        }
        // For example, at a frame rate of 60 and a speed of -2, each frame lasts 1e9 / 60 / 2 ≈
        // 8,333,333 ns. The sign of the speed is dropped here and applied in doFrame instead.
        return (1000000000f / composition.getFrameRate()) / Math.abs(speed);
    }

    private boolean isReversed() {
        return speed < 0;
    }

    /**
     * Sets the playback speed. If speed < 0, the animation will play backwards.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setFrame(int frame) {
        // The current frame again returns early, so the timestamp is not reset and notifyUpdate()
        // is not called.
        if (this.frame == frame) {
            return;
        }
        this.frame = MiscUtils.clamp(frame, getMinFrame(), getMaxFrame());
        lastFrameTimeNs = System.nanoTime();
        notifyUpdate();
    }

    public void setMinAndMaxFrames(int minFrame, int maxFrame) {
        this.minFrame = minFrame;
        this.maxFrame = maxFrame;
        setFrame((int)MiscUtils.clamp(frame, minFrame, maxFrame));
    }

    public void setComposition(LottieComposition composition) {
        this.composition = composition;
        setMinAndMaxFrames((int)composition.getStartFrame(), (int)composition.getEndFrame());
        setFrame((int)frame);
        lastFrameTimeNs = System.nanoTime();
    }

    public void setMinFrame(int minFrame) {
        setMinAndMaxFrames(minFrame, (int)maxFrame);
    }

    public void setMaxFrame(int maxFrame) {
        setMinAndMaxFrames((int)minFrame, maxFrame);
    }

    @Override
    public void cancel() {
        notifyCancel();
        removeFrameCallback();
    }

    public float getAnimatedValueAbsolute() {
        if (composition == null) {
            return 0f;
        }
        // Progress is measured over the composition's start..end frames, ignoring any min or max
        // frame set through setMinAndMaxFrames.
        return (frame - composition.getStartFrame())
                / (composition.getEndFrame() - composition.getStartFrame());
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        postFrameCallback();
        if (composition == null || !isRunning()) {
            return;
        }
        long now = System.nanoTime();
        // Elapsed frames come from System.nanoTime() since the last tick, not from frameTimeNanos.
        float dFrames = (now - lastFrameTimeNs) / getFrameDurationNs();
        frame += isReversed() ? -dFrames : dFrames;
        // ended must be read before the next line reassigns frame.
        boolean ended = !MiscUtils.contains(frame, getMinFrame(), getMaxFrame());
        frame = MiscUtils.clamp(frame, getMinFrame(), getMaxFrame());
        lastFrameTimeNs = now;
        notifyUpdate();
        if (ended) {
            // A repeat count of -1 repeats forever. repeatCount counts the repeats already played.
            if (getRepeatCount() == -1 || repeatCount < getRepeatCount()) {
                notifyRepeat();
                repeatCount++;
                if (getRepeatMode() == REVERSE) {
                    // In REVERSE mode the speed is negated, so play continues back from the bound
                    // it just reached.
                    reverseAnimationSpeed();
                } else {
                    frame = isReversed() ? getMaxFrame() : getMinFrame();
                }
                // Restarting the timestamp keeps the next tick from counting time spent before the
                // repeat.
                lastFrameTimeNs = now;
            } else {
                frame = isReversed() ? getMinFrame() : getMaxFrame();
                notifyEnd(isReversed());
                removeFrameCallback();
            }
        }
        verifyFrame();
    }

    public float getFrame() {
        return frame;
    }

    private void verifyFrame() {
        if (composition == null) {
            return;
        }
        if (frame < minFrame || frame > maxFrame) {
            throw new IllegalStateException(String.format("Frame must be [%f,%f]. It is %f",
                    minFrame, maxFrame, frame));
        }
    }

    public void reverseAnimationSpeed() {
        setSpeed(-getSpeed());
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAnimatedFraction() {
        if (composition == null) {
            return 0f;
        }
        // When reversed, the fraction counts from the max frame, so it rises from 0 to 1 in either
        // direction. For example, min frame 0, max frame 100 and frame 25 gives 0.75.
        if (isReversed()) {
            return (getMaxFrame() - frame) / (getMaxFrame() - getMinFrame());
        } else {
            return (frame - getMinFrame()) / (getMaxFrame() - getMinFrame());
        }
    }

    @Override
    public Object getAnimatedValue() {
        return getAnimatedValueAbsolute();
    }

    @Override
    public long getDuration() {
        if (composition == null) {
            return 0;
        }
        return (long)composition.getDuration();
    }

    public void playAnimation() {
        notifyStart(isReversed());
        setFrame((int)(isReversed() ? getMaxFrame() : getMinFrame()));
        lastFrameTimeNs = System.nanoTime();
        repeatCount = 0;
        postFrameCallback();
    }

    public void endAnimation() {
        removeFrameCallback();
        notifyEnd(isReversed());
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    public float getMinFrame() {
        if (composition == null) {
            return 0f;
        }
        return minFrame == -Integer.MAX_VALUE? composition.getStartFrame() : minFrame;
    }

    public float getMaxFrame() {
        if (composition == null) {
            return 0f;
        }
        return maxFrame == Integer.MAX_VALUE? composition.getEndFrame() : maxFrame;
    }

    protected void postFrameCallback() {
        // Removing first keeps at most one frame callback pending.
        removeFrameCallback();
        Choreographer.getInstance().postFrameCallback(this);
        isRunning = true;
    }

    protected void removeFrameCallback() {
        Choreographer.getInstance().removeFrameCallback(this);
        isRunning = false;
    }
}
