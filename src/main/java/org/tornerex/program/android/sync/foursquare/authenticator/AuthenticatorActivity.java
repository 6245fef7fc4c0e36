package org.tornerex.program.android.sync.foursquare.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import org.tornerex.android.Settings;
import org.tornerex.android.component.WSAndroidPopup;
import org.tornerex.android.event.WSViewClickableInterface;
import org.tornerex.android.event.listener.WSViewClickableListener;
import org.tornerex.program.android.sync.foursquare.R;

/**
 * Runs the OAuth sign-in for the "action" in the launching intent. "addAccount" and
 * "updateCredentials" show a button first, while the other actions open the sign-in page at once.
 * The page's result comes back through onActivityResult and is then handled by onNewIntent on a
 * worker thread.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements WSViewClickableInterface {

  /**
   * Picks createAccount over updateAccount once the code arrives. Only the "addAccount" action
   * sets it.
   */
  boolean addAccount = false;

  /**
   * Request code that marks the result of the sign-in page.
   */
  public int ACTIVITY_CALL_BROWSER = 2;

  /**
   * Create an account using the retrieved access token
   */
  public void createAccount() {
    final AccountManager am = AccountManager.get(this);

    // ContentResolver periodic sync exists only from API level 8, so older versions use the
    // Context-based wrapper.
    if (Build.VERSION.SDK_INT <= 7) {
      AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      FoursquareAuthenticator.createAccount(am, alarm, getBaseContext());
    }
    else if (Build.VERSION.SDK_INT >= 8) {
      FoursquareAuthenticator.createAccount(am, getContentResolver());
    }

    // Its extras (name, type, token and code) become the authenticator result, which completes the
    // pending AccountManager request.
    final Intent intent = FoursquareAuthenticator.getAccountIntent(am);

    AuthenticatorActivity.this.setAccountAuthenticatorResult(intent.getExtras());
    AuthenticatorActivity.this.setResult(RESULT_OK, intent);
    AuthenticatorActivity.this.finish();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == ACTIVITY_CALL_BROWSER) {
      // The wait screen is shown first because the token exchange in the callback makes a network
      // call.
      setContentView(R.layout.verifying);

      // process the callback away from the UI thread while the wait screen is shown
      new Thread(new AuthenticatorCallbackThread(this, data)).start();
    }
  }

  public boolean onClick(View view) {
    switch (view.getId()) {
      case R.id.button_add_account: {
        final Intent intent = FoursquareAuthenticator.getAuthenticationIntent(AuthenticatorActivity.this);
        // A null intent means the sign-in URL could not be built, so the activity closes instead
        // of waiting.
        if (intent == null) {
          // Prompt that site might be down or their own computer is down
          WSAndroidPopup.showError(AuthenticatorActivity.this, R.string.error_connection_failure);
          finish();
          return true;
        }
        startActivityForResult(intent, ACTIVITY_CALL_BROWSER);
        return true;
      }
      case R.id.button_update_credentials: {
        final Intent intent = FoursquareAuthenticator.getAuthenticationIntent(AuthenticatorActivity.this);
        if (intent == null) {
          // Prompt that site might be down or their own computer is down
          WSAndroidPopup.showError(AuthenticatorActivity.this, R.string.error_connection_failure);
          finish();
          return true;
        }
        startActivityForResult(intent, ACTIVITY_CALL_BROWSER);
        return true;
      }
    }
    // Clicks on other views are not consumed.
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Settings.setApplication(getBaseContext()); // Load the relevant settings

    // Reset so that only an explicit "addAccount" creates an account, and every other action
    // updates the existing one.
    addAccount = false;

    // Find out what we're trying to do
    final Intent intent = getIntent();
    // Every intent built by AccountAuthenticator sets this extra. Without it, action.equals throws
    // NullPointerException.
    final String action = intent.getStringExtra("action");

    if (action.equals("addAccount")) {
      addAccount = true;
      setContentView(R.layout.add_account);
      final WSViewClickableListener listener = new WSViewClickableListener(this);
      findViewById(R.id.button_add_account).setOnClickListener(listener);
    }
    else if (action.equals("confirmCredentials")) {
      // confirmCredentials and getAuthToken skip the button and go straight to sign-in.
      final Intent browser_intent = FoursquareAuthenticator.getAuthenticationIntent(AuthenticatorActivity.this);
      if (browser_intent == null) {
        // Prompt that site might be down or their own computer is down
        WSAndroidPopup.showError(AuthenticatorActivity.this, R.string.error_connection_failure);
        finish();
        return;
      }
      startActivityForResult(browser_intent, ACTIVITY_CALL_BROWSER);
    }
    else if (action.equals("getAuthToken")) {
      final Intent browser_intent = FoursquareAuthenticator.getAuthenticationIntent(AuthenticatorActivity.this);
      if (browser_intent == null) {
        // Prompt that site might be down or their own computer is down
        WSAndroidPopup.showError(AuthenticatorActivity.this, R.string.error_connection_failure);
        finish();
        return;
      }
      startActivityForResult(browser_intent, ACTIVITY_CALL_BROWSER);
    }
    else if (action.equals("updateCredentials")) {
      setContentView(R.layout.update_credentials);
      final WSViewClickableListener listener = new WSViewClickableListener(this);
      findViewById(R.id.button_update_credentials).setOnClickListener(listener);
    }
  }

  @Override
  public void onNewIntent(Intent intent) { // the callback from the OAuth site

    // A null intent means no sign-in result, so the activity just closes.
    if (intent == null) {

      finish();

    }
    else {
      super.onNewIntent(intent);
      final Uri uri = intent.getData();
      // Without a code (no callback, or the user denied access) the sign-in ends with no account.
      final String code = (uri != null) ? uri.getQueryParameter("code") : null;
      if (code != null) {

        // The code is exchanged for an access token first, because both createAccount and
        // updateAccount read the token from the shared client.
        FoursquareAuthenticator.retreiveAccessToken(code);

        if (addAccount) {
          createAccount();
        }
        else {
          updateAccount();
        }
      }

      finish();
    }
  }

  /**
   * Update an existing account using the retrieved access token
   */
  public void updateAccount() {
    // Writes the new token and code to the fixed-name account, then returns them as the result.
    final AccountManager am = AccountManager.get(this);
    FoursquareAuthenticator.updateAccount(am);
    final Intent intent = FoursquareAuthenticator.getAccountIntent(am);
    AuthenticatorActivity.this.setAccountAuthenticatorResult(intent.getExtras());
    AuthenticatorActivity.this.setResult(RESULT_OK, intent);
    AuthenticatorActivity.this.finish();
  }

}
