package com.rensanor.sdk;

/**
 * The SDK's fixed UI texts
 */
public class Strings {

	public static String get(int id) {
		switch (id) {
		case 6:
			return "Loading...";
		case 7:
			return "Back";
		case 8:
			return "Error";
		case 9:
			return "OK";
		default:
			return "";
		}
	}
}
