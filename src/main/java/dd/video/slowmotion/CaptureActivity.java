package dd.video.slowmotion;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorraria.player.CropPagerAdapter;
import com.lorraria.player.SlowVideoFragment;
import com.lorraria.player.VideoCropFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher: page 0 slows the whole video, page 1 a slice of it. The video is the
 * "videoPath" extra of the starting intent.
 */
public class CaptureActivity extends FragmentActivity {

	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(\\.\\d+)?)");

	public static CaptureActivity instance;
	public static ProgressDialog progressDialog;
	// Seconds the output is expected to last.
	public static int videoDuration;

	public String selectedVideoPath;
	public boolean isForeground = false;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments read both when they are constructed, which a restored state does in
		// super.onCreate.
		instance = this;
		selectedVideoPath = getIntent().getStringExtra("videoPath");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		CharSequence[] titles = { getString(R.string.title_slow), getString(R.string.title_crop) };
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new CropPagerAdapter(getSupportFragmentManager(), titles, 2));
		findViewById(R.id.btnCreate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() == 0) {
					SlowVideoFragment.instance.createSlowVideo();
				} else {
					VideoCropFragment.instance.cropVideo();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	/**
	 * Takes each line ffmpeg prints, on a background thread; a line with "time=HH:MM:SS.ss"
	 * shows the percent done of videoDuration in the progress dialog.
	 */
	public static void onFfmpegOutput(String line) {
		Matcher matcher = TIME.matcher(line);
		if (!matcher.find()) {
			return;
		}
		float seconds = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
				+ Float.parseFloat(matcher.group(3));
		final int percent = (int) (seconds * 100 / videoDuration);
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage("Slowing video... " + percent + "%");
			}
		});
	}
}
