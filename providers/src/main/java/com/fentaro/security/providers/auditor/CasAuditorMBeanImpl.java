/*
 * Descriptor bean holding the auditor's settings: description, log file name, name, provider class
 * name and version. Each setting has a fixed property index (3, 8, 6, 2, 4) used by the isSet
 * checks, _initializeProperty, Helper and SchemaHelper2 alike, so those places must agree. Each
 * constructor sets up the root bean, creates a CasAuditorImpl customizer over a model MBean
 * wrapper, and then fills every default through _initializeProperty(-1). Only setLogFileName and
 * setName report changes through _postSet, and those two are the only properties Helper compares,
 * copies and applies from updates.
 */
package com.fentaro.security.providers.auditor;

import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.descriptor.internal.AbstractSchemaHelper2;
import weblogic.descriptor.internal.Munger;
import weblogic.descriptor.internal.SchemaHelper;
import weblogic.management.commo.RequiredModelMBeanWrapper;
import weblogic.management.security.audit.AuditorMBeanImpl;
import weblogic.utils.collections.CombinedIterator;

public class CasAuditorMBeanImpl extends AuditorMBeanImpl
  implements CasAuditorMBean, Serializable
{
  private String _Description;
  private String _LogFileName;
  private String _Name;
  private String _ProviderClassName;
  private String _Version;
  private CasAuditorImpl _customizer;
  /**
   * Static and created lazily by _getSchemaHelper2, so all instances share one helper.
   */
  private static SchemaHelper2 _schemaHelper;

  public CasAuditorMBeanImpl()
  {
    _initializeRootBean(getDescriptor());
    try {
      this._customizer = new CasAuditorImpl(new RequiredModelMBeanWrapper(this));
    }
    catch (Exception e)
    {
      // Runtime exceptions from the customizer constructor propagate as they are; checked ones
      // such as MBeanException are wrapped in UndeclaredThrowableException.
      if ((e instanceof RuntimeException)) {
        throw ((RuntimeException)e);
      }

      throw new UndeclaredThrowableException(e);
    }
    // Defaults are filled after the customizer is created; -1 sets all five fields at once.
    _initializeProperty(-1);
  }

  public CasAuditorMBeanImpl(DescriptorBean parent, int index)
  {
    // Used for a bean nested under a parent at the given index, and otherwise set up the same way
    // as the root constructor.
    super(parent, index);
    _initializeRootBean(getDescriptor());
    try {
      this._customizer = new CasAuditorImpl(new RequiredModelMBeanWrapper(this));
    }
    catch (Exception e) {
      if ((e instanceof RuntimeException))
      {
        throw ((RuntimeException)e);
      }

      throw new UndeclaredThrowableException(e);
    }
    _initializeProperty(-1);
  }

  public String getProviderClassName()
  {
    return this._ProviderClassName;
  }

  public boolean isProviderClassNameSet()
  {
    return _isSet(2);
  }
  public void setProviderClassName(String value) throws InvalidAttributeValueException {
    this._ProviderClassName = value;
  }

  public String getDescription() {
    return this._Description;
  }

  public boolean isDescriptionSet()
  {
    return _isSet(3);
  }
  public void setDescription(String value) throws InvalidAttributeValueException {
    this._Description = value;
  }

  public String getVersion()
  {
    return this._Version;
  }

  public boolean isVersionSet()
  {
    return _isSet(4);
  }
  public void setVersion(String value) throws InvalidAttributeValueException {
    this._Version = value;
  }

  public String getLogFileName()
  {
    return this._LogFileName;
  }

  public boolean isLogFileNameSet()
  {
    return _isSet(8);
  }
  public String getName() {
    return this._Name;
  }

  public boolean isNameSet()
  {
    return _isSet(6);
  }
  public void setLogFileName(String value)
    throws InvalidAttributeValueException
  {
    String oldValue = this._LogFileName;
    this._LogFileName = value;
    // Index 8 must match LogFileName's index in Helper and SchemaHelper2, so the change is
    // recorded against the right property.
    _postSet(8, oldValue, value);
  }
  public void setName(String value) throws InvalidAttributeValueException {
    // Names are trimmed before storing, so " CAS Auditor " is stored as "CAS Auditor", while null
    // stays null.
    String newValue = value == null ? null : value.trim();
    String oldValue = this._Name;
    this._Name = newValue;
    _postSet(6, oldValue, newValue);
  }

  public Object _getKey() {
    return super._getKey();
  }

  public void _validate()
    throws IllegalArgumentException
  {
    super._validate();
  }

  /**
   * For indices with a default (2, 3, 4, 6, 8) the default is restored and the set flag cleared;
   * any other index goes to the superclass.
   */
  protected void _unSet(int index) {
    if (!_initializeProperty(index))
      super._unSet(index);
    else
      _markSet(index, false);
  }

  protected AbstractDescriptorBeanHelper _createHelper()
  {
    return new Helper(this);
  }

  public boolean _isAnythingSet() {
    return super._isAnythingSet();
  }

  // index -1 initializes every property by falling through all cases
  private boolean _initializeProperty(int index) {
    // For example, index -1 gives single 0, starts at case 3 and falls through every case, so all
    // five defaults are set before the break and true is returned.
    int single = index > -1 ? 1 : 0;
    if (single == 0) {
      index = 3;
    }
    try
    {
      // With a single index, for example 8, only LogFileName is reset before returning true, and
      // an unknown index such as 5 returns false.
      switch (single != 0 ? index : 3)
      {
      // The cases depend on fall-through in this order, so a new property has to go inside the
      // chain, before the break after case 4.
      case 3:
        this._Description = "Weblogic CAS Audit Provider";
        if (single != 0) {
          return true;
        }
      case 8:
        this._LogFileName = "CasAuditor.log";
        if (single != 0) {
          return true;
        }
      case 6:
        this._Name = "CAS Auditor";
        if (single != 0) {
          return true;
        }
      case 2:
        this._ProviderClassName = "com.fentaro.security.providers.auditor.CasAuditorImpl";
        if (single != 0) {
          return true;
        }
      case 4:
        this._Version = "1.0";
        if (single != 0) {
          return true;
        }
        break;
      default:
        break;
      }
      if (single == 0) {
        return true;
      }
      return false;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // The body throws no checked exceptions, so any that arrive are wrapped in AssertionError.
      throw ((Error)new AssertionError("Impossible Exception").initCause(e));
    }
  }

  protected static class Helper extends AuditorMBeanImpl.Helper
  {
    private CasAuditorMBeanImpl bean;

    protected Helper(CasAuditorMBeanImpl bean)
    {
      super(bean);
      this.bean = bean;
    }

    /**
     * Inverse of getPropertyIndex for the five local indices; other indices go to the superclass.
     */
    public String getPropertyName(int index)
    {
      switch (index) {
      case 2:
        return "ProviderClassName";
      case 3:
        return "Description";
      case 4:
        return "Version";
      case 8:
        return "LogFileName";
      case 6:
        return "Name";
      }
      return super.getPropertyName(index);
    }

    public int getPropertyIndex(String name) {
      if (name.equals("Description"))
        return 3;
      if (name.equals("LogFileName"))
        return 8;
      if (name.equals("Name"))
        return 6;
      if (name.equals("ProviderClassName"))
        return 2;
      if (name.equals("Version"))
        return 4;
      return super.getPropertyIndex(name);
    }

    /**
     * The bean has no child beans, so the iterator is empty.
     */
    public Iterator getChildren() {
      ArrayList children = new ArrayList();
      return new CombinedIterator(children);
    }

    /**
     * Appends the superclass hash if it is nonzero, then the string value of each set property in
     * a fixed order, and feeds the bytes of that text into the CRC. For example, with only
     * LogFileName set and a zero superclass hash, the text hashed is "CasAuditor.log".
     */
    protected long computeHashValue(CRC32 crc) {
      try {
        StringBuffer buffer = new StringBuffer();
        long hash = super.computeHashValue(crc);
        if (hash != 0L) {
          buffer.append(String.valueOf(hash));
        }

        if (this.bean.isDescriptionSet()) {
          buffer.append(String.valueOf(this.bean.getDescription()));
        }

        if (this.bean.isLogFileNameSet()) {
          buffer.append(String.valueOf(this.bean.getLogFileName()));
        }

        if (this.bean.isNameSet()) {
          buffer.append(String.valueOf(this.bean.getName()));
        }

        if (this.bean.isProviderClassNameSet()) {
          buffer.append(String.valueOf(this.bean.getProviderClassName()));
        }

        if (this.bean.isVersionSet()) {
          buffer.append(String.valueOf(this.bean.getVersion()));
        }

        crc.update(buffer.toString().getBytes());
        return crc.getValue();
      } catch (Exception e) {
    	  throw ((Error)new AssertionError("Impossible Exception").initCause(e));
	}
    }

    /**
     * Only LogFileName and Name are compared; a bean of another class fails the cast, and that is
     * rethrown as AssertionError.
     */
    protected void computeDiff(AbstractDescriptorBean otherBean) {
      try {
        super.computeDiff(otherBean);
        CasAuditorMBeanImpl other = (CasAuditorMBeanImpl)otherBean;
        computeDiff("LogFileName", this.bean.getLogFileName(), other.getLogFileName(), false);

        computeDiff("Name", this.bean.getName(), other.getName(), false);

      }
      catch (Exception e)
      {
    	  throw ((Error)new AssertionError("Impossible Exception").initCause(e));
	}
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update)
    {
      try {
        CasAuditorMBeanImpl sourceBean = (CasAuditorMBeanImpl)event.getSourceBean();
        CasAuditorMBeanImpl proposedBean = (CasAuditorMBeanImpl)event.getProposedBean();
        String propertyName = update.getPropertyName();
        // Derived updates are ignored, and so are Description, ProviderClassName and Version
        // below, so only LogFileName and Name take effect on the live bean.
        if (update.isDerivedUpdate())
        {
          return;
        }

        if (propertyName.equals("Description"))
          return;
        if (propertyName.equals("LogFileName"))
        {
          sourceBean.setLogFileName(proposedBean.getLogFileName());
          // When the update is an unset, this clears the set flag after the proposed value has
          // been copied.
          sourceBean._conditionalUnset(update.isUnsetUpdate(), 8);
        }
        else if (propertyName.equals("Name")) {
          sourceBean.setName(proposedBean.getName());
          sourceBean._conditionalUnset(update.isUnsetUpdate(), 6);

        }
        else if (!propertyName.equals("ProviderClassName") && 
          !propertyName.equals("Version")) {
          super.applyPropertyUpdate(event, update);
        }
      }
      catch (RuntimeException e)
      {
        throw e;
      } catch (Exception e) {
    	  throw ((Error)new AssertionError("Impossible Exception").initCause(e));
	}
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean copyBean, boolean deepCopy, List excludes) {
      try {
        CasAuditorMBeanImpl copy = (CasAuditorMBeanImpl)copyBean;
        super.finishCopy(copy, deepCopy, excludes);
        // A null excludes list excludes nothing, and a property that isn't set is not copied, so
        // the copy keeps its own default.
        if (((excludes == null) || (!excludes.contains("LogFileName"))) && (this.bean.isLogFileNameSet()))
        {
          copy.setLogFileName(this.bean.getLogFileName());
        }

        if (((excludes == null) || (!excludes.contains("Name"))) && (this.bean.isNameSet()))
        {
          copy.setName(this.bean.getName());
        }

        return copy;
      } catch (RuntimeException e) {
        throw e; } catch (Exception e) {
    	  throw ((Error)new AssertionError("Impossible Exception").initCause(e));
	}
    }

    protected void inferSubTree(Class beanClass, Object annotation)
    {
      super.inferSubTree(beanClass, annotation);
    }
  }

  /**
   * Element lookups go through _getSchemaHelper2; this accessor returns null.
   */
  public Munger.SchemaHelper _getSchemaHelper() {
    return null;
  }

  public String _getElementName(int index) {
    return _getSchemaHelper2().getElementName(index);
  }

  protected String getTargetNamespace() {
    return "http://www.bea.com/ns/weblogic/90/security/extension";
  }

  public SchemaHelper _getSchemaHelper2()
  {
    if (_schemaHelper == null) {
      _schemaHelper = new SchemaHelper2();
    }
    return _schemaHelper;
  }

  public static class SchemaHelper2 extends AbstractSchemaHelper2
    implements SchemaHelper
  {
    /**
     * The switch on length narrows the choice before comparing strings; for example
     * "log-file-name" has length 13, matches in case 13 and gives index 8. Any name that doesn't
     * match falls back to the superclass.
     */
    public int getPropertyIndex(String elementName)
    {
      int length = elementName.length();
      switch (length)
      {
      case 19:
        if (elementName.equals("provider-class-name"))
          return 2;
        break;
      case 7:
        if (elementName.equals("version"))
          return 4;
        break;
      case 13:
        if (elementName.equals("log-file-name"))
          return 8;
        break;
      case 4:
        if (elementName.equals("name"))
          return 6;
        break;
      case 11:
        if (elementName.equals("description"))
          return 3;
        break;
      default:
        return super.getPropertyIndex(elementName);
      }
      return super.getPropertyIndex(elementName);
    }

    public SchemaHelper getSchemaHelper(int index) {
      switch (index) {
      }
      return super.getSchemaHelper(index);
    }

    public String getRootElementName()
    {
      // Name of the root XML element for this bean.
      return "cas-auditorm";
    }
    public String getElementName(int index) {
      switch (index) {
      case 2:
        return "provider-class-name";
      case 3:
        return "description";
      case 4:
        return "version";
      case 6:
        return "name";
      case 8:
        return "log-file-name";
      }
      return super.getElementName(index);
    }

    public boolean isBean(int index) {
      switch (index) {
      }
      return super.isBean(index);
    }
  }

  /**
   * Must match the interface that CasAuditorMBean declares, which the BeanInfo also names.
   */
  public String wls_getInterfaceClassName()
  {
    return "com.fentaro.security.providers.auditor.CasAuditorMBean";
  }
}
