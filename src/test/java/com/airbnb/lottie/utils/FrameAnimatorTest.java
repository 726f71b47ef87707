/*
 * Drives LottieValueAnimator on a paused ShadowChoreographer and steps the main looper one 16 ms
 * frame at a time. An update listener records each frame value, and the other listener records
 * start, repeat, end and cancel. The animator counts elapsed frames by System.nanoTime, so runFor
 * sleeps real time and exact frames vary from run to run. For that reason the tests check order,
 * bounds, events and end values rather than exact sequences.
 */
package com.airbnb.lottie.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Looper;

import com.airbnb.lottie.LottieComposition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameAnimatorTest {

	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh animator and
	 * empty lists.
	 */
	LottieValueAnimator animator = new LottieValueAnimator();
	List<String> events = new ArrayList<String>();
	List<Float> frames = new ArrayList<Float>();

	@Before
	public void listen() {
		// a frame each time the clock moves on 16 ms, not all frames at once
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// one second: frames 0 to 30 at 30 frames a second
		animator.setComposition(new LottieComposition(0, 30, 30));
		// The listener records getFrame rather than the animated value, so the list holds clamped
		// frame numbers.
		animator.addUpdateListener(animation -> frames.add(animator.getFrame()));
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation, boolean isReverse) {
				// The flag is the one playAnimation passes through notifyStart, which is true for
				// a negative speed.
				events.add(isReverse ? "start reversed" : "start");
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				events.add("repeat");
			}

			@Override
			public void onAnimationEnd(Animator animation, boolean isReverse) {
				events.add("end");
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				events.add("cancel");
			}
		});
	}

	/** The animator counts frames by the real clock, so real time passes between the frames. */
	private void runFor(int millis) throws InterruptedException {
		// Runs millis / 16 whole steps, so 1500 gives 93 steps.
		for (int i = 0; i < millis / 16; i++) {
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private float last() {
		return frames.get(frames.size() - 1);
	}

	@Test
	public void playsForwardToTheEndFrame() throws Exception {
		// playAnimation sets the frame to the minimum bound at once, before any tick.
		animator.playAnimation();
		assertEquals(0f, animator.getFrame(), 0);
		runFor(1500);
		// 30 frames at 30 per second take 1000 ms, so within 1500 ms a tick passes frame 30,
		// clamps to it, reports end and removes the frame callback.
		assertFalse(animator.isRunning());
		assertEquals(List.of("start", "end"), events);
		for (int i = 1; i < frames.size(); i++) {
			assertTrue(frames.get(i) >= frames.get(i - 1));
		}
		assertTrue(frames.size() > 10);
		assertEquals(30f, last(), 0);
		assertEquals(1f, animator.getAnimatedValueAbsolute(), 0);
		// (30 - 0) / 30 * 1000 = 1000 ms.
		assertEquals(1000, animator.getDuration());
	}

	@Test
	public void aNegativeSpeedPlaysFromTheEndFrameDown() throws Exception {
		animator.setSpeed(-1f);
		animator.playAnimation();
		// With a negative speed, playAnimation starts at the maximum bound.
		assertEquals(30f, animator.getFrame(), 0);
		runFor(300);
		assertTrue(animator.getFrame() < 30);
		// A reversed fraction is (max - frame) / (max - min), so frame 21 gives 0.3.
		assertEquals((30 - animator.getFrame()) / 30, animator.getAnimatedFraction(), 0.0001f);
		runFor(1500);
		assertEquals(List.of("start reversed", "end"), events);
		assertEquals(0f, last(), 0);
		assertEquals(0f, animator.getFrame(), 0);
		assertEquals(0f, animator.getAnimatedValueAbsolute(), 0);
	}

	@Test
	public void reverseModeGoesUpAndBackDown() throws Exception {
		// With REVERSE and one repeat, play climbs to 30, the repeat negates the speed, and play
		// falls back to 0 before it ends.
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setRepeatCount(1);
		animator.playAnimation();
		runFor(2500);
		assertEquals(List.of("start", "repeat", "end"), events);
		assertTrue(frames.contains(30f));
		// 30 is not the last recorded frame, which shows play went on after the top.
		assertTrue(frames.indexOf(30f) < frames.size() - 1);
		assertEquals(0f, last(), 0);
	}

	@Test
	public void minAndMaxFramesBoundThePlay() throws Exception {
		// Clamps the current frame 0 up to 5 through setFrame, so play starts at 5.
		animator.setMinAndMaxFrames(5, 20);
		animator.playAnimation();
		runFor(1500);
		assertEquals(5f, frames.get(0), 0);
		assertEquals(20f, last(), 0);
		for (float frame : frames) {
			assertTrue(frame >= 5 && frame <= 20);
		}
		// At the end the frame is 20, so (20 - 5) / (20 - 5) = 1.
		assertEquals(1f, animator.getAnimatedFraction(), 0);
	}

	@Test
	public void restartModePlaysFromTheStartAgain() throws Exception {
		// The default RESTART mode jumps the frame back to the minimum after it reaches 30.
		animator.setRepeatCount(1);
		animator.playAnimation();
		runFor(2500);
		assertEquals(List.of("start", "repeat", "end"), events);
		int top = frames.indexOf(30f);
		// The update at 30 comes before the jump, so the next recorded frame is 0 plus one tick's
		// worth, well under 15.
		assertTrue(frames.get(top + 1) < 15);
		assertEquals(30f, last(), 0);
	}

	@Test
	public void pausesAndCancels() throws Exception {
		// 300 frames last 10 s, so play never reaches the end during this test.
		animator.setComposition(new LottieComposition(0, 300, 30));
		animator.playAnimation();
		runFor(200);
		// Removing the callback stops the ticks without telling any listener, and posting it again
		// resumes play.
		animator.removeFrameCallback();
		int framesAtPause = frames.size();
		runFor(200);
		assertEquals(framesAtPause, frames.size());

		animator.postFrameCallback();
		runFor(100);
		assertTrue(frames.size() > framesAtPause);
		// cancel reports cancel and stops the ticks, but it reports no end, as the event list
		// shows.
		animator.cancel();
		int framesAtCancel = frames.size();
		runFor(200);
		assertFalse(animator.isRunning());
		assertEquals(framesAtCancel, frames.size());
		assertEquals(List.of("start", "cancel"), events);
	}
}
