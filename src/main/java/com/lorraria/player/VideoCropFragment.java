/*
 * Lets the user mark a slice of the selected video on a two-handle seek bar, preview it, pick a
 * slowdown from 1/2 to 1/10, and render the slowed slice with an ffmpeg process. onCreateView
 * resolves the output folder, binds the views, loads a thumbnail in the background and loads the
 * video, whose prepared callback sizes the seek bar to the video length. Preview playback starts
 * at the left handle, and PlaybackHandler polls the player every 50 ms until the right handle is
 * reached. cropVideo, which is public and not called inside this class, encodes on a thread pool,
 * then opens the result or posts a notification and ends the app process.
 */
package com.lorraria.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.custom.videogallery.GalleryUtils;
import com.ffmpeg.tools.FfmpegFiles;
import com.ffmpeg.tools.ProcessUtils;

import custom.seekbar.VideoSliceSeekBar;

import dd.video.slowmotion.CaptureActivity;
import dd.video.slowmotion.MyApplication;
import dd.video.slowmotion.R;
import dd.video.slowmotion.ViewVideoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VideoCropFragment extends Fragment {

	// setpts multiplier passed to ffmpeg; "2" means 1/2 speed
	String speedFactor = "2";
	/**
	 * Read from CaptureActivity.instance when the fragment is constructed, so the activity must
	 * have set selectedVideoPath first; videoName is later set by bindViews to the file name
	 * without its extension.
	 */
	String videoPath = CaptureActivity.instance.selectedVideoPath, videoName;
	/**
	 * Assigned in onCreate, so it refers to the most recently created fragment.
	 */
	public static VideoCropFragment instance;
	int speedIndex = 0;
	File outputDir;
	RelativeLayout videoContainer;
	TextView speedText, startTimeText, endTimeText, videoNameText;
	FrameLayout popupAnchor;
	/**
	 * Set only by togglePlayback and the tick handler; setMenuVisibility reads it to stop playback
	 * when the tab changes.
	 */
	boolean playing = false;
	/**
	 * Filled by a runnable posted in bindViews after layout; until that runs it is null.
	 */
	Point popupLocation;
	VideoView videoView;
	ImageView thumbnailView;
	ImageButton playButton;
	Handler uiHandler = new Handler();
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the fragment, so
	 * ticks run on that thread.
	 */
	private PlaybackHandler progressHandler = new PlaybackHandler();
	VideoSliceSeekBar seekBar;

	// Moves the seek bar marker while playing and stops at the right edge of the slice
	private class PlaybackHandler extends Handler {

		/**
		 * True while a tick message is queued, so calls from togglePlayback and from the delayed
		 * runnable never queue two ticks at once.
		 */
		private boolean pending = false;

		private Runnable tickRunnable = new Runnable() {
			@Override
			public void run() {
				// Goes back through scheduleTick so a delayed tick and a fresh start share the
				// pending guard.
				scheduleTick();
			}
		};

		private void scheduleTick() {
			if (!pending) {
				pending = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Cleared first so the next scheduleTick is allowed to queue again.
			pending = false;
			seekBar.setPlaybackProgress(videoView.getCurrentPosition());
			// Example: with the right handle at 30000 ms, position 29980 schedules another tick 50
			// ms later; at 30010 the else branch pauses.
			if (videoView.isPlaying() && videoView.getCurrentPosition() < seekBar.getRightProgress()) {
				postDelayed(tickRunnable, 50);
			} else {
				// The else branch also runs after the user has already paused, so pause only if
				// the player is still running, then free the handles and hide the marker.
				if (videoView.isPlaying()) {
					videoView.pause();
					playing = false;
				}
				seekBar.setSliceBlocked(false);
				seekBar.clearPlaybackProgress();
			}
		}
	}

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			togglePlayback();
		}
	};

	/**
	 * Truncates to whole seconds; zeroAddition pads only minutes below 10, seconds are always two
	 * digits. Example: 125400 ms with padding gives "02:05"; minutes are not capped, so 3723000 ms
	 * gives "62:03".
	 */
	public static String formatTime(int millis, boolean zeroAddition) {
		int minutes = millis / 60000;
		int seconds = (millis - minutes * 60 * 1000) / 1000;
		String output = zeroAddition && minutes < 10 ? "0" : "";
		output += minutes + ":";
		output += (seconds < 10 ? "0" : "") + seconds;
		return output;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_crop, container, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Default folder under external storage; the "folderPath" preference overrides it.
		String path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir_name);
		outputDir = new File(settings.getString("folderPath", path));
		if (!outputDir.exists()) {
			// If the stored folder cannot be created, fall back to the default folder, creating it
			// if absent.
			if (!outputDir.mkdirs()) {
				path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_dir_name);
				outputDir = new File(path);
				if (!outputDir.exists()) {
					outputDir.mkdirs();
				}
			}
		}

		// bindViews must run first because initPlayer and the thumbnail task use the views it
		// assigns; the prepared listener is registered before setVideoPath starts preparation.
		bindViews(view);
		initPlayer();
		// Runs on the shared thread pool rather than the default serial executor.
		new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		videoView.setVideoPath(videoPath);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getAppContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();
				// Returning true marks the error as handled, so VideoView does not show its own
				// error dialog.
				return true;
			}
		});
		return view;
	}

	/**
	 * Builds a new popup on every anchor click. List position p maps to speedFactor 2 + p:
	 * position 3, "1/5", gives "5", so setpts=5*PTS plays five times slower.
	 */
	private PopupWindow createSpeedPopup() {
		final PopupWindow popupWindow = new PopupWindow(CaptureActivity.instance);
		final ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add("1/2");
		itemsList.add("1/3");
		itemsList.add("1/4");
		itemsList.add("1/5");
		itemsList.add("1/6");
		itemsList.add("1/7");
		itemsList.add("1/8");
		itemsList.add("1/9");
		itemsList.add("1/10");
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getAppContext(), R.layout.row_format_list, R.id.textView1,
				itemsList);
		ListView mListView = new ListView(getAppContext());
		mListView.setDividerHeight(1);
		mListView.setDivider(null);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				speedFactor = "" + (2 + position);
				speedText.setText(itemsList.get(position));
				popupWindow.dismiss();
			}
		});
		// Focusable together with a background drawable lets outside touches and Back dismiss the
		// popup.
		popupWindow.setFocusable(true);
		popupWindow.setWidth(popupAnchor.getWidth());
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.videoplay_bg));
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(mListView);
		return popupWindow;
	}

	private void initPlayer() {
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The handles start at the full video; the minimum slice is a twentieth of its
				// length, so a 60000 ms video needs at least 3000 ms between handles.
				seekBar.setMaxValue(mp.getDuration());
				seekBar.setLeftProgress(0);
				seekBar.setRightProgress(mp.getDuration());
				seekBar.setProgressMinDiff(mp.getDuration() / 20);
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						togglePlayback();
					}
				});
			}
		});
	}

	/**
	 * Starting always seeks to the left handle, so playback restarts at the slice start rather
	 * than at the pause point; the handles are locked while playing and freed on pause.
	 */
	private void togglePlayback() {
		if (videoView.isPlaying()) {
			videoView.pause();
			playing = false;
			thumbnailView.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			seekBar.setSliceBlocked(false);
			seekBar.clearPlaybackProgress();
		} else {
			videoView.seekTo(seekBar.getLeftProgress());
			videoView.start();
			playing = true;
			thumbnailView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			seekBar.setSliceBlocked(true);
			seekBar.setPlaybackProgress(seekBar.getLeftProgress());
			progressHandler.scheduleTick();
		}

	}

	private Context getAppContext() {
		// Valid only while the fragment is attached, since getActivity returns null otherwise.
		return getActivity().getApplicationContext();
	}

	private void bindViews(View v) {
		speedText = (TextView) v.findViewById(R.id.tvSpeed);
		videoView = (VideoView) v.findViewById(R.id.vvScreen);
		thumbnailView = (ImageView) v.findViewById(R.id.ivScreen);
		startTimeText = (TextView) v.findViewById(R.id.tvStartVideo);
		endTimeText = (TextView) v.findViewById(R.id.tvEndVideo);
		startTimeText.setTypeface(GalleryUtils.typeface);
		endTimeText.setTypeface(GalleryUtils.typeface);
		seekBar = (VideoSliceSeekBar) v.findViewById(R.id.seek_bar);
		seekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
			@Override
			public void onStartTracking()
			{
			}
			@Override
			public void onValuesChanged(int leftProgress, int rightProgress) {
				// Both labels follow the handles in padded minutes:seconds.
				startTimeText.setText(formatTime(leftProgress, true));
				endTimeText.setText(formatTime(rightProgress, true));
			}

			@Override
			public void onStopTracking() {
			}
		});
		videoContainer = (RelativeLayout) v.findViewById(R.id.flVideoView);
		// Tapping the video area or the play button toggles playback the same way.
		videoContainer.setOnClickListener(playClickListener);
		playButton = (ImageButton) v.findViewById(R.id.btnPlayVideo);
		playButton.setOnClickListener(playClickListener);
		popupAnchor = (FrameLayout) v.findViewById(R.id.flPopup);
		popupAnchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View anchorView) {
				PopupWindow popup = createSpeedPopup();
				popup.setAnimationStyle(android.R.style.Animation_Dialog);
				// Uses the screen position captured after layout; a click before that runnable has
				// run finds popupLocation still null.
				popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupLocation.x, popupLocation.y);
			}
		});
		final int[] location = new int[2];
		if (popupAnchor != null) {
			// Posted so the location is read after the anchor has been laid out.
			popupAnchor.post(new Runnable() {
				@Override
				public void run() {
					popupAnchor.getLocationOnScreen(location);
					popupLocation = new Point();
					popupLocation.x = location[0];
					popupLocation.y = location[1];
				}
			});
		}
		videoNameText = (TextView) v.findViewById(R.id.tvVideoNAme);
		// Names over 15 characters are cut to 15 plus ".." and the extension, which keeps its dot:
		// "holiday_in_the_mountains.mp4" shows as "holiday_in_the_...mp4". A name without a dot
		// gets an empty extension.
		File file = new File(videoPath);
		if (file.exists()) {
			String name = file.getName();
			videoName = name;
			int dot = name.lastIndexOf(".");
			if (dot < 0) {
				dot = name.length();
			}
			String ext = name.substring(dot, name.length());
			if (name.length() > 15) {
				name = name.substring(0, 15) + ".." + ext;
			}
			videoName = videoName.substring(0, dot);
			videoNameText.setText(name);
		} else {
			videoNameText.setText("");
		}
	}

	public void cropVideo() {

		// Stops the preview first, so the handles are unlocked and the player is no longer
		// advancing.
		if (videoView.isPlaying()) {
			togglePlayback();
		}
		// Output is "Slow_crop_" plus the source file name in outputDir; ffmpeg's -y overwrites an
		// existing file of that name.
		final String outputPath = outputDir.getAbsolutePath() + "/Slow_crop_" + new File(videoPath).getName();
		File file = new File(outputPath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		new AsyncTask<Void, Float, String>() {
			@Override
			protected void onPreExecute() {
				// Full video length in whole seconds, not the slice length, stored on the activity
				// before any ffmpeg output reaches CaptureActivity.onFfmpegOutput.
				CaptureActivity.videoDuration = videoView.getDuration() / 1000;
				CaptureActivity.progressDialog = new ProgressDialog(CaptureActivity.instance);
				CaptureActivity.progressDialog.setMessage("Slowing video...");
				CaptureActivity.progressDialog.setCancelable(false);
				CaptureActivity.progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				return encodeVideo(params);
			}

			// Runs ffmpeg on the selected slice, stretching timestamps by speedFactor
			private String encodeVideo(Void... params) {
				// In whole seconds. Each handle is truncated on its
				// own: 12700 to 30200 ms gives start 12 and duration 30 - 12 = 18.
				int startSeconds = seekBar.getLeftProgress() / 1000;
				int duration = seekBar.getRightProgress() / 1000 - seekBar.getLeftProgress() / 1000;
				// -ss before -i seeks the input, -t limits how much is read, and setpts multiplies
				// each frame timestamp, so an 18 s slice at factor 3 yields about 54 s; -an drops
				// audio because setpts changes only video timing.
				String[] cmd = new String[] {
						FfmpegFiles.getFfmpegPath(CaptureActivity.instance),
						"-y",
						"-ss",
						"" + startSeconds,
						"-t",
						"" + duration,
						"-i",
						videoPath,
						"-vf",
						"setpts=" + speedFactor + "*PTS",
						"-an",
						"-preset",
						"ultrafast",
						"-threads",
						"5",
						"-strict",
						"-2",
						outputPath };
				Process process = null;
				System.gc();
				try {
					process = Runtime.getRuntime().exec(cmd);
					// ffmpeg writes its log to stderr; the inner loop forwards each line until the
					// stream closes, and the outer loop rechecks completion.
					while (!ProcessUtils.isProcessCompleted(process)) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						String line = null;
						while ((line = reader.readLine()) != null) {
							CaptureActivity.onFfmpegOutput(line);
						}
					}
				} catch (IOException e) {
					// An IOException from exec or from reading yields null, which finishEncoding
					// reports as an error; the finally block destroys the process in both paths.
					return null;
				} finally {
					ProcessUtils.destroyProcess(process);
				}
				// Only an IOException produces null; ffmpeg's exit status is not read here.
				return outputPath;
			}

			@Override
			protected void onPostExecute(String path) {
				finishEncoding(path);
			}

			// On success it adds the file to the media store, then opens the viewer if the
			// activity is in the foreground or posts a notification otherwise; in both cases the
			// activity finishes and the app process is killed. Any exception shows an "Error"
			// toast.
			private void finishEncoding(String path) {
				try {
					CaptureActivity.progressDialog.dismiss();
					if (path == null) {
						Toast.makeText(getAppContext(), "Error", Toast.LENGTH_SHORT).show();
						return;
					}
					GalleryUtils.scanFile(getAppContext(), new File(outputPath), "video/*");
					if (CaptureActivity.instance.isForeground) {
						Intent intent = new Intent(getAppContext(), ViewVideoActivity.class);
						intent.putExtra("videoPath", path);
						startActivity(intent);
						Toast.makeText(CaptureActivity.instance, "Video Created successfully.", Toast.LENGTH_SHORT).show();
						MyApplication.getInstance().onVideoCreated(getAppContext());
					} else {
						showNotification(path);
					}
					CaptureActivity.instance.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {
					Toast.makeText(getAppContext(), "Error", Toast.LENGTH_SHORT).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showNotification(String filename) {
		Intent notificationIntent = new Intent(getAppContext(), ViewVideoActivity.class);
		notificationIntent.putExtra("videoPath", filename);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
		// activity, and notify id 0 replaces an earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(getAppContext(), 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification n = new NotificationCompat.Builder(getAppContext()).setContentTitle(getResources().getString(R.string.app_name)).setContentText("Your video is converted successfully").setTicker("Video Converted").setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).setSmallIcon(
				R.drawable.ic_launcher).getNotification();
		NotificationManager notificationManager = (NotificationManager) CaptureActivity.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, n);
	}

	/**
	 * Decodes a small thumbnail off the main thread and shows it once decoding finishes.
	 */
	public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

		protected Bitmap createThumbnail(String... params) {
			// The task arguments are ignored; videoPath is used
			// instead.
			return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
		}

		protected void showThumbnail(Bitmap bitmap) {
			thumbnailView.setImageBitmap(bitmap);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return createThumbnail(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showThumbnail(result);
		}
	}

	@Override
	public void setMenuVisibility(boolean value) {
    	// Any visibility change while playing stops playback through the same click path as the
    	// play button.
    	if(playing)
    	{
    		playClickListener.onClick(playButton);
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so a later fragment replaces the reference.
		instance = this;
		super.onCreate(savedInstanceState);
	}
}
