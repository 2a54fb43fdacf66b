/*
 * Base for REST calls. URLs are built from a TargetService and the API domain, or from the backend
 * setting. performRESTNetworkOperation runs prepareRESTRequest, which sets the body, method and
 * headers, then executeRESTRequestAndParseError, which runs the call only when online and turns
 * error bodies into a message on the WsHTTPResponse. It then runs inflateRESTResultFromEntity,
 * which parses a successful body into the requested type. Exceptions become errors on the result.
 * Subclasses handle 401 responses and may hook the request builder and connection-issue reports. A
 * version lookup and a plain GET helper use the same client.
 */
package com.core.network.ws;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.core.common.Logging;
import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.messages.AndroidVersionData;
import com.core.network.ws.messages.GenericRESTMessage;
import com.core.receivers.ActivityReceiver;
import com.core.receivers.ActivityReceiverCoreDef;
import com.core.storage.shared.SharedPrefsBase;
import com.bradatia.shell.core.R;
import com.google.common.base.Strings;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Abstract super class for Web service calls
 *
 */
public abstract class AbstractService {

    public static final String APP_NAME_BRADATIA_SHELL = "bradatia";
    private static final String VERSIONS_URL = "https://downloads.shellapp.example/static/files/app_versions.json";

    /**
     * The setting (a system property) that points the app at another backend: a base URL with
     * scheme, host, port and a closing "/", e.g. http://127.0.0.1:8080/. It replaces the hosts of
     * the REST API, the version file and the M2M relay; left unset, the code's own URLs stand.
     */
    public static final String BACKEND_URL_SETTING = "bradatia.backend.url";

    /**
     * Read on every call, so a change takes effect on the next URL built. Null keeps the built-in
     * URLs.
     */
    public static String getBackendUrlSetting() {
        return System.getProperty(BACKEND_URL_SETTING);
    }

    /**
     * Available service endpoints
     */
    public static enum TargetService {
        DEV(new String[]{"api", null}),
        BRADATIA(new String[]{"api","app"}),
        REST_SHELL(new String[]{"apps", null}),
        REST_SHELL_DEV(new String[]{"apps", null}),
        EMPTY(new String[]{"", null});

        private String service;
        private String path;

        /**
         * The array must have at least two entries.
         */
        private TargetService(String[] serviceAndPath) {
            service = serviceAndPath[0];
            path = serviceAndPath[1];
        }

        public String getService() {
            return service;
        }

        public String getPath() {
            return path;
        }
    }

    public static enum HeaderOptions {
        JSON("application/json"),
        /**
         * TOKEN ends with a space, so appending a token gives "Token abc123".
         */
        XMLHTTP("XMLHttpRequest"), TOKEN("Token ");

        public static final String HEADER_AUTH = "Authorization";
        public static final String HEADER_ACCEPT = "Accept";
        public static final String HEADER_XREQUEST = "X-Requested-With";
        public static final String HEADER_CONTENT_TYPE = "Content-Type";

        private final String value;

        private HeaderOptions(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Supported HTTP request methods
     */
    public static enum RequestMethod {
        GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
    }

    /**
     * define the URL scheme based on what we support
     */
    protected static final String API_SCHEME = "https";

    /**
     * define the API Domain this application will be using
     */
    protected static final String API_DOMAIN = "shellapp.example";

    /**
     * default target service used for requests
     */
    protected TargetService TARGET_SERVICE = TargetService.DEV;

    /**
     * path to the toplevel URLs for rest services
     */
    private HashMap<TargetService, String> urlPaths = new HashMap<>();

    /**
     * The application context, kept for the lifetime of the service.
     */
    protected Context app;
    protected SharedPrefsBase prefs;
    protected API api;

    /**
     * Replaced by cancelAllRequests, so do not keep a reference to it outside this class.
     */
    protected OkHttpClient client;
    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Stores the application context rather than the one passed in. The prefs and API singletons
     * are shared with every other service, and the API singleton keeps whatever context first
     * created it.
     */
    public AbstractService(final Context app) {
        super();
        client = HttpClientProvider.getInstance().get();
        this.app = app.getApplicationContext();
        this.prefs = SharedPrefsBase.getInstance(app);
        api = APIImpl.getInstance(this.app, prefs);
    }

    /**
     * Called on a 401 before the stored session key and token are cleared and the session-expired
     * broadcast is sent.
     */
    protected abstract void onUnauthorized(Request request, Response response);

    public String getImageUrl() {
        return String.format("%s://%s.%s",
                API_SCHEME,
                TARGET_SERVICE == TargetService.DEV ? TARGET_SERVICE.getService() : "api",
                getApiDomain());
    }
    
    /**
     * Runs after the default headers are added and just before build, so a subclass can add or
     * replace headers.
     */
    protected void processRequestBuilderBeforeDispatch(Request.Builder builder) {}

    /**
     * Called from the catch in performRESTNetworkOperation with a null response.
     */
    protected void reportConnectionIssue(Request request, Response response, Exception e, String entityString) {}

    /**
     * Execute the request and collect error messages from the response body
     */
    protected String executeRESTRequestAndParseError(final Request request, final List<String> validationFields, final WsHTTPResponse wsHTTPResponse) throws Exception {
        String resultString = null;
        // Offline: no call is made, null is returned and wsHTTPResponse gets the no-connection error.
        if (api.isOnline()) {
            Response response = null;
            // This is a blocking call, so it must not run on the main thread. I/O exceptions
            // propagate to the caller.
            response = client.newCall(request).execute();

            // Without a wsHTTPResponse, nothing is read from the response and null is returned.
            if (wsHTTPResponse != null) {
                // The status and reason phrase set here form the fallback error. The message is
                // replaced below when the body holds text.
                if (response.code() >= 400) {
                    wsHTTPResponse.setError(new WsHTTPError(response.code(), response.message()));
                }

                // On 401 the subclass hook runs, the stored session key and token are set to null,
                // and the session-expired event is broadcast.
                if (response.code() == 401) {
                    onUnauthorized(request, response);
                    // fire message
                    prefs.setSessionKey(null);
                    prefs.setAuthToken(null);
                    Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
                    intent.putExtra("eventType", ActivityReceiverCoreDef.EVENT_SESSION_EXPIRED);
                    app.sendBroadcast(intent);
                }

                String entityString = null;
                if (response.body() != null) {
                        // An OkHttp body can be read only once, so this one string serves both
                        // error parsing and the returned result.
                        entityString = response.body().string();
                    // Error parsing happens only when the response is not ok, for example after
                    // the 400-or-above error above.
                    if (!Strings.isNullOrEmpty(entityString) && !wsHTTPResponse.ok()) {
                        Log.e(getClass().getName(), entityString);
                        // The first shape tried maps field names to message lists, for example
                        // {"email":["invalid"],"name":["required"]}. A null result is treated as a
                        // different shape.
                        Map<String, ArrayList<String>> errors = AbstractMessage.fromJsonString(entityString, new TypeToken<Map<String, ArrayList<String>>>() {
                        }.getType());
                        if (errors != null) {
                            StringBuilder sb = new StringBuilder();
                            // only validation errors matching the fields supplied by the user
                            // are returned here
                            if (validationFields != null) {
                                // With validationFields ["email"], only "invalid" is kept from the
                                // example above. An empty list keeps nothing and leaves an empty
                                // message.
                                Map<String, ArrayList<String>> validationFieldsMessage = new HashMap<>();
                                for (String s : validationFields) {
                                    if (errors.containsKey(s)) {
                                        validationFieldsMessage.put(s, errors.get(s));
                                    }
                                }
                                errors = validationFieldsMessage;
                            }


                            // Messages are joined with CRLF, so "a" and "b" give "a\r\nb".
                            for (ArrayList<String> list : errors.values()) {
                                for (String s : list) {
                                    if (sb.length() > 0) {
                                        sb.append("\r\n");
                                    }
                                    sb.append(s);
                                }
                            }
                            wsHTTPResponse.getError().setMessage(sb.toString());
                        } else {
                            if (entityString instanceof String) {
                                // The second shape tried is a bare array, for example ["Not
                                // found"], which gives "Not found".
                                ArrayList<String> parsedMessages = AbstractMessage.fromJsonString(entityString, new TypeToken<ArrayList<String>>() {
                                }.getType());
                                if (parsedMessages != null) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String s : parsedMessages) {
                                        if (sb.length() > 0) {
                                            sb.append("\r\n");
                                        }
                                        sb.append(s);
                                    }
                                    wsHTTPResponse.getError().setMessage(sb.toString());
                                } else {
                                    // if the body could not be parsed it was most likely just some text
                                    // return the text instead
                                    wsHTTPResponse.getError().setMessage(entityString.replace("\"",""));
                                }
                            }
                        }
                    }
                }

                // The body is returned for error responses too.
                resultString = entityString;

            }

        } else if (wsHTTPResponse != null) {
            // Status 0 marks "no network" here and in performRESTNetworkOperation.
            wsHTTPResponse.setError(new WsHTTPError(0, app.getString(R.string.dc_no_connection)));
        }
        return resultString;
    }

    /**
     * Execute a REST API request
     */
    protected <T> void performRESTNetworkOperation(
            String apiRelativeUrl, TargetService targetService, String urlToken, RequestMethod requestMethod,
            GenericRESTMessage requestMessage, WsHTTPResponse<T> result, Type returnType,
            List<String> forFieldsOnly) {
        // Both are declared outside the try so the catch can pass them to reportConnectionIssue.
        // entityString stays null if the call itself throws.
        Request request = null;
        String entityString = null;
        try {
            request = prepareRESTRequest(apiRelativeUrl, targetService, urlToken, requestMethod, requestMessage, result);
            entityString = executeRESTRequestAndParseError(request, forFieldsOnly, result);
            if (result.ok()) {
                // A successful empty body leaves the expected response unset.
                if (!Strings.isNullOrEmpty(entityString)) {
                    inflateRESTResultFromEntity(result, entityString, returnType);
                }
            }

            if (Logging.LOG_API_CALLS) {
                Log.e("", "wakeful network request used " + result.getBytesTransferred() + " Bytes");
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), "error", e);
            // Connectivity is checked again to tell a failure while online from a lost network.
            // Parse errors thrown by inflateRESTResultFromEntity also land here.
            if (api.isOnline()) {
                if (e instanceof SocketTimeoutException ) {
                    // A timeout gets code 1 and a message built from two strings around the
                    // literal 15. Other failures get code 0 with the no-connection text.
                    result.setError(new WsHTTPError(1, app.getString(R.string.dc_timeout1) + " " + 15 + " " + app.getString(R.string.dc_timeout2)));
                } else {
                    reportConnectionIssue(request, null, e, entityString);
                    result.setError(new WsHTTPError(0, app.getString(R.string.dc_no_connection)));
                }
            } else {
                // report no network connection at all
                reportConnectionIssue(request, null, e, entityString);
                result.setError(new WsHTTPError(0, app.getString(R.string.dc_no_connection)));
            }
            Log.e(getClass().getName(), "error", e);
        }
    }

    protected <T> WsHTTPResponse<T> inflateRESTResultFromEntity(WsHTTPResponse<T> result, String entityString, Type returnType ) throws IOException {
        if (result.ok()) {
            if (Logging.LOG_API_CALLS) {
                Log.e("API RESPONSE", entityString);
            }
            if (entityString != null) {
                // The count uses the default charset's encoding, so "é" counts as 2 bytes under
                // UTF-8.
                result.setBytesReceived(entityString.getBytes().length);
            }

            if (result.ok()) {
                // Any parse failure propagates to performRESTNetworkOperation's catch.
                T resultObject = AbstractMessage.fromJsonString(entityString, returnType);
                result.setExpectedResponse(resultObject);
            }
        } 
        return result;
    }

    /**
     * resolve relative api url to an absolute one
     */
    private String resolveRESTUrl(TargetService service) {
        String subdomain = !Strings.isNullOrEmpty(service.getService()) ? service.getService() + "." : "";
        String url = getBackendUrlSetting() != null ? getBackendUrlSetting() : String.format("%s://%s%s/",
                API_SCHEME, subdomain, getApiDomain());
        if (service.getPath() != null) {
            url = String.format("%s%s/", url, service.getPath());
        }
        urlPaths.put(service, url);
        return url;
    }

    protected AndroidVersionData getVersionForApp(String appName) {
        String resultString = getStringContentForUrl(getBackendUrlSetting() != null
                ? VERSIONS_URL.replaceFirst("^https://[^/]+/", getBackendUrlSetting()) : VERSIONS_URL);
        Type returnType = new TypeToken<Map<String, Object>>(){}.getType();
        // The expected shape is {"android":{"<appName>":{"versionCode":…,"versionName":…}}}. A
        // missing level at any depth returns null.
        Map<String, Object> versions = AbstractMessage.fromJsonString(resultString, returnType);
        if (versions == null) {
            return null;
        }
        // Gson reads nested objects in an Object-valued map as LinkedTreeMap. A non-object value
        // here throws ClassCastException.
        LinkedTreeMap<String, Object> android = (LinkedTreeMap<String, Object>) versions.get("android");
        if (android == null) {
            return null;
        }
        LinkedTreeMap<String, Object> version = (LinkedTreeMap<String, Object>) android.get(appName);
        if (version == null) {
            return null;
        } else {
            AndroidVersionData data = new AndroidVersionData();
            // Gson reads untyped numbers as Double: 12 is kept as "12", not "12.0". A missing key
            // becomes "null".
            Object versionCode = version.get("versionCode");
            data.setVersionCode(versionCode instanceof Number ? String.valueOf(((Number) versionCode).intValue()) : String.valueOf(versionCode));
            data.setVersionName(String.valueOf(version.get("versionName")));
            return data;
        }
    }

    /**
     * This runs without a connectivity check or auth headers. The body text is returned whatever
     * the status code, and any exception yields null.
     */
    public String getStringContentForUrl(String url) {

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();
        
        Request request = builder.build();
        String resultString;
        try {
            Response response = client.newCall(request).execute();
            resultString = response.body().string();
        } catch (Exception e) {
            Log.e(getClass().getName(), "error", e);
            resultString = null;
        }
        return resultString;
    }

    
    /**
     * MD5 hex hash of the trimmed, lower-cased email address
     */
    public String computeGravatarHash(String email) {
        String trimmed = email.trim().toLowerCase();
        return new String(Hex.encodeHex(DigestUtils.md5(trimmed)));
    }

    public void cancelAllRequests() {
        // Queued and running calls on this client's dispatcher are cancelled, then a fresh client
        // takes its place for later requests.
        client.dispatcher().cancelAll();
        client = HttpClientProvider.getInstance().getNew();
    }
    
    /**
     * Prepare a request object by adding the headers, request method and
     * response entity
     */
    protected Request prepareRESTRequest(String apiRelativeUrl, TargetService targetService, String urlToken, RequestMethod requestMethod,
                                         GenericRESTMessage requestMessage,
                                         WsHTTPResponse<?> result) {

        Request.Builder builder = new Request.Builder();

        // complete the base url according to the TargetService the method is using
        String url = null;
        if (apiRelativeUrl != null) {
            url = apiRelativeUrl;
        } else {
            url = resolveRESTUrl(targetService);
            if (!Strings.isNullOrEmpty(urlToken)) {
                url += urlToken;
            }
        }
        builder.url(url);

        RequestBody body = null;
        String serializedRequest = null;
        // Only a message produces a body, so POST, PUT and PATCH need a requestMessage, because
        // OkHttp rejects a null body for them.
        if (requestMessage != null) {
            serializedRequest = requestMessage.serialize();
            result.setBytesSent(serializedRequest.getBytes().length);
            body = RequestBody.create(JSON, serializedRequest);
        }

        // process method
        if (requestMethod.equals(RequestMethod.GET)) {
            builder.get();
        } else if (requestMethod.equals(RequestMethod.POST)) {
            builder.post(body);
        } else if (requestMethod.equals(RequestMethod.DELETE)) {
            builder.delete(body);
        } else if (requestMethod.equals(RequestMethod.PUT)) {
            builder.put(body);
        } else if (requestMethod.equals(RequestMethod.PATCH)) {
            builder.patch(body);
        } else if (requestMethod.equals(RequestMethod.OPTIONS)) {
            builder.method("OPTIONS", body);
        }

        // The auth header is sent when a token is stored and the message does not ask to skip it.
        // Bodyless requests always carry it when a token exists.
        String authToken = prefs.getAuthToken();
        boolean skipAuth = requestMessage != null ? requestMessage.isSkipAuth() : false;
        if (!Strings.isNullOrEmpty(authToken) && skipAuth == false) {
            String auth = HeaderOptions.TOKEN.getValue() + authToken;
            builder.addHeader(HeaderOptions.HEADER_AUTH, auth);
        }

        builder.addHeader(HeaderOptions.HEADER_ACCEPT, HeaderOptions.JSON.getValue());
        builder.addHeader(HeaderOptions.HEADER_CONTENT_TYPE, HeaderOptions.JSON.getValue());
        builder.addHeader(HeaderOptions.HEADER_XREQUEST, HeaderOptions.XMLHTTP.getValue());

        // The hook sees the fully configured builder, method and headers included.
        processRequestBuilderBeforeDispatch(builder);
        return builder.build();
    }

    /**
     * Overriding this changes the REST and image hosts whenever no backend setting is present.
     */
    protected String getApiDomain() {
        return API_DOMAIN;
    }

}
