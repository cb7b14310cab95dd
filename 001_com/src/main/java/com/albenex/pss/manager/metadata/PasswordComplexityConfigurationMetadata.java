/*
 * JAXB-mapped snapshot of password policy settings: a list of complexity rule sets, a two-factor
 * type and an external-app flag. The constructor turns each PasswordComplexity entity into a
 * nested record and sorts the records with non-alternate first. It then calls recomputeHash.
 * getMetadata picks a record by its alternate flag, and the nested updateEntity writes a record's
 * values back onto an entity.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@XmlRootElement
public class PasswordComplexityConfigurationMetadata
    extends AutoHashingConfigurationMetadataElement
{
  /**
   * One rule set as plain fields; the entity's consider* getters and setters map onto the require*
   * fields.
   */
  @XmlRootElement
  public static class PasswordComplexityMetadata
  {
    @XmlElement
    private int minLen;
    @XmlElement
    private int minTypes;
    @XmlElement
    private boolean requireLowers;
    @XmlElement
    private boolean requireUppers;
    @XmlElement
    private boolean requireDigits;
    @XmlElement
    private boolean requireSpecials;
    @XmlElement
    private boolean isNotUsername;
    @XmlElement
    private boolean enabled;
    /**
     * Tells the primary and alternate rule sets apart. The outer sort and getMetadata read it, and
     * updateEntity never writes it back.
     */
    @XmlElement
    private boolean isAlternate;
    @XmlElement
    private int maxRepeatedChars;
    @XmlElement
    private int checkPreviousPasswords;
    @XmlElement
    private long minPasswordChangeInterval;
    @XmlElement
    private long maxPasswordChangeInterval;
    @XmlElement
    private int maxSequentialFailedLogins;
    @XmlElement
    private int loginAutolockTimeout;
    @XmlElement
    private long temporaryPasswordLife;
    @XmlElement
    private boolean disableAdminPasswordExpiry;

    protected PasswordComplexityMetadata() {
      // For JAXB
    }

    public PasswordComplexityMetadata(PasswordComplexity c) {
      minLen = c.getMinLen();
      minTypes = c.getMinTypes();
      requireLowers = c.isConsiderLowers();
      requireUppers = c.isConsiderUppers();
      requireDigits = c.isConsiderDigits();
      requireSpecials = c.isConsiderSpecials();
      isNotUsername = c.isNotUsername();
      enabled = c.isEnabled();
      isAlternate = c.isAlternate();
      maxRepeatedChars = c.getMaxRepeatedChars();
      checkPreviousPasswords = c.getCheckPreviousPasswords();
      minPasswordChangeInterval = c.getMinPasswordChangeInterval();
      maxPasswordChangeInterval = c.getMaxPasswordChangeInterval();
      maxSequentialFailedLogins = c.getMaxSequentialFailedLogins();
      loginAutolockTimeout = c.getLoginAutolockTimeout();
      temporaryPasswordLife = c.getTemporaryPasswordLife();
      disableAdminPasswordExpiry = c.getDisableAdminPasswordExpiry();
    }

    public void updateEntity( PasswordComplexity c ) {
      // Only runs with assertions enabled. It checks the entity is of the same kind, primary or
      // alternate, as this record, because isAlternate is the one field not copied across.
      assert c.isAlternate() == isAlternate;
      c.setMinLen( minLen );
      c.setMinTypes( minTypes );
      c.setConsiderLowers( requireLowers );
      c.setConsiderUppers( requireUppers );
      c.setConsiderDigits( requireDigits );
      c.setConsiderSpecials( requireSpecials );
      c.setNotUsername( isNotUsername );
      c.setEnabled( enabled );
      c.setMaxRepeatedChars( maxRepeatedChars );
      c.setCheckPreviousPasswords( checkPreviousPasswords );
      c.setMinPasswordChangeInterval( minPasswordChangeInterval );
      c.setMaxPasswordChangeInterval( maxPasswordChangeInterval );
      c.setMaxSequentialFailedLogins( maxSequentialFailedLogins );
      c.setLoginAutolockTimeout( loginAutolockTimeout );
      c.setTemporaryPasswordLife( temporaryPasswordLife );
      c.setDisableAdminPasswordExpiry( disableAdminPasswordExpiry );
    }
  }

  /**
   * Binds tfaType through JaxbUtil.CaseInsensitiveEnumAdapter, supplying the enum class it
   * converts to.
   */
  private static class TwoFactorAuthenticationTypeAdapter
      extends JaxbUtil.CaseInsensitiveEnumAdapter<TwoFactorAuthenticationType>
  {
    public TwoFactorAuthenticationTypeAdapter()
    {
      super( TwoFactorAuthenticationType.class );
    }
  }

  /**
   * The complexity elements are wrapped in one outer element, named after the field by JAXB
   * default.
   */
  @XmlElementWrapper
  @XmlElement(name="complexity")
  private List<PasswordComplexityMetadata> complexities;

  @XmlElement(name="tfaType")
  @XmlJavaTypeAdapter(PasswordComplexityConfigurationMetadata.TwoFactorAuthenticationTypeAdapter.class)
  private TwoFactorAuthenticationType tfaType;

  @XmlElement
  private boolean externalAppConfigEnabled;

  protected PasswordComplexityConfigurationMetadata() {
    // For JAXB
  }

  public PasswordComplexityConfigurationMetadata( List<PasswordComplexity> complexities, TwoFactorAuthenticationType tfaType, boolean externalAppConfigEnabled ) {
    // A new list is built, so sorting never reorders the caller's list.
    this.complexities = new ArrayList<>();
    for (PasswordComplexity c : complexities) {
      this.complexities.add( new PasswordComplexityMetadata( c ) );
    }
    this.tfaType = tfaType;
    this.externalAppConfigEnabled = externalAppConfigEnabled;

    // Add in sorted order (alternate last)
    Collections.sort( this.complexities, new Comparator<PasswordComplexityMetadata>() {
      @Override
      public int compare( PasswordComplexityMetadata o1, PasswordComplexityMetadata o2 ) {
        return Boolean.compare( o1.isAlternate, o2.isAlternate );
      }
    } );

    // The hash is taken after sorting, so the same rule sets passed in a different order end up
    // stored in the same order.
    recomputeHash();
  }

  public PasswordComplexityMetadata getMetadata( boolean isAlternate ) {
    // complexities can be null after JAXB reads XML without the wrapper element; this method then
    // returns null.
    if (complexities != null)
    {
      for (PasswordComplexityMetadata p : complexities)
      {
        // Returns the first match; any later record with the same flag is never reached.
        if (p.isAlternate == isAlternate)
          return p;
      }
    }
    return null;
  }

  public TwoFactorAuthenticationType getTfaType()
  {
    return tfaType;
  }

  public boolean isExternalAppConfigEnabled()
  {
    return externalAppConfigEnabled;
  }
}
