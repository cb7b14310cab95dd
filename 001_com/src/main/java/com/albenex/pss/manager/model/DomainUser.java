package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Represents a unique user record from a Windows Domain.
 *
 */
@Entity
@Table(
        uniqueConstraints =
        @UniqueConstraint(columnNames = {"username", "domainname"})
)
public class DomainUser
        extends SerializableHibernateEntity
{    
    private static final long serialVersionUID = 3270157393619529611L;
    
    private String username;
    private String domainname;
    
    /**
     * For use by Hibernate Object Mapper
     */
    protected DomainUser()
    {
    }

    public DomainUser( String username, String domainname )
    {
        this.username = username;
        // Turning null into "" keeps hasDomainname free of null checks and lets the unique
        // constraint compare two domainless records with the same username.
        if( domainname == null )
        {
            domainname = "";
        }
        
        this.domainname = domainname;
    }
    
    public static DomainUser forApplicationUser()
            throws LoginException
    {
        // Logs in first if needed, then builds the user from the resulting Subject; a
        // LoginException propagates to the caller.
        Subject subject = Authorisation.loginIfRequired();
        return OsUtil.createDomainUserFromSubject( subject );
    }

    @NotNull
    @Column
    public String getUsername()
    {
        return username;
    }

    protected void setUsername( String username )
    {
        this.username = username;
    }

    @Deprecated
    @NotNull
    @Column( length = 128 )
    protected String getDomainname()
    {
        return domainname;
    }

    protected void setDomainname( String domainname )
    {
        this.domainname = domainname;
    }
    
    // For example, a user built with a null domain returns null here, while the stored column
    // holds "".
    public String domainname()
    {
        if( hasDomainname() )
        {
            return domainname;
        }
        
        return null;
    }
    
    private boolean hasDomainname()
    {
        return !domainname.isEmpty();
    }

    @Override
    public String toString()
    {
        if( hasDomainname() )
        {
            return domainname + "\\" + username;
        }
        else
        {
            return username;
        }
    }
    
    public boolean match( DomainUser other )
    {
        // Compares the stored values, so a null domain and an empty domain match once the
        // constructor has normalised them; other must be non-null.
        return StringUtil.areEqual( username, other.username ) && StringUtil.areEqual( domainname, other.domainname );
    }
    
    /*
        Get user identity that can be used by Windows native methods
     */
    public String asWindowsIdentity()
    {
        if( StringUtil.isEmpty( domainname ) )
        {
            return username;
        }
        else
        {
            return domainname + "\\"  + username;
        }
    }
}
