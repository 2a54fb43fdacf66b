package com.core.network.ws;

/**
 * Connection state holder; listeners hear only changes pushed through setCurrentConnectionState.
 */
public interface API {

	void addConnectionListener(
			APIImpl.ConnectionChangeListener connectionChangeListener);

	void removeConnectionListener(
			APIImpl.ConnectionChangeListener connectionChangeListener);

	/**
	 * Either a stored auth token or a session key counts as signed in.
	 */
	boolean isUserSignedIn();

	// true if the connectivity manager reports we are connected
	boolean checkConnetivityManagerConnectionAndUpdateServiceState();

	// get the connection state of the previous request
	boolean getPreviousConnectionState();

	// sets the connection state and notifies the listeners
	void setCurrentConnectionState(boolean connected);

	// checks whether we have a connectivity manager connection
	boolean isOnline();
}
