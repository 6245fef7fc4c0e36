/*
 * Contract for code that decides whether a changed preference value is accepted.
 */
package org.tornerex.android.event;

import android.preference.Preference;

public interface WSPreferenceChangableInterface {

    /**
     * Returns true when the new value is to be kept.
     */
    public boolean onChange(Preference preference, Object newValue);
}
