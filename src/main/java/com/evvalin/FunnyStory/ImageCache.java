package com.evvalin.FunnyStory;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The downloaded thumbnails by URL, shared by all rows.
 */
public class ImageCache {
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static Bitmap getImage(String url) {
		return cache.get(url);
	}

	public static void setImage(String url, Bitmap image) {
		cache.put(url, image);
	}

	public static void clearCache() {
		cache.clear();
	}
}
