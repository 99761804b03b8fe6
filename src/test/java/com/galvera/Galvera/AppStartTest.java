package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.quanoro.appdaevent.quanoroEvent;
import com.rensanor.sdk.Rensanor;
import com.rensanor.sdk.RensanorUnity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

	/** Waits for the notice, scheduled 10 s after the start, and taps its positive button */
	private static String[] notice() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		return new String[] { shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString(), positive,
				opened.getDataString() };
	}

	private static String[] noticeWithAppUrl(String appUrl) throws InterruptedException {
		String previousAppUrl = quanoroEvent.app_url;
		String previousAppUrlEn = quanoroEvent.app_url_en;
		quanoroEvent.app_url = appUrl;
		try {
			quanoroEvent.Started(Robolectric.buildActivity(Activity.class).setup().get());
			return notice();
		} finally {
			quanoroEvent.app_url = previousAppUrl;
			quanoroEvent.app_url_en = previousAppUrlEn;
		}
	}

	@Test
	public void launcherStartsSdkUnityBridgeAndNotice() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);
		RensanorUnity.isRensanorEnabled("Game");
		waitFor(() -> "true".equals(unityMessage("Game.rensanorEnabledCallback")));
		assertEquals(1560, prefs().getLong("STORAGE_GAME_APPLICATION_ID", -1));

		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent(Rensanor.RENSANOR_BROADCAST).putExtra(Rensanor.EXTRA_DO_STUFF_WHAT, "jump"));
		waitFor(() -> "jump".equals(unityMessage("Game.doStuffCallback")));

		String[] notice = notice();
		assertEquals("NEW UPDATE!", notice[0]);
		assertTrue(notice[1].contains("(v1.5.7)"));
		assertEquals("DOWNLOAD", notice[2]);
		assertEquals(quanoroEvent.app_url, notice[3]);
	}

	@Test
	@Config(qualifiers = "ru")
	public void updateNoticeInRussian() throws Exception {
		quanoroEvent.Started(Robolectric.buildActivity(Activity.class).setup().get());
		String[] notice = notice();
		assertEquals("ОБНОВЛЕНИЕ!", notice[0]);
		assertTrue(notice[1].contains("(v1.5.7)"));
		assertEquals("СКАЧАТЬ", notice[2]);
		assertEquals(quanoroEvent.app_url, notice[3]);
	}

	@Test
	public void noUpdateNoticeWhenPanelAnswersAppsVersion() throws Exception {
		String[] notice = noticeWithAppUrl("https://siteone.example/current.html");
		assertEquals(Arrays.asList("Downloaded from SITEONE.EXAMPLE", "Website", "https://SITEONE.EXAMPLE"),
				Arrays.asList(notice[0], notice[2], notice[3]));
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianNoUpdateNoticeIsOneOfThree() throws Exception {
		String[] notice = noticeWithAppUrl("https://siteone.example/not-on-the-panel.html");
		assertTrue(Arrays.asList(
				"Скачано с SITEONE.EXAMPLE|https://SITEONE.EXAMPLE",
				"Скачивайте официальное приложение 1xBet | SITEONE.EXAMPLE |https://siteone.example/15420-1xbet-android-mobile.html",
				"Скачивайте официальное приложение 1WIN | SITEONE.EXAMPLE|https://siteone.example/18601-1win-for-android-original.html")
				.contains(notice[0] + "|" + notice[3]));
	}

	@Test
	public void unreachablePanelGivesNoUpdateNotice() throws Exception {
		System.setProperty("quanoro.panel", "http://127.0.0.1:1/build/");
		quanoroEvent.Started(Robolectric.buildActivity(Activity.class).setup().get());
		String[] notice = notice();
		assertEquals(Arrays.asList("Downloaded from SITEONE.EXAMPLE", "https://siteone.example"), Arrays.asList(notice[0], notice[3]));
	}

	@Test
	public void noNoticeOnActivityClosedBeforeItIsDue() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		quanoroEvent.Started(controller.get());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noticePicturesDecode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String picture : new String[] { "quanoro1x.bin", "quanoro1w.bin" }) {
			quanoroEvent.showMedia(activity, picture, "title", "text", "https://siteone.example/");
			ImageView imageView = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			assertEquals(8, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
		}
	}
}
