package com.quadavan.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.quadavan.core.log.Logger;

/**
 * Reports shown pushes to the app, and resolves the notification resources a push names.
 */
public final class PushManager {

    public static final String ACTION_NOTIFICATION_DISPLAYED = "com.quadavan.push.NOTIFICATION_DISPLAYED";

    private static Bundle displayedExtras;

    private PushManager() {
    }

    /**
     * Keeps the extras of the push just shown, for onNotificationDisplayed(Context).
     */
    public static void onNotificationDisplayed(Bundle extras) {
        displayedExtras = extras;
        Logger.debug("Notification displayed, bk_mdata: " + extras.getString("bk_mdata"));
    }

    /**
     * Tells the app, and no other package, that the push kept last was shown.
     */
    public static void onNotificationDisplayed(Context context) {
        Intent intent = new Intent(ACTION_NOTIFICATION_DISPLAYED);
        intent.setPackage(context.getPackageName());
        if (displayedExtras != null) {
            intent.putExtras(displayedExtras);
        }
        context.sendBroadcast(intent);
    }

    public static final class NotificationResources {

        private NotificationResources() {
        }

        /**
         * The app's drawable named by the extra "smallIcon", or Integer.MIN_VALUE when none is set
         * or found.
         */
        public static int getSmallIcon(Bundle extras, Context context) {
            String name = extras.getString("smallIcon");
            if (name == null || name.isEmpty()) {
                return Integer.MIN_VALUE;
            }
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            return resId == 0 ? Integer.MIN_VALUE : resId;
        }

        /**
         * The extra "color" parsed by Color.parseColor, or Integer.MIN_VALUE when it is not set.
         */
        public static int getAccentColor(Bundle extras, Context context) {
            String color = extras.getString("color");
            if (color == null || color.isEmpty()) {
                return Integer.MIN_VALUE;
            }
            return Color.parseColor(color);
        }
    }
}
