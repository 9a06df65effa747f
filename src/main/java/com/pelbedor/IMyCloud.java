/*
 * Declares the leaderboard, mail, notice, sales, extra data, name, user data and code calls a game
 * makes. Each call answers through one of three listener types, and the file also holds the
 * result, language and contact enums they use.
 */
package com.pelbedor;

/**
 * The cloud API as a game sees it; IvyCloud is its implementation.
 */
public interface IMyCloud {

	/**
	 * onFailure gets a numeric code as text, such as "10002" or "10003" from
	 * IvyHttpReceiveHandler.
	 */
	interface OnDataLoadedListener {
		void onSuccess(String data);
		void onFailure(String code);
	}

	interface OnSubmitListener {
		void onResult(SUBMIT_RESULT result);
	}

	interface OnVerifiedListener {
		void onVerified(boolean verified);
	}

	enum SUBMIT_RESULT {
		SUCCESS, FAILURE;

		/**
		 * The server answers "1" for success; anything else is a failure.
		 */
		public static SUBMIT_RESULT parseString(String result) {
			// A null or padded answer such as "1 " is a failure; only the exact text matches.
			return "1".equals(result) ? SUCCESS : FAILURE;
		}
	}

	enum LANG_CODE {
		EN("en"), ZH_CN("zh-CN"), ZH_TW("zh-TW"), JA("ja"), KO("ko"), DE("de"), FR("fr"), ES("es"), PT("pt"), RU("ru");

		private final String code;

		LANG_CODE(String code) {
			this.code = code;
		}

		/**
		 * Maps a device language code such as "en", "en-US" or "zh-CN": the exact code first, then
		 * the first one of the same language, else EN.
		 */
		public static LANG_CODE parse(String code) {
			// null is read as an empty code, which matches no entry and falls through to EN.
			String c = (code == null ? "" : code);
			for (LANG_CODE l : values()) {
				if (l.code.equalsIgnoreCase(c)) {
					return l;
				}
			}
			// Worked case: "zh-HK" has no exact entry, and its language "zh" first matches ZH_CN,
			// which is declared before ZH_TW. "en-US" gives EN the same way.
			String language = c.split("-")[0];
			for (LANG_CODE l : values()) {
				if (l.code.split("-")[0].equalsIgnoreCase(language)) {
					return l;
				}
			}
			return EN;
		}

		@Override
		public String toString() {
			// Returns the code itself, so a LANG_CODE can go straight into a request or be
			// compared with getLangCode's text.
			return code;
		}
	}

	enum CONTACT_TYPE {
		EMAIL, PHONE, OTHER
	}

	String getUID();
	void signInCloud(String id, OnDataLoadedListener listener);
	void showLeaderBoards(String tag);
	void showAllLeaderBoards();
	/**
	 * This form gives no result back; the next one reports SUCCESS or FAILURE.
	 */
	void submitScore(String tag, long score);
	void submitScore(String tag, long score, String data, OnSubmitListener listener);
	void requestLeaderBoardsData(String tag, int start, int end, OnDataLoadedListener listener);
	void requestPreWeekLeaderBoardsData(String tag, int start, int end, OnDataLoadedListener listener);
	void requestAllLeaderBoardsData(int start, int end, OnDataLoadedListener listener);
	void requestLeaderBoardsCount(String tag, OnDataLoadedListener listener);
	void requestLeaderBoardsTitle(String tag, String lang, OnDataLoadedListener listener);
	void requestAllLeaderBoardsTitles(String lang, OnDataLoadedListener listener);
	void feedbackCloud(CONTACT_TYPE type, String contact, String data, OnDataLoadedListener listener);
	void requestMail(int start, int end, OnDataLoadedListener listener);
	void requestHasNewMail(OnVerifiedListener listener);
	void verifyMail(int mailID, OnVerifiedListener listener);
	void requestNotice(OnDataLoadedListener listener);
	void setOnSalesClick(Facade.ICallbackListener l);
	void requestSales(int idx, boolean autoShowDialog, OnDataLoadedListener listener);
	void requestSales(int idx, LANG_CODE lang, boolean autoShowDialog, OnDataLoadedListener listener);
	void requestMSecTime(OnDataLoadedListener listener);
	void requestExtra(int version, OnDataLoadedListener listener);
	void requestExtra(int version, String key, OnDataLoadedListener listener);
	void requestName(OnDataLoadedListener listener);
	void submitName(String name, OnSubmitListener listener);
	void requestUserData(OnDataLoadedListener listener);
	/**
	 * The isEncoded flag on reading should match the encode flag used when saving. The test pairs
	 * the one-argument forms with each other, and false with false.
	 */
	void requestUserData(boolean isEncoded, OnDataLoadedListener listener);
	void saveUserData(String data, OnSubmitListener listener);
	void saveUserData(String data, boolean encode, OnSubmitListener listener);
	void verifyCode(String code, OnVerifiedListener listener);
}
