// Stand-in for the support library's LocalBroadcastManager: broadcasts inside this process,
// delivered on the main thread to each registered receiver whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** The one manager of this process. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null)
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Object[]{receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r[0] == receiver);
    }

    /** Posts the intent to the main thread for each receiver whose filter matches it. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (Object[] r : registrations) {
            final BroadcastReceiver receiver = (BroadcastReceiver) r[0];
            IntentFilter filter = (IntentFilter) r[1];
            if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") < 0)
                continue;
            matched = true;
            // Each matching receiver gets its own posted message here, whereas the support library
            // queues the broadcast and delivers all pending ones from one handler message.
            mainHandler.post(() -> {
                synchronized (LocalBroadcastManager.this) {
                    if (registrations.stream().noneMatch(x -> x[0] == receiver)) return;
                }
                receiver.onReceive(appContext, intent);
            });
        }
        return matched;
    }
}
