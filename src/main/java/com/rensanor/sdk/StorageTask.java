package com.rensanor.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Storage task: puts a value in the default preferences in the background
 */
class StorageTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	private String key;

	private String value;

	public StorageTask(Context context, String key, String value) {
		this.context = context;
		this.key = key;
		this.value = value;
	}

	@Override
	protected Void doInBackground(Void... params) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
		return null;
	}
}
