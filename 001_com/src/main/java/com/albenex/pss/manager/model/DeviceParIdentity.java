/*
 * An entity row that ties an integer token to a device, to the user or group it was generated for,
 * and to the time it was generated. The table allows only one row per token through a unique
 * constraint, and it indexes device_id for lookups by device. The public constructor sets all four
 * fields. The protected no-argument constructor exists for JPA, which needs one to instantiate
 * loaded rows.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

@Entity
@Table(
        name = "device_par_identity",
        indexes = @Index(name = "device_par_identity_device_id_idx", columnList = "device_id"),
        uniqueConstraints = @UniqueConstraint(columnNames = "token")
)
public class DeviceParIdentity extends SerializableHibernateEntity {
    private static final long serialVersionUID = -5053521721629850195L;
    private Integer token;
    private Device device;
    private PssUserOrGroup user;
    private Instant generationTime;

    public DeviceParIdentity(Integer token, Device device, PssUserOrGroup user, Instant generationTime) {
        this.token = token;
        this.device = device;
        this.user = user;
        this.generationTime = generationTime;
    }

    protected DeviceParIdentity() {
    }

    @NotNull
    public Integer getToken() {
        return token;
    }

    public void setToken(Integer token) {
        this.token = token;
    }

    /**
     * This is lazily fetched, so under Hibernate it may be an uninitialized proxy, and reading it
     * outside an open session can fail. The join column is non-null, so a row cannot be saved
     * without a device.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = false)
    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Also lazy and non-null; the reference may point to either a user or a group, as
     * PssUserOrGroup allows.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    public PssUserOrGroup getUser() {
        return user;
    }

    public void setUser(PssUserOrGroup user) {
        this.user = user;
    }

    @NotNull
    public Instant getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Instant generationTime) {
       this.generationTime = generationTime;
    }
}
