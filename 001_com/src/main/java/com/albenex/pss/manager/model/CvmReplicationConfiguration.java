/*
 * Flags that choose which kinds of data a CVM replication copies, plus whether it can issue VMA CA
 * certificates. The object is stored as JSON through the nested user type, and equals and hashCode
 * both cover all eight flags, so two configurations are equal only when every flag agrees.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.Objects;

public class CvmReplicationConfiguration implements Serializable
{
    private static final long serialVersionUID = 8723728095761156455L;

    /**
     * Public mutable fields; a fresh instance has every flag false.
     */
    public boolean replicateKeys;
    public boolean replicateRoles;
    public boolean replicateUsers;
    public boolean replicateDeviceProfiles;
    public boolean replicateDeletionPolicies;
    public boolean replicateUserDefinedFields;
    public boolean replicateDeviceImages;
    public boolean canIssueVmaCaCerts;

    /**
     * Lets Hibernate persist the whole flag set as one JSON value.
     */
    public static class CvmReplicationConfigurationUserType extends JsonUserType<CvmReplicationConfiguration>
    {
        public CvmReplicationConfigurationUserType ()
        {
            super(CvmReplicationConfiguration.class);
        }
    }

    @Override
    public boolean equals (Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CvmReplicationConfiguration that = (CvmReplicationConfiguration) o;
        // Compares all eight flags; the last goes through ObjectUtil.areEqual, while the rest use
        // ==.
        return replicateKeys == that.replicateKeys && replicateRoles == that.replicateRoles && replicateUsers == that.replicateUsers &&
                replicateDeviceProfiles == that.replicateDeviceProfiles && replicateDeletionPolicies == that.replicateDeletionPolicies &&
                replicateUserDefinedFields == that.replicateUserDefinedFields && replicateDeviceImages == that.replicateDeviceImages &&
                ObjectUtil.areEqual(canIssueVmaCaCerts, that.canIssueVmaCaCerts);
    }

    @Override
    public int hashCode ()
    {
        // Hashes the same eight fields that equals compares, so equal objects hash alike; a new
        // flag must be added to both methods.
        return Objects.hash(replicateKeys, replicateRoles, replicateUsers, replicateDeviceProfiles, replicateDeletionPolicies,
                replicateUserDefinedFields, replicateDeviceImages, canIssueVmaCaCerts);
    }
}
