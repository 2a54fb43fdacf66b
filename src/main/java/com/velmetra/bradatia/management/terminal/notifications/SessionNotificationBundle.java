/*
 * Mutable record tying one shell connection to its notification, that notification's id, a monitor
 * and the time elapsed counting starts from. The handler creates it with a new id.
 * NotificationMonitor sets timeStarted before it ticks, and each update replaces the notification
 * while the id stays fixed, so every post overwrites the same entry.
 */
package com.velmetra.bradatia.management.terminal.notifications;

import android.app.Notification;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import org.joda.time.DateTime;

public class SessionNotificationBundle{
	private Notification notification;
	private NotificationMonitor monitor;
	/**
	 * Null until set, and updateNotification calls getMillis on it, so it must be set before any
	 * update.
	 */
	private DateTime timeStarted;
	private ShellConnection connection;
	private int notificationId;
	
	public SessionNotificationBundle(ShellConnection conn, Notification notification, int notificationId){
		this.notificationId = notificationId;
		this.connection = conn;
		this.notification = notification;
	}

	public NotificationMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(NotificationMonitor monitor) {
		this.monitor = monitor;
	}

	public DateTime getTimeStarted() {
		return timeStarted;
	}

	public void setTimeStarted(DateTime timeStarted) {
		this.timeStarted = timeStarted;
	}

	public ShellConnection getConnection() {
		return connection;
	}

	public void setConnection(ShellConnection connection) {
		this.connection = connection;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}
}
