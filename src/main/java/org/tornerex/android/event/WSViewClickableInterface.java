/*
 * Handles clicks on views; WSViewClickableListener drops the returned boolean.
 */
package org.tornerex.android.event;

import android.view.View;

public interface WSViewClickableInterface {

    /**
     * Returns true when the click was handled.
     */
    public boolean onClick(View v);
}
