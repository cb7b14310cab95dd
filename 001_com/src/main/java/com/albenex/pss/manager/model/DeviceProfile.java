/*
 * Persists a device profile whose settings are kept as a JSON string in a CLOB column, with a
 * parsed DeviceProfileConfiguration cached beside it in a transient field. The two are kept in
 * step: setting the string drops the cache so the next read re-parses it, and setting or updating
 * the parsed object serializes it back into the string. createDefault builds the starting JSON for
 * each family, and convertTo moves the settings under a new family key. clone gives a copy with no
 * identity, and incrementGlobalVersion assigns a uuid to such a copy the first time it is
 * versioned.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VTDeviceProfileConfiguration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class DeviceProfile extends SerializableHibernateEntity implements Cloneable {

    /**
     * Callback handed to updateConfiguration; it changes the parsed configuration in place and
     * returns nothing.
     */
    public interface DeviceProfileConfigurationUpdater {
        void update(DeviceProfileConfiguration deviceProfileConfiguration);
    }

    private static final long serialVersionUID = 1L;
    /**
     * 120 * 60 = 7200 seconds.
     */
    public static final int MAX_ALARM_WHILE_RECORDING_SECS = 120 * 60;
    public static final int DEFAULT_PRERECORD_SECS = 30;
    public static final int DEFAULT_POSTRECORD_SECS = 30;

    @AuditIdentifier
    private String name;
    private DeviceProfileFamily family;
    private Date deletionTimeStamp;
    @AuditField(ignore = true)
    private UUID uuid;

    private int priority;

    private int globalVersion;

    @AuditField(asJSON = true)
    private String configuration = "{}";

    @AuditField(ignore = true)
    private transient DeviceProfileConfiguration parsedConfiguration;


    public void setConfiguration(String configuration) {
    	// Dropping the cache forces the next read to parse the new string; otherwise the old
    	// object would be returned and could later be written back over the new JSON.
    	this.parsedConfiguration = null;
        this.configuration = configuration;
    }
    
    public void setParsedConfiguration(DeviceProfileConfiguration parsedConfiguration) {
        this.parsedConfiguration  = parsedConfiguration;
        // The string is rebuilt at once, so the persisted column matches the object; a null
        // argument fails here on the toJsonString call.
        this.configuration = parsedConfiguration.toJsonString();
    }
    
    @JdbcTypeCode(Types.CLOB)
    public String getConfiguration() {
        return configuration;
    }

    
    @Transient
    public PssxDeviceProfileConfiguration getPssxConfigOrDefault() {
        // The family is passed so the fallback can be chosen per family.
        return getParsedConfiguration().getPssxConfigurationOrDefault(family);
    }
        

    @Transient
    public VTDeviceProfileConfiguration getVTConfiguration() {
        return getParsedConfiguration().getVtConfigurationOrDefault();
    }
    
    @Transient
    public DeviceProfileConfiguration getParsedConfiguration() {
        // Parses lazily and caches the result until setConfiguration or clone clears it.
        if (this.parsedConfiguration == null) {
            this.parsedConfiguration = DeviceProfileConfiguration.fromString(configuration);
        }
        return parsedConfiguration;
    }
    
    public void updateConfiguration(DeviceProfileConfigurationUpdater updater) {
        DeviceProfileConfiguration configuration = getParsedConfiguration();
        // The updater works on the cached object itself, not on a copy.
        updater.update(configuration);
        // Re-serializing is what puts the change into the persisted string; without it only the
        // transient cache would change.
        this.setParsedConfiguration(configuration);
    }

    /**
     * The copy has no id or uuid, so it persists as a new row; its parsedConfiguration is rebuilt
     * from the copied JSON string on first use.
     */
    @Override
    public DeviceProfile clone() {
        DeviceProfile clone = null;
        try {
            clone = (DeviceProfile) super.clone();
            clone.id = null;
            clone.uuid = null;
            clone.parsedConfiguration = null;
        } catch (CloneNotSupportedException e) {
            // If super.clone throws, the method returns null instead of a copy.
            e.printStackTrace();
        }
        return clone;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Bean validation rejects a profile with no family.
     */
    @NotNull
    public DeviceProfileFamily getFamily() {
        return family;
    }

    public void setFamily(DeviceProfileFamily family) {
        this.family = family;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Transient
    public boolean updatePriority(int priority) {
        // Returns true only on a real change: with priority 3, updatePriority(3) returns false and
        // updatePriority(5) sets 5 and returns true.
        if (getPriority() != priority) {
            this.setPriority(priority);
            return true;
        }
        return false;
    }

    @Type(UuidUserType.class)
    @Column(nullable = false)
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public int getGlobalVersion() {
		return globalVersion;
	}

	public void setGlobalVersion(int version) {
		this.globalVersion = version;
	}

    public Date getDeletionTimeStamp(){
        return this.deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimeStamp) {
        this.deletionTimeStamp = deletionTimeStamp;
    }



    public static DeviceProfile createDefault(String dpName, DeviceProfileFamily family){
        return DeviceProfile.createDefault(dpName, family, null);
    }

    public static DeviceProfile createDefault(String dpName, DeviceProfileFamily family, String eventCategoryName) {
        DeviceProfile dp = new DeviceProfile();
        dp.name = dpName;
        // A null family falls back to GENERIC, so the equals checks below never run on null.
        dp.family = family == null ? DeviceProfileFamily.GENERIC : family;

        // Four families get a default that takes the event category name; every other family uses
        // getDefault(family), which is not passed that name.
        if (dp.family.equals(DeviceProfileFamily.M500)) {
            dp.configuration = DeviceProfileConfiguration.getDefaultM500(eventCategoryName).toJsonString();
        } else if (dp.family.equals(DeviceProfileFamily.M500E)) {
            dp.configuration = DeviceProfileConfiguration.getDefaultM500E(eventCategoryName).toJsonString();
        } else if (dp.family.equals(DeviceProfileFamily.V700)) {
            dp.configuration = DeviceProfileConfiguration.getDefaultV700(eventCategoryName).toJsonString();
        } else if (dp.family.equals(DeviceProfileFamily.SVX)) {
            dp.configuration = DeviceProfileConfiguration.getDefaultSvx(eventCategoryName).toJsonString();
        } else {
            dp.configuration = DeviceProfileConfiguration.getDefault(dp.family).toJsonString();
        }
        return dp;

    }

    public void convertTo(DeviceProfileFamily family) {
        // Converting to the current family does nothing, so its JSON is left alone.
        if (this.family == family) {
            return;
        }
        JsonObject rawConfiguration = getParsedConfiguration().toJsonObject();
        // Only the member stored under the old family's name is kept; any other top-level members
        // are dropped.
        JsonElement familyInfo = rawConfiguration.get(this.family.name());
        JsonObject newRawConfiguration = new JsonObject();
        // The same settings are stored under the new family's name, so converting from M500 to
        // V700 turns {"M500": {...}} into {"V700": {...}}. If there was no old member, Gson stores
        // JSON null here.
        newRawConfiguration.add(family.name(), familyInfo);
        this.family = family;
        setParsedConfiguration(DeviceProfileConfiguration.fromObject(newRawConfiguration));
    }

    public String toString() {
        return name;
    }

	@Transient
    public boolean isDeleted() {
        // A profile is deleted once it has a deletion timestamp; the row itself stays.
        return this.deletionTimeStamp != null;
    }

    public void incrementGlobalVersion() {
        // A clone, or a profile never versioned, gets its uuid here, so the first call takes
        // globalVersion from 0 to 1 and also assigns an identity.
        if (this.uuid == null) {
            uuid = UUID.randomUUID();
        }
        this.globalVersion++;
    }

    @Transient
    public boolean isRandomReturnEnabled() {
        return false;
    }

    @Transient
    public int getRandomReturnSecsMin() {
        return 0;
    }

    @Transient
    public int getRandomReturnSecsMax() {
        return 0;
    }
}
