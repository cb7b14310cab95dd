/*
 * Regularly disables users who were made active by auto-provisioning or SSO, belong to an
 * auto-provisioning group named in the OAuth2 service mappings, and have not logged in recently
 * enough. start schedules a fixed-rate task on the given executor. Each run gathers the group
 * names and loads each group. It lists the group's enabled member users and checks each one's last
 * login in read-only contexts. For each stale user it removes the group and disables them, inside
 * a separate writable context that commits. stop cancels the task and shuts the executor down.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Will disable auto-provisioned users that belong to a given auto-provisioning group, and
 * that have not logged in for a period of time.
 */
public class AutoProvisioningUserDisablePoller {
    /**
     * Offered as a default for callers; the constructor uses whatever initialDelay it is given.
     */
    public static final Duration DEFAULT_INITIAL_DELAY = Duration.of(30, ChronoUnit.SECONDS);

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final Duration maxElapsedSinceLastLogin;
    private final Duration pollerFrequency;
    private final Duration initialDelay;
    private ScheduledExecutorService executorService;
    /**
     * Set only by start, so it stays null until then; stop accepts that null.
     */
    private Future task;

    AutoProvisioningUserDisablePoller(Logic logic, ScheduledExecutorService executor, Duration initialDelay, Duration maxLastLogin, Duration pollerFrequency) {
        this.logic = logic;
        this.maxElapsedSinceLastLogin = maxLastLogin;
        this.pollerFrequency = pollerFrequency;
        this.executorService = executor;
        this.initialDelay = initialDelay;
    }

    public void start() {
        // toSeconds truncates, so a 1500 ms frequency becomes a 1 second period, and anything
        // below one second becomes 0. scheduleAtFixedRate rejects a period of 0 with
        // IllegalArgumentException.
        task = executorService.scheduleAtFixedRate(pollingTask(), initialDelay.toSeconds(),  pollerFrequency.toSeconds(), TimeUnit.SECONDS);
        LOG.info("Poller will check every %s and disable auto-provisioned users not logged in for over %s", pollerFrequency, maxElapsedSinceLastLogin);
    }

    private Runnable pollingTask() {
        return  () -> {
            LOG.info("Run polling task for automatic disabling of auto-provisioned users");
            // scheduleAtFixedRate drops all later runs once a run throws. Catching here keeps the
            // poller alive after a failed run, although the rest of that run is skipped.
            try {
                getAutoProvisioningGroupNames().stream()
                        .map(this::getGroup)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .forEach(this::disableMembersIfRequired);
            } catch (Exception e) {
                LOG.error(e, "Error in polling task for automatic disabling of auto-provisioned users: %s", e.getMessage());
            }
        };
    }

    private List<String> getAutoProvisioningGroupNames() {
        // Names from every service mapping are merged into one list. A name found in two mappings
        // appears twice, so that group is processed twice in the same run.
        return logic.oAuth2Logic().getServiceMappings().values().stream()
                .map(service -> service.getAutoProvisioningGroupNames())
                .flatMap(Collection::stream)
                .toList();
    }

    public void stop() {
        Optional.ofNullable(task).ifPresent(t ->t.cancel(true));
        executorService.shutdownNow();
    }

    private Optional<PssUserOrGroup> getGroup(String name) {
        Optional<PssUserOrGroup> group;
        // The read-only context is closed right after the lookup, so the returned group is used
        // later outside any open context.
        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
           group = Optional.ofNullable(ctxt.db.pssUsersAndGroups.findByName(name, PssUserOrGroup.PssUserType.GROUP, false));
        }
        if (group.isPresent())
            LOG.info("Retrieved auto-provision group %s", group.get().getUsername());
        else LOG.warn("Unable to retrieve auto provision group %s", name);
        return group;
    }

    private void disableMembersIfRequired(PssUserOrGroup group) {
        // Each user gets its own read-only check and its own writable update, so one user's
        // failure does not roll back the others.
        getAllEnabledUsersForGroup(group).stream()
                .filter(this::hasNotLoggedInForAWhile)
                .forEach(user -> disableAndRemove(user, group));
    }

    private List<PssUserOrGroup> getAllEnabledUsersForGroup(PssUserOrGroup group) {
        LinkedList<PssUserOrGroup> users = new LinkedList<>();
        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The DAO filter already leaves out disabled, deleted and non-auto-provisioned
            // entries. The stream then keeps only users, not nested groups, that carry one of the
            // three origin flags.
            ctxt.db.pssUsersAndGroups.findAllWithNoJoins(
                            new PssUserOrGroupDao.UserFilter()
                                    .parentGroup(group.getId(), true)
                                    .includeDisabled(false)
                                    .includeDeleted(false)
                                    .fromAutoProvisioning())
                    .stream()
                    .filter(PssUserOrGroup::isUser)
                    .filter(this::activeDueToAutoProvisioning)
                    .forEach(users::add);
        }
        return users;
    }

    private boolean hasNotLoggedInForAWhile(PssUserOrGroup user) {
        // Example: with maxElapsedSinceLastLogin of 30 days (2,592,000 seconds), the cutoff is now
        // minus those seconds. toIntExact throws ArithmeticException above Integer.MAX_VALUE
        // seconds; the polling task's catch handles it, and that run stops there.
        if (!user.isUser()) return false;
        final Date earliestPermissibleLogin = DateUtil.nSecondsBefore(DateUtil.getNow(), Math.toIntExact(maxElapsedSinceLastLogin.toSeconds()), TimeZone.getDefault(), Locale.getDefault());
        boolean result;
        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // A user with no stats row is left enabled. A stats row without a last login date
            // counts as stale, so a user who never logged in is disabled.
            result = Optional.ofNullable(ctxt.db.pssUserStats.get(user))
                    .map(s -> s.getLastLoginDate() == null || DateUtil.isBefore(s.getLastLoginDate(), earliestPermissibleLogin))
                    .orElse(false);
        }
        LOG.info("%s disable auto provisioned user %s", result? "Will" : "Will not", user.getUsername());
        return result;
    }

    private boolean activeDueToAutoProvisioning(PssUserOrGroup user) {
        return user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_provisioned)
                || user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso)
                || user.hasOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
    }

    private void disableAndRemove(PssUserOrGroup userToUpdate, PssUserOrGroup groupToRemove) {
        // This uses a writable context and reloads the user in it, because the object passed in
        // came from a read-only context that is already closed.
        try (final PssHibernateThreadContext ctxt = logic.getContext()) {
            final PssUserOrGroup user = ctxt.db.pssUsersAndGroups.get(userToUpdate);
            // The group membership is removed even for a deleted user; only users that are not
            // deleted are moved to DISABLED.
            user.getUserGroups().remove(groupToRemove);
            if (!user.isDeleted()) user.updateState(PssUserOrGroup.PssUserState.DISABLED);
            // Only the re-enabled-by-SSO flag is cleared; the auto_provisioned and
            // auto_resurrected_by_sso flags are left as they are.
            user.removeOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
            ctxt.db.pssUsersAndGroups.update(user);
            ctxt.commit();
            LOG.info("Disabled user due to inactivity: %s", user.getUsername());
        } catch (Exception e) {
            LOG.error(e, "Error trying to disable user %s: %s", userToUpdate.getUsername(), e.getMessage());
        }
    }
}
