/*
 * Loads images from URLs with an in-memory cache. A cache hit returns the Drawable at once. A miss
 * returns null and starts a background thread that downloads and decodes the image, then posts to
 * the main looper, which stores the result and calls the callback. Callers must show a placeholder
 * for null and wait for imageLoaded.
 */
package com.brilavel.smartknorns.commonutil;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步取网络图片：取过的图片缓存在内存里（软引用），新取的在后台线程下载，取到后在主线程回调
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Entries are added only inside the main-looper Runnable. Values are soft references, so the
	 * system may clear them when memory runs low.
	 */
	private final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 缓存里有就直接返回；否则返回null，下载成功后回调imageLoaded
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		// A cleared reference counts as a miss, and the image is downloaded again.
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		// Each miss starts its own thread, so two calls for the same URL before the first finishes
		// both download it.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Drawable drawable;
					try {
						drawable = Drawable.createFromStream(in, "src");
					} finally {
						in.close();
					}
					// A stream that cannot be decoded yields null. Nothing is cached and the
					// callback is never called.
					if (drawable == null) return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// This runs on the main thread, so the callback can touch views
							// directly.
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
							imageCallback.imageLoaded(drawable, imageUrl);
						}
					});
				} catch (Exception e) {
					// Network and I/O failures are only printed. The caller gets no callback and
					// keeps whatever it showed for null.
					e.printStackTrace();
				}
			}
		}.start();
		return null;
	}
}
