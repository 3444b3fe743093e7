/*
 * Tests SqlXferLogStore and FileTransferLog on the fresh database from StoreTest. Setup creates
 * conversation s1, with comment s2 under it, and logs six transfers at times 10 to 50: two into s1
 * from bob/tab to ann/pc (f1 received, f2 pending), three out of s1 from ann/pc (f1 and pending f3
 * to carl/ph, f1 to bob/tab), and f9 sent in s2. The asserts show that a status selects a
 * direction, with pending and settled rows returned together, and that the user filter applies to
 * the other side's user.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XferLogsTest extends StoreTest {

    static final byte SENT = IFile.FILE_STATUS_SENT;
    static final byte RECEIVED = IFile.FILE_STATUS_RECEIVED;
    static final byte PENDING_SEND = IFile.FILE_STATUS_PENDING_SEND;
    static final byte PENDING_RECEIVE = IFile.FILE_STATUS_PENDING_RECEIVE;

    SqlXferLogStore logs;

    @BeforeEach
    void addLogs() {
        logs = sql.getXferLogService();
        sql.getSpacesService().addSpace(null, "s1", "ann", "One", null, ISpace.SPACE_TYPE_CONVERSATION, 1L);
        sql.getSpacesService().addSpace("s1", "s2", "ann", "Two", null, ISpace.SPACE_TYPE_COMMENT, 2L);
        log("s1", "f1", RECEIVED, "bob", "tab", "ann", "pc", 10);
        log("s1", "f2", PENDING_RECEIVE, "bob", "tab", "ann", "pc", 20);
        log("s1", "f1", SENT, "ann", "pc", "carl", "ph", 30);
        log("s1", "f3", PENDING_SEND, "ann", "pc", "carl", "ph", 40);
        log("s1", "f1", SENT, "ann", "pc", "bob", "tab", 45);
        log("s2", "f9", SENT, "ann", "pc", "carl", "ph", 50);
    }

    void log(String space, String file, byte status, String from, String fromDevice, String to, String toDevice, long created) {
        // Every row gets the file id as its name and /d/ plus the id as its path; the numeric
        // arguments are the same for all rows.
        logs.insertXferLog(space, file, status, from, fromDevice, null, to, toDevice, null, new Date(created), 5, 0, file, "/d/" + file, "subject", 5);
    }

    @Test
    void recordAndReadTransferLogs() throws Exception {
        // PENDING_RECEIVE with no user returns both incoming rows, including RECEIVED f1, in
        // created order; with page size 1, all() walks two pages.
        assertEquals(List.of("f1", "f2"), column(all(logs.getPagedXferLogs("s1", null, null, null, null, PENDING_RECEIVE, IFile.CREATED, true, 1)), IFile.FILEID));
        // The value * stands for any user and returns all three outgoing s1 rows, at times 30, 40
        // and 45, including pending f3.
        assertEquals(List.of("f1", "f3", "f1"), column(all(logs.getPagedXferLogs("s1", "*", null, null, null, SENT, IFile.CREATED, true, 2)), IFile.FILEID));
        assertEquals(List.of("f3", "f1"), column(all(logs.getPagedXferLogs("s1", "carl", "ph", null, null, PENDING_SEND, IFile.CREATED, false, 5)), IFile.FILEID));
        // Of carl's rows at 30 and 40, only f3 at 40 comes back, so the start time is excluded; a
        // null order column is accepted.
        assertEquals(List.of("f3"), column(all(logs.getPagedXferLogs("s1", "carl", null, new Date(30), new Date(40), SENT, null, true, 5)), IFile.FILEID));
        // The start time 10 excludes f1 at 10, and a null end leaves the range open, which leaves
        // pending f2.
        assertEquals(List.of("f2"), column(logs.getXferLogsForSpace("s1", RECEIVED, "bob", new Date(10), null), IFile.FILEID));
        assertEquals(List.of("f1", "f3", "f9"), column(logs.getXferLogs(SENT, "carl", null, null), IFile.FILEID));

        assertTrue(logs.hasRecord("s1", "f1", "carl", "ph", SENT));
        assertFalse(logs.hasRecord("s1", "f3", "bob", null, SENT));
        // For a received record, the user checked is the sender, bob.
        assertTrue(logs.hasRecord("s1", "f1", "bob", "tab", RECEIVED));
        assertFalse(logs.hasRecord("s1", "f2", "carl", null, RECEIVED));
    }

    @Test
    void orderColumnMustBeALogColumn() {
        // An order column that is not a log column, or a status outside the four, raises an
        // exception instead of returning rows.
        assertThrows(Exception.class, () -> logs.getPagedXferLogs("s1", null, null, null, null, SENT, "CREATED; drop table spaces", true, 5));
        assertThrows(Exception.class, () -> logs.getPagedXferLogs("s1", null, null, null, null, (byte) 9, null, true, 5));
    }

    @Test
    void pendingStatusesFilterOnTheirUserColumns() {
        assertEquals(List.of("f1", "f2"), column(logs.getXferLogsForSpace("s1", PENDING_RECEIVE, "bob", null, null), IFile.FILEID));
        assertEquals(List.of("f1", "f3", "f9"), column(logs.getXferLogs(PENDING_SEND, "carl", null, new Date(60)), IFile.FILEID));
        assertEquals(2, logs.countRecordsByUser("s1", "carl", null, PENDING_SEND));
        assertEquals(2, logs.countRecordsByUser("s1", "bob", null, PENDING_RECEIVE));
    }

    @Test
    void countAndDeleteTransferLogs() {
        // The outgoing s1 rows hold f1 twice and f3 once, so there are two distinct files; the
        // incoming rows hold f1 and f2.
        assertEquals(2, logs.countDistinctFiles("s1", SENT));
        assertEquals(2, logs.countDistinctFiles("s1", RECEIVED));
        assertEquals(2, logs.countRecordsByUser("s1", "carl", null, SENT));
        // No row has the user nobody, yet the count is 1: the outgoing row to device tab.
        assertEquals(1, logs.countRecordsByUser("s1", "nobody", "tab", SENT));
        assertEquals(2, logs.countRecordsByUser("s1", "bob", null, RECEIVED));
        assertEquals(2, logs.countRecordsMatching("s1", "f%", IUser.TOUSERID, "carl", SENT));
        assertEquals(3, logs.countRecordsMatching("s1", "f%", null, null, PENDING_SEND));

        // Removes f1 from both directions, which leaves f2 incoming and f3 outgoing.
        logs.deleteByFileId("s1", "f1");
        assertEquals(1, logs.countRecordsMatching("s1", "%", null, null, RECEIVED));
        assertEquals(1, logs.countRecordsMatching("s1", "%", null, null, SENT));
        logs.deleteByUser("s1", "bob", null);
        assertEquals(0, logs.countRecordsMatching("s1", "%", null, null, RECEIVED));
        logs.deleteByUser("s1", null, "ph");
        assertEquals(0, logs.countRecordsMatching("s1", "%", null, null, SENT));

        log("s1", "f4", SENT, "ann", "pc", "bob", "tab", 60);
        log("s1", "f5", RECEIVED, "bob", "tab", "ann", "pc", 70);
        logs.deleteSpaceLogs("s1");
        assertEquals(0, logs.countRecordsMatching("s1", "%", null, null, SENT));
        assertEquals(0, logs.countRecordsMatching("s1", "%", null, null, RECEIVED));
        assertEquals(1, logs.countRecordsMatching("s2", "%", null, null, SENT));
    }

    @Test
    void monthlyTransferTotals() throws Exception {
        FileTransferLog totals = new FileTransferLog(db);
        totals.recordTransfer("s1", "/d/a", 100, 40, 1, "bob", "tab", "ann", "pc", SENT);
        totals.recordTransfer("s1", "/d/b", 50, 0, 1, "bob", "tab", "ann", "tab", RECEIVED);
        totals.recordTransfer("s1", "/d/c", 30, 90, 1, "ann", "pc", "bob", "pc", SENT);
        totals.recordTransfer("s1", "/d/d", 0, 0, 1, "ann", "pc", "bob", "pc", SENT);
        totals.recordTransfer("s1", "/d/e", 70, 10, 1, "ann", "pc", "bob", "pc", PENDING_SEND);
        int month = LocalDate.now().getMonthValue();
        int year = LocalDate.now().getYear();

        // 180 is 100 + 50 + 30 + 0 from the four settled rows; the 70 of the PENDING_SEND row is
        // left out.
        assertEquals(180, totals.sumSize(month, year, null, null));
        // Ann/pc is in the second user pair only for /d/a, which gives 100; rows with ann/pc in
        // the first pair are not counted.
        assertEquals(100, totals.sumSize(month, year, "ann", "pc"));
        assertEquals(120, totals.sumCompressedSize(month, year, null, null));
        // The 50 for ann/tab comes from /d/b, recorded with compressed value 0 and size 50.
        assertEquals(50, totals.sumCompressedSize(month, year, "ann", "tab"));
        assertEquals(3, all(totals.listTransfers(month, year, null, null, 2)).size());
        // /d/d, also to bob/pc but with size 0, is not listed, and neither is pending /d/e.
        assertEquals(List.of("/d/c"), column(all(totals.listTransfers(month, year, "bob", "pc", 2)), IFile.URI));
        // Totals are grouped by the month and year of recording, so the previous year sums to 0.
        assertEquals(0, totals.sumSize(month, year - 1, null, null));
    }
}
