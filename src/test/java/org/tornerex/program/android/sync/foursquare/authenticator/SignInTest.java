/*
 * Tests the account authenticator against FoursquareServer through the real service binding and
 * the SignIn helpers. They cover several flows. Adding an account stores the token, the code as
 * password, and the sync settings. Updating credentials replaces the token and the password.
 * confirmCredentials and getAuthToken ask the server about the stored token and fall back to a
 * sign-in. Requests for other token types or unsupported operations get fixed answers. A sign-in
 * that yields no code creates nothing. Each test starts its own server on the same JSON file and
 * stops it afterwards.
 */
package org.tornerex.program.android.sync.foursquare.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.R;
import org.tornerex.program.android.sync.foursquare.security.FoursquareOAuth2Client;

import stubs.FoursquareServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    FoursquareServer server;
    AccountManager accounts;
    /**
     * Built from the same constants the authenticator uses, so it names the created account and
     * can query AccountManager before and after the account exists.
     */
    Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);

    @Before
    public void startServer() throws Exception {
        // The data path is relative, so the tests have to run from the directory that holds stubs.
        server = SignIn.startServer(Path.of("stubs/foursquare.json"));
        // The account manager of the same application the authenticator writes to, so tests can
        // read back its token and password.
        accounts = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static int status(String url) throws Exception {
        // getResponseCode returns error statuses as numbers instead of throwing, so a token the
        // server rejects fails the assertion on the value.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void addAccountSignsInAndCreatesTheSyncedAccount() throws Exception {
        SignIn.Response response = new SignIn.Response();
        // The token type is null here, and addAccount still answers with an activity intent.
        SignIn.bindAuthenticator().addAccount(response, GlobalConstants.ACCOUNT_TYPE, null, null, new Bundle());
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        // The answer is an intent rather than an account, and its action extra names the request
        // that produced it.
        assertEquals("addAccount", intent.getStringExtra("action"));

        Activity activity = SignIn.signIn(response.result, R.id.button_add_account, true);
        // The message view still holds the verifying text when the activity finishes.
        assertEquals(activity.getString(R.string.label_verifying_message),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        // The stored token has to work on the server: its users/self request answers 200.
        String token = accounts.peekAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE);
        assertEquals(200, status("https://api.foursquare.com/v2/users/self?oauth_token=" + token));
        // The account's password is the authorization code held by the shared static authClient,
        // and it is not empty.
        assertEquals(FoursquareAuthenticator.authClient.getCode(), accounts.getPassword(account));
        assertFalse(accounts.getPassword(account).isEmpty());
        // Adding the account turns on automatic contacts sync, requests one sync at once, and
        // schedules a periodic sync at the list's default period, 86400.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
        assertEquals(86400, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The activity's result carries the same token AccountManager stores.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(token, result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // The account name reaches the response object that started the request.
        assertEquals(GlobalConstants.ACCOUNT_NAME, response.result.getString(AccountManager.KEY_ACCOUNT_NAME));

        // The next run of the app finds the code and token in the settings.
        FoursquareOAuth2Client nextRun = new FoursquareOAuth2Client("", "", GlobalConstants.CALLBACK_URL);
        // loadFromSettings fills a client created with empty credentials, so matching values prove
        // the sign-in wrote both the token and the code to the settings.
        nextRun.loadFromSettings();
        assertEquals(token, nextRun.getAccessToken());
        assertEquals(accounts.getPassword(account), nextRun.getCode());
    }

    @Test
    public void updateCredentialsReplacesTokenAndPassword() throws Exception {
        // Starts from a signed-in account, so there is an old token and an old password to compare
        // against.
        SignIn.addAccount();
        String oldToken = accounts.peekAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE);
        String oldPassword = accounts.getPassword(account);

        SignIn.Response response = new SignIn.Response();
        SignIn.bindAuthenticator().updateCredentials(response, account, GlobalConstants.AUTHTOKEN_TYPE, null);
        // The update-credentials button leads through the same web sign-in as adding an account.
        Activity activity = SignIn.signIn(response.result, R.id.button_update_credentials, true);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String token = accounts.peekAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE);
        // The answer carries the new token, the same one AccountManager now stores.
        assertEquals(token, response.result.getString(AccountManager.KEY_AUTHTOKEN));
        // Both values change and the new token works on the server. Only one account of the type
        // exists, so the existing account was updated instead of a second one being added.
        assertNotEquals(oldToken, token);
        assertNotEquals(oldPassword, accounts.getPassword(account));
        assertEquals(200, status("https://api.foursquare.com/v2/users/self?oauth_token=" + token));
        assertEquals(1, accounts.getAccountsByType(GlobalConstants.ACCOUNT_TYPE).length);
    }

    @Test
    public void storedTokenIsCheckedByTheServer() throws Exception {
        SignIn.addAccount();
        IAccountAuthenticator authenticator = SignIn.bindAuthenticator();
        Bundle withPassword = new Bundle();
        // A bundle carrying KEY_PASSWORD takes the path that checks the stored token against the
        // server. The null-options call at the end takes the sign-in path instead.
        withPassword.putString(AccountManager.KEY_PASSWORD, "");

        SignIn.Response confirm = new SignIn.Response();
        authenticator.confirmCredentials(confirm, account, withPassword);
        // The server knows the token just issued, so the check is true.
        assertTrue(confirm.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        SignIn.Response token = new SignIn.Response();
        // A valid stored token comes back directly, without an activity intent.
        authenticator.getAuthToken(token, account, GlobalConstants.AUTHTOKEN_TYPE, null);
        assertEquals(accounts.peekAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE),
                token.result.getString(AccountManager.KEY_AUTHTOKEN));

        // A token that the server does not know sends the user back to sign-in.
        FoursquareAuthenticator.authClient.setAccessToken("unknown");
        // authClient is static and shared with the authenticator, so the token set above is what
        // the following checks send to the server.
        confirm = new SignIn.Response();
        authenticator.confirmCredentials(confirm, account, withPassword);
        // The server rejects that token, so the check answers false instead of failing.
        assertFalse(confirm.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        token = new SignIn.Response();
        authenticator.getAuthToken(token, account, GlobalConstants.AUTHTOKEN_TYPE, null);
        // Instead of a token, getAuthToken answers with a sign-in intent whose action is
        // getAuthToken.
        Intent intent = token.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("getAuthToken", intent.getStringExtra("action"));
        // No button is pressed: this activity goes to sign-in by itself. Afterwards a token the
        // server accepts is stored again.
        Activity activity = SignIn.signIn(token.result, 0, true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(200, status("https://api.foursquare.com/v2/users/self?oauth_token="
                + accounts.peekAuthToken(account, GlobalConstants.AUTHTOKEN_TYPE)));

        // Without a password the check is a sign-in too.
        confirm = new SignIn.Response();
        // With null options the answer is the sign-in intent with action confirmCredentials
        // instead of a boolean; the intent is only inspected here, not followed.
        authenticator.confirmCredentials(confirm, account, null);
        assertEquals("confirmCredentials", ((Intent) confirm.result.getParcelable(AccountManager.KEY_INTENT)).getStringExtra("action"));
    }

    @Test
    public void otherRequestsAnswerAsWritten() throws Exception {
        IAccountAuthenticator authenticator = SignIn.bindAuthenticator();
        SignIn.Response response = new SignIn.Response();
        // A token type other than AUTHTOKEN_TYPE is answered with an error message inside the
        // result bundle.
        authenticator.getAuthToken(response, account, "other", null);
        assertEquals("Invalid authTokenType", response.result.getString(AccountManager.KEY_ERROR_MESSAGE));

        response = new SignIn.Response();
        // The known token type is labelled with the sync_name string.
        authenticator.getAuthTokenLabel(response, GlobalConstants.AUTHTOKEN_TYPE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_name),
                response.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
        response = new SignIn.Response();
        // Any other type gets a result without a label entry, so getString returns null.
        authenticator.getAuthTokenLabel(response, "other");
        assertNull(response.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));

        response = new SignIn.Response();
        // Every feature is reported as missing; "any" is just a sample name.
        authenticator.hasFeatures(response, account, new String[] {"any"});
        assertFalse(response.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        response = new SignIn.Response();
        // editProperties is answered through onError with the unsupported-operation code.
        authenticator.editProperties(response, GlobalConstants.ACCOUNT_TYPE);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, response.error);
    }

    @Test
    public void signInWithoutCodeAddsNoAccount() throws Exception {
        SignIn.Response response = new SignIn.Response();
        SignIn.bindAuthenticator().addAccount(response, GlobalConstants.ACCOUNT_TYPE, null, null, new Bundle());
        // Passing false leaves the web view with back, so it finishes with RESULT_CANCELED.
        SignIn.signIn(response.result, R.id.button_add_account, false);

        // No account is created, and the original request is reported to its caller as canceled.
        assertEquals(0, accounts.getAccountsByType(GlobalConstants.ACCOUNT_TYPE).length);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.error);

        // The user denies access on the page, or the page answers with no callback at all.
        Intent denied = new Intent().setData(Uri.parse(GlobalConstants.CALLBACK_URL + "?error=access_denied"));
        // Each case feeds a web view answer in directly: first a callback carrying
        // error=access_denied, then RESULT_OK with an intent that has no data at all.
        for (Intent result : new Intent[] {denied, new Intent()}) {
            response = new SignIn.Response();
            SignIn.bindAuthenticator().addAccount(response, GlobalConstants.ACCOUNT_TYPE, null, null, new Bundle());
            // start presses add; returnResult then answers the web view request the activity made,
            // with RESULT_OK and the given intent.
            AuthenticatorActivity activity = SignIn.start(response.result, R.id.button_add_account);
            SignIn.returnResult(activity, shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);

            // Both answers end like the back case: no account, and a canceled request.
            assertEquals(0, accounts.getAccountsByType(GlobalConstants.ACCOUNT_TYPE).length);
            assertEquals(AccountManager.ERROR_CODE_CANCELED, response.error);
        }
    }
}
