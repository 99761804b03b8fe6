package com.rensanor.sdk;

public class RensanorEventLogger {

	public static final String RENSANOR_EVENT_START_NATIVE = "START_NATIVE";

	public static final String RENSANOR_EVENT_START = "START";

	public static final String RENSANOR_EVENT_INSTALL = "INSTALL";

	public static void logEvent(String eventName, boolean devMode) {
		Rensanor.sendEvent(eventName, devMode);
	}
}
