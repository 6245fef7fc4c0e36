package org.tornerex.program.android.sync.foursquare.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.provider.ContactsContract.RawContacts.Entity;

import java.util.Calendar;

import org.tornerex.android.Settings;
import org.tornerex.program.android.sync.foursquare.BatchOperation;
import org.tornerex.program.android.sync.foursquare.ContactOperations;
import org.tornerex.program.android.sync.foursquare.FoursquareFriend;
import org.tornerex.program.android.sync.foursquare.FoursquareQuery;
import org.tornerex.program.android.sync.foursquare.GlobalConstants;
import org.tornerex.program.android.sync.foursquare.R;
import org.tornerex.program.android.sync.foursquare.authenticator.AuthenticatorPreferences;
import org.tornerex.program.android.sync.foursquare.datatype.CheckInData;
import org.tornerex.program.android.sync.foursquare.datatype.GenderData;
import org.tornerex.program.android.sync.foursquare.datatype.StatusData;
import org.tornerex.program.android.sync.foursquare.datatype.UserIdData;

/**
 * Mirrors the friend list into raw contacts of this account type. Writes are queued in a
 * BatchOperation and flushed in chunks.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    
    Context context;

    AccountManager mAccountManager;
    
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        this.context = context;

        mAccountManager = AccountManager.get(context);

    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        try {

            Context context = getContext();
            Settings.setApplication(context);

            // One-time change to a daily sync: 86400 seconds, the same value stored
            // under "PeriodicSync". The flag is written last, so a failure before it repeats the
            // change on the next sync.
            if (!Settings.getBoolean("frequency_change_v132")) {
                AuthenticatorPreferences.changeSyncFrequency(context, GlobalConstants.DEFAULT_SYNC_INTERVAL); // changing the refresh times should only happen once
                Settings.set("PeriodicSync", "86400");
                Settings.set("frequency_change_v132", true);
            }

            FoursquareFriend[] friends = FoursquareQuery.getFriends();
            syncContacts(context, account.name, friends);
 
        } catch (Throwable e) {
           // Every failure, Errors included, is counted as an IO exception and never rethrown.
           syncResult.stats.numIoExceptions++;
        }
    }
    
    
    /**
     * Add a new contact to the Contacts Provider.
     * 
     * @param context: the context
     * @param accountName: the account name
     * @param friend
     * @param rawGroupId: the ID associated with the friends group that
     *            this contact is under.
     * @param rawStatusId: the ID associated with the data point of the
     *            friends status within the friends contact information.
     * @param batchOperations: a list of all of the contact changes which
     *            need to be made.
     */
    public static void addContact(Context context, String accountName, FoursquareFriend friend,
                                    long rawGroupId, long rawStatusId, BatchOperation batchOperations) {

        int userID = -1;
        
        //Put the data in the contacts provider
        ContactOperations contactOp = ContactOperations.createNewContact(
		    context, userID, accountName, batchOperations);

        contactOp.addUserId(friend.getUserID());
        contactOp.addName(friend.getFirstName(), friend.getLastName());

        contactOp.addPhoto(friend.getPhoto());
        
        contactOp.addGender(friend.getGender());
        
        contactOp.addPhone(friend.getPhoneNumber());
        contactOp.addEmail(friend.getEmailAddress());
        contactOp.addTwitter(friend.getTwitter());
        contactOp.addFacebook(friend.getFacebook());
        contactOp.addHomeCity(friend.getHomeCity());
        
        contactOp.addStatus(friend.getShoutout(), friend.getCheckin());
        contactOp.addCheckin(friend.getCheckin(), friend.getCheckinTime(), friend.getCheckinTimeZone());
        
        // All rows for the new contact are only queued here. Nothing is written until the batch
        // executes.
        contactOp.addGroupMembership(rawGroupId);

    }

    /**
     * Add a new group
     * 
     * @param context
     * @param accountName
     * @param batchOperation: the operations to add this to
     */
    public static void addGroup(Context context, String accountName, BatchOperation batchOperation) {

        int groupID = -1;
        ContactOperations contactOp = ContactOperations.createNewGroup(
		    context, groupID, accountName, batchOperation);

        String title = context.getString(R.string.contact_group_title);
        String notes = context.getString(R.string.contact_group_notes);

        contactOp.addGroup(title, notes);
    }

    /**
     * Delete a friends contact from the users address book.
     * 
     * @param context: the context
     * @param rawContactId: the friends raw contact ID
     * @param batchOperation: contains all of the operations which must
     *            occur for this contact to be removed.
     */
    public static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {

        // Only queues the delete. It takes effect when the batch executes.
        batchOperation.add(ContactOperations.addDeleteOperation(
						    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true)
                                           .build());
    }

    /**
     * Get the group identification number.
     * 
     * @param resolver: the ContentResolver
     * @return the group id (long)
     */
    public static long getGroupID(ContentResolver resolver) {

        // -1 means no group exists, and syncContacts tests for exactly that. The account name in
        // the selection is fixed and does not use any caller's account name.
        long rawGroupID = -1;
        String[] projection = {Groups._ID};
        String account_selection = "account_type='org.tornerex.program.android.sync.foursquare' AND account_name='Foursquare Account'";
        Cursor c = resolver.query(Groups.CONTENT_URI, projection, account_selection, null, null);

        try {

            if (c != null && c.moveToFirst()) {
                rawGroupID = c.getLong(0);
            }

        } finally {
            if (c != null) {
                c.close();
            }

        }

        return rawGroupID;
    }

    /**
     * Get the users raw contact identification number.
     * 
     * @param resolver: the ContentResolver
     * @param userID: their identification number
     * @return the raw contact ID (long)
     */
    public static long getRawContactID(ContentResolver resolver, long userID) {

        // 0 means not found. This differs from the -1 used by the group and status lookups, and
        // syncContacts tests != 0.
        long rawContactId = 0;
        String[] projection = {ContactsContract.Data.RAW_CONTACT_ID};
        String selection = "account_type='org.tornerex.program.android.sync.foursquare' AND mimetype='"
		    + UserIdData.CONTENT_ITEM_TYPE + "' AND " + Data.DATA1 + "=" + userID;

        Cursor c = resolver.query(Data.CONTENT_URI, projection, selection, null, null);

        try {

            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }

        } finally {
            if (c != null) {
                c.close();
            }

        }

        return rawContactId;
    }

    /**
     * Returns the identification number of the status within the data
     * table of the friends contact information. Retrieving this allows
     * for the status icon within the contact detail list to be set or
     * updated.
     * 
     * @param resolver: the ContentResolver
     * @param rawContactId: the friends raw contact ID
     * @return a long which contains the raw data ID of the friends
     *         status.
     */
    public static long getStatusDataID(ContentResolver resolver, long rawContactId) {

        // Returns -1 if there is no status row or the query throws. Only an ID of -1 skips the
        // query.
        long dataId = -1;

        if (rawContactId == -1) {
            return dataId;
        }

        Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
					    rawContactId), Entity.CONTENT_DIRECTORY);
        String[] projection = {Entity.DATA_ID, Entity.MIMETYPE};
        String selection = "mimetype='" + StatusData.CONTENT_ITEM_TYPE + "'";
        Cursor c = null;

        try {
            c = resolver.query(uri, projection, selection, null, null);
            // The MIME type is checked again per row, and the first match wins.
            while (c != null && c.moveToNext()) {
                if (c.getString(1).equals(
						    StatusData.CONTENT_ITEM_TYPE)) {
                    dataId = c.getLong(0);
                    break;
                }
            }
        } catch (Throwable e) {
            // failures leave the status ID unknown
        } finally {

            if (c != null) {
                c.close();
            }

        }
        return dataId;
    }
    
 
    /**
     * Sync the friends information contained within the friends array.
     * 
     * @param context: the context
     * @param accountName: the account name
     * @param friends the friends to sync
     */
    public static synchronized void syncContacts(Context context, String accountName, FoursquareFriend[] friends) {
	
        // A null or empty list does nothing, not even creating the group. The method is static
        // synchronized, so only one contact sync runs at a time in the process.
        if (friends == null || friends.length <= 0) {
            return;
        }
	
        ContentResolver resolver = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, resolver);
        long rawContactID = 0;
        long friendID = 0;
        long statusDataID = -1;
        long rawGroupID = getGroupID(resolver);

        // No Group in account manager, add one
        if (rawGroupID == -1) {
            addGroup(context, accountName, batchOperation);
            rawGroupID = getGroupID(resolver);
        }
		
        for (FoursquareFriend friend : friends) {

            friendID = friend.getUserID();

            rawContactID = getRawContactID(resolver, friendID);
            statusDataID = getStatusDataID(resolver, rawContactID);

            // A non-zero ID means the user-ID row was found, so the existing contact is updated in
            // place.
            if (rawContactID != 0) { // Contact found, update it
                updateContact(context, resolver, accountName, friend, rawContactID, rawGroupID, statusDataID,
					    batchOperation);
            } else { // No contact was found, so let's create one
                addContact(context, accountName, friend, rawGroupID, statusDataID, batchOperation);
                // The new contact is flushed immediately so its rows exist. Their raw contact ID
                // and status data ID can then be read back, and the status icon needs that status
                // row ID.
                batchOperation.execute();

                rawContactID = getRawContactID(resolver, friendID);
                statusDataID = getStatusDataID(resolver, rawContactID);

                ContactOperations contactOp = new ContactOperations(context, batchOperation);

                contactOp.addStatusIcon(friend.getShoutout(), friend.getCheckin(), statusDataID);

            }
		
            // Queued operations are flushed once 50 or more build up, which keeps each batch
            // bounded. The execute after the loop flushes the remainder.
            if (batchOperation.size() >= 50) {
                batchOperation.execute();
            }

        }
        batchOperation.execute();
    }
    
    /**
     * Update the friends data in the Contacts Provider.
     * 
     * @param context: the context
     * @param resolver: the ContentResolver
     * @param accountName: the account name
     * @param friend
     * @param rawContactId: the friends raw contact ID
     * @param rawGroupId: the friends group ID
     * @param rawStatusId: the raw data ID of the friends status.
     * @param batchOperation: a list of all of the contact changes which
     *            need to be made.
     */
    public static void updateContact(Context context, ContentResolver resolver, String accountName,
                                    FoursquareFriend friend, long rawContactId, long rawGroupId, long rawStatusId,
                                    BatchOperation batchOperation) {

        // Each current* value keeps its sentinel (null, -1 or false) unless a matching row is seen
        // in the scan below. Any sentinel still set afterwards causes that field to be added.
        long currentFriendID = -1;
        String currentFirstName = null, currentLastName = null;

        String currentGender = null;

        String currentPhone = null;
        String currentEmail = null;
        String currentTwitter = null;
        String currentFacebook = null;
        String currentHomeCity = null;

        String currentShoutout = null;
        String currentCheckin = null;
        long currentTimestamp = 0;

        long currentGroupMembership = -1;

        boolean photoUpToDate = false;

	
        ContactOperations contactOp = ContactOperations.updateExistingContact(context,
				    rawContactId, batchOperation);

        // Clean up duplicate photos
        String dPhotoWheres = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId + " AND "
                                        + ContactsContract.Data.MIMETYPE + "='"
                                        + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        String[] dPhotoProjection = new String[]{Data._ID};
        // If there is more than one photo row, every one of them is deleted, not all but one. The
        // batch runs at once so the later scan sees no photo, which leaves photoUpToDate false
        // and adds a fresh photo.
        Cursor dPhotoC = resolver.query(ContactsContract.Data.CONTENT_URI, dPhotoProjection, dPhotoWheres, null,
				    null);

        int idX = 0;
        int dupes = dPhotoC.getCount();
        if (dupes > 1) {
            while (dPhotoC.moveToNext()) {
                long id = dPhotoC.getLong(idX);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                contactOp.deletePhoto(uri);
            }
            batchOperation.execute();
        }
        dPhotoC.close();

	
        // Find Existing Contact Info
        String[] projection = new String[]{Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
	        Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.SYNC1};

        // Projection indexes: 0 _ID, 1 MIMETYPE, 2 DATA1, 3 DATA2 … 11 DATA10, 12 SYNC1.
        String selection = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId;

        Cursor c = resolver.query(Data.CONTENT_URI, projection, selection, null, null);

        try {
			
            while (c.moveToNext()) {

                long id = c.getLong(0);
                Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                String mimeType = c.getString(1);

                if (mimeType.equals(UserIdData.CONTENT_ITEM_TYPE)) {

                    currentFriendID = c.getLong(2);

                    contactOp.updateUserId(friend.getUserID(), currentFriendID, uri);

                } else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {

                    currentFirstName = c.getString(3);
                    currentLastName = c.getString(4);

                    contactOp.updateName(friend.getFirstName(), currentFirstName, friend.getLastName(),
							    currentLastName, uri);

                } else if (mimeType.equals(GenderData.CONTENT_ITEM_TYPE)) {

                    currentGender = c.getString(2);
				
                    contactOp.updateGender(friend.getGender(), currentGender, uri);

                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {

                    int type = c.getInt(3);
                    String customLabel = c.getString(4);

                    // A phone row of any type counts as present, so no new phone is added. Mobile
                    // rows are converted to custom. Only custom rows with this app's label get
                    // updated, and any other type is left alone.
                    currentPhone = c.getString(2);

                    // Duplicate: Change to custom
                    if (type == Phone.TYPE_MOBILE) {
                        contactOp.convertPhoneToCustom(friend.getPhoneNumber(), uri);
                    } else if (type == Phone.TYPE_CUSTOM && customLabel.equals(context.getString(R.string.label_phone))) {
                        contactOp.updatePhone(friend.getPhoneNumber(), currentPhone, uri);
                    }
                } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {

				
                    // Conversion from TYPE_HOME to TYPE_CUSTOM
                    int type = c.getInt(3);
                    String customLabel = c.getString(4);

                    // Any postal row counts as a present home city. Home-type rows are converted
                    // to custom, and only custom rows with this app's label are updated.
                    currentHomeCity = c.getString(2);

                    // Duplicate: Change to custom
                    if (type == StructuredPostal.TYPE_HOME) {
                        contactOp.convertHomeCityToCustom(friend.getHomeCity(), uri);
                    } else if (type == StructuredPostal.TYPE_CUSTOM && customLabel.equals(context.getString(R.string.label_homecity))) {
                        currentHomeCity = c.getString(2);
                        contactOp.updateHomeCity(friend.getHomeCity(), currentHomeCity, uri);
                    }

                } else if (mimeType.equals(StatusData.CONTENT_ITEM_TYPE)) {

                    // The status text and its icon are updated together. The icon uses the status
                    // data ID looked up by syncContacts.
                    currentShoutout = c.getString(2);

                    contactOp.updateStatus(friend.getShoutout(), currentShoutout, friend.getCheckin(), uri);

                    contactOp.updateStatusIcon(friend.getShoutout(), currentShoutout, friend.getCheckin(),
							    rawStatusId);

                } else if (mimeType.equals(CheckInData.CONTENT_ITEM_TYPE)) {

                    currentCheckin = c.getString(3);

                    try {
                        // SYNC1 holds the stored check-in time. If it is missing or not numeric,
                        // parseLong throws and the timestamp stays 0.
                        currentTimestamp = Long.parseLong(c.getString(12));
                    } catch (NumberFormatException e) {

                    }

                    contactOp.updateCheckin(friend.getCheckin(), currentCheckin, friend.getCheckinTime(), currentTimestamp, friend.getCheckinTimeZone(), uri);

                } else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
				
                    // Membership is only recorded. An existing membership is never changed.
                    currentGroupMembership = c.getLong(2);
				
                } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
				
                    currentEmail = c.getString(2);

                    contactOp.updateEmail(friend.getEmailAddress(), currentEmail, uri);

                } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
				
                    boolean needsUpdating = false;
				
                    try {
                        // A photo is refreshed once it is older than 82800000 ms = 23 * 60 * 60 *
                        // 1000, so a daily sync always refreshes it. If SYNC1 cannot be parsed, no
                        // refresh happens, but the photo still counts as present.
                        long prev = Long.parseLong(c.getString(12));
                        long cur = Calendar.getInstance().getTimeInMillis();

                        // refresh photos older than 23 hours
                        if ((cur - prev) > 82800000L) {
                            needsUpdating = true;
                        }

                    } catch (NumberFormatException e1) {
                        /* No need to do anything here */
                    }

                    if (needsUpdating) {
                        contactOp.updatePhoto(friend.getPhoto(), uri);
                    }

                    photoUpToDate = true;
	
                } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
				
                    // Column 7 is DATA6, which Im uses for the custom protocol name. Rows whose
                    // name is neither "Twitter" nor "Facebook" are ignored.
                    String protocol = c.getString(7);

                    if (protocol.equals("Twitter")) {

                        currentTwitter = c.getString(2);

                        contactOp.updateTwitter(friend.getTwitter(), currentTwitter, uri);

                    } else if (protocol.equals("Facebook")) {

                        currentFacebook = c.getString(2);
				
                        contactOp.updateFacebook(friend.getFacebook(), currentFacebook, uri);
                    }
                }
            }

        } finally {
            c.close();
        }

        // Add missing information
                
        if (currentFriendID == -1)
            contactOp.addUserId(friend.getUserID());

        // A name is added only when both parts are missing.
        if (currentFirstName == null && currentLastName == null)
            contactOp.addName(friend.getFirstName(), friend.getLastName());
	
        if (currentGender == null)
            contactOp.addGender(friend.getGender());
	
        if (currentPhone == null)
            contactOp.addPhone(friend.getPhoneNumber());

        if (currentEmail == null)
            contactOp.addEmail(friend.getEmailAddress());

        if (currentTwitter == null)
            contactOp.addTwitter(friend.getTwitter());

        if (currentFacebook == null)
            contactOp.addFacebook(friend.getFacebook());

        if (currentHomeCity == null)
            contactOp.addHomeCity(friend.getHomeCity());

        if (currentCheckin == null) {
            contactOp.addCheckin(friend.getCheckin(), friend.getCheckinTime(), friend.getCheckinTimeZone());
        }

		
        // The status and its icon are added as a pair, just as they are updated as a pair.
        if (currentShoutout == null) {
            contactOp.addStatus(friend.getShoutout(), friend.getCheckin());

            contactOp.addStatusIcon(friend.getShoutout(), friend.getCheckin(), rawStatusId);
        }
	
        if (currentGroupMembership == -1)
            contactOp.addGroupMembership(rawGroupId);

        if (!photoUpToDate)
            contactOp.addPhoto(friend.getPhoto());

    }

}
