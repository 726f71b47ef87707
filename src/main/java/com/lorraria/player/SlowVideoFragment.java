/*
 * Shows a preview of the chosen video and writes a slowed-down copy of it with ffmpeg. The preview
 * starts as a thumbnail; a tap swaps in the VideoView, and a 500 ms runnable keeps the seek bar
 * and time labels in step with playback. A popup sets speedFactor to a value from 2 to 10, and
 * createSlowVideo uses it as the setpts multiplier. After ffmpeg finishes, the result opens in a
 * viewer or goes into a notification, and then the app process ends. The fields playing,
 * showingThumbnail, duration and speedFactor are shared by the listeners, the runnable and the
 * background task.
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
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.custom.videogallery.GalleryUtils;
import com.ffmpeg.tools.FfmpegFiles;
import com.ffmpeg.tools.ProcessUtils;

import dd.video.slowmotion.CaptureActivity;
import dd.video.slowmotion.MyApplication;
import dd.video.slowmotion.R;
import dd.video.slowmotion.ViewVideoActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Implements the seek bar listener so that releasing the bar moves the player to the chosen
 * position.
 */
public class SlowVideoFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Found in onCreateView from the "folderPath" preference; if that folder cannot be created,
     * the app folder on external storage is used instead.
     */
    File outputDir;
    /**
     * Read while the field is initialised, so CaptureActivity.instance and its selectedVideoPath
     * must already be set when this fragment is constructed.
     */
    String videoPath = CaptureActivity.instance.selectedVideoPath;
    /**
     * Set in initViews to the file name without its extension, and only when the file exists.
     */
    String videoName;

    TextView speedText;

    VideoView videoView;
    ImageView thumbnailView;
    FrameLayout popupAnchor;
    SeekBar seekBar;
    TextView startTimeText, endTimeText;
    RelativeLayout videoLayout;
    ImageButton playButton;
    /**
     * True between a tap that starts playback and the next tap, the completion callback or
     * createSlowVideo.
     */
    boolean playing = false;
    /**
     * Set in onCreate, so it points to the most recently created fragment.
     */
    public static SlowVideoFragment instance;

    /**
     * Length in milliseconds, read when the player is prepared; it stays 0 until then and serves
     * as the seek bar maximum.
     */
    int duration = 0;
    /**
     * Decimal string used as the setpts multiplier; the default "2" matches the first popup entry,
     * "1/2".
     */
    String speedFactor = "2";
    Handler handler = new Handler();
    TextView videoNameText;
    /**
     * While playing, copies the current position to the bar and the start label, then reschedules
     * itself every 500 ms. It stops only when the position exactly equals duration or when it runs
     * with playing false.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                int position = videoView.getCurrentPosition();
                seekBar.setProgress(position);
                try {
                    startTimeText.setText(VideoCropFragment.formatTime(position, true));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The test is for exact equality, so if the reported position never lands on
                // duration, rescheduling goes on until the completion listener or a pause removes
                // the callback.
                if (position != duration) {
                    handler.postDelayed(progressUpdater, 500);
                    return;
                }
                else {
                    seekBar.setProgress(0);
                    startTimeText.setText("00:00");
                }
            } else {
                // When it runs while not playing, the bar and label jump to the full length.
                seekBar.setProgress(duration);
                try {
                    startTimeText.setText(VideoCropFragment.formatTime(duration, true));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Drops any pending copy of this runnable so no further updates run.
            handler.removeCallbacks(progressUpdater);
        }
    };
    /**
     * True while the ImageView covers the player; the first tap hides it, and completion brings it
     * back.
     */
    boolean showingThumbnail = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_full, container, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        outputDir = new File(sharedPreferences.getString("folderPath",
                Environment.getExternalStorageDirectory()
                        + "/" + getString(R.string.app_dir_name)));
        if (!outputDir.exists()) {
            // If mkdirs fails for the preferred path, fall back to the default app folder.
            if (!outputDir.mkdirs()) {
                outputDir = new File(Environment.getExternalStorageDirectory()
                        + "/"
                        + getString(R.string.app_dir_name));
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
            }
        }
        initViews(view);
        showingThumbnail = true;
        // Makes the thumbnail off the main thread on the shared pool, so several tasks may run at
        // once instead of in sequence.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        videoView.setVideoPath(videoPath);
        seekBar.setProgress(0);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getAppContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration is known only once the player is prepared, so the bar maximum and
                // end label are set here.
                duration = videoView.getDuration();
                seekBar.setMax(duration);
                startTimeText.setText("00:00");
                try {
                    endTimeText.setText(VideoCropFragment.formatTime(duration, true));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Puts the UI back in its first state; because the bar is reset to 0, the next tap plays
        // from the start.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
                seekBar.setProgress(0);
                startTimeText.setText("00:00");
                handler.removeCallbacks(progressUpdater);
                playing = false;
                thumbnailView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                showingThumbnail = true;
            }
        });
        return view;
    }
    public void createSlowVideo() {
        // Pauses the preview first so that it is not playing while ffmpeg reads the same file.
        if (videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressUpdater);
            playButton.setVisibility(View.VISIBLE);
            playing = false;
        }
        // Output is "Slow_" plus the source file name in outputDir, e.g. clip.mp4 becomes
        // Slow_clip.mp4; because of "-y", a file with that name is overwritten.
        String outputPath = outputDir.getAbsolutePath() + "/Slow_" + (new File(videoPath)).getName();
        File file = new File(outputPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        AsyncTask<Void, Void, String> executor = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // Integer division drops the fraction first: 7500 ms with factor "3" gives 7 * 3 =
                // 21.
                CaptureActivity.videoDuration = (videoView.getDuration() / 1000
                        * Integer.parseInt(speedFactor));
                CaptureActivity.progressDialog = new ProgressDialog(CaptureActivity.instance);
                CaptureActivity.progressDialog.setMessage("Slowing video...");
                CaptureActivity.progressDialog.setCancelable(false);
                CaptureActivity.progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {

                // Stretches the timestamps by the chosen factor and drops the audio track.
                String[] command = new String[]
                        {
                                FfmpegFiles.getFfmpegPath(CaptureActivity.instance),
                                "-y",
                                "-i", videoPath,
                                "-vf", "setpts=" + speedFactor + "*PTS", "-an","-preset","ultrafast",

                                outputPath};

                System.gc();

                Process p = null;
                try {
                    // With an argument array there is no shell parsing, so paths containing spaces
                    // are passed as single arguments.
                    p = Runtime.getRuntime().exec(command);
                    // Each ffmpeg stderr line is passed to CaptureActivity.onFfmpegOutput
                    // until ProcessUtils reports the process completed. Reading the stream also
                    // keeps its pipe from filling.
                    while (true) {
                        if (ProcessUtils.isProcessCompleted(p)) {
                            break;
                        }
                        // A new reader is made on each outer pass; the inner loop reads until the
                        // stream ends, and the outer loop checks completion again.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            CaptureActivity.onFfmpegOutput(line);
                        }
                    }
                    GalleryUtils.scanFile(getAppContext(),
                            new File(outputPath), "video/*");
                } catch (IOException e) {
                    // An IOException from exec or from reading gives null, which onPostExecute
                    // reports as "Error".
                    return null;
                } finally {
                    // Runs on both the success and the failure path.
                    ProcessUtils.destroyProcess(p);
                }
                return outputPath;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    CaptureActivity.progressDialog.dismiss();
                    if (result == null) {
                        Toast.makeText(getAppContext(), "Error", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // In the foreground, the result opens directly in ViewVideoActivity; otherwise
                    // a notification carries the same intent and extra.
                    if (CaptureActivity.instance.isForeground) {
                        Intent intent = new Intent(getAppContext(), ViewVideoActivity.class);
                        intent.putExtra("videoPath", result);
                        startActivity(intent);
                        Toast.makeText(CaptureActivity.instance,
                                "Video Created successfully.", Toast.LENGTH_SHORT)
                                .show();

                        MyApplication.getInstance().onVideoCreated(getAppContext());
                    } else {
                        showVideoNotification(result);
                    }
                    // Both branches end here: the activity is finished and the whole app process
                    // is killed, so no fragment state survives.
                    CaptureActivity.instance.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception e) {
                    Toast.makeText(getAppContext(),
                            "Error", Toast.LENGTH_SHORT).show();
                }
            }
        };
        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Uses notification id 0 and request code 0 with FLAG_CANCEL_CURRENT, so each call replaces
     * the previous notification and pending intent, and the extra holds the latest path.
     */
    public void showVideoNotification(String result) {
        Intent resultIntent = new Intent(getAppContext(), ViewVideoActivity.class);
        resultIntent.putExtra("videoPath", result);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getAppContext(),
                0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification n = new NotificationCompat.Builder(
                getAppContext()).setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Your video is created.").setTicker("Video Created")
                .setWhen(System.currentTimeMillis()).setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).getNotification();
        NotificationManager notificationManager = (NotificationManager) CaptureActivity.instance
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, n);
    }
    private void initViews(View v) {

        speedText = (TextView) v.findViewById(R.id.tvSpeed);
        videoView = (VideoView) v.findViewById(R.id.vvScreen);
        thumbnailView = (ImageView) v.findViewById(R.id.ivScreen);
        seekBar = (SeekBar) v.findViewById(R.id.sbVideo);
        seekBar.setOnSeekBarChangeListener(this);
        startTimeText = (TextView) v.findViewById(R.id.tvStartVideo);
        endTimeText = (TextView) v.findViewById(R.id.tvEndVideo);
        startTimeText.setTypeface(GalleryUtils.typeface);
        endTimeText.setTypeface(GalleryUtils.typeface);
        videoLayout = (RelativeLayout) v.findViewById(R.id.flVideoView);
        videoLayout.setOnClickListener(playClickListener);
        playButton = (ImageButton) v.findViewById(R.id.btnPlayVideo);
        playButton.setOnClickListener(playClickListener);

        popupAnchor = (FrameLayout) v.findViewById(R.id.flPopup);
        // The popup is shown at anchorPoint, which the posted runnable below fills in after
        // layout.
        popupAnchor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupWindow popup = createSpeedPopup();
                popup.setAnimationStyle(
                        android.R.style.Animation_Dialog);
                popup.showAtLocation(v, Gravity.NO_GRAVITY,
                        anchorPoint.x, anchorPoint.y);
            }
        });
        final int[] location = new int[2];
        if (popupAnchor != null) {
            // Runs after the next layout pass, when getLocationOnScreen gives real screen
            // coordinates.
            popupAnchor.post(new Runnable() {
                @Override
                public void run() {
                    popupAnchor.getLocationOnScreen(location);

                    //Initialize the Point with x, and y positions
                    anchorPoint = new Point();
                    anchorPoint.x = location[0];
                    anchorPoint.y = location[1];
                }
            });
        }

        videoNameText = (TextView) v.findViewById(R.id.tvVideoNAme);
        File file = new File(videoPath);
        if (file.exists()) {
            videoName = file.getName();
            // ext is the extension including its dot. Names over 15 characters show their first
            // 15 characters, then "..", then the extension, e.g. "holiday_in_the_mountains.mp4"
            // becomes "holiday_in_the_...mp4".
            int dot = videoName.lastIndexOf(".");
            // With no dot, ext becomes empty and the base name is the whole file name.
            if (dot < 0) {
                dot = videoName.length();
            }
            String ext = videoName.substring(dot,
                    videoName.length());
            String vName = videoName;
            if (vName.length() > 15) {
                vName = vName.substring(0, 15) + ".." + ext;
            }
            // Drops the extension from videoName; the shortened label shown in videoNameText keeps
            // its extension.
            videoName = videoName.substring(0, dot);
            videoNameText.setText(vName);
        } else {
            videoNameText.setText("");
        }
    }
    /**
     * Gets a MINI_KIND frame from videoPath; createVideoThumbnail returns null if no frame can be
     * read, and a null passed to setImageBitmap leaves the view empty.
     */
    public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... strings) {
            return ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }

        protected void showThumbnail(Bitmap bitmap) {
            thumbnailView.setImageBitmap(bitmap);
        }
    }
    /**
     * Each tap toggles playback; the first tap also replaces the thumbnail with the player.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (showingThumbnail) {
                thumbnailView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                showingThumbnail = false;
            }
            if (!playing) {

                // Resumes from the bar position, so after a drag playback starts where the bar was
                // left, and after completion it starts from 0.
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressUpdater, 500);
                playButton.setVisibility(View.GONE);


            } else {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playButton.setVisibility(View.VISIBLE);


            }
            // Flipped last, so both branches above test the state from before the tap.
            playing = !playing;
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        if (playing) {
            playClickListener.onClick(playButton);
        }
    }

    private Point anchorPoint;

    /**
     * Builds the popup listing the slow-down factors; picking one stores it
     * as the setpts multiplier and shows its label.
     */
    private PopupWindow createSpeedPopup() {
        // Built on CaptureActivity.instance as its context.
        PopupWindow result = new PopupWindow(CaptureActivity.instance);
        final ArrayList<String> speedLabels = new ArrayList<String>();
        speedLabels.add("1/2");
        speedLabels.add("1/3");
        speedLabels.add("1/4");
        speedLabels.add("1/5");
        speedLabels.add("1/6");
        speedLabels.add("1/7");
        speedLabels.add("1/8");
        speedLabels.add("1/9");
        speedLabels.add("1/10");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getAppContext(), R.layout.row_format_list, R.id.textView1, speedLabels);

        final ListView speedlistView = new ListView(getAppContext());
        speedlistView.setDividerHeight(1);
        speedlistView.setDivider(null);
        speedlistView.setAdapter(adapter);
        speedlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list position maps to the factor: position 0, "1/2", gives "2", and position
                // 8, "1/10", gives "10", so the label 1/n matches the factor n.
                speedFactor = "" + (position + 2);
                speedText.setText(speedLabels.get(position));
                result.dismiss();
            }
        });

        result.setFocusable(true);
        // The popup takes the anchor's width and wraps its height around the nine rows.
        result.setWidth(popupAnchor.getWidth());
        result.setBackgroundDrawable(getResources().getDrawable(R.drawable.videoplay_bg));
        result.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        result.setContentView(speedlistView);

        return result;
    }
    /**
     * Needs the fragment to be attached, since getActivity() supplies the context.
     */
    private Context getAppContext() {
        return getActivity().getApplicationContext();
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the drag ends, because onProgressChanged is empty; playback restarts
        // afterwards only if it was already playing.
        int position = seekBar.getProgress();
        videoView.seekTo(position);
        try {
            startTimeText.setText(VideoCropFragment.formatTime(position, true));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (playing)
            videoView.start();
    }
}
