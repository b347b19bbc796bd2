package com.brareno.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * One-line text files in the app's files dir. Files written with writeStringToAppContextFile are
 * made readable to other apps, which look them up by the same name.
 */
public class PPFileUtil {

	/** First line of the file in this app's files dir; null when missing, empty or unreadable. */
	public static String getFileStringFromAppContext(Context context, String fileName) {
		return readLine(new File(context.getFilesDir(), fileName));
	}

	/** First line of the same-named file in another installed app's files dir, or null. */
	public static String getFileStringFromOtherAppContext(Context context, String fileName) {
		String filesDirName = context.getFilesDir().getName();
		for (ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0)) {
			if (ai.dataDir == null || ai.packageName.equals(context.getPackageName())) {
				continue;
			}
			String value = readLine(new File(new File(ai.dataDir, filesDirName), fileName));
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public static void writeStringToAppContextFile(Context context, String fileName, String value) throws IOException {
		File file = writeString(context, fileName, value);
		if (!file.setReadable(true, false)) {
			throw new IOException("cannot make " + file + " readable to other apps");
		}
	}

	/** Private to this app. */
	public static void writeStringToLocalFile(Context context, String fileName, String value) throws IOException {
		writeString(context, fileName, value);
	}

	private static File writeString(Context context, String fileName, String value) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(value.getBytes("UTF-8"));
		} finally {
			os.close();
		}
		return file;
	}

	private static String readLine(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line = reader.readLine();
				return TextUtils.isEmpty(line) ? null : line;
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
