/*
 * Serves two notification endpoints: one attaches a live notification-count subscription to a
 * client's feed, and the other clears one notification type for the logged-in user. The nested
 * subscription fixes the visit's user and per-category visibility flags at construction. It loads
 * the current notification lists on its first createEvent call, then keeps them in step through
 * listener callbacks for videos, incidents, exports, imports, redactions, licence expiry, app
 * warnings, cleared notifications and device escalations. Each callback that alters state sets the
 * shared changed flag and calls triggerEvent. createEvent then turns the held lists and counters
 * into a NotificationStatus of counts and resets the flag, returning null while nothing has
 * changed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.notification.NotificationType;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.NotificationAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SynchronizedMultiList;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Controller;

@Controller
@Path("/notifications")
@Tag(name = "Notifications")
@Hidden
@SecurityRequirements({
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest") })
@PssPermissionRequired
public class NotificationsResource extends PssRootResource {

    // POST count/subscribe builds a NotificationSubscription bound to the feed named by
    // data.feedId and to the current visit, registers it with that feed's controller, and returns
    // the new subscription's id in the response.
    @POST
    @Path("count/subscribe")
    @HideInWadl
    public CreateSubscriptionResponseAdto notificationStatusSubscribe(CreateSubscriptionRequestAdto data) {
        // A missing request body ends the call with the noData() exception before any feed lookup
        // or subscription is created.
        if (data == null) throw noData();
        FeedController controller = getFeedController(data.feedId);
        // The subscription reads the visit's user and permissions once, here, so the visibility
        // flags it holds stay as they were at subscribe time for its whole life.
        NotificationSubscription subscription = new NotificationSubscription(controller, getLogic(), getVisit());
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // POST clear-notification forwards the logged-in user and notification.type to the
    // notification logic. For a visit with no logged-in user it returns without doing anything.
    @POST
    @Path("clear-notification")
    @HideInWadl
    public void clearNotification (NotificationAdto notification) {
        PssLoggedInUser loggedInUser = getVisit().getLoggedInUser();
        if (loggedInUser == null) return;
        // The subscription's clearNotification listener method further down takes this same user
        // and type pair and empties the matching list.
        getLogic().notificationLogic().clearNotification(loggedInUser.getPssUser(), notification.type);
    }

    // Per-feed subscriber that holds, for one logged-in user, the notification entries for each
    // category as item-id to user-id multi-lists, plus licence and app warning counters and the
    // escalated devices. createEvent reads this state and the listener callbacks update it. Any
    // callback that changes something sets changed and calls triggerEvent so that the next
    // createEvent sends fresh counts.
    static class NotificationSubscription extends FeedLogicSubscription implements
        PssServerListener.VideoNotificationCountListener,
        PssServerListener.IncidentNotificationCountListener,
        PssServerListener.ExportNotificationCounterListener,
        PssServerListener.ImportNotificationCounterListener,
        PssServerListener.GlobalLicenceExpiryStateListener,
        PssServerListener.AppWarningNotificationCounterListener,
        PssServerListener.RedactionNotificationListener,
        PssServerListener.NotificationListener,
        PssServerListener.DeviceEscalationListener {
        /**
         * Cap passed both to getUserNotificationData on a full reload and to canBeAddedTo before
         * each incremental update, so the same figure bounds the initial load and the live updates
         * of every list.
         */
        private static final int MAX = 100;
        private final Logic logic;
        private final PssLoggedInUser loggedInUser;

        /**
         * true if notifications should be re-queried when createEvent() is called for this subscription.
         * initialised so that the first createEvent() call forces a notification query
         */
        private boolean query = true;
        /**
         * 'true' if the contents of one or more notifications has changed. If true, we will trigger a feed push event on
         * the next call to createEvent (if createEvent is not triggered, changed will remain as true until the next
         * call)
         */
        private boolean changed = false;
        // notifications (item id -> user id):
        private SynchronizedMultiList<Long, Long> videoToUserShareId;
        /**
         * The constructor sets every list to an empty SynchronizedMultiList. A category the user
         * may not see is never reloaded, so its list stays empty and its count is reported as 0.
         */
        private SynchronizedMultiList<Long, Long> videoToUserOwnerId;
        private SynchronizedMultiList<Long, Long> incidentToUserShareId;
        private SynchronizedMultiList<Long, Long> incidentToUserOwnerId;
        private SynchronizedMultiList<Long, Long> videoDownloadedToUserOwnerId;
        /**
         * Completed and failed exports use separate lists because updateExportNotificationCount
         * routes each job by its final state, SUCCEEDED or FAILED.
         */
        private SynchronizedMultiList<Long, Long> completedExportsToUserOwnerId;
        private SynchronizedMultiList<Long, Long> failedExportsToUserOwnerId;
        private SynchronizedMultiList<Long, Long> completedImportsToUserOwnerId;
        /**
         * The three redaction lists match the READY, REDACTED and error project statuses handled
         * in updateRedactionNotificationCount.
         */
        private SynchronizedMultiList<Long, Long> readyRedactionsToUserOwnerId;
        private SynchronizedMultiList<Long, Long> completeRedactionsToUserOwnerId;
        private SynchronizedMultiList<Long, Long> errorRedactionProjectsToUserOwnerId;
        /**
         * Either 0 or 1. It is set to 1 while the global licence expiry state reports expiring
         * soon, and it is passed through unchanged as licenceWarningCount.
         */
        private int licenceWarningCount;
        /**
         * Copied as-is from the app monitor's warning count on reload and on each app-warning
         * callback.
         */
        private int appWarningCount;
        // constant values
        private final boolean canSeeVideoShared ;
        private final boolean canSeeVideoOwned;
        private final boolean canSeeIncidentShared;
        private final boolean canSeeIncidentOwned;
        private final boolean canSeeVideosDownloaded;
        private final boolean canSeeExportOutcome;
        private final boolean canSeeCompletedImports;
        private final boolean canSeeLicenceExpiry;
        private final boolean canSeeSystemStatus;
        private final boolean canSeeRedactions;
        private final boolean canSeeEscalations;
        /**
         * Null when the user lacks the escalation permission. Every method that uses it runs only
         * when canSeeEscalations is true.
         */
        private final DeviceStatusFilter escalationDeviceStatusFilter;
        //extra data for escalations
        private List<DeviceController> escalatedDevices;


        /**
         * Captures the visit's user, which may be null, and works out every visibility flag once.
         * The lists start empty and are filled by the first createEvent, because query starts as
         * true.
         */
        public NotificationSubscription(FeedController feed, Logic logic, PssVisit pssVisit) {
            super(feed);
            InitSettings initSettings = logic.getInitSettings();
            this.logic = logic;
            this.loggedInUser = pssVisit.getLoggedInUser();
            this.videoToUserShareId = new SynchronizedMultiList<>();
            this.videoToUserOwnerId = new SynchronizedMultiList<>();
            this.incidentToUserShareId = new SynchronizedMultiList<>();
            this.incidentToUserOwnerId = new SynchronizedMultiList<>();
            this.videoDownloadedToUserOwnerId = new SynchronizedMultiList<>();
            this.completedExportsToUserOwnerId = new SynchronizedMultiList<>();
            this.failedExportsToUserOwnerId = new SynchronizedMultiList<>();
            this.completedImportsToUserOwnerId = new SynchronizedMultiList<>();
            this.readyRedactionsToUserOwnerId = new SynchronizedMultiList<>();
            this.completeRedactionsToUserOwnerId = new SynchronizedMultiList<>();
            this.errorRedactionProjectsToUserOwnerId = new SynchronizedMultiList<>();
            // Most flags need both the visit's dashboard permission and the matching init-settings
            // switch. For example, a user with DASHBOARD_NOTIFICATION_VIDEO_SHARE still sees no
            // share count if getShowMediaSharedNotification is false.
            canSeeVideoShared = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_VIDEO_SHARE)
                    && initSettings.getShowMediaSharedNotification();
            canSeeVideoOwned = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP)
                    && initSettings.getShowMediaOwnerChangedNotification();
            canSeeIncidentShared = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_SHARE)
                    && initSettings.getShowIncidentSharedNotification();
            canSeeIncidentOwned = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP)
                    && initSettings.getShowIncidentOwnerChangedNotification();
            canSeeVideosDownloaded = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED)
                    && initSettings.getShowMediaDownloadedNotification();
            canSeeExportOutcome = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS)
                    && initSettings.getShowCompletedExportsNotification();
            canSeeCompletedImports = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS)
                    && initSettings.getShowCompletedImportsNotification();
            canSeeLicenceExpiry = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_LICENCE_WARNING)
                    && initSettings.getShowLicenceExpirationWarningNotification();
            canSeeSystemStatus = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_APPLICATION_WARNING)
                    && initSettings.getShowAppWarningNotification();
            // Redactions follow a different rule. They need the settings switch, a configured
            // redaction logic, and any one of the three INCIDENTCLIP_REDACT permissions, rather
            // than a dashboard notification permission.
            canSeeRedactions = initSettings.getShowRedactionNotification()
                    && logic.calipsaRedactionLogic().isConfigured() && (
                    pssVisit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_NEW) ||
                    pssVisit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_EXISTING) ||
                    pssVisit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_CLONED)
            );
            // Escalations depend on the permission alone, with no init-settings switch.
            canSeeEscalations = pssVisit.hasPermission(PssPermission.DASHBOARD_NOTIFICATION_ESCALATIONS);
            if (canSeeEscalations) {
                // The filter selects devices of any type, limits them to the visibility the visit
                // is permitted through DevicesResource, and keeps only escalated devices.
                // updateEscalationStatus passes it to findDevices.
                escalationDeviceStatusFilter = new DeviceStatusFilter(null, DeviceStatusFilter.DeviceType.ANY);
                escalationDeviceStatusFilter.deviceVisibility = DevicesResource.getPermittedDeviceVisibility(
                    pssVisit, null, false, false, true
                , false, false, false
                );
                escalationDeviceStatusFilter.escalated = Boolean.TRUE;
            } else {
                escalationDeviceStatusFilter = null;
            }
        }

        /**
         * Called by the feed to build this subscriber's next event. Example: on the first call
         * query is true, so doUpdate reloads everything and sets changed, and a status is
         * returned. On a later call with no callbacks in between, changed is false and null is
         * returned.
         */
        @Override
        public FeedEventAdto createEvent() {
            // With no logged-in user there is nothing to count, so every call returns null and the
            // lists are never loaded.
            if (loggedInUser == null) {
                return null;
            }
            PssUserOrGroup authenticatedUser = this.loggedInUser.getPssUser();
            if (this.query) {
                doUpdate(authenticatedUser);
            }
            // No shown code sets query back to true, so the full reload happens at most once per
            // subscription. After that, only the listener callbacks change the state.
            this.query = false;
            FeedEventAdto.NotificationStatus status;
            // The changed flag is read, and reset inside getNotificationStatus, under the
            // subscription's monitor, so the check and the reset happen as one step.
            synchronized (this) {
                status = (this.changed) ? getNotificationStatus(authenticatedUser) : null;
            }
            return status;
        }

        /**
         * Full reload for the categories the user may see. The stats come from initialiseUserStats
         * when there is a user and are null otherwise, and each update method receives them.
         */
        private void doUpdate(PssUserOrGroup authenticatedUser) {
            PssUserStats stats = authenticatedUser != null ?
                    logic.notificationLogic().initialiseUserStats(authenticatedUser) : null;
            updateForVideos(stats);
            updateForIncidents(stats);
            updateForDownloadedVideos(stats);
            updateForExports(stats);
            updateForImports(stats);
            updateForRedactions(stats);
            updateForLicence();
            updateForSystemStatus();
            updateEscalations();
            // Setting changed after the reload makes the first createEvent always send a status,
            // even when every count is zero.
            this.changed = true;
        }

        /**
         * Replaces each visible video list wholesale with up to MAX entries from the notification
         * logic, wrapped through SynchronizedMultiList.synch. Lists for categories the user cannot
         * see are left as they were.
         */
        private void updateForVideos(PssUserStats stats) {
            if (canSeeVideoShared) {
                this.videoToUserShareId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.SHARED_VIDEO, MAX )
                );
            }
            if (canSeeVideoOwned) {
                this.videoToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.OWNER_VIDEO_CHANGED, MAX )
                );
            }
        }

        /**
         * Same pattern as the video reload, for incident share and incident ownership
         * notifications.
         */
        private void updateForIncidents(PssUserStats stats) {
            if (canSeeIncidentShared) {
                this.incidentToUserShareId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.SHARED_INCIDENT, MAX )
                );
            }
            if (canSeeIncidentOwned) {
                this.incidentToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.OWNER_INCIDENT_CHANGED, MAX )
                );
            }
        }

        /**
         * Reloads the downloaded-video list only when downloaded-video notifications are visible.
         */
        private void updateForDownloadedVideos(PssUserStats stats) {
            if (canSeeVideosDownloaded) {
                this.videoDownloadedToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.RECORDED_VIDEO_DOWNLOADED, MAX )
                );
            }
        }

        /**
         * A single flag gates both export lists, so completed and failed exports are reloaded
         * together or not at all.
         */
        private void updateForExports(PssUserStats stats) {
            if (canSeeExportOutcome) {
                this.completedExportsToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.COMPLETED_EXPORTS, MAX )
                );
                this.failedExportsToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.FAILED_EXPORTS, MAX )
                );
            }
        }

        /**
         * Reloads completed import entries only when that category is visible.
         */
        private void updateForImports(PssUserStats stats) {
            if (canSeeCompletedImports) {
                this.completedImportsToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.COMPLETED_IMPORTS, MAX )
                );
            }
        }

        /**
         * Reloads all three redaction lists together under the single canSeeRedactions flag.
         */
        private void updateForRedactions(PssUserStats stats) {
            if (canSeeRedactions) {
                this.readyRedactionsToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.REDACT_READY, MAX )
                );
                this.completeRedactionsToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.COMPLETED_REDACTION, MAX)
                );
                this.errorRedactionProjectsToUserOwnerId = SynchronizedMultiList.synch(
                        logic.notificationLogic().getUserNotificationData(stats,
                                NotificationType.ERROR_REDACTION, MAX)
                );
            }
        }

        /**
         * Converts the global expiry state to the 0/1 counter that getNotificationStatus reports.
         */
        private void updateForLicence() {
            if (canSeeLicenceExpiry) {
                GlobalLicenceExpiryState state = logic.licenceLogic().getGlobalLicenceExpiryState();
                licenceWarningCount = state.expiryState.isExpiringSoon() ? 1 : 0;
            }
        }

        private void updateForSystemStatus() {
            if (canSeeSystemStatus) {
                // Takes the monitor's current count as is. The same read is repeated whenever
                // updateAppWarningNotificationCount fires.
                appWarningCount = logic.getAppMonitor().getWarningCount();
            }
        }
        /**
         * Refreshes escalatedDevices only for users allowed to see escalations, so
         * escalatedDevices stays null otherwise.
         */
        private void updateEscalations() {
            if (canSeeEscalations) {
                updateEscalationStatus();
            }
        }

        /**
         * Builds the outgoing counts from the size of each list and the two counters, adds the
         * escalation details, and computes the total. It must run under the monitor taken in
         * createEvent, because it resets changed.
         */
        private FeedEventAdto.NotificationStatus getNotificationStatus(PssUserOrGroup authenticatedUser) {
            NotificationAdto notifications = new NotificationAdto();
            notifications.videoShareCount = videoToUserShareId.valuesSize();
            notifications.videoOwnerCount = videoToUserOwnerId.valuesSize();
            notifications.incidentShareCount = incidentToUserShareId.valuesSize();
            notifications.incidentOwnerCount = incidentToUserOwnerId.valuesSize();
            notifications.videoDownloadedCount = videoDownloadedToUserOwnerId.valuesSize();
            notifications.completeExportsCount = completedExportsToUserOwnerId.valuesSize();
            notifications.failedExportsCount = failedExportsToUserOwnerId.valuesSize();
            notifications.completeImportsCount = completedImportsToUserOwnerId.valuesSize();
            notifications.incidentReadyRedactCount = readyRedactionsToUserOwnerId.valuesSize();
            notifications.incidentRedactionCompleteCount = completeRedactionsToUserOwnerId.valuesSize();
            notifications.incidentRedactionErrorCount = errorRedactionProjectsToUserOwnerId.valuesSize();
            notifications.licenceWarningCount = licenceWarningCount;
            notifications.appWarningCount = appWarningCount;
            // Example: with no escalated devices, no escalation fields are set. With exactly one,
            // its display id, did and assigned operator (if any) are sent. With two or more, only
            // multipleEscalatedDevices is set to true.
            if (escalatedDevices != null && !escalatedDevices.isEmpty()) {
                if (escalatedDevices.size() == 1) {
                    var device = escalatedDevices.get(0);
                    PssUserOrGroup operator = device.getAssignedOperator();
                    notifications.escalatedDeviceName = device.getDisplayId();
                    notifications.escalatedDeviceDid = device.getDid();
                    if (operator != null) {
                        notifications.escalatedDeviceOperatorName = UserNameAdto.convert(operator);
                    }
                } else {
                    notifications.multipleEscalatedDevices = true;
                }
            }
            // computeTotalCount runs after every count field has been set, so the total covers all
            // of them.
            notifications.computeTotalCount();
            // the last import acknowledgement time is sent along with the counts
            PssUserStats stats = Optional.ofNullable(authenticatedUser.getStats())
                    .orElse(logic.notificationLogic().initialiseUserStats(authenticatedUser));
            notifications.lastImportAwkTime = stats.getLastImportAckTime();
            // Resetting the flag here is what makes createEvent return null until some callback
            // reports a change again.
            this.changed = false;
            return new FeedEventAdto.NotificationStatus(notifications);
        }

        /**
         * Listener for video share and ownership changes. It updates two independent sections,
         * shares then ownership, and each section runs only when its category is visible and
         * canBeAddedTo(MAX) holds for its list, removals included.
         */
        @Override
        public void updateVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner,
                                                 PssUserOrGroup previousOwner, Collection<PssUserOrGroup> addShares,
                                                 Collection<PssUserOrGroup> removeShares, boolean isDeleted) {
            if (loggedInUser == null) {
                return;
            }
            boolean triggerEvent = false;
            /*
             * Video Shared
             * ============
             * If we can see shares, and there is still room to add a share, handle notifications. First, if the video
             * has been deleted, clear the current user's share notification (if such a notification exists). Otherwise
             * for each 'shared' user, if it is the current user, add a notification. Furthermore for each unshared user,
             * if there was a notification for that user clear it.
             */
            if (canSeeVideoShared && videoToUserShareId.canBeAddedTo(MAX)) {
                // A deleted video drops every entry stored under its id, whatever user id the
                // entries hold.
                if (isDeleted) {
                    if (videoToUserShareId.containsKey(videoFile.getId())) {
                        videoToUserShareId.remove(videoFile.getId());
                        triggerEvent = true;
                    }
                } else {
                    if (addShares != null) {
                        // handling added shares
                        for (PssUserOrGroup newUser : addShares) {
                            // Only shares addressed to this subscription's principal are recorded.
                            // Shares to other users or groups are ignored, and an event is raised
                            // only when add returns true.
                            if (this.loggedInUser.principalMatches(newUser)) {
                                if (videoToUserShareId.add(
                                        videoFile.getId(), newUser.getId()
                                )) {
                                    triggerEvent = true;
                                }
                            }
                        }
                    }
                    if (removeShares != null) {
                        // Handling removed shares
                        for (PssUserOrGroup removeUser : removeShares) {
                            // A removed share clears an entry only if that exact video and user
                            // pair is held, so unsharing from another user leaves the count
                            // unchanged.
                            if (videoToUserShareId.contains(videoFile.getId(), removeUser.getId())) {
                                videoToUserShareId.remove(videoFile.getId(), removeUser.getId());
                                triggerEvent = true;
                            }
                        }
                    }
                }
                // The share section raises its event before the owner section runs, so a change in
                // both sections can produce two triggerEvent calls.
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
            /*
             * Owner updated
             * =============
             * Similar to video shares, just treat the 'old' owner as an 'unshared' user and the 'new' owner as a 'shared'
             * user.
             */
            if (canSeeVideoOwned && videoToUserOwnerId.canBeAddedTo(MAX)) {
                // Handle deletion:
                if (isDeleted) {
                    // On deletion the ownership entries for this video are dropped in the same way
                    // as the share entries.
                    if (videoToUserOwnerId.containsKey(videoFile.getId())) {
                        videoToUserOwnerId.remove(videoFile.getId());
                        triggerEvent = true;
                    }
                } else if (owner != null) {
                    PssUserOrGroup unOwner = previousOwner;
                    // Example: previousOwner A and owner B, where B is this user. If (video 7, A)
                    // is held, it is removed and (7, B) is added, and an event is raised. If it is
                    // not held, (7, B) is added and an event is raised only if add returns true.
                    if (unOwner != null && !ObjectUtil.areEqual(owner.getId(), unOwner.getId())) {
                        if (videoToUserOwnerId.contains(videoFile.getId(), unOwner.getId())) {
                            videoToUserOwnerId.remove(videoFile.getId(), unOwner.getId());
                            if (this.loggedInUser.principalMatches(owner)) {
                                videoToUserOwnerId.add(videoFile.getId(), owner.getId());
                            }
                            triggerEvent = true;
                        } else {
                            if (this.loggedInUser.principalMatches(owner)) {
                                if (videoToUserOwnerId.add(
                                        videoFile.getId(), owner.getId()
                                )) {
                                    triggerEvent = true;
                                }
                            }
                        }
                    } else if (this.loggedInUser.principalMatches(owner)) {
                        if (videoToUserOwnerId.add(videoFile.getId(), owner.getId())) triggerEvent = true;
                    }
                }
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
        }

        /**
         * Listener for downloaded videos. A deletion drops every entry for the video. Otherwise an
         * entry is added only when the owner is this subscription's principal.
         */
        @Override
        public void updateDownloadedVideoNotificationCount(VideoFile videoFile, PssUserOrGroup owner, boolean isDeleted){
            if (loggedInUser == null) {
                return;
            }
            boolean triggerEvent = false;
            // When canBeAddedTo(MAX) fails, the whole update is skipped, deletions included.
            if (canSeeVideosDownloaded && videoDownloadedToUserOwnerId.canBeAddedTo(MAX)) {
                if (isDeleted) {
                    if (videoDownloadedToUserOwnerId.containsKey(videoFile.getId())) {
                        videoDownloadedToUserOwnerId.remove(videoFile.getId());
                        triggerEvent = true;
                    }
                } else if (owner != null) {
                    if (this.loggedInUser.principalMatches(owner)) {
                        if (videoDownloadedToUserOwnerId.add(
                                videoFile.getId(), owner.getId()
                        )) {
                            triggerEvent = true;
                        }
                    }
                }
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
        }

        /**
         * Listener for incident share and ownership changes. Its logic mirrors
         * updateVideoNotificationCount, keyed by incident id instead of video id.
         */
        @Override
        public void updateIncidentNotificationCount(Incident incident, PssUserOrGroup owner,
                                                    PssUserOrGroup previousOwner, Collection<PssUserOrGroup> addShares,
                                                    Collection<PssUserOrGroup> removeShares, boolean isDeleted) {
            if (loggedInUser == null) {
                return;
            }
            boolean triggerEvent = false;
            /*
             * Incident Shared
             * ==============
             * If we can see shares, and there is still room to add a share, handle notifications. First, if the incident
             * has been deleted, clear the current user's share notification (if such a notification exists). Otherwise
             * for each 'shared' user, if it is the current user, add a notification. Furthermore for each unshared user,
             * if there was a notification for that user clear it.
             */
            if (canSeeIncidentShared && incidentToUserShareId.canBeAddedTo(MAX)) {
                if (isDeleted) {
                    if (incidentToUserShareId.containsKey(incident.getId())) {
                        incidentToUserShareId.remove(incident.getId());
                        triggerEvent = true;
                    }
                } else {
                    if (addShares != null) {
                        // handling added shares
                        for (PssUserOrGroup newUser : addShares) {
                            if (this.loggedInUser.principalMatches(newUser)) {
                                if (incidentToUserShareId.add(
                                    incident.getId(), newUser.getId()
                                )) {
                                    triggerEvent = true;
                                }
                            }
                        }
                    }
                    if (removeShares != null) {
                        // Handling removed shares
                        for (PssUserOrGroup removeUser : removeShares) {
                            if (incidentToUserShareId.contains(incident.getId(), removeUser.getId())) {
                                incidentToUserShareId.remove(incident.getId(), removeUser.getId());
                                triggerEvent = true;
                            }
                        }
                    }
                }
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
            /*
             * Owner updated
             * =============
             * Similar to incident shares, just treat the 'old' owner as an 'unshared' user and the 'new' owner as a 'shared'
             * user.
             */
            if (canSeeIncidentOwned && incidentToUserOwnerId.canBeAddedTo(MAX)) {
                // Handle deletion:
                if (isDeleted) {
                    if (incidentToUserOwnerId.containsKey(incident.getId())) {
                        incidentToUserOwnerId.remove(incident.getId());
                        triggerEvent = true;
                    }
                } else if (owner != null) {
                    PssUserOrGroup unOwner = previousOwner;
                    // Same owner transfer rules as for videos. Example: for incident 3 moving from
                    // A to this user B, (3, A) is replaced by (3, B) when held, and otherwise (3,
                    // B) is added.
                    if (unOwner != null && !ObjectUtil.areEqual(owner.getId(), unOwner.getId())){
                        if (incidentToUserOwnerId.contains(incident.getId(), unOwner.getId())) {
                            incidentToUserOwnerId.remove(incident.getId(), unOwner.getId());
                            if (this.loggedInUser.principalMatches(owner)) {
                                incidentToUserOwnerId.add(incident.getId(), owner.getId());
                            }
                            triggerEvent = true;
                        } else {
                            if (this.loggedInUser.principalMatches(owner)) {
                                if (incidentToUserOwnerId.add(
                                        incident.getId(), owner.getId()
                                )) {
                                    triggerEvent = true;
                                }
                            }
                        }
                    } else if (this.loggedInUser.principalMatches(owner)) {
                        if (incidentToUserOwnerId.add(incident.getId(), owner.getId())) triggerEvent = true;
                    }
                }
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
        }

        /**
         * Listener for export jobs. Only jobs whose state is SUCCEEDED or FAILED, and which have
         * an owner, touch a list. Jobs in any other state leave everything unchanged and raise no
         * event.
         */
        @Override
        public void updateExportNotificationCount(ExportJob job, boolean isDeleted) {
            if (loggedInUser == null) {
                return;
            }
            // Update notifications for this job.
            PssUserOrGroup owner = job.getOwner();
            if (canSeeExportOutcome) {
                boolean shouldTriggerEvent = false;
                // The state picks the list. The canBeAddedTo check then decides whether that list
                // can be updated; a full completed list does not send a SUCCEEDED job to the
                // failed branch, because the state check fails there.
                if (completedExportsToUserOwnerId.canBeAddedTo(MAX)
                        && owner != null
                        && ExportJob.ExportJobState.SUCCEEDED.equals(job.getState())) {
                    shouldTriggerEvent = handleCompletedEport(job, isDeleted, owner);
                } else if (failedExportsToUserOwnerId.canBeAddedTo(MAX)
                        && owner != null
                        && ExportJob.ExportJobState.FAILED.equals(job.getState())) {
                    shouldTriggerEvent = handleFailedExport(job, isDeleted, owner);
                }
                if (shouldTriggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
        }

        /**
         * Returns true when the state changed. For a live job that is when add returns true for
         * this user. For a deleted job it is when the exact job and owner pair was held and has
         * been removed.
         */
        private boolean handleCompletedEport(ExportJob job, boolean isDeleted, PssUserOrGroup owner) {
            if (!isDeleted) {
                return this.loggedInUser.principalMatches(owner)
                        && completedExportsToUserOwnerId.add(job.getId(), owner.getId());
            } else if (completedExportsToUserOwnerId.contains(job.getId(), owner.getId())) {
                completedExportsToUserOwnerId.remove(job.getId(), owner.getId());
                return true;
            }
            return false;
        }

        /**
         * Same contract as handleCompletedEport, applied to the failed-exports list.
         */
        private boolean handleFailedExport(ExportJob job, boolean isDeleted, PssUserOrGroup owner) {
            if (!isDeleted) {
                return this.loggedInUser.principalMatches(owner)
                        && failedExportsToUserOwnerId.add(job.getId(), owner.getId());
            } else if (failedExportsToUserOwnerId.contains(job.getId(), owner.getId())) {
                failedExportsToUserOwnerId.remove(job.getId(), owner.getId());
                return true;
            }
            return false;
        }

        /**
         * Listener for import jobs. Owned jobs are added when the owner is this user, and removed
         * on deletion only if the exact job and owner pair is held.
         */
        @Override
        public void updateImportNotificationCount(ImportJob job, boolean isDeleted) {
            if (loggedInUser == null) {
                return;
            }
            boolean triggerEvent = false;
            // Update notifications for this job.
            PssUserOrGroup owner = job.getOwner();
            // All three conditions must hold, so an import with no owner or a full list is ignored
            // entirely.
            if (canSeeCompletedImports && completedImportsToUserOwnerId.canBeAddedTo(MAX) && owner != null) {
                if (!isDeleted) {
                    if (this.loggedInUser.principalMatches(owner)) {
                        if (completedImportsToUserOwnerId.add(job.getId(), owner.getId())) triggerEvent = true;
                    }
                } else if (completedImportsToUserOwnerId.contains(job.getId(), owner.getId())) {
                    completedImportsToUserOwnerId.remove(job.getId(), owner.getId());
                    triggerEvent = true;
                }
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }

        }

        /**
         * Listener for redaction projects. A DELETED status removes the project from all three
         * lists. Otherwise the status decides which list, if any, receives the project for the
         * current owner.
         */
        @Override
        public void updateRedactionNotificationCount(RedactionProject redaction) {
            if (loggedInUser == null) {
                return;
            }
            boolean triggerEvent = false;
            // Update notifications for this project.
            PssUserOrGroup owner = redaction.getOwner();
            if (canSeeRedactions) {
                ProjectStatus status = redaction.getProjectStatus();
                // A project can only be held in the lists under its owner's id, so each removal is
                // keyed by the project id and owner id pair.
                if (status == ProjectStatus.DELETED) {
                    if (readyRedactionsToUserOwnerId.contains(redaction.getId(), owner.getId())) {
                        readyRedactionsToUserOwnerId.remove(redaction.getId(), owner.getId());
                        triggerEvent = true;
                    }
                    if (completeRedactionsToUserOwnerId.contains(redaction.getId(), owner.getId())) {
                        completeRedactionsToUserOwnerId.remove(redaction.getId(), owner.getId());
                        triggerEvent = true;
                    }
                    if (errorRedactionProjectsToUserOwnerId.contains(redaction.getId(), owner.getId())) {
                        errorRedactionProjectsToUserOwnerId.remove(redaction.getId(), owner.getId());
                        triggerEvent = true;
                    }
                }
                // A DELETED status matches none of the checks below, so deletion never adds an
                // entry.
                if (owner != null && this.loggedInUser.principalMatches(owner)) {
                    if (status == ProjectStatus.READY && readyRedactionsToUserOwnerId.canBeAddedTo(MAX)) {
                        if (readyRedactionsToUserOwnerId.add(redaction.getId(), owner.getId())) {
                            triggerEvent = true;
                        }
                    }
                    if (status == ProjectStatus.REDACTED && completeRedactionsToUserOwnerId.canBeAddedTo(MAX)) {
                        if (completeRedactionsToUserOwnerId.add(redaction.getId(), owner.getId())) {
                            triggerEvent = true;
                        }
                    }
                    // Both analysis and export errors are counted in the single error list.
                    // Example: a project this user owns with status EXPORT_ERROR adds (id, owner)
                    // to errorRedactionProjectsToUserOwnerId.
                    if (status == ProjectStatus.ANALYSIS_ERROR || status == ProjectStatus.EXPORT_ERROR) {
                        if (errorRedactionProjectsToUserOwnerId.canBeAddedTo(MAX)) {
                            if (errorRedactionProjectsToUserOwnerId.add(redaction.getId(), owner.getId())) {
                                triggerEvent = true;
                            }
                        }
                    }
                }
                if (triggerEvent) {
                    this.changed = true;
                    triggerEvent();
                }
            }
        }

        /**
         * Sets the counter from the new state and always raises an event when the category is
         * visible, even if the counter value stays the same.
         */
        @Override
        public void globalLicenceExpiryStateChanged(GlobalLicenceExpiryState state) {
            if (!canSeeLicenceExpiry) return;
            if (state.expiryState.isExpiringSoon()) {
                licenceWarningCount = 1;
            } else {
                licenceWarningCount = 0;
            }
            this.changed = true;
            triggerEvent();
        }

        /**
         * Re-reads the monitor's count instead of receiving it as an argument, and always signals
         * a change when the category is visible.
         */
        @Override
        public void updateAppWarningNotificationCount() {
            if (canSeeSystemStatus) {
                appWarningCount = logic.getAppMonitor().getWarningCount();
                this.changed = true;
                triggerEvent();
            }
        }

        /**
         * Reacts only when the user passed in equals this subscription's user, compared with
         * Objects.equals. The matching type's whole list is then emptied, and an event is raised
         * only if that list held entries.
         */
        @Override
        public void clearNotification(PssUserOrGroup user, NotificationType type) {
            if (loggedInUser == null) return;
            boolean triggerEvent = false;
            if (Objects.equals(user, loggedInUser.getPssUser())) {
                // Only the eleven list-backed types are handled. Any other NotificationType, such
                // as a licence or app warning, leaves the state unchanged and raises no event.
                if (type == NotificationType.SHARED_VIDEO
                    && !videoToUserShareId.isEmpty()) {
                    videoToUserShareId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.OWNER_VIDEO_CHANGED
                    && !videoToUserOwnerId.isEmpty()) {
                    videoToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.SHARED_INCIDENT
                    && !incidentToUserShareId.isEmpty()) {
                    incidentToUserShareId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.OWNER_INCIDENT_CHANGED
                    && !incidentToUserOwnerId.isEmpty()) {
                    incidentToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.RECORDED_VIDEO_DOWNLOADED
                    && !videoDownloadedToUserOwnerId.isEmpty()) {
                    videoDownloadedToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.COMPLETED_EXPORTS
                    && !completedExportsToUserOwnerId.isEmpty()) {
                    completedExportsToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.FAILED_EXPORTS
                    && !failedExportsToUserOwnerId.isEmpty()) {
                    failedExportsToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.COMPLETED_IMPORTS
                    && !completedImportsToUserOwnerId.isEmpty()) {
                    completedImportsToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.REDACT_READY
                    && !readyRedactionsToUserOwnerId.isEmpty()) {
                    readyRedactionsToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.COMPLETED_REDACTION
                    && !completeRedactionsToUserOwnerId.isEmpty()) {
                    completeRedactionsToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (type == NotificationType.ERROR_REDACTION
                    && !errorRedactionProjectsToUserOwnerId.isEmpty()) {
                    errorRedactionProjectsToUserOwnerId.clear();
                    triggerEvent = true;
                }
                if (triggerEvent) {
                    changed = true;
                    triggerEvent();
                }
            }
        }

        /**
         * The controller argument is not used. A fresh findDevices query rebuilds the whole
         * escalated device list, so the single-device and multiple-device display stays correct.
         */
        @Override
        public void escalationStarted(DeviceController controller) {
            if (canSeeEscalations) {
                updateEscalationStatus();
                changed = true;
                triggerEvent();
            }
        }

        /**
         * Uses the same full re-query as escalationStarted, so a stopped escalation drops the
         * device from the list, and the list may become empty.
         */
        @Override
        public void escalationStopped(DeviceController controller) {
            if (canSeeEscalations) {
                updateEscalationStatus();
                changed = true;
                triggerEvent();
            }
        }

        /**
         * getNotificationStatus only distinguishes an empty list, exactly one device, and more
         * than one, so this query's result is read only to that degree.
         */
        private void updateEscalationStatus() {
            escalatedDevices = logic.deviceLogic().findDevices(escalationDeviceStatusFilter, 2);
        }
    }
}
