/*
 * Adapts any WSPreferenceClickableInterface to the platform's preference click listener, so one
 * object can serve several preference entries.
 */
package org.tornerex.android.event.listener;

import android.preference.Preference;

import org.tornerex.android.event.WSPreferenceClickableInterface;

/**
 * Hands each preference click to the given interface, and passes its answer back.
 */
public class WSPreferenceClickableListener implements Preference.OnPreferenceClickListener {

    WSPreferenceClickableInterface target;

    public WSPreferenceClickableListener(WSPreferenceClickableInterface target) {
        this.target = target;
    }

    public boolean onPreferenceClick(Preference preference) {
        // A true answer tells the platform the click is handled, so its default handling is
        // skipped.
        return target.onClick(preference);
    }
}
