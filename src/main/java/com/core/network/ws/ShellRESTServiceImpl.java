/*
 * Wraps each call of the account and device REST API in a method that fills a GenericRESTMessage
 * with parameters and hands it to the inherited performRESTNetworkOperation. The method also
 * passes either an absolute URL or TARGET_SERVICE plus a relative endpoint, the HTTP method, and a
 * TypeToken for the reply. Each method creates its own WsHTTPResponse, lets the operation fill it,
 * and returns it, sometimes after reading it. The dev-mode flag in prefs picks the target service
 * once at construction, while the API domain is picked again on each call. signup, connect and
 * verify2faToken skip auth, and when their reply is valid they store the returned token in prefs.
 * Before dispatch the request builder gets the app user agent header when one is set.
 */
package com.core.network.ws;

import android.content.Context;
import android.util.Log;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.messages.AndroidVersionData;
import com.core.network.ws.messages.GenericRESTMessage;
import com.core.network.ws.restMessages.CloudDirectoryResponse;
import com.core.network.ws.restMessages.CloudScanResponse;
import com.core.network.ws.restMessages.CloudUploadRequest;
import com.core.network.ws.restMessages.CloudUploadResponse;
import com.core.network.ws.restMessages.DeviceTag;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.network.ws.restMessages.RestLoginResponse;
import com.core.network.ws.restMessages.RestVerifyTokenResponse;
import com.core.network.ws.restMessages.SearchResult;
import com.core.storage.shared.SharedPrefsStorage;
import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;

import io.intercom.android.sdk.Intercom;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * REST service implementation
 */
public class ShellRESTServiceImpl extends AbstractService implements ShellRESTService {

    /**
     * Shared instance, created lazily by getInstance; the constructor stays public, so a caller
     * can still build a separate instance that does not replace this one.
     */
    private static ShellRESTServiceImpl _instance;
    SharedPrefsStorage localPrefs;

    /**
     * Returns the shared instance, building it on first use from the application context of the
     * given one, so the singleton holds the application context rather than whatever Activity or
     * other context was passed in.
     */
    public static ShellRESTServiceImpl getInstance(Context appContext) {
        if (_instance == null) {
            _instance = new ShellRESTServiceImpl(appContext.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Constructor
     *
     * @param app application context
     */
    public ShellRESTServiceImpl(Context app) {
        // The superclass constructor runs first, so the inherited prefs and app fields used by
        // this class belong to AbstractService rather than to this constructor.
        super(app);
        this.localPrefs = SharedPrefsStorage.getInstance(app);
        // The dev-mode flag is read only here for the target service, so toggling it later leaves
        // TARGET_SERVICE unchanged unless setTargetService is called. getApiDomain, by contrast,
        // reads the flag on every call.
        TARGET_SERVICE = this.prefs.getDevMode() ? TargetService.REST_SHELL_DEV : TargetService.REST_SHELL;
    }

    /**
     * Picks the API domain from the dev-mode flag each time it is asked, so the domain follows the
     * current flag even after construction.
     */
    @Override
    protected String getApiDomain() {
        if (this.prefs.getDevMode()) {
            return "dptestenv.com";
        } else {
            return "bradatia.com";
        }
    }

    /**
     * The three endpoints are matched on the end of the full URL string. A URL such as "auth/?x=1"
     * therefore does not match, and a 401 on any other URL causes no action in this override.
     */
    @Override
    protected void onUnauthorized(Request request, Response response) {
        // 401 on authorization endpoints is only logged
        if (request.url().toString().endsWith("auth/")
                || request.url().toString().endsWith("verify-2fa-token/")
                || request.url().toString().endsWith("register/")) {
            Log.e("", "skipping 401 tracking");
        }
    }

    /**
     * Replaces the target chosen in the constructor. Every later call that passes TARGET_SERVICE
     * with a relative endpoint reads the field at call time and goes to the new target.
     */
    @Override
    public void setTargetService(TargetService targetService) {
        this.TARGET_SERVICE = targetService;
    }

    /**
     * The base processing runs first, then the user agent is added. A null or empty agent from
     * HttpClientProvider adds no header at all.
     */
    @Override
    protected void processRequestBuilderBeforeDispatch(Request.Builder reqBuilder) {
        super.processRequestBuilderBeforeDispatch(reqBuilder);

        String appUseragent = HttpClientProvider.getAppUseragent();
        if (!Strings.isNullOrEmpty(appUseragent)) {
            reqBuilder.addHeader("User-Agent", appUseragent);
        }
    }

    /**
     * Logs out user.
     * @return HTTP resp
     */
    @Override
    public WsHTTPResponse logout() {
        // Sends a DELETE to "auth/" with no body and no response type, and returns the filled
        // response. The auth token held in prefs is not touched here.
        WsHTTPResponse<Object> http_resp = new WsHTTPResponse<>();
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "auth/",
                RequestMethod.DELETE,
                null,
                http_resp,
                null,
                null);

        return http_resp;
    }

    /**
     * Resets password
     * @param email
     * @return HTTP reply.
     */
    @Override
    public WsHTTPResponse resetPassword(String email) {
        // No response type is passed to the operation below, unlike signup, so only the error
        // state of this response is set from the reply body handling shown here.
        WsHTTPResponse<RestLoginResponse> http_resp = new WsHTTPResponse<RestLoginResponse>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        // With an empty or null email, the POST goes out with no email param.
        if (!Strings.isNullOrEmpty(email)) {
            toSend.addParam("email", email);
        }

        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "reset-password/",
                RequestMethod.POST,
                toSend,
                http_resp,
                null,
                null);

        return http_resp;
    }

    /**
     * Signups on the server, creating an account.
     * @param email
     * @return
     */
    @Override
    public WsHTTPResponse<RestLoginResponse> signup(String email) {
        // With a null or empty email the request still goes out, only without the email param.
        WsHTTPResponse<RestLoginResponse> http_resp = new WsHTTPResponse<RestLoginResponse>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        // The email is sent under the "email" key. Auth is skipped because no token exists before
        // registration.
        if (!Strings.isNullOrEmpty(email)) {
            toSend.addParam("email", email);
        }
        toSend.setSkipAuth(true);

        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "register/",
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<RestLoginResponse>(){}.getType(),
                null);

        // isValid already requires a non-null expected response, so the token is stored only when
        // no error was recorded and the body was parsed. For example, a 400 reply leaves the
        // stored token unchanged.
        if (http_resp.isValid() && http_resp.getExpectedResponse() != null){
            prefs.setAuthToken(http_resp.getExpectedResponse().getToken());
        }

        return http_resp;
    }

    /**
     * Sends REST ports call to the device.
     *
     * @param portsUrl ports URL of the device
     */
    @Override
    public WsHTTPResponse<RESTPortsResponse> callPorts(String portsUrl, String m2mIdentity, M2MServiceType service) {
        // Posts to the absolute portsUrl, with null target and endpoint. service must be non-null
        // because its name is read while the message is built, before any request is made.
        WsHTTPResponse<RESTPortsResponse> http_resp = new WsHTTPResponse<RESTPortsResponse>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        toSend.addParam("m2m_identity", m2mIdentity);
        toSend.addParam("service", service.getName());

        performRESTNetworkOperation(
                portsUrl,
                null,
                null,
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<RESTPortsResponse>(){}.getType(),
                null);

        return http_resp;
    }

    /**
      * Gets a file
      *
      * @param portsUrl ports URL of the device
      * @param path   Path to the file
      */
    @Override
    public WsHTTPResponse<RESTPortsResponse> getFile(String portsUrl, String path, String m2mIdentity) {
        // Same request shape as callPorts, but the service is fixed to "remote-file" and the path
        // param is added. The reply is parsed as the same RESTPortsResponse type.
        WsHTTPResponse<RESTPortsResponse> http_resp = new WsHTTPResponse<RESTPortsResponse>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        toSend.addParam("m2m_identity", m2mIdentity);
        toSend.addParam("service", "remote-file");
        toSend.addParam("path", path);

        performRESTNetworkOperation(
                portsUrl,
                null,
                null,
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<RESTPortsResponse>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Call the API to enable or disable wormhole in the device
     */
    @Override
    public WsHTTPResponse<RESTShellDevice> setWormholeOn(String deviceUrl, boolean active) {
        WsHTTPResponse<RESTShellDevice> http_resp = new WsHTTPResponse<RESTShellDevice>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        // PATCH sends only this one field. getWormholeOn reads the same deviceUrl target with a
        // bodiless GET.
        toSend.addParam("wormhole_enabled", active);

        performRESTNetworkOperation(
                deviceUrl,
                null,
                null,
                RequestMethod.PATCH,
                toSend,
                http_resp,
                new TypeToken<RESTShellDevice>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Call the API to get the current wormhole status in the device
     */
    @Override
    public WsHTTPResponse<RESTShellDevice> getWormholeOn(String deviceUrl) {
        WsHTTPResponse<RESTShellDevice> http_resp = new WsHTTPResponse<RESTShellDevice>();

        // Sends a bodiless GET to the device URL and parses the reply as RESTShellDevice, the same
        // type setWormholeOn parses, so the flag can be read from either reply.
        performRESTNetworkOperation(
                deviceUrl,
                null,
                null,
                RequestMethod.GET,
                null,
                http_resp,
                new TypeToken<RESTShellDevice>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Reboots the client
     *
     * @param rebootUrl
     * @return
     */
    @Override
    public WsHTTPResponse<AbstractMessage> callReboot(String rebootUrl) {
        WsHTTPResponse<AbstractMessage> http_resp = new WsHTTPResponse<AbstractMessage>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        // Reboot and delete send the same empty message, each to the URL it is given. Only POST
        // versus DELETE tells them apart.
        performRESTNetworkOperation(
                rebootUrl,
                null,
                null,
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<AbstractMessage>() {}.getType(),
                null);

        return http_resp;
    }

    /**
     * Deletes device
     *
     * @param deviceUrl
     * @return
     */
    @Override
    public WsHTTPResponse<AbstractMessage> callDelete(String deviceUrl) {
        // Sends an empty message with DELETE to the absolute device URL. The reply is parsed as
        // AbstractMessage, as callReboot and callRename do.
        WsHTTPResponse<AbstractMessage> http_resp = new WsHTTPResponse<AbstractMessage>();
        GenericRESTMessage toSend = new GenericRESTMessage();

        performRESTNetworkOperation(
                deviceUrl,
                null,
                null,
                RequestMethod.DELETE,
                toSend,
                http_resp,
                new TypeToken<AbstractMessage>() {}.getType(),
                null);

        return http_resp;
    }

    /**
     * Renames the device.
     *
     * @param deviceUrl
     * @param newName
     * @return
     */
    @Override
    public WsHTTPResponse<AbstractMessage> callRename(String deviceUrl, String newName) {
        // The new name goes under the "name" key, the same key tagCallCreate and tagCallRename
        // use. The PATCH carries only that field.
        GenericRESTMessage toSend = new GenericRESTMessage();

        toSend.addParam("name", newName);

        WsHTTPResponse<AbstractMessage> http_resp = new WsHTTPResponse<AbstractMessage>();
        performRESTNetworkOperation(
                deviceUrl,
                null,
                null,
                RequestMethod.PATCH,
                toSend,
                http_resp,
                new TypeToken<AbstractMessage>() {}.getType(),
                null);

        return http_resp;
    }

    @Override
    public WsHTTPResponse<AbstractMessage> deleteAccount(String password) {
        // Sends DELETE to "profile/", the same endpoint getProfile reads and setProfile writes.
        // The password is sent as a body param rather than in the URL.
        GenericRESTMessage toSend = new GenericRESTMessage();
        toSend.addParam("password", password);

        WsHTTPResponse<AbstractMessage> http_resp = new WsHTTPResponse<AbstractMessage>();
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "profile/",
                RequestMethod.DELETE,
                toSend,
                http_resp,
                new TypeToken<AbstractMessage>() {}.getType(),
                null);

        return http_resp;
    }
    @Override
    /**
     * Returns a given device
     *
     * @return HTTP response of /devices REST endpoint.
     */
    public WsHTTPResponse<RESTShellDevice> getDevice(String deviceUid) {
        // deviceUid is joined into the path as given. For example, "abc" gives "devices/abc/", and
        // a null uid gives "devices/null/".
        final WsHTTPResponse http_resp = new WsHTTPResponse<RESTShellDevice>();
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/"+deviceUid+"/",
                RequestMethod.GET,
                null,
                http_resp,
                new TypeToken<RESTShellDevice>(){}.getType(),
                null);
        return http_resp;
    }

    /**
     * Returns all devices in the system account
     *
     * @return HTTP response of /devices REST endpoint.
     */
    @Override
    public WsHTTPResponse<SearchResult> getDevices() {
        WsHTTPResponse<SearchResult> http_resp = new WsHTTPResponse<SearchResult>();

        GenericRESTMessage toSend = new GenericRESTMessage();

        // Uses an empty query, which matches the path search builds for null tags and a null or
        // empty search string.
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/?query=",
                RequestMethod.GET,
                toSend,
                http_resp,
                new TypeToken<SearchResult>() {}.getType(),
                null);

        return http_resp;
    }

    /**
     * Gets devices filtered by tag
     *
     * @param tags List of tags to search for
     * @return HTTP response of /devices REST endpoint.
     */
    @Override
    public WsHTTPResponse<List<RESTShellDevice>> tagSearch(List<DeviceTag> tags, String search) {
        GenericRESTMessage toSend = new GenericRESTMessage();

        // The tags are serialized by AbstractMessage.serialize straight into the data param, and
        // the search text is appended as given. This method does no encoding step on either. For
        // example, search "cam" adds "&query=cam".
        String devicesCall = "devices/tagsearch/?data=" + AbstractMessage.serialize(tags);
        if(!Strings.isNullOrEmpty(search)) devicesCall += "&query=" + search;

        WsHTTPResponse<List<RESTShellDevice>> http_resp = new WsHTTPResponse<List<RESTShellDevice>>();
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                devicesCall,
                RequestMethod.GET,
                toSend,
                http_resp,
                new TypeToken<List<RESTShellDevice>>() {}.getType(),
                null);

        return http_resp;
    }

    /**
     * Gets devices and tags filtered by QUERY
     *
     * @param tags List of tags to search for
     * @return HTTP response of /devices REST endpoint.
     */
    @Override
    public WsHTTPResponse<SearchResult> search(List<DeviceTag> tags, String search) {
        GenericRESTMessage toSend = new GenericRESTMessage();

        // The search text goes in as given. For example, tags with uids "a" and "b" and search "x"
        // give "devices/?query=x&tag=a&tag=b". A null tag list adds no tag params.
        String query = Strings.isNullOrEmpty(search) ? "devices/?query=" : "devices/?query="+search ;

        if (tags != null) {
            for (DeviceTag dt : tags) {
                query = query + "&tag=" + dt.getUid();
            }
        }

        WsHTTPResponse<SearchResult> http_resp = new WsHTTPResponse<SearchResult>();

        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                query,
                RequestMethod.GET,
                toSend,
                http_resp,
                new TypeToken<SearchResult>() {}.getType(),
                null);

        return http_resp;
    }

    @Override
    public WsHTTPResponse<List<DeviceTag>> tagCallGet(String deviceUrl) {
        WsHTTPResponse http_resp = new WsHTTPResponse<List<DeviceTag>>();
        GenericRESTMessage toSend = new GenericRESTMessage();

        // deviceUrl is joined with no separator, so it must already end with "/". For example, "x/"
        // gives "x/devicetags/". The same rule applies to the other tag calls.
        performRESTNetworkOperation(
            deviceUrl + "devicetags/",
            null,
            null,
            RequestMethod.GET,
            toSend,
            http_resp,
            new TypeToken<List<DeviceTag>>() {}.getType(),
            null);

        return http_resp;
    }

    @Override
    public WsHTTPResponse<DeviceTag> tagCallCreate(String deviceUrl, String name) {
        // Posts only the name to the device's tag collection. The reply is parsed as a single
        // DeviceTag, unlike tagCallGet, which parses a list.
        WsHTTPResponse<DeviceTag> http_resp = new WsHTTPResponse<DeviceTag>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        toSend.addParam("name", name);

        performRESTNetworkOperation(
                deviceUrl + "devicetags/",
                null,
                null,
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<DeviceTag>() {}.getType(),
                null);

        return http_resp;
    }

    @Override
    public WsHTTPResponse<DeviceTag> tagCallRename(String deviceUrl, String tagUid, String newName) {
        WsHTTPResponse http_resp = new WsHTTPResponse<DeviceTag>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        toSend.addParam("name", newName);

        // Addresses one tag below the device. For example, deviceUrl "x/" and tagUid "t1" give
        // "x/devicetags/t1/", and the PATCH carries only the new name.
        performRESTNetworkOperation(
                deviceUrl + "devicetags/" + tagUid + "/",
                null,
                null,
                RequestMethod.PATCH,
                toSend,
                http_resp,
                new TypeToken<DeviceTag>(){}.getType(),
                null);

        return http_resp;
    }

    @Override
    public WsHTTPResponse<DeviceTag> tagCallDelete(String deviceUrl, String tagUid) {
        WsHTTPResponse http_resp = new WsHTTPResponse<DeviceTag>();

        GenericRESTMessage toSend = new GenericRESTMessage();

        // Same per-tag URL as tagCallRename, with DELETE and an empty message.
        performRESTNetworkOperation(
                deviceUrl + "devicetags/" + tagUid + "/",
                null,
                null,
                RequestMethod.DELETE,
                toSend,
                http_resp,
                new TypeToken<DeviceTag>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Gets current user profile.
     * @return
     */
    @Override
    public WsHTTPResponse<RESTShellUser> getProfile() {
        final WsHTTPResponse<RESTShellUser> http_resp = new WsHTTPResponse<RESTShellUser>();
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "profile/",
                RequestMethod.GET,
                null,
                http_resp,
                new TypeToken<RESTShellUser>(){}.getType(),
                null);

        // Only the parsed body is checked here, not the error field. A user hash goes to the
        // Intercom client only when the profile carries a non-null verified uid.
        if (http_resp.getExpectedResponse() != null) {
            // Mark user
            if (http_resp.getExpectedResponse().getVerifiedUid() != null){
                Intercom.client().setUserHash(http_resp.getExpectedResponse().getVerifiedUid());
            }
        }

        return http_resp;
    }

    /*
     * Starts a directory scan on the device.
     */
    @Override
    public WsHTTPResponse<Map<String, String>> cloudScanExecute(String devId) {
        WsHTTPResponse<Map<String, String>> http_resp = new WsHTTPResponse<Map<String, String>>();
        GenericRESTMessage toSend = new GenericRESTMessage();

        // The scan endpoint has no trailing slash, unlike most endpoints in this class. The reply
        // is parsed as a flat map of strings.
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/" + devId + "/directory/actions/scan",
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<Map<String, String>>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Gets scan result
     * @return
     */
    @Override
    public WsHTTPResponse<CloudScanResponse> cloudScanResult(String devId, String directoryUrl) {
        WsHTTPResponse<CloudScanResponse> http_resp = new WsHTTPResponse<CloudScanResponse>();
        GenericRESTMessage toSend = null;

        String url;
        if (devId != null) {
             url = "devices/" + devId + "/remote-directory/";
        } else {
            toSend = new GenericRESTMessage();
            toSend.setSkipAuth(true);
            url = null;
        }

        // The first argument is directoryUrl in both branches. With a devId the call is an ordinary
        // authenticated GET on that device's remote-directory path and no message is built. With a
        // null devId the endpoint is null and the message exists only to switch authentication
        // off.
        performRESTNetworkOperation(
                directoryUrl,
                TARGET_SERVICE,
                url,
                RequestMethod.GET,
                toSend,
                http_resp,
                new TypeToken<CloudScanResponse>(){}.getType(),
                null);

        return http_resp;
    }


    @Override
    public WsHTTPResponse<CloudDirectoryResponse> cloudDirectoryGet(String devId) {
        WsHTTPResponse<CloudDirectoryResponse> http_resp = new WsHTTPResponse<CloudDirectoryResponse>();
        // Reads "devices/{devId}/directory/", the base under which cloudScanExecute posts
        // "actions/scan".
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/" + devId + "/directory/",
                RequestMethod.GET,
                null,
                http_resp,
                new TypeToken<CloudDirectoryResponse>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Requests an upload of the given path
     */

    @Override
    public WsHTTPResponse<CloudUploadRequest> cloudUploadRequest(String devId, String cloudPath) {
        WsHTTPResponse<CloudUploadRequest> http_resp = new WsHTTPResponse<CloudUploadRequest>();
        GenericRESTMessage toSend = new GenericRESTMessage();

        // The cloud path goes in as a query param as given. For example, devId "d1" and cloudPath
        // "/a" give "devices/d1/uploads/?path=/a", sent with PUT and an empty message.
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/" + devId + "/uploads/?path=" + cloudPath,
                RequestMethod.PUT,
                toSend,
                http_resp,
                new TypeToken<CloudUploadRequest>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     *  Returns all device uploads
     */
    @Override
    public WsHTTPResponse<CloudUploadResponse> cloudUploads(String devId) {
        WsHTTPResponse<CloudUploadResponse> http_resp = new WsHTTPResponse<CloudUploadResponse>();
        // Lists uploads on the same "devices/{devId}/uploads/" base that cloudUploadRequest and
        // cloudDelete build on.
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/" + devId + "/uploads/",
                RequestMethod.GET,
                null,
                http_resp,
                new TypeToken<CloudUploadResponse>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Deletes a file upload
     */
    @Override
    public WsHTTPResponse<Object> cloudDelete(String devId, String uploadId) {
        WsHTTPResponse<Object> http_resp = new WsHTTPResponse<Object>();
        // The upload id is appended with no trailing slash. For example, devId "d1" and uploadId
        // "u7" give "devices/d1/uploads/u7".
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "devices/" + devId + "/uploads/" + uploadId,
                RequestMethod.DELETE,
                null,
                http_resp,
                new TypeToken<Object>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Sets new user profile
     * @param user
     * @return
     */
    @Override
    public WsHTTPResponse<RESTShellUser> setProfile(RESTShellUser user) {
        final WsHTTPResponse<RESTShellUser> http_resp = new WsHTTPResponse<RESTShellUser>();

        GenericRESTMessage toSend = new GenericRESTMessage();
        // clearForSending runs on the caller's own object before its fields become params. Any
        // change it makes stays on that object after this call returns.
        user.clearForSending();
        toSend.setMessageAsParams(user);

        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "profile/",
                RequestMethod.PUT,
                toSend,
                http_resp,
                new TypeToken<RESTShellUser>(){}.getType(),
                null);

        return http_resp;
    }

    /**
     * Connects to REST
     *
     * @param email
     * @return HTTP response of /auth REST endpoint.
     */
    @Override
    public WsHTTPResponse<RestLoginResponse> connect(String email, String password) {
        WsHTTPResponse<RestLoginResponse> http_resp = new WsHTTPResponse<RestLoginResponse>();

        GenericRESTMessage toSend = new GenericRESTMessage();

        toSend.addParam("email", email);
        toSend.addParam("password", password);
        toSend.setSkipAuth(true);

        // When the password is null the last argument names the "email" field; otherwise it is
        // null. verify2faToken passes "non_field_errors" in the same slot.
        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "auth/",
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<RestLoginResponse>(){}.getType(),
                password == null ? Arrays.asList("email") : null);

        if (http_resp.isValid()) {
            if (http_resp.getExpectedResponse() == null){
                http_resp.setExpectedResponse(null);
                http_resp.setError(new WsHTTPError(400,
                        this.app.getString(com.bradatia.shell.core.R.string.dc_wrong_creds)));
            } else {
                // Stores the login token in prefs, as signup and verify2faToken do after their own
                // valid replies.
                prefs.setAuthToken(http_resp.getExpectedResponse().getToken());
            }

        }

        return http_resp;
    }

    /**
     * Verifies 2fa TOTP token.
     * @param email
     * @param token
     * @return
     */
    @Override
    public WsHTTPResponse<RestVerifyTokenResponse> verify2faToken(String email, String token) {
        WsHTTPResponse<RestVerifyTokenResponse> http_resp = new WsHTTPResponse<RestVerifyTokenResponse>();

        GenericRESTMessage toSend = new GenericRESTMessage();

        toSend.addParam("email", email);
        toSend.addParam("token", token);
        toSend.setSkipAuth(true);

        performRESTNetworkOperation(
                null,
                TARGET_SERVICE,
                "verify-2fa-token/",
                RequestMethod.POST,
                toSend,
                http_resp,
                new TypeToken<RestVerifyTokenResponse>(){}.getType(),
                Arrays.asList("non_field_errors"));

        // As in signup, the token is saved only when no error was set and the reply body was
        // parsed.
        if (http_resp.isValid() && http_resp.getExpectedResponse() != null){
            prefs.setAuthToken(http_resp.getExpectedResponse().getToken());
        }

        return http_resp;
    }

    /**
     * Requests application version requirements
     */
    @Override
    public AndroidVersionData getVersionRequirements(String appName) {
        // Delegates to the inherited getVersionForApp with the app name unchanged.
        return getVersionForApp(appName);
    }

    /**
     * The empty body means connection problems reported through this hook cause no action in this
     * service.
     */
    @Override
    protected void reportConnectionIssue(Request request, Response response, Exception responseEx, String respBodyStr) {
    }


}
