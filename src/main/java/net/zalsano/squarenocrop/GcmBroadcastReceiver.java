package net.zalsano.squarenocrop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives push messages and hands each to GcmIntentService. The device is kept awake from the
 * message's arrival until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String WAKE_LOCK_ID = "net.zalsano.squarenocrop.wakelockid";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        intent.setComponent(service);
        synchronized (wakeLocks) {
            int id = nextId++;
            intent.putExtra(WAKE_LOCK_ID, id);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "squarenocrop:gcm");
            wakeLock.setReferenceCounted(false);
            // A service that never completes lets the device sleep after a minute.
            wakeLock.acquire(60 * 1000);
            wakeLocks.put(id, wakeLock);
        }
        context.startService(intent);
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Lets the device sleep again once the service has handled the message; false when the
     * intent was not handed on by this receiver.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
