/*
 * Shows the splash layout for one second, then opens MainActivity and finishes, so going back
 * skips the splash.
 */
package com.evvalin.FunnyStory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		
		//	handler
		handler.postDelayed(new splashHandler(), 1000);
	}
	
	// Handler
	class splashHandler implements Runnable{
		/**
		 * Posted through handler, so this runs on the main thread after the delay.
		 */
		public void run(){
			Intent intent = new Intent(getApplication(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Left before its second, the splash opens nothing.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
