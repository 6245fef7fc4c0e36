/*
 * Queues contact-provider operations so that they go to the contacts authority in a single
 * applyBatch call. Callers add operations one by one, and execute sends them all and then empties
 * the queue.
 */
package org.tornerex.program.android.sync.foursquare;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class BatchOperation {
    ContentResolver contentResolver;
    ArrayList<ContentProviderOperation> contentOperations;

    public BatchOperation(Context context, ContentResolver cr) {
        contentResolver = cr;
        contentOperations = new ArrayList<ContentProviderOperation>();
    }

    public void add(ContentProviderOperation cpo) {
        contentOperations.add(cpo);
    }

    /**
     * An empty queue makes no call. If applyBatch throws, the error is ignored and the queued
     * operations are still cleared, so nothing is sent again.
     */
    public void execute() {
        if (contentOperations.size() != 0) {
            try {
                contentResolver.applyBatch(ContactsContract.AUTHORITY, contentOperations);
            } catch (Throwable t) {
            }
            contentOperations.clear();
        }
    }

    public void clear() {
        contentOperations.clear();
    }

    public int size() {
        return contentOperations.size();
    }
}
