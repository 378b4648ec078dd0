package com.valdavik.engage.util;

import android.os.Environment;

public class FileUtil {
	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
