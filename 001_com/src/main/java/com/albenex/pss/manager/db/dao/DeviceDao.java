package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.Device_;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaPredicate;
import org.hibernate.type.StandardBasicTypes;

public class DeviceDao extends DAO<Device>
{
    /**
     * Event types are stored as enum ordinals, so reordering AuditEntry.EventType changes which
     * rows the undock count matches.
     */
    public static final Integer[] UNDOCK_ASSIGN_EVENTS =
        {
            AuditEntry.EventType.DEVICE_UNDOCK_POOL.ordinal(),
            AuditEntry.EventType.DEVICE_UNDOCK_MASS.ordinal(),
            AuditEntry.EventType.DEVICE_UNDOCK_ALLOCATED.ordinal(),
            AuditEntry.EventType.DEVICE_UNDOCK_MANUAL.ordinal(),
            AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT.ordinal()
        };

    public DeviceDao()
    {
        super(Device.class);
    }

    @Override
    public List<Device> findAll()
    {
        // Ordering by short ID then by primary key gives a stable order even when short IDs
        // repeat.
        JpaCriteriaQuery<Device> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            criteriaQuery.orderBy(builder.asc(root.get(Device_.shortId)), builder.asc(root.get(Device_.id))));
        return findByCriteria(query);
    }

    public List<Device> findAllWithJoins()
    {
        // Every association is left-fetched so devices with no operator, location or profile still
        // appear in the result.
        JpaCriteriaQuery<Device> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            root.fetch(Device_.assignedOperator, JoinType.LEFT);
            root.fetch(Device_.assignedDefaultOwner, JoinType.LEFT);
            root.fetch(Device_.preAssignOperator, JoinType.LEFT);
            root.fetch(Device_.userAffinity, JoinType.LEFT);
            // The basestation is fetched through the location join, so it only loads for devices
            // that have a location.
            root.fetch(Device_.location, JoinType.LEFT).fetch(AuditLocation_.basestation, JoinType.LEFT);
            root.fetch(Device_.silo, JoinType.LEFT);
            root.fetch(Device_.firmwareAutoUpgradeTarget, JoinType.LEFT);
            root.fetch(Device_.assignedDeviceProfile, JoinType.LEFT);
            root.fetch(Device_.assignedVehicleNetworkProfile, JoinType.LEFT);
            root.fetch(Device_.assignedWifiProfile, JoinType.LEFT);
            criteriaQuery.orderBy(builder.asc(root.get(Device_.shortId)), builder.asc(root.get(Device_.id)));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    /**
     * Find by long device Id, fetching the related entities.
     * <p>
     * @param did
     * @return the Device
     */
    public Device find(String did)
    {
        return findByDid(did, true);
    }

    /**
     * Returns at most one device; long IDs are expected to be unique. With withJoins false,
     * associations are left to load lazily.
     */
    public Device findByDid(String did, boolean withJoins)
    {
        JpaCriteriaQuery<Device> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            if (withJoins)
            {
                root.fetch(Device_.assignedOperator, JoinType.LEFT);
                root.fetch(Device_.assignedDefaultOwner, JoinType.LEFT);
                root.fetch(Device_.preAssignOperator, JoinType.LEFT);
                root.fetch(Device_.location, JoinType.LEFT).fetch(AuditLocation_.basestation, JoinType.LEFT);
                root.fetch(Device_.silo, JoinType.LEFT);
                root.fetch(Device_.firmwareAutoUpgradeTarget, JoinType.LEFT);
                root.fetch(Device_.assignedDeviceProfile, JoinType.LEFT);
                root.fetch(Device_.assignedVehicleNetworkProfile, JoinType.LEFT);
                root.fetch(Device_.assignedWifiProfile, JoinType.LEFT);
            }

            predicates.add(builder.equal(root.get(Device_.longId), did));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Find all devices with a specified ID - true duplicates are very unlikely for long
     * IDs, but short IDs are very likely to be duplicated in practice.
     * <p>
     * @param displayId
     * @return a List of Devices
     */
    public List<Device> findByDisplayId(String displayId)
    {
        JpaCriteriaQuery<Device> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            JpaPredicate shortIdEqual = builder.equal(root.get(Device_.shortId), displayId);

            // Only exactly six hex characters are also tried against the long ID. For example
            // "0a1b2c" becomes the pattern "%0a:1b:2c", matching any long ID that ends that way.
            if (displayId.length() == 6 && displayId.matches("[a-fA-F0-9]*"))
            {
                // Given 6 hex characters, it could be the tail of a long ID with colons (":") omitted. Split into
                // separate elements because of potential leading zeroes.
                // Candidate match will contain a leading % for LIKE wildcard.
                String longIdPattern = "%" + displayId.substring(0, 2) + ":" + displayId.substring(2, 4) + ":" + displayId.substring(4, 6);
                predicates.add(builder.or(shortIdEqual,
                    builder.ilike(root.get(Device_.longId), longIdPattern)));
            } else
            {
                predicates.add(shortIdEqual);
            }
        });
        return findByCriteria(query);
    }

    /**
     * Finds all devices whose long Id or short Id matches the given pattern
     * (case-insensitive LIKE).
     * <p>
     * @param name string to match with either longId or shortId
     * @return a list of Devices
     */
    public List<Device> findByDisplayIdLike(String name)
    {
        // The name is used as the LIKE pattern as given, so callers must add their own %
        // wildcards.
        JpaCriteriaQuery<Device> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(builder.or(builder.ilike(root.get(Device_.longId), name),
                builder.ilike(root.get(Device_.shortId), name))));

        return findByCriteria(query);
    }

    /**
     * Finds all devices whose long Id is in the given list.
     * @param dids
     * @return a list of Devices
     */
    public List<Device> findAllByDid(List<String> dids)
    {
        JpaCriteriaQuery<Device> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
            predicates.add(root.get(Device_.longId).in(dids)));
        return findByCriteria(query);
    }

    /**
     * Zero is never returned because save() asserts a non-zero random ID. The loop repeats until a
     * value is found that no device row already uses.
     */
    public int newRandomId()
    {
        Random random = new Random();
        while (true)
        {
            int randomId = random.nextInt();
            if (randomId != 0)
            {
                // attempt to create a random number that does not exist inside the database
                Integer n = (Integer) createSQLQuery("select count(*) as n from device where random_id = :rid")
                    .addScalar("n", StandardBasicTypes.INTEGER)
                    .setParameter("rid", randomId, StandardBasicTypes.INTEGER)
                    .uniqueResult();
                if (n == 0)
                {
                    return randomId;
                }
            }
        }
    }

    /**
     * Tries the base first, then base-1, base-2 and so on until a short ID not in the table is
     * found. For example, if "cam" and "cam-1" exist, the result is "cam-2".
     */
    public String newShortId(String base)
    {
        Integer n;
        String shortId = base;
        int cnt = 0;

        do
        {
            if (cnt > 0)
            {
                shortId = base + "-" + cnt;
            }
            cnt++;

            // short id's need to be unique
            n = (Integer) createSQLQuery("select count(*) as n from device where short_id = :sid").addScalar("n", StandardBasicTypes.INTEGER).setParameter("sid", shortId, StandardBasicTypes.STRING).uniqueResult();
        } while (n != 0);

        return shortId;
    }

    @Override
    public void save(Device device)
    {
        // Only checked when assertions are enabled; otherwise a zero random ID is saved.
        assert(device.getRandomId() != 0);
        super.save(device);
    }

    public List<DeviceProfileFamily> getKnownDeviceFamilies()
    {
        JpaCriteriaQuery<AuditDeviceType> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            // Grouping by device type returns each stored type once. Several types can share a
            // family, so the returned families may repeat.
            criteriaQuery.groupBy(root.get(Device_.deviceType));
            criteriaQuery.select(root.get(Device_.deviceType));
        }, AuditDeviceType.class);

        List<AuditDeviceType> deviceTypes = find(query);

        // Filter for distinct elements.
        // Collect distinct DeviceProfileFamilies from distinct AuditDeviceTypes.
        return deviceTypes.stream()
            .distinct()
            .map(AuditDeviceType::getDeviceFamily)
            .collect(Collectors.toList());
    }

    /**
     * Count visible devices undocked and assigned in a specified time period
     * <p>
     * @param startDate
     * @param endDate
     * @return the number of devices undocked and assigned in the time period
     */
    public long findCountDevicesUndockedAssigned(Instant startDate, Instant endDate)
    {
        // The counted devices are the visible ones with at least one undock-assign audit event in
        // the range. BETWEEN includes both endpoints, and a device with several such events is
        // counted once.
        SQLQuery<Long> query = createSQLQuery("SELECT COUNT(*) FROM device d "
            + "WHERE d.id in "
            + "(SELECT al.affected_device_id FROM audit_log al "
            + "WHERE al.timestamp BETWEEN :startDate AND :endDate "
            + "AND al.event_type in (" + StringUtil.cList(UNDOCK_ASSIGN_EVENTS) + ")) "
            + "AND d.deleted = " + DeviceDeleted.VISIBLE.ordinal(), Long.class)
            .setParameter("startDate", startDate, StandardBasicTypes.INSTANT)
            .setParameter("endDate", endDate, StandardBasicTypes.INSTANT);

        return query.uniqueResult();
    }
}
