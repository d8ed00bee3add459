/*
 * Defines, as string constants, the SQL schema for local tables of drops, their attachments, drop
 * receivers, users and activities. Each table pairs an interface of column names with a nested
 * class that implements it, so the class's SQL can use the bare names and callers can reach them
 * through either type. For each table, SQL_CREATE builds it and SQL_DROP removes it. Attachment
 * and receiver rows point at drops._id through foreign keys, and two join strings link those
 * tables to drops for reads.
 */
package de.tordevo.dropyalib.database;

public class DatabaseTables {
    /**
     * The id column is "_id" here and in two other tables, so any join that could include more
     * than one of those tables must write it as drops._id.
     */
    public interface DropColumns {
        public static final String TABLE_NAME = "drops";
        public static final String ID = "_id";
        public static final String TEXT = "text";
        public static final String SENDER = "sender";
        public static final String SENDER_NAME = "sender_name";
        public static final String RECEIVER = "receiver";
        public static final String VALID_FROM = "valid_from";
        public static final String VALID_TO = "valid_to";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String PURPOSE = "purpose";
        public static final String RADIUS = "radius";
        public static final String SEEN = "seen";
        public static final String ICON = "icon";
        public static final String VISIBILITY = "visibility";
        public static final String REPORTED = "reported";
        public static final String READ = "read";
        public static final String PACKAGE = "package";
        public static final String ACTIVE = "active";
        public static final String GEOHASH = "geohash";
    }

    public static class DropTbl implements DropColumns {
        /**
         * The left outer join keeps drops that have no attachment, with null attachment columns,
         * and repeats a drop once per attachment: a drop with three attachments gives three rows.
         */
        public static final String JOIN_DROP_ATTACHMENT = DropColumns.TABLE_NAME + " LEFT OUTER JOIN " + AttachmentColumns.TABLE_NAME + " on " +
                DropColumns.TABLE_NAME + "." + DropColumns.ID + "=" + AttachmentColumns.TABLE_NAME + "." + AttachmentColumns.DROPID;
        /**
         * Narrow projection of seven columns, without location or validity fields.
         */
        public static final String[] DROP_LIST_COLUMNS = {
                DropColumns.ID, DropColumns.TEXT, DropColumns.SENDER, DropColumns.SENDER_NAME, DropColumns.RECEIVER, DropColumns.READ,
                DropColumns.SEEN
        };
        /**
         * Holds all 19 columns of SQL_CREATE, but in a different order, so cursor positions follow
         * this array rather than the table definition.
         */
        public static final String[] ALL_COLUMNS = {
                DropColumns.ID, DropColumns.TEXT, DropColumns.SENDER, DropColumns.SENDER_NAME, DropColumns.ICON, DropColumns.LAT, DropColumns.LNG,
                DropColumns.RADIUS, DropColumns.VALID_FROM, DropColumns.VALID_TO, DropColumns.PURPOSE, DropColumns.READ, DropColumns.SEEN,
                DropColumns.VISIBILITY, DropColumns.REPORTED, DropColumns.RECEIVER, DropColumns.PACKAGE, DropColumns.ACTIVE, DropColumns.GEOHASH
        };
        /**
         * The same 19 columns plus a count of attachment.dropid. COUNT of a column skips nulls, so
         * under JOIN_DROP_ATTACHMENT a drop with no attachment counts 0 rather than 1. Because
         * COUNT is an aggregate, the query must group by drop id to get one count per drop. The
         * bare names resolve without ambiguity there because attachment shares no column name with
         * drops.
         */
        public static final String[] ALL_ATT_COUNT = {
                DropColumns.ID, DropColumns.TEXT, DropColumns.LAT, DropColumns.LNG, DropColumns.RADIUS, DropColumns.SENDER,
                DropColumns.SENDER_NAME, DropColumns.SEEN, DropColumns.ICON, DropColumns.VISIBILITY, DropColumns.PURPOSE,
                DropColumns.PACKAGE, DropColumns.RECEIVER, DropColumns.REPORTED, DropColumns.VALID_FROM, DropColumns.VALID_TO, DropColumns.READ,
                DropColumns.ACTIVE, DropColumns.GEOHASH, "COUNT(" + AttachmentColumns.TABLE_NAME + "." + AttachmentColumns.DROPID + ")"
        };
        /**
         * Has no WHERE clause, so it returns one row holding the total number of drops.
         */
        public static final String STMT_drops_COUNT = "SELECT COUNT(*) FROM " + DropColumns.TABLE_NAME;

        /**
         * Removes every row but keeps the table; SQL_DROP removes the table itself.
         */
        public static final String STMT_drops_DELETE = "DELETE FROM " + DropColumns.TABLE_NAME;

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + DropColumns.TABLE_NAME;

        /**
         * The first eight columns are NOT NULL and must be supplied on every insert; the other
         * eleven may be left null.
         */
        public static final String SQL_CREATE = "CREATE TABLE " + DropColumns.TABLE_NAME + " (" +
                DropColumns.ID + " INTEGER PRIMARY KEY NOT NULL, " +
                DropColumns.TEXT + " TEXT NOT NULL, " +
                DropColumns.SENDER + " INTEGER NOT NULL, " +
                DropColumns.SENDER_NAME + " TEXT NOT NULL, " +
                DropColumns.ICON + " INTEGER NOT NULL, " +
                DropColumns.LAT + " REAL NOT NULL, " +
                DropColumns.LNG + " REAL NOT NULL, " +
                DropColumns.RADIUS + " INTEGER NOT NULL,"+
                DropColumns.VALID_FROM + " INTEGER," +
                DropColumns.VALID_TO + " INTEGER," +
                DropColumns.PURPOSE + " INTEGER," +
                DropColumns.SEEN + " INTEGER," +
                DropColumns.VISIBILITY + " INTEGER," +
                DropColumns.REPORTED + " INTEGER," +
                DropColumns.RECEIVER + " TEXT," +
                DropColumns.PACKAGE + " INTEGER," +
                DropColumns.READ + " INTEGER," +
                DropColumns.ACTIVE + " INTEGER," +
                DropColumns.GEOHASH + " TEXT" +
                ");";
    }

    public interface AttachmentColumns {
        public static final String TABLE_NAME = "attachment";
        public static final String DROPID = "dropid";
        public static final String ATTACHMENTID = "attachmentid";
        public static final String TYPE = "type";
        public static final String FILENAME = "filename";
    }

    public static class AttachmentTbl implements AttachmentColumns {
        /**
         * Same order as the columns in SQL_CREATE below.
         */
        public static final String[] ALL_COLUMNS = {
                AttachmentColumns.DROPID, AttachmentColumns.ATTACHMENTID,
                AttachmentColumns.TYPE, AttachmentColumns.FILENAME};

        public static final String STMT_ATTACHMENT_COUNT = "SELECT COUNT(*) FROM " +
                AttachmentColumns.TABLE_NAME;

        public static final String STMT_ATTACHMENT_DELETE = "DELETE FROM " +
                AttachmentColumns.TABLE_NAME;

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + AttachmentColumns.TABLE_NAME;

        /**
         * The composite key makes attachmentid unique only within one drop: (5,1) and (6,1) can
         * both exist, but inserting (5,1) twice breaks the key.
         */
        public static final String SQL_CREATE = "CREATE TABLE " + AttachmentColumns.TABLE_NAME + " (" +
                AttachmentColumns.DROPID + " INTEGER NOT NULL, " +
                AttachmentColumns.ATTACHMENTID + " INTEGER NOT NULL, " +
                AttachmentColumns.TYPE + " INTEGER NOT NULL, " +
                AttachmentColumns.FILENAME + " TEXT NOT NULL, " +
                "PRIMARY KEY (" + AttachmentColumns.DROPID + "," + AttachmentColumns.ATTACHMENTID + ")," +
                "FOREIGN KEY(" + AttachmentColumns.DROPID + ") " + "REFERENCES " + DropColumns.TABLE_NAME + "(" + DropColumns.ID + ")" +
                ");";
    }

    /**
     * Column names of the table named "user".
     */
    public interface FriendsColumns {
        public static final String TABLE_NAME = "user";
        public static final String ID = "_id";
        public static final String LAST_NAME = "last_name";
        public static final String FIRST_NAME = "first_name";
        public static final String BIRTHDAY = "birthday";
        public static final String GENDER = "gender";
        public static final String LOCATION = "location";
        public static final String EMAIL = "email";
        public static final String FB_UID = "fbid";
        public static final String PICTURE = "picture";
        public static final String NAME = "name";
        public static final String STATUS = "status";
    }

    public static class FriendsTbl implements FriendsColumns {
        /**
         * Array order differs from SQL_CREATE (birthday comes before gender here), so cursor
         * positions follow this array.
         */
        public static final String[] ALL_COLUMNS = {
                ID, LAST_NAME, FIRST_NAME, BIRTHDAY, GENDER, LOCATION,
                EMAIL, FB_UID, PICTURE, NAME, STATUS
        };

        /**
         * Two placeholders bound in order, status first and then the id: binding (2, 42) sets
         * status 2 on the row whose _id is 42.
         */
        public static final String STMT_UPDATE_FRIEND_STATUS = "UPDATE " +
                TABLE_NAME + " SET " + STATUS + "=? WHERE " + ID + "=?";

        public static final String STMT_FRIENDS_COUNT = "SELECT COUNT(*) FROM " +
                FriendsColumns.TABLE_NAME;

        public static final String STMT_FRIENDS_DELETE = "DELETE FROM " +
                FriendsColumns.TABLE_NAME;

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + FriendsColumns.TABLE_NAME;

        /**
         * Only gender and fbid may be null; every other non-key column must be given on insert.
         */
        public static final String SQL_CREATE = "CREATE TABLE " + FriendsColumns.TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY, " +
                LAST_NAME + " TEXT NOT NULL, " +
                FIRST_NAME + " TEXT NOT NULL, " +
                GENDER + " INTEGER,"+
                EMAIL + " TEXT NOT NULL," +
                BIRTHDAY + " TEXT NOT NULL," +
                LOCATION + " TEXT NOT NULL," +
                FB_UID + " TEXT," +
                NAME + " TEXT NOT NULL," +
                PICTURE + " INTEGER NOT NULL," +
                STATUS + " INTEGER NOT NULL"+
                ");";
    }

    public interface ActivityColumns {
        public static final String TABLE_NAME = "activities";
        public static final String ID = "_id";
        public static final String OBJECT = "object";
        public static final String ACTION = "action";
        public static final String ITEM = "item";
        public static final String TIMESTAMP = "timestamp";
    }

    public static class ActivityTbl implements ActivityColumns {
        /**
         * Same order as the columns in SQL_CREATE.
         */
        public static final String[] ALL_COLUMNS = {
                ID, OBJECT, ACTION, ITEM, TIMESTAMP
        };

        /**
         * Only timestamp is nullable; object, action and item are required text.
         */
        public static final String SQL_CREATE = "CREATE TABLE " + ActivityColumns.TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY NOT NULL, " +
                OBJECT + " TEXT NOT NULL, " +
                ACTION + " TEXT NOT NULL, " +
                ITEM + " TEXT NOT NULL, " +
                TIMESTAMP + " INTEGER" +
                ");";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + ActivityColumns.TABLE_NAME;

        /**
         * Despite the "drops" in its name, this counts rows of the activities table.
         */
        public static final String STMT_drops_COUNT = "SELECT COUNT(*) FROM " + ActivityColumns.TABLE_NAME;

        /**
         * Likewise clears every row of activities, not of drops.
         */
        public static final String STMT_drops_DELETE = "DELETE FROM " + ActivityColumns.TABLE_NAME;
    }

    public interface DropReceiverColumns {
        public static final String TABLE_NAME = "drop_receiver";
        public static final String DROPID = "dropid";
        public static final String USERID = "userid";
    }

    /**
     * Maps each drop to the user ids it is addressed to.
     */
    public static class DropReceiverTbl implements DropReceiverColumns {
        public static final String[] ALL_COLUMNS = {
                DropReceiverColumns.DROPID, DropReceiverColumns.USERID
        };

        /**
         * The composite key lists a user at most once per drop; a drop sent to three users has
         * three rows here.
         */
        public static final String SQL_CREATE = "CREATE TABLE " + DropReceiverColumns.TABLE_NAME + " (" +
                DropReceiverColumns.DROPID + " INTEGER NOT NULL, " +
                DropReceiverColumns.USERID + " INTEGER NOT NULL, " +
                "PRIMARY KEY (" + DropReceiverColumns.DROPID + "," + DropReceiverColumns.USERID + ")," +
                "FOREIGN KEY(" + DropReceiverColumns.DROPID + ") " + "REFERENCES " + DropColumns.TABLE_NAME + "(" + DropColumns.ID + ")" +
                ");";

        /**
         * TABLE_NAME is inherited from DropReceiverColumns, so this is the same "drop_receiver"
         * name.
         */
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + DropReceiverTbl.TABLE_NAME;

        /**
         * The two left joins multiply: a drop with two receivers and three attachments gives six
         * rows, and one with neither gives a single row of nulls. A count of attachments over this
         * join would report six, not three. dropid exists in both joined tables, so it must be
         * qualified with a table name here.
         */
        public static final String JOIN_DROP_RECEIVER = DropColumns.TABLE_NAME + " LEFT JOIN " + DropReceiverColumns.TABLE_NAME + " on " +
                DropColumns.TABLE_NAME + "." + DropColumns.ID + "=" + DropReceiverColumns.TABLE_NAME + "." + DropReceiverColumns.DROPID + " LEFT JOIN " + AttachmentColumns.TABLE_NAME + " on " +
                DropColumns.TABLE_NAME + "." + DropColumns.ID + "=" + AttachmentColumns.TABLE_NAME + "." + AttachmentColumns.DROPID;
    }
}
