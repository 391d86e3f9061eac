package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoryTest extends StandInTest {

	static StoryView openStory(String id) {
		Intent intent = new Intent().putExtra("pageId", id).putExtra("title", "t" + id);
		StoryView story = Robolectric.buildActivity(StoryView.class, intent).setup().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| ((TextView) story.findViewById(R.id.descriptionText)).length() > 0);
		return story;
	}

	static String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getTitle().toString();
	}

	@Test
	public void storyShowsItsTextIsMarkedReadAndCanBeAFavourite() {
		SharedPreferences sp = prefs();
		sp.edit().putString("read", "102").commit();
		StoryView story = openStory("146");
		assertEquals("t146", ((TextView) story.findViewById(R.id.StoryImageView)).getText().toString());
		assertEquals("ある日、先生は公園で昼寝をしていた。\n気がつくと、みんな笑っていた。",
				((TextView) story.findViewById(R.id.descriptionText)).getText().toString());
		assertEquals("102,146", sp.getString("read", null));

		RoboMenu menu = new RoboMenu(story);
		story.onCreateOptionsMenu(menu);
		assertEquals("お気に入りに追加", menu.findItem(1).getTitle().toString());
		story.onOptionsItemSelected(menu.findItem(1));
		assertEquals("146", sp.getString("favorites", null));
		assertEquals("お気に入りに追加しました", alertTitle());

		menu = new RoboMenu(story);
		story.onCreateOptionsMenu(menu);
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
		prefs().edit().putString("read", "101").putString("favorites", "101").commit();
		String down = "インターネットに接続されていません";
		assertEquals(down, alertOf(new Intent().putExtra("pageId", "101"), StoryView.class));
		assertEquals(down, alertOf(new Intent().putExtra("categoryId", 1), PageListView.class));
		assertEquals(down, alertOf(new Intent(), CategoryList.class));
		assertEquals(down, alertOf(new Intent(), MidokuList.class));
		assertEquals(down, alertOf(new Intent(), KidokuList.class));
		assertEquals(down, alertOf(new Intent(), FavoritesList.class));
		assertEquals("Internet connection not available.", alertOf(new Intent(), AppListView.class));
	}

	/** The title of the alert that a screen opened with that intent shows. */
	static String alertOf(Intent intent, Class<? extends Activity> screen) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(screen, intent).setup();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return alertTitle();
	}
}
