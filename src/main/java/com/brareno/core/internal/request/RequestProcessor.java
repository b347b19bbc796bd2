/*
 * Turns UrlRequest objects into HTTP calls. execV2 works on a copy of the caller's parameters and
 * adds device, locale and app id fields. It then builds the URI with generateApiUri, builds
 * headers from the request's auth type, hands both to PPHttpClient and passes the client's
 * response to the request's handleResponse. The ApiHost enum maps each PPConfig.ApiServer to a
 * host, a static host, a path prefix and a port, and a processor keeps one constant for its
 * lifetime. generateApiUri chooses between a host-based URI and several fixed absolute bases, by
 * host, raw URL and the isDsa option. execExteranl skips host selection, default fields and auth
 * headers, and uses the raw URL alone.
 */
package com.brareno.core.internal.request;

import android.net.Uri;
import android.text.TextUtils;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.PPException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import java.util.Map;

public class RequestProcessor {
    private static final String API_VERSION = "4";
    /**
     * Names shared by the parameter map and the header map; PARAM_USER_AGENT is the only one moved
     * from the parameters into the headers, and PARAM_APP_KEY is the only config key kept out of
     * the APP_AUTH headers.
     */
    public static final String PARAM_IMEI = "pp-imei";
    public static final String PARAM_DEVICE_CD = "device_cd";
    public static final String PARAM_LOCAL_CD = "local_cd";
    public static final String PARAM_LOCALE = "locale";
    public static final String PARAM_DEVICE_CD_VAL = "ANDROID";
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_APP_ID = "app_id";
    public static final String PARAM_APP_KEY = "app_key";
    public static final String PARAM_APP_SECRET = "app_secret";
    public static final String PARAM_PACKET_TS = "ts";
    public static final String PARAM_PACKET_VER = "ver";
    public static final String PARAM_PACKET_UD = "pp-ud";
    public static final String PARAM_PACKET_FP = "fp";
    public static final String PARAM_USER_AGENT = "User-Agent";
    public static final String PARAM_SECURE_ID = "cp-ud";

    /**
     * Each constant carries public mutable fields, so its values can change at run time through
     * setApiHost; every listed constant uses the four-argument constructor with an empty path
     * prefix and port 80.
     */
    public enum ApiHost {
        DEV("dev.api-one.example", "dev.api-one.example", "", 80),
        QA("qa.api-one.example", "qa.static.api-one.example", "", 80),
        REAL("api-one.example", "static.api-one.example", "", 80),

        NEON_QA("qa-www.api-two.example/api", "qa.www.api-two.example/api", "", 80),
        NEON_RDY("rdy-www.api-two.example/api", "rdy.www.api-two.example/api", "", 80),
        NEON_REAL("www.api-two.example/api", "www.api-two.example/api", "", 80);

        /**
         * The two- and three-argument constructors reuse host as the static host; the two-argument
         * one fixes the port at 80.
         */
        ApiHost(String host, String _urlPrefix) {
            this.host = host;
            this.staticHost = host;
            this.urlPrefix = _urlPrefix;
            this.port = 80;
        }

        ApiHost(String host, String _urlPrefix, int port) {
            this.host = host;
            this.staticHost = host;
            this.urlPrefix = _urlPrefix;
            this.port = port;
        }

        ApiHost(String host, String staticHost, String _urlPrefix, int port) {
            this.host = host;
            this.staticHost = staticHost;
            this.urlPrefix = _urlPrefix;
            this.port = port;
        }

        public String host;
        public String staticHost;
        public String urlPrefix;
        public int port;

        /**
         * Maps each ApiServer value to the constant of the same name; any value not listed in the
         * switch falls through to REAL.
         */
        public static ApiHost getHostByApiServer(PPConfig.ApiServer server) {
            switch (server) {
                case DEV:
                    return ApiHost.DEV;
                case QA:
                    return ApiHost.QA;
                case REAL:
                    return ApiHost.REAL;

                case NEON_QA:
                    return ApiHost.NEON_QA;
                case NEON_RDY:
                    return ApiHost.NEON_RDY;
                case NEON_REAL:
                    return ApiHost.NEON_REAL;

            }
            return ApiHost.REAL;
        }

        /**
         * Writes into the constant it is called on, which is a single instance per process, so
         * every holder of that constant, including processors built earlier, sees the new host,
         * prefix and port; the static host is set equal to the host, and a server other than DEV
         * changes nothing.
         */
        public void setApiHost(PPConfig.ApiServer server, String host, String urlPrefix, int port) {
            // only the DEV host can be overridden
            if (server == PPConfig.ApiServer.DEV) {
                this.host = host;
                this.staticHost = host;
                this.urlPrefix = urlPrefix;
                this.port = port;
            }
        }
    }

    /**
     * Chosen once in the constructor; generateApiUri compares it by identity with the constants to
     * pick the URI shape.
     */
    private final ApiHost hostInfo;

    public RequestProcessor(PPConfig.ApiServer apiServer) {
        this.hostInfo = ApiHost.getHostByApiServer(apiServer);
    }

    /**
     * Points the processor at ApiHost.DEV and overwrites that shared constant's host, prefix and
     * port, so later requests go through the DEV branch of generateApiUri with these values.
     */
    public RequestProcessor(String host, String urlPrefix, int port) {
        hostInfo = ApiHost.getHostByApiServer(PPConfig.ApiServer.DEV);
        hostInfo.setApiHost(PPConfig.ApiServer.DEV, host, urlPrefix, port);
    }

    /**
     * Expects a non-null req, while params may be null; throws PPException when no URI results,
     * and lets failures from the HTTP client or handleResponse propagate to the caller.
     */
    public <Result, Response> Result execV2(UrlRequest<Result, Response> req, Map<String, Object> params) throws Throwable {

        // copy params and add default params (device_cd, local_cd)
        Map<String, Object> paramMp = null;
        // All later puts and removals go to the map obtained here rather than to params itself.
        if (params == null) {
            paramMp = Util.newMap();
        } else {
            paramMp = Util.copyMap(params);
        }

        // External requests skip these fields; every other request gets device_cd=ANDROID and
        // local_cd set to the name of Util.getLocaleCode(), overwriting any caller value under
        // those keys.
        if (!req.isExternalRequest()) {

            paramMp.put(PARAM_DEVICE_CD, PARAM_DEVICE_CD_VAL);
            paramMp.put(PARAM_LOCAL_CD, Util.getLocaleCode().name());
        }

        // APP AUTH
        if (req.getAuthType() == ApiAuthType.APP_AUTH) {
            // A caller-supplied app_id wins; the configured one is used only when the key is
            // absent.
            if (!paramMp.containsKey(PARAM_APP_ID))
                paramMp.put(PARAM_APP_ID, PPCore.getInstance().getConfig().appId);
        }

        Uri uri = null;
        // File downloads use their raw URL as given, so they get no host, path-variable or query
        // handling; every other request goes through generateApiUri with the enriched parameters.
        if (req instanceof UrlFileGetRequest) {
            uri = Uri.parse(req.getRawUrl());
        } else {
            // Build URI
            uri = generateApiUri(hostInfo, req, paramMp);
            PPLog.e(uri.toString());
        }

        if (uri == null) {
            PPLog.e("pplus_network", "fail to generate uri! req:" + req.toString());
            throw new PPException("fail to generate request uri!");
        }

        // Headers are collected apart from the body parameters; the client receives both maps plus
        // the request's handler.
        Map<String, Object> header = Util.newMap();
        //for set user-agent header
        if (paramMp != null && paramMp.containsKey(PARAM_USER_AGENT)) {
            String ua = (String) paramMp.get(PARAM_USER_AGENT);
            paramMp.remove(PARAM_USER_AGENT);

            header.put(PARAM_USER_AGENT, ua);
        }

        // set request header
        // token auth
        if (req.getAuthType() == ApiAuthType.TOKEN_AUTH) {
            // TOKEN_AUTH and APP_AUTH exclude each other here; any other auth type adds no auth
            // headers.
            header.put(PARAM_ACCESS_TOKEN, PPCore.getInstance().getAccessToken());
        }
        // app auth
        else if (req.getAuthType() == ApiAuthType.APP_AUTH) {
            header.put(PARAM_IMEI, "");  // always send an empty "pp-imei"
            // Every config entry except app_key becomes a header, put after pp-imei, so a config
            // key of that same name would replace the empty value.
            Map<String, ?> configMap = PPCore.getInstance().getConfig().toMap();
            for (Map.Entry<String, ?> e : configMap.entrySet()) {
                if (!e.getKey().equals(PARAM_APP_KEY)) {
                    header.put(e.getKey(), e.getValue());
                }
            }
        }

        // Added regardless of auth type, on top of any token or app headers.
        if (req instanceof CustomUrlRequest) {
            // secure id header for custom url requests
            header.put(PARAM_SECURE_ID, Util.getSaltSecureId(PPCore.getInstance().getCtx()));
        }

        // get http client & execute
        return req.handleResponse(PPHttpClient.getClient()
                .execute(uri, header, paramMp, req.getRequestHandler()));
    }

    /**
     * Builds the request uri for the given host and request.
     */
    public Uri generateApiUri(ApiHost host, UrlRequest request, Map<String, ? super Object> rparamsMp) {
        // Branches are tried in order and only the first match applies. They are chosen by this
        // processor's hostInfo field, while the host argument only supplies the host, static host,
        // prefix and port used in the DEV and plain branches. The special cases write a complete
        // https URL into the encoded path with no scheme or authority, so the built Uri's string
        // starts with that URL.
        Uri.Builder ub = new Uri.Builder();


        // Build path
        if (ApiHost.DEV == hostInfo) {
            // DEV always puts the port into the authority; for example, a static request with
            // staticHost s and port 8080 gets authority s:8080.
            ub.scheme("HTTP");
            ub.encodedAuthority(request.isStaticRequest() ? host.staticHost + ":" + host.port : host.host + ":" + host.port);
            ub.encodedPath(host.urlPrefix + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
        } else if (ApiHost.NEON_QA == hostInfo && request.getRawUrl().equals("/gcm/{app_id}/register/2")) {
            // With isDsa set the global base replaces the www base; the same choice repeats for
            // the registration and agreement paths on NEON_QA and NEON_REAL.
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                ub.encodedPath("https://qa-global.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            } else {
                ub.encodedPath("https://qa-www.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            }
        } else if (ApiHost.NEON_REAL == hostInfo && request.getRawUrl().equals("/gcm/{app_id}/register/2")) {
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                ub.encodedPath("https://global.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            } else {
                ub.encodedPath("https://www.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            }
        } else if (ApiHost.NEON_QA == hostInfo && request.getRawUrl().equals("/eula/{appId}/agree")) {
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                ub.encodedPath("https://qa-global.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            } else {
                ub.encodedPath("https://qa-www.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            }
        } else if (ApiHost.NEON_REAL == hostInfo && request.getRawUrl().equals("/eula/{appId}/agree")) {
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                ub.encodedPath("https://global.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            } else {
                ub.encodedPath("https://www.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            }
        } else if (ApiHost.NEON_QA == hostInfo && request.getRawUrl().equals("/banner/routine")) {
            // Banner paths map to fixed URLs with no path-variable step; GET parameters are still
            // appended as a query below.
            ub.encodedPath("https://qa-files.cdn.example/routine/routine");
        } else if (ApiHost.NEON_REAL == hostInfo && request.getRawUrl().equals("/banner/routine")) {
            ub.encodedPath("https://files.cdn.example/routine/routine");
        } else if (ApiHost.NEON_QA == hostInfo && request.getRawUrl().equals("/banner/detail")) {
            ub.encodedPath("https://qa-files.cdn.example/routine/detail");
        } else if (ApiHost.NEON_REAL == hostInfo && request.getRawUrl().equals("/banner/detail")) {
            ub.encodedPath("https://files.cdn.example/routine/detail");

        } else {
            // Reached by every other combination, including NEON_RDY, QA and REAL. With isDsa set,
            // NEON_REAL gets the global base and any other host gets the qa-global base. Without
            // it, the URI is built from the request's scheme and the chosen host, with no port in
            // the authority.
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa) {
                if (ApiHost.NEON_REAL == hostInfo) {
                    ub.encodedPath("https://global.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
                } else {
                    ub.encodedPath("https://qa-global.api-two.example/api" + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
                }

            } else {
                ub.scheme(request.getScheme().name());
                // The NEON host values contain an /api segment, which is written into the
                // authority as is and so appears in the URL before the path.
                ub.encodedAuthority(request.isStaticRequest() ? host.staticHost : host.host);
                ub.encodedPath(host.urlPrefix + RequestHelper.setPathVariables(request.getRawUrl(), rparamsMp, true));
            }
        }
        // Build query
        if (request instanceof CompositeUrlRequest) {
            ((CompositeUrlRequest) request).makeCompositeReqParam((Map) rparamsMp);
        } else {
            // Composite requests fill their own parameters through makeCompositeReqParam and get
            // no query here. For other requests only GET appends parameters, in map iteration
            // order, with null values as empty strings, so {page=1, q=null} gives ?page=1&q=.
            // Other methods leave the parameters for the client.
            if (rparamsMp != null && request.getMethod() == HttpMethod.GET) {
                for (Map.Entry<String, ?> e : rparamsMp.entrySet()) {
                    ub.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
                }
            }
        }
        PPLog.w(ub.build().toString());
        return ub.build();
    }


    /**
     * Uses the raw URL alone: no host, default fields, app id or auth headers are added,
     * Content-Type is always application/json, and an empty response yields null without calling
     * handleResponse.
     */
    public <Result, Response> Result execExteranl(UrlRequest<Result, Response> req, Map<String, Object> params) throws Throwable {

        Map<String, Object> paramMp = null;
        if (params == null) {
            paramMp = Util.newMap();
        } else {
            paramMp = Util.copyMap(params);
        }

        // Build URI
        Uri.Builder ub = new Uri.Builder();
        // Build path
        ub.encodedPath(RequestHelper.setPathVariables(req.getRawUrl(), paramMp, true));

        // Same query rule as generateApiUri: composite requests fill their own parameters, and
        // other GET requests get every entry appended with null values as empty strings.
        if (req instanceof CompositeUrlRequest) {
            ((CompositeUrlRequest) req).makeCompositeReqParam(paramMp);
        }  else {
            if (paramMp != null && req.getMethod() == HttpMethod.GET) {
                for (Map.Entry<String, Object> e : paramMp.entrySet()) {
                    ub.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
                }
            }

        }

        Uri uri = ub.build();

        if (uri == null) {
            PPLog.e("pplus_network", "fail to generate uri! ");
            throw new PPException("fail to generate request uri!");
        }

        Map<String, Object> header = Util.newMap();

        //for set user-agent header
        if (paramMp != null && paramMp.containsKey(PARAM_USER_AGENT)) {
            // Moved out before the client call, so User-Agent travels as a header and not among
            // the body parameters.
            String ua = (String) paramMp.get(PARAM_USER_AGENT);
            paramMp.remove(PARAM_USER_AGENT);

            header.put(PARAM_USER_AGENT, ua);
        }

        header.put("Content-Type", "application/json");


        // get http client & execute
        Response response = PPHttpClient.getClient().execute(uri, header, paramMp, req.getRequestHandler());
        // A null response and one whose toString is empty both return null here.
        if (response == null || TextUtils.isEmpty(response.toString())) return null;
        return req.handleResponse(response);
    }



}
