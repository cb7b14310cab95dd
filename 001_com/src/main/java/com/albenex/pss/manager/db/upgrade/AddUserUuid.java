/*
 * Adds a uuid column to pss_user and fills it with a value computed from each user's lower-case
 * username. The pre-upgrade step computes the UUIDs into idToUuidMap, and the post-upgrade step
 * writes them back with a batched update. Both steps must therefore run on the same instance, with
 * the pre step's query executed first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class AddUserUuid extends SimpleUpgrader {

    /**
     * Keyed by pss_user.id; filled by the pre-upgrade query callback and read by the post-upgrade
     * update binder.
     */
    private final HashMap<Long, UUID> idToUuidMap = new HashMap<>();

    public AddUserUuid() {
        super(
            DefaultValueSet.DefaultValueEntry.newUuid("pss_user", "uuid")
        );
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // Emptied so that a second run of this instance starts with no stale ids.
        idToUuidMap.clear();
        sql.addQuery(
            "select u.id, u.username_lower from pss_user u",
            rs -> {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String usernameLower = rs.getString(2);
                    UUID uuid = PssUserOrGroup.calculateUuidForUsernameLower(usernameLower);
                    idToUuidMap.put(id, uuid);
                }
            }
        );
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addBindingUpdate(
            "update pss_user set uuid = ? where id = ?",
            new Sql.Binder() {
                private Iterator<Map.Entry<Long, UUID>> uuidIterator;

                @Override
                public boolean next() {
                    // Created lazily on the first next() call, so it sees the map as filled at
                    // that point rather than when the binder was built.
                    if (uuidIterator == null) {
                        uuidIterator = idToUuidMap.entrySet().iterator();
                    }
                    return uuidIterator.hasNext();
                }

                @Override
                public void bind(PreparedStatement st) throws SQLException {
                    Map.Entry<Long, UUID> entry = uuidIterator.next();
                    st.setObject(1, entry.getValue());
                    st.setLong(2, entry.getKey());
                }
            }
        );
    }
}
