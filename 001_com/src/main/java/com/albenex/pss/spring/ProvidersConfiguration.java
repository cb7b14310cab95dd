/*
 * Exposes application services to Spring as small functional beans. Most are method references
 * bound to one Logic instance, which the constructor resolves through the DependencyResolver. The
 * request-related beans read RequestContextHolder on each call. The per-request chain runs from
 * httpRequestProvider to PssVisitProvider, and from there to the username and permission beans, so
 * those may only be called on a thread with a bound request. Consumers depend on the narrow
 * interfaces declared here instead of on Logic or the servlet API.
 */
package com.albenex.pss.spring;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.PssVisitProvider;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.util.DependencyResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/*
 * Reusable dependencies, provided as lambdas or method references. For example,
 * app temp dir, which is needed to create other transient objects (temporary files).
 */
@Configuration
public class ProvidersConfiguration {
    private final DependencyResolver dependencyResolver;
    private final Logic logic;

    /**
     * Distinct subinterfaces let Spring inject, for example, the app temp dir and the export temp
     * dir by type, even though both are Supplier<File>.
     */
    public interface AppTempDirProvider extends Supplier<File> {
    }

    public interface ExportTempDirProvider extends Supplier<File> {
    }

    /**
     * Not a Supplier because getting the directory may throw the checked IOException, which
     * Supplier.get cannot declare.
     */
    public interface DownloadTempDirProvider {
        File get() throws IOException;
    }

    public interface SystemEventTimerProvider extends Supplier<Timer> {
    }

    public interface PlayQualityProvider extends Function<String, PlayQuality> {
    }

    public interface SchemaFingerprintProvider extends Supplier<String> {
    }

    public interface UserPermissionChecker {
        boolean hasPermission(PssPermission permission);

        boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id,
                SpecificActionPermission.ActionType action);
    }

    public interface UsernameProvider extends Supplier<String> {
    }

    public interface HttpRequestHeaderValueProvider extends Function<String, String> {
    }

    public ProvidersConfiguration(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;

        // Logic is resolved once here, so every method reference below is bound to this single
        // instance for the life of the configuration.
        this.logic = dependencyResolver.getInstanceOf(Logic.class);
    }

    @Bean
    AppTempDirProvider appTempDirProvider() {
        return logic::getAppTempDir;
    }

    @Bean
    Supplier<AuditSession> auditSessionProvider() {
        // The lookup is deferred to each get, so callers receive whatever AuditSession the
        // resolver yields at call time, such as the current request's.
        return () -> dependencyResolver.getInstanceOf(AuditSession.class);
    }

    @Bean
    ExportTempDirProvider exportTempDirProvider() {
        return logic::getTempExportDir;
    }

    @Bean
    DownloadTempDirProvider downloadTempDirProvider() {
        return logic::getDownloadTempDir;
    }

    @Bean
    Supplier<HttpServletRequest> httpRequestProvider() {
        return () -> {
            // currentRequestAttributes throws IllegalStateException when no request is bound to
            // the current thread, and the cast assumes a servlet request.
            ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            return attr.getRequest();
        };
    }

    @Bean
    HttpRequestHeaderValueProvider httpRequestHeaderValueProvider() {
        // Both the request and the header are read at every call, and getHeader gives null for an
        // absent header.
        return name -> httpRequestProvider().get().getHeader(name);
    }

    @Bean
    PlayQualityProvider playQualityProvider() {
        return logic::getDefaultPlayQuality;
    }

    @Bean
    Supplier<Settings> settingsProvider() {
        // getSettings() is evaluated once when this bean is created; the supplier then calls get
        // on that same returned object each time.
        return logic.getSettings()::get;
    }

    @Bean
    Supplier<PssVisit> pssVisitProvider() {
        return new PssVisitProvider(httpRequestProvider());
    }

    @Bean
    Supplier<UserPermissionChecker> pssUserPermissionCheckerProvider() {
        return () -> {
            // Each get takes the visit of the request active at that moment, and the returned
            // checker stays tied to that visit, so a checker kept after the request still answers
            // for the old visit.
            PssVisit userPermissionProvider = pssVisitProvider().get();
            return new UserPermissionChecker() {
                public boolean hasPermission(PssPermission permission) {
                    return userPermissionProvider.hasPermission(permission);
                }

                public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id,
                        SpecificActionPermission.ActionType action) {
                    return userPermissionProvider.hasSpecificPermission(objectType, id, action);
                }
            };
        };
    }

    @Bean
    SchemaFingerprintProvider schemaFingerprintProvider() {
        return logic::getSchemaFingerprint;
    }

    @Bean
    SystemEventTimerProvider systemEventTimerProvider() {
        return logic::getSystemEventTimer;
    }

    @Bean
    UsernameProvider usernameProvider() {
        // The visit is resolved anew on every call, so the name reflects the request on the
        // calling thread.
        return () -> pssVisitProvider().get().getUsername();
    }
}
