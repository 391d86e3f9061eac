/*
 * Builds a banner WebView for one ad page and manages its lifecycle. Call setUrl, then getAdView
 * to create the view, then adLoad to fetch the page; stopLoading blanks the page and destroyAd
 * releases it, after which adLoad and stopLoading do nothing until getAdView runs again.
 */
package com.evvalin.FunnyStory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout.LayoutParams;

public class AdWebView {

	private WebView ad;
	private String _Url="";
	
	public void setUrl(String url){
			_Url=url;
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	public WebView getAdView(final Activity activity){
		
		ad = new WebView(activity);
		ad.setVerticalScrollbarOverlay(true);
		
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		float density = activity.getResources().getDisplayMetrics().density ;
		
		// Stretch a 320x50 banner to the full screen width
		float scale = 1 + (1 - ((320 * density) / display.getWidth())) ;
		// Example at width 720 px and density 2: scale is 1 + (1 - 640/720), about 1.11, and
		// screenPer is 2.25, giving a 720 x 112 view zoomed to about 111 times the view's current
		// scale.
		float screenPer = (float)display.getWidth()/(320) ;
		
		ad.setLayoutParams(new LayoutParams((int)(320 * screenPer), (int)(50 * screenPer)));
		ad.setInitialScale((int)(100 * scale * ad.getScale())) ;		
		
		ad.getSettings().setJavaScriptEnabled(true);
		ad.setBackgroundColor(Color.TRANSPARENT);
		ad.setHorizontalScrollBarEnabled(false);
		ad.setVerticalScrollBarEnabled(false);
		
        ad.setWebViewClient(new WebViewClient(){
        	
        	// Links leaving the ad page open in the external browser
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView v, String url) {
        		// Returning false lets the WebView load the ad URL itself; any other link goes out
        		// as an ACTION_VIEW intent, and returning true keeps the banner from following it.
        		if(_Url.equals(url)) {
        			return false;
        			}
        		else {
        			Uri uri = Uri.parse(url);
        			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        			activity.startActivity(intent);
        			return true;
        			}
        		}
        	
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		view.loadData("", "text/plain", "utf8");
        		}
        });	
		
		return ad ;
	}
	
	public void adLoad() {
		if (ad != null) {
			ad.loadUrl(_Url);
			}
		}
	
	public void destroyAd(){
		if (ad != null) {
			ad.stopLoading();
			ad.setWebChromeClient(null);
			ad.setWebViewClient(null);
			ad.clearCache(true);
			ad.destroy();
			// Clearing the field turns later calls into no-ops.
			ad=null;
			}
		}
	
	public void stopLoading() {
		if (ad != null) {
			ad.stopLoading();
			ad.loadUrl("about:blank");
			}
		}
}
