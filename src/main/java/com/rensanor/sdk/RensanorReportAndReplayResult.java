/*
 * Carries the outcome of a report-and-replay request, made of a match and two error messages, and
 * serialises it to JSON for delivery. The no-argument constructor and the protected setters let
 * code in the package fill an instance in step by step.
 */
package com.rensanor.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about the current match and any potential errors with replay
 *
 */

public class RensanorReportAndReplayResult {
    private static String TAG = "RensanorReportAndReplayResult";

    private RensanorMatch match;
    private String errorMessage;
    private String localizedErrorMessage;

    public RensanorReportAndReplayResult() {
    }

    public RensanorReportAndReplayResult(RensanorMatch match, String errorMessage, String localizedErrorMessage) {
        this.match = match;
        this.errorMessage = errorMessage;
        this.localizedErrorMessage = localizedErrorMessage;
    }

    /**
     *
     * @return The currently replayed match.
     */
    public RensanorMatch getMatch() {
        return match;
    }

    /**
     *
     * @return Generic error message regarding the status of the result of the request.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     *
     * @return A localized version of the error message, if it is available.
     */
    public String getLocalizedErrorMessage() {
        return localizedErrorMessage;
    }

    protected void setMatch(RensanorMatch match) {
        this.match = match;
    }

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void setLocalizedErrorMessage(String localizedErrorMessage) {
        this.localizedErrorMessage = localizedErrorMessage;
    }

    /**
     * Builds a JSON object with only the non-null members, under the keys "match", "errorMessage"
     * and "localizedErrorMessage". With all three null the result is the empty object "{}". The
     * match is nested as the object its own toJSONObject returns. If a put throws, the error is
     * logged and the partly filled object is still returned.
     */
    protected JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if(this.match != null) {
                jsonObject.put("match", this.match.toJSONObject());
            }
            if(this.errorMessage != null) {
                jsonObject.put("errorMessage", this.errorMessage);
            }
            if(this.localizedErrorMessage != null) {
                jsonObject.put("localizedErrorMessage", this.localizedErrorMessage);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception: ", e);
        }
        return jsonObject;
    }

    /**
     * Serialises the object from toJSONObject to text; RensanorUnity passes this string to Unity
     * in its report-and-replay callback.
     */
    protected String toJSONString() {
        JSONObject jsonObject = toJSONObject();
        return (jsonObject != null) ? jsonObject.toString() : null;
    }
}
