/*
 * Schedules repeated contact syncs in one of two ways. The ContentResolver overload registers a
 * periodic sync with the platform through reflection. The Context overload sets a repeating alarm
 * that broadcasts to this receiver, whose onReceive asks for an immediate sync of the contacts
 * authority on the first account of the app's type.
 */
package org.tornerex.program.android.sync.foursquare.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.lang.reflect.Method;

import org.tornerex.program.android.sync.foursquare.GlobalConstants;

public class SyncIntervalWrapper extends BroadcastReceiver {

    public static void addPeriodicSync(ContentResolver cr, Account a, String authority, Bundle b, long pollFrequency) {

        if (b == null) {
            b = new Bundle();
        }

        // looked up by reflection, as older platforms lack this method
        try {
            // If the lookup fails the method does nothing, and failures inside the call are
            // swallowed too, so no error reaches the caller.
            Method addPeriodicSync = ContentResolver.class.getMethod("addPeriodicSync", Account.class, String.class, Bundle.class, long.class);
            try {
                addPeriodicSync.invoke(cr, a, authority, b, pollFrequency);
            } catch (Throwable t) {

            }
        } catch (NoSuchMethodException nsme) {

        }
    }

    public static void addPeriodicSync(Context c, long pollFrequency) {

        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, SyncIntervalWrapper.class);

        PendingIntent operation = PendingIntent.getBroadcast(c,
                0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // pollFrequency is in seconds: 86400 becomes an 86,400,000 ms interval, with the first
        // alarm five seconds from now.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000L,
                pollFrequency * 1000L, operation);


    }

  

    @Override
    public void onReceive(Context context, Intent intent) {
     
        AccountManager am = AccountManager.get(context);
        Account accounts[] = am.getAccountsByType(GlobalConstants.ACCOUNT_TYPE);
        if (accounts != null && accounts.length >= 1) {
            // Only the first matching account is synced; with none, nothing happens.
            Account a = accounts[0];
            ContentResolver.requestSync(a, ContactsContract.AUTHORITY, new Bundle());
        }
    }
}
