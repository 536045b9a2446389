package com.quadavan.push.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

/**
 * Opens the app from an animated notification's content, then finishes. The animation under the
 * intent's notifId is stopped and its notification removed, so no later frame posts it again.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int notifId = getIntent().getIntExtra("notifId", -1);
        AnimatedNotificationBase.stopAnimation(notifId);
        NotificationManagerCompat.from(this).cancel(notifId);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
