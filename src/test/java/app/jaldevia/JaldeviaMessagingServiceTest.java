/*
 * Robolectric tests for how JaldeviaMessagingService turns data messages into notifications, read
 * back through the shadow NotificationManager. push builds a data-only RemoteMessage and leaves
 * out null fields, so tests can send messages without a matchId, title or body. The last test also
 * runs MainActivity, because the thread shown there decides whether a message is posted.
 */
package app.jaldevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class JaldeviaMessagingServiceTest {

    private JaldeviaMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(JaldeviaMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager)
                service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push(String matchId, String title, String body) {
        Map<String, String> data = new HashMap<>();
        if (matchId != null) data.put("matchId", matchId);
        if (title != null) data.put("title", title);
        if (body != null) data.put("body", body);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", which the no-template check
        // relies on.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void messagesBecomeOneNotificationPerThread() {
        push("a", "Selam", "Hi there");
        assertEquals(1, notifications.size());
        // Notifications are keyed by matchId.hashCode(), so a newer message for thread a replaces
        // the old one and thread b adds a second.
        Notification n = notifications.getNotification("a".hashCode());
        assertEquals(JaldeviaNotifier.CHANNEL_MESSAGES, n.getChannelId());
        assertEquals("Selam", text(n, Notification.EXTRA_TITLE));
        assertEquals("Hi there", text(n, Notification.EXTRA_TEXT));
        // A tap opens MainActivity with the matchId extra, which its load method turns into a deep
        // link.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("a", tap.getStringExtra("matchId"));

        push("a", "Selam", "Newer");
        assertEquals(1, notifications.size());
        assertEquals("Newer",
                text(notifications.getNotification("a".hashCode()), Notification.EXTRA_TEXT));
        push("b", "Other", "Hello");
        assertEquals(2, notifications.size());
    }

    @Test
    public void missingTextsFallBackAndLongBodiesExpand() {
        push("a", null, null);
        Notification n = notifications.getNotification("a".hashCode());
        // With no title or body the service falls back to fixed texts, and that short body gets no
        // style.
        assertEquals("Kidan \u12aa\u12f3\u1295", text(n, Notification.EXTRA_TITLE));
        assertEquals("New message", text(n, Notification.EXTRA_TEXT));
        assertEquals("null", text(n, Notification.EXTRA_TEMPLATE));

        // Without a matchId the notification uses id 1001, and a 41-character body gets
        // BigTextStyle.
        push(null, "Alert", "x".repeat(41));
        assertEquals(Notification.BigTextStyle.class.getName(),
                text(notifications.getNotification(1001), Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void emptyOrViewedMessagesPostNothing() {
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap()));
        assertEquals(0, notifications.size());

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.bridge(controller.get()).setViewingThread("c");
        push("c", "Selam", "Hi");
        // The activity is resumed and the page reports thread c, so isViewingThread holds and the
        // message is dropped; after pause the same message is posted.
        assertEquals(0, notifications.size());
        controller.pause();
        push("c", "Selam", "Hi");
        assertEquals(1, notifications.size());
    }
}
