/*
 * Stores file and synced-folder records in SQL. Each space gets its own files table and
 * sync-folder table, and all spaces share one deleted-files table that the constructor creates.
 * Each method builds a SQL string, passing text values through SqlUtil.escape, and runs it through
 * IDatabaseService. Most methods swallow errors and return false, 0 or an empty map instead.
 * ensureSpaceTables uses preference flags so that table creation runs once per space, and
 * insertFile and insertSyncFolder call it before every insert. The listing methods hand the query
 * and a page size to PagedResult, which does the paging.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.impl.SqlUtil;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.PagedResult;
import com.eldanex.persistence.sql.service.ISQL;
import com.eldanex.persistence.sql.service.ISQLService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Space tables get indices named
 * index_<table>1 on <table>(<index col>)
 */
public final class SqlFileRepository implements IFile, ISQL {

    /**
     * Runs every statement this class builds; set once by the constructor.
     */
    IDatabaseService database;
    /**
     * Gives access to the preferences service, which holds the per-space setup flags, and to the
     * transfer-log service.
     */
    ISQLService sqlService;

    /**
     * Creates the shared deleted-files table as soon as the repository is built, so the tombstone
     * methods work before any space is set up.
     */
    public SqlFileRepository(ISQLService sqlService, IDatabaseService database) {
        this.database = database;
        this.sqlService = sqlService;
        try {
            // One shared table for all spaces, keyed on (space, file, device), so each device can
            // hold at most one tombstone per file; any error, such as the database being
            // unreachable, is ignored.
            database.sqlExecute(create + " " + table + " if not exists " + TABLE_FILESDELETED + " (" + ISpace.SPACEID + " " + ISQL.varchar + "(40), " + FILEID + " " + ISQL.varchar + "(40), " + IUser.DEVICEID + " " + ISQL.varchar + "(40), " + IFile.CREATED + " " + ISQL.bigint
                    + ", primary key(" + ISpace.SPACEID + ", " + FILEID + ", " + IUser.DEVICEID + "))");
        } catch (Exception e) {
        }
    }

    /**
     * Keys its preference flags on the space id: "sft-<spaceId>" for first-time table creation and
     * "sft-updt1-<spaceId>" for the column migration; the index drops and the MODIFIED column add
     * at the end run on every call.
     */
    public void ensureSpaceTables(String spaceId, boolean force) {

        // Clearing the flag makes the creation block below run again, for example after
        // doneWithTables has dropped the tables, because dropping does not reset the flag.
        if (force) {
            sqlService.getPreferencesService().setPref("sft-" + spaceId, Boolean.FALSE.toString());
        }
        if (!Boolean.parseBoolean(sqlService.getPreferencesService().getPref("sft-" + spaceId, Boolean.FALSE.toString()))) {
            // The flag is set to true before the tables are created, so a concurrent or repeated
            // call skips the block; the catch blocks below set it back to false so the next call
            // retries.
            sqlService.getPreferencesService().setPref("sft-" + spaceId, Boolean.TRUE.toString());
            try {
                String t = create + " " + ISQL.table + " if not exists " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + " (" + FILEID + " " + ISQL.varchar + "(40) NOT NULL, " + FILENAME + " " + ISQL.longtext + " NOT NULL, " + SIZE + " " + ISQL.bigint
                        + " NOT NULL, " + URI + " " + ISQL.longtext + " NOT NULL, " + ISpace.OWNER + " " + ISQL.varchar + "(75) NOT NULL, " + STATUS + " " + ISQL.tinyint + " NOT NULL, " + CREATED + " " + ISQL.bigint + ", " + MODIFIED + " " + ISQL.bigint + ", "
                        + URIID + " " + ISQL.varchar + "(40), " + ISpace.SPACEID + " " + ISQL.varchar + "(40), " + PARENTURIID + " " + ISQL.varchar + "(40), primary key(" + FILEID + "))";
                database.sqlExecute(t);
            } catch (Exception e) {
                // A failed files-table creation leaves the flag false, so creation is tried again
                // on the next call.
                sqlService.getPreferencesService().setPref("sft-" + spaceId, Boolean.FALSE.toString());
            }
            try {
                String t = create + " " + ISQL.table + " if not exists " + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId) + " (" + FOLDERID + " " + ISQL.varchar + "(40), " + URI
                        + " " + ISQL.longtext + ", " + COUNT + " " + ISQL.bigint + ", " + SIZE + " " + ISQL.bigint + ", " + MODIFIED + " " + ISQL.bigint + ", " + STATUS + " " + ISQL.tinyint + ", " + PARENTURIID + " " + ISQL.varchar + "(40))";
                database.sqlExecute(t);
            } catch (Exception e) {
                // The same retry rule applies to the sync-folder table; if both statements
                // succeed, the flag stays true.
                sqlService.getPreferencesService().setPref("sft-" + spaceId, Boolean.FALSE.toString());
            }
            try {
                // Forces the transfer-log tables for this space into existence, and any failure
                // there does not reset the flag.
                new SqlXferLogStore(sqlService, database).ensureTables(spaceId, true);
            } catch (Exception e) {
            }
            try {
                // Index suffix 1 on URIID, matching the index_<table>1 naming rule in the class
                // comment.
                database.sqlExecute(create + " " + ISQL.index + " if not exists index_" + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + "1 on " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + "(" + URIID + ")");
            } catch (Exception e) {
            }
            try {
                database.sqlExecute(create + " " + ISQL.index + " if not exists index_" + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId) + "1 on " + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId) + "(" + FOLDERID + ")");
            } catch (Exception e) {
            }
        }

        // Second one-time step: adds PARENTURIID to tables that lack it; the flag is set first, so
        // each space runs this once whether or not the statements succeed.
        if (!Boolean.parseBoolean(sqlService.getPreferencesService().getPref("sft-updt1-" + spaceId, Boolean.FALSE.toString()))) {
            sqlService.getPreferencesService().setPref("sft-updt1-" + spaceId, Boolean.TRUE.toString());
            try {
                // Tables created by the block above already have PARENTURIID, so this ALTER errors
                // on them, and Throwable is caught so the error does not stop the steps that
                // follow.
                database.sqlExecute(alter + "  " + table + " " + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId) + " add " + PARENTURIID + " " + ISQL.varchar + "(40)");
            } catch (Throwable e) {
            }
            try {
                database.sqlExecute(alter + "  " + table + " " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + " add " + PARENTURIID + " " + ISQL.varchar + "(40)");
            } catch (Throwable e) {
            }
            try {
                // Index suffix 2 on the sync-folder table serves lookups by parent, as in
                // listChildSyncFolders.
                database.sqlExecute(create + " " + ISQL.index + " if not exists index_" + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId) + "2 on " + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId) + "(" + PARENTURIID + ")");
            } catch (Exception e) {
            }
        }

        try {
            // Index suffixes 2 to 5 on the files table are dropped on every call; "if exists"
            // turns a drop with nothing to remove into a no-op.
            database.sqlExecute(drop + " " + ISQL.index + " if exists index_" + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + "2");
        } catch (Exception e) {
        }
        try {
            database.sqlExecute(drop + " " + ISQL.index + " if exists index_" + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + "3");
        } catch (Exception e) {
        }
        try {
            database.sqlExecute(drop + " " + ISQL.index + " if exists index_" + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + "4");
        } catch (Exception e) {
        }
        try {
            database.sqlExecute(drop + " " + ISQL.index + " if exists index_" + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + "5");
        } catch (Exception e) {
        }
        try {
            // Runs on every call and fails harmlessly once MODIFIED exists; the Throwable catch
            // keeps the error from leaving this method.
            database.sqlExecute(alter + "  " + table + " " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + " add " + MODIFIED + " " + ISQL.bigint);
        } catch (Throwable e) {
        }
    }

    // drops the space's own file and sync-folder tables
    public void doneWithTables(String spaceId) throws Exception {
        // Errors propagate, so if this first drop throws, the sync-folder table is left in place.
        database.sqlExecute(drop + " " + table + " if exists " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId));
        database.sqlExecute(drop + " " + table + " if exists " + SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
    }

    @Override
    public boolean insertFile(String spaceId, String fileId, String fileName, long size, String uri, long creation, long modified, String owner, byte status) {
        // A zero creation time falls back to the modified time; for example creation 0 and
        // modified 5000 store 5000 in both columns.
        if (creation == 0) {
            creation = modified;
        }
        // Makes sure the space's tables exist before the insert; once the flag is set this costs
        // only a preference read plus the drop and alter statements at the end of
        // ensureSpaceTables.
        ensureSpaceTables(spaceId, false);

        // Stays empty when uri is null or has no parent directory, because getParentFile then
        // returns null and the resulting exception is caught here.
        String parentUriId = "";
        try {
            if (uri != null) {
                File uriFile = new File(uri);
                // A name-based UUID of the parent directory's absolute path, so all files in one
                // folder share a PARENTURIID, and insertSyncFolder derives the folder value the
                // same way.
                parentUriId = UUID.nameUUIDFromBytes(uriFile.getParentFile().getAbsolutePath().getBytes()).toString();
            }
        } catch (Exception e) {
        }

        StringBuilder stm = new StringBuilder();
        try {
            stm.append(insert).append(" into ").append(SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId));
            stm.append(" (").append(FILEID).append(",").append(FILENAME).append(",").append(SIZE).append(",").append(URI).append(",").append(OWNER).append(",").append(STATUS).append(",").append(CREATED).append(",").append(MODIFIED).append(",");
            stm.append(URIID).append(",").append(ISpace.SPACEID).append(",").append(PARENTURIID);
            stm.append(")");
            // URIID is the name-based UUID of the raw uri string, not of its absolute path. A null
            // uri throws here, so the method returns false and no row is written.
            stm.append("  VALUES ").append("('").append(SqlUtil.escape(fileId)).append("','").append(SqlUtil.escape(fileName)).append("',").append(size).append(",'").append(SqlUtil.escape(uri)).append("','").append(SqlUtil.escape(owner)).append("',").append(status).append(",").append(creation).append(",").append(modified).append(",'").append(UUID.nameUUIDFromBytes(uri.getBytes()).toString()).append("','").append(SqlUtil.escape(spaceId)).append("'");
            stm.append(",'").append(parentUriId).append("'");
            stm.append(")");

            database.sqlExecute(stm.toString());

            //Reset pending logs
            if (status == FILE_STATUS_PENDING_SEND) {
                // Runs only after the insert succeeded; if this deletion throws, the method
                // returns false even though the row is already stored.
                this.sqlService.getXferLogService().deleteByFileId(spaceId, fileId);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void updateFileField(String spaceId, String fileId, String fileField, String fileFieldVal) {
        try {
            // The value is always written as a quoted string, and fileField is used as given as
            // the column name.
            String stm = update + " " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + " set " + fileField + "='" + SqlUtil.escape(fileFieldVal) + "' " + where + " " + FILEID + " = '" + SqlUtil.escape(fileId) + "'";
            this.database.sqlExecute(stm);
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteFile(String spaceId, String fileId) {
        try {
            // The id goes in through a "$"-prefixed placeholder that the next line replaces with
            // the escaped file id.
            String stm = delete + " " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + " " + where + FILEID + "='$" + FILEID + "'";
            stm = stm.replace("$" + FILEID, SqlUtil.escape(fileId));
            this.database.sqlExecute(stm);
        } catch (Exception ex) {
        }
    }

    @Override
    public void deleteAllFiles(String spaceId) {
        try {
            // Empties the space's files table but keeps the table and the setup flags.
            String stm = delete + " " + from + " " + SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId);
            this.database.sqlExecute(stm);
        } catch (Exception ex) {
        }
    }

    @Override
    public IPagedResult listFiles(String spaceId, long pageSize, String orderByColumn, boolean asc) {

        StringBuilder sl = new StringBuilder();
        sl.append(select).append(" * ").append(from).append(SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId));
        // A null or empty column leaves the rows in the database's default order.
        if (orderByColumn != null && orderByColumn.isEmpty() == false) {
            sl.append(ISQL.orderby).append(orderByColumn);
            if (asc) {
                sl.append(" asc ");
            } else {
                sl.append(" desc ");
            }
        }

        // Paging is left to PagedResult, which is given the database, this query and pageSize.
        IPagedResult result = new PagedResult(database, sl.toString(), pageSize);

        return result;

    }

    @Override
    public List<Map<String, String>> listFilesOrdered(String spaceId, String orderByColumn, boolean asc) {

        StringBuilder sl = new StringBuilder();
        sl.append(select).append(" * ").append(from).append(SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId));
        if (orderByColumn != null && orderByColumn.isEmpty() == false) {
            sl.append(ISQL.orderby).append(orderByColumn);
            if (asc) {
                sl.append(" asc ");
            } else {
                sl.append(" desc ");
            }
        }

        // The rows come back as maps of column name to text value, with no paging.
        return SqlUtil.queryRows(sl.toString(), database);
    }

    @Override
    public IPagedResult listChildFiles(String spaceId, String parentFolderUriId, int pageSize) {
        StringBuilder sl = new StringBuilder();
        sl.append(select).append(" * ").append(from).append(SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId));
        // parentFolderUriId must be in the UUID form that insertFile stores in PARENTURIID, not a
        // path.
        sl.append(where);
        sl.append(PARENTURIID).append("='").append(SqlUtil.escape(parentFolderUriId)).append("'");
        // Newest files come first.
        sl.append(ISQL.orderby).append(CREATED).append(" desc ");

        IPagedResult result = new PagedResult(database, sl.toString(), pageSize);
        return result;
    }

    @Override
    public int countFiles(String spaceId) {
        int total = 0;

        try {
            String sql = select + " count(*) " + from + " " + SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId);
            // Returns 0 on failure, which a caller cannot tell apart from an empty table.
            total = database.sqlRecordCount(sql);
        } catch (Exception ex) {
        }
        return total;
    }

    @Override
    public IPagedResult listSubspaceFiles(String spaceId, long pageSize, boolean asc) {
        StringBuilder sl = new StringBuilder();
        // Reads this space's files table but keeps only rows whose SPACEID names a space whose
        // parent is spaceId, taken from the shared spaces table.
        sl.append(select).append(" * ").append(from).append(" ").append(SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId)).append(" ").append(where).append(" ").append(ISpace.SPACEID).append(" IN (");
        sl.append(select).append(" ").append(ISpace.SPACEID).append(" ").append(from).append(" ").append(TABLE_SPACES).append(" ").append(where).append(" ").append(ISpace.PARENTSPACEID).append("='").append(SqlUtil.escape(spaceId)).append("')");
        sl.append(" order by ").append(CREATED).append((asc ? " asc" : " desc"));

        IPagedResult result = new PagedResult(database, sl.toString(), pageSize);

        return result;
    }

    @Override
    public Map<String, String> findFileByUri(String spaceId, String uri) {

        // Exact URI match limited by the same child-space filter as listSubspaceFiles; when
        // several rows match, the first returned is used.
        String sql = select + " * " + from + " " + SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId) + " " + where + " " + URI + "='" + SqlUtil.escape(uri) + "' " + and + " " + ISpace.SPACEID + " IN (" + select + " " + ISpace.SPACEID + " " + from + " " + TABLE_SPACES + " " + where + " " + ISpace.PARENTSPACEID + "='" + SqlUtil.escape(spaceId) + "')";
        try {
            List<Map<String, String>> res = SqlUtil.queryRows(sql, database);
            if (res.isEmpty()) {
                return new HashMap<>(0);
            } else {
                return res.get(0);
            }
        } catch (Exception ex) {
        }
        return new HashMap<>(0);
    }

    @Override
    public Map<String, String> findFileByColumn(String spaceId, String where, String fileId) {

        // The where parameter is taken as a column name and compared with fileId as a quoted
        // string.
        String sql = select + " * " + from + " " + SqlUtil.spaceTable(ISQL.TABLE_SPACE_FILES, spaceId) + " " + ISQL.where + where + "='" + SqlUtil.escape(fileId) + "'";
        try {
            List<Map<String, String>> res = SqlUtil.queryRows(sql, database);
            if (res.isEmpty()) {
                return new HashMap<>(0);
            } else {
                return res.get(0);
            }
        } catch (Exception ex) {
        }
        return new HashMap<>(0);
    }

    @Override
    public void insertDeletedFile(String spaceId, String fileId, String deviceId, long creation) {
        StringBuilder sl = new StringBuilder();
        sl.append(ISQL.insert).append(" into ").append(TABLE_FILESDELETED);
        sl.append(" (").append(ISpace.SPACEID).append(",").append(FILEID).append(",").append(IUser.DEVICEID).append(",").append(IFile.CREATED).append(")");
        sl.append("  VALUES ");
        // A second insert with the same space, file and device breaks the primary key, and the
        // error is ignored, so the first CREATED value is kept.
        sl.append("('").append(SqlUtil.escape(spaceId)).append("','").append(SqlUtil.escape(fileId)).append("','").append(SqlUtil.escape(deviceId)).append("',").append(creation).append(")");

        try {
            this.database.sqlExecute(sl.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteDeletedFilesBySpace(String spaceId) {
        StringBuilder sl = new StringBuilder();
        // Removes every device's tombstones for the space.
        sl.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtil.escape(spaceId)).append("'");

        try {
            this.database.sqlExecute(sl.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteDeletedFile(String spaceId, String fileId, String deviceId) {
        StringBuilder sl = new StringBuilder();
        // Removes just one device's tombstone for the file, leaving those of other devices.
        sl.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtil.escape(spaceId)).append("' ").append(ISQL.and).append(" ").append(FILEID).append("='").append(SqlUtil.escape(fileId)).append("' ")
                .append(" ").append(ISQL.and).append(" ").append(" ").append(IUser.DEVICEID).append("='").append(SqlUtil.escape(deviceId)).append("'");

        try {
            this.database.sqlExecute(sl.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public IPagedResult listDeletedFilesByDevice(String deviceId, int pageSize) {
        StringBuilder sl = new StringBuilder();
        // Lists the device's tombstones across all spaces.
        sl.append(ISQL.select).append(" *  ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ").append(IUser.DEVICEID).append("='").append(SqlUtil.escape(deviceId)).append("'");
        IPagedResult result = new PagedResult(database, sl.toString(), pageSize);
        return result;
    }

    @Override
    public IPagedResult listDeletedFilesBySpace(String spaceId, int pageSize) {
        StringBuilder sl = new StringBuilder();
        sl.append(ISQL.select).append(" *  ").append(ISQL.from).append(" ").append(TABLE_FILESDELETED).append(" ").append(ISQL.where).append(" ").append(ISpace.SPACEID).append("='").append(SqlUtil.escape(spaceId)).append("'");
        IPagedResult result = new PagedResult(database, sl.toString(), pageSize);
        return result;
    }

    @Override
    public Map<String, String> findDeletedFile(String spaceId, String fileId) {
        StringBuilder sl = new StringBuilder();

        // Matches any device, and only the first row is returned.
        sl.append(ISQL.select).append(" * ").append(ISQL.from).append(TABLE_FILESDELETED).append(ISQL.where).append(ISpace.SPACEID).append("='").append(SqlUtil.escape(spaceId)).append("'").append(and).append(FILEID).append("='").append(SqlUtil.escape(fileId)).append("'");

        try {
            // With no match, get(0) throws, and the catch turns that into the empty map below.
            return SqlUtil.queryRows(sl.toString(), database).get(0);
        } catch (Exception e) {
        }

        return new HashMap<>(0);
    }

    //Replicated folders
    @Override
    public void insertSyncFolder(String spaceId, String folderId, String uri, long count, long size, long modified, byte status) {
        // Sets up the tables exactly as insertFile does before writing.
        ensureSpaceTables(spaceId, false);

        String parentUriId = "";
        try {
            if (uri != null) {
                File uriFile = new File(uri);
                // Same derivation as in insertFile, so a folder's PARENTURIID is the UUID of its
                // parent directory's absolute path.
                parentUriId = UUID.nameUUIDFromBytes(uriFile.getParentFile().getAbsolutePath().getBytes()).toString();
            }
        } catch (Exception e) {
        }

        try {
            StringBuilder stm = new StringBuilder();
            stm.append(insert).append(" into ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
            stm.append(" (").append(FOLDERID).append(",").append(URI).append(",").append(COUNT).append(",").append(SIZE).append(",").append(MODIFIED).append(",").append(STATUS);
            stm.append(",").append(PARENTURIID).append(")");
            // An empty parentUriId is stored as an empty string rather than NULL.
            stm.append("  VALUES ").append("('").append(SqlUtil.escape(folderId)).append("','").append(SqlUtil.escape(uri)).append("',").append(count).append(",").append(size).append(",").append(modified).append(",").append(status).append(",'").append(parentUriId).append("')");
            database.sqlExecute(stm.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteAllSyncFolders(String spaceId) {
        StringBuilder stm = new StringBuilder();
        stm.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId)).append(" ");
        try {
            this.database.sqlExecute(stm.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteSyncFolder(String spaceId, String folderId) {
        StringBuilder stm = new StringBuilder();
        // Deletes every row with this FOLDERID, since the sync-folder table has no primary key and
        // may hold duplicates.
        stm.append(ISQL.delete).append(" ").append(ISQL.from).append(" ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId)).append(" ").append(ISQL.where).append(" ").append(FOLDERID).append("='").append(SqlUtil.escape(folderId)).append("'");
        try {
            this.database.sqlExecute(stm.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void updateSyncFolder(String spaceId, String folderId, Map<String, Object> fileParams) {

        try {
            StringBuilder sl = new StringBuilder();
            sl.append(ISQL.update).append(" ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId)).append(" set ");
            // Each map key is used as a column name; String values are quoted and escaped, and
            // other values are appended through their string form, so numbers stay unquoted.
            Iterator<String> it = fileParams.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // For example, two Long entries of 3 and 10 yield key1=3,key2=10, in the map's
                // iteration order.
                Object val = fileParams.get(key);
                sl.append(key).append("=");
                if (val instanceof String) {
                    sl.append("'").append(SqlUtil.escape((String) val)).append("'");
                } else {
                    sl.append(val);
                }
                // A comma goes only between pairs; an empty map leaves no assignments, the
                // database rejects the statement, and the error is swallowed.
                if (it.hasNext()) {
                    sl.append(",");
                }
            }
            sl.append(" ").append(ISQL.where).append(FOLDERID).append("='").append(SqlUtil.escape(folderId)).append("'");
            database.sqlExecute(sl.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public List<Map<String, String>> listChildSyncFolders(String spaceId, String parentURI) {
        StringBuilder sl = new StringBuilder();
        sl.append(select).append(" * ").append(from).append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
        // Despite its name, parentURI must be the UUID form stored in PARENTURIID; the rows come
        // back sorted by URI.
        sl.append(where).append(PARENTURIID).append("='").append(SqlUtil.escape(parentURI)).append("'");
        sl.append(orderby).append(URI);
        try {
            return SqlUtil.queryRows(sl.toString(), database);
        } catch (Exception ex) {
            // A query failure yields an empty list rather than an exception.
            return new LinkedList<>();
        }
    }

    @Override
    public Map<String, String> findSyncFolder(String spaceId, String folderId) {

        StringBuilder sl = new StringBuilder();
        sl.append(select).append(" * ").append(from).append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
        sl.append(where).append(FOLDERID).append("='").append(SqlUtil.escape(folderId)).append("'");

        try {
            List<Map<String, String>> res = SqlUtil.queryRows(sl.toString(), database);
            // FOLDERID is not unique here, so the first row returned is used.
            if (res.isEmpty()) {
                return new HashMap<>(0);
            } else {
                return res.get(0);
            }
        } catch (Exception ex) {
        }
        return new HashMap<>(0);
    }

    @Override
    public Map<String, String> findSyncFolderByStatus(String spaceId, byte status) {
        try {
            StringBuilder sl = new StringBuilder();
            sl.append(select).append("  *  ").append(from).append(" ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
            // LIMIT 1 returns a single matching folder; when none matches, get(0) throws and the
            // empty map is returned.
            sl.append(" ").append(where).append(STATUS).append("=").append(status).append("  LIMIT 1");
            return SqlUtil.queryRows(sl.toString(), database).get(0);
        } catch (Exception e) {
        }
        return new HashMap<>(0);
    }

    @Override
    public IPagedResult listSyncFoldersByStatus(String spaceId, byte status) {
        StringBuilder sl = new StringBuilder();
        sl.append(select).append("  *  ").append(from).append(" ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
        sl.append(" ").append(where).append(STATUS).append("=").append(status);
        // The page size is fixed at 10.
        IPagedResult result = new PagedResult(database, sl.toString(), 10L);
        return result;
    }

    @Override
    public IPagedResult listSyncFolders(String spaceId) {
        StringBuilder sl = new StringBuilder();
        sl.append(select).append("  *  ").append(from).append(" ").append(SqlUtil.spaceTable(TABLE_SPACE_SYNCFOLDERS, spaceId));
        // Lists every sync folder in the space with the same fixed page size of 10.
        IPagedResult result = new PagedResult(database, sl.toString(), 10L);
        return result;
    }

    @Override
    public IPagedResult searchFilesByName(String spaceId, String fileNamePattern, long pageSize) throws Exception {
        // Matches names that contain the pattern anywhere, since it is wrapped in % on both sides.
        String t = select + " * " + from + " " + SqlUtil.spaceTable(TABLE_SPACE_FILES, spaceId) + " " + where + FILENAME + " LIKE '%" + SqlUtil.escape(fileNamePattern) + "%'";
        IPagedResult result = new PagedResult(database, t, pageSize);

        return result;
    }
}
