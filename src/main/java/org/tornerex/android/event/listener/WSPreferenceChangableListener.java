/*
 * Adapts any WSPreferenceChangableInterface to the platform's preference change listener, so one
 * object can judge changes from several preferences.
 */
package org.tornerex.android.event.listener;

import android.preference.Preference;

import org.tornerex.android.event.WSPreferenceChangableInterface;

/**
 * Hands each preference change to the given interface; the value is kept only when it answers
 * true.
 */
public class WSPreferenceChangableListener implements Preference.OnPreferenceChangeListener {

    WSPreferenceChangableInterface target;

    public WSPreferenceChangableListener(WSPreferenceChangableInterface target) {
        this.target = target;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The answer goes back unchanged, so a false from the target leaves the stored value as it
        // was.
        return target.onChange(preference, newValue);
    }
}
