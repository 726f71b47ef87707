package com.lorraria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import dd.video.slowmotion.CaptureActivity;
import dd.video.slowmotion.Host;
import dd.video.slowmotion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	CaptureActivity activity;
	View page;
	VideoView videoView;

	@Before
	public void openTheClip() throws Exception {
		File clip = Host.clip("clip.mp4", 4);
		activity = Host.start(clip.getPath()).get();
		page = SlowVideoFragment.instance.getView();
		videoView = (VideoView) page.findViewById(R.id.vvScreen);
		Host.prepare(videoView, clip);
		Host.prepare((VideoView) VideoCropFragment.instance.getView().findViewById(R.id.vvScreen), clip);
	}

	@Test
	public void tapsPlayAndPauseTheWholeClip() {
		View playButton = page.findViewById(R.id.btnPlayVideo);
		SeekBar seekBar = (SeekBar) page.findViewById(R.id.sbVideo);
		TextView startTime = (TextView) page.findViewById(R.id.tvStartVideo);
		seekBar.setProgress(1000);
		page.findViewById(R.id.flVideoView).performClick();
		assertTrue(videoView.isPlaying());
		assertEquals(1000, videoView.getCurrentPosition());
		assertEquals(View.GONE, playButton.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ivScreen).getVisibility());

		// playback moves on; the bar and the start time follow it
		videoView.seekTo(2500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2500, seekBar.getProgress());
		assertEquals("00:02", startTime.getText().toString());

		page.findViewById(R.id.flVideoView).performClick();
		assertFalse(videoView.isPlaying());
		assertEquals(View.VISIBLE, playButton.getVisibility());

		playButton.performClick();
		assertTrue(videoView.isPlaying());
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, playButton.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.ivScreen).getVisibility());
		assertEquals(0, seekBar.getProgress());
		assertEquals("00:00", startTime.getText().toString());
	}

	@Test
	public void draggingTheSeekBarSeeksThere() {
		SeekBar seekBar = (SeekBar) page.findViewById(R.id.sbVideo);
		float y = seekBar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.4f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.6f, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.6f, y, 0));
		assertTrue(seekBar.getProgress() > 1000);
		assertEquals(seekBar.getProgress(), videoView.getCurrentPosition());
		assertEquals(VideoCropFragment.formatTime(seekBar.getProgress(), true),
				((TextView) page.findViewById(R.id.tvStartVideo)).getText().toString());
	}

	@Test
	public void theSpeedBoxSetsHowSlow() {
		page.findViewById(R.id.flPopup).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("1/4", list.getAdapter().getItem(2));
		list.performItemClick(null, 2, 2);
		assertEquals("1/4", ((TextView) page.findViewById(R.id.tvSpeed)).getText().toString());
		assertEquals("4", SlowVideoFragment.instance.speedFactor);
		assertFalse(popup.isShowing());
	}

	@Test
	public void aPlayingPreviewPausesWhenTheOtherPageShows() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		page.findViewById(R.id.flVideoView).performClick();
		pager.setCurrentItem(1);
		Host.idle();
		assertFalse(videoView.isPlaying());
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnPlayVideo).getVisibility());

		View cropPage = VideoCropFragment.instance.getView();
		VideoView cropVideo = (VideoView) cropPage.findViewById(R.id.vvScreen);
		cropPage.findViewById(R.id.flVideoView).performClick();
		assertTrue(cropVideo.isPlaying());
		pager.setCurrentItem(0);
		Host.idle();
		assertFalse(cropVideo.isPlaying());
	}
}
