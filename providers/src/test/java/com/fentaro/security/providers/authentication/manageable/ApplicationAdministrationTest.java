/*
 * Drives the authenticator MBean from Server against its database. It covers applications and the
 * users and groups that see them, permission positions, masks merged over group membership,
 * validator choice by group, and audit trail rows. All tests share one MBean, so each test uses
 * its own name prefix (ap-, pp-, pm-, pv-, at-), and the SQL checks filter on those names.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.dao.AuditTrailDao;

import java.util.List;

import javax.management.MBeanException;

import org.junit.jupiter.api.Test;

import weblogic.management.utils.AlreadyExistsException;

/**
 * Applications, permissions, validators and the audit trail through the authenticator MBean.
 */
class ApplicationAdministrationTest {
    /**
     * A single shared instance, so rows written by one test remain visible to the others.
     */
    private static final CASAuthenticatorImpl MBEAN = Server.MBEAN;

    @Test
    void applicationsTheirGroupsAndWhoSeesThem() throws Exception {
        MBEAN.createApplication("ap-one", "One");
        MBEAN.createApplication("ap-two", "Two");
        // Application names are unique: a second ap-one fails with AlreadyExistsException.
        assertThrows(AlreadyExistsException.class, () -> MBEAN.createApplication("ap-one", "again"));
        assertTrue(MBEAN.applicationExists("ap-one"));
        MBEAN.setApplicationDescription("ap-one", "One changed");
        assertEquals("One changed", MBEAN.getApplicationDescription("ap-one"));

        MBEAN.createUser("ap-user", "Secret123", "user");
        MBEAN.createUser("ap-admin", "Secret123", "admin");
        MBEAN.createGroup("ap-editors", "editors");
        MBEAN.createGroup("ap-viewers", "viewers");
        MBEAN.addMemberToGroup("ap-editors", "ap-user");
        MBEAN.addGroupToApplication("ap-editors", "ap-one");
        MBEAN.addGroupToApplication("ap-viewers", "ap-one");
        MBEAN.createGroup(Application.CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS, "super administrators");
        MBEAN.addMemberToGroup(Application.CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS, "ap-admin");

        // ap-user sees ap-one alone, through ap-editors. ap-admin sees every application matching
        // "ap-*" through the super administrators group, which is linked to no application. A
        // user's roles list only the groups that are both on the application and hold the user, so
        // ap-viewers is missing.
        assertEquals(List.of("ap-one"), Server.walk(MBEAN.listApplicationsForUser("ap-user", "*", 10)));
        assertEquals(List.of("ap-one", "ap-two"), Server.walk(MBEAN.listApplicationsForUser("ap-admin", "ap-*", 10)));
        assertEquals(List.of("ap-editors"), Server.walk(MBEAN.listUserRolesForApplication("ap-user", "ap-one")));
        assertEquals(List.of("ap-editors", "ap-viewers"), Server.walk(MBEAN.listGroupsForApplication("ap-one", "*", 10)));
        assertEquals(List.of("ap-viewers"), Server.walk(MBEAN.listGroupsForApplication("ap-one", "ap-v*", 10)));

        MBEAN.removeApplication("ap-two");
        assertFalse(MBEAN.applicationExists("ap-two"));
        // Changing a description and removing an application each write an audit row; the update
        // row names the old and new values.
        assertEquals(List.of("Application ap-one: description changed from One to One changed"),
            Server.query("select log_details from CAS_SEC_AUDIT_LOG_MT where log_type = 'APPLICATION_UPDATED'"
                + " and log_details like 'Application ap-one:%'"));
        assertEquals(List.of("Application ap-two deleted"), Server.query("select log_details from"
            + " CAS_SEC_AUDIT_LOG_MT where log_type = 'APPLICATION_DELETED' and log_details like '%ap-two%'"));
    }

    @Test
    void permissionPositionsFollowCreationAndRemoval() throws Exception {
        MBEAN.createApplication("pp-app", "positions");
        MBEAN.createGroup("pp-group", "group");
        MBEAN.addGroupToApplication("pp-group", "pp-app");
        MBEAN.createPermission("pp-app", "read");
        // Positions are zero-based in creation order: read 0, write 1, delete 2.
        assertEquals(0, MBEAN.getPosition("pp-app", "read"));
        MBEAN.createPermission("pp-app", "write");
        MBEAN.createPermission("pp-app", "delete");
        assertEquals(2, MBEAN.getPosition("pp-app", "delete"));
        // An unknown application surfaces as MBeanException.
        assertThrows(MBeanException.class, () -> MBEAN.createPermission("pp-none", "read"));

        // permission_id is read from the database because removePermission takes an id, not a
        // name.
        int write = Integer.parseInt(Server.query("select permission_id from CAS_SEC_PERMISSION_MT"
            + " where permission_name = 'write' and application_id = (select application_id"
            + " from CAS_SEC_APPLICATION_MT where application_name = 'pp-app')").get(0));
        MBEAN.removePermission(write);

        // After write is removed, later permissions move up: delete goes from 2 to 1, write has no
        // position, and the group's list keeps read and delete in order.
        assertEquals(List.of("read", "delete"), MBEAN.getAppPermission("pp-group"));
        assertEquals(1, MBEAN.getPosition("pp-app", "delete"));
        assertEquals(null, MBEAN.getPosition("pp-app", "write"));
    }

    @Test
    void aUsersMaskMergesTheMasksOfItsGroupsAndTheirParents() throws Exception {
        MBEAN.createApplication("pm-app", "masks");
        MBEAN.createUser("pm-user", "Secret123", "user");
        // pm-user belongs to pm-read and pm-delete, and pm-delete is itself a member of pm-parent,
        // so the user's mask must also take in pm-parent's mask.
        for (String group : new String[] { "pm-read", "pm-delete", "pm-parent" }) {
            MBEAN.createGroup(group, group);
            MBEAN.addGroupToApplication(group, "pm-app");
        }
        MBEAN.addMemberToGroup("pm-read", "pm-user");
        MBEAN.addMemberToGroup("pm-delete", "pm-user");
        MBEAN.addMemberToGroup("pm-parent", "pm-delete");
        MBEAN.setGroupPermission("pm-read", "gA==");
        MBEAN.setGroupPermission("pm-delete", "IA==");
        MBEAN.setGroupPermission("pm-parent", "AIA=");

        // getGroupPermission returns the stored Base64 string unchanged, while getPermissionMask
        // returns the mask combined over every group reaching the user for pm-app.
        assertEquals("gA==", MBEAN.getGroupPermission("pm-read"));
        assertEquals("oIA=", MBEAN.getPermissionMask("pm-user", "pm-app"));
    }

    @Test
    void theUsersValidatorIsTheBestPriorityOfItsGroups() throws Exception {
        // The user's two groups each carry a validator. "Short1234" (9 characters) is refused and
        // "Longer123456" (12) is accepted, so LONG-10 governs. Once pv-long gets DEFAULT,
        // "Short1234" passes.
        Server.addValidator(60, "LONG-10", 0, 10, 12);
        Server.addValidator(61, "SHORT-20", 0, 20, 6);
        assertTrue(Server.walk(MBEAN.listAllValidators()).containsAll(List.of("DEFAULT", "LONG-10", "SHORT-20")));
        MBEAN.createUser("pv-user", "Secret123", "user");
        MBEAN.createGroup("pv-long", "long passwords");
        MBEAN.createGroup("pv-short", "short passwords");
        MBEAN.addValidatorToGroup("LONG-10", "pv-long");
        MBEAN.addValidatorToGroup("SHORT-20", "pv-short");
        MBEAN.addMemberToGroup("pv-long", "pv-user");
        MBEAN.addMemberToGroup("pv-short", "pv-user");

        assertThrows(MBeanException.class, () -> MBEAN.resetUserPassword("pv-user", "Short1234"));
        MBEAN.resetUserPassword("pv-user", "Longer123456");
        MBEAN.updateGroupValidator("pv-long", "DEFAULT");
        MBEAN.resetUserPassword("pv-user", "Short1234");
    }

    @Test
    void theAuditTrailFillsTemplatesAndMovesTheNewestRow() throws Exception {
        // The template's placeholders take the array in order: at-user, then "a,b", then c. Two
        // identical PASSWORD_RESET rows are written so the next step can show which one changes.
        MBEAN.logTXToDatabase(AuditTrail.USER_GROUP_ACCESS_UPDATED, "at-admin", new String[] { "at-user", "a,b", "c" });
        MBEAN.logTXToDatabase(AuditTrail.PASSWORD_RESET, "at-admin", new String[] { "at-user" });
        MBEAN.logTXToDatabase(AuditTrail.PASSWORD_RESET, "at-admin", new String[] { "at-user" });

        // Only the newer of the two rows is moved to at-other, so ordered by log_id they read
        // at-admin, then at-other.
        MBEAN.updateTxLogByUser(AuditTrail.PASSWORD_RESET, "at-user", "at-other");

        assertEquals(List.of("User at-user group access changed; added: a,b; removed: c"), Server.query(
            "select log_details from CAS_SEC_AUDIT_LOG_MT where user_name = 'at-admin' and log_type = ?",
            AuditTrail.USER_GROUP_ACCESS_UPDATED));
        assertEquals(List.of("at-admin", "at-other"), Server.query("select user_name from CAS_SEC_AUDIT_LOG_MT"
            + " where log_details = 'Password reset for user at-user' order by log_id"));

        AuditTrailDao dao = new AuditTrailDao();
        // applyParameters replaces every {0}. A null array leaves the template as it is, a
        // placeholder without an argument stays, and a null template yields "".
        assertEquals("{0} and {0}, {1}", dao.applyParameters("{0} and {0}, {1}", null));
        assertEquals("x and x, {1}", dao.applyParameters("{0} and {0}, {1}", new String[] { "x" }));
        assertEquals("", dao.applyParameters(null, new String[] { "x" }));
    }
}
