package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.rensanor.sdk.Rensanor;
import com.rensanor.sdk.RensanorEventLogger;
import com.rensanor.sdk.RensanorMatchResult;
import com.rensanor.sdk.RensanorUnity;
import com.rensanor.sdk.RensanorUserInfo;
import com.rensanor.sdk.webapp.WebUiActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RensanorSdkTest extends AppTestBase {

	private static void goOffline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
	}

	private static Intent launchIntent() {
		return new Intent().putExtra(Rensanor.EXTRA_MATCH_ID, 11L).putExtra(Rensanor.EXTRA_PLAY_ID, 1L)
				.putExtra(Rensanor.EXTRA_PARTICIPANT_ID, 5L).putExtra(Rensanor.EXTRA_USER_KEY, 9L);
	}

	private static String unsentResults() {
		return prefs().getString("STORAGE_UNSENT_MATCH_RESULTS", null);
	}

	private static void assertReportScreen(Intent intent) {
		assertEquals(WebUiActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Rensanor.EXTRA_ACTION_REPORT_RESULT, intent.getStringExtra(Rensanor.EXTRA_ACTION));
	}

	/** What isRensanorEnabled answers at once after a restart: the stored answer */
	private static boolean storedAnswerAtRestart() {
		startUnityGame(null);
		boolean[] answer = new boolean[1];
		Rensanor.isRensanorEnabled(enabled -> answer[0] = enabled);
		return answer[0];
	}

	// App start: a fresh location

	@Test
	public void firstLocationEndsLocationUpdates() throws Exception {
		startUnityGame(null);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(1.5);
		location.setLongitude(2.5);
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.5", prefs().getString("STORAGE_LATEST_LATITUTE", null));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	// Availability

	@Test
	public void availabilityReachesUnityAndIsStoredForADay() throws Exception {
		startUnityGame(null);
		RensanorUnity.isRensanorEnabled("Game");
		waitFor(() -> "true".equals(unityMessage("Game.rensanorEnabledCallback")));
		assertEquals("https://webapp.rensanor.example/play", prefs().getString("STORAGE_WEBAPP_URI", null));
		assertEquals("market://details?id=com.rensanor.rensanor", prefs().getString("STORAGE_GOOGLE_PLAY_RENSANOR_URI", null));
		assertEquals("#202020", prefs().getString("STORAGE_BG_COLOR", null));
		RensanorUnity.sendIsRensanorEnabledEvent("Other");
		waitFor(() -> "true".equals(unityMessage("Other.rensanorEnabledCallback")));

		server.stop();
		resetApp();
		assertTrue(storedAnswerAtRestart());
	}

	@Test
	public void offlineAfterADayUsesStoredAnswer() throws Exception {
		startAvailableGame();
		resetApp();
		prefs().edit().putLong("STORAGE_LATEST_CHECK_IS_RENSANOR_ENABLED", 0).commit();
		goOffline();
		assertTrue(storedAnswerAtRestart());
	}

	// Start or install

	@Test
	public void startOrInstallChallengesInNativeApp() throws Exception {
		installRensanorApp("1.0.12");
		startAvailableGame();
		Rensanor.setCampaign("spring");
		Rensanor.setCustomLocale("fr");
		RensanorUnity.startOrInstallRensanor("{\"level\":\"3\"}", false);
		Intent challenge = nextStarted();
		assertEquals("com.rensanor.rensanor.activities.LoginMenuActivity", challenge.getComponent().getClassName());
		assertEquals(Rensanor.EXTRA_ACTION_START_WEBAPP, challenge.getStringExtra(Rensanor.EXTRA_ACTION));
		assertEquals("https://webapp.rensanor.example/play", challenge.getStringExtra(Rensanor.EXTRA_WEBAPP_URI));
		assertEquals("com.galvera.Galvera", challenge.getStringExtra(Rensanor.EXTRA_GAME_PACKAGE_NAME));
		assertEquals("spring", challenge.getStringExtra(Rensanor.EXTRA_CAMPAIGN));
		assertEquals("fr", challenge.getStringExtra(Rensanor.EXTRA_LANG));
		assertEquals("{\"level\":\"3\"}", challenge.getStringExtra(Rensanor.EXTRA_GAME_SETTINGS));
	}

	@Test
	public void startOrInstallOpensWebAppWithoutNativeApp() throws Exception {
		startAvailableGame();
		Rensanor.startOrInstallRensanor();
		Intent webApp = nextStarted();
		assertEquals(WebUiActivity.class.getName(), webApp.getComponent().getClassName());
		assertEquals(Rensanor.EXTRA_ACTION_START_WEBAPP, webApp.getStringExtra(Rensanor.EXTRA_ACTION));
		assertEquals("https://webapp.rensanor.example/play", webApp.getStringExtra(Rensanor.EXTRA_WEBAPP_URI));
		assertEquals("#202020", webApp.getStringExtra(Rensanor.EXTRA_BG_COLOR));
	}

	@Test
	public void outdatedNativeAppOpensStorePage() throws Exception {
		installRensanorApp("1.0.9");
		startAvailableGame();
		Rensanor.startOrInstallRensanor();
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.rensanor.rensanor", store.getDataString());
	}

	@Test
	public void installPageWithoutStoreUriIsTheBackends() throws Exception {
		goOffline();
		startUnityGame(null);
		Rensanor.installRensanor(new RensanorUserInfo("Ann", "https://pictures.example/a.png"));
		assertEquals("https://rensanor-backend.appspot.com/oapi/install/android/com.galvera.Galvera/device-1/"
				+ "?USERNAME=Ann&PROFILE_PICTURE=https%3A%2F%2Fpictures.example%2Fa.png", nextStarted().getDataString());
	}

	// Match start from a launch intent

	@Test
	public void launchMatchClosesGameWithoutNativeApp() throws Exception {
		UnityPlayerActivity game = startUnityGame(launchIntent());
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
	}

	// Match start and result for a native match

	@Test
	public void nativeMatchResultGoesBackToNativeApp() throws Exception {
		installRensanorApp("1.0.11");
		UnityPlayerActivity game = startUnityGame(launchIntent());
		assertFalse(game.isFinishing());
		assertTrue(Rensanor.isRensanorGame());
		assertEquals(11, Rensanor.getMatch().getMatchId());
		RensanorUnity.reportMatchResultAutoLoss("quit", false);
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		assertEquals("quit", shadowOf(game).getResultIntent().getStringExtra(Rensanor.EXTRA_AUTOLOSS_REASON));
		assertEquals(11, shadowOf(game).getResultIntent().getLongExtra(Rensanor.EXTRA_MATCH_ID, 0));
		assertFalse(Rensanor.hasMatch());
	}

	// Report result

	@Test
	public void webAppMatchResultIsReportedAndAcknowledged() throws Exception {
		startAvailableGame();
		playMatch(MATCH);
		Rensanor.reportMatchResult(100, "100 pts");
		assertTrue(unsentResults().contains("7_1_"));
		Intent report = nextStarted();
		assertReportScreen(report);
		assertEquals(100, report.getLongExtra(Rensanor.EXTRA_SCORE_VALUE, 0));
		assertEquals(7, report.getLongExtra(Rensanor.EXTRA_MATCH_ID, 0));
		assertFalse(Rensanor.hasMatch());
		waitFor(() -> "[]".equals(unsentResults()));
	}

	@Test
	public void unacknowledgedResultIsResentByNextStart() throws Exception {
		startAvailableGame();
		playMatch(MATCH);
		server.stop();
		Rensanor.reportMatchResult(100, "100 pts");
		assertTrue(unsentResults().contains("7_1_"));

		resetApp();
		startServer();
		startUnityGame(null);
		waitFor(() -> "[]".equals(unsentResults()));
	}

	// Ongoing result and recovery

	@Test
	public void ongoingResultIsRecoveredAndReportedAsFinal() throws Exception {
		startAvailableGame();
		playMatch(MATCH);
		Rensanor.reportOngoingMatchResult(50, "50 pts", "level-3");
		waitFor(() -> prefs().getString("STORAGE_RENSANOR_ONGOING_MATCH_RESULT9_7_1", "").contains("level-3"));
		assertFalse(Rensanor.hasOldMatchResult());

		playMatch(MATCH);
		assertTrue(Rensanor.hasOldMatchResult());
		assertEquals("50", Rensanor.getOldMatchResult().getResult().get(Rensanor.EXTRA_SCORE_VALUE));
		Rensanor.reportOldMatchResult();
		Intent report = nextStarted();
		assertReportScreen(report);
		assertEquals(50, report.getLongExtra(Rensanor.EXTRA_SCORE_VALUE, 0));
		assertEquals("50 pts", report.getStringExtra(Rensanor.EXTRA_SCORE_STRING));
		assertFalse(report.getBooleanExtra(Rensanor.EXTRA_FINISHED_RESULT, true));
	}

	@Test
	public void ongoingResultFormsStoreTheirState() throws Exception {
		startAvailableGame();
		playMatch(MATCH);
		Rensanor.reportOngoingMatchResult(Collections.singletonMap(Rensanor.EXTRA_SCORE_VALUE, "20"), "map-state");
		waitFor(() -> prefs().getString("STORAGE_RENSANOR_ONGOING_MATCH_RESULT9_7_1", "").contains("map-state"));
		Rensanor.reportOngoingMatchResult(new RensanorMatchResult(30, "30 pts"));
		waitFor(() -> prefs().getString("STORAGE_RENSANOR_ONGOING_MATCH_RESULT9_7_1", "").contains("30 pts"));
	}

	// Report and replay

	@Test
	public void reportAndReplayStartsTheReplay() throws Exception {
		startAvailableGame();
		RensanorUnity.isRensanorEnabled("Game");
		playMatch(MATCH + REPLAYABLE);
		RensanorUnity.reportMatchResultAndReplay(10, "10 pts", false);
		waitFor(() -> unityMessage("Game.reportAndReplayResultCallback") != null);
		assertEquals(2, Rensanor.getMatch().getPlayId());
		assertEquals(2, new JSONObject(unityMessage("Game.rensanorMatchStartCallback")).getLong("playId"));
		assertFalse(Rensanor.getMatch().getReplayable());
		assertNull(nextStarted());
	}

	@Test
	public void refusedReplayReportsErrorAndShowsResult() throws Exception {
		startAvailableGame();
		RensanorUnity.isRensanorEnabled("Game");
		playMatch(MATCH.replace("MATCH_ID=7", "MATCH_ID=8") + REPLAYABLE);
		Rensanor.reportMatchResultAndReplay(10, "10 pts");
		waitFor(() -> unityMessage("Game.reportAndReplayResultCallback") != null);
		JSONObject result = new JSONObject(unityMessage("Game.reportAndReplayResultCallback"));
		assertEquals("No replays left for match 8", result.getString("errorMessage"));
		assertEquals("No replays left for match 8", result.getString("localizedErrorMessage"));
		Intent report = nextStarted();
		assertReportScreen(report);
		assertEquals("No replays left for match 8", report.getStringExtra(Rensanor.EXTRA_ERROR_MESSAGE));
		assertFalse(Rensanor.hasMatch());
	}

	@Test
	public void unreplayableMatchGetsPlainReport() throws Exception {
		startAvailableGame();
		playMatch(MATCH);
		Rensanor.reportMatchResultAutoLossAndReplay("left");
		Intent report = nextStarted();
		assertReportScreen(report);
		assertEquals("left", report.getStringExtra(Rensanor.EXTRA_AUTOLOSS_REASON));
		assertFalse(Rensanor.hasMatch());
	}

	// Badge number and events

	@Test
	public void badgeNumberReachesUnityAndListener() throws Exception {
		startAvailableGame();
		RensanorUnity.isRensanorEnabled("Game");
		RensanorEventLogger.logEvent("level_up", false);
		RensanorUnity.getBadgeNumber(false);
		waitFor(() -> "1".equals(unityMessage("Game.updateBadgeNumberCallback")));

		long[] badge = new long[1];
		RensanorEventLogger.logEvent("level_up", false);
		assertEquals(1, Rensanor.getBadgeNumber(number -> badge[0] = number));
		waitFor(() -> badge[0] == 2);
	}

	@Test
	public void eventsReachBackendWithDeviceJson() throws Exception {
		startAvailableGame();
		RensanorUnity.sendEvent("level_up", false);
		Rensanor.installRensanor();
		waitFor(() -> server.events.containsKey("device-1") && server.events.get("device-1").size() == 2);
		List<JSONObject> events = server.events.get("device-1");
		assertEquals("level_up", events.get(0).getString("event"));
		assertEquals("com.galvera.Galvera", events.get(0).getString("packageName"));
		assertEquals("1.5.6", events.get(0).getString("gameVersion"));
		assertEquals("android", events.get(0).getString("platform"));
		assertEquals(RensanorEventLogger.RENSANOR_EVENT_INSTALL, events.get(1).getString("event"));
	}

	// Preload

	@Test
	public void preloadLoadsWebAppOnceInHiddenWebView() throws Exception {
		startAvailableGame();
		Rensanor.preloadWebApp();
		WebView preloaded = (WebView) rensanorField("preloadWebView");
		assertEquals("https://webapp.rensanor.example/preload", shadowOf(preloaded).getLastLoadedUrl());
		Rensanor.preloadWebApp();
		assertSame(preloaded, rensanorField("preloadWebView"));
	}

	// Unity bridge

	@Test
	public void unityStaticsReachTheSdk() throws Exception {
		installRensanorApp("1.0.11");
		startAvailableGame();
		RensanorUnity.createChallenge("{\"mode\":\"duel\"}");
		assertEquals("{\"mode\":\"duel\"}", nextStarted().getStringExtra(Rensanor.EXTRA_GAME_SETTINGS));
		RensanorUnity.createChallenge("not json");
		assertFalse(nextStarted().hasExtra(Rensanor.EXTRA_GAME_SETTINGS));
		RensanorUnity.presentWebView("https://webapp.rensanor.example/news", null, null);
		assertEquals("https://webapp.rensanor.example/news", nextStarted().getStringExtra(Rensanor.EXTRA_WEBAPP_URI));
		RensanorUnity.installRensanor(false);
		assertEquals("market://details?id=com.rensanor.rensanor", nextStarted().getDataString());

		assertNull(RensanorUnity.getMatchJSONString());
		playMatch(MATCH);
		assertEquals(7, new JSONObject(RensanorUnity.getMatchJSONString()).getLong("matchId"));
	}
}
