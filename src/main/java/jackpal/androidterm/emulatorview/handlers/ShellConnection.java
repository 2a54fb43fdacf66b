/*
 * Bridges a remote shell connection to a terminal session. Shell events arrive through the handler
 * listener and set the connected flag. In onRouteSet, received text goes to the session's input
 * listener, and while the connection is inactive the receiving thread then blocks on syncToken
 * until onDrawn wakes it. Terminal output collects in outputStream, and onTeminalWrite sends it as
 * a REQUEST_SEND command. setSession and setShellHandler register this object as a listener, load
 * creates the streams, and release unregisters and clears them.
 */
package jackpal.androidterm.emulatorview.handlers;

import android.util.Log;

import com.core.network.ws.restMessages.RESTShellDevice;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;

import jackpal.androidterm.emulatorview.ShellInputListener;
import jackpal.androidterm.emulatorview.UpdateCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ShellConnection implements ShellHandler.ShellHandlerListener, UpdateCallback, OnDrawCallback {
	private RESTShellDevice device;
	private DeviceConnection connection;
	private ShellHandler shellHandler;
	private TermSession session;
	private int connectionId;
	private boolean active;
	private boolean pauseReceive;
	private boolean connected;
	/**
	 * Monitor shared by onRouteSet, which waits on it while inactive, and onDrawn, which notifies
	 * all waiters.
	 */
	Object syncToken = new Object();
	private ByteArrayInputStream inputStream;
	private ByteArrayOutputStream outputStream;
	private byte[] inputBuffer;
	private ShellInputListener inputListener;
	public ShellConnection(){
		this.inputBuffer = new byte[1024];
	}
	public boolean isActive() {
		return active;
	}
	/**
	 * The pause state is always the opposite of active, so activating resumes delivery, and
	 * onDrawn then wakes any thread blocked in onRouteSet.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if(this.active == true){
			pauseReceive = false;
		}else{
			pauseReceive = true;
		}
		onDrawn();
	}
	public boolean isPauseReceive() {
		return pauseReceive;
	}
	/**
	 * Waiters are notified only on an actual change: true to false wakes a blocked receiver, while
	 * false to false does nothing.
	 */
	public void setPauseReceive(boolean pauseReceive) {
		boolean stateChange = false;
		if(this.pauseReceive != pauseReceive)
			stateChange = true;
		this.pauseReceive = pauseReceive;
		if(stateChange)
			onDrawn();
	}
	public int getConnectionId() {
		return connectionId;
	}
	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}
	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	/**
	 * Waiters are released first so that no receiving thread stays blocked during teardown, and
	 * errors from closing the streams are logged rather than thrown.
	 */
	public void release(boolean doFinish)
	{
		onDrawn();
		if(shellHandler != null){
			if(connection != null)
				shellHandler.close(connection);
			shellHandler.removeListener(this);
		}
		if (doFinish)
			session.finish();
		connection = null;
		try{
			inputStream.close();
			outputStream.close();
		}catch(Exception e){
			Log.e(getClass().getName(), "error", e);
		}
		inputListener = null;
		// A fresh buffer is allocated, but inputStream is not rebuilt until load is called again.
		inputBuffer = new byte[1024];
		outputStream = null;
		shellHandler = null;
	}
	/**
	 * Replaces only the array, so an existing inputStream keeps reading the old one until load
	 * runs.
	 */
	public void resetBuffers(){
		inputBuffer = new byte[1024];
	}
	public void load()
	{
		// The input stream wraps the buffer as it is at this moment, so load must follow any
		// resetBuffers call, and getOutputStream returns null until load has run.
		inputStream = new ByteArrayInputStream(inputBuffer);
		outputStream = new ByteArrayOutputStream();
	}
	public ShellHandler getShellHandler() {
		return shellHandler;
	}
	public void setShellHandler(ShellHandler shellHandler) {
		this.shellHandler = shellHandler;
		// Registration happens here, so a null handler throws NullPointerException, and release is
		// needed to unregister.
		shellHandler.addListener(this);
	}	
	public RESTShellDevice getDevice() {
		return device;
	}
	public void setDevice(RESTShellDevice device) {
		this.device = device;
	}
	public DeviceConnection getConnection() {
		return connection;
	}
	public void setConnection(DeviceConnection connection) {
		this.connection = connection;
	}
	public TermSession getSession() {
		return session;
	}
	public void setSession(TermSession session) {
		// Links both ways: the session gets this connection, reports updates and draws back to it,
		// and becomes the target of received shell data.
		this.session = session;
		session.setShellConnection(this);
		this.session.addUpdateExtraCallback(this);
		this.session.onDrawnListener = this;
		inputListener = this.session;
	}
	public InputStream getInputStream(){
		return inputStream;
	}
	public OutputStream getOutputStream(){
		return outputStream;
	}
	public byte[] getInputBuffer(){
		return inputBuffer;
	}
	@Override
	public void onDisconnected(int reason, String message) {
		connected = false;
	}
	@Override
	public void onError(Exception error) {
		connected = false;
	}
	@Override
	public void onIdentityRetrieved(String hash) {

	}
	@Override
	public void onPortOpened(String deviceUID) {
		connected = true;
	}
	@Override
	public void onRouteSet(Long routeId, String data) {
		connected = true;
		// While paused, the received data is dropped, though the connection is still marked as
		// connected.
		if(pauseReceive) return;
		
		synchronized (syncToken) {
			try{
				if(session != null){
					// The text is encoded with the platform default charset.
					inputListener.onInput(data.getBytes());
					// while inactive, hold further data until the view has drawn
					if(!active)
						syncToken.wait();
				}
			}catch(Exception e){
				Log.e(getClass().getName(), "error", e);
			}
		}
	}
	@Override
	public void onControl(Long id, String data) {

	}

	@Override
	public void onTextMessage(String text) {
		
	}
	@Override
	public void onTeminalWrite() {
		// Drains everything written since the last send, and reset empties the buffer so the next
		// call sends only new output. When no handler is set, the drained output is discarded.
		String message = new String(outputStream.toByteArray());
		outputStream.reset();
		Log.e("shell input", "length " + message.length());
		if(shellHandler != null)
			shellHandler.sendMessage(new ShellCommand(connection,
			M2MCode.REQUEST_SEND, message));
	}
	@Override
	public void onUpdate() {
		
	}
	@Override
	public void onDrawn() {
		if(syncToken != null){
			synchronized (syncToken) {
				try{
					// Wakes every thread waiting in onRouteSet so that delivery of held data can
					// continue.
					syncToken.notifyAll();
				}catch(IllegalMonitorStateException e){
					Log.e(getClass().getName(), "synchronization error", e);
				}
			}
		}
	}
}
