/*
 * Wraps the channel and channel-bound builder constructors added in Android 8.0; JaldeviaNotifier
 * calls these only after its own SDK-level check.
 */
package app.jaldevia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/** Android 8.0+ notification constructors; callers check the SDK level first. */
final class NotificationApi {
  private NotificationApi() {}
  static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
  static Notification.Builder createBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }
}
