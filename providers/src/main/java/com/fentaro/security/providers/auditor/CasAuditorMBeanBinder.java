/*
 * Binds named configuration values onto a CasAuditorMBeanImpl. LogFileName and Name are set
 * directly on the bean, and every other name goes to the auditor binder superclass. Errors are
 * normalized: runtime exceptions are rethrown, InvalidAttributeValueException becomes
 * IllegalArgumentException, and other checked exceptions become AssertionError.
 */
package com.fentaro.security.providers.auditor;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanAlreadyExistsException;
import weblogic.descriptor.DescriptorBean;
import weblogic.management.DistributedManagementException;
import weblogic.management.internal.mbean.SecurityReadOnlyMBeanBinder;
import weblogic.management.security.audit.AuditorMBeanBinder;
import weblogic.utils.codegen.AttributeBinder;

public class CasAuditorMBeanBinder extends AuditorMBeanBinder 
  implements AttributeBinder {

  private CasAuditorMBeanImpl bean;

  protected CasAuditorMBeanBinder(DescriptorBean bean) {
    super(bean);
    // The bean passed in must be a CasAuditorMBeanImpl, or this cast fails.
    this.bean = ((CasAuditorMBeanImpl)bean);
  }

  public CasAuditorMBeanBinder() {
    super(new CasAuditorMBeanImpl());
    this.bean = ((CasAuditorMBeanImpl)getBean());
  }

  public AttributeBinder bindAttribute(String name, Object value)
    throws IllegalArgumentException
  {
    try {
      AttributeBinder binder = this;

      // Null values pass, but whitespace-only strings are skipped unless the binder is read-only;
      // for example "  " trims to length 0, so nothing is set and this binder is returned.
      if (((binder instanceof SecurityReadOnlyMBeanBinder)) || 
        (value == null) || 
        (value.toString().trim().length() != 0)) {
        // A null name binds nothing and returns this binder.
        if (name != null)
        {
          // short cut for LogFileName
          if (name.equals("LogFileName")) {
            try {
              // A non-String value fails this cast; the ClassCastException handler below prints
              // the value's class and rethrows.
              this.bean.setLogFileName((String)value);
            }
            catch (BeanAlreadyExistsException e)
            {
              // A duplicate name is reported only as a warning; binding goes on and this binder is
              // returned.
              System.out.println("Warning: multiple definitions with same name: " +
                e.getMessage());
            }

          }
          else
          // short cut for Name
          if (name.equals("Name")) {
            try {
              this.bean.setName((String)value);
            }
            catch (BeanAlreadyExistsException e)
            {
              System.out.println("Warning: multiple definitions with same name: " +
                e.getMessage());
            }

          }
          else
          {
            binder = super.bindAttribute(name, value);
          }
        }
        return binder;
      }
      // blank values are ignored for writable binders
      return binder;
    } catch (ClassCastException e) {
      System.out.println(e + " name: " + name + " class: " + value.getClass().getName());
      throw e;
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      if (e instanceof DistributedManagementException) {
        throw new AssertionError("impossible exception: " + e);
      }
      if ((e instanceof InvalidAttributeValueException))
      {
        // This is how an invalid value from setLogFileName or setName reaches callers, as
        // IllegalArgumentException with the same message.
        throw new IllegalArgumentException(e.getMessage());
      }

      throw new AssertionError("unexpected exception: " + e);
    }
  }
}
