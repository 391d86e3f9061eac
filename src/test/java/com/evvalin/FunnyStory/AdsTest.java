package com.evvalin.FunnyStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsTest extends StandInTest {

	@Test
	public void fourthLaunchMayShowTheAdDialogAndResetsTheCount() throws InterruptedException {
		AlertDialog ad = null;
		// The dialog only may show, so launches repeat, up to 20 of them, until one brings a
		// dialog that was not there before.
		for (int i = 0; i < 20 && ad == null; i++) {
			prefs().edit().putInt("launch", 3).commit();
			launch(MainActivity.class);
			assertEquals(0, prefs().getInt("launch", -1));
			// The latest dialog is noted first, so only a dialog shown after the sleep counts as
			// this launch's.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog waits for the ad controller's timer, 100 ms.
			Thread.sleep(300);
			// Runs the work queued on the main looper during the sleep, where the timer's result
			// lands.
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowAlertDialog.getLatestAlertDialog() != before) {
				ad = ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		// It must not be cancelable, so Back cannot dismiss it.
		assertEquals("広告", shadowOf(ad).getTitle().toString());
		assertTrue(ad.isShowing());
		assertFalse(shadowOf(ad).isCancelable());
	}

	@Test
	public void adRetriesEndTheirTimersAndStopOnceTheMainScreenIsGone() throws InterruptedException {
		// Timer threads alive before this test are set aside, so only the ones this test's screens
		// start are judged.
		Set<Thread> earlier = timers();
		ActivityController<MainActivity> controller = null;
		boolean retrying = false;
		// Screens are built until one starts a new Timer thread, the sign that it is retrying.
		while (!retrying) {
			prefs().edit().putInt("launch", 3).commit();
			// Not resumed, the ad controller has no content, so the screen retries every 100 ms.
			controller = Robolectric.buildActivity(MainActivity.class).create();
			Set<Thread> made = timers();
			made.removeAll(earlier);
			retrying = !made.isEmpty();
		}
		// Three rounds of 150 ms let the 100 ms retries run a few times before the screen is
		// destroyed.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.destroy();
		Thread.sleep(150);
		// Timers alive after the destroy are noted before the looper runs, so a timer that a
		// queued retry starts during the idle shows up in after.
		Set<Thread> left = timers();
		shadowOf(Looper.getMainLooper()).idle();
		Set<Thread> after = timers();
		after.removeAll(left);
		assertTrue("a retry after the screen is gone", after.isEmpty());
		left.removeAll(earlier);
		// Each timer this test started must end within a second of the destroy.
		for (Thread timer : left) {
			timer.join(1000);
			assertFalse(timer.isAlive());
		}
	}

	/** The live threads of java.util.Timer. */
	static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<>();
		// Thread.getAllStackTraces covers every live thread, and java.util.Timer names its threads
		// "Timer-" plus a number.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	@Test
	public void backOpensTheExitDialogWhoseExitButtonFinishes() {
		MainActivity main = launch(MainActivity.class);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("広告", shadowOf(exit).getTitle().toString());
		assertFalse(main.isFinishing());
		// The idle runs whatever the click queued before finishing is checked.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void bannerLoadsOnResumeStopsOnPauseAndOpensOtherLinksInTheBrowser() {
		// setup runs create, start and resume, so the banner has loaded its page by now.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebView banner = (WebView) ((RelativeLayout) controller.get().findViewById(R.id.adlayout)).getChildAt(0);
		String page = "http://app-server.example/funnystory/ad_a.html";
		// Pausing is expected to load about:blank in the banner, and resuming to load the ad page
		// again.
		controller.pause();
		assertEquals("about:blank", shadowOf(banner).getLastLoadedUrl());
		controller.resume();
		assertEquals(page, shadowOf(banner).getLastLoadedUrl());

		WebViewClient client = shadowOf(banner).getWebViewClient();
		// The ad page stays in the banner, returning false, while any other link returns true and
		// goes out as an ACTION_VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(banner, page));
		assertTrue(client.shouldOverrideUrlLoading(banner, "http://example.org/app"));
		Intent browser = shadowOf((Activity) controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://example.org/app"), browser.getData());
	}
}
