/*
 * Serves short anonymous access links. It takes the path after the servlet root, looks up the
 * matching temporary access URL, and sends the visitor to an expired page, a password form, or the
 * target that the link grants. A valid link is turned into a visit, either the caller's logged-in
 * one or a public-access visit for the link's recipient, and that visit receives narrowly scoped
 * action permissions. The request is then forwarded either to an API endpoint or to the client app
 * page with a stored redirect path. Each handler that grants permissions, except login-by-email,
 * first writes an audit entry through logEvent, and everything runs inside one database context
 * that doGet opens and commits.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.PssWebServlet;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PssWebAnonymousAccessServlet extends PssHttpServlet {
    private final Log LOG = Log.makeLog();

    private static final long serialVersionUID = 1L;
    private static final String ANON_ROOT = "/app/anon/";
    public static final String ROOT = "/access/";

    enum RequestType {
        REGISTER,
        PASSWORD_RESET
    }

    public PssWebAnonymousAccessServlet() {
        super(WebServerConfig.AddressFunction.WEB);
    }

    /**
     * The path must be at most 32 characters, otherwise the response is 404. A path of exactly 30
     * characters is treated as a login link, but only for choosing the invalid-link page. Expiry
     * and a defunct target are checked before password protection, so an expired protected link
     * never asks for a password. The commit runs only after the response has been handled, so an
     * exception in a handler skips it.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String anonAccessPath = getAnonAccessPathUrl(req);
        if (anonAccessPath != null) {
            try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
                boolean isLoginLink = anonAccessPath.length() == 30; // less than max length
                // The URL is looked up through streaming logic first and falls back to a lookup by
                // path in the database.
                TemporaryAccessUrl accessUrl = getLogic().streamingLogic().getTemporaryAccessUrlForPath(anonAccessPath);
                if (accessUrl == null) {
                    accessUrl = ctxt.db.temporaryAccessUrls.findByPath(anonAccessPath);
                }
                if (accessUrl == null) {
                    handleInvalidAccess(resp, isLoginLink);
                } else {
                    AuditUser user = accessUrl.getRecipientUser();
                    // With no stored recipient user, an audit user is found or created for the
                    // recipient email; otherwise the stored user is fetched again through this
                    // context.
                    if (user == null) {
                        user = ctxt.db.auditUsers.findOrCreateForEmail(accessUrl.getRecipientEmail());
                    } else {
                        user = ctxt.db.auditUsers.get(user);
                    }
                    if (accessUrl.isExpired() || isTargetDefunct(accessUrl)) {
                        handleExpiredAccess(req, resp, user, accessUrl);
                    } else if (accessUrl.isPasswordProtected()) {
                        handlePasswordProtectedAccess(req, resp, user, accessUrl, anonAccessPath);
                    } else {
                        handleValidAccess(req, resp, user, accessUrl);
                    }
                }
                ctxt.commit();
            }
        } else {
            resp.sendError(404);
        }
    }

    /**
     * A link counts as defunct when its target is gone: INCIDENT and CUSTOM links need a
     * non-deleted incident, and DOWNLOAD links need a non-deleted export job. Every other type is
     * never defunct here, so expiry alone decides for them.
     */
    private boolean isTargetDefunct(TemporaryAccessUrl accessUrl) {
        switch (accessUrl.getType()) {
            case INCIDENT:
            case CUSTOM:
                return accessUrl.getIncident() == null || accessUrl.getIncident().isDeleted();
            case DOWNLOAD:
                return accessUrl.getExportJob() == null || accessUrl.getExportJob().isDeleted();
            default:
                return false;
        }
    }

    /**
     * Strips the leading slash from the path info, so "/abc123" yields "abc123". Null or empty
     * path info, or a remainder longer than 32 characters, returns null, which doGet answers with
     * 404.
     */
    private String getAnonAccessPathUrl(HttpServletRequest req) {
        String path = req.getPathInfo();
        if (path == null || path.length() < 1) {
            return null;
        }
        String accessUrl = path.substring(1);
        if (accessUrl.length() > 32) {
            return null;
        }
        return accessUrl;
    }

    /**
     * For unknown links no URL type is available, so the login-specific expired page is chosen
     * only when the length check in doGet marked the link as a login link.
     */
    private void handleInvalidAccess(HttpServletResponse resp, boolean isLoginLink) throws IOException {
        if (!isLoginLink) {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "link-expired"));
        } else {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "login/link-expired"));
        }
    }

    /**
     * For expired or defunct links, a failed download is audited only when an export job is
     * attached. The expired page is chosen by the URL's real type, with LOGIN_BY_EMAIL getting the
     * login variant.
     */
    private void handleExpiredAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, TemporaryAccessUrl accessUrl) throws IOException {
        // log event for the attempt to download a shared export
        ExportJob exportJob = accessUrl.getExportJob();
        if (exportJob != null) {
            AuditSession session = AuditSession.from(anonUser, req);
            AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withAffectedExportJob(exportJob);
            logEvent(req, anonUser, AuditTemplateType.EXPORT_ANON_ACCESS_DOWNLOAD_FAILED, auditEntryBuilder);
        }
        if (accessUrl.getType() != TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL) {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "link-expired"));
        } else {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "login/link-expired"));
        }
    }

    /**
     * Without an authToken query parameter, the visitor is sent to the password page with the link
     * path, for example link-protected?link=abc123. A token equal to the one the ephemeral store
     * holds for this URL grants normal access. Any other value redirects to the same page with
     * &tokenExpired appended, giving link-protected?link=abc123&tokenExpired.
     */
    private void handlePasswordProtectedAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, TemporaryAccessUrl accessUrl, String anonAccessPath)
            throws ServletException, IOException {
        String redirectPath = "link-protected?link=" + anonAccessPath;
        // password protected: redirect to the password form unless a matching auth token is given
        String queryAuthToken = req.getParameter("authToken");
        if (queryAuthToken == null) {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), redirectPath));
        } else {
            String authToken = getLogic().ephemeralAccessUrlStore().getAuthToken(accessUrl);
            if (StringUtil.areEqual(authToken, queryAuthToken)) {
                handleValidAccess(req, resp, anonUser, accessUrl);
            } else {
                redirectPath += "&tokenExpired";
                resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), redirectPath));
            }
        }
    }

    /**
     * Picks the handler by which target is set, checked in this order: export job, incident,
     * live-view device, user, then the CREATE_USER type. A URL carrying both an export job and an
     * incident is therefore handled as an export, and a URL with none of these gets 404.
     */
    private void handleValidAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, TemporaryAccessUrl accessUrl) throws ServletException, IOException {
        // handle valid request
        if (accessUrl.getExportJob() != null) { // Export
            handleExportJobAccess(req, resp, user, accessUrl.getExportJob());
        } else if (accessUrl.getIncident() != null) { // Incident share
            handleIncidentAccess(req, resp, user, accessUrl.getIncident(), accessUrl);
        } else if (accessUrl.getLiveViewDevice() != null) {
            // Live feed
            if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LIVE_VIEW) {
                handleLiveViewAccess(req, resp, user, accessUrl.getLiveViewDevice());
            } else if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LOCATION_LIVE_VIEW) {
                handleLiveLocationAccess(req, resp, user, accessUrl.getLiveViewDevice());
            }
        } else if (accessUrl.getUser() != null) {
            // Password Reset or logging in
            if (accessUrl.getType() != TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL) {
                // Any URL type with a user, other than LOGIN_BY_EMAIL, is handled as a password
                // reset.
                handlePasswordResetAccess(req, resp, user, accessUrl.getUser(), accessUrl);
            } else if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL) {
                handleLoginByEmailAccess(req, resp, user, accessUrl);
            }
        } else if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.CREATE_USER) {
            handleCreateUserAccess(req, resp, user, accessUrl);
        } else { // something is wrong with the URL
            resp.sendError(404);
        }
    }

    /**
     * Audits the access with the export signature and grants only DOWNLOAD on this export id. It
     * then forwards server-side to the export download endpoint, which runs in the same request
     * with the visit just prepared.
     */
    private void handleExportJobAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, ExportJob exportJob) throws ServletException, IOException {
        AuditSession session = AuditSession.from(anonUser, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withAffectedExportJob(exportJob);
        logEvent(req, anonUser, AuditTemplateType.EXPORT_ANON_ACCESS_VIA_SHARED_URL, auditEntryBuilder, exportJob.getSignature());

        // setup visit and dispatch to download handler
        setupVisit(req, anonUser, new SpecificActionPermission(SpecificActionPermission.ObjectType.EXPORT, exportJob.getId(), SpecificActionPermission.ActionType.DOWNLOAD));
        RequestDispatcher dispatcher = req.getRequestDispatcher("/api/exports/" + exportJob.getId() + "/download");
        dispatcher.forward(req, resp);
    }

    private void handleIncidentAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, Incident incident, TemporaryAccessUrl accessUrl)
            throws IOException, ServletException {

        // log who accessed the incident
        AuditSession session = AuditSession.from(user, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withAffectedIncident(incident);
        // The audit template depends on whether the URL is custom, and the incident signature is
        // the audit argument.
        if (accessUrl.isCustom()) {
            logEvent(req, user, AuditTemplateType.INCIDENT_ANON_ACCESS_CUSTOM, auditEntryBuilder, incident.getSignature());
        } else {
            logEvent(req, user, AuditTemplateType.INCIDENT_ANON_ACCESS, auditEntryBuilder, incident.getSignature());
        }

        // The visit gets VIEW on the incident and on the access URL itself; the custom field
        // groups below add further view actions.
        PssVisit visit = setupVisit(req, user,
                new SpecificActionPermission(SpecificActionPermission.ObjectType.INCIDENT, incident.getId(), SpecificActionPermission.ActionType.VIEW),
                new SpecificActionPermission(SpecificActionPermission.ObjectType.ACCESS_URL, accessUrl.getId(), SpecificActionPermission.ActionType.VIEW));

        // grant view permission for each custom field group
        CustomField.CustomFieldGroupPermissionSet permissionSet = accessUrl.getShowAllFields() ? new CustomField.CustomFieldGroupPermissionSet(-1) : getLogic().getSettings().get().getCustomFieldGroupPermissionSet();
        for (CustomField.FieldPermGroup permissionGroup : permissionSet.getPermGroups()) {
            visit.grantSpecificPermission(new SpecificActionPermission(SpecificActionPermission.ObjectType.INCIDENT, incident.getId(), permissionGroup.viewAction));
        }

        // The client route carries both the incident id and the access URL id.
        doClientRedirect(req, resp, visit, "/app/anon/incidents/" + incident.getId() + "/" + accessUrl.getId());
    }

    /**
     * The audit entry records the device and its audit location, with the device display id as the
     * argument. The visit gets VISIBLE and LIVE_VIEW on the device, and the client route carries
     * the URL-encoded long device id.
     */
    private void handleLiveViewAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, Device device)
            throws ServletException, IOException {
        AuditSession session = AuditSession.from(user, req);
        AuditLocation location = getLogic().deviceLogic().getAuditLocation(device);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withSafeAffectedDevice(device).withLocation(location);
        logEvent(req, user, AuditTemplateType.LIVE_VIEW_ANON_ACCESS, auditEntryBuilder, device.getDisplayId());

        PssVisit visit = setupVisit(req, user,
                new SpecificActionPermission(SpecificActionPermission.ObjectType.DEVICE, device.getId(), SpecificActionPermission.ActionType.VISIBLE),
                new SpecificActionPermission(SpecificActionPermission.ObjectType.DEVICE, device.getId(), SpecificActionPermission.ActionType.LIVE_VIEW));

        doClientRedirect(req, resp, visit, "/app/anon/devices/" + StringUtil.urlEncode(device.getLongId()) + "/liveView");
    }

    /**
     * Uses the same audit data and permissions as live view, but forwards straight to the device
     * live-location API endpoint instead of loading the client app.
     */
    private void handleLiveLocationAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, Device device)
            throws ServletException, IOException {
        AuditSession session = AuditSession.from(user, req);
        AuditLocation location = getLogic().deviceLogic().getAuditLocation(device);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withSafeAffectedDevice(device).withLocation(location);
        logEvent(req, user, AuditTemplateType.LIVE_LOCATION_ANON_ACCESS, auditEntryBuilder, device.getDisplayId());
        setupVisit(req, user,
                new SpecificActionPermission(SpecificActionPermission.ObjectType.DEVICE, device.getId(), SpecificActionPermission.ActionType.VISIBLE),
                new SpecificActionPermission(SpecificActionPermission.ObjectType.DEVICE, device.getId(), SpecificActionPermission.ActionType.LIVE_VIEW));

        RequestDispatcher dispatcher = req.getRequestDispatcher("/api/devices/d/" + StringUtil.urlEncode(device.getLongId()) + "/liveLocation");
        dispatcher.forward(req, resp);
    }

    /**
     * A registration link needs a self-service profile matching the URL. Without one, the
     * recipient email is logged and 404 is returned before any audit entry or permission.
     * Otherwise the visit gets CREATE_USER on that profile and VIEW on the URL, and the client
     * route carries both ids.
     */
    private void handleCreateUserAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, TemporaryAccessUrl accessUrl)
            throws ServletException, IOException {
        SelfServiceProfile profile = getLogic().selfServiceLogic().getSelfServiceProfile(accessUrl);
        if (profile == null) {
            LOG.info("Self service email address (%s) does not match any profiles.", accessUrl.getRecipientEmail());
            resp.sendError(404);
            return;
        }

        AuditSession session = AuditSession.from(user, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session);
        logEvent(req, user, AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION, auditEntryBuilder, accessUrl.getRecipientEmail());

        PssVisit visit = setupVisit(req, user,
                new SpecificActionPermission(SpecificActionPermission.ObjectType.SELF_SERVICE_PROFILE, profile.getId(), SpecificActionPermission.ActionType.CREATE_USER),
                new SpecificActionPermission(SpecificActionPermission.ObjectType.ACCESS_URL, accessUrl.getId(), SpecificActionPermission.ActionType.VIEW));
        doClientRedirect(req, resp, visit, "/app/anon/complete-create-account/" + accessUrl.getId() + "/" + profile.getId());
    }

    /**
     * Audits with the username of the URL's user and grants PASSWORD_RESET and VIEW on the access
     * URL only. The client page is addressed by the URL id alone.
     */
    private void handlePasswordResetAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, PssUserOrGroup pssUser, TemporaryAccessUrl accessUrl)
            throws ServletException, IOException {
        AuditSession session = AuditSession.from(user, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session);
        logEvent(req, user, AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS, auditEntryBuilder, accessUrl.getUser().getUsername());
        PssVisit visit = setupVisit(req, user,
                new SpecificActionPermission(SpecificActionPermission.ObjectType.ACCESS_URL, accessUrl.getId(), SpecificActionPermission.ActionType.PASSWORD_RESET),
                new SpecificActionPermission(SpecificActionPermission.ObjectType.ACCESS_URL, accessUrl.getId(), SpecificActionPermission.ActionType.VIEW));
        doClientRedirect(req, resp, visit, "/app/anon/password-update/" + accessUrl.getId());
    }

    /**
     * Login links grant no permissions and write no audit entry here. The visit is prepared, and
     * the URL's text, URL-encoded, is passed with the URL id in the client route.
     */
    private void handleLoginByEmailAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, TemporaryAccessUrl accessUrl)
            throws ServletException, IOException {
        PssVisit visit = setupVisit(req, user);
        doClientRedirect(req, resp, visit, "/app/anon/complete-login/" + accessUrl.getId() + "/" + StringUtil.urlEncode(accessUrl.getText()));
    }

    /**
     * Reuses the request's visit when it allows logged-in access, so a signed-in user keeps their
     * session and only gains the extra permissions; otherwise a public-access visit for the link
     * recipient is set up. Permissions are only ever added here, never removed, so they build up
     * on a reused visit across several links.
     */
    private PssVisit setupVisit(HttpServletRequest req, AuditUser user, SpecificActionPermission... permissions) {
        PssVisit visit = PssVisit.get(req, true, false);
        if (visit == null || !visit.allowLoggedInAccess()) {
            visit = AutoLoginUtil.setupVisitForPublicAccess(req, user);
        }
        for (SpecificActionPermission perm : permissions) {
            visit.grantSpecificPermission(perm);
        }
        return visit;
    }

    /**
     * The web server controller turns the target path into a redirect URI, which is stored on the
     * visit rather than sent as an HTTP redirect. The response is the uncached app index page,
     * served by a forward.
     */
    private void doClientRedirect(HttpServletRequest req, HttpServletResponse resp, PssVisit visit, String path) throws ServletException, IOException {
        visit.setAnonymousAccessRedirectPath(getLogic().getWebServerController().getRedirectUri(path));
        RequestDispatcher dispatcher = req.getRequestDispatcher("/app-static/uncached/index.html");
        dispatcher.forward(req, resp);
    }

    // logs an event to either the user logged in or the access via an anonymous URL user
    private void logEvent(HttpServletRequest req, AuditUser anonUser, AuditTemplateType templateType, AuditEntryBuilder auditEntryBuilder, Object... args) {
        // The arguments are copied into a growable list because Arrays.asList has a fixed size and
        // the link recipient may need to be appended.
        List<Object> argsList = new ArrayList<>(Arrays.asList(args));
        // Handlers call this before setupVisit, so it sees the visit as it was when the request
        // arrived. Only a visit with logged-in access switches to the matching "using URL for"
        // template, appends the link recipient as an extra argument, marks the recipient as the
        // affected user and sets the acting user from the visit.
        PssVisit visit = PssVisit.get(req, false, false);
        if (visit != null && visit.allowLoggedInAccess()) {
            switch (templateType) {
            case EXPORT_ANON_ACCESS_DOWNLOAD_FAILED:
                templateType = AuditTemplateType.EXPORT_ANON_ACCESS_DOWNLOAD_FAILED_USING_URL_FOR;
                break;
            case EXPORT_ANON_ACCESS_VIA_SHARED_URL:
                templateType = AuditTemplateType.EXPORT_ANON_ACCESS_VIA_SHARED_URL_USING_URL_FOR;
                break;
            case INCIDENT_ANON_ACCESS_CUSTOM:
                templateType = AuditTemplateType.INCIDENT_ANON_ACCESS_CUSTOM_USING_URL_FOR;
                break;
            case INCIDENT_ANON_ACCESS:
                templateType = AuditTemplateType.INCIDENT_ANON_ACCESS_USING_URL_FOR;
                break;
            case LIVE_LOCATION_ANON_ACCESS:
                templateType = AuditTemplateType.LIVE_LOCATION_ANON_ACCESS_USING_URL_FOR;
                break;
            case LIVE_VIEW_ANON_ACCESS:
                templateType = AuditTemplateType.LIVE_VIEW_ANON_ACCESS_USING_URL_FOR;
                break;
            case SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION:
                templateType = AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION_USING_URL_FOR;
                break;
            case SELF_SERVICE_PASSWORD_RESET_ACCESS:
                templateType = AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USING_URL_FOR;
                break;
            // A template with no "using URL for" counterpart throws IllegalStateException here
            // whenever a logged-in user follows the link, so any new template passed by a caller
            // needs its own case.
            default:
                throw new IllegalStateException("Could not create log event for specific URL, create new AuditTemplateType");
            }
            argsList.add(anonUser);
            auditEntryBuilder = auditEntryBuilder.withAffectedUserOrGroup(anonUser).withUser(visit.getAuditEntryUser());
        }
        // Anonymous visitors are logged with the original template and arguments unchanged.
        getLogic().auditLogic().logAudit(auditEntryBuilder, templateType, argsList.toArray());

    }
}
