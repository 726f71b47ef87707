package com.ffmpeg.tools;

public class ProcessUtils {

	public static boolean isProcessCompleted(Process process) {
		try {
			process.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	/**
	 * Ends the process; a start that failed leaves it null.
	 */
	public static void destroyProcess(Process process) {
		if (process != null) {
			process.destroy();
		}
	}
}
