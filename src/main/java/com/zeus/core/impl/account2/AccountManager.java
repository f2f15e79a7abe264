/*
 * Keeps the signed-in account and talks to the account server. Each request helper builds a JSON
 * body tagged with the app package and hands it to ServerApi. Login and register successes come
 * back through the listener and task classes. Those classes call handleAccountInfo to settle age
 * and real-name state, then submitAge and saveAccountCache, and finally set currentAccount. init
 * restores currentAccount from the cache, and clearAccount wipes it along with the stored
 * real-name flag and age.
 */
package com.zeus.core.impl.account2;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.zeus.account.impl.ZeusAccountInfo;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.impl.model.AccountInfoModel;
import com.zeus.core.impl.crypto.PasswordCipher;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.account3.AccountRegisterDialog;
import com.zeus.core.impl.account3.LoginDialog;
import com.zeus.core.impl.base.net.Callback;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.database.AccountRecordDao;
import com.zeus.core.impl.tracking.RealNameTracker;
import com.zeus.core.impl.net.ServerApi;
import com.zeus.core.impl.realname.IdCardParser;
import com.zeus.core.impl.realname.RealNameManager;
import com.zeus.core.impl.security.SecurityAnswer;
import com.zeus.core.impl.security.SecurityQuestion;
import com.zeus.core.impl.security.SecurityQuestionBank;
import com.zeus.ads.api.utils.NumberUtils;
import com.zeus.log.api.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountManager {

	static final String TAG = "AccountManager";
	/**
	 * current account
	 */
	static ZeusAccountInfo currentAccount;
	/**
	 * Set by resolveAge: true when the last nonempty id had the test prefix, false for any other
	 * nonempty id, and left unchanged for null or empty ids.
	 */
	private static boolean testAccount;
	/**
	 * get current account object
	 */
	public static ZeusAccountInfo getCurrentAccount(){
		return currentAccount;
	}

	public static void init(){
		LogUtils.d(TAG, "[AccountManager int] ");
		// Restores the account saved by an earlier success; until this runs or a login completes,
		// getCurrentAccount returns null.
		currentAccount = loadAccountCache();
	}

	/**
	 * Resolves the account age, -1 if unknown
	 * 1，Assignment
	 * 2，Get age from serial rule
	 */
	private static int resolveAge(ZeusAccountInfo accountInfo){
		// A stored age is used only when the account is already real-name and the age is zero or
		// more; otherwise the age comes from the id. Ids with the test prefix count as real-name
		// with age 18. Other ids are split on underscores: "abc_25_x" gives abc, 25, x, and if
		// NumberUtils.isNumber accepts "25" the account is marked real-name and 25 is returned.
		// This may flip the caller's object to real-name.
		if(accountInfo!=null){
			if(accountInfo.isRealName()&&accountInfo.getAge()>=0){
				return accountInfo.getAge();
			}
			final String accountId=accountInfo.getAccountId();
			if(!TextUtils.isEmpty(accountId)){
				if(accountId.startsWith("zeus_test_")){
					accountInfo.setRealName(true);
					testAccount=true;
					return 18;
				}  else {
					testAccount=false;
				}

				String[] aids=accountId.split("_");
				if(aids.length>=2&& NumberUtils.isNumber(aids[1])){
					accountInfo.setRealName(true);
					return NumberUtils.parseInt(aids[1]);
				}
			}
		}
		// -1 means unknown: null info, an empty id, or an id whose second part is missing or not
		// numeric.
		return -1;

	}
	public static boolean isSupported(){
		return true;
	}

	public static void requestActivity(){
		ZeusPlatform.getInstance().getActivity();
	}

	public static void clearAccount() {
		// Memory, cache, the real-name flag and the age are reset together, so a later init does
		// not bring the old account back.
		currentAccount=null;
		deleteCachedAccount();
		RealNameManager.saveCertifiedFlag(false);
		RealNameManager.setAge(0);
	}

	private static List<SecurityQuestion> parseSecurityQuestions(String response) {
		// Expects a JSON array of objects carrying questionId, and an empty response gives an
		// empty list. Entries that are not objects, or whose id SecurityQuestionBank does not know
		// (a missing id reads as -1), are skipped, so [{"questionId":3},7] yields at most one
		// question.
		List<SecurityQuestion> questions = new ArrayList<>();
		if (TextUtils.isEmpty(response)) {
			return questions;
		}
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				if (object == null) {
					continue;
				}
				SecurityQuestion question = SecurityQuestionBank.findById(object.optInt("questionId", -1));
				if (question != null) {
					questions.add(question);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is logged, and the questions read before the failure are still
			// returned.
			LogUtils.e(TAG, "[parseSecurityQuestions error] " + e.getMessage());
		}
		return questions;
	}

	static void saveAccountCache(ZeusAccountInfo accountInfo) {
		// A null account is ignored and cache errors are swallowed, so a failed save only means
		// the account is not restored by the next init.
		if (accountInfo != null) {
			try {
				ZeusCache.getInstance().saveObject("core_account_info_cache", accountInfo);
			} catch (Exception ignored) {}
		}
	}

	/**
	 * The account saveAccountCache kept at an earlier login, null if none
	 */
	private static ZeusAccountInfo loadAccountCache() {
		try {
			String json = ZeusCache.getInstance().getString("core_account_info_cache");
			// Any read or parse failure counts as no cached account.
			return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, ZeusAccountInfo.class);
		} catch (Exception e) {
			return null;
		}
	}

	static void handleAccountInfo(ZeusAccountInfo accountInfo) {
		if (accountInfo != null) {
			// resolveAge runs first because it may mark the account real-name, which decides the
			// branches below.
			int age = resolveAge(accountInfo);
			AccountInfoModel accountInfoModel = AccountRecordDao.getInstance().queryByAccountId(accountInfo.getAccountId());

			LogUtils.d(TAG, "[AccountInfoModel] " + accountInfoModel);

			// No local record yet: one is stored, and the certified flag and age come from the
			// account itself. Name and id card are cleared because none is known.
			if (accountInfoModel == null) {
				AccountInfoModel infoModel = new AccountInfoModel();
				infoModel.setAccountId(accountInfo.getAccountId());
				infoModel.setIsRealName(accountInfo.isRealName());
				AccountRecordDao.getInstance().insert(infoModel);

				if(accountInfo.isRealName()){
					RealNameManager.saveCertifiedFlag(true);
					RealNameManager.setAge(age);
				} else {
					RealNameManager.saveCertifiedFlag(false);
					RealNameManager.setAge(0);
				}
				//real name
				RealNameManager.saveName("");
				//id card
				RealNameManager.saveIdCard("");
			} else {
				// A local record that is real-name and has an id card wins: the age is recomputed
				// from the id card and the saved name and id card are restored.
				if(accountInfoModel.isRealName() && !TextUtils.isEmpty(accountInfoModel.getIdCard())){
					accountInfo.setRealName(true);
					RealNameManager.saveCertifiedFlag(true);
					age = IdCardParser.parseAge(accountInfoModel.getIdCard());
					RealNameManager.setAge(age);

					//real name
					RealNameManager.saveName(accountInfoModel.getRealName());
					//id card
					RealNameManager.saveIdCard(accountInfoModel.getIdCard());
				} else {
					if(accountInfo.isRealName()){
						RealNameManager.saveCertifiedFlag(true);
						RealNameManager.setAge(age);
					} else {
						RealNameManager.saveCertifiedFlag(false);
						RealNameManager.setAge(0);
					}
					//real name
					RealNameManager.saveName("");
					//id card
					RealNameManager.saveIdCard("");
				}
			}
			if(accountInfo.isRealName()){
				RealNameTracker.onRealNameCertified();
			}
			// The age is written back only when known, so submitAge and the cached copy carry it;
			// -1 leaves the account's own age unchanged.
			if(age>=0){
				accountInfo.setAge(age);
			}
			requestActivity();
		}
	}

	public static void showLoginDialog(Activity activity, LoginCallback loginCallback) {
		LoginDialog dialog = new LoginDialog(activity);
		dialog.setLoginListener(new LoginListener(loginCallback))
				.show();
	}

	public static void showRegisterDialog(Activity activity, RegisterCallback registerCallback) {
		AccountRegisterDialog dialog = new AccountRegisterDialog(activity);
		dialog.setListener(new RegisterListener(registerCallback))
				.show();
	}

	public static void login(String name, String password, Callback loginCallback) {
		// A JSONException is only printed, so the request is still sent with the fields added
		// before it. The password goes through PasswordCipher.encode before it is put in the body.
		JSONObject object = new JSONObject();
		try {
			object.put("appPackage", ZeusSDK.getInstance().getContext().getPackageName());
			object.put("name", name);
			object.put("password", PasswordCipher.encode(password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerApi.accountLogin(object.toString(), loginCallback);
	}

	public static void updatePassword(String name, String password, Callback callback) {
		// Builds the same body as login; only the endpoint differs.
		JSONObject object = new JSONObject();
		try {
			object.put("appPackage", ZeusSDK.getInstance().getContext().getPackageName());
			object.put("name", name);
			object.put("password", PasswordCipher.encode(password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerApi.resetPassword(object.toString(), callback);
	}

	public static void querySecurityQuestions(String account, Callback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("appPackage", ZeusSDK.getInstance().getContext().getPackageName());
			object.put("name", account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The raw reply is wrapped, so the caller's onSuccess receives a possibly empty List of
		// SecurityQuestion instead of text. Failures pass through unchanged, and a null callback
		// is tolerated.
		ServerApi.queryAccountSecurityQuestions(object.toString(), new Callback<String>() {
			@Override
			public void onSuccess(String response) {
				List<SecurityQuestion> questions = parseSecurityQuestions(response);
				if (callback != null) {
					callback.onSuccess(questions);
				}
			}

			@Override
			public void onFailed(int code, String message) {
				if (callback != null) {
					callback.onFailed(code, message);
				}
			}
		});
	}

	public static void setSecurityQuestions(String account, String password, List<SecurityAnswer> answers, Callback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("appPackage", ZeusSDK.getInstance().getContext().getPackageName());
			object.put("name", account);
			object.put("password", PasswordCipher.encode(password));
			// Answers go under securityQuestions here but under answers in
			// answerSecurityQuestions; both use the array shape from toAnswersJson.
			object.put("securityQuestions", toAnswersJson(answers));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerApi.registerAccount(object.toString(), callback);
	}

	public static void answerSecurityQuestions(String account, List<SecurityAnswer> answers, Callback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("appPackage", ZeusSDK.getInstance().getContext().getPackageName());
			object.put("name", account);
			object.put("answers", toAnswersJson(answers));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerApi.verifySecurityAnswers(object.toString(), callback);
	}

	static void submitAge(final String accountId, final int age) {
		// Empty ids and negative ages, such as the -1 meaning unknown, are not reported. The
		// report's result is only logged.
		if (TextUtils.isEmpty(accountId) || age < 0) return;
		postAge(accountId,age,new Callback<String>() {
			@Override
			public void onSuccess(String response) {
				LogUtils.d(TAG, "[reportAge success] accountId=" + accountId + ",age=" + age);
			}

			@Override
			public void onFailed(int code, String message) {
				LogUtils.e(TAG, "[reportAge failed] code=" + code + ",msg=" + message);
			}
		});
	}

	private static void postAge(String accountId, int age, Callback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("appPackage", ZeusSDK.getInstance().getContext().getPackageName());
			object.put("name", accountId);
			object.put("age", age);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerApi.reportAge(object.toString(), callback);
	}

	/**
	 * Reads the age field of a login reply, so {"age":20} gives 20. Empty text, a missing field or
	 * malformed JSON all give -1.
	 */
	public static int parseLoginAge(String response) {
		if (TextUtils.isEmpty(response)) {
			return -1;
		}
		try {
			JSONObject object = new JSONObject(response);
			return object.optInt("age", -1);
		} catch (JSONException e) {
			LogUtils.e(TAG, "[parseLoginAge error] " + e.getMessage());
			return -1;
		}
	}

	private static void deleteCachedAccount() {
		try {
			// Errors are swallowed; a failed delete leaves the old account to be restored by the
			// next init.
			ZeusCache.getInstance().delete("core_account_info_cache");
		} catch (Exception ignored) {}
	}

	private static JSONArray toAnswersJson(List<SecurityAnswer> answers) throws JSONException {
		JSONArray array = new JSONArray();
		// A null list gives an empty array; otherwise each answer becomes a {questionId, answer}
		// object, in list order.
		if (answers != null) {
			for (SecurityAnswer answer : answers) {
				JSONObject object = new JSONObject();
				object.put("questionId", answer.getQuestionId());
				object.put("answer", answer.getAnswer());
				array.put(object);
			}
		}
		return array;
	}
}
