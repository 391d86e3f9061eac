/*
 * Stand-in for the aid ad SDK (jp.live_aid.aid), which can't be had here. It fetches no ads:
 * it shows plain dialogs in place of the SDK's ad dialogs, with only what MainActivity calls.
 */
package jp.live_aid.aid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class AdController {

	public enum DialogType { ON_DEMAND, ON_EXIT }

	private Activity activity;
	private boolean loaded = false;

	public AdController(String mediaCode, Activity activity) {
		this.activity = activity;
	}

	/**
	 * There is nothing to fetch, so content counts as loaded once preloading has started.
	 */
	public boolean hasLoadedContent() {
		return loaded;
	}

	public void startPreloading() {
		loaded = true;
	}

	public void stopPreloading() {
	}

	/**
	 * ON_DEMAND shows an ad dialog with a close button; ON_EXIT one whose exit button finishes
	 * the activity and whose other button closes it.
	 */
	public void showDialog(DialogType type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("広告");
		if (type == DialogType.ON_EXIT) {
			builder.setMessage("アプリを終了しますか？");
			builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			builder.setNegativeButton("キャンセル", null);
		} else {
			builder.setPositiveButton("閉じる", null);
		}
		Dialog dialog = builder.create();
		dialogDidCreated(dialog);
		dialog.show();
	}

	/**
	 * Called on each dialog after it is made and before it shows.
	 */
	protected void dialogDidCreated(Dialog dialog) {
	}
}
