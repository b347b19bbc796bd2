/*
 * Serializable holder for authentication flags: whether adult authentication is required, whether
 * profile access is limited, a token, a list of IDs and a limit count. Each value is stored and
 * read through its own accessor pair, and getPmangidListStr gives the ID list as one comma-joined
 * string.
 */
package com.brareno.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * 인증 정보
 * 
 */
public class AuthInfo implements Serializable {
	private static final long serialVersionUID = 5309364721203210844L; 

    /** 성인인증 필요여부 */
    private boolean requireAdultAuth;
    
    /** 프로필 접근 제한여부 */
    private boolean pmangidLimit;

    /** token */
	private String token;
	
	/** ppids */
	private List<String> pmangidList;
    
    /** 제한횟수 */
    private int limitCount;
	

	public boolean getRequireAdultAuth() {
		return requireAdultAuth;
	}

	public void setRequireAdultAuth(boolean requireAdultAuth) {
		this.requireAdultAuth = requireAdultAuth;
	}

	public boolean getPmangidLimit() {
		return pmangidLimit;
	}

	public void setPmangidLimit(boolean pmangidLimit) {
		this.pmangidLimit = pmangidLimit;
	}

	public List<String> getPmangidList() {
		return pmangidList;
	}

	public void setPmangidList(List<String> pmangidList) {
		this.pmangidList = pmangidList;
	}

	/**
	 * Builds on List.toString: for a list of "a" and "b" that gives "[a, b]", and removing the
	 * brackets and ", " separators leaves "a,b"; a null list returns "" rather than "null".
	 */
	public String getPmangidListStr() {
		if(this.pmangidList != null){
			return this.pmangidList.toString().replace("[", "").replace("]", "").replace(", ", ",");
		}
		return "";
	}

	public String token() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	@Override
	public String toString() {
		return "AuthInfo - requireAdultAuth=" + requireAdultAuth + ", pmangidLimit=" + pmangidLimit + ", token=" + token + ", pmangidList=" + pmangidList + ", limitCount:" + limitCount + "]";
	}
}
