/*
 * Holds the notification email settings: sender credentials, a list of mail property pairs, and
 * three optional templates, each with its own enable flag. The of factory builds an instance from
 * the API DTO on top of a cloned default and turns the SMTP fields into property pairs. The
 * instance checks then read that list and the flags to decide whether mail can be sent.
 * getDecryptedPassword turns a stored password into plain text through the certificate logic's
 * encryptor.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.webserver.api.dto.EmailPropertiesAdto;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceEmailConfigAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmailProperties
        implements Serializable, Cloneable
{
    private static final long serialVersionUID = -4306470219740826690L;

    public boolean enableNotifications;
    public String emailUsername;

    @JsonRedact
    public String emailPassword;
    public String emailFrom;
    /**
     * Starts as an empty list, so the stream and isEmpty checks below work on a fresh or default
     * instance.
     */
    public List<EmailProperty> emailProperties = new ArrayList<>();
    /**
     * Null until set from an API template; of fills a template only when its matching enabled flag
     * in the DTO is true.
     */
    public SelfServiceEmailConfig firstLoginEmail;
    public SelfServiceEmailConfig deviceStreamingEmail;
    public SelfServiceEmailConfig storageWarningEmail;
    
    public boolean firstLoginEnabled;
    public boolean deviceStreamingEnabled;
    public boolean storageWarningEnabled;

    /**
     * Default template pairs; only DEFAULT_REPORT_CONFIG passes true as the third constructor
     * argument.
     */
    public static final String DEFAULT_FIRST_LOGIN_SUBJECT = "${systemName} : User first log in";
    public static final String DEFAULT_FIRST_LOGIN_EMAIL = "User ${username}${displayName} has logged in for the first time on ${systemName}";
    public static final SelfServiceEmailConfig DEFAULT_FIRST_LOGIN_CONFIG = new SelfServiceEmailConfig( DEFAULT_FIRST_LOGIN_SUBJECT, DEFAULT_FIRST_LOGIN_EMAIL, false );
    
    public static final String DEFAULT_DEVICE_STREAM_SUBJECT = "${systemName}: ${operatorOrDevice} has started streaming";
    public static final String DEFAULT_DEVICE_STREAM_EMAIL = "${operatorOrDevice} has started streaming ${streamUrl} on ${systemName}";
    public static final SelfServiceEmailConfig DEFAULT_DEVICE_STREAM_CONFIG = new SelfServiceEmailConfig( DEFAULT_DEVICE_STREAM_SUBJECT, DEFAULT_DEVICE_STREAM_EMAIL, false );

    public static final String DEFAULT_STORAGE_WARNING_SUBJECT = "File storage warning";
    /**
     * Besides the ${...} placeholders, this body loops over storageWarnings with a <#list> block
     * and emits one "category : level%" line per entry.
     */
    public static final String DEFAULT_STORAGE_WARNING_EMAIL = "A File Space on ${system} has exceeded the threshold:\n\n<#list storageWarnings as message>  ${message.category} : ${message.level}%\n</#list>";
    public static final SelfServiceEmailConfig DEFAULT_STORAGE_WARNING_CONFIG = new SelfServiceEmailConfig( DEFAULT_STORAGE_WARNING_SUBJECT, DEFAULT_STORAGE_WARNING_EMAIL, false );
    
    public static final String DEFAULT_REPORT_SUBJECT = "${systemName} : ${reportType}";
    public static final String DEFAULT_REPORT_EMAIL = "Hi ${username},\n"
                                                      +"\n"
                                                      +"You are receiving this notification because incidents are approaching their scheduled deletion date.\n"
                                                      +"Please review the incidents listed below and take action if any of them require an extended retention period\n"
                                                      +"\n"
                                                      +"${reportData}";
    public static final SelfServiceEmailConfig DEFAULT_REPORT_CONFIG = new SelfServiceEmailConfig( DEFAULT_REPORT_SUBJECT, DEFAULT_REPORT_EMAIL, true );




    @Override
    public boolean equals( Object obj )
    {
        // Compares all eleven instance fields, including the password; the getClass check keeps
        // instances of a subclass unequal to this class.
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        EmailProperties other = (EmailProperties) obj;
        return     enableNotifications == other.enableNotifications
                && ObjectUtil.areEqual( emailProperties, other.emailProperties )
                && StringUtil.areEqual( emailUsername, other.emailUsername )
                && StringUtil.areEqual( emailPassword, other.emailPassword )
                && StringUtil.areEqual( emailFrom, other.emailFrom ) 
                && ObjectUtil.areEqual( firstLoginEmail, other.firstLoginEmail )
                && ObjectUtil.areEqual( storageWarningEmail, other.storageWarningEmail )
                && ObjectUtil.areEqual( deviceStreamingEmail, other.deviceStreamingEmail )
                && firstLoginEnabled == other.firstLoginEnabled
                && deviceStreamingEnabled == other.deviceStreamingEnabled
                && storageWarningEnabled == other.storageWarningEnabled;
    }

    /**
     * Same as a fresh instance: notifications off, no properties and no templates.
     */
    public static EmailProperties getDefault()
    {
        EmailProperties emailProperties = new EmailProperties();
        emailProperties.enableNotifications = false;      
        return emailProperties;
    }

    @Transient
    public static EmailProperties of( EmailPropertiesAdto adto, EmailProperties defaultValue )
    {
        EmailProperties emailProperties = new EmailProperties();
        // EmailProperties implements Cloneable and does not override clone, so Object.clone makes
        // a shallow copy whose list and templates are shared with defaultValue until they are
        // replaced below.
        try
        {
            if( defaultValue != null )
            {
                emailProperties = (EmailProperties) defaultValue.clone();
            }
        }
        catch( CloneNotSupportedException e )
        {
            // Falls back to the fresh instance
        }
        // adto must be non-null; these four fields always come from the DTO, even when null, and
        // overwrite the default's values.
        emailProperties.enableNotifications = adto.enableNotifications;
        emailProperties.emailUsername = adto.emailUsername;
        emailProperties.emailPassword = adto.emailPassword;
        emailProperties.emailFrom = adto.emailFrom;
        // A new list is built rather than appending to the cloned one, so the default's list stays
        // unchanged.
        List<EmailProperty> emailPropertyList = new ArrayList<>();
        
        if( adto.emailProperties != null ) 
        {
            // DTO-supplied pairs come first and the SMTP fields follow, so a key set both ways
            // appears twice in the list.
            emailPropertyList.addAll( adto.emailProperties );
        }
        
        addPropertyToList( emailPropertyList, "mail.smtp.host", adto.smtpHost );
        addPropertyToList( emailPropertyList, "mail.smtp.port", adto.smtpPort );
        // The Boolean overload stores "true" or "false"; for example, smtpAuth TRUE becomes
        // ("mail.smtp.auth", "true"), which isSmtpAuthEnabled then matches.
        addPropertyToList( emailPropertyList, "mail.smtp.auth", adto.smtpAuth );
        addPropertyToList( emailPropertyList, "mail.smtp.starttls.enable", adto.smtpStartTlsEnable );
        
        // Trusting every host is written as the "*" value; when smtpTrust is false, no trust entry
        // is added at all.
        if( adto.smtpTrust )
        {
            addPropertyToList( emailPropertyList, "mail.smtp.ssl.trust", "*" );
        }

        emailProperties.emailProperties = emailPropertyList;

        if (adto.templates != null)
        {
            for (SelfServiceEmailConfigAdto template : adto.templates)
            {
                final SelfServiceEmailConfig profile = new SelfServiceEmailConfig();
                profile.contentTemplate = template.contentTemplate;
                profile.subjectTemplate = template.subjectTemplate;
                profile.sendAsHtml = template.sendAsHtml;
                
                // Only the three listed types are handled; if two templates share a type the later
                // one wins, and a disabled type keeps the cloned default's template.
                switch( template.templateType )
                {
                    case FIRST_LOGIN:
                        if( Boolean.TRUE.equals( adto.firstLoginEnabled ) )
                        {
                            emailProperties.firstLoginEmail = profile;
                        }
                        break;
                    case DEVICE_STREAMING:
                        if( Boolean.TRUE.equals( adto.deviceStreamingEnabled ) )
                        {
                            emailProperties.deviceStreamingEmail = profile;
                        }
                        break;
                    case STORAGE_WARNING:
                        if( Boolean.TRUE.equals( adto.storageWarningEnabled ) )
                        {
                            emailProperties.storageWarningEmail = profile;
                        }
                        break;
                }
            }
        }
        
        // A null flag counts as false; for example, firstLoginEnabled null leaves
        // firstLoginEnabled false and firstLoginEmail as cloned from defaultValue.
        emailProperties.firstLoginEnabled = ( adto.firstLoginEnabled != null && adto.firstLoginEnabled );
        emailProperties.deviceStreamingEnabled = ( adto.deviceStreamingEnabled != null && adto.deviceStreamingEnabled );
        emailProperties.storageWarningEnabled = ( adto.storageWarningEnabled != null && adto.storageWarningEnabled );
        
        return emailProperties;
    }
    
    @Transient
    public boolean isSmtpAuthEnabled()
    {
        // Matches only the exact lowercase value "true" under the key mail.smtp.auth, so "TRUE" or
        // "yes" would not count.
        return this.emailProperties.stream().anyMatch( x -> StringUtil.areEqual( "mail.smtp.auth", x.property ) && StringUtil.areEqual( "true", x.value ) );
    }

    @Transient
    private static void addPropertyToList( List<EmailProperty> list, String propertyString, String property )
    {
        // Null or empty strings are skipped, so a blank host adds no entry.
        if( StringUtil.isNotEmpty( property ) )
        {
            list.add( new EmailProperty( propertyString, property ) );
        }
    }

    @Transient
    private static void addPropertyToList( List<EmailProperty> list, String propertyString, Integer property )
    {
        // A null Integer is skipped, and 587 becomes the string "587".
        if( property != null )
        {
            list.add( new EmailProperty( propertyString, property.toString() ) );
        }
    }

    @Transient
    private static void addPropertyToList( List<EmailProperty> list, String propertyString, Boolean property )
    {
        if( property != null )
        {
            list.add( new EmailProperty( propertyString, property.toString() ) );
        }
    }

    @Transient
    public boolean appearsToBeConfiguredAndEnabled()
    {
        // All three conditions are needed; an empty sender string still passes the non-null check.
        return ( this.emailFrom != null && !this.emailProperties.isEmpty() && this.enableNotifications );
    }

    @Transient
    public static String getDecryptedPassword( Logic logic, String emailPassword ) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException
    {
        // Returns null for a null or empty stored value without calling logic; otherwise any
        // decryption error from the encryptor propagates to the caller.
        return StringUtil.isNotEmpty( emailPassword )
                ? logic.certificateLogic().getEncryptor().decrypt( emailPassword )
                : null;
    }

    public static class EmailPropertiesUserType
            extends JsonUserType<EmailProperties>
    {
        /**
         * Binds JsonUserType to EmailProperties.class and adds no other behaviour.
         */
        public EmailPropertiesUserType()
        {
            super( EmailProperties.class );
        }
    }
}
