/*
 * Static helpers that drive the OAuth sign-in and keep the sync account in AccountManager in step
 * with it. All state lives in the single shared authClient. getAuthenticationIntent opens its
 * sign-in page in a web view, and retreiveAccessToken exchanges the callback code for a token.
 * createAccount, updateAccount, getAccountBundle and getAccountIntent then read that code and
 * token back. Those readers depend on the exchange having run first, since they copy whatever the
 * client currently holds.
 */
package org.tornerex.program.android.sync.foursquare.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.net.HttpURLConnection;
import java.net.URL;

import org.tornerex.android.component.WSWebView;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.security.FoursquareOAuth2Client;
import org.tornerex.program.android.sync.foursquare.sync.SyncIntervalWrapper;

public class FoursquareAuthenticator {

  /**
   * Shared by every caller and thread; the code and access token it holds are the values written
   * into the account.
   */
  public static final FoursquareOAuth2Client authClient;

  static {
    authClient = new FoursquareOAuth2Client("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", GlobalConstants.CALLBACK_URL);
  }

  /**
   * Test that the current authtoken is accepted by the server
   */
  public static boolean confirmCredentials() {
    boolean validCredentials = false;

    try {
      // credentialsKnown may load a token from settings, so it must run before the request is
      // signed.
      if (credentialsKnown()) { // there must be an active authtoken

        // A signed request for the current user's profile serves as the check; only HTTP 200
        // counts as valid, so a 401 or 500 gives false.
        final URL authURL = new URL(authClient.signRequest("https://api.foursquare.com/v2/users/self"));
        final HttpURLConnection request = (HttpURLConnection) authURL.openConnection();
        request.connect();
        final int responseCode = request.getResponseCode();

        if (responseCode == 200) {
          validCredentials = true;
        }

      }
    }
    catch (Throwable t) {
    }

    // Any exception, such as a failed connection or a malformed URL, also ends here with false.
    return validCredentials;
  }

  /**
   * Create an account using the retrieved access token
   */
  public static Account createAccount(AccountManager am) {
    // The account always has the fixed name and type, so every call targets the same account; the
    // callback code is stored as its password and the access token as its auth token.
    final Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);

    am.addAccountExplicitly(account, authClient.getCode(), null);
    am.setAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE, authClient.getAccessToken());

    // Contact syncing is switched on for the account, and a first sync is requested at once with
    // empty extras.
    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

    ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());

    return account;
  }

  /**
   * Variant for older platforms: the default interval goes through the context-based wrapper
   * rather than an account-based periodic sync.
   */
  public static void createAccount(AccountManager am, AlarmManager alarm, Context context) {
    createAccount(am);

    // Request automatic sync every 24 hours
    long interval = GlobalConstants.DEFAULT_SYNC_INTERVAL;
    SyncIntervalWrapper.addPeriodicSync(context, interval);
  }

  /**
   * Variant for SDK 8 and above, as chosen by AuthenticatorActivity: the periodic sync is attached
   * to the new account's contacts authority.
   */
  public static void createAccount(AccountManager am, ContentResolver content) {
    Account account = createAccount(am);

    // Request automatic sync every 24 hours
    long interval = GlobalConstants.DEFAULT_SYNC_INTERVAL;
    SyncIntervalWrapper.addPeriodicSync(content, account, ContactsContract.AUTHORITY, null, interval);
  }

  /**
   * A missing or empty in-memory token triggers one reload from settings; the result is true only
   * if the token is non-empty after that.
   */
  public static boolean credentialsKnown() {
    // Ensure we have some sort of authtoken
    String authToken = authClient.getAccessToken();
    if (authToken == null || authToken.equals("")) {
      authClient.loadFromSettings();
      authToken = authClient.getAccessToken();
      if (authToken == null || authToken.equals("")) {
        return false;
      }
    }

    return true;
  }

  public static String getAccessTokenUrl(String code) {
    return authClient.getAccessTokenUrl(code);
  }

  /**
   * Carries the same four values as getAccountIntent, but as a Bundle for the reply of
   * getAuthToken.
   */
  public static Bundle getAccountBundle(AccountManager am) {
    // Code for callback (which is our actual password) retrieved from authClient.getCode()
    // Access Token retreived from authClient.getAccessToken()

    final Bundle result = new Bundle();
    result.putString(AccountManager.KEY_ACCOUNT_NAME, GlobalConstants.ACCOUNT_NAME);
    result.putString(AccountManager.KEY_ACCOUNT_TYPE, GlobalConstants.ACCOUNT_TYPE);
    result.putString(AccountManager.KEY_AUTHTOKEN, authClient.getAccessToken());
    result.putString(AccountManager.KEY_PASSWORD, authClient.getCode());
    return result;
  }

  /**
   * Intent form used as the activity result, whose extras also become the authenticator result.
   */
  public static Intent getAccountIntent(AccountManager am) {
    // Code for callback (which is our actual password) retrieved from authClient.getCode()
    // Access Token retreived from authClient.getAccessToken()

    final Intent result = new Intent();
    result.putExtra(AccountManager.KEY_ACCOUNT_NAME, GlobalConstants.ACCOUNT_NAME);
    result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, GlobalConstants.ACCOUNT_TYPE);
    result.putExtra(AccountManager.KEY_AUTHTOKEN, authClient.getAccessToken());
    result.putExtra(AccountManager.KEY_PASSWORD, authClient.getCode());
    return result;
  }

  /**
   * Returns null when building the sign-in URL throws, and callers treat null as a connection
   * failure and show an error; otherwise the web view receives the URL in its "url" extra.
   */
  public static Intent getAuthenticationIntent(Context context) {
    Intent result = null;

    try {
      final String authURL = authClient.getAuthenticationUrl();
      result = new Intent(context, WSWebView.class);
      result.putExtra("url", authURL);
    }
    catch (Throwable t) {
      // return null
    }

    return result;
  }

  /**
   * Must run before createAccount or updateAccount so that the client holds the token they store.
   */
  public static void retreiveAccessToken(String code) {
    authClient.retreiveAccessToken(code);
  }

  public static String signRequest(String url) {
    return authClient.signRequest(url);
  }

  /**
   * Update an existing account using the retrieved access token
   */
  public static void updateAccount(AccountManager am) {
    // Rebuilds the account from its fixed name and type instead of looking it up, relying on
    // Account equality by name and type to reach the stored one.
    final Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
    am.setAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE, authClient.getAccessToken());
    am.setPassword(account, authClient.getCode());
  }
}
