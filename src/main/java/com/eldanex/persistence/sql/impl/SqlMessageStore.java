/*
 * Keeps chat messages in SQL, with one message table per space, a shared table of pending
 * deliveries keyed by message, user, device and space, and a shared table of files attached to
 * messages. The preference "smt-" plus the space id records whether a space's table has been set
 * up: initSpace reads and sets it, addMessage calls initSpace before inserting, and dropSpace and
 * clearPrefOnMissingTable set it back to false so the next initSpace runs its create statements
 * again. Adding a message of type 1 queues a pending row for each space member. Delivery code then
 * reads those rows through getPendingMessages and updates or deletes them. Every statement is
 * built as a string, with text values passed through SqlUtil.escape, and run through the database
 * service.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public final class SqlMessageStore implements ISQL {

	/**
	 * Runs every statement and query in this class, and is handed to SqlUtil.queryRows and
	 * PagedResult.
	 */
	IDatabaseService database;
	/**
	 * Source of the preferences, members and spaces services used for the space flag, member lists
	 * and conversation spaces.
	 */
	ISQLService services;

	
	/**
	 * Creates the two shared tables; the SQL keyword fields such as create and table are not
	 * declared here, so they come from ISQL. Each create has its own try, so a failure on the
	 * first table does not stop the second, and no SQL error escapes the constructor. The pending
	 * table's primary key allows one row per message, user, device and space, so inserting the
	 * same delivery twice fails.
	 */
	public SqlMessageStore(ISQLService services, IDatabaseService database) {
		this.database = database;
		this.services = services;
		try {
			String sql = create + " " + table + " if not exists " +
					TABLE_MESSAGESPENDINGSEND + " (" +
					ISpace.SPACEID + varchar + "(40) NOT NULL, " +
					IMessage.MESGID + " " + bigint + " NOT NULL, " +
					IUser.USERID + " " + varchar + "(75) NOT NULL, " +
					IUser.DEVICEID + " " + varchar + "(40) NOT NULL," +
					IMessage.CREATED + " " + bigint + "  NOT NULL, " + 
					IMessage.STATUS_DELIVERY + " " + tinyint + ", " +
					"primary key(" + IMessage.MESGID + "," + IUser.USERID + "," + IUser.DEVICEID + "," + ISpace.SPACEID + "))";
			database.sqlExecute(sql);
		} catch(Throwable ignored){}
		try {
			String sql = create + " " + table + " if not exists " +
					TABLE_MESSAGESFILES + " (" +
					IMessage.MESGID + " " + bigint + " NOT NULL, " +
					IFile.FILEID + " " + varchar + "(40) NOT NULL, " +
					IFile.URI + " " + longtext + " NOT NULL , " +
					"primary key(" + IMessage.MESGID + "," + IFile.FILEID + "))";
			database.sqlExecute(sql);
		} catch(Throwable ignored){}

	}

	
	/**
	 * Boolean.parseBoolean treats a missing flag (default "false") and any text other than "true"
	 * as not set up, so the create statements run then or when force is true. The flag is set to
	 * true before the creates run; if a later statement reports a missing table,
	 * clearPrefOnMissingTable resets it.
	 */
	public final void initSpace(String spaceId, boolean force) {
		//check if pref is set
		if(!Boolean.parseBoolean(services.getPreferencesService().getPref("smt-" + spaceId, Boolean.FALSE.toString())) || force) {
			services.getPreferencesService().setPref("smt-" + spaceId, Boolean.TRUE.toString());
			try {
				// The primary key is the message id alone, so within one space table each message
				// id appears at most once.
				String sql = create + " " + table + " if not exists " +
						SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " (" +
						IMessage.MESGID + " " + bigint + " NOT NULL, " +
						ISpace.SPACEID + varchar + "(40) NOT NULL, " +
						IUser.USERID + " " + varchar + "(75) NOT NULL, " +
						IUser.DEVICEID + " " + varchar + "(75) NOT NULL, " +
						IMessage.DESCRIPTION + " " + longtext + ", " +
						IMessage.FLOW + " " + tinyint + " NOT NULL, " +
						IMessage.CREATED + " " + bigint + "  NOT NULL, " +
						IMessage.MODIFIED + " " + bigint + "," +
						IMessage.STATUS_READ + " " + tinyint + "," +
						IMessage.HASFILES + " " + tinyint + ", " +
						"primary key(" + IMessage.MESGID + "))";
				database.sqlExecute(sql);
			} catch(Throwable ignored){}

			// Index names are "index_" plus the space table name with a "1" or "2" suffix. Index 1
			// covers (flow, read status), the columns filtered by markReadByFlow,
			// getMessagesByFlowAndRead and the unread counts; index 2 covers the created time.
			try {
				database.sqlExecute(
					create + " " + index + " if not exists index_" + 
					SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + "1 on " + 
					SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + "(" + IMessage.FLOW + "," + IMessage.STATUS_READ + ")");
			} catch(Exception ignored){}

			try {
				database.sqlExecute(
					create + " " + index + " if not exists index_" + 
					SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + "2 on " + 
					SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + "(" + IMessage.CREATED + ")");
			} catch(Exception ignored){}
		}
	}
	
	/**
	 * Inserts only when getMessage finds no row for msgId; otherwise the stored row is returned
	 * unchanged, so repeated calls with the same id do nothing. The type goes into the flow
	 * column, modified starts equal to created, and read status starts at 0. A null owner throws
	 * before any table work is done.
	 */
	public final Map<String, String> addMessage(String spaceId, long msgId, String owner, String deviceId, String description, byte type, byte hasFiles, long created) throws Exception {
		if(owner == null)
			throw new Exception("owner is null");
		
		this.initSpace(spaceId, false);
		
		Map<String, String> msg = this.getMessage(spaceId, msgId);
		
		if(msg.isEmpty()) {
			StringBuilder sql = new StringBuilder();
			sql.append("insert into ").append(SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId));
			sql.append(" (");
			sql.append(IMessage.MESGID).append(",").append(ISpace.SPACEID).append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID).append(",").append(IMessage.DESCRIPTION);
			sql.append(",").append(IMessage.FLOW).append(",").append(IMessage.CREATED).append(",").append(IMessage.MODIFIED).append(",").append(IMessage.STATUS_READ).append(",").append(IMessage.HASFILES).append(")");
			sql.append(" ");
			sql.append(" VALUES (");
			// Example: msgId 42, space "s1", owner "u", device "d", description "hi", type 1,
			// created 1000 and hasFiles 0 give VALUES (42,'s1','u','d','hi',1,1000,1000,0,0).
			sql.append(msgId).append(",'").append(SqlUtil.escape(spaceId)).append("','").append(SqlUtil.escape(owner)).append("','").append(SqlUtil.escape(deviceId)).append("','").append(SqlUtil.escape(description)).append("'");
			sql.append(",").append(type).append(",").append(created).append(",").append(created);
			sql.append(",").append("0");
			sql.append(",").append(hasFiles);
			sql.append(")");
			try {
				database.sqlExecute(sql.toString());
			}
			catch(Throwable e) {
				// A failed insert may mean the space table is gone, so the flag is cleared before
				// a RuntimeException is thrown instead of the declared Exception.
				this.clearPrefOnMissingTable(e, spaceId);
				throw new RuntimeException("Unable to add message:" + spaceId + ", msgid:" + msgId + ", err:" + e.getMessage());
			}
			
			// Only type 1 queues pending deliveries, and only after the insert succeeds; the
			// message is then read back so the caller gets the row as stored.
			if(type == 1)
				this.queueForMembers(spaceId, msgId, created);
			
			return this.getMessage(spaceId, msgId);
		} else return msg;
	}
	
	/**
	 * No existence check is made; a second insert for the same message and file id breaks the
	 * (message id, file id) primary key and is rethrown as an Exception.
	 */
	public final void addMessageFile(long msgId, String fileId, String uri) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(TABLE_MESSAGESFILES);
		sql.append(" (");
		sql.append(IMessage.MESGID);
		sql.append(",").append(IFile.FILEID).append(",").append(IFile.URI);
		sql.append(")");
		sql.append(" ");
		sql.append(" VALUES (");
		sql.append(msgId);
		sql.append(",'").append(SqlUtil.escape(fileId)).append("','").append(SqlUtil.escape(uri)).append("'");
		sql.append(")");
		try {
			database.sqlExecute(sql.toString());
		}
		catch(Throwable e) {
			throw new Exception("Unable to add message:msgid:" + msgId + ", file:" + uri + ", err:" + e.getMessage());
		}		
	}
	
	/**
	 * Returns every file row stored for the message id.
	 */
	public final List<Map<String, String>> getMessageFiles(long msgId) {
		return SqlUtil.queryRows(select + " * " + from + " " + TABLE_MESSAGESFILES + " " + where + " " + IMessage.MESGID + "=" + msgId, database);
	}
	
	/**
	 * Adds a pending-delivery record for the message for every member of the space.
	 */
	private void queueForMembers(String spaceId, long msgId, long created) {
		//get all members of the space
		List<Map<String, String>> members = services.getMembersService().getSpaceMembers(spaceId);
		// Each member's insert has its own try, so a failing row such as a duplicate key is only
		// printed and the loop goes on to the remaining members.
		for(Map<String, String> member : members) {
			//for each member, we add pending message
			try {
				// Each member map must carry the user id and device id; one pending row is written
				// for each pair.
				final String userId = member.get(IUser.USERID);
				final String deviceId = member.get(IUser.DEVICEID);
				StringBuilder sql = new StringBuilder();
				sql.append("insert into ").append(TABLE_MESSAGESPENDINGSEND);
				sql.append(" (");
				sql.append(ISpace.SPACEID).append(",").append(IMessage.MESGID);
				sql.append(",").append(IUser.USERID).append(",").append(IUser.DEVICEID);
				sql.append(",").append(IMessage.CREATED).append(",").append(IMessage.STATUS_DELIVERY).append(")");
				sql.append(" ");
				sql.append(" VALUES (");
				sql.append("'").append(SqlUtil.escape(spaceId)).append("',").append(msgId);
				sql.append(",'").append(SqlUtil.escape(userId)).append("','").append(SqlUtil.escape(deviceId)).append("'");
				// Delivery status starts at 0, and the pending row copies the message's created
				// time.
				sql.append(",").append(created).append(",0)");
				try {
					database.sqlExecute(sql.toString());
				}
				catch(Throwable e) {
					throw new RuntimeException("Unable to add message:" + spaceId + ", msgid:" + msgId + ", err:" + e.getMessage());
				}
			} catch (Exception e) {
				//we have to make sure we process all member records
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Drops the space table and clears the flag so a later initSpace creates the table again, then
	 * deletes every pending row of the space. The second step runs even when the drop fails.
	 */
	public final void dropSpace(String spaceId) {
		//remove messages
		try {
			final String sql = drop + " " + table + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId);
			database.sqlExecute(sql);
		} catch(Exception ignored){}
		services.getPreferencesService().setPref("smt-" + spaceId, Boolean.FALSE.toString());
		//remove pending messages for space members
		try {
			final String sql = delete + " " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "'";
			database.sqlExecute(sql);
		}catch(Exception ignored){}
	}
	
	/**
	 * orderBy is appended as given, so it must name a column of the space table; with null the
	 * rows come back in the database's own order. The PagedResult runs the query page by page with
	 * pageSize rows per page.
	 */
	public final IPagedResult getMessages(String spaceId, String orderBy, boolean asc, int pageSize) {
		String sql = select + " * " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId);
		if(orderBy != null)
			sql += "  order by " + orderBy + (asc? " asc" : " desc");
		return new PagedResult(database, sql, pageSize);
	}

	/**
	 * An empty map means no such message; addMessage relies on this to decide whether to insert.
	 */
	public final Map<String, String> getMessage(String spaceId, long msgId) {
		List<Map<String, String>> msg = SqlUtil.queryRows(select + " * " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " " + where + " " + IMessage.MESGID + "=" + msgId, database);
		if(msg.isEmpty())
			return new HashMap<String, String>(0);
		else return msg.get(0);
	}
	

	/**
	 * Walks every conversation space page by page. For each space where the user and device are
	 * members, it collects messages that have a pending row for that user and device in ascending
	 * id order, reading pages of size limit. It stops once limit messages are gathered or
	 * NoNextPageException is thrown, and any other error returns what was collected so far.
	 * Example with limit 10: space A with 4 pending and space B with 8 pending give all 4 from A,
	 * then 6 from B, and the walk stops.
	 */
	public final List<Map<String, String>> getPendingMessages(String userId, String deviceId, int limit) {
		List<Map<String, String>> msgs = new LinkedList<Map<String, String>>();
		try {
			int added = 0;
			IPagedResult spaces = services.getSpacesService().getPagedSpacesByType(ISpace.SPACE_TYPE_CONVERSATION);
			try {
				//pages are read until the result signals that no page is left
				while(true) {
					List<Map<String, String>> spacesPage = spaces.next();
					for(Map<String, String> space: spacesPage) {
						final String spaceId = space.get(ISpace.SPACEID);
						if(services.getMembersService().hasMember(spaceId, userId, deviceId)) {
							//user is a member of this space, get pending messages for space
							final String sql = select + " * " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " as A " + where + " " + exists + " " + 
											 "("  + select + " * " + from + " " + TABLE_MESSAGESPENDINGSEND + " as B " + where + " " +								 
											 "A." + IMessage.MESGID + "= B." + IMessage.MESGID + " " + and  + " " + IUser.USERID + "='" + SqlUtil.escape(userId) + "' " + and + " " + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "') " + 
											 orderby + IMessage.MESGID + " asc ";
							// Reusing limit as the page size means one page is usually enough to
							// fill the rest of the result.
							IPagedResult pendingMesgs = new PagedResult(database, sql, limit);
							try {
								do {
									List<Map<String, String>> messagesPage = pendingMesgs.next();
									for(Map<String, String> msg : messagesPage) {
										msgs.add(msg);
										added++;
										if(added >= limit)
											break;
									}
								} while(added < limit);
							} catch(NoNextPageException ignored){}
						}
						if(added >= limit)
							break;
					}
					if(added >= limit)
						break;
				}
			} catch(NoNextPageException ignored){}
		} catch(Exception e){}
		return msgs;
	}

	/**
	 * The pending rows are deleted even when the message delete fails, because that failure is
	 * swallowed.
	 */
	public final void deleteMessage(String spaceId, long msgId) {
		try {
			String sql = delete + " " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " " + where + " " + IMessage.MESGID + "=" + msgId;
			database.sqlExecute(sql);
		}catch(Exception ignored){}
		this.deletePendingMessage(spaceId, msgId);
	}
	
	/**
	 * Removes the message's pending rows for every user and device in the space.
	 */
	public final void deletePendingMessage(String spaceId, long msgId) {
		try {
			final String sql = delete + " " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "'" + and + IMessage.MESGID + "=" + msgId;
			database.sqlExecute(sql);
		}catch(Exception ignored){}
	}
	
	/**
	 * Matches the full primary key of the pending table, so at most one row is removed.
	 */
	public final void deletePendingFor(String spaceId, long msgId, String userId, String deviceId) {
		try {
			final String sql = delete + from + TABLE_MESSAGESPENDINGSEND + where + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "'" + and + IMessage.MESGID + "=" + msgId + and + IUser.USERID + "='" + SqlUtil.escape(userId) + "'" + and + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "'";
			database.sqlExecute(sql);
		}catch(Exception ignored){}
	}
	
	/**
	 * Removes every pending message of the space for one user and device.
	 */
	public final void deletePendingByUser(String spaceId, String userId, String deviceId) {
		try {
			final String sql = delete + " " + from + " " + TABLE_MESSAGESPENDINGSEND + where + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "'" + and + IUser.USERID + "='" + SqlUtil.escape(userId) + "'" + and + " " + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "'";
			database.sqlExecute(sql);
		}catch(Exception ignored){}
	}
	
	/**
	 * @param msgId - message id that is pending for [userid,spaceid]
	 */
	public final void updatePendingStatus(String spaceId, long msgId, String userId, String deviceId, byte status) {
		// Updates only the row matching all four key columns; if no row matches, nothing changes.
		try {
			String sql = update + " " + TABLE_MESSAGESPENDINGSEND + " set " +
				     IMessage.STATUS_DELIVERY + "=" + status + " " + where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "' " + and + " " + IMessage.MESGID + "=" + msgId + " " + and + " " + IUser.USERID + "='" + SqlUtil.escape(userId) + "' " + and + " " + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "'";
			database.sqlExecute(sql);
		}catch(Exception ignored){}
	}
	
	/**
	 * Returns an empty map when no pending row matches all four keys.
	 */
	public final Map<String, String> getPendingMessage(String spaceId, long msgId, String userId, String deviceId) {
		List<Map<String, String>> msg = SqlUtil.queryRows(select + " * " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + 
						where + "  " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "' " + and + " " + IMessage.MESGID + "=" + msgId + " " + and + " " + IUser.USERID + "='" + SqlUtil.escape(userId) + "' " + and + " " + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "'", database);
		if(msg.isEmpty())
			return new HashMap<String, String>(0);
		else return msg.get(0);
	}
	
	/**
	 * Errors leave the result false, so a failed query reads as "still pending".
	 */
	public final boolean isPendingEmpty(String spaceId, long msgId) {
		boolean empty = false;
		try {
			empty = SqlUtil.queryRows(select + "  * " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + 
							where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "' " + and + "  " + IMessage.MESGID + "=" + msgId, database).isEmpty();
		} catch(Exception ignored) {}
		return empty;
	}
	
	/**
	 * Example: deviceId "%" or null drops the device filter, so the answer is true only when no
	 * device of that user still has the message pending.
	 */
	public final boolean isPendingEmptyFor(String spaceId, long msgId, String userId, String deviceId) {
		boolean empty = false;
		try {
			String sql = select + "  * " + from + " " + TABLE_MESSAGESPENDINGSEND + " " + 
							where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "' " + and + "  " + IMessage.MESGID + "=" + msgId  + " " + and + " " + IUser.USERID + "='" + SqlUtil.escape(userId) + "'";
			//"%" means any device
			if(deviceId != null && !deviceId.equalsIgnoreCase("%"))
				sql += and + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "'";
			empty = SqlUtil.queryRows(sql, database).isEmpty();
		} catch(Exception ignored) {}
		return empty;
	}
	
	/**
	 * A missing-table error clears the space flag so the next addMessage creates the table again;
	 * other errors are ignored.
	 */
	public final void markRead(String spaceId, long msgId, byte status) {
		try {
			String sql = update + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " set " + IMessage.STATUS_READ + "=" + status + " " + where + " " + IMessage.MESGID + " =" + msgId;
			database.sqlExecute(sql);
		} catch(Exception e){
			this.clearPrefOnMissingTable(e, spaceId);
		}
	}
	
	/**
	 * Sets the read status on every message of the given flow in the space, not on one message.
	 */
	public final void markReadByFlow(String spaceId, byte flow, byte statusRead) {
		try {
			String sql = update + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " set " + IMessage.STATUS_READ + "=" + statusRead + " " + where + " " + IMessage.FLOW + "=" + flow;
			database.sqlExecute(sql);
		} catch(Exception e){
			this.clearPrefOnMissingTable(e, spaceId);
		}
	}
	
	/**
	 * Returns at most limit rows, or an empty list on any error, such as a missing space table.
	 */
	public final List<Map<String, String>> getMessagesByFlowAndRead(String spaceId, byte flow, byte statusRead, int limit) {
		try {
			return SqlUtil.queryRows(select + " * " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " " + where + " " + IMessage.STATUS_READ + "=" + statusRead + " " + and + " " + IMessage.FLOW + "=" + flow + " " + "LIMIT " + limit , database);			
		} catch(Exception e){
			return new LinkedList<Map<String, String>>();
		}
	}
	
	/**
	 * Counts messages with flow 0 and read status 0, capped by the limit of 100, so a space with
	 * 250 such messages reports 100. getMessagesByFlowAndRead catches its own errors, so this
	 * catch is seldom reached.
	 */
	public final int getUnreadCount(String spaceId) {
		try {
			return this.getMessagesByFlowAndRead(spaceId, (byte) 0, (byte) 0, 100).size();			
		} catch(Exception e){
			LogService.log("EXPN.getUnreadMessagesCount failed:" + e.getMessage(), Level.SEVERE);
			return 0;
		}
	}
	
	/**
	 * Same flow 0 and unread filter restricted to one user and device, with the same cap of 100;
	 * any error counts as 0.
	 */
	public final int getUnreadCountForUser(String spaceId, String userId, String deviceId) {
		try {
			return SqlUtil.queryRows(select + " * " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_MESSAGES, spaceId) + " " + where + " " + IMessage.STATUS_READ + "=0 " + and + " " + IMessage.FLOW + "=0" + and + IUser.USERID + "='" + SqlUtil.escape(userId) + "'" + and + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "' " + "LIMIT 100" , database).size();			
		} catch(Exception e){
			return 0;
		}
	}	
		
	/**
	 * Recognises a missing table only from the text "not found" or "no such" in the error message.
	 * On a match the flag becomes false so the next initSpace runs its creates again; any other
	 * error leaves the flag unchanged.
	 */
	private void clearPrefOnMissingTable(Throwable e, String spaceId) {
		if(e.getMessage().contains("not found") || e.getMessage().contains("no such")){
			services.getPreferencesService().setPref("smt-" + spaceId, Boolean.FALSE.toString());
		}
	}
	
}
