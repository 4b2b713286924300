/*
 * Posts game notifications: as this service's foreground notification while it runs, and as an
 * ordinary auto-cancelling notification otherwise. A static reference, set in onCreate and cleared
 * in onDestroy, lets setNotificationText choose between the two without binding. Both paths cancel
 * the ordinary notification first, and a tap opens the game activity from the factory.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;

public class NotificationService extends Service {
	
	/**
	 * Points to the live instance only between onCreate and onDestroy; null means no service is
	 * running.
	 */
	private static NotificationService runningService;
	/**
	 * Separate ids, so the foreground notification and the ordinary one can be replaced or
	 * cancelled on their own.
	 */
	private static int NOTIFICATION_TOKEN_FOREGROUND = 10;
	private static int NOTIFICATION_TOKEN_NORMAL = 11;
	public static final String INTENT_EXTRA_TABLE_NUM = "table_num";

	private String tableNum;
	private int tcpId;


	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		runningService = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			tableNum = intent.getStringExtra(INTENT_EXTRA_TABLE_NUM);
		}
		// The system does not restart the service after it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * A static entry point; when no service is running it falls back to the application context.
	 */
	public static void setNotificationText(String notification, String text) {
		if (runningService != null) {
			runningService.showForegroundNotification(runningService, notification, text);
		} else {
			showNormalNotification(BaseApplication.getInstance(), notification, text);
		}
	}

	/**
	 * Does not need the service, so it works when none is running; unlike the foreground
	 * notification it goes away when tapped.
	 */
	private static void showNormalNotification(Context context, String notification, String text) {
		//Show notification
		NotificationManager manager = 
				(NotificationManager) BaseApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the previous ordinary notification, so only the latest message is shown.
		manager.cancel(NOTIFICATION_TOKEN_NORMAL);
		// Request code 0 with FLAG_UPDATE_CURRENT means one PendingIntent is reused and updated on
		// each call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, 
				new Intent(context, AbstractGameFactory.getInstance().getGameActivityClass()), PendingIntent.FLAG_UPDATE_CURRENT);
		String channelId = "GameClubUSA";
		// Channels exist only from Android 8.0 on; creating the same channel again on a later call
		// is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
		}
		Notification n = new NotificationCompat.Builder(context, channelId).
				setContentIntent(pendingIntent).
				setSmallIcon(R.drawable.ic_launcher).
				setWhen(System.currentTimeMillis()).
				setAutoCancel(true).
				setContentTitle(notification).
				setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).
				setContentText(text).
				build();
		NotificationManager manager1 = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager1.notify(NOTIFICATION_TOKEN_NORMAL, n);
	}
	
	@SuppressWarnings("deprecation")
	private void showForegroundNotification(Context context, String notification, String text) {
        // Both branches build the same content. From Android 8.0 on the notification must name a
        // channel, and earlier versions use the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		String channelId = "GameClubUSA";
    	    NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
    	    NotificationManager manager = (NotificationManager) BaseApplication.getInstance()
    				.getSystemService(Context.NOTIFICATION_SERVICE);
    	    manager.createNotificationChannel(channel);
            manager.cancel(NOTIFICATION_TOKEN_NORMAL);
            Intent intent = new Intent(context, AbstractGameFactory.getInstance().getGameActivityClass());
    		// Brings a running game activity to the front and hands it the intent, instead of
    		// stacking a new copy.
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("com.syvavex.base.cur_tcp_client_id", tcpId);
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
    				intent, 
    				PendingIntent.FLAG_UPDATE_CURRENT);
    		Notification n = new NotificationCompat.Builder(context, channelId).
    				setContentIntent(pendingIntent).
    				setSmallIcon(R.drawable.drawable_square_orange).
    				setWhen(System.currentTimeMillis()).
    				setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).
    				setContentTitle(notification).
    				setContentText(text).
    				setChannelId(channelId).
    				build();
    		// Calling startForeground again with the same id replaces the shown notification, so
    		// each new message updates it in place.
    		startForeground(NOTIFICATION_TOKEN_FOREGROUND, n);
        } else {
    		NotificationManager manager = 
    				(NotificationManager) BaseApplication.getInstance()
    				.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_TOKEN_NORMAL);
            Intent intent = new Intent(context, AbstractGameFactory.getInstance().getGameActivityClass());
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		intent.putExtra("com.syvavex.base.cur_tcp_client_id", tcpId);
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
    				intent, 
    				PendingIntent.FLAG_UPDATE_CURRENT);
    		@SuppressWarnings("deprecation")
			Notification n = new NotificationCompat.Builder(context).
    				setContentIntent(pendingIntent).
    				setSmallIcon(R.drawable.ic_launcher).
    				setWhen(System.currentTimeMillis()).
    				setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).
    				setContentTitle(notification).
    				setContentText(text).
    				build();
    		startForeground(NOTIFICATION_TOKEN_FOREGROUND, n);
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started; binding is not supported.
		return null;
	}

}
