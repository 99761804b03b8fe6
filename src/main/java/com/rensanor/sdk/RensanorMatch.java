package com.rensanor.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The match the game plays, as the Rensanor app or web app started it.
 *
 */

public class RensanorMatch {

	private static final String TAG = "RensanorMatch";

	private boolean isFromWebapp;
	private long gameId;
	private long matchId;
	private long playId;
	private String startLevel;
	private long seed0;
	private long seed1;
	private long seed2;
	private long participantId;
	private String participantName;
	private String participantProfilePicture;
	private long startDate;
	private long userKey;
	private String participants;
	private boolean isPublic;
	private long maxParticipants;
	private String currencyString;
	private String stake;
	private String customStake;
	private String totalPot;
	private String at;
	private String gameSettings;
	private String replaySettings;
	private long scoreValue;
	private String scoreString;
	private boolean isReportingAndReplaying;

	protected RensanorMatch() {
	}

	protected RensanorMatch(JSONObject jsonObject) {
		isFromWebapp = JsonUtils.getBoolean(jsonObject, "isFromWebapp");
		gameId = JsonUtils.getLong(jsonObject, "gameId");
		matchId = JsonUtils.getLong(jsonObject, "matchId");
		playId = JsonUtils.getLong(jsonObject, "playId");
		startLevel = JsonUtils.getString(jsonObject, "startLevel");
		seed0 = JsonUtils.getLong(jsonObject, "seed0");
		seed1 = JsonUtils.getLong(jsonObject, "seed1");
		seed2 = JsonUtils.getLong(jsonObject, "seed2");
		participantId = JsonUtils.getLong(jsonObject, "participantId");
		participantName = JsonUtils.getString(jsonObject, "participantName");
		participantProfilePicture = JsonUtils.getString(jsonObject, "participantProfilePicture");
		startDate = JsonUtils.getLong(jsonObject, "startDate");
		userKey = JsonUtils.getLong(jsonObject, "userKey");
		participants = JsonUtils.getString(jsonObject, "participants");
		isPublic = JsonUtils.getBoolean(jsonObject, "isPublic");
		maxParticipants = JsonUtils.getLong(jsonObject, "maxParticipants");
		currencyString = JsonUtils.getString(jsonObject, "currencyString");
		stake = JsonUtils.getString(jsonObject, "stake");
		customStake = JsonUtils.getString(jsonObject, "customStake");
		totalPot = JsonUtils.getString(jsonObject, "totalPot");
		at = JsonUtils.getString(jsonObject, "at");
		gameSettings = JsonUtils.getString(jsonObject, "gameSettings");
		replaySettings = JsonUtils.getString(jsonObject, "replaySettings");
		scoreValue = JsonUtils.getLong(jsonObject, "scoreValue");
		scoreString = JsonUtils.getString(jsonObject, "scoreString");
		isReportingAndReplaying = JsonUtils.getBoolean(jsonObject, "isReportingAndReplaying");
	}

	protected JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("isFromWebapp", isFromWebapp);
			jsonObject.put("gameId", gameId);
			jsonObject.put("matchId", matchId);
			jsonObject.put("playId", playId);
			jsonObject.put("startLevel", startLevel);
			jsonObject.put("seed0", seed0);
			jsonObject.put("seed1", seed1);
			jsonObject.put("seed2", seed2);
			jsonObject.put("participantId", participantId);
			jsonObject.put("participantName", participantName);
			jsonObject.put("participantProfilePicture", participantProfilePicture);
			jsonObject.put("startDate", startDate);
			jsonObject.put("userKey", userKey);
			jsonObject.put("participants", participants);
			jsonObject.put("isPublic", isPublic);
			jsonObject.put("maxParticipants", maxParticipants);
			jsonObject.put("currencyString", currencyString);
			jsonObject.put("stake", stake);
			jsonObject.put("customStake", customStake);
			jsonObject.put("totalPot", totalPot);
			jsonObject.put("at", at);
			jsonObject.put("gameSettings", gameSettings);
			jsonObject.put("replaySettings", replaySettings);
			jsonObject.put("scoreValue", scoreValue);
			jsonObject.put("scoreString", scoreString);
			jsonObject.put("isReportingAndReplaying", isReportingAndReplaying);
		} catch (JSONException e) {
			Log.e(TAG, "Exception: ", e);
		}
		return jsonObject;
	}

	protected String toJSONString() {
		return toJSONObject().toString();
	}

	public boolean getReplayable() {
		return new RensanorReplaySettings(replaySettings).getReplayable();
	}

	public boolean getIsFromWebapp() {
		return isFromWebapp;
	}

	public long getMatchId() {
		return matchId;
	}

	public long getPlayId() {
		return playId;
	}

	public long getParticipantId() {
		return participantId;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getUserKey() {
		return userKey;
	}

	public String getAT() {
		return at;
	}

	public long getScoreValue() {
		return scoreValue;
	}

	public String getScoreString() {
		return scoreString;
	}

	public boolean getIsReportingAndReplaying() {
		return isReportingAndReplaying;
	}

	protected void setIsFromWebapp(boolean isFromWebapp) {
		this.isFromWebapp = isFromWebapp;
	}

	protected void setGameId(long gameId) {
		this.gameId = gameId;
	}

	protected void setMatchId(long matchId) {
		this.matchId = matchId;
	}

	protected void setPlayId(long playId) {
		this.playId = playId;
	}

	protected void setStartLevel(String startLevel) {
		this.startLevel = startLevel;
	}

	protected void setSeed0(long seed0) {
		this.seed0 = seed0;
	}

	protected void setSeed1(long seed1) {
		this.seed1 = seed1;
	}

	protected void setSeed2(long seed2) {
		this.seed2 = seed2;
	}

	protected void setParticipantId(long participantId) {
		this.participantId = participantId;
	}

	protected void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	protected void setParticipantProfilePicture(String participantProfilePicture) {
		this.participantProfilePicture = participantProfilePicture;
	}

	protected void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	protected void setUserKey(long userKey) {
		this.userKey = userKey;
	}

	protected void setParticipants(String participants) {
		this.participants = participants;
	}

	protected void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	protected void setMaxParticipants(long maxParticipants) {
		this.maxParticipants = maxParticipants;
	}

	protected void setCurrencyString(String currencyString) {
		this.currencyString = currencyString;
	}

	protected void setStake(String stake) {
		this.stake = stake;
	}

	protected void setCustomStake(String customStake) {
		this.customStake = customStake;
	}

	protected void setTotalPot(String totalPot) {
		this.totalPot = totalPot;
	}

	protected void setAT(String at) {
		this.at = at;
	}

	protected void setGameSettings(String gameSettings) {
		this.gameSettings = gameSettings;
	}

	protected void setReplaySettings(String replaySettings) {
		this.replaySettings = replaySettings;
	}

	protected void setScoreValue(long scoreValue) {
		this.scoreValue = scoreValue;
	}

	protected void setScoreString(String scoreString) {
		this.scoreString = scoreString;
	}

	protected void setIsReportingAndReplaying(boolean isReportingAndReplaying) {
		this.isReportingAndReplaying = isReportingAndReplaying;
	}
}
