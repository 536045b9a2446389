/*
 * Exercises rich push units end to end. Each test serves a zipped unit over loopback or writes a
 * unit folder to disk, then pushes. It then checks the files left behind, the server's request
 * count, and the posted notifications. Their RemoteViews are inflated to inspect layouts, images,
 * text, colours and the broadcasts that button clicks send.
 */
package com.quadavan.push.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadavan.R;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class RichUnitTest extends PushTestSupport {

    private String serveUnit(String activityId, String json) throws Exception {
        // The image is packed as img.png, the name unit() writes into imageName, so the unit's
        // image reference resolves.
        return serve(unitZip(activityId, json, "img.png", png()));
    }

    private static ImageView image(View root, int id) {
        return root.findViewById(id);
    }

    @Test
    public void iconUnitIsDownloadedUnpackedAndShownWithItsImage() throws Exception {
        push(extras("alert", "A"), "icon1", serveUnit("icon1", unit("icon", "")));

        assertTrue(new File(unitDir("icon1"), "json.txt").isFile());
        // The archive at the folder path plus ".zip" must be gone after unpacking.
        assertFalse(new File(unitDir("icon1").getPath() + ".zip").exists());
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals(R.layout.simple_push_layout, notification.contentView.getLayoutId());
        // The app has no icon here, so an image on the left is the unit's.
        assertNotNull(image(apply(notification.contentView), R.id.app_icon_image).getDrawable());
        // The tap intent carries the unit's folder name under actIdDirName.
        assertEquals("icon1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("actIdDirName"));
    }

    @Test
    public void bannerUnitShowsItsImageAndItsFolderIsReusedWithoutADownload() throws Exception {
        String url = serveUnit("banner1", unit("banner", ""));
        push(extras("alert", "A"), "banner1", url);
        // Same id and URL again: requests staying at 1 shows the second push reused the unpacked
        // folder.
        push(extras("alert", "B"), "banner1", url);

        assertEquals(1, requests);
        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            assertEquals(R.layout.push_banner_layout, notification.bigContentView.getLayoutId());
            assertNotNull(image(apply(notification.bigContentView), R.id.push_image).getDrawable());
        }
    }

    @Test
    public void bigImageUnitGivesEachButtonItsLabelColoursAndBroadcast() throws Exception {
        push(extras("alert", "A"), "gallery", serveUnit("gallery", unit("big-image",
                "{\"buttonName\":\"Shop\",\"Action\":\"open_shop\",\"imageName\":\"img.png\",\"btnId\":\"b1\","
                        + "\"bgColor\":\"#1b5e20\",\"buttonTextColor\":\"#ffeb3b\"},"
                        + "{\"buttonName\":\"Later\",\"Action\":\"remind\",\"imageName\":\"img.png\",\"btnId\":\"b2\"}")));

        Notification notification = posted().get(0);
        assertEquals(R.layout.big_image_new_2, notification.bigContentView.getLayoutId());
        View view = apply(notification.bigContentView);
        assertEquals("Shop", text(view, R.id.button1_text));
        assertEquals("Later", text(view, R.id.button2_text));
        assertNotNull(image(view, R.id.button1).getDrawable());
        assertEquals(Color.parseColor("#1b5e20"), ((ColorDrawable) view.findViewById(R.id.button1_layout).getBackground()).getColor());
        assertEquals(Color.parseColor("#ffeb3b"), ((TextView) view.findViewById(R.id.button1_text)).getCurrentTextColor());
        // The second button sets no bgColor or buttonTextColor, so the defaults #458bba and white
        // are expected.
        assertEquals(Color.parseColor("#458bba"), ((ColorDrawable) view.findViewById(R.id.button2_layout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) view.findViewById(R.id.button2_text)).getCurrentTextColor());
        String[][] expected = {{"open_shop", "b1"}, {"remind", "b2"}};
        int[] buttons = {R.id.button1_layout, R.id.button2_layout};
        for (int k = 0; k < 2; k++) {
            assertEquals(View.VISIBLE, view.findViewById(buttons[k]).getVisibility());
            // Each click should broadcast its button's Action as "action" and btnId as "buttonId";
            // the newest broadcast is read after each click.
            view.findViewById(buttons[k]).performClick();
            Intent tap = broadcasts().get(broadcasts().size() - 1);
            assertEquals(expected[k][0], tap.getStringExtra("action"));
            assertEquals(expected[k][1], tap.getStringExtra("buttonId"));
        }
    }

    @Test
    public void bigImageUnitWithoutButtonsUsesTheFirstLayoutWithButtonsHidden() throws Exception {
        push(extras("alert", "A"), "bare", serveUnit("bare", unit("big-image", "")));

        Notification notification = posted().get(0);
        // Without buttons the layout is big_image_new_1 with the button row GONE; two buttons gave
        // big_image_new_2.
        assertEquals(R.layout.big_image_new_1, notification.bigContentView.getLayoutId());
        assertEquals(View.GONE, apply(notification.bigContentView).findViewById(R.id.main_buttons_layout).getVisibility());
    }

    @Test
    public void aPushArrivingDuringADownloadLeavesTheFirstPushItsOwnUnit() throws Exception {
        // Pre-written so the second push needs no download and gets an empty URL.
        writeUnit("second", unit("banner", ""));
        // Holds the first download inside the server while the second push is handled.
        gate = new CountDownLatch(1);
        // Called directly rather than through push, whose join would wait out the full 10 s while
        // the gate stays shut.
        new PushNotificationHelper(app, extras("alert", "first")).prepareActivityFiles("first",
                serveUnit("first", unit("icon", "")));
        push(extras("alert", "second"), "second", "");
        gate.countDown();
        awaitDownload("first");

        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            // EXTRA_TEXT tells the pushes apart: the first must keep its icon layout and the
            // second its banner one.
            boolean first = "first".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertEquals(first ? R.layout.simple_push_layout : R.layout.push_banner_layout,
                    notification.bigContentView.getLayoutId());
        }
    }

    @Test
    public void anIdOutsideTheFolderGetsThePlainNotificationAndAFailedDownloadNothing() throws Exception {
        String url = serveUnit("x", unit("banner", ""));
        // "../x" points outside bkEnhancedPush, so no request is made and the plain layout is
        // posted.
        push(extras("alert", "A"), "../x", url);
        assertEquals(0, requests);
        assertEquals(1, posted().size());
        assertEquals(R.layout.simple_push_layout, posted().get(0).bigContentView.getLayoutId());

        // The server answers 404 here: one request, no new notification, and list() returns null
        // because the folder does not exist.
        push(extras("alert", "B"), "gone", url.replace("unit.zip", "gone.zip"));
        assertEquals(1, requests);
        assertEquals(1, posted().size());
        assertNull(unitDir("gone").list());
    }
}
