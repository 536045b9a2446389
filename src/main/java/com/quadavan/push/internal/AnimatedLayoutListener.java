package com.quadavan.push.internal;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the taps and the "gifDelete" dismissal of an animated notification: stops its
 * animation, then handles the broadcast as EnhancedPushListener does.
 */
public class AnimatedLayoutListener extends EnhancedPushListener {

    @Override
    public void onReceive(Context context, Intent intent) {
        AnimatedNotificationBase.stopAnimation(intent.getIntExtra("notifId", -1));
        super.onReceive(context, intent);
    }
}
