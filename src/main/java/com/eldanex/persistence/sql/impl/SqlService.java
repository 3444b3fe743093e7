/*
 * Creates the five stores over one database when it is built and hands each one out unchanged. The
 * spaces, files and transfer-log stores also receive this service, so they can reach the other
 * stores through its getters.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.persistence.sql.service.ISQLService;

/**
 * Creates the stores over one database, handing itself to those that use the others.
 */
public final class SqlService implements ISQLService {

    private final SqlPreferenceStore preferences;
    private final SpaceMembers members;
    private final SpaceService2 spaces;
    private final SqlFileRepository files;
    private final SqlXferLogStore xferLogs;

    public SqlService(IDatabaseService database) {
        preferences = new SqlPreferenceStore(database);
        members = new SpaceMembers(database);
        // Stores given this are built while the constructor still runs, so a getter called during
        // their construction sees only the stores assigned above.
        spaces = new SpaceService2(this, database);
        files = new SqlFileRepository(this, database);
        xferLogs = new SqlXferLogStore(this, database);
    }

    @Override
    public SpaceService2 getSpacesService() {
        return spaces;
    }

    @Override
    public SpaceMembers getMembersService() {
        return members;
    }

    @Override
    public SqlFileRepository getFilesService() {
        return files;
    }

    @Override
    public SqlXferLogStore getXferLogService() {
        return xferLogs;
    }

    @Override
    public SqlPreferenceStore getPreferencesService() {
        return preferences;
    }
}
