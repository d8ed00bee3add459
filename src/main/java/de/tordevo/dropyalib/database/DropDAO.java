/*
 * Maps Drop objects to and from rows behind DropYaProvider's content URIs, which cover drops,
 * their attachments and per-drop receiver lists. Write methods split one Drop into a drop row plus
 * attachment and receiver rows, and each one goes through getContentValues. Query methods either
 * run a query straight away or return a QueryBuilder for the caller. Every query ends in
 * createDrops, which turns cursor rows back into Drop objects. The read path depends on a fixed
 * column order: the projection places the attachment count at index 19.
 */
package de.tordevo.dropyalib.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.database.DatabaseTables.AttachmentTbl;
import de.tordevo.dropyalib.database.DatabaseTables.DropTbl;
import de.tordevo.dropyalib.exceptions.MissingQueryParameterException;
import de.tordevo.dropyalib.geohash.GeoHashUtils;
import de.tordevo.dropyalib.location.DropYaLocationManagerV2;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;

import java.util.ArrayList;
import java.util.List;

public class DropDAO {
	/**
	 * Passing this value (false) to getAllDropsQuery applies its seen/visibility filter instead of
	 * returning every row.
	 */
	public static final boolean INCLUNSEENANDINVISIBLE 	= false;
	
	/**
	 * Taken from the context once and reused by every insert, update, delete and query.
	 */
	private ContentResolver mContentResolver;
	/**
	 * Kept so the query builders can create a FriendDAO and look up the current app user id.
	 */
	private Context context;
	
	public DropDAO(Context context) {
		this.context = context;
		mContentResolver = context.getContentResolver();
	}
	
	/**
	 * Returns the id parsed from the Uri the provider returns. Attachment and receiver rows are
	 * keyed by drop.iD instead.
	 */
	public long insertDrop(Drop drop) {
		
		//save drop
		Uri uri = mContentResolver.insert(DropYaProvider.DROPS_URI, getContentValues(drop));
		
		// The second path segment of the returned Uri is parsed as the row id, so a non-numeric
		// segment makes Long.valueOf throw NumberFormatException.
		String result = uri.getPathSegments().get(1);
		long id = Long.valueOf(result);
		DropYaConfig.Log("inserted Drop: "+id);
		if(drop.attachments!=null && id!=-1) {
			for(Attachment attachment : drop.attachments) {
				// Attachments marked STATE_REMOVED are skipped, so they get no row.
				if(attachment.state!=Attachment.STATE_REMOVED) {
					mContentResolver.insert(DropYaProvider.ATTACHMENTS_URI, getContentValues(drop.iD, attachment));
					DropYaConfig.Log("inserted Attachment: "+attachment.id+ " dropid "+drop.iD);
				}
			}
		}

		//save receiver list
		if(drop.purpose==Drop.DROP_PRIVATE) {
			// A private drop with a null receiver list writes no receiver rows; any other purpose
			// deletes the existing receiver rows in the else branch.
			if(drop.receiver!=null) {
				List<ContentValues> cv_list = new ArrayList<ContentValues>();
				for(Long l : drop.receiver) {
					ContentValues cv = new ContentValues();
					cv.put("dropid", drop.iD);
					cv.put("userid", l);
					cv_list.add(cv);
				}
				mContentResolver.bulkInsert(DropYaProvider.DROPS_FROM_RECEIVER_URI, cv_list.toArray(new ContentValues[cv_list.size()]));
			}
		} else {
			//delete receiver list for any other purpose
			mContentResolver.delete(DropYaProvider.DROPS_FROM_RECEIVER_URI, "dropid=?", new String[]{String.valueOf(drop.iD)});
		}
		// Observers of the receiver-joined URI are notified, because the query methods below read
		// drops through it.
		mContentResolver.notifyChange(DropYaProvider.DROPS_FROM_RECEIVER_URI, null);
		
		return id;
	}

	/**
	 * Returns only the count from deleting the drop row; the attachment count assigned first is
	 * overwritten.
	 */
	public int deleteDrop(Drop drop) {
		//delete drop, attachments and receiver list
		int rowsDeleted = mContentResolver.delete(DropYaProvider.ATTACHMENTS_URI, "dropid=?", new String[]{String.valueOf(drop.iD)});
		// Attachment and receiver rows, which reference drops(_id), are removed before the drop
		// row itself.
		Uri receiversUri = ContentUris.withAppendedId(DropYaProvider.DROPS_FROM_RECEIVER_URI, drop.iD);
		mContentResolver.delete(receiversUri, null, null);
		Uri uri = ContentUris.withAppendedId(DropYaProvider.DROPS_URI, drop.iD);
		rowsDeleted  = mContentResolver.delete(uri, null, null);
		mContentResolver.notifyChange(DropYaProvider.DROPS_FROM_RECEIVER_URI, null);
		return rowsDeleted;
	}
	
	public int deleteDropAttachments(Drop drop) {
		//only delete attachments
		return mContentResolver.delete(DropYaProvider.ATTACHMENTS_URI, "dropid=?", new String[]{String.valueOf(drop.iD)});
	}
	
	/**
	 * Overwrites every drop column, including geohash and receiver, from the object. Attachment
	 * and receiver rows are not touched.
	 */
	public int updateDrop(Drop drop) {
		int updatedEntries = 0;
		Uri uri = ContentUris.withAppendedId(DropYaProvider.DROPS_URI, drop.iD);
		updatedEntries = mContentResolver.update(uri, getContentValues(drop), null, null);
		mContentResolver.notifyChange(DropYaProvider.DROPS_FROM_RECEIVER_URI, null);
		
		return updatedEntries;
	}
	
	/**
	 * Returns null when no row matches; if several come back, only the first is used.
	 */
	public Drop findDrop(int dropid) {
		Drop drop = null;
		Uri dropUri = ContentUris.withAppendedId(DropYaProvider.DROPS_WITH_ATTACHMENTS_URI, dropid);
		QueryBuilder qb = new QueryBuilder();
		qb.uri(dropUri)
					.projection(DropTbl.ALL_ATT_COUNT);
		List<Drop> foundDrops = createDrops(qb);
		if(foundDrops.size()>0) {
			drop = foundDrops.get(0);
		}

		return drop;
	}
	
	/**
	 * Collects everything first and then makes three bulk inserts (drops, attachments, receivers).
	 * Unlike insertDrop, attachments are not filtered by state here, and no change notification is
	 * sent.
	 */
	public void insertDrops(List<Drop> drops)
	{
		int size = drops.size();
		ContentValues[] dropValues = new ContentValues[size];
		List<ContentValues> attachmentValues = new ArrayList<ContentValues>();
		List<ContentValues> receiverValues = new ArrayList<ContentValues>();
		for(int i=0;i<size;i++){
			Drop d = drops.get(i);
			//drop
			dropValues[i] = getContentValues(d);
			if(d.attachments!=null) {
				for(Attachment a : d.attachments) {
					//attachments
					attachmentValues.add(getContentValues(d.iD,a));
				}
			}
			// receiver list
			if(d.purpose==Drop.DROP_PRIVATE && d.receiver!=null) {
				for(Long l : d.receiver) {
					ContentValues cv = new ContentValues();
					cv.put("dropid", d.iD);
					cv.put("userid", l);
					receiverValues.add(cv);
				}
			}
		}
		// Drops go in before the rows that reference them.
		mContentResolver.bulkInsert(DropYaProvider.DROPS_URI, dropValues);
		ContentValues[] attachmentValuesArray = attachmentValues.toArray(new ContentValues[attachmentValues.size()]);
		mContentResolver.bulkInsert(DropYaProvider.ATTACHMENTS_URI, attachmentValuesArray);
		ContentValues[] receiverValuesArray = receiverValues.toArray(new ContentValues[receiverValues.size()]);
		mContentResolver.bulkInsert(DropYaProvider.DROPS_FROM_RECEIVER_URI,receiverValuesArray);
		
	}
	
	/**
	 * Column names must match the drops table created in DropDatenbank.
	 */
	private ContentValues getContentValues(Drop drop) {
		ContentValues values = new ContentValues();
		values.put("_id", drop.iD);
		values.put("text", drop.text);
		values.put("lat", drop.latitude);
		values.put("lng", drop.longitude);
		values.put("radius", drop.radius);
		values.put("valid_from", drop.validFrom);
		values.put("valid_to", drop.validTo);
		values.put("sender", drop.sender_id);
		values.put("sender_name", drop.sender_name);
		values.put("package", drop.packageid);
		values.put("icon", drop.icon);
		values.put("visibility", drop.visibility);
		values.put("seen", drop.seen);
		values.put("purpose", drop.purpose);
		values.put("reported", drop.reported);
		values.put("read", drop.read);
		values.put("active", drop.active);
		// The geohash is always recomputed from lat/lng, so it stays consistent with the stored
		// coordinates.
		String geohash = GeoHashUtils.encode(drop.latitude, drop.longitude);
		values.put("geohash", geohash);
		// With no receivers, the literal text "empty" is stored; createDrops passes column 12 back
		// to addReceivers.
		if(drop.getReceivers()!=null) {
			values.put("receiver", drop.getReceivers().toString());
		} else {
			values.put("receiver", "empty");
		}
		
		return values;
	}
	
	/**
	 * Builds an attachment row; the attachment's path is stored as filename.
	 */
	private ContentValues getContentValues(int dropid, Attachment attachment) {
		ContentValues values = new ContentValues();
		values.put("dropid", dropid);
		values.put("attachmentid", attachment.id);
		values.put("type", attachment.type);
		values.put("filename", attachment.path);
		
		return values;
	}
	
	/**
	 * Matches rows with seen greater than -1.
	 */
	public List<Drop> fetchUnseenDrops() {
		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_WITH_ATTACHMENTS_URI).projection(DropTbl.ALL_ATT_COUNT).select("seen", ">", "-1");
		List<Drop> drops = createDrops(qb);
		
		return drops;
	}
	
	/**
	 * Matches rows whose seen value is exactly -1.
	 */
	public List<Drop> fetchSeenDrops() {
		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_WITH_ATTACHMENTS_URI).projection(DropTbl.ALL_ATT_COUNT).select("seen", "=","-1");
		List<Drop> drops = createDrops(qb);
		
		return drops;
	}
	
	/**
	 * Matches rows that are both inactive (active=0) and not reported (reported=0).
	 */
	public List<Drop> fetchUnreportedDrops() {
		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_WITH_ATTACHMENTS_URI).projection(DropTbl.ALL_ATT_COUNT).select("active", "=","0").and("reported", "=","0");
		List<Drop> drops = createDrops(qb);
		return drops;
	}
	
	/**
	 * Matches active drops whose validity window strictly contains the current time. A drop must
	 * also be public, carry a package value above 0, or list the app user as a receiver.
	 */
	public List<Drop> fetchActivatedValidDrops() {
		long user_id;
		FriendDAO fdao = new FriendDAO(context);
		// Long.valueOf throws if the stored app user id is not numeric.
		user_id = Long.valueOf(fdao.getAppUserId());
		String currentTime = String.valueOf(System.currentTimeMillis());
		
		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI).projection(DropTbl.ALL_ATT_COUNT)
										.select("active", "=","1")
										.and("valid_from", "<",currentTime)
										.and("valid_to", ">",currentTime)
										.andStartBracket()
										.select("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
										.or("package", ">","0")
										.or("userid", "=", String.valueOf(user_id))
										.endBracket();
		
		List<Drop> drops = createDrops(qb);
		
		return drops;
	}
	
	/**
	 * Returns a list holding at most one drop, because the limit is 1.
	 */
	public List<Drop> fetchNextInvalidDrop() {
		QueryBuilder qb = new QueryBuilder();
		final int LIMIT = 1;
		try {
			// The single string carries the drops_with_attachments URI, the same twenty columns
			// that createDrops reads by index, and the condition valid_to != -1, separated by '#'.
			qb = new QueryBuilder("content://de.tordevo.dropya/drops_with_attachments#_id,text,lat,lng,radius,sender,sender_name,seen,icon,visibility,purpose,package,receiver,reported,valid_from,valid_to,read,active,geohash,COUNT(attachment.dropid)#valid_to!=?#-1")
					.orderBy("valid_to", true)
					.limit(LIMIT);

		} catch (MissingQueryParameterException ex) {
			ex.printStackTrace();
		}

		List<Drop> drops = createDrops(qb);
		
		return drops;
	}
	
	/**
	 * The selection has nine placeholders, so geohashes must hold exactly nine values. The first
	 * GEOHASH_PROXIMITY characters of each drop's geohash must equal one of them.
	 */
	public List<Drop> fetchServiceDrops(String[] geohashes) {
		long user_id;
		FriendDAO fdao = new FriendDAO(context);
				user_id = Long.valueOf(fdao.getAppUserId());
			QueryBuilder qb = new QueryBuilder();

			// Beyond the geohash match, a drop must be active and must be public, carry a package
			// value above 0, or have the app user as receiver.
			qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI).projection(DropTbl.ALL_ATT_COUNT)
											.initComplexSelection("substr(geohash,1,"+ DropYaLocationManagerV2.GEOHASH_PROXIMITY + ") IN (?,?,?,?,?,?,?,?,?)", geohashes)
											.andStartBracket()
											.select("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
											.or("package", ">","0")
											//only if the drop also contains this user as receiver notify me
											.or("userid", "=", String.valueOf(user_id))
											.endBracket()
											.and("active", "=", "1");
			
			List<Drop> drops = createDrops(qb);
			
			return drops;
	}
	
	/**
	 * Treats seen as milliseconds. Example: at now = 10,000,000 the threshold is 8,200,000, so a
	 * drop seen at 9,000,000 that is still unread (read=0) is returned.
	 */
	public List<Drop> fetchLastNotificationDrops() {
		long THIRTY_MINUTES = 1800000;
		
		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI).projection(DropTbl.ALL_ATT_COUNT)
										.select("seen",">",String.valueOf(System.currentTimeMillis() - THIRTY_MINUTES))
										.and("read", "=","0");
		
		return createDrops(qb);

	}
	
	/**
	 * Sets active=1 on every row with active=0 and logs how many rows changed.
	 */
	public void reactivateAllDrops() {
		ContentValues cv = new ContentValues();
		cv.put("active", 1);
		final int rows = mContentResolver.update(DropYaProvider.DROPS_URI, cv, "active=?", new String[]{"0"});
		DropYaConfig.Log("activated "+rows+" drops");
		mContentResolver.notifyChange(DropYaProvider.DROPS_FROM_RECEIVER_URI, null);
	}

	/**
	 * Only builds the query; pass it to createDrops to run it. With true, no selection is set and
	 * every row is returned.
	 */
	public QueryBuilder getAllDropsQuery(boolean inclUnseenAndInvisible) {
		long user_id;
		FriendDAO fdao = new FriendDAO(context);
			user_id = Long.valueOf(fdao.getAppUserId());
		QueryBuilder qb = new QueryBuilder();
		qb.projection(DropTbl.ALL_ATT_COUNT);
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI);
		
		// Keeps rows with seen > 0. It also keeps rows with seen = -1 that are visible on the map
		// or sent by the app user, and NOMAP rows sent by the app user.
		if(!inclUnseenAndInvisible) {
			qb.startBracket()
				//dont include new and unseen drops
				.select("seen", ">", "0")
	   			.orStartBracket()
	   				//show always my own drops
	   				.select("seen", "=", "-1")
	   				.andStartBracket()
	   					//just show visible drops
	   					.select("visibility", "<", String.valueOf(Drop.VISIBILITY_NOMAP))
	   					.or("sender", "=", String.valueOf(user_id))
	   				.endBracket()
   				.endBracket()
   				.orStartBracket()
   					.select("visibility", "=", String.valueOf(Drop.VISIBILITY_NOMAP))
   					.and("sender", "=", String.valueOf(user_id))
   				.endBracket()
			.endBracket();

		}

		return qb;
	}
	
	/**
	 * fetches Drops which have already been triggered
	 */
	public QueryBuilder getTriggeredDropsQuery() {
		long user_id;
		FriendDAO fdao = new FriendDAO(context);
			user_id = Long.valueOf(fdao.getAppUserId());
		QueryBuilder qb = new QueryBuilder();
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI);
		qb.projection(DropTbl.ALL_ATT_COUNT);
		
		//only active drops(already sent and received or manually created)
		qb.select("active", "=", "1");
		// A drop must be public, carry a package value above 0, or have the app user as receiver.
		// It must also be visible on the map, or be NOMAP and already seen (seen > 0).
		qb.andStartBracket()
			.select("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
			.or("package", ">","0")
			.or("userid", "=", String.valueOf(user_id))
		.endBracket()
			.andStartBracket()
			.select("visibility", "<", String.valueOf(Drop.VISIBILITY_NOMAP))
			.orStartBracket()
				.select("visibility", "=", String.valueOf(Drop.VISIBILITY_NOMAP))
				.and("seen", ">", "0")
			.endBracket()
		.endBracket();
		return qb;
	}
	
	/**
	 * selectedSender must not be null, because its size is read in every branch. The flag pair
	 * picks one of four filters; both true and both false fall through to the sender or default
	 * branch.
	 */
	public QueryBuilder getDropsForMeQuery(boolean active, boolean inactive,List<Long> selectedSender) {
		long user_id;
		FriendDAO fdao = new FriendDAO(context);
			user_id = Long.valueOf(fdao.getAppUserId());
		
		QueryBuilder qb = new QueryBuilder();
		qb.projection(DropTbl.ALL_ATT_COUNT);
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI);

		// Only active drops, optionally limited to the chosen senders, that are map-visible or
		// NOMAP-but-seen, and addressed to the app user or public.
		if(active && !inactive) {
   			qb.select("active", "=", "1");
   			if(selectedSender.size()>0) {
   				qb.andIn("sender", selectedSender);
   			}
   			qb.andStartBracket()
   			//just show visible drops
   					.select("visibility", "<", String.valueOf(Drop.VISIBILITY_NOMAP))
   					.orStartBracket()
   						.select("visibility", "=", String.valueOf(Drop.VISIBILITY_NOMAP))
   						.and("seen", ">", "0")
   					.endBracket()
   			.endBracket()
   			.andStartBracket()
   			//and dont show drops which are only for other users
   				.select("userid", "=", String.valueOf(user_id))
   				.or("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
   			.endBracket();
   			
   		} else if(!active && inactive) {
   			// Inactive drops include only map-visible ones; NOMAP rows are excluded whether seen
   			// or not.
   			qb.select("active", "=", "0");
   			if(selectedSender.size()>0) {
   				qb.andIn("sender", selectedSender);
   			}
   			qb.and("visibility", "<", String.valueOf(Drop.VISIBILITY_NOMAP))
   			.andStartBracket()
   				.select("userid", "=", String.valueOf(user_id))
   				.or("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
   			.endBracket();

   		} else if (selectedSender.size()>0) {
   			// No active/inactive filter here: any activity state from the chosen senders, with the
   			// same visibility and addressee rules.
   			qb.in("sender", selectedSender);
   			qb.andStartBracket()
   			//just show visible drops
   				.select("visibility", "<", String.valueOf(Drop.VISIBILITY_NOMAP))
   				.orStartBracket()
   					.select("visibility", "=", String.valueOf(Drop.VISIBILITY_NOMAP))
   					.and("seen", ">", "0")
   				.endBracket()
   			.endBracket()
   			.andStartBracket()
   			//and dont show drops which are only for other users
   				.select("userid", "=", String.valueOf(user_id))
   				.or("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
   			.endBracket();

   		} else {
   			// Fallback with no senders: map-visible drops addressed to the app user or public, in
   			// any activity state.
   			qb.select("visibility", "<", String.valueOf(Drop.VISIBILITY_NOMAP))
   			.andStartBracket()
   				.select("userid", "=", String.valueOf(user_id))
   				.or("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
   			.endBracket();
   		}

		return qb;
	}
	
	/**
	 * selectedReceiver must not be null. An empty list returns all drops sent by the app user.
	 */
	public QueryBuilder getDropsFromMeQuery(List<Long> selectedReceiver) {
		long user_id;
		FriendDAO fdao = new FriendDAO(context);
			user_id = Long.valueOf(fdao.getAppUserId());

		QueryBuilder qb = new QueryBuilder();
		qb.projection(DropTbl.ALL_ATT_COUNT);
		qb.uri(DropYaProvider.DROPS_FROM_RECEIVER_URI);

		// With receivers chosen, the app user's drops must also either list one of them as userid
		// or be public.
		if(selectedReceiver.size()>0) {
   			qb.select("sender", "=", String.valueOf(user_id))
   			.andInStartBracket("userid", selectedReceiver)
   			//show all give drops
   			.or("purpose", "=", String.valueOf(Drop.DROP_PUBLIC))
   			.endBracket();
   		} else {
   			qb.select("sender", "=", String.valueOf(user_id));
   		}
		return qb;
	}
	/**
	 * Runs one query for the drops and one extra query per drop that has attachments. Both cursors
	 * are closed before returning.
	 */
	public List<Drop> createDrops(QueryBuilder qb) {
		// ContentResolver.query has no limit parameter, so the limit is appended to the sort order
		// string.
		String limit = (qb.getLimit()!=null) ? qb.getLimit() : "";
		Cursor c = mContentResolver.query(qb.getUri(), qb.getProjection(), qb.getSelection(), qb.getSelectionArgs(), qb.getOrderBy()+limit);
		List<Drop> drops = new ArrayList<Drop>();
		while(c.moveToNext()) {
			Drop drop = new Drop();
			// Reads by position, so the projection must keep this column order; index 18 (geohash)
			// is not read.
			drop.iD = c.getInt(0);
			drop.text = c.getString(1);
			drop.latitude = c.getDouble(2);
			drop.longitude = c.getDouble(3);
			drop.initLocation();
			drop.radius = c.getInt(4);
			drop.sender_id = c.getInt(5);
			drop.sender_name = c.getString(6);
			drop.seen = c.getLong(7);
			drop.icon = c.getInt(8);
			drop.visibility = c.getInt(9);
			drop.purpose = c.getInt(10);
			drop.packageid = c.getInt(11);
			
			drop.addReceivers(c.getString(12));
			// Integer flags map to true only for 1; any other value reads as false.
			drop.reported = (c.getInt(13)==1) ? true : false;
			drop.validFrom = c.getLong(14);
			drop.validTo = c.getLong(15);
			drop.read = (c.getInt(16)==1) ? true : false;
			drop.active = (c.getInt(17)==1) ? true: false;
			// column 19 holds the attachment count
			int attachments = c.getInt(19);
			// Column 19 is the attachment count from the projection; the attachment table is
			// queried only when it is above zero.
			if(attachments>0) {
				Cursor cursorAtt = mContentResolver.query(DropYaProvider.ATTACHMENTS_URI, AttachmentTbl.ALL_COLUMNS, "dropid=?", new String[]{String.valueOf(drop.iD)}, null);
				while(cursorAtt.moveToNext()) {
					// Columns 1 to 3 are read as attachment id, type and filename, so
					// AttachmentTbl.ALL_COLUMNS must keep that order.
					int attachmentid = cursorAtt.getInt(1);
					int filetype = cursorAtt.getInt(2);
					String filename = cursorAtt.getString(3);
					Attachment att = new Attachment(attachmentid, filename, filetype, drop.iD);
					drop.addAttachment(att);
				}
				cursorAtt.close();				
			}

			drops.add(drop);
		}
		c.close();
		
		return drops;
	}
}
