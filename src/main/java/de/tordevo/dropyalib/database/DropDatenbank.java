/*
 * Opens the SQLite file drops.db at schema version 2 through SQLiteOpenHelper. On first creation
 * it builds five tables: drops, attachment and drop_receiver, which both reference drops(_id) by
 * dropid, plus user and activities. Attachment and receiver rows use composite primary keys, so a
 * repeated (dropid, attachmentid) or (dropid, userid) pair is a conflict. Any version change
 * rebuilds the schema from scratch.
 */
package de.tordevo.dropyalib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DropDatenbank extends SQLiteOpenHelper {
	private static final String DATENBANK_NAME = "drops.db";
	private static final int DATENBANK_VERSION = 2;
	public DropDatenbank(Context context) {
		super(context, DATENBANK_NAME, null, DATENBANK_VERSION);
	}
	/**
	 * Runs only when the database file does not yet exist. Column names here must match those
	 * written by DropDAO.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE drops ("
				+ "_id INTEGER PRIMARY KEY NOT NULL, "
				+ "text TEXT NOT NULL, "
				+ "sender INTEGER NOT NULL, "
				+ "sender_name TEXT NOT NULL, "
				+ "icon INTEGER NOT NULL, "
				+ "lat REAL NOT NULL, "
				+ "lng REAL NOT NULL, "
				+ "radius INTEGER NOT NULL,"
				+ "valid_from INTEGER,"
				+ "valid_to INTEGER,"
				+ "purpose INTEGER,"
				+ "seen INTEGER,"
				+ "visibility INTEGER,"
				+ "reported INTEGER,"
				+ "receiver TEXT,"
				+ "package INTEGER,"
				+ "read INTEGER,"
				+ "active INTEGER,"
				+ "geohash TEXT"
				+ ");");
		db.execSQL("CREATE TABLE attachment ("
				+ "dropid INTEGER NOT NULL, "
				+ "attachmentid INTEGER NOT NULL, "
				+ "type INTEGER NOT NULL, "
				+ "filename TEXT NOT NULL, "
				+ "PRIMARY KEY (dropid,attachmentid),"
				+ "FOREIGN KEY(dropid) REFERENCES drops(_id)"
				+ ");");
		db.execSQL("CREATE TABLE drop_receiver ("
				+ "dropid INTEGER NOT NULL, "
				+ "userid INTEGER NOT NULL, "
				+ "PRIMARY KEY (dropid,userid),"
				+ "FOREIGN KEY(dropid) REFERENCES drops(_id)"
				+ ");");
		db.execSQL("CREATE TABLE user ("
				+ "_id INTEGER PRIMARY KEY, "
				+ "last_name TEXT NOT NULL, "
				+ "first_name TEXT NOT NULL, " 
				+ "gender INTEGER,"
				+ "email TEXT NOT NULL,"
				+ "birthday TEXT NOT NULL,"
				+ "location TEXT NOT NULL,"
				+ "fbid TEXT,"
				+ "name TEXT NOT NULL,"
				+ "picture INTEGER NOT NULL,"
				+ "status INTEGER NOT NULL"
				+ ");");

		db.execSQL("CREATE TABLE activities ("
			    + "_id INTEGER PRIMARY KEY NOT NULL, "
			    + "object TEXT NOT NULL, "
				+ "action TEXT NOT NULL, "
				+ "item TEXT NOT NULL, "
				+ "timestamp INTEGER"
				+ ");");
	}
	/**
	 * Drops all five tables and recreates them, so every stored drop, user and activity is lost on
	 * any upgrade, whatever oldVersion is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS drops");
		db.execSQL("DROP TABLE IF EXISTS attachment");
		db.execSQL("DROP TABLE IF EXISTS drop_receiver");
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS activities");
		onCreate(db);
	}

}
