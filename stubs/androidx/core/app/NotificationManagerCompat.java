// Stand-in for AndroidX core's NotificationManagerCompat (not served here): hands on to the
// framework's NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager _manager;

    private NotificationManagerCompat(Context context) {
        _manager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, Notification notification) {
        _manager.notify(id, notification);
    }
}
