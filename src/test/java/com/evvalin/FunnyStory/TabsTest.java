/*
 * Checks the story tabs of MainActivity (unread, read and favourites): their empty texts, how they
 * follow what is read and stored, their spinners, reloading once the server is back, and deleting
 * favourites. A story is read by pausing MainActivity, opening a story screen and resuming, which
 * is when the tabs are expected to reload from the stored "read" and "favorites" ids. emptyText
 * and cross reach into a tab's layout and a row by child position, so they depend on the order of
 * those layouts.
 */
package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ContentServer;

public class TabsTest extends StandInTest {

	/** The text a list tab shows in place of its list, or null. */
	static String emptyText(Activity tab) {
		// The content view's first child is the tab's LinearLayout, and its third child is a
		// TextView only while the tab shows its empty text.
		ViewGroup layout = (ViewGroup) tab.getWindow().getDecorView().findViewById(android.R.id.content);
		View last = ((LinearLayout) layout.getChildAt(0)).getChildAt(2);
		return last instanceof TextView ? ((TextView) last).getText().toString() : null;
	}

	/** Reads a story while MainActivity waits behind it. */
	static void read(ActivityController<MainActivity> main, String id) {
		// Pausing stands for leaving MainActivity for the story; the resume afterwards is what
		// brings the tabs up to date.
		main.pause();
		StoryTest.openStory(id);
		main.resume();
	}

	@Test
	public void unreadTabListsAllUntilReadThenDropsWhatWasRead() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		MidokuList unread = tab(main, 1);
		waitUntil(() -> unread.listView.getAdapter() != null);
		// With nothing read, the unread tab shows the first 40 stories and a footer.
		assertEquals(1, unread.listView.getFooterViewsCount());
		assertEquals(41, unread.listView.getAdapter().getCount());
		assertEquals("ねこの話 その1", text(unread.listView, 0));

		Intent story = tap(main, unread.listView, 0);
		assertEquals("101", story.getStringExtra("pageId"));
		read(controller, "101");
		// Once story 101 is read, it leaves the unread tab and the next story moves to the top.
		waitUntil(() -> text(unread.listView, 0).equals("先生の話 その1"));
	}

	@Test
	public void readTabListsWhatWasRead() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		KidokuList readTab = tab(controller.get(), 2);
		assertEquals("既読記事がありません", emptyText(readTab));

		read(controller, "150");
		waitUntil(() -> readTab.listView.getAdapter() != null);
		// Once a story is read, the empty text is gone and the list holds just that story.
		assertNull(emptyText(readTab));
		assertEquals(1, readTab.listView.getAdapter().getCount());
		assertEquals("父の話 その1", text(readTab.listView, 0));

		// The unread tab's rows are its own: a tap on the read tab still opens the story it shows.
		MidokuList unread = tab(controller.get(), 1);
		waitUntil(() -> unread.listView.getAdapter() != null);
		tab(controller.get(), 2);
		assertEquals("150", tap(controller.get(), readTab.listView, 0).getStringExtra("pageId"));
	}

	@Test
	public void unreadAndReadTabsLoadingTogetherEachCloseTheirSpinner() {
		// With one story read, both tabs have something to load, so both spinners are open at
		// once.
		prefs().edit().putString("read", "101").commit();
		MainActivity main = launch(MainActivity.class);
		MidokuList unread = tab(main, 1);
		KidokuList readTab = tab(main, 2);
		// Every shown dialog, spinners included, must be closed in the end.
		waitUntil(() -> unread.listView.getAdapter() != null && readTab.listView.getAdapter() != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void readAndFavouriteTabsLoadOnceTheServerIsBack() throws IOException {
		serverDown();
		prefs().edit().putString("read", "101").putString("favorites", "101").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		KidokuList readTab = tab(main, 2);
		FavoritesList favourites = tab(main, 3);
		// The categories', the read tab's and the favourites' alerts.
		waitUntil(() -> alerts() == 3);

		server = ContentServer.start(80);
		controller.pause();
		// The ids change while MainActivity is paused, so the resume is expected to find them and
		// reload.
		prefs().edit().putString("read", "101,150").putString("favorites", "101,150").commit();
		controller.resume();
		waitUntil(() -> favourites.listView.getAdapter() != null);
		assertEquals(2, favourites.listView.getAdapter().getCount());
		// The read tab is checked only after it is selected again.
		tab(main, 2);
		waitUntil(() -> readTab.listView.getAdapter() != null);
		assertEquals(2, readTab.listView.getAdapter().getCount());
	}

	@Test
	public void favouritesTabSaysWhenThereAreNone() {
		FavoritesList favourites = tab(launch(MainActivity.class), 3);
		assertEquals("登録されていません", emptyText(favourites));
	}

	@Test
	public void deletingTwoFavouritesInARowKeepsRowsAndStoriesInStep() {
		// Stored as 150, 101, 146, yet row 0 shows story 101's title, so the row order need not
		// follow the stored order.
		prefs().edit().putString("favorites", "150,101,146").commit();
		MainActivity main = launch(MainActivity.class);
		FavoritesList favourites = tab(main, 3);
		ListView list = favourites.listView;
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("ねこの話 その1", text(list, 0));

		// The first click deletes 101, the story in row 0; the second deletes 146, which then sits
		// in row 0.
		cross(list, 0).performClick();
		assertEquals("150,146", prefs().getString("favorites", null));
		cross(list, 0).performClick();
		assertEquals("150", prefs().getString("favorites", null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("父の話 その1", text(list, 0));
		// The remaining row must open story 150, so the rows and the stories behind them moved
		// together.
		assertEquals("150", tap(main, list, 0).getStringExtra("pageId"));
	}

	@Test
	public void aFavouriteDeletedBeforeTheNextPageLeavesTheRowsInStep() {
		// Fifty ids, 101 to 150, more than one page of forty.
		StringBuilder ids = new StringBuilder("101");
		for (int id = 102; id <= 150; id++) {
			ids.append(',').append(id);
		}
		prefs().edit().putString("favorites", ids.toString()).commit();
		FavoritesList favourites = launch(FavoritesList.class);
		ListView list = favourites.listView;
		waitUntil(() -> list.getAdapter() != null);
		// 40 rows plus the footer.
		assertEquals(41, list.getAdapter().getCount());
		cross(list, 0).performClick();
		// With one row deleted, 39 remain, so selecting 38 reaches the end and starts the next
		// page; the other 10 stories bring the count to 49.
		list.setSelection(38);
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(49, list.getAdapter().getCount());
		// The rows after the deletion must go on without a gap or a repeat, down to story 45 with
		// page id 145 in the last row.
		assertEquals("ぞうの話 その36", text(list, 39));
		assertEquals("ぞうの話 その45", text(list, 48));
		assertEquals("145", tap(favourites, list, 48).getStringExtra("pageId"));
	}

	static View cross(ListView list, int position) {
		// The cross is the second child of a freshly made row view, and its click deletes that
		// row's favourite.
		return ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(1);
	}
}
