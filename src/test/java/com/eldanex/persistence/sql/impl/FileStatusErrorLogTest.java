/*
 * Checks FileStatusStore, a queue of file transfer records kept by status, and ErrorLog. Before
 * each test the members are ann on pc, bob on tab and carl with no device in s1, plus bob on tab
 * in s2, and s3 gets channel option 7. In the expected rows an enqueue with no user yields one
 * record per member device, and carl's default device never appears. SENT and RECEIVED are counted
 * together with PENDING_SEND and PENDING_RECEIVE, and both failed statuses are read together.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileStatusErrorLogTest extends StoreTest {

    static final byte PENDING_SEND = IFile.FILE_STATUS_PENDING_SEND;
    static final byte PENDING_RECEIVE = IFile.FILE_STATUS_PENDING_RECEIVE;

    FileStatusStore queue;

    @BeforeEach
    void addMembers() {
        queue = new FileStatusStore(sql, db);
        SpaceMembers members = sql.getMembersService();
        members.addMember("s1", "ann", "pc");
        members.addMember("s1", "bob", "tab");
        // With no device carl gets the device "default", which enqueue leaves out.
        members.addMember("s1", "carl", null);
        members.addMember("s2", "bob", "tab");
        sql.getSpacesService().setOption("s3", ISpace.SPACE_OPTION_CHANNEL, "7");
    }

    @Test
    void enqueueAndLookUp() throws Exception {
        assertTrue(queue.enqueue("s1", "f1", null, null, PENDING_SEND, 100L));
        assertTrue(queue.enqueue("s2", "f2", null, null, PENDING_SEND, 200L));
        assertTrue(queue.enqueue("s3", "f3", "ann", "pc", PENDING_RECEIVE, 300L));
        assertTrue(queue.enqueue("s1", "f4", "ann", "pc", PENDING_RECEIVE, 400L));
        // Refused because the device is "default".
        assertFalse(queue.enqueue("s1", "f5", "ann", "default", PENDING_RECEIVE, 500L));

        // Page size 2 over three rows: ann and bob for f1 in s1, then bob for f2 in s2.
        assertEquals(List.of("ann", "bob", "bob"), column(all(queue.pagedByStatus(null, true, PENDING_SEND, 2)), IUser.USERID));
        assertEquals(List.of("bob", "ann"), column(all(queue.pagedBySpace(IUser.USERID, false, "s1", PENDING_SEND, 5)), IUser.USERID));
        // A null device still matches bob's row on tab.
        assertEquals(List.of("f1"), column(all(queue.pagedByStatusUserDevice("s1", PENDING_SEND, "bob", null, 5)), IFile.FILEID));
        assertEquals(List.of("f1"), column(queue.getPendingBySpaceUserDevice("s1", "bob", "tab", 10), IFile.FILEID));
        // Bob's pending sends come from both spaces, f1 then f2.
        assertEquals(List.of("f1", "f2"), column(queue.getPendingByUserDevice("bob", "tab", 10), IFile.FILEID));
        assertEquals(List.of("f1"), column(queue.latestSend("s1", "bob", "tab", IFile.CREATED), IFile.FILEID));
        // The upper-case F2 still matches, so file ids compare here without regard to case; ann is
        // not a member of s2, hence the false below.
        assertTrue(queue.isSendPendingFor("F2", "bob", "tab"));
        assertFalse(queue.isSendPendingFor("f2", "ann", "pc"));
        assertTrue(queue.hasPendingSend("s1", "f1"));
        assertFalse(queue.hasPendingSend("s1", "f4"));
        assertTrue(queue.hasPendingReceive("s1", "f4"));
        assertFalse(queue.hasPendingReceive("s1", "f1"));

        // Channel 7 picks the receive of f3 in s3, and the returned rows carry the CHANNEL column.
        assertEquals(List.of("7"), column(queue.getPendingReceive(7, "ann", "pc", 10, null, false), ISpace.SPACE_OPTION_CHANNEL));
        // Channel 0 leaves out f3 in channel space s3 and keeps f4 from s1.
        assertEquals(List.of("f4"), column(queue.getPendingReceive(0, "ann", "pc", 10, IFile.CREATED, true), IFile.FILEID));
        assertEquals(List.of("f3"), column(all(queue.pagedReceive(7, "ann", "pc", 1, IFile.CREATED, true)), IFile.FILEID));
        assertTrue(queue.hasPendingForChannel(7, "ann", "pc"));
        assertFalse(queue.hasPendingForChannel(7, "bob", "tab"));
        assertTrue(queue.hasChannelPending("s3", "ann", "pc"));
        assertFalse(queue.hasChannelPending("s3", "bob", "tab"));

        assertEquals(2, queue.countRecords("s1", PENDING_SEND));
        // The 3 are the ann/f1, bob/f1 and bob/f2 rows queued as PENDING_SEND; the 2 below are the
        // receives of f3 and f4.
        assertEquals(3, queue.countRecords(null, IFile.FILE_STATUS_SENT));
        assertEquals(2, queue.countRecords(null, IFile.FILE_STATUS_RECEIVED));
    }

    @Test
    void receivedAndFailedRecordsAreQueued() throws Exception {
        // RECEIVED for ann on pc in s3 counts as pending for channel 7 below.
        assertTrue(queue.enqueue("s3", "f1", "ann", "pc", IFile.FILE_STATUS_RECEIVED, 1L));
        assertTrue(queue.enqueue("s1", "f2", "ann", "pc", IFile.FILE_STATUS_SEND_FAILED, 2L));
        assertTrue(queue.enqueue("s1", "f3", "bob", "tab", IFile.FILE_STATUS_RECEIVE_FAILED, 3L));

        assertTrue(queue.hasPendingForChannel(7, "ann", "pc"));
        // f2 was queued as SEND_FAILED and f3 as RECEIVE_FAILED, yet both come back for either
        // status.
        assertEquals(List.of("f2", "f3"), column(all(queue.pagedByStatus(null, true, IFile.FILE_STATUS_RECEIVE_FAILED, 1)), IFile.FILEID));
        assertEquals(List.of("f3"), column(all(queue.pagedByStatusUserDevice("s1", IFile.FILE_STATUS_SEND_FAILED, "bob", "tab", 5)), IFile.FILEID));
        assertEquals(2, queue.countRecords("s1", IFile.FILE_STATUS_SEND_FAILED));
    }

    @Test
    void unknownStatusIsRefused() {
        // Status 9 matches no queue: paging throws, enqueue returns false and the count is 0.
        assertThrows(Exception.class, () -> queue.pagedByStatus(null, true, (byte) 9, 5));
        assertFalse(queue.enqueue("s1", "f1", "ann", "pc", (byte) 9, 1L));
        assertEquals(0, queue.countRecords(null, (byte) 9));
    }

    @Test
    void deleteQueuedRecords() {
        queue.enqueue("s1", "f1", null, null, PENDING_SEND, 1L);
        queue.enqueue("s1", "f1", "ann", "pc", PENDING_RECEIVE, 2L);
        queue.enqueue("s1", "f1", "ann", "pc", IFile.FILE_STATUS_SEND_FAILED, 3L);
        queue.enqueue("s1", "f2", null, null, PENDING_SEND, 4L);
        queue.enqueue("s2", "f3", null, null, PENDING_SEND, 5L);
        queue.enqueue("s2", "f4", "ann", "pc", PENDING_RECEIVE, 6L);

        // Removes only bob's f2 row, which leaves his f1 row.
        queue.deleteRecord("s1", "f2", "bob", "tab", PENDING_SEND);
        assertEquals(List.of("f1"), column(queue.getPendingBySpaceUserDevice("s1", "bob", "tab", 10), IFile.FILEID));
        // Removes f1 in s1 from every status: pending send, pending receive and failed; the 1 left
        // below is ann's f2 row.
        queue.deleteFile("s1", "f1");
        assertFalse(queue.hasPendingSend("s1", "f1"));
        assertFalse(queue.hasPendingReceive("s1", "f1"));
        assertEquals(0, queue.countRecords("s1", IFile.FILE_STATUS_SEND_FAILED));
        assertEquals(1, queue.countRecords("s1", PENDING_SEND));

        queue.deleteSpace("s1");
        assertEquals(0, queue.countRecords("s1", PENDING_SEND));
        // Only bob's rows in s2 go, so ann's receive of f4 stays until deleteByUserDevice.
        queue.deleteBySpaceUserDevice("s2", "bob", "tab");
        assertFalse(queue.hasPendingSend("s2", "f3"));
        assertTrue(queue.hasPendingReceive("s2", "f4"));
        queue.deleteByUserDevice("ann", "pc");
        assertFalse(queue.hasPendingReceive("s2", "f4"));
    }

    @Test
    void errorLog() throws Exception {
        ErrorLog errors = new ErrorLog(db);
        errors.logError("s1", "f1", "ann", "pc", "bob", "tab", "E1", "first", 10L);
        // It has the same space, file and devices as the first error, so its row replaces the
        // first; the quote in the details is kept.
        errors.logError("s1", "f1", "ann", "pc", "bob", "tab", "E1", "it's again", 20L);
        errors.logError("s1", "f2", "ann", "pc", "bob", "tab", "E1", "other file", 30L);
        errors.logError("s2", null, "ann", "pc", "carl", "ph", "E2", "no file", 40L);

        // Page size 2, ordered by created ascending: 20, 30, 40; the lower-case column name is
        // accepted.
        assertEquals(List.of("it's again", "other file", "no file"), column(all(errors.listErrors("created", true, 2)), "DETAILS"));
        assertEquals(List.of("f1"), column(all(errors.searchErrors("details", "it's", 5)), IFile.FILEID));
        // 20 is left out and 40 is kept, so the lower bound is exclusive and the upper bound
        // inclusive.
        assertEquals(List.of("other file", "no file"), column(all(errors.listErrorsBetween(20L, 40L, 5)), "DETAILS"));
        // Order and search columns outside the known names throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> errors.listErrors("DETAILS; drop table errors", true, 5));
        assertThrows(IllegalArgumentException.class, () -> errors.searchErrors("NOPE", "x", 5));

        errors.deleteError("s1", "f2", "pc", "tab");
        errors.deleteErrorsWhere("CODE", "E2");
        assertEquals(List.of("it's again"), column(all(errors.listErrors(null, true, 5)), "DETAILS"));
        errors.clearErrors();
        assertTrue(all(errors.listErrors(null, true, 5)).isEmpty());
    }
}
