/*
 * Declares the database sequence used for identity tokens and removes a device's stored identity
 * rows with native SQL.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.DeviceParIdentity;

import org.hibernate.boot.model.relational.SimpleAuxiliaryDatabaseObject;
import org.hibernate.type.StandardBasicTypes;

public class DeviceParIdentityDao extends DAO<DeviceParIdentity>
{
    private static final String SEQUENCE_NAME = "identity_token_sequence";
    
    /**
     * The sequence starts at 1 and spans the full signed 32-bit range with cycle, so after
     * 2147483647 it wraps to -2147483648 instead of failing. The second array holds the statement
     * that drops it again.
     */
    public static final SimpleAuxiliaryDatabaseObject DATABASE_SEQUENCE = new SimpleAuxiliaryDatabaseObject(
        null,
        null,
        "public",
        new String[]
        {
            "create sequence " + SEQUENCE_NAME + " increment by 1 start with 1 minvalue -2147483648 maxvalue 2147483647 cycle"
        },
        new String[]
        {
            "drop sequence " + SEQUENCE_NAME
        });
    
    public void deleteOldTokenForDevice(Long deviceId)
    {
        // Deletes every identity row for the given device id at once; when no rows match, the
        // update simply affects zero rows.
        SQLQuery<?> query = createSQLQuery("delete from device_par_identity where device_id = :device_id ");                
        query.setParameter("device_id", deviceId, StandardBasicTypes.LONG);
        query.executeUpdate();
    }
    
    protected DeviceParIdentityDao()
    {
        super(DeviceParIdentity.class);
    }
}
