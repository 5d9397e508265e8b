/*
 * DisplayImage records which url each view should show. A cached bitmap is set at once; otherwise
 * the image is downloaded on the shared AsyncTask pool, a success is cached, and the result is
 * posted back to the main thread. There the view is updated only if its recorded url is still the
 * one loaded, so a late download never overwrites a newer image. A failed download shows the
 * default avatar.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images over http in the background, keeps them in a memory cache and sets them on their
 * ImageView, unless the view was given another url meanwhile (recycled rows).
 */
public class ImageLoader {
	public static final String TAG = "ImageLoader";

	/**
	 * LruCache's default size counts entries, so up to 60 bitmaps are kept whatever their size.
	 */
	protected final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(60);
	/**
	 * Weak keys let views that are no longer referenced drop out of the map.
	 */
	protected final Map<ImageView, String> mViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Results are posted to the main looper, the only thread allowed to touch the ImageView.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// An empty url forgets the view, so a pending download for its old url is dropped when it
		// arrives.
		if (url == null || url.length() == 0) {
			mViews.remove(imageView);
			imageView.setImageResource(R.drawable.default_avatar_64);
			return;
		}
		// Recorded before the cache check, so any earlier pending load for this view becomes
		// stale.
		mViews.put(imageView, url);
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = download(url);
				// Failures are not cached, so the next call for the same url tries again.
				if (loaded != null) mCache.put(url, loaded);
				mHandler.post(new Runnable() {
					public void run() {
						// A row given url A and then url B ignores A's late result, because the
						// map now holds B for that view.
						if (!url.equals(mViews.get(imageView))) return;
						if (loaded != null) imageView.setImageBitmap(loaded);
						else imageView.setImageResource(R.drawable.default_avatar_64);
					}
				});
			}
		});
	}

	protected Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 gives null, and the view then shows the default avatar.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream is = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			Log.d(TAG, "DisplayImage " + url + " : " + e.getMessage());
			return null;
		} finally {
			// Runs on every path, including the early null return and exceptions.
			if (connection != null) connection.disconnect();
		}
	}
}
