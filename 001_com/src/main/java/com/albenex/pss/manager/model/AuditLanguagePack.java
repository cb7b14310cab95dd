/*
 * Persisted entity that pairs one LanguagePack with a YAML payload held as raw bytes and an
 * enabled flag; its mapping annotations sit on the getters.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.validation.constraints.NotNull;

@Entity
public class AuditLanguagePack extends SerializableReplicatableHibernateEntity {
    private static final long serialVersionUID = 7105775476912632765L;
    private boolean enabled;
    private byte[] yaml;
    private LanguagePack languagePack;

    @NotNull
    @OneToOne
    @JoinColumn(name = "language_pack_id")
    public LanguagePack getLanguagePack() {
        return languagePack;
    }

    public void setLanguagePack(LanguagePack languagePack) {
        this.languagePack = languagePack;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns and stores the same array reference, without copying it.
     */
    public byte[] getYaml() {
        return yaml;
    }

    public void setYaml(byte[] yaml) {
        this.yaml = yaml;
    }

}
