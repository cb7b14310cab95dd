/*
 * Implements PssServerSession without contacting any service, so callers can keep a session object
 * when no connection exists. Queries answer with zero, false, empty collections, a placeholder
 * name or null. Commands such as locking, restarting or deleting resources do nothing. A few calls
 * report failure in their own way: getSettings() throws, updateSettings() returns a report marked
 * invalid, getServiceEventReport() reports a CLOSED status, and resource chunk reads return a
 * failed chunk. Callers must tolerate the null results, for example from getSite() or
 * getBasestation().
 */
package com.albenex.pss.manager.ui.clientserver;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.clientserver.ServiceEventReport;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.Session;
import com.albenex.pss.manager.model.AdminAppSettings;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.PssServerSessionImpl;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.validation.UpdateValidationError;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A stand-in {@link PssServerSession} for when there is no working connection
 * to the service. Its methods return empty, null or neutral values, and
 * {@link #getSettings()} throws {@link ShutDownInProgress}.
 */
public class FakeServerSession implements PssServerSession {
    /**
     * Logger used only by getVdsVideoCount to warn when it is called.
     */
    private static final Log LOG = Log.makeLog();

    @Override
    public AdminAppSettings getSettings() {
        // Callers that read settings through this session must be prepared to catch
        // ShutDownInProgress.
        throw new ShutDownInProgress();
    }

    @Override
    public long[] getStorageUse() {
        // Returns three zero values in a new array on each call, so a caller changing it affects
        // no other caller.
        return new long[] { 0L, 0L, 0L };
    }

    @Override
    public void keepAliveSession() {
    }

    @Override
    public String getUsername() {
        // Returns a non-null placeholder, unlike getFullUsername(), which returns null.
        return "[unknown]";
    }

    @Override
    public String getFullUsername() {
        return null;
    }

    @Override
    public boolean hasPermission(PssPermission permission) {
        // Denies every permission, so checks that depend on a permission always fail.
        return false;
    }

    @Override
    public boolean canAssignPermission(PssPermission permission) {
        return false;
    }

    @Override
    public SettingsValidator.SettingsUpdateReport updateSettings(AdminAppSettings settings) {
        // Rather than throwing, this returns a report that carries one OTHER validation error
        // attributed to "Service", which callers can show like any other validation result.
        SettingsValidator.SettingsUpdateReport report = new SettingsValidator.SettingsUpdateReport();
        report.invalid(UpdateValidationError.ValidationErrorCode.OTHER, "Service",
                "The service cannot currently be configured.");
        return report;
    }

    @Override
    @Session.DoesNotPreventTimeout
    @Session.NoValidSessionRequired
    public boolean checkIfStillValid() {
        return false;
    }

    @Override
    @Session.NoValidSessionRequired
    public void logout() {
    }

    public int getVdsVideoCount(VdsSiteAccount account, boolean includeDeleted) {
        // Always answers 0 and logs a warning on each call.
        LOG.warn("FakeServer.getUserCount returns 0.");
        return 0;
    }

    @Override
    public List<DeviceShim> getConfiguredDevices() {
        // A new mutable empty list on each call.
        return new ArrayList<>();
    }

    @Override
    public ServiceEventReport getServiceEventReport(long waitAtLeast, long waitAtMost) {
        // The CLOSED client status tells the event-polling caller that the session is closed; the
        // wait arguments are ignored, so the call returns at once.
        return new ServiceEventReport(PssServerSessionImpl.ClientStatus.CLOSED);
    }

    @Override
    public void appStatusWarningRead(Warning warning) {
    }

    @Override
    public int getAppStatusWarningCount() {
        return 0;
    }

    @Override
    public Collection<Warning> getAppStatusWarnings() {
        return new ArrayList<>();
    }

    @Override
    public boolean hasAppStatusUnreadWarnings() {
        return false;
    }

    @Override
    public boolean hasAppStatusWarning(Warning template) { return false; }

    public void importVideoFiles(Set<File> files, long clientTaskId) {
    }

    @Override
    public boolean getRunUserHookScripts() {
        return false;
    }

    @Override
    public void restart() {
    }

    @Override
    public int getSessionId() {
        return 0;
    }

    @Override
    public File getInfrastructureDir() {
        return null;
    }

    @Override
    public void serverShuttingDown() {
    }

    @Override
    public ServiceResource exportDatabase(boolean gzip) {
        return null;
    }

    @Override
    public ServiceResource createServiceResource(String name) {
        return null;
    }

    @Override
    public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset,
            int length) {
        // Returns a failed chunk with a message instead of null, so a caller reading a resource
        // chunk by chunk gets an error it can report.
        return ServiceResource.ServiceResourceChunk.makeFail("Service is currently unavailable");
    }

    @Override
    public void appendServiceResourceChunk(ServiceResource resource, ServiceResource.ServiceResourceChunk chunk) {
    }

    @Override
    public void deleteServiceResource(ServiceResource resource) {
    }

    @Override
    public void deleteServiceResource(ServiceResource resource, boolean deleteFile) {
    }

    @Override
    public Site getSite() {
        return null;
    }

    @Override
    public Set<PssOptionalFeature> getEnabledFeatures() {
        // An immutable empty set, so no optional feature counts as enabled.
        return Collections.emptySet();
    }

    @Override
    public boolean isServerFrozen() {
        return false;
    }

    @Override
    public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNew,
            boolean mayHaveNewPath) {
        // No validation result is produced; callers receive null rather than a pass or a fail.
        return null;
    }

    @Override
    public Basestation getBasestation() {
        return null;
    }

    @Override
    public void tryLock(Set<Lockable> lockKeys, boolean isReadLock, boolean deleted) {
    }

    @Override
    public void tryUnlock(Set<Lockable> lockKeys, boolean isReadLock) {
    }

    @Override
    public List<AuditFilterUser> getAllAuditableUsers() {
        return null;
    }

    @Override
    public File getFileSpaceMarker2(long fileSpaceId) {
        return null;
    }

    @Override
    public void touchAssign() {
    }

    @Override
    public AuditSession getAuditSession() {
        return null;
    }

    @Override
    public String getAuthenticationToken() {
        return null;
    }

    @Override
    public File canReadFileSpaceMarker(long fileSpaceId) {
        return null;
    }

    @Override
    public String getEdgeControllerSerialNumber() {
        return null;
    }

    @Override
    public PasswordComplexity getPasswordComplexity(boolean isAlternate) {
        return null;
    }

    @Override
    public FileSpaceCollection getFileSpaces() {
        // An empty collection rather than null, so code that iterates file spaces sees none.
        return new FileSpaceCollection(new ArrayList<>());
    }

    @Override
    public boolean loggedInUserRequiresAlternatePassword() {
        return false;
    }

    @Override
    public String getMainWebUri() {
        return null;
    }

    @Override
    public String guessWebServerPublicHost(String listenHost) {
        return null;
    }

    @Override
    public ServiceResource.ServiceLogResource createServiceLogResource(String name) {
        return null;
    }

    @Override
    public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType) {
        return null;
    }
}
