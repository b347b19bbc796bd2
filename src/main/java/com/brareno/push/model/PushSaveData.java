package com.brareno.push.model;

/**
 * A registered local push, kept until it fires or is cancelled (serialised with Gson).
 */
public class PushSaveData {
	private int pushId;
	private long aliveTime; // absolute time in ms when the alarm fires
	private String jsonMessage;

	public PushSaveData(int pushId, long aliveTime, String jsonMessage) {
		this.pushId = pushId;
		this.aliveTime = aliveTime;
		this.jsonMessage = jsonMessage;
	}

	public long getAliveTime() {
		return aliveTime;
	}

	public String getJsonMessage() {
		return jsonMessage;
	}
}
