/*
 * Builds and refreshes ongoing notifications for terminal sessions through one lazily created
 * instance bound to the application context. prepareNotification builds the first "connected"
 * notification and gives out a new id per call. updateNotification rebuilds it with the elapsed
 * time and a connected or disconnected title, then stores it back in the bundle.
 * prepareStickyNotification builds a general "sessions running" notification. Each session
 * notification opens the terminal tabs activity on its connection when tapped, and has a
 * Disconnect action sent to TerminalSessionKeeperService.
 */
package com.velmetra.bradatia.management.terminal.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.core.common.ui.MetricsProvider;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.ui.activity.TabletTerminalTabsActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TerminalSessionNotificationHandler {
	private static TerminalSessionNotificationHandler _instance;
	/**
	 * Every notification built here uses this channel; on Android 8 and later it must exist before
	 * posting, which the constructor ensures.
	 */
	final String channelId = "Bradatia_channel";
	private Context appContext;
	private MetricsProvider metricsProvider;
	/**
	 * Next id to give out; it starts at 2 and rises by one with each prepareNotification call.
	 */
	private int currentId = 2;
	
	private TerminalSessionNotificationHandler(Context context){
		// The application context lives as long as the app, so the long-lived singleton does not
		// hold on to an Activity.
		this.appContext = context.getApplicationContext();

		NotificationManager mNotificationManager =
				(NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26; creating a channel whose id already exists does not
		// create a second one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					channelId
					, "Bradatia"
					, NotificationManager.IMPORTANCE_LOW
			);
			mNotificationManager.createNotificationChannel(channel);
		}

		this.metricsProvider = new MetricsProvider(context);
	}
	
	/**
	 * The first call's context fixes the instance; contexts passed later are ignored.
	 */
	public static TerminalSessionNotificationHandler getInstance(Context context){
		if(_instance == null)
			_instance = new TerminalSessionNotificationHandler(context);
		return _instance;
	}
	
	public SessionNotificationBundle prepareNotification(ShellConnection conn, long timestamp) { 
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.appContext)
				.setSmallIcon(R.drawable.ic_stat_square_icon_1024_mono)
				.setContentTitle(
						this.appContext.getString(R.string.app_name) 
						+ ": " 
						+ this.appContext.getString(R.string.notif_connected)
				)
				.setContentText(conn.getDevice().getName())
				.setShowWhen(true)
				.setOnlyAlertOnce(true)
				.setWhen(timestamp)
				.setOngoing(true)
				.setChannelId(channelId);
		
		mBuilder.setContentIntent(getPendingIntent(conn));
		this.addDisconnectAction(mBuilder, conn);
		// The id is read before the increment, so the first bundle gets 2 and the next gets 3.
		SessionNotificationBundle bundle = new SessionNotificationBundle(conn, mBuilder.build(), this.currentId);
		this.currentId++;
		return bundle;
	}
	
	private void addDisconnectAction(final NotificationCompat.Builder mBuilder, ShellConnection conn){
		Intent disconnectIntent = new Intent(this.appContext, TerminalSessionKeeperService.class);
		Bundle bundle = new Bundle();
		// The service reads the connection id under "disconnectId" to know which session to close.
		bundle.putInt("disconnectId", conn.getConnectionId());
		disconnectIntent.putExtras(bundle);
		
		// time-based request code so each pending intent is distinct
		int requestCode = (int)(System.currentTimeMillis() & 0xfffffffL);
		// The mask keeps the low 28 bits of the clock, so the request code is never negative and
		// is below 268435456.
		PendingIntent disconnectPendingIntent = PendingIntent.getService(this.appContext, requestCode, disconnectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.ic_stat_clear, this.appContext.getString(R.string.notif_action_disconnect), disconnectPendingIntent);
	}
	
	public Notification prepareStickyNotification(){
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.appContext)
				.setSmallIcon(R.drawable.ic_stat_square_icon_1024_mono)
				.setContentTitle(this.appContext.getString(R.string.service_notification_sessions_running))
				.setOnlyAlertOnce(true)
				.setChannelId(channelId)
				.setOngoing(true);
		return mBuilder.build();
	}

	//todo: cache this pending intent
	private PendingIntent getPendingIntent(ShellConnection conn){		
		Intent intent = null;

		// Tablets and phones open different activities, but both get the same restore extras
		// naming the connection.
		if (this.metricsProvider.isTablet()) {
			intent = new Intent(this.appContext, TabletTerminalTabsActivity.class);
			intent.putExtra("restoreSessions", true);
			intent.putExtra("restoreSessionsTarget", conn.getConnectionId());
		} else {
			intent = new Intent(this.appContext, TerminalTabsActivity.class);
			intent.putExtra("restoreSessions", true);
			intent.putExtra("restoreSessionsTarget", conn.getConnectionId());
		}

		// CLEAR_TOP brings an existing instance of the activity forward and finishes any
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int requestCode = (int)(System.currentTimeMillis() & 0xfffffffL);
		PendingIntent pendingIntent = PendingIntent.getActivity(this.appContext, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;		
	}

	/**
	 * Returns null only for a null bundle; otherwise the same bundle comes back with a new
	 * notification inside it.
	 */
	public SessionNotificationBundle updateNotification(SessionNotificationBundle bundle, Duration duration, boolean connected) {
		if(bundle == null) 
			return null; 
		
	    // Zero hours and zero minutes are not printed, while seconds always are, with at least two
	    // digits. For example, 45 s gives "45s", 125 s gives "02:05" and 3725 s gives "1:02:05".
	    PeriodFormatterBuilder periodFormatter = new PeriodFormatterBuilder()
				.appendDays()
				.appendSuffix("days ")
			    .appendHours()
			    .minimumPrintedDigits(2)
			    .appendSuffix(":")
			    .appendMinutes()
			    .minimumPrintedDigits(2)
			    .printZeroAlways()
			    .appendSuffix(":")
			    .appendSeconds()
			    .minimumPrintedDigits(2);

	    // The "s" suffix is added only while the text is seconds alone, so it is used under one
	    // minute.
	    if(duration.getStandardSeconds() < 60)
	    		periodFormatter.appendSuffix("s");
	    else
	    		periodFormatter.appendSuffix("");

	    PeriodFormatter durationFormatter = periodFormatter.toFormatter();
	    
		String durationText = durationFormatter.print(duration.toPeriod());
		
		// The time stamp is hidden and the elapsed text goes in content info instead; setWhen
		// needs timeStarted to be set.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.appContext)
				.setSmallIcon(R.drawable.ic_stat_square_icon_1024_mono)
				.setContentTitle(
						this.appContext.getString(R.string.app_name) 
						+ ": " 
						+ this.appContext.getString(connected ? R.string.notif_connected : R.string.notif_disconnected)
				)
				.setContentText(bundle.getConnection().getDevice().getName())
				.setShowWhen(false)
				.setWhen(bundle.getTimeStarted().getMillis())
				.setContentInfo(durationText)
				.setOnlyAlertOnce(true)
				.setChannelId(channelId)
				.setOngoing(true);

		// Each update builds new content and disconnect intents, so with NotificationMonitor this
		// happens once per tick.
		mBuilder.setContentIntent(getPendingIntent(bundle.getConnection()));
		this.addDisconnectAction(mBuilder, bundle.getConnection());
		// The bundle changes in place; the caller must still post getNotification() under the
		// bundle's id for the change to show.
		bundle.setNotification(mBuilder.build());
		return bundle;
    }
}
