package com.lorraria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import custom.seekbar.VideoSliceSeekBar;
import dd.video.slowmotion.Host;
import dd.video.slowmotion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SliceTest {

	View page;
	VideoSliceSeekBar bar;
	VideoView videoView;
	int duration;

	@Before
	public void openTheClip() throws Exception {
		File clip = Host.clip("clip.mp4", 4);
		duration = Host.durationMillis(clip);
		Host.start(clip.getPath());
		page = VideoCropFragment.instance.getView();
		bar = (VideoSliceSeekBar) page.findViewById(R.id.seek_bar);
		videoView = (VideoView) page.findViewById(R.id.vvScreen);
		Host.prepare(videoView, clip);
	}

	/** Drags by touch from one place on the clip's time line to another. */
	static void drag(VideoSliceSeekBar bar, int max, int from, int to) {
		float radius = 12 * bar.getResources().getDisplayMetrics().density;
		float width = bar.getWidth() - 2 * radius, y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius + width * from / max, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, radius + width * to / max, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, radius + width * to / max, y, 0));
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void draggingTheHandlesPicksTheSlice() {
		drag(bar, duration, 0, 1000);
		drag(bar, duration, duration, 3000);
		assertEquals(1000, bar.getLeftProgress());
		assertEquals(3000, bar.getRightProgress());
		assertEquals("00:01", text(R.id.tvStartVideo));
		assertEquals("00:03", text(R.id.tvEndVideo));

		// toward the other handle, a drag stops a twentieth of the clip away from it
		drag(bar, duration, 1000, 3500);
		assertEquals(3000 - duration / 20, bar.getLeftProgress());
	}

	@Test
	public void previewPlaysTheSliceWithTheHandlesLocked() {
		drag(bar, duration, 0, 1000);
		drag(bar, duration, duration, 3000);
		page.findViewById(R.id.flVideoView).performClick();
		assertTrue(videoView.isPlaying());
		assertEquals(1000, videoView.getCurrentPosition());
		drag(bar, duration, 1000, 2000);
		assertEquals(1000, bar.getLeftProgress());

		videoView.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals(bar.getWidth() / 2f, markerX(), bar.getWidth() * 0.01f);

		videoView.seekTo(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertFalse(videoView.isPlaying());
		assertEquals(-1f, markerX(), 0);
		drag(bar, duration, 1000, 2000);
		assertEquals(2000, bar.getLeftProgress());
	}

	/** Where the bar draws its playback marker, or -1 when it draws none. */
	private float markerX() {
		final float[] x = { -1 };
		bar.draw(new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				if (paint.getColor() == Color.RED) {
					x[0] = startX;
				}
			}
		});
		return x[0];
	}
}
