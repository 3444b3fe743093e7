/*
 * Records completed file transfers in one table per calendar month and totals or lists them by
 * month. tableName derives a table from a month and year. The constructor and each recordTransfer
 * call create the current month's table if absent, so writes keep working after the month changes.
 * Readers take an explicit month and year and filter by recipient only when both recipient user
 * and device are given. No method throws: write failures are logged, sums fall back to 0 and
 * listing falls back to null.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Records file transfer logs
 */
public final class FileTransferLog implements com.eldanex.persistence.sql.service.ISQL {

    private IDatabaseService databaseService;

    public FileTransferLog(IDatabaseService databaseService) {
        this.databaseService = databaseService;
        LocalDate now = LocalDate.now();
        createTable(now.getMonthValue(), now.getYear());
    }

    /**
     * Any failure is ignored, so a schema problem shows up only when later inserts or queries
     * fail.
     */
    private void createTable(int month, int year) {
        try {
            final String cmd = create + " " + table + " if not exists " + tableName(month, year) + " (" + IUser.CREATED + bigint + ","
                    + ISpace.SPACEID + varchar + " NOT NULL," + IFile.URI + varchar + " NOT NULL," + IFile.SIZE + bigint + ","
                    + IFile.SIZE_COMPRESSED + bigint + "," + INetwork.COMPRESSION + tinyint + "," + IUser.FROMUSERID + varchar
                    + "," + IUser.FROMDEVICEID + varchar + "," + IUser.TOUSERID + varchar + "," + IUser.TODEVICEID + varchar + ","
                    + IFile.STATUS + tinyint + ")";

            databaseService.sqlExecute(cmd);
        } catch (Exception e) {
        }
    }

  

		/**
		 * Rows with a size of 0 or below are skipped, and only the sent and received statuses are
		 * stored; other statuses return without writing.
		 */
		public final void recordTransfer(final String spaceId, final String uri, final long size, long sizeCompressed, int compression, final String fromUserId,
			final String fromDeviceId, final String toUserId, final String toDeviceId, final Byte status) {

        try {
            if (size <= 0)
                return; // skip entries with no file size recorded

            LocalDate now = LocalDate.now();
            // Checked on every call because the target table follows the current date; reading the
            // date once into now keeps the created table and the written table the same across a
            // month boundary.
            createTable(now.getMonthValue(), now.getYear());
            if (status == IFile.FILE_STATUS_SENT || status == IFile.FILE_STATUS_RECEIVED) {
				// A compressed size of 0, or one above the original, is stored as the original:
				// size 1000 with sizeCompressed 1200 stores 1000 in both columns, so rows written
				// here never have a compressed size above the original.
				if (sizeCompressed == 0 || sizeCompressed > size) {
					sizeCompressed = size;
				}
                // The created column gets the insert time from System.currentTimeMillis, not a
                // value passed by the caller.
                final String cmd = "insert into " + tableName(now.getMonthValue(), now.getYear()) + " (" + IUser.CREATED + "," + ISpace.SPACEID + "," + IFile.URI + "," + IFile.SIZE + ","
						+ IFile.SIZE_COMPRESSED + "," + INetwork.COMPRESSION + "," + IUser.FROMUSERID + "," + IUser.FROMDEVICEID + "," + IUser.TOUSERID + "," + IUser.TODEVICEID + ","
						+ IFile.STATUS + ") VALUES (" + System.currentTimeMillis() + ",'" + SqlUtil.escape(spaceId) + "','" + SqlUtil.escape(uri) + "',"
						+ Long.toString(size) + "," + Long.toString(sizeCompressed) + "," + compression + ",'" + SqlUtil.escape(fromUserId) + "','" + SqlUtil.escape(fromDeviceId) + "','" + SqlUtil.escape(toUserId)
						+ "','" + SqlUtil.escape(toDeviceId) + "'," + Byte.toString(status) + ")";
                databaseService.sqlExecute(cmd);
            }
        } catch (Exception e) {
            // Failures are logged at SEVERE and not rethrown, so the caller carries on regardless.
            LogService.log("unable to record transfer. space:" + spaceId + ", uri:" + uri + ", err:" + e.getMessage(), Level.SEVERE);
        }
    }


    /**
     * Totals of all the files transferred. At the moment this is the original size of the 
     * file not the actual bytes transferred
     *
     * @return total original size, or 0 if nothing was found
     */
    public final long sumSize(int month, int year, final String toUserId, final String toDeviceId) {
        try {
            List<Map<String, String>> result;
            String fieldProcessed = IFile.SIZE;
            String cmd = select + " SUM(" + fieldProcessed + ") " + from + tableName(month, year) + " ";

            // Filtering needs both toUserId and toDeviceId; if either is null, the whole month is
            // totalled.
            if (toUserId != null && toDeviceId != null) {
                cmd = select + " SUM(" + fieldProcessed + ") " + from + tableName(month, year) + " " +
                        "WHERE " + IUser.TOUSERID + "='" + SqlUtil.escape(toUserId) + "' AND " + IUser.TODEVICEID + "='" + SqlUtil.escape(toDeviceId) + "'";
            }
            result = databaseService.sqlQuery(cmd);
            if (result.size() > 0) {
                Map<String, String> row = result.get(0);
                // The sum is read using the expression text as the map key. If that key has no
                // value, as when SUM returns NULL for no rows, the method returns 0, and any
                // exception inside the try also gives 0.
                String ret = row.get("SUM(" + fieldProcessed + ")");
                if (ret != null) {
                    return Long.parseLong(ret);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Totals of the compressed sizes of all the files transferred.
     *
     * @return total compressed size, or 0 if nothing was found
     */
    public final long sumCompressedSize(int month, int year, final String toUserId, final String toDeviceId) {
        try {
            List<Map<String, String>> result;
            String fieldProcessed = IFile.SIZE_COMPRESSED;
            String cmd = select + " SUM(" + fieldProcessed + ") " + from + tableName(month, year);

            // Uses the same recipient rule and fallbacks as sumSize, applied to the compressed
            // column that recordTransfer fills.
            if (toUserId != null && toDeviceId != null) {
                cmd = select + " SUM(" + fieldProcessed + ") " + from + tableName(month, year) + " " +
                        "WHERE " + IUser.TOUSERID + "='" + SqlUtil.escape(toUserId) + "' AND " + IUser.TODEVICEID + "='" + SqlUtil.escape(toDeviceId) + "'";
            }
            result = databaseService.sqlQuery(cmd);
            if (result.size() > 0) {
                Map<String, String> row = result.get(0);
                String ret = row.get("SUM(" + fieldProcessed + ")");
                if (ret != null) {
                    return Long.parseLong(ret);
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Lists the logged transfers of a month, newest first
     *
     * @return paged transfers, or null on failure
     */
    public final IPagedResult listTransfers(int month, int year, final String toUserId, final String toDeviceId, long pageSize) {
        try {
            // Newest first by created; a failure while building the PagedResult yields null rather
            // than an empty result, so callers must check for it.
            String cmd = select + "  *  " + from + tableName(month, year) + " ORDER BY " + IUser.CREATED + "  desc ";
            if (toUserId != null && toDeviceId != null) {
                cmd = select + "  *  " + from + tableName(month, year) + " WHERE " + IUser.TOUSERID + "='" + SqlUtil.escape(toUserId) + "'  " +
                        "AND " + IUser.TODEVICEID + "='" + SqlUtil.escape(toDeviceId) + "' ORDER BY " + IUser.CREATED + "  desc ";
            }
            return new PagedResult(databaseService, cmd, pageSize);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The table name for a given month and year
     */
    private static String tableName(int month, final int year) {
		// The month is not zero-padded, so month 3 gives a suffix starting 3- and month 10 one
		// starting 10-, each followed by the year; SqlUtil.spaceTable turns that suffix into the
		// table name.
		return SqlUtil.spaceTable(com.eldanex.persistence.sql.service.ISQL.TABLE_COMPRESSION, month + "-" + year);
    
	}

}
