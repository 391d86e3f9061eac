/*
 * Checks the category tab and the story list that a category opens: row texts with their "new"
 * marks, the intent a tap starts, paging by forty with a loading footer, and what a failed next
 * page leaves behind. animals opens the story list for category 1 directly. touch delivers a real
 * down-and-up gesture, because performItemClick would skip the list's own handling of the footer.
 */
package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryTest extends StandInTest {

	@Test
	public void categoriesListAllFirstAndMarkNewOnes() {
		MainActivity main = launch(MainActivity.class);
		final CategoryList categories = tab(main, 0);
		waitUntil(() -> categories.listView.getAdapter() != null);
		ListView list = categories.listView;
		// Five rows, the all-categories row first; the first three carry the new mark.
		assertEquals(5, list.getAdapter().getCount());
		String[] shown = {"new 全て", "new 動物", "new 学校", "家族", "仕事"};
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], text(list, i));
		}
		// The first child of row 1 is taken as the mark, and it must be drawn red.
		TextView mark = (TextView) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
		assertEquals(Color.RED, mark.getCurrentTextColor());

		Intent intent = tap(main, list, 2);
		assertEquals(PageListView.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("categoryId", -1));
		assertEquals("学校", intent.getStringExtra("title"));
	}

	/** Category 1's story list, once its first page has loaded. */
	static PageListView animals() {
		Intent intent = new Intent().putExtra("categoryId", 1).putExtra("title", "動物");
		PageListView page = Robolectric.buildActivity(PageListView.class, intent).setup().get();
		ListView list = (ListView) page.findViewById(R.id.listview);
		waitUntil(() -> list.getAdapter() != null);
		return page;
	}

	@Test
	public void storyListPagesFortyAtATime() {
		PageListView page = animals();
		ListView list = (ListView) page.findViewById(R.id.listview);
		assertEquals("動物", ((TextView) page.findViewById(R.id.TitleTextView)).getText().toString());
		// A first page of 40 stories plus the loading footer gives the adapter 41 entries.
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(41, list.getAdapter().getCount());
		assertEquals("new ねこの話 その1", text(list, 0));
		assertEquals("いぬの話 その2", text(list, 1));

		// Selecting row 39 brings the end of the list into view and starts the next page; the
		// footer goes once the remaining 5 stories are in, for 45 rows.
		list.setSelection(39);
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(45, list.getAdapter().getCount());
		assertEquals("ぞうの話 その45", text(list, 44));
		// Row 44 is story 45 of the list, whose page id is 145.
		assertEquals("145", tap(page, list, 44).getStringExtra("pageId"));
	}

	@Test
	public void aNextPageThatFailsSaysSoAndItsFooterTakesNoTap() {
		PageListView page = animals();
		ListView list = (ListView) page.findViewById(R.id.listview);
		// With the server stopped after the first page has loaded, only the next page's request
		// fails.
		serverDown();
		list.setSelection(39);
		waitUntil(() -> alerts() > 0);
		assertEquals("インターネットに接続されていません", alertTitle());
		// The count stays at 41: no rows are added and the footer stays.
		assertEquals(41, list.getAdapter().getCount());

		View footer = list.getChildAt(list.getChildCount() - 1);
		assertEquals("loading...", ((TextView) footer).getText().toString());
		// A real touch is used because performItemClick calls the item listener even for the
		// footer; no activity may start.
		touch(list, footer);
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	/** A finger put down on a view of the list and lifted. */
	static void touch(ListView list, View view) {
		// The touch lands in the middle of the view, in the list's coordinates, since the view's
		// left and top are relative to the list.
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		// The looper runs for 500 ms so that any click the list posts after the touch is
		// delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
