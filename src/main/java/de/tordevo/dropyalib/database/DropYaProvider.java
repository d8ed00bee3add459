/*
 * Serves the app's SQLite database through one content authority, mapping each table path, bare or
 * followed by one id segment, to a match code via a static UriMatcher. Every read and write method
 * takes the database from the DropDatenbank built in onCreate, switches on the match code to pick
 * a table and an optional key filter, runs the statement, then notifies observers of the URI.
 * Inserts use replace, except for activities, so a row with a conflicting key is swapped rather
 * than rejected. Queries on drops_with_attachments and drops_from_receiver join the drops table
 * with other tables and group the rows by drop id.
 */
package de.tordevo.dropyalib.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.tordevo.dropyalib.DropYaConfig;

public class DropYaProvider extends ContentProvider {
	/**
	 * Static initializers run in textual order, so this must stay above BASE_CONTENT_URI and the
	 * static block, which both read it.
	 */
	public static final String CONTENT_AUTHORITY = selectAuthority();
	public static final String PATH_DROPS = "drops";
	public static final String PATH_DROPS_WITH_ATTACHMENTS = "drops_with_attachments";
	public static final String PATH_DROPS_FROM_RECEIVER = "drops_from_receiver";
	public static final String PATH_FRIENDS = "friends";
	public static final String PATH_ATTACHMENTS ="attachments";
	public static final String PATH_ACTIVITIES ="activities";

	public static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ CONTENT_AUTHORITY);
	/**
	 * The literal "drops" equals PATH_DROPS, so this URI is the one the matcher maps to DROPS.
	 */
	public static final Uri DROPS_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath("drops").build();
	public static final Uri DROPS_WITH_ATTACHMENTS_URI = BASE_CONTENT_URI
			.buildUpon().appendPath(PATH_DROPS_WITH_ATTACHMENTS).build();
	
	public static final Uri DROPS_FROM_RECEIVER_URI = BASE_CONTENT_URI
	.buildUpon().appendPath(PATH_DROPS_FROM_RECEIVER).build();
	public static final Uri FRIENDS_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH_FRIENDS).build();
	public static final Uri ATTACHMENTS_URI = BASE_CONTENT_URI.buildUpon()
	.appendPath(PATH_ATTACHMENTS).build();
	public static final Uri ACTIVITIES_URI = BASE_CONTENT_URI.buildUpon()
	.appendPath(PATH_ACTIVITIES).build();


	private final static int DROPS = 100;
	private final static int DROPS_ID = 101;
	private final static int DROPS_WITH_ATTACHMENTS = 102;
	private final static int DROPS_WITH_ATTACHMENTS_ID = 103;
	private final static int FRIENDS = 104;
	private final static int FRIENDS_ID = 105;
	private final static int ATTACHMENTS = 106;
	private final static int ATTACHMENTS_ID = 107;
	private final static int ACTIVITIES = 108;
	private final static int ACTIVITIES_ID = 109;
	private final static int DROPS_FROM_RECEIVER = 110;
	private final static int DROPS_FROM_RECEIVER_ID = 111;


	private static final UriMatcher uriMatcher;

	/**
	 * Set only in onCreate, which the platform calls before any other method below uses it.
	 */
	private DropDatenbank mDropDatenbank;

	/**
	 * @return Uri authority
	 */
	private static String selectAuthority() {
		return "de.tordevo.dropya";
	}

	/**
	 * Init the UriMatcher for different Uris
	 */
	static {
		// match returns NO_MATCH for any URI not registered here; "*" matches one segment of any
		// text, so ids need not be numeric.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(CONTENT_AUTHORITY, "drops", DROPS);
		uriMatcher.addURI(CONTENT_AUTHORITY, "drops/*", DROPS_ID);
		uriMatcher.addURI(CONTENT_AUTHORITY, "drops_with_attachments",
				DROPS_WITH_ATTACHMENTS);
		uriMatcher.addURI(CONTENT_AUTHORITY,
				"drops_with_attachments/*", DROPS_WITH_ATTACHMENTS_ID);
		uriMatcher.addURI(CONTENT_AUTHORITY,
		"drops_from_receiver", DROPS_FROM_RECEIVER);
		uriMatcher.addURI(CONTENT_AUTHORITY,
				"drops_from_receiver/*", DROPS_FROM_RECEIVER_ID);
		uriMatcher.addURI(CONTENT_AUTHORITY, "friends", FRIENDS);
		uriMatcher.addURI(CONTENT_AUTHORITY, "friends/*", FRIENDS_ID);
		uriMatcher.addURI(CONTENT_AUTHORITY, "attachments", ATTACHMENTS);
		uriMatcher.addURI(CONTENT_AUTHORITY, "attachments/*", ATTACHMENTS_ID);
		uriMatcher.addURI(CONTENT_AUTHORITY, "activities", ACTIVITIES);
		uriMatcher.addURI(CONTENT_AUTHORITY, "activities/*", ACTIVITIES_ID);
	}

	public DropYaProvider() {
	}

	@Override
	public boolean onCreate() {
		mDropDatenbank = new DropDatenbank(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String output = "";
		switch (uriMatcher.match(uri)) {
		case DROPS:
			output = "vnd.android.cursor.dir/vnd.drop";
			break;
		case DROPS_WITH_ATTACHMENTS:
			output = "vnd.android.cursor.dir/vnd.drop";
			break;
		case DROPS_ID:
			output = "vnd.android.cursor.item/vnd.drop";
			break;
		case DROPS_WITH_ATTACHMENTS_ID:
			output = "vnd.android.cursor.item/vnd.drop";
			break;
		case FRIENDS:
			output = "vnd.android.cursor.dir/vnd.friend";
			break;
		case FRIENDS_ID:
			output = "vnd.android.cursor.item/vnd.friend";
			break;
		case ATTACHMENTS:
			output = "vnd.android.cursor.dir/vnd.attachment";
			break;
		case ATTACHMENTS_ID:
			output = "vnd.android.cursor.item/vnd.attachment";
			break;
		case ACTIVITIES:
			output = "vnd.android.cursor.dir/vnd.activity";
			break;
		case ACTIVITIES_ID:
			output = "vnd.android.cursor.item/vnd.activity";
			break;
		case DROPS_FROM_RECEIVER:
			output = "vnd.android.cursor.dir/vnd.drop";
			break;
		case DROPS_FROM_RECEIVER_ID:
			output = "vnd.android.cursor.item/vnd.drop";
			break;
		default:
			throw new IllegalArgumentException("Unsopported URI: " + uri);
		}
		return output;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase sqlDB = mDropDatenbank.getWritableDatabase();
		// -1 is what insert and replace return on failure, so a failed write and an unmatched URI
		// both end with a null result and no notification.
		long resault = -1;
		Uri newItem = null;
		Uri baseUri = null;
		int uriPre = uriMatcher.match(uri);
		switch (uriPre) {
		case DROPS_FROM_RECEIVER:
			// replace runs INSERT OR REPLACE, so a row whose key already exists is overwritten
			// rather than causing an error.
			resault = sqlDB.replace("drop_receiver",
					null, values);
			baseUri = DROPS_FROM_RECEIVER_URI;
			break;
		case DROPS:
			resault = sqlDB.replace("drops",
					null, values);
			baseUri = DROPS_URI;
			break;
		case FRIENDS:
			resault = sqlDB.replace("user",
					null, values);
			
			baseUri = FRIENDS_URI;
			break;
		case ATTACHMENTS:
			resault = sqlDB.replace("attachment",
					null, values);
			baseUri = ATTACHMENTS_URI;
			break;
		case ACTIVITIES:
			// Plain insert: a key conflict here returns -1 instead of replacing the existing row.
			resault = sqlDB.insert(
					"activities", null, values);
			baseUri = ACTIVITIES_URI;
			break;
		}
		if (resault > -1) {
			newItem = ContentUris.withAppendedId(baseUri, resault);
			getContext().getContentResolver().notifyChange(newItem, null);
		}
		return newItem;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mDropDatenbank.getWritableDatabase();
		int match = uriMatcher.match(uri);
		int result = 0;
		// Stays null for the collection code DROPS, and the fallback after the switch then uses
		// the caller's selection.
		String where = null;
		String table = null;
		switch (match) {
		case FRIENDS_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "user._id="+where + (!TextUtils.isEmpty(selection) ? " AND ("
					+ selection + ')' : "");
			table = "user";
			break;
		case ATTACHMENTS_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "attachment.attachmentid="
					+ where + (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : "");
			table = "attachment";
			break;
		case ACTIVITIES_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "activities._id="
					+ where + (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : "");
			table = "activities";
			break;
		case DROPS_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "drops._id="+where + (!TextUtils.isEmpty(selection) ? " AND ("
					+ selection + ')' : "");
			table = "drops";
			break;
		case DROPS:
			table = "drops";
			break;
		}
		// With no selection, the literal 1 is true for every row, so the update affects the whole
		// table.
		if (where == null) {
			where = selection == null ? "1" : selection;
		}
		result = db.update(table,
				values, where, selectionArgs);

		// Notifies the requested URI even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDropDatenbank.getWritableDatabase();
		int match = uriMatcher.match(uri);
		int result = 0;
		String where = null;
		String table = null;
		// Collection codes set only the table; the _ID codes also add a key filter joined to the
		// caller's selection with AND.
		switch (match) {
		case DROPS_FROM_RECEIVER:
			table = "drop_receiver";
			break;
		case FRIENDS:
			table = "user";
			break;
		case ATTACHMENTS:
			table = "attachment";
			break;
		case ACTIVITIES:
			table = "activities";
			break;
		case FRIENDS_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "user._id="+where + (!TextUtils.isEmpty(selection) ? " AND ("
					+ selection + ')' : "");
			table = "user";
			break;
		case DROPS_FROM_RECEIVER_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "drop_receiver.dropid="
					+ where + (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : "");
			table = "drop_receiver";
			break;
		case ATTACHMENTS_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "attachment.attachmentid="
					+ where + (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : "");
			table = "attachment";
			break;
		case ACTIVITIES_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "activities._id="
					+ where + (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : "");
			table = "activities";
			break;
		case DROPS_ID:
			where = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
			where = "drops._id="+where + (!TextUtils.isEmpty(selection) ? " AND ("
					+ selection + ')' : "");
			table = "drops";
			break;
		case DROPS:
			table = "drops";
			break;
		}
		// As in update, a missing selection becomes 1, so deleting a collection URI without a
		// selection clears the whole table.
		if (where == null) {
			where = selection == null ? "1" : selection;
		}
		result = db.delete(table,
				where, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase sqlDB = mDropDatenbank.getWritableDatabase();
		int uriPre = uriMatcher.match(uri);
		// One transaction groups all rows: an exception before setTransactionSuccessful makes
		// endTransaction roll back every row written so far.
		sqlDB.beginTransaction();
		try {
			switch (uriPre) {
			case DROPS:
				for (ContentValues value : values) {
					// replace lets a repeated _id in the batch overwrite the earlier row instead
					// of failing.
					sqlDB.replace("drops",
							null, value);
					DropYaConfig.Log("inserted Drop "+value.getAsString("_id"));
				}
				break;
				case DROPS_FROM_RECEIVER:
					for (ContentValues value : values) {
						sqlDB.replace("drop_receiver",
								null, value);
						DropYaConfig.Log("inserted drop_receiver "+value.getAsString("userid"));
					}
					break;
			case ATTACHMENTS:
				for (ContentValues value : values) {
				sqlDB.replace("attachment",
						null, value);
				DropYaConfig.Log("inserted attachment "+value.getAsString("attachmentid"));
			}
			}
			sqlDB.setTransactionSuccessful();
			} finally {
		    sqlDB.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the number of values supplied, not the number of rows written; an unmatched URI
		// writes nothing but still returns this count.
		return values.length;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase sqlDB;
		// If the writable database cannot be opened, the readable one is enough for a query.
		try {
			sqlDB = mDropDatenbank.getWritableDatabase();
		} catch (SQLiteException exception) {
			sqlDB = mDropDatenbank.getReadableDatabase();
		}
		String groupBy = null;
		String having = null;
		SQLiteQueryBuilder queryBilder = new SQLiteQueryBuilder();
		Cursor result = null;
		switch (uriMatcher.match(uri)) {
		case DROPS_FROM_RECEIVER:
			// Each drop joins with every receiver row and every attachment row, so one drop can
			// produce many joined rows.
			queryBilder.setTables("drops LEFT JOIN drop_receiver on drops._id=drop_receiver.dropid"
					+ " LEFT JOIN attachment on drops._id=attachment.dropid");
			// Grouping on drops._id reduces the joined rows to one result row per drop.
			groupBy = "drops._id";
			break;
		case DROPS_WITH_ATTACHMENTS:
			queryBilder.setTables("drops LEFT OUTER JOIN attachment on drops._id=attachment.dropid");
			groupBy = "_id";
			break;
		case DROPS_WITH_ATTACHMENTS_ID:
			String rowID = uri.getPathSegments().get(1);
			// appendWhere text is ANDed with the caller's selection, and appendWhereEscapeString
			// quotes the id the same way the write methods do.
			queryBilder.appendWhere("drops._id=");
			queryBilder.appendWhereEscapeString(rowID);
			queryBilder.setTables("drops LEFT OUTER JOIN attachment on drops._id=attachment.dropid");
			groupBy = "_id";
			break;
		case DROPS_ID:
			rowID = uri.getPathSegments().get(1);
			queryBilder.appendWhere("drops._id=");
			queryBilder.appendWhereEscapeString(rowID);
			queryBilder.setTables("drops");
			break;
		case DROPS:
			queryBilder.setTables("drops");
			break;
		case ATTACHMENTS:
			queryBilder.setTables("attachment");
			break;
		case ATTACHMENTS_ID:
			rowID = uri.getPathSegments().get(1);
			queryBilder.appendWhere("attachment.attachmentid=");
			queryBilder.appendWhereEscapeString(rowID);
			queryBilder.setTables("attachment");
			break;
		case ACTIVITIES_ID:
			rowID = uri.getPathSegments().get(1);
			queryBilder.appendWhere("activities._id=");
			queryBilder.appendWhereEscapeString(rowID);
			queryBilder.setTables("activities");
			break;
		case ACTIVITIES:
			queryBilder.setTables("activities");
			break;
		case FRIENDS:
			queryBilder.setTables("user");
			break;
		case FRIENDS_ID:
			rowID = uri.getPathSegments().get(1);
			queryBilder.appendWhere("user._id=");
			queryBilder.appendWhereEscapeString(rowID);
			queryBilder.setTables("user");
			break;
		}
		result = queryBilder.query(sqlDB, projection, selection, selectionArgs, groupBy, having,
				sortOrder);
		// The cursor is tied to this URI, so the notifyChange calls made by the write methods
		// reach its observers.
		result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}
}
