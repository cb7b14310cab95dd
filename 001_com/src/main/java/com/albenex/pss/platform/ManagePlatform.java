/*
 * Command-line tool that performs one platform-management action per run: create a platform key,
 * write a public key from a private key, build a change request (signed or unsigned), sign an
 * existing unsigned request, or apply a request file. Options are parsed with Apache Commons CLI,
 * and the action is the first one found in a fixed order: create-key, create-public-key,
 * create-request, sign-request, apply. Any later action options on the same command line are
 * ignored. Signing keys are collected once, before the create-request and sign-request branches,
 * and both branches use that list. Action methods return 0, every validation failure returns 1
 * through printUsage, and main passes the value to System.exit.
 */
package com.albenex.pss.platform;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.platform.manager.ManagerChangeRequestGenerator;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Has no fields of its own; an instance is created only so the action methods and the inner
 * OutputProcessor can be instance members.
 */
public class ManagePlatform {

    /**
     * Any Throwable ends the run with a stack trace and exit code 1. This includes a
     * NumberFormatException from parsing --expiry or a port, and an IOException thrown by an
     * action method.
     */
    public static void main(String[] args) {
        try {
            int result = managePlatform(args);
            System.exit(result);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Builds and registers every option, parses args, then checks action options in order and
     * returns from the first branch that matches. The settings object is used only later, to
     * locate the bootstrap private key file, and licenced features are initialised to an empty set
     * before anything else runs.
     */
    private static int managePlatform(String[] args) throws Exception {
        InitSettings settings = new InitSettings(false);
        PssOptionalFeature.initLicencedFeatures(Collections.emptySet());

        Option createKey = Option.builder().longOpt("create-key").hasArg().argName("id").desc("Create a new platform key").build();
        // With the comma value separator and unlimited values, --caps a,b yields the two values
        // "a" and "b"; --files and --keys below are split the same way.
        Option caps = Option.builder().longOpt("caps").hasArg().argName("list").numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').desc("Comma separated key capabilities").build();
        Option createPublicKey = Option.builder().longOpt("create-public-key").desc("Create a platform public key from a private key").build();
        Option createRequest = Option.builder().longOpt("create-request").hasArg().argName("desc").desc("Create a new change request").build();
        Option issuer = Option.builder().longOpt("issuer").hasArg().argName("who").desc("Set the change request issuer").build();
        Option expiry = Option.builder().longOpt("expiry").hasArg().argName("hours").desc("Set the change request expiry time").build();
        Option serial = Option.builder().longOpt("serial").hasArg().argName("serialno").desc("Set the change request target device serial number").build();
        Option addKey = Option.builder().longOpt("add-key").desc("Add a key-add change").build();
        Option key = Option.builder().longOpt("key").hasArg().argName("file").desc("Platform key file").build();
        Option removeKey = Option.builder().longOpt("remove-key").desc("Add a key-remove change").build();
        Option keyId = Option.builder().longOpt("key-id").hasArg().argName("id").desc("Platform key ID").build();
        Option firmwareUpdate = Option.builder().longOpt("firmware-upgrade").desc("Add a firmware upgrade change").build();
        Option img = Option.builder().longOpt("img").hasArg().argName("file").desc("Firmware upgrade image").build();
        Option verifyimg = Option.builder().longOpt("verifyimg").hasArg().argName("file").desc("Firmware upgrade image verification executable").build();
        Option imgId = Option.builder().longOpt("img-id").hasArg().argName("uuid").desc("Firmware upgrade image UUID").build();
        Option siteSettings = Option.builder().longOpt("site-settings").desc("Add a site settings change").build();
        Option siteDisable = Option.builder().longOpt("site-disable").desc("Disable site").build();
        Option siteConfirmCreate = Option.builder().longOpt("confirm-site-creation").desc("Confirm new site creation").build();
        Option siteConfirmReset = Option.builder().longOpt("confirm-site-reset").desc("Confirm existing site password reset").build();
        Option webServerSettings = Option.builder().longOpt("web-server-settings").desc("Add a web server settings change").build();
        Option publicAddress = Option.builder().longOpt("public-address").argName("addr,port,ssl").numberOfArgs(3).valueSeparator(',').desc("Web server public address").build();
        Option listenAddress = Option.builder().longOpt("listen-address").argName("addr,port,ssl").numberOfArgs(3).valueSeparator(',').desc("Web server listen address").build();
        Option enableRecorderadmin = Option.builder().longOpt("enable-recorderadmin").desc("Add an enable recorderadmin change").build();
        Option runCommand = Option.builder().longOpt("run-command").desc("Run command").build();
        Option cmdLine = Option.builder().longOpt("cmd").hasArg().argName("cmd-line").desc("Command line").build();
        Option files = Option.builder().longOpt("files").hasArg().argName("file list").numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').desc("Comma separated list of files").build();
        Option sudo = Option.builder().longOpt("sudo").desc("Run command with sudo").build();
        Option signRequest = Option.builder().longOpt("sign-request").hasArg().argName("file").desc("Sign an unsigned change request").build();
        Option keys = Option.builder().longOpt("keys").hasArg().argName("file list").numberOfArgs(Option.UNLIMITED_VALUES).valueSeparator(',').desc("Comma separated request signing keys").build();
        Option bootstrapKey = Option.builder().longOpt("bootstrap-key").desc("Sign with bootstrap key").build();
        Option estateKey = Option.builder().longOpt("estate-key").desc("Sign with estate key").build();
        Option unsigned = Option.builder().longOpt("unsigned").desc("Leave request unsigned").build();
        Option startExpiryOnSigning = Option.builder().longOpt("start-expiry-on-signing").desc("Start expiry at signing time").build();
        Option outputDir = Option.builder().longOpt("output-dir").hasArg().argName("dir").desc("Output directory").build();
        Option apply = Option.builder().longOpt("apply").hasArg().argName("file").desc("Apply a change request").build();
        Option dryRun = Option.builder().longOpt("dry-run").desc("Do not actually perform requested changes").build();
        Option log = Option.builder().longOpt("log").hasArg().argName("file").desc("Log to file").build();

        // An option missing from this set is rejected by the parser as unrecognised, which leads
        // to the usage exit below.
        Options options = new Options();
        options.addOption(createKey);
        options.addOption(caps);
        options.addOption(createPublicKey);
        options.addOption(createRequest);
        options.addOption(issuer);
        options.addOption(expiry);
        options.addOption(serial);
        options.addOption(addKey);
        options.addOption(key);
        options.addOption(removeKey);
        options.addOption(keyId);
        options.addOption(firmwareUpdate);
        options.addOption(img);
        options.addOption(verifyimg);
        options.addOption(imgId);
        options.addOption(siteSettings);
        options.addOption(siteDisable);
        options.addOption(siteConfirmCreate);
        options.addOption(siteConfirmReset);
        options.addOption(webServerSettings);
        options.addOption(publicAddress);
        options.addOption(listenAddress);
        options.addOption(enableRecorderadmin);
        options.addOption(runCommand);
        options.addOption(cmdLine);
        options.addOption(files);
        options.addOption(sudo);
        options.addOption(signRequest);
        options.addOption(keys);
        options.addOption(bootstrapKey);
        options.addOption(estateKey);
        options.addOption(unsigned);
        options.addOption(startExpiryOnSigning);
        options.addOption(outputDir);
        options.addOption(apply);
        options.addOption(dryRun);
        options.addOption(log);

        // Parse errors print the parser's message followed by usage, so the exit code is 1.
        CommandLine cmd;
        try {
            CommandLineParser parser = new DefaultParser();
            cmd = parser.parse(options, args);
        } catch (IllegalArgumentException | ParseException e) {
            System.out.println("Invalid options: " + e.getMessage());
            return printUsage(options);
        }

        ManagePlatform manage = new ManagePlatform();

        // --create-key needs --caps. Each name must match a PlatformCapability constant exactly,
        // because valueOf is case-sensitive, and the first unknown name aborts the run. Duplicate
        // names collapse in the set.
        if (cmd.hasOption(createKey.getLongOpt())) {
            String id = cmd.getOptionValue(createKey.getLongOpt());
            if (!cmd.hasOption(caps.getLongOpt())) {
                System.out.println("Key caps required");
                return printUsage(options);
            }
            String[] capNames = cmd.getOptionValues(caps.getLongOpt());
            Set<PlatformCapability> keyCaps = new HashSet<PlatformCapability>(capNames.length);
            for (String capName : capNames) {
                try {
                    keyCaps.add(PlatformCapability.valueOf(capName));
                } catch (IllegalArgumentException e) {
                    System.out.println("Unrecognised capability: " + capName);
                    return printUsage(options);
                }
            }
            return manage.createKey(id, keyCaps);
        }

        // Reads a private key from --key; readKey returning null is treated as a failed read. The
        // public key goes to --output-dir when that option is given.
        if (cmd.hasOption(createPublicKey.getLongOpt())) {
            if (!cmd.hasOption(key.getLongOpt())) {
                System.out.println("key file required");
                return printUsage(options);
            }
            File keyFile = new File(cmd.getOptionValue(key.getLongOpt()));
            PlatformKey platformKey = PlatformKeyUtil.readKey(keyFile);
            if (platformKey == null) {
                System.out.println("Failed to read key");
                return printUsage(options);
            }
            String outputDirName = null;
            if (cmd.hasOption(outputDir.getLongOpt()))
                outputDirName = cmd.getOptionValue(outputDir.getLongOpt());
            return manage.createPublicKey(platformKey, outputDirName);
        }

        // privateKeys stays null unless a signed request is being created (--create-request
        // without --unsigned) or --sign-request is given. Keys are appended in order: --keys files
        // first, then the bootstrap key file from settings, then the estate key. For example,
        // --create-request x --add-key --key k --bootstrap-key ends up with exactly one signing
        // key.
        List<PlatformKey> privateKeys = null;
        if ((cmd.hasOption(createRequest.getLongOpt()) && !cmd.hasOption(unsigned.getLongOpt())) || cmd.hasOption(signRequest.getLongOpt())) {
            privateKeys = new ArrayList<PlatformKey>();
            List<String> keyFileNames = new ArrayList<String>();
            if (cmd.hasOption(keys.getLongOpt()))
                keyFileNames.addAll(Arrays.asList(cmd.getOptionValues(keys.getLongOpt())));
            if (cmd.hasOption(bootstrapKey.getLongOpt()))
                keyFileNames.add(settings.getEcBootstrapPrivateKeyFile());
            for (String name : keyFileNames) {
                PlatformKey platformKey = PlatformKeyUtil.readKey(new File(name));
                if (platformKey == null) {
                    System.out.println("Could not read key from: " + name);
                    return printUsage(options);
                }
                privateKeys.add(platformKey);
            }
            // The estate key is obtained through a ManagerChangeRequestGenerator, which
            // try-with-resources closes as soon as the key has been added.
            if (cmd.hasOption(estateKey.getLongOpt())) {
                try (ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
                    privateKeys.add(mgr.getEstateKey());
                }
            }
            // A signing run with none of --keys, --bootstrap-key or --estate-key fails here,
            // before any request is built.
            if (privateKeys.isEmpty()) {
                System.out.println("Signing keys required");
                return printUsage(options);
            }
        }

        if (cmd.hasOption(createRequest.getLongOpt())) {
            String desc = cmd.getOptionValue(createRequest.getLongOpt());

            // When --issuer is absent, the issuer is the local user name followed by " on " and
            // the machine name.
            String issuerName;
            if (cmd.hasOption(issuer.getLongOpt()))
                issuerName = cmd.getOptionValue(issuer.getLongOpt());
            else
                issuerName = System.getProperty("user.name") + " on " + OsUtil.getMachineName();

            // --expiry is a whole number of hours, e.g. "24" gives Duration.ofHours(24); a
            // non-numeric value throws and exits through main.
            Duration expireAfter = null;
            if (cmd.hasOption(expiry.getLongOpt())) {
                expireAfter = Duration.ofHours(Long.valueOf(cmd.getOptionValue(expiry.getLongOpt())));
            }

            String targetDeviceSerialNumber = null;
            if (cmd.hasOption(serial.getLongOpt())) {
                targetDeviceSerialNumber = cmd.getOptionValue(serial.getLongOpt());
            }

            // Changes are added in a fixed order: key add, key remove, firmware, command, site
            // settings, web server, enable recorderadmin. Any combination of them can go into one
            // request.
            PlatformChangeRequest req = new PlatformChangeRequest(desc, issuerName, expireAfter, targetDeviceSerialNumber);

            if (cmd.hasOption(addKey.getLongOpt())) {
                if (!cmd.hasOption(key.getLongOpt())) {
                    System.out.println("key file required");
                    return printUsage(options);
                }
                File keyFile = new File(cmd.getOptionValue(key.getLongOpt()));
                PlatformKey platformKey = PlatformKeyUtil.readKey(keyFile);
                if (platformKey == null) {
                    System.out.println("Failed to read key");
                    return printUsage(options);
                }
                // Only the public form of the key read from --key is placed in the request.
                req.add(new KeyAdd(platformKey.toPublicKey()));
            }

            if (cmd.hasOption(removeKey.getLongOpt())) {
                if (!cmd.hasOption(keyId.getLongOpt())) {
                    System.out.println("key ID required");
                    return printUsage(options);
                }
                String id = cmd.getOptionValue(keyId.getLongOpt());
                req.add(new KeyRemove(id));
            }

            // Exactly two option combinations are accepted: --img together with --verifyimg and no
            // --img-id, or --img-id alone. Any other mix, such as --img on its own or --img-id
            // together with --img, falls through to the error branch.
            if (cmd.hasOption(firmwareUpdate.getLongOpt())) {
                boolean hasImg = cmd.hasOption(img.getLongOpt());
                boolean hasVerifyimg = cmd.hasOption(verifyimg.getLongOpt());
                boolean hasId = cmd.hasOption(imgId.getLongOpt());

                if (hasImg && hasVerifyimg && !hasId) {
                    File imgFile = new File(cmd.getOptionValue(img.getLongOpt()));
                    File verifyimgFile = new File(cmd.getOptionValue(verifyimg.getLongOpt()));
                    // The image's own ID is read from the file. The image must be of type
                    // edge_controller and have a non-null ID. The change records only the base
                    // file names of both files, together with their SHA-256 digests.
                    DeviceImageFile deviceImage = DeviceImageFile.create(imgFile);
                    String id = deviceImage.getId();
                    if (deviceImage.getFileType() != DeviceImage.DeviceImageType.edge_controller || id == null) {
                        System.out.println("Unsuitable image");
                        return printUsage(options);
                    }
                    String imgSha256 = DigestController.createSha256Digest(imgFile);
                    String verifyimgSha256 = DigestController.createSha256Digest(verifyimgFile);
                    req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, id, imgFile.getName(), imgSha256, verifyimgFile.getName(), verifyimgSha256));
                } else if (hasId && !hasImg && !hasVerifyimg) {
                    String id = cmd.getOptionValue(imgId.getLongOpt());
                    req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, id));
                } else {
                    System.out.println("Must provide upgrade image and image verification tool options or upgrade image ID option");
                    return printUsage(options);
                }
            }

            // A command needs at least a command line or an executable first file. --sudo only
            // sets a flag on the change.
            if (cmd.hasOption(runCommand.getLongOpt())) {
                String commandName = null;
                String[] commandArgs = null;
                if (cmd.hasOption(cmdLine.getLongOpt())) {
                    String cmdLineValue = cmd.getOptionValue(cmdLine.getLongOpt());
                    // When the split gives more than one part, parts[0] becomes the command name
                    // and the rest become its arguments; three parts give one name and two
                    // arguments. Otherwise the whole unsplit value is the name and the arguments
                    // stay null.
                    String[] parts = StringUtil.split(cmdLineValue);
                    if (parts.length > 1) {
                        commandName = parts[0];
                        commandArgs = Arrays.copyOfRange(parts, 1, parts.length);
                    } else {
                        commandName = cmdLineValue;
                    }
                }

                // Each file is read in full and Base64-encoded. Only its base name is kept, and
                // the executable flag comes from the local file system at request-creation time.
                Command.File[] commandFiles = null;
                if (cmd.hasOption(files.getLongOpt())) {
                    String[] fileNames = cmd.getOptionValues(files.getLongOpt());
                    commandFiles = new Command.File[fileNames.length];
                    for (int i = 0; i < fileNames.length; i++) {
                        File f = new File(fileNames[i]);
                        String name = f.getName();
                        String content = Base64.getEncoder().encodeToString(IoUtil.readFile(f));
                        boolean executable = Files.isExecutable(f.toPath());
                        commandFiles[i] = new Command.File(name, content, executable);
                    }
                }

                // Accepted when a command name exists, or when at least one file is given and the
                // first file is executable. For example, --files run.sh,data.txt with run.sh
                // executable and no --cmd passes.
                if ((commandName == null && (commandFiles == null || commandFiles.length <= 0 || !commandFiles[0].executable))) {
                    System.out.println("Command line or executable file required");
                    return printUsage(options);
                }

                // A command naming the first file means that file is run directly
                if (commandName != null && commandFiles != null && commandFiles.length > 0 && commandName.equals(commandFiles[0].name)) {
                    // A name that matches a non-executable first file is rejected. For an
                    // executable one, clearing commandName makes the request identical to giving
                    // only --files.
                    if (!commandFiles[0].executable) {
                        System.out.println("Command line matches first file name, but it's not executable.");
                        return printUsage(options);
                    } else {
                        System.out.println("Assuming command executes first file. Try again with renamed file if incorrect.");
                        commandName = null;
                    }
                }

                boolean sudoEnabled = cmd.hasOption(sudo.getLongOpt());

                req.add(new Command(commandName, commandArgs, commandFiles, sudoEnabled));
            }

            // Site settings need --serial, because the change is built for one target device.
            // --site-disable turns enable off, and the two confirm flags are passed through as
            // given.
            if (cmd.hasOption(siteSettings.getLongOpt())) {
                if (targetDeviceSerialNumber == null) {
                    System.out.println("Serial number required");
                    return printUsage(options);
                }
                boolean enable = !cmd.hasOption(siteDisable.getLongOpt());
                boolean confirmCreate = cmd.hasOption(siteConfirmCreate.getLongOpt());
                boolean confirmReset = cmd.hasOption(siteConfirmReset.getLongOpt());
                try (ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
                    SiteSettings site = mgr.createSiteSettings(targetDeviceSerialNumber, enable, confirmCreate, confirmReset);
                    // A null result from the generator is treated as failure and exits with usage;
                    // no message is printed here.
                    if (site == null)
                        return printUsage(options);
                    req.add(site);
                }
            }

            // Both addresses are required. The port is parsed with Integer.valueOf, which throws
            // on a non-number. The ssl flag uses Boolean.valueOf, so only "true" in any letter
            // case yields true and any other text yields false.
            if (cmd.hasOption(webServerSettings.getLongOpt())) {
                if (!cmd.hasOption(publicAddress.getLongOpt())) {
                    System.out.println("Public address required");
                    return printUsage(options);
                }
                String[] addrArgs = cmd.getOptionValues(publicAddress.getLongOpt());
                ServerAddress publicAddr = new ServerAddress(addrArgs[0], Integer.valueOf(addrArgs[1]), Boolean.valueOf(addrArgs[2]).booleanValue());

                if (!cmd.hasOption(listenAddress.getLongOpt())) {
                    System.out.println("Listen address required");
                    return printUsage(options);
                }
                addrArgs = cmd.getOptionValues(listenAddress.getLongOpt());
                ServerAddress listenAddr = new ServerAddress(addrArgs[0], Integer.valueOf(addrArgs[1]), Boolean.valueOf(addrArgs[2]).booleanValue());

                try (ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
                    WebServerSettings wss = mgr.createWebServerSettings(publicAddr, listenAddr);
                    req.add(wss);
                }
            }

            if (cmd.hasOption(enableRecorderadmin.getLongOpt())) {
                try (ManagerChangeRequestGenerator mgr = new ManagerChangeRequestGenerator(DomainUser.forApplicationUser())) {
                    EnableRecorderadmin enableRecorderadminChange = mgr.createEnableRecorderadmin();
                    req.add(enableRecorderadminChange);
                }
            }

            // Rejects a request with no change options, e.g. --create-request "desc" given on its
            // own.
            if (req.changes.isEmpty()) {
                System.out.println("No changes specified");
                return printUsage(options);
            }

            String outputDirName = null;
            if (cmd.hasOption(outputDir.getLongOpt()))
                outputDirName = cmd.getOptionValue(outputDir.getLongOpt());

            // The unsigned path never signs. --start-expiry-on-signing is honoured only here and
            // requires --expiry, which becomes the signing-time expiry; in a signed run it has no
            // effect.
            if (cmd.hasOption(unsigned.getLongOpt())) {
                boolean startExpiryOnSigningEnabled = cmd.hasOption(startExpiryOnSigning.getLongOpt());
                if (startExpiryOnSigningEnabled) {
                    if (expireAfter == null) {
                        System.out.println("Expiry time not set");
                        return printUsage(options);
                    }
                    req.setSigningTimeExpiry(expireAfter);
                }
                return manage.createUnsignedRequest(req, outputDirName);
            }

            // privateKeys is non-null and non-empty at this point, because the key-collection
            // block ran (--unsigned is absent) and would have returned on an empty list.
            return manage.createRequest(req, privateKeys, outputDirName);
        }

        // Reads an unsigned request file and signs it with the keys collected above. The optional
        // --expiry, in hours, is passed to signUnsigned, and the result is written as a new file.
        if (cmd.hasOption(signRequest.getLongOpt())) {
            String fileName = cmd.getOptionValue(signRequest.getLongOpt());

            Duration expireAfter = null;
            if (cmd.hasOption(expiry.getLongOpt())) {
                expireAfter = Duration.ofHours(Long.valueOf(cmd.getOptionValue(expiry.getLongOpt())));
            }

            String outputDirName = null;
            if (cmd.hasOption(outputDir.getLongOpt()))
                outputDirName = cmd.getOptionValue(outputDir.getLongOpt());

            return manage.signRequest(fileName, expireAfter, privateKeys, outputDirName);
        }

        // --dry-run and --log are simply passed to the dispatcher, and --output-dir is the
        // directory that output files are copied to.
        if (cmd.hasOption(apply.getLongOpt())) {
            String fileName = cmd.getOptionValue(apply.getLongOpt());

            boolean dryRunEnabled = cmd.hasOption(dryRun.getLongOpt());

            String logFileName = null;
            if (cmd.hasOption(log.getLongOpt()))
                logFileName = cmd.getOptionValue(log.getLongOpt());

            String outputDirName = null;
            if (cmd.hasOption(outputDir.getLongOpt()))
                outputDirName = cmd.getOptionValue(outputDir.getLongOpt());

            return manage.apply(fileName, dryRunEnabled, logFileName, outputDirName);
        }

        // No action option was given, so usage is printed and the run exits with 1.
        return printUsage(options);
    }

    private int createKey(String id, Set<PlatformCapability> capabilities) throws IOException {
        // Passes null for both the suffix and the directory, so PlatformKeyUtil chooses the
        // location; the path it returns is printed.
        File file = PlatformKeyUtil.writeKey(PlatformKeyUtil.createKey(id, capabilities), null, null);
        System.out.println("New key written to: " + file);
        return 0;
    }

    private int createPublicKey(PlatformKey privateKey, String outputDir) throws IOException {
        // Writes the public form of the key with the "-pub" suffix argument and a null directory
        // when --output-dir is absent.
        File file = PlatformKeyUtil.writeKey(privateKey.toPublicKey(), "-pub", outputDir == null ? null : new File(outputDir));
        System.out.println("Public key written to: " + file);
        return 0;
    }

    private int createRequest(PlatformChangeRequest req, List<PlatformKey> privateKeys, String outputDir) throws IOException {
        // Signs the request with every collected key, then writes the result; the output directory
        // is null when --output-dir is absent.
        File file = PlatformChangeUtil.write(PlatformChangeUtil.sign(req, privateKeys), outputDir == null ? null : new File(outputDir));
        System.out.println("New request written to: " + file);
        return 0;
    }

    private int createUnsignedRequest(PlatformChangeRequest req, String outputDir) throws IOException {
        File file = PlatformChangeUtil.write(PlatformChangeUtil.serializeUnsigned(req), outputDir == null ? null : new File(outputDir));
        System.out.println("New unsigned request written to: " + file);
        return 0;
    }

    private int signRequest(String fileName, TemporalAmount expireAfter, List<PlatformKey> privateKeys, String outputDir) throws IOException {
        File unsignedFile = new File(fileName);
        PlatformChangeRequestEnvelope unsignedReq = PlatformChangeUtil.read(unsignedFile);
        // The unsigned envelope is read first and signed with the given expiry and keys; the
        // signed result goes to the output directory, or null when none was given.
        File signedFile = PlatformChangeUtil.write(PlatformChangeUtil.signUnsigned(unsignedReq, expireAfter, privateKeys), outputDir == null ? null : new File(outputDir));
        System.out.println("Signed request written to: " + signedFile);
        return 0;
    }

    /**
     * Resources named by the request are read from the directory that contains the request file.
     * Output files are copied to --output-dir when given, otherwise to that same directory. For a
     * bare name such as "req.json", getParentFile returns null, so both directories are null
     * unless --output-dir is set.
     */
    private int apply(String fileName, boolean dryRun, String logFileName, String outputDirName) throws IOException {
        File changeRequestFile = new File(fileName);
        File logFile = logFileName == null ? null : new File(logFileName);
        File resourceDir = changeRequestFile.getParentFile();
        File outputDir = outputDirName == null ? resourceDir : new File(outputDirName);
        PlatformResourceAccessor resourceAccessor = new DirectoryPlatformResourceAccessor(resourceDir);
        PlatformOutputProcessor outputProcessor = new OutputProcessor(outputDir);
        // Returns 0 whenever dispatcher.apply returns normally. An exception from apply propagates
        // to main, which exits with 1.
        new PlatformChangeDispatcher(dryRun, logFile, resourceAccessor, outputProcessor, null, null).apply(changeRequestFile);
        return 0;
    }

    /**
     * Declared as an inner class so it can call copyOutputFile on the enclosing instance. It
     * prints each status to stdout as "type: desc".
     */
    private class OutputProcessor implements PlatformOutputProcessor {
        private File outputDir;

        private OutputProcessor(File outputDir) {
            this.outputDir = outputDir;
        }

        @Override
        public void reportStatus(PlatformChangeStatus status) {
            System.out.println(status.type + ": " + status.desc);
        }

        @Override
        public void processOutputFile(Path path) {
            // Each output file is copied into outputDir under its own file name.
            copyOutputFile(path, outputDir);
        }
    }

    /**
     * Any failure during the copy, including a null dir, is printed to stderr and swallowed. The
     * dispatcher keeps going, and apply still returns 0.
     */
    private void copyOutputFile(Path path, File dir) {
        try {
            IoUtil.copyFile(path.toFile(), new File(dir, path.getFileName().toString()));
        } catch (Throwable e) {
            System.err.println("Failed to copy output file " + path + " to " + dir + ": " + e.getMessage());
        }
    }

    /**
     * Prints the help text at a width of 100 columns, then every capability name except
     * unrecognised as the values allowed for --caps. It always returns 1, so callers can return
     * its result directly as the exit code.
     */
    private static int printUsage(Options options) {
        HelpFormatter usage = new HelpFormatter();
        usage.setWidth(100);
        usage.printHelp("manage-platform", options);

        System.out.println("caps:");
        for (PlatformCapability cap : PlatformCapability.values()) {
            if (cap != PlatformCapability.unrecognised)
                System.out.println("    " + cap.name());
        }

        return 1;
    }
}
