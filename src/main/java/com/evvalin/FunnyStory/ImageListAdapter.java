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
import java.util.List;
import java.util.Map;

/**
 * Rows of listview_one_line: the "caption" text and the "thumbnail" image, which is downloaded
 * off the UI thread and kept in ImageCache.
 */
public class ImageListAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> data;
	private Handler handler = new Handler();

	public ImageListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<String, ?> item = data.get(position);
		TextView text = (TextView) view.findViewById(R.id.textView1);
		text.setText((String) item.get("caption"));

		final ImageView image = (ImageView) view.findViewById(R.id.ImageView1);
		final String url = (String) item.get("thumbnail");
		// A recycled row may still be waiting for another row's image; the tag tells them apart.
		image.setTag(url);
		Bitmap bitmap = ImageCache.getImage(url);
		image.setImageBitmap(bitmap);
		if (bitmap == null) {
			new Thread(new Runnable() {
				public void run() {
					final Bitmap loaded = download(url);
					if (loaded == null) {
						return;
					}
					ImageCache.setImage(url, loaded);
					handler.post(new Runnable() {
						public void run() {
							if (url.equals(image.getTag())) {
								image.setImageBitmap(loaded);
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
