/*
 * Stores send and receive errors in a database table, keyed by a name-based UUID, so that the same
 * error logged again replaces the earlier row instead of adding another. The constructor drops a
 * leftover table, then creates the error table and four indexes, swallowing most failures.
 * logError builds the key, removes any row with it through deleteErrorsWhere, and inserts the new
 * row. The other methods build SQL text, pass caller-supplied column names through column and
 * values through SqlUtil.escape, and hand listing queries to PagedResult with the page size.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;

import java.util.UUID;

/**
 * keeps track of errors when sending or receiving files
 */
public final class ErrorLog implements com.eldanex.persistence.sql.service.ISQL {

    private IDatabaseService databaseService;

    public ErrorLog(IDatabaseService databaseService) {
        this.databaseService = databaseService;

        try {
            // Runs on every construction; any failure, such as the table being absent, is ignored
            // and construction continues.
            final String cmd = drop + " " + table + " ERRORTABLE";
            databaseService.sqlExecute(cmd);
        } catch (Exception e) {
        }
        
        try {
            // Created only if absent, so rows survive restarts; UID is the primary key and holds
            // the 36-character UUID text from logError within its 40-character width.
            final String cmd = create + " " + table + " if not exists " + TABLE_ERRORS + " (UID " + varchar + "(40) NOT NULL, "
		+ IFile.CREATED + " " + bigint + " NOT NULL, " + ISpace.SPACEID + " " + varchar + "(40) NOT NULL, " + IFile.FILEID + " " + varchar
		+ "(40) NOT NULL, " + IUser.FROMUSERID + " " + varchar + "(75) NOT NULL, " + IUser.FROMDEVICEID + " " + varchar + "(40) NOT NULL, "
		+ IUser.TOUSERID + " " + varchar + "(75), " + IUser.TODEVICEID + " " + varchar + "(40), CODE" + varchar + ", " 
		+ " DETAILS" + varchar + ", " 
			+ " primary key(UID))";
            databaseService.sqlExecute(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Each index statement has its own try, so one failing index does not stop the others
            // from being created.
            databaseService.sqlExecute(create + " " + index + " if not exists index_" + TABLE_ERRORS + "1 on " + TABLE_ERRORS + "(UID)");
        } catch (Exception e) {
        }
        try {
            databaseService.sqlExecute(create + " " + index + " if not exists index_" + TABLE_ERRORS + "2 on " + TABLE_ERRORS + "(" + IFile.FILEID + ")");
        } catch (Exception e) {
        }
        try {
            databaseService.sqlExecute(create + " " + index + " if not exists index_" + TABLE_ERRORS + "3 on " + TABLE_ERRORS + "(CREATED)");
        } catch (Exception e) {
        }
        try {
			databaseService.sqlExecute(create + " " + index + " if not exists index_" + TABLE_ERRORS + "4 on " + TABLE_ERRORS + "(" + ISpace.SPACEID + ")");
        } catch (Exception e) {
        }
    }


	/**
	 * The key joins spaceId, fileId when it is non-empty, fromDeviceId, toDeviceId and code. A
	 * repeat that differs only in users, details or created therefore replaces the old row, and
	 * null parts are appended as the text null. Example: spaceId s1, no fileId, devices d1 and d2
	 * and code E hash s1d1d2E, and that UUID also becomes the stored fileId.
	 */
	public final void logError(String spaceId, String fileId, String fromUserId, String fromDeviceId, String toUserId, String toDeviceId,
			String code, String details, long created) throws Exception {
        // Unique ID across exchanged files
        final StringBuilder sb = new StringBuilder();
		sb.append(spaceId);
		if (fileId != null && !fileId.isEmpty()) {
			sb.append(fileId);
		}

        sb.append(fromDeviceId);
        sb.append(toDeviceId);
        sb.append(code);
        // nameUUIDFromBytes returns the same UUID for the same bytes, which lets the delete below
        // find earlier copies; getBytes uses the platform default charset.
        final String uid = UUID.nameUUIDFromBytes(sb.toString().getBytes()).toString();
		if (fileId == null || fileId.isEmpty()) {
			fileId = uid;
		}
		// delete existing entries with the same error
		deleteErrorsWhere("UID", uid);
		// insert entry
		final StringBuilder cmd = new StringBuilder();
		cmd.append("insert into ").append(TABLE_ERRORS);
		cmd.append("(UID," + IFile.CREATED + "," + ISpace.SPACEID + "," + IFile.FILEID + "," + IUser.FROMUSERID + "," + IUser.FROMDEVICEID + "," 
		 		+ IUser.TOUSERID + "," + IUser.TODEVICEID + ",CODE,DETAILS)");
        cmd.append("  VALUES ");
		cmd.append("('").append(uid).append("',").append(created).append(",'").append(SqlUtil.escape(spaceId)).append("','").append(SqlUtil.escape(fileId)).append("','").append(SqlUtil.escape(fromUserId))
				.append("','").append(SqlUtil.escape(fromDeviceId)).append("','").append(SqlUtil.escape(toUserId)).append("','").append(SqlUtil.escape(toDeviceId)).append("','")
				.append(SqlUtil.escape(code)).append("','").append(SqlUtil.escape(details)).append("')");
        // deleteErrorsWhere swallows its own failures, so this insert runs even when the old row
        // was not removed, and its own exceptions propagate to the caller.
        databaseService.sqlExecute(cmd.toString());
    }

    /**
     * A null orderColumn leaves the rows unordered; any other name must pass column, which throws
     * IllegalArgumentException for names outside its list.
     */
    public final IPagedResult listErrors(final String orderColumn, final boolean ascending, final long pageSize) throws Exception {
        final String baseQuery = select + " * " + from + TABLE_ERRORS;
        StringBuilder cmd = new StringBuilder();
        cmd.append(baseQuery);
        if (orderColumn != null) {
            cmd.append(orderby).append(column(orderColumn)).append(ascending ? " asc " : " desc ");
        }
        return new PagedResult(databaseService, cmd.toString(), pageSize);
    }
    public final IPagedResult searchErrors(String column, final String value, final long pageSize) throws Exception {
        // Wrapping the value in percent signs matches it anywhere in the column text; a null
        // column fails in column because equalsIgnoreCase(null) is false for every entry.
        final String query = select + " * " + from + TABLE_ERRORS + " " + where + column(column) +" LIKE '%"+SqlUtil.escape(value)+"%'";
        return new PagedResult(databaseService, query, pageSize);
    }
    /**
     * Removes every row; failures are printed, not thrown.
     */
    public final void clearErrors() {
        try {
            databaseService.sqlExecute(delete + from + TABLE_ERRORS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Errors are printed rather than thrown, so callers, logError included, cannot tell whether
     * rows were removed.
     */
    public final void deleteErrorsWhere(String column, final String value) {
        try {
            databaseService.sqlExecute(delete + from + TABLE_ERRORS + where +column(column)+ "='" + SqlUtil.escape(value)+"'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * All four values must match exactly; for an error logged without a fileId, the stored fileId
	 * is the UID, so that value must be passed here.
	 */
	public final void deleteError(final String spaceId, final String fileId, final String fromDeviceId, final String toDeviceId) {
		try {
			final String cmd = delete + from + TABLE_ERRORS + where + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "'" + and + IFile.FILEID + "='" + SqlUtil.escape(fileId) + "'" + and + IUser.FROMDEVICEID
					+ "='" + SqlUtil.escape(fromDeviceId) + "'" + and + IUser.TODEVICEID + "='" + SqlUtil.escape(toDeviceId) + "'";
			databaseService.sqlExecute(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final IPagedResult listErrorsBetween(final long start, final long end, final long pageSize) throws Exception {
        // Excludes start and includes end: with start 1000 and end 2000, a row created at 2000 is
        // returned and one at 1000 is not.
        final String cmd = select + " * " + from + TABLE_ERRORS + " " + where + IUser.CREATED + ">" + Long.toString(start) + and + IUser.CREATED + "<=" + Long.toString(end);
        return new PagedResult(databaseService, cmd, pageSize);
    }

    /**
     * Maps a name to the listed spelling ignoring case, so code becomes CODE, and rejects anything
     * else, so only listed column names reach the SQL text.
     */
    private static String column(final String name) {
        final String[] columns = { "UID", IFile.CREATED, IUser.CREATED, ISpace.SPACEID, IFile.FILEID, IUser.FROMUSERID, IUser.FROMDEVICEID,
                IUser.TOUSERID, IUser.TODEVICEID, "CODE", "DETAILS" };
        for (String c : columns) {
            if (c.equalsIgnoreCase(name)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unknown column: " + name);
    }

}
