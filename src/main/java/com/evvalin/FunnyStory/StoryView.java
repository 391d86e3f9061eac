/*
 * Shows one story page. onCreate reads the title and numeric page ID from the launching intent,
 * builds the header and two ad web views, then shows a spinner and starts a background thread on
 * this same object. run fetches the page as JSON over HTTP, stores the text in content and the
 * outcome in result and network, and posts an empty message. The handler, on the UI thread, closes
 * the spinner and either shows an error dialog or calls setUp, which fills the text view and
 * records the page in a comma-separated "read" preference. The options menu appends to a similar
 * "favorites" preference, and the ad views are reloaded, stopped and destroyed along with the
 * activity lifecycle.
 */
package com.evvalin.FunnyStory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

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

public class StoryView extends Activity implements Runnable {

	private TextView text;
	/**
	 * Body text from the last list entry of the fetched JSON; the worker thread writes it, and
	 * setUp reads it only after the handler message.
	 */
	private String content;
	/**
	 * Raw comma-separated "read" preference, reloaded by each method before it is used.
	 */
	private String read_data;
	private Integer pageId;
	/**
	 * Raw comma-separated "favorites" preference, reloaded by each method before it is used.
	 */
	private String favorite_data;

	private ProgressDialog waitDialog = null;
	private Thread thread;
	/**
	 * Set in onDestroy so the handler ignores a result that arrives after the activity is gone.
	 */
	private boolean destroyed;
	/**
	 * True only when at least one list entry was parsed; it stays false on an empty list, an HTTP
	 * failure or a JSON error.
	 */
	boolean result;
	/**
	 * Starts true and is cleared by any exception during the request or body read; a non-200 reply
	 * leaves it true, which selects the maintenance message rather than the no-connection one.
	 */
	boolean network = true;
	ListView listView;

	private AdWebView ad;
	private AdWebView adIcon;
	private String adUrl = "http://stories.example/funnystory/ad_a.html";
	private String iconAdUrl = "http://stories.example/funnystory/iconad_a.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.story);

		final Intent intent = getIntent();

		String title = intent.getStringExtra("title");
		String strId = intent.getStringExtra("pageId");
		// The extra arrives as a string; parseInt throws on null or non-numeric text, so callers
		// must pass a decimal ID.
		pageId = Integer.parseInt(strId);//ID

		this.setTitle(title);

		//ページ全体を囲むリニアレイアウト
		LinearLayout layout = (LinearLayout)findViewById(R.id.storyViewLayout);
		TextView textView = (TextView)findViewById(R.id.StoryImageView);
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(null, Typeface.BOLD);

		// 広告(アイコン) 生成／配置
		adIcon = new AdWebView();
		adIcon.setUrl(iconAdUrl);
		LinearLayout iconAdLayout = (LinearLayout) this.findViewById(R.id.iconadviewStoryView);
		iconAdLayout.setBackgroundColor(Color.parseColor("#00000000"));
		iconAdLayout.addView(adIcon.getAdView(this));

		// 広告 生成／配置
		ad = new AdWebView();
		ad.setUrl(adUrl);
		layout.addView(ad.getAdView(this));

		//コンテンツを表示するテキストビュー
		text = (TextView)findViewById(R.id.descriptionText);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.storymain);

		mainLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		textView.setText(title);
		textView.setTextSize(20);
		textView.setTextColor(Color.parseColor("#ffffff"));
		textView.setBackgroundColor(Color.parseColor("#ff9c44"));
		text.setTextColor(Color.DKGRAY);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));

		// Called last so the views and ads already exist when the worker's result arrives.
		setWait();

	}

	private void setWait() {
		waitDialog = new ProgressDialog(StoryView.this);
		waitDialog.setMessage("loading...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();

		// Thread(this) runs this activity's run method off the UI thread; the spinner shown above
		// is dismissed only by the handler.
		thread = new Thread(this);
		thread.start();
	}
	@Override
	public void run() {
		try {
			Thread.sleep(1);
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("http");
			uriBuilder.authority("stories.example");
			uriBuilder.path("/funnystory/page.php");
			// For page 42 this builds the query id=42&d=a.
			uriBuilder.appendQueryParameter("id", pageId + "");
			uriBuilder.appendQueryParameter("d", "a");
			String uri = uriBuilder.toString();
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			// Connect and read timeouts are both 10 s, so a stalled server ends as an IOException,
			// and network becomes false within about that time.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			HttpUriRequest httpRequest = new HttpGet(uri);
			HttpResponse httpResponse = null;
			try {
				// Executeする
				httpResponse = httpClient.execute(httpRequest);
			} catch (ClientProtocolException e) {
				network = false;
			} catch (IOException e) {
				network = false;
			}
			String body = null;
			// 200 OKが返ってきた場合はbodyを取得する
			if (httpResponse != null) {
				// Only a 200 reply is read; any other status leaves body null, so result stays
				// false.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					try {
						// HttpEntityをStringに変換してbodyに代入
						body = EntityUtils.toString(httpEntity);
					} catch (ParseException e) {
						network = false;
					} catch (IOException e) {
						network = false;
					} finally {
						try {
							// Runs in finally so the entity stream is released even when toString
							// failed, before the connection manager is shut down.
							httpEntity.consumeContent();
						} catch (IOException e) {
							network = false;
						}
					}
				}
			}
			// Each run builds its own client, and shutting it down here releases its connections.
			httpClient.getConnectionManager().shutdown();
			if (network && body != null) {
				try {
					JSONObject jsonRoot = new JSONObject(body);
					JSONArray jsonArray = jsonRoot.getJSONArray("list");
					int jsonlength = jsonArray.length();
					JSONObject[] jsonObject = new JSONObject[jsonlength];
					for (int i=0; i < jsonlength; i++) {
					    // それぞれのJSONObjectを取得します。
						jsonObject[i] = jsonArray.getJSONObject(i);
					}

					String dateTimeString = String.valueOf(System.currentTimeMillis());
					//比較用(UNIX　TIME秒)
					long time = Integer.parseInt(dateTimeString.substring(0,10));
					// Each pass overwrites content. With three entries, the text shown is the
					// third entry's "content" and result ends true; an empty list skips the loop
					// and leaves result false.
					for (int i=0; i < jsonObject.length; i++) {
						//JSONObjectから値を取り出します。
						if (jsonObject[i].getString("id") == null) { result = false; break;}
						if (jsonObject[i].getString("c") == null) { result = false; break;}
						if (jsonObject[i].getString("t") == null) { result = false; break;}

						content = jsonObject[i].getString("content");
						result = true;
					}
				} catch (JSONException e) {
				}
			}
		} catch (InterruptedException e) {
			// 実装しない
		}

		// Sent on every path, failures included, so the spinner is always dismissed unless the
		// activity was destroyed.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread, where dialogs and views may be touched.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (destroyed) return;
        	waitDialog.dismiss();
        	waitDialog = null;
	        if (result == false) {
				if(!network) {
					alertDialog("インターネットに接続されていません");
				} else {
					alertDialog("只今メンテナンス中です、しばらくお待ちください");
				}
			} else {
				setUp();
	        }
        }
    };

	public void setUp() {
		try {
			String new_line ="";
			byte[] bytesLatin1 = "\\\\n".getBytes("ISO-8859-1");
			// Round-tripping these ASCII bytes yields the same three characters, a regex matching
			// a backslash followed by n. Text sent as A, backslash, n, B therefore shows as two
			// lines.
			new_line = new String(bytesLatin1, "UTF-8");

			text.setText(content.replaceAll(new_line, "\n"));
		} catch (UnsupportedEncodingException e) {
			text.setText(content);
		}

		// 既読リストに追加
		if(!isExistsRead(pageId)){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			read_data = sp.getString("read", null);
			String[] read = null;
			// The string is split only if it holds a comma. A single stored ID leaves read null
			// and falls through to a plain append, which isExistsRead has already checked for a
			// duplicate; "5" plus page 8 gives "5,8".
			if(read_data != null && read_data.contains(",")) {
				read = (read_data.split(",", 0));
			}

			if(read_data == null){
				sp.edit().putString("read", pageId+"").commit();
			}else{
				if(read == null) {
					read_data = read_data + "," + pageId;
					sp.edit().putString("read", read_data).commit();
				} else {
					if(!Arrays.asList(read).contains(""+pageId)){
						read_data = read_data + "," + pageId;
						sp.edit().putString("read", read_data).commit();
					}
				}
			}
		}
	}

    /* ----------------------------------------------------------------------------------------------
     * 既読かどうかのチェック（引数：ページID）
     * ----------------------------------------------------------------------------------------------
     */
	private boolean isExistsRead(int _id){
		// Compares whole comma-separated tokens, so ID 1 does not match "12". Returns false when
		// the key is absent, and refreshes read_data as a side effect.
		boolean result = false;
		read_data = PreferenceManager.getDefaultSharedPreferences(this).getString("read", null);
		String[] read = null;
		if(read_data != null) {
			read = (read_data.split(",", 0));
		}
		if(read_data != null && Arrays.asList(read).contains(""+_id)) {
			result = true;
		}
		return result;
	}

	private boolean isExistsFavorite(int _id){
		// Same token check on the "favorites" key; onCreateOptionsMenu uses it to decide whether
		// to offer the add item.
		boolean result = false;
		favorite_data = PreferenceManager.getDefaultSharedPreferences(this).getString("favorites", null);
		String[] favorites = null;
		if(favorite_data != null) {
			favorites = (favorite_data.split(",", 0));
		}
		if(favorite_data != null && Arrays.asList(favorites).contains(""+_id)) {
			result = true;
		}
		return result;
	}

	private void insertFavorite(int _id) {
		// Appends the ID to the comma-separated "favorites" value and confirms with a dialog, so
		// "3,7" plus 9 gives "3,7,9". An ID already present writes nothing and shows no dialog.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		favorite_data = sp.getString("favorites", null);
		String[] favorites = null;
		if(favorite_data != null) {
			favorites = (favorite_data.split(",", 0));
		}
		if(favorite_data == null){
			sp.edit().putString("favorites", _id+"").commit();
			alertDialog("お気に入りに追加しました");
		}else{
			if(favorites == null) {
				favorite_data = favorite_data + "," + _id;
				sp.edit().putString("favorites", favorite_data).commit();
				alertDialog("お気に入りに追加しました");
			} else {
				if(!Arrays.asList(favorites).contains(""+_id)){
					favorite_data = favorite_data + "," + _id;
					sp.edit().putString("favorites", favorite_data).commit();
					alertDialog("お気に入りに追加しました");
				}
			}
		}
	}

    /* ----------------------------------------------------------------------------------------------
     * アプリメニュー生成
     * ----------------------------------------------------------------------------------------------
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = isExistsFavorite(pageId);

        if (!ret) {
            // Item ID 1 is the case handled in onOptionsItemSelected; the item is left out once
            // the page is already a favorite.
            MenuItem mitem2 = menu.add(0, 1, 0, "お気に入りに追加");
            mitem2.setIcon(android.R.drawable.ic_input_add);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /* ----------------------------------------------------------------------------------------------
     * Itemが選択された時に呼ばれるメソッド(Optionボタンメニュー)
     * 1:お気に入りに追加
     * ----------------------------------------------------------------------------------------------
	*/
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
            case 1:
            	insertFavorite(pageId);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
            }
        return ret;
    }

	public void alertDialog(String message) {
		// Builds a dialog that back cannot cancel, whose only button, OK, just closes it; it is
		// used for the error messages and the favorite confirmation.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(message);
		// アラートダイアログのポジティブボタンがクリックされた時に呼び出されるコールバックリスナを登録します
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OKボタンクリック処理
			}
		});
		// BackKeyのキャンセル不可
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// アラートダイアログ表示
		alertDialog.show();
	}

	/* ----------------------------------------------------------------------------------------------
	 * 終了処理
	 * AdWebViewの終了処理
	 * ----------------------------------------------------------------------------------------------
	 */
	@Override
	public void onDestroy() {
		destroyed = true;
		// ad and adIcon are created together in onCreate, so checking one covers both.
		if(ad != null) {
			ad.destroyAd();
			adIcon.destroyAd();
		}
		super.onDestroy();
	}

	/* ----------------------------------------------------------------------------------------------
	 * 復帰処理
	 * ----------------------------------------------------------------------------------------------
	 */
	@Override
	public void onResume() {
		// Reloads both ad views when the activity returns to the foreground, pairing with the
		// stopLoading calls in onPause.
		if(ad != null) {
			ad.adLoad();
			adIcon.adLoad();
		}
		super.onResume();
	}

	/* ----------------------------------------------------------------------------------------------
	 * 一時停止処理
	 * ----------------------------------------------------------------------------------------------
	 */
	@Override
	public void onPause() {
		if(ad != null) {
			ad.stopLoading();
			adIcon.stopLoading();
		}
		super.onPause();
	}

}
