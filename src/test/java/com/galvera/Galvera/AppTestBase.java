package com.galvera.Galvera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rensanor.sdk.Rensanor;
import com.rensanor.sdk.RensanorUnity;
import com.rensanor.sdk.RensanorUserInfo;
import com.rensanor.sdk.webapp.WebUiActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Starts the stand-in server for each test and does the host's part between tests */
public abstract class AppTestBase {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		System.setProperty("rensanor.server", server.url());
		System.setProperty("quanoro.panel", server.url() + "/build/");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stopApp() throws Exception {
		resetApp();
		server.stop();
	}

	/** A private field of the app's classes, for doing the host's part */
	protected static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Ends the app's process: Robolectric keeps static fields between tests */
	protected static void resetApp() throws Exception {
		Object rensanor = field(Rensanor.class, "instance").get(null);
		if (rensanor != null) {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
					.unregisterReceiver((BroadcastReceiver) field(Rensanor.class, "broadcastReceiver").get(rensanor));
			Timer timer = (Timer) field(Rensanor.class, "resendTimer").get(rensanor);
			if (timer != null) {
				timer.cancel();
			}
		}
		field(Rensanor.class, "instance").set(null, null);
		field(RensanorUnity.class, "sharedInstance").set(null, null);
	}

	/** The SDK's hidden state */
	protected static Object rensanorField(String name) throws Exception {
		return field(Rensanor.class, name).get(field(Rensanor.class, "instance").get(null));
	}

	/** Idles the main looper until the condition holds, for at most 20 s */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The last message a game object got for a callback (as "Game.callback") through the Unity stand-in, or null */
	protected static String unityMessage(String callback) {
		String message = null;
		String prefix = "UnitySendMessage " + callback + ": ";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith(prefix)) {
				message = item.msg.substring(prefix.length());
			}
		}
		return message;
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The started game, once the backend's availability answer is in */
	protected static UnityPlayerActivity startAvailableGame() throws InterruptedException {
		UnityPlayerActivity activity = startUnityGame(null);
		waitFor(() -> prefs().getLong("STORAGE_GAME_APPLICATION_ID", -1) == 1560);
		return activity;
	}

	/** The web-app screen the SDK opens, made as Android makes it from the SDK's intent */
	protected static WebUiActivity openWebApp() {
		Rensanor.startRensanorWebApp((RensanorUserInfo) null);
		return Robolectric.buildActivity(WebUiActivity.class, nextStarted()).setup().get();
	}

	protected static ViewGroup layoutOf(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected static WebView webViewOf(Activity activity) {
		return (WebView) layoutOf(activity).getChildAt(1);
	}

	/** The page navigates to this URL */
	protected static boolean navigate(Activity activity, String url) {
		WebView webView = webViewOf(activity);
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	protected static final String MATCH = "MATCH_ID=7&GAME_ID=1560&SEED_0=1&SEED_1=2&SEED_2=3&PLAY_ID=1&PARTICIPANT_ID=5"
			+ "&EXTRA_USER_KEY=9&EXTRA_MAX_PARTICIPANTS=2&AT=token";

	protected static final String REPLAYABLE = "&EXTRA_REPLAY_SETTINGS=%7B%22numReplaysAfforded%22%3A1%7D";

	/** The web app starts this match from the page */
	protected static void playMatch(String query) {
		navigate(openWebApp(), "gumblersdk://play_match?" + query);
	}

	/** Starts the game as the Unity engine does, with RensanorUnity's start */
	protected static UnityPlayerActivity startUnityGame(Intent intent) {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
		RensanorUnity.onCreate(null);
		return activity;
	}

	protected static void installRensanorApp(String versionName) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = "com.rensanor.rensanor";
		packageInfo.versionName = versionName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
	}
}
