package dd.video.slowmotion;

import android.support.v4.view.PagerTitleStrip;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorraria.player.SlowVideoFragment;
import com.lorraria.player.VideoCropFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, on the file given as -DvideoPath, and prints what its
 * first screen shows. Run: mvn -q test -Dtest=StartApp -DvideoPath=clip.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		CaptureActivity activity = Host.start(System.getProperty("videoPath")).get();
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof PagerTitleStrip) {
				PagerTitleStrip strip = (PagerTitleStrip) pager.getChildAt(i);
				for (int j = 0; j < strip.getChildCount(); j++) {
					CharSequence title = ((TextView) strip.getChildAt(j)).getText();
					if (title.length() > 0) {
						System.out.println("Page title: " + title);
					}
				}
			}
		}
		System.out.println("Page 0 video: " + name(SlowVideoFragment.instance.getView()));
		System.out.println("Page 1 video: " + name(VideoCropFragment.instance.getView()));
	}

	private static CharSequence name(android.view.View page) {
		return ((TextView) page.findViewById(R.id.tvVideoNAme)).getText();
	}
}
