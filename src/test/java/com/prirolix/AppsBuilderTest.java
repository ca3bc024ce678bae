/*
 * Robolectric tests that drive the application and the launcher against a local stub server. setUp
 * starts the stub, clears the static jsonApp field by reflection along with the static location
 * client, so each test begins with no app JSON, and then sets app id 1. Tests that wait on the
 * network use waitFor, which idles the main looper so that replies posted from getRemoteFile's
 * threads are delivered. The helpers type into fields, print the visible texts of a screen and
 * dump the beacons table as a compact string.
 */
package com.prirolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.prirolix.AppsBuilderApplication.ABResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppsBuilderTest {

	/**
	 * A minimal app JSON: one category with one child for the tree tests, an auth message for the
	 * login form and an enabled mailing_list section; it has no beacons.
	 */
	private static final String APP = "{\"categories\": [{\"title\": \"News\", \"child\": [{\"title\": \"Today\"}]}],"
			+ " \"pageoption\": {\"auth\": {\"message\": \"Sign in\"}}, \"mailing_list\": {\"enable\": true, \"message\": \"Join\"}}";

	private StubServer server;
	private AppsBuilderApplication app;
	private Activity activity;
	/**
	 * Collects every ABResult handed to a listener; results::add serves as that listener.
	 */
	private final List<ABResult> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// jsonApp is static and outlives a single test in the same process, so it is reset here;
		// set(null, null) addresses the static field.
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
		AppsBuilderApplication.mLocationClient = null;
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app.setAppId(activity, 1);
	}

	/** The README's start: the app from its launcher, printing what the screen shows as the user goes on. */
	@Test
	public void start() throws Exception {
		// Setting the flag to true before launch lets the test see that a normal start turns it
		// back to false.
		app.setAppLayoutTab(true);
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertFalse(app.isAppLayoutTab());
		assertEquals(1, AppsBuilderApplication.getAppId());
		assertTrue(app.isEnabledBluetoothNotification(app));
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(app).isConnected());
		// The login form is the first visible step; waitFor gives the download and the auth check
		// time to run.
		waitFor(() -> shown(main, R.id.password));
		print(main, "login form");
		// The no button is hidden here, so the launch login cannot be declined.
		assertFalse(shown(main, R.id.no));
		assertFalse(AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		// The JSON served at launch carries beacons, unlike APP.
		assertTrue(AppsBuilderApplication.getJsonApp(app).has("beacons"));

		type(main, R.id.email, "user@example.com");
		type(main, R.id.password, "secret");
		main.findViewById(R.id.yes).performClick();
		// After login the same ids show email without password, which is how the mailing list step
		// is told apart from the login step.
		waitFor(() -> shown(main, R.id.email) && !shown(main, R.id.password));
		print(main, "mailing list");
		assertTrue(app.getUserProfile(app).contains("Demo User"));

		type(main, R.id.email, "reader@example.com");
		main.findViewById(R.id.yes).performClick();
		print(main, "thanks");
		// The stub server records each email posted to the mailing list.
		waitFor(() -> server.mailingList.contains("reader@example.com"));
		// The promo popup is only awaited after this bar is closed.
		main.findViewById(R.id.mbButton).performClick();
		waitFor(() -> shown(main, R.id.promopopupContainer));
		print(main, "promo popup");

		main.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		// beacons() writes id, enabled and message for each row, so "11Welcome in " is beacon 1,
		// enabled 1, message "Welcome in", and "21See our offers " is beacon 2.
		assertEquals("11Welcome in 21See our offers ", beacons());
	}

	@Test
	public void pushLaunchReportsPushAndChangesNothing() {
		app.setAppLayoutTab(true);
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		// The unchanged flags show that the PUSH branch skips loadApp and the start-up work of a
		// normal launch.
		assertTrue(app.isAppLayoutTab());
		assertFalse(app.isEnabledBluetoothNotification(app));
		assertEquals("Sale today", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
	}

	@Test
	public void appDefinitionComesFromPreferencesThenCachedFile() throws Exception {
		File cached = new File(app.getCacheDir(), "app_1/app.json");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "{\"categories\": [{\"title\": \"Cached\"}], \"beacons\": [{\"id\": 1}]}".getBytes());
		// Nothing is stored after setUp, so the JSON checked here is the cached file, which holds
		// a category and a beacon.
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(app)));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));

		AppsBuilderApplication.setJsonApp(app, new JSONObject(APP));
		// Re-running setUp clears the static copy, so the News category read next must come from
		// what setJsonApp persisted, which is preferred to the cached file.
		setUp();
		assertEquals("News", AppsBuilderApplication.getABCategory(activity, null).getJSONArray("categories").getJSONObject(0).get("title"));
	}

	@Test
	public void integrityFailsWithoutCategories() throws Exception {
		assertNull(AppsBuilderApplication.getJsonApp(app));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		// An empty categories array fails just like a missing one, so integrity needs at least one
		// category.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\": []}")));
	}

	@Test
	public void categoryTreeFollowsIndexPathAndBadIndexGivesNull() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(APP));
		// Path [0, 0] names News and then Today, and the array becomes Today's children, so [0, 0,
		// 0] reaches Morning; [0, 3] gives null because News has one child only.
		app.addContentToTree(activity, new ArrayList<>(Arrays.asList(0, 0)), new JSONArray("[{\"title\": \"Morning\"}]"));
		assertEquals("Morning", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 0, 0))).get("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 3))));
	}

	@Test
	public void feedIsReadBackOnce() throws Exception {
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\": 7}"));
		JSONObject feed = app.getFeed(activity, key);
		assertEquals(7, feed.getInt("feed"));
		// assertSame checks identity: the second read returns the very object the first one did.
		assertSame(feed, app.getFeed(activity, key));
	}

	@Test
	public void releaseBuildAlwaysUsesBaseurl() {
		// setServer ignores the URL given here: getServer stays at baseurl, and an empty value
		// stores baseurl under the server preference key.
		app.setServer(activity, "http://elsewhere");
		assertEquals(app.getString(R.string.baseurl), app.getServer());
		app.setServer(activity, "");
		assertEquals(app.getString(R.string.baseurl), app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE).getString("server", null));
	}

	@Test
	public void imageReachesCallerAndCaches() {
		String url = app.getString(R.string.baseurl) + "/image/logo.png";
		Bitmap[] image = new Bitmap[1];
		// The request's listener sets image[0], and waitFor drives the main looper that delivers
		// it.
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url, bitmap -> image[0] = bitmap, 0, 0, null, null));
		waitFor(() -> image[0] != null);
		ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
		// loader.get goes through the image cache, and isCached turns true once the bitmap is held
		// in memory.
		loader.get(url, ImageLoader.getImageListener(new android.widget.ImageView(activity), 0, 0));
		waitFor(() -> loader.isCached(url, 0, 0));
		// Images are also written to disk under the app's cache folder.
		assertTrue(new File(app.getCacheDir(), "app_1/images").list().length > 0);
	}

	@Test
	public void loginRetriesOnWrongPasswordThenStoresProfileAndLogsOut() throws Exception {
		// With an empty JSON, checkAuthApp reports SUCCESS at once, without showing a form.
		app.checkAuthApp(activity, null, new JSONObject("{}"), results::add, false);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		results.clear();

		AppsBuilderApplication.setJsonApp(app, new JSONObject(APP));
		app.checkAuthApp(activity, null, AppsBuilderApplication.getJsonApp(app), results::add, false);
		type(activity, R.id.email, "user@example.com");
		type(activity, R.id.password, "wrong");
		activity.findViewById(R.id.yes).performClick();
		waitFor(() -> shown(activity, R.id.mbMessage));
		// A wrong password only shows the bar: the listener is not called and the form stays for a
		// retry.
		assertTrue(results.isEmpty());

		type(activity, R.id.password, "secret");
		activity.findViewById(R.id.yes).performClick();
		waitFor(() -> !results.isEmpty());
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		// A successful login stores the profile, enables the logout button and sets a positive
		// auth timeout.
		assertTrue(app.enabledUserProfile(app) && app.getButtonLogoutEnabled(app) && app.getTimeoutAuthentication(app) > 0);

		String[] reply = new String[1];
		// The logout reply arrives through the main looper; the stub reports the posted profile as
		// signed in, while the local state was already cleared.
		app.logout(activity, response -> reply[0] = response._result);
		waitFor(() -> reply[0] != null);
		assertTrue(reply[0].contains("\"was_signed_in\":true"));
		assertFalse(app.enabledUserProfile(app) || app.getButtonLogoutEnabled(app));
	}

	@Test
	public void mailingListRetriesOnEmptyEmailAndCountsDeclineAsRegistered() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(APP));
		int sent = server.mailingList.size();
		app.mailingList(activity, results::add);
		// The email field is empty, so yes only shows the bar; the no click that follows counts as
		// done, with SUCCESS, the registered flag set and nothing sent to the server.
		activity.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid email.", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
		activity.findViewById(R.id.no).performClick();
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		assertTrue(app.getMailingListRegistered());
		assertEquals(sent, server.mailingList.size());
	}

	@Test
	public void promoWithoutMessageGivesSuccess() {
		// App id 2 is served without a promo message, so promoPopup reports SUCCESS and adds no
		// container.
		app.setAppId(activity, 2);
		app.promoPopup(activity, results::add);
		waitFor(() -> !results.isEmpty());
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void facebookLoginRegistersTokenAndLogsOut() {
		app.facebookLoginClicked(activity, "fb", null, results::add);
		// SUCCESS arrives at once, while the token reaches the stored profile later, hence the
		// waitFor below.
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		String token = Session.getActiveSession().getAccessToken();
		waitFor(() -> app.getUserProfile(app).contains(token));
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void facebookLoginOfflineShowsMessage() {
		// With no active network isNetworkAvailable is false, so login shows an offline bar and
		// reports nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb", null, results::add);
		assertEquals("Check your internet connection", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
		assertTrue(results.isEmpty());
	}

	@Test
	public void beaconsAreUpdatedAndMissingOnesDisabled() throws Exception {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		db.addBeacon(1, false, "u", 1, 1, 0, 0, "old", "", "near", 1);
		db.addBeacon(9, true, "u", 1, 9, 0, 0, "gone", "", "near", 1);
		db.close();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\": [{\"id\": 1, \"enabled\": true, \"message\": \"new\"},"
				+ " {\"id\": 2, \"enabled\": true}]}"));
		app.beacons(activity, results::add);
		assertEquals(Arrays.asList(ABResult.SUCCESS), results);
		// Before the call, beacon 1 is disabled with "old" and 9 is enabled; the JSON lists 1 and
		// 2. Rows read back in _id order: 1 updated to enabled with "new", 2 inserted enabled with
		// an empty message, 9 disabled but keeping "gone".
		assertEquals("11new 21 90gone ", beacons());
	}

	@Test
	public void messageBarButtonHidesBarAndCallsListener() {
		// true asks for the alert bar; the listener adds one result, so a single click gives a
		// size of 1.
		app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> results.add(ABResult.SUCCESS));
		assertTrue(shown(activity, R.id.mbMessage));
		activity.findViewById(R.id.mbButton).performClick();
		assertFalse(shown(activity, R.id.mbMessage));
		assertEquals(1, results.size());
	}

	@Test
	public void firstStartIsTrueOnce() {
		// The first call answers true and records the start, so the second one answers false.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
	}

	/** Each stored beacon as id, enabled and message, closing what it opens. */
	private String beacons() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor c = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			// Column 0 is _id and column 1 is enabled, following the CREATE TABLE order.
			rows.append(c.getInt(0)).append(c.getInt(1)).append(c.getString(c.getColumnIndex("message"))).append(' ');
		}
		c.close();
		db.close();
		return rows.toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown also needs every ancestor to be visible, so a view inside a hidden container
		// counts as not shown.
		return view != null && view.isShown();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	private static void waitFor(BooleanSupplier condition) {
		// Each round idles the main looper, delivering replies that background threads posted,
		// then sleeps 10 ms; the last assert fails the test when time runs out.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being ignored.
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void print(Activity activity, String step) {
		StringBuilder screen = new StringBuilder("--- screen: " + step + "\n");
		// Walking from the decor view also takes in the bars added to the android.R.id.content
		// view.
		texts(activity.getWindow().getDecorView(), screen);
		System.out.print(screen);
	}

	private static void texts(View view, StringBuilder screen) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			// An empty field prints its hint; brackets mark input fields in the output.
			screen.append("  [").append(field.getText().length() > 0 ? field.getText() : field.getHint()).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof WebView) {
			// The page text is read from Robolectric's record of the last loadDataWithBaseURL
			// call.
			screen.append("  ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).append('\n');
		} else if (view instanceof ViewGroup) {
			// WebView is itself a ViewGroup, so its branch has to come before this recursion into
			// children.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
