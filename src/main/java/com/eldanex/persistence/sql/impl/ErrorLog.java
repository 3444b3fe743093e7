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
            final String cmd = drop + " " + table + " ERRORTABLE";
            databaseService.sqlExecute(cmd);
        } catch (Exception e) {
        }
        
        try {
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


	public final void logError(String organisationNAME, String fileID, String fromUserID, String fromDeviceID, String toUserID, String toDeviceID,
			String code, String details, long fileCREATED) throws Exception {
        // Unique ID across exchanged files
        final StringBuilder sb = new StringBuilder();
		sb.append(organisationNAME);
		if (fileID != null && !fileID.isEmpty()) {
			sb.append(fileID);
		}

        sb.append(fromDeviceID);
        sb.append(toDeviceID);
        sb.append(code);
        final String UID = UUID.nameUUIDFromBytes(sb.toString().getBytes()).toString();
		if (fileID == null || fileID.isEmpty()) {
			fileID = UID;
		}
		// delete existing entries with the same error
		deleteErrorsWhere("UID", UID);
		// insert entry
		final StringBuilder cmd = new StringBuilder();
		cmd.append("insert into ").append(TABLE_ERRORS);
		cmd.append("(UID," + IFile.CREATED + "," + ISpace.SPACEID + "," + IFile.FILEID + "," + IUser.FROMUSERID + "," + IUser.FROMDEVICEID + "," 
		 		+ IUser.TOUSERID + "," + IUser.TODEVICEID + ",CODE,DETAILS)");
        cmd.append("  VALUES ");
		cmd.append("('").append(UID).append("',").append(fileCREATED).append(",'").append(SqlUtil.escape(organisationNAME)).append("','").append(SqlUtil.escape(fileID)).append("','").append(SqlUtil.escape(fromUserID))
				.append("','").append(SqlUtil.escape(fromDeviceID)).append("','").append(SqlUtil.escape(toUserID)).append("','").append(SqlUtil.escape(toDeviceID)).append("','")
				.append(SqlUtil.escape(code)).append("','").append(SqlUtil.escape(details)).append("')");
        databaseService.sqlExecute(cmd.toString());
    }

    public final IPagedResult listErrors(final String orderColumn, final boolean ascending, final long pageSIZE) throws Exception {
        final String baseQuery = select + " * " + from + TABLE_ERRORS;
        StringBuilder cmd = new StringBuilder();
        cmd.append(baseQuery);
        if (orderColumn != null) {
            cmd.append(orderby).append(column(orderColumn)).append(ascending ? " asc " : " desc ");
        }
        return new PagedResult(databaseService, cmd.toString(), pageSIZE);
    }
    public final IPagedResult searchErrors(String column, final String value, final long pageSIZE) throws Exception {
        final String query = select + " * " + from + TABLE_ERRORS + " " + where + column(column) +" LIKE '%"+SqlUtil.escape(value)+"%'";
        return new PagedResult(databaseService, query, pageSIZE);
    }
    public final void clearErrors() {
        try {
            databaseService.sqlExecute(delete + from + TABLE_ERRORS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void deleteErrorsWhere(String column, final String value) {
        try {
            databaseService.sqlExecute(delete + from + TABLE_ERRORS + where +column(column)+ "='" + SqlUtil.escape(value)+"'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public final void deleteError(final String organisationNAME, final String fileID, final String fromDeviceID, final String toDeviceID) {
		try {
			final String cmd = delete + from + TABLE_ERRORS + where + ISpace.SPACEID + "='" + SqlUtil.escape(organisationNAME) + "'" + and + IFile.FILEID + "='" + SqlUtil.escape(fileID) + "'" + and + IUser.FROMDEVICEID
					+ "='" + SqlUtil.escape(fromDeviceID) + "'" + and + IUser.TODEVICEID + "='" + SqlUtil.escape(toDeviceID) + "'";
			databaseService.sqlExecute(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final IPagedResult listErrorsBetween(final long start, final long end, final long pageSIZE) throws Exception {
        final String cmd = select + " * " + from + TABLE_ERRORS + " " + where + IUser.CREATED + ">" + Long.toString(start) + and + IUser.CREATED + "<=" + Long.toString(end);
        return new PagedResult(databaseService, cmd, pageSIZE);
    }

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
