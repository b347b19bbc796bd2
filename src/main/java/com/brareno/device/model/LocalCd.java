package com.brareno.device.model;

/**
 * Language codes the server knows (local_cd), by ISO 639-1 language.
 */
public enum LocalCd {
	KOR("ko"),
	ENG("en"),
	JPN("ja"),
	CHN("zh");

	public final String langCd;

	LocalCd(String langCd) {
		this.langCd = langCd;
	}

	/** ENG for a language without its own code. */
	public static LocalCd getLocalCdByLangCd(String langCd) {
		for (LocalCd cd : values()) {
			if (cd.langCd.equalsIgnoreCase(langCd)) {
				return cd;
			}
		}
		return ENG;
	}
}
