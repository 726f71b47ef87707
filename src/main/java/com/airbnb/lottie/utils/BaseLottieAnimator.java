/*
 * Gives a ValueAnimator subclass a way to run frames itself and report them. Update listeners live
 * in a set kept here instead of ValueAnimator's own list, and notifyUpdate sends to them. Start,
 * repeat, end and cancel go to the listeners registered through addListener, and the subclass
 * calls these notify methods from its frame loop.
 */
package com.airbnb.lottie.utils;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ValueAnimator whose subclass drives the frames itself: it keeps its own update listeners and
 * tells them and the animator listeners what happens.
 */
public abstract class BaseLottieAnimator extends ValueAnimator {

    /**
     * A copy-on-write set lets a listener add or remove update listeners while notifyUpdate
     * iterates over the set, and it ignores a listener added twice.
     */
    private final Set<AnimatorUpdateListener> updateListeners = new CopyOnWriteArraySet<AnimatorUpdateListener>();

    @Override
    public void addUpdateListener(AnimatorUpdateListener listener) {
        updateListeners.add(listener);
    }

    @Override
    public void removeUpdateListener(AnimatorUpdateListener listener) {
        updateListeners.remove(listener);
    }

    @Override
    public void removeAllUpdateListeners() {
        updateListeners.clear();
    }

    /**
     * getListeners gives null when no listener was ever added. Iterating over a copy keeps a
     * listener that removes itself, for example in onAnimationEnd, from breaking the loop.
     */
    private ArrayList<AnimatorListener> listeners() {
        ArrayList<AnimatorListener> listeners = getListeners();
        return listeners == null ? new ArrayList<AnimatorListener>() : new ArrayList<AnimatorListener>(listeners);
    }

    /**
     * The flag goes to the two-argument onAnimationStart, and each listener receives it as
     * isReverse.
     */
    void notifyStart(boolean reverse) {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationStart(this, reverse);
        }
    }

    void notifyRepeat() {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationRepeat(this);
        }
    }

    void notifyEnd(boolean reverse) {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationEnd(this, reverse);
        }
    }

    void notifyCancel() {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationCancel(this);
        }
    }

    void notifyUpdate() {
        for (AnimatorUpdateListener listener : updateListeners) {
            listener.onAnimationUpdate(this);
        }
    }
}
