/*
 * Handler that, for each PROGRESS message, posts a fixed "Downloading Issue" notification whose
 * tap opens MainActivity_; other message codes are ignored. The constructor is private, so
 * instances can only be made inside this class.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

public class NotificationHandler extends Handler {
	public static final int PROGRESS = 0;

	private Context ctx;

	private NotificationHandler(Context ctx) {
		super();
		this.ctx = ctx;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case PROGRESS:
				PendingIntent pi = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity_.class), 0);
				Notification note = new NotificationCompat.Builder(ctx).setContentTitle("Weekly Paper")
						.setContentText("Downloading Issue").setContentIntent(pi).build();
				NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 0 is fixed, so each post replaces the notification already shown rather than
				// adding another.
				mgr.notify(0, note);
				break;
		}
	}
}
