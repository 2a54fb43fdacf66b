/*
 * Wraps a WebSocket to the M2M service. It chooses the endpoint URI once in the constructor, opens
 * the socket in doConnect, and encodes outgoing commands as bencoded binary frames. The socket
 * library calls back into the private socketOn methods, which pass each event on to every
 * registered ConnectorListener. Binary frames are decoded into a list whose first element is the
 * numeric code. PING gets an immediate PONG reply, and LOG is only written to the log. doConnect
 * must run before either sendMessage, since both write to the client it creates.
 */
package com.bradatia.shell.core;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.core.common.Logging;
import com.core.network.ws.API;
import com.core.network.ws.AbstractService;
import com.core.network.ws.APIImpl;
import com.core.network.ws.HttpClientProvider;
import com.core.storage.shared.SharedPrefsStorage;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.webencode.Bencode;

public class M2MSocketConnector {

	private static final String M2M_URL_STRING_PRODUCTION = "wss://m2m.bradatia.com/m2m/";
	private static final String M2M_URL_STRING_STAGING = "wss://m2m.dptestenv.com/m2m/";

	/**
	 * Stays null when the URL cannot be parsed, because the constructor only logs the
	 * URISyntaxException.
	 */
	private URI serviceUri;

	protected SharedPrefsStorage prefs;
	private Resources res;
	private API api;
    private boolean connected;

	private WebSocketClient socketClient;

    public interface PingListener{
        void onPing();
        void onPong();
    }
    private PingListener pingListener;

	public interface ConnectorListener {
		void onMessageReceived(List<Object> message);
		void onTextMessageReceived(String message);
		void onConnected();
		void onDisconnected(int errorCode, String reason);
		void onError(Exception error);
	}

	/**
	 * Wrapped with Collections.synchronizedList, and every callback iterates over a snapshot copy,
	 * so a listener can add or remove listeners while it is being notified.
	 */
	private List<ConnectorListener> listeners;

	public M2MSocketConnector(Context context, String id, String serviceUrl) {
		listeners = Collections.synchronizedList(new ArrayList<ConnectorListener>());

		prefs = SharedPrefsStorage.getInstance(context);
		api = APIImpl.getInstance(context, prefs);
		res = context.getResources();

		try {
			// force IPv4
			System.setProperty("java.net.preferIPv6Addresses", "false");
			// These are JVM-wide system properties, so they affect every later socket in the
			// process, not just this one.
			System.setProperty("java.net.preferIPv4Stack", "true");

			// An explicit service URL is used as given, with no environment choice and no device
			// query applied to it.
			if(serviceUrl != null)
				serviceUri = new URI(serviceUrl);
			else {
				String urlString;
				urlString = (prefs.getDevMode() ? M2M_URL_STRING_STAGING : M2M_URL_STRING_PRODUCTION);
				if (AbstractService.getBackendUrlSetting() != null)
					urlString = AbstractService.getBackendUrlSetting().replaceFirst("^http", "ws") + "m2m/";
				if (id != null)
					urlString += "?device=" + id;
				serviceUri = new URI(urlString);
			}
		} catch (URISyntaxException e) {
			Log.e("", "", e);
		}
	}

	public void addListener(ConnectorListener listener){
		listeners.add(listener);
	}

    public void setPingListener(PingListener listener) { this.pingListener = listener; }

    public PingListener getPingListener() { return pingListener;}

	public void removeListener(ConnectorListener listener){
		listeners.remove(listener);
	}

	public void doConnect() {
		List<BasicNameValuePair> extraHeaders = new ArrayList<>();

		String useragent = HttpClientProvider.getAppUseragent();
		// The User-Agent header is only sent when the app's agent string is non-empty.
		if (!Strings.isNullOrEmpty(useragent))
			extraHeaders.add(new BasicNameValuePair("User-Agent", useragent));

		// Each call builds a new client; the anonymous listener only forwards each socket event to
		// the matching private handler.
		socketClient = new WebSocketClient(serviceUri, new WebSocketClient.Listener() {
			@Override
			public void onConnect() {
				M2MSocketConnector.this.socketOnConnect();
			}

			@Override
			public void onMessage(byte[] data) {
				M2MSocketConnector.this.socketOnMessage(data);
			}

			@Override
			public void onMessage(String message) {
				M2MSocketConnector.this.socketOnMessage(message);
			}

			@Override
			public void onError(Exception error) {
				M2MSocketConnector.this.socketOnError(error);
			}

			@Override
			public void onDisconnect(int errorCode, String reason) {
				M2MSocketConnector.this.socketOnDisconnect(errorCode, reason);
			}
		}, extraHeaders);

		socketClient.connect();
	}

	public void disconnect(){
		if(socketClient != null) {
			socketClient.disconnect();
		}
	}

	public void sendMessage(ShellCommand command){

		// Commands without a connection or port are dropped silently, because the frame needs a
		// port after the code.
		if(command == null || command.getConnection() == null || command.getConnection().getConnectionPort() == null){
			return;
		}

		if(Logging.LOG_API_CALLS){
			Log.e("M2Mx SENDING",command.getCommandCode() + ": " + command.getCommandContent());
		}

		// The frame holds the code's number, the port and the content, and is sent as a binary
		// message using the string's bytes in the platform default charset.
		String payload = Bencode.bencodeM2MMessage(command.getCommandCode().getValue(), command.getConnection().getConnectionPort(), command.getCommandContent());
		socketClient.send(payload.getBytes());
	}

    public void sendMessage(M2MCode code){
        if(Logging.LOG_API_CALLS){
            Log.e("M2Mx SENDING",code + "");
        }

        // Builds a code-only frame with no port or content, as used for REQUEST_JOIN.
        String payload = Bencode.bencodeM2MMessage(code.getValue());
        socketClient.send(payload.getBytes());
    }

	// Socket callbacks

	private void socketOnConnect() {
        connected = true;
		List<ConnectorListener> listenersHere = new ArrayList<>(listeners);
		for(ConnectorListener l : listenersHere){
			l.onConnected();
		}
	}

	private synchronized void socketOnMessage(byte[] data) {

		List<Object> message = Bencode.parseM2MMessage(data);

		if (message == null)
			return;

		// Code is always first and may not exist.
		Long code = null;
		if(message.size() > 0){
			Object c = message.get(0);
			if(c instanceof Long){ code = (Long)c; }
		}

		// Frames that are empty or whose first element is not a Long carry no code and are
		// dropped.
		if (code == null)
			return;

        // The PONG reply echoes the ping's second element as a string when there is one, e.g. [7,
        // 42] is answered with [8, "42"].
        if(M2MCode.PING.compareCode(code)){

            String pingPayload = null;
            if(message.size() > 1){
                pingPayload = String.valueOf(message.get(1));
                socketClient.send(Bencode.bencodeM2MMessage(M2MCode.PONG.getValue(), pingPayload).getBytes());
            }else{
                socketClient.send(Bencode.bencodeM2MMessage(M2MCode.PONG.getValue()).getBytes());
            }

        }

        // Only LOG frames are kept from listeners. After its PONG is sent, a PING still falls
        // through to the else branch and is delivered like any other frame.
        if(M2MCode.LOG.compareCode(code)){
            if(message.size() > 1){
                Log.e("", "M2Mx LOG: "+ message.get(1));
            }
        }
        else {

            List<ConnectorListener> listenersHere = new ArrayList<>(listeners);
            for(ConnectorListener l : listenersHere){
                l.onMessageReceived(message);
            }
        }
	}

	private void socketOnMessage(String message) {
		List<ConnectorListener> listenersHere = new ArrayList<>(listeners);
		for(ConnectorListener l : listenersHere){
			l.onTextMessageReceived(message);
		}
	}

	private void socketOnError(Exception error) {
        // Both error and disconnect clear the connected flag before listeners are told.
        connected = false;
		List<ConnectorListener> listenersHere = new ArrayList<>(listeners);
		for(ConnectorListener l : listenersHere){
			l.onError(error);
		}
	}

	private void socketOnDisconnect(int errorCode, String reason) {
        connected = false;
		List<ConnectorListener> listenersHere = new ArrayList<>(listeners);
		for(ConnectorListener l : listenersHere){
			l.onDisconnected(errorCode, reason);
		}
	}

}
