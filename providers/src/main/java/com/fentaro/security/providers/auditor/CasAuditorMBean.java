/*
 * Management interface of the audit provider: it joins the WebLogic auditor MBean contract with
 * getters for the provider's settings; the log file name is the only setting with a setter
 * declared here.
 */
package com.fentaro.security.providers.auditor;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.commo.StandardInterface;
import weblogic.management.security.audit.AuditorMBean;

/**
 * MBean interface of the CAS Audit Provider.
 */
public interface CasAuditorMBean
  extends StandardInterface, DescriptorBean, AuditorMBean
{
	String getProviderClassName();

	
	String getName();

	String getDescription();

	
	String getLogFileName();

	String getVersion();

	void setLogFileName(String s)
	throws InvalidAttributeValueException;
}
