/*
 * Activity that only inflates the about layout when created; it keeps no state and handles no
 * input.
 */
package org.tornerex.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the application's about text.
 */
public class WSAboutScreen extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
