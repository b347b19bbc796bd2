/*
 * Static helpers shared by the SDK's screens: Intent extra keys and request and result codes,
 * dialog factories, launchers for image pickers, mail, URLs and alert activities, screen size and
 * orientation rules, keyboard calls, profile-image upload and push notifications. Activities
 * registered in ppActivities can be finished together by exitToGame. The login flow keeps a stack
 * of activity class names in the BUNDLE_KEY_DIALOG_HISTORY extra: goNextHistory pushes and
 * launches from the login caller activity, goBackHistory pops and relaunches, and haveBackHistory
 * checks the depth. Notifications are built from a PPGCMContainer, posted under a tag with id 0 on
 * one shared channel, and open PPGCMGatewayActivity when tapped.
 */
package com.brareno.ui.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.core.internal.util.PPImageCache;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AuthInfo;
import com.brareno.core.model.Member;
import com.brareno.core.model.SnsService;
import com.brareno.facebook.android.Facebook;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.ui.PP;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPEula;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.activity.PPInLinkWebViewActivity;
import com.brareno.ui.activity.login.LoginControllerDataStore;
import com.brareno.ui.dialog.PPAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every member is static, so the fields below act as process-wide state shared by all callers
 * rather than per-instance data.
 */
public class UIHelper {

	public static final String BROADCAST_BADGE_UPDATE = "com.brareno.bc.badge.update";
	/**
	 * Extra keys for putExtra and the matching getters; sender and receiver must use the same
	 * constant, because a mistyped raw string silently reads back as null.
	 */
	public static final String BUNDLE_KEY_SNS_PROVIDER = "SNS_PROVIDER";
	public static final String BUNDLE_KEY_SNS_TYPE = "SNS";
	public static final String BUNDLE_KEY_SNS_PROFILE_IMG_URL = "SNS_PROFILE_IMG_URL";
	public static final String BUNDLE_KEY_SNS_USERID = "SNS_USERID";
	public static final String BUNDLE_KEY_SNS_MERGE = "SNS_MERGE";
	public static final String BUNDLE_KEY_SNS_ACTION = "SNS_ACTION";
	public static final String BUNDLE_KEY_SNS_OFFLINE = "SNS_OFFLINE";
	public static final String BUNDLE_KEY_SNS_ACCOUNT_SRL = "SNS_ACCOUNT_SRL";
	public static final String BUNDLE_KEY_SNS_PROVIDER_ACCESS_TOKEN = "SNS_ACCESTOKEN";
	public static final String BUNDLE_KEY_SNS_PROVIDER_REFRESH_TOKEN = "SNS_REFRESHTOKEN";
	public static final String BUNDLE_KEY_SNS_CALLBACK = "SNS_LOGIN_CB";
	public static final String BUNDLE_KEY_SNS_PROVIDER_CALLBACK = "SNS_PROVIDER_CALLBACK";
	public static final String BUNDLE_KEY_SNS_PROVIDER_CLIENT_NAME = "SNS_PROVIDER_CLIENT_NAME";
	public static final String BUNDLE_KEY_SNS_PROVIDER_CLIENT_SECRET = "SNS_PROVIDER_CLIENT_SECRET";
	public static final String BUNDLE_KEY_SNS_PROVIDER_CLIENT_ID = "SNS_PROVIDER_CLIENT_ID";
	public static final String BUNDLE_KEY_MERGE_AUTH_INFO = "merge_auth_info";
	public static final String BUNDLE_KEY_SNS_AUTH_CODE = "AUTH_CODE";
	public static final String BUNDLE_KEY_SNS_LOGIN_TOKEN = "SNS_LOGIN_TOKEN";
	public static final String BUNDLE_KEY_SNS_LOGIN_TOKEN_SECRET = "SNS_LOGIN_TOKEN_SECRET";
	public static final String BUNDLE_KEY_SNS_LOGIN_TYPE = "SNS_LOGIN_TYPE";
	public static final String BUNDLE_KEY_SNS_LOGIN_REGISTER =  "SNS_LOGIN_REGISTER";

	public static final String BUNDLE_VALUE_SNS_LOGIN = "login";
	public static final String BUNDLE_VALUE_SNS_SSO = "sso";

	/**
	 * Fully qualified class names that loadClass can test to learn whether an optional SDK is on
	 * the classpath.
	 */
	public static final String CLASS_SNS_FACEBOOK = "com.facebook.FacebookActivity";
	public static final String CLASS_SNS_GOOGLE = "com.google.android.gms.plus.Plus";
	public static final String CLASS_SNS_NAVER = "com.nhn.android.naverlogin.ui.OAuthLoginActivity";

	public static final String BUNDLE_KEY_ETC = "ETC";
	public static final String BUNDLE_KEY_WHITELABEL = "WHITELABEL";
	public static final String BUNDLE_KEY_WHITELABEL_TOP = "WHITELABEL_TOP";
	public static final String BUNDLE_KEY_APPBANNER_IDX = "APPBANNER_IDX";
	public static final String BUNDLE_KEY_APP_ID = "APP_ID";
	public static final String BUNDLE_KEY_ERROR_DETAIL = "BUNDLE_KEY_ERROR_DETAIL";
	public static final String BUNDLE_KEY_ERROR_EXCEPTION = "BUNDLE_KEY_ERROR_EXCEPTION";
	public static final String BUNDLE_KEY_ERROR_TYPE = "ERROR_TYPE";
	public static final String BUNDLE_KEY_APP_TITLE = "APP_TITLE";
	public static final String BUNDLE_KEY_SELECTED_LOGIN_ID = "selected_login_id";
	public static final String BUNDLE_KEY_PHONE_NUMBER = "phone_number";
	public static final String BUNDLE_KEY_AUTO_LOGIN_ERROR_STR = "auto_login_error_str";
	public static final String BUNDLE_KEY_DIALOG_HISTORY = "dialog_history";
	public static final String BUNDLE_KEY_PREV_ACTIVITY = "PREV_ACTIVITY";
	public static final String BUNDLE_KEY_CAMPAIGN_URL = "BUNDLE_KEY_CAMPAIGN_URL";

	public static final String BUNDLE_KEY_SNS_TYPE_CANCEL = "sns_cancel";
	public static final String BUNDLE_KEY_GOOGLE_PURCHASE_DATA = "purchase_data";
	public static final String BUNDLE_KEY_GOOGLE_SIGNATURE = "signature";

	public static final String BUNDLE_KEY_IS_FRIEND_REQUESTED = "IS_FRIEND_REQUESTED";
	public static final String BUNDLE_KEY_IS_FRIEND = "IS_FRIEND";
	public static final String BUNDLE_KEY_UI_TYPE = "UI_TYPE";

	public static final String BUNDLE_KEY_DONE_REQUEST_FRIEND = "DONE_REQUEST_FRIEND";
	public static final String BUNDLE_KEY_REQUEST_FRIEND = "REQUEST_FRIEND";
	public static final String BUNDLE_KEY_LOGIN_NEXT = "LOGIN_NEXT";
	public static final String BUNDLE_KEY_MERGE_NEXT = "MERGE_NEXT";
	public static final String BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK = "must_login_user_cancel_callback";
	public static final String BUNDLE_KEY_APPROVE_RESULT = "member_approve_result";
	public static final String BUNDLE_KEY_APPROVE_TOKEN = "member_approve_temp_token";
	
	public static final String BUNDLE_KEY_DASHBOARD_TABID = "DASHBOARD_TAPID";
	public static final String BUNDLE_KEY_BACK_ENABLE = "back_key_enable";
	public static final String BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN = "show_auto_login_btn";

	public static final String BUNDLE_KEY_LIST_POSITION ="LIST_POSITION";

	public static final String BUNDLE_KEY_MEMBER_ID ="MEMBER_ID";
	public static final String BUNDLE_KEY_MEMBER_NAME ="MEMBER_NAME";
	public static final String BUNDLE_KEY_MEMBER_EMAIL ="EMAIL";
	public static final String BUNDLE_KEY_MEMBER_ATTR_CODE ="ATTR_CODE";
	public static final String BUNDLE_KEY_MEMBER_ATTR_VALUE ="ATTR_VALUE";

	public static final String BUNDLE_KEY_SNS_POSTING ="SNS_OPEN_POSTING";
	public static final String BUNDLE_KEY_IMG_URL ="IMG_URL";
	public static final String BUNDLE_KEY_BOARD_SRL ="BOARD_SRL";

	/**
	 * A regular expression, not a literal: the pipe is escaped so that "a|b".split(CHAR_SEPARATER)
	 * gives ["a", "b"]; an unescaped "|" would match the empty string and split between every
	 * character.
	 */
	public static final String CHAR_SEPARATER = "\\|";

	public static final int REQ_ACTION_NOTHING = 1122000;
	public static final int REQ_ACTION_DASHBOARD = 1122001;
	public static final int REQ_ACTION_ACHIEVEMENT = 1122002;
	public static final int REQ_ACTION_LEADERBOARD = 1122003;
	public static final int REQ_ACTION_LEADERBOARD_DIRECT = 1122004;

	public static final int REQ_CODE_NORM = 1123777;

	/**
	 * These three codes are the only values isImageGetRequest accepts and the only types
	 * onReturnImageGet handles; openImageLibrary and openCamera pass the first two to
	 * startActivityForResult.
	 */
	public static final int REQ_CODE_GET_IMG_LIBRARY = 1123123;
	public static final int REQ_CODE_GET_IMG_CAM = 1123125;
	public static final int REQ_CODE_GET_IMG_EMOTICON = 1123131;
	public static final int REQ_CODE_SEND_MAIL = 1123501;
	
	public static final int REQ_CODE_SNS_LOGIN_FOR_POST = 1123401;
	public static final int REQ_CODE_SNS_LOGIN_FOR_FRIENDS = 1123403;
	public static final int REQ_CODE_SNS_LOGIN_FOR_REGISTER = 1123404;

	public static final int REQ_CODE_MEMBER_SET_EMAIL = 1123200;
	public static final int REQ_CODE_MEMBER_SET_ID = 1123201;
	public static final int REQ_CODE_MEMBER_SET_PASSWORD = 1123202;
	public static final int REQ_CODE_MEMBER_SET_NICK = 1123204;
	public static final int REQ_CODE_MEMBER_SET_PHONENUM = 1123206;
	public static final int REQ_CODE_MEMBER_SETTING = 1223200;
	
	public static final int REQ_CODE_SHOW_ERROR = 1123888;
	public static final int REQ_CODE_SHOW_ANONYMOUS_MERGE = 1123899;

	/**
	 * Offsets from REQ_CODE_SHOW_ANONYMOUS_MERGE (1123899): +23 gives 1123922 through +26 giving
	 * 1123925, and the later +28 to +30 block gives 1123927 to 1123929, so these codes do not
	 * collide with each other.
	 */
	public static final int REQ_CODE_ANONY_MERGE_FIND_FRND = REQ_CODE_SHOW_ANONYMOUS_MERGE + 23;
	public static final int REQ_CODE_ANONY_MERGE_CHG_PROFILE = REQ_CODE_SHOW_ANONYMOUS_MERGE + 24;
	public static final int REQ_CODE_ANONY_MERGE_SHOW_DASHBOARD = REQ_CODE_SHOW_ANONYMOUS_MERGE + 25;
	public static final int REQ_CODE_ANONY_MERGE_ACHV_COMPARE = REQ_CODE_SHOW_ANONYMOUS_MERGE + 26;
	/**
	 * RESULT_CODE_UPDATE works out to 1123888, the same value as REQ_CODE_SHOW_ERROR; one travels
	 * as a result code and the other as a request code, so they are compared against different
	 * onActivityResult parameters. RESULT_CODE_FINISH equals REQ_CODE_SHOW_ANONYMOUS_MERGE and is
	 * the code exitToGame sets.
	 */
	public static final int RESULT_CODE_UPDATE = REQ_CODE_SHOW_ANONYMOUS_MERGE - 11;
	public static final int RESULT_CODE_MOP_CHANGE_MOBILI = REQ_CODE_SHOW_ANONYMOUS_MERGE - 1;
	public static final int RESULT_CODE_FINISH = REQ_CODE_SHOW_ANONYMOUS_MERGE;
	public static final int RESULT_CODE_YEEPAY_RESULT_DELAY = 303;

	public static final int REQ_CODE_ANONY_MERGE_PAYMENT = REQ_CODE_SHOW_ANONYMOUS_MERGE  + 28;
	public static final int REQ_CODE_ANONY_MERGE_REQUEST_FRND = REQ_CODE_SHOW_ANONYMOUS_MERGE  + 29;
	public static final int REQ_CODE_ANONY_MERGE_REQUEST_SNS = REQ_CODE_SHOW_ANONYMOUS_MERGE  + 30;

	public static final int  REQ_CODE_GET_DISTRICT_CODE = 1123304;

	public static final int CONFIRM_DIAG_MSG_ID = 888;
	public static final int ACTIVITY_POPUP_LOGIN = 123;
	public static final int ACTIVITY_POPUP_MEMBER_APPROVE = 125;

	public static final int REQ_CODE_SHOW_PAYMENT_INPUT = 1124001;
	public static final int REQ_CODE_FRIEND_INFO = 1124002;
	public static final int REQ_CODE_PUBLISHER_POLICY = 1124005;
	public static final int REQ_CODE_SHOW_PAYMENT_EXTRA_PAY = 1124004;

	public static final int LEADERBOARD_LIMIT = 1000;

	public static final int DIAG_FIND_FRIEND = 2;
	public static final int DIAG_POST_SNS = 3;
	public static final int DIAG_FEELING = 4;

	public static final String BUNDLE_KEY_FROM_CAPTCHA = "BUNDLE_KEY_FROM_CAPTCHA";
	public static final String BUNDLE_KEY_CAPTCHA_EMAIL = "BUNDLE_KEY_CAPTCHA_EMAIL";

	public static final String BUNDLE_KEY_INSPECTION_BANNER_KEYWORD = "BUNDLE_KEY_INSPECTION_BANNER_KEYWORD";
	public static final String BUNDLE_KEY_INSPECTION_NOTI_URL = "BUNDLE_KEY_INSPECTION_NOTI_URL";
	public static final String BUNDLE_KEY_INSPECTION_LOGIN_ACTION = "BUNDLE_KEY_INSPECTION_LOGIN_ACTION";
	public static final String BUNDLE_KEY_INSPECTION_NON_KILL = "BUNDLE_KEY_INSPECTION_NON_KILL";

	/*COUNTY information*/
	public static final String BUNDLE_KEY_COUNTY = "county";
	public static final String BUNDLE_KEY_COUNTY_SELECTED_SRL = "county_srl";
	/*CI information*/
	public static final String BUNDLE_KEY_CI = "ci";
	public static final String BUNDLE_KEY_CI_ISSUE_DATE = "ci_issue_date";

	/*Google Store information*/
    public static final String BUNDLE_KEY_STORE_APPLICATIONID = "application_id";
	public static final String BUNDLE_KEY_STORE_INAPPID = "inapp_id";
	public static final String BUNDLE_KEY_STORE_USER_PAYLOAD = "user_payload";
	public static final String BUNDLE_KEY_STORE_TIME="time";
    public static final String BUNDLE_KEY_STORE_TRANSACTIONID = "transaction_id";

	/*Payment information*/
	public static final String BUNDLE_KEY_PAYMENT_PRODUCT_TYPE = "PRODUCT_TYPE";
	public static final String BUNDLE_KEY_PAYMENT_INAPP_ID = "INAPP_ID";
	public static final String BUNDLE_KEY_PAYMENT_PRODUCT_ID = "PRODUCT_ID";
	public static final String BUNDLE_KEY_PAYMENT_GAMEAUTH = "GAMEAUTH";
	public static final String BUNDLE_KEY_PAYMENT_TID = "TID";
	public static final String BUNDLE_KEY_PAYMENT_TID_STACK = "TID_STACK";
	public static final String BUNDLE_KEY_PAYMENT_PG_TYPE = "PG_TYPE";
	public static final String BUNDLE_KEY_PAYMENT_FIRST_PAY_YN = "FIRST_PAY_YN";
	public static final String BUNDLE_KEY_PAYMENT_USER_TID = "USER_TID";
	public static final String BUNDLE_KEY_PAYMENT_REQUEST_INFO = "PAYMENT_REQUEST_INFO";
	public static final String BUNDLE_KEY_PAYMENT_TIME = "PAY_TIME";
	public static final String BUNDLE_KEY_PAYMENT_TO_MEMBER_ID = "TO_MEMBER_ID";
	public static final String BUNDLE_KEY_PAYMENT_USER_PAYLOAD = "USER_PAYLOAD";

	public static final String PP_GCM_ACTION_FROM_NOTI = "gcm_noti";
	public static final String PP_GCM_ACTION_FROM_GCM = "gcm_gcm";
	public static final String PP_GCM_ACTION_TYPE = "gcm_type";
	public static final String PP_GCM_ACTION_TITLE = "gcm_title";
	public static final String PP_GCM_ACTION_CONTENT = "gcm_content";
	public static final String PP_GCM_ACTION_NOTIFI_ID = "gcm_noti_id";
	public static final String PP_GCM_ACTION_URL = "gcm_url";
	public static final String PP_GCM_ACTION_EXTRAINFO = "extra_info";
	
	public static final String PP_GCM_ACTION_EXECUTE_TYPE = "execute_type";
	
	public static final String PP_GCM_ACTION_BG_COLOR = "gcm_bg_color";
	public static final String PP_GCM_ACTION_BG_TOP_IMAGE_URL = "gcm_bg_top_img_url";
	public static final String PP_GCM_ACTION_BG_TOP_IMAGE_PATH = "gcm_bg_top_img_path";
	public static final String PP_GCM_ACTION_BG_BOTTOM_IMAGE_URL = "gcm_bg_bottom_img_url";
	public static final String PP_GCM_ACTION_BG_BOTTOM_IMAGE_PATH = "gcm_bg_bottom_img_path";

	/**
	 * Registry filled by registerActivity and emptied by unregisterActivity or exitToGame. It
	 * holds strong references, so an activity stays referenced until one of those removes it, and
	 * as a plain ArrayList it has no locking of its own.
	 */
	public static ArrayList<Activity> ppActivities = new ArrayList<Activity>();

	public static int mopSsnErrorCnt = 0;

	/**
	 * Builds but does not show the dialog; the caller shows it and later dismisses it, for which
	 * dismissDialogSafely accepts null. This overload makes it non-cancelable, so the back key
	 * cannot close it.
	 */
	public static ProgressDialog getLoadingDiag(Activity act, int msgId) {
		return getLoadingDiag(act, msgId, false);
	}

	public static ProgressDialog getLoadingDiag(Activity act, int msgId,
			boolean isCancelable) {
		ProgressDialog diag = new ProgressDialog(act);
		diag.setMessage(act.getString(msgId));
		diag.setIndeterminate(true);
		diag.setCancelable(isCancelable);
		return diag;
	}

	/**
	 * The message/rfc822 type narrows the chooser to apps that declare they handle mail. The body
	 * is parsed as HTML, so tags such as <b> become styled text and plain newlines collapse unless
	 * written as <br>.
	 */
	public static void sendMail(Activity act, String mailTitle, String mailBody) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTitle);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
		act.startActivity(Intent.createChooser(emailIntent, act.getString(R.string.pp_sendmail)));
		
	}

	/**
	 * Finishes act with RESULT_CODE_FINISH so whatever started it for a result receives that code,
	 * then finishes every registered activity, empties the registry and reports the close of the
	 * dashboard, leaderboard and achievement view kind through JSONManager.
	 */
	public static void exitToGame(Activity act) {
		PPLog.d("pplus", "exitToGame");
		act.setResult(RESULT_CODE_FINISH);
		act.finish();
		
		if(ppActivities != null) {
			for(Activity ppAct : ppActivities) {
				ppAct.finish();
			}
			// Cleared after the loop instead of removing entries inside it, since removing during
			// a for-each over an ArrayList throws ConcurrentModificationException.
			ppActivities.clear();
		}
		
		JSONManager.invokeOnViewClose(PP.PP_VIEW_KIND_DASHBOARD_LEADERBOARD_ACHIEVEMENT);
	}
	
	/**
	 * Duplicates are kept: registering one activity twice adds two entries, and unregisterActivity
	 * removes only the first match, as ArrayList.remove(Object) does.
	 */
	public static void registerActivity(Activity act) {
		ppActivities.add(act);
	}
	public static void unregisterActivity(Activity act) {
		ppActivities.remove(act);
	}

	/**
	 * data must be non-null. The result is null when the query returns no cursor, no row or an
	 * empty path column.
	 */
	public static ImageLibraryItem onReturnFromImageLibrary(Activity act, Intent data) {
		Uri imageUri = data.getData();
		// The path column comes first and the orientation column second; imgColumn[0] and
		// imgColumn[1] are reused below to look both up by name.
		String[] imgColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cursor = act.getContentResolver().query(imageUri, imgColumn, null, null, null);
		ImageLibraryItem item = null;
		if (cursor != null) {
			// The cursor is closed here because this early return skips the close further down.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			String imgFilePath = cursor.getString(cursor.getColumnIndex(imgColumn[0]));
			int orientation = cursor.getInt(cursor.getColumnIndex(imgColumn[1]));
			cursor.close();

			if (imgFilePath == null || imgFilePath.length() == 0) {
				return null;
			}

			// Decodes the file, hands the bitmap and orientation to ImageGetter.resize, then
			// writes a temporary PNG; on success the returned item points at that temporary copy
			// rather than at the picked file.
			Bitmap bmp = null;
			try {
				bmp = ImageGetter.decodeFile(new File(imgFilePath));
				bmp = ImageGetter.resize(bmp, orientation, null);
				imgFilePath = ImageGetter.createTempPngFile(bmp).getAbsolutePath();
			} catch (Exception ex) {
				// Reached only when one of the three steps throws. imgFilePath is reassigned only
				// by the last step, so here it still names the original file, which is then
				// decoded at full size with BitmapFactory.
				PPLog.e("pplus", "image decode failed", ex);

				bmp = BitmapFactory.decodeFile(imgFilePath);
			}
			item = new ImageLibraryItem(bmp, imgFilePath, orientation);
		}
		return item;
	}

	// Builds an image item from the result of a library, camera or emoticon request.
	public static ImageLibraryItem onReturnImageGet(Activity act, Intent data, int type) {
		// Any type other than the three image request codes leaves ret null.
		ImageLibraryItem ret = null;

		if (type == UIHelper.REQ_CODE_GET_IMG_LIBRARY) {
			ret = UIHelper.onReturnFromImageLibrary(act, data);
		} else if (type == UIHelper.REQ_CODE_GET_IMG_CAM) {

			try {
				Bitmap bmp = null;
				// The camera may return a small bitmap in the "data" extra; when it gives none,
				// the image is read from the URI carried in data instead.
				if (data.getExtras() != null) {
					bmp = (Bitmap) data.getExtras().get("data");
				}
				if (bmp == null) {
					InputStream is1 = null;
					InputStream is2 = null;
					try {
						// Two separate streams on the same URI are opened because
						// ImageGetter.decodeStream takes two; the finally block closes both
						// whether decoding succeeds or throws.
						is1 = act.getContentResolver().openInputStream(data.getData());
						is2 = act.getContentResolver().openInputStream(data.getData());
						bmp = ImageGetter.decodeStream(is1, is2);
					} catch (Exception e) {
						PPLog.w("pplus", "image get from camera failed", e);
					} finally {
						Util.closeQuietly(is1);
						Util.closeQuietly(is2);
					}
				}

				// resize gets no orientation here. A null bitmap after this call ends the branch
				// with null, and any exception in the branch is logged by the outer catch and also
				// leaves ret null.
				bmp = ImageGetter.resize(bmp, null, null);
				if (bmp == null) {
					return null;
				}
				File imageFile = ImageGetter.createTempPngFile(bmp);
				ret = new ImageLibraryItem(bmp, imageFile.getAbsolutePath(), 0);
			} catch (Exception ex) {
				PPLog.w("pplus", "get image from cam failed", ex);
			}

		} else if (type == UIHelper.REQ_CODE_GET_IMG_EMOTICON) {
			// This branch has no guard, so missing extras or a missing "data" bitmap reach the
			// caller as an exception instead of a null result.
			Bitmap bmp = (Bitmap) data.getExtras().get("data");
			File imageFile = ImageGetter.createTempPngFile(bmp);
			ret = new ImageLibraryItem(bmp, imageFile.getAbsolutePath(), 0);
		}

		return ret;
	}

	/**
	 * Lets result-handling code decide whether a request code should be passed to
	 * onReturnImageGet.
	 */
	public static boolean isImageGetRequest(int reqCode) {
		return reqCode == UIHelper.REQ_CODE_GET_IMG_CAM 
				|| reqCode == UIHelper.REQ_CODE_GET_IMG_LIBRARY
				|| reqCode == UIHelper.REQ_CODE_GET_IMG_EMOTICON;
	}


	/**
	 * Class.forName also runs the class's static initializer. Only ClassNotFoundException becomes
	 * false, so an error raised while linking or initializing the class still propagates.
	 */
	public static boolean loadClass(String className){
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * When that package appears in the installed-application list the capture intent is pinned to
	 * it; otherwise the platform resolves ACTION_IMAGE_CAPTURE as usual. The result arrives under
	 * REQ_CODE_GET_IMG_CAM.
	 */
	public static void openCamera(Activity act) throws IOException {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(isPackageExists(act, "com.google.android.camera")) {
			intent.setPackage("com.google.android.camera");
		}

		act.startActivityForResult(intent, REQ_CODE_GET_IMG_CAM);

	}

	/**
	 * Scans every installed application with a string comparison, so the cost grows with the
	 * number of installed apps. Unlike isAppInstalled, it also finds packages that have no
	 * launcher activity.
	 */
	public static boolean isPackageExists(Context context, String targetPackage){
	    List<ApplicationInfo> packages;
	    PackageManager pm = context.getPackageManager();
	    packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(targetPackage))
	            return true;
	    }
	    return false;
	}

	/**
	 * The result arrives under REQ_CODE_GET_IMG_LIBRARY and is read by onReturnFromImageLibrary,
	 * which queries the returned URI for the file path and orientation.
	 */
	public static void openImageLibrary(Activity act) {

		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("vnd.android.cursor.dir/image");
		act.startActivityForResult(intent, REQ_CODE_GET_IMG_LIBRARY);
	}

	/**
	 * One-button form whose listener is the default one that only dismisses.
	 */
	public static void showConfirmDiag(Context context, String msg) {
		showConfirmDiag(context, msg, false, null);
	}

	public static void showConfirmDiag(Context context, String msg, boolean isYesNo,
			DialogInterface.OnClickListener listener) {
		showConfirmDiag(context, msg, isYesNo, listener, R.string.pp_confirm);
	}

	/**
	 * Any Throwable from building or showing the dialog, such as a BadTokenException when the
	 * activity has finished, is logged and swallowed, so the caller gets no signal that nothing
	 * appeared.
	 */
	public static void showConfirmDiag(Context context, String msg, boolean isYesNo, DialogInterface.OnClickListener listener, int confirm_text_id) {
		try {
			makeConfirmDiag(context, msg, isYesNo, listener, confirm_text_id).show();
		} catch (Throwable t) {
			PPLog.w("pplus_ui", "show confirm diag failed", t);
		}
	}
	/**
	 * Same as the form above, but isAnyCancelEvent true leaves the negative button without a
	 * listener.
	 */
	public static void showConfirmDiag(Context context, String msg, boolean isYesNo, DialogInterface.OnClickListener listener, int confirm_text_id, boolean isAnyCancelEvent) {
		try {
			makeConfirmDiag(context, msg, isYesNo, listener, confirm_text_id, isAnyCancelEvent, false).show();
		} catch (Throwable t) {
			PPLog.w("pplus_ui", "show confirm diag failed", t);
		}
	}
	
	/**
	 * Takes the isSetYesNo branch of makeConfirmDiag, so the confirm_text_id of 0 is never
	 * resolved; the listener tells the buttons apart by which, BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static AlertDialog makeYesNoDiag(Context context, String msg,
			DialogInterface.OnClickListener listener) {
		return makeConfirmDiag(context, msg, true, listener, 0, false, true);
	}
	/**
	 * One-button form; the -1 text id is never looked up because isYesNo is false.
	 */
	public static AlertDialog makeConfirmDiag(Context context, String msg) {
		return makeConfirmDiag(context, msg, false, null, -1);
	}

	public static AlertDialog makeConfirmDiag(Context context, String msg,
			boolean isYesNo, DialogInterface.OnClickListener listener, int confirm_text_id) {
		return makeConfirmDiag(context, msg, isYesNo, listener, confirm_text_id, false, false);
	}
	
	public static AlertDialog makeConfirmDiag(Context context, String msg,
			boolean isYesNo, DialogInterface.OnClickListener listener, int confirm_text_id, boolean isAnyCancelEvent, boolean isSetYesNo) {
		// The dialog is created first and customised afterwards; AlertDialog accepts setView and
		// setButton calls on the instance until it is shown.
		AlertDialog diag = new AlertDialog.Builder(context).create();
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		
		TextView textVw = new TextView(context);
		// The leading and trailing newline leave a blank line above and below the message.
		textVw.setText("\n" + msg + "\n");
		textVw.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textVw.setPadding(20, 0, 20, 0);
		textVw.setTextSize(16);
		layout.addView(textVw);
		diag.setView(layout);
		// A null listener is replaced with one that only dismisses, so every button has a handler
		// except the negative one that isAnyCancelEvent deliberately leaves null.
		if(listener == null)
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

		// isSetYesNo is checked first and wins over isYesNo. In both two-button branches
		// isAnyCancelEvent gives the negative button a null listener, so clicking it only closes
		// the dialog. No cancel listener is set, so closing with the back key never reaches
		// listener.
		if(isSetYesNo) {
			diag.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.pp_no), listener);
			diag.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.pp_yes), isAnyCancelEvent?null:listener);
		} else if(isYesNo) {
			diag.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(confirm_text_id), listener);
			diag.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.pp_cancel), isAnyCancelEvent?null:listener);
		} else {
			// The two-argument setButton fills the positive slot and always uses the pp_confirm
			// text; confirm_text_id is ignored in this branch.
			diag.setButton(context.getString(R.string.pp_confirm), listener);
		}

		return diag;
	}

	/**
	 * Same message layout as makeConfirmDiag, but both labels come from the caller's resource ids
	 * and one listener serves both buttons, seeing BUTTON_POSITIVE for yes_id and BUTTON_NEGATIVE
	 * for no_id.
	 */
	public static AlertDialog makeCustomYesNoDiag(Context context, String msg,
			DialogInterface.OnClickListener listener, int yes_id, int no_id) {
		
		AlertDialog diag = new AlertDialog.Builder(context).create();
		
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		
		TextView textVw = new TextView(context);
		textVw.setText("\n" + msg + "\n");
		textVw.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textVw.setPadding(20, 0, 20, 0);
		textVw.setTextSize(16);
		layout.addView(textVw);
		diag.setView(layout);
		
		if(listener == null) {
			listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

		}
		diag.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(yes_id), listener);
		diag.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(no_id), listener);
		
		return diag;
	}
	/**
	 * The listener's which argument is the index of the tapped entry in the array resource;
	 * tapping an entry also dismisses the sheet.
	 */
	public static AlertDialog makeActionSheet(Context context,
			int msgId, int item_list, DialogInterface.OnClickListener listener) {

		return new AlertDialog.Builder(context).setTitle(msgId).setItems(item_list,
				listener).create();
	}

	public static AlertDialog makeActionSheet(Context context,
			int msgId, String[] items, DialogInterface.OnClickListener listener) {

		return new AlertDialog.Builder(context).setTitle(msgId).setItems(items,
				listener).create();
	}

	/**
	 * The alert is the PPAlertDialog activity rather than a Dialog, so it needs no window of the
	 * caller; the text travels in the errorMsg extra.
	 */
	public static void showAlertDialog(Context ctx, String errorMsg) {
		Intent i = new Intent(ctx, PPAlertDialog.class);
		i.putExtra("errorMsg", errorMsg);
		ctx.startActivity(i);
	}
	
	/**
	 * errorMsg is optional here: when it is null the extra is left out entirely. The result comes
	 * back to act under requestCode.
	 */
	public static void showAlertDialogForResult(Activity act, int requestCode, String errorMsg) {
		Intent i = new Intent(act, PPAlertDialog.class);
		if(errorMsg != null)
			i.putExtra("errorMsg", errorMsg);
		act.startActivityForResult(i, requestCode);
	}

	/**
	 * Passes a message id under diagId instead of text under errorMsg.
	 */
	public static void showAlertDialog(Context ctx, int msgId) {
		Intent i = new Intent(ctx, PPAlertDialog.class);
		i.putExtra("diagId", msgId);
		ctx.startActivity(i);
	}
	/**
	 * Picks the diagId from the throwable type: TimeoutException or RequestFailException give 911,
	 * TokenExpiredException gives 921, and anything else, null included since instanceof is false
	 * for null, keeps 912.
	 */
	public static void showAlertDialog(Context ctx, Throwable throwable) {
		int msgId = 912;
		if (throwable instanceof TimeoutException
				|| throwable instanceof RequestFailException) {
			msgId = 911;
		} else if(throwable instanceof TokenExpiredException) {
			msgId = 921;
		}
		Intent i = new Intent(ctx, PPAlertDialog.class);
		i.putExtra("diagId", msgId);
		ctx.startActivity(i);
	}

	/**
	 * The dialog receives both the JSON text JSONManager builds from error and the plain errmsg,
	 * under separate extras.
	 */
	public static void showAlertDialogInvokeLoginFail(Context ctx, Throwable error, String errmsg) {
		Intent i = new Intent(ctx, PPAlertDialog.class);
		i.putExtra("BUNDLE_LOGIN_ERROR_JSONSTRING", JSONManager.getLoginFailString(error));
		i.putExtra("errorMsg", errmsg);
		ctx.startActivity(i);
	}

	/**
	 * A device language of "ko" selects the KR resource suffix and every other language selects
	 * US; for example "ja" reads AD_CONTENTS_US.
	 */
	public static void makeEulaConfirmToast(Context ctx, boolean isShowdaytimeSelected,
											boolean isShowNighttimeSelected) {
		if(Locale.getDefault().getLanguage().equals("ko")) {
			makeEulaConfirmToast(ctx, isShowdaytimeSelected, isShowNighttimeSelected, "KR");
		} else {
			makeEulaConfirmToast(ctx, isShowdaytimeSelected, isShowNighttimeSelected, "US");
		}
	}

	public static void makeEulaConfirmToast(Context ctx, boolean isShowdaytimeSelected,
			boolean isShowNighttimeSelected, String countryCode){

		// All six texts are looked up by name with the suffix. AD_CONTENTS_ is used as a format
		// string whose first argument is the current date, formatted with the pattern held in
		// AD_TIME_.
		String adResource = getResource(ctx,"AD_CONTENTS_", countryCode, "string");
		String dateResource = getResource(ctx,"AD_TIME_", countryCode, "string");
		String adTitle = String.format(adResource, new SimpleDateFormat(dateResource).format(new Date()));

		String daytimeResource = getResource(ctx,"AD_DAYTIME_", countryCode, "string");
		String nightResource = getResource(ctx,"AD_NIGHTTIME_", countryCode, "string");
		String agreeResource = getResource(ctx,"AD_AGREE_", countryCode, "string");
		String disagreeResource = getResource(ctx,"AD_DISAGREE_", countryCode, "string");
		// Builds three lines: the dated title, then the daytime label and the night label, each
		// followed by " : " and the agree word when its flag is true or the disagree word when
		// false.
		String message = adTitle + "\n" + daytimeResource + " : " + ((isShowdaytimeSelected)?agreeResource:disagreeResource)
				+ "\n" + nightResource + " : " + ((isShowNighttimeSelected)?agreeResource:disagreeResource);

		PPLog.e("multi_language " + message);

		// setView replaces the toast's default text layout with the styled TextView built below.
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.CENTER_HORIZONTAL,0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);

		TextView textView = new TextView(ctx);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundResource(R.drawable.pp_noti_bg);
		textView.setGravity(Gravity.CENTER);
		textView.setText(message);
		textView.setPadding(40, 30, 40, 50);
		toast.setView(textView);
		toast.show();

	}

	/**
	 * Resolves a resource named prefix plus languageCode in the app's own package. getIdentifier
	 * returns 0 for an unknown name and getString(0) then throws, which sends control to the US
	 * name; for example AD_TIME_ with JP tries AD_TIME_JP, then AD_TIME_US. If the US name is
	 * missing as well, that second lookup throws to the caller.
	 */
	public static String getResource(Context ctx, String prefix, String languageCode, String type) {
		String text;
		try {
			text = ctx.getResources().getString(ctx.getResources().getIdentifier(prefix + languageCode, type, ctx.getPackageName()));
		} catch (Exception ex) {
			text = ctx.getResources().getString(ctx.getResources().getIdentifier(prefix + "US", type, ctx.getPackageName()));
		}
		return text;
	}
	
	/**
	 * The link item travels as an Intent extra, so the eula screen reads it back under
	 * "eula_item".
	 */
	public static void showEula(Activity act, EulaLinkItem eulaLink) {
		Intent i = new Intent(act, PPEula.class);
		i.putExtra("eula_item", eulaLink);
		act.startActivity(i);
	}

	/**
	 * A null or blank url returns false without starting anything. Otherwise ACTION_VIEW starts in
	 * a new task left out of the recent-apps list, returning false only when no activity handles
	 * it. NEW_TASK lets a non-activity Context start it, and adding the flags with + equals | here
	 * because they are distinct single bits.
	 */
	public static boolean openUrl(Context ctx, String url) {

		if (url != null && url.trim().length() >= 1) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setFlags(
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS +
						Intent.FLAG_ACTIVITY_NEW_TASK
						);
				intent.setData(Uri.parse(url));
				ctx.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException ex) {
				PPLog.e("pplus",
						"Intent.ActionView can't address ... " + url, ex);
				return false;
			}
		}
		return false;
	}
	/**
	 * Same as openUrl without FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, so the opened task stays in the
	 * recent-apps list.
	 */
	public static boolean openUrlUseHistory(Context ctx, String url) {

		if (url != null && url.trim().length() >= 1) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
						);
				intent.setData(Uri.parse(url));
				ctx.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException ex) {
				PPLog.e("pplus",
						"Intent.ActionView can't address ... " + url, ex);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Opens the url in the SDK's own web view activity through the "url" extra. A blank url is
	 * ignored with no value to report it, and ActivityNotFoundException is not caught here.
	 */
	public static void openUrlWithInternalBrowser(Context ctx, String url) {
		if(url != null && url.trim().length() >= 1) {
			Intent intent = new Intent(ctx, PPInLinkWebViewActivity.class);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("url", url);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Corner radii cached for setLoadingViewBackground, where radius -1 means not read yet. Each
	 * array holds eight values in RoundRectShape order, an x/y pair per corner from top-left going
	 * clockwise, so uppderR rounds the top two corners, lowerR the bottom two and bothR all four.
	 */
	static int radius = -1;
	static float[] uppderR = null;
	static float[] lowerR = null;
	static float[] bothR = null;
	/**
	 * Rounds a list row according to its position. With count 3, row 0 gets top corners, row 2
	 * bottom corners and row 1 keeps its current background; a lone row (count 1) gets all four.
	 * The radius is read from resources on the first call only.
	 */
	private static void setLoadingViewBackground(View v, int position, int count,Resources res) {
		if (radius < 0) {
			radius = res.getDimensionPixelSize(R.dimen.pp_listview_radius);
			uppderR = new float[]{radius, radius, radius, radius,
					0, 0, 0, 0};
			lowerR = new float[]{0, 0, 0, 0,
					radius, radius, radius, radius};
			bothR = new float[]{radius, radius, radius, radius,
					radius, radius, radius, radius};
		}

		ShapeDrawable bgShape = null;
		RoundRectShape rect = null;


		if (position == 0) {
			if (count == 1) {
				rect = new RoundRectShape(bothR, null, null);
			} else {
				rect = new RoundRectShape(uppderR, null, null);
			}
		} else if (position == count - 1) {
			rect = new RoundRectShape(lowerR, null, null);
		}

		if (rect != null) {
			bgShape = new ShapeDrawable(rect);
			// Each call creates its own ShapeDrawable, so rows never share a drawable or its
			// paint.
			bgShape.getPaint().setColor(
					res.getColor(R.color.pp_row_loading_bg));
			v.setBackgroundDrawable(bgShape);
		}

	}

	/**
	 * Cache for getScreenOrientation; 0 means not computed yet, since the Configuration constants
	 * it stores are nonzero.
	 */
	private static int screenOrientation = 0;
	/**
	 * Clears the cache so the next getScreenOrientation call reads the configuration or measures
	 * the display again.
	 */
	public static void resetScreenOrientation() {
		screenOrientation = 0;
	}
	
	/**
	 * The configured orientation wins when it is PORTRAIT or LANDSCAPE; any other value falls back
	 * to measuring act's display. The first answer is kept until resetScreenOrientation, so later
	 * rotations do not change it.
	 */
	public static int getScreenOrientation(Activity act) {
		if(screenOrientation == 0) {
			
			int device_orientation = PPCore.getInstance().getConfig().optionalConfig.screenOrientation.configOrientation;
			
			if(device_orientation == Configuration.ORIENTATION_PORTRAIT || device_orientation == Configuration.ORIENTATION_LANDSCAPE ){
				screenOrientation = device_orientation;
			} else {
				screenOrientation = getDeviceOrientation(act);
			}
		}
		
		
		
		return screenOrientation;
	}

	/**
	 * Compares the default display's pixel size: 1080 wide by 1920 high gives PORTRAIT, 1920 by
	 * 1080 gives LANDSCAPE, and equal sides give ORIENTATION_SQUARE. The size follows the current
	 * rotation, so the same device answers differently when turned.
	 */
	public static int getDeviceOrientation(Activity act) {
		Display disp = act.getWindowManager().getDefaultDisplay();
		int orientation = 0;
		if (disp.getWidth() == disp.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			orientation = disp.getWidth() < disp.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		}

		return orientation;
	}

	//the screen rotation value is didn't change regardless of the device rotation
	public static void doRotateScreen(final Activity act, int rotation) {
		// Only PORTRAIT and LANDSCAPE act; any other value, such as ORIENTATION_SQUARE from
		// getDeviceOrientation, leaves the requested orientation unchanged. Exceptions from
		// setRequestedOrientation are discarded in both branches.
		switch (rotation) {
			case Configuration.ORIENTATION_PORTRAIT:
				try {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (Exception ex) {
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				try {
					// Below API 9 only plain landscape is requested and the method returns.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						return;
					}

					WindowManager windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
					// ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE exists only from API 9;
					// hence the version check above. A display already turned that way is kept
					// reversed, and any other rotation gets plain landscape.
					if (windowManager.getDefaultDisplay().getOrientation() == Surface.ROTATION_270)
						act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					else
						act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} catch (Exception ex) {
				}
				break;
		}

	}

	/**
	 * Returns at once for an activity that Utility.checkValidInstance_activity rejects. With
	 * SENSOR_LANDSCAPE configured, the activity may follow the sensor between both landscape
	 * directions, except on API 26 where no request is made; any other setting goes through the
	 * cached getScreenOrientation and doRotateScreen.
	 */
	public static void doRotateScreenIncludingSensorLandscape(Activity act)
	{
		if(! Utility.checkValidInstance_activity(act)) return;

		if(PPCore.getInstance().getConfig().optionalConfig.screenOrientation == PPConfig.ScreenOrientation.SENSOR_LANDSCAPE) {
			PPLog.e("현재버전 : " + String.valueOf(Build.VERSION.SDK_INT));
			if ( Build.VERSION.SDK_INT != Build.VERSION_CODES.O )
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			doRotateScreen(act,getScreenOrientation(act));
		}
	}

	/**
	 * A null dialog is ignored, and an exception from dismiss, for example when its window is
	 * already detached, is logged instead of thrown.
	 */
	public static void dismissDialogSafely(Dialog dialog)
	{
		try{
			if (dialog != null)
				dialog.dismiss();
		} catch(Exception e){
			PPLog.w("pplus_ui", "dismiss diag failed", e);
		}
	}
	
	/**
	 * token is the window token of a view in the window whose keyboard should close; any failure
	 * is logged.
	 */
	public static void hideKeyboard(Context ctx, IBinder token) {
		try {
			InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, 0);
		} catch (Throwable t) {
			PPLog.w("pplus_ui", "hide keyboard failed", t);
		}
	}

	/**
	 * token is not used: the keyboard is requested for showView, which should be the view holding
	 * input focus for SHOW_IMPLICIT to take effect.
	 */
	public static void showKeyboard(Context ctx, IBinder token, View showView) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(showView, InputMethodManager.SHOW_IMPLICIT);
		} catch (Throwable t) {
			PPLog.w("pplus_ui", "show keyboard failed", t);
		}
	}

	/**
	 * Same call as hideKeyboard but returns the boolean that hideSoftInputFromWindow reports; a
	 * thrown error gives false.
	 */
	public static boolean isHideKeyboard(Context ctx, IBinder token) {
		try {
			InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			return im.hideSoftInputFromWindow(token, 0);
		} catch (Throwable t) {
			PPLog.w("pplus_ui", "hide keyboard failed", t);
		}
		return false;
	}
	
	/*
	 * if imageView is not null, the result Object is Boolean.
	 * or null
	 */
	public static void uploadImage(final ImageLibraryItem item, final Activity act,
			final ApiCallback<Boolean> uiCallback, final ImageView imageView) {

		// A null item only shows the profile-update error dialog; nothing is uploaded and
		// uiCallback is never called.
		if(item == null) {
			UIHelper.showConfirmDiag(act, act.getString(R.string.pp_err_update_memberprofile));
		} else {
			// The upload runs through PPCore using item's file path. The adapter shows a progress
			// dialog in onPrepare and dismisses it on either outcome, swallowing any dismiss error
			// such as one from a finished activity.
			PPCore.getInstance().uploadProfileImage(new ApiCallbackAdapter<HashMap<String, String>>() {
				// Lives in the anonymous adapter and is set to null after dismissal, so a second
				// outcome callback cannot dismiss it twice.
				ProgressDialog diag = null;
				public void onPrepare() {
					diag = UIHelper.getLoadingDiag(act, R.string.pp_progress);
					diag.show();
				}
				public void onError(Throwable throwable) {
					try {
						if(diag != null) {
							diag.dismiss();
							diag = null;
						}
					}catch(Exception ex) {
						
					}
					uiCallback.onError(throwable);
				}
				public void onSuccess(
						HashMap<String, String> result) {
					try {
						if(diag != null) {
							diag.dismiss();
							diag = null;
						}
					}catch(Exception ex) {
						
					}

					// uiCallback hears of success only when an imageView was given, after that
					// view's background becomes the uploaded bitmap; the profile-change event
					// below fires either way.
					if(imageView != null) {
						imageView.setBackgroundDrawable(new BitmapDrawable(item.getBitmap()));
						uiCallback.onSuccess(true);
					}

					JSONManager.invokeOnProfileChange(null, null, true);
				}
			}, item.getFilePath());
		}
	}
	
	/**
	 * Same flow without a view: success always reaches uiCallback with true, before the
	 * profile-change event.
	 */
	public static void uploadImage(final ImageLibraryItem item, final Activity act,
			final ApiCallback<Boolean> uiCallback) {

		if(item == null) {
			UIHelper.showConfirmDiag(act, act.getString(R.string.pp_err_update_memberprofile));
		} else {
			PPCore.getInstance().uploadProfileImage(new ApiCallbackAdapter<HashMap<String, String>>() {
				ProgressDialog diag = null;
				public void onPrepare() {
					diag = UIHelper.getLoadingDiag(act, R.string.pp_progress);
					diag.show();
				}
				public void onError(Throwable throwable) {
					try {
						if(diag != null) {
							diag.dismiss();
							diag = null;
						}
					}catch(Exception ex) {
						
					}
					uiCallback.onError(throwable);
				}
				public void onSuccess(
						HashMap<String, String> result) {
					try {
						if(diag != null) {
							diag.dismiss();
							diag = null;
						}
					}catch(Exception ex) {
						
					}
					uiCallback.onSuccess(true);
					JSONManager.invokeOnProfileChange(null, null, true);
				}
			}, item.getFilePath());
		}
	}
	
	/**
	 * Returns the logged-in member's nickname, followed by a space and the pp_version string while
	 * the display flag is on, which is its starting value. A logged-in member must exist.
	 */
	public static String getUserName(Context ctx) {

		String user_name = null;

		if(getDisplaySDKVersion()) {
			user_name = PPCore.getInstance().getLoginMember().getNickname()
					+ " " + getSDKVersion();
		}else {
			user_name = PPCore.getInstance().getLoginMember().getNickname();
		}
		return user_name;
	}

	/**
	 * Read through the core's stored context rather than a caller's, so no activity is needed.
	 */
	public static String getSDKVersion(){
		return  PPCore.getInstance().getCtx().getString(R.string.pp_version);
	}

	/**
	 * Only twitter has its own title; facebook, any other service and null all return the
	 * pp_sns_fb text.
	 */
	public static String getSnsTitleText(Activity act, SnsService sns_service) {
		String title = "";

		if(SnsService.facebook == sns_service) {
			title = act.getString(R.string.pp_sns_fb);
		}else if(SnsService.twitter == sns_service){
			title = act.getString(R.string.pp_sns_twt);
		}else {
			title = act.getString(R.string.pp_sns_fb);
		}
		return title;
	}

	/**
	 * Starts true, so getUserName appends the version until displaySDKVersion(false) is called;
	 * the atomic type makes a change from any thread visible to all readers.
	 */
	public static AtomicBoolean DISPLAYSDKVERSION = new AtomicBoolean(true);

	public static void displaySDKVersion(boolean display){
		DISPLAYSDKVERSION.set(display);
	}

	public static boolean getDisplaySDKVersion(){
		return DISPLAYSDKVERSION.get();
	}


	//Check app 's installation of whether
	public static boolean isAppInstalled(Context context, String packageName) {

		// A package counts as installed only if it has a launchable activity:
		// getLaunchIntentForPackage returns null for packages without one, so a service-only app
		// reports false here while isPackageExists would find it. A null name gives false.
		PackageManager pm = context.getPackageManager();
		if (packageName == null || pm == null) {
			return false;
		}
		if (pm.getLaunchIntentForPackage(packageName) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only when member has a non-empty registration path other than "FB"; then a logout on
	 * the Facebook object runs on the main thread through a main-looper Handler, and any exception
	 * from it is dropped. member must not be null.
	 */
	public  static void clearFacebookCookie(final Context ctx , final Member  member) {


		if (!TextUtils.isEmpty(member.getRegPath()) && !member.getRegPath().equals("FB")) {

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {

					Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");

					try {
						fb.logout(ctx);

					} catch (Exception e) {

					}

				}
			});


		}

	}

	/**
	 * The values double as row indexes into screen_size, so SMALL through EXTRA_LARGE stay 0 to 3
	 * in ascending size; GETERROR (4) lies outside the table and is returned only when display
	 * metrics are zero.
	 */
	public static int SCREEN_TYPE_SMALL = 0;
	public static int SCREEN_TYPE_NOMAL = 1;
	public static int SCREEN_TYPE_LARGE = 2;
	public static int SCREEN_TYPE_EXTRA_LARGE = 3;
	public static int SCREEN_TYPE_GETERROR = 4; //Unavailable error

	/**
	 * True for any screen type above SCREEN_TYPE_LARGE.
	 */
	public static boolean isTablet(Context ctx) {
		return getScreenSize(ctx) > SCREEN_TYPE_LARGE;
	}

	/**
	 * Adds an API 11 or later requirement to isTablet.
	 */
	public static boolean isHoneycombTablet(Context context) {//Check the device model
		return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && isTablet(context);
	}

	/**
	 * Walks the table from EXTRA_LARGE down and returns the first class whose long and short
	 * minimums both fit. Example: 1080x1920 px at density 2.0 is 540x960 dp; EXTRA_LARGE fails
	 * (540 < 720) and LARGE passes (960 ≥ 640, 540 ≥ 480), giving 2. A 360x640 dp phone fails
	 * LARGE on 360 < 480 and lands on NOMAL. Sizes below every row stay SMALL.
	 */
	public static int getScreenSize(Context ctx){

		//The width and height of the screen
		int screenType = SCREEN_TYPE_GETERROR;

		float density = ctx.getResources().getDisplayMetrics().density;
		int height = ctx.getResources().getDisplayMetrics().heightPixels;
		int width = ctx.getResources().getDisplayMetrics().widthPixels;

		if(density == 0 || height == 0 || width == 0) {
			return screenType;
		}

		// Dividing integer pixels by the float density gives dp; comparing max and min below makes
		// the test independent of the current rotation.
		double dpWidth = width/density;
		double dpHeight = height/density;

		screenType = SCREEN_TYPE_SMALL;
		for(int i = SCREEN_TYPE_EXTRA_LARGE; i >= SCREEN_TYPE_SMALL; i--){
			if(screen_size[i][0] <= Math.max(dpWidth, dpHeight) && screen_size[i][1] <= Math.min(dpWidth, dpHeight)){
				screenType = i;
				break;
			}
		}
		return screenType;

	}

	/**
	 * Minimum long and short sides in dp for each screen type, indexed by the SCREEN_TYPE
	 * constants.
	 */
	private final static int[][] screen_size ={
			// long side, short side
			{426,320}, // SMALL
			{470,320}, // NOMAL
			{640,480}, // LARGE
			{960,720} // EXTRA LARGE
	};


	/**
	 * checkCallingOrSelfPermission checks this app's own grant when not called inside an IPC; it
	 * reports only whether permission is granted and shows no prompt.
	 */
	public static boolean checkManifestPermission(Context context, String permission)
	{
		return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean checkSystemFeature(Context context, String feature)
	{
		return context.getPackageManager().hasSystemFeature(feature);
	}

	/**
	 * Posts under notify_id with no tag.
	 */
	public static void notifyNotification(Context context, Notification noti, int notify_id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notify_id, noti);
	}

	/**
	 * The tagged form always uses id 0, matching the notify(notiID, 0, ...) calls in the
	 * generators below, so cancelNotification(context, tag) with the same notiID removes those
	 * notifications.
	 */
	public static void notifyNotification(Context context, Notification noti, String tag) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, 0, noti);
	}

	public static void cancelNotification(Context context, int notify_id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notify_id);
	}

	public static void cancelNotification(Context context, String tag) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, 0);
	}

	/**
	 * iconURL must not be null; an empty string means the bundled drawable named iconName. A
	 * non-empty URL is tried in the disk cache, then downloaded synchronously on the calling
	 * thread and cached under the URL; any failure is logged and falls back to the bundled
	 * drawable.
	 */
	private static Bitmap getNotificationIcon(Context ctx, String iconName, String iconURL) {
		int iconResID = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
		Bitmap bm = null;
		if(!iconURL.isEmpty()) {
			try {
				PPLog.d("pplus_gcm", "change notification icon : " + iconURL);
				bm = PPImageCache.getBitmapFromDiskCache(iconURL);

				if(bm == null) {
					PPLog.d("pplus_gcm", "missing cache icon");
					// try-with-resources closes the connection stream even when decoding throws.
					try (InputStream in = (new URL(iconURL)).openConnection().getInputStream()) {
						bm = BitmapFactory.decodeStream(in);
					}
					PPImageCache.addBitmapToCache(iconURL, bm);
				} else {
					PPLog.d("pplus_gcm", "hit cached icon");
				}
			} catch (Exception ex) {
				PPLog.e("pplus_gcm", "url image decode failed, " + ex.toString());
			}
		}
		if(bm == null) {
			bm = BitmapFactory.decodeResource(ctx.getResources(), iconResID);
		}
		return bm;
	}

	/**
	 * Posts a push with custom RemoteViews layouts: a collapsed view always, and on API 16+ an
	 * expanded view showing a big picture when one loaded, otherwise expanded text when the
	 * container asks for it. Below API 11 nothing is posted, and containers not marked expandable
	 * go to the standard generateNotification.
	 */
	@SuppressLint("NewApi")
	public static void generateExpandNotification(Context ctx, PPGCMContainer container, Intent intent, String notiID) {

		PPLog.d("pplus_gcm", "push notification - os_type:" + Build.VERSION.SDK_INT + ", notiID : " + notiID);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			PPLog.e("pplus_gcm", "Notification Error... Abnormal....");
			return;
		}
		if(!container.isExpandNoti()){
			PPLog.d("pplus_gcm", "not expand noti message...");
			generateNotification(ctx, container, intent, notiID);
			return;
		}

		// Captured once so the collapsed and expanded views show the same time through their
		// setTime calls.
		long m_in_millisecond = new Date().getTime();
		int iconEx = 0;
		Bitmap bigIconBm = null;
		Bitmap backgroundBm = null;
		Bitmap expandBm = null;
		int backgroundColor = container.getNotiBGColor();

		iconEx = ctx.getResources().getIdentifier("gcm_notification_icon", "drawable", ctx.getPackageName());
		bigIconBm = getNotificationIcon(ctx, "gcm_notification_large_icon", container.getNotificationLargeIcon());

		// A nonzero colour becomes a 1x1 RGB_565 bitmap; rebuilding it from red, green and blue
		// drops the alpha, so 0x80FF0000 becomes opaque red. Colour 0 leaves the bitmap null, and
		// the views below then receive a null bitmap.
		if(backgroundColor != 0){
			backgroundBm = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			backgroundBm.setPixel(0, 0, Color.rgb(Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
		}

		// The big picture is fetched only on API 16+, where bigContentView exists, and only for a
		// non-empty URL; getBigImageURL must not be null. Cache first, then a synchronous download
		// cached under the URL; any failure leaves expandBm null, which selects one of the other
		// layouts below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !container.getBigImageURL().isEmpty()) {
			try {
				expandBm = PPImageCache.getBitmapFromDiskCache(container.getBigImageURL());
				if(expandBm == null) {
					PPLog.d("pplus_gcm", "bigStylePicture missing.. get url... " +  container.getBigImageURL());
					try (InputStream in = (new URL(container.getBigImageURL())).openConnection().getInputStream()) {
						expandBm = BitmapFactory.decodeStream(in);
					}
					PPImageCache.addBitmapToCache(container.getBigImageURL(), expandBm);
				} else {
					PPLog.d("pplus_gcm", "bigStylePicture hit... " +  container.getBigImageURL());
				}
			} catch (Exception ex) {
				PPLog.e("pplus_gcm", "url image decode failed", ex);
				expandBm = null;
			}
		}

		final NotificationManager noti_man = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder notificationBuilder;

		// On API 26+ a notification must belong to a channel, so the shared CHANNEL_ID is created
		// if absent before the builder is bound to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PPLog.e("setChannel 시작");
			setChannel(noti_man, CHANNEL_ID, container);
			notificationBuilder = new Notification.Builder(ctx, CHANNEL_ID);
		} else {
			notificationBuilder = new Notification.Builder(ctx);
		}

		// iconEx is 0 when the app has no gcm_notification_icon drawable.
		notificationBuilder.setSmallIcon(iconEx);
		notificationBuilder.setTicker(container.getTitleForHtml());

		// A raw resource named gcm_notification_sound switches to an explicit sound plus the
		// container's vibration pattern and lights with no defaults; without it the container's
		// default flags are used.
		int soundResid = ctx.getResources().getIdentifier("gcm_notification_sound", "raw", ctx.getPackageName());

		if(soundResid != 0) {
			PPLog.d("pplus_gcm", "push notification custom sound exist... " +  soundResid);
			notificationBuilder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundResid));
			if(container.getVibrates() != null)
				notificationBuilder.setVibrate(container.getVibrates());
			if( container.getLight() != null)
				notificationBuilder.setLights(container.getLight()[0], container.getLight()[1], container.getLight()[2]);

		} else {
			// Example: options DEFAULT_SOUND|DEFAULT_VIBRATE (3) with a custom pattern become 3 &
			// ~2 = 1, so the pattern applies instead of the default vibration. Without the VIBRATE
			// permission the vibrate bit is always cleared and no pattern is set.
			if (checkManifestPermission(ctx, "android.permission.VIBRATE")) {
				notificationBuilder.setDefaults(container.getNotificationOptions());
				if(container.getVibrates() != null) {
					notificationBuilder.setDefaults(container.getNotificationOptions() & ~Notification.DEFAULT_VIBRATE);
					notificationBuilder.setVibrate(container.getVibrates());
				}
				if( container.getLight() != null)
					notificationBuilder.setLights(container.getLight()[0], container.getLight()[1], container.getLight()[2]);
			}else {
				notificationBuilder.setDefaults(container.getNotificationOptions() & ~Notification.DEFAULT_VIBRATE);
			}
		}

		// Builds the tap target: a PendingIntent for PPGCMGatewayActivity carrying the push's id,
		// type, title, content, optional url and extra info, all copied from intent. intent must
		// carry extras with a MSGTYPE under PP_GCM_ACTION_TYPE, since its ordinal becomes the
		// request code.
		try {
			Class<?> startClass = Class.forName("com.brareno.ui.activity.PPGCMGatewayActivity");
			PPGCMGatewayActivity.MSGTYPE msgType = (PPGCMGatewayActivity.MSGTYPE)intent.getExtras().get(PP_GCM_ACTION_TYPE);
			Intent notiIntent = new Intent(ctx, startClass);
			notiIntent.putExtra(PP_GCM_ACTION_FROM_NOTI, true);
			notiIntent.putExtra(PP_GCM_ACTION_NOTIFI_ID, intent.getExtras().getString(PP_GCM_ACTION_NOTIFI_ID));
			notiIntent.putExtra(PP_GCM_ACTION_TYPE, msgType);
			notiIntent.putExtra(PP_GCM_ACTION_TITLE,  intent.getExtras().getString(PP_GCM_ACTION_TITLE));
			notiIntent.putExtra(PP_GCM_ACTION_CONTENT, intent.getExtras().getString(PP_GCM_ACTION_CONTENT));
			if(!TextUtils.isEmpty(intent.getExtras().getString(PP_GCM_ACTION_URL)))
				notiIntent.putExtra(PP_GCM_ACTION_URL, intent.getExtras().getString(PP_GCM_ACTION_URL));

			notiIntent.putExtra(PP_GCM_ACTION_EXTRAINFO, intent.getExtras().getString(PP_GCM_ACTION_EXTRAINFO));

			// NEW_TASK allows starting from a non-activity Context; CLEAR_TOP brings an existing
			// gateway instance forward by finishing the activities above it.
			notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Notifications of the same MSGTYPE get the same request code and an equal intent, so
			// FLAG_CANCEL_CURRENT cancels the earlier PendingIntent and the new one carries the
			// current extras.
			notificationBuilder.setContentIntent(PendingIntent.getActivity(ctx, msgType.ordinal(), notiIntent, PendingIntent.FLAG_CANCEL_CURRENT));

			notificationBuilder.setWhen(System.currentTimeMillis());
			// Ongoing is only ever switched on here, never explicitly off; auto-cancel and
			// alert-once follow the container.
			if(container.isOnGoing())
				notificationBuilder.setOngoing(container.isOnGoing());
			notificationBuilder.setAutoCancel(container.autoCancel());
			notificationBuilder.setOnlyAlertOnce(container.onlyAlertOnce());

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		//Custom Layout
		RemoteViews expandedView = null;
		String contentText = "";


		//No big image
		RemoteViews expandCustomView = new RemoteViews(ctx.getPackageName(), R.layout.pp_gcm_notification_normal);
		// The collapsed layout is used in every branch; setLong calls setTime(long) on the date
		// view by reflection, and title, content and date take the container's colours.
		expandCustomView.setImageViewBitmap(R.id.pp_gcm_normal_background, backgroundBm);
		expandCustomView.setImageViewBitmap(R.id.pp_gcm_normal_large_icon, bigIconBm);
		expandCustomView.setTextViewText(R.id.pp_gcm_normal_title, container.getTitleForHtml());
		expandCustomView.setTextViewText(R.id.pp_gcm_normal_content, container.getContentForHtml());
		expandCustomView.setLong(R.id.pp_gcm_normal_date, "setTime", m_in_millisecond);
		expandCustomView.setTextColor(R.id.pp_gcm_normal_title, container.getTitleColor());
		expandCustomView.setTextColor(R.id.pp_gcm_normal_content, container.getContentColor());
		expandCustomView.setTextColor(R.id.pp_gcm_normal_date, container.getContentColor());

		// setContent replaces the standard collapsed layout. Priority governs ranking before API
		// 26; from then on the channel's importance takes over.
		notificationBuilder.setContent(expandCustomView);
		notificationBuilder.setPriority(container.getNotificationPriority());

		// bigContentView is a field of the built Notification, so the notification is built first
		// and the expanded view attached afterwards. Posting under notiID with id 0 replaces any
		// earlier notification with the same tag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && expandBm != null) {
			//Expand View
			Notification notification = notificationBuilder.build();
			expandedView = new RemoteViews(ctx.getPackageName(), R.layout.pp_gcm_notification_expand);

			expandedView.setImageViewBitmap(R.id.pp_gcm_expand_background, backgroundBm);
			expandedView.setImageViewBitmap(R.id.pp_gcm_expand_big_picture, expandBm);
			expandedView.setImageViewBitmap(R.id.pp_gcm_expand_large_icon, bigIconBm);
			expandedView.setTextViewText(R.id.pp_gcm_expand_title, container.getTitleForHtml());
			expandedView.setTextViewText(R.id.pp_gcm_expand_content, container.getContentForHtml());
			expandedView.setLong(R.id.pp_gcm_expand_date, "setTime", m_in_millisecond);

			expandedView.setTextColor(R.id.pp_gcm_expand_title, container.getTitleColor());
			expandedView.setTextColor(R.id.pp_gcm_expand_content, container.getContentColor());
			expandedView.setTextColor(R.id.pp_gcm_expand_date, container.getContentColor());

			notification.bigContentView = expandedView;

			noti_man.notify(notiID, 0, notification);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && container.getExpandText()) {
			Notification notification = notificationBuilder.build();
			expandedView = new RemoteViews(ctx.getPackageName(), R.layout.pp_gcm_notification_expand_text);

			expandedView.setImageViewBitmap(R.id.pp_gcm_expand_background, backgroundBm);
			expandedView.setInt(R.id.pp_gcm_expand_content, "setBackgroundColor", backgroundColor);
			expandedView.setImageViewBitmap(R.id.pp_gcm_expand_large_icon, bigIconBm);
			expandedView.setTextViewText(R.id.pp_gcm_expand_title, container.getTitleForHtml());
			contentText = container.getContentForHtml().toString();
			// Every plain space becomes a non-breaking space (U+00A0), so the view cannot break
			// lines at those positions; "a b c" shows with no break point between the words.
			contentText = contentText.replace(" ", "\u00A0");
			expandedView.setTextViewText(R.id.pp_gcm_expand_content, contentText);
			expandedView.setLong(R.id.pp_gcm_expand_date, "setTime", m_in_millisecond);

			expandedView.setTextColor(R.id.pp_gcm_expand_title, container.getTitleColor());
			expandedView.setTextColor(R.id.pp_gcm_expand_content, container.getContentColor());
			expandedView.setTextColor(R.id.pp_gcm_expand_date, container.getContentColor());

			notification.bigContentView = expandedView;

			noti_man.notify(notiID, 0, notification);
		} else {
			// Reached on API 11 to 15 or when nothing expandable applies: only the collapsed
			// custom view is posted.
			noti_man.notify(notiID, 0, notificationBuilder.build());
		}

	}

	/**
	 * One channel id shared by both container-based generators; its settings are fixed by
	 * whichever call first creates it in setChannel.
	 */
	static final String CHANNEL_ID = "nwz_notify";

	/**
	 * Creates the channel only when none exists under that id, so importance comes from the first
	 * container seen and later priorities are ignored. Importance is priority plus 3:
	 * PRIORITY_DEFAULT 0 gives 3, IMPORTANCE_DEFAULT; PRIORITY_HIGH 1 gives 4; PRIORITY_MIN -2
	 * gives 1. The channel vibrates, shows a badge and keeps its notifications off the lock
	 * screen.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void setChannel(final NotificationManager noti_man, final String channelId, PPGCMContainer container) {

		if (noti_man.getNotificationChannel(channelId) != null )
			return;

		NotificationChannel channel = new NotificationChannel(channelId, "Game", container.getNotificationPriority()+3/*IMPORTANCE_DEFAULT*/);

		channel.enableVibration(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(true);

		noti_man.createNotificationChannel(channel);

	}


	/**
	 * Standard-layout counterpart of generateExpandNotification: same icons, channel, vibration
	 * and tap-intent rules, but no custom sound, background or RemoteViews. Title and content go
	 * into the platform's own layout with the large icon, posted under notiID with id 0.
	 */
	public static void generateNotification(Context ctx, PPGCMContainer container, Intent intent, String notiID) {
		int iconEx = 0;
		Bitmap largeIconBm = null;

		iconEx = ctx.getResources().getIdentifier("gcm_notification_icon", "drawable", ctx.getPackageName());

		largeIconBm = getNotificationIcon(ctx, "gcm_notification_large_icon", container.getNotificationLargeIcon());

		NotificationManager noti_man = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		final Notification.Builder notificationBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PPLog.e("setChannel 시작");
			setChannel(noti_man, CHANNEL_ID, container);
			notificationBuilder = new Notification.Builder(ctx, CHANNEL_ID);
		} else {
			notificationBuilder = new Notification.Builder(ctx);
		}
		notificationBuilder.setSmallIcon(iconEx);
		notificationBuilder.setLargeIcon(largeIconBm);

		notificationBuilder.setTicker(container.getTitleForHtml());
		notificationBuilder.setContentTitle(container.getTitleForHtml());
		notificationBuilder.setContentText(container.getContentForHtml());

		if (checkManifestPermission(ctx, "android.permission.VIBRATE")) {
			notificationBuilder.setDefaults(container.getNotificationOptions());
			if(container.getVibrates() != null) {
				notificationBuilder.setDefaults(container.getNotificationOptions() & ~Notification.DEFAULT_VIBRATE);
				notificationBuilder.setVibrate(container.getVibrates());
			}
			if( container.getLight() != null)
				notificationBuilder.setLights(container.getLight()[0], container.getLight()[1], container.getLight()[2]);
		}else {
			notificationBuilder.setDefaults(container.getNotificationOptions() & ~Notification.DEFAULT_VIBRATE);
		}

		try {
			Class<?> startClass = Class.forName("com.brareno.ui.activity.PPGCMGatewayActivity");
			PPGCMGatewayActivity.MSGTYPE msgType = (PPGCMGatewayActivity.MSGTYPE)intent.getExtras().get(PP_GCM_ACTION_TYPE);
			Intent notiIntent = new Intent(ctx, startClass);
			notiIntent.putExtra(PP_GCM_ACTION_FROM_NOTI, true);
			notiIntent.putExtra(PP_GCM_ACTION_NOTIFI_ID, intent.getExtras().getString(PP_GCM_ACTION_NOTIFI_ID));
			notiIntent.putExtra(PP_GCM_ACTION_TYPE, msgType);
			notiIntent.putExtra(PP_GCM_ACTION_TITLE,  intent.getExtras().getString(PP_GCM_ACTION_TITLE));
			notiIntent.putExtra(PP_GCM_ACTION_CONTENT, intent.getExtras().getString(PP_GCM_ACTION_CONTENT));
			if(!TextUtils.isEmpty(intent.getExtras().getString(PP_GCM_ACTION_URL)))
				notiIntent.putExtra(PP_GCM_ACTION_URL, intent.getExtras().getString(PP_GCM_ACTION_URL));

			notiIntent.putExtra(PP_GCM_ACTION_EXTRAINFO, intent.getExtras().getString(PP_GCM_ACTION_EXTRAINFO));

			notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationBuilder.setContentIntent(PendingIntent.getActivity(ctx, msgType.ordinal(), notiIntent, PendingIntent.FLAG_CANCEL_CURRENT));

			notificationBuilder.setWhen(System.currentTimeMillis());

			if(container.isOnGoing())
				notificationBuilder.setOngoing(container.isOnGoing());
			notificationBuilder.setAutoCancel(container.autoCancel());
			notificationBuilder.setOnlyAlertOnce(container.onlyAlertOnce());

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// If the gateway class lookup failed, the notification is still posted, only without a tap
		// intent.
		noti_man.notify(notiID, 0, notificationBuilder.build());
	}


	/**
	 * Builds but does not post a notification; the caller can hand it to notifyNotification.
	 * Returns null below API 11. Unlike the container-based methods it binds no channel and uses
	 * fixed flags.
	 */
	public static Notification generateNotification(Context ctx, String title, String content,
			Intent intent, boolean isVibration) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification notification = null;
			int iconEx = 0;
			int iconExLg = 0;


			iconEx = ctx.getResources().getIdentifier("gcm_notification_icon", "drawable", ctx.getPackageName());

			Notification.Builder notificationBuilder = new Notification.Builder(ctx)
			.setContentTitle(title)
			.setTicker(title)
			.setContentText(content)
			.setSmallIcon(iconEx);

			// The large icon is set only when a gcm_notification_large_icon drawable exists, that
			// is when the id is not 0.
			iconExLg = ctx.getResources().getIdentifier("gcm_notification_large_icon", "drawable", ctx.getPackageName());

			if(iconExLg != 0) {
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), iconExLg));

			}
			// Built once here so notification is non-null even if the gateway lookup below fails;
			// on success it is rebuilt with the content intent. getNotification is the older name
			// for build.
			notification = notificationBuilder.getNotification();

			if(iconEx == 0){
				PPLog.v("pplus_gcm", "GCM: can't find \"gcm_notification_icon\" ");
			}
			try {

				Class<?> startClass = Class.forName("com.brareno.ui.activity.PPGCMGatewayActivity");
				PPGCMGatewayActivity.MSGTYPE msgType = (PPGCMGatewayActivity.MSGTYPE)intent.getExtras().get(PP_GCM_ACTION_TYPE);
				Intent notiIntent = new Intent(ctx, startClass);
				notiIntent.putExtra(PP_GCM_ACTION_FROM_NOTI, true);
				notiIntent.putExtra(PP_GCM_ACTION_NOTIFI_ID, intent.getExtras().getString(PP_GCM_ACTION_NOTIFI_ID));
				notiIntent.putExtra(PP_GCM_ACTION_TYPE, msgType);
				notiIntent.putExtra(PP_GCM_ACTION_TITLE,  intent.getExtras().getString(PP_GCM_ACTION_TITLE));
				notiIntent.putExtra(PP_GCM_ACTION_CONTENT, intent.getExtras().getString(PP_GCM_ACTION_CONTENT));
				if(!TextUtils.isEmpty(intent.getExtras().getString(PP_GCM_ACTION_URL)))
					notiIntent.putExtra(PP_GCM_ACTION_URL, intent.getExtras().getString(PP_GCM_ACTION_URL));

				notiIntent.putExtra(PP_GCM_ACTION_EXTRAINFO, intent.getExtras().getString(PP_GCM_ACTION_EXTRAINFO));

				notiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationBuilder.setContentIntent(PendingIntent.getActivity(ctx, msgType.ordinal(), notiIntent, PendingIntent.FLAG_CANCEL_CURRENT));

				notification = notificationBuilder.getNotification();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// when, auto-cancel and alert-once are written onto the built object directly, after
			// the builder has produced it.
			notification.when = System.currentTimeMillis();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |=
					Notification.FLAG_ONLY_ALERT_ONCE;

			// A vibrate pattern alternates off and on durations starting with a delay, so {500,
			// 500} waits half a second and then vibrates for half a second. Without isVibration
			// the defaults stay as the builder left them.
			if(isVibration) {
				if(checkManifestPermission(ctx, "android.permission.VIBRATE")) {
					notification.defaults = Notification.DEFAULT_SOUND |
							Notification.DEFAULT_VIBRATE;
					notification.vibrate = new long[]{
							500, 500};
				}else {
					notification.defaults = Notification.DEFAULT_SOUND;
				}
			}

			return notification;

		} else {
			return null;
		}

	}

	/**
	 * Pops the last class name from this activity's history and starts it from the login caller
	 * activity, passing the shorter list and the same forwarded extras; history [B, C] starts C
	 * with [B]. An absent or empty history does nothing, a missing caller stops after the pop, and
	 * the current activity is not finished here.
	 */
	public static void goBackHistory(Activity act)
	{
		if(act.getIntent() != null) {
			ArrayList<String> dialog_history = (ArrayList<String>)act.getIntent().getSerializableExtra(BUNDLE_KEY_DIALOG_HISTORY);
			String show_auto_login_btn = act.getIntent().getStringExtra(BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN);
			String auto_login_error_str = act.getIntent().getStringExtra(BUNDLE_KEY_AUTO_LOGIN_ERROR_STR);
			String must_login_user_cancel_callback = act.getIntent().getStringExtra(BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK);
			String back_key_enable = act.getIntent().getStringExtra(BUNDLE_KEY_BACK_ENABLE);
			String activityName = act.getIntent().getStringExtra(BUNDLE_KEY_PREV_ACTIVITY);
			String approve_temp_token = act.getIntent().getStringExtra(BUNDLE_KEY_APPROVE_TOKEN);
			AuthInfo merge_auth_info = (AuthInfo) act.getIntent().getSerializableExtra(BUNDLE_KEY_MERGE_AUTH_INFO);

			if(dialog_history != null && dialog_history.size() > 0) {
				String nexClassName = dialog_history.get(dialog_history.size() - 1);
				dialog_history.remove(dialog_history.size() - 1);

				Activity topAct = LoginControllerDataStore.getLoginCallerActivity();
				if(topAct == null) return;
				try {
					Class<?> startClass = null;

					startClass = Class.forName(nexClassName);
					Intent intent = new Intent(topAct, startClass);
					intent.putExtra(UIHelper.BUNDLE_KEY_DIALOG_HISTORY, dialog_history);
					intent.putExtra(UIHelper.BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN, show_auto_login_btn);
					intent.putExtra(UIHelper.BUNDLE_KEY_AUTO_LOGIN_ERROR_STR, auto_login_error_str);
					intent.putExtra(UIHelper.BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK, must_login_user_cancel_callback);
					intent.putExtra(UIHelper.BUNDLE_KEY_BACK_ENABLE, back_key_enable);
					intent.putExtra(UIHelper.BUNDLE_KEY_PREV_ACTIVITY, activityName);
					intent.putExtra(UIHelper.BUNDLE_KEY_APPROVE_TOKEN, approve_temp_token);
					intent.putExtra(UIHelper.BUNDLE_KEY_MERGE_AUTH_INFO, merge_auth_info);
					topAct.startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * requestCode 0 means no result and goes to the three-argument form, so 0 cannot be used to
	 * receive a result. The launch goes through the login caller activity, so any result returns
	 * to that activity and not to currentActivity.
	 */
	public static void goNextHistory(Activity currentActivity, Class<?> nextClass, Intent intent, int requestCode)
	{
		if(requestCode == 0) {
			goNextHistory(currentActivity, nextClass, intent);
			return;
		}

		Activity topAct = LoginControllerDataStore.getLoginCallerActivity();
		if(topAct == null) return;
		// A caller-built intent is used as given; only when it is null is one created for
		// nextClass, so nextClass is ignored if intent is supplied.
		if(intent == null) intent = new Intent(topAct, nextClass);

		// currentActivity's class is pushed only when it is not the caller itself, so the caller
		// never appears in the history. Example: caller A opens B (no push), B opens C with [B],
		// and C opens D with [B, C].
		if(topAct != currentActivity)
		{
			ArrayList<String> dialog_history = new ArrayList<String>();
			if(currentActivity.getIntent() != null && currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_DIALOG_HISTORY) != null) {
				dialog_history = (ArrayList<String>)currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_DIALOG_HISTORY);
			}
			dialog_history.add(currentActivity.getClass().getName());
			intent.putExtra(UIHelper.BUNDLE_KEY_DIALOG_HISTORY, dialog_history);
		}
		// Each forwarded extra is copied only when present on the current intent, and it
		// overwrites any value the supplied intent already had under that key.
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_AUTO_LOGIN_ERROR_STR) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_AUTO_LOGIN_ERROR_STR, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_AUTO_LOGIN_ERROR_STR));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_APPROVE_TOKEN) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_APPROVE_TOKEN, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_APPROVE_TOKEN));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_BACK_ENABLE) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_BACK_ENABLE, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_BACK_ENABLE));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_PREV_ACTIVITY) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_PREV_ACTIVITY, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_PREV_ACTIVITY));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_MERGE_AUTH_INFO) != null) {
			intent.putExtra(UIHelper.BUNDLE_KEY_MERGE_AUTH_INFO, currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_MERGE_AUTH_INFO));
		}

		topAct.startActivityForResult(intent, requestCode);
	}

	/**
	 * Same pushing and forwarding as the form above, ending in startActivity with no result code.
	 */
	public static void goNextHistory(Activity currentActivity, Class<?> nextClass, Intent intent)
	{
		Activity topAct = LoginControllerDataStore.getLoginCallerActivity();
		if(topAct == null) return;
		if(intent == null) intent = new Intent(topAct, nextClass);

		if(topAct != currentActivity)
		{
			ArrayList<String> dialog_history = new ArrayList<String>();
			if(currentActivity.getIntent() != null && currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_DIALOG_HISTORY) != null) {
				dialog_history = (ArrayList<String>)currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_DIALOG_HISTORY);
			}
			dialog_history.add(currentActivity.getClass().getName());
			intent.putExtra(BUNDLE_KEY_DIALOG_HISTORY, dialog_history);
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN) != null) {
			intent.putExtra(BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_SHOW_AUTO_LOGIN_BTN));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_AUTO_LOGIN_ERROR_STR) != null) {
			intent.putExtra(BUNDLE_KEY_AUTO_LOGIN_ERROR_STR, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_AUTO_LOGIN_ERROR_STR));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK) != null) {
			intent.putExtra(BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_MUST_LOGIN_USER_CANCEL_CALLBACK));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_APPROVE_TOKEN) != null) {
			intent.putExtra(BUNDLE_KEY_APPROVE_TOKEN, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_APPROVE_TOKEN));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_BACK_ENABLE) != null) {
			intent.putExtra(BUNDLE_KEY_BACK_ENABLE, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_BACK_ENABLE));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getStringExtra(BUNDLE_KEY_PREV_ACTIVITY) != null) {
			intent.putExtra(BUNDLE_KEY_PREV_ACTIVITY, currentActivity.getIntent().getStringExtra(BUNDLE_KEY_PREV_ACTIVITY));
		}
		if(currentActivity.getIntent() != null
				&& currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_MERGE_AUTH_INFO) != null) {
			intent.putExtra(BUNDLE_KEY_MERGE_AUTH_INFO, currentActivity.getIntent().getSerializableExtra(BUNDLE_KEY_MERGE_AUTH_INFO));
		}

		topAct.startActivity(intent);
	}

	/**
	 * True only when the history holds more than one entry: in D with [B, C] it is true, in C with
	 * [B] it is false.
	 */
	public static boolean haveBackHistory(Activity act) {
		if(act.getIntent() != null) {
			ArrayList<String> dialog_history = (ArrayList<String>)act.getIntent().getSerializableExtra(UIHelper.BUNDLE_KEY_DIALOG_HISTORY);
			if(dialog_history != null && dialog_history.size() > 1)
				return true;
		}

		return false;
	}

}
