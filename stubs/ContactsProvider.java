/*
 * Stand-in for Android's contacts provider, which Robolectric does not have: a small
 * SQLite-backed ContentProvider that the tests register under ContactsContract.AUTHORITY. It
 * answers only the URIs, columns and selections that the app uses: raw contacts, their data rows
 * (queried with their raw contact's account), a raw contact's entity rows, groups and status
 * updates.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;

public class ContactsProvider extends ContentProvider {

    static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_ENTITY = 3, DATA = 4, DATA_ROW = 5,
            GROUPS = 6, STATUS_UPDATES = 7;

    static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uris.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        uris.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        uris.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
        uris.addURI(ContactsContract.AUTHORITY, "data", DATA);
        uris.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
        uris.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        uris.addURI(ContactsContract.AUTHORITY, "status_updates", STATUS_UPDATES);
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The null name keeps this stub's database in memory, so its rows last only as long as
        // this provider instance, unlike Android's contacts provider, which keeps contacts on
        // disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceid TEXT,"
                        + " account_type TEXT, account_name TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data15 BLOB, data_sync1 TEXT");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, account_type, account_name FROM data"
                        + " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
                db.execSQL("CREATE VIEW entities AS SELECT _id AS data_id, data.* FROM data");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                        + " account_name TEXT, title TEXT, notes TEXT, group_visible INTEGER, should_sync INTEGER)");
                db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, status TEXT,"
                        + " status_res_package TEXT, status_label INTEGER, status_icon INTEGER, status_ts INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table that a URI names, for inserts and queries. */
    static String table(Uri uri) {
        switch (uris.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                return "raw_contacts";
            case RAW_CONTACT_ENTITY:
                return "entities";
            case DATA:
            case DATA_ROW:
                return "data";
            case GROUPS:
                return "groups";
            case STATUS_UPDATES:
                return "status_updates";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The column that narrows a selection to the row or raw contact that the URI names, if it names one. */
    static String idColumn(Uri uri) {
        switch (uris.match(uri)) {
            case RAW_CONTACT_ENTITY:
                return "raw_contact_id";
            case RAW_CONTACT:
            case DATA_ROW:
                return "_id";
            default:
                return null;
        }
    }

    static String where(Uri uri, String selection) {
        String column = idColumn(uri);
        if (column == null) {
            return selection;
        }
        return selection == null ? column + "=?" : "(" + selection + ") AND " + column + "=?";
    }

    static String[] arguments(Uri uri, String[] selectionArgs) {
        if (idColumn(uri) == null) {
            return selectionArgs;
        }
        String id = uri.getPathSegments().get(1);
        String[] arguments = selectionArgs == null ? new String[0] : selectionArgs;
        arguments = Arrays.copyOf(arguments, arguments.length + 1);
        arguments[arguments.length - 1] = id;
        return arguments;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Data rows are read with their raw contact's account columns.
        String table = uris.match(uri) == DATA ? "data_view" : table(uri);
        return db.query(table, projection, where(uri, selection), arguments(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A status update replaces the one for the same data row.
        long id = db.insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting a raw contact here removes its row and its data rows at once, unlike Android's
        // provider, which only marks the raw contact deleted unless the caller is a sync adapter.
        if (uris.match(uri) == RAW_CONTACT) {
            db.delete("data", "raw_contact_id=?", arguments(uri, null));
        }
        return db.delete(table(uri), where(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, unlike Android's contacts provider, which returns
        // the MIME type of the rows that a URI names.
        return null;
    }
}
