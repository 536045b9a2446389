/*
 * Tests the animated GIF notification under Robolectric: pushes a unit whose layout plays a
 * three-frame GIF, steps the main looper in 100 ms slices to watch the frames replace one another,
 * then checks that a dismissal, a tap on the layout or a tap on the content each stop the frames
 * and remove the notification.
 */
package com.quadavan.push.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.quadavan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

public class AnimatedUnitTest extends PushTestSupport {

    /**
     * Indexed by frame number modulo 3 because the animation loops back to the first frame.
     */
    private static final int[] FRAME_COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    /** A 1x1 GIF whose three frames of 100 ms show red, green and blue. */
    private static byte[] gif() {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.writeBytes("GIF89a".getBytes());
        // Screen 1x1 with a global table of 4 colours, then the table: red, green, blue, black.
        gif.writeBytes(new byte[]{1, 0, 1, 0, (byte) 0xF1, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0});
        for (int colour = 0; colour < 3; colour++) {
            // Graphic control (delay 10/100 s), image descriptor, then the LZW codes clear, colour, end.
            gif.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
                    2, 2, (byte) (0x44 | colour << 3), 1, 0});
        }
        gif.write(0x3B);
        return gif.toByteArray();
    }

    private void pushAnimatedUnit() throws Exception {
        String json = "{\"Unit\":{\"layoutType\":\"animated-msg\",\"imageName\":\"anim.gif\"}}";
        // The unit is served as a ZIP under the activity id "gif", its json naming the GIF file
        // the animated layout plays.
        push(extras("alert", "A", "appData", "{\"a\":1}"), "gif", serve(unitZip("gif", json, "anim.gif", gif())));
    }

    private int frameColour(Notification notification) {
        // Renders the expanded view and reads the one pixel of the frame shown in push_image.
        ImageView image = apply(notification.bigContentView).findViewById(R.id.push_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void advance(long millis) {
        // Runs every main-looper task due within the given time, so each 100 ms step lets the next
        // frame's delayed post fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void framesFollowOneAnotherUnderOneIdUntilTheDismissalStopsThem() throws Exception {
        pushAnimatedUnit();
        // Four steps show red, green, blue, then red again as the GIF wraps.
        for (int frame = 0; frame < 4; frame++) {
            // Each frame is posted again under the same id, so only one notification is ever
            // active.
            assertEquals(1, posted().size());
            Notification notification = posted().get(0);
            assertEquals(FRAME_COLOURS[frame % 3], frameColour(notification));
            // Only the first post may alert; every later frame carries FLAG_ONLY_ALERT_ONCE.
            assertEquals(frame > 0, (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
            advance(100);
        }

        // The user swipes it away: the system removes it and sends its delete intent.
        PendingIntent delete = posted().get(0).deleteIntent;
        // Removed first, as the system does before sending the delete intent.
        app.getSystemService(NotificationManager.class).cancelAll();
        delete.send();
        advance(1000);
        // A full second would span ten frame delays, so an empty list shows no frame was posted
        // after the dismissal.
        assertTrue(posted().isEmpty());
        // A dismissal must not open the app.
        assertNull(startedActivity());
    }

    @Test
    public void aTapOnTheLayoutStopsTheAnimationAndOpensTheApp() throws Exception {
        pushAnimatedUnit();
        apply(posted().get(0).bigContentView).findViewById(R.id.root_layout).performClick();
        advance(1000);

        assertTrue(posted().isEmpty());
        Intent started = startedActivity();
        assertEquals(APP_ACTIVITY, started.getComponent().getClassName());
        // The push's appData reaches the launched activity unchanged.
        assertEquals("{\"a\":1}", started.getStringExtra("appData"));
    }

    @Test
    public void aTapOnTheContentStopsTheAnimationAndLauncherActivityOpensTheAppAndFinishes() throws Exception {
        pushAnimatedUnit();
        // The content intent is the one the system would deliver to LauncherActivity when the
        // notification body is tapped.
        Intent content = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(LauncherActivity.class, content).setup().get();
        advance(1000);

        assertTrue(posted().isEmpty());
        // LauncherActivity finishes itself once it has opened the app.
        assertTrue(activity.isFinishing());
        assertEquals(APP_ACTIVITY, startedActivity().getComponent().getClassName());
    }
}
