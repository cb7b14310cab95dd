/*
 * Runs self-service registration and password reset through temporary access links, and renders
 * the notification e-mails from FreeMarker templates. A request lowercases the address, looks up
 * users, stores a link with an expiry, audits it and e-mails its URL. verifyAndCreateUser or
 * userPasswordReset completes that link: it checks expiry and password complexity, makes the
 * change, then deletes the link. Profiles are matched in index order by findProfile. Rendering
 * starts from baseModel, adds the message's values, takes the configured template of the type or
 * the built-in one, and falls back to the built-in one when the configured one fails.
 */
package com.albenex.pss.manager.logic.selfservice;

import static com.albenex.pss.rug.freemarker.FmLayout.FREEMARKER_VERSION;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.notification.DeviceStreamInfo;
import com.albenex.pss.manager.logic.notification.MessageService;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.text.DateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Self-service accounts: people register themselves (or are invited) by e-mail address, receive a
 * link that lets them choose a password, and become members of the group of the first profile
 * whose address pattern their address matches; users reset their own passwords the same way.
 * Also renders the e-mails of these and of the other notifications from their templates.
 */
public class SelfServiceLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * The e-mails rendered here, with the template values each one must use.
     */
    public enum TemplateType {
        WELCOME("url"),
        ALREADY_REGISTERED("url"),
        PASSWORD_RESET("url"),
        FIRST_LOGIN(),
        DEVICE_STREAMING("streamUrl"),
        STORAGE_WARNING(),
        REPORT("reportData");

        /**
         * The model keys a type's template needs; every one of them is among the keys baseModel
         * fills, so each is present, empty when the message has no value.
         */
        public final String[] requiredFields;

        TemplateType(String... requiredFields) {
            this.requiredFields = requiredFields;
        }
    }

    public SelfServiceLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    private SelfServiceSettings getSelfServiceSettings() {
        // Missing settings fall back to the defaults, so callers never see null.
        SelfServiceSettings settings = getSettings().getSelfServiceSettings();
        return settings != null ? settings : SelfServiceSettings.defaultSettings();
    }

    // ------------------------------------------------------------------ registration

    /**
     * Starts the registration of the address: an address that already has an account gets an
     * e-mail saying so, with a link to reset its password; an address that matches a profile gets
     * a link to complete its registration. A request made by the person (rather than an invitation)
     * needs registration to be enabled and a profile that is enabled for self-service.
     */
    public void requestRegistration(String emailAddress, boolean selfRegistration) {
        SelfServiceSettings settings = getSelfServiceSettings();
        // Invitations (selfRegistration false) bypass this check, so an administrator can invite
        // while self-registration is off.
        if (selfRegistration && !settings.registrationEnabled) {
            LOG.info("Ignoring registration request for %s: registration is not enabled", emailAddress);
            return;
        }
        String email = StringUtil.trimToEmpty(emailAddress).toLowerCase();
        if (email.isEmpty()) {
            return;
        }

        List<PssUserOrGroup> existing = logic.userAndGroupLogic().findPssUsersByEmail(email, false);
        if (!existing.isEmpty()) {
            // When several accounts share the address, only the first found gets the e-mail.
            PssUserOrGroup user = existing.get(0);
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.PSS_USER_SELF_SERVICE_CREATION_FAILED_ADDR_EXISTS, email);
            // A reset link is issued here without deleting an earlier one, unlike
            // requestPasswordReset.
            TemporaryAccessUrl url = createAccessUrl(AccessUrlType.PASSWORD_RESET, email, user, false,
                settings.passwordResetVerificationExpiryTimeMinutes, AuditTemplateType.PSS_USER_SELF_SERVICE_RESET_URL_CREATED);
            sendEmail(TemplateType.ALREADY_REGISTERED, email, user, url);
            return;
        }

        List<SelfServiceProfile> profiles = getProfiles();
        // Invited recipients may match profiles that are disabled for self-service;
        // self-registrants only match enabled ones.
        SelfServiceProfile profile = findProfile(profiles, email, !selfRegistration);
        if (profile == null) {
            // The audit records how many profiles exist, counting disabled ones too.
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.PSS_USER_SELF_SERVICE_CREATION_FAILED_EMAIL_NOT_MATCH_PROFILE, email, profiles.size());
            return;
        }

        // The invited flag is stored on the link so that getSelfServiceProfile applies the same
        // profile filter when the link is used.
        TemporaryAccessUrl url = createAccessUrl(AccessUrlType.CREATE_USER, email, null, !selfRegistration,
            settings.registrationVerificationExpiryTimeMinutes, AuditTemplateType.PSS_USER_SELF_SERVICE_CREATE_URL_CREATED);
        sendEmail(TemplateType.WELCOME, email, null, url);
    }

    /**
     * The profile that a registration link was made for: the first, in profile order, whose
     * pattern the recipient's address matches (among the profiles enabled for self-service,
     * unless the recipient was invited). Null when none matches.
     */
    public SelfServiceProfile getSelfServiceProfile(TemporaryAccessUrl accessUrl) {
        // The match is made again against the current profiles, so profile edits made after the
        // link was sent can change the group or leave none.
        return findProfile(getProfiles(), accessUrl.getRecipientEmail(), accessUrl.getInvited());
    }

    /**
     * Creates the user of a registration link, as a member of the profile's group, with the chosen
     * password, and uses the link up.
     *
     * @throws InvalidPasswordException when the password does not meet the group's complexity
     * rules.
     * @throws IllegalStateException when the link has expired or the address has an account now.
     */
    public void verifyAndCreateUser(TemporaryAccessUrl accessUrl, PssUserOrGroup group, String password, AuditSession auditSession,
            UiBundle.Accessor bundle) throws InvalidPasswordException {
        // Expiry is checked before anything else, so an expired link never reaches the account
        // checks.
        if (accessUrl.isExpired()) {
            throw new IllegalStateException("Registration link has expired");
        }
        String email = accessUrl.getRecipientEmail();
        // Both an e-mail match and a user name match count, since the new user's name is the
        // address; this catches an account made after the link was sent.
        if (!logic.userAndGroupLogic().findPssUsersByEmail(email, false).isEmpty() || logic.userAndGroupLogic().findPssUser(email) != null) {
            throw new IllegalStateException("An account already exists for " + email);
        }

        PasswordComplexity complexity = logic.passwordComplexityLogic().getPasswordComplexity(logic.userAndGroupLogic().getSubject(group));
        // There is no user yet, so validation runs with a null user and the address as the user
        // name.
        PasswordValidationReport report = complexity.validate(null, email, password == null ? null : password.toCharArray(), true, bundle);
        if (!report.isSuccessful()) {
            throw new InvalidPasswordException(report.getErrorMessage());
        }

        // The address becomes both the user name and the e-mail of the new account.
        PssUserOrGroup user = PssUserOrGroup.user(Credentials.forAppUser(email, password.toCharArray()), email);
        user.setEmail(email);
        Set<PssUserOrGroup> groups = new HashSet<>();
        groups.add(group);
        user.setUserGroups(groups);
        // The user is saved before the link is deleted; if saving throws, the link stays usable.
        logic.userAndGroupLogic().updatePssUserOrGroup(user, auditSession);

        deleteAccessUrl(accessUrl);
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_USER_SELF_SERVICE_USER_CREATED, email);
    }

    // ------------------------------------------------------------------ password reset

    /**
     * Sends the user with that address a link to choose a new password, when password reset is
     * enabled. An unknown address gets nothing, so that the answer tells nobody which addresses
     * have accounts. An earlier reset link of the user stops working.
     */
    public void requestPasswordReset(String emailAddress) {
        SelfServiceSettings settings = getSelfServiceSettings();
        if (!settings.passwordResetEnabled) {
            LOG.info("Ignoring password reset request for %s: password reset is not enabled", emailAddress);
            return;
        }
        String email = StringUtil.trimToEmpty(emailAddress).toLowerCase();
        // Only the first user found for the address gets a link.
        List<PssUserOrGroup> users = logic.userAndGroupLogic().findPssUsersByEmail(email, false);
        if (users.isEmpty()) {
            LOG.info("Password reset requested for unknown address %s", email);
            return;
        }
        PssUserOrGroup user = users.get(0);
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Any earlier reset link of the user is deleted and committed in its own context
            // before the new link is saved.
            TemporaryAccessUrl previous = ctxt.db.temporaryAccessUrls.findByUserAndType(user, AccessUrlType.PASSWORD_RESET);
            if (previous != null) {
                ctxt.db.temporaryAccessUrls.delete(previous);
            }
            ctxt.commit();
        }
        TemporaryAccessUrl url = createAccessUrl(AccessUrlType.PASSWORD_RESET, email, user, false,
            settings.passwordResetVerificationExpiryTimeMinutes, AuditTemplateType.PSS_USER_SELF_SERVICE_RESET_URL_CREATED);
        sendEmail(TemplateType.PASSWORD_RESET, email, user, url);
    }

    /**
     * Sets the user's password from a reset link, and uses the link up.
     *
     * @throws InvalidPasswordException when the password does not meet the user's complexity rules.
     * @throws IllegalStateException when the link has expired or the change fails.
     */
    public void userPasswordReset(TemporaryAccessUrl accessUrl, PssUserOrGroup user, String password, AuditSession auditSession,
            UiBundle.Accessor bundle) throws InvalidPasswordException {
        if (accessUrl.isExpired()) {
            throw new IllegalStateException("Password reset link has expired");
        }
        char[] newPassword = password == null ? null : password.toCharArray();
        PasswordComplexity complexity = logic.passwordComplexityLogic().getPasswordComplexity(logic.userAndGroupLogic().getSubject(user));
        PasswordValidationReport report = complexity.validate(user, user.getUsername(), newPassword, true, bundle);
        if (!report.isSuccessful()) {
            throw new InvalidPasswordException(report.getErrorMessage());
        }
        // A failed change throws before the link is deleted, so the link can be used again.
        String hash = PasswordStorage.createPasswordHash(Credentials.forAppUser(user.getUsername(), newPassword));
        if (!logic.userAndGroupLogic().changePssUserPassword(user, hash, false, auditSession)) {
            throw new IllegalStateException("Password of " + user.getUsername() + " could not be changed");
        }
        deleteAccessUrl(accessUrl);
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_USER_SELF_SERVICE_PASSWORD_RESET, user.getUsername());
    }

    // ------------------------------------------------------------------ profiles

    /**
     * Replaces the stored profiles with the given ones: profiles with the id of a stored one update
     * it, the others are added, and stored profiles not among them are removed.
     */
    public void updateProfiles(List<SelfServiceProfile> profiles) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            Map<Long, SelfServiceProfile> stored = new HashMap<>();
            for (SelfServiceProfile p : ctxt.db.selfServiceProfiles.findAllByIndexOrder()) {
                stored.put(p.getId(), p);
            }
            for (SelfServiceProfile profile : profiles) {
                // Removing matched entries from the map leaves only the stored profiles that were
                // not given. For stored ids 1, 2 and 3 with input id 1 plus one new profile, 1 is
                // updated, the new one is saved, and 2 and 3 are deleted. If an id occurs twice in
                // the input, its second entry is saved as a new profile.
                SelfServiceProfile existing = profile.getId() == null ? null : stored.remove(profile.getId());
                if (existing != null) {
                    existing.setAddressPattern(profile.getAddressPattern());
                    existing.setEnabledForSelfService(profile.isEnabledForSelfService());
                    existing.setGroup(profile.getGroup());
                    existing.setOrderIndex(profile.getOrderIndex());
                    ctxt.db.selfServiceProfiles.update(existing);
                } else {
                    // The id is cleared so that an id not found in the store is not carried into
                    // the save.
                    profile.setId(null);
                    ctxt.db.selfServiceProfiles.save(profile);
                }
            }
            for (SelfServiceProfile removed : stored.values()) {
                ctxt.db.selfServiceProfiles.delete(removed);
            }
            ctxt.commit();
        }
    }

    private List<SelfServiceProfile> getProfiles() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Copied inside the context so the caller gets a plain list after the context closes.
            return new ArrayList<>(ctxt.db.selfServiceProfiles.findAllByIndexOrder());
        }
    }

    /**
     * The first profile, in the given order, whose pattern matches the whole address, ignoring
     * case. Profiles not enabled for self-service count only when includeDisabled is set. A
     * pattern that is not a valid regular expression matches nothing.
     */
    static SelfServiceProfile findProfile(List<SelfServiceProfile> profiles, String emailAddress, boolean includeDisabled) {
        // A null address matches no profile.
        if (emailAddress == null) {
            return null;
        }
        for (SelfServiceProfile profile : profiles) {
            if (!includeDisabled && !profile.isEnabledForSelfService()) {
                continue;
            }
            // Profiles with an empty pattern are skipped rather than compiled.
            if (StringUtil.isEmpty(profile.getAddressPattern())) {
                continue;
            }
            try {
                if (Pattern.compile(profile.getAddressPattern(), Pattern.CASE_INSENSITIVE).matcher(emailAddress).matches()) {
                    return profile;
                }
            } catch (PatternSyntaxException e) {
                // A bad pattern is logged and the loop goes on to the next profile.
                LOG.warn("Self-service profile %s has an invalid address pattern: %s", profile.getId(), e.getMessage());
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ links and e-mails

    private TemporaryAccessUrl createAccessUrl(AccessUrlType type, String email, PssUserOrGroup user, boolean invited,
            long expiryMinutes, AuditTemplateType auditTemplate) {
        TemporaryAccessUrl url = new TemporaryAccessUrl();
        url.setType(type);
        url.setRecipientEmail(email);
        url.setUser(user);
        url.setInvited(invited);
        // Expiry is the current instant plus the given minutes; 60 gives a link valid for one
        // hour.
        url.setExpiryDate(Date.from(DateUtil.getInstant().plus(expiryMinutes, ChronoUnit.MINUTES)));
        // The path is made before the save, so both the stored link and the audit entry carry it.
        url.createPath();
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.temporaryAccessUrls.save(url);
            ctxt.commit();
        }
        // The expiry in the audit entry uses the default locale's short date and time style.
        logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), auditTemplate,
            type, email, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(url.getExpiryDate()), url.getUrlPath());
        return url;
    }

    private void deleteAccessUrl(TemporaryAccessUrl accessUrl) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // The link is fetched again by id in a fresh context; if it is already gone, nothing
            // is deleted and no error is raised.
            TemporaryAccessUrl stored = ctxt.db.temporaryAccessUrls.getById(accessUrl.getId());
            if (stored != null) {
                ctxt.db.temporaryAccessUrls.delete(stored);
            }
            ctxt.commit();
        }
    }

    private String getLink(TemporaryAccessUrl url) {
        // The e-mailed link is the server URI of "/access/" followed by the link's path.
        return logic.getWebServerController().getServerUri("/access/" + url.getUrlPath());
    }

    private void sendEmail(TemplateType type, String email, PssUserOrGroup user, TemporaryAccessUrl url) {
        MessageService emailService = logic.notificationLogic().getEmailService();
        // Without an e-mail service, the link has already been stored and audited, but the
        // recipient is sent nothing and the caller gets no error.
        if (emailService == null) {
            LOG.error("Cannot send %s e-mail to %s: the e-mail service is not available", type, email);
            return;
        }
        NotificationMessage message = getNotificationMessage(type, email, user, getLink(url), null);
        try {
            emailService.send(message);
        } catch (NotificationException e) {
            // Send failures are logged only, so the request methods return normally either way.
            LOG.error(e, "Failed to send %s e-mail to %s", type, email);
        }
    }

    /**
     * The device streaming e-mail for a recipient.
     */
    public NotificationMessage getNotificationMessage(TemplateType type, String emailAddress, DeviceStreamInfo streamInfo) {
        Map<String, Object> model = baseModel();
        // Without stream information, the device values keep the empty defaults from baseModel.
        if (streamInfo != null) {
            String operatorOrDevice = "";
            String deviceName = "";
            if (streamInfo.device != null) {
                deviceName = streamInfo.device.getDisplayId();
                // The assigned operator is shown when there is one, otherwise the device's display
                // id.
                operatorOrDevice = streamInfo.device.getAssignedOperator() != null
                    ? String.valueOf(streamInfo.device.getAssignedOperator()) : deviceName;
            }
            model.put("operatorOrDevice", operatorOrDevice);
            model.put("deviceName", deviceName);
            model.put("streamUrl", StringUtil.trimToEmpty(streamInfo.streamUrl));
            model.put("externalId", StringUtil.trimToEmpty(streamInfo.externalId));
        }
        return render(type, emailAddress, model);
    }

    /**
     * The e-mail of the given type for a recipient, about a user (or null), with a link (or null),
     * and the data of a report (or null).
     */
    public NotificationMessage getNotificationMessage(TemplateType type, String emailAddress, PssUserOrGroup user, String url,
            ReportNotificationTemplateFields report) {
        Map<String, Object> model = baseModel();
        if (user != null) {
            model.put("username", StringUtil.trimToEmpty(user.getUsername()));
            // Includes its leading space and parentheses, e.g. " (Support Desk)", so a template
            // can place it straight after the user name.
            model.put("displayName", StringUtil.isNotEmpty(user.getDisplayName()) ? " (" + user.getDisplayName() + ")" : "");
        }
        if (url != null) {
            model.put("url", url);
        }
        if (report != null) {
            model.put("reportType", String.valueOf(report.reportType()));
            model.put("reportData", StringUtil.trimToEmpty(report.reportData()));
        }
        // Only storage warnings fill this list; every category except BACKUPS gets one entry with
        // its level.
        if (type == TemplateType.STORAGE_WARNING) {
            List<Map<String, Object>> warnings = new ArrayList<>();
            logic.fileStorageLogic().getWarningConfiguraionLogic().getFsLevel().forEach((category, level) -> {
                if (category != FileSpaceCategory.BACKUPS) {
                    Map<String, Object> warning = new HashMap<>();
                    warning.put("category", String.valueOf(category));
                    warning.put("level", level);
                    warnings.add(warning);
                }
            });
            model.put("storageWarnings", warnings);
        }
        return render(type, emailAddress, model);
    }

    /**
     * The values every template may use, empty where the message has nothing for them.
     */
    private Map<String, Object> baseModel() {
        Map<String, Object> model = new HashMap<>();
        // The system name is put under two keys, so templates may use either one.
        String systemName = logic.notificationLogic().createSystemName();
        model.put("systemName", systemName);
        model.put("system", systemName);
        // FreeMarker fails on missing values by default, so every optional key starts out as an
        // empty string.
        for (String key : new String[] {"username", "displayName", "url", "operatorOrDevice", "deviceName", "streamUrl",
            "externalId", "reportType", "reportData"}) {
            model.put(key, "");
        }
        model.put("storageWarnings", new ArrayList<>());
        return model;
    }

    private NotificationMessage render(TemplateType type, String emailAddress, Map<String, Object> model) {
        SelfServiceEmailConfig config = getTemplateConfig(type);
        NotificationMessage message = new NotificationMessage();
        message.setTo(emailAddress);
        // The HTML flag comes from the chosen config and is replaced by the default's flag on
        // fallback.
        message.setSendAsHtml(config.sendAsHtml);
        try {
            message.setSubject(renderTemplate(config.subjectTemplate, model));
            message.setContent(renderTemplate(config.contentTemplate, model));
        } catch (Exception e) {
            // A broken configured template falls back to the built-in one of the type.
            SelfServiceEmailConfig fallback = getDefaultTemplateConfig(type);
            LOG.error(e, "Failed to render the %s e-mail template; using the default template", type);
            try {
                message.setSendAsHtml(fallback.sendAsHtml);
                message.setSubject(renderTemplate(fallback.subjectTemplate, model));
                message.setContent(renderTemplate(fallback.contentTemplate, model));
            } catch (Exception e2) {
                // This IllegalStateException is not a NotificationException, so sendEmail does not
                // catch it and it reaches the caller of the request method.
                throw new IllegalStateException("Cannot render the " + type + " e-mail", e2);
            }
        }
        return message;
    }

    private SelfServiceEmailConfig getTemplateConfig(TemplateType type) {
        // REPORT has no configurable template, so it always resolves to the built-in one.
        SelfServiceEmailConfig config = null;
        EmailProperties emailProperties = getSettings().getEmailProperties();
        SelfServiceSettings selfServiceSettings = getSettings().getSelfServiceSettings();
        switch (type) {
            case FIRST_LOGIN:
                config = emailProperties == null ? null : emailProperties.firstLoginEmail;
                break;
            case DEVICE_STREAMING:
                config = emailProperties == null ? null : emailProperties.deviceStreamingEmail;
                break;
            case STORAGE_WARNING:
                config = emailProperties == null ? null : emailProperties.storageWarningEmail;
                break;
            case WELCOME:
                config = selfServiceSettings == null ? null : selfServiceSettings.welcomeEmail;
                break;
            case ALREADY_REGISTERED:
                config = selfServiceSettings == null ? null : selfServiceSettings.alreadyRegisteredEmail;
                break;
            case PASSWORD_RESET:
                config = selfServiceSettings == null ? null : selfServiceSettings.passwordResetEmail;
                break;
            case REPORT:
                break;
        }
        return config != null ? config : getDefaultTemplateConfig(type);
    }

    static SelfServiceEmailConfig getDefaultTemplateConfig(TemplateType type) {
        // The default settings are built on every call, including for types that do not use them.
        SelfServiceSettings defaults = SelfServiceSettings.defaultSettings();
        switch (type) {
            case FIRST_LOGIN:
                return EmailProperties.DEFAULT_FIRST_LOGIN_CONFIG;
            case DEVICE_STREAMING:
                return EmailProperties.DEFAULT_DEVICE_STREAM_CONFIG;
            case STORAGE_WARNING:
                return EmailProperties.DEFAULT_STORAGE_WARNING_CONFIG;
            case WELCOME:
                return defaults.welcomeEmail;
            case ALREADY_REGISTERED:
                return defaults.alreadyRegisteredEmail;
            case PASSWORD_RESET:
                return defaults.passwordResetEmail;
            case REPORT:
            default:
                return EmailProperties.DEFAULT_REPORT_CONFIG;
        }
    }

    static String renderTemplate(String templateText, Map<String, Object> model) throws Exception {
        // A null template renders as empty text, not as an error.
        if (templateText == null) {
            return "";
        }
        // A new configuration is made per call, holding this single template under the name
        // "template".
        Configuration config = new Configuration(FREEMARKER_VERSION);
        StringTemplateLoader loader = new StringTemplateLoader();
        loader.putTemplate("template", templateText);
        config.setTemplateLoader(loader);
        Template template = config.getTemplate("template");
        try (StringWriter writer = new StringWriter()) {
            template.process(model, writer);
            return writer.toString();
        }
    }
}
