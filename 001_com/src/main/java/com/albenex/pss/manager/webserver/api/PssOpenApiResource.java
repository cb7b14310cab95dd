/*
 * Serves the OpenAPI document as JSON or YAML at /openapi.json or /openapi.yaml, only to visits
 * holding OPENAPI_ACCESS. Before delegating to Swagger's base resource, it adds a server entry of
 * the public web URI plus /api if none exists, and sets up the Swagger configuration to use
 * PssScanner with the GENERAL group stored in its user-defined options. PssScanner reads that
 * group back in setConfiguration. classes() then uses ClassGraph to scan the configured resource
 * packages for @IncludeInOpenApi classes whose group matches. The group option must therefore be
 * set before the scanner is configured.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.OpenApiGroup;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import io.swagger.v3.jaxrs2.integration.resources.BaseOpenApiResource;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenAPIConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiScanner;
import io.swagger.v3.oas.models.servers.Server;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Path("/openapi.{type:json|yaml}")
@PssPermissionRequired(type = ApiAuthType.LOGIN)
public class PssOpenApiResource extends BaseOpenApiResource {
    private static final Log LOG = Log.makeLog();

    /**
     * Injected servlet config. It is hidden by the local variable named config in getOpenApi,
     * which is why the super call uses this.config.
     */
    @Context
    ServletConfig config;

    @Context
    Application app;

    @Context
    HttpServletRequest request;

    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/yaml"})
    @Operation(hidden = true)
    public Response getOpenApi(
            @Context HttpHeaders headers,
            @Context UriInfo uriInfo,
            @PathParam(value = "type") String type)
            throws Exception {
        // A missing visit or one without the permission gets a bare 403, before any configuration
        // is changed.
        PssVisit visit = PssVisit.get(request, false, false);
        if (visit == null || !visit.hasPermission(PssPermission.OPENAPI_ACCESS)) {
            return  Response.status(Response.Status.FORBIDDEN).build();
        }

        // As all our urls use /api path, we can just set the whole path rather than looking at the uriInfo
        try {
            final ServletContext context = request.getServletContext();
            // Logic is read from a servlet context attribute. If the attribute is missing, the
            // failure is caught below and only logged, and the document is served without a server
            // entry.
            final Logic logic = (Logic) context.getAttribute("PssResource-Logic");
            // With no public web URI set, the localhost default is used, still with /api appended.
            final String webUri = logic.settingsLogic().getSettings().getPublicWebUri()
                .orElse("http://localhost") + "/api";
            final List<Server> servers = openApiConfiguration.getOpenAPI().getServers();
            // The server is added only when the list is empty, so once an entry exists on this
            // configuration, later changes to the public URI setting are not picked up.
            if (servers == null || servers.isEmpty()) {
                openApiConfiguration.getOpenAPI().addServersItem(new Server().url(webUri));
            }
        } catch (Exception e) {
            LOG.error(e, "Unable to configure server entry");
        }

        // Pass the group via the configuration so the scanner can do the filtering.
        SwaggerConfiguration config = (SwaggerConfiguration) getOpenApiConfiguration();
        // The group and scanner class are set on every request, just before the base class builds
        // the document.
        config.setUserDefinedOptions(PssScanner.createUserDefinedOptions(OpenApiGroup.GENERAL));
        config.setScannerClass(PssScanner.class.getName());

        return super.getOpenApi(headers, this.config, app, uriInfo, type);
    }

    // Scan by looking at all candidate classes and accepting those that match
    // the group that was set in the overridden getOpenApi.
    public static class PssScanner implements OpenApiScanner {

        // Key of the group in the configuration's user defined options
        private static final String OPENAPI_GROUP_KEY = "openapi.group";

        /**
         * Both fields are filled by setConfiguration, which must run before classes().
         */
        private OpenAPIConfiguration openApiConfiguration;
        private OpenApiGroup openApiGroup;

        @Override
        public void setConfiguration(OpenAPIConfiguration openApiConfiguration) {
            this.openApiConfiguration = openApiConfiguration;
            openApiGroup = getOpenApiGroup(openApiConfiguration);
        }

        @Override
        public Set<Class<?>> classes() {
            // Without configured resource packages no accept filter is applied, so the whole
            // classpath is scanned.
            final ClassGraph graph = new ClassGraph().enableAllInfo();
            if (openApiConfiguration.getResourcePackages() != null
                && !openApiConfiguration.getResourcePackages().isEmpty()) {
                for (String pkg : openApiConfiguration.getResourcePackages()) {
                    graph.acceptPackages(pkg);
                }
            }
            // The ScanResult is closed by try-with-resources, after the matching classes have been
            // loaded from it.
            try (final ScanResult scanResult = graph.scan()) {
                List<Class<?>> annotatedClasses =
                    scanResult.getClassesWithAnnotation(IncludeInOpenApi.class).loadClasses();
                return annotatedClasses.stream()
                    .filter(candidateClass -> PssScanner.isIncludedInGroup(candidateClass, openApiGroup))
                    .collect(Collectors.toUnmodifiableSet());
            }
        }

        @Override
        public Map<String, Object> resources() {
            // No extra resources are contributed; an empty map is returned.
            return new HashMap<>();
        }

        public static Map<String, Object> createUserDefinedOptions(OpenApiGroup group) {
            // The group is stored by enum name and parsed back in getOpenApiGroup.
            return Map.of(OPENAPI_GROUP_KEY, group.name());
        }

        private OpenApiGroup getOpenApiGroup(OpenAPIConfiguration openApiConfiguration) {
            final Object group = openApiConfiguration.getUserDefinedOptions().get(OPENAPI_GROUP_KEY);
            try {
                // A missing key or an unknown name falls back to GENERAL. For example, "FOO" makes
                // valueOf throw IllegalArgumentException, which returns GENERAL.
                return group != null ? Enum.valueOf(OpenApiGroup.class, (String) group) : OpenApiGroup.GENERAL;
            } catch (IllegalArgumentException e) {
                return OpenApiGroup.GENERAL;
            }
        }

        private static boolean isIncludedInGroup(Class<?> candidateClass, OpenApiGroup group) {
            final IncludeInOpenApi annotation = candidateClass.getAnnotation(IncludeInOpenApi.class);
            // A class is included only when its annotation's group equals the requested group
            // exactly.
            return annotation != null && group.equals(annotation.group());
        }
    }
}
