/*
 * Parses a JSON string of replay settings into typed fields and a string map, and exposes them
 * through getters. Parsing happens only in the constructor, so an instance never changes after it
 * is built. getReplayable derives a yes/no answer from the afforded-replay count.
 */
package com.rensanor.sdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RensanorReplaySettings {

    /**
     * JSON key names read by the constructor; note that numFreeReplaysKey fills the
     * numFreeReplaysLeft field.
     */
    private static String currencyKey = "currency";
    private static String formattedStakeKey = "formattedStake";
    private static String formattedCurrentStakeKey = "formattedCurrentStake";
    private static String numFreeReplaysKey = "numFreeReplays";
    private static String numReplaysLeftKey = "numReplaysLeft";
    private static String numReplaysAffordedKey = "numReplaysAfforded";

    private String formattedStake;
    private String formattedCurrentStake;
    private String currency;
    private long numReplaysLeft;
    private long numFreeReplaysLeft;
    private long numReplaysAfforded;
    private Map<String, String> replaySettings;

    /**
     * A null argument leaves every field at its default: null strings, a null map and zero counts.
     * If the string is not valid JSON, the exception is printed and no field is set. If a later
     * step throws, only the fields assigned before it keep their values.
     */
    public RensanorReplaySettings(String replaySettings) {
        if (replaySettings != null) {
            try {
                JSONObject replaySettingsJson = new JSONObject(replaySettings);

                // Keeps the raw settings as a map alongside the typed fields, built from the same
                // string.
                this.replaySettings = JsonUtils.toMap(replaySettings);
                currency = JsonUtils.getString(replaySettingsJson, currencyKey);
                formattedStake = JsonUtils.getString(replaySettingsJson, formattedStakeKey);
                formattedCurrentStake = JsonUtils.getString(replaySettingsJson, formattedCurrentStakeKey);
                numFreeReplaysLeft = JsonUtils.getLong(replaySettingsJson, numFreeReplaysKey);
                numReplaysLeft = JsonUtils.getLong(replaySettingsJson, numReplaysLeftKey);
                numReplaysAfforded = JsonUtils.getLong(replaySettingsJson, numReplaysAffordedKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getFormattedStake() {
        return formattedStake;
    }

    public String getFormattedCurrentStake() {
        return formattedCurrentStake;
    }

    public String getCurrency() {
        return currency;
    }

    public long getNumReplaysLeft() {
        return numReplaysLeft;
    }

    public long getNumFreeReplaysLeft() {
        return numFreeReplaysLeft;
    }

    public long getNumReplaysAfforded() {
        return numReplaysAfforded;
    }

    /**
     * True only when at least one replay is afforded: 0 gives false, and so does the default after
     * a null or failed parse, while 2 gives true.
     */
    public boolean getReplayable() {
        return (numReplaysAfforded > 0);
    }

    public Map<String, String> getReplaySettings() {
        return replaySettings;
    }

    @Override
    public String toString() {
        return "RensanorReplaySettings: \n" +
                "currency=" + currency + "\n" +
                "formattedStake=" + formattedStake + "\n" +
                "formattedCurrentStake=" + formattedCurrentStake + "\n" +
                "numFreeReplaysLeft=" + numFreeReplaysLeft + "\n" +
                "numReplaysLeft=" + numReplaysLeft + "\n" +
                "numReplaysAfforded=" + numReplaysAfforded + "\n" +
                "replaySettings=" + replaySettings;
    }
}
