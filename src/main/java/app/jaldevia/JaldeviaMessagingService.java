package app.jaldevia;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging data messages and posts them through JaldeviaNotifier.
 */
public class JaldeviaMessagingService extends FirebaseMessagingService {

    static final String PREFS = "jaldevia_prefs";
    static final String KEY_TOKEN = "fcmToken";

    /** Cache a fresh FCM registration token and mark it as not yet synced. */
    @Override
    public void onNewToken(String token) {
        // The synced flag is reset so the new token is sent again on the next sync. apply() writes
        // asynchronously.
        super.onNewToken(token);
        Log.d("Jaldevia", "FCM token refreshed");
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).putBoolean("fcmTokenSynced", false).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data;
        try {
            data = message.getData();
            // Messages with no data payload are ignored.
            if (data == null || data.isEmpty()) return;

            String matchId = data.get("matchId");
            String title   = data.get("title");
            String body    = data.get("body");

            // The user is reading this thread already, so a system notification is just noise.
            if (MainActivity.isViewingThread(matchId)) {
                Log.d("Jaldevia", "Push suppressed, thread already open");
                return;
            }

            // title, body and matchId may be null; show() substitutes defaults.
            JaldeviaNotifier.show(this, title, body, matchId);
        } catch (Exception e) {
            // Any failure is logged and the message is not shown.
            Log.e("Jaldevia", "onMessageReceived error", e);
        }
    }
}
