/*
 * Exercises DBSecurityService against the shared test database. It covers groups, nested
 * membership, administrative roles, password validators, applications, permission masks and the
 * audit log. Each test creates names with its own prefix, calls the service, and checks the
 * outcome through the service's read methods and through raw SQL via Server.query. Audit checks
 * read CAS_SEC_AUDIT_LOG_MT in log_id order, so they fix both the text of entries and their order.
 * Some tests also rely on the DEFAULT validator existing and on the Server helpers.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.CASSecurityException;
import com.fentaro.security.providers.authentication.PasswordPolicyValidator;
import com.fentaro.security.providers.util.DBSecurityService;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Groups, applications, permissions and the audit trail through the service library.
 */
class DBSecurityServiceGroupTest {
    /**
     * One service instance is shared by every test and nothing resets it between tests, so
     * prefixes keep the tests apart.
     */
    private static final DBSecurityService SERVICE = new DBSecurityService();

    /**
     * Names are sorted so the assertions do not depend on the order in which the service returns
     * groups.
     */
    private static List<String> names(List<? extends Group> groups) {
        return groups.stream().map(Group::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Each row is built as type, a colon, then details, using the SQL || operator. The pattern is
     * bound as a parameter, and ordering by log_id returns entries in the order they were written.
     */
    private static List<String> audit(String like) throws Exception {
        return Server.query("select log_type || ': ' || log_details from CAS_SEC_AUDIT_LOG_MT where log_details like ?"
            + " order by log_id", like);
    }

    @Test
    void groupsTheirDescriptionsAndAdministrativeRoles() throws Exception {
        SERVICE.createApplication("sg-app", "app");
        SERVICE.createGroup("sg-a", "A");
        SERVICE.createGroup("sg-b", "B", "sg-app");
        // A duplicate group name is refused with a CASSecurityException carrying this exact
        // message.
        assertEquals("Group sg-a already exists.",
            assertThrows(CASSecurityException.class, () -> SERVICE.createGroup("sg-a", "again")).getMessage());
        assertTrue(SERVICE.groupExists("sg-a"));
        SERVICE.setGroupDescription("sg-a", "A changed");
        assertEquals("A changed", SERVICE.getGroupDescription("sg-a"));
        // Index 3 of the row from getGroupByName holds the application set by the three-argument
        // createGroup.
        assertEquals("sg-app", SERVICE.getGroupByName("sg-b")[3]);

        SERVICE.createGroup(Application.APPLICATION_ADMINISTRATORS, "application administrators");
        SERVICE.createGroup(Application.USER_ADMINISTRATORS, "user administrators");
        SERVICE.createGroup(Application.GROUP_ADMINISTRATORS, "group administrators");
        SERVICE.addMemberToGroup(Application.APPLICATION_ADMINISTRATORS, "sg-a");
        SERVICE.addMemberToGroup(Application.USER_ADMINISTRATORS, "sg-a");
        SERVICE.addMemberToGroup(Application.USER_ADMINISTRATORS, "sg-b");
        SERVICE.addMemberToGroup(Application.GROUP_ADMINISTRATORS, "sg-b");
        // sg-a belongs to the application and user administrator groups but not to group
        // administrators, giving Y, Y, N in slots 4 to 6.
        assertEquals(List.of("Y", "Y", "N"), Arrays.asList(SERVICE.getGroupByName("sg-a")).subList(4, 7));
        // Each group maps to its administrative groups, and the order inside sg-b's list is part
        // of the assertion.
        assertEquals(Map.of("sg-a", List.of(Application.APPLICATION_ADMINISTRATORS),
            "sg-b", List.of(Application.USER_ADMINISTRATORS, Application.GROUP_ADMINISTRATORS)),
            SERVICE.getGroupAdminRoles(List.of("sg-a", "sg-b")));

        SERVICE.removeGroup("sg-b");
        assertFalse(SERVICE.groupExists("sg-b"));
        // The pattern Group sg-a% also matches any group name that starts with sg-a, so only this
        // test may use that prefix. Each role join logs its own row with an empty removed-from
        // list.
        assertEquals(List.of("GROUP_CREATED: Group sg-a created", "GROUP_UPDATED: Group sg-a: description changed from A to A changed",
            "ADMINISTRATIVE_GROUPS_UPDATED: Group sg-a membership changed; added to: APPLICATION_ADMINISTRATORS; removed from: ",
            "ADMINISTRATIVE_GROUPS_UPDATED: Group sg-a membership changed; added to: USER_ADMINISTRATORS; removed from: "),
            audit("Group sg-a%"));
    }

    @Test
    void membersOfGroups() throws Exception {
        SERVICE.createUser("sg-user", "Secret123", "user");
        for (String group : new String[] { "sg-m1", "sg-m2", "sg-m3", "sg-top" }) {
            SERVICE.createGroup(group, group);
        }
        // One call adds the user to three groups.
        SERVICE.addMemberToGroups(List.of("sg-m1", "sg-m2", "sg-m3"), "sg-user");
        SERVICE.addMemberToGroup("sg-top", "sg-m1");
        // Adding a name that is neither a user nor a group fails with this message.
        assertEquals("Member nobody was not found.",
            assertThrows(CASSecurityException.class, () -> SERVICE.addMemberToGroup("sg-top", "nobody")).getMessage());

        assertTrue(SERVICE.isMember("sg-m1", "sg-user", false));
        // The last argument asks for indirect membership. sg-user reaches sg-top only through
        // sg-m1, so the direct check is false and the nested check is true.
        assertFalse(SERVICE.isMember("sg-top", "sg-user", false));
        assertTrue(SERVICE.isMember("sg-top", "sg-user", true));
        assertEquals(List.of("sg-m1", "sg-m2", "sg-m3"), names(SERVICE.listMemberGroups("sg-user")));
        // With pattern * and limit 10, both the nested group and the user it contains are listed
        // as members of sg-top.
        assertEquals(List.of("sg-m1", "sg-user"), SERVICE.listGroupMembers("sg-top", "*", 10));
        // A limit of 1 cuts the list to a single name.
        assertEquals(List.of("sg-m1"), SERVICE.listGroupMembers("sg-top", "sg-m*", 1));
        // Three groups match sg-m*, but only two come back under a limit of 2.
        assertEquals(List.of("sg-m1", "sg-m2"), names(SERVICE.listGroups("sg-m*", 2)));

        SERVICE.removeMemberFromGroup("sg-m1", "sg-user");
        SERVICE.removeMemberFromGroups(List.of("sg-m2"), "sg-user");
        assertEquals(List.of("sg-m3"), names(SERVICE.listMemberGroups("sg-user")));
        // The pattern form removes the user from every matching group they still belong to, here
        // just sg-m3. Each of the three removals logs its own row with an empty added list.
        SERVICE.removeMemberFromGroups("sg-m*", "sg-user");
        assertEquals(List.of(), names(SERVICE.listMemberGroups("sg-user")));
        assertEquals(List.of("USER_GROUP_ACCESS_UPDATED: User sg-user group access changed; added: ; removed: sg-m1",
            "USER_GROUP_ACCESS_UPDATED: User sg-user group access changed; added: ; removed: sg-m2",
            "USER_GROUP_ACCESS_UPDATED: User sg-user group access changed; added: ; removed: sg-m3"),
            audit("User sg-user group access changed; added: ;%"));
    }

    @Test
    void setMembersAuditsWhatWasAddedAndRemoved() throws Exception {
        SERVICE.createUser("sm-user", "Secret123", "user");
        for (String group : new String[] { "sm-1", "sm-2", "sm-3", "sm-child" }) {
            SERVICE.createGroup(group, group);
        }

        // setMembers takes the groups to join first and the groups to leave second. With an empty
        // leave list it logs a USER_GROUP_ACCESS_ADDED row.
        SERVICE.setMembers("sm-user", new String[] { "sm-1", "sm-2" }, new String[0]);
        // sm-3 is in both lists yet ends up joined, and the audit row names it only as added. So a
        // name given in both lists is treated as a join.
        SERVICE.setMembers("sm-user", new String[] { "sm-3" }, new String[] { "sm-1", "sm-3" });
        // A call with only a leave list logs a USER_GROUP_ACCESS_REMOVED row.
        SERVICE.setMembers("sm-user", new String[0], new String[] { "sm-2" });
        // A group can also be the member. Its entry is logged under Group, typed
        // ADMINISTRATIVE_GROUPS_ADDED.
        SERVICE.setMembers("sm-child", new String[] { "sm-1" }, new String[0]);
        assertEquals(List.of("sm-3"), names(SERVICE.listMemberGroups("sm-user")));
        assertTrue(SERVICE.isMember("sm-1", "sm-child", false));
        assertEquals("Member nobody was not found.", assertThrows(CASSecurityException.class,
            () -> SERVICE.setMembers("nobody", new String[] { "sm-1" }, new String[0])).getMessage());

        assertEquals(List.of("USER_GROUP_ACCESS_ADDED: User sm-user added to group(s) sm-1,sm-2",
            "USER_GROUP_ACCESS_UPDATED: User sm-user group access changed; added: sm-3; removed: sm-1",
            "USER_GROUP_ACCESS_REMOVED: User sm-user removed from group(s) sm-2"), audit("User sm-user %group%"));
        assertEquals(List.of("ADMINISTRATIVE_GROUPS_ADDED: Group sm-child added to group(s) sm-1"), audit("Group sm-child %group%"));
    }

    @Test
    void aMoveToAnotherValidatorResetsThePolicyAttributes() throws Exception {
        Server.addValidator(80, "MOVE-80", 0, 80, 6);
        assertTrue(SERVICE.listAllValidatorNames().containsAll(List.of("DEFAULT", "MOVE-80")));
        SERVICE.createGroup("mv-group", "validator 80");
        SERVICE.addValidatorToGroup("MOVE-80", "mv-group");
        SERVICE.createGroup("mv-same", "default validator");
        SERVICE.addValidatorToGroup("DEFAULT", "mv-same");
        SERVICE.createUser("mv-user", "Secret123", "user");
        // Backdates the user's password history by 90 days, so expiry now depends on which
        // validator applies.
        Server.query("update CAS_VALIDATOR_HISTORY_MT set create_date = sysdate - 90 where user_name = 'mv-user'");

        try (Connection connection = DBConnection.getLocalConnection()) {
            PasswordPolicyValidator policy = new PasswordPolicyValidator(connection);
            SERVICE.addMemberToGroup("mv-same", "mv-user");
            assertTrue(policy.isPasswordExpired("mv-user"));
            // Under DEFAULT the 90-day-old password counts as expired. Joining mv-group moves the
            // user to MOVE-80 and clears the expiry, which is the reset the test name refers to.
            SERVICE.addMemberToGroup("mv-group", "mv-user");
            assertFalse(policy.isPasswordExpired("mv-user"));
        }
        // Switching the group's validator rewrites its row in CAS_SEC_GROUP_VALIDATOR_ML, and
        // DEFAULT is stored there with id 1.
        SERVICE.updateGroupValidator("mv-group", "DEFAULT");
        assertEquals(List.of("1"), Server.query("select validator_id from CAS_SEC_GROUP_VALIDATOR_ML where group_id ="
            + " (select group_id from CAS_SEC_GROUP_MT where group_name = 'mv-group')"));
    }

    @Test
    void applicationsAndPermissions() throws Exception {
        SERVICE.createApplication("sa-app", "app");
        SERVICE.createApplication("sa-gone", "gone");
        assertEquals("Application sa-app already exists.",
            assertThrows(CASSecurityException.class, () -> SERVICE.createApplication("sa-app", "again")).getMessage());
        // A lookup on an unknown application fails with this message instead of returning null.
        assertEquals("Application sa-none does not exist.",
            assertThrows(CASSecurityException.class, () -> SERVICE.getApplicationDescription("sa-none")).getMessage());
        SERVICE.setApplicationDescription("sa-app", "app changed");
        assertEquals("app changed", SERVICE.getApplicationDescription("sa-app"));
        SERVICE.removeApplication("sa-gone");
        assertFalse(SERVICE.applicationExists("sa-gone"));

        SERVICE.createUser("sa-user", "Secret123", "user");
        SERVICE.createGroup("sa-read", "read", "sa-app");
        SERVICE.createGroup("sa-write", "write");
        // sa-read is tied to sa-app when it is created, and sa-write is tied afterwards; both
        // routes count in the listings below.
        SERVICE.addGroupToApplication("sa-write", "sa-app");
        SERVICE.addMemberToGroups(List.of("sa-read", "sa-write"), "sa-user");
        // The user reaches sa-app through two groups, but the application is listed only once.
        assertEquals(List.of("sa-app"), names(SERVICE.listApplicationsForUser("sa-user", "*", 10)));
        assertEquals(List.of("sa-read", "sa-write"), names(SERVICE.listUserRolesForApplication("sa-user", "sa-app")));
        // *write works as a wildcard, so it matches sa-write but not sa-read.
        assertEquals(List.of("sa-write"), names(SERVICE.listGroupsForApplication("sa-app", "*write", 10)));

        // Permissions get mask positions in creation order starting at 0, so delete lands at 2.
        for (String name : new String[] { "read", "write", "delete" }) {
            SERVICE.createPermission("sa-app", name);
        }
        assertEquals(2, SERVICE.getPosition("sa-app", "delete"));
        // Ordering by id descending and taking the first row picks the most recently created write
        // permission at position 1.
        SERVICE.removePermission(Integer.valueOf(Server.query("select permission_id from CAS_SEC_PERMISSION_MT"
            + " where permission_name = 'write' and mask_position = 1 order by permission_id desc").get(0)));
        // Removing write shifts the later permission down one position, so delete moves from 2 to
        // 1.
        assertEquals(1, SERVICE.getPosition("sa-app", "delete"));
        assertEquals(Map.of("sa-app", List.of("read", "delete")), SERVICE.gePermissionsByApplication(List.of("sa-app")));
        // getAppPermission, given a group, returns the permission names of that group's
        // application.
        assertEquals(List.of("read", "delete"), SERVICE.getAppPermission("sa-read"));

        // Masks are stored and returned as encoded strings, unchanged on a round trip.
        SERVICE.setGroupPermission("sa-read", "gA==");
        SERVICE.setGroupPermission("sa-write", "QA==");
        assertEquals("gA==", SERVICE.getGroupPermission("sa-read"));
        // The user's mask for sa-app combines the masks of both groups into one value that matches
        // neither group's own mask.
        assertEquals("wA==", SERVICE.getPermissionMask("sa-user", "sa-app"));
        assertEquals(List.of("APPLICATION_CREATED: Application sa-app created",
            "APPLICATION_UPDATED: Application sa-app: description changed from app to app changed"), audit("Application sa-app%"));
    }

    @Test
    void theAuditTrailTakesRowsAndMovesTheNewest() throws Exception {
        // Writes the same GROUP_DELETED entry twice under st-admin. Its details text comes from
        // the type and the argument array.
        SERVICE.logTXToDatabase(AuditTrail.GROUP_DELETED, "st-admin", new String[] { "st-group" });
        SERVICE.logTXToDatabase(AuditTrail.GROUP_DELETED, "st-admin", new String[] { "st-group" });

        // Only the newest matching entry is moved to st-other, and the older one keeps st-admin,
        // as the ordered result shows.
        SERVICE.updateTxLogByUser(AuditTrail.GROUP_DELETED, "st-group", "st-other");

        assertEquals(List.of("st-admin", "st-other"), Server.query(
            "select user_name from CAS_SEC_AUDIT_LOG_MT where log_details = 'Group st-group deleted' order by log_id"));
    }
}
