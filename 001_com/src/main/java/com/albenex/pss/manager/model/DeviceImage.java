/*
 * A persistent record of an uploaded firmware or app image: its name, the attached file, version
 * text, image id, type, hardware revisions, capability lists, default flag and deletion time. The
 * two-argument constructor copies metadata parsed from a DeviceImageFile into these fields, and
 * update later merges a newer copy into a stored one while logging each change. Deletion is soft:
 * delete only stamps a time, and isDeleted checks for one. The static type arrays group the enum
 * values for callers, and the version helpers read the crossgrade markers embedded in the version
 * text.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.StringArrayUserType;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class DeviceImage extends SerializableHibernateEntity {
    private static final long serialVersionUID = 800080561463061689L;

    /**
     * toString returns the description rather than the constant name, so string concatenation and
     * getAuditName's default branch show text such as "LTE firmware image"; name() still gives
     * "lte".
     */
    public enum DeviceImageType {
        pss_legacy ("Device legacy firmware image"),
        pss("Device firmware image"),
        pss_ptest("Device production test image"),
        dock_controller("DockController firmware image"),
        edge_controller("EdgeController firmware image"),
        pss3("Device firmware image (pss3)"),
        apk("Android image"),
        pss4("Device firmware image (pss4)"),
        m500("M500 firmware image"),
        v700("V700 firmware image"),
        lte("LTE firmware image"),
        pss4_v500("Device firmware image (pss4/V500)"),
        smart_dock("Smart Dock firmware image"),
        pss4_v200("Device firmware image (pss4/V200)"),
        m500e("M500e firmware image"),
        svx("SVX firmware image");

        private final String desc;

        DeviceImageType(String desc) {
            this.desc = desc;
        }

        /**
         * Only lte answers false, which is what drops it from AUTO_MANAGEABLE_IMAGE_TYPES.
         */
        public boolean supportsAutoDefault() {
            return this != lte;
        }

        @Override
        public String toString() {
            return desc;
        }
    };

    public static final DeviceImageType[] RECORDER_IMAGE_TYPES = {DeviceImageType.pss, DeviceImageType.pss3,
            DeviceImageType.pss4, DeviceImageType.pss4_v500, DeviceImageType.pss4_v200, DeviceImageType.apk,
            DeviceImageType.v700, DeviceImageType.svx};
    public static final DeviceImageType[] VEHICLE_IMAGE_TYPES = {DeviceImageType.m500, DeviceImageType.m500e};
    public static final DeviceImageType[] LTE_IMAGE_TYPES = {DeviceImageType.lte};
    /**
     * Concatenates in the order recorder, vehicle, LTE, giving 8 + 2 + 1 = 11 entries with pss
     * first and lte last.
     */
    public static final DeviceImageType[] DEVICE_IMAGE_TYPES = Stream
            .concat(Arrays.stream(RECORDER_IMAGE_TYPES), Stream.concat(Arrays.stream(VEHICLE_IMAGE_TYPES),
                    Arrays.stream(LTE_IMAGE_TYPES)))
            .toArray(DeviceImageType[]::new);
    /**
     * Keeps declaration order and removes pss_legacy, pss_ptest and, through supportsAutoDefault,
     * lte, so 13 of the 16 types remain. Adding a new enum constant puts it here automatically
     * unless it is filtered out.
     */
    public static final DeviceImageType[] AUTO_MANAGEABLE_IMAGE_TYPES = Arrays.stream(DeviceImageType.values())
            .filter(type -> !type.equals(DeviceImage.DeviceImageType.pss_legacy))
            .filter(type -> !type.equals(DeviceImage.DeviceImageType.pss_ptest))
            .filter(DeviceImage.DeviceImageType::supportsAutoDefault)
            .toArray(DeviceImageType[]::new);
    public static final DeviceImageType[] DOCK_PLATFORM_TYPES = { DeviceImageType.dock_controller, DeviceImageType.smart_dock };
    private String name;
    private AttachedFile imageFile;
    private String imageVersion;
    private String imageId;
    private DeviceImageType imageType;
    private Date deletionTimeStamp;
    /**
     * The arrays start empty so a freshly built instance has no null arrays. The setters still
     * accept null; only the two capability getters replace null with an empty array,
     * getHwRevisions does not.
     */
    private String[] hwRevisions = new String[0];
    private boolean isDefault;
    private String[] capabilities = new String[0];
    private String[] requiredCapabilities = new String[0];


    public DeviceImage() {}

    /**
     * The name comes from the file's original file name, and the three lists are copied into new
     * arrays sized to each list. dif must supply non-null lists, or the toArray calls fail.
     */
    public DeviceImage(AttachedFile file, DeviceImageFile dif) {
        setName(file.getOriginalFileName());
        setImageFile(file);
        setImageType(dif.getFileType());
        setImageId(dif.getId());
        setImageVersion(dif.getVersion());
        setHwRevisions(dif.getHwRevisions().toArray(new String[dif.getHwRevisions().size()]));
        setCapabilities(dif.getCapabilities().toArray(new String[dif.getCapabilities().size()]));
        setRequiredCapabilities(dif.getRequiredCapabilities().toArray(new String[dif.getRequiredCapabilities().size()]));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
                + getName()
                + "]";
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @OneToOne(optional = true, orphanRemoval = true, cascade = CascadeType.DETACH)
    @JoinColumn(name = "attached_file_id")
    public AttachedFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(AttachedFile file) {
        this.imageFile = file;
    }

    @NotNull
    public DeviceImageType getImageType() {
        return imageType;
    }

    public void setImageType(DeviceImageType fileType) {
        this.imageType = fileType;
    }

    @JdbcTypeCode(Types.CLOB)
    @Column(nullable = false)
    public String getImageId() {
        return imageId;
    }

    public void setImageId(String id) {
        this.imageId = id;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getImageVersion() {
        return imageVersion;
    }

    /**
     * Strips the crossgrade suffixes for display, e.g. "1.2.3 - dc-dt" becomes "1.2.3"; it throws
     * if imageVersion is null.
     */
    @Transient
    public String getDisplayImageVersion() {
        return imageVersion.replace(" - dc-fex-to-dt", "").replace(" - dc-dt", "");
    }


    public void setImageVersion(String version) {
        this.imageVersion = version;
    }

    @Transient
    public String getBareSoftwareVersion() {
        return getBareSoftwareVersion(this.imageVersion);
    }

    @Transient
    public static String getBareSoftwareVersion(String imageVersion) {
        final String[] bits = imageVersion.split(" ");
        return bits == null ? null : bits[0];
    }

    @Type(StringArrayUserType.class)
    @NotNull
    public String[] getHwRevisions() {
        return hwRevisions;
    }

    public void setHwRevisions(String[] hwRevisions) {
        this.hwRevisions = hwRevisions;
    }

    @Type(StringArrayUserType.class)
    public String[] getCapabilities() {
        return Optional.ofNullable(capabilities).orElse(new String[0]);
    }

    public void setCapabilities(String[] capabilities) {
        this.capabilities = capabilities;
    }

    @Type(StringArrayUserType.class)
    public String[] getRequiredCapabilities() {
        return Optional.ofNullable(requiredCapabilities).orElse(new String[0]);
    }

    public void setRequiredCapabilities(String[] requiredCapabilities) {
        this.requiredCapabilities = requiredCapabilities;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimestamp) {
        this.deletionTimeStamp = deletionTimestamp;
    }

    @Transient
    public boolean isDeleted() {
        return getDeletionTimeStamp() != null;
    }

    public void delete() {
        setDeletionTimeStamp(new Date());
    }

    /**
     * Only name, isDefault, deletion time and the attached file are merged; version, id, type and
     * the arrays are never changed here. Name and isDefault are copied and logged whenever they
     * differ.
     */
    public Changes update(DeviceImage newImage) {
        Changes changes = new Changes();

        if (!StringUtil.areEqual(getName(), newImage.getName())) {
            changes.add("name", getName(), newImage.getName());
            setName(newImage.getName());
        }

        if (newImage.getIsDefault() != getIsDefault()) {
            changes.add("isDefault", isDefault, newImage.getIsDefault());
            setIsDefault(newImage.getIsDefault());
        }

        // Deletion only moves one way: a deleted newImage marks this one deleted, logging null to
        // its time, but a non-deleted newImage never clears an existing deletion.
        if (newImage.isDeleted() && !isDeleted()) {
            changes.add("deletionTime", getDeletionTimeStamp(), newImage.getDeletionTimeStamp());
            setDeletionTimeStamp(newImage.getDeletionTimeStamp());
        }

        // The file is filled in only when this image has none, is never replaced, and is not
        // logged in the returned Changes.
        if ((newImage.getImageFile() != null) && (getImageFile() == null))
            setImageFile(newImage.getImageFile());

        return changes;
    }

    /**
     * Maps the type to a brand label, with pss_legacy and pss sharing one; other types fall back
     * to the enum description. For name "fw.bin", type lte and version "2.0" the result is "fw.bin
     * (LTE firmware image - 2.0)".
     */
    @Transient
    public String getAuditName() {
        String imageName;
        switch (imageType) {
            case pss3:
                imageName = Brand.getVideoTagName();
                break;
            case pss4:
                imageName = Brand.getVideoBadgePss4Name();
                break;
            case pss_legacy:
            case pss:
                imageName = Brand.getVideoBadgeName();
                break;
            case dock_controller:
                imageName = Brand.getDockControllerName();
                break;
            case smart_dock:
                imageName = Brand.getSmartDockName();
                break;
            case edge_controller:
                imageName = Brand.getEdgeControllerName();
                break;
            default:
                imageName = imageType.toString();
                break;
        }
        return name + " (" + imageName + " - " + imageVersion + ")";
    }

    /**
     * The marker tested here is the one getDisplayImageVersion strips. "dc-fex-to-dt" does not
     * contain "dc-dt", so a single suffix sets only one of the two flags.
     */
    @Transient
    public boolean isCrossgrade() {
         return imageVersion.contains("dc-fex-to-dt");
    }

    @Transient
    public boolean isAfterCrossgrade() {
        return imageVersion.contains("dc-dt");
    }

}
