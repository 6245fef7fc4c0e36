/*
 * Settings screen for the sync account: it loads the preference layout, opens web pages for two
 * link entries, and turns a change of the PeriodicSync entry into a new periodic sync request.
 * onChange parses the new value and passes it to changeSyncFrequency. That method uses a
 * context-based wrapper call on SDK 7 and below, or an account-based call on SDK 8 and above. The
 * boolean from changeSyncFrequency is what onChange returns.
 */
package org.tornerex.program.android.sync.foursquare.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;

import org.tornerex.android.event.WSPreferenceChangableInterface;
import org.tornerex.android.event.WSPreferenceClickableInterface;
import org.tornerex.android.event.listener.WSPreferenceChangableListener;
import org.tornerex.android.event.listener.WSPreferenceClickableListener;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.R;
import org.tornerex.program.android.sync.foursquare.sync.SyncIntervalWrapper;

public class AuthenticatorPreferences extends PreferenceActivity implements WSPreferenceClickableInterface, WSPreferenceChangableInterface {

  /**
   * Returns false only on SDK 8 and above when no account of this type exists; the older path
   * reports true without looking up an account.
   */
  public static boolean changeSyncFrequency(Context context, long frequency) {

    if (Build.VERSION.SDK_INT <= 7) {
      SyncIntervalWrapper.addPeriodicSync(context, frequency);
    }
    else if (Build.VERSION.SDK_INT >= 8) {

      final AccountManager am = AccountManager.get(context);
      final Account[] accounts = am.getAccountsByType(GlobalConstants.ACCOUNT_TYPE);
      // Without an account there is nothing to attach the periodic sync to, so the request is
      // dropped.
      if (accounts == null || accounts.length < 1) {
        return false;
      }

      // Only the first account of this type gets the periodic sync; any others keep their current
      // schedule.
      final Account account = accounts[0];

      final ContentResolver content = context.getContentResolver();
      SyncIntervalWrapper.addPeriodicSync(content, account, ContactsContract.AUTHORITY, null, frequency);
    }

    return true;
  }

  public boolean onChange(Preference preference, Object newValue) {
    boolean finished = false;
    // Only the PeriodicSync key is handled; any other key returns false.
    if (preference.getKey().equals("PeriodicSync")) {
      // Starts at the default, so a value that cannot be parsed, or a null value whose toString
      // throws, leaves the default in place; for example "abc" gives the default, while "3600"
      // gives 3600.
      long interval = GlobalConstants.DEFAULT_SYNC_INTERVAL;
      try {
        if (newValue instanceof Number) {
          // A Number is cut to an int first, so 7200.9 becomes 7200.
          interval = ((Number) newValue).intValue();
        }
        else if (newValue instanceof String) {
          interval = Integer.parseInt((String) newValue);
        }
        else {
          interval = Integer.parseInt(newValue.toString());
        }
      }
      catch (Throwable t) {
      }

      Context context = getBaseContext();
      finished = changeSyncFrequency(context, interval);
    }
    return finished;
  }

  public boolean onClick(Preference preference) {
    String key = preference.getKey();

    // Link entries open their page in whatever app handles ACTION_VIEW; an unknown key returns
    // false.
    if (key.equals("DonateUrl")) {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/android/donate_foursquaresync.html"));
      startActivity(i);

    }
    else if (key.equals("WebsiteUrl")) {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/android"));
      startActivity(i);

    }
    else {
      return false;
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings);

    // The settings resource must define DonateUrl, WebsiteUrl and PeriodicSync, since each
    // findPreference result is used directly.
    WSPreferenceClickableListener cl = new WSPreferenceClickableListener(this);
    findPreference("DonateUrl").setOnPreferenceClickListener(cl);
    findPreference("WebsiteUrl").setOnPreferenceClickListener(cl);

    WSPreferenceChangableListener wcl = new WSPreferenceChangableListener(this);
    findPreference("PeriodicSync").setOnPreferenceChangeListener(wcl);
  }

}
