package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import stubs.ContentServer;

public class AppsTest extends StandInTest {

	static AppListView appsTab(MainActivity main) {
		AppListView apps = tab(main, 4);
		// The adapter is set only once the reply has come in, so a null adapter means it is still
		// loading.
		waitUntil(() -> apps.listView.getAdapter() != null);
		return apps;
	}

	static boolean hasThumbnail(ListView list, int child) {
		ImageView image = (ImageView) list.getChildAt(child).findViewById(R.id.ImageView1);
		// Both checks are needed: a row may have no drawable, or a drawable that holds no bitmap
		// yet.
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
		return drawable != null && drawable.getBitmap() != null;
	}

	@Test
	public void appsAreListedWithTheirThumbnails() {
		ListView list = appsTab(launch(MainActivity.class)).listView;
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("毎日のなぞなぞ", text(list, 0));
		assertEquals("ことわざ辞典", text(list, 1));
		// Thumbnails come from download threads and show only once the rows are drawn again, so
		// the test waits until both rows have one.
		waitUntil(() -> list.getChildCount() == 2 && hasThumbnail(list, 0) && hasThumbnail(list, 1));
		ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.ImageView1);
		assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aTapOpensTheAppAndRecordsTheClickWithoutWaitingForIt() throws InterruptedException {
		MainActivity main = launch(MainActivity.class);
		ListView list = appsTab(main).listView;
		// The stand-in's reply to the click is held until the test lets it go.
		CountDownLatch release = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// This handler records the raw query into ContentServer.conversions, then holds the reply
		// on the latch for up to 5 seconds.
		server.createContext("/appconversion_a.php", exchange -> {
			ContentServer.conversions.add(exchange.getRequestURI().getRawQuery());
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			answered.set(true);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		ContentServer.conversions.clear();
		Intent open = tap(main, list, 1);
		// The intent has already been started while the reply is held, which shows the tap does
		// not wait for the click to be recorded.
		assertFalse(answered.get());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("market://details?id=jp.example.proverbs", open.getDataString());
		release.countDown();
		waitUntil(() -> !ContentServer.conversions.isEmpty());
		// The recorded query is compared whole, down to the order of its parameters.
		assertEquals("id=2&d=de236d08333add3f19003514a72dcefe&l=1&appname=FunnyStory",
				ContentServer.conversions.get(0));
	}
}
