package com.brareno.core.model;

import java.io.Serializable;

/**
 * Fields common to every member the server returns. The fields are package-private so that
 * Member.clone can copy them by reflection.
 */
public class BasicMember implements Serializable {
	private static final long serialVersionUID = 1L;

	long memberId;

	String nickname;

	public long getMemberId() {
		return memberId;
	}

	public String getNickname() {
		return nickname;
	}
}
