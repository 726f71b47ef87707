package com.custom.videogallery;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;

import java.io.File;

public class GalleryUtils {

	// No font file is shipped, so the time labels use the system's default face.
	public static Typeface typeface = Typeface.DEFAULT;

	// The media scanner adds the file, so that gallery apps list it.
	public static void scanFile(Context context, File file, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}
}
