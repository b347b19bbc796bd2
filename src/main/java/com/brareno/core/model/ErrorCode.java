package com.brareno.core.model;

/**
 * 오류 타입을 정의한다.
 *
 * 
 */
public enum ErrorCode {
	/** 성공 **/
	API_OK("000"),

	/** 액세스 권한 검증 오류 */
	API_ERR_AUTH_APP("100"), 
	/**
	 * Auth codes run from 100 to 123 with gaps. A server code in a gap, such as "117" or "122",
	 * resolves to API_ERR_EXEC.
	 */
	API_ERR_AUTH_SSN_NOT_AVAILABLE("109"), 
	API_ERR_AUTH_MEMBER("110"), 
	API_ERR_AUTH_ADULT("111"), 
	API_ERR_AUTH_NEED_PASSWORD("112"), 
	API_ERR_AUTH_NOT_ADULT("113"), 
	API_ERR_AUTH_REGISTER_REQUIRE("114"), 
	API_ERR_AUTH_EXCEED_SSN_LIMIT("115"), 
	API_ERR_AUTH_SSN_PROVIDER_FAULT("118"), 
	API_ERR_AUTH_SSN_PREVENTION("119"), 
	/**
	 * Declared after 119 although its code is 116. Placement only affects lookup when two
	 * constants share a code.
	 */
	API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE("116"), 
	API_ERR_AUTH_ACCESS_TOKEN("120"), 
	API_ERR_REQUEST_VALIDATION("121"), 
	API_ERR_GAME_MERGE_SUSPEND("123"), 
	
	/** 회원가입 오류 */
	API_ERR_REGISTER_DUP_ACCOUNT("140"), 
	API_ERR_REGISTER_DUP_EMAIL("141"), 

	/** 캐시 및 퀘스트  */
	API_ERR_REQ_CASH_ACCOUNT_ALEADY_EXISTS("151"), 
	API_ERR_REQ_CASH_NOT_EXISTS("152"), 
	API_ERR_REQ_CASH_ONLY_CASH_AVAILABLE("153"), 
	API_ERR_EXEC_CASH_CHARGE_FAILED("154"), 
	API_ERR_REQ_CASH_NOT_ONLY_CASH_AVAILABLE("155"), 
	API_ERR_EXEC_CASH_CANCEL_FAILED("156"), 
	API_ERR_REQ_CASH_SHORTAGE("157"), 
	API_ERR_REQ_CASH_NOT_EXIST_ACHIEVEMENT("159"), 
	API_ERR_REQ_CASH_ACCOUNT_NOT_EXIST("160"), 
	API_ERR_REQ_CASH_ALEADY_GIVEN_FOR_ACHIEVEMENT("161"), 
	API_ERR_REQ_CASH_NOT_EXIST_ACHIEVEMENT_GIFT("162"), 
	API_ERR_EXEC_CASH_ACHIEVEMENT_FAILED("163"), 

	API_ERR_REQ_CASH_PRICE_LESS_THAN_ZERO("164"), 
	API_ERR_EXEC_CASH_QUEST_FAILED("165"), 
	API_ERR_REQ_DUP_QUEST("181"), 
	API_ERR_REQ_DISABLED_QUEST("182"), 
	API_ERR_REQ_DISABLED_TYPE_QUEST("183"), 
	API_ERR_REQ_NOT_EXIST_QUEST("184"), 

	/** 잘못된 파라미터 요청 */
	API_ERR_REQ_WRONG("200"), 
	API_ERR_REQ_DUP_EMAIL("201"), 
	API_ERR_REQ_DUP_NICKNAME("202"), 
	API_ERR_REQ_SNS_REGISTER("203"), 
	API_ERR_REQ_SNS_MAPPING_FRIENDS("204"), 
	API_ERR_REQ_ALREADY_FRIEND("205"), 
	API_ERR_REQ_INVALID_NICKNAME("206"), 
	API_ERR_REQ_SNS_DUP_POST("208"), 
	API_ERR_REQ_DUP_ACHIEVEMENT("211"), 
	API_ERR_REQ_DISABLED_ACHIEVEMENT("212"), 
	API_ERR_REQ_NON_LOCK_ACHIEVEMENT("213"), 
	
	/** 파트너 인증 오류 */
	API_ERR_PARTNER("250"),
	API_ERR_PARTNER_AUTHORITY("251"),
	API_ERR_INVALID_RECEIPT("260"),
	API_ERR_DUP_RECEIPT("261"),
	API_ERR_APPLE_SERVER("262"),
	API_ERR_APPLE_SOCKET("263"),
	API_ERR_ZERO_REMAINED("264"),
	
	/** 모바일 결제 오류 */
	API_ERR_MOBILE_SERVER("2000"), 
	API_ERR_NOT_EXIST_PRODUCT("2001"),
	API_ERR_ALREADY_HAVE_PRODUCT("2002"),
	API_ERR_MOBILE_GAMEAUTH("2003"),
	API_ERR_MOBILE_PAY("2004"),
	API_ERR_MOBILE_BUY("2005"),
	API_ERR_TRANSACTION_NOT_EXIST("2006"),
	API_ERR_TRANSACTION_EXPIRED("2007"),
	
	/** 회원 결제 정보 조회 오류 */
	API_ERR_NOT_EXIST_MEMBER_PAY_INFO("3000"),
	API_ERR_EXCEED_PAY_AMOUNT_APP("3001"),
	API_ERR_EXCEED_PAY_AMOUNT_PG("3002"),
	API_ERR_EXCEED_PAY_AMOUNT_MEMBER("3003"),

	/** 기능실행 */
	API_ERR_EXEC("300"), 


	/** 잘못된 Request 조회  */
	API_ERR_REQ_PATH("400"),
	
	/** 서비스 일시중단 오류 */
	API_ERR_DOWN_SVC("500"),
	
	/** 회원 잠금 오류 (1) */
	API_ERR_SLEEP_ACCOUNT("11124"),				/** 가입 미완료 오류 (휴면 계정상태) */
	API_ERR_UNREGISTER_ACCOUNT("11125"),		/** 가입 미완료 오류 (회원탈퇴 상태) */
	API_ERR_SUSPENDED_ACCOUNT("11126"),			/** 정지 회원으로 로그인 오류 */
	API_ERR_EXTRA_PASSWORD_ACCOUNT("11127"),	/** 인증 미완료 회원 로그인 오류 */
	API_ERR_FRAUD_CHILD_ACCOUNT("11132"),		/** 중복가입 회원이 상위회원으로 로그인 오류 */
	API_ERR_FRAUD_ACCOUNT("11133"), 			/** 중복가입 회원 때문에 패스워드 찾기 오류 */
	API_ERR_BLOCK_GAME_ACCOUNT("11136"),		/** 게임 블럭이 설정되었을 경우  */
	
	/** 회원 잠금 오류 (2) */
	API_ERR_REQ_RESTRICTED_EMAIL("12102"),				/** Email 생성 금지문자 허용 오류 */
	API_ERR_REQ_ILLEGAL_EMAIL("10100"), 				/** Email 이 형식 위반 오류 */ 
	API_ERR_REQ_ILLEGAL_EMAIL_MIN("10101"), 			/** Email 최소길이 위반 오류 */ 
	API_ERR_REQ_ILLEGAL_EMAIL_MAX("10102"), 			/** Email 최대길이 위반 오류 */ 
	API_ERR_WRONG_PASSWORD_COUNT_EXCEEDED("11114"), 	/** Password 입력 위반회수 오류 */
	API_ERR_RESTRICTED_ABUSE_ACCOUNT("11116"),			/** PlusLogin 이 악성로그인 오류 */
	API_ERR_REQ_ILLEGAL_PASSWORD("10120"), 				/** Password 형식을 위반한 오류 */ 
	API_ERR_REQ_ILLEGAL_PASSWORD_MIN("10121"), 			/** Password 길이가 부족한 오류 */ 
	API_ERR_REQ_ILLEGAL_PASSWORD_MAX("10122"), 			/** Password 길이가 너무 긴 오류 */ 
	API_ERR_REQ_ILLEGAL_PASSWORD_NSEQUENCE("10123"), 	/** Password 연속된 문자가 위반된 오류 */ 
	API_ERR_REQ_ILLEGAL_PASSWORD_NREPEAT("10124"), 		/** Password 반복된 문자가 위반된 오류 */ 
	API_ERR_REQ_ILLEGAL_NICKNAME("10140"), 				/** Nickname 문자형식 위반 오류 */ 
	API_ERR_REQ_ILLEGAL_NICKNAME_MIN("10141"), 			/** Nickname 길이가 부족한 오류 */
	API_ERR_REQ_ILLEGAL_NICKNAME_MAX("10142"), 			/** Nickname 길이가 너무 긴 오류 */
	API_ERR_REQ_ILLEGAL_NICKNAME_NNUM("10143"), 		/** Nickname 숫자만으로 입력된 오류 */
	API_ERR_REQ_ILLEGAL_NICKNAME_NNUMREPEAT("10144"), 	/** Nickname 숫자만으로 연속 입력된 오류 */
	API_ERR_REQ_ILLEGAL_NICKNAME_NCONSONANT_VOWEL("10145"),	/** Nickname 자음, 모음만 입력된 오류 */
	API_ERR_NICKNAME_CHANGE_EXCEEDED("12106"),			/** Nickname 재도전 오류 */
	
	/** 라이브러리 자체 에러(서버 Error code 가 없는 것) */
	API_ERR_EMPTY_PARAMETER("-1003"),
	API_ERR_USING_NONCONSUMABLE("-1004"),
	
	/** 결제 처리 오류 = 20000~21000 */
	
	/** 결제 처리 공통 */
	API_ERR_PAY_USER_CANCEL("20000"),				/** 결제취소 */
	API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE("20001"),	/** 판매되지 않은 아이템 */
	API_ERR_PAY_GOOGLE_NOT_SUPPORTED("20010"),			/** 결제 API 지원 불가 */
	API_ERR_PAY_GOOGLE_DEVELOPER("20011"),				/** 개발자 오류 */
	API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED("20012"),			/** 구매 기록이 없는 상품의 consume 시도 */
	/**
	 * Shares "20012" with the constant above, so getErrorCode("20012") always returns
	 * API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED and never this constant.
	 */
	API_ERR_PAY_GOOGLE_ERROR("20012"),				/** 알 수 없는 Google 응답 오류 */
	API_ERR_PAY_VERIFY("20013"),					/** Receipt 실패 */

	API_ERR_PAY_PPSVR_INTERNAL_ERROR("20014"),		/** Google 영수증 검증 실패 */
	API_ERR_PAY_LIMIT_EXCEED("20015"),
	API_ERR_TIMEOUT("20017"),						/** 결제 대기 시간 초과 */
	API_ERR_DUPLICATED_ASYNCPROCESS("20016"),		/** Already In Progress */
	API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED("20020"),	/** 이미 구매한 상품 */
	API_ERR_PAY_GOOGLE_UNKNOWN("20021"),			/** 알 수 없는 결제 오류 */
	API_ERR_PAY_NEED_VERIFY("20022"),				/**<<< 삼성 인증을 거쳐야 하는 유저 (결제 불가) */
	API_ERR_PAY_NOT_FIRST("20023"),					/**<<< 첫결제 할 수 없는 유저 (시즌권 등) */
	API_ERR_NEED_PERSON_CERT("20024"),				/**<<< 개인 인증이 필요한 유저 (결제 불가) */
	API_ERR_SHOW_DIAG_FAIL("20025"),				/**<<< 광고 다이얼로그 show Fail */

	/* T Store 관련 */
	API_ERR_PAY_TSTORE_ERROR("20030"),
	
	/* OneStore 관련 */
	API_ERR_PAY_ONESTORE_ERROR("20040"),				/** 일반에러 */
	API_ERR_PAY_ONESTORE_RESPONSE_NULL("20041"),			/** 결제응답 데이터 null */
	API_ERR_PAY_ONESTORE_RESULT_FAIL("20042"),			/** 결제응답 상품구매 요청 FAIL */
	API_ERR_PAY_ONESTORE_INVAILD_PPSDK("20043"),		/** 결제응답 PPSDK 정보 불일치 */
	API_ERR_PAY_ONESTORE_VERIFY_ERROR("20044"),			/** 결제검증 응답 FAIL */
	API_ERR_PAY_ONESTORE_PRODUCT_VERIFY_ERROR("20045"),	/** 결제검증 응답 data의 productcode 상이 */
	API_ERR_PAY_ONESTORE_FAIL("20046"),					/** 결제시도 FAIL */
	API_ERR_PAY_ONESTORE_DUPLICATE("20047"),			/** 트랜잭션 오류 응답 */
	API_ERR_PAY_ONESTORE_APP_SETTING_ERROR("20048"),	/** 원스토어 APP id 누락 */
	API_ERR_PAY_ONESTORE_PAY_LIMIT_ERROR("20049"),		/** Debug app 결제 사용 */
	
	API_ERR_PAY_ONESTORE_USERCANCEL_V5("20051"),					/** 결제 실패 1, OneStore V5 */
	API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5("20052"),			/** 결제 실패 2, OneStore V5 */
	API_ERR_PAY_ONESTORE_BILLING_UNAVAILABLE_V5("20053"),			/** 결제 실패 3, OneStore V5 */
	API_ERR_PAY_ONESTORE_ITEM_UNAVAILABLE_V5("20054"),				/** 결제 실패 4, OneStore V5 */
	API_ERR_PAY_ONESTORE_DEVLOPER_ERR_V5("20055"),					/** 결제 실패 5, OneStore V5 */
	API_ERR_PAY_ONESTORE_ERR_V5("20056"),							/** 결제 실패 6, OneStore V5 */
	API_ERR_PAY_ONESTORE_ALREADY_OWNED_V5("20057"),					/** 결제 실패 7, OneStore V5 */
	API_ERR_PAY_ONESTORE_NOT_OWNED_V5("20058"),						/** 결제 실패 8, OneStore V5 */
	API_ERR_PAY_ONESTORE_FAIL_V5("20059"),							/** 결제 실패 9, OneStore V5 */
	API_ERR_PAY_ONESTORE_NEED_LOGIN_V5("20060"),					/** 결제 실패 10, OneStore V5 */
	API_ERR_PAY_ONESTORE_NEED_UPDATE_V5("20061"),					/** 결제 실패 11, OneStore V5 */
	API_ERR_PAY_ONESTORE_SECURITY_ERR_V5("20062"),					/** 결제 실패 12, OneStore V5 */
	API_ERR_PAY_ONESTORE_DATA_PARSING_V5("20063"),					/** 결제 실패 13, OneStore V5 */
	API_ERR_PAY_ONESTORE_SIGNATURE_VERIFICATION_V5("20064"),		/** 결제 실패 14, OneStore V5 */
	API_ERR_PAY_ONESTORE_ILLEGAL_ARGUMENT_V5("20065"),				/** 결제 실패 15, OneStore V5 */
	API_ERR_PAY_ONESTORE_UNDEFINED_CODE_V5("20066"),				/** 결제 실패 16, OneStore V5 */
	API_ERR_PAY_ONESTORE_SIGNATURE_NOT_VALIDEATION_V5("20067"),		/** 결제 실패 17, OneStore V5 */
	API_ERR_PAY_ONESTORE_UNKNOWN_V5("20068"),						/** 결제 실패 18, OneStore V5 */
	API_ERR_PAY_ONESTORE_BINDING_FAIL_V5("20069"),					/** 결제 실패 19, OneStore V5 */
    API_ERR_PAY_ONESTORE_CLIENT_NULL_FAIL_V5("20070"),
    
    API_ERR_PPCORE_EMPTY("20080"),
	API_ERR_PPIMPL_EMPTY("20081"),
	API_ERR_PPCORE_PPIMPL_EMPTY("20082"),
	API_ERR_VALIDINSTANCE_EXCEPTION("20083"),
	ANR_INSTANCE_ERR("20084"), //Android ANR  
    /**
     * Its code 20050 is lower than its neighbours' codes. Placement has no effect on lookup
     * because no other constant uses this code.
     */
    API_ERR_PAY_VERIFY_TIMEOUT("20050"),
    
	API_ERR_CAMPAIGN("21000"),
	API_ERR_CONDITION("21001"),

	/** 알 수 없는 오류 */
	API_ERR_UNKNOWN("999");

	/**
	 * Compared as text, so leading zeros and signs are significant, as in "000" and "-1003".
	 */
	public String code;

	/**
	 * Stores the code exactly as given. Nothing enforces uniqueness, which is why two constants
	 * can share "20012".
	 */
	private ErrorCode(String code) {
		this.code = code;
	}

	/**
	 * Scans in declaration order and compares codes as exact strings. The first constant holding a
	 * code wins, and "0" does not match "000". A null or unlisted code falls through the loop.
	 */
	public static ErrorCode getErrorCode(String code) {
		for (ErrorCode err : ErrorCode.values())
			if (err.code.equals(code))
				return err;

		// Unmatched codes map to API_ERR_EXEC ("300"), not API_ERR_UNKNOWN ("999"). For example
		// "117", which falls in a gap of the auth range, comes back as API_ERR_EXEC.
		return API_ERR_EXEC;
	}
}
