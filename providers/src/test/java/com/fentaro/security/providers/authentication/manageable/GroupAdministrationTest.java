/*
 * Drives the authenticator's group, membership and cursor operations through the MBean that Server
 * builds, then checks the returned values and the rows in the audit log table. Every test class
 * shares that MBean and its database, so each test uses names of its own (ga, pat, m-*, s-*, w-*,
 * cur-*) and each audit query filters by log type and by a LIKE on the subject's name. Each list
 * operation returns a cursor name, which Server.walk reads to the end and closes.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.NotFoundException;

/**
 * Groups, memberships, cursors and the audit trail through the authenticator MBean.
 */
class GroupAdministrationTest {
    private static final CASAuthenticatorImpl MBEAN = Server.MBEAN;

    /**
     * Rows come back in log_id order, so the list follows the order in which the events were
     * written.
     */
    private static List<String> auditDetails(String logType, String like) throws Exception {
        return Server.query("select log_details from CAS_SEC_AUDIT_LOG_MT where log_type = ? and log_details like ?"
            + " order by log_id", logType, like);
    }

    @Test
    void createDescribeAndRemoveAGroup() throws Exception {
        MBEAN.createGroup("ga", "Group A");
        // The duplicate create throws, and the check below expects it to leave only one
        // GROUP_CREATED row.
        assertThrows(AlreadyExistsException.class, () -> MBEAN.createGroup("ga", "again"));
        assertTrue(MBEAN.groupExists("ga"));

        MBEAN.setGroupDescription("ga", "Group A changed");
        assertEquals("Group A changed", MBEAN.getGroupDescription("ga"));
        // getGroupByName returns an array whose index 1 holds the name and index 2 the current
        // description.
        assertEquals("ga", MBEAN.getGroupByName("ga")[1]);
        assertEquals("Group A changed", MBEAN.getGroupByName("ga")[2]);

        MBEAN.removeGroup("ga");
        assertFalse(MBEAN.groupExists("ga"));
        assertEquals(List.of("Group ga: description changed from Group A to Group A changed"),
            auditDetails("GROUP_UPDATED", "Group ga:%"));
        assertEquals(List.of("Group ga created"), auditDetails("GROUP_CREATED", "Group ga %"));
        assertEquals(List.of("Group ga deleted"), auditDetails("GROUP_DELETED", "Group ga %"));
    }

    @Test
    void membersOfGroupsDirectAndRecursive() throws Exception {
        MBEAN.createUser("pat", "Secret123", "Pat");
        MBEAN.createGroup("m-top", "top");
        MBEAN.createGroup("m-mid", "middle");
        MBEAN.createGroup("m-low", "low");
        // Builds the chain m-top > m-mid > m-low > pat, so pat reaches m-top only through two
        // nested groups.
        MBEAN.addMemberToGroup("m-top", "m-mid");
        MBEAN.addMemberToGroup("m-mid", "m-low");
        MBEAN.addMemberToGroup("m-low", "pat");
        assertThrows(NotFoundException.class, () -> MBEAN.addMemberToGroup("m-low", "m-nobody"));

        assertTrue(MBEAN.isMember("m-low", "pat", false));
        // Without recursion only direct members count; with it, pat is found in m-top through
        // m-mid and m-low.
        assertFalse(MBEAN.isMember("m-top", "pat", false));
        assertTrue(MBEAN.isMember("m-top", "pat", true));
        // Recursion follows members downward only: m-top contains m-low, but m-low does not
        // contain m-top.
        assertFalse(MBEAN.isMember("m-low", "m-top", true));
        // listMemberGroups gives only pat's direct group, not m-mid or m-top, while
        // listGroupMembers goes through nested groups: pat is listed for m-mid although only m-low
        // holds it directly.
        assertEquals(List.of("m-low"), Server.walk(MBEAN.listMemberGroups("pat")));
        assertEquals(List.of("m-low", "pat"), Server.walk(MBEAN.listGroupMembers("m-mid", "*", 10)));

        MBEAN.removeMemberFromGroup("m-mid", "m-low");
        assertFalse(MBEAN.isMember("m-top", "pat", true));
        MBEAN.removeMemberFromGroup("m-low", "pat");
        assertEquals(List.of(), Server.walk(MBEAN.listMemberGroups("pat")));

        // Each change to a user's groups writes one row, and the unchanged side stays empty,
        // giving "added: ; removed: m-low".
        assertEquals(List.of("User pat group access changed; added: m-low; removed: ",
            "User pat group access changed; added: ; removed: m-low"),
            auditDetails("USER_GROUP_ACCESS_UPDATED", "User pat %"));
        // Adding or removing a group as a member is logged against that member group, naming the
        // parent.
        assertEquals(List.of("Group m-low membership changed; added to: m-mid; removed from: ",
            "Group m-low membership changed; added to: ; removed from: m-mid"),
            auditDetails("ADMINISTRATIVE_GROUPS_UPDATED", "Group m-low %"));
    }

    @Test
    void setMembersAndRemoveUserFromGroups() throws Exception {
        MBEAN.createUser("quin", "Secret123", "Quin");
        MBEAN.createGroup("s-one", "one");
        MBEAN.createGroup("s-two", "two");
        MBEAN.addMemberToGroup("s-one", "quin");

        // The second array is added and the third removed, as the audit text "added: s-two;
        // removed: s-one" shows.
        MBEAN.setMembers("quin", new String[] { "s-two" }, new String[] { "s-one" });
        assertEquals(List.of("s-two"), Server.walk(MBEAN.listMemberGroups("quin")));
        // The pattern includes "added: s-two" to skip the row that addMemberToGroup wrote above.
        assertEquals(List.of("User quin group access changed; added: s-two; removed: s-one"),
            auditDetails("USER_GROUP_ACCESS_UPDATED", "User quin group access changed; added: s-two%"));

        MBEAN.addMemberToGroup("s-one", "quin");
        MBEAN.removeUserFromGroups("quin");
        assertEquals(List.of(), Server.walk(MBEAN.listMemberGroups("quin")));
    }

    @Test
    void groupMembersMatchTheWildcardUpToTheMaximum() throws Exception {
        MBEAN.createGroup("w-root", "root");
        for (String child : new String[] { "w-abc", "w-abd", "w-xbc" }) {
            MBEAN.createGroup(child, child);
            MBEAN.addMemberToGroup("w-root", child);
        }

        // A trailing * matches a prefix, a leading * a suffix, and a pattern without * only the
        // exact name. An empty pattern matches all three children, and the maximum of 2 cuts the
        // result to w-abc and w-abd.
        assertEquals(List.of("w-abc", "w-abd"), Server.walk(MBEAN.listGroupMembers("w-root", "w-ab*", 10)));
        assertEquals(List.of("w-abc", "w-xbc"), Server.walk(MBEAN.listGroupMembers("w-root", "*bc", 10)));
        assertEquals(List.of("w-abd"), Server.walk(MBEAN.listGroupMembers("w-root", "w-abd", 10)));
        assertEquals(List.of("w-abc", "w-abd"), Server.walk(MBEAN.listGroupMembers("w-root", "", 2)));
    }

    @Test
    void listsGiveCursorsThatEndWithClose() throws Exception {
        MBEAN.createUser("cur-1", "Secret123", "one");
        MBEAN.createUser("cur-2", "Secret123", "two");
        MBEAN.createUser("cur-3", "Secret123", "three");
        MBEAN.createGroup("cur-g1", "one");
        MBEAN.createGroup("cur-g2", "two");

        assertEquals(List.of("cur-1", "cur-2"), Server.walk(MBEAN.listUsers("cur-*", 2)));
        assertEquals(List.of("cur-g1", "cur-g2"), Server.walk(MBEAN.listGroups("cur-*", 10)));

        String cursor = MBEAN.listUsers("cur-3", 10);
        // The cursor has the single match cur-3, so one advance passes the end. A further advance
        // is allowed, and the current name is then null.
        MBEAN.advance(cursor);
        assertFalse(MBEAN.haveCurrent(cursor));
        MBEAN.advance(cursor);
        assertNull(MBEAN.getCurrentName(cursor));
        // Close forgets the cursor, so any later use of its name, including a second close, throws
        // InvalidCursorException.
        MBEAN.close(cursor);
        assertThrows(InvalidCursorException.class, () -> MBEAN.haveCurrent(cursor));
        assertThrows(InvalidCursorException.class, () -> MBEAN.close(cursor));
        assertThrows(InvalidCursorException.class, () -> MBEAN.getCurrentName("Cursor-unknown"));
    }

    @Test
    void cursorNamesAreChecked() throws Exception {
        // These two names give no current entry instead of an exception, while an empty or null
        // name on close is rejected.
        assertFalse(MBEAN.haveCurrent("a,b"));
        assertNull(MBEAN.getCurrentName(" Cursor0"));
        assertThrows(IllegalArgumentException.class, () -> MBEAN.close(""));
        assertThrows(IllegalArgumentException.class, () -> MBEAN.close(null));
    }

    @Test
    void operationsReachTheAuditProvider() throws Exception {
        MBEAN.createUser("rae", "Secret123", "Rae");
        assertThrows(AlreadyExistsException.class, () -> MBEAN.createUser("rae", "Secret123", "Rae"));

        // The realm name comes from Server's Realm and the provider name from the bean. The
        // operation lists its arguments without the password, and AUDITED holds whole lines, so
        // contains needs this exact text.
        String event = "Event Type = CAS Authenticator Management Event, Realm = testrealm, Provider = "
            + Server.BEAN.getName() + ", Operation = createUser(user = rae, description = Rae)";
        assertTrue(Server.AUDITED.contains("INFO " + event), Server.AUDITED.toString());
        assertTrue(Server.AUDITED.contains("ERROR " + event
            + ", Exception = weblogic.management.utils.AlreadyExistsException: User rae already exists"));
    }
}
