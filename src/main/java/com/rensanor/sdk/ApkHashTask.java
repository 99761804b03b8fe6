package com.rensanor.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stores the hex SHA-256 of the game's APK, the fingerprint sent to the backend
 */
class ApkHashTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	private String apkPath;

	private String storageKey;

	public ApkHashTask(Context context, String apkPath, String storageKey) {
		this.context = context;
		this.apkPath = apkPath;
		this.storageKey = storageKey;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try (InputStream inputStream = new FileInputStream(apkPath)) {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			for (int read; (read = inputStream.read(buffer)) != -1;) {
				messageDigest.update(buffer, 0, read);
			}
			String hash = String.format("%064x", new BigInteger(1, messageDigest.digest()));
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(storageKey, hash).commit();
		} catch (Exception e) {
			Log.d("Rensanor SDK", "Could not hash the APK: " + e);
		}
		return null;
	}
}
