package app.jaldevia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Posts Jaldevia notifications on the alert channel; tapping one opens the app,
 * with the match id attached when there is one.
 */
public final class JaldeviaNotifier {

    public static final String CHANNEL_MESSAGES = "jaldevia_alerts";

    private JaldeviaNotifier() {}

    /** Create the alert channel if it does not exist yet. Safe to call on every show(). */
    public static void ensureChannel(Context ctx) {
        // Channels exist only on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left untouched, so editing these settings does not reach
            // devices that already have it.
            if (nm != null && nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
                NotificationChannel ch = NotificationApi.createChannel(CHANNEL_MESSAGES,
                        "Jaldevia Messages & Matches", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Real-time alerts for Jaldevia messages and matches");
                ch.enableVibration(true);
                ch.enableLights(true);
                ch.setShowBadge(true);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * Post a notification for the given match thread.
     *
     * @param matchId identifies the conversation; used as notification id and passed
     *                to MainActivity on tap. May be null/empty for generic alerts.
     */
    public static void show(Context ctx, String title, String body, String matchId) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            ensureChannel(ctx);

            boolean hasThread = matchId != null && !matchId.isEmpty();

            // Tap → open the app (deep-links to the match when we have its id).
            Intent open = new Intent(ctx, MainActivity.class);
            // An existing MainActivity is reused instead of stacking a new one, and activities
            // above it are cleared.
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (hasThread) open.putExtra("matchId", matchId);
            // The request code matches notifId, so each thread gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT then only refreshes the extras of that thread's intent.
            int openReq = hasThread ? matchId.hashCode() : 1001;
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, openReq, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder nb;
            // Below API 26 there is no channel. Priority and defaults set below take effect only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = NotificationApi.createBuilder(ctx, CHANNEL_MESSAGES);
            } else {
                nb = new Notification.Builder(ctx);
            }

            // A null or empty title or body falls back to fixed text.
            nb.setContentTitle(title == null || title.isEmpty() ? "Kidan \u12aa\u12f3\u1295" : title)
              .setContentText(body == null || body.isEmpty() ? "New message" : body)
              .setSmallIcon(android.R.drawable.stat_notify_chat)
              .setAutoCancel(true)
              .setContentIntent(contentIntent)
              .setPriority(Notification.PRIORITY_HIGH)
              .setDefaults(Notification.DEFAULT_ALL);

            // Expandable full-text preview for longer messages.
            if (body != null && body.length() > 40) {
                nb.setStyle(new Notification.BigTextStyle().bigText(body));
            }

            // Stable id per thread → newer messages REPLACE the older notification
            // instead of stacking many entries. Generic alerts get a constant id.
            int notifId = hasThread ? matchId.hashCode() : 1001;
            // notifId equals openReq, so replacing a notification also reuses its tap intent.
            nm.notify(notifId, nb.build());
        } catch (Exception e) {
            // Failures are logged and nothing is posted.
            Log.e("Jaldevia", "notification error", e);
        }
    }

}
