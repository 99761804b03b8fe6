/*
 * Acts as a single shared object that links a game to a companion match app, a web UI activity and
 * a backend. init captures the activity, reloads cached settings from the default shared
 * preferences, refreshes location, APK fingerprint and availability, and picks up any match handed
 * in through the launch intent. Players start matches through createChallenge, startRensanorWebApp
 * or launchOrInstallRensanor, which open the companion app, the web UI or an install page, mostly
 * with intents filled by putLaunchExtras. Final web-app results are queued, persisted and resent
 * on a backoff timer until handleServerResponse sees an acknowledgement and removes them. The same
 * handler applies availability, badge-count and replay responses to the shared fields and notifies
 * listeners. init must run first, with an Activity, because most methods read its context and the
 * match methods assume a current match.
 */
package com.rensanor.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensanor.sdk.webapp.WebUiActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rensanor {

	/**
	 * Sent with every launch and match result intent and in the event and availability payloads,
	 * so the receiving side can tell which SDK produced them.
	 */
	public static final String RENSANOR_SDK_VERSION = "1.3.2";

	/**
	 * Action string of the filter registered with the local broadcast manager in init; broadcasts
	 * with this action reach the receiver built in the constructor.
	 */
	public static final String RENSANOR_BROADCAST = "RENSANOR_BROADCAST";

	/**
	 * Boolean true if the game is a webapp game
	 */
	public static final String EXTRA_IS_FROM_WEBAPP = "EXTRA_IS_FROM_WEBAPP";

	/**
	 * Long id of this particular game
	 */
	public static final String EXTRA_GAME_ID = "GAME_ID";

	/**
	 * Long id of the match
	 */
	public static final String EXTRA_MATCH_ID = "MATCH_ID";

	public static final String EXTRA_PLAY_ID = "PLAY_ID";

	public static final String EXTRA_START_LEVEL = "START_LEVEL";

	public static final String EXTRA_SEED_0 = "SEED_0";

	public static final String EXTRA_SEED_1 = "SEED_1";

	public static final String EXTRA_SEED_2 = "SEED_2";

	/**
	 * Long id of the current participant
	 */
	public static final String EXTRA_PARTICIPANT_ID = "PARTICIPANT_ID";

	public static final String EXTRA_PARTICIPANT_NAME = "PARTICIPANT_NAME";

	public static final String EXTRA_PARTICIPANT_PROFILE_PICTURE = "PARTICIPANT_PROFILE_PICTURE";

	public static final String EXTRA_START_DATE = "START_DATE";

	public static final String EXTRA_SCORE_VALUE = "SCORE_VALUE";

	public static final String EXTRA_SCORE_STRING = "SCORE_STRING";

	public static final String EXTRA_SDK_VERSION = "SDK_VERSION";

	public static final String EXTRA_USER_KEY = "EXTRA_USER_KEY";

	public static final String EXTRA_GAME_PACKAGE_NAME = "GAME_PACKAGE_NAME";

	public static final String EXTRA_GAME_SETTINGS = "GAME_SETTINGS";

	public static final String EXTRA_CAMPAIGN = "CAMPAIGN";

	public static final String EXTRA_REPLAY_SETTINGS = "EXTRA_REPLAY_SETTINGS";

	public static final String EXTRA_PARTICIPANTS = "EXTRA_PARTICIPANTS";

	public static final String EXTRA_IS_PUBLIC = "EXTRA_IS_PUBLIC";

	public static final String EXTRA_MAX_PARTICIPANTS = "EXTRA_MAX_PARTICIPANTS";

	public static final String EXTRA_CURRENCY_STRING = "EXTRA_CURRENCY_STRING";

	public static final String EXTRA_STAKE = "EXTRA_STAKE";

	public static final String EXTRA_CUSTOM_STAKE = "EXTRA_CUSTOM_STAKE";

	public static final String EXTRA_TOTAL_POT = "EXTRA_TOTAL_POT";

	public static final String EXTRA_AT = "AT";

	public static final String EXTRA_ACTION = "ACTION";

	public static final String EXTRA_ERROR_MESSAGE = "ERROR";

	public static final String EXTRA_EXIT_WEB_APP = "EXIT_WEB_APP";

	/**
	 * When a received broadcast carries this key and no match id, its string value is handed to
	 * the do-stuff listener.
	 */
	public static final String EXTRA_DO_STUFF_WHAT = "EXTRA_DO_STUFF_WHAT";

	public static final String EXTRA_DEVICE = "DEVICE";

	public static final String EXTRA_GAME = "GAME";

	public static final String EXTRA_LANG = "LANG";

	public static final String EXTRA_USERNAME = "USERNAME";

	public static final String EXTRA_PROFILE_PICTURE_URL = "PROFILE_PICTURE";

	public static final String EXTRA_RANKING = "RANKING";

	public static final String EXTRA_EMAIL = "EMAIL";

	public static final String EXTRA_LAT = "LAT";

	public static final String EXTRA_LONG = "LONG";

	public static final String EXTRA_ACTION_START_WEBAPP = "START_WEBAPP";

	public static final String EXTRA_ACTION_REPORT_RESULT = "REPORT_RESULT";

	public static final String EXTRA_AUTOLOSS_REASON = "EXTRA_AUTOLOSS_REASON";

	public static final String EXTRA_FINISHED_RESULT = "EXTRA_FINISHED_RESULT";

	/**
	 * Filled from SdkUtils.getNdb in putMatchExtras.
	 */
	public static final String EXTRA_NDB = "EXTRA_NDB";

	public static final String EXTRA_CUSTOM_LANG = "CUSTOM_LANG";

	public static final String EXTRA_BG_COLOR = "BG_COLOR";

	public static final String EXTRA_BACK_BUTTON_COLOR = "EXTRA_BACK_BUTTON_COLOR";

	public static final String EXTRA_BACK_TEXT_COLOR = "EXTRA_BACK_TEXT_COLOR";

	public static final String EXTRA_BACK_BG_COLOR = "EXTRA_BACK_BG_COLOR";

	public static final String EXTRA_WEBAPP_DIRECT_URI = "WEBAPP_DIRECT_URI";

	/**
	 * Carries the direct web app URI when one is known, otherwise the plain web app URI; see the
	 * launch and report methods.
	 */
	public static final String EXTRA_WEBAPP_URI = "WEBAPP_URI";

	public static final String EXTRA_WEBAPP_PRELOAD_URI = "WEBAPP_PRELOAD_URI";

	public static final String EXTRA_BACK_URL = "BACK_URL";

	public static final String EXTRA_BACK_TEXT = "BACK_TEXT";

	public static final String EXTRA_URL = "URL";
	
	/**
	 * The activity passed to the first init, replaced by any activity launched with a match; most
	 * methods cast it to Activity or start activities from it, so init must run before any other
	 * call.
	 */
	private Context context;

	/**
	 * Optional campaign name copied into launch intents only while non-null.
	 */
	private String campaign = null;

	/**
	 * Sequence number stamped on every final and ongoing result and then incremented; nothing
	 * shown resets it, so it keeps counting across matches in the same process.
	 */
	private long matchCounter = 0;

	/**
	 * App version used in payloads and in the fingerprint preference key; empty until init reads
	 * it.
	 */
	private String gameVersion = "";

	/**
	 * APK hash for the current game version, read from preferences; payloads send an empty string
	 * while it is null.
	 */
	private String fingerPrint = null;

	private boolean jailbroken = false;

	private String googlePlayUri = null;

	private boolean webAppEnabled = true;

	private boolean nativeAppEnabled = true;

	private String webAppUri = null;

	/**
	 * Page loaded off-screen by preloadWebApp; nothing is preloaded while it is null.
	 */
	private String webAppPreloadUri = null;

	/**
	 * When non-null this takes precedence over webAppUri as the web UI address in launch and
	 * report intents.
	 */
	private String webAppDirectUri = null;

	private WebView preloadWebView;

	/**
	 * Set once preloading has started, so preloadWebApp loads its page at most once per process.
	 */
	private boolean webAppPreloaded;

	/**
	 * Backend game id from the last availability response, or -1 from preferences when none was
	 * stored; sent as the game extra in launch intents.
	 */
	private long gameId;

	/**
	 * Current answer to whether the feature is enabled; reset to storedRensanorEnabled at the
	 * start of every server response and assigned again only by an availability response.
	 */
	private boolean rensanorEnabled = false;

	/**
	 * True once rensanorEnabled holds an answer, stored or from the server; isRensanorEnabled
	 * calls its listener immediately only when this is set.
	 */
	private boolean enabledChecked = false;

	/**
	 * Value loaded from preferences in init; later server answers are committed to preferences but
	 * not copied into this field.
	 */
	private boolean storedRensanorEnabled = false;

	/**
	 * Colour strings from the availability response, cached in preferences and forwarded in launch
	 * intents only when non-null.
	 */
	private String backgroundColor;

	private String backButtonColor;

	private String backTextColor;

	private String backBgColor;

	/**
	 * Match handed in by launch intent or broadcast; null outside a match and cleared after a
	 * final report.
	 */
	private RensanorMatch currentMatch;

	/**
	 * Latest ongoing result, set in memory by the ongoing report methods or restored from storage
	 * by persistCurrentMatch.
	 */
	private RensanorMatchResult oldMatchResult;

	/**
	 * True only when persistCurrentMatch restored a stored ongoing result for the match just
	 * opened; clearMatch resets it.
	 */
	private boolean oldMatchResultPending;

	/**
	 * Listener for the enabled answer; isRensanorEnabled drops it after calling it directly, while
	 * handleServerResponse leaves it in place.
	 */
	private RensanorListener rensanorEnabledListener = null;

	private RensanorOpenMatchListener openMatchListener = null;

	private RensanorBadgeNumberListener badgeNumberListener = null;

	private ExitWebAppCallback exitWebAppListener = null;

	private RensanorReportAndReplayListener reportAndReplayListener = null;

	private DoStuffCallback doStuffListener = null;

	/**
	 * Created in the constructor but registered only during the first init call.
	 */
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Final web-app results waiting for backend acknowledgement; mirrored in preferences by
	 * saveUnsentMatchResults and guarded by matchResultsLock.
	 */
	private ArrayList<RensanorMatchResult> unsentMatchResults;
	/**
	 * Static lock shared by the load, report, resend and response paths; Java monitors are
	 * reentrant, so a resend started while the lock is held does not block itself.
	 */
	private static final Object matchResultsLock = new Object();

	/**
	 * Keys of the form matchId_playId for the matches stored for the current user, rebuilt by
	 * persistCurrentMatch.
	 */
	private ArrayList<String> storedMatchKeys;

	/**
	 * Device identifier read once in the first init and appended to the badge-count URL.
	 */
	private String androidId;

	/**
	 * Last badge count seen; the badge listener is only called when a response changes it.
	 */
	private long badgeNumber = 0;

	/**
	 * Lazily created shared instance; every static entry point reads or writes this one object.
	 */
	private static Rensanor instance = null;

	/**
	 * Time of the last location fix in milliseconds since the epoch, or -1 when none was stored.
	 */
	private long latestLocationTime;

	/**
	 * Coordinates kept as decimal strings; payloads and intents include them only when both are
	 * set.
	 */
	private String longitude = null;

	private String latitude = null;

	/**
	 * Resend backoff in milliseconds: 5 s, 10 s, 30 s, 1 min, 5 min, 10 min and 30 min, about 47
	 * minutes in total before retries stop until the next reset.
	 */
	private static final long[] resendDelaysMs = new long[] { 5000, 10000, 30000, 60000, 300000, 600000, 1800000 };

	/**
	 * Set in init only when the stored fix is older than an hour; nulled once a cached fix makes
	 * live updates unnecessary.
	 */
	LocationManager locationManager = null;
	
	LocationListener locationListener = null;

	private boolean resourcesAvailable = false;

	/**
	 * Language code that, when set, replaces the device default language in launch intents.
	 */
	private String customLocale = null;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * one.
	 */
	static Rensanor getInstance() {
		if (instance == null) {
			instance = new Rensanor();
		}
		return instance;
	}

	/**
	 * Only builds the broadcast receiver; no context, storage or registration is touched until
	 * init.
	 */
	public Rensanor() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The extras are checked in a fixed order, so a broadcast carrying a match id
				// together with another key is handled as a new match only.
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					if (intent.hasExtra(EXTRA_MATCH_ID)) {
						// Reads and writes the static instance rather than this object; init
						// registers only the shared object's receiver, so both refer to the same
						// match state.
						loadMatchFromBundle(bundle);
						// Persisting right after loading lets a reopened match restore its stored
						// ongoing result and prunes matches more than a week older.
						persistCurrentMatch();
						// The listener sees the match only after it has been stored.
						if (instance.openMatchListener != null) {
							instance.openMatchListener.openMatch(instance.currentMatch);
						}
					} else if (intent.hasExtra(EXTRA_DO_STUFF_WHAT)) {
						String what = bundle.getString(EXTRA_DO_STUFF_WHAT);
						if (instance.doStuffListener != null) {
							instance.doStuffListener.doStuffCallback(what);
						}
					} else if (intent.hasExtra(EXTRA_EXIT_WEB_APP)) {
						if (instance.exitWebAppListener != null) {
							instance.exitWebAppListener.exitWebAppCallback();
						}
					}
				}

			}
		};
	}

	/**
	 * Must receive an Activity, since the launch intent is read through a cast. The first call
	 * does one-time setup; every call reloads cached settings, picks up a match from the intent,
	 * decides whether availability needs re-checking and resends queued results.
	 */
	public static void init(Context context) {
		Rensanor currentInstance = Rensanor.getInstance();
		Bundle bundle = ((Activity)context).getIntent().getExtras();

		// A failure to load any of these classes is only logged and init carries on.
		try {
			// Make sure the request and storage task classes are loaded
		  Class.forName("com.rensanor.sdk.RequestTask");
		  Class.forName("com.rensanor.sdk.StorageTask");
		  Class.forName("android.support.v4.content.LocalBroadcastManager");
		} catch(Exception e) {
		  Log.d("Rensanor SDK", "error loading RequestTask/StorageTask", e);
		}

		// One-time setup runs only while no context is stored, so later init calls from other
		// activities skip listener adoption, receiver registration, location refresh and
		// fingerprinting.
		if (currentInstance.context == null) {

			currentInstance.context = context;
			currentInstance.androidId = Settings.Secure.getString(currentInstance.context.getContentResolver(),
			        Settings.Secure.ANDROID_ID);

			// The activity is adopted as the listener for each callback interface it implements;
			// the protected setters can replace these later.
			if (context instanceof RensanorOpenMatchListener) {
				currentInstance.openMatchListener = (RensanorOpenMatchListener) context;
			}
			if (context instanceof RensanorBadgeNumberListener) {
				currentInstance.badgeNumberListener = (RensanorBadgeNumberListener) context;
			}
			if (context instanceof RensanorReportAndReplayListener) {
				currentInstance.reportAndReplayListener = (RensanorReportAndReplayListener) context;
			}
      if (context instanceof ExitWebAppCallback) {
        currentInstance.exitWebAppListener = (ExitWebAppCallback) context;
      }

			// Registered only once, because the context check above guards this whole block.
			LocalBroadcastManager.getInstance(context).registerReceiver(currentInstance.broadcastReceiver,
              new IntentFilter(Rensanor.RENSANOR_BROADCAST));

			// Make sure we have fresh location
			long lastTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(
          "STORAGE_LATEST_LOCATION_TIMESTAMP", -1);
			long difference = System.currentTimeMillis() - lastTimestamp;
			// A refresh runs when no fix was ever stored or the last is older than 3,600,000 ms;
			// for example a fix taken 90 minutes ago gives a difference of 5,400,000 and triggers
			// one.
			if (-1 == lastTimestamp || difference > 60 * 60 * 1000) {
        try {
            // Get the Location Manager
            currentInstance.locationManager = (LocationManager) currentInstance.context.getSystemService(Context.LOCATION_SERVICE);
            // One-shot listener: it stores the first fix it receives and then unregisters itself.
            currentInstance.locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                  currentInstance.updateLocation(location);
                  currentInstance.locationManager.removeUpdates(this);
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                public void onProviderEnabled(String provider) {}
                public void onProviderDisabled(String provider) {}
            };

            // Zero minimum time and distance ask for every network update, but the listener stops
            // them after the first.
            currentInstance.locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, currentInstance.locationListener);

            // See if we have a cached location
            Criteria locationCriteria = new Criteria();
            // An empty Criteria with enabledOnly false lets the manager pick any provider, even a
            // disabled one, just to read its cached fix.
            String locationProvider = currentInstance.locationManager.getBestProvider(locationCriteria, false);
            Location lastLocation = currentInstance.locationManager.getLastKnownLocation(locationProvider);
            if (lastLocation != null) {
                // Worked out before updateLocation sets the coordinates: true when none are held
                // in memory yet, and the stored coordinates are only read from preferences further
                // down in init.
                boolean fetchAvailability = currentInstance.latitude == null || currentInstance.longitude == null;
                // A cached fix makes the live request unnecessary, so it is cancelled and the
                // manager reference dropped.
                currentInstance.locationManager.removeUpdates(currentInstance.locationListener);
                currentInstance.locationManager = null;
                currentInstance.updateLocation(lastLocation);
                if (fetchAvailability) {
                  // A fresh availability check now carries the coordinates, which matters when the
                  // backend answers that GPS is required.
                  Rensanor.checkRensanorAvailability(false);
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a SecurityException when location permission is missing, is
            // logged and init continues without a fix.
            Log.d("Rensanor SDK", e.toString());
        }
      }

			// The jailbreak flag and the version go into every event and availability payload.
			currentInstance.jailbroken = SdkUtils.isJailbroken();
			currentInstance.gameVersion = SdkUtils.getGameVersion(currentInstance.context);

			// The key includes the app version, so each new version needs its own hash; version
			// 2.1, for example, uses STORAGE_GAME_HASH_VERSION_2.1.
			String fingerprintStorageKey = "STORAGE_GAME_HASH_VERSION_" + currentInstance.gameVersion;
			currentInstance.fingerPrint = PreferenceManager.getDefaultSharedPreferences(currentInstance.context)
					.getString(fingerprintStorageKey, null);
			if (currentInstance.fingerPrint == null
					|| (null == currentInstance.fingerPrint && currentInstance.fingerPrint.length() == 0)) {

				String packageSourceDir = currentInstance.context.getApplicationInfo().sourceDir;
				// The hash is computed in a background task from the installed APK path and is
				// given the same preference key.
				ApkHashTask apkHashTask = new ApkHashTask(currentInstance.context, packageSourceDir,
						fingerprintStorageKey);
				apkHashTask.execute();

			}

		}

		// Extras without a match id mean an ordinary start, and nothing is logged for that case.
		if (bundle != null) {
			Intent intent = ((Activity)context).getIntent();
			if (intent.hasExtra(EXTRA_MATCH_ID)) {
				Log.d("Rensanor SDK", "isRensanorGame: true");
				// The activity launched with the match replaces the stored context, so results and
				// activity starts go through it.
				currentInstance.context = context;
				loadMatchFromBundle(bundle);
				
				// Without an installed, current companion app the match is rejected with
				// RESULT_CANCELED; finish() only schedules the close, so the match is still
				// persisted below.
				if (!hasRensanorInstalled() || !Rensanor.isUpToDateVersionOfRensanor()) {
					((Activity)currentInstance.context).setResult(Activity.RESULT_CANCELED, null);
					((Activity)currentInstance.context).finish();
				}

				currentInstance.persistCurrentMatch();
			}
		} else {
			Log.d("Rensanor SDK", "isRensanorGame: false");
		}

		try { 
		  Class<?> clazz = Class.forName("com.rensanor.sdk.R"); 
		  if (clazz != null) {
		    try {
		      currentInstance.resourcesAvailable = false;
		    } catch (Throwable e) {
		    }
		  }
		} catch (ClassNotFoundException e) {
		}

		long latestCheck;
		long now;

		// Load the persistent storage
		latestCheck = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getLong(
        "STORAGE_LATEST_CHECK_IS_RENSANOR_ENABLED", -1);
		// Every init reloads these cached values, so settings from an earlier availability
		// response apply before the network answers.
		now = System.currentTimeMillis();
		currentInstance.storedRensanorEnabled = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getBoolean(
        "STORAGE_IS_RENSANOR_ENABLED", false);
		currentInstance.gameId = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getLong(
        "STORAGE_GAME_APPLICATION_ID", -1);
		currentInstance.googlePlayUri = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_GOOGLE_PLAY_RENSANOR_URI", null);
		currentInstance.webAppUri = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_WEBAPP_URI", null);
		currentInstance.webAppDirectUri = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_WEBAPP_DIRECT_URI", null);
		currentInstance.webAppPreloadUri = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_WEBAPP_PRELOAD_URI", null);
		currentInstance.webAppEnabled = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getBoolean(
        "STORAGE_WEBAPP_ENABLED", true);
		currentInstance.nativeAppEnabled = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getBoolean(
        "STORAGE_NATIVE_APP_ENABLED", true);
		currentInstance.longitude = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_LATEST_LONGITUDE", null);
		// The key spelling must stay identical to the one written in updateLocation, or the stored
		// latitude is never found.
		currentInstance.latitude = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_LATEST_LATITUTE", null);
		currentInstance.latestLocationTime = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getLong(
        "STORAGE_LATEST_LOCATION_TIMESTAMP", -1);

		currentInstance.backgroundColor = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_BG_COLOR", null);
		currentInstance.backButtonColor = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_BACK_BUTTON_COLOR", null);
		currentInstance.backTextColor = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_BACK_TEXT_COLOR", null);
		currentInstance.backBgColor = PreferenceManager.getDefaultSharedPreferences(currentInstance.context).getString(
        "STORAGE_BACK_BG_COLOR", null);

		// Re-check after more than 86,400,000 ms (24 hours); a missing timestamp of -1 always
		// qualifies. While a check is in flight enabledChecked stays false, so isRensanorEnabled
		// keeps its listener until handleServerResponse answers.
		if (now - latestCheck > 24 * 60 * 60 * 1000) {
		  if (SdkUtils.isOnline(currentInstance.context)) {
				Rensanor.checkRensanorAvailability(false);
			} else {
        // Offline, the stored answer stands in for a server one and counts as checked.
        currentInstance.rensanorEnabled = currentInstance.storedRensanorEnabled;
        currentInstance.enabledChecked = true;
			}
		} else {
      currentInstance.rensanorEnabled = currentInstance.storedRensanorEnabled;
      currentInstance.enabledChecked = true;
		}

		// Loading must come before any report, because the report path adds to unsentMatchResults
		// directly; the resend restarts the backoff from its first delay.
		if (currentInstance.context != null) {
			currentInstance.loadUnsentMatchResults();
			currentInstance.resendUnsentMatchResults(true);
		}

	}

	/**
	 * Stores the fix in memory and in preferences with a synchronous commit, so the coordinates
	 * and time survive a restart and feed the next init's one-hour staleness check.
	 */
	private void updateLocation(Location location) {

		if (location != null) {

			// Concatenation keeps the full text of each double, so 52.52 becomes the string 52.52.
			latitude = "" + location.getLatitude();
			longitude = "" + location.getLongitude();

			latestLocationTime = System.currentTimeMillis();

			SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			preferencesEditor.putString("STORAGE_LATEST_LONGITUDE", longitude);
			preferencesEditor.putString("STORAGE_LATEST_LATITUTE", latitude);
			preferencesEditor.putLong("STORAGE_LATEST_LOCATION_TIMESTAMP", latestLocationTime);
			preferencesEditor.commit();

		}

	}

	/**
	 * Replaces the current match with one built from launch extras; missing extras read as 0,
	 * false or null by Bundle defaults. It uses the static instance, so getInstance must already
	 * have run.
	 */
	private static void loadMatchFromBundle(Bundle bundle) {
		instance.currentMatch = new RensanorMatch();
		instance.currentMatch.setIsFromWebapp(bundle.getBoolean(EXTRA_IS_FROM_WEBAPP));
		instance.currentMatch.setGameId(bundle.getLong(EXTRA_GAME_ID));
		instance.currentMatch.setMatchId(bundle.getLong(EXTRA_MATCH_ID));
		instance.currentMatch.setPlayId(bundle.getLong(EXTRA_PLAY_ID));
		instance.currentMatch.setStartLevel(bundle.getString(EXTRA_START_LEVEL));
		instance.currentMatch.setSeed0(bundle.getLong(EXTRA_SEED_0));
		instance.currentMatch.setSeed1(bundle.getLong(EXTRA_SEED_1));
		instance.currentMatch.setSeed2(bundle.getLong(EXTRA_SEED_2));
		instance.currentMatch.setParticipantId(bundle.getLong(EXTRA_PARTICIPANT_ID));
		instance.currentMatch.setParticipantName(bundle.getString(EXTRA_PARTICIPANT_NAME));
		instance.currentMatch.setParticipantProfilePicture(bundle.getString(EXTRA_PARTICIPANT_PROFILE_PICTURE));
		instance.currentMatch.setStartDate(bundle.getLong(EXTRA_START_DATE));
		instance.currentMatch.setUserKey(bundle.getLong(EXTRA_USER_KEY));
		instance.currentMatch.setParticipants(bundle.getString(EXTRA_PARTICIPANTS));
		instance.currentMatch.setIsPublic(bundle.getBoolean(EXTRA_IS_PUBLIC));
		instance.currentMatch.setMaxParticipants(bundle.getLong(EXTRA_MAX_PARTICIPANTS));
		instance.currentMatch.setCurrencyString(bundle.getString(EXTRA_CURRENCY_STRING));
		instance.currentMatch.setStake(bundle.getString(EXTRA_STAKE));
		instance.currentMatch.setCustomStake(bundle.getString(EXTRA_CUSTOM_STAKE));
		instance.currentMatch.setTotalPot(bundle.getString(EXTRA_TOTAL_POT));
		instance.currentMatch.setAT(bundle.getString(EXTRA_AT));
		instance.currentMatch.setGameSettings(bundle.getString(EXTRA_GAME_SETTINGS));
		instance.currentMatch.setReplaySettings(bundle.getString(EXTRA_REPLAY_SETTINGS));
	}

	public static String getRensanorSDKVersion() {
		return RENSANOR_SDK_VERSION;
	}

	/**
	 * Hard-coded false, so every public entry point uses the production endpoints and marks
	 * results as non-development; only direct calls to the protected variants can pass true.
	 */
	public static boolean isRensanorDevelopmentMode() {
		return false;
	}

	/**
	 * True exactly while a match is held, the same test as hasMatch.
	 */
	public static boolean isRensanorGame() {
		if (Rensanor.getInstance().currentMatch != null) {
			return true;
		}
		return false;
	}

	public static void createChallenge() {
		Rensanor.createChallenge(null, null);
	}

	public static void createChallenge(RensanorUserInfo userInfo) {
		Rensanor.createChallenge(userInfo, null);
	}

	public static void createChallenge(Map<String, String> gameSettings) {
		Rensanor.createChallenge(null, gameSettings);
	}

	/**
	 * Opens the companion app's login screen by explicit component and asks it to start the web
	 * flow. The fields set here are set again by putLaunchExtras, which also adds device, game id,
	 * language, e-mail, location and colours.
	 */
	public static void createChallenge(RensanorUserInfo userInfo, Map<String, String> gameSettings) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		// The start event is sent first, only when online, and nothing waits for its reply.
		Rensanor.sendEvent(RensanorEventLogger.RENSANOR_EVENT_START_NATIVE, devMode);

		// Fire an intent to the Rensanor application
		ComponentName cn = new ComponentName("com.rensanor.rensanor",
		        "com.rensanor.rensanor.activities.LoginMenuActivity");
		Rensanor currentInstance = Rensanor.getInstance();
		Intent intent = new Intent();
		intent.setComponent(cn);
		intent.putExtra(EXTRA_GAME_PACKAGE_NAME, SdkUtils.getPackageName(currentInstance.context));
		intent.putExtra(EXTRA_SDK_VERSION, Rensanor.RENSANOR_SDK_VERSION);

		// Username
		if (userInfo != null && userInfo.getUserName() != null) {
			intent.putExtra(EXTRA_USERNAME, userInfo.getUserName());
		} else {
			intent.putExtra(EXTRA_USERNAME, SdkUtils.getDefaultUserName(currentInstance.context));
		}

		// Add the URL for the picture
		if (userInfo != null && userInfo.getProfilePictureURL() != null) {
			intent.putExtra(EXTRA_PROFILE_PICTURE_URL, userInfo.getProfilePictureURL());
		}

		if (userInfo != null && userInfo.getRanking() != null) {
			intent.putExtra(EXTRA_RANKING, userInfo.getRanking());
		}

		// Add custom game settings from the game
		if (gameSettings != null) {
			JSONObject gameSettingsJsonObject = new JSONObject(gameSettings);
			intent.putExtra(EXTRA_GAME_SETTINGS, gameSettingsJsonObject.toString());
		}

		// Add campaign name
		if (currentInstance.campaign != null) {
			intent.putExtra(EXTRA_CAMPAIGN, currentInstance.campaign);
		}

		// Set action to start web rensanor
		intent.putExtra(EXTRA_ACTION, EXTRA_ACTION_START_WEBAPP);
		// The direct URI wins when known, otherwise the plain web app URI, which is null until an
		// availability response has supplied one.
		intent.putExtra(EXTRA_WEBAPP_URI,
		    (currentInstance.webAppDirectUri != null) ? currentInstance.webAppDirectUri : currentInstance.webAppUri);

		Intent finalIntent = putLaunchExtras(userInfo, gameSettings, intent);

		// startActivity throws ActivityNotFoundException when the companion app or that activity
		// is absent; launchOrInstallRensanor checks installation before calling here.
		currentInstance.context.startActivity(finalIntent);

	}

	/**
	 * Read at each launch, so it affects only intents built after this call.
	 */
	public static void setCampaign(String campaign) {
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.campaign = campaign;
	}

	/**
	 * Read by putLaunchExtras on each launch, so it affects only intents built after this call.
	 */
	public static void setCustomLocale(String locale) {
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.customLocale = locale;
	}

	/**
	 * Private entry used by the public finished and auto-loss reports; it always turns
	 * report-and-replay off.
	 */
	private static void reportFinalResult(long scoreValue, String scoreString, boolean finishedResult,
	        String autoLossReason) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		Rensanor.reportFinalResultForMode(scoreValue, scoreString, finishedResult, autoLossReason, devMode);
	}

	protected static void reportFinalResultForMode(long scoreValue, String scoreString, boolean finishedResult,
	        String autoLossReason, boolean devMode) {

		Rensanor.reportFinalResultDetailed(null, scoreValue, scoreString, finishedResult, autoLossReason, false, devMode);

	}

	/**
	 * Map-based variant that reportOldMatchResult uses to resubmit a stored result.
	 */
	protected static void reportFinalResultFromMap(Map<String, String> score, boolean finishedResult,
	        String autoLossReason, boolean devMode) {
		Rensanor.reportFinalResultDetailed(score, -1, null, finishedResult, null, false, devMode);
	}

	/**
	 * Core final report. It needs an Activity context and a current match; any exception inside,
	 * including a missing match, is logged and swallowed. Web-app results are queued for upload
	 * and the web UI reopened, while native results go back to the caller as an activity result.
	 */
	protected static void reportFinalResultDetailed(Map<String, String> score, long scoreValue, String scoreString,
	        boolean finishedResult, String autoLossReason, boolean isReportAndReplay, boolean devMode) {
		Rensanor currentInstance = Rensanor.getInstance();

		if (currentInstance.context instanceof Activity) {

			try {

				// A second report-and-replay while one is still pending is ignored; plain reports
				// pass through.
				if (isReportAndReplay && currentInstance.currentMatch.getIsReportingAndReplaying()) {
					Log.d("Rensanor SDK", "Already doing a reportAndReplay");
					return;
				}

				RensanorMatchResult finalResult = null;
				if (score != null) {
					finalResult = new RensanorMatchResult(score);
				} else {
					finalResult = new RensanorMatchResult(scoreValue, scoreString);
				}

				// Set score values
				currentInstance.currentMatch.setScoreString(finalResult.getScoreString());
				// Scores are copied onto the match because putMatchExtras reads them from there.
				currentInstance.currentMatch.setScoreValue(finalResult.getScoreValue());

				boolean isFromWebapp = currentInstance.currentMatch.getIsFromWebapp();

				Intent intent = null;
				if (isFromWebapp) {
					// Replay mode needs both the request and a replayable match; a replay request
					// on a non-replayable match falls back to a normal report and clears the
					// replay flag.
					if (isReportAndReplay && currentInstance.currentMatch.getReplayable()) {
						finalResult.setReplayMode(true);
						currentInstance.currentMatch.setIsReportingAndReplaying(true);
					} else {
						finalResult.setReplayMode(false);
						currentInstance.currentMatch.setIsReportingAndReplaying(false);
					}

					finalResult.setNdb(SdkUtils.getNdb(currentInstance.context));
					// Post-increment: the first result of a process gets counter 0 and the next
					// gets 1, a sequence shared with ongoing results.
					finalResult.setCounter(currentInstance.matchCounter++);
					finalResult.setMatchId(currentInstance.currentMatch.getMatchId());
					finalResult.setPlayId(currentInstance.currentMatch.getPlayId());
					finalResult.setFinishedResult(finishedResult);
					finalResult.setParticipantId(currentInstance.currentMatch.getParticipantId());
					finalResult.setUserKey(currentInstance.currentMatch.getUserKey());
					finalResult.setAutoLossReason(autoLossReason);
					finalResult.setAt(currentInstance.currentMatch.getAT());
					finalResult.setIsRensanorDevelopmentMode(devMode);

					// Queue, persist and send under one lock, so handleServerResponse, which takes
					// the same lock, cannot see the list between the add and the save; the resend
					// restarts the backoff at 5 s.
					synchronized (matchResultsLock) {
						currentInstance.unsentMatchResults.add(finalResult);
						currentInstance.saveUnsentMatchResults();
						currentInstance.resendUnsentMatchResults(true);
					}

					// Fire the intent
					if (isReportAndReplay && currentInstance.currentMatch.getReplayable()
					    && currentInstance.currentMatch.getIsReportingAndReplaying()) {
						// Nothing to do here! We return early
						return;
					}

					// Reached only for a normal report, because in replay mode the method has
					// already returned with the match still open and no activity started; the
					// later reportReplay response assigns the new play id or reports an error.
					Context context = currentInstance.context;
					// Only web-app matches reopen the web UI, with the report action and the same
					// launch extras as a start.
					intent = new Intent(context, WebUiActivity.class);
					Rensanor.putLaunchExtras(null, null, intent);

					intent.putExtra(EXTRA_ACTION, EXTRA_ACTION_REPORT_RESULT);
					intent.putExtra(EXTRA_WEBAPP_URI, (currentInstance.webAppDirectUri != null) ? currentInstance.webAppDirectUri : currentInstance.webAppUri);
				
				} else {
					intent = new Intent();
				}

				// Match extras must be read before clearMatch wipes the match.
				Intent finalIntent = Rensanor.putMatchExtras(intent);
				finalIntent.putExtra(EXTRA_FINISHED_RESULT, finishedResult);
				finalIntent.putExtra(EXTRA_AUTOLOSS_REASON, autoLossReason);
				// Clearing also drops any restored ongoing result, so hasOldMatchResult turns
				// false.
				clearMatch();

				// Web matches reopen the web UI; native matches hand the scores back as the
				// activity result and close the activity, and nothing is queued for upload on that
				// path.
				if (isFromWebapp) {
					currentInstance.context.startActivity(finalIntent);
				} else {
					((Activity)currentInstance.context).setResult(Activity.RESULT_OK, finalIntent);
					((Activity)currentInstance.context).finish();
				}

			} catch (Exception exception) {
				Log.d(currentInstance.getClass().toString(), exception.toString());
			}

		} else {
			// Thrown outside the try, so unlike the failures above it reaches the caller.
			throw new IllegalArgumentException("The argument should be the activity context!");
		}

	}

	/**
	 * Finished report with no auto-loss reason.
	 */
	public static void reportMatchResult(long score, String scoreString) {
		Rensanor.reportFinalResult(score, scoreString, true, null);
	}

	/**
	 * An auto-loss is a zero score with an empty score string, flagged unfinished, with the reason
	 * attached.
	 */
	public static void reportMatchResultAutoLoss(String autoLossReason) {
		Rensanor.reportFinalResult(0, "", false, autoLossReason);
	}

	public static void reportOngoingMatchResult(long score, String scoreString) {
		Rensanor.reportOngoingMatchResult(score, scoreString, null);
	}

	/**
	 * Saves progress locally only; nothing is sent to the backend from here.
	 */
	public static void reportOngoingMatchResult(long score, String scoreString, String gameState) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		Rensanor.storeOngoingResult(null, score, scoreString, gameState, devMode);

	}

	public static void reportOngoingMatchResult(Map<String, String> score, String gameState) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		Rensanor.storeOngoingResult(score, -1, null, gameState, devMode);
	}

	/**
	 * Builds an unfinished result and writes its JSON through a background StorageTask under a key
	 * of user key, match id and play id; user 7, match 42 and play 3 give
	 * STORAGE_RENSANOR_ONGOING_MATCH_RESULT7_42_3. persistCurrentMatch reads the same key when the
	 * match is reopened. A current match is required.
	 */
	protected static void storeOngoingResult(Map<String, String> score, long scoreInt, String scoreString,
	        String ongoingTurnString, boolean devMode) {
		Rensanor currentInstance = Rensanor.getInstance();

		RensanorMatchResult finalResult = null;
		if (score != null) {
			finalResult = new RensanorMatchResult(score);
		} else {
			finalResult = new RensanorMatchResult(scoreInt, scoreString);
		}
		finalResult.setCounter(currentInstance.matchCounter++);
		finalResult.setMatchId(currentInstance.currentMatch.getMatchId());
		finalResult.setPlayId(currentInstance.currentMatch.getPlayId());
		finalResult.setFinishedResult(false);
		finalResult.setGameStateString(ongoingTurnString);
		finalResult.setParticipantId(currentInstance.currentMatch.getParticipantId());
		finalResult.setUserKey(currentInstance.currentMatch.getUserKey());

		// The AT value is attached only for web-app matches.
		if (currentInstance.currentMatch.getIsFromWebapp()) {
			finalResult.setAt(currentInstance.currentMatch.getAT());
		}

		finalResult.setIsRensanorDevelopmentMode(devMode);

		// Held in memory for getOldMatchResult, but the pending flag is not set; only a restore
		// from storage sets it.
		currentInstance.oldMatchResult = finalResult;

		String jsonToStore = finalResult.toJSONString();
		StorageTask storagePutTask = new StorageTask(currentInstance.context,
		        "STORAGE_RENSANOR_ONGOING_MATCH_RESULT" + currentInstance.currentMatch.getUserKey() + "_"
		                + currentInstance.currentMatch.getMatchId() + "_"
		                + currentInstance.currentMatch.getPlayId(), jsonToStore);
		storagePutTask.execute();

	}

	/**
	 * Same storage as storeOngoingResult, but it fills and stores the caller's own object,
	 * changing it in place; it also records the web-app origin and leaves any game state as the
	 * caller set it.
	 */
	public static void reportOngoingMatchResult(RensanorMatchResult match) {
		Rensanor currentInstance = Rensanor.getInstance();

		match.setCounter(currentInstance.matchCounter++);
		match.setMatchId(currentInstance.currentMatch.getMatchId());
		match.setPlayId(currentInstance.currentMatch.getPlayId());
		match.setFinishedResult(false);
		match.setParticipantId(currentInstance.currentMatch.getParticipantId());
		match.setUserKey(currentInstance.currentMatch.getUserKey());
		match.setFromWebapp(currentInstance.currentMatch.getIsFromWebapp());

		if (currentInstance.currentMatch.getIsFromWebapp()) {
			match.setAt(currentInstance.currentMatch.getAT());
		}

		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		match.setIsRensanorDevelopmentMode(devMode);

		currentInstance.oldMatchResult = match;

		String jsonToStore = match.toJSONString();
		StorageTask storagePutTask = new StorageTask(currentInstance.context,
				"STORAGE_RENSANOR_ONGOING_MATCH_RESULT" + currentInstance.currentMatch.getUserKey() + "_"
		                + currentInstance.currentMatch.getMatchId() + "_"
		                + currentInstance.currentMatch.getPlayId(), jsonToStore);
		storagePutTask.execute();
	}

	/**
	 * Final report that, for replayable web-app matches, keeps the match open for another play.
	 */
	public static void reportMatchResultAndReplay(long score, String scoreString) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		Rensanor.reportFinalResultDetailed(null, score, scoreString, true, null, true, devMode);
	}

	public static void reportMatchResultAutoLossAndReplay(String autoLossReason) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		Rensanor.reportFinalResultDetailed(null, 0, "", false, autoLossReason, true, devMode);
	}

	/**
	 * True only after a stored ongoing result was restored for the opened match.
	 */
	public static boolean hasOldMatchResult() {
		Rensanor currentInstance = Rensanor.getInstance();
		return currentInstance.oldMatchResultPending;
	}

	/**
	 * Returns whatever result is held, which may be an in-memory ongoing result even when
	 * hasOldMatchResult is false.
	 */
	public static RensanorMatchResult getOldMatchResult() {
		Rensanor currentInstance = Rensanor.getInstance();

		if (currentInstance.oldMatchResult != null) {
			return currentInstance.oldMatchResult;
		}
		return null;
	}

	/**
	 * Resubmits the restored ongoing result as an unfinished final result using its own
	 * development flag; does nothing unless one was restored.
	 */
	public static void reportOldMatchResult() {
		Rensanor currentInstance = Rensanor.getInstance();

		if (currentInstance.oldMatchResultPending) {
			Rensanor.reportFinalResultFromMap(currentInstance.oldMatchResult.getResult(), false, null, currentInstance.oldMatchResult.getIsRensanorDevelopmentMode());
		}

	}

	public static boolean hasMatch() {
		Rensanor currentInstance = Rensanor.getInstance();

		if (currentInstance.currentMatch != null) {
			return true;
		}
		return false;
	}

	public static RensanorMatch getMatch() {
		Rensanor currentInstance = Rensanor.getInstance();
		return currentInstance.currentMatch;
	}

	/**
	 * Resets the match and the restored ongoing result together, so neither outlives the match.
	 */
	public static void clearMatch() {
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.currentMatch = null;
		currentInstance.oldMatchResult = null;
		currentInstance.oldMatchResultPending = false;
	}

	public static void startRensanorWebApp(RensanorUserInfo userInfo) {
		Rensanor.startRensanorWebApp(userInfo, null);
	}

	public static void startRensanorWebApp(Map<String, String> gameSettings) {
		Rensanor.startRensanorWebApp(null, gameSettings);
	}

	public static void startRensanorWebApp(RensanorUserInfo userInfo, Map<String, String> gameSettings) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		Rensanor.startRensanorWebApp(userInfo, gameSettings, devMode);
	}

	/**
	 * Adds scores, ids, the SDK version and the NDB value; both the static instance and its
	 * current match must be set.
	 */
	private static Intent putMatchExtras(Intent intent) {

		intent.putExtra(EXTRA_SCORE_STRING, instance.currentMatch.getScoreString());
		intent.putExtra(EXTRA_SCORE_VALUE, instance.currentMatch.getScoreValue());
		intent.putExtra(EXTRA_MATCH_ID, instance.currentMatch.getMatchId());
		intent.putExtra(EXTRA_PARTICIPANT_ID, instance.currentMatch.getParticipantId());
		intent.putExtra(EXTRA_SDK_VERSION, Rensanor.RENSANOR_SDK_VERSION);
		intent.putExtra(Rensanor.EXTRA_NDB, SdkUtils.getNdb(instance.context));

		return intent;

	}

	/**
	 * Fills the shared launch extras; optional values are added only when non-null, and with no
	 * user info the default user name is still sent. Game settings are serialised as one JSON
	 * object string, such as {"mode":"fast"}.
	 */
	private static Intent putLaunchExtras(RensanorUserInfo userInfo, Map<String, String> gameSettings, Intent intent) {

		String packageName = SdkUtils.getPackageName(instance.context);
		// Read afresh on each call rather than taken from the field cached by init.
		String androidId = Settings.Secure.getString(instance.context.getContentResolver(),
		        Settings.Secure.ANDROID_ID);

		intent.putExtra(EXTRA_GAME_PACKAGE_NAME, packageName);
		intent.putExtra(EXTRA_SDK_VERSION, Rensanor.RENSANOR_SDK_VERSION);
		intent.putExtra(EXTRA_DEVICE, androidId);
		intent.putExtra(EXTRA_GAME, instance.gameId);

		// Get language
		if (null != instance.customLocale) {
			intent.putExtra(EXTRA_LANG, instance.customLocale);
		} else {
			intent.putExtra(EXTRA_LANG, Locale.getDefault().getLanguage());
		}

		// Get username
		if (userInfo != null && userInfo.getUserName() != null) {
			intent.putExtra(EXTRA_USERNAME, userInfo.getUserName());
		} else {
			intent.putExtra(EXTRA_USERNAME, SdkUtils.getDefaultUserName(instance.context));
		}

		// Get profile picture
		if (userInfo != null && userInfo.getProfilePictureURL() != null) {
			intent.putExtra(EXTRA_PROFILE_PICTURE_URL, userInfo.getProfilePictureURL());
		}

		// Get e-mail
		if (userInfo != null && userInfo.getEmail() != null) {
			intent.putExtra(EXTRA_EMAIL, userInfo.getEmail());
		}

		if (userInfo != null && userInfo.getRanking() != null) {
			intent.putExtra(EXTRA_RANKING, userInfo.getRanking());
		}

		// Get long and lat
		if (instance.latitude != null && instance.longitude != null) {
			intent.putExtra(EXTRA_LONG, instance.longitude);
			intent.putExtra(EXTRA_LAT, instance.latitude);
		}

		if (instance.backgroundColor != null) {
			intent.putExtra(EXTRA_BG_COLOR, instance.backgroundColor);
		}

		if (instance.backButtonColor != null) {
			intent.putExtra(EXTRA_BACK_BUTTON_COLOR, instance.backButtonColor);
		}

		if (instance.backTextColor != null) {
			intent.putExtra(EXTRA_BACK_TEXT_COLOR, instance.backTextColor);
		}

		if (instance.backBgColor != null) {
			intent.putExtra(EXTRA_BACK_BG_COLOR, instance.backBgColor);
		}

		if (gameSettings != null) {
			JSONObject gameSettingsJsonObject = new JSONObject(gameSettings);
			intent.putExtra(EXTRA_GAME_SETTINGS, gameSettingsJsonObject.toString());
		}

		// Add campaign name
		if (instance.campaign != null) {
			intent.putExtra(EXTRA_CAMPAIGN, instance.campaign);
		}

		return intent;
	}

	/**
	 * Opens the web UI activity bundled in the game rather than the companion app; the start event
	 * is sent first when online.
	 */
	public static void startRensanorWebApp(RensanorUserInfo userInfo, Map<String, String> gameSettings,
	        boolean rensanorDevelopmentMode) {

		Rensanor.sendEvent(RensanorEventLogger.RENSANOR_EVENT_START, rensanorDevelopmentMode);

		// Start Rensanor Activity
		Context context = instance.context;

		Intent intent = new Intent(context, WebUiActivity.class);

		intent.putExtra(EXTRA_ACTION, EXTRA_ACTION_START_WEBAPP);
		intent.putExtra(EXTRA_WEBAPP_URI, (instance.webAppDirectUri != null) ? instance.webAppDirectUri : instance.webAppUri);

		Intent finalIntent = Rensanor.putLaunchExtras(userInfo, gameSettings, intent);

		instance.context.startActivity(finalIntent);

	}

	/**
	 * Start the Rensanor app, the web app or redirect to install.
	 */
	public static void startOrInstallRensanor() {
		Rensanor.launchOrInstallRensanor(null, null, false);
	}

	/**
	 *
	 * Start the Rensanor app, the web app or redirect to the Rensanor install
	 * page with the specified Rensanor settings.
	 *
	 * @param gameSettings
	 *            Rensanor settings as a string map
	 */
	public static void startOrInstallRensanor(Map<String, String> gameSettings) {
		Rensanor.launchOrInstallRensanor(null, gameSettings, false);
	}

	/**
	 *
	 * Start the Rensanor app, the web app or redirect to the Rensanor install
	 * page, passing the user info along.
	 *
	 * @param userInfo
	 *            UserInfo object
	 */
	public static void startOrInstallRensanor(RensanorUserInfo userInfo) {
		Rensanor.launchOrInstallRensanor(userInfo, null, false);
	}

  /**
   * Opens the web UI at an arbitrary URL with the usual launch extras; unlike startRensanorWebApp
   * it sends no event.
   */
  public static void presentWebView(String url, RensanorUserInfo userInfo, Map<String, String> gameSettings) {
      Context context = instance.context;

      Intent intent = new Intent(context, WebUiActivity.class);

      intent.putExtra(EXTRA_ACTION, EXTRA_ACTION_START_WEBAPP);
      intent.putExtra(EXTRA_WEBAPP_URI, url);

      Intent finalIntent = Rensanor.putLaunchExtras(userInfo, gameSettings, intent);

      instance.context.startActivity(finalIntent);

  }

	/**
	 *
	 * Start the Rensanor app, the web app or redirect to the Rensanor install
	 * page, passing the user info and settings along.
	 *
	 * @param gameSettings
	 *            Rensanor settings as a string map
	 * @param userInfo
	 *            UserInfo object
	 */
	public static void startOrInstallRensanor(RensanorUserInfo userInfo, Map<String, String> gameSettings) {
		Rensanor.launchOrInstallRensanor(userInfo, gameSettings, false);
	}


	/**
	 * Chooses the flow from the two server-controlled switches. Native enabled: a current
	 * installed app gets a challenge; an outdated app, or no app with the web app disabled, gets
	 * the install page; no app with the web app enabled gets the web app. Native disabled: the web
	 * app if enabled, otherwise nothing happens.
	 */
	protected static void launchOrInstallRensanor(RensanorUserInfo userInfo,
	        Map<String, String> gameSettings,
	        boolean devMode) {
		boolean useWebApp = false;
		boolean useNative = false;

		if (instance.nativeAppEnabled) {
			useNative = true;
		}

		if (instance.webAppEnabled) {
			useWebApp = true;
		}

		// Check native app first
		if (useNative) {
			if (Rensanor.hasRensanorInstalled() && Rensanor.isUpToDateVersionOfRensanor()) {
				// Create challenge!
				Rensanor.createChallenge(userInfo, gameSettings);
			} else {
				// Install or web app
				if (Rensanor.hasRensanorInstalled() || !useWebApp) {
					Rensanor.openRensanorInstallPage(userInfo, devMode);
				} else if (useWebApp) {
					Rensanor.startRensanorWebApp(userInfo, gameSettings, devMode);
				}
			}
		} else if (useWebApp) {
			Rensanor.startRensanorWebApp(userInfo, gameSettings, devMode);
		}
	}

	/**
	 * Return true if the Rensanor application is installed
	 */
	public static boolean hasRensanorInstalled() {
		Rensanor currentInstance = Rensanor.getInstance();
		String rensanorId = "com.rensanor.rensanor";
		return SdkUtils.isAppInstalled(rensanorId, currentInstance.context);
	}

	/**
	 * Fire-and-forget analytics call: the payload is built as JSON, Base64-encoded and appended to
	 * the event endpoint path; offline calls and any exception are dropped.
	 */
	protected static void sendEvent(String event, boolean devMode) {

		Rensanor currentInstance = Rensanor.getInstance();

		if (!SdkUtils.isOnline(currentInstance.context)) {
			return;

		}

		try {

			String gameId = "";

			String packageName = SdkUtils.getPackageName(currentInstance.context);
			String androidId = Settings.Secure.getString(currentInstance.context.getContentResolver(),
			        Settings.Secure.ANDROID_ID);

			String platform = SdkUtils.getPlatform(currentInstance.context);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("gameVersion", currentInstance.gameVersion);

			JsonUtils jsonUtils = new JsonUtils();

			// The game id is added only when JsonUtils reports one.
			if (jsonUtils.hasGameId()) {
				gameId = SdkUtils.getAppId(currentInstance.context);
				jsonObject.put("gameId", gameId);
			}

			jsonObject.put("platform", platform);
			jsonObject.put("packageName", packageName);
			jsonObject.put("sdkVersion", Rensanor.RENSANOR_SDK_VERSION);

			jsonObject.put("device", androidId);
			jsonObject.put("hasRensanor", Rensanor.hasRensanorInstalled());
			jsonObject.put("event", event);

			jsonObject.put("fingerPrint", (currentInstance.fingerPrint == null) ? "" : currentInstance.fingerPrint);
			jsonObject.put("isJailbroken", currentInstance.jailbroken);
			if (currentInstance.latitude != null && currentInstance.longitude != null) {
				jsonObject.put("long", currentInstance.longitude);
				jsonObject.put("lat", currentInstance.latitude);

			}

			String encoded = Base64Encoder.encode(jsonObject.toString().getBytes());

			// devMode picks the development host over the production one; every public path shown
			// passes false.
			String base = devMode ? "https://youbet-dev.appspot.com/oapi/event/"
			        : "https://rensanor-backend.appspot.com/oapi/event/";
			String url = base + encoded;

			new RequestTask(false).execute(url);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Handles responses from the request tasks; result is the raw JSON text, and a null result
	 * leaves only the reset below. It dispatches on module and action to result acknowledgements,
	 * replay outcomes, badge counts and availability. Parse errors are caught and logged only in
	 * development mode.
	 */
	protected static void handleServerResponse(String result) {
		boolean enabled = false;
		Rensanor currentInstance = Rensanor.getInstance();
		// Every response, of any kind, first resets the in-memory flag to the value loaded at
		// init; only an availability response below assigns it again.
		currentInstance.rensanorEnabled = currentInstance.storedRensanorEnabled;

		try {
			if (result != null) {

				JSONObject jsonObject = new JSONObject(result);

				if (Rensanor.isRensanorDevelopmentMode()) {
					Log.d("Rensanor SDK", "reportServerResponse result_: " + result);
					Log.d("Rensanor SDK", "Status: " + JsonUtils.getString(jsonObject, "status"));
					Log.d("Rensanor SDK", "Module: " + JsonUtils.getString(jsonObject, "module"));
					Log.d("Rensanor SDK", "Action: " + JsonUtils.getString(jsonObject, "action"));
				}

				// Both ok and error end retries for that result; any other status leaves it queued
				// for the timer.
				if ("oapi.match".equals(JsonUtils.getString(jsonObject, "module"))
				        && "reportResult".equals(JsonUtils.getString(jsonObject, "action"))
				        && (("ok".equals(JsonUtils.getString(jsonObject, "status")))
				                || ("error".equals(JsonUtils.getString(jsonObject, "status"))))) {

					// A probe carrying only match and participant ids; ArrayList.remove finds the
					// queued entry through the result class's equals method.
					RensanorMatchResult newResult = new RensanorMatchResult();
					long matchId = JsonUtils.getLong(jsonObject, "match");
					long participantId = JsonUtils.getLong(jsonObject, "participant");

					newResult.setMatchId(matchId);
					newResult.setParticipantId(participantId);

					synchronized (matchResultsLock) {
						if (currentInstance.unsentMatchResults.remove(newResult)) {
							currentInstance.saveUnsentMatchResults();
						}
					}
				}

				// Independent of the check above, so a reportResult response passes here too
				// without matching the replay branch.
				if ("oapi.match".equals(JsonUtils.getString(jsonObject, "module"))) {
					if ("reportReplay".equals(JsonUtils.getString(jsonObject, "action"))
					        && !"try_again".equals(JsonUtils.getString(jsonObject, "status"))) {
						RensanorMatchResult newResult = new RensanorMatchResult();

						long matchId = JsonUtils.getLong(jsonObject, "match");
						long participantId = JsonUtils.getLong(jsonObject, "participant");

						newResult.setMatchId(matchId);
						newResult.setParticipantId(participantId);

						synchronized (matchResultsLock) {
							if (currentInstance.unsentMatchResults.remove(newResult)) {
								currentInstance.saveUnsentMatchResults();
							}
						}

						// Only a response for the match still open is applied; one for another
						// match is just dropped from the queue above.
						if (currentInstance.currentMatch.getMatchId() == matchId
						        && currentInstance.currentMatch.getParticipantId() == participantId) {
							if (jsonObject.has("replaySettings")) {
								currentInstance.currentMatch.setReplaySettings(jsonObject.get("replaySettings").toString());
							}

							Context context;
							Intent intent;

							// Success continues the same match under the new play id and hands it
							// to both listeners, so the game can start the next play.
							if ("ok".equals(JsonUtils.getString(jsonObject, "status"))) {
								long playId = JsonUtils.getLong(jsonObject, "playId");
								currentInstance.currentMatch.setPlayId(playId);
								currentInstance.currentMatch.setIsReportingAndReplaying(false);

								if (currentInstance.reportAndReplayListener != null) {
									RensanorReportAndReplayResult response = new RensanorReportAndReplayResult(currentInstance.currentMatch, null,
									        null);
									currentInstance.reportAndReplayListener.reportAndReplayResultCallback(response);
								}

								if (currentInstance.openMatchListener != null) {
									currentInstance.openMatchListener.openMatch(currentInstance.currentMatch);
								}

							} else {
								// On any other status the listener hears the messages, then the
								// match is closed and the web UI opened with the error extra.
								String errorMessage = JsonUtils.getString(jsonObject, "message");
								String errorLocalizedMessage = JsonUtils.getString(jsonObject, "localizedMessage");

								currentInstance.currentMatch.setIsReportingAndReplaying(false);

								if (currentInstance.reportAndReplayListener != null) {
									RensanorReportAndReplayResult response = new RensanorReportAndReplayResult(currentInstance.currentMatch,
									        errorMessage, errorLocalizedMessage);
									currentInstance.reportAndReplayListener.reportAndReplayResultCallback(response);
								}

								context = currentInstance.context;
								intent = new Intent(context, WebUiActivity.class);
								intent.putExtra(EXTRA_ACTION, EXTRA_ACTION_REPORT_RESULT);
								intent.putExtra(EXTRA_WEBAPP_URI, (currentInstance.webAppDirectUri != null) ? currentInstance.webAppDirectUri : currentInstance.webAppUri);

								// Match extras are read before clearMatch; putLaunchExtras runs
								// again afterwards and writes the same values.
								Intent finalIntent = Rensanor.putLaunchExtras(null, null, Rensanor.putMatchExtras(intent));
								Rensanor.clearMatch();

								finalIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
								finalIntent = Rensanor.putLaunchExtras(null, null, finalIntent);
								currentInstance.context.startActivity(finalIntent);
							}

						}

					}
				} else if ("oapi.events".equals(JsonUtils.getString(jsonObject, "module"))) {
					if ("count".equals(JsonUtils.getString(jsonObject, "action"))) {
						// The listener is called only when the count changes, for example from 3
						// to 5, not when 3 repeats.
						if (JsonUtils.getLong(jsonObject, "count") != currentInstance.badgeNumber) {
							currentInstance.badgeNumber = JsonUtils.getLong(jsonObject, "count");
							if (currentInstance.badgeNumberListener != null) {
								currentInstance.badgeNumberListener.updateBadgeNumber(currentInstance.badgeNumber);
							}
						}
					}

				} else if ("oapi".equals(JsonUtils.getString(jsonObject, "module"))) {
					if ("isAvailable".equals(JsonUtils.getString(jsonObject, "action"))) {
						if (jsonObject.has("available")) {
							boolean available = JsonUtils.getBoolean(jsonObject, "available");
							long gameId = JsonUtils.getLong(jsonObject, "game");
							JSONObject origJSON;

							// origJSON is assigned inside the condition and read only when the
							// earlier tests pass; the branch needs both coordinates missing from
							// the echoed request, and in that case enabled keeps its false
							// default.
							if (jsonObject.has("gpsRequired") && JsonUtils.getBoolean(jsonObject, "gpsRequired")
							        && jsonObject.has("originalJSON")
							        && !(origJSON = jsonObject.getJSONObject("originalJSON")).has("long")
							        && !origJSON.has("lat")) {
								// GPS is required but the request had no location: ask again once one is known
								if (currentInstance.latitude != null && currentInstance.longitude != null) {
									Rensanor.checkRensanorAvailability(false);
								}
							} else {
								enabled = available;
							}

							// The answer, game id and colours are kept in memory and committed to
							// preferences with a timestamp, which restarts the 24-hour window that
							// init checks.
							currentInstance.rensanorEnabled = enabled;
							currentInstance.enabledChecked = true;
							currentInstance.gameId = gameId;

							currentInstance.backgroundColor = JsonUtils.getString(jsonObject, "bgColor");
							currentInstance.backButtonColor = JsonUtils.getString(jsonObject, "backButtonColor");
							currentInstance.backTextColor = JsonUtils.getString(jsonObject, "backTextColor");
							currentInstance.backBgColor = JsonUtils.getString(jsonObject, "backBgColor");

							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putBoolean(
									"STORAGE_IS_RENSANOR_ENABLED", enabled).commit();
							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putLong(
									"STORAGE_LATEST_CHECK_IS_RENSANOR_ENABLED",
							        System.currentTimeMillis()).commit();
							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putLong(
									"STORAGE_GAME_APPLICATION_ID", gameId).commit();
							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
									"STORAGE_BG_COLOR", currentInstance.backgroundColor).commit();
							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
									"STORAGE_BACK_BUTTON_COLOR", currentInstance.backButtonColor).commit();
							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
									"STORAGE_BACK_TEXT_COLOR", currentInstance.backTextColor).commit();
							PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
									"STORAGE_BACK_BG_COLOR", currentInstance.backBgColor).commit();

							// These keys are optional; absent ones keep their earlier in-memory
							// and stored values.
							if (jsonObject.has("rensanorUri")) {
								currentInstance.googlePlayUri = JsonUtils.getString(jsonObject, "rensanorUri");

								PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
										"STORAGE_GOOGLE_PLAY_RENSANOR_URI",
								        currentInstance.googlePlayUri).commit();
							}

							if (jsonObject.has("nativeApp")) {
								currentInstance.nativeAppEnabled = JsonUtils.getBoolean(jsonObject, "nativeApp");
								PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putBoolean(
										"STORAGE_NATIVE_APP_ENABLED",
								        currentInstance.nativeAppEnabled).commit();
							}

							if (jsonObject.has("webapp")) {
								currentInstance.webAppEnabled = JsonUtils.getBoolean(jsonObject, "webapp");

								PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putBoolean(
										"STORAGE_WEBAPP_ENABLED", currentInstance.webAppEnabled).commit();
							}

							if (jsonObject.has("webappUri")) {
								currentInstance.webAppUri = JsonUtils.getString(jsonObject, "webappUri");

								PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
										"STORAGE_WEBAPP_URI", currentInstance.webAppUri).commit();
							}

							if (jsonObject.has("webappPreloadUri")) {
								currentInstance.webAppPreloadUri = JsonUtils.getString(jsonObject, "webappPreloadUri");

								PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
										"STORAGE_WEBAPP_PRELOAD_URI",
								        currentInstance.webAppPreloadUri).commit();
							}

							if (jsonObject.has("webappDirectUri")) {
								currentInstance.webAppDirectUri = JsonUtils.getString(jsonObject, "webappDirectUri");

								PreferenceManager.getDefaultSharedPreferences(currentInstance.context).edit().putString(
										"STORAGE_WEBAPP_DIRECT_URI",
								        currentInstance.webAppDirectUri).commit();
							}
						}

						// Marked checked even when the response had no available key, so a waiting
						// listener still gets the stored answer.
						currentInstance.enabledChecked = true;

						// The listener stays registered here, so later availability responses call
						// it again.
						if (currentInstance.rensanorEnabledListener != null) {
							currentInstance.rensanorEnabledListener.rensanorEnabledCallback(currentInstance.rensanorEnabled);
						}
					}
				}

			}
		} catch (Exception e) {
			if (Rensanor.isRensanorDevelopmentMode()) {
				Log.e("Rensanor SDK", "Exception in parse JSON: ", e);
			}
		}
	}

	/**
	 *
	 * Asynchronous callback to check if rensanor is enabled for the game and
	 * user. May return the stored value at first, and the value checked with
	 * the server once more than 24 hours have passed since the last check.
	 *
	 * @return true for the first or true/false
	 */
	public static boolean isRensanorEnabled(RensanorListener listener) {
		// Registers the listener and, if an answer is already known, calls it at once and forgets
		// it; otherwise handleServerResponse calls it later. The return value is true when either
		// the stored or the current flag is true, so stored false with a fresh server true still
		// returns true.
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.rensanorEnabledListener = listener;
		boolean rensanorEnabledResult = false;

		if (currentInstance.enabledChecked) {
			currentInstance.rensanorEnabledListener.rensanorEnabledCallback(currentInstance.rensanorEnabled);
			currentInstance.rensanorEnabledListener = null;
		}

		if (currentInstance.storedRensanorEnabled) {
			rensanorEnabledResult = true;
		} else if (currentInstance.rensanorEnabled) {
			rensanorEnabledResult = true;
		}

		return rensanorEnabledResult;
	}

	/**
	 *
	 * Synchronous method returning 0 at first, and then the actual number.
	 *
	 * @return Badge number
	 */
	public static long getBadgeNumber(RensanorBadgeNumberListener listener) {
		boolean devMode = Rensanor.isRensanorDevelopmentMode();
		return Rensanor.fetchBadgeNumber(listener, devMode);
	}

	/**
	 *
	 * Synchronous method returning 0 at first, and then the actual number.
	 *
	 * @return Badge number
	 */
	protected static long fetchBadgeNumber(RensanorBadgeNumberListener listener, boolean devMode) {
		// Returns the cached count at once and starts a request whose response, through
		// handleServerResponse, updates the count and calls the listener on change; a null
		// listener keeps the previous one.
		Rensanor currentInstance = Rensanor.getInstance();

		if (listener != null) {
			currentInstance.badgeNumberListener = listener;
		}

		String base = devMode ? "https://youbet-dev.appspot.com/oapi/events/count/"
		        : "https://rensanor-backend.appspot.com/oapi/events/count/";
		// The device id comes from the first init; before that the concatenation appends the text
		// null.
		String url = base + currentInstance.androidId;

		new RequestTask(true).execute(url);

		return currentInstance.badgeNumber;
	}

	/**
	 * Checks the installed companion app against the minimum version string kept here; SdkUtils
	 * does the comparison.
	 */
	public static boolean isUpToDateVersionOfRensanor() {

		Rensanor currentInstance = Rensanor.getInstance();
		String rensanorId = "com.rensanor.rensanor";
		String rensanorVersion = "1.0.11";

		return SdkUtils.isAppUpToDate(rensanorId, rensanorVersion, currentInstance.context);
	}

	public static void installRensanor() {
		Rensanor.openRensanorInstallPage(null, false);
	}

	public static void installRensanor(RensanorUserInfo userInfo) {
		Rensanor.openRensanorInstallPage(userInfo, false);
	}

	/**
	 * Rebuilds the queue from an index of result ids plus one preference entry per id. With a
	 * current match, results that started more than 604,800,000 ms (7 days) before it are deleted,
	 * for example a gap of 1,000,000,000 ms; without a match nothing is pruned. The index is
	 * rewritten from the survivors.
	 */
	private void loadUnsentMatchResults() {
		synchronized (matchResultsLock) {
			try {
				// A fresh list replaces any earlier queue, so calling this again discards
				// in-memory entries that were never saved.
				unsentMatchResults = new ArrayList<RensanorMatchResult>();

				String jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString("STORAGE_UNSENT_MATCH_RESULTS", null);
				if (jsonString != null && !jsonString.equals("")) {
					JSONArray jsonArray = new JSONArray(jsonString);
					SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

					for (int i = 0; i < jsonArray.length(); i++) {
						String storedResultKey = jsonArray.getString(i);
						String matchString = PreferenceManager.getDefaultSharedPreferences(context).getString("STORAGE_UNSENT_MATCH_RESULT_" + storedResultKey, null);

						// Ids whose entry is missing or empty are not re-added, so they drop out
						// of the index.
						if (matchString != null && matchString.length() > 0) {
							JSONObject matchJSONObject = new JSONObject(matchString);
							RensanorMatchResult rensanorMatchResult = new RensanorMatchResult(matchJSONObject);

							if (currentMatch != null && (currentMatch.getStartDate() - rensanorMatchResult.getStartDate()) > 604800000) {
								preferencesEditor.remove("STORAGE_UNSENT_MATCH_RESULT_" + storedResultKey);
							}
							else {
								unsentMatchResults.add(rensanorMatchResult);
							}
						}

					}
					// Deletions are committed before saveUnsentMatchResults rewrites the index.
					preferencesEditor.commit();
				}
				saveUnsentMatchResults();

			} catch (JSONException e) {
				// A parse error leaves the list holding whatever was read so far.
				Log.d("Rensanor SDK", "Exception loadClearUnsentMatchResults: ", e);
			}

		}
	}

	/**
	 * Writes each queued result under its own id and then the id index; every caller shown holds
	 * matchResultsLock while calling it. An empty queue stores the index as [].
	 */
	private void saveUnsentMatchResults() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < unsentMatchResults.size(); i++) {
			jsonArray.put(unsentMatchResults.get(i).getId());

			SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			preferencesEditor.putString("STORAGE_UNSENT_MATCH_RESULT_" + unsentMatchResults.get(i).getId(), unsentMatchResults
			        .get(i).toJSONString()).commit();
		}

		String jsonString = jsonArray.toString();
		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		preferencesEditor.putString("STORAGE_UNSENT_MATCH_RESULTS", jsonString).commit();
	}

	// Retries use increasing delays and stop after the last one, so re-sending
	// never loops forever
	private Timer resendTimer;
	/**
	 * Index into resendDelaysMs for the next scheduled retry.
	 */
	private int resendAttempt = 0;

	/**
	 * Sends every queued result to the report or replay endpoint, then schedules itself with the
	 * next backoff delay. resetResend true restarts at the first delay; timer runs pass false, so
	 * the delays keep growing.
	 */
	private void resendUnsentMatchResults(boolean resetResend) {
		synchronized (matchResultsLock) {
			try {

				// Cancelling first keeps at most one pending retry, even when reports trigger
				// resends in between.
				if (resendTimer != null) {
					resendTimer.cancel();
				}

				if (unsentMatchResults != null && unsentMatchResults.size() > 0) {
					if (resetResend) {
						resendAttempt = 0;
					}

					for (int i = 0; i < unsentMatchResults.size(); i++) {
						RensanorMatchResult currentResult = unsentMatchResults.get(i);
						boolean devMode = unsentMatchResults.get(i).getIsRensanorDevelopmentMode();

						// Offline results are skipped for this round but stay queued, and a retry
						// is still scheduled.
						if (SdkUtils.isOnline(Rensanor.getInstance().context)) {
							String params = "";
							// Each result is sent as an encoded data parameter plus its hash.
							params = JsonUtils.appendParam(params, "data", currentResult.toEncodedString());
							params = JsonUtils.appendParam(params, "hash", currentResult.getResultHash());

							if (currentResult.getIsReportAndReplay()) {
								String base = devMode ? "https://youbet-dev.appspot.com/oapi/match/reportReplay/a?"
										: "https://rensanor-backend.appspot.com/oapi/match/reportReplay/a?";

								String url = base + params;
								new RequestTask(true).execute(url);
							} else {
								String base = devMode ? "https://youbet-dev.appspot.com/oapi/match/reportResult/a?"
										: "https://rensanor-backend.appspot.com/oapi/match/reportResult/a?";

								String url = base + params;
								new RequestTask(true).execute(url);
							}
						}

					}

					// Schedule the next attempt with the next delay
					if (resendAttempt < resendDelaysMs.length && unsentMatchResults != null && unsentMatchResults.size() > 0) {
						// Trace: attempt 0 schedules 5,000 ms and becomes 1; after seven rounds
						// the attempt reaches 7 and no timer is created until a reset.
						resendTimer = new Timer();
						resendTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// Runs on the timer's own thread and takes the lock again before
								// sending.
								resendUnsentMatchResults(false);
							}
						}, resendDelaysMs[resendAttempt++]);
					}
				}
			} catch (Exception e) {
				Log.d("Rensanor SDK", "Exception in reSendUnsentMatchResults: ", e);
			}
		}

	}

	/**
	 * Records the current match for its user: loads the stored match keys, drops matches more than
	 * 7 days older than the current start along with their ongoing results, restores a saved
	 * ongoing result for this match, then saves the key list and the match JSON. A current match
	 * is required.
	 */
	private void persistCurrentMatch() {

		try {

			// Keys of the matches stored for this user
			String existingMatchKeys = PreferenceManager.getDefaultSharedPreferences(context).getString(
					"STORAGE_IS_RENSANOR_ENABLED" + currentMatch.getUserKey(), null);

			// The key list sits under the enabled prefix plus the user key, such as
			// STORAGE_IS_RENSANOR_ENABLED7 for user 7, which stays distinct from the plain enabled
			// flag.
			this.storedMatchKeys = new ArrayList<String>();

			if (existingMatchKeys != null && !existingMatchKeys.equals("")) {

				JSONArray jsonArray = new JSONArray(existingMatchKeys);
				SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

				for (int i = 0; i < jsonArray.length(); i++) {
					// Get match from persistent storage
					String key = jsonArray.getString(i);
					String savedStoreString = PreferenceManager.getDefaultSharedPreferences(context).getString(
							"STORAGE_RENSANOR_MATCH" + currentMatch.getUserKey() + "_" + key, null);

					if (savedStoreString != null && savedStoreString.length() > 0) {
						JSONObject jsonObject = new JSONObject(savedStoreString);
						RensanorMatch rensanorMatch = new RensanorMatch(jsonObject);
						// A start gap of 700,000,000 ms, for example, exceeds 604,800,000 and
						// removes both entries for that key.
						if (currentMatch != null && (currentMatch.getStartDate() - rensanorMatch.getStartDate()) > 604800000) {
							preferencesEditor.remove("STORAGE_RENSANOR_MATCH" + currentMatch.getUserKey() + "_" + key);
							preferencesEditor.remove("STORAGE_RENSANOR_ONGOING_MATCH_RESULT" + currentMatch.getUserKey() + "_" + key);
						} else {
							this.storedMatchKeys.add(key);
						}
					}

					// The current match's own key always has a gap of zero, so it survives pruning
					// and its stored ongoing result can be restored.
					if (key.equals("" + currentMatch.getMatchId() + "_" + currentMatch.getPlayId())) {
						String oldOngoingResult = PreferenceManager.getDefaultSharedPreferences(context)
								.getString("STORAGE_RENSANOR_ONGOING_MATCH_RESULT" + currentMatch.getUserKey() + "_"
										+ currentMatch.getMatchId() + "_" + currentMatch.getPlayId(), null);

						// This is the only place the pending flag is set, which hasOldMatchResult
						// reports.
						if (oldOngoingResult != null && oldOngoingResult.length() > 0) {
							JSONObject oldObject = new JSONObject(oldOngoingResult);
							this.oldMatchResult = new RensanorMatchResult(oldObject);
							this.oldMatchResultPending = true;
						}
					}

				}
				preferencesEditor.commit();
			}

			String currentGameKey = "" + currentMatch.getMatchId() + "_" + currentMatch.getPlayId();

			// Adding only when absent keeps each matchId_playId once in the list.
			if (!this.storedMatchKeys.contains(currentGameKey)) {
				this.storedMatchKeys.add(currentGameKey);
			}

			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < this.storedMatchKeys.size(); i++) {
				jsonArray.put(this.storedMatchKeys.get(i));
			}

			String jsonString = jsonArray.toString();

			SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			preferencesEditor.putString("STORAGE_IS_RENSANOR_ENABLED"
							+ currentMatch.getUserKey(), jsonString)
					.commit();

			// Store the current match
			String mainStorageString = currentMatch.toJSONString();

			// The match is rewritten on every call, so the stored copy follows the latest launch
			// data.
			preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			preferencesEditor.putString(
					"STORAGE_RENSANOR_MATCH" + currentMatch.getUserKey() + "_"
							+ currentMatch.getMatchId() + "_" + currentMatch.getPlayId(),
					mainStorageString).commit();

		} catch (JSONException e) {
			Log.d("Rensanor SDK", "Exception loadStore: ", e);
		}
	}

	/**
	 * Sends the same device and game payload as sendEvent, without an event name, and skips when
	 * offline; the answer is applied by the isAvailable branch of handleServerResponse.
	 */
	protected static void checkRensanorAvailability(boolean devMode) {
		Rensanor currentInstance = Rensanor.getInstance();

		if (!SdkUtils.isOnline(currentInstance.context)) {
			return;

		}

		try {

			String gameId = "";

			String packageName = SdkUtils.getPackageName(currentInstance.context);
			String androidId = Settings.Secure.getString(currentInstance.context.getContentResolver(),
			        Settings.Secure.ANDROID_ID);

			String platform = SdkUtils.getPlatform(currentInstance.context);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("gameVersion", currentInstance.gameVersion);

			JsonUtils jsonUtils = new JsonUtils();

			if (jsonUtils.hasGameId()) {
				gameId = SdkUtils.getAppId(currentInstance.context);
				jsonObject.put("gameId", gameId);
			}

			jsonObject.put("platform", platform);
			jsonObject.put("packageName", packageName);
			jsonObject.put("sdkVersion", Rensanor.RENSANOR_SDK_VERSION);

			jsonObject.put("device", androidId);
			jsonObject.put("hasRensanor", Rensanor.hasRensanorInstalled());

			jsonObject.put("fingerPrint", (currentInstance.fingerPrint == null) ? "" : currentInstance.fingerPrint);
			jsonObject.put("isJailbroken", currentInstance.jailbroken);

			if (currentInstance.latitude != null && currentInstance.longitude != null) {
				jsonObject.put("long", currentInstance.longitude);
				jsonObject.put("lat", currentInstance.latitude);

			}

			String encoded = Base64Encoder.encode(jsonObject.toString().getBytes());

			String base = devMode ? "https://youbet-dev.appspot.com/oapi/isAvailable/"
			        : "https://rensanor-backend.appspot.com/oapi/isAvailable/";
			String url = base + encoded;

			new RequestTask(true).execute(url);
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Sends an install event, then either pings the install endpoint in the background and opens
	 * the store URI from the availability response, or opens the install endpoint itself when no
	 * store URI is known. The path carries the package name and device id.
	 */
	protected static void openRensanorInstallPage(RensanorUserInfo userInfo, boolean devMode) {

		Rensanor currentInstance = Rensanor.getInstance();
		String androidId = Settings.Secure.getString(currentInstance.context.getContentResolver(),
		        Settings.Secure.ANDROID_ID);
		String packageName = currentInstance.context.getPackageName();

		sendEvent(RensanorEventLogger.RENSANOR_EVENT_INSTALL, devMode);

		// Starts as a lone question mark so appended parameters form a query; with no user info it
		// stays that way.
		String queryString = "?";

		if (userInfo != null) {
			// Only the user name falls back to a default; a null picture URL goes to appendParam
			// unchanged.
			String username = (userInfo.getUserName() != null) ? userInfo.getUserName() : SdkUtils.getDefaultUserName(currentInstance.context);

			queryString = JsonUtils.appendParam(queryString, "USERNAME", username);
			queryString = JsonUtils.appendParam(queryString, "PROFILE_PICTURE", userInfo.getProfilePictureURL());
		}

		if (currentInstance.googlePlayUri != null) {
			// The noRedirect parameter is added only on this path, where the endpoint is just
			// pinged and the store URI is opened directly.
			queryString = JsonUtils.appendParam(queryString, "noRedirect", " ");

			String base = devMode ? "https://youbet-dev.appspot.com/oapi/install/android/"
			        : "https://rensanor-backend.appspot.com/oapi/install/android/";

			String url = base + packageName + "/" + androidId + "/" + queryString;

			new RequestTask(false).execute(url);

			String googlePlayUri = currentInstance.googlePlayUri;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUri));
			currentInstance.context.startActivity(intent);
		} else {
			String base = devMode ? "https://youbet-dev.appspot.com/oapi/install/android/"
			        : "https://rensanor-backend.appspot.com/oapi/install/android/";

			currentInstance.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
			        .parse(base + packageName + "/" + androidId + "/" + queryString)));
		}
	}

	/**
	 *
	 * Listener setters
	 *
	 */

	protected static void setOpenMatchListener(RensanorOpenMatchListener openMatchListener) {
		// Replaces any listener init took from the activity; passing null turns the callback off.
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.openMatchListener = openMatchListener;
	}

	protected static void setReportAndReplayListener(RensanorReportAndReplayListener reportAndReplayListener) {
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.reportAndReplayListener = reportAndReplayListener;
	}

	protected static void setBadgeNumberListener(RensanorBadgeNumberListener badgeNumberListener) {
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.badgeNumberListener = badgeNumberListener;
	}

  protected static void setExitWebAppListener(ExitWebAppCallback exitWebAppListener) {
    Rensanor currentInstance = Rensanor.getInstance();
    currentInstance.exitWebAppListener = exitWebAppListener;
  }

	/**
	 * The do-stuff listener is set only here; init does not adopt it from the activity.
	 */
	protected static void setDoStuffListener(DoStuffCallback doStuffListener) {
		Rensanor currentInstance = Rensanor.getInstance();
		currentInstance.doStuffListener = doStuffListener;
	}

  /**
   * Loads the preload page once in an off-screen WebView, only when a preload URI is known,
   * nothing was preloaded yet and the device is online.
   */
  public static void preloadWebApp() {

    if (instance.webAppPreloadUri == null || instance.webAppPreloaded || !SdkUtils.isOnline(instance.context)) {
      return;
    }

    ((Activity) Rensanor.getInstance().context).runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // A WebView must be created and driven on the UI thread, hence the posted Runnable.
        Rensanor currentInstance = Rensanor.getInstance();

        // Kept in a field so the view stays referenced while it loads.
        currentInstance.preloadWebView = new WebView(currentInstance.context);
        currentInstance.preloadWebView.setWebChromeClient(new WebChromeClient());
        currentInstance.preloadWebView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = currentInstance.preloadWebView.getSettings();
        // JavaScript, DOM storage, databases and the app cache are enabled, with the app cache
        // stored under the app's cache directory.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCachePath(currentInstance.context.getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // LOAD_DEFAULT uses cached content while it is valid and the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        currentInstance.preloadWebView.loadUrl(currentInstance.webAppPreloadUri);
        // Set after loadUrl returns, which only starts loading; a failed load is not retried.
        currentInstance.webAppPreloaded = true;
      }
    });
  }

}
