/*
 * Drives CASLoginModuleImpl through Server.login and also by hand, using users and groups created
 * on the shared MBean. The tests check which principals a Subject receives and that bad passwords
 * are audited and kept. They also check that unknown, disabled and empty names fail, that identity
 * assertion needs no password, and that abort undoes only what the module added. Each test uses
 * its own user names because all tests write to one database.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.wls.WLSUserPrincipalImpl;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;

import weblogic.security.principal.WLSGroupImpl;

class CASLoginModuleImplTest {
    /**
     * Every test writes through the one MBean that Server exposes, so names must not clash across
     * tests.
     */
    private static final CASAuthenticatorImpl MBEAN = Server.MBEAN;

    /**
     * Principals are compared by toString, which yields forms such as User:ann and Group:_cas.
     */
    private static Set<String> names(Subject subject) {
        return subject.getPrincipals().stream().map(Object::toString).collect(Collectors.toSet());
    }

    @Test
    void userGetsItsGroupsTheirParentsAndTheDefaultGroup() throws Exception {
        MBEAN.createUser("ann", "Secret123", "Ann");
        MBEAN.createGroup("ann-parents", "parents");
        MBEAN.createGroup("ann-children", "children");
        // ann-children is nested in ann-parents, and ann is a member of ann-children, so the
        // expected set shows the module following parent groups upward.
        MBEAN.addMemberToGroup("ann-parents", "ann-children");
        MBEAN.addMemberToGroup("ann-children", "ann");

        Subject subject = Server.login("ann", "Secret123");

        // _cas appears even though ann was never added to it, so the module adds that group
        // itself.
        assertEquals(Set.of("User:ann", "Group:ann-children", "Group:ann-parents", "Group:_cas"), names(subject));
    }

    @Test
    void wrongPasswordFailsIsAuditedAndKept() throws Exception {
        MBEAN.createUser("bob", "Secret123", "Bob");

        assertThrows(FailedLoginException.class, () -> Server.login("bob", "Wrong1234"));

        // The failed attempt leaves exactly one LOGIN_FAILED row giving the reason. The exception
        // is also kept by SystemExceptionAccess under the key login and the user name.
        assertEquals(List.of("Login failed for user bob: Bad password"), Server.query(
            "select log_details from CAS_SEC_AUDIT_LOG_MT where log_type = 'LOGIN_FAILED' and user_name = 'bob'"));
        assertInstanceOf(FailedLoginException.class, SystemExceptionAccess.getException("login", "bob"));
    }

    @Test
    void unknownDisabledAndEmptyNamesFail() throws Exception {
        MBEAN.createUser("carl", "Secret123", "Carl");
        // carl is given a profile and then disabled, so his correct password must still fail.
        MBEAN.addUserToProfile("carl", "Carl", null, "Example", null, "carl@example.com", Boolean.TRUE);
        MBEAN.setUserStatus("carl", Boolean.FALSE);

        assertThrows(FailedLoginException.class, () -> Server.login("nobody", "Secret123"));
        assertThrows(FailedLoginException.class, () -> Server.login("carl", "Secret123"));
        // An empty name fails with the same exception type as an unknown one.
        assertThrows(FailedLoginException.class, () -> Server.login("", "Secret123"));
    }

    @Test
    void identityAssertionLogsInByNameAlone() throws Exception {
        MBEAN.createUser("dora", "Secret123", "Dora");

        // With the assertion configuration, a null password still logs dora in and gives her the
        // default group.
        Subject subject = Server.login(Server.PROVIDER.getAssertionModuleConfiguration(), "dora", null);

        assertEquals(Set.of("User:dora", "Group:_cas"), names(subject));
    }

    @Test
    void abortAfterCommitRemovesOnlyWhatTheModuleAdded() throws Exception {
        MBEAN.createUser("eve", "Secret123", "Eve");
        // This principal was placed on the Subject before the module ran, so it stands for one
        // added by someone else.
        Principal other = new WLSGroupImpl("other");
        Subject subject = new Subject();
        subject.getPrincipals().add(other);
        CASLoginModuleImpl module = new CASLoginModuleImpl();
        module.initialize(subject, Server.handler("eve", "Secret123"), Collections.emptyMap(), Collections.emptyMap());

        assertTrue(module.login());
        assertTrue(module.commit());
        assertTrue(subject.getPrincipals().contains(new WLSUserPrincipalImpl("eve")));
        // Abort after a successful commit must remove eve and her groups yet keep other, as the
        // final equality shows.
        module.abort();

        assertEquals(Set.of(other), subject.getPrincipals());
    }
}
