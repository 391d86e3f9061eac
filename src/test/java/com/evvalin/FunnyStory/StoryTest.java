/*
 * Checks the story screen and how each screen reports failures: the text shown and the read and
 * favourite ids it stores, the maintenance alert for an unknown id, the alerts when the server is
 * down or answers with an error or no apps, and that a screen recreated while loading alerts only
 * once. openStory and alertOf count the alerts before building a screen and wait for a new one, or
 * for content, so an earlier dialog is never taken for the screen's own.
 */
package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class StoryTest extends StandInTest {

	static StoryView openStory(String id) {
		// The title extra is "t" plus the id, so the title view can be checked against it.
		Intent intent = new Intent().putExtra("pageId", id).putExtra("title", "t" + id);
		int before = alerts();
		StoryView story = Robolectric.buildActivity(StoryView.class, intent).setup().get();
		// Waiting for either the text or a new alert keeps a failing story from running into the
		// time-out.
		waitUntil(() -> alerts() > before
				|| ((TextView) story.findViewById(R.id.descriptionText)).length() > 0);
		return story;
	}

	@Test
	public void storyShowsItsTextIsMarkedReadAndCanBeAFavourite() {
		SharedPreferences sp = prefs();
		// Ids are kept as one comma-separated string; with 102 already read, 146 is expected to be
		// appended after it.
		sp.edit().putString("read", "102").commit();
		StoryView story = openStory("146");
		assertEquals("t146", ((TextView) story.findViewById(R.id.StoryImageView)).getText().toString());
		assertEquals("ある日、先生は公園で昼寝をしていた。\n気がつくと、みんな笑っていた。",
				((TextView) story.findViewById(R.id.descriptionText)).getText().toString());
		assertEquals("102,146", sp.getString("read", null));

		RoboMenu menu = new RoboMenu(story);
		// The menu is built as the framework would build it; item 1 is the add-to-favourites
		// entry.
		story.onCreateOptionsMenu(menu);
		assertEquals("お気に入りに追加", menu.findItem(1).getTitle().toString());
		story.onOptionsItemSelected(menu.findItem(1));
		assertEquals("146", sp.getString("favorites", null));
		assertEquals("お気に入りに追加しました", alertTitle());

		menu = new RoboMenu(story);
		story.onCreateOptionsMenu(menu);
		// Once the story is a favourite, the menu no longer has item 1.
		assertNull(menu.findItem(1));

		// Read again, it is not listed twice.
		openStory("146");
		assertEquals("102,146", sp.getString("read", null));
	}

	@Test
	public void unknownStoryShowsTheMaintenanceAlert() {
		openStory("9999");
		assertEquals("只今メンテナンス中です、しばらくお待ちください", alertTitle());
	}

	@Test
	public void everyScreenSaysWhenTheServerIsDown() {
		serverDown();
		// Stored read and favourite ids give those screens something to load, so they too send a
		// request that can fail.
		prefs().edit().putString("read", "101").putString("favorites", "101").commit();
		String down = "インターネットに接続されていません";
		assertEquals(down, alertOf(new Intent().putExtra("pageId", "101"), StoryView.class));
		assertEquals(down, alertOf(new Intent().putExtra("categoryId", 1), PageListView.class));
		assertEquals(down, alertOf(new Intent(), CategoryList.class));
		assertEquals(down, alertOf(new Intent(), MidokuList.class));
		assertEquals(down, alertOf(new Intent(), KidokuList.class));
		assertEquals(down, alertOf(new Intent(), FavoritesList.class));
		// The apps screen's alert text is in English, unlike the others.
		assertEquals("Internet connection not available.", alertOf(new Intent(), AppListView.class));
	}

	/** The title of the alert that a screen opened with that intent shows. */
	static String alertOf(Intent intent, Class<? extends Activity> screen) {
		int before = alerts();
		// The alert comes only after setup, once the failed request is reported on the main
		// looper.
		Robolectric.buildActivity(screen, intent).setup();
		waitUntil(() -> alerts() > before);
		return alertTitle();
	}

	@Test
	public void anErrorReplyOrNoAppsShowTheMaintenanceAlert() {
		server.createContext("/funnystory/list2.php", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/funnystory/apps_a.php", exchange -> {
			byte[] body = "{\"list\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		prefs().edit().putString("read", "101").putString("favorites", "101").commit();
		String maintenance = "只今メンテナンス中です、しばらくお待ちください";
		// The read and favourites screens both show the maintenance alert for the error reply, and
		// the apps screen shows its English one for the empty list.
		assertEquals(maintenance, alertOf(new Intent(), KidokuList.class));
		assertEquals(maintenance, alertOf(new Intent(), FavoritesList.class));
		assertEquals("Sorry,Down for Maintenance", alertOf(new Intent(), AppListView.class));
	}

	@Test
	public void aScreenRotatedWhileLoadingShowsItsAlertOnce() throws IOException, InterruptedException {
		serverDown();
		// In place of the stand-in, a server that closes each connection once it is let go.
		CountDownLatch[] release = new CountDownLatch[1];
		server = HttpServer.create(new InetSocketAddress(80), 0);
		// A cached pool lets the held requests of the first and the recreated screen wait side by
		// side instead of one after the other.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				// release is an array so the lambda can read the latch that each loop puts in
				// place.
				release[0].await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Closing with no reply makes each pending request fail.
			exchange.close();
		});
		server.start();
		prefs().edit().putString("read", "101").putString("favorites", "101").commit();
		Intent intent = new Intent().putExtra("pageId", "101").putExtra("categoryId", 1);
		for (Class<? extends Activity> screen : List.of(StoryView.class, CategoryList.class,
				AppListView.class, PageListView.class, KidokuList.class, FavoritesList.class)) {
			release[0] = new CountDownLatch(1);
			int before = alerts();
			// recreate destroys the screen and builds it again while its first request is still
			// held, so the screen loads twice.
			Robolectric.buildActivity(screen, intent).setup().recreate();
			release[0].countDown();
			waitUntil(() -> alerts() > before);
			// The extra wait and idle give a second, late alert the chance to show before the
			// count is checked.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one new alert per screen; the screen's name labels a failure.
			assertEquals(screen.getSimpleName(), before + 1, alerts());
		}
	}
}
