/*
 * Declares the REST operations the app performs against its backend: login, signup and two-factor
 * verification, profile and account management, and device lookup, search, tagging and control. It
 * also covers M2M port calls and cloud-folder browsing, uploads and scans. Almost every call
 * returns a WsHTTPResponse wrapping a typed payload, which fixes the result type of each call
 * here. setTargetService hands the implementation an AbstractService.TargetService, and the header
 * constants name headers that requests can carry.
 */
package com.core.network.ws;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.messages.AndroidVersionData;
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

import java.util.List;
import java.util.Map;

public interface ShellRESTService {
	
	/**
	 * Each constant carries the lowercase service name used by callPorts. getName returns that
	 * string rather than the enum's name(), so TERMINAL.getName() gives "terminal".
	 */
	enum M2MServiceType {

		ECHO("echo"),
		TERMINAL("terminal");

		private String name;

		M2MServiceType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;

		}
	}
	
	String HEADER_X_USER = "X-Bradatia-User";
	/**
	 * The same header name that the User-Agent interceptor in HttpClientProvider sets on every
	 * request.
	 */
	String HEADER_USER_AGENT = "User-Agent";
	WsHTTPResponse<RestLoginResponse> connect(String email, String password);
	AndroidVersionData getVersionRequirements(String appName);

	void setTargetService(AbstractService.TargetService targetService);
	
	WsHTTPResponse<RestVerifyTokenResponse> verify2faToken(String mfaToken, String otpCode);

	WsHTTPResponse<RestLoginResponse> signup(String email);
	

	WsHTTPResponse<RESTShellUser> getProfile();

	WsHTTPResponse<SearchResult> getDevices();

	WsHTTPResponse<SearchResult> search(List<DeviceTag> tags, String searchTerm);

	/**
	 * getDevice takes a device id, while the device operations below take a device URL instead.
	 */
	WsHTTPResponse<RESTShellDevice> getDevice(String deviceId);

	WsHTTPResponse<RESTShellDevice> setWormholeOn(String deviceUrl, boolean on);

	WsHTTPResponse<RESTShellDevice> getWormholeOn(String deviceUrl);
	
	/**
	 * getFile and callPorts both take a ports URL plus an M2M identity and return the same
	 * RESTPortsResponse type.
	 */
	WsHTTPResponse<RESTPortsResponse> getFile(String portsUrl, String path, String m2mIdentity);

	WsHTTPResponse<RESTPortsResponse> callPorts(String portsUrl, String m2mIdentity, M2MServiceType type);

	WsHTTPResponse<AbstractMessage> callReboot(String rebootUrl);

	WsHTTPResponse<AbstractMessage> callDelete(String deviceUrl);

	WsHTTPResponse<AbstractMessage> callRename(String deviceUrl, String newName);

	WsHTTPResponse<DeviceTag> tagCallCreate(String deviceUrl, String name);

	WsHTTPResponse<DeviceTag> tagCallDelete(String deviceUrl, String tagUid);

	WsHTTPResponse<List<DeviceTag>> tagCallGet(String deviceUrl);

	WsHTTPResponse<DeviceTag> tagCallRename(String deviceUrl, String tagUid, String newName);

	WsHTTPResponse<List<RESTShellDevice>> tagSearch(List<DeviceTag> tags, String searchTerm);

	WsHTTPResponse<AbstractMessage> deleteAccount(String password);

	WsHTTPResponse<RESTShellUser> setProfile(RESTShellUser newProfile);

	/**
	 * logout and resetPassword return a raw WsHTTPResponse with no declared payload type.
	 */
	WsHTTPResponse logout();

	WsHTTPResponse resetPassword(String email);
	// cloud folder

	WsHTTPResponse<CloudDirectoryResponse> cloudDirectoryGet(String devId);

	/**
	 * The payload is declared as plain Object, so callers get no typed body from a delete.
	 */
	WsHTTPResponse<Object> cloudDelete(String devId, String uploadId);

	WsHTTPResponse<CloudUploadResponse> cloudUploads(String devId);
	WsHTTPResponse<CloudUploadRequest> cloudUploadRequest(String devId, String cloudPath);

	/**
	 * Scans are a two-step pair: cloudScanExecute returns a string map, and cloudScanResult takes
	 * a device id and a directory URL.
	 */
	WsHTTPResponse<Map<String,String>> cloudScanExecute(String devId);
	WsHTTPResponse<CloudScanResponse> cloudScanResult(String devId, String directoryUrl);

	/**
	 * Unlike every other method here, this returns a plain String rather than a WsHTTPResponse.
	 */
	String computeGravatarHash(String login);
	
}
