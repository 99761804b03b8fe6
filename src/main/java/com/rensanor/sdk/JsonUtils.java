package com.rensanor.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static String getString(JSONObject jsonObject, String key) {
		return jsonObject.isNull(key) ? null : jsonObject.optString(key);
	}

	public static long getLong(JSONObject jsonObject, String key) {
		return jsonObject.optLong(key);
	}

	public static boolean getBoolean(JSONObject jsonObject, String key) {
		return jsonObject.optBoolean(key);
	}

	/**
	 * The members of a JSON object as a string map, null for empty or malformed text
	 */
	public static Map<String, String> toMap(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			Map<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, jsonObject.getString(key));
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}

	public static String appendParam(String query, String key, String value) {
		try {
			String separator = (query.length() == 0 || query.endsWith("?")) ? "" : "&";
			return query + separator + key + "=" + URLEncoder.encode((value == null) ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return query;
		}
	}

	public boolean hasGameId() {
		return false;
	}

	public boolean useCustomUserAgent() {
		return false;
	}
}
