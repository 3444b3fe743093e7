/*
 * Checks that the stores handed out by one SqlService share one database, and that building the
 * remaining stores leaves each listed table queryable. It also checks that PagedResult reads a
 * sorted query page by page until it throws NoNextPageException.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.PagedResult;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BackEndTest extends StoreTest {

    @Test
    void storesHandedOutBySqlServiceShareOneDatabase() throws Exception {
        sql.getSpacesService().addSpace(null, "s1", "ann", "Talk", null, ISpace.SPACE_TYPE_CONVERSATION, 5L);
        sql.getMembersService().addMember("s1", "ann", "pc");
        sql.getFilesService().insertFile("s1", "f1", "a.txt", 3, "/d/a.txt", 0, 9L, "ann", IFile.FILE_STATUS_SENT);

        assertEquals(1, sql.getFilesService().countFiles("s1"));
        assertEquals(List.of("s1"), column(sql.getSpacesService().listUnsentSpaces("ann", "pc", List.of(ISpace.SPACE_TYPE_CONVERSATION)), ISpace.SPACEID));
        // Adding space s1 also set preference sft-s1 to "true", which is read here through the
        // preference store.
        assertEquals("true", sql.getPreferencesService().getPref("sft-s1", null));

        new SqlMessageStore(sql, db);
        new FileStatusStore(sql, db);
        new ErrorLog(db);
        for (String table : List.of("messages_pendingsend", "messages_files", "files_status_pendingsend", "files_status_pendingrcv",
                "files_status_failed", "errors", "filesdeleted", "members", "options", "sentspaces", "preferences1")) {
            // The condition 1=0 matches no row, so the count is 0 whenever the table exists; a
            // missing table makes sqlRecordCount throw IllegalStateException.
            assertEquals(0, db.sqlRecordCount("select count(*) from " + table + " where 1=0"), table);
        }
    }

    @Test
    void pagedResultGivesPagesInOrderThenEnds() throws Exception {
        for (int i = 1; i <= 5; i++) {
            sql.getPreferencesService().setPref("P" + i, "v" + i);
        }
        // Page size 2 over P1 to P5 sorted gives P1 P2, then P3 P4, then P5, and the fourth call
        // throws.
        IPagedResult pages = new PagedResult(db, "select NAME from preferences1 order by NAME", 2);

        assertEquals(List.of("P1", "P2"), column(pages.next(), "NAME"));
        assertEquals(List.of("P3", "P4"), column(pages.next(), "NAME"));
        assertEquals(List.of("P5"), column(pages.next(), "NAME"));
        assertThrows(NoNextPageException.class, pages::next);
    }
}
