/*
 * Identifiers shared by the sync code: account name and type, auth token type, data MIME type
 * prefix and the callback URL.
 */
package org.tornerex.program.android.sync.foursquare;

public class GlobalConstants {

    public static final String MIME_TYPE_PREFIX = "org.tornerex.program.android.sync.data.";
    public static final String ACCOUNT_NAME = "Foursquare Account";
    public static final String ACCOUNT_TYPE = "org.tornerex.program.android.sync.foursquare";
    public static final String AUTHTOKEN_TYPE = "org.tornerex.program.android.sync.foursquare";
    public static final String CALLBACK_URL = "tornerex://callback";
    
    /**
     * 24 * 60 * 60 = 86,400, the number of seconds in a day.
     */
    public static final long DEFAULT_SYNC_INTERVAL = 24 * 60 * 60;
}
