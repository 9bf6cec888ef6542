package net.bradalin.android.app.saf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The bound service through which the system runs the offline files' sync adapter. */
public class OfflineSyncService extends Service {
    private OfflineSyncAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once per service, so every bind returns the same binder.
        adapter = new OfflineSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
