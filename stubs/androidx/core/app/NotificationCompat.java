// Stand-in for AndroidX core's NotificationCompat (not served here): its Builder hands on to
// android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

    public static class Builder {
        private final Notification.Builder _builder;

        public Builder(Context context, String channelId) {
            _builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            _builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            _builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            _builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            _builder.setContentIntent(intent);
            return this;
        }

        public Builder setVisibility(int visibility) {
            _builder.setVisibility(visibility);
            return this;
        }

        public Builder setPriority(int priority) {
            _builder.setPriority(priority);
            return this;
        }

        public Notification build() {
            return _builder.build();
        }
    }
}
