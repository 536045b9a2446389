package com.quadavan.push.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the app from an animated notification's content, then finishes.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
