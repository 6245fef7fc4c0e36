/*
 * Tests that run the sync adapter end to end. The account is added through a real sign-in,
 * FoursquareServer serves friends from a temporary copy of the JSON data, and a registered
 * ContactsProvider stores what the sync writes. After each sync the tests read back raw contacts,
 * data rows, groups and status updates through the content resolver. editData rewrites the copy
 * between syncs, so a later sync can be checked against changed server data. The last test covers
 * the broadcast receiver that requests syncs.
 */
package org.tornerex.program.android.sync.foursquare.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.R;
import org.tornerex.program.android.sync.foursquare.authenticator.FoursquareAuthenticator;
import org.tornerex.program.android.sync.foursquare.authenticator.SignIn;

import stubs.ContactsProvider;
import stubs.FoursquareServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * MIME types the sync uses for its own data rows. A USER_ID row's DATA1 holds the friend's
     * user id as text, which is how rows() finds a friend's raw contact.
     */
    static final String USER_ID = "org.tornerex.program.android.sync.data.userId";
    static final String STATUS = "org.tornerex.program.android.sync.data.status";
    static final String CHECKIN = "org.tornerex.program.android.sync.data.checkin";
    static final String GENDER = "org.tornerex.program.android.sync.data.gender";

    Path data;
    FoursquareServer server;
    ContentResolver resolver;

    @Before
    public void start() throws Exception {
        // Each test gets its own copy, because editData rewrites it and the file in stubs has to
        // stay unchanged for the other tests.
        data = Files.createTempFile("foursquare", ".json");
        Files.copy(Path.of("stubs/foursquare.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The server reads from the copy's path; the tests that edit data before or between syncs
        // rely on later requests seeing those edits.
        server = SignIn.startServer(data);
        // Registers ContactsProvider under the contacts authority, so every resolver query and
        // every write by the sync goes to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Removes the temporary copy so repeated runs leave no files behind.
        Files.delete(data);
    }

    /** Binds the sync service from the manifest and runs one sync, as the system's sync does. */
    static SyncResult sync(Account account) throws Exception {
        // As with the authenticator, resolving checks that the manifest maps the sync adapter
        // action in this package to SyncService.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SyncService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0).serviceInfo.name);
        SyncService service = Robolectric.buildService(SyncService.class, bind).create().get();
        // Only the system may start a sync.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        final BlockingQueue<SyncResult> finished = new LinkedBlockingQueue<SyncResult>();
        // startSync hands the work off and returns. onFinished puts the result on the queue, which
        // the poll below waits on.
        ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                finished.add(result);
            }
        }, ContactsContract.AUTHORITY, account, new Bundle());
        // Waits up to 60 seconds. On timeout poll returns null, and the next line then fails with
        // a NullPointerException.
        SyncResult result = finished.poll(60, TimeUnit.SECONDS);
        // Any IO exception counted during a sync fails every test that syncs, so network trouble
        // cannot pass unnoticed.
        assertEquals(0, result.stats.numIoExceptions);
        return result;
    }

    /**
     * Reads the copy, changes each user whose firstName matches, and writes the whole file back. A
     * Java null value removes that user instead and ignores key. JSONObject.NULL is not a Java
     * null, so it is stored as a JSON null field.
     */
    void editData(String user, String key, Object value) throws Exception {
        JSONObject json = new JSONObject(Files.readString(data));
        JSONArray users = json.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject entry = users.getJSONObject(i);
            if (entry.getString("firstName").equals(user)) {
                if (value == null) {
                    users.remove(i);
                }
                else {
                    entry.put(key, value);
                }
            }
        }
        Files.writeString(data, json.toString());
    }

    int count(Uri uri) {
        // try-with-resources closes the cursor after counting.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A friend's data rows by MIME type, Im rows by their protocol's name. */
    Map<String, ContentValues> rows(long userId) {
        Map<String, ContentValues> rows = new HashMap<String, ContentValues>();
        // First finds the raw contact through the USER_ID row, whose DATA1 holds the id as text;
        // with no such row the map comes back empty.
        try (Cursor id = resolver.query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[] {USER_ID, "" + userId}, null)) {
            if (!id.moveToFirst()) {
                return rows;
            }
            try (Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                    new String[] {id.getString(0)}, null)) {
                while (c.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, row);
                    String mimeType = row.getAsString(Data.MIMETYPE);
                    // Twitter and Facebook rows share the Im MIME type, so they are keyed by
                    // DATA6, their custom protocol name. Other kinds get one key per MIME type, so
                    // a later row of the same type replaces an earlier one.
                    rows.put(mimeType.equals(Im.CONTENT_ITEM_TYPE) ? row.getAsString(Data.DATA6) : mimeType, row);
                }
            }
        }
        return rows;
    }

    ContentValues statusUpdate(long dataId) {
        // Reads the first status update row tied to a data row id, which here is the status row's
        // _ID.
        try (Cursor c = resolver.query(StatusUpdates.CONTENT_URI, null, StatusUpdates.DATA_ID + "=?",
                new String[] {"" + dataId}, null)) {
            ContentValues row = new ContentValues();
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    @Test
    public void firstSyncWritesEachFriendWithAllRows() throws Exception {
        Account account = SignIn.addAccount();
        // One sync right after the sign-in, with an empty contacts provider.
        sync(account);

        long groupId;
        // Exactly one group exists, titled with the app's contact_group_title; its id is checked
        // against the group membership row further down.
        try (Cursor group = resolver.query(Groups.CONTENT_URI, null, null, null, null)) {
            group.moveToFirst();
            assertEquals(1, group.getCount());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.contact_group_title),
                    group.getString(group.getColumnIndexOrThrow(Groups.TITLE)));
            groupId = group.getLong(group.getColumnIndexOrThrow(Groups._ID));
        }
        // Seven raw contacts, one for each friend; the lookups below use user ids 2 through 8.
        assertEquals(7, count(RawContacts.CONTENT_URI));

        // All of user 2's rows, keyed as rows() describes.
        Map<String, ContentValues> ana = rows(2);
        assertEquals("Ana", ana.get(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.GIVEN_NAME));
        assertEquals("Silva", ana.get(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.FAMILY_NAME));
        assertEquals("Female", ana.get(GENDER).getAsString(Data.DATA1));
        assertEquals("5125550102", ana.get(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
        // The phone row uses a custom label, "Foursquare", instead of a built-in phone type.
        assertEquals("Foursquare", ana.get(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.LABEL));
        assertEquals("ana@example.com", ana.get(Email.CONTENT_ITEM_TYPE).getAsString(Email.ADDRESS));
        assertEquals("anasilva", ana.get("Twitter").getAsString(Im.DATA));
        assertEquals("1002", ana.get("Facebook").getAsString(Im.DATA));
        // The home city is kept whole in DATA1 and split at the comma: a value of the form "A, B"
        // gives CITY A and COUNTRY B, even when B is a state code.
        ContentValues city = ana.get(StructuredPostal.CONTENT_ITEM_TYPE);
        assertEquals("Austin, TX", city.getAsString(Data.DATA1));
        assertEquals("Austin", city.getAsString(StructuredPostal.CITY));
        assertEquals("TX", city.getAsString(StructuredPostal.COUNTRY));
        // The status text quotes the shout and adds the venue. DATA7 is left null on the status
        // row.
        assertEquals("'Coffee time' at Jo's Coffee", ana.get(STATUS).getAsString(Data.DATA1));
        assertNull(ana.get(STATUS).getAsString(Data.DATA7));
        // DATA1 holds the venue with the check-in's local time written out, and SYNC1 keeps the
        // raw createdAt that the next test compares.
        assertEquals("Jo's Coffee at 1:06am Sunday 13th March 2011", ana.get(CHECKIN).getAsString(Data.DATA1));
        assertEquals("1300000000", ana.get(CHECKIN).getAsString(Data.SYNC1));
        // The membership row points at the single group read above.
        assertEquals(groupId, (long) ana.get(GroupMembership.CONTENT_ITEM_TYPE).getAsLong(GroupMembership.GROUP_ROW_ID));
        // The stored photo bytes decode to a 150 by 150 bitmap.
        byte[] photo = ana.get(Photo.CONTENT_ITEM_TYPE).getAsByteArray(Photo.PHOTO);
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(150, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());

        // The status update tied to that row repeats the text, uses small_icon as its icon, and
        // names the account type constant as the icon's resource package.
        ContentValues status = statusUpdate(ana.get(STATUS).getAsLong(Data._ID));
        assertEquals("'Coffee time' at Jo's Coffee", status.getAsString(StatusUpdates.STATUS));
        assertEquals(R.drawable.small_icon, (int) status.getAsInteger(StatusUpdates.STATUS_ICON));
        assertEquals(GlobalConstants.ACCOUNT_TYPE, status.getAsString(StatusUpdates.STATUS_RES_PACKAGE));

        // The second multi request's friends get their details too.
        assertEquals("finn@example.com", rows(7).get(Email.CONTENT_ITEM_TYPE).getAsString(Email.ADDRESS));
        // User 3's status uses the "Checked in at" form instead of the quoted-shout form.
        assertEquals("Checked in at Freedom Park", rows(3).get(STATUS).getAsString(Data.DATA1));
        // A friend with empty fields gets no empty rows.
        assertEquals(Set.of(USER_ID, StructuredName.CONTENT_ITEM_TYPE, STATUS, GroupMembership.CONTENT_ITEM_TYPE),
                rows(8).keySet());
        // User 8's status row is still written and carries text, even though its other fields
        // produce no rows.
        assertEquals("No shout", rows(8).get(STATUS).getAsString(Data.DATA1));
    }

    @Test
    public void nextSyncUpdatesContactsInPlace() throws Exception {
        Account account = SignIn.addAccount();
        sync(account);
        // Records each kind's row id after the first sync, so the second sync can be compared row
        // by row.
        Map<String, ContentValues> before = rows(2);

        // Changes user 2's contact block, home city and check-ins on the server; each put returns
        // its object, so the new values are built in one expression.
        editData("Ana", "contact", new JSONObject().put("phone", "5125559999").put("email", "ana@example.org")
                .put("twitter", "anas").put("facebook", "2002"));
        editData("Ana", "homeCity", "Dallas, TX");
        editData("Ana", "checkins", new JSONArray().put(new JSONObject().put("createdAt", 1300086400)
                .put("timeZone", "America/Chicago").put("shout", "Tea time").put("venue", new JSONObject().put("name", "Jo's Coffee"))));
        // The second sync runs against the same account and the edited data.
        sync(account);

        // Still seven raw contacts, so no friend was added twice.
        assertEquals(7, count(RawContacts.CONTENT_URI));
        Map<String, ContentValues> after = rows(2);
        // The same kinds keep the same _ID, so the sync updated rows in place instead of deleting
        // and inserting them.
        assertEquals(before.keySet(), after.keySet());
        for (String kind : after.keySet()) {
            assertEquals(before.get(kind).getAsLong(Data._ID), after.get(kind).getAsLong(Data._ID));
        }
        assertEquals("5125559999", after.get(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
        assertEquals("ana@example.org", after.get(Email.CONTENT_ITEM_TYPE).getAsString(Email.ADDRESS));
        assertEquals("anas", after.get("Twitter").getAsString(Im.DATA));
        assertEquals("2002", after.get("Facebook").getAsString(Im.DATA));
        // The new home city splits as before, giving the part before the comma as CITY.
        assertEquals("Dallas", after.get(StructuredPostal.CONTENT_ITEM_TYPE).getAsString(StructuredPostal.CITY));
        assertEquals("'Tea time' at Jo's Coffee", after.get(STATUS).getAsString(Data.DATA1));
        assertNull(after.get(STATUS).getAsString(Data.DATA7));
        // The new createdAt is 86400 higher than the first one; DATA1's written-out time and the
        // raw SYNC1 value both follow it.
        assertEquals("Jo's Coffee at 2:06am Monday 14th March 2011", after.get(CHECKIN).getAsString(Data.DATA1));
        assertEquals("1300086400", after.get(CHECKIN).getAsString(Data.SYNC1));
        // The status update row follows the new shout as well.
        assertEquals("'Tea time' at Jo's Coffee",
                statusUpdate(after.get(STATUS).getAsLong(Data._ID)).getAsString(StatusUpdates.STATUS));
    }

    @Test
    public void friendWithoutDetailsLeavesTheOthersTheirOwn() throws Exception {
        Account account = SignIn.addAccount();
        // Removes the matching user from the server data entirely; key is unused when the value is
        // null.
        editData("Ben", null, null);
        // Stores a JSON null photo for the matching user instead of removing the field.
        editData("Chloe", "photo", JSONObject.NULL);
        sync(account);

        // Still seven raw contacts: the friend whose details vanished keeps a contact, and user 3
        // just has no email row.
        assertEquals(7, count(RawContacts.CONTENT_URI));
        assertNull(rows(3).get(Email.CONTENT_ITEM_TYPE));
        // Users 4 to 6 keep their own email and phone, so one friend's missing details are not
        // shifted onto the next friend.
        assertEquals("chloe@example.com", rows(4).get(Email.CONTENT_ITEM_TYPE).getAsString(Email.ADDRESS));
        // A friend without a photo still gets gender and home city.
        assertEquals("Female", rows(4).get(GENDER).getAsString(Data.DATA1));
        assertEquals("Paris, France", rows(4).get(StructuredPostal.CONTENT_ITEM_TYPE).getAsString(Data.DATA1));
        assertEquals("2075550105", rows(5).get(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
        assertEquals("eva@example.com", rows(6).get(Email.CONTENT_ITEM_TYPE).getAsString(Email.ADDRESS));
    }

    @Test
    public void syncWithUnknownTokenWritesNothing() throws Exception {
        Account account = SignIn.addAccount();
        // Replacing the shared client's token after sign-in makes the sync's server requests use a
        // token the server does not know.
        FoursquareAuthenticator.authClient.setAccessToken("unknown");
        sync(account);

        // Nothing is written, not even the group. The IO check in sync() still passed, so the
        // refused token was not counted as an IO exception.
        assertEquals(0, count(RawContacts.CONTENT_URI));
        assertEquals(0, count(Groups.CONTENT_URI));
    }

    @Test
    public void receiverRequestsSyncOfTheFirstAccount() {
        Account account = new Account(GlobalConstants.ACCOUNT_NAME, GlobalConstants.ACCOUNT_TYPE);
        // An explicit intent for the receiver class, and the manifest has to list
        // SyncIntervalWrapper as a receiver that matches it.
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), SyncIntervalWrapper.class);
        assertEquals(SyncIntervalWrapper.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(alarm, 0).get(0).activityInfo.name);

        // With no account of the type, onReceive requests nothing, so the resolver has no status
        // for that account.
        new SyncIntervalWrapper().onReceive(RuntimeEnvironment.getApplication(), alarm);
        assertNull(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY));

        // After the account is added, the same broadcast requests exactly one sync of the contacts
        // authority for it.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "code", null);
        new SyncIntervalWrapper().onReceive(RuntimeEnvironment.getApplication(), alarm);
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
    }
}
