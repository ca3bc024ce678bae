/*
 * Static helpers for the launch flow. getRemoteFile is a threaded HTTP fetch that hands its body
 * back on the main thread, and device registration, email login and logout are built on it. Login
 * lays a fresh login view over the activity's content and wires its yes and no buttons through
 * prepareRunnableAuth. Replies pass through json(), so a bad or empty body acts as an empty
 * object. Smaller helpers check the network and Bluetooth, hide the keyboard, and read the cached
 * app JSON or its mailing_list section.
 */
package com.prirolix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.prirolix.AppsBuilderApplication.ABResult;
import com.prirolix.AppsBuilderApplication.DownloadData;
import com.prirolix.AppsBuilderApplication.OnABAuthListener;
import com.prirolix.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.prirolix.AppsBuilderApplication.OnSuccessListener;
import com.prirolix.Other.MessageBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

	private static final String TAG = Utilities.class.getSimpleName();

	/*
	 * A queue of files to download, as OnAsyncDownloadQueueCompleteListener hands it on
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Fetches url on a background thread: a GET when data is null, else a form POST of data. The
	 * listener, when there is one, gets the reply body on the main thread; a failed request gives an
	 * empty result. The last flag is false at every call and changes nothing.
	 */
	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, final boolean flag) {
		// Each call starts its own thread, because Android throws NetworkOnMainThreadException for
		// network work on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DownloadData response = new DownloadData();
				// Starts empty so that any failure below still reaches the listener with a
				// non-null result.
				response._result = "";
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							// Each pair is URL-encoded as key=value and joined with &, e.g. model
							// "X 1" and os "A" give model=X+1&os=A; HashMap decides the pair
							// order, so it is not fixed.
							form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
									.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						// setDoOutput makes HttpURLConnection send a POST; the body must be
						// written before getInputStream reads the reply.
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					}
					// getInputStream throws IOException for HTTP error statuses such as 404 or
					// 500, so those also leave the result empty.
					response._result = read(connection.getInputStream());
				} catch (IOException e) {
					// Only IOException is caught here; the body stays empty and the listener still
					// runs.
					Log.w(TAG, "Download failed: " + url, e);
				}
				if (listener != null) {
					// Posting to the main looper lets the listener touch views, which Android
					// allows only from the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onAsyncDownloadComplete(response);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The \A delimiter matches only the start of input, so one next() returns the whole stream,
	 * and an empty stream has no token and gives an empty string. try-with-resources closes the
	 * scanner and with it the stream.
	 */
	private static String read(final InputStream in) throws IOException {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/**
	 * Any body that is not a JSON object, including the empty result of a failed fetch, becomes an
	 * empty JSONObject, so callers' opt lookups return their defaults instead of throwing.
	 */
	private static JSONObject json(final DownloadData response) {
		try {
			return new JSONObject(response._result);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * False when there is no active network or it is not yet connected.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void hideSoftwareKeyboard(final Activity activity) {
		View focus = activity.getCurrentFocus();
		// The window token comes from the focused view, so with no focus there is nothing to hide.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Puts a new login view over the activity's content, in place of any earlier one, so that the
	 * activity finds its fields by id. Email and password are hidden until a caller shows them.
	 */
	public static View inflateLoginView(final Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		View old = content.findViewById(R.id.login);
		// old may sit inside a nested group, so it is removed from its own parent rather than from
		// content.
		if (old != null) {
			((ViewGroup) old.getParent()).removeView(old);
		}
		// Inflating with attachToRoot false gives the view content's layout params; addView then
		// places it last, drawn on top.
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	/**
	 * Shows the view and raises it above its siblings, so it draws over anything added to the
	 * parent earlier.
	 */
	public static void prepareDialogStyle(final Activity activity, final View view) {
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * Yes runs yes; no hides the view and runs no. hideNo hides the no button, for a dialog that
	 * cannot be skipped.
	 */
	public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no,
			final boolean hideNo) {
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		View noButton = view.findViewById(R.id.no);
		noButton.setVisibility(hideNo ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The no path hides the view itself before running no; the yes path leaves hiding
				// to yes.
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * Null when no app JSON is stored; otherwise the mailing_list object, or null when that key is
	 * missing or not an object.
	 */
	public static JSONObject getMailingListEnabled(final Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json != null ? json.optJSONObject("mailing_list") : null;
	}

	/**
	 * The app JSON kept in the app's cache folder (path_cache filled with the app id), or "".
	 */
	public static String getCacheJsonFile(final Context context) {
		// The folder under getCacheDir() comes from the path_cache pattern filled with the app_id
		// string resource, not the runtime app id.
		String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
		try {
			return read(new FileInputStream(new File(new File(context.getCacheDir(), folder), "app.json")));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Runs before the app id is set, so the device path takes the app id resource.
	 */
	public static void registerDevice(final Activity activity) {
		// A device that already has a stored id is not registered again.
		if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			return;
		}
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// model and os are sent as a form POST; os is "Android " followed by the release string.
		data.put("model", Build.MODEL);
		data.put("os", "Android " + Build.VERSION.RELEASE);
		String url = app.getServer() + String.format(activity.getString(R.string.register_device), activity.getString(R.string.app_id));
		getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(final DownloadData response) {
				// optString gives an empty string when the reply lacks id or the fetch failed;
				// nothing is stored then, so the next call tries again.
				String id = json(response).optString("id");
				if (!TextUtils.isEmpty(id)) {
					AppsBuilderApplication.setAppsBuilderId(activity, id);
				}
			}
		}, false);
	}

	/**
	 * SUCCESS at once when a user profile is stored; else the login form, in place of view until the
	 * server accepts the email and password. No gives FAILED.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener,
			final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		if (app.enabledUserProfile(activity)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		final EditText email = login.findViewById(R.id.email);
		final EditText password = login.findViewById(R.id.password);
		email.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		// Needs a stored app JSON, since optJSONObject is called on getJsonApp's result directly;
		// a missing auth section leaves the message empty.
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		JSONObject auth = pageoption != null ? pageoption.optJSONObject("auth") : null;
		((TextView) login.findViewById(R.id.message)).setText(auth != null ? auth.optString("message") : "");
		// view stays hidden while the form is up and is shown again only after a successful login;
		// null means there is nothing to hide.
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		final Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				final MessageBar messageBar = app.getAbMessageBar(activity, false);
				// Both fields must be filled before any request; otherwise the bar asks again, the
				// form stays, and listener is not called.
				if (TextUtils.isEmpty(email.getText()) || TextUtils.isEmpty(password.getText())) {
					messageBar.show("Please insert email and password.", "RETRY", -1, null);
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", email.getText().toString());
				data.put("password", password.getText().toString());
				// auth_login is filled with the runtime id from getAppId, while registerDevice
				// uses the app_id resource.
				String url = app.getServer() + String.format(activity.getString(R.string.auth_login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// A reply without a user_profile object, which includes a failed fetch
						// with an empty body, counts as wrong credentials: the form stays for
						// another try and listener is not called.
						JSONObject profile = json(response).optJSONObject("user_profile");
						if (profile == null) {
							messageBar.show("Wrong email or password, please retry.", "RETRY", -1, null);
						} else {
							// Profile, timeout and logout button are all set before listener hears
							// SUCCESS, so the next step already sees a logged-in user.
							app.setUserProfile(activity, profile.toString());
							app.setTimeoutAuthentication(activity);
							app.setButtonLogout(activity, true, isHome);
							login.setVisibility(View.GONE);
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							listener.onAuthListener(ABResult.SUCCESS);
						}
					}
				}, false);
			}
		};

		final Runnable noClick = new Runnable() {
			@Override
			public void run() {
				// prepareRunnableAuth has already hidden the login view; view stays hidden and
				// only FAILED is reported.
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		// isHome doubles as hideNo, so when it is true the form cannot be declined.
		prepareRunnableAuth(activity, login, yesClick, noClick, isHome);
	}

	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The profile is read into data before it is cleared below, so the request carries the old
		// profile even though its thread starts afterwards. The local state is cleared at once,
		// without waiting for the reply.
		data.put("profile", app.getUserProfile(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.auth_logout), AppsBuilderApplication.getAppId());
		getRemoteFile(activity, url, data, listener, false);
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
	}

	/**
	 * Tells the listener whether a Bluetooth adapter is there and switched on.
	 */
	public static void verifyBluetooth(final Activity activity, final OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth; the listener is called at
		// once, on the caller's thread.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
