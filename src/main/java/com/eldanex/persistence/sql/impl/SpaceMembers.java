/*
 * Keeps a membership table linking spaces to users and their devices, one row per space, user and
 * device. The constructor creates the table, then migrates older layouts by adding the device
 * column and removing rows with empty keys before making those columns NOT NULL. A null device is
 * stored as the placeholder default, and bindDevice later moves a user's placeholder rows to a
 * real device. Writes swallow failures, and reads return an empty list or false when nothing
 * matches or a query fails.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * list of members for each space or organisation
 */
public final class SpaceMembers implements com.eldanex.persistence.sql.service.ISQL {

    private IDatabaseService databaseService;

    public SpaceMembers(IDatabaseService databaseService) {
        this.databaseService = databaseService;
        try {
            // The composite primary key over user, device and space makes a second insert of the
            // same triple fail, and addMember ignores that failure.
            databaseService.sqlExecute(create + " " + table + " if not exists " + TABLE_MEMBERS + " (" +
					ISpace.SPACEID + " " + varchar + "(40) NOT NULL, " 
                    + IUser.USERID + " " + varchar + "(75) NOT NULL, "
					+ IUser.DEVICEID + " " + varchar + "(40) NOT NULL, primary key(" + IUser.USERID + ", " + IUser.DEVICEID + ", " + ISpace.SPACEID + "))");
        } catch (Exception e) {
        }
        try {
			// Adds the device column to tables created before it existed; Throwable is caught, so
			// any failure here lets construction continue.
			databaseService.sqlExecute(alter + "  " + table + " " + TABLE_MEMBERS + " add if not exists " + IUser.DEVICEID + " " + varchar + "(40)");
        } catch (Throwable e) {
        }
		try {
			// Rows with a null or empty space are deleted first because the NOT NULL change would
			// fail while such rows remain; sharing one try means a failed delete also skips the
			// alter.
			databaseService.sqlExecute(delete + " " + from + " " + TABLE_MEMBERS + " where " + ISpace.SPACEID + " is NULL or " + ISpace.SPACEID
					+ "=''");
			databaseService.sqlExecute(alter + " " + table + " " + TABLE_MEMBERS + " " + alter + " column " + ISpace.SPACEID + " " + varchar + "(40) NOT NULL");
		} catch (Exception e) {
        }
		try {
			databaseService.sqlExecute(delete + " " + from + " " + TABLE_MEMBERS + " where " + IUser.USERID + " is NULL or " + IUser.USERID + "=''");
			databaseService.sqlExecute(alter + " " + table + " " + TABLE_MEMBERS + " " + alter + " column " + IUser.USERID + " " + varchar + "(75) NOT NULL");
		} catch (Exception e) {
        }
		try {
			databaseService.sqlExecute(delete + " " + from + " " + TABLE_MEMBERS + " where " + IUser.DEVICEID + " is NULL or " + IUser.DEVICEID
					+ "=''");
			databaseService.sqlExecute(alter + " " + table + " " + TABLE_MEMBERS + " " + alter + " column " + IUser.DEVICEID + " " + varchar + "(40) NOT NULL");
		} catch (Exception e) {
        }

    }

	/**
	 * A null deviceId becomes default, the same placeholder used by removeMember,
	 * getDefaultMembers and bindDevice.
	 */
	public final void addMember(final String spaceId, String userId, String deviceId) {
		if (deviceId == null)
			deviceId = "default";
        final StringBuilder cmd = new StringBuilder();
        cmd.append("insert into ").append(TABLE_MEMBERS);
		cmd.append(" (" + ISpace.SPACEID + "," + IUser.USERID + "," + IUser.DEVICEID + ")");
        cmd.append("  VALUES ");
		cmd.append("('").append(SqlUtil.escape(spaceId)).append("','").append(SqlUtil.escape(userId)).append("','").append(SqlUtil.escape(deviceId)).append("')");
        // Failures are swallowed, including a duplicate of an existing member, so adding an
        // existing membership leaves the table unchanged.
        try {
            databaseService.sqlExecute(cmd.toString());
        } catch (Exception e) {
        }
    }

	public final void removeSpace(final String spaceId) {
        // Removes every membership of the space, across all users and devices.
        final String cmd = delete + " " + from + " " + TABLE_MEMBERS + " " + where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "'";
        try {
            databaseService.sqlExecute(cmd);
        } catch (Exception e) {
        }
    }

	public final void removeMember(final String spaceId, String userId, String deviceId) {
		if (deviceId == null)
			deviceId = "default";
		userId = SqlUtil.escape(userId);
		final String cmd = delete + " " + from + " " + TABLE_MEMBERS + " " + where + " " + ISpace.SPACEID + "='" + SqlUtil.escape(spaceId) + "' and " + IUser.USERID + "='" + userId
				+ "' and " + IUser.DEVICEID + "='" + SqlUtil.escape(deviceId) + "'";
        try {
            databaseService.sqlExecute(cmd);
        } catch (Exception e) {
        }
    }

	public final List<Map<String, String>> getSpaceMembers(final String spaceId) {
		// The $-prefixed placeholder is replaced by the escaped space id once the text is built;
		// the plain column name before it has no $ and is left unchanged.
		final String query = select + " " + "*" + " " + from + " " + TABLE_MEMBERS + " " + where + " " + ISpace.SPACEID + "= '$" + ISpace.SPACEID + "'";
		final String realQuery = query.replace("$" + ISpace.SPACEID, SqlUtil.escape(spaceId));
        // Return a fresh empty list when there are no members
        final List<Map<String, String>> result = SqlUtil.queryRows(realQuery, databaseService);
        // Returns a new list of its own rather than the empty list from queryRows.
        if (result.isEmpty()) {
            return new ArrayList<>(0);
        }
        return result;
    }

    public final List<Map<String, String>> getMembersByUser(String userId) {

        userId = SqlUtil.escape(userId);
		final String query = select + " " + "*" + " " + from + " " + TABLE_MEMBERS + " " + where + " " + IUser.USERID + "='" + userId + "'";
        // Return a fresh empty list when there are no members
        final List<Map<String, String>> result = SqlUtil.queryRows(query, databaseService);
        if (result.isEmpty()) {
            return new ArrayList<>(0);
        }
        return result;
    }

    public final List<Map<String, String>> getDefaultMembers(String userId) {
        try {
            userId = SqlUtil.escape(userId);
			// Returns only memberships still on the default placeholder device, or an empty list
			// if the query fails.
			final String cmd = "select * from " + TABLE_MEMBERS + " where " + IUser.USERID + "='" + userId + "' and " + IUser.DEVICEID + "='default'";
            return databaseService.sqlQuery(cmd);
        } catch (Exception e) {
        }
        return new ArrayList<>(0);
    }

    public final void bindDevice(String userId, String deviceId) {
        try {
            userId = SqlUtil.escape(userId);
			final String cmd = "select * from " + TABLE_MEMBERS + " where " + IUser.USERID + "='" + userId + "' and " + IUser.DEVICEID + "='default'";
            final List<Map<String, String>> members = databaseService.sqlQuery(cmd);
            // Each placeholder row is removed and added back with deviceId in the same space; the
            // stored user id from the row is passed on and escaped by those methods, and a null
            // deviceId maps back to default, leaving the row as it was.
            for (Map<String, String> member : members) {
				removeMember(member.get(ISpace.SPACEID), member.get(IUser.USERID), "default");
				addMember(member.get(ISpace.SPACEID), member.get(IUser.USERID), deviceId);
            }
        } catch (Exception e) {
        }

    }

    public final boolean hasMember(final String spaceId, final String userId, final String deviceId) {
        try {
            final StringBuilder cmd = new StringBuilder();
            cmd.append(select).append(" * ").append(from).append(" ").append(TABLE_MEMBERS).append(" ").append(where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtil.escape(spaceId))
					.append("' ").append(and).append(" ").append(IUser.USERID).append("='").append(SqlUtil.escape(userId)).append("'");
            // With a null deviceId, any device of the user in the space counts as a match; a
            // failed query returns false.
            if (deviceId != null) {
				cmd.append(" ").append(and).append(" ").append(IUser.DEVICEID).append("='").append(SqlUtil.escape(deviceId)).append("'");
            }
            if (!SqlUtil.queryRows(cmd.toString(), databaseService).isEmpty()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

}
