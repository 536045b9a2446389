package com.quadavan.push.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids, titles, icons and delete intents shared by the push notifications.
 */
public final class NotificationUtils {

    /** Boolean extra that marks a broadcast as the dismissal of a notification. */
    public static final String EXTRA_DISMISSED = "dismissed";

    // Seeded from the clock so that ids stay apart from those of an earlier process.
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger((int) (System.currentTimeMillis() / 1000));
    private static final AtomicInteger REQUEST_CODE = new AtomicInteger(NOTIFICATION_ID.get());

    private NotificationUtils() {
    }

    public static int nextNotificationId() {
        return NOTIFICATION_ID.incrementAndGet();
    }

    public static int nextRequestCode() {
        return REQUEST_CODE.incrementAndGet();
    }

    /** The app's icon, the notifications' default small icon. */
    public static int getSmallIconResId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The extra "title", or else the app's label. */
    public static String getTitle(Bundle extras, Context context) {
        String title = extras.getString("title");
        if (title == null || title.isEmpty()) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return title;
    }

    /** A broadcast to EnhancedPushListener telling that notification notifId was dismissed. */
    public static PendingIntent getDeleteIntent(String action, int notifId, Context context) {
        return dismissal(EnhancedPushListener.class, action, notifId, context);
    }

    /** The same dismissal, sent to AnimatedLayoutListener so that it stops the animation. */
    public static PendingIntent getAnimatedDeleteIntent(String action, int notifId, Context context) {
        return dismissal(AnimatedLayoutListener.class, action, notifId, context);
    }

    private static PendingIntent dismissal(Class<? extends BroadcastReceiver> receiver, String action,
                                           int notifId, Context context) {
        Intent intent = new Intent(context, receiver);
        intent.putExtra("action", action);
        intent.putExtra("notifId", notifId);
        intent.putExtra(EXTRA_DISMISSED, true);
        return PendingIntent.getBroadcast(context, nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
