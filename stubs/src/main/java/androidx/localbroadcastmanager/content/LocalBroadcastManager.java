// Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager: in-process broadcasts delivered on the main looper; only the members T-Play calls.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Entry> entries = Collections.synchronizedList(new ArrayList<>());

    private static final class Entry {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Entry(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LocalBroadcastManager(app != null ? app : context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        entries.add(new Entry(receiver, filter));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (entries) {
            entries.removeIf(e -> e.receiver == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (entries) {
            for (Entry e : entries) {
                if (e.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(e.receiver);
                }
            }
        }
        for (BroadcastReceiver r : matched) {
            // A receiver unregistered after this send still gets the intent here; AndroidX marks
            // it dead and skips it.
            mainHandler.post(() -> r.onReceive(appContext, intent));
        }
        return !matched.isEmpty();
    }
}
