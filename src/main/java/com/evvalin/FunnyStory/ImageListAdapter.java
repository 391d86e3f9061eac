package com.evvalin.FunnyStory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows of listview_one_line: the "caption" text and the "thumbnail" image, which is downloaded
 * off the UI thread and kept in ImageCache.
 */
public class ImageListAdapter extends SimpleAdapter {
	private Handler handler = new Handler();
	private Set<String> loading = new HashSet<String>();

	public ImageListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<?, ?> item = (Map<?, ?>) getItem(position);
		TextView text = (TextView) view.findViewById(R.id.textView1);
		text.setText((String) item.get("caption"));

		ImageView image = (ImageView) view.findViewById(R.id.ImageView1);
		final String url = (String) item.get("thumbnail");
		Bitmap bitmap = ImageCache.getImage(url);
		image.setImageBitmap(bitmap);
		// One download a URL at a time; once it is cached, the rows are drawn again from the cache.
		if (bitmap == null && loading.add(url)) {
			new Thread(new Runnable() {
				public void run() {
					final Bitmap loaded = download(url);
					handler.post(new Runnable() {
						public void run() {
							loading.remove(url);
							if (loaded != null) {
								ImageCache.setImage(url, loaded);
								notifyDataSetChanged();
							}
						}
					});
				}
			}).start();
		}
		return view;
	}

	private static Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
