/*
 * Moves what one user owns over to another user in three steps, each committed on its own: first
 * the user-side resources and shares through the user repository, then the incidents, then the
 * video files owned by the source user. The HTTP handler checks both users, runs the steps in that
 * order and merges their counts into one result object. Each incident and video owner change also
 * writes a bulk owner-change audit entry that names the new owner and the old owner.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

public class PssUserReassignResource extends PssSubResource {
    /**
     * Request body. Both users are required, and shareOption is passed unchanged to the user
     * repository, which decides what each option does.
     */
    public static class UserResourceReassignAdto {
        public UserNameAdto from;
        public UserNameAdto to;
        public ShareOption shareOption;

        public enum ShareOption {
            MOVE,
            LEAVE,
            DELETE
        }
    }

    /**
     * Counts returned to the caller. Only incidentsAffected and videoFilesAffected are set in this
     * class; the other fields come from the object the user repository returns.
     */
    public static class UserResourceReassignResultAdto {
        public int videoSharesAffected;
        public int incidentSharesAffected;
        public int incidentsAffected;
        public int videoFilesAffected;
        public int exportJobsAffected;
    }

    public PssUserReassignResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    /**
     * A missing from or to user is rejected with 400 before any database work. Because each of the
     * three steps commits in its own context, changes from an earlier step stay committed if a
     * later step throws.
     */
    @POST
    @PssPermissionRequired(PssPermission.USER_REASSIGN)
    public UserResourceReassignResultAdto moveResources(UserResourceReassignAdto reassign) {
        UserResourceReassignResultAdto result = new UserResourceReassignResultAdto();
        if (reassign.from == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("From user was null").build());
        }
        if (reassign.to == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("To user was null").build());
        }

        PssUserOrGroup from = sanitizeUserFromDto(reassign.from, true, "errorReassignIsGroup");
        PssUserOrGroup to = sanitizeUserFromDto(reassign.to, true, "errorReassignIsGroup");

        // reassign db users and shares
        try (PssHibernateThreadContext ctx = getLogic().getContext()) {
            // This call replaces the result object created above, so the two counts written below
            // must be set after it.
            result = ctx.db.pssUsers.reassignResources(from, to, reassign.shareOption);
            ctx.commit();
        }

        // reassign incidents and video files, each in its own transaction
        result.incidentsAffected = reassignIncidents(from, to);
        result.videoFilesAffected = reassignVideoFiles(from, to);

        return result;
    }

    /**
     * Returns how many incidents the from user owned when the query ran, counted before any
     * change; an empty list gives 0. Each incident gets an audit entry with to as the affected
     * user and from as the old affected user, then its owner and last-owner-change time are set.
     * All of this is saved by the single commit at the end.
     */
    private int reassignIncidents(PssUserOrGroup from, PssUserOrGroup to) {
        Logic logic = getLogic();
        int incidentCount = 0;

        try (PssHibernateThreadContext ctx = logic.getContext()) {
            List<Incident> incidents = ctx.db.incidents.findByOwner(from);
            incidentCount = incidents.size();
            for (Incident incident : incidents) {
                AuditUser affectedUser = ctx.db.auditUsers.findOrCreate(to, null);
                AuditUser oldAffectedUser = ctx.db.auditUsers.findOrCreate(from, null);
                logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withAffectedIncident(incident).withAffectedUserOrGroup(affectedUser).withOldAffectedUserOrGroup(oldAffectedUser),
                                            AuditTemplateType.INCIDENT_CHANGE_OWNER_AS_BULK);
                incident.setOwner(to);
                incident.setLastOwnerChangeTime(DateUtil.getNow());
            }
            ctx.commit();
        }
        return incidentCount;
    }

    /**
     * Same pattern as the incidents, using the video audit template; no owner-change time is
     * recorded for videos.
     */
    private int reassignVideoFiles(PssUserOrGroup from, PssUserOrGroup to) {
        Logic logic = getLogic();
        int videoCount = 0;
        try (PssHibernateThreadContext ctx = logic.getContext()) {
            List<VideoFile> videos = ctx.db.videoFiles.findByOwner(from);
            videoCount = videos.size();
            for (VideoFile v : videos) {
                AuditUser affectedUser = ctx.db.auditUsers.findOrCreate(to, null);
                AuditUser oldAffectedUser = ctx.db.auditUsers.findOrCreate(from, null);
                logic.auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()).withAffectedVideo(v).withAffectedUserOrGroup(affectedUser).withOldAffectedUserOrGroup(oldAffectedUser),
                                            AuditTemplateType.INCIDENT_CHANGE_OWNER_VIDEO_AS_BULK);
                v.setOwner(to);
            }
            ctx.commit();
        }
        return videoCount;
    }
}
