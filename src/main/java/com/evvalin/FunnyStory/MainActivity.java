/*
 * Hosts five tabs, each starting its own activity, under a title image and a banner ad web view,
 * and drives an AdController interstitial. onCreate builds the tabs with TabView indicators and
 * adds the banner. It then counts launches in the "launch" preference and on the fourth may show
 * the interstitial, retrying through fireInterstitial until content has loaded. onResume and
 * onPause start and stop the banner and interstitial preloading together, and Back is taken over
 * to show the controller's exit dialog.
 */
package com.evvalin.FunnyStory;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.live_aid.aid.AdController;
import jp.live_aid.aid.AdController.DialogType;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {
	
	/**
	 * Banner placed into R.id.adlayout; its load, stop and destroy calls follow the activity
	 * lifecycle.
	 */
	private AdWebView ad;
	private String adUrl = "http://app-server.example/funnystory/ad_a.html";
	AdController mAidAdController;
	/**
	 * Set in onDestroy so a pending retry in fireInterstitial stops rescheduling itself.
	 */
	private boolean destroyed;
	
	@Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // The title image gets titlebar as its background and the title bitmap drawn on top.
        ImageView image = (ImageView) findViewById(R.id.tabTitleImage);

        image.setBackgroundResource(R.drawable.titlebar);

        Resources res = getResources();
        Bitmap titleImage = BitmapFactory.decodeResource(res, R.drawable.title);
        image.setImageBitmap(titleImage);
        
        TabHost tabHost = getTabHost();
          
        // Only tab id 5 uses the alternate tab layout; see TabView.
        View backView1 = new TabView(this, "\u30ab\u30c6\u30b4\u30ea", 1);
        View backView2 = new TabView(this, "\u672a\u8aad", 2);
        View backView3 = new TabView(this, "\u65e2\u8aad", 3);
        View backView4 = new TabView(this, "\u304a\u6c17\u306b\u5165\u308a", 4);
        View backView5 = new TabView(this, "\u4ed6\u306e\u30a2\u30d7\u30ea", 5);

        Intent intent1 = new Intent().setClass(this, CategoryList.class);
        TabSpec spec;
        spec = tabHost.newTabSpec("tab1");
        spec.setIndicator(backView1);
        spec.setContent(intent1);
        tabHost.addTab(spec);
        // The category tab is selected as soon as it is added, so it is the one shown at start.
        tabHost.setCurrentTab(0);

        Intent intent2 = new Intent().setClass(this, MidokuList.class);
        spec = tabHost.newTabSpec("tab2");
        spec.setIndicator(backView2);
        spec.setContent(intent2);
        tabHost.addTab(spec);
        
        Intent intent3 = new Intent().setClass(this, KidokuList.class);
        spec = tabHost.newTabSpec("tab3");
        spec.setIndicator(backView3);
        spec.setContent(intent3);
        tabHost.addTab(spec);
        
        Intent intent4 = new Intent().setClass(this, FavoritesList.class);
        spec = tabHost.newTabSpec("tab4");
        spec.setIndicator(backView4);
        spec.setContent(intent4);
        tabHost.addTab(spec);
        
        Intent intent5 = new Intent().setClass(this, AppListView.class);
        spec = tabHost.newTabSpec("tab5");
        spec.setIndicator(backView5);
        spec.setContent(intent5);
        tabHost.addTab(spec);
        
		if(ad==null){
			ad = new AdWebView();
			ad.setUrl(adUrl);
        	RelativeLayout layout = (RelativeLayout) findViewById(R.id.adlayout);
    		layout.setBackgroundColor(Color.parseColor("#ffffff"));
    		layout.addView(ad.getAdView(this));
        }
		// Dialogs the controller creates are made non-cancelable, so Back or an outside tap does
		// not dismiss them.
		mAidAdController =  new AdController("YOUR_AID_MEDIA_CODE", this) {
	    	@Override
            protected void dialogDidCreated(Dialog dialog) {
	    		dialog.setCancelable(false);
            }
	    };
	    // every fourth launch, show an interstitial ad with a two-in-three chance
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    	// Trace: a stored 3 becomes 4, resets to 0 and rolls for the ad; a stored 0 to 2 just
    	// increments.
    	int lCount = sp.getInt("launch", 0);
    	lCount++;
    	if(lCount == 4){
    		lCount = 0;
    		Random rnd = new Random();

    		// nextInt(3) gives 0, 1 or 2; 2 skips the ad, so 0 and 1 show it.
    		int rand = rnd.nextInt(3);
    		
    		if(rand==2){
    			
    		}else{
    	        // Shows the dialog at once if content is preloaded; otherwise polls through
    	        // fireInterstitial.
    	        if (mAidAdController.hasLoadedContent()) {
    	            mAidAdController.showDialog(DialogType.ON_DEMAND);
    	        }
    	        else {
    	            fireInterstitial();
    	        }
    		}
    	}


    	// The count is written on every launch, including the reset to 0.
    	sp.edit().putInt("launch", lCount).commit();
    }

    /**
     * Retries every 100 ms until content has loaded, while the activity lasts. The timer thread
     * posts back to the UI thread before the dialog is shown.
     */
    private void fireInterstitial() {
        if (mAidAdController.hasLoadedContent()) 
        	mAidAdController.showDialog(DialogType.ON_DEMAND);
        else {
            // The 100 ms delay is the poll interval; each retry builds a new Timer and Handler.
            final Timer timer = new Timer(false);
            final Handler handler = new Handler();
            timer.schedule(new TimerTask() {
                public void run() {
                    // One retry a timer, so its thread ends here.
                    timer.cancel();
                    handler.post(new Runnable() {
                        public void run() {
                            if (!destroyed) fireInterstitial();
                        }
                    });
                }
            }, 100);
        }
    }    

	@Override      
	public boolean dispatchKeyEvent(KeyEvent event) {
	    switch(event.getKeyCode()){
	    case KeyEvent.KEYCODE_BACK:
	        if (event.getAction() == KeyEvent.ACTION_DOWN){
    	        mAidAdController.showDialog(DialogType.ON_EXIT);
	        }
	    	// Returning false without calling super, for both key-down and key-up, keeps Back from
	    	// running its default handling, so the activity does not close on Back.
	    	return false;
	    }
	    // Back only opens the exit dialog, on key-down; other keys get their default handling.
	    return super.dispatchKeyEvent(event);
	}   
	@Override
	public void onResume() {
    	super.onResume();
    	// Preloading runs only while the activity is in front, matching stopPreloading in onPause.
    	if(mAidAdController!=null){
    		mAidAdController.startPreloading();
    	}
		if(ad!=null){
			ad.adLoad();
		}
	}
    @Override
	public void onPause() {
    	if(mAidAdController!=null){
    		mAidAdController.stopPreloading();
    	}
		if(ad!=null){
			ad.stopLoading();
		}
		super.onPause();
	}
	@Override
	public void onDestroy() {
    	destroyed = true;
    	if(ad!=null){
    		ad.destroyAd();
    	}
    	super.onDestroy();
    }
    /**
     * Tab indicator: a FrameLayout wrapping an inflated tab layout whose R.id.text view shows the
     * title.
     */
    private class TabView extends FrameLayout{
        private LayoutInflater inflater;

        public TabView(Context context){
            super(context);
            inflater = LayoutInflater.from(context);
        }

        public TabView(Context context , String title, int tabId){
            this(context);
            View tab;
			if(tabId==5){
				tab = inflater.inflate(R.layout.tabwidget2,null);
			}else{
				tab = inflater.inflate(R.layout.tabwidget,null);
			}
            TextView text = (TextView)tab.findViewById(R.id.text);

            text.setText(title);
            addView(tab);
        }
    }
}
