/*
 * Issues a numeric identity token linking a device to a user. It reads the next value of a
 * database sequence, removes the device's earlier token, then saves and commits a new record
 * stamped with the current instant, all in one session context.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceParIdentity;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

public class DeviceParLogic extends BaseLogic {
    private final DaoSqlDialect sqlDialect;

    public DeviceParLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        this.sqlDialect = new DaoSqlDialect();
    }

    public Integer generateParIdentityToken(Device device, PssUserOrGroup user) {
        try (PssHibernateThreadContext context = getContext()) {
            // Builds a single-row select of the sequence's next value, using the dialect's syntax
            // for sequence access.
            SQLQuery<Integer> query = SQLQuery.createSQLQuery(context.getSession(false), null,
                    "select " + sqlDialect.nextSequenceValue("identity_token_sequence") + " as token",
                    null, Integer.class);
            Integer generatedToken = query.uniqueResult();
            DeviceParIdentity deviceParIdentity = new DeviceParIdentity(generatedToken, device, user,
                    DateUtil.getInstant());
            // The old token is deleted before the new one is saved, and the single commit below
            // applies both changes.
            context.db.parIdentity.deleteOldTokenForDevice(device.getId());
            context.db.parIdentity.save(deviceParIdentity);
            context.commit();
            return generatedToken;
        }
    }
}
