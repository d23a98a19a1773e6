package com.qihoo.freewifi.plugin.utils;

import java.io.File;
import java.util.List;

public class FileUtils {

	/**
	 * Deletes the plain files directly in dir whose names are not in keepNames. Sub-directories
	 * are left alone.
	 */
	public static void deleteDir(String dir, List<String> keepNames) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && !keepNames.contains(file.getName())) {
				file.delete();
			}
		}
	}
}
