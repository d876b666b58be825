/*
 * Keeps parcels, addresses and drop-off points in one SQLite database behind content URIs, and
 * notifies observers after each write so that cursors registered on those URIs can refresh. Each
 * URI maps to a code: half the code picks the table and its parity tells a whole table from a
 * single row. where and whereArgs turn a row URI into an extra _id condition, and query, update
 * and delete all share them. A separate URI returns the count of parcels with unread updates.
 */
package fr.dalnovik.tnt.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import fr.dalnovik.tnt.entities.Parcel;

/**
 * Local store of the saved parcels, their addresses and drop-off points. URI codes: table index
 * times two, plus one for a single row (/table/#).
 */
public class LocalDataProvider extends ContentProvider {

	private static final String AUTHORITY = "fr.dalnovik.tnt.localdataprovider";
	private static final String[] TABLES = { "parcel", "address", "dropoffpoint" };
	private static final int UNREAD_COUNT = 6;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Codes: parcel gets 0 and 1, address 2 and 3, dropoffpoint 4 and 5; 6 is left for the
			// unread count, so adding a table means moving that code.
			sMatcher.addURI(AUTHORITY, TABLES[i], i * 2);
			sMatcher.addURI(AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
		}
		sMatcher.addURI(AUTHORITY, "parcelUnreadCount", UNREAD_COUNT);
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "local.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dates are epoch milliseconds; receiver, sender and dropOffPoint hold row ids.
			db.execSQL("CREATE TABLE parcel (_id INTEGER PRIMARY KEY, arrivalCenter TEXT, arrivalCenterPEX TEXT,"
					+ " arrivalDate INTEGER, currentStep INTEGER, currentStepVariant INTEGER, accountNumber TEXT,"
					+ " dropOffPoint INTEGER, longStatus TEXT, name TEXT, consignmentNumber TEXT, primaryPODUrl TEXT,"
					+ " processCenter TEXT, processCenterPEX TEXT, processDate INTEGER, receiver INTEGER,"
					+ " requestDate INTEGER, deliveryDepartureDate INTEGER, deliveryDepartureCenter TEXT,"
					+ " deliveryDate INTEGER, sender INTEGER, service TEXT, shortStatus TEXT, statusCode TEXT,"
					+ " unreadCount INTEGER, oldStep INTEGER)");
			db.execSQL("CREATE TABLE address (_id INTEGER PRIMARY KEY, name TEXT, address1 TEXT, address2 TEXT,"
					+ " zipCode TEXT, city TEXT, country TEXT, department TEXT)");
			db.execSQL("CREATE TABLE dropoffpoint (_id INTEGER PRIMARY KEY, name TEXT, address TEXT,"
					+ " zipCode TEXT, city TEXT, xETTCode TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/** Adds the row id of a /table/# URI to the selection, as its first argument. */
	private static String where(int match, String selection) {
		if (match % 2 == 0) {
			return selection;
		}
		// Example: /parcel/12 with selection "name = ?" and args {"Colis"} gives "_id = ? AND
		// (name = ?)" with {"12", "Colis"}. The brackets keep an OR in the caller's selection from
		// escaping the id test.
		return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (match % 2 == 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// The id goes first to match the "_id = ?" that where puts first, so the two methods must
		// keep the same order.
		args[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c;
		if (match == UNREAD_COUNT) {
			// The count row ignores projection, selection and sort order.
			c = db.rawQuery("SELECT COUNT(*) AS _count FROM parcel WHERE unreadCount > 0", null);
			// The count cursor watches Parcel.CONTENT_URI instead of its own URI, so a change
			// notified there also refreshes the count.
			uri = Parcel.CONTENT_URI;
		} else {
			// Only the parcel table codes, 0 and 1, get a default order.
			if (sortOrder == null && match < 2) {
				sortOrder = Parcel.DEFAULT_SORT_ORDER;
			}
			c = db.query(TABLES[match / 2], projection, where(match, selection),
					whereArgs(match, uri, selectionArgs), null, null, sortOrder);
		}
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The row URI is built even when insert returns -1, which SQLiteDatabase returns on
		// failure.
		long id = mHelper.getWritableDatabase().insert(TABLES[match(uri) / 2], null, values);
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().update(TABLES[match / 2], values, where(match, selection),
				whereArgs(match, uri, selectionArgs));
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = mHelper.getWritableDatabase().delete(TABLES[match / 2], where(match, selection),
				whereArgs(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
