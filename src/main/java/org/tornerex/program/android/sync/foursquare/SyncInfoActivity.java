/*
 * Shows the sync info screen and sends its button and two menu items to other screens. onCreate
 * inflates the layout and attaches a WSViewClickableListener built with this activity. onClick
 * handles the button by its view id, and the options menu opens the account preferences or the
 * about screen.
 */
package org.tornerex.program.android.sync.foursquare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import org.tornerex.android.WSAboutScreen;
import org.tornerex.android.event.WSViewClickableInterface;
import org.tornerex.android.event.listener.WSViewClickableListener;
import org.tornerex.program.android.sync.foursquare.authenticator.AuthenticatorPreferences;

public class SyncInfoActivity extends Activity implements WSViewClickableInterface {

    @Override
    public boolean onClick(View v) {

        // Only the open-accounts button is handled, and any other view returns false.
        if (v.getId() == R.id.button_open_accounts) {

            // Opens the system's sync settings screen.
            Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
            startActivity(intent);

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_info_activity);

        // The layout must contain a Button with this id, or the cast or setOnClickListener fails.
        Button button = (Button) findViewById(R.id.button_open_accounts);
        button.setOnClickListener(new WSViewClickableListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sync_info_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemID = item.getItemId();
        if (itemID == R.id.menu_settings) {
            showSettings();
        }
        else if (itemID == R.id.menu_about) {
            showAbout();
        }
        else {
            // Returning false leaves unknown items to the framework.
            return false;
        }

        return true;
    }

    public void showSettings() {
        Intent settingsIntent = new Intent(getBaseContext(), AuthenticatorPreferences.class);
        startActivity(settingsIntent);
    }

    public void showAbout() {

        Intent aboutIntent = new Intent(getBaseContext(), WSAboutScreen.class);
        startActivity(aboutIntent);
    }

}
