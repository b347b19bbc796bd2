/*
 * Shows the customer-support web pages in a WebView, building the start URL from the SDK's static
 * core objects and the launching Intent. onCreate reads optional extras and validates the shared
 * singletons through checkValidInstance_activity. setWidgets then installs the WebView clients,
 * and loadCustomerCenterUrl picks a host by target server and appends a query describing the app,
 * the member, the device and the locale. The WebView client sends closing links and policy or
 * popup links out of the page, fills a payment inquiry field after load, and gathers SSL error
 * handlers behind one dialog. finish tells the UI layer that the customer center view closed.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.PPConfig;
import com.brareno.core.PlatformCode;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Member;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 고객센터 webview 페이지를 보여주는 activity
 */
public class PPCustomerCenter extends PPBaseActivity {

    /**
     * Static and shared by every instance, and reassigned by each checkValidInstance_activity
     * call, so onCreate must run that check before it touches mCore or mPP.
     */
    private static PPImpl mPP;
    private static PPCore mCore;

    /**
     * Path fragments matched with contains in shouldOverrideUrlLoading; a URL containing any of
     * them goes to UIHelper.openUrl instead of loading in this WebView.
     */
    private static final String EULA_TOS_INT = "/mobile/policies/tosINT";
    private static final String EULA_PRIVACY_INT = "/mobile/policies/privacyINT";
    private static final String EULA_TOS_GAMES = "/mobile/policies/tos";
    private static final String EULA_PRIVACY_GAMES = "/mobile/policies/privacy";
    private static final String EULA_OPERATION = "/mobile/policies/operation";
    /**
     * Default user_type sent in the query when no external session or special registration path
     * applies.
     */
    private static final String BRARENO = "BRARENO";

    private WebView webView;

    private boolean useHttp = false;
    /**
     * Handlers for SSL errors. An empty list means no SSL dialog is showing, so only the first
     * error opens the popup. Errors that arrive while it is open queue here until a button tap
     * cancels them all.
     */
    private final List<SslErrorHandler> sslErrorHandlerList = new ArrayList<SslErrorHandler>();

    /**
     * Loads both singletons into the static fields and reports which one is missing. When both are
     * null it saves API_ERR_PPCORE_PPIMPL_EMPTY instead of two separate errors. Each failure saves
     * error info keyed by the current time in milliseconds and returns false. Any exception,
     * including a failed cast to PPImpl, is caught and saved with its message.
     */
    public static boolean checkValidInstance_activity(Activity activity) {

        try {
            mPP = (PPImpl) PPImpl.getInstanceIfValid();
            mCore = PPCore.getInstance();

            if (mPP == null && mCore == null) {
                Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPCORE_PPIMPL_EMPTY.name(), ErrorCode.API_ERR_PPCORE_PPIMPL_EMPTY.code);
                return false;
            } else if (mPP == null) {
                Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPIMPL_EMPTY.name(), ErrorCode.API_ERR_PPIMPL_EMPTY.code);
                return false;
            } else if (mCore == null) {
                Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPCORE_EMPTY.name(), ErrorCode.API_ERR_PPCORE_EMPTY.code);
                return false;
            }

            return true;

        } catch (Exception e) {
            Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), e.getMessage(), ErrorCode.API_ERR_VALIDINSTANCE_EXCEPTION.code);
            return false;
        }
    }


    private boolean isLogin;

    /**
     * Optional Intent extras: nation_cd switches loadCustomerCenterUrl to the nation query form,
     * and force_lang selects the /mobile/help/cs page.
     */
    private String nation_cd = null;
    private String force_lang = null;
    private String type_cd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        if(intent.getExtras() != null) {
            if (intent.hasExtra("nation_cd") == true) {
                this.nation_cd = intent.getExtras().getString("nation_cd");
            }
        }

        // force_lang and type_cd are only taken as a pair; if force_lang is present without
        // type_cd, both stay null.
        if(intent.hasExtra("force_lang") == true) {
            if (intent.hasExtra("type_cd") == true) {
                this.force_lang = intent.getExtras().getString("force_lang");
                this.type_cd = intent.getExtras().getString("type_cd");
            }
        }

        // The extras are read before this check, but every later line uses mCore or mPP. On
        // failure the activity closes through the overridden finish, so the view-close callback
        // still fires.
        if (checkValidInstance_activity(this) == false) {
            finish();
            return;
        }

        UIHelper.doRotateScreen(this, mCore.getConfig().optionalConfig.csboardOrientation.configOrientation);

        // Read once; loadCustomerCenterUrl uses it for member_id, login_yn and the choice of user
        // fields.
        isLogin = mPP.isLogin();

        setContentView(R.layout.pp_customer_center);

        PPConfig.PG pg = mCore.getConfig().optionalConfig.pg;
        setWidgets();
        loadCustomerCenterUrl();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no page
        // to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void setWidgets() {
        webView = findViewById(R.id.pp_customer_webview);

        webView.setWebViewClient(new WebViewClient() {

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // These are substring matches, so a marker anywhere in
                                         // the URL, query values included, triggers them.
                                         // Returning true keeps the WebView from loading the URL;
                                         // false lets it load in place.
                                         if (url.contains("close=true")) {  // 문의게시판 완료 페이지를 닫는 경우
                                             finish();
                                             return true;
                                         } else if (url.contains(EULA_TOS_INT)
                                                 || url.contains(EULA_PRIVACY_INT)
                                                 || url.contains(EULA_TOS_GAMES)
                                                 || url.contains(EULA_PRIVACY_GAMES)
                                                 || url.contains(EULA_OPERATION)
                                                 || url.contains("popup=y")) {
                                             UIHelper.openUrl(PPCustomerCenter.this, url);
                                             return true;
                                         }
                                         return false;
                                     }

                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         // After the payment inquiry page loads, runs script
                                         // through loadUrl that writes mMarketId into the page's
                                         // market_user_name field using jQuery's $. This is
                                         // skipped when mMarketId is null or empty.
                                         if (url.contains("/help/inquiry/pay") && !TextUtils.isEmpty(mMarketId)) {
                                             String js = "javascript:$('#market_user_name').val('" + mMarketId + "')";
                                             webView.loadUrl(js);
                                         }
                                     }

                                     @Override
                                     public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                                         PPLog.d("pplus_login", "errorCode:" + error.getPrimaryError() + ", description:onReceivedSslError");

                                         // For example, with three certificate errors while the
                                         // dialog is up, the first adds its handler and shows the
                                         // popup, the next two only join the list, and one tap
                                         // cancels all three.
                                         if (sslErrorHandlerList.isEmpty()) {
                                             sslErrorHandlerList.add(handler);

                                             Utility.clearWebView(view);

                                             Utility.showSSLErrorPopup(PPCustomerCenter.this, error, new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {

                                                     // The positive button sets this true; any other
                                                     // button sets it false.
                                                     useHttp = (which == DialogInterface.BUTTON_POSITIVE);

                                                     // A page whose certificate fails is never loaded, whichever button is tapped.
                                                     for (SslErrorHandler h : sslErrorHandlerList) {
                                                         h.cancel();
                                                     }
                                                     // Emptying the list lets the next SSL error open a
                                                     // new dialog.
                                                     sslErrorHandlerList.clear();
                                                 }
                                             });
                                         } else {
                                             sslErrorHandlerList.add(handler);
                                         }
                                     }
                                 }
        );

        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the script run in onPageFinished and for the page alerts
        // handled below.
        settings.setJavaScriptEnabled(true);

        // setMixedContentMode exists only from API 21; older versions keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                try {
                    new AlertDialog.Builder(PPCustomerCenter.this)
                            .setTitle(R.string.pp_alert)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception e) {
                    // 다이얼로그 표시 실패는 무시한다.
                }
                return true;
            }

            public void onProgressChanged(WebView view, int progress) {
            }
        });
    }

    /**
     * Builds the query and the host for the current target server, then loads the help page once.
     */
    private void loadCustomerCenterUrl() {
        String query;

        // An external session id takes priority: user_type becomes the external platform code,
        // user_name the session id, and the member branch below is skipped.
        boolean isExternalLogin = (mCore.getExternalSessionId() != null);
        String platformType = BRARENO;
        if (isExternalLogin) platformType = mCore.getExternalPlatformCode();
        String sessionId = isExternalLogin ? mCore.getExternalSessionId() : "";
        // 사용자정보 유저타입값 설정
        if (!isExternalLogin && isLogin) {
            platformType = BRARENO;
            Member member = mCore.getLoginMember();

            if (!TextUtils.isEmpty(member.getEmail())) {
                sessionId = member.getEmail();
                if ("kakao".equalsIgnoreCase(member.getRegPath())) {
                    platformType = PlatformCode.KAKAO.platformCode;
                }
            } else {
                // With no email, the member id is used with the registration path appended: id 123
                // with path "guest" gives user_name "123_guest".
                sessionId =  Long.toString(member.getMemberId());

                if (!TextUtils.isEmpty(member.getRegPath())) {
                    sessionId += "_" + member.getRegPath();
                }
            }
        }

        PPConfig.PG pg = mCore.getConfig().optionalConfig.pg;
        String serviceLocale = null;

        // Encodes the default locale string, such as en_US. If encoding throws, serviceLocale
        // stays null and the query carries "locale=null".
        try {
            serviceLocale = URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
            PPLog.w(serviceLocale);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without nation_cd, the optional type_cd and force_lang prefix ends with "&" so app_id
        // follows directly, and login_yn=N is added only when logged out.
        if(nation_cd==null) {
            query = "";

            if (force_lang != null) {
                query = "type_cd=" + type_cd + "&force_lang=" + force_lang + "&";
            }

            // member_id is empty when logged out. Only user_name and device_name pass through
            // Uri.encode; the other values are inserted as they are.
            query += "app_id=" + mCore.getConfig().appId +
                    "&member_id=" + ((isLogin == true) ? mCore.getMemerId() : "") +
                    "&user_type=" + platformType +
                    "&user_name=" + Uri.encode(sessionId) +
                    "&store_cd=" + pg.name() +
                    "&os_ver=" + android.os.Build.VERSION.RELEASE +
                    "&app_ver=" + Util.getAppVersion(this) +
                    "&locale=" + serviceLocale +
                    "&jailbreak_yn=" + mCore.isRootedDevice().name() +
                    "&device_name=" + Uri.encode(android.os.Build.MODEL) + "&sdk_cd=ppg_neon" +
                    ((isLogin == true) ? "" : "&login_yn=N");

        } else {
            // In the nation form, the login_yn suffix is computed first and then appended after
            // sdk_cd at the end of the full query; nation_cd sits between app_ver and locale.
            query = (isLogin == true) ? "" : "&login_yn=N";
            query = "app_id=" + mCore.getConfig().appId + "&member_id=" + ((isLogin == true) ? mCore.getMemerId() : "") + "&user_type=" + platformType + "&user_name=" + Uri.encode(sessionId) + "&store_cd=" + pg.name() + "&os_ver=" + android.os.Build.VERSION.RELEASE + "&app_ver=" + Util.getAppVersion(this) + "&nation_cd=" + nation_cd + "&locale=" + serviceLocale + "&jailbreak_yn=" + mCore.isRootedDevice().name() + "&device_name=" + Uri.encode(android.os.Build.MODEL) + "&sdk_cd=ppg_neon"+ query;
        }

        String urlHeader = "";

        // QA, TQ and DEV use fixed http hosts. DEV falls back to the API host, its port and a
        // matrix/www path when its host differs. The NEON servers and any other value use https
        // hosts, with isDsa choosing the global host for NEON_QA, NEON_REAL and the default;
        // NEON_RDY ignores isDsa.
        PPConfig.ApiServer server = mCore.getConfig().targetServer;

        // www server 처리
        if (server == PPConfig.ApiServer.QA) {
            urlHeader = ("http://qa.www.portal-sdk.example");

        } else if (server == PPConfig.ApiServer.DEV) {
            RequestProcessor.ApiHost apiHost = RequestProcessor.ApiHost.getHostByApiServer(PPConfig.ApiServer.DEV);
            if (apiHost.host.equals("dev.portal-sdk.example")) {
                urlHeader = ("http://dev.www.portal-sdk.example");
            } else {
                urlHeader = apiHost.host + ":" + apiHost.port + "/" + "matrix" + "/" + ("www");
            }

        } else if (server == PPConfig.ApiServer.TQ) {
            urlHeader = ("http://tq.www.portal-sdk.example");
        } else if (server == PPConfig.ApiServer.NEON_QA) {
            if(PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                urlHeader = "https://qa-global.game-api.example/www";
            }else{
                urlHeader = "https://qa-www.game-api.example/www";
            }
        } else if (server == PPConfig.ApiServer.NEON_RDY) {
            urlHeader = "https://rdy-www.game-api.example/www";
        } else if (server == PPConfig.ApiServer.NEON_REAL) {
            if(PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                urlHeader = "https://global.game-api.example/www";
            }else{
                urlHeader = "https://www.game-api.example/www";
            }
        } else {
            if(PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                urlHeader = "https://global.game-api.example/www";
            }else{
                urlHeader = "https://www.game-api.example/www";
            }
        }
        // force_lang selects the /mobile/help/cs page, otherwise /mobile/help; the log line leaves
        // out the query.
        if(force_lang == null) {
            PPLog.d("pplus", "url :" + urlHeader + "/mobile/help");
            webView.loadUrl(urlHeader + "/mobile/help?" + query);
        }else{
            PPLog.d("pplus", "url :" + urlHeader + "/mobile/help/cs");
            webView.loadUrl(urlHeader + "/mobile/help/cs?" + query);
        }

    }


    // 결제 문의 페이지에 입력할 마켓 사용자 이름
    private String mMarketId = null;

    /**
     * Close paths in this class, such as a close=true link, a failed instance check or back at the
     * first page, end here, so the customer-center close callback runs before the activity
     * finishes.
     */
    @Override
    public void finish(){
        JSONManager.invokeOnViewClose(PP.PP_VIEW_KIND_CUSTOMER_CENTER);
        super.finish();
    }
}
