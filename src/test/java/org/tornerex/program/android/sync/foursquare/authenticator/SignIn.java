/*
 * Helpers that run a whole sign-in inside Robolectric. They start FoursquareServer, bind the
 * authenticator service the way AccountManager does, and start the activity named in the
 * authenticator's answer. They then run the WSWebView that activity launches, fetch the sign-in
 * page over HTTP to obtain its redirect, and hand the web view's result back to the activity.
 * addAccount chains these steps into one call. startServer has to run first, because the sign-in
 * page is fetched from that server.
 */
package org.tornerex.program.android.sync.foursquare.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.tornerex.android.component.WSWebView;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.R;

import stubs.FoursquareServer;

/**
 * Plays the parts of the system and of the browser in a sign-in, against the Foursquare stand-in.
 */
public class SignIn {

    public static FoursquareServer startServer(Path data) throws Exception {
        FoursquareServer server = new FoursquareServer(data);
        // The keystore path and its password are read from the JVM system properties
        // foursquare.keystore and foursquare.keystore.password, so the test run has to supply
        // both.
        server.start(System.getProperty("foursquare.keystore"), System.getProperty("foursquare.keystore.password"));
        return server;
    }

    /** Binds the authenticator service from the manifest, as AccountManager does. */
    public static IAccountAuthenticator bindAuthenticator() {
        // Gives the app the permission that account authenticators require of their caller, since
        // the test calls the binder itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Resolving the bind intent checks that the manifest maps the authenticator action in this
        // package to AuthenticationService, instead of building the service by class alone.
        Intent bind = new Intent("android.accounts.AccountAuthenticator")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AuthenticationService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(bind, 0).serviceInfo.name);
        // create() runs onCreate, which builds the authenticator before onBind asks for its
        // binder.
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class, bind).create().get();
        // asInterface on a binder from the same process returns the local object, so calls reach
        // the authenticator directly on the calling thread.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
    }

    /** What the authenticator answers to AccountManager. */
    public static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Tests read these fields as soon as a call returns. result stays null and error stays 0
         * until the matching callback arrives.
         */
        public Bundle result;
        public int error = 0;

        public void onResult(Bundle result) {
            this.result = result;
        }

        public void onRequestContinued() {
        }

        public void onError(int error, String message) {
            this.error = error;
        }
    }

    /** Starts the activity that the authenticator's answer names and presses its button (if any). */
    public static AuthenticatorActivity start(Bundle answer, int button) {
        // This intent becomes the activity's starting intent as is, so its extras, such as the
        // action string the tests check, reach the activity.
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        // A button of 0 presses nothing; the getAuthToken test relies on the activity opening the
        // sign-in page on its own.
        if (button != 0) {
            activity.findViewById(button).performClick();
        }
        return activity;
    }

    /**
     * Starts the activity as start does and follows the sign-in page to its callback. Without a
     * callback, the web view is left with back.
     */
    public static AuthenticatorActivity signIn(Bundle answer, int button, boolean callback) throws Exception {
        AuthenticatorActivity activity = start(answer, button);
        // The activity must have started WSWebView for a result. The recorded intent and request
        // code are kept so the result can be delivered to them later.
        IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WSWebView.class.getName(), browser.intent.getComponent().getClassName());

        // The web view activity is built from that same intent, so it loads the url extra the
        // authenticator activity put in it.
        WSWebView web = Robolectric.buildActivity(WSWebView.class, browser.intent).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web_view);
        String signInUrl = browser.intent.getStringExtra("url");
        // Robolectric's web view records loads but fetches nothing, so this only checks that the
        // sign-in address was the page loaded.
        assertEquals(signInUrl, shadowOf(view).getLastLoadedUrl());
        if (callback) {
            // Because the web view loads nothing, the page is fetched over HTTP with redirects
            // turned off. The 302's Location header is then passed to shouldOverrideUrlLoading, as
            // a real web view would pass it. A true answer means WSWebView treated that address as
            // a non-web scheme, set its result and finished.
            HttpURLConnection page = (HttpURLConnection) new URL(signInUrl).openConnection();
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location")));
        }
        else {
            // Back finishes the web view without setting a result, so the activity receives
            // RESULT_CANCELED with no data.
            web.onBackPressed();
        }
        assertTrue(web.isFinishing());
        // The code and intent are whatever the web view set before finishing.
        return returnResult(activity, browser.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    /** Hands the sign-in page's result to the activity and waits for it to finish. */
    public static AuthenticatorActivity returnResult(AuthenticatorActivity activity, Intent browser, int resultCode,
            Intent result) throws Exception {
        // receiveResult calls the activity's onActivityResult for the request the web view was
        // started under.
        shadowOf(activity).receiveResult(browser, resultCode, result);
        // Finishing can follow later work, so this polls every 20 ms for up to 20 seconds. The
        // assertion after the loop fails the test if the activity never finished.
        long deadline = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Adds the account through the authenticator and a whole sign-in. */
    public static Account addAccount() throws Exception {
        Response response = new Response();
        // The authenticator answers addAccount at once with the activity intent; the sign-in
        // itself then runs through the add-account button.
        bindAuthenticator().addAccount(response, GlobalConstants.ACCOUNT_TYPE, GlobalConstants.AUTHTOKEN_TYPE, null, new Bundle());
        Activity activity = signIn(response.result, R.id.button_add_account, true);
        // ACCOUNT_NAME and ACCOUNT_TYPE are constants, so once the activity reports RESULT_OK the
        // helper can rebuild the same Account the authenticator created.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
    }
}
