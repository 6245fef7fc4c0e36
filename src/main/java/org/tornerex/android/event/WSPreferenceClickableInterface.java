/*
 * Contract for code that handles clicks on preference entries.
 */
package org.tornerex.android.event;

import android.preference.Preference;

public interface WSPreferenceClickableInterface {

    /**
     * Returns true when the click was handled.
     */
    public boolean onClick(Preference preference);
}
