package com.quadavan.push.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.quadavan.core.log.Logger;

/**
 * Receives the taps on a push notification and its buttons: cancels the notification and opens
 * the app with what the tap carries (appData, action, buttonId, bundle, bkMetadata, notifId,
 * actIdDirName). A dismissal opens nothing.
 */
public class EnhancedPushListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(NotificationUtils.EXTRA_DISMISSED, false)) {
            Logger.debug("Push notification dismissed");
            return;
        }
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notifId", -1));
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            Logger.warn("No launch intent for " + context.getPackageName());
            return;
        }
        launchIntent.putExtras(intent);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
