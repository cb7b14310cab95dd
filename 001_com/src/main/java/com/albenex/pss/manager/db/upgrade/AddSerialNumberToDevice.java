/*
 * Fills device.serial_number from each device's long_id. The pre-upgrade hook selects devices
 * whose type is neither M500 nor SOURCE, derives a serial with
 * SerialNumberUtil.getSerialNumberFromDid, and caches it in idToSerialMap. The post-upgrade hook
 * binds one update per cached entry. Excluded devices keep the constructor default ''.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddSerialNumberToDevice extends SimpleUpgrader {
    /**
     * Maps device id to its derived serial; the query callback fills it and the update binder
     * reads it.
     */
    private final HashMap<Long, String> idToSerialMap;
    /**
     * Holds the excluded device types' ordinals as strings, which StringUtil.cList turns into the
     * NOT IN list of the query.
     */
    private final static String[] EXCLUDED_TYPES = new String[] { String.valueOf(AuditDeviceType.M500.ordinal()),
                                                                 String.valueOf(AuditDeviceType.SOURCE.ordinal()) };
    public AddSerialNumberToDevice() {
        super(new DefaultValueSet.DefaultValueEntry("device", "serial_number", "''"));
        this.idToSerialMap = new HashMap<>();
    }

    @Override
    public void doPreUpgradeOperations(final Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // Clearing first means a repeated pre-upgrade call does not carry over serials from an
        // earlier run.
        idToSerialMap.clear();
        sql.addQuery("select device.id, device.long_id from device where device.device_type not in ( "
                     + StringUtil.cList(EXCLUDED_TYPES)
                     + " ) ",
                     rs -> {
                         while (rs.next()) {
                             final long id = rs.getLong(1);
                             final String longId = rs.getString(2);
                             // The derived value is stored as returned, with no check for a null
                             // or empty result.
                             final String serial = SerialNumberUtil.getSerialNumberFromDid(longId);
                             idToSerialMap.put(id, serial);
                         }
                     });
    }

    @Override
    public void doPostUpgradeOperations(final Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addBindingUpdate("update device set serial_number = ? where id = ?",
                             new Sql.Binder() {
                                 private Iterator<Map.Entry<Long, String>> serialIterator;

                                 @Override
                                 public boolean next() {
                                     // The iterator is made on the first next call and is then
                                     // advanced only by bind, so next and bind must alternate once
                                     // per row.
                                     if (serialIterator == null) {
                                         serialIterator = idToSerialMap.entrySet().iterator();
                                     }

                                     return serialIterator.hasNext();
                                 }

                                 @Override
                                 public void bind(final PreparedStatement st) throws SQLException {
                                     final Map.Entry<Long, String> entry = serialIterator.next();
                                     st.setString(1, entry.getValue());
                                     st.setLong(2, entry.getKey());
                                 }
                             });
    }
}
