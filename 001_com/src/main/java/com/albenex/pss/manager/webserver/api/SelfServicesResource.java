/*
 * Serves the self-service REST endpoints under /selfservice: inviting a user, showing registration
 * terms, asking for registration or password-reset emails, reading password rules and setting a
 * password through a temporary access URL. Handlers first check the request body and the visit's
 * specific permissions, then pass the work to SelfServiceLogic. The register and reset request
 * handlers also need an email service and self-service settings, and they queue the logic call on
 * a background task. A password update picks resetPassword or registerAccount by permission, and
 * each loads entities in a read-only context before calling the logic once that context is closed.
 */
package com.albenex.pss.manager.webserver.api;

import static com.albenex.pss.util.StringUtil.isEmpty;
import static com.albenex.pss.util.StringUtil.trimToNull;

import com.albenex.pss.manager.logic.SpecificActionPermission.ActionType;
import com.albenex.pss.manager.logic.SpecificActionPermission.ObjectType;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.selfservice.InvalidPasswordException;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityRulesAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response.Status;

import java.util.concurrent.CompletableFuture;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

@Controller
@Path("/selfservice")
public class SelfServicesResource extends PssRootResource {

    
    /**
     * Request body holding one address, shared by invite, request-register and request-reset.
     */
    public static class UserAddressAdto {
        public String emailAddress;     
    }            

    @POST
    @Path("/invite")
    public void invite(UserAddressAdto addressAdto) {
        // Throws a bad request for a missing address and otherwise yields it lowercased and
        // trimmed.
        String emailAddress = validateAddress(addressAdto);
        
        // Passes false as the second argument, whereas the public request-register path passes
        // true.
        getLogic().selfServiceLogic().requestRegistration(emailAddress, false);
    }
    
    public static class TermsAdto {
        public String terms;
    }
    
    @GET
    @Path("/terms")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public TermsAdto getTerms() {
         // Always returns a body; terms stays null when self-service settings are absent or carry
         // no registration terms.
         TermsAdto terms = new TermsAdto();
         SelfServiceSettings settings = getLogic().getSettings().getSelfServiceSettings();
         if (settings != null && StringUtil.isNotEmpty(settings.registrationTerms)) {
             terms.terms = settings.registrationTerms;
         }
        
         return terms;
    }

    String validateAddress(UserAddressAdto addressAdto) {
        if (addressAdto == null || isEmpty(addressAdto.emailAddress)) {
            throw badRequest("invalid user details");
        }
        
        String emailAddress = trimToNull(addressAdto.emailAddress.toLowerCase());
        if (isEmpty(emailAddress)) {
            throw badRequest("invalid email address");
        }
        
        return emailAddress;
    }
    
    @POST
    @Path("request-register")
    @PssPermissionRequired(type=ApiAuthType.PUBLIC)
    public void requestRegisterAccount(UserAddressAdto addressAdto) {
        // Only null and empty are rejected here; the address is passed on as received, without the
        // lowercasing and trimming that validateAddress applies.
        if (addressAdto == null || isEmpty(addressAdto.emailAddress)) {
            throw badRequest("missing address data");
        }
        
        // fail if no email service available
        if (getLogic().notificationLogic().getEmailService() == null) {
            throw new IllegalStateException("Email service not available for registration : " + addressAdto.emailAddress);
        }
        
        // if no self service settings, fail
        if (getLogic().getSettings().getSelfServiceSettings() == null) {
            throw new IllegalStateException("Self service not configured");
        }

        // Resolved on the request thread so the background task does not have to call getLogic
        // itself.
        final SelfServiceLogic selfServiceLogic = getLogic().selfServiceLogic();
        
        // The returned future is not kept, so the response is sent before registration runs and no
        // failure inside the task reaches the caller.
        CompletableFuture.runAsync(() -> selfServiceLogic.requestRegistration(addressAdto.emailAddress, true));
    }

    @POST
    @Path("request-reset")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public void requestPasswordReset(UserAddressAdto addressAdto) {
        if (addressAdto == null || isEmpty(addressAdto.emailAddress)) {
            throw badRequest("missing address data");
        }

        // fail if no email service available
        if (getLogic().notificationLogic().getEmailService() == null) {
            throw new IllegalStateException("Email service not available for password reset : " + addressAdto.emailAddress);
        }

        // if no self service settings, fail
        if (getLogic().getSettings().getSelfServiceSettings() == null) {
            throw new IllegalStateException("Self service not configured");
        }
        
        final SelfServiceLogic selfServiceLogic = getLogic().selfServiceLogic();

        // Runs the reset request in the background; as with registration, the caller gets no
        // result or error from it.
        CompletableFuture.runAsync(() -> selfServiceLogic.requestPasswordReset(addressAdto.emailAddress));
    }
    
    @GET
    @Path("passwordrules")
    @PssPermissionRequired(anon = true)
    public PasswordComplexityRulesAdto getPasswordComplexityRules(@QueryParam("urlId") long urlId, @QueryParam("profileId") long profileId) {
        PssVisit visit = getVisit();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            PssUserOrGroup ug;
            // A password-reset grant on the access URL wins; the self-service-profile grant is
            // checked only when that fails. Rules come from the URL's user or from the profile's
            // group.
            if (visit.hasSpecificPermission(ObjectType.ACCESS_URL, urlId, ActionType.PASSWORD_RESET)) {
                TemporaryAccessUrl temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(urlId);
                // A missing URL or a URL without a user gives 403, not 404.
                if (temporaryAccessUrl == null || temporaryAccessUrl.getUser() == null) {
                    throw new WebApplicationException(Status.FORBIDDEN);
                }
                ug = temporaryAccessUrl.getUser();
            } else if (profileId != 0 && visit.hasSpecificPermission(ObjectType.SELF_SERVICE_PROFILE, profileId, ActionType.CREATE_USER)) {
                SelfServiceProfile selfServiceProfile = ctxt.db.selfServiceProfiles.getById(profileId);
                if (selfServiceProfile == null) {
                    throw new WebApplicationException(Status.FORBIDDEN);
                }
                ug = selfServiceProfile.getGroup();
            } else {
                throw new WebApplicationException(Status.FORBIDDEN);            
            }
            
            // The profile branch can yield a null group, which is also refused.
            if (ug == null) {
                throw new WebApplicationException(Status.FORBIDDEN);
            }

            PssSubject subject = getLogic().userAndGroupLogic().getSubject(ug);
            // Rules are computed for the subject of that user or group, using the client bundle.
            return new PasswordComplexityRulesAdto(getLogic().passwordComplexityLogic().getPasswordComplexityRules(getClientBundle(), subject));
        }
    }
    
    
    /**
     * Request body for setting a password; profileId 0 means no profile and leads to the reset
     * path or to 403.
     */
    public static class PasswordUpdateAdto {
        public long urlId;
        public long profileId;
        public String password;
    }
    
    @POST
    @Path("password-update")
    @PssPermissionRequired(anon = true)
    public void passwordUpdate(PasswordUpdateAdto adto) {
        if (adto == null) {
            throw noData();
        }

        PssVisit visit = getVisit();
        // VIEW on the access URL is required on both paths, before the reset and registration
        // grants are compared.
        if (!visit.hasSpecificPermission(ObjectType.ACCESS_URL, adto.urlId, ActionType.VIEW)) {
            throw new WebApplicationException(Status.FORBIDDEN);            
        }
        
        // Reset is tried first, so a visit holding both grants resets a password and does not
        // create an account.
        if (visit.hasSpecificPermission(ObjectType.ACCESS_URL, adto.urlId, ActionType.PASSWORD_RESET)) {
            resetPassword(adto);            
        } else if (adto.profileId != 0 && visit.hasSpecificPermission(ObjectType.SELF_SERVICE_PROFILE, adto.profileId, ActionType.CREATE_USER)) {
            registerAccount(adto);            
        } else {
            throw new WebApplicationException(Status.FORBIDDEN);                        
        }
    }

    void registerAccount(PasswordUpdateAdto adto) {
        TemporaryAccessUrl temporaryAccessUrl;
        PssUserOrGroup group;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(adto.urlId);
            // The URL must be a CREATE_USER link; any other type, or an unknown id, gives 403.
            if (temporaryAccessUrl == null || temporaryAccessUrl.getType() != AccessUrlType.CREATE_USER) {
                throw new WebApplicationException(Status.FORBIDDEN);
            }
            SelfServiceProfile selfServiceProfile = ctxt.db.selfServiceProfiles.getById(adto.profileId);
            if (selfServiceProfile == null) {
                throw new WebApplicationException(Status.FORBIDDEN);
            }
            group = selfServiceProfile.getGroup();
            // Loads the group while the read-only context is still open, because it is used after
            // the try block closes that context.
            Hibernate.initialize(group);
        }
        try {
            // Runs after the read-only context has closed.
            getLogic().selfServiceLogic().verifyAndCreateUser(temporaryAccessUrl, group, adto.password, getAuditSession(), getClientBundle());
        } catch (InvalidPasswordException e) {
            // The exception's message is passed back to the client under the key
            // passwordChangeInvalid.
            throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
        } catch (IllegalStateException e) {
            // Any IllegalStateException raised by the logic becomes 403.
            throw new WebApplicationException(Status.FORBIDDEN);                        
        }
    }

    void resetPassword(PasswordUpdateAdto adto) {
        TemporaryAccessUrl temporaryAccessUrl;
        PssUserOrGroup user;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            temporaryAccessUrl = ctxt.db.temporaryAccessUrls.getById(adto.urlId);
            // The URL must be a PASSWORD_RESET link with a user; the password set is that user's,
            // never one named in the body.
            if (temporaryAccessUrl == null || temporaryAccessUrl.getUser() == null || temporaryAccessUrl.getType() != AccessUrlType.PASSWORD_RESET) {
                throw new WebApplicationException(Status.FORBIDDEN);
            }
            user = temporaryAccessUrl.getUser();
            // Same reason as in registerAccount: the user is used after the context is closed.
            Hibernate.initialize(user);
        }

            
        try {
            getLogic().selfServiceLogic().userPasswordReset(temporaryAccessUrl, user, adto.password, getAuditSession(), getClientBundle());
        } catch (InvalidPasswordException e) {
            throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
        } catch (IllegalStateException e) {
            // Same error mapping as registerAccount: bad passwords return a message key, and logic
            // state errors return 403.
            throw new WebApplicationException(Status.FORBIDDEN);                        
        }
    }
}
