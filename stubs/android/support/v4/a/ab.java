// Stand-in for the support library's NotificationCompat under the name the app calls; it builds with Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/** Notifications. */
public class ab {

    /** Builds a notification, one setting a link. */
    public static class c {
        private final Notification.Builder builder;

        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        /** The small icon. */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The sound. */
        public c a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** The title. */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Whether a tap removes it. */
        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** The expanded style. */
        public c a(b style) {
            builder.setStyle(style.style);
            return this;
        }

        /** The text. */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** What a tap opens. */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }

    /** The style that shows the whole text. */
    public static class b {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public b a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
