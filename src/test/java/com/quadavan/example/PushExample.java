/*
 * Runs a push described in a JSON file through the library under Robolectric, then prints, for
 * each posted notification, its layouts, title, text, badge and visible buttons, and whether the
 * display broadcast was sent.
 */
package com.quadavan.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.quadavan.R;
import com.quadavan.push.PushManager;
import com.quadavan.push.internal.PushTestSupport;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * The example: hands the push in the JSON file named by -Dpush to the library as the app's push
 * handling would, under Robolectric, and prints each notification posted. Its string fields
 * are the extras; "activityId" and "zipUrl" go to prepareActivityFiles. Run it as the README says.
 */
public class PushExample extends PushTestSupport {

    @Test
    public void showPush() throws Exception {
        JSONObject push = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("push"))),
                StandardCharsets.UTF_8));
        // JSONObject.remove returns the removed value, so these two keys are kept out of the
        // extras; a missing key gives null, passed on as an empty string.
        String activityId = (String) push.remove("activityId");
        String zipUrl = (String) push.remove("zipUrl");
        Bundle extras = new Bundle();
        for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.putString(key, push.getString(key));
        }
        push(extras, activityId == null ? "" : activityId, zipUrl == null ? "" : zipUrl);

        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Title, text and buttons are read from the expanded layout, which carries the
            // buttons.
            View expanded = apply(notification.bigContentView);
            System.out.println("notification " + posted.getId()
                    + "\n  layouts: " + layoutName(notification.contentView.getLayoutId())
                    + " / " + layoutName(notification.bigContentView.getLayoutId())
                    + "\n  title: " + text(expanded, R.id.push_title_text)
                    + "\n  text: " + text(expanded, R.id.push_msg_text)
                    + "\n  badge: " + notification.number);
            // Button ids follow the pattern button1_layout to button4_layout; a button that is
            // absent or not visible is skipped.
            for (int k = 1; k <= 4; k++) {
                View button = expanded.findViewById(id("button" + k + "_layout"));
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  button " + k + ": " + text(expanded, id("button" + k + "_text")));
                }
            }
        }
        boolean reported = false;
        for (Intent broadcast : broadcasts()) {
            // Any one broadcast with the display action is enough to print "sent".
            reported |= PushManager.ACTION_NOTIFICATION_DISPLAYED.equals(broadcast.getAction());
        }
        System.out.println("display broadcast: " + (reported ? "sent" : "not sent"));
    }

    private String layoutName(int layoutId) {
        // Turns a layout id back into its resource name, such as simple_push_layout, for printing.
        return app.getResources().getResourceEntryName(layoutId);
    }

    private int id(String name) {
        // getIdentifier returns 0 when the app defines no view id of that name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
