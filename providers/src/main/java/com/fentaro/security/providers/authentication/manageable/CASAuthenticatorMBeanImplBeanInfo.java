/*
 * Describes CASAuthenticatorMBeanImpl to WebLogic's bean introspection. It builds a dynamic bean
 * descriptor that names the package and interface, and adds four read-only property descriptors
 * whose defaults match the bean's constructor. Its own properties are added before the parent
 * class builds its own.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Map;

import weblogic.management.security.authentication.AuthenticatorMBeanImplBeanInfo;

public class CASAuthenticatorMBeanImplBeanInfo extends AuthenticatorMBeanImplBeanInfo {
	/**
	 * The BeanInfo describes the bean to WebLogic tooling. The defaults below must match those in
	 * the CASAuthenticatorMBeanImpl constructor.
	 */
	public CASAuthenticatorMBeanImplBeanInfo(boolean readOnly, String targetVersion)
	throws IntrospectionException
	{
		super(readOnly, targetVersion);
	}

	/**
	 * Relies on the parent's no-argument constructor.
	 */
	public CASAuthenticatorMBeanImplBeanInfo()
	throws IntrospectionException
	{
	}

	public static Class INTERFACE_CLASS = CASAuthenticatorMBean.class;

	protected BeanDescriptor buildBeanDescriptor()
	{
		BeanDescriptor beanDescriptor = new BeanDescriptor(CASAuthenticatorMBeanImpl.class, null);
		// The bean is marked dynamic, while each property added below is marked not dynamic.
		beanDescriptor.setValue("dynamic", Boolean.TRUE);
		beanDescriptor.setValue("package", "com.fentaro.security.providers.authentication.manageable");
		// The same placeholder text serves as the short description and as the description value.
		String description = "No description provided. ";
		beanDescriptor.setShortDescription(description);
		beanDescriptor.setValue("description", description);
		beanDescriptor.setValue("interfaceclassname", "com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBean");

		beanDescriptor.setValue("generatedByWLSInfoBinder", Boolean.TRUE);
		return beanDescriptor;
	}

	protected void buildPropertyDescriptors(Map descriptors)
	throws IntrospectionException
	{
		// Each property is read-only and added only if the map lacks its key.
		addProperty(descriptors, "Description", "Weblogic CAS Authentication Provider");
		addProperty(descriptors, "Name", "CAS Authenticator");
		addProperty(descriptors, "ProviderClassName", "com.fentaro.security.providers.authentication.manageable.CASAuthenticationProviderImpl");
		addProperty(descriptors, "Version", "1.0");
		// The parent's properties come after this class's four, whose keys are then already in the
		// map.
		super.buildPropertyDescriptors(descriptors);
	}

	private void addProperty(Map descriptors, String name, String defaultValue)
	throws IntrospectionException
	{
		if (!descriptors.containsKey(name)) {
			// Passing null as the setter makes the property read-only; the getter is "get" plus
			// the name, so Version maps to getVersion. An IntrospectionException is thrown if the
			// interface lacks that getter.
			PropertyDescriptor descriptor = new PropertyDescriptor(name, 
				CASAuthenticatorMBean.class, 
				"get" + name, 
				null);
			descriptors.put(name, descriptor);
			descriptor.setValue("description", 
				"No description provided. ");
			setPropertyDescriptorDefault(descriptor, defaultValue);
			descriptor.setValue("dynamic", 
				Boolean.FALSE);
		}
	}
}
