package com.rensanor.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;

public class SdkUtils {

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getGameVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getPlatform(Context context) {
		return "android";
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True if the installed version is at least minVersion, compared number by number
	 */
	public static boolean isAppUpToDate(String packageName, String minVersion, Context context) {
		try {
			String[] installed = context.getPackageManager().getPackageInfo(packageName, 0).versionName.split("\\.");
			String[] minimum = minVersion.split("\\.");
			for (int i = 0; i < Math.max(installed.length, minimum.length); i++) {
				long installedPart = (i < installed.length) ? Long.parseLong(installed[i]) : 0;
				long minimumPart = (i < minimum.length) ? Long.parseLong(minimum[i]) : 0;
				if (installedPart != minimumPart) {
					return installedPart > minimumPart;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isJailbroken() {
		String[] folders = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/bin/", "/data/local/xbin/" };
		for (String folder : folders) {
			if (new File(folder + "su").exists()) {
				return true;
			}
		}
		return Build.TAGS != null && Build.TAGS.contains("test-keys");
	}

	public static String getDefaultUserName(Context context) {
		return Build.MODEL;
	}

	public static boolean getNdb(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getAppId(Context context) {
		return "" + PreferenceManager.getDefaultSharedPreferences(context).getLong("STORAGE_GAME_APPLICATION_ID", -1);
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent") + " RensanorSDK/" + Rensanor.RENSANOR_SDK_VERSION;
	}
}
