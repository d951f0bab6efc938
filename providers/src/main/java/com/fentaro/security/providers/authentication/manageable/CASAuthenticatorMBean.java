/*
 * Declares the four read-only attributes that CASAuthenticatorMBeanImpl returns and that its
 * BeanInfo describes with matching defaults.
 */
package com.fentaro.security.providers.authentication.manageable;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.commo.StandardInterface;
import weblogic.management.security.authentication.AuthenticatorMBean;

/**
 * MBean interface of the CAS Authentication Provider.
 */
public interface CASAuthenticatorMBean
  extends StandardInterface, DescriptorBean, AuthenticatorMBean
{
	String getProviderClassName();

	String getName();

	String getDescription();

	String getVersion();
}
