package com.lorraria.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import dd.video.slowmotion.CaptureActivity;
import dd.video.slowmotion.Host;
import dd.video.slowmotion.R;
import dd.video.slowmotion.ViewVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EncodeTest {

	File clip, outputDir;

	@Before
	public void makeTheClip() throws Exception {
		clip = Host.clip("clip.mp4", 4);
		outputDir = new File(Files.createTempDirectory("out").toFile(), "slow");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("folderPath", outputDir.getPath()).commit();
	}

	private CaptureActivity open(ActivityController<CaptureActivity> controller) throws Exception {
		Host.prepare((VideoView) SlowVideoFragment.instance.getView().findViewById(R.id.vvScreen), clip);
		Host.prepare((VideoView) VideoCropFragment.instance.getView().findViewById(R.id.vvScreen), clip);
		return controller.get();
	}

	private void pickSpeed(int position) {
		ViewPager pager = (ViewPager) CaptureActivity.instance.findViewById(R.id.pager);
		(pager.getCurrentItem() == 0 ? SlowVideoFragment.instance : VideoCropFragment.instance).getView()
				.findViewById(R.id.flPopup).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView()).performItemClick(null, position, position);
	}

	/** Waits for ffmpeg and for what the app does after it, which ends with asking the process to end. */
	private void awaitTheEnd() throws InterruptedException {
		for (int i = 0; i < 600 && !ShadowProcess.wasKilled(android.os.Process.myPid()); i++) {
			Thread.sleep(100);
			Host.idle();
		}
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void slowsTheWholeClipAndOpensTheViewer() throws Exception {
		CaptureActivity activity = open(Host.start(clip.getPath()));
		pickSpeed(1);
		activity.findViewById(R.id.btnCreate).performClick();
		awaitTheEnd();
		File output = new File(outputDir, "Slow_clip.mp4");
		assertEquals(12000, Host.durationMillis(output), 300);
		assertTrue(shadowOf(CaptureActivity.progressDialog).getMessage().toString().matches("Slowing video\\.\\.\\. \\d+%"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getAbsolutePath()));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewVideoActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(output.getAbsolutePath(), viewer.getStringExtra("videoPath"));
		assertTrue(activity.isFinishing());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("videosCreated", 0));
	}

	@Test
	public void inTheBackgroundANotificationOpensTheViewer() throws Exception {
		ActivityController<CaptureActivity> controller = Host.start(clip.getPath());
		open(controller).findViewById(R.id.btnCreate).performClick();
		controller.pause();
		awaitTheEnd();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		Intent viewer = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ViewVideoActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(new File(outputDir, "Slow_clip.mp4").getAbsolutePath(), viewer.getStringExtra("videoPath"));
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void slowsASliceOfTheClip() throws Exception {
		CaptureActivity activity = open(Host.start(clip.getPath()));
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		Host.idle();
		custom.seekbar.VideoSliceSeekBar bar = (custom.seekbar.VideoSliceSeekBar) VideoCropFragment.instance.getView()
				.findViewById(R.id.seek_bar);
		int duration = Host.durationMillis(clip);
		SliceTest.drag(bar, duration, 0, 1000);
		SliceTest.drag(bar, duration, duration, 3000);
		activity.findViewById(R.id.btnCreate).performClick();
		awaitTheEnd();
		File output = new File(outputDir, "Slow_crop_clip.mp4");
		assertEquals(4000, Host.durationMillis(output), 300);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getAbsolutePath()));
	}

	@Test
	public void aFolderThatCannotBeMadeFallsBackToExternalStorage() throws Exception {
		File blocker = Files.createTempFile("file", ".txt").toFile();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("folderPath", new File(blocker, "slow").getPath()).commit();
		Host.start(clip.getPath());
		File fallback = new File(Environment.getExternalStorageDirectory(), "SlowMotionVideo");
		assertEquals(fallback.getPath(), SlowVideoFragment.instance.outputDir.getPath());
		assertEquals(fallback.getPath(), VideoCropFragment.instance.outputDir.getPath());
		assertTrue(fallback.isDirectory());
	}
}
