/*
 * Maps two MBean interface names to their BeanInfo implementation class names, and lists the one
 * interface that carries role information. Both tables are static and filled once when the class
 * loads. A single shared instance answers all lookups from these tables.
 */
package weblogic.management.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import weblogic.utils.codegen.ImplementationFactory;
import weblogic.utils.codegen.RoleInfoImplementationFactory;

public class CASSECURITYPROVIDERBeanInfoFactory
  implements RoleInfoImplementationFactory
{
  private static final Map interfaceMap = new HashMap(2);
  private static final ArrayList roleInfoList;
  private static final CASSECURITYPROVIDERBeanInfoFactory SINGLETON;

  static
  {
    interfaceMap.put("com.fentaro.security.providers.auditor.CasAuditorMBean", "com.fentaro.security.providers.auditor.CasAuditorMBeanImplBeanInfo");

    interfaceMap.put("com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBean", "com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBeanImplBeanInfo");

    roleInfoList = new ArrayList(1);
    roleInfoList.add("com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBean");

    SINGLETON = new CASSECURITYPROVIDERBeanInfoFactory();
  }

  public static final ImplementationFactory getInstance()
  {
    return SINGLETON;
  }

  public String getImplementationClassName(String interfaceName)
  {
    // Returns null for any interface name not in the map.
    return (String)interfaceMap.get(interfaceName);
  }

  public String[] getInterfaces()
  {
    Set interfaceNames = interfaceMap.keySet();
    // Key order follows the HashMap and is not fixed.
    return (String[])interfaceNames.toArray(new String[interfaceNames.size()]);
  }

  public String[] getInterfacesWithRoleInfo()
  {
    return (String[])roleInfoList.toArray(new String[roleInfoList.size()]);
  }

  public String getRoleInfoImplementationFactoryTimestamp()
  {
    // A fixed string that never changes at run time.
    return "1261586222500";
  }
}
