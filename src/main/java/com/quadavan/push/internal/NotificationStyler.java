/*
 * Gives push notifications a shared high-importance channel on API 26 and above, creating it the
 * first time a builder is styled; older versions have no channels, so the builder stays unchanged.
 */
package com.quadavan.push.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Puts the push notifications on the library's channel, created on first use (API 26+).
 */
public final class NotificationStyler {

    public static final String CHANNEL_ID = "quadavan_push";
    private static final String CHANNEL_NAME = "Push notifications";

    private NotificationStyler() {
    }

    public static void applyStyle(Context context, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Only created when absent, so later calls reuse the channel already registered under
        // CHANNEL_ID.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH));
        }
        builder.setChannelId(CHANNEL_ID);
    }
}
