package dd.video.slowmotion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The host's part in the tests: clips made by ffmpeg, the app started as its launcher starts it,
 * and the media framework's report that a video is prepared.
 */
public class Host {

	public static File clip(String name, int seconds) throws Exception {
		File file = new File(Files.createTempDirectory("clips").toFile(), name);
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=15",
				"-pix_fmt", "yuv420p", file.getPath());
		return file;
	}

	public static int durationMillis(File file) throws Exception {
		return Math.round(Float.parseFloat(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
				"csv=p=0", file.getPath())) * 1000);
	}

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + ": " + output);
		}
		return output;
	}

	public static ActivityController<CaptureActivity> start(String videoPath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		intent.putExtra("videoPath", videoPath);
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Does what the media framework does once the video view has read the clip. */
	public static void prepare(VideoView videoView, File clip) throws Exception {
		int duration = durationMillis(clip);
		shadowOf(videoView).setDuration(duration);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(clip.getPath());
		player.prepare();
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
