/*
 * Implements the CAS authenticator's config bean. The constructor builds its customizer on a
 * model-MBean wrapper of the bean itself and then fixes four read-only attributes, which the
 * getters return unchanged. The server starts the provider class that getProviderClassName names.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.commo.RequiredModelMBeanWrapper;
import weblogic.management.security.authentication.AuthenticatorMBeanImpl;

/**
 * Config bean of the CAS Authentication Provider. Its customizer, CASAuthenticatorImpl, holds the
 * management operations.
 */
public class CASAuthenticatorMBeanImpl extends AuthenticatorMBeanImpl
  implements CASAuthenticatorMBean, Serializable
{
  private String _Description;
  private String _Name;
  private String _ProviderClassName;
  private String _Version;
  private CASAuthenticatorImpl _customizer;

  public CASAuthenticatorMBeanImpl()
  {
    // With no parent the bean gets index -1.
    this(null, -1);
  }

  public CASAuthenticatorMBeanImpl(DescriptorBean parent, int index)
  {
    super(parent, index);
    try {
      this._customizer = new CASAuthenticatorImpl(new RequiredModelMBeanWrapper(this));
    }
    catch (Exception e) {
      // Runtime exceptions from building the customizer propagate as they are; checked ones are
      // wrapped, because the constructor declares none.
      if ((e instanceof RuntimeException))
      {
        throw ((RuntimeException)e);
      }

      throw new UndeclaredThrowableException(e);
    }
    // These defaults must equal the values that CASAuthenticatorMBeanImplBeanInfo gives to
    // addProperty.
    this._Description = "Weblogic CAS Authentication Provider";
    this._Name = "CAS Authenticator";
    this._ProviderClassName = "com.fentaro.security.providers.authentication.manageable.CASAuthenticationProviderImpl";
    this._Version = "1.0";
  }

  public CASAuthenticatorImpl getCustomizer()
  {
    return this._customizer;
  }

  public String getProviderClassName()
  {
    return this._ProviderClassName;
  }

  public String getDescription()
  {
    return this._Description;
  }

  public String getVersion()
  {
    return this._Version;
  }

  public String getName()
  {
    return this._Name;
  }

  public String wls_getInterfaceClassName()
  {
    // The same interface name that the BeanInfo records as interfaceclassname.
    return "com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBean";
  }
}
