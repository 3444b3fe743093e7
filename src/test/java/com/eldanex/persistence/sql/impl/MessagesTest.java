/*
 * Tests SqlMessageStore on the fresh database from StoreTest. Setup creates conversations s1, s2
 * and s3 and registers member devices: ann/pc plus bob on tab and ph in s1, bob/tab in s2, and
 * none in s3. The tests add, read and delete messages, follow the per-device pending-delivery
 * queue that outgoing messages fill, and check unread counts and read marks. The queue
 * expectations depend on exactly this membership.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.ISpace;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagesTest extends StoreTest {

    /**
     * Flow values for addMessage: only OUTGOING messages get pending entries, and unread counts
     * cover only INCOMING ones.
     */
    static final byte INCOMING = 0;
    static final byte OUTGOING = 1;
    static final byte NO_FILES = 0;

    SqlMessageStore messages;

    @BeforeEach
    void addConversations() {
        // JUnit runs the superclass openDatabase before this method, so sql and db already point
        // at a new database here.
        messages = new SqlMessageStore(sql, db);
        for (String space : List.of("s1", "s2", "s3")) {
            sql.getSpacesService().addSpace(null, space, "ann", space, null, ISpace.SPACE_TYPE_CONVERSATION, 1L);
        }
        sql.getMembersService().addMember("s1", "ann", "pc");
        sql.getMembersService().addMember("s1", "bob", "tab");
        // Bob joins s1 on two devices, so each outgoing s1 message gets a separate pending entry
        // for tab and for ph.
        sql.getMembersService().addMember("s1", "bob", "ph");
        sql.getMembersService().addMember("s2", "bob", "tab");
    }

    @Test
    void messagesOfAConversation() throws Exception {
        assertEquals("hello", messages.addMessage("s1", 1L, "ann", "pc", "hello", OUTGOING, NO_FILES, 10L).get(IMessage.DESCRIPTION));
        messages.addMessage("s1", 2L, "bob", "tab", "it's me", INCOMING, (byte) 1, 20L);
        // Adding id 1 again returns the stored row with its first description, hello, not changed,
        // so a duplicate id does not overwrite.
        assertEquals("hello", messages.addMessage("s1", 1L, "ann", "pc", "changed", OUTGOING, NO_FILES, 30L).get(IMessage.DESCRIPTION));
        assertThrows(Exception.class, () -> messages.addMessage("s1", 3L, null, "pc", "x", INCOMING, NO_FILES, 1L));

        assertEquals("it's me", messages.getMessage("s1", 2L).get(IMessage.DESCRIPTION));
        // Ordering is CREATED descending with page size 1, so all() walks two one-row pages and
        // gets message 2 (created 20) before message 1 (created 10).
        assertEquals(List.of("2", "1"), column(all(messages.getMessages("s1", IMessage.CREATED, false, 1)), IMessage.MESGID));
        messages.addMessageFile(2L, "f1", "/d/a.txt");
        messages.addMessageFile(2L, "f2", "/d/b.txt");
        assertEquals(List.of("/d/a.txt", "/d/b.txt"), column(messages.getMessageFiles(2L), IFile.URI));

        messages.deleteMessage("s1", 1L);
        assertTrue(messages.getMessage("s1", 1L).isEmpty());
        assertTrue(messages.isPendingEmpty("s1", 1L));

        messages.addMessage("s2", 5L, "ann", "pc", "queued", OUTGOING, NO_FILES, 1L);
        // Dropping s2 removes its messages and queue entries, yet a later add to s2 still
        // succeeds.
        messages.dropSpace("s2");
        assertTrue(messages.getMessage("s2", 5L).isEmpty());
        assertTrue(messages.isPendingEmpty("s2", 5L));
        assertEquals("again", messages.addMessage("s2", 6L, "ann", "pc", "again", INCOMING, NO_FILES, 2L).get(IMessage.DESCRIPTION));
    }

    @Test
    void onlyOutgoingMessagesAreQueuedForEveryMemberDevice() throws Exception {
        messages.addMessage("s1", 1L, "ann", "pc", "out", OUTGOING, NO_FILES, 10L);
        messages.addMessage("s1", 2L, "bob", "tab", "in", INCOMING, NO_FILES, 20L);
        for (String[] device : new String[][] {{"ann", "pc"}, {"bob", "tab"}, {"bob", "ph"}}) {
            // Each of the three s1 member devices gets an entry with delivery status 0, including
            // the sender's own ann/pc.
            assertEquals("0", messages.getPendingMessage("s1", 1L, device[0], device[1]).get(IMessage.STATUS_DELIVERY));
        }
        assertTrue(messages.isPendingEmpty("s1", 2L));
    }

    @Test
    void messageDelivery() throws Exception {
        for (long id = 1; id <= 3; id++) {
            messages.addMessage("s1", id, "ann", "pc", "m" + id, OUTGOING, NO_FILES, id);
        }
        messages.addMessage("s2", 7L, "ann", "pc", "m7", OUTGOING, NO_FILES, 7L);
        sql.getMembersService().addMember("s3", "carl", "pc");
        messages.addMessage("s3", 9L, "ann", "pc", "m9", OUTGOING, NO_FILES, 9L);

        // Bob/tab sees the s1 and s2 messages but not 9, because only carl is in s3; a limit of 2
        // cuts the list to its first two entries.
        assertEquals(List.of("1", "2", "3", "7"), column(messages.getPendingMessages("bob", "tab", 10), IMessage.MESGID));
        assertEquals(List.of("1", "2"), column(messages.getPendingMessages("bob", "tab", 2), IMessage.MESGID));
        assertEquals(List.of("1", "2", "3"), column(messages.getPendingMessages("bob", "ph", 10), IMessage.MESGID));

        messages.updatePendingStatus("s1", 1L, "bob", "tab", (byte) 2);
        assertEquals("2", messages.getPendingMessage("s1", 1L, "bob", "tab").get(IMessage.STATUS_DELIVERY));
        messages.deletePendingFor("s1", 1L, "bob", "tab");
        assertTrue(messages.isPendingEmptyFor("s1", 1L, "bob", "tab"));
        // The device % matches any device, and bob/ph still holds an entry for message 1.
        assertFalse(messages.isPendingEmptyFor("s1", 1L, "bob", "%"));
        messages.deletePendingFor("s1", 1L, "bob", "ph");
        assertTrue(messages.isPendingEmptyFor("s1", 1L, "bob", "%"));
        // Ann/pc's entry keeps the message pending even though no bob device has it.
        assertFalse(messages.isPendingEmpty("s1", 1L));

        // Removes every s1 entry for bob/ph only; message 1 is already gone from bob/tab, which
        // leaves 2, 3 and 7.
        messages.deletePendingByUser("s1", "bob", "ph");
        assertEquals(List.of("2", "3", "7"), column(messages.getPendingMessages("bob", "tab", 10), IMessage.MESGID));
        assertTrue(messages.getPendingMessages("bob", "ph", 10).isEmpty());
        messages.deletePendingMessage("s1", 2L);
        assertTrue(messages.isPendingEmpty("s1", 2L));
        assertEquals(List.of("3", "7"), column(messages.getPendingMessages("bob", "tab", 10), IMessage.MESGID));
    }

    @Test
    void readStatus() throws Exception {
        messages.addMessage("s1", 1L, "bob", "tab", "a", INCOMING, NO_FILES, 1L);
        messages.addMessage("s1", 2L, "bob", "ph", "b", INCOMING, NO_FILES, 2L);
        messages.addMessage("s1", 3L, "carl", "pc", "c", INCOMING, NO_FILES, 3L);
        messages.addMessage("s1", 4L, "ann", "pc", "d", OUTGOING, NO_FILES, 4L);
        // The count is three, not four: message 4 is outgoing and is left out of the count even
        // though it is still unread. The per-device count covers only bob/tab's message 1.
        assertEquals(3, messages.getUnreadCount("s1"));
        assertEquals(1, messages.getUnreadCountForUser("s1", "bob", "tab"));

        messages.markRead("s1", 1L, (byte) 1);
        // After message 1 is marked read, the unread incoming rows are 2 and 3 in creation order;
        // a limit of 1 keeps only 2.
        assertEquals(List.of("2", "3"), column(messages.getMessagesByFlowAndRead("s1", INCOMING, (byte) 0, 10), IMessage.MESGID));
        assertEquals(List.of("2"), column(messages.getMessagesByFlowAndRead("s1", INCOMING, (byte) 0, 1), IMessage.MESGID));
        assertEquals(0, messages.getUnreadCountForUser("s1", "bob", "tab"));

        // Marks every incoming message read; outgoing message 4 keeps read 0.
        messages.markReadByFlow("s1", INCOMING, (byte) 1);
        assertEquals(0, messages.getUnreadCount("s1"));
        assertEquals(List.of("4"), column(messages.getMessagesByFlowAndRead("s1", OUTGOING, (byte) 0, 10), IMessage.MESGID));
        assertEquals(List.of("1", "2", "3"), column(messages.getMessagesByFlowAndRead("s1", INCOMING, (byte) 1, 10), IMessage.MESGID));
    }
}
