package com.brareno.core.model;

/**
 * A maintenance notice (banner detail): title and body shown to the player.
 */
public class Inspection {
	private String title;
	private String body;

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}
}
