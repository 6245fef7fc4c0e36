/*
 * Builds one AccountAuthenticator when the service is created and returns its binder for every
 * bind, so all callers share that single authenticator.
 */
package org.tornerex.program.android.sync.foursquare.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the account authenticator for Foursquare accounts.
 */
public class AuthenticationService extends Service {

  AccountAuthenticator authenticator;

  @Override
  public void onCreate() {
    authenticator = new AccountAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service lifecycle always runs onCreate before onBind, so the field is set by the time
    // this is called.
    return authenticator.getIBinder();
  }

}
