/*
 * Applies command-line web server options to the server's stored web configuration. The
 * constructor stores the options and checks that they fit together. It also builds one updater
 * lambda for listen addresses and one for public addresses; parsing ports and functions, and any
 * certificate import or passphrase prompt, happen there. configureWebServer fetches the current
 * and default configuration from the remote server and picks exactly one mode: legacy configure,
 * reset, add, edit, remove, or certificate-only. It then validates the whole result, saves it and
 * prints a message. applyWebServerConfigUpdates records which listen addresses it touched in
 * updatedListenAddress, and validation reads that afterwards, so updates must be applied before
 * validating.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WebServerConfig.AddressFunction;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Single-use command object: construct it with the parsed options, then call configureWebServer
 * once; the updaters and updatedListenAddress are instance state shared between those two steps.
 */
class ManageServiceConfigureWebServer {

    private final PrintStream out;
    private final boolean legacyConfig;
    private final boolean resetConfig;
    private final boolean addAddress;
    private final String editAddress;
    private final String removeAddress;
    private final String port;
    private final String host;
    private final boolean enableSsl;
    private final boolean disableSsl;
    private final boolean deleteSslFile;
    private final boolean enableCrl;
    private final boolean disableCrl;
    private final Boolean certForwarding;
    private final String listenFunctions;
    private final String sslCertFile;
    private final String sslCertPassphrase;
    /**
     * Not final because convertBlankPublicAddressToAddressDelete may clear it to null before the
     * updaters are built.
     */
    private String publicWebAddress;
    private final String publicFunctions;

    /**
     * Set only in legacy mode when the public address option is blank; it then removes every
     * non-EMAPI public address instead of editing one.
     */
    private boolean deletePublicAddress;
    /**
     * Null when no listen-address option was given; this nullness drives both the "nothing to do"
     * check and the add-mode dispatch.
     */
    private Consumer<ListenAddressConfig> listenAddressUpdater;
    private Consumer<PublicAddressConfig> publicAddressUpdater;
    private final ManageService.ManageServiceEnvironment env;
    /**
     * Scope predicate of the most recent listen update; stays null if no listen updater was
     * applied, so validation treats every address as untouched.
     */
    private Predicate<ListenAddressConfig> updatedListenAddress;

    public ManageServiceConfigureWebServer(ManageService.ManageServiceEnvironment env,
                                                   PrintStream out,
                                                   boolean legacyConfig, boolean resetConfig, boolean addAddress, String editAddress, String removeAddress,
                                                   String port, String host,
                                                   boolean enableSsl, boolean disableSsl, boolean deleteSslFile,
                                                   boolean enableCrl, boolean disableCrl, Boolean certForwarding,
                                                   String listenFunctions,
                                                   String sslCertFile, String sslCertPassphrase,
                                                   String publicWebAddress,
                                                   String publicFunctions)
            throws ManageService.ManageServiceException, IOException {
        this.env = env;
        this.out = out;
        this.legacyConfig = legacyConfig;
        this.resetConfig = resetConfig;
        this.addAddress = addAddress;
        this.editAddress = editAddress;
        this.removeAddress = removeAddress;
        this.port = port;
        this.host = host;
        this.enableSsl = enableSsl;
        this.disableSsl = disableSsl;
        this.deleteSslFile = deleteSslFile;
        this.enableCrl = enableCrl;
        this.disableCrl = disableCrl;
        this.certForwarding = certForwarding;
        this.listenFunctions = listenFunctions;
        this.sslCertFile = sslCertFile;
        this.sslCertPassphrase = sslCertPassphrase;
        this.publicWebAddress = publicWebAddress;
        this.publicFunctions = publicFunctions;

        // Validation and updater construction run here, so bad option combinations, a missing
        // certificate file or a wrong passphrase fail before any remote call is made.
        parseAndValidateArguments();
    }

    /**
     * Returns 0 on success; every failure is reported by throwing, and nothing is saved unless
     * validation passes.
     */
    int configureWebServer(PssServerRemote serverRemote) throws Throwable {
        WebServerConfig config = serverRemote.getWebServerSettings();
        WebServerConfig defaultConfig = serverRemote.getDefaultWebServerSettingsForManageService();

        // The branch order mirrors the mode rules: at most one mode flag can be set. -addaddress
        // goes to the listen branch whenever a listen updater exists, otherwise to the public
        // branch. With no mode flag at all, only the certificate is updated.
        if (legacyConfig) {
            doLegacyConfig(config, defaultConfig);
        } else if (resetConfig) {
            doResetConfig(config, defaultConfig);
        } else if (addAddress && listenAddressUpdater != null) {
            doAddListenAddress(config);
        } else if (addAddress) {
            doAddPublicAddress(config);
        } else if (editAddress != null) {
            doEditAddress(config);
        } else if (removeAddress != null) {
            doRemoveAddress(config);
        } else {
            updateAllSslCerts(out, config);
        }

        // Validation covers the entire edited configuration, not just the changed entry, so an
        // edit that breaks a global rule, such as removing the last WEB address, is refused before
        // saving.
        validateWebServerConfig(config);
        serverRemote.setWebServerSettings(new PssServiceAuditSession(), config);
        printSuccessMessage();

        return 0;
    }

    private void parseAndValidateArguments() throws ManageService.ManageServiceException, IOException {
        // Must run first: it may null publicWebAddress and set deletePublicAddress, which both the
        // combination checks and createPublicAddressUpdater depend on.
        convertBlankPublicAddressToAddressDelete();
        rejectInvalidArgumentCombinations();
        // In legacy and reset modes any function list given must include WEB, because those modes
        // leave a single simple non-EMAPI address pair.
        boolean requireWebFunctions = legacyConfig || resetConfig;
        listenAddressUpdater = createListenAddressUpdater(requireWebFunctions);
        publicAddressUpdater = createPublicAddressUpdater(requireWebFunctions);
        // Something must change: an updater, a removal, a reset or a public-address deletion. For
        // example, -editaddress a1 with no further option fails here.
        if (listenAddressUpdater == null
         && publicAddressUpdater == null
         && removeAddress == null
         && !resetConfig
         && !deletePublicAddress)
            throw new ManageService.ManageServiceException("You must specify address details to update");
        // An add creates exactly one new entry, which is either a listen address or a public
        // address, never both.
        if (addAddress && listenAddressUpdater != null && publicAddressUpdater != null)
            throw new ManageService.ManageServiceException("You cannot specify both listen and public address settings with: -addaddress");
    }

    private void convertBlankPublicAddressToAddressDelete() {
        // Only legacy mode treats a blank value as a deletion; for example, "  " trims to null. In
        // other modes a blank address is left for validatePublicAddress to reject.
        if (legacyConfig && publicWebAddress != null && StringUtil.trimToNull(publicWebAddress) == null) {
            publicWebAddress = null;
            deletePublicAddress = true;
        }
    }

    private void rejectInvalidArgumentCombinations() throws ManageService.ManageServiceException {
        // Counts mode selectors; a value of 0 means certificate-only mode and a value of 1 means
        // one normal mode.
        int addressSpecifierCount = (legacyConfig ? 1 : 0) +
                                            (resetConfig ? 1 : 0) +
                                            (addAddress ? 1 : 0) +
                                            (editAddress != null ? 1 : 0) +
                                            (removeAddress != null ? 1 : 0);

        if (addressSpecifierCount > 1)
            throw new ManageService.ManageServiceException("You cannot specify more than one of: -configurewebserver, -resetwebserver, -addaddress, -editaddress, -removeaddress");
        // Certificate-only mode accepts just the certificate file, passphrase and -enable-ssl;
        // enableSsl is deliberately absent from this list.
        if (addressSpecifierCount == 0 && (
                host != null || port != null || disableSsl || enableCrl || deleteSslFile || disableCrl || certForwarding != null
                        || listenFunctions != null || publicWebAddress != null || publicFunctions != null
        )) {
            throw new ManageService.ManageServiceException("You cannot specify other address updates with -update-ssl-cert unless you use -configurewebserver, -editaddress or -addaddress");
        }
        // Removal takes the specifier alone; even certificate and enable-SSL options are refused.
        if (removeAddress != null && (
                host != null || port != null || disableSsl || enableSsl || deleteSslFile || enableCrl || disableCrl || certForwarding != null || sslCertFile != null
                        || listenFunctions != null || publicWebAddress != null || publicFunctions != null
        )) {
            throw new ManageService.ManageServiceException("You cannot specify other address updates with -removeaddress");
        }
        if (enableSsl && disableSsl)
            throw new ManageService.ManageServiceException("Cannot both enable and disable ssl");
        if (disableSsl && sslCertFile != null)
            throw new ManageService.ManageServiceException("Cannot both disable ssl and provide an SSL certificate");
        if (deleteSslFile && sslCertFile != null)
            throw new ManageService.ManageServiceException("Cannot both delete an ssl Certificate file and provide an SSL certificate");
        if (enableCrl && disableCrl)
            throw new ManageService.ManageServiceException("Cannot both enable and disable CRL");
        // Add mode needs a port to build a listen address or a URL to build a public one; without
        // either there would be nothing to create.
        if (addAddress && port == null && publicWebAddress == null)
            throw new ManageService.ManageServiceException("-port or -publicaddr must be specified with -addaddress");
        // A blank legacy public address means delete, so assigning it functions contradicts that.
        if (deletePublicAddress && publicFunctions != null)
            throw new ManageService.ManageServiceException("Cannot specify public address functions with a blank public address");
    }

    /**
     * Legacy mode first enforces at most one non-EMAPI address of each kind and fills in missing
     * ones. It then applies the options to every non-EMAPI address, which by then is exactly that
     * single pair.
     */
    private void doLegacyConfig(WebServerConfig config, WebServerConfig defaultConfig) throws ManageService.ManageServiceException {
        checkAndFixAddressConfigForConfigureWebServer(config, defaultConfig, publicAddressUpdater != null, deletePublicAddress);
        applyWebServerConfigUpdates(config,
                listenAddressUpdater, this::isNotM500ListenAddress,
                publicAddressUpdater, this::isNotM500PublicAddress);
    }

    /**
     * Reset rebuilds from defaults first, so the options are applied on top of a fresh default
     * listen address and an optional new public address.
     */
    private void doResetConfig(WebServerConfig config, WebServerConfig defaultConfig) throws ManageService.ManageServiceException {
        resetWebServerConfig(config, defaultConfig, publicAddressUpdater != null);
        applyWebServerConfigUpdates(config,
                listenAddressUpdater, this::isNotM500ListenAddress,
                publicAddressUpdater, this::isNotM500PublicAddress);
    }

    /**
     * The new entry is appended before updating, and the scope predicate is listenAddress::equals,
     * so the updater is aimed at that new entry while the rest are left alone.
     */
    private void doAddListenAddress(WebServerConfig config) {
        ListenAddressConfig listenAddress = ListenAddressConfig.create();
        config.listenAddresses.add(listenAddress);
        applyWebServerConfigUpdates(config,
                listenAddressUpdater, listenAddress::equals,
                null, null);
    }

    private void doAddPublicAddress(WebServerConfig config) {
        // Reached only when addAddress is set and the listen updater is null. The checks force a
        // port or a URL; since port would have created a listen updater, the URL must be set, so
        // the public updater exists.
        assert(publicAddressUpdater != null);
        PublicAddressConfig publicAddress = PublicAddressConfig.create();
        config.publicAddresses.add(publicAddress);
        applyWebServerConfigUpdates(config,
                null, null,
                publicAddressUpdater, publicAddress::equals);
    }

    private void doEditAddress(WebServerConfig config) throws ManageService.ManageServiceException {
        // The specifier yields only a listen predicate or only a public predicate; options for the
        // other kind are refused instead of being silently dropped.
        AddressPredicates addrs = parseAddressSpecifier(config, editAddress);
        if (addrs.listenAddressMatches == null && listenAddressUpdater != null)
            throw new ManageService.ManageServiceException("-editaddress specifies listen address details, but " + editAddress + " is not a listen address");
        if (addrs.publicAddressMatches == null && publicAddressUpdater != null)
            throw new ManageService.ManageServiceException("-editaddress specifies public address details, but " + editAddress + " is not a public address");
        applyWebServerConfigUpdates(config,
                listenAddressUpdater, addrs.listenAddressMatches,
                publicAddressUpdater, addrs.publicAddressMatches);
    }

    private void doRemoveAddress(WebServerConfig config) throws ManageService.ManageServiceException {
        // Only the predicate for the specified kind is non-null, so exactly one list is filtered;
        // validation afterwards may still reject the result, for example when it leaves no WEB
        // address.
        AddressPredicates addrs = parseAddressSpecifier(config, removeAddress);
        if (addrs.listenAddressMatches != null)
            config.listenAddresses.removeIf(addrs.listenAddressMatches);
        if (addrs.publicAddressMatches != null)
            config.publicAddresses.removeIf(addrs.publicAddressMatches);
    }

    /**
     * Certificate-only mode applies the listen updater to all listen addresses, EMAPI ones
     * included, and records an always-true scope so every address counts as updated during
     * validation.
     */
    private void updateAllSslCerts(PrintStream out, WebServerConfig config) {
        applyWebServerConfigUpdates(config,
                listenAddressUpdater, la -> true,
                null, null);
    }

    /**
     * Uses the same mode precedence as configureWebServer; no edit specifier and no legacy flag,
     * after the earlier branches, means certificate-only mode.
     */
    private void printSuccessMessage() {
        if (resetConfig) {
            out.println("Web server configuration reset");
        } else if (addAddress) {
            out.println("Web server address added");
        } else if (removeAddress != null) {
            out.println("Web server address removed");
        } else if (editAddress == null && !legacyConfig) {
            out.println("SSL certificate updated.");
        } else {
            out.println("Web server configuration updated");
        }
    }

    private void validateWebServerConfig(WebServerConfig config) throws ManageService.ManageServiceException {
        validateListenAddressConfig(config);
        validatePublicAddressConfig(config);
    }

    /**
     * Enforces cross-address rules: unique ports, at most one EMAPI address, EMAPI needs SSL or
     * certificate forwarding, client-certificate auth needs SSL, CRL only with client-certificate
     * auth, and at least one WEB address.
     */
    private void validateListenAddressConfig(WebServerConfig config) throws ManageService.ManageServiceException {
        Set<Integer> ports = new HashSet<>();
        EnumSet<AddressFunction> functions = EnumSet.noneOf(AddressFunction.class);
        int emApiAddresses = 0;
        for (ListenAddressConfig listenAddress: config.listenAddresses) {
            // Set.add returns false on a repeat, so two addresses both on 443 fail at the second
            // one.
            if (!ports.add(listenAddress.port))
                throw new ManageService.ManageServiceException("Error: Two listen addresses are on the same port " + listenAddress.port);

            if (listenAddress.functions.contains(AddressFunction.EMAPI)) {
                emApiAddresses++;
                if (!listenAddress.useSsl && !listenAddress.useCertificateForwarding)
                    throw new ManageService.ManageServiceException("SSL must be enabled on the EMAPI address unless Certificate Forwarding is enabled.");
            }

            if (listenAddress.functions.contains(AddressFunction.CLIENT_CERT_AUTH)) {
                if (!listenAddress.useSsl)
                    throw new ManageService.ManageServiceException("SSL must be enabled on the client certificate authenticated user address.");
            } else {
                if (listenAddress.crlCheck)
                    throw new ManageService.ManageServiceException("CRL check is only available for client certificate authenticated user addresses.");
            }

            // The missing-certificate check is limited to addresses touched in this run, so
            // untouched entries are not re-judged. The message assumes a delete without
            // -enable-ssl left SSL on, and otherwise reports enabling SSL without a certificate.
            if (wasListenAddressUpdated(listenAddress) && needsCertificate(listenAddress)) {
                if (deleteSslFile && !enableSsl)
                    throw new ManageService.ManageServiceException("Ssl must be disabled to remove ssl certificate on port " + listenAddress.port);
                else
                    throw new ManageService.ManageServiceException("Cannot enable SSL without a certificate on port " + listenAddress.port);
            }

            functions.addAll(listenAddress.functions);
        }

        if (emApiAddresses > 1)
            throw new ManageService.ManageServiceException("Error: only one EMAPI listen address is allowed");

        if (!functions.contains(AddressFunction.WEB))
            throw new ManageService.ManageServiceException("Error: There must be at least one listen address with the 'web' function enabled");
    }

    /**
     * Returns false when no listen update ran, as in remove mode or public-only edits.
     */
    private boolean wasListenAddressUpdated(ListenAddressConfig la) {
        if (updatedListenAddress == null)
            return false;

        return updatedListenAddress.test(la);
    }

    /**
     * EMAPI addresses are exempt; for others with SSL, a null certificate or one reporting empty
     * means one is still needed.
     */
    private boolean needsCertificate(ListenAddressConfig listenAddress) {
        if (!listenAddress.useSsl)
            return false;
        if (listenAddress.functions.contains(AddressFunction.EMAPI))
            return false;
        return listenAddress.certificate == null || listenAddress.certificate.isEmpty();
    }

    private void validatePublicAddressConfig(WebServerConfig config) throws ManageService.ManageServiceException {
        EnumSet<AddressFunction> functions = EnumSet.noneOf(AddressFunction.class);
        EnumSet<AddressFunction> duplicates = EnumSet.noneOf(AddressFunction.class);

        for (PublicAddressConfig publicAddress: config.publicAddresses) {
            if (publicAddress.functions.contains(AddressFunction.EMAPI) && !publicAddress.getUrl().toLowerCase().startsWith("https")) {
                throw new ManageService.ManageServiceException("Error: EMAPI public address must be an https URL");
            }
            if (publicAddress.functions.contains(AddressFunction.CLIENT_CERT_AUTH) && !publicAddress.getUrl().toLowerCase().startsWith("https")) {
                throw new ManageService.ManageServiceException("Error: Client certificate authenticated user public address must be an https URL");
            }

            // Functions already seen that reappear are collected; for example, A {WEB} then B
            // {WEB, EMAPI} gives duplicates {WEB}.
            duplicates.addAll(CollectionUtil.intersection(functions, publicAddress.functions));
            functions.addAll(publicAddress.functions);
        }

        if (!duplicates.isEmpty()) {
            throw new ManageService.ManageServiceException("Error: The following functions have more than one public address: " + ManageService.formatFunctions(duplicates));
        }
    }

    /**
     * After a successful parse exactly one field is set, telling the caller whether the specifier
     * named a listen or a public address.
     */
    private static class AddressPredicates {
        Predicate<ListenAddressConfig> listenAddressMatches;
        Predicate<PublicAddressConfig> publicAddressMatches;
    }

    /**
     * Accepts aN and pN as 1-based list positions, a bare number as a listen port, a function name
     * for the single listen address with it, and pub-function for a public address. Each predicate
     * matches by identity, so it keeps matching the same object even after an update changes its
     * port.
     */
    private AddressPredicates parseAddressSpecifier(WebServerConfig config, String addressStr) throws ManageService.ManageServiceException {
        AddressPredicates result = new AddressPredicates();
        addressStr = StringUtil.trimToNull(addressStr);
        if (addressStr == null) {
            throw new ManageService.ManageServiceException("Address not specified");
        }

        try {
            if (addressStr.matches("a[0-9]+")) {
                // "a1" selects index 0. "a0" asks for index -1 and "a9" on a shorter list throws,
                // and both end as an invalid-specifier error.
                ListenAddressConfig addr = config.listenAddresses.get(Integer.parseInt(addressStr.substring(1)) - 1);
                result.listenAddressMatches = la -> la == addr;
            } else if (addressStr.matches("p[0-9]+")) {
                PublicAddressConfig addr = config.publicAddresses.get(Integer.parseInt(addressStr.substring(1)) - 1);
                result.publicAddressMatches = pa -> pa == addr;
            } else if (addressStr.matches("[0-9]+")) {
                // A bare number is a port; the first listen address on it is chosen, and none
                // found throws NoSuchElementException, which is reported as invalid.
                int port = Integer.parseInt(addressStr);
                ListenAddressConfig addr = config.listenAddresses
                        .stream()
                        .filter(la -> la.port == port)
                        .findFirst()
                        .orElseThrow();
                result.listenAddressMatches = la -> la == addr;
            } else if (isValidFunctionName(addressStr)) {
                AddressFunction func = AddressFunction.valueOf(addressStr.toUpperCase(Locale.ROOT));
                List<ListenAddressConfig> addrs = config.listenAddresses
                        .stream()
                        .filter(la -> la.functions.contains(func))
                        .collect(Collectors.toList());
                // Unlike the public form below, a listen function must identify exactly one
                // address: two matches are ambiguous and none is an error.
                if (addrs.size() > 1) {
                    throw new ManageService.ManageServiceException("Ambiguous address specifier '" + addressStr + "' - more than one listen address has this function");
                }
                if (addrs.size() < 1) {
                    throw new ManageService.ManageServiceException("No listen address has function '" + addressStr + "'");
                }
                result.listenAddressMatches = la -> la == addrs.get(0);
            } else if (addressStr.startsWith("pub-") && isValidFunctionName(addressStr.substring("pub-".length()))) {
                AddressFunction func = AddressFunction.valueOf(addressStr.substring("pub-".length()).toUpperCase(Locale.ROOT));
                // Takes the first public address with the function; validation elsewhere forbids
                // two public addresses sharing a function.
                PublicAddressConfig addr = config.publicAddresses
                        .stream()
                        .filter(la -> la.functions.contains(func))
                        .findFirst()
                        .orElse(null);

                if (addr == null) {
                    throw new ManageService.ManageServiceException("No public address has function '" + func.toString().toLowerCase(Locale.ROOT) + "'");
                }

                result.publicAddressMatches = la -> la == addr;
            } else {
                // Reported below as an invalid address specifier
                throw new Error();
            }

            return result;

        } catch(ManageService.ManageServiceException t) {
            throw t;

        } catch (Throwable t) {
            throw new ManageService.ManageServiceException("Invalid address specifier '" + addressStr + "'");
        }
    }

    /**
     * Enum valueOf throws IllegalArgumentException for an unknown name, which is turned into
     * false; matching ignores case through the uppercase conversion.
     */
    private boolean isValidFunctionName(String addressStr) {
        try {
            AddressFunction.valueOf(addressStr.toUpperCase(Locale.ROOT));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Each side runs only when both its updater and its scope are present, and updaters mutate the
     * matching entries in place. Recording the listen scope is what lets validation tell updated
     * addresses from untouched ones.
     */
    private void applyWebServerConfigUpdates(WebServerConfig config,
                                                    Consumer<ListenAddressConfig> listenAddressUpdater, Predicate<ListenAddressConfig> isListenAddressInScope,
                                                    Consumer<PublicAddressConfig> publicAddressUpdater, Predicate<PublicAddressConfig> isPublicAddressInScope
    ) {
        if (listenAddressUpdater != null && isListenAddressInScope != null) {
            config.listenAddresses
                    .stream()
                    .filter(isListenAddressInScope)
                    .forEach(listenAddressUpdater);
            updatedListenAddress = isListenAddressInScope;
        }
        if (publicAddressUpdater != null && isPublicAddressInScope != null) {
            config.publicAddresses
                    .stream()
                    .filter(isPublicAddressInScope)
                    .forEach(publicAddressUpdater);
        }
    }

    private void checkAndFixAddressConfigForConfigureWebServer(WebServerConfig config,
                                                               WebServerConfig defaultConfig,
                                                               boolean requirePublicAddress, boolean deletePublicAddress) throws ManageService.ManageServiceException {
        // EMAPI entries are ignored, so one EMAPI address plus one other listen address still
        // counts as a simple system.
        long listenAddrCount = config.listenAddresses
                .stream()
                .filter(a -> !a.functions.contains(AddressFunction.EMAPI))
                .count();
        long publicAddrCount = config.publicAddresses
                .stream()
                .filter(a -> !a.functions.contains(AddressFunction.EMAPI))
                .count();

        if (listenAddrCount > 1) {
            throw new ManageService.ManageServiceException("Cannot use -configurewebserver on a system with multiple listen addresses");
        }
        if (publicAddrCount > 1) {
            throw new ManageService.ManageServiceException("Cannot use -configurewebserver on a system with multiple public addresses");
        }

        sanitizeSimpleConfig(config, defaultConfig, requirePublicAddress, deletePublicAddress);
    }

    private void sanitizeSimpleConfig(WebServerConfig config,
                                      WebServerConfig defaultConfig,
                                      boolean requirePublicAddress, boolean deletePublicAddress) {
        long listenAddrCount = config.listenAddresses
                .stream()
                .filter(a -> !a.functions.contains(AddressFunction.EMAPI))
                .count();

        if (listenAddrCount == 0) {
            // Takes the first default listen address, so the defaults must contain at least one.
            config.listenAddresses.add(defaultConfig.listenAddresses.get(0));
        }

        long publicAddrCount = config.publicAddresses
                .stream()
                .filter(a -> !a.functions.contains(AddressFunction.EMAPI))
                .count();

        // A public entry is created only when public options were given, starting with
        // DEFAULT_FUNCTIONS; the updater then sets its URL. A deletion removes only non-EMAPI
        // public entries.
        if (requirePublicAddress && publicAddrCount == 0) {
            PublicAddressConfig publicAddr = PublicAddressConfig.create();
            publicAddr.functions = WebServerConfig.DEFAULT_FUNCTIONS;
            config.publicAddresses.add(publicAddr);
        } else if (deletePublicAddress) {
            config.publicAddresses.removeIf(a -> !a.functions.contains(AddressFunction.EMAPI));
        }
    }

    private void resetWebServerConfig(WebServerConfig config, WebServerConfig defaultConfig, boolean requirePublicAddress) throws ManageService.ManageServiceException {
        // Unlike the legacy path, this also drops EMAPI entries before defaults are restored.
        config.listenAddresses.clear();
        config.publicAddresses.clear();
        sanitizeSimpleConfig(config, defaultConfig, requirePublicAddress, false);
    }

    private boolean isEmapiFunction(Set<AddressFunction> functions) {
        return functions.contains(AddressFunction.EMAPI);
    }

    private boolean isNotM500ListenAddress(ListenAddressConfig la) {
        return !isEmapiFunction(la.functions);
    }

    private boolean isNotM500PublicAddress(PublicAddressConfig pa) {
        return !isEmapiFunction(pa.functions);
    }

    private Consumer<ListenAddressConfig> createListenAddressUpdater(boolean requireWebFunctions) throws IOException, ManageService.ManageServiceException {
        // Returns null when no listen option was given. All parsing happens here once, and the
        // lambda captures the results.
        if (port == null && host == null && !enableSsl && !disableSsl && !deleteSslFile && !enableCrl && !disableCrl && sslCertFile == null && listenFunctions == null && certForwarding == null)
            return null;

        Set<AddressFunction> functionSet = parseAndValidateListenFunctions(requireWebFunctions);
        Integer portNumber = parseAndValidateListenPort();
        validateHost();
        // SSL is three-state: an explicit flag wins; otherwise EMAPI or client-certificate
        // functions force true, and null leaves the current value. For example, listen functions
        // "client_cert_auth" with no SSL flag turn SSL on.
        Boolean ssl = enableSsl ? Boolean.TRUE : disableSsl ? Boolean.FALSE : getDefaultSsl(functionSet);
        Boolean crl = enableCrl ? Boolean.TRUE : disableCrl ? Boolean.FALSE : null;
        final VdsCertificate certificate = importCertificateIfRequired();

        return listenAddress -> {
            if (host != null)
                listenAddress.host = StringUtil.trimToNull(host);
            if (portNumber != null)
                listenAddress.port = portNumber;
            if (ssl != null)
                listenAddress.useSsl = ssl;
            if (crl != null)
                listenAddress.crlCheck = crl;
            if (functionSet != null)
                listenAddress.functions = functionSet;
            // A newly imported certificate replaces the old one; the delete flag clears it. The
            // checks rule out giving both.
            if (certificate != null || deleteSslFile)
                listenAddress.certificate = certificate;
            if (deleteSslFile)
                listenAddress.certificate = null;
            if (certForwarding != null)
                listenAddress.useCertificateForwarding = certForwarding;
        };
    }

    private Boolean getDefaultSsl(Set<AddressFunction> functionSet) {
        if (functionSet != null && (functionSet.contains(AddressFunction.EMAPI) || functionSet.contains(AddressFunction.CLIENT_CERT_AUTH)))
            return true;
        return null;
    }

    private void validateHost() throws ManageService.ManageServiceException {
        String finalHost = StringUtil.trimToNull(host);
        // Blank is allowed and makes the updater store a null host; anything else must parse as
        // IPv4.
        if (StringUtil.isNotEmpty(finalHost) && !Ipv4Util.isIPv4Address(finalHost))
            throw new ManageService.ManageServiceException("Host must be blank or an IPv4 address");
    }

    private Set<AddressFunction> parseAndValidateListenFunctions(boolean requireWebFunctions) throws ManageService.ManageServiceException {
        Set<AddressFunction> functionSet = parseFunctionsIfRequired(listenFunctions, requireWebFunctions);
        // A new address given no function list gets DEFAULT_FUNCTIONS.
        if (addAddress && functionSet == null)
            functionSet = WebServerConfig.DEFAULT_FUNCTIONS;
        return functionSet;
    }

    private Integer parseAndValidateListenPort() throws ManageService.ManageServiceException {
        Integer portNumber;
        try {
            // parseInt rejects non-digits and values beyond int, such as "99999999999"; NumberUtil
            // then applies the port range check.
            portNumber = port == null ? null : Integer.parseInt(port);
            if (portNumber != null && !NumberUtil.isValidPort(portNumber))
                throw new ManageService.ManageServiceException("Invalid listen port number");
        } catch (NumberFormatException e) {
            throw new ManageService.ManageServiceException("Invalid listen port number");
        }
        return portNumber;
    }

    private Consumer<PublicAddressConfig> createPublicAddressUpdater(boolean requireWebFunctions) throws ManageService.ManageServiceException {
        // Null when neither a URL nor functions were given; after a legacy blank is converted to a
        // deletion, this path is also taken.
        if (publicWebAddress == null && publicFunctions == null)
            return null;

        validatePublicAddress();
        EnumSet<AddressFunction> functionSet = parsePublicFunctions(requireWebFunctions);
        return publicAddress -> {
            if (publicWebAddress != null)
                publicAddress.url = publicWebAddress;
            if (functionSet != null)
                publicAddress.functions = functionSet;
        };
    }

    private void validatePublicAddress() throws ManageService.ManageServiceException {
        if (publicWebAddress != null && !UriUtil.isBaseUrlValid(publicWebAddress))
            throw new ManageService.ManageServiceException("Invalid public web address " + publicWebAddress);
    }

    private EnumSet<AddressFunction> parsePublicFunctions(boolean requireWebFunctions) throws ManageService.ManageServiceException {
        EnumSet<AddressFunction> functionSet = parseFunctionsIfRequired(publicFunctions, requireWebFunctions);
        if (addAddress && functionSet == null)
            functionSet = WebServerConfig.DEFAULT_FUNCTIONS;
        return functionSet;
    }

    private EnumSet<AddressFunction> parseFunctionsIfRequired(String functions, boolean requireWebFunctions) throws ManageService.ManageServiceException {
        if (functions == null)
            return null;

        EnumSet<AddressFunction> functionSet = EnumSet.noneOf(AddressFunction.class);

        // The list is comma-separated, trimmed and case-insensitive, with empty items skipped and
        // repeats merged; for example " web, ,Web " gives {WEB}.
        for (String func : functions.split(",")) {
            String tfunc = func.trim().toUpperCase(Locale.ROOT);
            if (!StringUtil.isEmpty(tfunc)) {
                try {
                    functionSet.add(AddressFunction.valueOf(tfunc));
                } catch (IllegalArgumentException _e) {
                    throw new ManageService.ManageServiceException("Invalid function: " + func + "; must be one of " + ManageServiceOptions.FUNCTION_NAMES);
                }
            }
        }
        // Only commas or blanks, such as ",,", leave the set empty and are refused.
        if (functionSet.isEmpty())
            throw new ManageService.ManageServiceException("Empty list of functions specified");
        if (requireWebFunctions && !functionSet.contains(AddressFunction.WEB))
            throw new ManageService.ManageServiceException("Functions must include WEB when using -configurewebserver or -resetwebserver");
        // EMAPI and client-certificate auth must stand alone, so with requireWebFunctions the WEB
        // check above refuses them first.
        if (functionSet.contains(AddressFunction.EMAPI) && functionSet.size() > 1)
            throw new ManageService.ManageServiceException("EMAPI function cannot be combined with other functions on the same listen address");
        if (functionSet.contains(AddressFunction.CLIENT_CERT_AUTH) && functionSet.size() > 1)
            throw new ManageService.ManageServiceException("Client certificate authenticated user function cannot be combined with other functions on the same listen address");
        if (functionSet.contains(AddressFunction.PRIVATE))
            throw new ManageService.ManageServiceException("PRIVATE function is not allowed to configure listen or public addresses");
        return functionSet;
    }

    private VdsCertificate importCertificateIfRequired() throws IOException, ManageService.ManageServiceException {
        if (sslCertFile == null)
            return null;
        File sslCertificate = validateSslCertFile();

        String password;
        // A non-empty passphrase option is used directly; otherwise the user is prompted through
        // the environment.
        if (StringUtil.isNotEmpty(sslCertPassphrase))
            password = sslCertPassphrase;
        else
            password = env.readPasswordAsString("Please type in passphrase: ");

        // The whole file is read into memory; a null result means the certificate could not be
        // unlocked, and that is raised with the numeric code.
        VdsCertificate certificate = SSLUtil.unlockCertificate(FileUtils.readFileToByteArray(sslCertificate), password.toCharArray());
        if (certificate == null)
            throw new ManageService.ManageServiceException(2);
        return certificate;
    }

    private File validateSslCertFile() throws ManageService.ManageServiceException {
        File sslCertificate = new File(sslCertFile);
        if (!sslCertificate.exists()) {
            throw new ManageService.ManageServiceException("Cannot find file: " + sslCertFile);
        }
        String fileExtension = FilenameUtils.getExtension(sslCertFile);
        // The comparison is case-sensitive, so "cert.p12" and "cert.pfx" pass while "cert.P12" is
        // rejected.
        if (!"p12".equals(fileExtension) && !"pfx".equals(fileExtension)) {
            throw new ManageService.ManageServiceException("File extension not valid: " + fileExtension);
        }
        return sslCertificate;
    }
}
