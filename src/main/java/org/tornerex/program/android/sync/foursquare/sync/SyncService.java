/*
 * Creates one SyncAdapter when the service is created and returns that adapter's binder for every
 * bind, so every sync request reaches the same adapter.
 */
package org.tornerex.program.android.sync.foursquare.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the sync adapter that mirrors Foursquare friends into the contacts.
 */
public class SyncService extends Service {

    SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // The adapter is given the application context instead of the service itself, so it holds
        // no reference to this service instance.
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
