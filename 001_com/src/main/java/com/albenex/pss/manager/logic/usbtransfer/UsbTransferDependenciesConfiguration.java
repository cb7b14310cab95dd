/*
 * Spring configuration that wires the USB-transfer agent parts: config building and formatting,
 * machine info, certificates, an in-memory agent repository, and tenant and access-code lookup
 * from request headers. Because this is a @Configuration class, calls between @Bean methods return
 * the container's single bean. The manager and the authenticator therefore share one repository
 * and one access-code provider. Header values are read when a supplier is called, not when the
 * beans are created.
 */
package com.albenex.pss.manager.logic.usbtransfer;

import com.albenex.pss.manager.logic.usbtransfer.transferagent.CsrTemplateBuilder;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentCertificateProvider;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigBuilder;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigFormatter;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentCsrTemplateProvider;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentInMemoryRepository;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentMachineInfoProvider;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentMachineInfoProviderImpl;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManager;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManagerImpl;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentRegistrationCodeGenerator;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentRepository;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.usbtransfer.TransferAgentAuthenticator;
import com.albenex.pss.spring.ProvidersConfiguration;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UsbTransferDependenciesConfiguration {

    private final Logic logic;
    private final ProvidersConfiguration.HttpRequestHeaderValueProvider httpRequestHeaderValueProvider;
    /**
     * Kept as a plain Supplier and handed to each CSR template provider created here.
     */
    private final Supplier<String> usernameProvider;

    public UsbTransferDependenciesConfiguration(Logic logic, ProvidersConfiguration.HttpRequestHeaderValueProvider httpRequestHeaderValueProvider, ProvidersConfiguration.UsernameProvider usernameProvider) {
        this.logic = logic;
        this.httpRequestHeaderValueProvider = httpRequestHeaderValueProvider;
        this.usernameProvider = usernameProvider;
    }

    @Bean
    TransferAgentConfigBuilder transferAgentConfigBuilder() {
       // Builds its own CSR template provider instead of taking the
       // transferAgentCsrTemplateProvider bean. The two are separate instances built from the same
       // init settings and username provider.
       return new TransferAgentConfigBuilder(
               logic.getSettings(),
               new TransferAgentCsrTemplateProvider(logic.getInitSettings(), usernameProvider),
               new TransferAgentRegistrationCodeGenerator());
    }

    @Bean
    Supplier<Map<String, String>> transferAgentCsrTemplateProvider() {
        return new TransferAgentCsrTemplateProvider(logic.getInitSettings(), usernameProvider);
    }

    @Bean
    TransferAgentConfigFormatter transferAgentConfigFormatter() {
        return new TransferAgentConfigFormatter(csrTemplateBuilder());
    }

    @Bean
    TransferAgentRegistrationCodeGenerator transferAgentRegistrationCodeGenerator() {
        return new TransferAgentRegistrationCodeGenerator();
    }

    @Bean
    TransferAgentMachineInfoProvider transferAgentMachineInfoProvider() {
        return new TransferAgentMachineInfoProviderImpl();
    }

    @Bean
    TransferAgentCertificateProvider transferAgentCertificateProvider() {
        return new TransferAgentCertificateProvider(logic.certificateLogic().vmaCertLogic());
    }

    @Bean
    TransferAgentManager transferAgentManager() {
        // Each argument comes from another @Bean method, so the manager receives the container's
        // shared instances rather than new objects.
        return new TransferAgentManagerImpl(
                transferAgentConfigBuilder(),
                transferAgentMachineInfoProvider(),
                transferAgentRepository(),
                transferAgentCertificateProvider(),
                transferAgentAccessCodeProvider()
        );
    }

    @Bean
    TransferAgentRepository transferAgentRepository() {
        return new TransferAgentInMemoryRepository();
    }

    @Bean
    TransferAgentTenantIdProvider transferAgentTenantIdProvider() {
        return () -> {
            // A missing header yields null. A value that is not a valid UUID makes UUID.fromString
            // throw IllegalArgumentException.
            final var value = httpRequestHeaderValueProvider.apply("X-WG-Tenant-Id");
            return value != null ? UUID.fromString(value) : null;
        };
    }

    @Bean
    TransferAgentAccessCodeProvider transferAgentAccessCodeProvider() {
        // No parsing or validation is applied; the header value is passed through as returned.
        return () -> httpRequestHeaderValueProvider.apply("x-msi-access-code");
    }

    @Bean
    TransferAgentAuthenticator transferAgentAuthenticator() {
        // The lambda calls transferAgentRepository() on each check. That call returns the shared
        // repository bean, so lookups use the same instance the manager was given.
        return new TransferAgentAuthenticator(logic.getSettings(), transferAgentTenantIdProvider(), transferAgentAccessCodeProvider(), x -> transferAgentRepository().hasRegistrationCode(x));
    }

    @Bean
    CsrTemplateBuilder csrTemplateBuilder() {
        return new CsrTemplateBuilder();
    }

    /**
     * These marker subtypes of Supplier give the two lambdas distinct bean types, so injection by
     * type can tell them apart from other suppliers.
     */
    public interface TransferAgentTenantIdProvider extends Supplier<UUID> { }
    public interface TransferAgentAccessCodeProvider extends Supplier<String> { }
}
