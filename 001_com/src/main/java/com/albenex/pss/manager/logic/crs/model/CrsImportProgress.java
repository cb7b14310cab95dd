/*
 * JPA entity that records, for one call id and import profile, whether that CRS call has been
 * imported and when the record was made. The table is indexed on the call id column, and the index
 * names the column through the metamodel constant. The two-argument constructor stamps the current
 * time and leaves imported false. The no-argument one is used by the persistence provider when
 * loading rows.
 */
package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

@Entity
@Table(indexes = {
        @Index(name = "crs_import_progress_idx", columnList = CrsImportProgress_.CALL_ID) })
public class CrsImportProgress extends SerializableHibernateEntity {

    private static final long serialVersionUID = -4750139649248669703L;

    private String     callId;
    private ImportProfile profile;
    private boolean    imported;
    private Date       timestamp;

    // JPA needs this no-argument constructor to create instances when it reads rows.
    public CrsImportProgress() {
        // Do nothing
    }

    public CrsImportProgress(String callId, ImportProfile profile) {
        this.timestamp = DateUtil.getNow();
        this.callId = callId;
        this.profile = profile;
    }

    @NotNull
    @Column(length = 255)
    public String getCallId() {
        return this.callId;
    }

    public void setCallId(String groupIdentifier) {
        this.callId = groupIdentifier;
    }

    // Loaded lazily, so the profile row is fetched only on first access within an open session. It
    // is stored as the profile_id foreign key.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_id")
    @NotNull
    public ImportProfile getProfile() {
        return profile;
    }

    public void setProfile(ImportProfile profile) {
        this.profile = profile;
    }

    @NotNull
    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    // Stays null after the no-argument constructor until it is set or loaded.
    @NotNull
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

}
