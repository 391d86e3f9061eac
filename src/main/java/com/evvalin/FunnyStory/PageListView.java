/*
 * Shows a paged list of stories for one category, fetched as JSON from a server 40 items at a
 * time. onCreate reads the title and category from the intent, places two ad views and calls
 * setWait, which starts run on a worker thread. run fills the pageId, caption and timestamp
 * arrays, sets result and network, then posts to handler. On the UI thread, handler either shows
 * an error dialog or calls setUp, which appends the page to the static lists the adapter reads.
 * When the footer scrolls into view, the scroll listener raises offset by 40 and repeats the
 * cycle.
 */
package com.evvalin.FunnyStory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class PageListView extends Activity implements Runnable {
	
	/**
	 * Set true only when at least one item after element 0 was parsed; handler reads it together
	 * with network to pick the outcome.
	 */
	boolean result;
	private Activity me;
	private AdWebView ad;
	private AdWebView adIcon;
	private Thread thread;
	/**
	 * Total item count the server reports in element 0 of each response; setUp compares it with
	 * offset to decide whether the footer stays.
	 */
	private int listCount;
	private Integer categoryId;
	/**
	 * These arrays hold the latest page only; slot 0 stays unused because element 0 carries the
	 * count, so real items sit at 1 to length-1.
	 */
	private String[] pageId;
	private String[] caption;
	private String[] timestamp;
	private String title;
	private ListView listView;
	private ListStarAdapter adapter;
	private String adUrl = "http://app-server.example/funnystory/ad_a.html";
	private String iconAdUrl = "http://app-server.example/funnystory/iconad_a.html";
	/**
	 * True while a fetch is in flight, which stops the scroll listener from starting another; only
	 * setUp clears it.
	 */
	private boolean loading = false;
	/**
	 * Marks a fetch started by scrolling, so setUp appends to the existing adapter instead of
	 * relying on the adapter constructor.
	 */
	private boolean additional = false;
	/**
	 * Index of the first item to request: 0 for the first page, plus 40 for each scroll-triggered
	 * fetch.
	 */
	private int offset = 0;
	/**
	 * Footer view while more pages remain, null otherwise; onScroll only starts a fetch when it is
	 * present.
	 */
	private View mFooter;
	boolean network = true;
	/**
	 * Set in onDestroy so a fetch finishing afterwards touches no dialogs or views.
	 */
	private boolean destroyed;
    /**
     * Every loaded row across pages, shared with ListStarAdapter and the click listener; onCreate
     * replaces them with empty lists.
     */
    static List<String> _pageId;
    static List<String> _caption;
    static List<String> _timestamp;
    private ProgressDialog waitDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list);
		
		// インスタンスを保持
		this.me = this;
			
		// インテントからデータを取得
		Intent intent = getIntent(); 
		this.title        = intent.getStringExtra("title");
		this.categoryId   = intent.getIntExtra("categoryId", 0);
		
		setTitle(this.title);
		
		if (adIcon == null) {
			adIcon = new AdWebView();
			adIcon.setUrl(iconAdUrl);
			
			LinearLayout adviewicon = (LinearLayout)findViewById(R.id.iconadview);
			adviewicon.setBackgroundColor(Color.parseColor("#00000000"));
			adviewicon.addView(adIcon.getAdView(this));
		}
		
		// listviewを取得
		listView = (ListView)findViewById(R.id.listview);
		
		// タイトルテキスト
		TextView titleText = (TextView)findViewById(R.id.TitleTextView);
        titleText.setGravity( Gravity.CENTER );
		titleText.setTypeface(null, Typeface.BOLD);

		// 背景
		RelativeLayout listmain = (RelativeLayout)findViewById(R.id.listmain);
		listmain.setBackgroundResource(R.drawable.bg);
		
        titleText.setText(title);
        titleText.setTextColor( Color.parseColor("#ffffff") );
        titleText.setBackgroundColor( Color.parseColor("#ff9c44") );

        // A transparent cache hint and no scrolling cache let the bg drawable show through while
        // the list scrolls.
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setScrollingCacheEnabled(false);
        
        _pageId = new ArrayList<String>();
        _caption = new ArrayList<String>();
        _timestamp = new ArrayList<String>();
        
        offset = 0;
        
        // 広告の設定
        LinearLayout adview = (LinearLayout)findViewById(R.id.adview);

		ad = new AdWebView();
		ad.setUrl(adUrl);
		adview.addView(ad.getAdView(this));

		// wait
        setWait();
	}

	/**
	 * Only the first page (offset 0) gets the modal spinner; later pages load while the footer is
	 * showing.
	 */
	private void setWait() {
		// wait
        if (offset == 0) {
			waitDialog = new ProgressDialog(this);
	        waitDialog.setMessage("loading...");
	        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        waitDialog.show();
        }
        
        // thread start; each fetch sets result and network afresh
        result = false;
        network = true;
		thread = new Thread(this);
        thread.start();
	}
	
	@Override
	public void run() {
		try {
			Thread.sleep(1);

			// server
			loading = true;
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("http");
			uriBuilder.authority("app-server.example");
			uriBuilder.path("/funnystory/list2.php");
			// Query is category ca, a fixed d=a and the offset; for example, category 3 on the
			// second page sends ca=3, d=a, offset=40.
			uriBuilder.appendQueryParameter("ca", "" + categoryId);
			uriBuilder.appendQueryParameter("d", "a");
			uriBuilder.appendQueryParameter("offset", "" + offset);
			String uri = uriBuilder.toString();
			
			// Webから取得
			HttpClient httpClient = new DefaultHttpClient();
	        
			//　Httpに関する情報をセットします
	        HttpParams params = httpClient.getParams();
	        // タイムアウトの設定
	        HttpConnectionParams.setConnectionTimeout( params, 10000 ) ;
	        HttpConnectionParams.setSoTimeout( params, 10000 ) ;
	        
	        //　HttpGetクラスを使ってアクセス
	        HttpUriRequest httpRequest = new HttpGet(uri);
	        
	        //　Server接続
	        HttpResponse	httpResponse = null;
	        // Any transport failure leaves httpResponse null and network false, which handler
	        // turns into the no-connection message.
	        try {
	        	httpResponse = httpClient.execute(httpRequest);
	        } catch (ClientProtocolException e) {
            	network = false;
            } catch (IOException e) {
            	network = false;
            }
	        String res = null;
	        if (httpResponse != null) {
				// A non-200 status leaves res null with network still true, so handler shows the
				// maintenance message instead.
				if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
					HttpEntity httpEntity = httpResponse.getEntity();
					try {
						res = EntityUtils.toString(httpEntity);
					} catch (ParseException e) {
						network = false;
					} catch (IOException e) {
						network = false;
					} finally {
						try {
							// consumeContent releases the entity stream even when reading it
							// failed.
							httpEntity.consumeContent();
						} catch (IOException e) {
							network = false;
						}
					}
				}
	        }
	        // Each fetch builds its own client, so it is shut down here on every path before
	        // parsing.
	        httpClient.getConnectionManager().shutdown();
	        
	        if (network && res != null) {
		        try {
		        	JSONObject		rootObject = new JSONObject(res);
		        	JSONArray		itemArray = rootObject.getJSONArray("list");
		        	JSONObject[]	jsonObject = new JSONObject[itemArray.length()];
		        	for(int i = 0; i < jsonObject.length; i++) {
		        		jsonObject[i] = itemArray.getJSONObject(i);
		        	}
		        	
		        	pageId  = new String[jsonObject.length];
					caption = new String[jsonObject.length];
		        	timestamp = new String[jsonObject.length];
		
		        	// Element 0 is not a story: its id field carries the total item count, which
		        	// is why the item loop starts at 1.
		        	listCount = Integer.parseInt(jsonObject[0].getString("id"));
		        	
		        	String dateTimeString = String.valueOf(System.currentTimeMillis());
		        	// Dropping the last three digits of the millisecond string gives seconds, the
		        	// unit that each item's t field is compared in.
		        	long nowDateTime	= Integer.parseInt(dateTimeString.substring(0, 10));
		        	
		        	// A missing field breaks out with result false, so the whole page is discarded
		        	// even if earlier items were filled.
		        	for(int i = 1; i < jsonObject.length; i++) {
		        		if (jsonObject[i].getString("id") == null) {
		        			result = false; break;
		        		}
		        		if (jsonObject[i].getString("c") == null) {
		        			result = false; break;
		        		}
		        		if (jsonObject[i].getString("t") == null) {
		        			result = false; break;
		        		}
		        		
		        		pageId[ i ]  = jsonObject[i].getString("id");
						caption[ i ] = jsonObject[i].getString("c");
		        		
		        		long pt = Integer.parseInt(jsonObject[i].getString("t"));
		        		// 新しく追加されたか判定（24 * 60 * 60)
			        	if ((nowDateTime - pt) < 86400) {
			        		timestamp[ i ] = "1";
			        	} else {
			        		timestamp[ i ] = "0";
			        	}
			        	result = true;
		        	}
		        } catch ( JSONException e ) {
		        	// A malformed body leaves network true, so it is reported as maintenance
		        	// rather than as no connection.
		        	result = false;
		        }
	        } // network
	    } catch (InterruptedException e) {
        }
		// The outcome goes back through handler so dialogs and list changes happen on the UI
		// thread; it is sent even after an interrupt.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Built as a field, so it is bound to the looper of the thread constructing the activity, the
	 * UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (destroyed) return;
			if (waitDialog != null) {
				waitDialog.dismiss();
				waitDialog = null;
			}
			if (!result) {
				if (!network) {
			        alertDialog("インターネットに接続されていません");
				} else {
					alertDialog("只今メンテナンス中です、しばらくお待ちください");
				}
			} else {
				setUp();
			}
		}
	};
	 
    /**
     * Non-cancelable dialog whose OK only closes it; no retry is started, and after a failed page
     * fetch loading stays true, so scrolling starts no further fetch.
     */
    public void alertDialog(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(message);
		 
		alertDialogBuilder.setPositiveButton("OK",
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int which) {
		    	return;
		    }
		});
		 
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		 
		alertDialog.show();
    }

    /**
     * Runs on the UI thread after a successful fetch and clears loading, which re-enables
     * scroll-triggered loading.
     */
    public void setUp() {
    	loading = false;
    	// The footer stays while items remain past this page: listCount 100 at offset 40 leaves
    	// 100-80=20, so it stays; at offset 80, 100-120 is negative and it goes.
    	if (listCount > 40 && ((listCount - (offset + 40)) > 0)) {
    		if (mFooter == null) {
    			// getFooter also stores mFooter; on the first call this runs before setAdapter,
    			// which older Android versions require for footers, and the footer is not
    			// selectable.
    			listView.addFooterView(getFooter(), null, false);
    		}
    	} else {
    		if (mFooter != null) {
	    		listView.removeFooterView(mFooter);
	    		mFooter = null;
    		}
    	}
        // Starts at 1 because slot 0 holds no item.
        for(int i = 1; i < caption.length; i++){
            _pageId.add(pageId[i]);
            _caption.add(caption[i]);
            _timestamp.add(timestamp[i]);
        }
	
		// On the first page the constructor copies every row already in the static lists; the
		// listeners are attached only once, here.
		if (adapter == null) {
	        adapter = new ListStarAdapter(this);
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// ListPosition
					ListPosition lp = ListPosition.getInstance();
					lp.setPosition(String.valueOf(position));
					
			        Intent intent = new Intent(me, StoryView.class);
			        
			        // getItemId returns the position, so id indexes the static lists directly.
			        intent.putExtra("pageId", _pageId.get((int)id));
			        intent.putExtra("title", _caption.get((int)id));
			        startActivity(intent);
				}
	        });
	
	        listView.setOnScrollListener(new OnScrollListener() {
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Fires when the last row, the footer, is on screen, provided a footer exists
					// and no fetch is running.
					if (
							(mFooter != null) && 
							(totalItemCount == (firstVisibleItem + visibleItemCount)) &&
							!loading
						) {
						loading = true;
						additional = true;
						offset += 40;
						setWait();
					}
				}
	
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
	        });
		} 
        
		// Scroll-triggered pages are appended through addList; the first page was already taken in
		// by the constructor.
		if (additional) {
			additional = false;
	    	adapter.addList();
	    	adapter.notifyDataSetChanged();
	    	listView.invalidateViews();
		}
    }

    private View getFooter(){
        if(mFooter == null){
            mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
        }
        return mFooter;
    }
    
    
	@Override
	public void onDestroy() {
		destroyed = true;
		// ad and adIcon are both created in onCreate, so checking ad alone covers both.
		if (null != this.ad){
			ad.destroyAd();
			adIcon.destroyAd();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		if (null != this.ad){
			ad.adLoad();
			adIcon.adLoad();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (null != this.ad){
			ad.stopLoading();
			adIcon.stopLoading();
		}
		super.onPause();
	}
	
	/**
	 * Row model pairing a caption with its flag, 1 for items from the last day.
	 */
	private class ListTitle
	{
		private String _title;
		private String _newList;

		public ListTitle(String title, String newList)
		{
			this._title    = title;
			this._newList  = newList;
		}

		public String getName()
		{
			return _title;
		}

		/**
		 * Gives the text "new" for the flag 1 set in run and an empty string for the flag 0.
		 */
		public CharSequence getNew() {
			return (_newList == "1" ? "new" : "");
		}
	}

	private class ListStarAdapter extends BaseAdapter
	{
		private List<ListTitle> list;
		private Context context;

		public ListStarAdapter(Context context)
		{
			this.context   = context;
			this.list      = new ArrayList<ListTitle>();

			for(int i = 0; i < _caption.size(); i++){
				this.list.add(new ListTitle(_caption.get(i), PageListView._timestamp.get(i)));
			}
		}

		/**
		 * Reads the new rows back from the static lists at offset-1+i; for example, offset 40 and
		 * i 1 reads index 40, the first row of the second page, which lines up while every earlier
		 * page added 40 rows.
		 */
		public void addList() {
			for(int i = 1; i < pageId.length; i++){
				this.list.add(new ListTitle(_caption.get(offset - 1 + i), PageListView._timestamp.get(offset - 1 + i)));
			}
		}
		
		@Override
		public int getCount() { return list.size(); }

		@Override
		public Object getItem(int position) { return list.get(position); }

		@Override
		public long getItemId(int position) { return position; }

		/**
		 * Builds a horizontal row with the red marker before the title once, keeps both TextViews
		 * in a ViewHolder tag, and on reuse only resets their text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			final ListTitle lt = (ListTitle)getItem(position);

			if (row == null)
			{
				LinearLayout titleView = new LinearLayout(context);
				titleView.setOrientation(LinearLayout.HORIZONTAL);
				row = titleView;
				holder = new ViewHolder();
				holder.listTitle = new TextView(context);
				holder.listTitle.setTextSize(20);
				holder.listTitle.setTextColor(Color.DKGRAY);
				LayoutParams layoutParamsTxt = new LayoutParams(
						LayoutParams.WRAP_CONTENT, // 幅
						LayoutParams.WRAP_CONTENT);
				layoutParamsTxt.setMargins(5, 10, 5, 10);
				holder.listTitle.setLayoutParams(layoutParamsTxt);

				holder.newList = new TextView(context);
				LayoutParams layoutParamsTxt2 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, // 幅
						LayoutParams.WRAP_CONTENT);
				layoutParamsTxt2.setMargins(5, 5, 5, 5);
				holder.newList.setLayoutParams(layoutParamsTxt2);
				holder.newList.setTextColor(Color.RED);

				titleView.addView(holder.newList);
				titleView.addView(holder.listTitle);
				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)row.getTag();
			}
			holder.listTitle.setText(lt.getName());
			holder.newList.setText(lt.getNew());
			
			return row;
		}
	}

	private static class ViewHolder
	{
		TextView listTitle;
		TextView newList;
	}
}
