package com.renrora.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

import android.content.Context;
import android.util.Log;

public class ApiHelpers {

	public static final String TAG = "ApiHelpers";

	/** "insultes_de_geek" gives "Insultes de geek". */
	public static String humanize(String s) {
		// null and "" both give "", so the substring calls below never meet an empty string.
		if (s == null || s.length() == 0) return "";
		s = s.replace('_', ' ');
		// Only the first character is upper-cased; the rest keeps its case.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public static String truncate(String s, int length) {
		if (s == null) return "";
		// The "..." is added after the cut, so the result can be up to length + 3 characters long.
		return s.length() > length ? s.substring(0, length) + "..." : s;
	}

	/** The package of a class name: "a.b.C" gives "a.b". */
	public static String getPackageName(String className) {
		int i = className.lastIndexOf('.');
		return i < 0 ? "" : className.substring(0, i);
	}

	/** Splits a text into [the text without its first url, that url ("" when none)]. */
	public static ArrayList<String> extractUrlFromString(String s) {
		ArrayList<String> result = new ArrayList<String>();
		// A url runs up to the next whitespace, so punctuation right after it stays in the url.
		Matcher m = Pattern.compile("(https?://\\S+)").matcher(s);
		boolean found = m.find();
		// Only the ends are trimmed, so taking out a url from mid-text leaves its two surrounding
		// spaces.
		result.add(found ? (s.substring(0, m.start()) + s.substring(m.end())).trim() : s);
		result.add(found ? m.group(1) : "");
		return result;
	}

	/** The messages of the errors that an API answer carries, one a line. */
	public static String extractErrors(HttpResponse response) {
		RenroraResponse r = new RenroraResponse(response);
		r.parse();
		return r.getErrorsMessagesString();
	}

	public static String inputStreamToString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			// Stops at end of stream (-1), and also on a read of 0 bytes.
			for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Writes text into the file name of the app's "renrora" folder (in its files dir). */
	public static void saveTextInRenroraFolder(Context context, String name, String text) {
		File dir = new File(context.getFilesDir(), "renrora");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "saveTextInRenroraFolder " + name, e);
		}
	}

	/** Seconds elapsed since a server date (ISO 8601 UTC, yyyy-MM-dd'T'HH:mm:ss'Z'), -1 if it is none. */
	public static long getSecondsSince(String date) {
		// A new format on each call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// A date in the future gives 0, not a negative number. Example: 09:30:00Z read at
			// 09:31:30Z gives 90.
			return date == null ? -1 : Math.max(0, (System.currentTimeMillis() - format.parse(date).getTime()) / 1000);
		} catch (ParseException e) {
			return -1;
		}
	}

	public static long getMinutesSince(String date) {
		long s = getSecondsSince(date);
		// Passes -1 through. Otherwise rounds down, so 119 seconds gives 1.
		return s < 0 ? -1 : s / 60;
	}
}
