/*
 * Maps check-in row fields onto ContactsContract data columns under a custom MIME type.
 */
package org.tornerex.program.android.sync.foursquare.datatype;

import android.provider.ContactsContract.Data;

public interface CheckInData {

    public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.checkin";
    public static final String DATA = Data.DATA1;
    public static final String LABEL = Data.DATA14;
    /**
     * Kept in SYNC1 as text; updateContact reads it back with Long.parseLong.
     */
    public static final String TIMESTAMP = Data.SYNC1;
    public static final String VENUE = Data.DATA2;

}
