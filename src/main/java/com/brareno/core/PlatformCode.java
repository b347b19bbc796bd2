package com.brareno.core;

/**
 * External login platforms, in the order of PPProperties.PPPlatformCode. platformCode is the
 * user type the customer center is given.
 */
public enum PlatformCode {
	KAKAO("KAKAO"),
	T_GAME_CENTER("T_GAME_CENTER"),
	DAUM("DAUM"),
	NAVER("NAVER"),
	BAND("BAND");

	public final String platformCode;

	PlatformCode(String platformCode) {
		this.platformCode = platformCode;
	}
}
