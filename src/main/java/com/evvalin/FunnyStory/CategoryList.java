/*
 * Shows a category list fetched as JSON under an ad banner and opens PageListView for the tapped
 * category. onCreate places an AdWebView above the ListView, builds the request URI and calls
 * setWait, which shows a spinner and starts run on a background thread. run downloads the list,
 * fills pageId, caption and a one-day "new" flag per item, and signals handler. On the UI thread,
 * handler shows an alert on failure or calls setUp to fill the static lists and bind
 * ListStarAdapter. ListPosition carries the tapped row so that setUp can scroll back to it, and
 * the lifecycle methods load, blank and release the banner.
 */
package com.evvalin.FunnyStory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class CategoryList extends Activity implements Runnable {
	private AdWebView ad;
	
	/**
	 * Kept so the click listener can pass the activity as the Intent's context.
	 */
	private Activity me;
	private String uri;
	private String[] pageId;
	private String[] caption;
	private String[] timestamp;	
	
	static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
 	ListView listView;
    
    private ProgressDialog waitDialog;
    boolean result;
    boolean network = true;
    private Thread thread;
    private boolean destroyed;
    
    /**
     * Rebuilt by each setUp and read by ListStarAdapter's constructor, so the adapter must be
     * created after they are filled.
     */
    static List<String> _caption;
    static List<String> _pageId;
    static List<String> _timestamp;
    
    
    /**
     * Given to AdWebView, where taps leading to any other URL open outside the app.
     */
    private String adUrl = "http://content.example/funnystory/iconad_a.html";
    
 		/**
 		 * Runs on the UI thread because it is created there. The destroyed check keeps it from
 		 * dismissing the spinner or showing alerts after the activity is gone. No network gets the
 		 * connection alert; otherwise a false result gets the maintenance alert.
 		 */
 		private Handler handler = new Handler() {
     	public void handleMessage(Message msg) {
     		if (destroyed) return;
     		waitDialog.dismiss();
     		waitDialog = null;
     		
     		if (!result) {
     			if (!network) {
     					alertDialog("インターネットに接続されていません");
     				}else{
     					alertDialog("只今メンテナンス中です、しばらくお待ちください");
     				}
     		}else{
    			       	   setUp();
     			}
     		}
     	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		me = this;

    	LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams (new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // Added before the list, so the banner sits on top of the vertical layout.
        if (ad == null){
    		ad = new AdWebView();
    		ad.setUrl(adUrl);
    		layout.addView(ad.getAdView(this));
    		}
     
        listView = new ListView(this);
        layout.setBackgroundColor(Color.parseColor("#ffffff")) ;
        layout.setBackgroundResource(R.drawable.bg);
        // A transparent cache color hint lets the bg drawable show behind rows while scrolling.
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setScrollingCacheEnabled(false);
        layout.addView(listView);
        
        setContentView(layout);

    	Uri.Builder uriBuilder = new Uri.Builder();
    	uriBuilder.scheme("http");
    	uriBuilder.authority("content.example");
    	uriBuilder.path("/funnystory/category.php");
    	uriBuilder.appendQueryParameter("d", "a");
		uriBuilder.appendQueryParameter("v", "3");
    	uri = uriBuilder.toString();
    	
        setWait() ;

	}

 	private void setWait(){
 	    	waitDialog = new ProgressDialog(this);
 	    	waitDialog.setMessage("loading...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 	    	// Shown before the thread starts, so the dialog exists when handler dismisses it.
 	    	waitDialog.show();
        thread = new Thread(this);
        thread.start();
    	}
    
    
    public void run(){
    		try {
				// An interrupt here posts at once with result still false, which leads to an
				// alert.
				Thread.sleep(1);
				}catch(InterruptedException e){
				handler.sendEmptyMessage(0);
				return;
		      }
    		
		    
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			// Connect and read timeouts are 10 seconds; a ClientProtocolException or IOException
			// below clears network.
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
			// A non-200 reply leaves json null while network stays true, so the maintenance alert
			// shows.
			if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			     HttpEntity httpEntity = httpResponse.getEntity();
			     try {
			     	json = EntityUtils.toString(httpEntity);
			     	} catch (ParseException e) {
			     		network = false;
			     		} catch (IOException e) {
							 network = false;
			     		} finally {
			     			try {
			     				httpEntity.consumeContent();
			     				} catch (IOException e) {
									network = false;
			     					}
			     			}
				}
			
			httpClient.getConnectionManager().shutdown();		
			
			if(network && json != null){
				try {
					JSONObject rootObject = new JSONObject(json);
					JSONArray itemArray = rootObject.getJSONArray("list");
					JSONObject[] jsonObject = new JSONObject[itemArray.length()];
				    
					for (int i = 0; i < jsonObject.length; i++) {
				            jsonObject[i] = itemArray.getJSONObject(i);
				        }

				    pageId = new String[jsonObject.length];
				    caption = new String[jsonObject.length];
				    timestamp = new String[jsonObject.length];
				    
				    // Current time in seconds
				    String dateTimeString  = String.valueOf(System.currentTimeMillis());
				    // The first ten digits of the 13-digit millisecond count are whole seconds,
				    // the same as dividing by 1000.
				    long datetime  = Integer.parseInt(dateTimeString.substring(0,10));
				    
		        	for (int i = 0; i < jsonObject.length; i++) {
					        // A missing id, c or t makes getString throw a JSONException, caught
					        // below as a false result; an empty list also leaves result false.
					        if(jsonObject[i].getString("id")==null){
				        	result = false;
				        	break;
				        }else if(jsonObject[i].getString("c")==null){
				        	result = false;
				        	break;
				        }else if(jsonObject[i].getString("t")==null){
				        	result = false;
				        	break;
				        }else{		
					 	pageId[i] = jsonObject[i].getString("id");
					 	caption[i] = jsonObject[i].getString("c");
						// t is read as seconds on the same scale as datetime. Example: now 200000
						// and t 150000 differ by 50000, which is under 86400 seconds (one day), so
						// the flag is "1".
						long postTime  = Integer.parseInt(jsonObject[i].getString("t"));
						// Posted within the last day counts as new
						if(datetime-postTime<86400){
							timestamp[i] = "1";
						}else{
							timestamp[i] = "0";
						}
						result = true;
					 	}
				        }
				}catch(JSONException e){ result = false; }
			}
		    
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
		
		_pageId = new ArrayList<String>() ;
	 	_caption = new ArrayList<String>() ;
	 	_timestamp = new ArrayList<String>() ;
			
		// Arrays are copied row by row; the first row's caption is replaced with a fixed label,
		// while its pageId and flag are kept.
		for(int i=0 ; i<caption.length ; i++){
		 	_pageId.add(pageId[i]) ;
		 	if(i==0){
		 	_caption.add("全て") ;
		 	}else{
		 	_caption.add(caption[i]) ;
		 	}
		 	_timestamp.add(timestamp[i]) ;

		}
		ListStarAdapter adapter = new ListStarAdapter(this);
        
	    listView.setOnItemClickListener(new OnItemClickListener(){
	        	@Override
	        	public void onItemClick (AdapterView<?> parent, View view, int position, long id){
	        		
	        		// The tapped position is stored as a string in the shared ListPosition so that
	        		// setUp can restore it on a later load.
	        		ListPosition listPos  =  ListPosition.getInstance();
	        		listPos.setPosition(String.valueOf(position));
	        		Intent intent = new Intent(me, PageListView.class);
					// id equals position because getItemId returns the position, so it indexes the
					// static lists directly; the pageId must be an integer string, or parseInt
					// throws.
					intent.putExtra("categoryId", Integer.parseInt(_pageId.get((int)id)));
		        	intent.putExtra("title", _caption.get((int)id));
		        	startActivity(intent);     		
		        	
	        		}
	        	});
	        
	        listView.setAdapter(adapter);
	        // Scrolls to the row saved by the last tap, read back as an integer string.
	        ListPosition listPos  =  ListPosition.getInstance();
	        String pos  =  listPos.getPosition() ;
	        listView.setSelection(Integer.parseInt(pos));
    	}
    
    
	 /**
	  * Row model holding a caption and its flag string from the timestamp list.
	  */
	 private class ListTitle {
		private String _title;
		private String _newList;

		public ListTitle(String title , String newList){
			_title = title;
			_newList = newList ;
			}
		public String getName() {
			return _title ;
			}
		public CharSequence getNew() {
			CharSequence retText = _newList=="1" ? "new" : "" ;
			return retText ;
			}
	 } 
	
	 
    /**
     * Stored in each row's tag so that recycled rows reuse their two TextViews instead of building
     * new ones.
     */
    private static class ViewHolder {
    	TextView listTitle;
    	TextView newList;
    	}

    
    private class ListStarAdapter extends BaseAdapter {

		private Context context;
		private List<ListTitle> list;

		public ListStarAdapter(Context context) {
			super();
			this.context = context;
			this.list = new ArrayList<ListTitle>();
				// Copies captions and flags from the static lists at construction, so later
				// changes to those lists are not seen.
				for(int i = 0; i < _caption.size(); i++){
				this.list.add(new ListTitle(_caption.get(i),_timestamp.get(i)));
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			ListTitle lt = (ListTitle)getItem(position);

			// A new row is a horizontal layout with the flag text first and the title after it;
			// recycled rows only get new text below.
			if(convertView == null) {
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				convertView = layout;
				holder = new ViewHolder();
				
				holder.listTitle = new TextView(context);
				holder.listTitle.setTextSize(20);
				holder.listTitle.setTextColor(Color.DKGRAY);
				LinearLayout.LayoutParams layoutParamsTxt = new LinearLayout.LayoutParams(WC, WC);
				layoutParamsTxt.setMargins(5, 10, 5, 10);
				holder.listTitle.setLayoutParams(layoutParamsTxt);
				
				holder.newList = new TextView(context);
				LinearLayout.LayoutParams layoutParamsTxt2 = new LinearLayout.LayoutParams(WC, WC);
				layoutParamsTxt2.setMargins(5, 5, 5, 5);
				holder.newList.setLayoutParams(layoutParamsTxt2);
				holder.newList.setTextColor(Color.RED);
				
				layout.addView(holder.newList);
				layout.addView(holder.listTitle);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.listTitle.setText(lt.getName());
			holder.newList.setText(lt.getNew());
			return convertView;
			}
    	}

    
	
	
	@Override
	public void onDestroy() {
		// Set first so that a fetch completing after destruction is ignored by handler.
		destroyed = true;
		if (ad != null) {
			// destroyAd releases the WebView, and AdWebView's own null check makes any further
			// call do nothing.
			ad.destroyAd();
			}
		super.onDestroy();
		}
	@Override
	public void onResume() {
		// The banner page loads on every resume and is blanked on pause, so it reloads each time
		// the activity returns.
		if (ad != null) {
			ad.adLoad();
			}
		super.onResume();
		}
	@Override
	public void onPause() {
		if (ad != null) {
			ad.stopLoading();
			}
		super.onPause();
		}
    
}
