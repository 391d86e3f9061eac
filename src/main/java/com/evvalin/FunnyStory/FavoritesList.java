/*
 * Shows the user's saved favorite stories as a paged, deletable list under an ad banner. The ids
 * come from the comma-separated "favorites" preference, which is sent to the list server on a
 * worker thread. The JSON reply is parsed into per-page arrays and appended to static lists, and
 * the Handler then builds or extends the adapter on the UI thread. Scrolling to the footer fetches
 * the next page, 40 rows further on. A row's cross button removes that id both from the preference
 * and from the shown lists.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class FavoritesList extends Activity implements Runnable {

    /**
     * The last fetched page, filled by run(); index 0 is left unset because element 0 of the reply
     * is the count header, so rows start at index 1.
     */
    private String[] pageId;
    private String[] caption;
    private String[] timestamp;
    /**
     * Every row shown so far, in adapter order; being static, they are shared by all instances and
     * are replaced in onCreate and onResume.
     */
    static List<String> _pageId;
    static List<String> _caption;
    static List<String> _timestamp;
    private LinearLayout layout;
    private Activity me;
    private View mFooter;
    private TextView textView;
    /**
     * Total number of favorites, read from the id of the reply's first element and used to decide
     * whether the footer stays.
     */
    private int listCount;
    private AdWebView ad;
    private ListStarAdapter adapter;
    ListView listView;
    /**
     * Set by the worker thread and read by the Handler: network false means the request or body
     * read failed, and result true means at least one row parsed.
     */
    boolean network = true;
    boolean result;
    private Thread thread;
    private String favorite_data;
    private String uri;

    private ProgressDialog waitDialog;
    /**
     * Set in onDestroy so a reply arriving after the activity is gone is ignored.
     */
    private boolean destroyed;
    private SharedPreferences sp;
    private String adUrl = "http://app-host.example/funnystory/iconad_a.html";
    /**
     * True while a fetch is in flight, so the scroll listener cannot start a second one.
     */
    private boolean loading = false;
    /**
     * Marks that the next setUp must append the new page to the existing adapter rather than rely
     * on the constructor copy.
     */
    private boolean additional = false;
    /**
     * Server offset of the current page; it starts at 0 and grows by 40 per scroll-triggered
     * fetch.
     */
    private int offset = 0;
    static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		me = this;
		layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		// The ad banner is added first, so it sits above the list in the vertical layout.
		if(ad == null) {
			ad = new AdWebView();
			ad.setUrl(adUrl);
			layout.addView(ad.getAdView(this));
		}

		listView = new ListView(this);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));
		layout.setBackgroundResource(R.drawable.bg);
		// A transparent cache hint and no scrolling cache keep the background drawable visible
		// behind the rows while scrolling.
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		listView.setScrollingCacheEnabled(false);
		layout.addView(listView);

        _pageId = new ArrayList<String>();
        _caption = new ArrayList<String>();
        _timestamp = new ArrayList<String>();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Null means nothing was ever saved; in that case no fetch starts here, and onResume shows
        // the empty message instead.
        favorite_data = sp.getString("favorites", null);

        if(favorite_data != null){
            setWait();
        }
        
		setContentView(layout);
	}

    private void setWait(){
        // The spinner appears only for the first page, so later pages load silently behind the
        // footer.
        if(offset == 0) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage("loading...");
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.show();
        }

        // Each fetch sets result and network afresh.
        result = false;
        network = true;
        // Each call starts a new thread running run(), which posts to the Handler when it
        // finishes.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Builds the request from offset and the saved id list, then downloads and parses the reply
     * off the UI thread. It always ends by messaging the Handler.
     */
    public void run() {
        try {
            Thread.sleep(1);
            loading = true;

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("http");
            uriBuilder.authority("app-host.example");
            uriBuilder.path("/funnystory/list2.php");
            uriBuilder.appendQueryParameter("ca", "0");
            uriBuilder.appendQueryParameter("d", "a");
            uriBuilder.appendQueryParameter("offset", ""+offset);
            uriBuilder.appendQueryParameter("kidoku", "1");
            // The raw comma-separated favorites string is what tells the server which stories to
            // list.
            uriBuilder.appendQueryParameter("read", favorite_data);
            uri = uriBuilder.toString();

            HttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            // Both the connect and read timeouts are 10 seconds, so a dead connection ends as
            // network false rather than hanging.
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

            String json = null;

            // A non-200 status leaves json null and network true, so the Handler shows the second
            // alert, not the offline one.
            if(httpResponse != null){
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                    HttpEntity httpEntity = httpResponse.getEntity();
                    try {
                        json = EntityUtils.toString(httpEntity);
                    } catch (ParseException e) {
                        network = false;
                    } catch (IOException e) {
                        network = false;
                    } finally {
                        try {
                            // The body is consumed even after a failed read, before the connection
                            // manager is shut down.
                            httpEntity.consumeContent();
                        } catch (IOException e) {
                            network = false;
                        }
                    }
                }
            }

            httpClient.getConnectionManager().shutdown();

            if(network && json != null) {
                try {
                    JSONObject rootObject = new JSONObject(json);
                    JSONArray itemArray = rootObject.getJSONArray("list");
                    int count = itemArray.length();
                    JSONObject[] jsonObject = new JSONObject[count];

                    for (int i = 0; i < count; i=i+1 ) {
                        jsonObject[i] = itemArray.getJSONObject(i);
                    }

                    pageId = new String[jsonObject.length];
                    caption = new String[jsonObject.length];
                    timestamp = new String[jsonObject.length];

                    // Element 0 is a header whose id field carries the total count, not a story.
                    listCount = Integer.parseInt(jsonObject[0].getString("id"));

                    String dateTimeString = String.valueOf(System.currentTimeMillis());
                    // Takes the first ten digits of the millisecond clock as whole seconds, which
                    // is correct while that clock has 13 digits.
                    long datetime = Integer.parseInt(dateTimeString.substring(0,10));

                    // Starts at 1 to skip the header, so each array keeps index 0 empty. A reply
                    // holding only the header leaves result false.
                    for (int i = 1; i < jsonObject.length ; i=i+1 ) {
                        if(jsonObject[i].getString("id") == null) {
                            result = false;
                            break;
                        }
                        if(jsonObject[i].getString("c") == null) {
                            result = false;
                            break;
                        }
                        if(jsonObject[i].getString("t") == null) {
                            result = false;
                            break;
                        }

                        pageId[i] = jsonObject[i].getString("id");
                        caption[i] = jsonObject[i].getString("c");
                        long postTime = Integer.parseInt(jsonObject[i].getString("t"));

                        // A post 3600 seconds old gives 3600 < 86400 and is flagged "1"; one 90000
                        // seconds old is flagged "0".
                        if(datetime - postTime < 86400) {
                            timestamp[i] = "1";
                        }else {
                            timestamp[i] = "0";
                        }
                        result = true;
                    }
                } catch (JSONException e) {
                    result = false;
                }
            }
        } catch (InterruptedException e) {}

        handler.sendEmptyMessage(0);
    }

    /**
     * Constructed with the activity, so it runs handleMessage on the main thread, where views may
     * be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(destroyed) return;
            if(waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            // The first alert title is used when the connection failed; the second covers a bad
            // status, bad JSON or an empty page.
            if(result == false) {
                if(network == false) {
                    alertDialog("インターネットに接続されていません");
                }else {
                    alertDialog("只今メンテナンス中です、しばらくお待ちください");
                }
            } else {
                setUp();
            }
        }
    };

    /**
     * Shows a non-cancelable dialog whose OK button only closes it.
     */
    public void alertDialog(String title) {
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
     * Runs on the UI thread after a successful fetch. It clears loading, updates the footer,
     * appends the page to the static lists, and creates or extends the adapter.
     */
    public void setUp() {
        loading = false;

        // The footer stays while rows remain past this page; with listCount 95, offset 40 gives
        // 95-80=15 and keeps it, while offset 80 gives -25 and removes it.
        if(listCount > 40 && (listCount - (offset + 40)) > 0) {
            if (mFooter == null) {
                listView.addFooterView(getFooter(), null, false);
            }
        } else {
            if (mFooter != null) {
                listView.removeFooterView(mFooter);
                mFooter = null;
            }
        }

        // Copies from index 1 because index 0 of the page arrays is unused.
        for(int i=1; i < caption.length ; i=i+1){
            _pageId.add(pageId[i]);
            _caption.add(caption[i]);
            _timestamp.add(timestamp[i]);
        }

        // On the first page the adapter constructor copies every caption already added above, so
        // the listeners are attached only once.
        if(adapter == null){
            adapter = new ListStarAdapter(this);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    // Stores the tapped position in the ListPosition singleton before opening the
                    // story.
                    ListPosition listPos = ListPosition.getInstance();
                    listPos.setPosition(String.valueOf(position));

                    Intent intent = new Intent(me, StoryView.class);
                    // getItemId returns the position, so id indexes the static lists directly.
                    intent.putExtra("pageId", _pageId.get((int)id));
                    intent.putExtra("title" , _caption.get((int)id));
                    startActivity(intent);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is visible, more pages exist (the footer is present)
                    // and no fetch is running.
                    if((mFooter != null) && ((totalItemCount) == (firstVisibleItem+visibleItemCount)) && (loading == false)) {
                        loading = true;
                        additional = true;
                        offset=offset+40;
                        setWait();
                    }
                }
            });
        }

        // Reached only for pages after the first; the flag is cleared so a later refresh does not
        // append twice.
        if(additional) {
            additional = false;
            adapter.addList();
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
        }
    }

    /**
     * Inflates the footer once and caches it in mFooter, whose null or non-null state setUp and
     * the scroll listener test.
     */
    private View getFooter() {
        if (mFooter == null){
            mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
        }
        return mFooter;
    }

    /**
     * Holds one row's caption for the adapter's list.
     */
    private class ListTitle {
        private String _title;

        public ListTitle(String title) {
            this._title = title;
        }

        public String getName() {
            return _title;
        }
    }

    /**
     * Caches a row's title and button views in the row's tag, so recycled rows skip the layout
     * work.
     */
    private static class ViewHolder {
        TextView listTitle;
        ImageButton imgButton;
    }

    /**
     * Keeps its own caption list alongside the static lists; both must be changed together for
     * positions to stay aligned.
     */
    private class ListStarAdapter extends BaseAdapter {
        private Context context;
        private List<ListTitle> list;

        public ListStarAdapter(Context context) {
            this.context = context;
            list = new ArrayList<ListTitle>();
            for(int i=0; i<_caption.size() ; i=i+1){
                list.add(new ListTitle(_caption.get(i)));
            }
        }

        /**
         * Appends the page just added to the static lists, which setUp has already extended before
         * calling this.
         */
        public void addList() {
            for(int i=1; i<pageId.length ; i=i+1){
                // The new rows are the last pageId.length-1 captions, as rows deleted from
                // earlier pages leave fewer than offset before them.
                list.add(new ListTitle(_caption.get(_caption.size()-pageId.length+i)));
            }
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a horizontal row of a weighted title and a 40 by 40 cross button, or reuses
         * convertView and its holder.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListTitle lt = (ListTitle) getItem(position);

            ViewHolder holder;

            if(convertView == null) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                convertView = layout;

                holder = new ViewHolder();
                holder.listTitle = new TextView(context);
                holder.listTitle.setTextSize(20);
                holder.listTitle.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams layoutParamsTxt = new LinearLayout.LayoutParams(WC, WC, 1);
                layoutParamsTxt.setMargins(5, 10, 5, 10);
                holder.listTitle.setLayoutParams(layoutParamsTxt);
                layout.addView(holder.listTitle);

                holder.imgButton = new ImageButton(context);
                holder.imgButton.setBackgroundResource(R.drawable.cross);
                // Not focusable, so the row itself still receives list item clicks.
                holder.imgButton.setFocusable(false);
                LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(40, 40);
                layoutParamsButton.setMargins(5, 10, 5, 10);
                holder.imgButton.setLayoutParams(layoutParamsButton);
                layout.addView(holder.imgButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.listTitle.setText(lt.getName());
            // The listener is replaced on every bind, so it captures the position the row
            // currently shows.
            holder.imgButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The stored id is parsed to an int here, and deleteFavorite compares its
                    // decimal text against the saved entries.
                    deleteFavorite(Integer.parseInt(_pageId.get(position)));
                    list.remove(position);
                    // The shared lists drop the row too, so positions keep matching the rows.
                    _pageId.remove(position);
                    _caption.remove(position);
                    _timestamp.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Rewrites the "favorites" preference without _id, reading it fresh so earlier deletions
         * on this screen are kept.
         */
        private void deleteFavorite(int _id){
            favorite_data = sp.getString("favorites", null);
            String[] favorites = null;

            if(favorite_data != null) {
                favorites = favorite_data.split(",", 0);
            }

            String val = "" + _id;

            // If the id is not saved, the preference is left unchanged.
            if(Arrays.asList(favorites).contains(val)) {
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < favorites.length ; i=i+1 ){
                    if(favorites[i].equals("" + _id) == false) {
                        sb.append(favorites[i] + ",");
                    }
                }
                if(sb.length() > 0) {
                    String f = new String(sb);
                    // Drops the trailing comma; for example, removing 7 from "3,7,9" builds "3,9,"
                    // and stores "3,9".
                    f = f.substring(0, f.length()-1);
                    sp.edit().putString("favorites", f).commit();
                } else {
                    // Removing the last favorite stores null, which onResume takes to mean nothing
                    // is saved.
                    sp.edit().putString("favorites", null).commit();
                }
            }
        }
    }

	@Override
	public void onDestroy() {
		// Set before super.onDestroy so that any pending Handler message returns early.
		destroyed = true;
		if(ad != null) {
			ad.destroyAd();
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		if(ad != null) {
		    ad.adLoad();
		}
		// Rereads the preference so changes made on other screens, such as adding a favorite, are
		// noticed on return.
		String newfavorite_data = sp.getString("favorites", null);

		// The != tests compare String references, not contents.
		if(favorite_data == null && newfavorite_data == null ) {
			if(textView == null) {
				textView = new TextView(this);
				textView.setTextColor(Color.DKGRAY);
				textView.setGravity(Gravity.CENTER);
				textView.setText("登録されていません");
				layout.addView(textView);
			}
		}else if(favorite_data != newfavorite_data && newfavorite_data != null) {
			if(textView != null) {
				layout.removeView(textView);
				textView = null;
			}
			loading = false;
			additional = false;
			offset = 0;
			listCount = 0;
			_pageId = new ArrayList<String>();
			_caption = new ArrayList<String>();
			_timestamp = new ArrayList<String>();
			favorite_data = newfavorite_data;
			adapter = null;
			setWait();
		} else if(favorite_data != newfavorite_data) {
			if(textView == null) {
				textView = new TextView(this);
				textView.setTextColor(Color.DKGRAY);
				textView.setGravity(Gravity.CENTER);
				textView.setText("登録されていません");
				layout.addView(textView);
			}
		} else {
			layout.removeView(textView);
			textView = null;
		}

        super.onResume();
	}

	@Override
	public void onPause() {
		// Ad loading stops while the screen is hidden, and onResume starts it again.
		if(ad != null) {
		    ad.stopLoading();
		}
		super.onPause();
	}
}
