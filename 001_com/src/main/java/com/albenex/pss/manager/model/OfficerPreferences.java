/*
 * Persists one preferences record per user or group as a nested string map, keyed by the same id
 * as that user. The one-to-one user link supplies the primary key through a foreign generator. The
 * data map is written through OfficerPreferencesDataUserType. The version column drives optimistic
 * locking with a custom number type. The entity has no logic of its own: callers read or replace
 * the map and set editTimestamp.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

@Entity
public class OfficerPreferences extends SerializableHibernateEntityBase
{
    private PssUserOrGroup user;
    private Map<String, Map<String, String>> data = new HashMap<>();
    private Instant editTimestamp;
    private static final long serialVersionUID = 1L;

    public OfficerPreferences()
    {
    }

    public OfficerPreferences(PssUserOrGroup user)
    {
        this.user = user;
    }

    public OfficerPreferences(PssUserOrGroup user, Map<String, Map<String, String>> data, Instant editTimestamp)
    {
        this.user = user;
        this.data = data;
        this.editTimestamp = editTimestamp;
    }

    /**
     * The id is never assigned directly: on insert the foreign generator copies it from the
     * associated user, so user must be set before saving.
     */
    @Override
    @Id
    @GenericGenerator(name = "pss_user_fk_generator", strategy = "foreign", parameters = {
            @Parameter(name = "property", value = "user") })
    @GeneratedValue(generator = "pss_user_fk_generator")
    @Column(name = "pss_user_id", nullable = false)
    public Long getId()
    {
        return id;
    }

    @Override
    @Version
    @NotNull
    @Type(ReplicatableVersionNumber.class)
    public Long getVersion()
    {
        return version;
    }

    @NotNull
    @OneToOne(fetch = FetchType.LAZY)
    @PrimaryKeyJoinColumn
    public PssUserOrGroup getUser()
    {
        return user;
    }

    public void setUser(PssUserOrGroup user)
    {
        this.user = user;
    }

    @Type(OfficerPreferencesDataUserType.class)
    @NotNull
    public Map<String, Map<String, String>> getData()
    {
        return data;
    }

    public void setData(Map<String, Map<String, String>> data)
    {
        this.data = data;
    }

    public Instant getEditTimestamp()
    {
        return editTimestamp;
    }

    public void setEditTimestamp(Instant editTimestamp)
    {
        this.editTimestamp = editTimestamp;
    }
}
