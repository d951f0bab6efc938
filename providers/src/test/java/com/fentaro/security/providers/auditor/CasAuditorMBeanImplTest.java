/*
 * Exercises the auditor's config bean the way the server drives it: default values and set flags,
 * the helper's property indexes and element names, hashing, diffing, copying and applying update
 * events. It also covers the binder that fills a bean from attributes, the BeanInfo classes with
 * their defaults and write methods, and the factory that maps MBean interfaces to BeanInfo
 * classes. Each test builds fresh beans, so no state passes between tests.
 */
package com.fentaro.security.providers.auditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBean;
import com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBeanImpl;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import talletix.system.s29232505FBCCC20BEF071483A6C0F422.TypeSystemHolder;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.management.security.CASSECURITYPROVIDERBeanInfoFactory;
import weblogic.utils.codegen.RoleInfoImplementationFactory;

/**
 * The auditor's config bean, its helper, binder and BeanInfo, and the BeanInfo factory, as the
 * server uses them.
 */
class CasAuditorMBeanImplTest {
    /**
     * Property names in alphabetical order; the index and element arrays in
     * helperNamesIndexesAndElementNames line up with this order position by position.
     */
    private static final String[] PROPERTIES = { "Description", "LogFileName", "Name", "ProviderClassName", "Version" };

    private static CasAuditorMBeanImpl.Helper helper(CasAuditorMBeanImpl bean) {
        return (CasAuditorMBeanImpl.Helper) bean._createHelper();
    }

    /**
     * Hashes through the helper with a fresh CRC32 on each call, so two beans compare equal only
     * when their hashed state matches.
     */
    private static long hash(CasAuditorMBeanImpl bean) {
        return helper(bean).computeHashValue(new CRC32());
    }

    /**
     * Collects each descriptor's "default" value keyed by property name, so it can be compared
     * with a map built from the getters.
     */
    private static Map<String, Object> defaults(BeanInfo info) {
        Map<String, Object> defaults = new TreeMap<String, Object>();
        for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
            defaults.put(descriptor.getName(), descriptor.getValue("default"));
        }
        return defaults;
    }

    @Test
    void defaultsSetFlagsAndUnset() throws Exception {
        CasAuditorMBeanImpl bean = new CasAuditorMBeanImpl();
        // A new bean answers its defaults from the getters, yet nothing counts as set.
        assertEquals(List.of("Weblogic CAS Audit Provider", "CasAuditor.log", "CAS Auditor", CasAuditorImpl.class.getName(), "1.0"),
            Arrays.asList(bean.getDescription(), bean.getLogFileName(), bean.getName(), bean.getProviderClassName(), bean.getVersion()));
        assertFalse(bean._isAnythingSet());

        // The setter trims, so "  Audit two  " is stored as "Audit two".
        bean.setName("  Audit two  ");
        bean.setLogFileName("two.log");
        assertEquals("Audit two", bean.getName());
        assertTrue(bean.isNameSet() && bean.isLogFileNameSet());
        // Description can be changed, but setting it does not mark it as set.
        bean.setDescription("not marked");
        assertFalse(bean.isDescriptionSet());

        // 6 is the index of Name and 8 that of LogFileName; unsetting restores the default and
        // clears the flag, and once both are unset nothing is set.
        bean._unSet(6);
        assertEquals("CAS Auditor", bean.getName());
        assertFalse(bean.isNameSet());
        bean._unSet(8);
        assertEquals("CasAuditor.log", bean.getLogFileName());
        assertFalse(bean._isAnythingSet());
    }

    @Test
    void helperNamesIndexesAndElementNames() {
        CasAuditorMBeanImpl bean = new CasAuditorMBeanImpl();
        CasAuditorMBeanImpl.Helper helper = helper(bean);
        int[] indexes = { 3, 8, 6, 2, 4 };
        String[] elements = { "description", "log-file-name", "name", "provider-class-name", "version" };
        for (int i = 0; i < PROPERTIES.length; i++) {
            assertEquals(indexes[i], helper.getPropertyIndex(PROPERTIES[i]));
            assertEquals(PROPERTIES[i], helper.getPropertyName(indexes[i]));
            assertEquals(elements[i], bean._getElementName(indexes[i]));
            assertEquals(indexes[i], ((CasAuditorMBeanImpl.SchemaHelper2) bean._getSchemaHelper2()).getPropertyIndex(elements[i]));
        }
        assertEquals(-1, helper.getPropertyIndex("Other"));
        assertNull(helper.getPropertyName(5));
        assertEquals("cas-auditorm", ((CasAuditorMBeanImpl.SchemaHelper2) bean._getSchemaHelper2()).getRootElementName());
        assertSame(bean._getSchemaHelper2(), new CasAuditorMBeanImpl()._getSchemaHelper2());
    }

    @Test
    void hashDiffCopyAndUpdateFollowTheSetProperties() throws Exception {
        CasAuditorMBeanImpl bean = new CasAuditorMBeanImpl();
        CasAuditorMBeanImpl other = new CasAuditorMBeanImpl();
        // Two fresh beans hash alike, but setting Name to the value it already defaults to changes
        // the hash, so the hash follows the set flags and not just the values.
        assertEquals(hash(bean), hash(other));
        other.setName("CAS Auditor");
        assertNotEquals(hash(bean), hash(other));
        bean.setName("CAS Auditor");
        assertEquals(hash(bean), hash(other));

        other.setLogFileName("other.log");
        other.setVersion("2.0");
        CasAuditorMBeanImpl.Helper helper = helper(bean);
        // other has Name, LogFileName and Version set, while bean has only Name, with the same
        // value; only LogFileName shows up as a diff, and Version does not.
        helper.computeDiff(other);
        assertEquals(List.of("LogFileName"), helper.getDiffs());

        // A copy that excludes Name takes LogFileName over, while Name stays unset in the copy.
        CasAuditorMBeanImpl copy = (CasAuditorMBeanImpl) helper(other).finishCopy(new CasAuditorMBeanImpl(), false, List.of("Name"));
        assertEquals("other.log", copy.getLogFileName());
        assertFalse(copy.isNameSet());

        BeanUpdateEvent event = new BeanUpdateEvent(bean, other);
        // The LogFileName update takes other's "other.log", but a Version update leaves the
        // default "1.0".
        helper.applyPropertyUpdate(event, new BeanUpdateEvent.PropertyUpdate("LogFileName", false, false));
        assertEquals("other.log", bean.getLogFileName());
        helper.applyPropertyUpdate(event, new BeanUpdateEvent.PropertyUpdate("Version", false, false));
        assertEquals("1.0", bean.getVersion());
        // With flags true, false the Name update unsets bean's Name; with true, true LogFileName
        // stays set.
        helper.applyPropertyUpdate(event, new BeanUpdateEvent.PropertyUpdate("Name", true, false));
        assertFalse(bean.isNameSet());
        helper.applyPropertyUpdate(event, new BeanUpdateEvent.PropertyUpdate("LogFileName", true, true));
        assertTrue(bean.isLogFileNameSet());
    }

    @Test
    void theBinderBindsItsAttributesAndSkipsBlankValues() {
        CasAuditorMBeanBinder binder = new CasAuditorMBeanBinder();
        CasAuditorMBeanImpl bean = (CasAuditorMBeanImpl) binder.getBean();

        // bindAttribute returns the binder itself, so calls can be chained.
        assertSame(binder, binder.bindAttribute("LogFileName", "bound.log"));
        binder.bindAttribute("Name", " Bound ");
        // A blank value and a null attribute name are skipped, so Name keeps "Bound", trimmed from
        // " Bound "; the unknown "Realm" is accepted without error.
        binder.bindAttribute("Name", "   ");
        binder.bindAttribute(null, "ignored");
        binder.bindAttribute("Realm", "handed on");

        assertEquals("bound.log", bean.getLogFileName());
        assertEquals("Bound", bean.getName());
        // Values are cast to String, so an Integer fails with ClassCastException.
        assertThrows(ClassCastException.class, () -> binder.bindAttribute("Name", Integer.valueOf(1)));
    }

    @Test
    void beanInfosDescribeThePropertiesWithTheirDefaults() throws Exception {
        CasAuditorMBeanImpl bean = new CasAuditorMBeanImpl();
        Map<String, Object> expected = new TreeMap<String, Object>();
        for (String property : PROPERTIES) {
            // Expected defaults come from the bean's own getters through the interface, so the
            // BeanInfo defaults and the constructor defaults must agree.
            expected.put(property, CasAuditorMBean.class.getMethod("get" + property).invoke(bean));
        }
        // With false as first argument only LogFileName gets a write method; with true none does.
        CasAuditorMBeanImplBeanInfo writable = new CasAuditorMBeanImplBeanInfo(false, null);
        assertEquals(expected, defaults(writable));
        assertEquals(CasAuditorMBeanImpl.class, writable.getBeanDescriptor().getBeanClass());
        for (PropertyDescriptor descriptor : writable.getPropertyDescriptors()) {
            assertEquals(descriptor.getName().equals("LogFileName"), descriptor.getWriteMethod() != null);
        }
        for (PropertyDescriptor descriptor : new CasAuditorMBeanImplBeanInfo(true, null).getPropertyDescriptors()) {
            assertNull(descriptor.getWriteMethod());
        }

        // The authenticator's BeanInfo has four properties, and their defaults match its bean's
        // getters.
        CASAuthenticatorMBeanImpl authenticator = new CASAuthenticatorMBeanImpl();
        assertEquals(Map.of("Description", authenticator.getDescription(), "Name", authenticator.getName(),
            "ProviderClassName", authenticator.getProviderClassName(), "Version", authenticator.getVersion()),
            defaults(new com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBeanImplBeanInfo()));
    }

    @Test
    void theFactoryMapsBothInterfacesToTheirBeanInfos() throws Exception {
        // The factory lists two interfaces; for each, the named BeanInfo class is built with its
        // no-arg constructor and must name that interface in its descriptor.
        RoleInfoImplementationFactory factory = (RoleInfoImplementationFactory) CASSECURITYPROVIDERBeanInfoFactory.getInstance();
        assertEquals(2, factory.getInterfaces().length);
        for (String name : factory.getInterfaces()) {
            BeanInfo info = (BeanInfo) Class.forName(factory.getImplementationClassName(name)).getDeclaredConstructor().newInstance();
            assertEquals(name, info.getBeanDescriptor().getValue("interfaceclassname"));
        }
        // Only the authenticator interface has role info, an unknown interface maps to null, and
        // the type system holder is loaded.
        assertEquals(List.of(CASAuthenticatorMBean.class.getName()), Arrays.asList(factory.getInterfacesWithRoleInfo()));
        assertNull(factory.getImplementationClassName("other.MBean"));
        assertNotNull(TypeSystemHolder.typeSystem);
    }
}
