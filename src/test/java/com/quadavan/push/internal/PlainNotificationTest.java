/*
 * Tests the plain push notification under Robolectric: its layout, title, text, badge, channel,
 * accent colour, small icon and tap extras, and that the display broadcast is sent only when a
 * notification is posted.
 */
package com.quadavan.push.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.quadavan.R;
import com.quadavan.push.PushManager;

import org.junit.Test;

public class PlainNotificationTest extends PushTestSupport {

    @Test
    public void plainPushShowsTitleAlertBadgeOnTheChannelWithItsTapIntent() throws Exception {
        // Extras are mapped onto the tap intent: "bk" becomes "bundle" and "bk_mdata" becomes
        // "bkMetadata", while the badge "3" becomes the notification's number.
        push(extras("title", "Sale", "alert", "Half price", "badge", "3", "bk", "b-1",
                "appData", "{\"page\":2}", "bk_mdata", "meta", "isLocal", "1"), "", "");

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals(R.layout.simple_push_layout, notification.contentView.getLayoutId());
        View view = apply(notification.contentView);
        assertEquals("Sale", text(view, R.id.push_title_text));
        assertEquals("Half price", text(view, R.id.push_msg_text));
        assertEquals(3, notification.number);
        assertEquals(NotificationStyler.CHANNEL_ID, notification.getChannelId());
        // Styling the notification also registers the library's channel with the notification
        // manager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotificationStyler.CHANNEL_ID));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("{\"page\":2}", tap.getStringExtra("appData"));
        assertEquals("b-1", tap.getStringExtra("bundle"));
        assertEquals("meta", tap.getStringExtra("bkMetadata"));
        int notifId = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()[0].getId();
        // The tap carries the posted id, so the receiver can cancel that exact notification.
        assertEquals(notifId, tap.getIntExtra("notifId", -1));
    }

    @Test
    public void extrasSetAccentColourAndSmallIconAndAMissingTitleFallsBackToTheAppLabel() throws Exception {
        // The small icon name is package-qualified, so the framework's sym_def_app_icon is found,
        // and no title extra is given.
        push(extras("alert", "Hi", "color", "#ff8800", "smallIcon", "android:drawable/sym_def_app_icon"), "", "");

        Notification notification = posted().get(0);
        assertEquals(Color.parseColor("#ff8800"), notification.color);
        assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
        // With no title, the app label is used, which in this test equals the package name.
        assertEquals(app.getPackageName(), text(apply(notification.contentView), R.id.push_title_text));
    }

    @Test
    public void theDisplayIsReportedOnlyForAPostedNotification() throws Exception {
        push(extras("alert", "Shown", "bk_mdata", "m1"), "", "");
        assertEquals(1, broadcasts().size());
        Intent report = broadcasts().get(0);
        assertEquals(PushManager.ACTION_NOTIFICATION_DISPLAYED, report.getAction());
        // The report is addressed to the app's own package only.
        assertEquals(app.getPackageName(), report.getPackage());
        // The bk_mdata extra of the shown push travels with the report.
        assertEquals("m1", report.getStringExtra("bk_mdata"));

        // Units that post nothing: an unknown layoutType, and a json.txt with no Unit.
        writeUnit("odd", unit("carousel", ""));
        writeUnit("empty", "{}");
        push(extras("alert", "Odd"), "odd", "");
        push(extras("alert", "Empty"), "empty", "");
        // Neither unit posted a notification, and neither produced a second display broadcast.
        assertEquals(1, posted().size());
        assertEquals(1, broadcasts().size());
    }
}
