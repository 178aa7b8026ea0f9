package com.dalretro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalretro.core.DalreTroListener;
import com.dalretro.core.DalreTroManager;
import com.dalretro.core.Feature;
import com.dalretro.core.PromosListener;
import com.dalretro.internal.WebViewActivity;
import com.dalretro.server.FeatureServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registers W as the WebView shadow, so every loadUrl and addJavascriptInterface made by the
 * activities under test is intercepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DalreTroTest.W.class)
public class DalreTroTest implements DalreTroListener, PromosListener {
	/**
	 * Every URL loaded into any WebView, in order; it is static because the shadow has no
	 * reference to the test instance, so setUp must clear it.
	 */
	static List<String> urls = new ArrayList<String>();
	/**
	 * The bridge object most recently registered with a WebView; cmd sends commands through it the
	 * way the page would.
	 */
	static WebViewActivity.WebCommandBinder ab;
	List<String> ev = new ArrayList<String>();
	/**
	 * The map from the latest onFeaturesSynced call; syncFeatures sets it to null so a fresh
	 * delivery can be told apart.
	 */
	Map<String, Feature> synced;
	FeatureServer server;
	Application app;
	DalreTroClient c;

	@Implements(WebView.class)
	public static class W extends ShadowWebView {
		/**
		 * Records before delegating so the shadow still keeps its own loaded-URL state.
		 */
		@Implementation protected void loadUrl(String u) { urls.add(u); super.loadUrl(u); }
		/**
		 * The cast throws if the activity ever registers an object of another type.
		 */
		@Implementation protected void addJavascriptInterface(Object o, String n) { ab = (WebViewActivity.WebCommandBinder) o; }
	}

	@Before public void setUp() throws Exception {
		urls.clear();
		server = FeatureServer.start();
		// With no arguments the server offers no campaigns until a test sets some.
		server.setCampaigns();
		app = RuntimeEnvironment.getApplication();
		Bundle md = new Bundle();
		md.putString("api_host", server.apiHost());
		// Must happen before initialize so the client reads the local server's host from the
		// metadata.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = md;
		DalreTroClient.initialize(app, "test-app-key", "test-app-secret");
		c = DalreTroClient.getInstance();
	}

	@After public void tearDown() { server.stop(); }

	public void onFeaturesSynced(Map<String, Feature> f) { synced = f; ev.add("synced"); }
	public void onFeatureUnlocked(Feature f) { ev.add("unlocked " + f.getId()); }
	public void onPromosReceived() { ev.add("received"); }
	public void onPromosNotReceived() { ev.add("notReceived"); }
	public void onPromosDisplayed() { ev.add("displayed"); }
	public void onPromosClicked() { ev.add("clicked"); }
	public void onPromosDismissed() { ev.add("dismissed"); }

	/**
	 * Polls every 10 ms and idles the main looper between checks, failing after 5,000,000,000 ns
	 * (5 s); a condition already true returns at once without idling.
	 */
	static void until(BooleanSupplier b) throws InterruptedException {
		for (long end = System.nanoTime() + 5000000000L; !b.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String last() { return urls.get(urls.size() - 1); }

	DalreTroManager m() { return DalreTroManager.getInstance(); }

	boolean stored(String store, String key) { return app.getSharedPreferences(store, Context.MODE_PRIVATE).contains(key); }

	/**
	 * Opens the DalreTro screen the way a game would, from a plain activity, and builds the
	 * activity from the intent it starts. It returns only once the promos URL is stored in
	 * "ab_promo_store", so the promo sync that opening triggers has finished before the test goes
	 * on.
	 */
	DalreTroActivity open() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		c.showDalreTro(caller, this);
		Intent i = shadowOf(caller).getNextStartedActivity();
		DalreTroActivity a = Robolectric.buildActivity(DalreTroActivity.class, i).setup().get();
		until(() -> stored("ab_promo_store", "ab_promos_url_key"));
		return a;
	}

	void cmd(String s) throws Exception { ab.doCommand(s); }

	void signIn() throws Exception {
		cmd("ab://syncFeatures");
		assertEquals("javascript:showPage('signin');", last());
		cmd("ab://facebook");
		until(() -> last().contains("for player@example.com"));
	}

	void waitFor(String part) throws Exception { until(() -> last().contains(part)); }

	/**
	 * For example msg("Invalid code", "error") gives "javascript:showMessage('Invalid code',
	 * false, 'error', false);", the exact form the activity loads.
	 */
	static String msg(String text, String kind) { return "javascript:showMessage('" + text + "', false, '" + kind + "', false);"; }

	void back(Activity a) {
		// Both the down and the up event are sent, as a real key press would send them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void initializeAndUnlockFeature() throws Exception {
		assertNotNull(c);
		assertFalse(c.isFeatureUnlocked("extra_lives"));
		// The unlock is recorded locally at once, and the server learns of it later, hence the
		// wait on unlocksOf.
		assertTrue(c.unlockFeature("extra_lives"));
		assertTrue(c.isFeatureUnlocked("extra_lives"));
		String device = m().getSessionId();
		until(() -> server.unlocksOf(device).contains("extra_lives"));
		assertFalse(c.unlockFeature(""));
		assertFalse(c.isFeatureUnlocked(""));
		// The empty id is refused without a request, so the one PUT is the only traffic.
		assertEquals(List.of("PUT features/extra_lives/unlock"), server.requests());
		// Initialising again keeps the stored session id and the stored unlock.
		DalreTroClient.initialize(app, "test-app-key", "test-app-secret");
		assertEquals(device, m().getSessionId());
		assertTrue(DalreTroClient.getInstance().isFeatureUnlocked("extra_lives"));
	}

	@Test public void redeemSignedIn() throws Exception {
		open();
		signIn();
		ev.clear();
		cmd("ab://redeem?code=ABCD1234EFGH");
		waitFor("</h3> unlocked");
		// Inside the JavaScript string the apostrophe arrives as \' and the percent sign as \x25.
		assertEquals(msg("<h3>Level Pack 1</h3> unlocked </br><h5>It\\'s 100\\x25 yours</h5>", "success"), last());
		assertTrue(urls.contains("javascript:setCode('');"));
		assertEquals(List.of("unlocked level_pack_1"), ev);
		assertTrue(c.isFeatureUnlocked("level_pack_1"));
		assertTrue(server.unlocksOf("player@example.com").contains("level_pack_1"));
	}

	@Test public void redeemRules() throws Exception {
		open();
		signIn();
		int n = server.requests().size();
		// An 11-character code is refused locally, and the unchanged request count shows nothing
		// was sent.
		cmd("ab://redeem?code=ABCD1234EFG");
		assertEquals(msg("Invalid code", "error"), last());
		assertEquals(n, server.requests().size());
		cmd("ab://redeem?code=wxyz5678ijkl");
		waitFor("Three lives added");
		assertTrue(c.isFeatureUnlocked("extra_lives"));
		// The same code in upper case is reported as already redeemed after the lower-case redeem
		// succeeded, so case does not make it a different code.
		cmd("ab://redeem?code=WXYZ5678IJKL");
		waitFor("Code already redeemed");
		cmd("ab://redeem?code=ZZZZ0000ZZZZ");
		waitFor("Unknown code");
		assertEquals(msg("Unknown code", "error"), last());
		// Once the server forgets the session, a redeem that needs one also clears the local login
		// and the stored email.
		server.forgetSessions();
		cmd("ab://redeem?code=ABCD1234EFGH");
		waitFor("You need to sign in to redeem this code");
		assertFalse(m().isLoggedIn());
		assertFalse(stored("ai_session_key", "email"));
		assertFalse(c.isFeatureUnlocked("level_pack_1"));
	}

	@Test public void redeemCodeWithSpaceOrSlashIsOneUnknownCode() throws Exception {
		open();
		signIn();
		// %20 and %2F decode to a space and a slash; the code still reaches the server as one code
		// and is reported unknown.
		for (String typed : List.of("MAPX%207777QQQ", "MAPX%2F7777QQQ")) {
			int n = urls.size();
			cmd("ab://redeem?code=" + typed);
			// Counting URLs first matters because the previous loop pass left the same message
			// last.
			until(() -> urls.size() > n && last().startsWith("javascript:showMessage"));
			assertEquals(msg("Unknown code", "error"), last());
		}
	}

	@Test public void redeemSignedOutSignsInFirst() throws Exception {
		open();
		cmd("ab://redeem?code=abcd1234efgh");
		assertEquals("javascript:showPage('signin');", last());
		cmd("ab://facebook");
		waitFor("</h3> unlocked");
		assertTrue(urls.contains("javascript:showPage('redeem');"));
		assertTrue(urls.contains("javascript:setProfile({'device_guid':'" + m().getSessionId() + "','signed': 'true', 'username': 'player@example.com'});"));
		assertEquals(List.of("unlocked level_pack_1"), ev);
		assertTrue(server.unlocksOf("player@example.com").contains("level_pack_1"));
		m().signOut();
		cmd("ab://redeem?code=WXYZ5678IJKL");
		assertEquals("javascript:showPage('signin');", last());
		// Cancelling sign-in still sends the redeem request, and the server's refusal becomes the
		// sign-in-needed message.
		cmd("ab://cancelSignIn");
		waitFor("You need to sign in to redeem this code");
		assertTrue(server.requests().contains("PUT codes/WXYZ5678IJKL"));
		// With a wrong secret the next sign-in is refused and the user stays signed out.
		DalreTroClient.initialize(app, "test-app-key", "wrong-secret");
		cmd("ab://redeem?code=WXYZ5678IJKL");
		cmd("ab://facebook");
		waitFor("Failed to sign in");
		assertFalse(m().isLoggedIn());
	}

	@Test public void syncFeatures() throws Exception {
		open();
		signIn();
		// The first sync after sign-in finds nothing unlocked, yet it still delivers both features
		// in the map.
		assertEquals(msg("No unlocked features for player@example.com", "notice"), last());
		assertEquals(2, synced.size());
		c.unlockFeature("extra_lives");
		until(() -> server.unlocksOf("player@example.com").contains("extra_lives"));
		synced = null;
		cmd("ab://syncFeatures");
		waitFor("synced");
		assertEquals(msg("1 feature(s) synced for player@example.com", "success"), last());
		assertEquals(2, synced.size());
		assertTrue(synced.get("extra_lives").isEarned());
		assertFalse(synced.get("level_pack_1").isEarned());
		// Synced features are stored even when not earned, and stored is not the same as unlocked.
		assertTrue(stored("ai_feature_key", "level_pack_1"));
		assertFalse(c.isFeatureUnlocked("level_pack_1"));
		// With the server down the next sync reports an error message.
		server.stop();
		cmd("ab://syncFeatures");
		waitFor("Problem syncing features");
	}

	@Test public void signOut() throws Exception {
		open();
		signIn();
		cmd("ab://setSignOut");
		assertTrue(last().contains("'signed': 'true', 'username': 'player@example.com'"));
		cmd("ab://signout");
		// The negative button keeps the session; only the positive button signs out and empties
		// "ai_session_key".
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(m().isLoggedIn());
		cmd("ab://signout");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(m().isLoggedIn());
		assertTrue(urls.contains(msg("Signed out", "notice")));
		assertTrue(last().contains("'signed': 'false', 'username': 'null'"));
		assertTrue(app.getSharedPreferences("ai_session_key", 0).getAll().isEmpty());
		urls.clear();
		cmd("ab://setSignOut");
		assertTrue(last().contains("'signed': 'false'"));
		// Writes an email with an apostrophe straight into the session store and initialises
		// again, to check that the profile call escapes it as \'.
		app.getSharedPreferences("ai_session_key", 0).edit().putString("email", "o'brien@example.com").commit();
		DalreTroClient.initialize(app, "test-app-key", "test-app-secret");
		cmd("ab://setSignOut");
		assertTrue(last().endsWith("'username': 'o\\'brien@example.com'});"));
	}

	@Test public void navigation() throws Exception {
		DalreTroActivity a = open();
		cmd("ab://showOptions");
		assertEquals("javascript:showPage('options');", last());
		// Back from the options page returns to the redeem page rather than closing.
		back(a);
		assertEquals("javascript:showPage('redeem');", last());
		cmd("ab://showOptions");
		cmd("ab://showRedeem");
		assertEquals("javascript:showPage('redeem');", last());
		cmd("ab://redeem?code=ABCD1234EFGH");
		// Back after a redeem also returns to the redeem page; only the next back finishes the
		// activity.
		back(a);
		assertEquals("javascript:showPage('redeem');", last());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
		a = open();
		WebViewClient client = shadowOf((WebView) ReflectionHelpers.getField(a, "webView")).getWebViewClient();
		// The screen's own page loads in place, while any other URL is handed to a started
		// activity with that URL as its data.
		assertFalse(client.shouldOverrideUrlLoading(null, DalreTroActivity.AB_DALRETRO_VIEW_PATH));
		assertTrue(client.shouldOverrideUrlLoading(null, "http://example.com/news"));
		assertEquals("http://example.com/news", shadowOf(a).getNextStartedActivity().getDataString());
		cmd("ab://dismiss");
		assertTrue(a.isFinishing());
	}

	/**
	 * Moves the last promo sync and the last prompt into the past by the given milliseconds, which
	 * the client compares against now.
	 */
	void ago(long synced, long prompted) {
		long now = System.currentTimeMillis();
		app.getSharedPreferences("ab_promo_store", 0).edit().putLong("ab_promos_last_synced_key", now - synced).commit();
		m().setLastPromptedTime(now - prompted);
	}

	void popup(Activity a, String... events) throws Exception {
		ev.clear();
		c.showPromoPopup(a, this);
		// The list is compared as soon as any event arrives, so all expected events must be
		// delivered within the same looper pass.
		until(() -> !ev.isEmpty());
		assertEquals(List.of(events), ev);
	}

	int popupCount(String token) throws Exception {
		// Each campaign's state is stored as JSON under its token, with a popup_count field
		// counting displays.
		return new JSONObject(app.getSharedPreferences("ab_promo_store", 0).getString(token, null)).getInt("popup_count");
	}

	@Test public void promoPopup() throws Exception {
		server.setCampaigns("cross-1");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		popup(a, "received", "displayed");
		assertEquals("Try our other game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The positive button dismisses the popup, and the display has been counted and the prompt
		// time recorded.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("received", "displayed", "dismissed"), ev);
		assertEquals(1, popupCount("cross-1"));
		assertTrue(m().getLastPromptedTime() > 0);
	}

	@Test public void promoRules() throws Exception {
		server.setCampaigns("levels-1", "banner-1");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		popup(a, "received", "displayed");
		// At 80,000 ms since the sync and 86,000,000 ms since the prompt, the popup is received
		// but not shown and no new request is made. Moving to 82,000 and 86,800,000 brings a
		// second request and a display.
		ago(80000, 86_000_000L);
		popup(a, "received");
		assertEquals(1, server.requests().size());
		ago(82000, 86_800_000L);
		popup(a, "received", "displayed");
		assertEquals(2, server.requests().size());
		assertEquals("New levels", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The negative button is the click-through: it reports "clicked" and opens apiHost with
		// "api/v1/" replaced by "promos/levels-1".
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("clicked", ev.get(2));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.apiHost().replace("api/v1/", "promos/levels-1"), view.getDataString());
		assertEquals(1, popupCount("levels-1"));
		// After level_pack_1 is unlocked, the next popup is received but not displayed.
		c.unlockFeature("level_pack_1");
		ago(82000, 90_000_000L);
		popup(a, "received");
		server.setCampaigns();
		ago(82000, 90_000_000L);
		// An empty campaign list, a changed promos URL and a stopped server each end in
		// notReceived.
		popup(a, "notReceived");
		server.setCampaigns("cross-1");
		ago(82000, 90_000_000L);
		// Opening the DalreTro screen also brings up the cross-1 popup.
		open();
		until(() -> "Try our other game".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		server.setPromosUrl("promos");
		ago(82000, 90_000_000L);
		popup(a, "notReceived");
		server.stop();
		ago(82000, 90_000_000L);
		popup(a, "notReceived");
	}

	@Test public void showPromos() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		c.showPromos(a);
		assertEquals("http://dalretro.com", shadowOf(a).getNextStartedActivity().getDataString());
		DalreTroActivity d = open();
		cmd("ab://showPromos");
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(server.apiHost().replace("api/v1/", "promos"), i.getDataString());
	}
}
