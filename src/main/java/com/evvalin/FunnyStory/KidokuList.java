/*
 * Shows a paged list of story titles fetched as JSON from a server, filtered by the stored "read"
 * preference and the kidoku() flag. setWait starts a worker thread whose run() downloads one page
 * into the pageId, caption and timestamp arrays and sets result and network. The handler then runs
 * on the UI thread and either shows an alert or calls setUp, which appends the page to the
 * _pageId, _caption and _timestamp lists and feeds the adapter. Scrolling to the footer raises
 * offset by 40 and repeats the cycle. onResume restarts from offset 0 when the stored "read" value
 * changes.
 */
package com.evvalin.FunnyStory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class KidokuList extends Activity implements Runnable {
	ListView listView;
	
	/**
	 * Set by run() on the worker thread and read by handler: true once at least one row has been
	 * parsed; false sends the handler to an alert instead of setUp.
	 */
	boolean result;
	/**
	 * Cleared when the request, the body read or the entity release throws; the handler then shows
	 * the first alert rather than the second.
	 */
	boolean network = true;
	
	private Activity me;
	private Thread thread;
	private ProgressDialog waitDialog;
	/**
	 * Set in onDestroy so a fetch that finishes later does not touch the finished activity's views
	 * or dialogs.
	 */
	private boolean destroyed;
	private String uri;
	/**
	 * The "read" preference value used for fetching; sent as the read query parameter and compared
	 * in onResume to detect a change.
	 */
	private String read_data;
	/**
	 * One page from the last fetch; index 0 stays unused because element 0 of the JSON list is the
	 * count entry, so rows sit at 1..length-1.
	 */
	private String [] pageId, caption,timestamp;
	
	/**
	 * Non-null exactly while the list shows the load-more footer; the scroll listener only fetches
	 * another page while it is set.
	 */
	private View mFooter;
	/**
	 * Keeps the scroll listener from starting a second fetch before setUp has handled the current
	 * one.
	 */
	private boolean loading = false;
	/**
	 * True for a fetch started by scrolling, so setUp appends the page to the existing adapter
	 * instead of building one.
	 */
	private boolean additional = false;
	private AdWebView ad;
	private String adUrl = "http://app-server.example/funnystory/iconad_a.html";
    private SharedPreferences sp;
    private LinearLayout layout;
	private TextView textView;
    
	static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/**
	 * Index of the first row requested: 0 for the first page, raised by 40 for each extra page.
	 */
	int offset = 0;
	/**
	 * Total item count reported in the first JSON element; setUp compares it with offset to decide
	 * on the footer.
	 */
	int listCount = 0;

	/**
	 * True lists the stories in "read" (kidoku=1); MidokuList lists the others (kidoku=0).
	 */
	boolean kidoku() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		me = this;
		layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		// The banner is added before the list, so it sits above it in the vertical layout.
		if(ad==null){
			ad = new AdWebView();
			ad.setUrl(adUrl);
			layout.addView(ad.getAdView(this));
        }

		listView = new ListView(this);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));
		layout.setBackgroundResource(R.drawable.bg);
		// A transparent cache colour hint and no scrolling cache keep the bg drawable visible
		// behind the rows while scrolling.
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		listView.setScrollingCacheEnabled(false);
		layout.addView(listView);
		// The accumulated lists must exist before the first setUp appends to them.
		_pageId = new ArrayList<String>();
		_caption = new ArrayList<String>();
		_timestamp = new ArrayList<String>();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        read_data = sp.getString("read", null);

        // Without a stored "read" value KidokuList fetches nothing here; onResume then shows the
        // empty-state text.
        if(read_data!=null || !kidoku())setWait();

		setContentView(layout);
	}
	
	private void setWait(){
        // Only the first page gets a spinner dialog; later pages load with no dialog.
        if(offset==0){
        	waitDialog = new ProgressDialog(this);
        	waitDialog.setMessage("loading...");
        	waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	waitDialog.show();
        }
        
        // Each fetch sets result and network afresh.
        result = false;
        network = true;
        // A new thread for each fetch; run() reports back through handler.
        thread = new Thread(this);
        thread.start();        
	}

	public void run() {
		try{
			// If the thread is interrupted here, the fetch is skipped, result stays false and
			// network true, and the handler still gets its message and shows the second alert.
			Thread.sleep(1);
			loading = true;
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("http");
			uriBuilder.authority("app-server.example");
			uriBuilder.path("/funnystory/list2.php");
			// Query: ca and d are fixed, kidoku is 1 or 0 from kidoku(), offset is the first row
			// wanted, and read is the stored preference value.
			uriBuilder.appendQueryParameter("ca", "0");
			uriBuilder.appendQueryParameter("d", "a");
			uriBuilder.appendQueryParameter("kidoku", kidoku() ? "1" : "0");
			uriBuilder.appendQueryParameter("offset", ""+offset);
			uriBuilder.appendQueryParameter("read", read_data);
			uri = uriBuilder.toString();
	
	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpParams params = httpClient.getParams();
	        // Allows 10 s to connect and 10 s of socket inactivity before an IOException, which
	        // clears network.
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
	        
	        String data = null;
	        // A non-200 reply leaves data null with network still true, so the handler shows the
	        // second alert.
	        if ( httpResponse != null && 
	        		httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
	            HttpEntity entity = httpResponse.getEntity();
	            try{
		            data = EntityUtils.toString(entity);
		        }catch (ParseException e) {
					network = false;
				}catch (IOException e) {
					network = false;
				}finally{
					try {
						// Releases the response content even when reading it failed.
						entity.consumeContent();
					} catch (IOException e) {
						network = false;
					}
				}
	        }
	        // Each fetch creates its own client, so its connection manager is shut down here.
	        httpClient.getConnectionManager().shutdown();

	        if(network && data != null){
	        	JSONObject obj;
	        	try{
		        	obj = new JSONObject(data);

		        	JSONArray dat = obj.getJSONArray("list"); 
		        	// Copies the array into JSONObject[] so the loops below can index it.
		        	JSONObject[] jobj = new JSONObject[dat.length()];

					for(int i=0; i<jobj.length; i++) { 
					    jobj[i] = dat.getJSONObject(i); 
					} 
					
				    pageId = new String[jobj.length];
			        caption = new String[jobj.length];
					timestamp = new String[jobj.length];
					// the first entry carries the total number of items
					listCount = Integer.parseInt(jobj[0].getString("id"));
					
					// current time in seconds
			        String dateTimeString = String.valueOf(System.currentTimeMillis());
			        // The first ten digits of the millisecond clock are whole seconds:
			        // 1234567890123 gives 1234567890, in the same unit as the 86400 compared
			        // below.
			        long now = Integer.parseInt(dateTimeString.substring(0,10));
			        
			        // Starts at 1 to skip the count entry; a missing id, c or t key makes
			        // getString throw JSONException, which the catch below turns into result
			        // false.
			        for(int i=1; i< jobj.length; i++){
			        	if(jobj[i].getString("id")==null){
			        		result = false;
			        		break;
			        	}
			        	if(jobj[i].getString("c")==null){
			        		result = false;
			        		break;
			        	}
			        	if(jobj[i].getString("t")==null){
			        		result = false;
			        		break;
			        	}
			        	pageId[i] = jobj[i].getString("id");
			        	caption[i] = jobj[i].getString("c");
			        	long post = Integer.parseInt(jobj[i].getString("t"));
			        	
			        	// mark posts from the last 24 hours as new
			            if(now - post < 86400){
			            	// A difference of 3600 s marks the row "1"; 90000 s falls through to
			            	// "0".
			            	timestamp[i] = "1";
			            }else{
			            	timestamp[i] = "0";
			            }
			            // Any parsed row makes the fetch a success, so a list holding only the
			            // count entry leaves result false.
			            result = true;

			        }
				} catch (JSONException e) {
					result = false;
				}
	        }
		} catch (InterruptedException e) {
		}
		// Hands control to the UI thread; the message is empty because handler reads result and
		// network directly.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Index i holds the i-th row shown, across all pages loaded. Not static, as MidokuList's tab
	 * has lists of its own.
	 */
	List <String> _pageId;
	List <String> _caption;
	List <String> _timestamp;
	
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and may touch views
	 * and dialogs.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(destroyed)return;
			if(waitDialog!=null){
				waitDialog.dismiss();
				waitDialog = null;
			}
			if(!result){
				// Connection failures get one alert title; non-OK or unparsable replies get the
				// other.
				if(!network){
					alertDialog("\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
				}else{
					alertDialog("\u53ea\u4eca\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u3067\u3059\u3001\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044");
				}
			}else{
				setUp();
			}
		}
	};
	
	/**
	 * Shows a modal alert with the given title and an OK button that only closes it;
	 * setCancelable(false) keeps Back from dismissing it.
	 */
	public void alertDialog(String title){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Runs on the UI thread after a successful fetch: it updates the footer, appends the new page,
	 * and either creates the adapter or extends it.
	 */
	public void setUp(){
		// Lets the scroll listener request the next page.
		loading = false;
		// The footer stays while rows remain past this page: listCount 100 with offset 40 gives
		// 100-80=20 > 0 and keeps it; offset 80 gives 100-120 < 0 and removes it. A list of 40 or
		// fewer items never gets a footer.
		if(listCount>40 && listCount-(offset+40)>0){
			if(mFooter==null){
				// getFooter also stores the view in mFooter, which the else branch and the scroll
				// listener test; false makes the footer unselectable.
				listView.addFooterView(getFooter(), null, false);
			}
		}else{
			if(mFooter!=null){
				listView.removeFooterView(mFooter);
				mFooter = null;
			}
		}
		
        // Skips index 0, the count slot, so positions in the accumulated lists match list rows.
        for(int i=1; i< caption.length; i++){
        	_pageId.add(pageId[i]);
        	_caption.add(caption[i]);
        	_timestamp.add(timestamp[i]);
        }
        
        // On the first page the adapter constructor reads every caption appended above, so addList
        // is not needed. A reset in onResume sets adapter to null, so this branch runs again and
        // replaces the adapter and its listeners.
        if(adapter==null){
        	adapter = new ListStarAdapter(this);
        	listView.setAdapter(adapter);
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Records the tapped position in the shared ListPosition instance before
					// opening StoryView.
					ListPosition listPos = ListPosition.getInstance();
					listPos.setPosition(String.valueOf(position));
		            Intent intent = new Intent();
		            intent.setClass(me, StoryView.class);
		            // getItemId returns the position, so id indexes the lists directly.
		            intent.putExtra("pageId", _pageId.get((int)id)); 
		            intent.putExtra("title", _caption.get((int)id)); 
		            startActivity(intent);
				}
			});
    		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
    			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
    				if(mFooter!=null){
    					// True when the last row, counting the footer, is on screen.
    					if (totalItemCount == firstVisibleItem + visibleItemCount){
    						if(loading)return;
    						loading = true;
    						additional = true;
    						// The next page starts 40 rows on; offset is no longer 0, so setWait
    						// shows no spinner.
    						offset += 40;
    						setWait();
    					}
    				}
    			}
    			public void onScrollStateChanged(AbsListView view, int scrollState) {
    			}
    		});
        	
        }
        // Extra pages go through addList, which reads the captions just appended from position
        // offset onward.
        if(additional){
        	additional = false;
        	adapter.addList();
        	adapter.notifyDataSetChanged();
        	listView.invalidateViews();
        }

	}
	
    private ListStarAdapter adapter;

	
    /**
     * Inflates the footer once and caches it in mFooter.
     */
    private View getFooter() {
        if (mFooter == null) {
            mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
        }
        return mFooter;
    }
    
    /**
     * Row model that holds only the caption text.
     */
    private class ListTitle{
    	private String _title;

    	public ListTitle( String title ){
    		_title = title;
    	}
    	public String getName(){ return _title; }
    }
    
    /**
     * Keeps its own ListTitle copy of the captions, so new rows appear only after addList and
     * notifyDataSetChanged.
     */
    private class ListStarAdapter extends BaseAdapter{

    	private Context context;
    	private List<ListTitle> list;
    	
    	public ListStarAdapter( Context context ){
    		this.context = context;
    		list = new ArrayList<ListTitle>();
    		for(int i=0;i<_caption.size();i++)list.add( new ListTitle(_caption.get(i)) );
    	}
    	public void addList(){
    		// Takes pageId.length-1 captions starting at _caption index offset. For example,
    		// offset 40 with a 41-entry page reads indices 40..79, which requires each earlier
    		// page to have added exactly its share of offset rows.
    		for(int i=1;i<pageId.length;i++)list.add( new ListTitle(_caption.get(offset-1+i)) );
    	}
    	public int getCount(){ return list.size(); }
    	public Object getItem(int position){ return list.get( position ); }
    	public long getItemId(int position){ return position; }
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent){
    	    ViewHolder holder;
    	    ListTitle lt = (ListTitle)getItem( position );

    	    // Builds a horizontal row with one text view only when there is no recycled view;
    	    // recycled rows keep their holder in the tag.
    	    if(convertView == null){
    	        holder = new ViewHolder();

    	        LinearLayout listItemLayout = new LinearLayout( context );
    	        listItemLayout.setOrientation(LinearLayout.HORIZONTAL);
    	        convertView = listItemLayout;

    	        holder.listTitle = new TextView( context );
    	        holder.listTitle.setTextSize(20);
    	        holder.listTitle.setTextColor(Color.DKGRAY);

    	        LinearLayout.LayoutParams layoutParamsTxt = new LinearLayout.LayoutParams(WC, WC);
    	        layoutParamsTxt.setMargins(5, 10, 5, 10);
    	        holder.listTitle.setLayoutParams(layoutParamsTxt);

    	        listItemLayout.addView(holder.listTitle);

    	        convertView.setTag(holder);
    	    }
    	    else{
    	        holder = (ViewHolder)convertView.getTag();
    	    }

    	    holder.listTitle.setText(lt.getName());

    	    return convertView;
    	}
    }
    /**
     * Kept in the row's tag so a recycled row's text view is reached without rebuilding the row.
     */
    private static class ViewHolder {
    	TextView listTitle;
    }
    @Override
	public void onDestroy() {
    	destroyed = true;
    	if(ad!=null){
    		// Releases the banner web view.
    		ad.destroyAd();
    	}
    	super.onDestroy();
    }
    @Override
   	public void onResume() {
    	// Reloads the banner each time the tab comes back to the front.
    	if(ad!=null){
    		ad.adLoad();
    	}
    	
    	// Re-reads the preference so a change made while this tab was away is picked up.
    	String newread_data = sp.getString("read", null);
    	// When there is no read value either before or now on the kidoku list, the empty-state
    	// text is shown; the textView check keeps it from being added twice.
    	if(read_data==null && newread_data==null && kidoku()){
    		if(textView==null){
    			textView = new TextView(this);
	            textView.setTextColor(Color.DKGRAY);
	            textView.setGravity(Gravity.CENTER);
	            textView.setText("\u65e2\u8aad\u8a18\u4e8b\u304c\u3042\u308a\u307e\u305b\u3093");
            	layout.addView(textView);
    		}
    	}else if(read_data != newread_data && newread_data != null){
        	if(textView!=null){
        		layout.removeView(textView);
        		textView=null;
        	}
        	loading = false;
    		additional = false;
    		offset = 0;
    		listCount = 0;

    		// Uses fresh lists and a null adapter so setUp builds a new adapter over only the new
    		// rows.
    		_pageId = new ArrayList<String>();
    		_caption = new ArrayList<String>();
    		_timestamp = new ArrayList<String>();
    		read_data = newread_data;
            adapter = null;
        	setWait();
    	}else if(read_data != newread_data){
    		if(textView==null){
    			textView = new TextView(this);
	            textView.setTextColor(Color.DKGRAY);
	            textView.setGravity(Gravity.CENTER);
	            textView.setText("\u767b\u9332\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
            	layout.addView(textView);
    		}
    	}else{
    		// Reached when the value is unchanged, or both are null on a list where kidoku() is
    		// false; any shown text is removed.
    		layout.removeView(textView);
    		textView=null;
    	}
		super.onResume();
   	}
    @Override
   	public void onPause() {
    	if(ad!=null){
    		// Stops banner loading while hidden; onResume loads it again.
    		ad.stopLoading();
    	}
		super.onPause();
   	}
}
