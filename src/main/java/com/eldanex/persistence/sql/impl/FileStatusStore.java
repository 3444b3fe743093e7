/*
 * Keeps per-recipient file status records in three SQL tables, with tableFor choosing the table by
 * status: pending send (also used for sent), pending receive (also used for received, and the only
 * one with a channel column) and failed. Each row carries four name-based UUID keys built from
 * space, file, user and device. The delete and lookup methods find rows by rebuilding the same key
 * from their arguments. Inserts stamp an IDX value on a wall-clock nanosecond scale, which the
 * queries use as their default ascending order. Most failures are swallowed and come back as
 * false, an empty list, null or zero.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.TextFormat;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SQL storage of file status records, kept in a pending send,
 * a pending receive and a failed table. Each record is indexed by
 * hashed keys built from space, file, user and device.
 */
public final class FileStatusStore implements ISQL {
	private IDatabaseService databaseService;
	private ISQLService sqlService;
	/**
	 * Column names for the four hashed keys: space+file+user+device (the primary key),
	 * space+user+device, space+file and user+device. Each holds a 36-character UUID string, which
	 * fits the varchar(40) columns.
	 */
	private String idColumn = "KEYSFUD";
	private String spaceUserDeviceColumn = "KEYSUD";
	private String spaceFileColumn = "KEYSF";
	private String userDeviceColumn = "KEYUD";
	/**
	 * Added to nanoTime to give IDX values that follow the wall clock, so they keep their order
	 * across restarts.
	 */
	private static final long IDX_ORIGIN = System.currentTimeMillis() * 1000000L - System.nanoTime();
	
	/**
	 * Creates the three tables first, then changes columns and adds indexes on the two pending
	 * tables. Each step has its own try block, so a step that fails, for example because the
	 * column or index already exists, does not stop the steps after it.
	 */
	public FileStatusStore(ISQLService sqlService, 
		IDatabaseService db) {
		this.databaseService = db;
		this.sqlService=sqlService;
		
		try {
			String sql = create+" "+
				table+" if not exists "+
				TABLE_FILESSTATUSPENDINGSEND+
				" ("+this.idColumn+
				varchar+"(40) NOT NULL, "+this.spaceFileColumn+
				varchar+"(40) NOT NULL, "+this.spaceUserDeviceColumn+
				varchar+"(40) NOT NULL, "+this.userDeviceColumn+
				varchar+"(40) NOT NULL, "+ISpace.SPACEID+" "+
				varchar+
				"(40) NOT NULL,"+IFile.FILEID+" "+
				varchar+"(40) NOT NULL, "+
				IFile.CREATED+
				" "+bigint+" NOT NULL, "+
				IUser.USERID +" "+
				varchar+"(75) NOT NULL, "+
				IUser.DEVICEID+" "+varchar+"(40) NOT NULL, IDX "+
				bigint+" NOT NULL, "+
				" primary key("+this.idColumn+"))";
			
			this.databaseService.sqlExecute(
				sql);
		}
		catch (Exception xe) {
		}		
		
		
		// Same layout as the send table plus the integer channel column, which getPendingReceive
		// and pagedReceive filter on.
		try {
			String sql = create+" "+
				table+" if not exists "+
				TABLE_FILESSTATUSPENDINGRECEIVE+
				" ("+this.idColumn+
				varchar+"(40) NOT NULL, "+this.spaceFileColumn+
				varchar+"(40) NOT NULL, "+this.spaceUserDeviceColumn+
				varchar+"(40) NOT NULL, "+this.userDeviceColumn+
				varchar+"(40) NOT NULL, "+ISpace.SPACEID+" "+
				varchar+
				"(40) NOT NULL,"+IFile.FILEID+" "+
				varchar+"(40) NOT NULL, "+
				IFile.CREATED+
				" "+bigint+" NOT NULL, "+
				IUser.USERID +" "+
				varchar+"(75) NOT NULL, "+
				IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"+
				"IDX "+
				bigint+" NOT NULL, "+
				ISpace.SPACE_OPTION_CHANNEL+
				integer+" NOT NULL, "+
				" primary key("+this.idColumn+"))";
			
			this.databaseService.sqlExecute(
				sql);
		}
		catch (Exception xe) {
		}
		
		// The failed table has the IDX column but not the channel column.
		try {
			String sql = create+" "+
				table+" if not exists "+
				TABLE_FILESSTATUSFAILED+
				" ("+this.idColumn+
				varchar+"(40) NOT NULL, "+this.spaceFileColumn+
				varchar+"(40) NOT NULL, "+this.spaceUserDeviceColumn+
				varchar+"(40) NOT NULL, "+this.userDeviceColumn+
				varchar+"(40) NOT NULL, "+ISpace.SPACEID+" "+
				varchar+
				"(40) NOT NULL,"+IFile.FILEID+" "+
				varchar+"(40) NOT NULL, "+
				IFile.CREATED+
				" "+bigint+" NOT NULL, "+
				IUser.USERID +" "+
				varchar+"(75) NOT NULL, "+
				IUser.DEVICEID+" "+varchar+"(40) NOT NULL,"+
				"IDX "+
				bigint+" NOT NULL, "+
				" primary key("+this.idColumn+"))";
			
			this.databaseService.sqlExecute(
				sql);
		}
		catch (Exception xe) {
		}
		
		// Drops a column named INDEX from tables with an older layout; where no such column exists
		// the statement fails and is ignored.
		try {
			this.databaseService.sqlExecute(alter+table+" "+TABLE_FILESSTATUSPENDINGSEND+
				" drop COLUMN INDEX");
		}
		catch (Throwable t) {
		}
		
		try {
			this.databaseService.sqlExecute(alter+table+" "+TABLE_FILESSTATUSPENDINGRECEIVE+
				" drop COLUMN INDEX");
		}
		catch (Throwable t) {
		}
		
		// The default is a single IDX value taken when the constructor runs. Rows that
		// existed before the column was added therefore all share one IDX, and their relative
		// order by IDX is not defined.
		try {
			this.databaseService.sqlExecute(alter+table+" "+TABLE_FILESSTATUSPENDINGSEND+
				" add IDX "+bigint+"default "+
				(IDX_ORIGIN+System.nanoTime())+" not null");
		}
		catch (Throwable t) {
		}
		
		try {
			this.databaseService.sqlExecute(alter+table+" "+TABLE_FILESSTATUSPENDINGRECEIVE+
				" add IDX "+bigint+"default "+
				(IDX_ORIGIN+System.nanoTime())+" not null");
		}
		catch (Throwable t) {
		}
		
		// Index on IDX, the column behind the "order by IDX asc" used by the pending-send queries
		// and the paged queries.
		try {
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+TABLE_FILESSTATUSPENDINGSEND+
				"1 on "+TABLE_FILESSTATUSPENDINGSEND+"(IDX)");
		}
		catch (Exception xe) {
		}
		
		try {
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+TABLE_FILESSTATUSPENDINGRECEIVE+
				"1 on "+TABLE_FILESSTATUSPENDINGRECEIVE+"(IDX)");
		}
		catch (Exception xe) {
		}
		
		
		// Index on the user+device key, the column that getPendingReceive and pagedReceive filter
		// on.
		try {
			this.databaseService.sqlExecute(create+" "+index+" if not exists index_"+TABLE_FILESSTATUSPENDINGRECEIVE+
				"2 on "+TABLE_FILESSTATUSPENDINGRECEIVE+"("+
				this.userDeviceColumn+")");
		}
		catch (Exception xe) {
		}
		
		// Gives older receive tables the channel column, with 0 as the default. Tables created
		// above already have it, so this alter fails and is ignored.
		try {
			this.databaseService.sqlExecute(alter+table+" "+TABLE_FILESSTATUSPENDINGRECEIVE+
				" add "+ISpace.SPACE_OPTION_CHANNEL+" "+integer+"default 0 not null");
		}
		catch (Throwable t) {
		}
		}

	/**
	 * For PENDING_SEND the recipient arguments are not used: one row is written for each member of
	 * the space, taking user and device from that member's map. It returns true even when the
	 * member list is empty or every insert failed. Any other status writes a single row and
	 * returns insertRecord's result.
	 */
	public boolean enqueue(String spaceId, String fileId,
			String recipient, String recipientDevice, byte status,
			long timestamp) {
		
		if (status==IFile.FILE_STATUS_PENDING_SEND) {
			// For outgoing files, add one record per member of the space
			List<Map<String,String>> members = this.sqlService.getMembersService().getSpaceMembers(spaceId);
			if (!members.isEmpty()) {
				for (Map<String,String>member:members) {
					try {
						this.insertRecord(spaceId, fileId, member.get(IUser.USERID), member.get(IUser.DEVICEID), status, timestamp);						
					}
					catch (Exception xe) {
					}
				}
			}
			return true;
		}
		
		return this.insertRecord(spaceId, fileId, recipient, recipientDevice, status, timestamp);
	}
	
	/**
	 * Returns false when the device is "default" in any letter case, when tableFor rejects the
	 * status, or when building or running the statement throws; otherwise returns true after one
	 * INSERT. The column list and the VALUES list are built in the same order, and a change to one
	 * must be mirrored in the other.
	 */
	private boolean insertRecord(String spaceId, String fileId,
			String recipient, String recipientDevice, byte status,
			long timestamp)  {
		if (recipientDevice.equalsIgnoreCase("default")==true) {
			return false;
		}
		
		StringBuilder query = new StringBuilder();
		try {			
			query.append(insert).append(
					" into ").append(tableFor(status));
			query.append(" (");
			query.append(this.idColumn).append(",");
			query.append(this.spaceFileColumn).append(",");
			query.append(this.spaceUserDeviceColumn).append(",");
			query.append(this.userDeviceColumn).append(",");
			query.append(ISpace.SPACEID).append(",");
			query.append(IFile.FILEID).append(",");
			query.append(IFile.CREATED).append(",");
			query.append(IUser.USERID).append(",");
			query.append(IUser.DEVICEID).append(",");
			query.append("IDX");
			// Only the pending receive table, which also holds received records, has the channel
			// column. The VALUES list below appends the channel under the same condition, so the
			// two lists stay aligned.
			if (status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED) {
				query.append(",").append(ISpace.SPACE_OPTION_CHANNEL);
			}
			query.append(")");
			
			
			query.append("  VALUES (");
			// The keys are hashed from the raw arguments, while the user and device columns below
			// store TextFormat.format of them. A later lookup by key therefore has to pass the
			// same raw strings that were used here.
			query.append("'").append(FileStatusStore.
					fullKey(spaceId, fileId, recipient, recipientDevice)).append("',");
			query.append("'").append(FileStatusStore.
					spaceFileKey(spaceId, fileId)).append("',");
			query.append("'").append(FileStatusStore.
					spaceUserDeviceKey(spaceId, recipient, recipientDevice)).append("',");
			query.append("'").append(FileStatusStore.
					userDeviceKey(recipient, recipientDevice)).append("',");
			// literal doubles single quotes so the value stays inside its quoted SQL string.
			query.append("'").append(literal(spaceId)).append("',");
			query.append("'").append(literal(fileId)).append("',");
			query.append(timestamp).append(",");
			query.append("'").append(literal(TextFormat.format(recipient))).append("',");
			query.append("'").append(literal(TextFormat.format(recipientDevice))).append("'");
			// IDX is the insertion order that every "order by IDX" query relies on. nanoTime has
			// an arbitrary origin, so IDX_ORIGIN puts it on the wall clock.
			query.append(",").append(Long.toString(IDX_ORIGIN+System.nanoTime()));
		
			if (status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED) {
				// The channel stays 0 when the space option is missing, null or not an integer,
				// because the parse exception is ignored.
				int channel=0;
				try {
					channel=Integer.parseInt(this.sqlService.getSpacesService().getOption(spaceId, ISpace.SPACE_OPTION_CHANNEL));	
				}
				catch (Exception xe) {					
				}
				query.append(",").append(Integer.toString(channel));
			}
			query.append(")");		

			this.databaseService.sqlExecute(query.toString());
			return true;

		}
		catch (Exception xe) {
			return false;
		}
	}

	/**
	 * Deletes the rows of this file for every recipient in the space, matching on the space+file
	 * key. The three tables are cleared one after another, and a failure in one table does not
	 * stop the others.
	 */
	public void deleteFile(String identity, String fileId) {
		this.deleteBySpaceFileFrom(TABLE_FILESSTATUSPENDINGRECEIVE, identity, fileId);
		this.deleteBySpaceFileFrom(TABLE_FILESSTATUSPENDINGSEND, identity, fileId);
		this.deleteBySpaceFileFrom(TABLE_FILESSTATUSFAILED, identity, fileId);
	}

	private void deleteBySpaceFileFrom(String table, String identity, String fileId) {
		try {
			String sql = delete+" "+from+" "+table+
				" "+where+" "+
				this.spaceFileColumn+"='"+
				FileStatusStore.spaceFileKey(identity, fileId)+"'";

			this.databaseService.sqlExecute(sql);
		}
		catch (Exception xe) {
		}
	}

	/**
	 * Matches the plain SPACEID column rather than a hashed key, so the rows of the space for
	 * every file and recipient go.
	 */
	public void deleteSpace(String identity) {
		this.deleteBySpaceFrom(TABLE_FILESSTATUSPENDINGRECEIVE, identity);
		this.deleteBySpaceFrom(TABLE_FILESSTATUSPENDINGSEND, identity);
		this.deleteBySpaceFrom(TABLE_FILESSTATUSFAILED, identity);
	}

	private void deleteBySpaceFrom(String table, String identity) {
		try {
			String sql = delete+" "+from+" "+table+" "+where+" "+
			ISpace.SPACEID+"='"+literal(identity)+"'";

			this.databaseService.sqlExecute(sql);
		}
		catch (Exception xe) {
		}
	}
	

	/**
	 * Removes every file's rows for one user and device within one space, across all three tables.
	 */
	public void deleteBySpaceUserDevice(String identityId, String recipient, String recipientDevice) {
		this.deleteBySpaceUserDeviceFrom(TABLE_FILESSTATUSPENDINGRECEIVE, identityId, recipient, recipientDevice);
		this.deleteBySpaceUserDeviceFrom(TABLE_FILESSTATUSPENDINGSEND, identityId, recipient, recipientDevice);
		this.deleteBySpaceUserDeviceFrom(TABLE_FILESSTATUSFAILED, identityId, recipient, recipientDevice);
	}

	private void deleteBySpaceUserDeviceFrom(String table, String identityId, String recipient,
			String recipientDevice) {
		try {
			String sql = delete+" "+from+" "+table+" "+
				where+" "+this.spaceUserDeviceColumn+
				"='"+FileStatusStore.
				spaceUserDeviceKey(identityId, recipient, recipientDevice)+"'";

			this.databaseService.sqlExecute(sql);
		}
		catch (Exception xe) {
		}
		
	}
	
	/**
	 * Removes one user and device's rows in every space, matched on the user+device key.
	 */
	public void deleteByUserDevice(String recipient, String recipientDevice) {
		this.deleteByUserDeviceFrom(TABLE_FILESSTATUSPENDINGRECEIVE, recipient, recipientDevice);
		this.deleteByUserDeviceFrom(TABLE_FILESSTATUSPENDINGSEND, recipient, recipientDevice);
		this.deleteByUserDeviceFrom(TABLE_FILESSTATUSFAILED, recipient, recipientDevice);
	}
	
	private void deleteByUserDeviceFrom(String table, String recipient,
			String recipientDevice) {
		try {
			String sql = delete+" "+from+" "+table+" "+
				where+" "+this.userDeviceColumn+
				"='"+FileStatusStore.
				userDeviceKey(recipient, recipientDevice)+"'";

			this.databaseService.sqlExecute(sql);
		}
		catch (Exception xe) {
		}
		
	}

	/**
	 * Reads only the pending-send table, oldest IDX first, and returns at most max rows. Any
	 * failure yields an empty list.
	 */
	public List<Map<String,String>> getPendingBySpaceUserDevice(String identityId, String recipient, 
			String recipientDevice, long max) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGSEND);
			sql.append(where).append(this.spaceUserDeviceColumn).append("='").
			append(FileStatusStore.spaceUserDeviceKey(identityId, recipient, recipientDevice)).append("'");
			sql.append(orderby).append("IDX").append(" asc ");
			sql.append(limit).append(max);

			return this.databaseService.sqlQuery(sql.toString());

		}
		catch (Exception xe) {
			return new ArrayList<Map<String,String>>(0);
		}
	}
	
	/**
	 * Like getPendingBySpaceUserDevice but matches the user+device key, so the rows from every
	 * space are returned, still in IDX order up to max.
	 */
	public List<Map<String,String>> getPendingByUserDevice(String recipient, 
			String recipientDevice, long max) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGSEND);
			sql.append(where).append(this.userDeviceColumn).append("='").
			append(FileStatusStore.userDeviceKey(recipient, recipientDevice)).append("'");
			sql.append(orderby).append("IDX").append(" asc ");
			sql.append(limit).append(max);

			return this.databaseService.sqlQuery(sql.toString());

		}
		catch (Exception xe) {
			return new ArrayList<Map<String,String>>(0);
		}
	}
	
	/**
	 * Reads the space's channel option, falling back to 0 on any parse or lookup failure, and
	 * checks for pending receive rows on that channel.
	 */
	public boolean hasChannelPending(String spaceId, 
		String recipient, String recipientDevice) {
		int channel=0;
		try {
			channel=Integer.parseInt(this.sqlService.getSpacesService().getOption(spaceId, ISpace.SPACE_OPTION_CHANNEL));
		}
		catch (Exception xe) {
		}
		
		return this.hasPendingForChannel(channel, recipient, recipientDevice);
	}
	
	/**
	 * Asks getPendingReceive for at most one unordered row; true when that row exists.
	 */
	public boolean hasPendingForChannel(int channel, 
			String recipient, String recipientDevice) {
			
		if (this.getPendingReceive(channel, recipient, recipientDevice, 
			1L, null, false).isEmpty()) {
			return false;
		}
		
		return true;
	}

	/**
	 * The channel test is an equality check against channelMin. orderBy passes through column(),
	 * so a name with characters other than letters, digits or '_' throws. That exception is
	 * caught, printed, and turned into an empty list. With no orderBy the rows come back in
	 * whatever order the database chooses.
	 */
	public List<Map<String, String>> getPendingReceive(int channelMin, 
			String recipient, String recipientDevice, long max, String orderBy, boolean ascending) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGRECEIVE);
			sql.append(where).append(this.userDeviceColumn).append("='").
			append(FileStatusStore.userDeviceKey(recipient, recipientDevice)).append("'");	
			sql.append(and).append(ISpace.SPACE_OPTION_CHANNEL).append("=").
				append(channelMin);
			if (orderBy!=null && orderBy.isEmpty()==false) {
				sql.append(ISQL.orderby).append(column(orderBy));
				if (ascending) {
					sql.append(" asc ");
				}
				else {
					sql.append(" desc ");
				}
			}
			sql.append(limit).append(max);
			return this.databaseService.sqlQuery(sql.toString());

		}
		catch (Exception xe) {
			xe.printStackTrace();
			return new ArrayList<Map<String,String>>(0);
		}
	}
	
	/**
	 * Builds the same filtered and optionally ordered query as getPendingReceive but with no row
	 * limit, and hands it and count to PagedResult. It returns null if building the query fails,
	 * including when orderBy is rejected.
	 */
	public IPagedResult pagedReceive(int channelMin, String recipient,
		String recipientDevice, long count, String orderBy, boolean ascending) {
		
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGRECEIVE);
			sql.append(where).append(this.userDeviceColumn).append("='").
				append(FileStatusStore.userDeviceKey(recipient, recipientDevice)).append("'");
			
			sql.append(and).append(ISpace.SPACE_OPTION_CHANNEL).append("=").
				append(channelMin);
			
			if (orderBy!=null && orderBy.isEmpty()==false) {
				sql.append(ISQL.orderby).append(column(orderBy));
				if (ascending) {
					sql.append(" asc ");
				}
				else {
					sql.append(" desc ");
				}
			}
			
			PagedResult pr = new PagedResult(this.databaseService, sql.toString(), count);
			
			return pr;
		}
		catch (Exception xe) {
			return null;
		}
	}

	/**
	 * Returns at most one pending-send row for the space, user and device, taking the highest
	 * value of orderBy. Without orderBy, which single row comes back is left to the database.
	 */
	public List<Map<String, String>> latestSend(String identityId,
			String recipient, String recipientDevice, String orderBy) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" * ").append(from).append(" ").append(TABLE_FILESSTATUSPENDINGSEND);
			sql.append(where).append(this.spaceUserDeviceColumn).append("='").
			append(FileStatusStore.spaceUserDeviceKey(identityId, recipient, recipientDevice)).append("'");
			
			if (orderBy!=null && orderBy.isEmpty()==false) {
				sql.append(ISQL.orderby).append(column(orderBy));
				sql.append(" desc ");
			}
			
			sql.append(limit).append(1L);

			return this.databaseService.sqlQuery(sql.toString());

		}
		catch (Exception xe) {
			return new ArrayList<Map<String,String>>(0);
		}
	}

	/**
	 * Deletes the one row whose primary key matches all four parts, in the table tableFor picks.
	 * An unknown status throws there and nothing is deleted.
	 */
	public void deleteRecord(String identityId, String fileId, String recipient, String recipientDevice, 
			byte status) {
		try {
			String sql = delete+" "+from+" "+tableFor(status)+
				" "+where+" "+this.idColumn+
				"='"+FileStatusStore.
				fullKey(identityId, fileId, recipient, recipientDevice)+"'";

			this.databaseService.sqlExecute(sql);
		}
		catch (Exception xe) {
		}
	}
	
	/**
	 * Counts pending-receive rows for the file across all recipients in the space; any count above
	 * zero is true, and errors give false.
	 */
	public boolean hasPendingReceive(String spaceId, String fileId) {

		try {
			String query = select+
				" count(*) "+
				from+
				TABLE_FILESSTATUSPENDINGRECEIVE+" "+
				where+
				" "+this.spaceFileColumn+"='"+FileStatusStore.
				spaceFileKey(spaceId, fileId)+"'";

			long rowCount = this.databaseService.sqlRecordCount(query);

			if (rowCount>0) {
				return true;
			}
			
			return false;
		}
		catch (Exception xe) {
			return false;
		}
	}
	
	
	
	/**
	 * Fetches the FILEID of every pending-send row for this user and device, in any space, and
	 * compares each one to fileId in Java, ignoring case. A row with a null FILEID throws, which
	 * ends in false.
	 */
	public boolean isSendPendingFor(String fileId, String recipient, String recipientDevice) {
		try {
			String query = select+
				IFile.FILEID+
				from+
				TABLE_FILESSTATUSPENDINGSEND+" "+
				where+
				" "+this.userDeviceColumn+"='"+FileStatusStore.
				userDeviceKey(recipient, recipientDevice)+"'";

			List<Map<String,String>>records = this.databaseService.
				sqlQuery(query);

			boolean hasIt = false;
			for (Map<String,String> f : records) {
				if (f.get(IFile.FILEID).equalsIgnoreCase(fileId)) {
					hasIt = true;
					break;
				}
			}

			return hasIt;
		}
		catch (Exception xe) {
		}

		return false;
	}

	/**
	 * Same count test as hasPendingReceive, run on the pending-send table.
	 */
	public boolean hasPendingSend(String spaceId, String fileId) {

		try {
			String query = select+
				" count(*) "+
				from+
				TABLE_FILESSTATUSPENDINGSEND+" "+
				where+
				" "+this.spaceFileColumn+"='"+FileStatusStore.
				spaceFileKey(spaceId, fileId)+"'";

			long rowCount = this.databaseService.sqlRecordCount(query);

			if (rowCount>0) {
				return true;
			}
			
			return false;
		}
		catch (Exception xe) {
			return false;
		}
	}
	
	

	/**
	 * Each key method hashes the concatenation of its parts with UUID.nameUUIDFromBytes, which is
	 * MD5-based and deterministic, using the platform default charset. The same strings always
	 * give the same key: userDeviceKey("u", "d") hashes "ud".
	 */
	private static String userDeviceKey(String recipient, String recipientDevice) {
		StringBuilder sb = new StringBuilder();
		sb.append(recipient).append(recipientDevice);
		return UUID.nameUUIDFromBytes(sb.toString().getBytes()).toString();
	}

	/**
	 * Primary key of a row, one per space, file, user and device. A second insert with the same
	 * four values therefore conflicts with the first.
	 */
	private static String fullKey(String spaceId, String fileId,
			String recipient, String recipientDevice) {
		StringBuilder sb = new StringBuilder();
		sb.append(spaceId).append(fileId).append(recipient).append(recipientDevice);
		return UUID.nameUUIDFromBytes(sb.toString().getBytes()).toString();
	}

	/**
	 * Groups one recipient's rows within one space, used by the space+user+device lookups and
	 * deletes.
	 */
	private static String spaceUserDeviceKey(String spaceId, 
			String recipient, String recipientDevice) {
		StringBuilder sb = new StringBuilder();
		sb.append(spaceId).append(recipient).append(recipientDevice);
		return UUID.nameUUIDFromBytes(sb.toString().getBytes()).toString();
	}
	
	/**
	 * Groups all recipients of one file in one space, used by deleteFile and the two hasPending
	 * checks.
	 */
	private static String spaceFileKey(String spaceId, String fileId) {
		StringBuilder sb = new StringBuilder();
		sb.append(spaceId).append(fileId);
		return UUID.nameUUIDFromBytes(sb.toString().getBytes()).toString();
	}

	/**
	 * A null value stays null. Example: it's becomes it''s.
	 */
	private static String literal(String value) {
		return value==null ? null : value.replace("'", "''");
	}

	/**
	 * Accepts only letters, digits and '_': "IDX" passes, while "IDX desc" throws at the space. An
	 * empty name passes the loop, but callers only call this with non-empty names.
	 */
	private static String column(String name) {
		for (int i=0; i<name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c!='_') {
				throw new IllegalArgumentException("Invalid column: "+name);
			}
		}
		return name;
	}

	/**
	 * Maps two statuses onto each table, so sent rows share the pending-send table and received
	 * rows share the pending-receive table. Any other status throws, and callers catch this or
	 * pass it on.
	 */
	private static String tableFor(byte status) throws Exception {
		if (status==IFile.FILE_STATUS_PENDING_RECEIVE ||
				status==IFile.FILE_STATUS_RECEIVED) {
			return TABLE_FILESSTATUSPENDINGRECEIVE;
		}

		if (status==IFile.FILE_STATUS_PENDING_SEND ||
				status==IFile.FILE_STATUS_SENT) {
			return TABLE_FILESSTATUSPENDINGSEND;
		}

		if (status==IFile.FILE_STATUS_SEND_FAILED ||
				status==IFile.FILE_STATUS_RECEIVE_FAILED) {

			return TABLE_FILESSTATUSFAILED;
		}

		throw new Exception("Status table does not exist: "+status);		
	}

	/**
	 * Pages through every row of the status's table. Unlike most methods here, errors from
	 * tableFor or column() are thrown to the caller. Without orderBy the rows are sorted by IDX
	 * ascending.
	 */
	public IPagedResult pagedByStatus(String orderBy, boolean ascending, byte status, 
			long count) throws Exception {
		String query = select+
			" * "+
			from+
			" "+tableFor(status);

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append(query);
		
		if (orderBy!=null && orderBy.isEmpty()==false) {
			sqlQuery.append(ISQL.orderby).append(column(orderBy));
			if (ascending) {
				sqlQuery.append(" asc ");
			}
			else {
				sqlQuery.append(" desc ");
			}
		}
		else {
			sqlQuery.append(ISQL.orderby+"IDX").append(" asc ");	
		}
		
		PagedResult pr = new PagedResult(this.databaseService, 
			sqlQuery.toString(), count);
		
		return pr;
	}

	/**
	 * Like pagedByStatus but restricted to one SPACEID, compared as a quoted literal.
	 */
	public IPagedResult pagedBySpace(String orderBy, 
		boolean ascending, String identity, byte status, long count) throws Exception {
		String query = select+
			" * "+
			from+
			" "+tableFor(status)+
			where+
			ISpace.SPACEID+"='"+literal(identity)+"'";

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append(query);
		
		if (orderBy!=null && orderBy.isEmpty()==false) {
			sqlQuery.append(ISQL.orderby).append(column(orderBy));
			if (ascending) {
				sqlQuery.append(" asc ");
			}
			else {
				sqlQuery.append(" desc ");
			}
		}
		else {
			sqlQuery.append(ISQL.orderby+"IDX").append(" asc ");	
		}
		
		PagedResult pr = new PagedResult(this.databaseService, 
			sqlQuery.toString(), count);
		
		return pr;
	}
	/**
	 * A null leadId or leadDevice leaves that filter out, so passing both as null pages through
	 * the whole space in IDX order. The filters compare against the stored USERID and DEVICEID
	 * columns, not the hashed keys.
	 */
	public IPagedResult pagedByStatusUserDevice(String identity, byte status,
			String leadId, String leadDevice, long maxBlock) throws Exception {

		StringBuilder query =new StringBuilder();
		
		query.append(ISQL.select+
				" * "+
				ISQL.from+
				" "+tableFor(status)+
				ISQL.where+
				ISpace.SPACEID+"='"+literal(identity)+"'");
		
		if (leadId!=null) {
			query.append(ISQL.and).append(IUser.USERID+"='"+literal(leadId)+"'");
		}
		
		if (leadDevice!=null) {
			query.append(ISQL.and).append(IUser.DEVICEID+"='"+literal(leadDevice)+"'");
		}
		
		query.append(ISQL.orderby+
				"IDX"+" asc ");
		

		PagedResult pr = new PagedResult(this.databaseService, 
			query.toString(), maxBlock);

		return pr;
	}
	

	/**
	 * Any status that tableFor accepts can be passed here, and it picks the table to count. A null
	 * identityId counts the whole table. Errors are printed and yield 0.
	 */
	public int countRecords(String identityId, byte statusPendingReceive) {
		try {
			String table = tableFor(statusPendingReceive);
			StringBuilder sb = new StringBuilder();
			sb.append(select).append(count).append(from).append(table);
			if (identityId!=null) {
				sb.append(where).append(ISpace.SPACEID).append("='").append(literal(identityId)).append("'");				
			}
			return this.databaseService.sqlRecordCount(sb.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}
