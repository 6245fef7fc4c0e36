/*
 * Adapts a WSViewClickableInterface to View.OnClickListener; that listener returns nothing, so the
 * target's boolean answer is discarded.
 */
package org.tornerex.android.event.listener;

import android.view.View;

import org.tornerex.android.event.WSViewClickableInterface;

/**
 * Hands each view click to the given interface.
 */
public class WSViewClickableListener implements View.OnClickListener {

    WSViewClickableInterface target;

    public WSViewClickableListener(WSViewClickableInterface target) {
        this.target = target;
    }

    public void onClick(View v) {
        target.onClick(v);
    }
}
