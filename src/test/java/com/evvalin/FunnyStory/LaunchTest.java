/*
 * Follows the start of the app: the splash screen must still be up at 900 ms and finishing by 1000
 * ms, having started MainActivity. That intent is then used to build MainActivity, whose title
 * image, five labelled tabs, first hosted tab and banner page are checked.
 */
package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends StandInTest {

	@Test
	public void splashOpensMainWithTabsAndBanner() {
		SplashActivity splash = launch(SplashActivity.class);
		// The clock moves in two steps, 900 then 100 ms, so the splash must finish between them
		// and not before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Robolectric only records the started intent, so MainActivity is built from it by hand.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertNotNull(((ImageView) main.findViewById(R.id.tabTitleImage)).getDrawable());
		TabWidget tabs = main.getTabHost().getTabWidget();
		String[] labels = {"カテゴリ", "未読", "既読", "お気に入り", "他のアプリ"};
		assertEquals(labels.length, tabs.getTabCount());
		for (int i = 0; i < labels.length; i++) {
			TextView text = (TextView) tabs.getChildTabViewAt(i).findViewById(R.id.text);
			assertEquals(labels[i], text.getText().toString());
		}
		// The categories tab is the one hosted on launch.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof CategoryList);

		RelativeLayout adlayout = (RelativeLayout) main.findViewById(R.id.adlayout);
		WebView banner = (WebView) adlayout.getChildAt(0);
		// The banner is the first child of adlayout and has loaded the ad page once setup has
		// resumed the activity.
		assertEquals("http://app-server.example/funnystory/ad_a.html", shadowOf(banner).getLastLoadedUrl());
	}
}
