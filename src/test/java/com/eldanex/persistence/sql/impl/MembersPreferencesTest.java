/*
 * Checks SpaceMembers and SqlPreferenceStore. Members added without a device get "default" until
 * bindDevice gives that user a device in every space. The DEVICEID preference keeps its first
 * value unless DEVICEID_FORCE replaces it, and a null value removes a preference.
 */
package com.eldanex.persistence.sql.impl;

import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MembersPreferencesTest extends StoreTest {

    @Test
    void membersAndDevices() {
        SpaceMembers members = sql.getMembersService();
        members.addMember("s1", "ann", "pc");
        members.addMember("s1", "bob", null);
        members.addMember("s2", "bob", null);
        members.addMember("s2", "o'hara@example.org", null);

        assertEquals(List.of("ann", "bob"), column(members.getSpaceMembers("s1"), IUser.USERID));
        // Both of bob's rows got the device "default" from the null.
        assertEquals(List.of("default", "default"), column(members.getMembersByUser("bob"), IUser.DEVICEID));
        assertEquals(List.of("s1", "s2"), column(members.getDefaultMembers("bob"), ISpace.SPACEID));
        assertTrue(members.hasMember("s1", "ann", "pc"));
        // A null device matches any device of the member.
        assertTrue(members.hasMember("s1", "ann", null));
        assertFalse(members.hasMember("s1", "ann", "phone"));
        assertFalse(members.hasMember("s2", "ann", null));

        members.bindDevice("bob", "tablet");
        // Binding replaced "default" in both of bob's spaces.
        assertTrue(members.getDefaultMembers("bob").isEmpty());
        assertEquals(List.of("tablet", "tablet"), column(members.getMembersByUser("bob"), IUser.DEVICEID));

        // A quote in the user id works for binding and lookup.
        members.bindDevice("o'hara@example.org", "phone");
        assertTrue(members.hasMember("s2", "o'hara@example.org", "phone"));
        assertEquals(List.of("o'hara@example.org"), column(members.getMembersByUser("o'hara@example.org"), IUser.USERID));

        members.addMember("s3", "a_c", null);
        members.addMember("s3", "abc", null);
        members.bindDevice("a_c", "pc");
        // Binding a_c leaves abc on "default", so the underscore is not taken as a wildcard.
        assertEquals(List.of("abc"), column(members.getDefaultMembers("abc"), IUser.USERID));

        members.removeMember("s1", "ann", "pc");
        // ann had only pc in s1, so no device of hers remains.
        assertFalse(members.hasMember("s1", "ann", null));
        members.removeSpace("s2");
        assertTrue(members.getSpaceMembers("s2").isEmpty());
        assertEquals(List.of("bob"), column(members.getSpaceMembers("s1"), IUser.USERID));
    }

    @Test
    void preferences() throws Exception {
        SqlPreferenceStore preferences = sql.getPreferencesService();
        preferences.setPref(IUser.DEVICEID, "pc");
        preferences.setPref(IUser.DEVICEID, "phone");
        // DEVICEID keeps pc; a second plain write does not change it.
        assertEquals("pc", preferences.getPref(IUser.DEVICEID, null));
        preferences.setPref(IUser.DEVICEID + "_FORCE", "phone");
        assertEquals("phone", preferences.getPref(IUser.DEVICEID, null));

        preferences.setPref("THEME", "dark");
        preferences.setPref("THEME", "it's light");
        // THEME, unlike DEVICEID, takes the later value.
        assertEquals("it's light", preferences.getPref("THEME", "none"));
        preferences.setPref("THEME", null);
        // After the null write, getPref falls back to the given default.
        assertEquals("none", preferences.getPref("THEME", "none"));

        for (int i = 0; i < 120; i++) {
            preferences.setPref("P" + i, "v");
        }
        // The first page holds 100 rows, so a page is 100 rows long.
        assertEquals(100, preferences.getAllPreferences().next().size());
        // 121 rows over all pages: the 120 P keys plus one row from the earlier writes.
        assertEquals(121, all(preferences.getAllPreferences()).size());
        preferences.clearPreferences();
        assertTrue(all(preferences.getAllPreferences()).isEmpty());
        // Clearing removes DEVICEID too, so the null default comes back.
        assertNull(preferences.getPref(IUser.DEVICEID, null));
    }
}
