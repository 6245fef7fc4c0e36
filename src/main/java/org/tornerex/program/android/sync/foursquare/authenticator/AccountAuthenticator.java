package org.tornerex.program.android.sync.foursquare.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.R;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating Foursquare sync accounts.
 */
class AccountAuthenticator extends AbstractAccountAuthenticator {
  // Authentication Service context
  Context context;

  public AccountAuthenticator(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * The user has requested to add a new account to the system. We return an
   * intent that will launch our login screen.
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
    // The response lets the activity report back to AccountManager. "action" decides which layout
    // or flow the activity starts.
    Intent intent = new Intent(context, AuthenticatorActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    intent.putExtra("action", "addAccount");

    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
    // This call is used to query whether the Authenticator responsible
    // for this account type believes that the credentials stored for
    // this account are still valid.

    Bundle bundleToReturn = null;
    // Only a caller that supplies a password gets a check with no UI. The password value itself is
    // not used, since the check tests the access token held by the shared client.
    if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
      final boolean verified = FoursquareAuthenticator.confirmCredentials();
      bundleToReturn = new Bundle();
      bundleToReturn.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
    }
    else {
      // Otherwise the sign-in page is shown again, and the account name is passed as "username".
      final Intent intent = new Intent(context, AuthenticatorActivity.class);
      intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
      intent.putExtra("action", "confirmCredentials");
      intent.putExtra("username", account.name);

      bundleToReturn = new Bundle();
      bundleToReturn.putParcelable(AccountManager.KEY_INTENT, intent);
    }

    return bundleToReturn;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    // Account properties cannot be edited, so callers always get this exception.
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
    // Extract the password from the Account Manager, and ask
    // the server whether the stored credentials are still valid.

    Bundle bundleToReturn = null;

    // Only this single token type is issued. Any other type gets an error bundle rather than a
    // sign-in prompt.
    if (!authTokenType.equals(GlobalConstants.AUTHTOKEN_TYPE)) {
      bundleToReturn = new Bundle();
      bundleToReturn.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authTokenType");
    }
    else {
      final AccountManager am = AccountManager.get(context);

      final String password = am.getPassword(account);
      // A stored password (the OAuth code) only gates the check. If verification fails,
      // bundleToReturn stays null and the code below prompts for sign-in.
      if (password != null) {
        final boolean verified = FoursquareAuthenticator.confirmCredentials();
        if (verified) {
          // These values come from the shared client, not from the account argument.
          bundleToReturn = FoursquareAuthenticator.getAccountBundle(am);
        }
      }

      if (bundleToReturn == null) {
        // If we get here, then we couldn't verify the user's credentials - so we
        // need to re-prompt them for their credentials. We do that by
        // creating
        // an intent to display our AuthenticatorActivity.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("action", "getAuthToken");
        intent.putExtra("username", account.name);

        bundleToReturn = new Bundle();
        bundleToReturn.putParcelable(AccountManager.KEY_INTENT, intent);
      }
    }

    return bundleToReturn;
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    // null means we don't support multiple authToken types
    if (authTokenType.equals(GlobalConstants.AUTHTOKEN_TYPE)) {
      // Only the one supported token type has a label, and every other type gets null.
      return context.getString(R.string.sync_name);
    }
    return null;
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
    // This call is used to query whether the Authenticator supports
    // specific features. We always return false (no) for any queries.

    final Bundle result = new Bundle();
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
    // Get the intent for displaying our AuthenticatorActivity.
    final Intent intent = new Intent(context, AuthenticatorActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    // For this action the activity shows a button and waits until it is pressed before signing in.
    intent.putExtra("action", "updateCredentials");
    intent.putExtra("username", account.name);

    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

}
