/*
 * Keeps per-space transfer logs in two SQL tables: an incoming table for pending receive and
 * received rows, and an outgoing table for pending send and sent rows. Each statement is built as
 * a string, with table names from SqlUtil.spaceTable and quoted values passed through
 * SqlUtil.escape. ensureTables creates the tables and indexes and adds later columns, with each
 * stage gated by a flag in the preferences service; insertXferLog calls it before every write. In
 * the methods that take a status byte, that byte picks the table and whether the sender or
 * recipient columns are filtered.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SpaceService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Keywords such as select, where and and, and column constants such as FROMUSERID, are used
 * unqualified and come from the implemented interfaces. Where a method parameter is named from,
 * the keyword is written as ISQL.from so the Date parameter does not shadow it.
 */
public final class SqlXferLogStore implements IUser, ISQL {

	/**
	 * Every statement built here runs through this service, either directly or through
	 * SqlUtil.queryRows or PagedResult.
	 */
	IDatabaseService databaseService;
	ISQLService sqlService; // for preferences and spaces services

	public SqlXferLogStore(ISQLService sqlService, IDatabaseService databaseService) {
		this.databaseService = databaseService;
		this.sqlService = sqlService;
	}

	/**
	 * Passing reset as true clears the flags for the first two stages, so both run again on this
	 * call. The third stage's flag, sxlt-updt2-, is not cleared by reset.
	 */
	public final void ensureTables(String spaceid, boolean reset) {
		if (reset) {
			sqlService.getPreferencesService().setPref("sxlt-" + spaceid, Boolean.FALSE.toString());
			sqlService.getPreferencesService().setPref("sxlt-updt1-" + spaceid, Boolean.FALSE.toString());
		}

		// Each stage runs at most once per space, guarded by its own preference flag. The flag is
		// set to true before the statements run; a failed table creation sets it back, so the
		// next call tries again. do/while(false) lets break skip the rest of the stage.
		do {
			// An unset flag reads as the default "false", so the first call for a new space runs
			// the stage.
			if (Boolean.parseBoolean(
					sqlService.getPreferencesService().getPref("sxlt-" + spaceid, Boolean.FALSE.toString())))
				break;

			// mark that we have created the table
			sqlService.getPreferencesService().setPref("sxlt-" + spaceid, Boolean.TRUE.toString());

			// create the table for xferlogin
			try {
				// Defines fifteen columns. created is a bigint because insertXferLog stores
				// Date.getTime() milliseconds, and fileid, fromuserid, fromdeviceid, status and
				// created are NOT NULL.
				String sql = create + " " + table + " if not exists " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid) + " ("
						+

						IFile.FILEID + " " + varchar + "(40) NOT NULL, " +
						
						IFile.STATUS + " " + tinyint+ " NOT NULL, "+

						IUser.FROMUSERID + " " + varchar + "(75) NOT NULL, " +

						IUser.FROMDEVICEID + " " + varchar + "(40) NOT NULL, " +

						IUser.FROMIP + " " + varchar + "(50), " +

						IUser.TOUSERID + " " + varchar + "(75), " +

						IUser.TODEVICEID + " " + varchar + "(40), " +

						IUser.TOIP + " " + varchar + "(50), " +

						IFile.CREATED + " " + bigint + " NOT NULL, " +

						IFile.SIZE + " " + bigint + ", " +

						IUser.BW + " " + integer + ", " +

						IFile.FILENAME + " " + longtext + ", " +
						
						IFile.URI + " " + longtext + ", " +

						ISpace.SUBJECT + " " + longtext + ", " +
						
						IFile.SIZE_COMPRESSED + bigint +


						")";
				databaseService.sqlExecute(sql);
			} catch (Exception e) {
				// Only a failed table creation clears the stage flag; index failures below are
				// ignored and leave it set.
				sqlService.getPreferencesService().setPref("sxlt-" + spaceid, Boolean.FALSE.toString());
			}

			// creat index for XFERLOGINFILEID
			try {
				// The index name is "index_" plus the table name with "1" appended by string
				// concatenation, so a table named T gets index_T1.
				String sql = create + " " + index + " if not exists index_" + (SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid) + 1)
						+ " on " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid) + "(" + IFile.FILEID + ")";
				databaseService.sqlExecute(sql);
			} catch (Exception e) {
				// no problem
			}

			// create the table for xferlogout
			try {
				String sql = create + " " + table + " if not exists " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + " ("
						+

						IFile.FILEID + " " + varchar + "(40) NOT NULL, " +
						
						IFile.STATUS + " " + tinyint+ " NOT NULL, "+

						IUser.FROMUSERID + " " + varchar + "(75) NOT NULL, " +

						IUser.FROMDEVICEID + " " + varchar + "(40) NOT NULL, " +

						IUser.FROMIP + " " + varchar + "(50), " +

						IUser.TOUSERID + " " + varchar + "(75), " +

						IUser.TODEVICEID + " " + varchar + "(40), " +

						IUser.TOIP + " " + varchar + "(50), " +

						IFile.CREATED + " " + bigint + " NOT NULL, " +

						IFile.SIZE + " " + bigint + ", " +

						IUser.BW + " " + integer + ", " +

						IFile.FILENAME + " " + longtext + ", " +
						
						IFile.URI + " " + longtext + ", " +

						ISpace.SUBJECT + " " + longtext + ", " +
						
						IFile.SIZE_COMPRESSED + bigint +


						")";
				databaseService.sqlExecute(sql);
			} catch (Exception e) {
				sqlService.getPreferencesService().setPref("sxlt-" + spaceid, Boolean.FALSE.toString());
			}

			// creat index for XFERLOGOUTFILEID
			try {
				// The outgoing table is indexed on fileid together with todeviceid, the recipient
				// device column.
				String sql = create + " " + index + " if not exists index_" + (SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + 1)
						+ " on " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + "(" + IFile.FILEID + ","+IUser.TODEVICEID+")";
				databaseService.sqlExecute(sql);
			} catch (Exception e) {
			}

			// create index on touserid and created for xferlogout
			try {
				// A second outgoing index uses the suffix 2 and covers touserid then created, the
				// same columns the recipient and time-range filters below compare.
				String sql = create + " " + index + " if not exists index_" + (SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + 2)
						+ " on " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + "(" + IUser.TOUSERID + "," + IFile.CREATED
						+ ")";
				databaseService.sqlExecute(sql);
			} catch (Exception e) {
			}
		} while (false);

		// Adds the compressed-size column to tables that were created without it. If the column is
		// already present, the database rejects the alter and the error is swallowed. Unlike stage
		// one, a failure here never clears the flag.
		do {
			if (Boolean.parseBoolean(sqlService.getPreferencesService().getPref("sxlt-updt1-" + spaceid,
					Boolean.FALSE.toString())))
				break;

			sqlService.getPreferencesService().setPref("sxlt-updt1-" + spaceid, Boolean.TRUE.toString());

			// add the compressed size column
			try {
				String sql = alter + table + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid) + " add " + IFile.SIZE_COMPRESSED
						+ bigint;
				databaseService.sqlExecute(sql);
			} catch (Throwable e) {
			}

			try {
				String sql = alter + table + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + " add " + IFile.SIZE_COMPRESSED
						+ bigint;
				databaseService.sqlExecute(sql);
			} catch (Throwable e) {
			}

		} while (false);

		// Adds the uri column in the same way, under its own flag, so each stage is applied once
		// per space independently.
		do {
			if (Boolean.parseBoolean(sqlService.getPreferencesService().getPref("sxlt-updt2-" + spaceid,
					Boolean.FALSE.toString())))
				break;

			sqlService.getPreferencesService().setPref("sxlt-updt2-" + spaceid, Boolean.TRUE.toString());

			// add the uri column
			try {
				String sql = alter + table + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid) + " add " + IFile.URI + longtext;
				databaseService.sqlExecute(sql);
			} catch (Throwable e) {
			}

			try {
				String sql = alter + table + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + " add " + IFile.URI + longtext;
				databaseService.sqlExecute(sql);
			} catch (Throwable e) {
			}

		} while (false);

	}

	// drops the space's own in and out log tables
	public final void doneWithTables(String spaceid) throws Exception {
		// Dropping the tables leaves the sxlt- flags set to true, so a later ensureTables(spaceid,
		// false) skips recreating them; only reset clears the first two flags.
		databaseService.sqlExecute(drop + " " + table + " if exists " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
		databaseService.sqlExecute(drop + " " + table + " if exists " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
	}

	
	/**
	 * Writes one row. The status picks the table, and a status outside the four transfer statuses
	 * logs an error and writes nothing.
	 */
	final public void insertXferLog(String spaceid, String fileid, byte status, String fromuserid, String fromdeviceid, String fromip,
			String touserid, String todeviceid, String toip, Date created, long size, int bw, String filename,
			String uri, String subject,long sizeCompressed) {

		// Runs before each insert; once the flags are set this costs only the preference reads.
		ensureTables(spaceid, false);

		// fromdeviceid is a NOT NULL column, so a missing device is stored as "default".
		if (fromdeviceid == null)
			fromdeviceid = "default";

		// A missing IP is stored as the loopback address. An IP longer than 50 characters is cut
		// to its first 49, so a 60-character value is stored as 49 characters.
		if (fromip == null)
			fromip = "127.0.0.1";
		else
			try {
				if (fromip.length() > 50)
					fromip = fromip.substring(0, 49);
			} catch (Exception e) {
			}

		if (toip == null)
			toip = "127.0.0.1";
		else
			try {
				if (toip.length() > 50)
					toip = toip.substring(0, 49);
			} catch (Exception e) {
			}

		StringBuilder sql = new StringBuilder();
		// Pending receive and received go to the incoming table; pending send and sent go to the
		// outgoing table.
		if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
			sql.append("insert into ").append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
		}
		else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
			sql.append("insert into ").append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
		}else
		{
			LogService.log("unhandled xfer type." + "space:" + subject + ", file:" + filename + ", status:"
					+ IFile.STATUS, Level.SEVERE);
			return;
		}

		// The column order here must match the order of the VALUES list below, position by
		// position.
		sql.append(" (").append(IFile.FILEID).append(",").append(IFile.STATUS).append(",").append(IUser.FROMUSERID).append(",")
				.append(IUser.FROMDEVICEID).append(",").append(IUser.FROMIP).append(",").append(IUser.TOUSERID)
				.append(",").append(IUser.TODEVICEID).append(",").append(IUser.TOIP).append(",").append(IFile.CREATED)
				.append(",").append(IFile.SIZE).append(",").append(IUser.BW).append(",").append(IFile.FILENAME)
				.append(",").append(IFile.URI).append(",").append(ISpace.SUBJECT).append(",").append(IFile.SIZE_COMPRESSED).append(")");

		// String values are single-quoted and escaped, and numbers are appended as they are.
		// created is dereferenced outside the try, so a null created throws to the caller rather
		// than being logged.
		sql.append("  VALUES ('").append(SqlUtil.escape(fileid)).append("',").append(status).append(",'").append(SqlUtil.escape(fromuserid)).append( "','")
				.append(SqlUtil.escape(fromdeviceid)).append("','").append(SqlUtil.escape(fromip))
				.append("','").append(SqlUtil.escape(touserid)).append("','").append(SqlUtil.escape(todeviceid)).append("','").append(SqlUtil.escape(toip)).append("',")
				.append(created.getTime()).append(",").append(size).append(",").append(bw).append(",'")
				.append(SqlUtil.escape(filename)).append("','").append(SqlUtil.escape(uri)).append("','").append(SqlUtil.escape(subject))
				.append("',").append(sizeCompressed).append(")");

		// A failed insert is logged; the caller gets no return value.
		try {
			databaseService.sqlExecute(sql.toString());
		} catch (Exception e) {
			LogService.log("unable to add xfer log. space:" + spaceid + ", file:" + fileid + ", err:" + e.getMessage(), Level.SEVERE);
		}
	}

	/**
	 * Counts distinct file ids through a subquery, so three rows covering two files give 2. Any
	 * failure gives 0, including a status that adds no table name.
	 */
	public final int countDistinctFiles(String spaceid, byte status) {
		int count = 0;
		try {
			StringBuilder sql = new StringBuilder();

			sql.append(select).append(ISQL.count).append(from);

			sql.append("(").append(select).append(" distinct ").append(IFile.FILEID).append(" ").append(from);

			if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
			}
			else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
			}else
			{
				LogService.log( "unhandled xfer type." +  "space:" + spaceid
						+ ", status:" + IFile.STATUS, Level.SEVERE);
			}
			
			sql.append(") AS distinct_records");

			count = databaseService.sqlRecordCount(sql.toString());
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Counts rows that match one user or one device in the table chosen by status, and returns 0
	 * if the query fails.
	 */
	public final int countRecordsByUser(String spaceid, String userid, String deviceid, byte status) {
		int count = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(ISQL.count).append(from);
			if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
			}
			else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
			}else
			{
				LogService.log( "unhandled xfer type." + "space:" + spaceid
						+ ", status:" + IFile.STATUS, Level.SEVERE);
			}
			sql.append(where);

			// Received and pending receive rows are matched on the sender columns, sent and pending
			// send rows on the recipient columns. A non-null deviceid takes precedence over userid.
			if(status==IFile.FILE_STATUS_RECEIVED || status==IFile.FILE_STATUS_PENDING_RECEIVE) {
				if (deviceid == null) {
					sql.append(IUser.FROMUSERID).append("='").append(SqlUtil.escape(userid)).append("'");
				} else {
					sql.append(IUser.FROMDEVICEID).append("='").append(SqlUtil.escape(deviceid)).append("'");
				}
			}else if(status==IFile.FILE_STATUS_SENT || status==IFile.FILE_STATUS_PENDING_SEND) {
				if (deviceid == null) {
					sql.append(IUser.TOUSERID).append("='").append(SqlUtil.escape(userid)).append("'");
				} else {
					sql.append(IUser.TODEVICEID).append("='").append(SqlUtil.escape(deviceid)).append("'");
				}
			}

			count = databaseService.sqlRecordCount(sql.toString());
		} catch (Exception e) {
		}

		return count;
	}

	// optionally also filters on uniqueon = userid
	public final int countRecordsMatching(String spaceid, String fileid, String uniqueon, String userid,
			byte status) {
		// uniqueon is appended as a column name without escaping, so it must name a column of the
		// chosen table. fileid is compared with LIKE, so % and _ in it act as wildcards. For
		// example, uniqueon touserid, userid u and fileid f give touserid='u' and fileid LIKE 'f'.
		int count = 0;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(ISQL.count).append(from);
			if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
				sql.append(where);
				if (uniqueon != null)
					sql.append(uniqueon).append("='").append(SqlUtil.escape(userid)).append("'").append(and);
			}
			else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
				sql.append(where);
				if (uniqueon != null)
					sql.append(uniqueon).append("='").append(SqlUtil.escape(userid)).append("'").append(and);
				
			}else
			{
				LogService.log( "unhandled xfer type." + "space:" + spaceid
						+ ", status:" + IFile.STATUS, Level.SEVERE);
			}

			
			sql.append(IFile.FILEID).append(" LIKE '").append(SqlUtil.escape(fileid)).append("'");

			count = databaseService.sqlRecordCount(sql.toString());
		} catch (Exception e) {
		}
		return count;
	}

	/**
	 * Holds the ids of spaces whose delete is under way, so a second call for the same space
	 * returns at once. The wrapper is synchronized because calls may come from different threads.
	 */
	private Collection<String> inProgressSpaces = Collections.synchronizedCollection(new HashSet<>());

	// delete the logs for a space
	public final void deleteSpaceLogs(String spaceid) {
		// skip if a delete for this space is already running
		if (inProgressSpaces.contains(spaceid)) {
			return;
		}
		inProgressSpaces.add(spaceid);
		try {
			// Removes every row but keeps the table, unlike doneWithTables.
			String sql = delete + " " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid);
			databaseService.sqlExecute(sql);
		} catch (Exception e) {
		}finally {
			// Removing the id in finally means a failed delete does not block later calls for the
			// space.
			inProgressSpaces.remove(spaceid);
		}

		// The id is added again so the outgoing delete is guarded in the same way.
		inProgressSpaces.add(spaceid);
		try {
			String sql = delete + " " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid);
			databaseService.sqlExecute(sql);
		} catch (Exception e) {
		}finally {
			inProgressSpaces.remove(spaceid);
		}
	}

	/**
	 * Deletes a file's rows from both tables. Each delete has its own try, so the outgoing delete
	 * still runs if the incoming one fails.
	 */
	public final void deleteByFileId(String spaceid, String fileid) {
		try {
			String sql = delete + from + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid) + " " + where + " "
					+ IFile.FILEID + "='$" + IFile.FILEID + "'";
			// The $fileid placeholder is replaced with the escaped id, giving fileid='<escaped
			// id>'.
			sql = sql.replace("$" + IFile.FILEID, SqlUtil.escape(fileid));
			databaseService.sqlExecute(sql);
		} catch (Exception e) {
		}

		try {
			String sql = delete + " " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid) + " " + where + " "
					+ IFile.FILEID + "='$" + IFile.FILEID + "'";
			sql = sql.replace("$" + IFile.FILEID, SqlUtil.escape(fileid));
			databaseService.sqlExecute(sql);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a filtered and optionally ordered SELECT and hands it to PagedResult, which runs it
	 * pageSize rows at a time. Unlike the count methods, an unknown status or orderBy throws here.
	 */
	public final IPagedResult getPagedXferLogs(String spaceid, String userid, String deviceid, Date from, Date to,
			byte status, String orderBy, boolean ascending, int pageSize) throws Exception {

		// The space id is needed to name the table, so null or empty is rejected before any SQL is
		// built.
		if (spaceid == null || spaceid.isEmpty())
			throw new Exception("spaceid cannot be null or empty");

		// null, "Anyone" or "*" in any letter case become %, which matches every user under LIKE.
		if (userid == null || userid.equalsIgnoreCase("Anyone") || userid.equalsIgnoreCase("*"))
			userid = "%";

		StringBuilder sql = new StringBuilder();

		
		if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
			sql.append(select).append(" * ").append(ISQL.from)
					.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid)).append(" ").append(where);
		}
		else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
			sql.append(select).append(" * ").append(ISQL.from)
					.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid)).append(" ").append(where);
		}else
		{
			throw new Exception("Unhandled status:"+status);
		}
		

		
		if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
			// Incoming rows are filtered on the sender columns and outgoing rows on the recipient
			// columns, both with LIKE so wildcards in the values apply.
			if (userid != null && !userid.isEmpty())
				sql.append(IUser.FROMUSERID).append(" LIKE '").append(SqlUtil.escape(userid))
						.append("'");

			if (deviceid != null && !deviceid.isEmpty())
				sql.append(and).append(IUser.FROMDEVICEID).append(" LIKE '").append(SqlUtil.escape(deviceid))
						.append("'");
			
		}else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
			if (userid != null && !userid.isEmpty())
				sql.append(IUser.TOUSERID).append(" LIKE '").append(SqlUtil.escape(userid))
						.append("'");

			if (deviceid != null && !deviceid.isEmpty())
				sql.append(and).append(IUser.TODEVICEID).append(" LIKE '").append(SqlUtil.escape(deviceid))
						.append("'");
			
		}
		
		
		// from is exclusive and to is inclusive. With from at 1000 ms and to at 2000 ms, a row
		// created at 2000 matches and one created at 1000 does not.
		if (from != null)
			sql.append(and).append(IFile.CREATED).append(">").append(from.getTime());

		if (to != null)
			sql.append(and).append(IFile.CREATED).append("<=").append(to.getTime());

		// orderBy is appended as a column name, not as a quoted value, so it is accepted only if
		// it names one of the log columns.
		if (orderBy != null) {
			if (!isXferLogColumn(orderBy))
				throw new Exception("Unhandled orderBy:" + orderBy);
			sql.append(orderby).append(orderBy).append(" ").append(ascending ? "asc" : "desc");
		}

		
		return new PagedResult(databaseService, sql.toString(), pageSize);

	}

	/**
	 * Compares after trimming and ignoring case, so a name with surrounding spaces or different
	 * capitals still matches.
	 */
	private static boolean isXferLogColumn(String name) {
		String[] columns = { IFile.FILEID, IFile.STATUS, IUser.FROMUSERID, IUser.FROMDEVICEID, IUser.FROMIP,
				IUser.TOUSERID, IUser.TODEVICEID, IUser.TOIP, IFile.CREATED, IFile.SIZE, IUser.BW, IFile.FILENAME,
				IFile.URI, ISpace.SUBJECT, IFile.SIZE_COMPRESSED };
		for (String column : columns) {
			if (column.trim().equalsIgnoreCase(name.trim()))
				return true;
		}
		return false;
	}
	
	/**
	 * Gathers logs from every space of the bin types for this status, in ascending space creation
	 * order, and concatenates them. RECEIVED selects the in-bin types and any other status selects
	 * the out-bin types.
	 */
	public final List<Map<String, String>> getXferLogs(byte status, String userid, Date from, Date to) {

		// Maps null, "Anyone" and "*" to % before the per-space query, as getPagedXferLogs does.
		if (userid == null || userid.equalsIgnoreCase("Anyone") || userid.equalsIgnoreCase("*"))
			userid = "%";

		List<Map<String, String>> result = new LinkedList<>();
		List<Map<String, String>> spaces = sqlService.getSpacesService().listSpacesByTypes(
				status == IFile.FILE_STATUS_RECEIVED ? SpaceService.getINBinSpaceTypes() : SpaceService.getOUTBinSpaceTypes(),
				ISpace.CREATED, true);
		for (Map<String, String> space : spaces) {
			try {
				String spaceId = space.get(ISpace.SPACEID);
				// A space that throws is skipped, so one bad space does not lose the others' rows.
				result.addAll(getXferLogsForSpace(spaceId, status , userid, from, to));
			} catch (Exception e) {
				// continue with the next space
			}
		}
		return result;
	}


	public final List<Map<String, String>> getXferLogsForSpace(String spaceid, byte status, String userid,
			Date from, Date to) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(select).append(" * ").append(ISQL.from);
			if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
			}
			else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
				sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
			}else
			{
				LogService.log( "unhandled xfer type." + "space:" + spaceid
						+ ", status:" + status, Level.SEVERE);
			}
			sql.append(where);
			
			// An empty or null user id becomes %, so the LIKE filter matches all users.
			String _userid = (userid == null || userid.isEmpty()) ? "%" : userid;
			
			// Received and pending receive filter on the sender, sent and pending send on the
			// recipient.
			if(status==IFile.FILE_STATUS_RECEIVED || status==IFile.FILE_STATUS_PENDING_RECEIVE)
				sql.append(IUser.FROMUSERID).append(" LIKE '").append(SqlUtil.escape(_userid)).append("'");
			else if(status==IFile.FILE_STATUS_SENT || status==IFile.FILE_STATUS_PENDING_SEND)
				sql.append(IUser.TOUSERID).append(" LIKE '").append(SqlUtil.escape(_userid)).append("'");
			
			// Uses the same bounds as getPagedXferLogs: created strictly after from and at or
			// before to, in milliseconds.
			if (from != null)
				sql.append(and).append(IFile.CREATED).append(">").append(Long.toString(from.getTime()));
			if (to != null)
				sql.append(and).append(IFile.CREATED).append("<=").append(Long.toString(to.getTime()));
			return SqlUtil.queryRows(sql.toString(), databaseService);
		} catch (Exception e) {
		}
		// Any failure yields an empty list, so callers cannot tell an error apart from no rows.
		return new ArrayList<>(0);
	}

	/**
	 * For RECEIVED, the user and device are matched against the sender columns. For SENT, the same
	 * parameters are matched against the recipient columns. Any other status checks the file id
	 * only.
	 */
	public final boolean hasRecord(String spaceid, String fileid, String fromuserid, String fromdeviceid, byte status) {
		// TreeMap keeps the columns in sorted order, so the same inputs always build the same
		// WHERE clause.
		Map<String, String> map = new TreeMap<>();
		map.put(IFile.FILEID, fileid);

		if(status==IFile.FILE_STATUS_RECEIVED ) {
			if (fromuserid != null)
				map.put(IUser.FROMUSERID, fromuserid);
			if (fromdeviceid != null)
				map.put(IUser.FROMDEVICEID, fromdeviceid);
		}
		else if(status==IFile.FILE_STATUS_SENT ) {
			if (fromuserid != null)
				map.put(IUser.TOUSERID, fromuserid);
			if (fromdeviceid != null)
				map.put(IUser.TODEVICEID, fromdeviceid);
		}

		return recordExists(spaceid, map, status);
	}

	/**
	 * Joins each condition as column='value' with and, inside parentheses. For example, fileid f
	 * and fromuserid u become (fileid='f' and fromuserid='u').
	 */
	private boolean recordExists(String spaceid, Map<String, String> conditions, byte status) {

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("(");

		for (Iterator<String> iterator = conditions.keySet().iterator(); iterator.hasNext();) {
			String column = iterator.next();
			whereClause.append(column).append("='").append(SqlUtil.escape(conditions.get(column))).append("'");

			if (iterator.hasNext()) {
				whereClause.append(" and ");
			}
		}

		whereClause.append(")");

		StringBuilder sql = new StringBuilder();
		sql.append(select).append(" * ").append(from);
		if(status==IFile.FILE_STATUS_PENDING_RECEIVE || status==IFile.FILE_STATUS_RECEIVED ) {
			sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
		}
		else if(status==IFile.FILE_STATUS_PENDING_SEND || status==IFile.FILE_STATUS_SENT ) {
			sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
		}else
		{
			LogService.log( "unhandled xfer type." + "space:" + spaceid
					+ ", status:" + IFile.STATUS, Level.SEVERE);
		}
		
		sql.append(where).append(whereClause.toString());
		// Only whether a row exists matters, so at most one row is fetched.
		sql.append(limit).append("1");

		return !SqlUtil.queryRows(sql.toString(), databaseService).isEmpty();
	}

	// delete for a user
	public final void deleteByUser(String spaceid, String userid, String deviceid) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(delete).append(from);
			sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_IN, spaceid));
			sql.append(where);
			if (deviceid == null) {
				sql.append(IUser.FROMUSERID).append("='").append(SqlUtil.escape(userid)).append("'");
			} else {
				sql.append(IUser.FROMDEVICEID).append("='").append(SqlUtil.escape(deviceid)).append("'");
			}
			databaseService.sqlExecute(sql.toString());
		} catch (Exception e) {
		}

		// Runs in its own try, so the outgoing delete still happens if the incoming one fails.
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(delete).append(from);
			sql.append(SqlUtil.spaceTable(TABLE_SPACE_XFERLOG_OUT, spaceid));
			sql.append(where);
			if (deviceid == null) {
				sql.append(IUser.TOUSERID).append("='").append(SqlUtil.escape(userid)).append("'");
			} else {
				sql.append(IUser.TODEVICEID).append("='").append(SqlUtil.escape(deviceid)).append("'");
			}
			databaseService.sqlExecute(sql.toString());
		} catch (Exception e) {
		}
	}

}
