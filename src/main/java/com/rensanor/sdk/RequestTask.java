package com.rensanor.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Request task: GETs a URL in the background and hands the body to the SDK
 */
class RequestTask extends AsyncTask<String, Void, String> {

	private boolean handleResponse;

	public RequestTask(boolean handleResponse) {
		this.handleResponse = handleResponse;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			// The system property rensanor.server points the SDK at another backend
			String server = System.getProperty("rensanor.server");
			URL url = new URL((server == null) ? urls[0] : urls[0].replaceFirst("^https?://[^/]+", server));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try (InputStream inputStream = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int read; (read = inputStream.read(buffer)) != -1;) {
					body.write(buffer, 0, read);
				}
				return body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.d("Rensanor SDK", "Request failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (handleResponse) {
			Rensanor.handleServerResponse(result);
		}
	}
}
