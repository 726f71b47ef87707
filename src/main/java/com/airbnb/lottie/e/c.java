package com.airbnb.lottie.e;

import android.view.Choreographer;

import com.airbnb.lottie.LottieComposition;

public class c extends a implements Choreographer.FrameCallback {

    private LottieComposition h;
    private float b = 1f;
    private long c = 0;
    private float d = 0;
    private int e_3 = 0;
    // Sentinel bounds: while unset, the composition's own start and end frames apply.
    private float f = -Integer.MAX_VALUE;
    private float g = Integer.MAX_VALUE;
    protected boolean a = false;

    // Nanoseconds per frame at the current speed.
    private float n() {
        if (h == null) {
            return Float.MAX_VALUE;
        }
        // For example, if h.f() returns 60 and the speed is -2, each frame lasts 1e9 / 60 / 2 ≈
        // 8,333,333 ns. The sign of the speed is dropped here and applied in doFrame instead.
        return (1000000000f / h.f()) / Math.abs(b);
    }

    private boolean o() {
        return b < 0;
    }

    /**
     * Sets the playback speed. If speed < 0, the animation will play backwards.
     */
    public void a(float speed) {
        this.b = speed;
    }

    public void a(int frame) {
        // Asking for the current frame again returns early, so the timestamp is not reset and c()
        // is not called.
        if (this.d == (float)frame) {
            return;
        }
        this.d = e.b((float)frame, j(), k());
        c = System.nanoTime();
        c();
    }

    public void a(int minFrame, int maxFrame) {
        this.f = minFrame;
        this.g = maxFrame;
        a((int)e.b(d, minFrame, maxFrame));
    }

    public void a(LottieComposition composition) {
        this.h = composition;
        a((int)composition.d(), (int)composition.e());
        a((int)d);
        c = System.nanoTime();
    }

    public void b(int minFrame) {
        a(minFrame, (int)g);
    }

    public void c(int maxFrame) {
        a((int)f, maxFrame);
    }

    @Override
    public void cancel() {
        b();
        m();
    }

    public float d() {
        if (h == null) {
            return 0f;
        }
        // Progress is measured over h.d()..h.e(), ignoring any min or max frame set through a(int,
        // int).
        return (d - h.d()) / (h.e() - h.d());
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        l();
        if (h == null || !isRunning()) {
            return;
        }
        long now = System.nanoTime();
        // Elapsed frames come from System.nanoTime() since the last tick, not from frameTimeNanos.
        float dFrames = (now - c) / n();
        d += o() ? -dFrames : dFrames;
        // ended must be read before the next line reassigns d.
        boolean ended = !e.c(d, j(), k());
        d = e.b(d, j(), k());
        c = now;
        c();
        if (ended) {
            // A repeat count of -1 repeats forever. e_3 counts the repeats already played.
            if (getRepeatCount() == -1 || e_3 < getRepeatCount()) {
                a();
                e_3++;
                if (getRepeatMode() == REVERSE) {
                    // In REVERSE mode f() negates the speed, so play continues back from the bound
                    // it just reached.
                    f();
                } else {
                    d = o() ? k() : j();
                }
                // Restarting the timestamp keeps the next tick from counting time spent before the
                // repeat.
                c = now;
            } else {
                d = o() ? j() : k();
                b(o());
                m();
            }
        }
        p();
    }

    public float e() {
        return d;
    }

    private void p() {
        if (h == null) {
            return;
        }
        if (d < f || d > g) {
            throw new IllegalStateException(String.format("Frame must be [%f,%f]. It is %f",
                    f, g, d));
        }
    }

    public void f() {
        a(-g());
    }

    public float g() {
        return b;
    }

    @Override
    public float getAnimatedFraction() {
        if (h == null) {
            return 0f;
        }
        // When reversed, the fraction is counted from k(), so it rises from 0 to 1 in either
        // direction. For example, j()=0, k()=100 and d=25 gives 0.75.
        if (o()) {
            return (k() - d) / (k() - j());
        } else {
            return (d - j()) / (k() - j());
        }
    }

    @Override
    public Object getAnimatedValue() {
        return d();
    }

    @Override
    public long getDuration() {
        if (h == null) {
            return 0;
        }
        return (long)h.c();
    }

    public void h() {
        a(o());
        a((int)(o() ? k() : j()));
        c = System.nanoTime();
        e_3 = 0;
        l();
    }

    public void i() {
        m();
        b(o());
    }

    @Override
    public boolean isRunning() {
        return a;
    }

    public float j() {
        if (h == null) {
            return 0f;
        }
        return f == -Integer.MAX_VALUE? h.d() : f;
    }

    public float k() {
        if (h == null) {
            return 0f;
        }
        return g == Integer.MAX_VALUE? h.e() : g;
    }

    protected void l() {
        // Removing first keeps at most one frame callback pending.
        m();
        Choreographer.getInstance().postFrameCallback(this);
        a = true;
    }

    protected void m() {
        Choreographer.getInstance().removeFrameCallback(this);
        a = false;
    }
}
