/*
 * Runnable that hands the browser's result intent to AuthenticatorActivity.onNewIntent, so the
 * token exchange runs on whichever thread starts it.
 */
package org.tornerex.program.android.sync.foursquare.authenticator;

import android.content.Intent;

public class AuthenticatorCallbackThread implements Runnable {

  AuthenticatorActivity activity;

  Intent intent;

  public AuthenticatorCallbackThread(AuthenticatorActivity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  public void run() {
    activity.onNewIntent(intent);
  }

}
