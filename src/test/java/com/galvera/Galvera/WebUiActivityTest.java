package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.rensanor.sdk.Rensanor;
import com.rensanor.sdk.RensanorUnity;
import com.rensanor.sdk.webapp.WebUiActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebUiActivityTest extends AppTestBase {

	// Web-app screen

	@Test
	public void screenLoadsWebAppAndClosesOnBack() throws Exception {
		startAvailableGame();
		RensanorUnity.isRensanorEnabled("Game");
		WebUiActivity webApp = openWebApp();
		WebView webView = webViewOf(webApp);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url.startsWith("https://webapp.rensanor.example/play?"));
		Map<String, String> args = WebUiActivity.getQueryArgs(url);
		assertEquals(Rensanor.EXTRA_ACTION_START_WEBAPP, args.get(Rensanor.EXTRA_ACTION));
		assertEquals("com.galvera.Galvera", args.get(Rensanor.EXTRA_GAME_PACKAGE_NAME));
		assertFalse(args.containsKey(Rensanor.EXTRA_WEBAPP_URI));
		assertEquals(Color.parseColor("#202020"), shadowOf(webView).getBackgroundColor());

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		CookieSyncManager.createInstance(webApp);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		webApp.onBackPressed();
		assertTrue(webApp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(webApp).getResultCode());
		// the web app's start event is the badge's count
		waitFor(() -> "1".equals(unityMessage("Game.updateBadgeNumberCallback")));
	}

	// Web-app commands

	@Test
	public void pageCommandsReachTheGame() throws Exception {
		startAvailableGame();
		RensanorUnity.isRensanorEnabled("Game");
		WebUiActivity webApp = openWebApp();
		assertTrue(navigate(webApp, "gumblersdk://do_stuff?what=jump"));
		assertTrue(webApp.isFinishing());
		waitFor(() -> "jump".equals(unityMessage("Game.doStuffCallback")));
		webApp = openWebApp();
		assertTrue(navigate(webApp, "gumblersdk://exit_webapp"));
		assertTrue(webApp.isFinishing());
		waitFor(() -> "exitWebApp".equals(unityMessage("Game.exitWebAppCallback")));
	}

	@Test
	public void linksOpenOutsideByKindAndWebLinksStay() throws Exception {
		startAvailableGame();
		WebUiActivity webApp = openWebApp();
		assertTrue(navigate(webApp, "gumblersdk://open_url?URL=https%3A%2F%2Fexample.org%2Fnews"));
		Intent opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW + " https://example.org/news", opened.getAction() + " " + opened.getDataString());
		assertTrue(navigate(webApp, "mailto:help@example.org"));
		assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
		assertTrue(navigate(webApp, "tel:123"));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		assertTrue(navigate(webApp, "market://details?id=com.example"));
		opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example", opened.getAction() + " " + opened.getDataString());
		assertFalse(navigate(webApp, "https://example.org/page"));
		assertNull(nextStarted());
	}

	@Test
	public void unhandledSchemeShowsErrorDialog() throws Exception {
		startAvailableGame();
		WebUiActivity webApp = openWebApp();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(navigate(webApp, "unknown://thing"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void backBarShowsTextAndLoadsBackUrl() throws Exception {
		startAvailableGame();
		WebUiActivity webApp = openWebApp();
		WebView webView = webViewOf(webApp);
		navigate(webApp, "gumblersdk://change_url_show_back?URL=https%3A%2F%2Fexample.org%2Frules"
				+ "&BACK_URL=https%3A%2F%2Fexample.org%2Flobby&BACK_TEXT=Lobby");
		ViewGroup backBar = (ViewGroup) layoutOf(webApp).getChildAt(0);
		assertEquals(View.VISIBLE, backBar.getVisibility());
		assertEquals("Lobby", ((TextView) backBar.getChildAt(0)).getText().toString());
		assertEquals("https://example.org/rules", shadowOf(webView).getLastLoadedUrl());
		backBar.performClick();
		assertEquals("https://example.org/lobby", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, backBar.getVisibility());
	}

	// Match start from the page

	@Test
	public void pageStartsMatchInTheGame() throws Exception {
		startAvailableGame();
		RensanorUnity.isRensanorEnabled("Game");
		WebUiActivity webApp = openWebApp();
		assertTrue(navigate(webApp, "gumblersdk://play_match?" + MATCH));
		assertTrue(webApp.isFinishing());
		waitFor(() -> unityMessage("Game.rensanorMatchStartCallback") != null);
		JSONObject match = new JSONObject(unityMessage("Game.rensanorMatchStartCallback"));
		assertEquals(7, match.getLong("matchId"));
		assertTrue(match.getBoolean("isFromWebapp"));
		assertEquals("token", match.getString("at"));
		assertTrue(Rensanor.hasMatch());
		assertTrue(Rensanor.isRensanorGame());
		assertEquals(7, Rensanor.getMatch().getMatchId());
		assertEquals(match.toString(), prefs().getString("STORAGE_RENSANOR_MATCH9_7_1", null));
	}

	// File upload

	@Test
	public void fileChooserHandsPickedImageOrPhotoToPage() throws Exception {
		startAvailableGame();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		WebUiActivity webApp = openWebApp();
		WebView webView = webViewOf(webApp);
		Uri[][] chosen = new Uri[1][];

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
		Intent chooser = shadowOf(webApp).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
		Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
		shadowOf(webApp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));
		assertEquals("content://media/images/1", chosen[0][0].toString());

		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
		chooser = shadowOf(webApp).getNextStartedActivityForResult().intent;
		photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		shadowOf(webApp).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals("file:" + ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), chosen[0][0].toString());
	}
}
