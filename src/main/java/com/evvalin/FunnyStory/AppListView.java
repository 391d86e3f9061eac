/*
 * Shows a list of apps fetched as JSON from a web service and opens an app's link when it is
 * tapped. onCreate builds an empty ListView, hashes the device ID and calls setWait, which shows a
 * spinner and runs run on a background thread. run downloads and parses the list into the four
 * arrays, sets result and network, then posts to handler. On the UI thread, handler dismisses the
 * spinner and either shows an alert or calls setUp, which copies the arrays into the static lists
 * and binds the adapter. A tap reports the click on its own thread and launches the app's URL.
 */
package com.evvalin.FunnyStory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListView extends Activity implements Runnable{
	/**
	 * Set to 0 when the default locale equals Japanese Japan, otherwise left at 1; sent as the l
	 * parameter of the click report.
	 */
	private int lang =1;
	
	private String[] imageId;
	private String[] caption;
	private String[] thumbnail;
	private String[] url;
	
    ListView listView;
    
    /**
     * Written by the background thread and read by handler after the message arrives; result
     * starts false, so an empty list, or a non-200 reply while network is still true, produces the
     * maintenance alert.
     */
    boolean result;
    boolean network = true;
    int listCount;
    private ProgressDialog waitDialog;
    private Thread thread;
    private boolean destroyed;
    
     /**
      * Emptied in each onCreate and filled by setUp in the same order as the arrays, so a row
      * position indexes the lists and the arrays alike.
      */
     static List<String> _caption;
     static List<String> _imageId;
     static List<String> _thumbnail;
     static List<String> _url;
     
     private String deviceId;
 
     
     /**
      * Created by a field initializer on the UI thread, so handleMessage runs there; the message
      * carries nothing, and state travels in result and network. The destroyed check keeps it from
      * touching the dialog or showing alerts once the activity is gone.
      */
     private Handler handler = new Handler() {
     	public void handleMessage(Message msg) {
     		if (destroyed) return;
     		waitDialog.dismiss();
     		waitDialog = null;
     		
     		if (!result) {
     			if (!network) {
     					alertDialog("Internet connection not available.");
     				}else{
     					alertDialog("Sorry,Down for Maintenance");
     				}
     		}else{
    			       	   setUp();
     			}
     		}
     	};
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams (new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        listView = new ListView(this);
        	listView.setBackgroundColor(Color.WHITE);
        listView.setScrollingCacheEnabled(false);
        listView.setLayoutParams (new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        layout.addView(listView);

        _imageId = new ArrayList<String>() ;
	 	_caption = new ArrayList<String>() ;
	 	_thumbnail = new ArrayList<String>() ;
	 	_url = new ArrayList<String>() ;

        setContentView(layout);
        
        deviceId = "nofound";
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// If hashing throws NoSuchAlgorithmException, the raw ANDROID_ID value is sent unchanged.
		try {
			deviceId = DeviceIdHash.hash(deviceId);
		} catch (NoSuchAlgorithmException e1) {
		}
        
		if(Locale.JAPAN.equals(Locale.getDefault())){
		    lang = 0;
		    }
		
        setWait();
    	}
    

 	private void setWait(){
 	    	waitDialog = new ProgressDialog(this);
 	    	waitDialog.setMessage("loading...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Skips showing the spinner when the activity is already finishing, but the fetch still
        // starts.
        if (!isFinishing()) {
        waitDialog.show();
    	}
        thread = new Thread(this);
        thread.start();
    	}
    

    public void run(){
    		try {
				// An interrupt during this short sleep reports back at once, with result still
				// false.
				Thread.sleep(1);
				}catch(InterruptedException e){
				handler.sendEmptyMessage(0);
				return;
		      }
    		
		    
		    Uri.Builder uriBuilder = new Uri.Builder();
	    	uriBuilder.scheme("http");
	    	uriBuilder.authority("content.example");
	    	uriBuilder.path("/funnystory/apps_a.php");
	    	uriBuilder.appendQueryParameter("d", deviceId);
			String uri = uriBuilder.toString();

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			// Connect and read timeouts are both 10 seconds; any ClientProtocolException or
			// IOException below clears network, which selects the connection alert.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			
			HttpUriRequest httpRequest = new HttpGet(uri);
			HttpResponse httpResponse = null;
			try {
				httpResponse = httpClient.execute(httpRequest);
			} catch (ClientProtocolException e) {
				network = false;
			} catch (IOException e) {
				network = false;
				}
			
			String json = null ;
			if(httpResponse != null){
			// Only a 200 reply yields a body; other codes leave json null while network stays
			// true.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			     HttpEntity httpEntity = httpResponse.getEntity();
			     try {
			     	json = EntityUtils.toString(httpEntity);
			     	} catch (ParseException e) {
			     		network = false;
			     		} catch (IOException e) {
							 network = false;
			     		} finally {
			     			// consumeContent releases the entity's stream even when reading it
			     			// failed.
			     			try {
			     				httpEntity.consumeContent();
			     				} catch (IOException e) {
									network = false;
			     					}
			     			}
				}
			}
			
			// Closes the connections of this one-off client.
			httpClient.getConnectionManager().shutdown();		
			
			if(network && json != null){
				try {
					JSONObject rootObject = new JSONObject(json);
					JSONArray itemArray = rootObject.getJSONArray("list");
					JSONObject[] jsonObject = new JSONObject[itemArray.length()];
				    
					for (int i = 0; i < jsonObject.length; i++) {
				            jsonObject[i] = itemArray.getJSONObject(i);
				        }

				    imageId = new String[jsonObject.length];
				    caption = new String[jsonObject.length];
				    thumbnail = new String[jsonObject.length];
				    url = new String[jsonObject.length];
				    
				    // Taken from the first item's id, or 0 for an empty list.
				    listCount = jsonObject.length > 0 ? Integer.parseInt(jsonObject[0].getString("id")) : 0;
		        	for (int i = 0; i < jsonObject.length; i++) {
					        // A missing key makes getString throw a JSONException, which is caught
					        // below and sets result to false; result turns true as items are
					        // stored.
					        if(jsonObject[i].getString("id")==null){
				        	result = false;
				        	break;
				        }else if(jsonObject[i].getString("title")==null){
				        	result = false;
				        	break;
				        }else if(jsonObject[i].getString("url")==null){
				        	result = false;
				        	break;
				        }else{		
					 	imageId[i] = jsonObject[i].getString("id");
					 	caption[i] = jsonObject[i].getString("title");
					 	thumbnail[i] = jsonObject[i].getString("thumbnail");
						url[i] = jsonObject[i].getString("url");
					 	result = true;
					 	}
				        }
				}catch(JSONException e){ result = false; }
			}
		    
		  // The empty message only signals completion; handler reads result and network.
		  handler.sendEmptyMessage(0);
    	}
    

 	public void alertDialog(String str){
	        AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(str);

	        alertDialogBuilder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	        alertDialogBuilder.setCancelable(false);
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
    	}  

		
	 public void setUp(){
		
		final ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();

		// Appends to the static lists, which onCreate left empty.
		for(int i=0 ; i<caption.length ; i++){
		 	_imageId.add(imageId[i]) ;
		 	_caption.add(caption[i]) ;
		 	_thumbnail.add(thumbnail[i]) ;
		 	_url.add(url[i]) ;
		}
		
	    // Each row map carries the caption and thumbnail keys for ImageListAdapter; the from and
	    // to arrays passed with it are empty.
	    for(int i = 0 ; i < _caption.size() ; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("caption", _caption.get(i));
			item.put("thumbnail", _thumbnail.get(i));
			list_data.add(item);
	    }

	    String[] from_template = new String[] {};
	    int[] to_template = new int[] {};
	    ImageListAdapter il_adapter = new ImageListAdapter(this, list_data, R.layout.listview_one_line, from_template, to_template);
        listView.setFocusable(false);
        listView.setAdapter(il_adapter);
        listView.setScrollingCacheEnabled(false);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
        		
        		// Report the click, off the UI thread, and open the app's page
        		Uri.Builder uriBuilder = new Uri.Builder();
    	    	uriBuilder.scheme("http");
    	    	uriBuilder.authority("content.example");
    	    	uriBuilder.path("/appconversion_a.php");
    	    	// position indexes imageId and url directly, matching the row order built above;
    	    	// the id, hashed device ID, lang and app name are sent as query parameters.
    	    	uriBuilder.appendQueryParameter("id", imageId[position]);
    	    	uriBuilder.appendQueryParameter("d", deviceId);
    	    	uriBuilder.appendQueryParameter("l", String.valueOf(lang));
    	    	uriBuilder.appendQueryParameter("appname", getResources().getString(R.string.app_name));
    			final String uri = uriBuilder.toString();

    			// The report runs on its own thread with its response and errors ignored, so the
    			// app page opens without waiting for it.
    			new Thread(new Runnable() {
    				public void run() {
	    			HttpClient httpClient = new DefaultHttpClient();
	    			HttpParams params = httpClient.getParams();
	    			HttpConnectionParams.setConnectionTimeout(params, 10000);
	    			HttpConnectionParams.setSoTimeout(params, 10000);
	    			
	    			HttpUriRequest httpRequest = new HttpGet(uri);

	    			try {
	    				httpClient.execute(httpRequest);
	    				} catch (ClientProtocolException e) {
	    				} catch (IOException e) {
	    				}
	    			
	    			httpClient.getConnectionManager().shutdown();
    				}
    			}).start();

        		Uri parseUri = Uri.parse(url[position]);
    			Intent it = new Intent(Intent.ACTION_VIEW, parseUri);
    			startActivity(it);

        		ImageCache.clearCache();
        	}
        	} );
        
        listView.setAdapter(il_adapter);
        // Scrolls back to the first row after binding.
        listView.setSelection(0);

    	}
    
    
    @Override
    public void onDestroy() {
      // Set before super.onDestroy so that a fetch finishing later is ignored by handler.
      destroyed = true;
      super.onDestroy();
    
    	}
    
}
