/*
 * Tests the receiver behind push notifications under Robolectric: a dismissal opens nothing, while
 * a tap on the body or on a button cancels the notification and opens the app with the push's
 * extras.
 */
package com.quadavan.push.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.quadavan.R;

import org.junit.Test;

public class PushListenerTest extends PushTestSupport {

    @Test
    public void aDismissalOpensNothingAndABodyTapOpensTheAppWithThePush() throws Exception {
        push(extras("alert", "A", "appData", "{\"page\":2}", "bk", "b-1"), "", "");
        Notification notification = posted().get(0);

        notification.deleteIntent.send();
        // The broadcast is delivered only when the looper runs.
        idle();
        assertNull(startedActivity());

        apply(notification.contentView).findViewById(R.id.base_layout).performClick();
        idle();
        Intent started = startedActivity();
        assertEquals(APP_ACTIVITY, started.getComponent().getClassName());
        // The launch comes from a receiver, which has no task of its own, so
        // FLAG_ACTIVITY_NEW_TASK is required to start the activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("{\"page\":2}", started.getStringExtra("appData"));
        assertEquals("b-1", started.getStringExtra("bundle"));
        // The tap also cancels the notification it came from.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void theFourthButtonOpensTheAppWithItsActionAndTheMetadata() throws Exception {
        StringBuilder buttons = new StringBuilder();
        for (int k = 1; k <= 4; k++) {
            // For example, k=1 yields
            // {"buttonName":"B1","Action":"act1","imageName":"none.png","btnId":"id1"}, and the
            // four objects are joined with commas.
            buttons.append(k > 1 ? "," : "").append("{\"buttonName\":\"B").append(k).append("\",\"Action\":\"act")
                    .append(k).append("\",\"imageName\":\"none.png\",\"btnId\":\"id").append(k).append("\"}");
        }
        writeUnit("four", unit("big-image", buttons.toString()));
        push(extras("alert", "A", "bk_mdata", "meta"), "four", "");
        Notification notification = posted().get(0);
        // A big-image unit with four buttons selects the four-button expanded layout.
        assertEquals(R.layout.big_image_new_4, notification.bigContentView.getLayoutId());

        apply(notification.bigContentView).findViewById(R.id.button4_layout).performClick();
        idle();
        Intent started = startedActivity();
        assertEquals("act4", started.getStringExtra("action"));
        assertEquals("id4", started.getStringExtra("buttonId"));
        // The button's Action becomes "action" and its btnId becomes "buttonId", while the push's
        // bk_mdata travels as "bkMetadata".
        assertEquals("meta", started.getStringExtra("bkMetadata"));
        assertTrue(posted().isEmpty());
    }
}
