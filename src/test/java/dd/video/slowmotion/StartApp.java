package dd.video.slowmotion;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, on the file given as -DvideoPath, and prints what its
 * first screen shows. Run: mvn -q test -Dtest=StartApp -DvideoPath=clip.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
		intent.putExtra("videoPath", System.getProperty("videoPath"));
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Page title: " + pager.getAdapter().getPageTitle(i));
		}
		System.out.println("Video: " + ((TextView) activity.findViewById(R.id.tvVideoNAme)).getText());
	}
}
