// Stand-in for the application server's base of authenticator MBean customizers: the proxy is the
// config bean that the model MBean wraps.
package weblogic.management.security.authentication;

import javax.management.MBeanException;
import javax.management.modelmbean.RequiredModelMBean;

import weblogic.management.commo.RequiredModelMBeanWrapper;

public class AuthenticatorImpl {
    private final RequiredModelMBean modelMBean;

    protected AuthenticatorImpl(RequiredModelMBean modelMBean) throws MBeanException {
        this.modelMBean = modelMBean;
    }

    protected Object getProxy() throws MBeanException {
        return ((RequiredModelMBeanWrapper) modelMBean).getBean();
    }
}
