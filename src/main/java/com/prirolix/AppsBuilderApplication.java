/*
 * Acts as the app-wide Application object that stores shared settings, the loaded app description
 * and login state for the screens. Nearly all persistent values go into one private
 * SharedPreferences file, while the parsed app JSON, the image queue, the image loader and the
 * demo flag are static and created or loaded on first use. init runs first from the launch
 * activity and picks a mode. Later flows (auth check, mailing-list prompt, promo popup, beacon
 * sync) each report back through a listener, which lets callers chain them. The Facebook login
 * stores the calling activity and listener so the session status callback can answer them later.
 */
package com.prirolix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.prirolix.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	
	public static final String AB_BEACONS_SERVICES = "com.prirolix.intent.action.beacons_services"; 
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services"; 
	
	public static final String AB_BROADCAST = "com.prirolix.intent.action.broadcast";
	public static final String AB_SERVICES = "com.prirolix.intent.action.services";
	
	/**
	 * Public and static so other code can fill it in; getGoogleServicesLocationClient reads it
	 * lazily.
	 */
	public static LocationClient mLocationClient = null; 
	
	private static final String TAG = AppsBuilderApplication.class.getSimpleName();
	/**
	 * 4 MiB (1024*1024*4 = 4,194,304), the size passed to the in-memory bitmap cache in
	 * getImageLoader.
	 */
	private static final int MEMORY_CACHE = 1024*1024*4;
	
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.prirolix.PUSH_INTENT";
	
	/**
	 * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp checks it
	 * against 0 before saving the JSON back.
	 */
	private static int APP_ID = 0;
	
	/**
	 * In-memory copy of the app description; getJsonApp fills it lazily and setJsonApp replaces
	 * and persists it.
	 */
	private static JSONObject jsonApp = null;
	
	private static WebView advWebView;
	
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader; 
	private static ImageLoader.ImageCache mImageCache;
	
	private MediaPlayer player;
	
	/**
	 * Cached base URL; getServer may overwrite it on each call, depending on the demo flag.
	 */
	private String server = null;
	
	public static final String  AB_SHARED_PREFERENCES = "com.prirolix.AB_SHARED_PREFERENCES";
	
	private boolean isLayoutFixedMenu = false;
	private boolean noLandscape = false;
	private boolean isLayoutTab = false;
	private boolean isLayoutTabSlide = false;
	private boolean gpsEnabled = false;
	/**
	 * Holds the last feed parsed by getFeed, and is returned again when a later lookup fails to
	 * parse.
	 */
	private JSONObject feeds;
	
	/**
	 * Set by facebookLoginClicked and read by facebookView from the session callback, so a login
	 * must start before any callback arrives.
	 */
	private Activity activity;
	private OnABAuthListener authCallback;
	
	public boolean facebookSessionStarted = false;
	
	private static boolean demo = false;

	public enum ABResult {
		SUCCESS, FAILED
	}
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}
	
	/**
	 * A push-notification launch skips all setup and reports PUSH at once. Otherwise it resets the
	 * layout flags, reads the demo and gps flags from resources (only "1" counts as true),
	 * restores the default server, starts location lookup, registers the device and turns on the
	 * bluetooth notification preference, and only then reports DEMO or RELEASE. The app id is set
	 * only in release mode.
	 */
	public void init(final Activity activity, final AppsBuilderMain.OnABModeListener callback) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else
		{
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Must run before the callback fires, because isDemoApp and getServer depend on this
			// static flag.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and persist it.
			setServer(activity, null); // set default value (see method for details);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			
			
			enableBluetoothNotification(getApplicationContext(), true);
			
			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);	
			}
		}
	}
	
	/**
	 * True only when the app JSON holds a "beacons" array with at least one entry; a missing key
	 * gives false.
	 */
	public static boolean hasBeacons(final Activity activity) {
		boolean beacons = false;
		if (getJsonApp(activity).has("beacons")) {
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if (b.length() > 0)
				beacons = true;
		}
		return beacons;
	}
	
	/**
	 * Re-initialises the shared MessageBar for this activity on every call, so the alert style
	 * follows the latest caller.
	 */
	public MessageBar getAbMessageBar(final Activity activity, final boolean alert) {
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, alert);
		return abMessageBar;
	}
	
	/**
	 * When the field is null, asks AppsBuilderExtra to set up location retrieval, then returns
	 * whatever the field holds after that call.
	 */
	public static LocationClient getGoogleServicesLocationClient(final Context context) {
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(final boolean isDemo) {
		AppsBuilderApplication.demo = isDemo;
	}
	
	public static boolean isDemoApp() {
		return AppsBuilderApplication.demo;
	}
	
	/**
	 * The disk cache folder is the path_cache format filled with the app id plus "/images", so
	 * each app id gets its own image cache. The queue is created once and shared.
	 * The folder lies in the app's cache directory.
	 */
	public static RequestQueue getRequestImgQueue(final Activity activity) {
		if (requestImgQueue == null) {
			File folder = new File(activity.getCacheDir(),
					String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
			requestImgQueue = new RequestQueue(new DiskBasedCache(folder), new BasicNetwork(new HurlStack()));
			// A Volley queue dispatches nothing until started, so it is started here once, right
			// after creation.
			requestImgQueue.start();
		}

		return requestImgQueue;
	}

	public static void addImageRequest(final Activity activity, final ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * Builds the loader on first use over the shared request queue and a 4 MiB bitmap LRU cache;
	 * later calls reuse it whatever activity they pass.
	 */
	public static ImageLoader getImageLoader(final Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(final boolean enabled) {
		this.noLandscape = enabled;
	}
	
	private void setGpsEnabled(final Boolean enabled) {
		this.gpsEnabled = enabled;
	}
	
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}
	
	
	/**
	 * Stores both logout flags; getButtonLogoutEnabled and isButtonMenuLogoutHome read them back
	 * with false as the default.
	 */
	public void setButtonLogout(final Context context, final boolean enabled, final boolean homeLogout) {
		
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}
	
	public boolean getButtonLogoutEnabled(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void enableBluetoothNotification(final Context context, final boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(final Boolean layout) {
		isLayoutFixedMenu = layout;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(final Boolean layout) {
		isLayoutTab = layout;
	}

	/**
	 * @return Tab + Slide Menu layout
	 */
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	
	public void setAppLayoutTabSlide(final Boolean layout) {
		isLayoutTabSlide = layout;
	}
	
	
	/**
	 * Saves the current time in epoch milliseconds; getTimeoutAuthentication returns -1 until this
	 * has been called once.
	 */
	public void setTimeoutAuthentication(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", (new Date().getTime())).commit();
	}
	
	public long getTimeoutAuthentication(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
    }

	/**
	 * Reads and clears the flag in one go, so it returns true once per install and false
	 * afterwards. For example, the first call sees the default true, writes false and returns
	 * true.
	 */
	public boolean isFirstStart(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart)
			settings.edit().putBoolean("first_start", false).commit();
		return firstStart;
    }
	
	public static void setAppsBuilderId(final Context context, final String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string when no id has been saved.
		return settings.getString("appsbuilderid", "");
	}

	public void setAppId(final Activity activity, final int appId) {
		AppsBuilderApplication.APP_ID = appId;
	}
	
	/**
	 * Null or empty input falls back to the baseurl resource. The chosen value is written under
	 * "server" so that getServer can recover it in demo mode after the field is lost.
	 */
	public void setServer(final Activity activity, final String server) {
		if (server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}
	
	/**
	 * Outside demo mode the baseurl resource always wins, and any value set through setServer is
	 * ignored. In demo mode the cached field is used, or, when it is null, the persisted "server"
	 * value, with baseurl as the default.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}
	
	public static int getAppId() {
		return APP_ID;
	}
	
	/**
	 * Hands a feed between screens through preferences. The key is the current time in
	 * milliseconds, and the caller must pass it on to getFeed. A write failure is only logged, and
	 * the key is returned anyway.
	 */
	public String setNextFeed(final Activity activity, final JSONObject feeds) {
		final String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return key;		
	}
	
	/**
	 * Reads and removes the entry, so each key works once. A missing key yields "", which fails to
	 * parse and returns the previous this.feeds (null if none was ever parsed).
	 */
	public JSONObject getFeed(final Activity activity, final String key) {
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			this.feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return this.feeds;
	}
	
	/**
	 * Replaces the static copy and persists its string form under "json", so the next cold start
	 * can rebuild it.
	 */
	public static void setJsonApp(final Context context, final JSONObject infos) {
		jsonApp = infos;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("json", infos.toString()).commit();
	}
	
	/**
	 * Lazy load order: the static copy, then the "json" preference, then the cache file from
	 * Utilities. If parsing fails, jsonApp stays null and the next call tries again. A successful
	 * load is written back to preferences only when a non-zero app id is set, which happens only
	 * in release mode.
	 */
	public static JSONObject getJsonApp(final Context context) {
		if (jsonApp == null) {
			String sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
			if (TextUtils.isEmpty(sInfos))
				sInfos = Utilities.getCacheJsonFile(context);
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
				
			if (getAppId() != 0 && jsonApp != null) {
				setJsonApp(context, jsonApp);
			}			
		}
		return jsonApp;
	}
	
	public void setFacebookPreferences(final boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}
	
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(final boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}
	
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}
	
	/**
	 * One player per Application instance, created on first request and shared by all callers.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}	
	
	/**
	 * SUCCESS only when the JSON is non-null and holds a non-empty "categories" array; a missing
	 * or empty list gives FAILED.
	 */
	public ABResult checkForIntegrity(final Activity activity, final JSONObject jsonApp) {
		return ((jsonApp != null) && jsonApp.has("categories") && (jsonApp.optJSONArray("categories").length() > 0)?ABResult.SUCCESS:ABResult.FAILED);
	}		

	public void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}
		
	/**
	 * Reads pageoption.auth from the page JSON. When "auth" is present but has no "enable" key,
	 * auth counts as enabled. The check runs on the UI thread; without auth the listener gets
	 * SUCCESS at once on the calling thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener,
			final boolean isHome) {
		JSONObject auth = null;
		boolean enable = false;
		try {
				// The NullPointerException catch covers a "pageoption" key that is not an object,
				// where optJSONObject returns null before ".auth" is read.
				auth = (json != null && json.has("pageoption")) ? json.optJSONObject("pageoption").optJSONObject("auth") : null;
				enable = auth != null ? auth.optBoolean("enable", true) : false;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		if ((auth != null) && enable) {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);				
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * With a null activity the runnable is dropped without running.
	 */
	public static void prepareRunnableMainThread(final Activity parent, final Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
			
	}
	
	/**
	 * Turns both logout flags off only when pageoption exists and has no "auth" entry; a missing
	 * pageoption leaves the flags unchanged.
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject jsonApp = getJsonApp(activity);
		try {
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Shows the signup prompt only when the mailing-list config is enabled and the user has not
	 * registered yet; otherwise it reports SUCCESS at once. Both choices in the dialog set the
	 * registered flag, so the prompt does not return after either answer.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && (mailingList.optBoolean("enable", false)) && (!getMailingListRegistered())) {
			
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					
					boolean cancel = false;
					// Looks the field up on the activity, not on the inflated view, which assumes
					// the login view has been attached to the activity's layout by then.
					EditText emailView = activity.findViewById(R.id.email);
					String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					// Both empty and malformed addresses keep the dialog open with a retry
					// message, and the callback is not called.
					if (TextUtils.isEmpty(emailSet) || (!ev.isValid(emailSet))) {
						cancel = true;
					}
					
					final MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					} else {	
						// The flag is set before the request is sent, and the request passes no
						// listener, so a failed upload still counts as registered.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						// The caller's callback fires only when the user taps OK on the thank-you
						// message, not when the upload finishes.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};

			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					
					View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);
					
					TextView messageView = view.findViewById(R.id.message);
					EditText emailView = view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					
					// Clears any earlier input, and the input type switches the keyboard to email
					// layout.
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Fetches the promo message for this app id. An empty message, or any error while parsing or
	 * building the view, still reports SUCCESS, so a startup chain never stops on the popup.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {	
					final ViewGroup container = activity.findViewById(android.R.id.content);
					// post() queues the inflation on the UI thread, because the download callback
					// may arrive on another thread.
					container.post(new Runnable() {
						@Override
						public void run() {
							AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
							// Inflates straight into the activity's root content view, so the
							// popup overlays the current screen.
							final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
							mContainer.setVisibility(View.VISIBLE);
							
							WebView mWebView = mContainer.findViewById(R.id.content);
							TextView mButton = mContainer.findViewById(R.id.mbButton);
							mButton.setText("OK");
							mButton.setOnClickListener(new View.OnClickListener() {
								 
								@Override
								public void onClick(View v) {
									Log.i("XXX", "OK CALLBACK");
									mContainer.setVisibility(View.INVISIBLE);
									listener.callback(ABResult.SUCCESS);
								}
							});
							// The server URL is the base for the HTML, so relative links and
							// images in the message resolve against it.
							mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
						}

					});
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	
	/**
	 * Walks the category tree by index path: every index but the last picks the next "child"
	 * array, and the last picks the node that receives childCategories. For example, [2,0] sets
	 * categories[2].child[0].child. Only the in-memory JSON changes; nothing is persisted here.
	 */
	public void addContentToTree(final Activity activity, final ArrayList<Integer> position, final JSONArray childCategories) {
		if (position == null || position.size() == 0)
			return;
		try {			
			JSONArray categories = getJsonApp(activity).getJSONArray("categories");
			int i = 0;
			for (i = 0; i < (position.size() - 1); i++) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			}
			categories.getJSONObject(position.get(i)).put("child", childCategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same index path as addContentToTree. A null or empty path returns the whole app
	 * JSON, and any bad index or missing key returns null.
	 */
	public static JSONObject getABCategory(final Activity activity, final ArrayList<Integer> positions) {
		JSONObject json = getJsonApp(activity);
		if (positions == null || positions.size() == 0)
			return json;
		try {
			JSONArray categories = json.getJSONArray("categories");
			int i = 0;
			for (i = 0; i < (positions.size() - 1); i++) {
				categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");				
			}
			json = categories.getJSONObject(positions.get(i));
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		} catch (NullPointerException e) {
			e.printStackTrace();			
			json = null;
		}
		return json;
	}
	
	public interface OnJobCompleteListener {
		public void callback(final ABResult result);
	}
	
	public interface OnSuccessListener {
		public void callback(final boolean response);
	}

	
	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	public interface OnABAuthListener {
		public void onAuthListener(final ABResult result);
	}
	/*
	 * Callback for the download of a file
	 */
	public static interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(final DownloadData response);
	}

	/*
	 * Data passed to the download callback
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}
	
	/*
	 * Callback for the download multiple queue files
	 */
	public static interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(final Utilities.FileRequestQueue response);
	}
	
	public static interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(final JSONObject jsonObj);
	}
	
	/**
	 * Facebook session status callback; every state change goes to facebookView.
	 */
	@Override
	public void call(final Session session, final SessionState state, final Exception exception) {
			facebookView(session);
	}
	
	/**
	 * On an open session it marks Facebook auth in preferences and sends the access token to the
	 * register endpoint on a new thread, then stores the returned user_profile. The stored
	 * listener gets SUCCESS right after the thread starts, without waiting for that reply, and a
	 * failed reply is ignored.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {

				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

					HashMap<String, String> data = new HashMap<String, String>();

					String url = app.getServer()
							+ String.format( getString( R.string.facebook_register ), getAppId() );
					
					data.put( "token", session.getAccessToken() );

					Utilities.getRemoteFile( getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						
						@Override
						public void onAsyncDownloadComplete( final DownloadData response ) {
							try {
								JSONObject jResponse = new JSONObject(response._result);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
							}
						}
					}, false );

				}

			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}
	
	/**
	 * Closes and clears the active Facebook session and its stored flag, unless the session is
	 * already closed.
	 */
	public void onClickLogout(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);

		}
	}
	
	/**
	 * Restores a session from the saved state when there is one, otherwise builds a new session
	 * for the given Facebook app id, and makes it active. A cached token opens it at once. A
	 * session that is new, closed or failed opens again only with network access; without it the
	 * user sees a connection message and no callback fires.
	 */
	public void facebookLoginClicked(final Activity activity, final String facebookId, final Bundle savedInstanceState, final OnABAuthListener callback) {
	
		this.activity = activity;
		this.authCallback = callback;
		
		Session session = null;

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(facebookId).build();
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback( this));
			}					
		}

		if (session.getState().equals( SessionState.CREATED ) || session.getState().equals( SessionState.CLOSED_LOGIN_FAILED ) ||
				session.getState().equals( SessionState.CLOSED )) {
				if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
				application.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	/**
	 * Syncs the app JSON's beacons into the local database. Every stored beacon is disabled first,
	 * then each listed beacon is updated when its id already exists or added when it does not.
	 * Rows whose id is not in the list stay as disableAllBeacons left them. SUCCESS comes only
	 * after the bluetooth check answers, whatever its result.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				// Ids are collected before the loop so each beacon can be routed to update or
				// insert.
				Cursor c = dbHelper.getAllBeacons();
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
								ibeacon.optString("message"), ibeacon.optString("redirect_url"), 
								ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
								ibeacon.optString("message"), ibeacon.optString("redirect_url"), 
								ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();

				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
				
			}
		}
	}
	
	/**
	 * Stores the profile string from the Facebook register reply; enabledUserProfile decides from
	 * its length.
	 */
	public void setUserProfile(final Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	/**
	 * A profile counts only when it is longer than 3 characters. For example, an empty default or
	 * "{}" (length 2) gives false, while any 4-character string gives true.
	 */
	public boolean enabledUserProfile(final Context context) {
		String profile = getUserProfile(context);
		return profile.length() > 3;
	}
	
}
