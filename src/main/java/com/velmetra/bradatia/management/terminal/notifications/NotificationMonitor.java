package com.velmetra.bradatia.management.terminal.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradatia.shell.core.ShellHandler;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Keeps one session's notification showing elapsed connected time, ticking once a second on the
 * main looper. Cancels it on disconnect or error.
 */
public class NotificationMonitor implements ShellHandler.ShellHandlerListener{
	private boolean disconnected;
	private SessionNotificationBundle notificationBundle;
	private TerminalSessionKeeperService service;
	private Handler handler;
	private ShellHandler shellHandler;
	
	public NotificationMonitor(SessionNotificationBundle bundle, TerminalSessionKeeperService service){
		this.notificationBundle = bundle;
		this.service = service;
		
		// Registered from construction, so disconnect, error and port-open callbacks reach this
		// monitor before monitoring starts.
		listenToCurrentHandler();
	}

	/** A reconnect gives the connection a new handler: this monitor moves to it, once. */
	private void listenToCurrentHandler(){
		ShellHandler current = notificationBundle.getConnection().getShellHandler();
		if(current == shellHandler)
			return;
		if(shellHandler != null)
			shellHandler.removeListener(this);
		shellHandler = current;
		current.addListener(this);
	}
	
	public void startMonitoring(){
		notificationBundle.setTimeStarted(DateTime.now());
		
		// Ticks run on the main thread whatever thread calls this. One tick loop at a time: a
		// restart drops the pending tick of the loop before.
		if(handler != null)
			handler.removeCallbacksAndMessages(null);
		handler = new Handler(Looper.getMainLooper());
		handler.post(() -> updateTime());
	}
	
	//should call this before removing monitor from notification bundle
	//otherwise the _handler_ reference will prevent GC of notificationBundle
	public void discard() {
		this.disconnected = true;
		
		this.notificationBundle = null;
		this.service = null;
		this.handler = null;
	}

	private void updateTime(){ 
		
		// Once disconnected (or discarded) the tick loop ends here, so a cancelled notification
		// is not posted again.
		if(this.disconnected)
			return;
		if(this.notificationBundle == null)
			return;
		if(this.service == null)
			return;

		Duration duration = new Duration(notificationBundle.getTimeStarted(), DateTime.now());
		SessionNotificationBundle updatedNotification = TerminalSessionNotificationHandler
				.getInstance(service).updateNotification(notificationBundle, duration, !disconnected);
		if(updatedNotification == null)
			return;
		NotificationManager notificationManager = 
				(NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		// updateNotification replaced the bundle's notification in place, so this posts the
		// freshly built one under the same id.
		notificationManager.notify(notificationBundle.getNotificationId(), notificationBundle.getNotification());
		
		// Copied to a local so that discard() clearing the field between the check and the call
		// cannot cause a null dereference.
		Handler nextTickHandler = this.handler;
		if(nextTickHandler == null)
			return;
		// refresh the elapsed time once per second
		nextTickHandler.postDelayed(() -> { updateTime(); }, 1000);
	}
			
	/**
	 * On disconnect, the notification is rebuilt in its disconnected state and then cancelled, and
	 * exceptions are only logged. Setting false only records the flag.
	 */
	private void setDisconnected(boolean disconnected){
		this.disconnected = disconnected;
		
		if(this.notificationBundle == null)
			return;
		if(this.service == null)
			return;
		
		if(disconnected){
			try{
				Duration duration = new Duration(notificationBundle.getTimeStarted(), DateTime.now());
				SessionNotificationBundle updatedBundle = TerminalSessionNotificationHandler
						.getInstance(service).updateNotification(notificationBundle, duration, !disconnected);
				if(updatedBundle == null)
					return;
				NotificationManager notificationManager = 
						(NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationBundle.getNotificationId());
			}
			catch(Exception ex){				
				Log.e(getClass().getName(), ex.toString());
			}
		}
	}

	@Override
	public void onControl(Long channelId, String action) {}

	@Override
	public void onDisconnected(int errorCode, String message) {
		// The guard means a disconnect followed by an error cancels only once.
		if(!this.disconnected)
			setDisconnected(true);
	}

	@Override
	public void onError(Exception ex) {
		if(!this.disconnected)
			setDisconnected(true);
	}

	/**
	 * Must not be called after discard(), because notificationBundle is then null. Elapsed time
	 * restarts from zero, and the monitor listens to the connection's current handler.
	 */
	public void resume() {
		listenToCurrentHandler();
		setDisconnected(false);
		this.notificationBundle.setTimeStarted(DateTime.now());
		
		this.startMonitoring();
	}

	@Override
	public void onIdentityRetrieved(String identity) {}

	@Override
	public void onPortOpened(String portNumber) {
		// An opened port is treated as a reconnection.
		resume();
	}

	@Override
	public void onRouteSet(Long connectionId, String routeId) {}

	@Override
	public void onTextMessage(String message) {}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.service = null;
		
		this.notificationBundle = null;
	}
}
