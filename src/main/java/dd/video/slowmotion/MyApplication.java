/*
 * Keeps the running Application in a static field set in onCreate, for getInstance, and counts the
 * videos made in shared preferences.
 */
package dd.video.slowmotion;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyApplication extends Application {

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Counts the videos made, in the default shared preferences.
	 */
	public void onVideoCreated(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so the first video stores 1.
		preferences.edit().putInt("videosCreated", preferences.getInt("videosCreated", 0) + 1).commit();
	}
}
