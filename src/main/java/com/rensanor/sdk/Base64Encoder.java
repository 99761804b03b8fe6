package com.rensanor.sdk;

import android.util.Base64;

class Base64Encoder {

	/**
	 * URL-safe Base64 text, for URL paths and query values
	 */
	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
