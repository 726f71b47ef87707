/*
 * Runs the app as a user would, from CaptureActivity. Setup uses the host's ffmpeg to make a real
 * 4 s, 160x120 test clip, measures it with ffprobe, and puts an output folder in shared
 * preferences. It then starts the activity on the clip and tells both pages' VideoViews the clip
 * is prepared. The tests click, drag and pick speeds, then check the labels, playback, the slice
 * bar, the files ffmpeg writes, the media scan, the viewer intent or notification, and the count
 * of videos made. Tests that encode wait until the app asks to kill its own process, which
 * ShadowProcess only records.
 */
package com.lorraria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import custom.seekbar.VideoSliceSeekBar;
import dd.video.slowmotion.CaptureActivity;
import dd.video.slowmotion.R;
import dd.video.slowmotion.ViewVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;

/** The app as a person uses it, from CaptureActivity on a clip that ffmpeg makes. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * Each test gets new temporary folders, so output from one test can't satisfy another.
	 */
	File clip, outputDir;
	int duration;
	ActivityController<CaptureActivity> controller;
	CaptureActivity activity;
	VideoSliceSeekBar bar;

	@Before
	public void openTheClip() throws Exception {
		// The name is long enough that the pages show it shortened, as "holiday_in_the_...mp4".
		clip = new File(Files.createTempDirectory("clips").toFile(), "holiday_in_the_mountains.mp4");
		// lavfi's testsrc generates the video, so no input file is needed. "-v error" keeps ffmpeg
		// quiet unless it fails.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=15", "-pix_fmt",
				"yuv420p", clip.getPath());
		// The length comes back in milliseconds, about 4000.
		duration = millis(clip);
		outputDir = new File(Files.createTempDirectory("out").toFile(), "slow");
		activity = start(outputDir.getPath());
		bar = find(VideoCropFragment.instance, R.id.seek_bar);
		// the media framework's part: it reports the clip prepared, with its real length
		for (Fragment page : new Fragment[] { SlowVideoFragment.instance, VideoCropFragment.instance }) {
			VideoView videoView = find(page, R.id.vvScreen);
			shadowOf(videoView).setDuration(duration);
			// Registering the length with ShadowMediaPlayer lets prepare() succeed on the clip's
			// path.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(clip.getPath());
			player.prepare();
			// Calls the page's prepared listener directly, as the media framework would once the
			// clip loads.
			shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		}
	}

	private CaptureActivity start(String folderPath) {
		// The pages read "folderPath" as their output folder, so it must be stored before the
		// activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("folderPath", folderPath).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		// setup runs create, start and resume, and idle(0) then runs whatever those steps posted
		// to the main looper.
		controller = Robolectric.buildActivity(CaptureActivity.class, intent.putExtra("videoPath", clip.getPath())).setup();
		idle(0);
		return controller.get();
	}

	private static String run(String... command) throws Exception {
		// Error output is merged into standard output, so the first line holds either the error,
		// which becomes the assertion message, or ffprobe's value.
		java.lang.Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	private static int millis(File video) throws Exception {
		// "csv=p=0" prints the bare duration, so "4.000000" becomes 4000.
		return Math.round(1000 * Float.parseFloat(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
				"-of", "csv=p=0", video.getPath())));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Fragment page, int id) {
		// The cast is unchecked, so a wrong view type fails with ClassCastException where the
		// caller uses the result.
		return (T) page.getView().findViewById(id);
	}

	private static String text(Fragment page, int id) {
		return ((TextView) find(page, id)).getText().toString();
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View view, int action, float x) {
		// The arguments are downTime, eventTime, action, x, y and metaState, with y at the bar's
		// middle height.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
	}

	/** Drags the slice bar by touch from one time of the clip to another. */
	private void drag(int from, int to) {
		// Mirrors the bar's radius and toX, so from and to are clip milliseconds. For example, a
		// width of 240 px at density 1 puts 1000 ms of 4000 at 12 + 216 / 4 = 66. The down point
		// must land within two radii of a handle.
		float radius = 12 * bar.getResources().getDisplayMetrics().density, width = bar.getWidth() - 2 * radius;
		touch(bar, MotionEvent.ACTION_DOWN, radius + width * from / duration);
		touch(bar, MotionEvent.ACTION_MOVE, radius + width * to / duration);
		touch(bar, MotionEvent.ACTION_UP, radius + width * to / duration);
	}

	private void pickSpeed(Fragment page, int position) {
		// Clicking the box opens a popup list of nine speeds. Choosing one closes it, and position
		// 1 shows "1/3" while position 2 shows "1/4".
		find(page, R.id.flPopup).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView();
		assertEquals(9, list.getAdapter().getCount());
		list.performItemClick(null, position, position);
		assertFalse(popup.isShowing());
	}

	/** Waits for ffmpeg and what follows Create, which ends with asking the process to end. */
	private void awaitTheEnd() throws Exception {
		// Polls for up to 600 * 100 ms = 60 s. idle(0) runs the main-thread tasks that the
		// background encoding posts.
		for (int i = 0; i < 600 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
			Thread.sleep(100);
			idle(0);
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void opensBothTitledPagesOnTheVideo() throws Exception {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("Slow motion", pager.getAdapter().getPageTitle(0));
		assertEquals("Crop", pager.getAdapter().getPageTitle(1));
		for (Fragment page : new Fragment[] { SlowVideoFragment.instance, VideoCropFragment.instance }) {
			assertEquals("holiday_in_the_...mp4", text(page, R.id.tvVideoNAme));
			assertEquals("00:00", text(page, R.id.tvStartVideo));
			// The 4000 ms length shows as "00:04".
			assertEquals("00:04", text(page, R.id.tvEndVideo));
		}
		// A name without an extension is shown whole. Only the name is read, so an empty file is
		// enough.
		clip = new File(clip.getParent(), "holiday");
		clip.createNewFile();
		start(outputDir.getPath());
		assertEquals("holiday", text(VideoCropFragment.instance, R.id.tvVideoNAme));
		clip = new File("/no/such/clip.mp4");
		start(outputDir.getPath());
		// A path to a missing file leaves the name empty.
		assertEquals("", text(SlowVideoFragment.instance, R.id.tvVideoNAme));
	}

	@Test
	public void ffmpegTimeLinesShowThePercentDone() {
		CaptureActivity.progressDialog = new ProgressDialog(activity);
		CaptureActivity.progressDialog.show();
		// videoDuration is in seconds, so time 2.00 out of 8 gives 2 * 100 / 8 = 25%.
		CaptureActivity.videoDuration = 8;
		CaptureActivity.onFfmpegOutput("frame=   30 fps=0.0 q=-1.0 size=   0kB time=00:00:02.00 bitrate=N/A");
		idle(0);
		assertEquals("Slowing video... 25%", shadowOf(CaptureActivity.progressDialog).getMessage().toString());
		// A line without "time=" leaves the message as it was.
		CaptureActivity.onFfmpegOutput("Stream #0:0: Video: h264, yuv420p, 160x120, 15 fps");
		idle(0);
		assertEquals("Slowing video... 25%", shadowOf(CaptureActivity.progressDialog).getMessage().toString());
	}

	@Test
	public void theViewerPlaysTheFileItIsGiven() {
		Intent intent = new Intent(activity, ViewVideoActivity.class).putExtra("videoPath", clip.getPath());
		ViewVideoActivity viewer = Robolectric.buildActivity(ViewVideoActivity.class, intent).setup().get();
		VideoView videoView = (VideoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(clip.getPath(), shadowOf(videoView).getVideoPath());
		// The viewer starts playback during onCreate, so it is already playing after setup.
		assertTrue(videoView.isPlaying());
	}

	@Test
	public void previewsTheWholeClip() {
		Fragment page = SlowVideoFragment.instance;
		VideoView videoView = find(page, R.id.vvScreen);
		SeekBar seekBar = find(page, R.id.sbVideo);
		// Clicking the video area starts the preview at the seek bar's position.
		seekBar.setProgress(1000);
		find(page, R.id.flVideoView).performClick();
		assertTrue(videoView.isPlaying());
		assertEquals(1000, videoView.getCurrentPosition());
		assertEquals(View.GONE, find(page, R.id.btnPlayVideo).getVisibility());
		assertEquals(View.GONE, find(page, R.id.ivScreen).getVisibility());

		// Waiting 500 ms lets the page copy the new playback position into the bar and the start
		// time.
		videoView.seekTo(2500); // playback moves on; the bar and the start time follow it
		idle(500);
		assertEquals(2500, seekBar.getProgress());
		assertEquals("00:02", text(page, R.id.tvStartVideo));

		find(page, R.id.flVideoView).performClick();
		assertFalse(videoView.isPlaying());
		assertEquals(View.VISIBLE, find(page, R.id.btnPlayVideo).getVisibility());

		// Dragging the SeekBar to 80% of its width while paused moves the video and the start
		// label to the new progress.
		touch(seekBar, MotionEvent.ACTION_DOWN, 10);
		touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.4f);
		touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.8f);
		touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.8f);
		assertTrue(seekBar.getProgress() > 2500);
		assertEquals(seekBar.getProgress(), videoView.getCurrentPosition());
		assertEquals(VideoCropFragment.formatTime(seekBar.getProgress(), true), text(page, R.id.tvStartVideo));

		find(page, R.id.btnPlayVideo).performClick();
		// On completion the page shows its play button and thumbnail again and resets the bar to
		// 0.
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, find(page, R.id.btnPlayVideo).getVisibility());
		assertEquals(View.VISIBLE, find(page, R.id.ivScreen).getVisibility());
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void theSpeedBoxSetsHowSlow() {
		pickSpeed(VideoCropFragment.instance, 2);
		assertEquals("1/4", text(VideoCropFragment.instance, R.id.tvSpeed));
		// The box shows "1/4", while the stored factor is "4".
		assertEquals("4", VideoCropFragment.instance.speedFactor);
	}

	@Test
	public void aPlayingPreviewPausesWhenTheOtherPageShows() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		find(SlowVideoFragment.instance, R.id.flVideoView).performClick();
		// Showing the other page pauses this page's preview and shows its play button again.
		pager.setCurrentItem(1);
		idle(0);
		assertFalse(((VideoView) find(SlowVideoFragment.instance, R.id.vvScreen)).isPlaying());
		assertEquals(View.VISIBLE, find(SlowVideoFragment.instance, R.id.btnPlayVideo).getVisibility());

		find(VideoCropFragment.instance, R.id.flVideoView).performClick();
		pager.setCurrentItem(0);
		idle(0);
		assertFalse(((VideoView) find(VideoCropFragment.instance, R.id.vvScreen)).isPlaying());
		assertEquals(View.VISIBLE, find(VideoCropFragment.instance, R.id.btnPlayVideo).getVisibility());
	}

	@Test
	public void draggingTheHandlesPicksTheSlice() {
		// The first drag moves the left handle from 0 to 1000. The second grabs the right handle
		// at the clip's end and moves it to 3000.
		drag(0, 1000);
		drag(duration, 3000);
		assertEquals(1000, bar.getLeftProgress());
		assertEquals(3000, bar.getRightProgress());
		assertEquals("00:01", text(VideoCropFragment.instance, R.id.tvStartVideo));
		assertEquals("00:03", text(VideoCropFragment.instance, R.id.tvEndVideo));

		// With a 4000 ms clip the minimum gap is 200, so the left handle stops at 2800.
		drag(1000, 3500); // stops a twentieth of the clip short of the other handle
		assertEquals(3000 - duration / 20, bar.getLeftProgress());
	}

	@Test
	public void previewPlaysTheSliceWithTheHandlesLocked() {
		VideoView videoView = find(VideoCropFragment.instance, R.id.vvScreen);
		drag(0, 1000);
		drag(duration, 3000);
		// The preview starts at the left handle and locks both handles, so the next drag changes
		// nothing.
		find(VideoCropFragment.instance, R.id.flVideoView).performClick();
		assertTrue(videoView.isPlaying());
		assertEquals(1000, videoView.getCurrentPosition());
		drag(1000, 2000);
		assertEquals(1000, bar.getLeftProgress());

		videoView.seekTo(2000);
		idle(50);
		// At 2000 ms of 4000 the marker sits at radius + (width - 2 * radius) / 2, which is
		// exactly width / 2. The tolerance is 1% of the width.
		assertEquals(bar.getWidth() / 2f, markerX(), bar.getWidth() * 0.01f);

		videoView.seekTo(3000);
		idle(50);
		// Reaching the right handle at 3000 stops the preview, removes the marker and unlocks the
		// handles.
		assertFalse(videoView.isPlaying());
		assertEquals(-1f, markerX(), 0);
		drag(1000, 2000);
		assertEquals(2000, bar.getLeftProgress());
	}

	/** Where the slice bar draws its red playback marker, or -1 when it draws none. */
	private float markerX() {
		// A one-element array lets the anonymous Canvas write the x it captures.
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

	@Test
	public void slowsTheWholeClipAndOpensTheViewer() throws Exception {
		// At "1/3" the output should last three times the clip, within 300 ms.
		pickSpeed(SlowVideoFragment.instance, 1);
		assertEquals("1/3", text(SlowVideoFragment.instance, R.id.tvSpeed));
		activity.findViewById(R.id.btnCreate).performClick();
		awaitTheEnd();
		// The output is named "Slow_" plus the source name.
		File output = new File(outputDir, "Slow_holiday_in_the_mountains.mp4");
		assertEquals(3 * duration, millis(output), 300);
		// The dialog received at least one line of progress from ffmpeg.
		assertTrue(shadowOf(CaptureActivity.progressDialog).getMessage().toString().matches("Slowing video\\.\\.\\. \\d+%"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getAbsolutePath()));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewVideoActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(output.getAbsolutePath(), viewer.getStringExtra("videoPath"));
		// After the viewer starts, the activity finishes and the count of videos made is 1.
		assertTrue(activity.isFinishing());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("videosCreated", 0));
	}

	@Test
	public void inTheBackgroundANotificationOpensTheViewer() throws Exception {
		activity.findViewById(R.id.btnCreate).performClick();
		// Pausing before the encoding ends means a notification holds the viewer intent, and no
		// activity is started.
		controller.pause();
		awaitTheEnd();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent viewer = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(ViewVideoActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(new File(outputDir, "Slow_holiday_in_the_mountains.mp4").getAbsolutePath(),
				viewer.getStringExtra("videoPath"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void slowsASliceOfTheClip() throws Exception {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// A 2000 ms slice comes out at about 4000 ms at the default speed, named "Slow_crop_" plus
		// the source name.
		drag(0, 1000);
		drag(duration, 3000);
		activity.findViewById(R.id.btnCreate).performClick();
		awaitTheEnd();
		File output = new File(outputDir, "Slow_crop_holiday_in_the_mountains.mp4");
		assertEquals(4000, millis(output), 300);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getAbsolutePath()));
	}

	@Test
	public void aFolderThatCannotBeMadeFallsBackToExternalStorage() throws Exception {
		// The parent path is a regular file, so the folder can't be made. Both pages then use
		// SlowMotionVideo on external storage and create it.
		start(new File(Files.createTempFile("file", ".txt").toFile(), "slow").getPath());
		File fallback = new File(Environment.getExternalStorageDirectory(), "SlowMotionVideo");
		assertEquals(fallback, SlowVideoFragment.instance.outputDir);
		assertEquals(fallback, VideoCropFragment.instance.outputDir);
		assertTrue(fallback.isDirectory());
	}
}
