package com.airbnb.lottie.e;

import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A ValueAnimator whose subclass drives the frames itself: it keeps its own update listeners and
 * tells them and the animator listeners what happens.
 */
public abstract class a extends ValueAnimator {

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

    private ArrayList<AnimatorListener> listeners() {
        ArrayList<AnimatorListener> listeners = getListeners();
        return listeners == null ? new ArrayList<AnimatorListener>() : new ArrayList<AnimatorListener>(listeners);
    }

    /** Start. */
    void a(boolean reverse) {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationStart(this, reverse);
        }
    }

    /** Repeat. */
    void a() {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationRepeat(this);
        }
    }

    /** End. */
    void b(boolean reverse) {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationEnd(this, reverse);
        }
    }

    /** Cancel. */
    void b() {
        for (AnimatorListener listener : listeners()) {
            listener.onAnimationCancel(this);
        }
    }

    /** Update. */
    void c() {
        for (AnimatorUpdateListener listener : updateListeners) {
            listener.onAnimationUpdate(this);
        }
    }
}
