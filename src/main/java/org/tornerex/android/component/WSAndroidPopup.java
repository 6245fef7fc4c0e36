/*
 * Shows an error message, given as a string resource id, as a long toast on the supplied context.
 */
package org.tornerex.android.component;

import android.content.Context;
import android.widget.Toast;

public class WSAndroidPopup {

    /**
     * Shows the message as a toast, which stays on screen after the calling activity finishes.
     */
    public static void showError(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
