/*
 * Declares the manage-service command line as Apache Commons CLI options. Each Option field is
 * built by flag or arg and passed through add, which registers it in one shared Options set. So
 * the order of the fields is the order of registration and of the usage listing. parse turns
 * arguments into a CommandLine against that set. printUsage prints it, logDeprecatedOption warns
 * about old options that were given, and getConfigureWebServerPrimaryOptions names the options
 * that pick a web server command.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.model.WebServerConfig;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command line options of manage-service. Each option is written with a single dash, as
 * "-bootstrap" or "-update-ssl-cert file.p12"; ManageService reads them by field.
 */
public class ManageServiceOptions {

    /** The address functions that may be given to -functions and -publicfunctions. */
    public static final String FUNCTION_NAMES = Arrays.stream(WebServerConfig.AddressFunction.values())
            .filter(f -> f != WebServerConfig.AddressFunction.PRIVATE)
            .map(f -> f.name().toLowerCase(Locale.ROOT))
            .collect(Collectors.joining(","));

    /**
     * Must stay above every Option field, since instance fields initialize in textual order and
     * add would otherwise find it null.
     */
    private final Options options = new Options();

    // Initial setup
    public final Option bootstrap = add(flag("bootstrap", "Start the service and complete the initial setup if it is required"));
    /**
     * Like each arg option, this takes exactly one value, the token after it; the description only
     * ties it to -bootstrap, nothing here enforces that.
     */
    public final Option username = add(arg("username", "name", "Initial admin user name for -bootstrap"));
    public final Option password = add(arg("password", "password", "Initial admin user password for -bootstrap"));
    /**
     * The -bootstrap companions are ordinary independent options; the parser accepts any of them
     * with or without -bootstrap.
     */
    public final Option fixDirPermissions = add(flag("fix-dir-permissions", "With -bootstrap: fix the permissions of the data folders"));
    /**
     * The whole JDBC connection string is one value, so it must reach the program as a single
     * token.
     */
    public final Option sqlServer = add(arg("sqlserver", "connection", "With -bootstrap: use the SQL Server database of this JDBC connection string"));
    public final Option postgresql = add(arg("postgresql", "connection", "With -bootstrap: use the PostgreSQL database of this JDBC connection string"));
    public final Option encryptFileSpaces = add(flag("encrypt-file-spaces", "With -bootstrap: encrypt the file spaces"));
    public final Option storageLocation = add(arg("storage-location", "dir", "With -bootstrap: folder of the file spaces"));
    /**
     * The full comma separated list is a single value, e.g. "-file-space-category-sizes
     * a=1000,b=2000".
     */
    public final Option fileSpaceCategorySizes = add(arg("file-space-category-sizes", "sizes",
            "With -bootstrap: comma separated list of file space category=size in bytes"));
    public final Option createAdminUser = add(arg("create-admin-user", "name", "Create an admin user with a generated password"));

    // Web server addresses
    public final Option listAddresses = add(flag("listaddresses", "List the web server listen and public addresses"));
    /**
     * Mapped to -editaddress in the deprecated options, so logDeprecatedOption warns when it is
     * given; it still counts as a web server command.
     */
    public final Option configureWebServer = add(flag("configurewebserver", "Configure the single listen and public address"));
    public final Option resetWebServer = add(flag("resetwebserver", "Reset the web server addresses to the defaults"));
    public final Option addAddress = add(flag("addaddress", "Add a listen address (-port) or a public address (-publicaddr)"));
    /**
     * The value names the address, such as a1, p2, a port or a function, per the description.
     */
    public final Option editAddress = add(arg("editaddress", "address", "Edit an address: aN, pN, a port, a function or pub-function"));
    public final Option removeAddress = add(arg("removeaddress", "address", "Remove an address: aN, pN, a port, a function or pub-function"));
    /**
     * The port arrives as text; parsing accepts any string here.
     */
    public final Option webServerPort = add(arg("port", "port", "Listen port"));
    public final Option webServerListenHost = add(arg("host", "ip", "Listen host: blank or an IPv4 address"));
    /**
     * Enable and disable pairs are separate flags with no option group between them.
     */
    public final Option webServerEnableSSL = add(flag("enablessl", "Enable SSL on the listen address"));
    public final Option webServerDisableSSL = add(flag("disablessl", "Disable SSL on the listen address"));
    public final Option webServerDeleteSSLFile = add(flag("deletesslfile", "Remove the SSL certificate of the listen address"));
    public final Option webServerEnableCRL = add(flag("enablecrl", "Enable the CRL check of client certificates"));
    public final Option webServerDisableCRL = add(flag("disablecrl", "Disable the CRL check of client certificates"));
    public final Option webServerEnableCertForwarding = add(flag("enablecertforwarding", "Enable certificate forwarding on the listen address"));
    public final Option webServerDisableCertForwarding = add(flag("disablecertforwarding", "Disable certificate forwarding on the listen address"));
    /**
     * FUNCTION_NAMES is static, so it is ready before this instance field and the help lists every
     * AddressFunction except PRIVATE, lowercased.
     */
    public final Option webServerListenFunction = add(arg("functions", "list", "Listen address functions, comma separated: " + FUNCTION_NAMES));
    public final Option updateSslCert = add(arg("update-ssl-cert", "file", "SSL certificate file (.p12 or .pfx) for the listen address"));
    public final Option passphrase = add(arg("passphrase", "passphrase", "Passphrase of the SSL certificate file"));
    public final Option webServerPublicAddress = add(arg("publicaddr", "url", "Public address URL"));
    public final Option webServerPublicFunction = add(arg("publicfunctions", "list", "Public address functions, comma separated: " + FUNCTION_NAMES));

    // Status and information
    public final Option status = add(flag("status", "Show the service status"));
    /**
     * Flags such as this take no value; cmd.hasOption tells whether one was given.
     */
    public final Option machineInfo = add(flag("machine-info", "Show the machine information for licensing"));

    // Two-factor authentication transfer
    public final Option export2FA = add(arg("export-2fa", "file", "Export the users' passwords and two-factor keys, encrypted, to a file"));
    /**
     * Export and import take a file path each; -user and -role narrow an export.
     */
    public final Option import2FA = add(arg("import-2fa", "file", "Import the users' passwords and two-factor keys from an exported file"));
    public final Option user = add(arg("user", "name", "With -export-2fa: the user to export"));
    public final Option role = add(arg("role", "name", "With -export-2fa: the role whose users are exported"));

    // Licence
    public final Option addLicence = add(arg("add-licence", "file", "Add a licence file"));
    /**
     * Only a companion of -add-licence by its description.
     */
    public final Option customerName = add(arg("customer-name", "name", "With -add-licence: the customer name"));

    public final Option createAdminCookie = add(flag("create-admin-cookie", "Print an admin session cookie for the REST API"));

    // Grid
    public final Option configureWorker = add(arg("configure-worker", "address", "Configure the service as a grid worker of the core at this host or ws address"));
    /**
     * The grid password is a separate one-value option read together with -configure-worker.
     */
    public final Option configureWorkerPassword = add(arg("worker-password", "password", "With -configure-worker: the grid password"));
    public final Option clearWorker = add(flag("clear-worker", "Remove the grid worker configuration"));

    // Login by e-mail
    public final Option disableLoginByEmail = add(flag("disable-login-by-email", "Disable login by e-mail"));
    /**
     * Takes the user name whose link is printed.
     */
    public final Option getEmailUrl = add(arg("get-email-url", "username", "Print the pending login by e-mail link of a user"));

    /**
     * The name=value tokens that follow do not start with a dash, so the parser leaves them among
     * the command line's remaining arguments rather than reading them as options.
     */
    public final Option runConfigScript = add(arg("run-config-script", "file",
            "Run a configuration script; arguments after it (name=value) are passed to the script"));

    // Help files
    public final Option uploadHelpFile = add(Option.builder().longOpt("upload-help-file").numberOfArgs(2).argName("locale> <file")
            .desc("Upload the help file for a locale").build());
    /**
     * Unlike -upload-help-file, which takes two values (locale, then file), this takes only the
     * locale.
     */
    public final Option deleteHelpFile = add(arg("delete-help-file", "locale", "Delete the help file of a locale"));

    // FIPS
    public final Option enableFips = add(flag("enable-fips", "Enable FIPS-140-2 encryption"));
    public final Option disableFips = add(flag("disable-fips", "Disable FIPS-140-2 encryption"));

    /**
     * Last declared option, so it is listed last in the usage text.
     */
    public final Option readVehicleAdminPassword = add(flag("read-vehicle-admin-password", "Print the vehicle admin password"));

    /** Options still accepted, with what to use instead. */
    private final Map<Option, Option> deprecatedOptions = Map.of(configureWebServer, editAddress);

    /**
     * A long-only option with no value; it has no short name, so every option is matched by its
     * long name.
     */
    private static Option flag(String name, String description) {
        return Option.builder().longOpt(name).desc(description).build();
    }

    /**
     * A long-only option with exactly one value; argName only shapes the help text, e.g. "-port
     * <port>".
     */
    private static Option arg(String name, String argName, String description) {
        return Option.builder().longOpt(name).hasArg().argName(argName).desc(description).build();
    }

    /**
     * Returning the same option lets one expression both register it and keep it in a field for
     * later hasOption lookups.
     */
    private Option add(Option option) {
        options.addOption(option);
        return option;
    }

    /**
     * A new parser is built per call; an unknown option or a missing value throws ParseException.
     */
    public CommandLine parse(String[] args) throws ParseException {
        // Options are matched by their whole name only, so "-user" never means "-username".
        return DefaultParser.builder().setAllowPartialMatching(false).build().parse(options, args);
    }

    /**
     * Prints the usage text.
     *
     * @return the exit code of a run that ends with the usage text
     */
    public int printUsage(PrintStream out) {
        HelpFormatter formatter = new HelpFormatter();
        // Options are listed in the order they are declared, grouped by command.
        formatter.setOptionComparator(null);
        // Prints a single dash before each long name in the help, matching how the options are
        // written, instead of the formatter's default "--".
        formatter.setLongOptPrefix("-");
        // PrintWriter buffers, so the flush below is what makes the text appear; the writer is not
        // closed, leaving out open.
        PrintWriter writer = new PrintWriter(out);
        // Wraps at 100 columns with no footer; false prints the given syntax line instead of one
        // generated from all options.
        formatter.printHelp(writer, 100, "manage-service <command> [options]", "Commands and their options:", options,
                formatter.getLeftPadding(), formatter.getDescPadding(), null, false);
        writer.flush();
        // Always 1, so a run that ends with the usage text exits with a non-zero code.
        return 1;
    }

    public void logDeprecatedOption(CommandLine cmd, PrintStream err) {
        // Prints one warning per deprecated option present, e.g. "The option -configurewebserver
        // is deprecated: use -editaddress", without changing the parsed result.
        deprecatedOptions.forEach((deprecated, replacement) -> {
            if (cmd.hasOption(deprecated)) {
                err.println(String.format("The option -%s is deprecated: use -%s", deprecated.getLongOpt(), replacement.getLongOpt()));
            }
        });
    }

    /**
     * @return the options that choose the web server configuration command
     */
    public List<Option> getConfigureWebServerPrimaryOptions() {
        // Includes the deprecated -configurewebserver so it still selects a command; the list is
        // immutable.
        return List.of(configureWebServer, resetWebServer, addAddress, editAddress, removeAddress, updateSslCert);
    }
}
