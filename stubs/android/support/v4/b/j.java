/*
 * Bridge for the obfuscated name android.support.v4.b.j: the support library's
 * LocalBroadcastManager (support-v4 23.1.1).
 */
package android.support.v4.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public final class j {

    private final LocalBroadcastManager manager;

    private j(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static j a(Context context) {
        return new j(LocalBroadcastManager.getInstance(context));
    }

    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void a(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
