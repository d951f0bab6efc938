/*
 * Supplies bean introspection data for CasAuditorMBeanImpl: a bean descriptor marked dynamic that
 * carries the interface name, and property descriptors for Description, LogFileName, Name,
 * ProviderClassName and Version. Each default given here matches the value _initializeProperty
 * assigns. Descriptors are added only when the map has none under that name, and the superclass
 * adds its own afterwards. LogFileName is the only property given a setter, and only when readOnly
 * is false. The method hooks add nothing beyond the superclass, and event sets are left empty
 * without calling the superclass.
 */
package com.fentaro.security.providers.auditor;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Map;

import weblogic.management.security.audit.AuditorMBeanImplBeanInfo;

public class CasAuditorMBeanImplBeanInfo extends AuditorMBeanImplBeanInfo {
	/**
	 * readOnly is passed to the superclass and read back in the build methods to decide whether
	 * setters and collection or factory methods are included.
	 */
	public CasAuditorMBeanImplBeanInfo(boolean readOnly, String targetVersion)
	throws IntrospectionException
	{
		super(readOnly, targetVersion);
	}

	public CasAuditorMBeanImplBeanInfo()
	throws IntrospectionException
	{
	}

	/**
	 * Used as the descriptor's class only if resolving CasAuditorMBeanImpl fails.
	 */
	public static Class INTERFACE_CLASS = CasAuditorMBean.class;

	protected BeanDescriptor buildBeanDescriptor()
	{
		Class beanClass = null;
		try {
			beanClass = CasAuditorMBeanImpl.class;
		} catch (Throwable e) {
			beanClass = INTERFACE_CLASS;
		}
		BeanDescriptor beanDescriptor = new BeanDescriptor(beanClass, null);
		beanDescriptor.setValue("dynamic", Boolean.TRUE);
		beanDescriptor.setValue("package", "com.fentaro.security.providers.auditor");
		String description = "No description provided. ";
		beanDescriptor.setShortDescription(description);
		beanDescriptor.setValue("description", description);
		beanDescriptor.setValue("interfaceclassname", "com.fentaro.security.providers.auditor.CasAuditorMBean");

		beanDescriptor.setValue("generatedByWLSInfoBinder", Boolean.TRUE);
		return beanDescriptor;
	}

	protected void buildPropertyDescriptors(Map descriptors)
	throws IntrospectionException
	{
		PropertyDescriptor descriptor = null;
		String getterName = null;
		String setterName = null;

		// An entry already in the map under this name is kept, and nothing is built for it.
		if (!descriptors.containsKey("Description")) {
			setterName = null;
			// A null setter makes Description read-only here, even though the bean class has
			// setDescription.
			descriptor = new PropertyDescriptor("Description", 
				CasAuditorMBean.class, 
				"getDescription", 
				null);
			descriptors.put("Description", descriptor);
			descriptor.setValue("description", 
				"No description provided. ");


			// Has to stay equal to the default in CasAuditorMBeanImpl._initializeProperty, or the
			// reported default will differ from the value the bean really starts with.
			setPropertyDescriptorDefault(descriptor, "Weblogic CAS Audit Provider");			


			descriptor.setValue("dynamic", 
				Boolean.FALSE);
		}
		if (!descriptors.containsKey("LogFileName")) {
			getterName = "getLogFileName";
			setterName = null;
			// In read-only mode LogFileName gets only a getter.
			if (!this.readOnly) {
				setterName = "setLogFileName";
			}
			descriptor = new PropertyDescriptor("LogFileName", 
				CasAuditorMBean.class, 
				getterName, 
				setterName);
			descriptors.put("LogFileName", descriptor);
			descriptor.setValue("description", 
				"No description provided. ");


			setPropertyDescriptorDefault(descriptor, "CasAuditor.log");			


			descriptor.setValue("dynamic", 
				Boolean.FALSE);
		}
		if (!descriptors.containsKey("Name")) {
			getterName = "getName";
			setterName = null;
			// Name is described without a setter here, although CasAuditorMBeanImpl provides
			// setName.
			descriptor = new PropertyDescriptor("Name", 
				CasAuditorMBean.class, 
				getterName, 
				setterName);
			descriptors.put("Name", descriptor);
			descriptor.setValue("description", 
				" ");
			setPropertyDescriptorDefault(descriptor, "CAS Auditor");			


			descriptor.setValue("dynamic", 
				Boolean.FALSE);
		}
		if (!descriptors.containsKey("ProviderClassName")) {
			getterName = "getProviderClassName";
			setterName = null;
			descriptor = new PropertyDescriptor("ProviderClassName", 
				CasAuditorMBean.class, 
				getterName, 
				setterName);
			descriptors.put("ProviderClassName", descriptor);
			descriptor.setValue("description", 
				"No description provided. ");


			setPropertyDescriptorDefault(descriptor, "com.fentaro.security.providers.auditor.CasAuditorImpl");			


			descriptor.setValue("dynamic", 
				Boolean.FALSE);
		}
		if (!descriptors.containsKey("Version")) {
			getterName = "getVersion";
			setterName = null;
			descriptor = new PropertyDescriptor("Version", 
				CasAuditorMBean.class, 
				getterName, 
				setterName);
			descriptors.put("Version", descriptor);
			descriptor.setValue("description", 
				"No description provided. ");


			setPropertyDescriptorDefault(descriptor, "1.0");			


			descriptor.setValue("dynamic", 
				Boolean.FALSE);
		}
		// Runs after the local entries are added, so the inherited auditor properties are added to
		// the same map.
		super.buildPropertyDescriptors(descriptors);
	}

	private void fillinFactoryMethodInfos(Map descriptors)
	throws IntrospectionException, NoSuchMethodException
	{
	}

	private void fillinCollectionMethodInfos(Map descriptors)
	throws IntrospectionException, NoSuchMethodException
	{
	}

	private void fillinFinderMethodInfos(Map descriptors)
	throws IntrospectionException, NoSuchMethodException
	{
	}

	private void fillinOperationMethodInfos(Map descriptors)
	throws IntrospectionException, NoSuchMethodException
	{
	}

	protected void buildMethodDescriptors(Map descriptors)
	throws IntrospectionException, NoSuchMethodException
	{
		// The finder and operation hooks always run, and the collection and factory hooks run only
		// when writable, but all four have empty bodies, so every method descriptor comes from the
		// superclass.
		fillinFinderMethodInfos(descriptors);
		if (!this.readOnly) {
			fillinCollectionMethodInfos(descriptors);
			fillinFactoryMethodInfos(descriptors);
		}
		fillinOperationMethodInfos(descriptors);
		super.buildMethodDescriptors(descriptors);
	}

	protected void buildEventSetDescriptors(Map descriptors)
	throws IntrospectionException
	{
	}
}
