/*
 * Represents one permission as a value: an action on a single object identified by type and
 * numeric id. equals and hashCode both use all three fields, so instances work as keys in hash
 * sets and maps, and two permissions built from the same arguments compare equal. The fields are
 * set only in the constructor and nothing shown changes them, so a stored instance keeps its hash.
 */
package com.albenex.pss.manager.logic;

import java.io.Serializable;

public class SpecificActionPermission implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ObjectType {
        EXPORT,
        INCIDENT,
        ACCESS_URL,
        DEVICE,
        VIDEO,
        SELF_SERVICE_PROFILE
        ;
    }

    public enum ActionType {
        DOWNLOAD,
        VIEW,
        LIVE_VIEW,
        VISIBLE,
        PLAY,
        PASSWORD_RESET,
        CREATE_USER,
        GROUP_FIELDS_VIEW_1,
        GROUP_FIELDS_VIEW_2,
        GROUP_FIELDS_VIEW_3,
        GROUP_FIELDS_VIEW_4,
        GROUP_FIELDS_VIEW_5,
        GROUP_FIELDS_VIEW_6,
        GROUP_FIELDS_VIEW_7,
        GROUP_FIELDS_VIEW_8,
        GROUP_FIELDS_VIEW_9,
        GROUP_FIELDS_VIEW_10,
        GROUP_FIELDS_VIEW_11,
        GROUP_FIELDS_VIEW_12,
        GROUP_FIELDS_VIEW_13,
        GROUP_FIELDS_VIEW_14,
        GROUP_FIELDS_VIEW_15,
        GROUP_FIELDS_VIEW_16,
        GROUP_FIELDS_VIEW_17,
        GROUP_FIELDS_VIEW_18,
        GROUP_FIELDS_VIEW_19,
        GROUP_FIELDS_VIEW_20,
        GROUP_FIELDS_VIEW_PUBLIC
        ;
    }

    private ObjectType objectType;
    private long objectId;
    private ActionType actionType;

    /**
     * Creates a permission for one action on one specific object.
     */
    public SpecificActionPermission(ObjectType objectType,
                                    long objectId,
                                    ActionType actionType) {
        this.objectType = objectType;
        this.objectId = objectId;
        this.actionType = actionType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Enum hashCode is identity-based, so this hash can differ between JVM runs and must not
        // be persisted.
        result = prime * result + ((actionType == null) ? 0 : actionType.hashCode());
        // Folds the long id into an int by XOR of its halves; for example objectId 1L<<32
        // contributes 1.
        result = prime * result + (int) (objectId ^ (objectId >>> 32));
        result = prime * result + ((objectType == null) ? 0 : objectType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a plain instance.
        if (getClass() != obj.getClass())
            return false;
        SpecificActionPermission other = (SpecificActionPermission) obj;
        // Reference comparison is enough for enums because each constant is a single instance.
        if (actionType != other.actionType)
            return false;
        if (objectId != other.objectId)
            return false;
        if (objectType != other.objectType)
            return false;
        return true;
    }
}
