/*
 * Robolectric tests that drive the app's screens through their views and menus: the sync info
 * screen, the about screen, and the authenticator preference screen with its sync interval list
 * and its link entries. Each test builds an activity through its full lifecycle. It then checks
 * the intents the activity starts, the text it shows, or what it writes to the account's periodic
 * sync and to the default preferences.
 */
package org.tornerex.program.android.sync.foursquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.tornerex.android.Settings;
import org.tornerex.android.WSAboutScreen;
import org.tornerex.program.android.sync.foursquare.authenticator.AuthenticatorPreferences;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void infoScreenOpensSyncSettingsPreferencesAndAbout() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        SyncInfoActivity activity = Robolectric.buildActivity(SyncInfoActivity.class).setup().get();
        assertEquals(activity.getString(R.string.label_sync_info_message),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        // The button hands off to the platform's sync settings, so the started intent is matched
        // by action string rather than by class.
        activity.findViewById(R.id.button_open_accounts).performClick();
        assertEquals("android.settings.SYNC_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // RoboMenu lets the real options menu be built without a window; items are then passed to
        // onOptionsItemSelected directly instead of being tapped.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        assertEquals(AuthenticatorPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes each intent it returns, so every assertion sees only the
        // activity started by the selection just made.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_about));
        assertEquals(WSAboutScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutScreenShowsTheAboutText() {
        WSAboutScreen about = Robolectric.buildActivity(WSAboutScreen.class).setup().get();
        assertEquals(about.getString(R.string.about_message),
                ((TextView) about.findViewById(R.id.message)).getText().toString());
    }

    /** Picks an entry of the interval list as a user does, through its dialog. */
    static void chooseInterval(AuthenticatorPreferences preferences, ListPreference list, int entry) {
        // Clicking the list preference opens its choice dialog. Idling the main looper lets the
        // dialog show before getLatestDialog reads it, and the second idle lets the item click's
        // change handling and dismissal run.
        list.performClick(preferences.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intervalChoiceReschedulesTheAccountsSyncAndIsRefusedWithoutAccount() {
        AuthenticatorPreferences preferences = Robolectric.buildActivity(AuthenticatorPreferences.class).setup().get();
        ListPreference list = (ListPreference) preferences.findPreference("PeriodicSync");
        // Before any choice the list holds its default value, "86400".
        assertEquals("86400", list.getValue());

        // With no account of the app's type, picking the first entry leaves the value at the
        // default, so the change is refused.
        chooseInterval(preferences, list, 0);
        assertEquals("86400", list.getValue());

        Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
        // Adds the account directly, with no sign-in, so the preference screen finds one on the
        // next choice.
        AccountManager.get(preferences).addAccountExplicitly(account, "code", null);
        chooseInterval(preferences, list, 0);
        // The first entry is "3600". Now that an account exists, the same pick is stored and also
        // reschedules the account's periodic contacts sync to period 3600.
        assertEquals("3600", list.getValue());
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);
        // The activity is the context here. Its default preferences are the same file the list
        // preference writes, so Settings reads back the chosen value.
        Settings.setApplication(preferences);
        assertEquals("3600", Settings.getString("PeriodicSync"));
    }

    @Test
    public void linksOpenTheirUrls() {
        AuthenticatorPreferences preferences = Robolectric.buildActivity(AuthenticatorPreferences.class).setup().get();
        // Each pair holds a preference key and the address a click on it must open.
        String[][] links = {{"DonateUrl", "http://www.appmaker.example/android/donate_foursquaresync.html"},
            {"WebsiteUrl", "http://www.appmaker.example/android"}};
        for (String[] link : links) {
            // Clicking a link entry starts one ACTION_VIEW intent, whose data must equal the
            // expected address exactly.
            preferences.findPreference(link[0]).performClick(preferences.getPreferenceScreen());
            Intent browser = shadowOf(preferences).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link[1], browser.getData().toString());
        }
        // The queue is empty once both intents are read, so each click started exactly one
        // activity.
        assertNull(shadowOf(preferences).getNextStartedActivity());
    }
}
