/*
 * Checks that a messaging-client broadcast turns into a posted notification, or into none. Each
 * test hands key/value extras to deliver. deliver sends the broadcast and checks that the receiver
 * started GcmIntentService. It then runs that service and returns every notification posted so
 * far. The tests read the title, text, small icon and content intent of those notifications to
 * tell which case the service chose: open MainActivity, open a store page, post nothing, or post a
 * fixed error text.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/** A push message, sent as the messaging client's broadcast, becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * One application instance serves the broadcast, the started-service queue and the
     * notification manager, so notifications build up across several deliver calls in one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the broadcast, runs the service it starts, and gives the notifications posted. */
    private List<Notification> deliver(String... extras) {
        // Extras must come in key/value pairs. With an odd count, reading extras[i + 1] for the
        // last key throws.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(app.getPackageName());
        message.setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // The null permission lets any receiver in this package take the ordered broadcast. The
        // main looper is then idled so the receiver runs before the started service is read.
        app.sendOrderedBroadcast(message, null);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 are handed to the service the receiver chose. Every looper is
        // idled afterwards, not just the main one, so work queued on a service's own looper also
        // finishes.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This returns all notifications posted in the test so far, not only the latest. That is
        // why later tests read the last element.
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        // A missing extra gives the string "null" here instead of throwing, so an absent title
        // fails the assertEquals rather than crashing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void messageForTheAppOpensMainActivity() {
        List<Notification> posted = deliver("title", "New frames", "msg", "Ten new frames in the store",
                "is_forapp", "true", "app_id", "", "minutes", "0");
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New frames", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Ten new frames in the store", text(notification, Notification.EXTRA_TEXT));
        // The small icon tells the two kinds apart: ic_launcher for a message for this app,
        // ic_rate_app for one about another app.
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The service ended the receiver's hand-over, so the device may sleep again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageForAnotherAppOpensItsStorePageWhenNotInstalled() {
        List<Notification> posted = deliver("title", "Try this", "msg", "A new app", "is_forapp", "false",
                "app_id", "com.example.other");
        assertEquals(1, posted.size());
        assertEquals(R.drawable.ic_rate_app, posted.get(0).getSmallIcon().getResId());
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.other"), opens.getData());
    }

    @Test
    public void messageWithoutTargetIsForTheAppAndOneForAnotherAppNeedsItsId() {
        List<Notification> posted = deliver("title", "New frames", "msg", "Ten new frames in the store");
        assertEquals(1, posted.size());
        assertEquals(R.drawable.ic_launcher, posted.get(0).getSmallIcon().getResId());
        // One for another app without its id posts nothing.
        posted = deliver("title", "Try this", "msg", "A new app", "is_forapp", "false");
        // Both deliveries land in one list. The last notification still carrying the first title
        // shows that the second call added no "Try this" notification.
        assertEquals("New frames", text(posted.get(posted.size() - 1), Notification.EXTRA_TITLE));
    }

    @Test
    public void messageForAnInstalledAppPostsNothing() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The package is registered first, so the service sees the target app as installed. An
        // empty list is then expected even though the id is given.
        assertTrue(deliver("title", "Try this", "msg", "A new app", "is_forapp", "false",
                "app_id", "com.example.other").isEmpty());
    }

    @Test
    public void errorsPostTheirFixedTexts() {
        // The error code in the extras does not appear in the notification. Only the fixed text
        // for the message type is checked.
        List<Notification> posted = deliver("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE");
        assertEquals("Send Error", text(posted.get(posted.size() - 1), Notification.EXTRA_TEXT));
        posted = deliver("message_type", "deleted_messages", "total_deleted", "3");
        assertEquals("Deleted messages on server", text(posted.get(posted.size() - 1), Notification.EXTRA_TEXT));
        assertEquals("No Title", text(posted.get(posted.size() - 1), Notification.EXTRA_TITLE));
    }
}
