package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.webserver.api.PssOpenApiResource;

import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import java.util.Collections;
import java.util.Set;

import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.feature.AbstractPortableFeature;
import org.apache.cxf.feature.DelegatingFeature;
import org.apache.cxf.jaxrs.JAXRSServiceFactoryBean;

/**
 * The CXF feature that serves the API description: it adds a {@link PssOpenApiResource} (at
 * /openapi.json and /openapi.yaml) to the REST server, configured for the classes of this
 * package that are marked {@link IncludeInOpenApi}.
 */
public class PssOpenApiFeature extends DelegatingFeature<PssOpenApiFeature.Portable> {

    public PssOpenApiFeature() {
        super(new Portable());
    }

    public static class Portable implements AbstractPortableFeature {

        @Override
        public void initialize(Server server, Bus bus) {
            PssOpenApiResource resource = new PssOpenApiResource();
            resource.setOpenApiConfiguration(new SwaggerConfiguration()
                    .openAPI(new OpenAPI().info(new Info()
                            .title(OpenApiGroup.GENERAL.getDescription())
                            .version(Version.getApplicationVersionLabel())))
                    .resourcePackages(Set.of(PssOpenApiFeature.class.getPackage().getName()))
                    .prettyPrint(true));

            JAXRSServiceFactoryBean sfb = (JAXRSServiceFactoryBean) server.getEndpoint().get(JAXRSServiceFactoryBean.class.getName());
            // Bus features run before the server injects the contexts of its singleton
            // resources, so this one gets its request, config and application proxies too.
            sfb.setResourceClassesFromBeans(Collections.singletonList(resource));
        }
    }
}
