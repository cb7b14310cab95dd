/*
 * JPA static metamodel for the DockController entity. Each volatile field is a typed handle to one
 * persistent attribute, filled in by the persistence provider at startup, and each String constant
 * holds the same attribute's name for string-based queries. Attributes declared on the shared base
 * entity are reached through SerializableHibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Links this metamodel to DockController; the provider populates these fields only when that
 * entity is in the persistence unit, so they stay null before bootstrap.
 */
@StaticMetamodel(DockController.class)
public abstract class DockController_ extends SerializableHibernateEntity_
{
    /**
     * Field names must match DockController's attribute names exactly, or the provider cannot bind
     * them.
     */
    public static volatile SingularAttribute<DockController, String> shortId;
    public static volatile SingularAttribute<DockController, Boolean> basKeyInstalled;
    /**
     * Typed by the enum nested in DockControllerController, so criteria comparisons on this
     * attribute take that enum's values.
     */
    public static volatile SingularAttribute<DockController, DockControllerController.Mode> mode;
    public static volatile SingularAttribute<DockController, Boolean> highPriority;
    public static volatile SingularAttribute<DockController, Date> basDisableRequestTime;
    public static volatile SingularAttribute<DockController, Boolean> touchAssignFullBatteryRequired;
    /**
     * Typed as another model class, so a criteria path through it reaches VdsSiteBandwidthRule's
     * attributes by a join.
     */
    public static volatile SingularAttribute<DockController, VdsSiteBandwidthRule> bandwidthRule;
    public static volatile SingularAttribute<DockController, String> useRfidReaderFrom;
    public static volatile SingularAttribute<DockController, Date> deletedTime;
    /**
     * Describes the entity type itself rather than one of its attributes.
     */
    public static volatile EntityType<DockController> class_;
    public static volatile SingularAttribute<DockController, Date> basBootstrapRequestTime;
    public static volatile SingularAttribute<DockController, Date> lastSeenTime;
    public static volatile SingularAttribute<DockController, PssUserOrGroup> autoChangeOwner;
    public static volatile SingularAttribute<DockController, String> svnUrlTail;
    public static volatile SingularAttribute<DockController, String> timeZone;
    public static volatile SingularAttribute<DockController, DockControllerBasState> basState;
    public static volatile SingularAttribute<DockController, Integer> touchAssignMinChargeTimeMinutes;
    public static volatile SingularAttribute<DockController, Boolean> connected;
    /**
     * Typed as DeviceDeleted, and kept separate from the deletedTime Date attribute.
     */
    public static volatile SingularAttribute<DockController, DeviceDeleted> deleted;
    public static volatile SingularAttribute<DockController, String> serial;
    public static volatile SingularAttribute<DockController, String> hardwareRevision;
    public static volatile SingularAttribute<DockController, Date> firstSeenTime;
    public static volatile SingularAttribute<DockController, Boolean> basEnabled;
    public static volatile SingularAttribute<DockController, Boolean> useDefaultDeviceSettings;
    public static volatile SingularAttribute<DockController, AuditLocation> location;
    public static volatile SingularAttribute<DockController, String> did;
    /**
     * Declared as a MapAttribute keyed by CustomField with Variant values, so criteria queries
     * reach it through a map join rather than a plain get.
     */
    public static volatile MapAttribute<DockController, CustomField, Variant> offloadDefaults;
    /**
     * Each constant repeats its attribute's name, so renaming a field in DockController means
     * changing both the handle and its constant.
     */
    public static final String SHORT_ID = "shortId";
    public static final String BAS_KEY_INSTALLED = "basKeyInstalled";
    public static final String MODE = "mode";
    public static final String HIGH_PRIORITY = "highPriority";
    public static final String BAS_DISABLE_REQUEST_TIME = "basDisableRequestTime";
    public static final String TOUCH_ASSIGN_FULL_BATTERY_REQUIRED = "touchAssignFullBatteryRequired";
    public static final String BANDWIDTH_RULE = "bandwidthRule";
    public static final String USE_RFID_READER_FROM = "useRfidReaderFrom";
    public static final String DELETED_TIME = "deletedTime";
    public static final String BAS_BOOTSTRAP_REQUEST_TIME = "basBootstrapRequestTime";
    public static final String LAST_SEEN_TIME = "lastSeenTime";
    public static final String AUTO_CHANGE_OWNER = "autoChangeOwner";
    public static final String SVN_URL_TAIL = "svnUrlTail";
    public static final String TIME_ZONE = "timeZone";
    public static final String BAS_STATE = "basState";
    public static final String TOUCH_ASSIGN_MIN_CHARGE_TIME_MINUTES = "touchAssignMinChargeTimeMinutes";
    public static final String CONNECTED = "connected";
    public static final String DELETED = "deleted";
    public static final String SERIAL = "serial";
    public static final String HARDWARE_REVISION = "hardwareRevision";
    public static final String FIRST_SEEN_TIME = "firstSeenTime";
    public static final String BAS_ENABLED = "basEnabled";
    public static final String USE_DEFAULT_DEVICE_SETTINGS = "useDefaultDeviceSettings";
    public static final String LOCATION = "location";
    public static final String DID = "did";
    public static final String OFFLOAD_DEFAULTS = "offloadDefaults";
}
