/*
 * Tests SpaceService2 on the fresh database from StoreTest. Setup builds conversations c1, c2 and
 * c3 at 100, 200 and 400, comment m1 under c2 at 300, and child conversation c4 under c3 at 500,
 * and gives c3 the folder option inbox. The tests cover duplicate ids and per-space tables, paged
 * search by words, types and folders, options and unread counts, per-device sent markers, and the
 * cascade done by deleteSpace.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpacesTest extends StoreTest {

    static final byte CONVERSATION = ISpace.SPACE_TYPE_CONVERSATION;
    static final byte COMMENT = ISpace.SPACE_TYPE_COMMENT;
    /**
     * An empty type set applies no type filter, which lets comment m1 show up in searches.
     */
    static final Set<Byte> NO_TYPES = Set.of();

    SpaceService2 spaces;

    @BeforeEach
    void addSpaces() {
        spaces = sql.getSpacesService();
        spaces.addSpace(null, "c1", "ann", "Alpha plans", "budget", CONVERSATION, 100L);
        spaces.addSpace(null, "c2", "bob", "Beta notes", null, CONVERSATION, 200L);
        spaces.addSpace("c2", "m1", "bob", "alpha beta remark", null, COMMENT, 300L);
        spaces.addSpace(null, "c3", "ann", "Gamma", null, CONVERSATION, 400L);
        spaces.addSpace("c3", "c4", "ann", "alpha child", null, CONVERSATION, 500L);
        // A folder list in a search matches this option value.
        spaces.setOption("c3", "OPT_MESSAGEFOLDER", "inbox");
    }

    /**
     * Results are sorted by SPACEID ascending in pages of 2 with no extra conditions, so lists of
     * three or four ids come from several pages.
     */
    List<String> search(String words, Set<Byte> types, List<String> folders, boolean searchComments) throws Exception {
        return column(all(spaces.getPagedSpaces(words, types, folders, Map.of(), ISpace.SPACEID, true, 2, searchComments)), ISpace.SPACEID);
    }

    @Test
    void addAndReadSpaces() throws Exception {
        // A second add with id c1 returns false and leaves the first owner and subject in place.
        assertFalse(spaces.addSpace(null, "c1", "eve", "Other", null, CONVERSATION, 1L));
        assertEquals("Alpha plans", spaces.getSpace("c1").get(ISpace.SUBJECT));
        assertEquals("ann", spaces.getSpace("c1").get(ISpace.OWNER));
        assertEquals("c2", spaces.getSpace("m1").get(ISpace.PARENTSPACEID));
        assertTrue(spaces.getSpace("none").isEmpty());
        assertEquals(5, spaces.listAllSpaces().size());
        // CREATED descending gives c4 (500), c3 (400), c2 (200), c1 (100); comment m1 is not a
        // conversation and is left out.
        assertEquals(List.of("c4", "c3", "c2", "c1"), column(spaces.listSpacesByTypes(Set.of(CONVERSATION), ISpace.CREATED, false), ISpace.SPACEID));
        assertEquals(List.of("c1", "c2", "c3", "c4"), column(all(spaces.getPagedSpacesByType(CONVERSATION)), ISpace.SPACEID));

        // Every space gets file, sync-folder and both transfer-log tables, but only conversations
        // get a messages table, so the m1 query below throws.
        for (String table : List.of("space_files_m1", "space_syncfolders_m1", "space_xferlog_in_m1", "space_xferlog_out_m1", "space_messages_c1")) {
            assertEquals(0, db.sqlRecordCount("select count(*) from " + table), table);
        }
        assertThrows(IllegalStateException.class, () -> db.sqlRecordCount("select count(*) from space_messages_m1"));

        spaces.updateSpaceField("c2", ISpace.SUBJECT, "Beta's notes");
        assertEquals("Beta's notes", spaces.getSpace("c2").get(ISpace.SUBJECT));
        // Both bounds are included: c3 and c2 come back newest first, while c1 at 100 and c4 at
        // 500 fall outside the range.
        assertEquals(List.of("c3", "c2"), column(spaces.listSpacesModifiedBetween(Set.of(CONVERSATION), at(200), at(400)), ISpace.SPACEID));

        long before = System.currentTimeMillis();
        spaces.touchSpace("c1");
        assertTrue(Long.parseLong(spaces.getSpace("c1").get(ISpace.MODIFIED)) >= before);
    }

    static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        return calendar;
    }

    @Test
    void searchSpacesByWordsTypesFoldersConditionsAndComments() throws Exception {
        // Lowercase gamma finds the subject Gamma, so word matching ignores case; the inbox folder
        // narrows the result to c3.
        assertEquals(List.of("c3"), search("gamma", Set.of(CONVERSATION), List.of("inbox"), false));
        // The subject of c2 lacks alpha, so c2 matches through its comment m1. m1 itself is not
        // returned because only conversations are asked for.
        assertEquals(List.of("c1", "c2", "c4"), search("alpha", Set.of(CONVERSATION), null, true));
        assertEquals(List.of("c4", "c3", "c1"), column(spaces.findSpaces(Map.of(ISpace.OWNER, "ann"), ISpace.SPACEID, false, false), ISpace.SPACEID));
    }

    @Test
    void plusRequiresEveryWordWhileSpaceTakesAny() throws Exception {
        // With +, m1 is the only space whose subject holds both words; with a space between them,
        // any one word is enough.
        assertEquals(List.of("m1"), search("alpha+beta", NO_TYPES, null, false));
        assertEquals(List.of("c1", "c2", "c4", "m1"), search("alpha beta", NO_TYPES, null, false));
    }

    @Test
    void foldersAloneSelectTheirSpaces() throws Exception {
        // With no words and no types, the folders alone pick c3, and archive, which no space
        // holds, adds nothing.
        assertEquals(List.of("c3"), search(null, NO_TYPES, List.of("inbox", "archive"), false));
    }

    @Test
    void anyWordSearchKeepsTheOtherConditions() throws Exception {
        // The any-word form still applies the conversation type, which keeps comment m1 out.
        assertEquals(List.of("c1", "c2", "c4"), search("alpha beta", Set.of(CONVERSATION), null, false));
        // c4 matches as a conversation child of c3, not as a comment: c3 must not come back
        assertEquals(List.of("c1", "c2", "c4"), search("zeta alpha", Set.of(CONVERSATION), null, true));
    }

    @Test
    void optionsAndCounts() {
        spaces.setOption("c1", "COLOR", "red");
        // A second set for the same key replaces the value; values with apostrophes round-trip
        // unchanged.
        spaces.setOption("c1", "COLOR", "blue");
        spaces.setOption("c1", "SIZE", "o'large");
        assertEquals("blue", spaces.getOption("c1", "COLOR"));
        assertEquals(Map.of("COLOR", "blue", "SIZE", "o'large"), spaces.getOptions("c1"));
        // Setting null removes the key instead of storing a null value.
        spaces.setOption("c1", "COLOR", null);
        assertNull(spaces.getOption("c1", "COLOR"));
        assertEquals(Map.of("SIZE", "o'large"), spaces.getOptions("c1"));
        spaces.deleteOptions("c1");
        assertTrue(spaces.getOptions("c1").isEmpty());
        assertEquals("inbox", spaces.getOption("c3", "OPT_MESSAGEFOLDER"));

        spaces.setOption("c1", IMessage.STATUS_READ, "false");
        spaces.setOption("c2", IMessage.STATUS_READ, "true");
        spaces.setOption("m1", IMessage.STATUS_READ, "false");
        // Only c1 counts: c2 is marked read, and m1, though unread, is a comment outside the
        // requested types.
        assertEquals(1, spaces.countUnread(Set.of(CONVERSATION)));
        // The child of c3, c4, is a conversation, not a comment, so c3 counts 0.
        assertEquals(1, spaces.countComments("c2"));
        assertEquals(0, spaces.countComments("c3"));
    }

    @Test
    void spacesSentToDevices() {
        SpaceMembers members = sql.getMembersService();
        members.addMember("c1", "ann", "pc");
        members.addMember("c3", "ann", "pc");
        members.addMember("c2", "ann", "phone");
        Set<Byte> conversations = Set.of(CONVERSATION);
        // Ann's pc is a member of c1 and c3. c4 has no member rows and is listed too, while c2,
        // where ann joined only on phone, is not.
        assertEquals(List.of("c1", "c3", "c4"), column(spaces.listUnsentSpaces("ann", "pc", conversations), ISpace.SPACEID));

        spaces.addSentSpace("c3", "ann", "pc");
        assertEquals(List.of("c1", "c4"), column(spaces.listUnsentSpaces("ann", "pc", conversations), ISpace.SPACEID));
        assertTrue(spaces.isSentSpace("c3", "ann", "pc"));
        // A null device matches any device of the user; another device or another user does not.
        assertTrue(spaces.isSentSpace("c3", "ann", null));
        assertFalse(spaces.isSentSpace("c3", "ann", "phone"));
        assertFalse(spaces.isSentSpace("c3", "bob", null));

        spaces.removeSentSpace("c3", "ann", "pc");
        assertFalse(spaces.isSentSpace("c3", "ann", null));
    }

    @Test
    void deleteSpaceRemovesAllItHolds() throws Exception {
        spaces.setOption("c1", "COLOR", "red");
        spaces.addSentSpace("c1", "ann", "pc");
        sql.getMembersService().addMember("c1", "ann", "pc");
        SqlFileRepository files = sql.getFilesService();
        files.insertFile("c1", "f1", "a.txt", 1, "/d/a.txt", 1L, 1L, "ann", IFile.FILE_STATUS_SENT);
        files.insertDeletedFile("c1", "f0", "pc", 1L);
        files.insertSyncFolder("c1", "d1", "/d", 1, 1, 1L, (byte) 0);
        sql.getXferLogService().insertXferLog("c1", "f1", IFile.FILE_STATUS_SENT, "ann", "pc", null, "bob", "tab", null, new Date(5), 1, 0, "a.txt", "/d/a.txt", "Alpha", 1);

        // Removes the space row with its options, sent markers, members and deleted-file records,
        // and drops its per-space tables, which then throw when queried. The other four spaces
        // stay.
        spaces.deleteSpace("c1");

        assertTrue(spaces.getSpace("c1").isEmpty());
        assertTrue(spaces.getOptions("c1").isEmpty());
        assertFalse(spaces.isSentSpace("c1", "ann", null));
        assertTrue(sql.getMembersService().getSpaceMembers("c1").isEmpty());
        assertTrue(files.findDeletedFile("c1", "f0").isEmpty());
        for (String table : List.of("space_files_c1", "space_syncfolders_c1", "space_xferlog_in_c1", "space_xferlog_out_c1", "space_messages_c1")) {
            assertThrows(IllegalStateException.class, () -> db.sqlRecordCount("select count(*) from " + table), table);
        }
        assertEquals(4, spaces.listAllSpaces().size());
    }
}
