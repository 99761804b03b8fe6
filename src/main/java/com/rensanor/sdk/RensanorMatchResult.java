package com.rensanor.sdk;

import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a match, final or ongoing, as it is reported to Rensanor.
 *
 */

public class RensanorMatchResult {

	private static final String TAG = "RensanorMatchResult";

	private Map<String, String> result;
	private long scoreValue;
	private String scoreString;
	private boolean isReportAndReplay;
	private boolean ndb;
	private long counter;
	private long matchId;
	private long playId;
	private boolean finishedResult;
	private long participantId;
	private long userKey;
	private String autoLossReason;
	private String at;
	private boolean isRensanorDevelopmentMode;
	private String gameStateString;
	private boolean fromWebapp;
	private long startDate;

	public RensanorMatchResult() {
		this.result = new HashMap<String, String>();
		this.startDate = System.currentTimeMillis();
	}

	public RensanorMatchResult(long scoreValue, String scoreString) {
		this();
		this.scoreValue = scoreValue;
		this.scoreString = scoreString;
		result.put(Rensanor.EXTRA_SCORE_VALUE, "" + scoreValue);
		if (scoreString != null) {
			result.put(Rensanor.EXTRA_SCORE_STRING, scoreString);
		}
	}

	public RensanorMatchResult(Map<String, String> score) {
		this();
		this.result = score;
		this.scoreValue = score.containsKey(Rensanor.EXTRA_SCORE_VALUE) ? Long.parseLong(score.get(Rensanor.EXTRA_SCORE_VALUE)) : -1;
		this.scoreString = score.get(Rensanor.EXTRA_SCORE_STRING);
	}

	public RensanorMatchResult(JSONObject jsonObject) {
		result = JsonUtils.toMap(jsonObject.optString("result"));
		scoreValue = JsonUtils.getLong(jsonObject, "scoreValue");
		scoreString = JsonUtils.getString(jsonObject, "scoreString");
		isReportAndReplay = JsonUtils.getBoolean(jsonObject, "isReportAndReplay");
		ndb = JsonUtils.getBoolean(jsonObject, "ndb");
		counter = JsonUtils.getLong(jsonObject, "counter");
		matchId = JsonUtils.getLong(jsonObject, "matchId");
		playId = JsonUtils.getLong(jsonObject, "playId");
		finishedResult = JsonUtils.getBoolean(jsonObject, "finishedResult");
		participantId = JsonUtils.getLong(jsonObject, "participantId");
		userKey = JsonUtils.getLong(jsonObject, "userKey");
		autoLossReason = JsonUtils.getString(jsonObject, "autoLossReason");
		at = JsonUtils.getString(jsonObject, "at");
		isRensanorDevelopmentMode = JsonUtils.getBoolean(jsonObject, "isRensanorDevelopmentMode");
		gameStateString = JsonUtils.getString(jsonObject, "gameStateString");
		fromWebapp = JsonUtils.getBoolean(jsonObject, "fromWebapp");
		startDate = JsonUtils.getLong(jsonObject, "startDate");
	}

	protected JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", new JSONObject(result));
			jsonObject.put("scoreValue", scoreValue);
			jsonObject.put("scoreString", scoreString);
			jsonObject.put("isReportAndReplay", isReportAndReplay);
			jsonObject.put("ndb", ndb);
			jsonObject.put("counter", counter);
			jsonObject.put("matchId", matchId);
			jsonObject.put("playId", playId);
			jsonObject.put("finishedResult", finishedResult);
			jsonObject.put("participantId", participantId);
			jsonObject.put("userKey", userKey);
			jsonObject.put("autoLossReason", autoLossReason);
			jsonObject.put("at", at);
			jsonObject.put("isRensanorDevelopmentMode", isRensanorDevelopmentMode);
			jsonObject.put("gameStateString", gameStateString);
			jsonObject.put("fromWebapp", fromWebapp);
			jsonObject.put("startDate", startDate);
		} catch (JSONException e) {
			Log.e(TAG, "Exception: ", e);
		}
		return jsonObject;
	}

	protected String toJSONString() {
		return toJSONObject().toString();
	}

	protected String toEncodedString() {
		return Base64Encoder.encode(toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Hex SHA-256 of the JSON text, sent beside it
	 */
	protected String getResultHash() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(toJSONString().getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Key of the stored copy of this result
	 */
	protected String getId() {
		return matchId + "_" + playId + "_" + startDate;
	}

	public Map<String, String> getResult() {
		return result;
	}

	public long getScoreValue() {
		return scoreValue;
	}

	public String getScoreString() {
		return scoreString;
	}

	public boolean getIsReportAndReplay() {
		return isReportAndReplay;
	}

	public boolean getIsRensanorDevelopmentMode() {
		return isRensanorDevelopmentMode;
	}

	public long getStartDate() {
		return startDate;
	}

	protected void setReplayMode(boolean isReportAndReplay) {
		this.isReportAndReplay = isReportAndReplay;
	}

	protected void setNdb(boolean ndb) {
		this.ndb = ndb;
	}

	protected void setCounter(long counter) {
		this.counter = counter;
	}

	protected void setMatchId(long matchId) {
		this.matchId = matchId;
	}

	protected void setPlayId(long playId) {
		this.playId = playId;
	}

	protected void setFinishedResult(boolean finishedResult) {
		this.finishedResult = finishedResult;
	}

	protected void setParticipantId(long participantId) {
		this.participantId = participantId;
	}

	protected void setUserKey(long userKey) {
		this.userKey = userKey;
	}

	protected void setAutoLossReason(String autoLossReason) {
		this.autoLossReason = autoLossReason;
	}

	protected void setAt(String at) {
		this.at = at;
	}

	protected void setIsRensanorDevelopmentMode(boolean isRensanorDevelopmentMode) {
		this.isRensanorDevelopmentMode = isRensanorDevelopmentMode;
	}

	protected void setGameStateString(String gameStateString) {
		this.gameStateString = gameStateString;
	}

	protected void setFromWebapp(boolean fromWebapp) {
		this.fromWebapp = fromWebapp;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RensanorMatchResult)) {
			return false;
		}
		RensanorMatchResult otherResult = (RensanorMatchResult) other;
		return matchId == otherResult.matchId && participantId == otherResult.participantId;
	}

	@Override
	public int hashCode() {
		return (int) (matchId * 31 + participantId);
	}
}
