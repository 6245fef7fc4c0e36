package org.tornerex.program.android.sync.foursquare.datatype;

import android.provider.ContactsContract.Data;

public interface UserIdData {

    /**
     * getRawContactID filters on this type and compares DATA1 numerically to the friend's user
     * ID.
     */
    public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.userId";
    public static final String DATA = Data.DATA1;
    public static final String LABEL = Data.DATA14;

}
