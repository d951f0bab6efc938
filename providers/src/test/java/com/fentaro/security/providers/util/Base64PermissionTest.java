/*
 * Checks Base64Permission, which keeps numbered bits in a byte array shown as Base64. Bit 0 is the
 * top bit of the first byte, and the array grows to hold a set bit. Clearing bits drops trailing
 * zero bytes, but at least one byte remains.
 */
package com.fentaro.security.providers.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Base64PermissionTest {
    @Test
    void bitsAreSetAndClearedHighBitFirstGrowingAndShrinking() {
        Base64Permission permission = new Base64Permission((String) null);
        permission.addPermission(0);
        // Bit 0 alone gives the byte 0x80, which is gA==.
        assertEquals("gA==", permission.toString());
        permission.addPermission(10);
        // Bit 10 lies in byte 10 / 8 = 1 at place 10 % 8 = 2 from the top, which is 0x20, so the
        // bytes 0x80 0x20 encode as gCA=.
        assertEquals("gCA=", permission.toString());
        assertTrue(permission.hasPermission(10));
        assertFalse(permission.hasPermission(9));
        // Bits beyond the array read as unset, and clearing them changes nothing.
        assertFalse(permission.hasPermission(64));

        permission.removePermission(10);
        assertEquals("gA==", permission.toString());
        permission.removePermission(0);
        assertEquals("AA==", permission.toString());
        permission.removePermission(99);
        assertFalse(permission.hasPermission(0));
    }

    @Test
    void mergingKeepsTheBitsOfEveryPermission() {
        List<Base64Permission> permissions = new ArrayList<Base64Permission>();
        permissions.add(new Base64Permission("gA=="));
        permissions.add(new Base64Permission("ACA="));
        permissions.add(new Base64Permission(""));

        Base64Permission merged = Base64Permission.mergePermissions(permissions);

        // Merging ORs the bytes, and the empty string adds none. An empty list gives null, not an
        // empty permission.
        assertEquals("gCA=", merged.toString());
        assertTrue(merged.hasPermission(0) && merged.hasPermission(10));
        assertNull(Base64Permission.mergePermissions(new ArrayList<Base64Permission>()));
    }
}
