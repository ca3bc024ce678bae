/*
 * Sets an empty FrameLayout as the screen and lets the application's init pick a mode. Any mode
 * but PUSH downloads the app JSON, stores it and checks it. Once auth reports, its result goes to
 * nextJob, which passes itself as the callback to each following step, so every SUCCESS starts the
 * next one.
 */
package com.prirolix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.prirolix.AppsBuilderApplication.ABMode;
import com.prirolix.AppsBuilderApplication.ABResult;
import com.prirolix.AppsBuilderApplication.DownloadData;
import com.prirolix.AppsBuilderApplication.OnABAuthListener;
import com.prirolix.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.prirolix.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: starts the app, loads its JSON, then runs login, mailing list, promo popup and
 * beacons, each after the one before reports SUCCESS.
 */
public class AppsBuilderMain extends Activity {

	private static final String TAG = AppsBuilderMain.class.getSimpleName();

	public interface OnABModeListener {
		public void callback(final ABMode mode);
	}

	private AppsBuilderApplication app;
	private View content;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		content = new FrameLayout(this);
		setContentView(content);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(final ABMode mode) {
				// A PUSH launch only shows the intent's notification text in the bar and loads
				// nothing; with a null listener, OK just hides the bar.
				if (mode == ABMode.PUSH) {
					String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1, null);
				} else {
					loadApp();
				}
			}
		});
	}

	/**
	 * A good reply is stored; a failed download leaves getJsonApp what was stored or cached before.
	 */
	private void loadApp() {
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(final DownloadData response) {
				try {
					// A failed fetch leaves _result empty, so parsing throws and nothing is
					// stored.
					AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, new JSONObject(response._result));
				} catch (JSONException e) {
					Log.w(TAG, "The app could not be downloaded", e);
				}
				// Runs even after a parse failure, on whatever getJsonApp now returns.
				startApp(AppsBuilderApplication.getJsonApp(AppsBuilderMain.this));
			}
		}, false);
	}

	private void startApp(final JSONObject json) {
		// On FAILED the bar shows and the method returns, so auth and the step chain never start.
		if (app.checkForIntegrity(this, json) == ABResult.FAILED) {
			app.getAbMessageBar(this, true).show("The app can't be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(this);
		app.checkAuthApp(this, content, json, new OnABAuthListener() {
			@Override
			public void onAuthListener(final ABResult result) {
				nextJob.callback(result);
			}
		}, true);
	}

	/**
	 * job selects the step: 0 is the mailing list, 1 the promo popup and 2 the beacons; any
	 * SUCCESS after that only logs.
	 */
	private final OnJobCompleteListener nextJob = new OnJobCompleteListener() {
		private int job = 0;

		@Override
		public void callback(final ABResult result) {
			// Returning before job++ keeps the counter, so the chain stops at the step that did
			// not succeed.
			if (result != ABResult.SUCCESS) {
				return;
			}
			// Post-increment: the first callback switches on 0 and leaves job at 1.
			switch (job++) {
			case 0:
				app.mailingList(AppsBuilderMain.this, this);
				break;
			case 1:
				app.promoPopup(AppsBuilderMain.this, this);
				break;
			case 2:
				app.beacons(AppsBuilderMain.this, this);
				break;
			default:
				Log.i(TAG, "The app is started");
			}
		}
	};
}
