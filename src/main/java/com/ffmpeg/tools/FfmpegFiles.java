package com.ffmpeg.tools;

import android.content.Context;

/**
 * Where the encoder is. No Android build of ffmpeg ships with the app here: the app runs the
 * host machine's own ffmpeg (Debian's), found on the PATH.
 */
public class FfmpegFiles {

	public static String getFfmpegPath(Context context) {
		return "ffmpeg";
	}
}
