/*
 * Turns profile data for one contact or contact group into Android contacts-provider operations
 * and appends them to a shared BatchOperation. A factory or constructor picks the mode first: a
 * new contact (a raw-contact insert whose data rows point back to it by batch position), an
 * existing raw contact (data rows keyed by its id, plus updates and deletes on given row URIs), or
 * a group. Each add or update method clears the one shared ContentValues, fills it, emits at most
 * one operation and returns this for chaining. The yield flag lets the provider yield only until
 * the first operation built through the shared helpers.
 */
package org.tornerex.program.android.sync.foursquare;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.tornerex.program.android.sync.foursquare.array.ArrayResizer;
import org.tornerex.program.android.sync.foursquare.datatype.CheckInData;
import org.tornerex.program.android.sync.foursquare.datatype.GenderData;
import org.tornerex.program.android.sync.foursquare.datatype.StatusData;
import org.tornerex.program.android.sync.foursquare.datatype.UserIdData;

public class ContactOperations
  {

  /**
   * Batch position that the new raw-contact insert is expected to occupy. Data inserts for a new
   * contact pass it to withValueBackReference so RAW_CONTACT_ID is filled with that insert's
   * generated id when the batch runs.
   */
  int backReference;

  /**
   * Shared list that every operation built here is appended to; the caller owns it, and only
   * addGroup runs it from this class.
   */
  BatchOperation batchOperation;

  /**
   * Scratch values reused by every add and update method: each one clears it before filling it, so
   * values never carry over from an earlier field.
   */
  ContentValues content;

  Context context;

  /**
   * Stays false when only the base constructor runs.
   */
  boolean newContact; // determines if we're inserting a new contact or editing an existing one

  /**
   * Id written into RAW_CONTACT_ID for data inserts on an existing contact; it keeps 0 in the
   * other modes, where it is not read.
   */
  long rawContactId = 0;

  /**
   * Holds the most recently built operation builder; each method overwrites it before adding the
   * built result to the batch.
   */
  ContentProviderOperation.Builder operationBuilder;

  /**
   * True until an operation goes through addInsertOperation(), addDeleteOperation(Uri),
   * addUpdateOperation(Uri), addGroup or addStatusIcon, which each pass it and then clear it.
   */
  boolean yield;

  /**
   * Update contact constructor
   * @param context the context
   * @param rawContactId the unique Id for this rawContact in contacts provider
   */
  public ContactOperations(Context context, long rawContactId, BatchOperation batchOperations)
    {
    // The base constructor runs first so content and yield are set before the update mode is
    // chosen.
    this(context, batchOperations);
    newContact = false;
    this.rawContactId = rawContactId;
    }

  /**
   * Base constructor
   * @param context the context
   */
  public ContactOperations(Context context, BatchOperation batchOperation)
    {
    // Sets only the shared state; newContact stays false and rawContactId stays 0 until one of the
    // other constructors picks a mode.
    content = new ContentValues();
    yield = true;
    this.context = context;
    this.batchOperation = batchOperation;
    }

  //constructor used for adding new contacts
  public ContactOperations(Context context, int userId, String name, BatchOperation batchOperation)
    {
    this(context, batchOperation);
    // Read before the raw-contact insert is added, so if the batch appends in order this is that
    // insert's index; with three operations already queued it is 3.
    backReference = batchOperation.size();
    newContact = true;
    // The remote user id goes into SOURCE_ID; the account type and name tie the raw contact to
    // this sync account.
    content.put(RawContacts.SOURCE_ID, userId);
    content.put(RawContacts.ACCOUNT_TYPE, GlobalConstants.ACCOUNT_TYPE);
    content.put(RawContacts.ACCOUNT_NAME, name);

    // Built directly rather than through addInsertOperation(), which targets the Data table and
    // would attach RAW_CONTACT_ID to this very row.
    operationBuilder = addInsertOperation(RawContacts.CONTENT_URI, this.yield).withValues(content);
    batchOperation.add(operationBuilder.build());
    }

  //constructor used for adding new contact groups
  public ContactOperations(Context context, int groupId, String name, BatchOperation batchOperation, boolean isSyncOperation)
    {
    this(context, batchOperation);
    // Adds no operation of its own; the batch position and newContact are the only state set, and
    // rows come from later calls such as addGroup.
    backReference = batchOperation.size();
    newContact = true;
    }

  public ContactOperations addCheckin(String checkin, long checkinTime, String checkinTimeZone)
    {
    // Cleared first so a skipped check-in leaves content empty and the size check below emits
    // nothing.
    content.clear();
    if (checkin != null && !checkin.equals(""))
      {
      // Add the check-in
      content.put(ContactsContract.Data.MIMETYPE, CheckInData.CONTENT_ITEM_TYPE);
      // DATA14 carries a display label, DATA2 the bare venue text and DATA1 the combined message
      // built below.
      content.put(ContactsContract.Data.DATA14, context.getString(R.string.label_checkin));
      content.put(ContactsContract.Data.DATA2, checkin);

      // The raw time in seconds is kept in SYNC1 so updateCheckin can compare it against the
      // new time later.
      content.put(ContactsContract.Data.SYNC1, checkinTime);

      String message = "";

      if (checkin != null && !checkin.equals(""))
        {
        message += checkin;
        }

      // A time of 0 or less leaves the message as the bare check-in text, with no " at ..." part.
      if (checkinTime > 0)
        {
        Calendar calendar = Calendar.getInstance();

        // TimeZone.getTimeZone falls back to GMT for an unknown id, so the calendar still gets a
        // zone.
        TimeZone tzone = TimeZone.getTimeZone(checkinTimeZone);
        if (tzone != null)
          {
          calendar.setTimeZone(tzone);
          }
        // Check-in times arrive in seconds; Calendar needs milliseconds, so 1300000000 becomes
        // 1300000000000.
        calendar.setTimeInMillis(checkinTime * 1000);

        if (!message.equals(""))
          {
          // For check-in "Cafe" the stored message reads "Cafe at " followed by the
          // formatTimestamp text.
          message += " at " + formatTimestamp(calendar);
          }
        }
      if (!message.equals(""))
        {
        content.put(ContactsContract.Data.DATA1, message);
        }
      }

    if (content.size() > 0)
      {
      addInsertOperation();
      }

    return this;
    }

  /**
   * adds an operation to delete a row
   * @param rawContactUri the URI of the row that is to be deleted
   */
  public void addDeleteOperation(Uri rawContactUri)
    {
    // Deletes the row at the given URI, with the sync-adapter parameter added by the static
    // helper.
    operationBuilder = addDeleteOperation(rawContactUri, this.yield);
    this.yield = false;
    batchOperation.add(operationBuilder.build());
    }

  public ContactOperations addEmail(String email)
    {
    // Skips null or empty addresses; a stored email is always typed TYPE_OTHER.
    content.clear();
    if (email != null && !email.equals(""))
      {
      content.put(ContactsContract.Data.DATA1, email);
      content.put(ContactsContract.Data.DATA2, Email.TYPE_OTHER);
      content.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
      addInsertOperation();
      }
    return this;
    }

  public ContactOperations addFacebook(String facebook)
    {
    content.clear();
    // Stored as an IM row with a custom protocol, and DATA6 names that protocol; addTwitter uses
    // the same layout with a different name.
    if (facebook != null && !facebook.equals(""))
      {
      content.put(ContactsContract.Data.DATA1, facebook);
      content.put(ContactsContract.Data.DATA2, Im.TYPE_HOME);
      content.put(ContactsContract.Data.DATA5, Im.PROTOCOL_CUSTOM);
      content.put(ContactsContract.Data.DATA6, "Facebook");
      content.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
      addInsertOperation();
      }
    return this;
    }

  public ContactOperations addGender(String gender)
    {
    content.clear();
    // DATA14 holds the display label and DATA1 the raw gender text, under the app's own GenderData
    // MIME type.
    if (gender != null && !gender.equals(""))
      {
      content.put(ContactsContract.Data.DATA1, gender);
      content.put(ContactsContract.Data.DATA14, context.getString(R.string.label_gender));
      content.put(ContactsContract.Data.MIMETYPE, GenderData.CONTENT_ITEM_TYPE);
      addInsertOperation();
      }
    return this;
    }

  public ContactOperations addGroup(String groupTitle, String accountName)
    {
    content.clear();
    // Both a title and an account name are required; when either is null or empty no group row is
    // queued and the batch is not run.
    if (groupTitle != null && !groupTitle.equals("") && accountName != null && !accountName.equals(""))

     {
     content.put(ContactsContract.Groups.ACCOUNT_TYPE, GlobalConstants.ACCOUNT_TYPE);
     // The group's ACCOUNT_NAME comes from GlobalConstants, not from the accountName argument,
     // which is kept in NOTES instead.
     content.put(ContactsContract.Groups.ACCOUNT_NAME, GlobalConstants.ACCOUNT_NAME);
     content.put(ContactsContract.Groups.TITLE, groupTitle);
     content.put(ContactsContract.Groups.NOTES, accountName);
     content.put(ContactsContract.Groups.GROUP_VISIBLE, "1"); // 1 = true
     content.put(ContactsContract.Groups.SHOULD_SYNC, "1"); // 1 = true
   }
    if (content.size() > 0)
      {
      // Groups rows go to the Groups table, not Data, so the shared addInsertOperation() helper,
      // which targets Data and sets RAW_CONTACT_ID, is not used here.
      operationBuilder = addInsertOperation(addCallerIsSyncAdapterParameter(ContactsContract.Groups.CONTENT_URI), this.yield);
      operationBuilder.withValues(content);
      this.yield = false;
      batchOperation.add(operationBuilder.build());
      // Unlike every other method here, this one runs the batch itself, so every operation queued
      // so far is executed together with the group insert.
      batchOperation.execute(); // flush out any pending operations
      }
    return this;
    }

  public ContactOperations addGroupMembership(long groupId)
    {
    content.clear();
    // -1 means no group id is known; no membership row is queued then.
    if (groupId != -1)
      {
      content.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
      content.put(GroupMembership.GROUP_ROW_ID, groupId);
      }
    if (content.size() > 0)
      {
      addInsertOperation();
      }
    return this;
    }

  public ContactOperations addHomeCity(String homeCity)
    {
    content.clear();
    // Stored as a custom-typed postal row whose DATA3 label comes from resources; DATA1 keeps the
    // full text.
    if (homeCity != null && !homeCity.equals(""))
      {
      content.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
      content.put(ContactsContract.Data.DATA1, homeCity);
      content.put(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
      content.put(ContactsContract.Data.DATA3, context.getString(R.string.label_homecity));
      int commaIndex = homeCity.indexOf(',');

      // Splits at the first comma only when it is not the first character: "Austin, TX" gives
      // DATA7 "Austin" and DATA10 "TX" (the rest is trimmed, the first part is not). With no
      // comma, or a leading comma, only DATA1 is set.
      if (commaIndex > 0)
        {
        String firstPart = homeCity.substring(0, commaIndex);
        content.put(ContactsContract.Data.DATA7, firstPart);
        String secondPart = homeCity.substring(commaIndex + 1).trim();
        content.put(ContactsContract.Data.DATA10, secondPart);
        }
      }

    if (content.size() > 0)
      {
      addInsertOperation();
      }
    return this;
    }

  /**
   * Adds an insert operation into the batch. Assumes that the content map is populated
   */
  public void addInsertOperation()
    {
    // An existing contact's data rows name their raw contact directly; a new contact's id is not
    // known yet and is filled by back reference below.
    if (!newContact)
      {
      content.put(RawContacts.Data.RAW_CONTACT_ID, rawContactId);
      }

    // Every data row goes through this path, so callers must fill content, including MIMETYPE,
    // before calling; content is not cleared here.
    operationBuilder = addInsertOperation(addCallerIsSyncAdapterParameter(Data.CONTENT_URI), this.yield);
    operationBuilder.withValues(content);
    if (newContact)
      {
      operationBuilder.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID, backReference);
      }
    // Only the first operation through this path may yield; later ones stay in the same unit.
    this.yield = false;
    batchOperation.add(operationBuilder.build());
    }

  /**
   * adds firstName and lastName to content values object
   * @param first first name
   * @param last last name
   */
  public ContactOperations addName(String first, String last)
    {
    content.clear();
    // MIMETYPE is set only when some part is present, so with both names empty content stays empty
    // and nothing is inserted; either name alone is enough.
    if (first != null && !first.equals(""))
      {
      content.put(StructuredName.GIVEN_NAME, first);
      content.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
      }
    if (last != null && !last.equals(""))
      {
      content.put(StructuredName.FAMILY_NAME, last);
      content.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
      }
    if (content.size() > 0)
      {
      addInsertOperation();
      }
    return this;
    }

  /**
   * inserts a phone number with a custom label
   * @param phone the number to insert
   */
  public ContactOperations addPhone(String phone)
    {
    content.clear();
    // Numbers are always stored with TYPE_CUSTOM and a label from resources instead of a standard
    // phone type.
    if (phone != null && !phone.equals(""))
      {
      content.put(Phone.NUMBER, phone);
      content.put(Phone.TYPE, Phone.TYPE_CUSTOM);
      content.put(Phone.LABEL, context.getString(R.string.label_phone));
      content.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
      }
    if (content.size() > 0)
      {
      addInsertOperation();
      }

    return this;
    }

  public ContactOperations addPhoto(URL photoURL)
    {
    content.clear();
    if (photoURL != null && !photoURL.toString().equals(""))
      {
      // A failed or undecodable download returns null, so no photo row is queued.
      byte[] photoBytes = downloadPhoto(photoURL);

      if (photoBytes != null && photoBytes.length > 0)
        {
        //all this just to get the current timestamp
        Calendar rightNow = Calendar.getInstance();
        long time = rightNow.getTimeInMillis();
        // SYNC1 records the local time of this insert in milliseconds, as a string.
        String timeval = "" + time;

        // DATA15 takes the JPEG bytes, possibly scaled down by downloadPhoto.
        content.put(ContactsContract.Data.DATA15, photoBytes);
        content.put(ContactsContract.Data.SYNC1, timeval);
        content.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

        addInsertOperation();
        }
      }

    return this;

    }

  public ContactOperations addStatus(String shoutout, String checkinStr)
    {
    content.clear();
    // Always queues a row: with no shoutout and no check-in the text is the no_shoutout_message
    // resource, not an empty string.
    String status = buildShoutoutMessage(shoutout, checkinStr);
    content.put(ContactsContract.Data.DATA1, status);
    content.put(ContactsContract.Data.DATA14, context.getString(R.string.label_status));
    content.put(ContactsContract.Data.MIMETYPE, StatusData.CONTENT_ITEM_TYPE);

    addInsertOperation();
    return this;
    }

  /**
   * Inserts Status Updates into the database
   * @param shoutout the shoutout text
   * @param checkinStr the check-in text
   * @param dataId the data row the status belongs to
   */
  public ContactOperations addStatusIcon(String shoutout, String checkinStr, long dataId)
    {
    content.clear();
    String status = buildShoutoutMessage(shoutout, checkinStr);
    // A dataId of -1 means there is no data row to attach to, so nothing is queued.
    if (dataId != -1)
      {
      content.put(StatusUpdates.DATA_ID, dataId);
      content.put(StatusUpdates.STATUS, status);
      // The resource package tells the provider which app's resources the label and icon ids in
      // the next lines belong to.
      content.put(StatusUpdates.STATUS_RES_PACKAGE, "org.tornerex.program.android.sync.foursquare");
      content.put(StatusUpdates.STATUS_LABEL, context.getString(R.string.status_label));
      content.put(StatusUpdates.STATUS_ICON, R.drawable.small_icon);
      // Status timestamps use milliseconds, unlike the check-in times in seconds.
      content.put(StatusUpdates.STATUS_TIMESTAMP, System.currentTimeMillis());
      }

    if (this.content.size() > 0)
      {
      // Status updates have their own table, so this bypasses addInsertOperation(), which would
      // target Data and add RAW_CONTACT_ID.
      operationBuilder = addInsertOperation(addCallerIsSyncAdapterParameter(ContactsContract.StatusUpdates.CONTENT_URI), this.yield);
      operationBuilder.withValues(this.content);
      this.yield = false;
      batchOperation.add(operationBuilder.build());
      }

    return this;
    }

  public ContactOperations addTwitter(String twitter)
    {
    content.clear();
    if (twitter != null && !twitter.equals(""))
      {
      content.put(ContactsContract.Data.DATA1, twitter);
      content.put(ContactsContract.Data.DATA2, Im.TYPE_HOME);
      content.put(ContactsContract.Data.DATA5, Im.PROTOCOL_CUSTOM);
      content.put(ContactsContract.Data.DATA6, "Twitter");
      content.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
      addInsertOperation();
      }
    return this;
    }

  /**
   * Method that will update a contact given a raw contact URI
   * @param rawContactUri URI representing the raw contact that needs to be updated
   */
  public void addUpdateOperation(Uri rawContactUri)
    {
    // Sends whatever content currently holds, so callers clear and fill it first; RAW_CONTACT_ID
    // is not added, as the URI already picks the row.
    operationBuilder = addUpdateOperation(rawContactUri, this.yield).withValues(content);
    this.yield = false;
    batchOperation.add(operationBuilder.build());
    }

  public ContactOperations addUserId(long userId)
    {
    content.clear();
    // Any non-negative id, 0 included, is stored; negative values mean no id.
    if (userId >= 0)
      {
      content.put(ContactsContract.Data.DATA1, userId);
      content.put(ContactsContract.Data.DATA14, context.getString(R.string.label_userId));
      content.put(ContactsContract.Data.MIMETYPE, UserIdData.CONTENT_ITEM_TYPE);
      addInsertOperation();
      }
    return this;
    }

  /**
   * creates an instance setup for inserting a new contact
   * @param context the context
   * @param userId the ID of the user to be added to the phone as a contact
   * @param name the account name associated with the new contact
   * @param batchOperations reference to the batch operation list
   * @return instance of ContactOperations (for chaining methods)
   */
  public static ContactOperations createNewContact(Context context, int userId, String name, BatchOperation batchOperations)
    {
    // Queues the raw-contact insert at once; data rows added through the returned instance then
    // refer back to it.
    return new ContactOperations(context, userId, name, batchOperations);
    }

  /**
   * creates an instance setup for inserting a new group
   * @param context the context
   * @param groupId the ID of the group
   * @param account the account name
   * @param batchOperations reference to the batch operation list
   * @return instance of ContactOperations
   */
  public static ContactOperations createNewGroup(Context context, int groupId, String account, BatchOperation batchOperations)
    {
    // Queues nothing by itself; call addGroup on the result to insert the group row.
    return new ContactOperations(context, groupId, account, batchOperations, true);
    }

  public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperations)
    {
    // Queues nothing; later data inserts go to the given raw contact id, and updates target the
    // row URIs passed in.
    return new ContactOperations(context, rawContactId, batchOperations);
    }

  public static Uri addCallerIsSyncAdapterParameter(Uri uri)
    {
    // Marks the request as coming from a sync adapter rather than the user, which the contacts
    // provider uses when deciding how to record the change.
    return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

  public static ContentProviderOperation.Builder addDeleteOperation(Uri uri, boolean yield)
    {
    // The yield flag lets the provider yield between operations of a large batch at this point.
    return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

  public static ContentProviderOperation.Builder addInsertOperation(Uri uri, boolean yield)
    {
    // Like addDeleteOperation, but starts an insert; callers attach values themselves.
    return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

  //Builds the message for displaying as shoutout
  public String buildShoutoutMessage(String shoutout, String checkinStr)
    {
    String message = "";
    // Four cases: shoutout "Hi" and check-in "Cafe" give "'Hi' " plus the at resource plus "
    // Cafe"; only "Hi" gives "Hi"; only "Cafe" gives the checked_in_at resource plus " Cafe";
    // neither gives the no_shoutout_message resource. The result is never null.
    if (shoutout == null || shoutout.equals(""))
      {
      // There is no shoutout
      if (checkinStr == null || checkinStr.equals(""))
        {
        // There is no checkin either
        message = context.getString(R.string.no_shoutout_message);
        }
      else
        {
        // There is a checkin
        message = context.getString(R.string.checked_in_at) + " " + checkinStr;
        }
      }
    else
      {
      // There is a shoutout
      if (checkinStr == null || checkinStr.equals(""))
        {
        // There is no checkin
        message = shoutout;
        }
      else
        {
        // There is a checkin
        message = "'" + shoutout + "' " + context.getString(R.string.at) + " " + checkinStr;
        }

      }
    return message;
    }

  /**
   * converts a phone number to a custom label
   * @param phone the number to store
   * @param rawContactUri URI of the row to update
   */
  public ContactOperations convertPhoneToCustom(String phone, Uri rawContactUri)
    {
    // Rewrites an existing phone row to the custom type and label; the number is not checked for
    // null or empty here.
    content.clear();
    content.put(Phone.NUMBER, phone);
    content.put(Phone.TYPE, Phone.TYPE_CUSTOM);
    content.put(Phone.LABEL, context.getString(R.string.label_phone));
    addUpdateOperation(rawContactUri);
    return this;
    }

  public ContactOperations convertHomeCityToCustom(String homeCity, Uri rawContactUri)
    {
    content.clear();
    content.put(ContactsContract.Data.DATA1, homeCity);
    content.put(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
    content.put(ContactsContract.Data.DATA3, context.getString(R.string.label_homecity));
    // homeCity must not be null, since indexOf is called on it unguarded; the comma split matches
    // addHomeCity.
    int commaIndex = homeCity.indexOf(',');

    if (commaIndex > 0)
      {
      String firstPart = homeCity.substring(0, commaIndex);
      content.put(ContactsContract.Data.DATA7, firstPart);
      String secondPart = homeCity.substring(commaIndex + 1).trim();
      content.put(ContactsContract.Data.DATA10, secondPart);
      }
    // Unlike addHomeCity, no MIMETYPE is written, since the row at rawContactUri already exists.
    addUpdateOperation(rawContactUri);
    return this;
    }

  public ContactOperations deletePhoto(Uri rawContactUri)
    {
    // Removes whatever row the URI names; nothing checks that it is a photo row.
    addDeleteOperation(rawContactUri);
    return this;

    }

  /**
   * downloads a photo, shrinking it to 150x150 if it is bigger
   * @param photoURL URL where photo is located
   * @return byte array containing photo data, or null if it could not be loaded
   */
  public byte[] downloadPhoto(URL photoURL)
    {
    // Null and empty URLs return null before any network access.
    if (photoURL == null || photoURL.toString().equals(""))
      {
      return null;
      }

    boolean success = false;
    // The array always holds the bytes read so far plus a spare 1000-byte window at its end, and
    // each read fills that window starting just after the data already read.
    byte[] photoBytes = new byte[1000];
    try
      {
      InputStream is = photoURL.openStream();
      int len = is.read(photoBytes, photoBytes.length - 1000, 1000);
      //reads in the photo until the end of file is reached
      while (len > 0)
        {
        // Grows by the bytes just read so the window stays past them: reads of 1000 and then 300
        // bytes take the array from 1000 to 2000 to 2300.
        int totalLength = photoBytes.length + len;
        photoBytes = ArrayResizer.resize(photoBytes, totalLength);
        len = is.read(photoBytes, photoBytes.length - 1000, 1000);
        }

      is.close();
      // Drops the unused trailing window, so the 2300-byte example is cut to the 1300 bytes
      // actually read.
      photoBytes = ArrayResizer.resize(photoBytes, (photoBytes.length - 1000));

      // A null bitmap means the bytes are not a decodable image; success stays false and null is
      // returned.
      Bitmap jpg = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

      if (jpg != null)
        {
        // Resize to 150x150 if bigger

        int width = jpg.getWidth();
        int height = jpg.getHeight();

        // If either side exceeds 150 the image becomes exactly 150x150, so aspect ratio is not
        // kept; smaller images keep their original downloaded bytes.
        if (height > 150 || width > 150)
          {
          height = 150;
          width = 150;

          jpg = Bitmap.createScaledBitmap(jpg, width, height, true);

          // convert image to byte[]
          ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
          // Only resized images are re-encoded, as JPEG at quality 75.
          jpg.compress(Bitmap.CompressFormat.JPEG, 75, photoStream);
          photoBytes = photoStream.toByteArray();
          }

        // Reached only after a successful decode; any Throwable from opening, reading or scaling
        // skips it.
        success = true;
        }
      } catch (Throwable t)
      {
      // the photo could not be loaded
      }

    if (success)
      {
      return photoBytes;
      } 
    else
      {
      return null;
      }

    }

  // Formats a date for a status message
  public String formatTimestamp(Calendar calendar)
    {

    String message = "";
    // Set time
    int displayHour = calendar.get(Calendar.HOUR);
    // Calendar.HOUR runs 0 to 11, so midnight and noon show as 12 instead of 0.
    if (displayHour == 0)
      {
      displayHour = 12;
      }
    message += displayHour + ":";

    int minute = calendar.get(Calendar.MINUTE);

    // Pads minutes below ten, so 14:05 is written "2:05" and not "2:5".
    if (minute < 10)
      {
      message += "0";
      }

    message += minute;

    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // HOUR_OF_DAY decides am or pm because HOUR alone cannot tell 2:00 from 14:00.
    if (hour >= 12)
      {
      message += context.getString(R.string.time_pm) + " ";
      } 
    else
      {
      message += context.getString(R.string.time_am) + " ";
      }

    // Set day of week
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

    // Day and month names come from resources rather than Locale formatting.
    if (dayOfWeek == Calendar.MONDAY)
      {
      message += context.getString(R.string.day_monday) + " ";
      }
    else if (dayOfWeek == Calendar.TUESDAY)
      {
      message += context.getString(R.string.day_tuesday) + " ";
      }
    else if (dayOfWeek == Calendar.WEDNESDAY)
      {
      message += context.getString(R.string.day_wednesday) + " ";
      }
    else if (dayOfWeek == Calendar.THURSDAY)
      {
      message += context.getString(R.string.day_thursday) + " ";
      }
    else if (dayOfWeek == Calendar.FRIDAY)
      {
      message += context.getString(R.string.day_friday) + " ";
      }
    else if (dayOfWeek == Calendar.SATURDAY)
      {
      message += context.getString(R.string.day_saturday) + " ";
      }
    else if (dayOfWeek == Calendar.SUNDAY)
      {
      message += context.getString(R.string.day_sunday) + " ";
      }

    int day = calendar.get(Calendar.DAY_OF_MONTH);
    message += day;

    // Suffixes follow English ordinals; 11, 12 and 13 fall to the th case because only 1, 21 and
    // 31 and the listed 2s and 3s are matched.
    if (day == 1 || day == 21 || day == 31)
      {
      message += context.getString(R.string.day_suffix_st) + " ";
      }
    else if (day == 2 || day == 22)
      {
      message += context.getString(R.string.day_suffix_nd) + " ";
      }
    else if (day == 3 || day == 23)
      {
      message += context.getString(R.string.day_suffix_rd) + " ";
      }
    else
      {
      message += context.getString(R.string.day_suffix_th) + " ";
      }

    // Set month
    int month = calendar.get(Calendar.MONTH);

    // Calendar.MONTH is zero-based and is compared against the Calendar constants, not against 1
    // to 12.
    if (month == Calendar.JANUARY)
      {
      message += context.getString(R.string.month_january) + " ";
      }
    else if (month == Calendar.FEBRUARY)
      {
      message += context.getString(R.string.month_february) + " ";
      }
    else if (month == Calendar.MARCH)
      {
      message += context.getString(R.string.month_march) + " ";
      }
    else if (month == Calendar.APRIL)
      {
      message += context.getString(R.string.month_april) + " ";
      }
    else if (month == Calendar.MAY)
      {
      message += context.getString(R.string.month_may) + " ";
      }
    else if (month == Calendar.JUNE)
      {
      message += context.getString(R.string.month_june) + " ";
      }
    else if (month == Calendar.JULY)
      {
      message += context.getString(R.string.month_july) + " ";
      }
    else if (month == Calendar.AUGUST)
      {
      message += context.getString(R.string.month_august) + " ";
      }
    else if (month == Calendar.SEPTEMBER)
      {
      message += context.getString(R.string.month_september) + " ";
      }
    else if (month == Calendar.OCTOBER)
      {
      message += context.getString(R.string.month_october) + " ";
      }
    else if (month == Calendar.NOVEMBER)
      {
      message += context.getString(R.string.month_november) + " ";
      }
    else if (month == Calendar.DECEMBER)
      {
      message += context.getString(R.string.month_december) + " ";
      }

    // Set year
    message += calendar.get(Calendar.YEAR);

    return message;
    }

  /**
   * updates the check-in if its text or time differs from the old values
   * @param checkin new check-in text
   * @param oldCheckin old check-in text
   * @param checkinTime new check-in time, in seconds
   * @param oldCheckinTime old check-in time, in seconds
   * @param checkinTimeZone time zone of the check-in
   * @param rawContactUri URI of the row to update
   */
  public ContactOperations updateCheckin(String checkin, String oldCheckin, long checkinTime, long oldCheckinTime, String checkinTimeZone, Uri rawContactUri)
    {
    // The check-in text and time are written together, and DATA1 combines them, so a change to
    // either field rewrites the rest.
    content.clear();
    String message = "";

    // Separate fields mean I have to detect if any of them changed, and if so, update all of them
    if (oldCheckin == null || (checkin != null && !checkin.equals(oldCheckin)))
      {
      // Check-in text changed
      content.put(ContactsContract.Data.DATA2, checkin);
      message += checkin;
      }

    // Also entered when only the text changed, so DATA1 always gets a freshly formatted time; with
    // text and time both unchanged, content stays empty and no update is queued.
    if (checkinTime != oldCheckinTime || !message.equals(""))
      {
      // Either the time changed, or the check-in text changed (so regenerate the time in a nice format)
      content.put(ContactsContract.Data.SYNC1, checkinTime);

      Calendar calendar = Calendar.getInstance();

      TimeZone tzone = TimeZone.getTimeZone(checkinTimeZone);
      if (tzone != null)
        {
        calendar.setTimeZone(tzone);
        }

      // As in addCheckin, seconds are converted to milliseconds.
      calendar.setTimeInMillis(checkinTime * 1000);

      if (message.equals(""))
        {
        // Only the time changed, so the unchanged text is rewritten too in order to rebuild the
        // combined message.
        content.put(ContactsContract.Data.DATA2, checkin);
        message += checkin;
        }
      message += " at " + formatTimestamp(calendar);
      }

    if (!message.equals(""))
      {
      // Update the aggregate message
      content.put(ContactsContract.Data.DATA1, message);
      }

    // An empty content means neither field changed, so no update is queued.
    if (content.size() > 0)
      {
      addUpdateOperation(rawContactUri);
      }

    return this;
    }

  public ContactOperations updateEmail(String newEmail, String oldEmail, Uri rawContactUri)
    {
    // Requires both values non-null and different; a null on either side leaves the row untouched.
    // The same rule holds for the other field updates below.
    if (newEmail != null && oldEmail != null && !newEmail.equals(oldEmail))
      {
      content.clear();
      content.put(ContactsContract.Data.DATA1, newEmail);
      addUpdateOperation(rawContactUri);
      }
    return this;

    }

  public ContactOperations updateFacebook(String facebook, String oldFacebook, Uri rawContactUri)
    {
    if (facebook != null && oldFacebook != null && !facebook.equals(oldFacebook))
      {
      content.clear();
      content.put(ContactsContract.Data.DATA1, facebook);
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public ContactOperations updateGender(String newGender, String oldGender, Uri rawContactUri)
    {
    if (newGender != null && oldGender != null && !newGender.equals(oldGender))
      {
      content.clear();
      content.put(ContactsContract.Data.DATA1, newGender);
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public ContactOperations updateHomeCity(String homeCity, String oldCity, Uri rawContactUri)
    {
    content.clear();
    // The shared content is cleared even when nothing changes, and the size check below then
    // queues nothing.
    if (homeCity != null && oldCity != null && !homeCity.equals(oldCity))
      {
      content.put(ContactsContract.Data.DATA1, homeCity);
      int commaIndex = homeCity.indexOf(',');

      // Same comma split as addHomeCity: DATA7 gets the part before the first comma and DATA10 the
      // trimmed rest.
      if (commaIndex > 0)
        {
        String firstPart = homeCity.substring(0, commaIndex);
        content.put(ContactsContract.Data.DATA7, firstPart);
        String secondPart = homeCity.substring(commaIndex + 1).trim();
        content.put(ContactsContract.Data.DATA10, secondPart);
        }
      }
    if (content.size() > 0)
      {
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public ContactOperations updateName(String newFirstName, String oldFirstName, String newLastName, String oldLastName, Uri rawContactUri)
    {
    content.clear();
    // Each name part is written only if it changed, so one update may carry the given name, the
    // family name, both, or be skipped.
    if (newFirstName != null && oldFirstName != null && !newFirstName.equals(oldFirstName))
      {
      content.put(StructuredName.GIVEN_NAME, newFirstName);
      }
    if (newLastName != null && oldLastName != null && !newLastName.equals(oldLastName))
      {
      content.put(StructuredName.FAMILY_NAME, newLastName);
      }
    if (content.size() > 0)
      {
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public ContactOperations updatePhone(String newPhone, String oldPhone, Uri rawContactUri)
    {
    if (newPhone != null && oldPhone != null && !newPhone.equals(oldPhone))
      {
      content.clear();
      content.put(Phone.NUMBER, newPhone);
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public ContactOperations updatePhoto(URL photoUri, Uri rawContactUri)
    {
    if (photoUri != null && !photoUri.toString().equals(""))
      {
      content.clear();

      // Downloads on every call with no comparison to the stored image, so a successful download
      // always rewrites DATA15.
      byte[] photoBytes = downloadPhoto(photoUri);

      if (photoBytes != null && photoBytes.length > 0)
        {
        content.put(ContactsContract.Data.DATA15, photoBytes);
        addUpdateOperation(rawContactUri);
        }
      }
    return this;
    }

  //Updates the Shoutout (a status update)
  public ContactOperations updateStatus(String shoutout, String oldStatus, String checkinStr, Uri rawContactUri)
    {
    content.clear();
    String status = buildShoutoutMessage(shoutout, checkinStr);

    // buildShoutoutMessage never returns null, so this branch splits on oldStatus alone: null old
    // text always writes; otherwise only a change writes.
    if (status != null && oldStatus != null)
      {
      if (!status.equals(oldStatus))
        {
        // Only update if it changed
        content.put(ContactsContract.Data.DATA1, status);
        addUpdateOperation(rawContactUri);
        }
      } 
    else
      {
      // The old message is NULL, so just add a new one
      content.put(ContactsContract.Data.DATA1, status);
      addUpdateOperation(rawContactUri);
      }

    return this;
    }

  public ContactOperations updateStatusIcon(String shoutout, String oldStatus, String checkinStr, long dataId)
    {

    String status = buildShoutoutMessage(shoutout, checkinStr);

    // The null check on oldStatus matches updateStatus; a change or a missing old status queues a
    // fresh status row through addStatusIcon instead of updating one.
    if (status != null && oldStatus != null)
      {
      if (!status.equals(oldStatus))
        {
        // Only update if it changed
        return addStatusIcon(shoutout, checkinStr, dataId);
        }
      } 
    else
      {
      // The old message is NULL, so just add a new one
      return addStatusIcon(shoutout, checkinStr, dataId);
      }

    return this;
    }

  public ContactOperations updateTwitter(String twitter, String oldTwitter, Uri rawContactUri)
    {
    if (twitter != null && oldTwitter != null && !twitter.equals(oldTwitter))
      {
      content.clear();
      content.put(ContactsContract.Data.DATA1, twitter);
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public ContactOperations updateUserId(long newUserId, long oldUserId, Uri rawContactUri)
    {
    // Negative ids mean unknown; both ids must be non-negative and differ before the row is
    // updated.
    if (newUserId >= 0 && oldUserId >= 0 && newUserId != oldUserId)
      {
      content.clear();
      content.put(ContactsContract.Data.DATA1, newUserId);
      addUpdateOperation(rawContactUri);
      }
    return this;
    }

  public static ContentProviderOperation.Builder addUpdateOperation(Uri uri, boolean yield)
    {
    // Same as the insert and delete helpers but builds an update, which changes only the columns
    // present in the values attached later.
    return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

  }
