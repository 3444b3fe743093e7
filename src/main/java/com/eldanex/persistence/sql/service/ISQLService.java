/*
 * Lets each store of one database reach the others through one getter per store, typed by the
 * concrete class so that callers get its full methods.
 */
package com.eldanex.persistence.sql.service;

import com.eldanex.persistence.sql.impl.SpaceMembers;
import com.eldanex.persistence.sql.impl.SpaceService2;
import com.eldanex.persistence.sql.impl.SqlFileRepository;
import com.eldanex.persistence.sql.impl.SqlPreferenceStore;
import com.eldanex.persistence.sql.impl.SqlXferLogStore;

/**
 * Hands the stores of one database to each other.
 */
public interface ISQLService {

    SpaceService2 getSpacesService();

    SpaceMembers getMembersService();

    SqlFileRepository getFilesService();

    SqlXferLogStore getXferLogService();

    SqlPreferenceStore getPreferencesService();
}
