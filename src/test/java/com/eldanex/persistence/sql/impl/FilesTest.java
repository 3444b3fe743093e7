/*
 * Checks SqlFileRepository over conversation space p and comment space c, which is added under p.
 * It covers file rows with their listings and lookups, and the clearing of a file's transfer logs
 * when it is inserted as pending send. It also covers deleted-file records by device and space,
 * and sync folders. Child listings are matched against folderId, the name-based UUID of a folder's
 * absolute path.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilesTest extends StoreTest {

    static final byte SENT = IFile.FILE_STATUS_SENT;

    SqlFileRepository files;

    @BeforeEach
    void addSpaces() {
        files = sql.getFilesService();
        sql.getSpacesService().addSpace(null, "p", "ann", "Top", null, ISpace.SPACE_TYPE_CONVERSATION, 1L);
        sql.getSpacesService().addSpace("p", "c", "ann", "Comment", null, ISpace.SPACE_TYPE_COMMENT, 2L);
    }

    /**
     * The same path always gives the same id, since nameUUIDFromBytes hashes only the given bytes.
     */
    static String folderId(String path) {
        return UUID.nameUUIDFromBytes(new File(path).getAbsolutePath().getBytes()).toString();
    }

    @Test
    void filesOfASpace() throws Exception {
        assertTrue(files.insertFile("p", "f1", "plan.txt", 10, "/d/plan.txt", 5L, 7L, "ann", SENT));
        assertTrue(files.insertFile("p", "f2", "notes.txt", 20, "/d/notes.txt", 0, 8L, "bob", SENT));
        assertTrue(files.insertFile("p", "f3", "photo.png", 30, "/e/photo.png", 6L, 9L, "ann", SENT));
        assertTrue(files.insertFile("c", "f4", "reply.txt", 40, "/d/reply.txt", 1L, 1L, "bob", SENT));
        // A second f1 in p is refused.
        assertFalse(files.insertFile("p", "f1", "again.txt", 1, "/d/again.txt", 1L, 1L, "ann", SENT));

        assertEquals(3, files.countFiles("p"));
        // f2 was inserted with creation 0 and modified 8, and its CREATED reads "8".
        assertEquals("8", files.findFileByColumn("p", IFile.FILEID, "f2").get(IFile.CREATED));
        // Page size 1 over the two files under /d; photo.png under /e is left out.
        assertEquals(List.of("f2", "f1"), column(all(files.listChildFiles("p", folderId("/d"), 1)), IFile.FILEID));
        // By SIZE, descending: 30, 20, 10.
        assertEquals(List.of("f3", "f2", "f1"), column(all(files.listFiles("p", 2, IFile.SIZE, false)), IFile.FILEID));
        // By FILENAME, ascending: notes.txt, photo.png, plan.txt.
        assertEquals(List.of("f2", "f3", "f1"), column(files.listFilesOrdered("p", IFile.FILENAME, true), IFile.FILEID));
        // reply.txt also ends in .txt but lies in c, so only p's files come back.
        assertEquals(List.of("f1", "f2"), column(all(files.searchFilesByName("p", ".txt", 5)), IFile.FILEID));
        assertEquals("f3", files.findFileByUri("p", "/e/photo.png").get(IFile.FILEID));
        assertTrue(files.findFileByUri("c", "/d/reply.txt").isEmpty());
        // The expected order matches CREATED ascending: f1 at 5, f3 at 6, f2 at 8.
        assertEquals(List.of("f1", "f3", "f2"), column(all(files.listSubspaceFiles("p", 2, true)), IFile.FILEID));

        // The quote in the new name is stored and read back as one quote.
        files.updateFileField("p", "f1", IFile.FILENAME, "plan's.txt");
        assertEquals("plan's.txt", files.findFileByColumn("p", IFile.URI, "/d/plan.txt").get(IFile.FILENAME));
        files.deleteFile("p", "f1");
        assertTrue(files.findFileByColumn("p", IFile.FILEID, "f1").isEmpty());
        // Only p's files go; f4 in c stays.
        files.deleteAllFiles("p");
        assertEquals(0, files.countFiles("p"));
        assertEquals(1, files.countFiles("c"));
    }

    @Test
    void pendingSendClearsThatFilesTransferLogs() {
        SqlXferLogStore logs = sql.getXferLogService();
        for (String fileId : List.of("f1", "f2")) {
            // Each file gets a SENT and a RECEIVED log before any file row exists.
            logs.insertXferLog("p", fileId, SENT, "ann", "pc", null, "bob", "tab", null, new Date(1), 1, 0, fileId, "/d/" + fileId, "Top", 1);
            logs.insertXferLog("p", fileId, IFile.FILE_STATUS_RECEIVED, "bob", "tab", null, "ann", "pc", null, new Date(1), 1, 0, fileId, "/d/" + fileId, "Top", 1);
        }
        // Inserting f1 as PENDING_SEND removes both logs of f1; f2, inserted as SENT, keeps its
        // logs.
        files.insertFile("p", "f1", "f1", 1, "/d/f1", 1L, 1L, "ann", IFile.FILE_STATUS_PENDING_SEND);
        files.insertFile("p", "f2", "f2", 1, "/d/f2", 1L, 1L, "ann", SENT);

        // A null user and device match records of any user and device.
        assertFalse(logs.hasRecord("p", "f1", null, null, SENT));
        assertFalse(logs.hasRecord("p", "f1", null, null, IFile.FILE_STATUS_RECEIVED));
        assertTrue(logs.hasRecord("p", "f2", null, null, SENT));
        assertTrue(logs.hasRecord("p", "f2", null, null, IFile.FILE_STATUS_RECEIVED));
    }

    @Test
    void deletedFileRecords() throws Exception {
        files.insertDeletedFile("p", "f1", "pc", 5L);
        // The same space and file on another device is a separate record.
        files.insertDeletedFile("p", "f1", "tab", 5L);
        files.insertDeletedFile("p", "f2", "pc", 6L);
        files.insertDeletedFile("q", "f3", "pc", 7L);

        assertEquals("5", files.findDeletedFile("p", "f1").get(IFile.CREATED));
        // Device pc's records across spaces p and q, read two per page.
        assertEquals(List.of("f1", "f2", "f3"), column(all(files.listDeletedFilesByDevice("pc", 2)), IFile.FILEID));
        assertEquals(List.of("pc", "tab", "pc"), column(all(files.listDeletedFilesBySpace("p", 2)), IUser.DEVICEID));

        files.deleteDeletedFile("p", "f1", "pc");
        // Only the pc record of f1 went; tab's record of f1 and pc's record of f2 stay.
        assertEquals(List.of("tab", "pc"), column(all(files.listDeletedFilesBySpace("p", 5)), IUser.DEVICEID));
        files.deleteDeletedFilesBySpace("p");
        assertTrue(files.findDeletedFile("p", "f2").isEmpty());
        // Space q's record survives the clearing of p.
        assertEquals(List.of("f3"), column(all(files.listDeletedFilesByDevice("pc", 5)), IFile.FILEID));
    }

    @Test
    void syncFolders() throws Exception {
        files.insertSyncFolder("p", "d1", "/top/a", 1, 10, 1L, (byte) 0);
        files.insertSyncFolder("p", "d2", "/top/b", 2, 20, 2L, (byte) 1);
        files.insertSyncFolder("p", "d3", "/other/c", 3, 30, 3L, (byte) 1);

        // Both folders under /top come back; /other/c does not.
        assertEquals(List.of("/top/a", "/top/b"), column(files.listChildSyncFolders("p", folderId("/top")), IFile.URI));
        assertEquals("d1", files.findSyncFolderByStatus("p", (byte) 0).get(IFile.FOLDERID));
        assertEquals(List.of("d2", "d3"), column(all(files.listSyncFoldersByStatus("p", (byte) 1)), IFile.FOLDERID));

        // Values of several types are accepted: the quoted uri is stored as given, and the long
        // count reads back as "9".
        files.updateSyncFolder("p", "d1", Map.of(IFile.URI, "/top/a'", IFile.COUNT, 9L));
        Map<String, String> folder = files.findSyncFolder("p", "d1");
        assertEquals("/top/a'", folder.get(IFile.URI));
        assertEquals("9", folder.get(IFile.COUNT));

        files.deleteSyncFolder("p", "d2");
        // d1 and d3 stay after d2 is removed.
        assertEquals(List.of("d1", "d3"), column(all(files.listSyncFolders("p")), IFile.FOLDERID));
        files.deleteAllSyncFolders("p");
        assertTrue(all(files.listSyncFolders("p")).isEmpty());
    }
}
