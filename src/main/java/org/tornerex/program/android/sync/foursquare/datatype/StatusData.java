/*
 * Maps status row fields onto ContactsContract data columns; getStatusDataID finds the row by this
 * MIME type.
 */
package org.tornerex.program.android.sync.foursquare.datatype;

import android.provider.ContactsContract.Data;

public interface StatusData {

    public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.status";
    public static final String DATA = Data.DATA1;
    public static final String LABEL = Data.DATA14;

}
