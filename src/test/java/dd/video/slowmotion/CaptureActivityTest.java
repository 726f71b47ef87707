package dd.video.slowmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorraria.player.SlowVideoFragment;
import com.lorraria.player.VideoCropFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void opensBothTitledPagesOnTheVideo() throws Exception {
		File clip = Host.clip("holiday_in_the_mountains.mp4", 2);
		CaptureActivity activity = Host.start(clip.getPath()).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("Slow motion", pager.getAdapter().getPageTitle(0));
		assertEquals("Crop", pager.getAdapter().getPageTitle(1));
		TextView slowName = (TextView) SlowVideoFragment.instance.getView().findViewById(R.id.tvVideoNAme);
		TextView cropName = (TextView) VideoCropFragment.instance.getView().findViewById(R.id.tvVideoNAme);
		assertEquals("holiday_in_the_...mp4", slowName.getText().toString());
		assertEquals("holiday_in_the_...mp4", cropName.getText().toString());

		Host.prepare((VideoView) SlowVideoFragment.instance.getView().findViewById(R.id.vvScreen), clip);
		Host.prepare((VideoView) VideoCropFragment.instance.getView().findViewById(R.id.vvScreen), clip);
		for (View page : new View[] { SlowVideoFragment.instance.getView(),
				VideoCropFragment.instance.getView() }) {
			assertEquals("00:00", ((TextView) page.findViewById(R.id.tvStartVideo)).getText().toString());
			assertEquals("00:02", ((TextView) page.findViewById(R.id.tvEndVideo)).getText().toString());
		}
	}

	@Test
	public void aPathThatNamesNoFileShowsNoName() {
		Host.start("/no/such/clip.mp4");
		TextView name = (TextView) SlowVideoFragment.instance.getView().findViewById(R.id.tvVideoNAme);
		assertEquals("", name.getText().toString());
	}

	@Test
	public void ffmpegTimeLinesShowThePercentDone() {
		Host.start("/no/such/clip.mp4");
		CaptureActivity.progressDialog = new ProgressDialog(CaptureActivity.instance);
		CaptureActivity.progressDialog.setMessage("Slowing video...");
		CaptureActivity.progressDialog.show();
		CaptureActivity.videoDuration = 8;
		CaptureActivity.onFfmpegOutput("frame=   30 fps=0.0 q=-1.0 size=   0kB time=00:00:02.00 bitrate=N/A");
		Host.idle();
		assertEquals("Slowing video... 25%", shadowOf(CaptureActivity.progressDialog).getMessage().toString());
		CaptureActivity.onFfmpegOutput("Stream #0:0: Video: h264, yuv420p, 160x120, 15 fps");
		Host.idle();
		assertEquals("Slowing video... 25%", shadowOf(CaptureActivity.progressDialog).getMessage().toString());
	}

	@Test
	public void viewerPlaysTheFileItIsGiven() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewVideoActivity.class);
		intent.putExtra("videoPath", "/videos/Slow_clip.mp4");
		ViewVideoActivity viewer = Robolectric.buildActivity(ViewVideoActivity.class, intent).setup().get();
		VideoView videoView = (VideoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("/videos/Slow_clip.mp4", shadowOf(videoView).getVideoPath());
		assertTrue(videoView.isPlaying());
	}
}
