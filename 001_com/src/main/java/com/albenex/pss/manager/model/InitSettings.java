/*
 * Loads the server's advanced settings from one properties file into an InitSettingsConfig and
 * answers each setting through a getter that names its key and default, read afresh on every call.
 * The constructor finds the file, loads it, may log the key names, then passes itself to
 * PasswordStorage and UiBundle. Private helpers turn raw strings into durations, enums, lists,
 * maps, credential entries and version pairs, falling back to the default when a value cannot be
 * used. Writes go through synchronized methods that either replace the file text and reload it, or
 * change keys in memory and store the whole set back.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.export.FileExportType;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamBackChannelSettings;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.notification.NotificationReceiver;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.AcsConnectorPolicy;
import com.albenex.pss.manager.webserver.api.live.LiveViewAvSettings;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.http.HttpCookie;

/**
 * The advanced settings of the server, read from the settings file that
 * {@link OsUtil#getAppConfigFile()} names (a properties file, ~/VideoManager/.pss on Linux). Every
 * getter reads its key and falls back to the default given beside it; a value that does not parse
 * also gives the default. {@link #updateSettings} and {@link #writeNewPropsFile} change the file and
 * the values read from it together.
 */
public class InitSettings
{
    /**
     * Shared logger: the constructor reports the file and its key names here, and the parsing
     * helpers report values they rejected along with the default they used instead.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Default for both web.ssl and web.device.ssl, so the main and the device web server addresses
     * are built without SSL unless the file sets the matching key.
     */
    public static final boolean DEFAULT_WEBSERVER_SSL = false;

    /**
     * Keys that only an unaccepted (legacy) grid worker reads; once a core has accepted the worker,
     * its configuration comes from the core.
     */
    private static final List<String> LEGACY_GRID_WORKER_KEYS = List.of("grid.worker.name", "grid.worker.isMediaServer",
            "grid.worker.baseMediaUrl", "grid.worker.isDownloadServer", "grid.worker.baseDownloadUrl", "export.runners",
            "codec.workers", "grid.web.url");

    /**
     * How a user who signs in through OAuth2 and has no account here is treated.
     */
    public enum OAuth2UserLoginOption
    {
        /**
         * getOAuth2UserLoginOption reads these from auth.oauth2.userLoginOption in any case, so
         * "create_with_default_role" selects the second constant; a name that matches neither
         * falls back to USER_MUST_EXIST with a warning.
         */
        USER_MUST_EXIST,
        CREATE_WITH_DEFAULT_ROLE
    }

    /**
     * Extra RTSP credentials that are accepted for request paths starting with pathPrefix.
     */
    public static class AuthEntry
    {
        public final String pathPrefix;
        public final String user;
        public final String pass;

        /**
         * Built only by authEntries, which ensures three parts but not that each is non-empty:
         * "/live::x" gives an empty user, and spaces around the colons stay in the parts.
         */
        public AuthEntry(String pathPrefix, String user, String pass)
        {
            this.pathPrefix = pathPrefix;
            this.user = user;
            this.pass = pass;
        }
    }

    /**
     * The file types that a browser is given to show itself.
     */
    public enum SupportedMimeTypes
    {
        /**
         * Extensions are matched exactly after lower-casing, so JPG and JPEG are separate
         * constants that map both spellings to the same MIME type.
         */
        PDF("pdf", "application/pdf"),
        TXT("txt", "text/plain"),
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        GIF("gif", "image/gif"),
        BMP("bmp", "image/bmp"),
        MP3("mp3", "audio/mpeg"),
        WAV("wav", "audio/wav"),
        MP4("mp4", "video/mp4");

        private final String extension;
        private final String mimeType;

        SupportedMimeTypes(String extension, String mimeType)
        {
            this.extension = extension;
            this.mimeType = mimeType;
        }

        /**
         * Returns the MIME type for the extension of the file name, or null when the type is not
         * one that is shown; "Report.PDF" gives "application/pdf".
         */
        public static String getMimeTypeByExtension(String fileName)
        {
            if (fileName == null)
                return null;
            // With no dot, lastIndexOf gives -1, the substring starts at 0 and the whole name is
            // taken as the extension, so "pdf" alone gives application/pdf; a trailing dot leaves
            // an empty extension and the result is null. Locale.ROOT keeps the lower-casing
            // independent of the default locale, so "GIF" becomes "gif" everywhere.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // A linear scan over the ten constants in declaration order; since no two share an
            // extension, the order does not change the answer.
            for (SupportedMimeTypes type : values())
            {
                if (type.extension.equals(extension))
                    return type.mimeType;
            }
            return null;
        }
    }

    /**
     * Holds every loaded key; getters query it on each call, so a reload or update is seen by the
     * next call without restarting. It is never replaced, only reloaded or changed, and those
     * changes happen inside the synchronized load, writeNewPropsFile and updateSettings.
     */
    private final InitSettingsConfig props = new InitSettingsConfig();
    /**
     * Fixed at construction from OsUtil; reading, writing and logging all use this one path,
     * whether or not a file exists there yet.
     */
    private final File propFile;

    public InitSettings()
    {
        // Same as InitSettings(true), so the file and its key names are logged.
        this(true);
    }

    /**
     * Reads the settings file, when there is one, and applies the settings that are held in
     * statics: the password hashing cost and the string overrides of the UI bundles.
     *
     * @param logSettings log the file read and the keys it sets
     */
    public InitSettings(boolean logSettings)
    {
        try
        {
            // A missing settings folder is fatal: the checked exception is turned into an Error,
            // so no instance exists without a path.
            propFile = OsUtil.getAppConfigFile();
        }
        catch (FileNotFoundException e)
        {
            throw new Error("Cannot find the settings folder: " + e.getMessage(), e);
        }
        // Loading comes before the two calls at the end of the constructor, so PasswordStorage and
        // UiBundle see the file's values rather than an empty set.
        load();
        if (logSettings)
        {
            // Only key names are logged, sorted by the TreeSet, never their values; the suffix
            // "(absent)" is added when nothing exists at the path.
            LOG.info("Advanced settings from %s%s: %s", propFile, propFile.exists() ? "" : " (absent)",
                    new TreeSet<>(props.stringPropertyNames()));
        }
        // Both receive this object itself; this class makes these two calls nowhere else, so they
        // happen once per construction and not after updateSettings or writeNewPropsFile.
        PasswordStorage.initialise(this);
        UiBundle.loadOverrideKeys(this);
    }

    /**
     * Synchronized with the write methods so a reload cannot interleave with another reload or a
     * store of the same props object.
     */
    private synchronized void load()
    {
        // A missing path, or one that names a directory, is not an error: props is reset through
        // init and no file is read.
        if (!propFile.isFile())
        {
            props.init();
            return;
        }
        try
        {
            props.load(propFile);
        }
        catch (IOException e)
        {
            // Wrapped as an unchecked exception so the constructor needs no throws clause; a file
            // that exists but cannot be read makes construction fail.
            throw new UncheckedIOException("Cannot read settings file " + propFile, e);
        }
    }

    /**
     * The settings file as it stands, or an empty text when there is none.
     */
    public synchronized String getPropsFileText() throws IOException
    {
        // isFile rather than exists, so a directory at that path reads as an empty text instead of
        // failing; synchronized so it never reads a file halfway through a write by this object.
        return propFile.isFile() ? IoUtil.readUtf8File(propFile) : "";
    }

    /**
     * Replaces the settings file with the given text and reads it again.
     */
    public synchronized void writeNewPropsFile(String text) throws IOException
    {
        // The parent folder is created first so the write works when the settings folder does not
        // exist yet.
        makeParentDir();
        // The text is written verbatim before load parses it, so if load then fails the new text
        // is already on disk and the old one is gone.
        IoUtil.writeUtf8File(propFile, text);
        // Reloading from the file rather than from the text keeps props the same as what a restart
        // would read.
        load();
    }

    /**
     * Only sets keys; the two-argument form does the work and holds the lock.
     */
    public void updateSettings(Map<String, String> updates) throws IOException
    {
        updateSettings(updates, null);
    }

    /**
     * Sets the updated keys, removes the cleared ones (either may be null) and writes the file;
     * comments and keys not named stay as they are.
     */
    public synchronized void updateSettings(Map<String, String> updates, Collection<String> clears) throws IOException
    {
        // Updates are applied before clears, so a key named in both ends up removed: updates {a=1}
        // with clears [a] leaves a absent in memory and in the file.
        if (updates != null)
            updates.forEach(props::setProperty);
        if (clears != null)
            clears.forEach(props::remove);
        // The parent folder may not exist on the first save. Opening the stream then truncates the
        // old file, and store writes every key held in props, not only the changed ones.
        makeParentDir();
        try (OutputStream os = new FileOutputStream(propFile))
        {
            // The header line written above the keys names the product through Brand.
            props.store(os, Brand.getManagerName() + " advanced settings");
        }
    }

    public void clearLegacyGridSettings() throws IOException
    {
        // The fixed list is copied before retainAll, and only keys the file has set are kept, so
        // the file is not rewritten when none of them is present.
        List<String> present = new ArrayList<>(LEGACY_GRID_WORKER_KEYS);
        present.retainAll(props.stringPropertyNames());
        // Removal goes through updateSettings, so the file is stored again; e.g. if only
        // export.runners is set, present is [export.runners] and that key alone is cleared, after
        // which the runner-count getters return their default of 1.
        if (!present.isEmpty())
            updateSettings(null, present);
    }

    private void makeParentDir() throws IOException
    {
        // getParentFile is null for a bare file name, in which case no folder is created.
        File dir = propFile.getParentFile();
        // An existing folder is left alone; mkdirs also creates missing ancestors, and a false
        // result from it becomes an IOException naming the folder.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
    }

    /**
     * Static pass-throughs to Brand for the vendor and product key names in their current and two
     * older forms; they read nothing from the settings file.
     */
    public static String getConfigKeyVendor() { return Brand.getConfigKeyVendor(); }
    public static String getConfigKeyVendorOld1() { return Brand.getConfigKeyVendorOld1(); }
    public static String getConfigKeyVendorOld2() { return Brand.getConfigKeyVendorOld2(); }
    public static String getConfigKeyProduct() { return Brand.getConfigKeyProduct(); }
    public static String getConfigKeyProductOld1() { return Brand.getConfigKeyProductOld1(); }
    public static String getConfigKeyProductOld2() { return Brand.getConfigKeyProductOld2(); }

    // ---- value helpers ----

    /**
     * An empty value counts as absent.
     */
    private String string(String key, String defaultValue)
    {
        // The default may be null, and then an unset key yields null; many string getters below
        // pass null so that callers can tell "not configured" from any real value.
        return props.getProperty(key, defaultValue, true);
    }

    /**
     * A comma separated list; blank items are dropped, so " a, ,b" gives [a, b].
     */
    private List<String> list(String key, String defaultValue)
    {
        // Unlike string, this reads with the two-argument getProperty; a null result gives an
        // empty list, never null.
        String value = props.getProperty(key, defaultValue);
        List<String> result = new ArrayList<>();
        if (value != null)
        {
            // Blank items are skipped, so a default of "" (which splits to one empty item) yields
            // an empty list, and ",," yields an empty list too.
            for (String item : value.split(","))
            {
                // Items are trimmed after the blank check, so "a , b" gives [a, b] with no stray
                // spaces.
                if (!item.isBlank())
                    result.add(item.trim());
            }
        }
        return result;
    }

    /**
     * Seconds, or an ISO-8601 duration such as PT10M.
     */
    private Duration duration(String key, Duration defaultValue)
    {
        // A value that trimToNull reduces to null uses the default without any warning; only a
        // present but unparsable value is logged.
        String value = StringUtil.trimToNull(props.getProperty(key));
        if (value == null)
            return defaultValue;
        try
        {
            // A leading P or p selects ISO-8601 parsing, anything else must be a whole number of
            // seconds: "600" gives ten minutes, "PT10M" the same, while "10m" fails both and falls
            // back to the default.
            return value.startsWith("P") || value.startsWith("p") ? Duration.parse(value) : Duration.ofSeconds(Long.parseLong(value));
        }
        catch (RuntimeException e)
        {
            // Catching RuntimeException covers both a NumberFormatException from Long.parseLong
            // and a DateTimeParseException from Duration.parse; the warning shows the rejected
            // value and the default used.
            LOG.warn("Setting %s=%s is not a duration, using %s", key, value, defaultValue);
            return defaultValue;
        }
    }

    /**
     * The constant's name, in any case.
     */
    private <E extends Enum<E>> E enumValue(String key, Class<E> type, E defaultValue)
    {
        // Surrounding spaces are trimmed before matching, and an empty value uses the default
        // without a warning.
        String value = StringUtil.trimToNull(props.getProperty(key));
        if (value == null)
            return defaultValue;
        try
        {
            // Upper-casing with Locale.ROOT lets "postgres" match POSTGRES; after that the match
            // is exact, so "create-with-default-role" with hyphens does not match.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        }
        catch (IllegalArgumentException e)
        {
            // The warning lists every constant of the type so the file can be corrected; the
            // default is returned rather than an exception thrown.
            LOG.warn("Setting %s=%s is not one of %s, using %s", key, value, Arrays.toString(type.getEnumConstants()), defaultValue);
            return defaultValue;
        }
    }

    /**
     * Every key that starts with the prefix, mapped from the rest of the key to its value.
     */
    private Map<String, String> prefixed(String prefix)
    {
        // A TreeMap keeps the result sorted by the rest of the key, so callers iterate in the same
        // order on every call.
        Map<String, String> result = new TreeMap<>();
        for (String key : props.stringPropertyNames())
        {
            // A key equal to the prefix alone is skipped, so no entry has an empty name; e.g.
            // prefix "boundary.appsettings." with key "boundary.appsettings.Port" gives an entry
            // named Port.
            if (key.startsWith(prefix) && key.length() > prefix.length())
                result.put(key.substring(prefix.length()), props.getProperty(key));
        }
        return result;
    }

    /**
     * "a=b,c=d" gives {a=b, c=d}.
     */
    private Map<String, String> pairs(String key)
    {
        Map<String, String> result = new TreeMap<>();
        // Built on list, so items are already trimmed and blanks dropped; an unset key gives an
        // empty map.
        for (String item : list(key, null))
        {
            int eq = item.indexOf('=');
            // Splitting at the first '=' lets values hold '=': "x=y=z" maps x to "y=z". eq > 0
            // drops items with no '=' or an empty name, such as "=c" or "d".
            if (eq > 0)
                result.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
        }
        return result;
    }

    /**
     * Entries "pathPrefix:user:password" separated by commas; the password may hold colons.
     */
    private List<AuthEntry> authEntries(String key)
    {
        List<AuthEntry> result = new ArrayList<>();
        for (String item : list(key, null))
        {
            // The limit of 3 keeps later colons in the password: "/live:user1:p:w" gives prefix
            // "/live", user "user1" and password "p:w".
            String[] parts = item.split(":", 3);
            // An entry with fewer than three parts is skipped with a warning that names only the
            // key, so nothing from the entry itself is written to the log.
            if (parts.length == 3)
                result.add(new AuthEntry(parts[0], parts[1], parts[2]));
            else
                LOG.warn("Ignoring entry of %s that is not pathPrefix:user:password", key);
        }
        return result;
    }

    private Set<CustomField.FieldPermGroup> fieldPermGroups(String key, CustomField.FieldPermGroup[] defaultGroups)
    {
        List<String> names = list(key, null);
        // An unset or empty key falls back to the given defaults, copied into a fresh EnumSet that
        // the caller may change.
        if (names.isEmpty())
            return EnumSet.copyOf(Arrays.asList(defaultGroups));
        // Once any name is given, only recognised names count: "public, bogus" gives just PUBLIC,
        // and if every name is unknown the result is empty rather than the default.
        Set<CustomField.FieldPermGroup> result = EnumSet.noneOf(CustomField.FieldPermGroup.class);
        for (String name : names)
        {
            try
            {
                result.add(CustomField.FieldPermGroup.valueOf(name.toUpperCase(Locale.ROOT)));
            }
            catch (IllegalArgumentException e)
            {
                LOG.warn("Setting %s names an unknown field group %s", key, name);
            }
        }
        return result;
    }

    /**
     * "major.minor", e.g. "1.4".
     */
    private Pair<Integer, Integer> protocolVersion(String key, int major, int minor)
    {
        String value = StringUtil.trimToNull(props.getProperty(key));
        if (value != null)
        {
            // Splits at dots: "2" gives (2, 0), "1.4.9" gives (1, 4) with the rest ignored, and
            // "1.x" fails to parse, logs a warning and yields the defaults.
            String[] parts = value.split("\\.");
            try
            {
                return Pair.of(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            }
            catch (NumberFormatException e)
            {
                LOG.warn("Setting %s=%s is not major.minor", key, value);
            }
        }
        return Pair.of(major, minor);
    }

    private File infrastructureDir() throws FileNotFoundException
    {
        String dir = string("infrastructure.dir", null);
        // infrastructure.dir, when set, is used as given; only the fallback to OsUtil's data
        // folder can throw FileNotFoundException.
        return dir != null ? new File(dir) : OsUtil.getAppDataDir();
    }

    /**
     * A file in the infrastructure folder, or the bare name when that folder cannot be found.
     */
    private String appDataFile(String name)
    {
        try
        {
            // The path is built on each call, so a changed infrastructure.dir takes effect on the
            // next call.
            return new File(infrastructureDir(), name).getPath();
        }
        catch (FileNotFoundException e)
        {
            // Without a folder the bare name is returned, which java.io.File resolves against the
            // working directory.
            return name;
        }
    }

    private RfidReaderConfigAdto legacyRfidConfig()
    {
        // Gathers the five separate rfid.* keys into one config object through their own getters,
        // so each value follows that getter's default.
        RfidReaderConfigAdto config = new RfidReaderConfigAdto();
        config.dumpLevel = getRfidDumpLevel();
        config.mode = getRfidMode();
        config.key = getRfidKey();
        config.highFrequencyMask = getRfidHighFrequencyMask();
        config.lowFrequencyMask = getRfidLowFrequencyMask();
        return config;
    }

    /**
     * Keys "locale.override.LOCALE.KEY", where LOCALE is a locale name or "all".
     */
    private Map<String, Map<String, String>> localeOverrides()
    {
        Map<String, Map<String, String>> result = new TreeMap<>();
        prefixed("locale.override.").forEach((localeAndKey, value) -> {
            // The first dot splits the rest, so locale names carry no dot while keys may:
            // "locale.override.de.menu.save" gives locale "de" and key "menu.save". A rest with no
            // dot, or one starting with a dot, is ignored.
            int dot = localeAndKey.indexOf('.');
            if (dot > 0)
                result.computeIfAbsent(localeAndKey.substring(0, dot), l -> new TreeMap<>()).put(localeAndKey.substring(dot + 1), value);
        });
        return result;
    }

    /**
     * Keys "notification.http.NAME.PARAMETER" (endpoint, method, event, template, contenttype).
     */
    private Map<String, NotificationReceiver> notificationReceivers()
    {
        Map<String, NotificationReceiver> result = new TreeMap<>();
        prefixed("notification.http.").forEach((nameAndParam, value) -> {
            // lastIndexOf puts only the final segment in the parameter, so receiver names may hold
            // dots: "notification.http.ops.team.endpoint" gives receiver "ops.team" and parameter
            // "endpoint".
            int dot = nameAndParam.lastIndexOf('.');
            if (dot > 0)
            {
                String name = nameAndParam.substring(0, dot);
                // computeIfAbsent passes the name to the NotificationReceiver constructor once per
                // name, and later keys with that name add parameters to the same receiver.
                result.computeIfAbsent(name, NotificationReceiver::new).setParameter(nameAndParam.substring(dot + 1), value);
            }
        });
        return result;
    }

    // ---- the settings, grouped by key ----

    public long getAnalysisMinEmptyInterval() { return props.getLongProperty("analysis.minEmptyIntervalMs", 5000L); }

    public String getDefaultOpswatApiUrl() { return string("antivirus.opswat.defaultApiUrl", "http://localhost:8008"); }
    /**
     * The number of simultaneous scans is read on each call, so a saved change applies to the next
     * caller without a restart.
     */
    public int getAntivirusOpswatSimultaneousScans() { return props.getIntegerProperty("antivirus.opswat.simultaneousScans", 2); }

    public boolean getAssetImportChunkUploadEnabled() { return props.getProperty("assetImport.chunkUpload", true); }
    /**
     * 10485760 is 10 × 1024 × 1024; the value is returned as read, with no check against the
     * concurrency limit below.
     */
    public long getAssetImportChunkUploadMaxChunkSize() { return props.getLongProperty("assetImport.chunkUpload.maxChunkSize", 10485760L); }
    public int getAssetImportMaxConcurrentChunkUploads() { return props.getIntegerProperty("assetImport.chunkUpload.maxConcurrent", 3); }
    public String getAssetImportDefaultDevice() { return string("assetImport.defaultDevice", "Import"); }
    public boolean getAssetImportReferencedCopyOnly() { return props.getProperty("assetImport.referencedCopyOnly", true); }
    public String getAssetImportVttBooleanProperties() { return string("assetImport.vttBooleanProperties", null); }

    public boolean getAttachmentChunkUploadEnabled() { return props.getProperty("attachment.chunkUpload", true); }
    public int geAttachmentMaxConcurrentChunkUploads() { return props.getIntegerProperty("attachment.maxConcurrentChunkUploads", 3); }
    /**
     * 1073741824 is 1024 × 1024 × 1024; a larger or smaller limit is taken from attachment.maxSize
     * as written.
     */
    public long getMaxAttachmentSize() { return props.getLongProperty("attachment.maxSize", 1073741824L); }

    public boolean isAuditLogForceTimeout() { return props.getProperty("audit.forceTimeout", false); }

    public boolean getAurorApiRequestDebugEnabled() { return props.getProperty("auror.apiRequestDebugEnabled", false); }
    public boolean getAurorAuthRequestDebugEnabled() { return props.getProperty("auror.authRequestDebugEnabled", false); }
    public String getAurorCaseIdFieldIdentifier() { return string("auror.caseIdField", null); }
    public String getAurorEventTypeFieldIdentifier() { return string("auror.eventTypeField", null); }
    public String getAurorSiteIdFieldIdentifier() { return string("auror.siteIdField", null); }

    public String getAnonAccessAuditUser() { return string("auth.anonAccessAuditUser", "anonymous"); }
    /**
     * The hashing cost is read here and, at construction, handed on through
     * PasswordStorage.initialise(this).
     */
    public int getAuthHashingCostParam() { return props.getIntegerProperty("auth.hashingCost", 4096); }
    public boolean getAutoProvisionedUserDebugEnabled() { return props.getProperty("auth.oauth2.autoProvisionedUserDebug", false); }
    /**
     * Read through duration, so "3600" and "PT1H" both equal the one-hour default.
     */
    public Duration getPollerFrequencyForDisablingAutoProvisionedUser() { return duration("auth.oauth2.disableAutoProvisionedUserPollInterval", Duration.ofHours(1)); }
    public OAuth2UserLoginOption getOAuth2UserLoginOption() { return enumValue("auth.oauth2.userLoginOption", OAuth2UserLoginOption.class, OAuth2UserLoginOption.USER_MUST_EXIST); }
    public String getPassthroughLoginMatcher() { return string("auth.passthrough.matcher", null); }
    public String getPassthroughLoginUsername() { return string("auth.passthrough.username", null); }
    public int getAuthProcessReadTimeoutSecs() { return props.getIntegerProperty("auth.processReadTimeoutSecs", 30); }
    public int getSpnegoDumpLevel() { return props.getIntegerProperty("auth.spnego.dumpLevel", 0); }
    public String getSsoAttributeExtractionRegex() { return string("auth.sso.attributeExtractionRegex", null); }
    public String getSsoDataAttribute() { return string("auth.sso.dataAttribute", null); }
    public String getSsoApiQueryGroupAttributeList() { return string("auth.sso.groupAttributes", "id,displayName"); }
    public String getSsoOperatorMatchingLike() { return string("auth.sso.operatorMatchingLike", "{0}"); }
    public String getSsoApiQueryUserAttributeList() { return string("auth.sso.userAttributes", "id,displayName,mail,userPrincipalName"); }

    /**
     * The three Azure upload values are returned as written, including the ones whose keys end in
     * Mb; any conversion to bytes is up to the caller.
     */
    public int getAzureUploadBlockSize() { return props.getIntegerProperty("azure.upload.blockSizeMb", 4); }
    public int getAzureUploadMaxConcurrency() { return props.getIntegerProperty("azure.upload.maxConcurrency", 4); }
    public int getAzureUploadMaxSingleFileSize() { return props.getIntegerProperty("azure.upload.maxSingleFileSizeMb", 256); }

    public boolean getBackupAvoidBusyTimes() { return props.getProperty("backup.avoidBusyTimes", true); }

    public int getBasBootstrapKeyExpiryTimeSecs() { return props.getIntegerProperty("bas.bootstrapKeyExpirySecs", 3600); }
    public long getBasConfigurationDataRefreshMins() { return props.getLongProperty("bas.configurationDataRefreshMins", 5L); }
    /**
     * The (Integer) null cast picks the overload that takes an Integer default, so an unset key
     * returns null instead of a number.
     */
    public Integer getBasDownloadChunkDelayMs() { return props.getIntegerProperty("bas.downloadChunkDelayMs", (Integer) null); }
    public Integer getBasMaxDownloadChunkSize() { return props.getIntegerProperty("bas.maxDownloadChunkSize", (Integer) null); }
    public int getRTAUserCacheBuilderThreadCount() { return props.getIntegerProperty("bas.userCacheBuilderThreads", 2); }

    public boolean isBoundaryServiceAgentVerifyServerCerts() { return props.getProperty("boundary.agentVerifyServerCerts", false); }
    /**
     * Every boundary.appsettings.* key with the prefix removed, sorted by that remainder and
     * rebuilt on each call.
     */
    public Map<String, String> getBoundaryServiceSettings() { return prefixed("boundary.appsettings."); }
    public String getBoundaryServiceCertificateForwardingHeader() { return string("boundary.certificateForwardingHeader", null); }
    public boolean isBoundaryServiceConfigurationDownloadEnabled() { return props.getProperty("boundary.configurationDownload", true); }
    /**
     * Three separate keys with their own defaults: 15 for checkout and 60 for both the default and
     * vehicle cases.
     */
    public int getBoundaryServiceEmapiKeepaliveTimeoutCheckout() { return props.getIntegerProperty("boundary.emapiKeepaliveTimeoutSecs.checkout", 15); }
    public int getBoundaryServiceEmapiKeepaliveTimeoutDefault() { return props.getIntegerProperty("boundary.emapiKeepaliveTimeoutSecs.default", 60); }
    public int getBoundaryServiceEmapiKeepaliveTimeoutVehicle() { return props.getIntegerProperty("boundary.emapiKeepaliveTimeoutSecs.vehicle", 60); }
    public boolean isBoundaryServiceAgencyIdEnforced() { return props.getProperty("boundary.enforceAgencyId", true); }
    public boolean isBoundaryServiceFirmwareUpgradeEnabled() { return props.getProperty("boundary.firmwareUpgrade", true); }
    public String getBoundaryServiceInternalListenAddress() { return string("boundary.internalListenAddress", "127.0.0.1"); }
    public int getBoundaryServiceInternalListenPort() { return props.getIntegerProperty("boundary.internalListenPort", 9085); }
    public String getBoundaryServiceLogLevel() { return string("boundary.logLevel", null); }
    public boolean isBoundaryServiceLogRequestHeadersRequired() { return props.getProperty("boundary.logRequestHeaders", false); }
    public boolean isM500PeerAssistedRecordingV1Selected() { return props.getProperty("boundary.m500.peerAssistedRecordingV1", false); }
    public boolean isM500EEnabled() { return props.getProperty("boundary.m500e", false); }
    public boolean isM500EPrototypeCertificateSupported() { return props.getProperty("boundary.m500e.prototypeCertificate", false); }
    public boolean getBoundaryServiceMapV300ToV700() { return props.getProperty("boundary.mapV300ToV700", false); }
    public int getBoundaryServiceRestartTimeSeconds() { return props.getIntegerProperty("boundary.restartSecs", 30); }
    public boolean getStartBoundaryService() { return props.getProperty("boundary.start", true); }
    public boolean isBoundaryServiceTestMode() { return props.getProperty("boundary.testMode", false); }
    public int getBoundaryServiceWebsocketKeepaliveTimeout() { return props.getIntegerProperty("boundary.websocketKeepaliveTimeoutSecs", 0); }
    public boolean isBoundaryServiceWgAppConnectionsEnabled() { return props.getProperty("boundary.wgAppConnections", false); }

    public int getBoxTokenRefreshMinutes() { return props.getIntegerProperty("box.tokenRefreshMins", 30); }

    public boolean useHardBurnin() { return props.getProperty("burnin.hard", false); }
    /**
     * Combines two keys: burnin.visibilityPolicy chooses the policy type, IF_NO_HARD when unset or
     * unknown, and burnin.defaultVisible, true when unset, is passed alongside it.
     */
    public BurninDefaultVisibilityPolicy getBurninVisibilityPolicy() { return new BurninDefaultVisibilityPolicy(enumValue("burnin.visibilityPolicy", BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.class, BurninDefaultVisibilityPolicy.BurninDefaultVisibilityPolicyType.IF_NO_HARD), props.getProperty("burnin.defaultVisible", true)); }

    /**
     * Each Calipsa polling setting accepts seconds or ISO-8601; e.g. calipsa.polling.maxAge=P14D
     * doubles the seven-day default.
     */
    public Duration getCalipsaPollingHowLongBeforeRetryingAnErrorProject() { return duration("calipsa.polling.errorRetryDelay", Duration.ofMinutes(10)); }
    public Duration getCalipsaPollingInitialStartDelay() { return duration("calipsa.polling.initialDelay", Duration.ofMinutes(1)); }
    public Duration getCalipsaPollingInterval() { return duration("calipsa.polling.interval", Duration.ofMinutes(1)); }
    public Duration getCalipsaPollingMaxAgeLimit() { return duration("calipsa.polling.maxAge", Duration.ofDays(7)); }
    public Duration getCalipsaPollingMaxAgeForRetryingAnErroredProject() { return duration("calipsa.polling.maxErrorRetryAge", Duration.ofDays(1)); }
    public Duration getCalipsaPollingHowLongSinceLastUpdateAllowed() { return duration("calipsa.polling.maxSinceLastUpdate", Duration.ofMinutes(30)); }
    public Duration getCalipsaPollingHowLongSinceLastUpdateAllowedForOlderProjects() { return duration("calipsa.polling.maxSinceLastUpdateOlderProjects", Duration.ofHours(6)); }
    public String getCalipsaRedactionDefaultDevice() { return string("calipsa.redaction.defaultDevice", "Redaction"); }
    public String getCalipsaRedactionDefaultPrepDevice() { return string("calipsa.redaction.defaultPrepDevice", "Redaction"); }
    public int getCalipsaRedactionConfigurationMaxConcurrentDownloads() { return props.getIntegerProperty("calipsa.redaction.maxConcurrentDownloads", 2); }
    public boolean getCalipsaRedactionRequestDebugEnabled() { return props.getProperty("calipsa.redaction.requestDebug", false); }
    /**
     * Also read through duration, so "P60D" doubles the thirty-day default and "2592000" equals
     * it.
     */
    public Duration getCalipsaRemoveInactiveProjectsInactivityPeriod() { return duration("calipsa.removeInactiveProjectsAfter", Duration.ofDays(30)); }

    public String getCCAwareApiTokenName() { return string("ccAware.apiTokenName", null); }
    public boolean getCCAwareReportSignalAndBattery() { return props.getProperty("ccAware.reportSignalAndBattery", false); }

    public boolean getDebugCCRequests() { return props.getProperty("ccEvidence.debugRequests", false); }

    public String getCCVaultDefaultBookmarkAnnotationText() { return string("ccVault.defaultBookmarkAnnotationText", ""); }
    public String getCCVaultMappedCaseNumberField() { return string("ccVault.mappedCaseNumberField", null); }
    public String getCCVaultMappedCaseNumberFieldDisplayName() { return string("ccVault.mappedCaseNumberFieldDisplayName", "Case Number"); }
    public int getCCVaultMediaFieldResyncSecs() { return props.getIntegerProperty("ccVault.mediaFieldResyncSecs", 3600); }
    public int getCCVaultUploadMaxConcurrentChunks() { return props.getIntegerProperty("ccVault.uploadMaxConcurrentChunks", 4); }

    public boolean isAutoImportServerTrustAnchors() { return props.getProperty("cert.autoImportServerTrustAnchors", true); }
    /**
     * The day counts for signing certificates are independent keys; nothing here checks that a CA
     * length exceeds a device length.
     */
    public int getFootageSigningCaCertificateLengthDays() { return props.getIntegerProperty("cert.footageSigning.caLengthDays", 3650); }
    public long getFootageSigningCaMinimumCertificateLengthDays() { return props.getLongProperty("cert.footageSigning.caMinimumLengthDays", 365L); }
    public int getDeviceFootageSigningCertificateLengthDays() { return props.getIntegerProperty("cert.footageSigning.deviceLengthDays", 365); }
    public int getSiteFootageSigningCaCertificateLengthDays() { return props.getIntegerProperty("cert.footageSigning.siteCaLengthDays", 1825); }
    public boolean isVmaCaDrivenByCvm() { return props.getProperty("cert.vma.caDrivenByCvm", false); }
    public long getVmaCaCertificateLengthDays() { return props.getLongProperty("cert.vma.caLengthDays", 3650L); }
    public long getVmaCaMinimumCertificateLengthDays() { return props.getLongProperty("cert.vma.caMinimumLengthDays", 365L); }
    public int getVMADeviceClientCertificateLengthDays() { return props.getIntegerProperty("cert.vma.deviceClientLengthDays", 365); }
    public long getVMADeviceClientCertificateMinimumLengthDays() { return props.getLongProperty("cert.vma.deviceClientMinimumLengthDays", 30L); }
    public boolean isVmaDeviceStrictModePreview() { return props.getProperty("cert.vma.deviceStrictModePreview", false); }
    public boolean isVmaPrivateConnectionsExempt() { return props.getProperty("cert.vma.privateConnectionsExempt", false); }
    public boolean isVmaSecurityModelEnabled() { return props.getProperty("cert.vma.securityModel", false); }
    public int getVmaSigningCertificateLengthDays() { return props.getIntegerProperty("cert.vma.signingLengthDays", 365); }
    public int getVMATransferAgentClientCertificateLengthDays() { return props.getIntegerProperty("cert.vma.transferAgentClientLengthDays", 365); }
    public boolean isVmaVbCompanionExempt() { return props.getProperty("cert.vma.vbCompanionExempt", false); }

    public int getChargeLogDischargeTime() { return props.getIntegerProperty("chargeLog.dischargeTimeMins", 5); }
    public int getChargeLogDroopTime() { return props.getIntegerProperty("chargeLog.droopTimeMins", 5); }
    public int getChargeLogMaxCapacityReportTime() { return props.getIntegerProperty("chargeLog.maxCapacityReportTimeMins", 5); }
    public int getChargeLogMinDischargeVoltage() { return props.getIntegerProperty("chargeLog.minDischargeVoltage", 3400); }
    public int getChargeLogMinDroopVoltage() { return props.getIntegerProperty("chargeLog.minDroopVoltage", 3500); }
    /**
     * The key with the device type's constant name appended is passed first and
     * chargeLog.recordTimeMins second, so one type can be set apart from the rest; 480 is the
     * final default.
     */
    public int getChargeLogRecordTime(AuditDeviceType deviceType) { return props.getIntegerPropertyWithFallbackKey("chargeLog.recordTimeMins." + deviceType.name(), "chargeLog.recordTimeMins", 480); }
    public int getChargeLogShutdownTime(AuditDeviceType deviceType) { return props.getIntegerPropertyWithFallbackKey("chargeLog.shutdownTimeMins." + deviceType.name(), "chargeLog.shutdownTimeMins", 600); }
    /**
     * Same two-key lookup as the two getters above, with 2880 as the final default.
     */
    public int getChargeLogStandbyTime(AuditDeviceType deviceType) { return props.getIntegerPropertyWithFallbackKey("chargeLog.standbyTimeMins." + deviceType.name(), "chargeLog.standbyTimeMins", 2880); }
    public String getChargeLogTemperatureFunc() { return string("chargeLog.temperatureFunc", ""); }

    /**
     * codec.workers is one of the legacy grid worker keys, so after clearLegacyGridSettings
     * removes it this returns 1.
     */
    public int getCodecServerCount() { return props.getIntegerProperty("codec.workers", 1); }

    public int getBleAdvertisementDurationMs() { return props.getIntegerProperty("companionApp.bleAdvertisementMs", 1000); }
    public Duration getCompanionAppConfigExpiryInterval() { return duration("companionApp.configExpiryInterval", Duration.ofHours(2)); }
    public Duration getCompanionAppDeviceConfigUpdateInterval() { return duration("companionApp.deviceConfigUpdateInterval", Duration.ofDays(1)); }
    public boolean getCompanionAppShowIframesOnly() { return props.getProperty("companionApp.showIframesOnly", false); }

    public boolean getCRSDisableThirdPartyFlagUpdate() { return props.getProperty("crs.disableThirdPartyFlagUpdate", false); }
    public long getCrsImportProgressCleanUpTimeInMinutes() { return props.getLongProperty("crs.importProgress.cleanUpMins", 1440L); }
    public long getCrsImportProgressServiceDelay() { return props.getLongProperty("crs.importProgress.delay", 1L); }
    public long getCrsImportProgressServicePeriod() { return props.getLongProperty("crs.importProgress.period", 60L); }
    /**
     * The delay and period above are read as bare numbers; the unit is a separate key, MINUTES by
     * default.
     */
    public TimeUnit getCrsImportProgressServiceTimeUnit() { return props.getTimeUnitProperty("crs.importProgress.timeUnit", TimeUnit.MINUTES); }
    public int getCRSMaxConcurrentImports() { return props.getIntegerProperty("crs.maxConcurrentImports", 2); }
    public int getCRSMaxDownloads() { return props.getIntegerProperty("crs.maxDownloads", 2); }

    public boolean getCryptshareRequestDebugEnabled() { return props.getProperty("cryptshare.requestDebugEnabled", false); }

    public boolean isDisableCustomFieldCategoryCheckForDevelopment() { return props.getProperty("customFields.disableCategoryCheckForDevelopment", false); }

    public String getDbAdditionalAcceptAddresses() { return string("database.acceptAddresses", null); }
    public String getDbHost() { return string("database.host", "localhost"); }
    /**
     * Unlike getDbHost, an unset host gives null here, so a caller can tell a configured localhost
     * from the default.
     */
    public String getDbHostRaw() { return string("database.host", null); }
    public String getJdbcConnectionString() { return string("database.jdbcConnectionString", null); }
    /**
     * The default depends on two other settings and is worked out on each call: true only when
     * database.type is POSTGRES or unset and no JDBC connection string is given; an explicit
     * database.manageServer overrides both.
     */
    public boolean getDbManageServer() { return props.getProperty("database.manageServer", getDbType() == DatabaseType.POSTGRES && StringUtil.isEmpty(getJdbcConnectionString())); }
    public int getDbMaxActiveTimeSecs() { return props.getIntegerProperty("database.maxActiveTimeSecs", 3600); }
    public int getDbMaxConnectionPoolConnections() { return props.getIntegerProperty("database.maxConnections", 50); }
    public String getDbPassFile() { return string("database.passFile", null); }
    public String getDbPgBinDir() { return string("database.pgsql.binDir", null); }
    public String getDbServerCommandPrefix() { return string("database.pgsql.commandPrefix", null); }
    public int getDbServerMaxConnections() { return props.getIntegerProperty("database.pgsql.maxConnections", 100); }
    public boolean getDbSuppressConfigFileUpdates() { return props.getProperty("database.pgsql.suppressConfigFileUpdates", false); }
    /**
     * The default port follows getDbType: 1433 for SQLSERVER, 5432 otherwise, unless database.port
     * is set.
     */
    public String getDbPort() { return string("database.port", getDbType() == DatabaseType.SQLSERVER ? "1433" : "5432"); }
    public DatabaseType getDbType() { return enumValue("database.type", DatabaseType.class, DatabaseType.POSTGRES); }
    /**
     * Defaults to true exactly when no JDBC connection string is set; an explicit
     * database.usePassFile wins.
     */
    public boolean getUseDbPassFile() { return props.getProperty("database.usePassFile", StringUtil.isEmpty(getJdbcConnectionString())); }

    public int getBootstrapKeyExpiryTimeMins() { return props.getIntegerProperty("device.bootstrapKeyExpiryMins", 60); }
    public int getDeviceBusyExpiryTimeSecs() { return props.getIntegerProperty("device.busyExpirySecs", 60); }
    public int getConfigCommandAckDelayMs() { return props.getIntegerProperty("device.configCommandAckDelayMs", 0); }
    public int getDeferredDeviceSaveMaxTimeSecs() { return props.getIntegerProperty("device.deferredSaveMaxSecs", 10); }
    public boolean allowNetworkDeviceDiscovery() { return props.getProperty("device.discovery.network", true); }
    public boolean allowOpenDcDeviceDiscovery() { return props.getProperty("device.discovery.openDockController", true); }
    public long getEsimProvisionFailureStatusDuration() { return props.getLongProperty("device.esim.failureStatusSecs", 300L); }
    public long getEsimProvisionSuccessStatusDuration() { return props.getLongProperty("device.esim.successStatusSecs", 60L); }
    public boolean getExpectConnectivityOnChargerEnabled() { return props.getProperty("device.expectConnectivityOnCharger", false); }
    public int getDeviceGeoLocationExpiryTimeSecs() { return props.getIntegerProperty("device.geoLocationExpirySecs", 300); }
    public boolean getDeviceLiveRecordBlueScreen() { return props.getProperty("device.liveRecord.blueScreen", false); }
    public boolean getDeviceLiveRecordUseVideoStreamTimestamps() { return props.getProperty("device.liveRecord.useVideoStreamTimestamps", false); }
    public int getDeviceLocationFlushCheckSecs() { return props.getIntegerProperty("device.location.flushCheckSecs", 60); }
    public boolean getLimitDeviceLocationLogging() { return props.getProperty("device.location.limitLogging", true); }
    public int getDeviceLocationLogFlushIntervalSecs() { return props.getIntegerProperty("device.location.logFlushSecs", 300); }
    public int getDeviceLocationRelogIntervalSecs() { return props.getIntegerProperty("device.location.relogSecs", 3600); }
    public boolean getAllowM500StreamingToVmex() { return props.getProperty("device.m500.streamingToVmex", false); }
    public String getM500VttBurninFormat() { return string("device.m500.vttBurninFormat", null); }
    public String getM500EVttBurninFormat() { return string("device.m500e.vttBurninFormat", null); }
    public int getDeviceMaintenanceExclusionPeriod() { return props.getIntegerProperty("device.maintenance.exclusionPeriodMins", 60); }
    /**
     * An unset key gives an empty list, since the default "" splits to one blank item that list
     * drops.
     */
    public List<String> getDeviceSelfTestMaintenanceRequiredErrorCodes() { return list("device.maintenance.selfTestErrorCodes", ""); }
    public boolean getMockDeviceMovement() { return props.getProperty("device.mock.movement", false); }
    public String getMockDeviceMovementFilter() { return string("device.mock.movementFilter", "*"); }
    public String getMockDeviceMovementStreamAvailFilter() { return string("device.mock.streamAvailFilter", "*"); }
    /**
     * Maps each device.operatorOverride.* suffix to its value, sorted by suffix and rebuilt on
     * each call.
     */
    public Map<String, String> getVideoFileOperatorOverrides() { return prefixed("device.operatorOverride."); }
    public boolean isPss4WirelessDockingEnabled() { return props.getProperty("device.pss4.wirelessDocking", false); }
    public boolean getReadFullDeviceConfiguration() { return props.getProperty("device.readFullConfiguration", false); }
    public boolean isSvxEnabled() { return props.getProperty("device.svx.enabled", false); }
    public String getSvxVttBurninFormat() { return string("device.svx.vttBurninFormat", null); }
    public int getTouchAssignThreadPoolSize() { return props.getIntegerProperty("device.touchAssignThreads", 0); }
    public boolean getTwoWayAudioDeviceAgcEnabled() { return props.getProperty("device.twoWayAudio.agc", true); }
    public int getUnassignedProfileCacheMaxSize() { return props.getIntegerProperty("device.unassignedProfileCacheMaxSize", 100); }
    public boolean getAllowAutoDowngrade() { return props.getProperty("device.upgrade.allowAutoDowngrade", false); }
    public long getBandwidthPerUpgrade() { return props.getLongProperty("device.upgrade.bandwidthBps", 2000000L); }
    public boolean getFirmwareUpgradeCompatibilityCheckEnabled() { return props.getProperty("device.upgrade.compatibilityCheck", true); }
    public int getUpgradeExpiryTimeMins() { return props.getIntegerProperty("device.upgrade.imageExpiryMins", 30); }
    public boolean getLimitDeviceUpgradeLogging() { return props.getProperty("device.upgrade.limitLogging", true); }
    public int getUpgradeMaxAttempts() { return props.getIntegerProperty("device.upgrade.maxAttempts", 3); }
    public int getMaxUpgradesPerLocation() { return props.getIntegerProperty("device.upgrade.maxPerLocation", 5); }
    /**
     * The total limit and the per-location limit above are separate keys; nothing here relates one
     * to the other.
     */
    public int getMaxSimultaneousUpgrades() { return props.getIntegerProperty("device.upgrade.maxSimultaneous", 20); }
    public int getUpgradePermitExpiryTimeMins() { return props.getIntegerProperty("device.upgrade.permitExpiryMins", 10); }
    public int getUpgradeRetryDelaySecs() { return props.getIntegerProperty("device.upgrade.retryDelaySecs", 300); }
    public boolean showV500OperatorIdOnLcd() { return props.getProperty("device.v500.showOperatorIdOnLcd", false); }
    public String getV700VttBurninFormat() { return string("device.v700.vttBurninFormat", null); }
    public boolean getAllowUnknownVehicles() { return props.getProperty("device.vehicle.allowUnknown", false); }
    public String getUnknownVehicleOperator() { return string("device.vehicle.unknownOperator", null); }
    public boolean useSsidApostropheSubstitution() { return props.getProperty("device.wifi.ssidApostropheSubstitution", false); }

    public String getDmzExportServerBaseUrl() { return string("dmz.exportServerBaseUrl", null); }
    public boolean isReplicatingDmzServer() { return props.getProperty("dmz.replicating", false); }
    public String getDmzReplicationCoreApiKey() { return string("dmz.replication.apiKey", null); }
    public String getDmzReplicationCoreApiSecret() { return string("dmz.replication.apiSecret", null); }
    public String getDmzReplicationCoreUrl() { return string("dmz.replication.coreUrl", null); }

    /**
     * Read by enum name in any case; an unknown name falls back to HTTPS_ONLY with a warning.
     */
    public AcsConnectorPolicy getAcsConnectorPolicy() { return enumValue("dockController.acsConnectorPolicy", AcsConnectorPolicy.class, AcsConnectorPolicy.HTTPS_ONLY); }
    public boolean dockControllerAllowDeviceForwarding() { return props.getProperty("dockController.allowDeviceForwarding", true); }
    public boolean dockControllerEnableSSH() { return props.getProperty("dockController.enableSsh", false); }
    public int getDockFeedGracePeriod() { return props.getIntegerProperty("dockController.feedGracePeriodSecs", 30); }
    public int getMaxSimultaneousDcUpgrades() { return props.getIntegerProperty("dockController.maxSimultaneousUpgrades", 4); }
    /**
     * Returned as a string with "0" as the default; comparing it with device versions is up to the
     * caller.
     */
    public String getMinDCVersionSupportedByRta() { return string("dockController.minVersion", "0"); }
    public boolean getDockPreviewShowFeedStrategy() { return props.getProperty("dockController.previewShowFeedStrategy", false); }

    public long getDownloadBatchMinWorkTimeMs() { return props.getLongProperty("download.batchMinWorkTimeMs", 5000L); }
    public int getDownloadMaxMultiFileAnalyisThreads() { return props.getIntegerProperty("download.maxMultiFileAnalysisThreads", 2); }
    public String getDownloadOriginalsPath() { return string("download.originalsPath", null); }
    public int getDownloadProcessingThreads() { return props.getIntegerProperty("download.processingThreads", 4); }
    public boolean getSkipAudioQualityCheck() { return props.getProperty("download.skipAudioQualityCheck", false); }
    public boolean getSteganographyDownload() { return props.getProperty("download.steganography", false); }
    public boolean getTrustedTimestamping() { return props.getProperty("download.trustedTimestamping", false); }
    public String getDownloadTrustedTimestampingUrl() { return string("download.trustedTimestamping.url", null); }

    /**
     * The file key wins; otherwise the path comes from OsUtil's property of the same name, and the
     * same pattern holds for the ffmpeg, ffprobe and mkisofs tools, the firmware images and the
     * key files below.
     */
    public String getDvdauthorTool() { return string("dvd.author.tool", OsUtil.getProperty("dvd.author.tool")); }

    public boolean getEcDeleteSupportKey() { return props.getProperty("edgeController.deleteSupportKey", false); }
    public int getMaxSimultaneousEcUpgrades() { return props.getIntegerProperty("edgeController.maxSimultaneousUpgrades", 4); }

    public String getElsKasewareValidatorConfigurationBaseUrl() { return string("els.kaseware.baseUrl", null); }
    public boolean getElsKasewareValidatorEnabled() { return props.getProperty("els.kaseware.enabled", false); }
    public Integer getElsKasewareValidatorConfigurationMaxRetryCount() { return props.getIntegerProperty("els.kaseware.maxRetryCount", (Integer) null); }

    /**
     * The caller supplies the default interval, so each call site keeps its own while the file can
     * still override it; the three creation intervals share this shape.
     */
    public Duration getEstateAuthCaCertCreationInterval(Duration defaultInterval) { return duration("estateAuth.caCertCreationInterval", defaultInterval); }
    public Duration getEstateAuthCaCertAdditionalGestationTime() { return duration("estateAuth.caCertGestation", Duration.ofDays(1)); }
    public Duration getEstateAuthDeviceCertCreationInterval(Duration defaultInterval) { return duration("estateAuth.deviceCertCreationInterval", defaultInterval); }
    public Duration getEstateAuthMobileCertCreationInterval(Duration defaultInterval) { return duration("estateAuth.mobileCertCreationInterval", defaultInterval); }

    public String getEvidenceComCustomFieldCrimeReferenceIdentifier() { return string("evidenceCom.crimeReferenceField", null); }
    public String getEvidenceComCustomTagText() { return string("evidenceCom.customTag", null); }
    public int getEvidenceComMaxConcurrentUploadChunks() { return props.getIntegerProperty("evidenceCom.maxConcurrentUploadChunks", 4); }
    public int getEvidenceComMaxConcurrentUploadJobs() { return props.getIntegerProperty("evidenceCom.maxConcurrentUploadJobs", 2); }
    public boolean shouldPopulateEvidenceComBwvEvidenceTag() { return props.getProperty("evidenceCom.populateBwvEvidenceTag", false); }
    public String getEvidenceComRecordingIdMetadataIdentifier() { return string("evidenceCom.recordingIdField", null); }
    public boolean getEvidenceComRequestDebugEnabled() { return props.getProperty("evidenceCom.requestDebug", false); }
    public String getEvidenceComCustomFieldRetentionCategoryIdentifier() { return string("evidenceCom.retentionCategoryField", null); }
    public boolean getEvidenceComStormReferenceFallbackEnabled() { return props.getProperty("evidenceCom.stormReferenceFallback", false); }
    public String getEvidenceComCustomFieldStormReferenceIdentifier() { return string("evidenceCom.stormReferenceField", null); }
    public int getEvidenceComTokenMinExpiryWindowSecs() { return props.getIntegerProperty("evidenceCom.tokenMinExpiryWindowSecs", 300); }

    public String getDefaultAutoFileExportName() { return string("export.auto.defaultFileName", "${export.videoFile.device.serialNumber}_${recordingDateTime}"); }
    public String getAutoExportImportTargetSystemPublicWebUri() { return string("export.auto.importTargetPublicWebUri", null); }
    public boolean deleteExportTempDirs() { return props.getProperty("export.deleteTempDirs", true); }
    public String getExportDescriptionTemplateFileName() { return string("export.descriptionTemplate", null); }
    public String getExportDvdFileName() { return string("export.dvd.fileName", null); }
    /**
     * includeConfidential chooses both the key and the default: confidentialFieldPermGroups with
     * every group as default, or fieldPermGroups with PUBLIC alone.
     */
    public Set<CustomField.FieldPermGroup> getEvidentExportIncidentFieldPermGroups(boolean includeConfidential) { return fieldPermGroups(includeConfidential ? "export.evidence.confidentialFieldPermGroups" : "export.evidence.fieldPermGroups", includeConfidential ? CustomField.FieldPermGroup.values() : new CustomField.FieldPermGroup[] {CustomField.FieldPermGroup.PUBLIC}); }
    public String getExportEvidenceFileName() { return string("export.evidence.fileName", null); }
    public int getEvidenceExportPriorityPollingDelaySecs() { return props.getIntegerProperty("export.evidence.priorityPollingDelaySecs", 60); }
    public int getEvidenceExportUploadRunners() { return props.getIntegerProperty("export.evidence.uploadRunners", 1); }
    /**
     * The default comes from the caller, so the file overrides whatever the caller would otherwise
     * choose; getWatermarkXmpExports works the same way.
     */
    public boolean getWatermarkEvidenceExports(boolean defaultValue) { return props.getProperty("export.evidence.watermark", defaultValue); }
    public boolean generateMediaUuidForExportJobs() { return props.getProperty("export.generateMediaUuid", false); }
    public boolean getExportMp4BitrateFromSource() { return props.getProperty("export.mp4.bitrateFromSource", false); }
    public int getExportMp4BitrateMax() { return props.getIntegerProperty("export.mp4.bitrateMax", 20000000); }
    public String getExportMp4FileName() { return string("export.mp4.fileName", null); }
    public FileExportType getExportOriginalType() { return enumValue("export.originalType", FileExportType.class, FileExportType.VERBATIM); }
    /**
     * The key is built from the type's constant name, export.profile.<NAME>.visible, so profiles
     * are visible unless set false.
     */
    public boolean isExportProfileTypeVisible(ExportProfileType type) { return props.getProperty("export.profile." + type.name() + ".visible", true); }
    public boolean isCleanUpExportJobRecords() { return props.getProperty("export.recording.cleanUpJobRecords", false); }
    public int getExportRecordingCleanupDays() { return props.getIntegerProperty("export.recordingCleanupDays", 30); }
    public boolean getExportReuseNonFilespaceDirOnRetry() { return props.getProperty("export.reuseNonFilespaceDirOnRetry", false); }
    public boolean getRunExportsOnCoreWhenWorkersAvailable() { return props.getProperty("export.runOnCoreWhenWorkersAvailable", true); }
    public int getExportRunnerCount() { return props.getIntegerProperty("export.runners", 1); }
    /**
     * Both this and getExportRunnerCount read export.runners with the same default, one of the
     * legacy grid worker keys that clearLegacyGridSettings removes.
     */
    public int getLegacyExportRunnerCount() { return props.getIntegerProperty("export.runners", 1); }
    public int getExportStillDurationMs() { return props.getIntegerProperty("export.stillDurationMs", 5000); }
    /**
     * The default is computed on each call through appDataFile, so it follows infrastructure.dir;
     * export.templateDirectory, when set, replaces it whole.
     */
    public String getExportTemplateDirectory() { return string("export.templateDirectory", appDataFile("export-templates")); }
    /**
     * An unset key gives an empty list; names are trimmed and blanks dropped by list.
     */
    public List<String> getExportTitlePageFieldNames() { return list("export.titlePageFieldNames", ""); }
    public String getXmpExportClipMetadataTemplateFileName() { return string("export.xmp.clipMetadataTemplate", null); }
    public String getXmpExportClipNameTemplateFileName() { return string("export.xmp.clipNameTemplate", null); }
    public boolean getWatermarkXmpExports(boolean defaultValue) { return props.getProperty("export.xmp.watermark", defaultValue); }

    public int getFfmpegHangTimeoutSecs() { return props.getIntegerProperty("ffmpeg.hangTimeoutSecs", 300); }
    /**
     * Read as a double, so a fractional value such as 2500.5 is kept.
     */
    public double getMaxFfmpegProcessSize() { return props.getDoubleProperty("ffmpeg.maxProcessSizeMb", 3000.0); }
    public String getMaxFfmpegThreads() { return string("ffmpeg.maxThreads", "auto"); }
    public String getFfmpegTool() { return string("ffmpeg.tool", OsUtil.getProperty("ffmpeg.tool")); }

    public String getFfprobeTool() { return string("ffprobe.tool", OsUtil.getProperty("ffprobe.tool")); }

    public boolean shouldCheckFilesystemSpaceAvailable() { return props.getProperty("filespace.checkSpaceAvailable", true); }
    public boolean getFileCopyVerifyBlockStorageEnabled() { return props.getProperty("filespace.copyVerify.blockStorage", true); }
    public boolean getFileCopyVerifyNonSSLEnabled() { return props.getProperty("filespace.copyVerify.nonSsl", true); }
    public boolean getFileCopyVerifyObjectStorageEnabled() { return props.getProperty("filespace.copyVerify.objectStorage", true); }
    public long getDefaultMaxBackupBytes() { return props.getLongProperty("filespace.defaultMaxBackupBytes", 1000000000L); }
    public long getDefaultMaxExportsBytes() { return props.getLongProperty("filespace.defaultMaxExportsBytes", 1000000000L); }
    /**
     * The footage default is four times each of the other category defaults, 4000000000 against
     * 1000000000.
     */
    public long getDefaultMaxFootageBytes() { return props.getLongProperty("filespace.defaultMaxFootageBytes", 4000000000L); }
    public long getDefaultMaxImportTempBytes() { return props.getLongProperty("filespace.defaultMaxImportTempBytes", 1000000000L); }
    public long getDefaultMaxReportBytes() { return props.getLongProperty("filespace.defaultMaxReportBytes", 1000000000L); }
    public long getDefaultMaxResourceBytes() { return props.getLongProperty("filespace.defaultMaxResourceBytes", 1000000000L); }
    public int getFilespaceEvacRetryTimeSecs() { return props.getIntegerProperty("filespace.evacRetryTimeSecs", 300); }
    /**
     * A percentage by its key, 5 when unset; the value is not bounded here.
     */
    public int getFileStorageLevelHysteresis() { return props.getIntegerProperty("filespace.levelHysteresisPercent", 5); }
    public boolean getSkipFileSpaceStorageCheck() { return props.getProperty("filespace.skipStorageCheck", false); }

    public int getFipsHttpConnectorIdleTimeoutMs() { return props.getIntegerProperty("fips.httpConnectorIdleTimeoutMs", 30000); }
    public int getFipsIdleHttpTimeoutMs() { return props.getIntegerProperty("fips.httpIdleTimeoutMs", 30000); }
    public int getFipsHttpTimeoutMs() { return props.getIntegerProperty("fips.httpTimeoutMs", 30000); }
    public int getFipsInboundMaxConnections() { return props.getIntegerProperty("fips.inboundMaxConnections", 100); }
    public String getFipsJavaMemoryWithUnit() { return string("fips.javaMemory", "256m"); }
    /**
     * 1048576 is 1024 × 1024 and 65536 for text is 64 × 1024; both are returned as written.
     */
    public int getFipsMaxBinaryMessageSize() { return props.getIntegerProperty("fips.maxBinaryMessageSize", 1048576); }
    public int getFipsMaxTextMessageSize() { return props.getIntegerProperty("fips.maxTextMessageSize", 65536); }
    public int getFipsOutboundMaxConnections() { return props.getIntegerProperty("fips.outboundMaxConnections", 100); }
    public int getFipsThreadPoolSize() { return props.getIntegerProperty("fips.threadPoolSize", 50); }
    public int getFipsWebSocketIdleTimeoutMs() { return props.getIntegerProperty("fips.webSocketIdleTimeoutMs", 300000); }
    public int getFipsWebSocketStartStopTimeoutMs() { return props.getIntegerProperty("fips.webSocketStartStopTimeoutMs", 10000); }

    /**
     * An unset key gives an empty list.
     */
    public List<String> getBlacklistedGridDevices() { return list("grid.blacklistedDevices", ""); }
    public String getGridCoreListenHost() { return string("grid.core.listenHost", null); }
    public String getDefaultCoreMediaUrl() { return string("grid.core.mediaUrl", "/media/"); }
    /**
     * ISLAND when unset or not a GridNodeType name.
     */
    public GridNodeType getGridNodeType() { return enumValue("grid.nodeType", GridNodeType.class, GridNodeType.ISLAND); }
    public boolean isSafeStartupMode() { return props.getProperty("grid.safeStartupMode", false); }
    public boolean isGridSkipVersionCheck() { return props.getProperty("grid.skipVersionCheck", false); }
    public String getGridWebUri() { return string("grid.web.url", null); }
    public String getGridWebsocketPasswordRaw() { return string("grid.websocket.password", null); }
    public int getGridWebsocketPort() { return props.getIntegerProperty("grid.websocket.port", 9083); }
    /**
     * Passes the raw value through StringUtil.trimToEmpty, giving an empty text where
     * getGridWebsocketPasswordRaw gives null.
     */
    public String getGridWebsocketPassword() { return StringUtil.trimToEmpty(getGridWebsocketPasswordRaw()); }
    public String getLegacyGridWorkerBaseDownloadUri() { return string("grid.worker.baseDownloadUrl", null); }
    public String getLegacyGridWorkerBaseMediaUri() { return string("grid.worker.baseMediaUrl", null); }
    public String getGridWorkerConnectAddress() { return string("grid.worker.coreHost", null); }
    /**
     * Returns the null default when grid.worker.id is not set.
     */
    public Long getGridWorkerId() { return props.getLongProperty("grid.worker.id", null); }
    public boolean getLegacyGridWorkerIsDownloadServer() { return props.getProperty("grid.worker.isDownloadServer", false); }
    public boolean getLegacyGridWorkerIsMediaServer() { return props.getProperty("grid.worker.isMediaServer", false); }
    public String getLegacyGridWorkerMachineName() { return string("grid.worker.name", null); }

    public int getHealthCheckErrorPeriodSecs() { return props.getIntegerProperty("healthCheck.errorPeriodSecs", 60); }
    public int getHealthCheckPeriodSecs() { return props.getIntegerProperty("healthCheck.periodSecs", 300); }

    public boolean getRunUserHookScripts() { return props.getProperty("hooks.runUserScripts", false); }

    /**
     * Built fresh from the notification.http.* keys on each call, so receivers match the file as
     * last loaded.
     */
    public Map<String, NotificationReceiver> getHttpNotificationReceivers() { return notificationReceivers(); }

    public String getDockControllerDtFirmwareImage() { return string("icb.firmware.dt.image", OsUtil.getProperty("icb.firmware.dt.image")); }
    public String getDockControllerFexToDtFirmwareImage() { return string("icb.firmware.fex-to-dt.image", OsUtil.getProperty("icb.firmware.fex-to-dt.image")); }

    public boolean getAutoResurrectImportJobs() { return props.getProperty("import.autoResurrectJobs", false); }
    public int getMaxConcurrentImports() { return props.getIntegerProperty("import.maxConcurrent", 4); }
    public int getImportPipeTaskRunnerCount() { return props.getIntegerProperty("import.pipeRunners", 2); }
    public int getImportProbeTaskRunnerCount() { return props.getIntegerProperty("import.probeRunners", 2); }
    public boolean getRunImportTasksOnCoreWhenWorkersAvailable() { return props.getProperty("import.runOnCoreWhenWorkersAvailable", true); }

    public boolean isMultifileAutoIncidentComposite() { return props.getProperty("incident.multifileAuto.composite", false); }
    public String getMultifileAutoIncidentVideoStreams() { return string("incident.multifileAuto.videoStreams", "*"); }

    /**
     * Public wrapper over infrastructureDir; unlike appDataFile it passes the
     * FileNotFoundException on.
     */
    public File getInfrastructureDir() throws FileNotFoundException { return infrastructureDir(); }

    public String getIrisApiEndpoint() { return string("iris.apiEndpoint", null); }
    public boolean getIrisEnabled() { return props.getProperty("iris.enabled", false); }
    public int getIrisLocationMinUpdateSecs() { return props.getIntegerProperty("iris.locationMinUpdateSecs", 10); }
    public String getIrisLoginDomain() { return string("iris.loginDomain", null); }
    public String getIrisLoginPassword() { return string("iris.loginPassword", null); }
    public String getIrisLoginUsername() { return string("iris.loginUsername", null); }
    public int getIrisTokenRefreshMins() { return props.getIntegerProperty("iris.tokenRefreshMins", 30); }

    public boolean getJustizboxKrb5DebugEnabled() { return props.getProperty("justizbox.krb5DebugEnabled", false); }
    public int getJustizboxMaxConcurrentUploadChunks() { return props.getIntegerProperty("justizbox.maxConcurrentUploadChunks", 4); }
    public int getJustizboxMaxConcurrentUploadJobs() { return props.getIntegerProperty("justizbox.maxConcurrentUploadJobs", 2); }
    public boolean getJustizboxRequestDebugEnabled() { return props.getProperty("justizbox.requestDebugEnabled", false); }

    public String getEcBootstrapPrivateKeyFile() { return string("keys.ec.bootstrap", OsUtil.getProperty("keys.ec.bootstrap")); }
    public String getEcSupportPublicKeyFile() { return string("keys.ec.support", OsUtil.getProperty("keys.ec.support")); }

    public boolean isKryptusCertImportEnabled() { return props.getProperty("kryptus.certImport", false); }
    public boolean kmsEnabled() { return props.getProperty("kryptus.kms.enabled", false); }
    public String getKryptusKmsHost() { return string("kryptus.kms.host", null); }
    public String getKryptusKmsPassword() { return string("kryptus.kms.password", null); }
    /**
     * Defaults to (1, 4) when unset or not in major.minor form.
     */
    public Pair<Integer, Integer> getKryptusKmsProtocolVersion() { return protocolVersion("kryptus.kms.protocolVersion", 1, 4); }
    public String getKryptusKmsUsername() { return string("kryptus.kms.username", null); }
    public boolean useSimulatedKryptusKmsService() { return props.getProperty("kryptus.simulated", false); }
    public String simulatedKryptusServiceDataPath() { return string("kryptus.simulated.dataPath", null); }
    public boolean isKryptusVerboseLoggingEnabled() { return props.getProperty("kryptus.verboseLogging", false); }

    public RfidReaderConfigAdto getLegacyRfidConfig() { return legacyRfidConfig(); }

    public boolean liveStatsEnabled() { return props.getProperty("liveStats.enabled", false); }
    public long liveStatsInterval() { return props.getLongProperty("liveStats.intervalMs", 5000L); }

    /**
     * Three liveView keys make one settings object: window sizes 30 and 50 and a threshold of 10
     * by default.
     */
    public LiveViewAvSettings getLiveViewAvSettings() { return new LiveViewAvSettings(props.getIntegerProperty("liveView.videoWindowSize", 30), props.getIntegerProperty("liveView.audioWindowSize", 50), props.getIntegerProperty("liveView.audioLowerThreshold", 10)); }

    /**
     * A new nested map on each call; changes to it do not reach the loaded settings.
     */
    public Map<String, Map<String, String>> getLocaleOverrides() { return localeOverrides(); }

    public boolean isJsonLoggingEnabled() { return props.getProperty("logging.output.json", false); }

    public boolean getMediaServerCaching() { return props.getProperty("media.caching", true); }
    public boolean useCookieSecurityForMediaRequests() { return props.getProperty("media.cookieSecurity", false); }
    public int getFrameReadTimeoutSeconds() { return props.getIntegerProperty("media.frameReadTimeoutSecs", 30); }
    public int getMediaRequestH264PassthroughFlags() { return props.getIntegerProperty("media.h264PassthroughFlags", 0); }
    /**
     * The caller supplies the default, as for getMaxMp4MovAtomSize below.
     */
    public int getMaxMp4IndexEntries(int defaultValue) { return props.getIntegerProperty("media.mp4.maxIndexEntries", defaultValue); }
    public int getMaxMp4MovAtomSize(int defaultValue) { return props.getIntegerProperty("media.mp4.maxMovAtomSize", defaultValue); }
    public boolean getMediaServerRateLimitEnabled() { return props.getProperty("media.rateLimit", false); }
    public int getMediaServerRateLimitPlayback() { return props.getIntegerProperty("media.rateLimit.playback", 10); }
    public int getMediaServerRateLimitThumbs() { return props.getIntegerProperty("media.rateLimit.thumbs", 20); }
    public int getMediaRequestSlugMs() { return props.getIntegerProperty("media.requestSlugMs", 0); }

    public String getMkisofsCommand() { return string("mkisofs.tool", OsUtil.getProperty("mkisofs.tool")); }

    public boolean getMsiPortalRequestDebugEnabled() { return props.getProperty("msiPortal.requestDebug", false); }

    public boolean notifyForEscalatedLiveStreamsOnly() { return props.getProperty("notification.escalatedLiveStreamsOnly", false); }
    public boolean getShowAppWarningNotification() { return props.getProperty("notification.show.appWarning", true); }
    public boolean getShowCompletedExportsNotification() { return props.getProperty("notification.show.completedExports", true); }
    public boolean getShowCompletedImportsNotification() { return props.getProperty("notification.show.completedImports", true); }
    public boolean getShowIncidentOwnerChangedNotification() { return props.getProperty("notification.show.incidentOwnerChanged", true); }
    public boolean getShowIncidentSharedNotification() { return props.getProperty("notification.show.incidentShared", true); }
    public boolean getShowLicenceExpirationWarningNotification() { return props.getProperty("notification.show.licenceExpirationWarning", true); }
    public boolean getShowMediaDownloadedNotification() { return props.getProperty("notification.show.mediaDownloaded", true); }
    public boolean getShowMediaOwnerChangedNotification() { return props.getProperty("notification.show.mediaOwnerChanged", true); }
    public boolean getShowMediaSharedNotification() { return props.getProperty("notification.show.mediaShared", true); }
    public boolean getShowRedactionNotification() { return props.getProperty("notification.show.redaction", true); }
    public String getSmsApiKey() { return string("notification.sms.apiKey", null); }
    public String getSmsApiSecret() { return string("notification.sms.apiSecret", null); }
    public String getSmsFrom() { return string("notification.sms.from", null); }
    /**
     * The default pattern accepts an optional leading plus followed by 7 to 20 digits or spaces,
     * e.g. "+12 3456 7890".
     */
    public String getSmsRegex() { return string("notification.sms.regex", "^\\+?[0-9 ]{7,20}$"); }
    public String getNotificationSystemName() { return string("notification.systemName", null); }
    public int getNotificationsWaitTime() { return props.getIntegerProperty("notification.waitTimeSecs", 30); }

    public boolean getOnvifUseAuthPerUserChannel() { return props.getProperty("onvif.authPerUserChannel", false); }
    public boolean getOnvifUseEndpointProperties() { return props.getProperty("onvif.endpointProperties", true); }
    public boolean getOnvifMediaUseDeviceProfiles() { return props.getProperty("onvif.media.deviceProfiles", true); }
    public long getOnvifMediaMaxDeviceProfiles() { return props.getLongProperty("onvif.media.maxDeviceProfiles", 64L); }
    public long getOnvifMediaMaxOperatorProfiles() { return props.getLongProperty("onvif.media.maxOperatorProfiles", 64L); }
    public int getOnvifMediaPortMaxRequests() { return props.getIntegerProperty("onvif.media.maxRequests", 8); }
    public boolean getOnvifMediaUseOperatorProfiles() { return props.getProperty("onvif.media.operatorProfiles", true); }
    public boolean getOnvifUseMedia2() { return props.getProperty("onvif.media2", true); }
    public int getOnvifPort() { return props.getIntegerProperty("onvif.port", 8580); }
    public String getOnvifPublicIp() { return string("onvif.publicIp", null); }
    public boolean getOnvifSendInitEventOnStartup() { return props.getProperty("onvif.sendInitEventOnStartup", false); }
    public boolean getOnvifSendRecordingAvailableEvents() { return props.getProperty("onvif.sendRecordingAvailableEvents", false); }

    public boolean getMockPlatform() { return props.getProperty("platform.mock", false); }

    public long getProductionSerialCheckBeepDurationMs() { return props.getLongProperty("production.serialCheckBeepMs", 500L); }
    public long getProductionSerialCheckWaitTimeMs() { return props.getLongProperty("production.serialCheckWaitMs", 2000L); }

    public String getSmartDockFirmwareImage() { return string("pss.dock.firmware.image", OsUtil.getProperty("pss.dock.firmware.image")); }

    public String getPss3FirmwareImage() { return string("pss3.firmware.image", OsUtil.getProperty("pss3.firmware.image")); }

    public String getPss4FirmwareImage() { return string("pss4.firmware.image", OsUtil.getProperty("pss4.firmware.image")); }

    public String getQuickGridClasspathFile() { return string("quickGrid.classpathFile", null); }
    public boolean getQuickGridEchoLogs() { return props.getProperty("quickGrid.echoLogs", false); }
    public int getQuickGridWorkerCount() { return props.getIntegerProperty("quickGrid.workerCount", 0); }
    public String getQuickGridWorkerMemoryConfig() { return string("quickGrid.workerMemory", "2g"); }

    /**
     * One key per report name; reports are visible unless set false.
     */
    public boolean getReportVisibility(String reportName) { return props.getProperty("report." + reportName + ".visible", true); }
    public int getDeviceUndockPermanentMinimumTripLengthMins() { return props.getIntegerProperty("report.deviceFieldTrip.minimumTripLengthMins", 3); }
    public int getV700MinimumTripLengthMins() { return props.getIntegerProperty("report.deviceFieldTrip.v700MinimumTripLengthMins", 3); }
    public long getFleetBatteryHoursThresholdForUnexpectedShutdown() { return props.getLongProperty("report.fleetBattery.hoursThresholdForUnexpectedShutdown", 8L); }
    public int getFleetBatteryMinLowShutdownEventCountThreshold() { return props.getIntegerProperty("report.fleetBattery.minLowShutdownEventCount", 3); }
    public int getIncidentRetentionReportLongPeriodDays() { return props.getIntegerProperty("report.incidentRetention.longPeriodDays", 30); }
    public int getIncidentRetentionReportMaximumIncidents() { return props.getIntegerProperty("report.incidentRetention.maximumIncidents", 100); }
    public int getIncidentRetentionReportShortPeriodDays() { return props.getIntegerProperty("report.incidentRetention.shortPeriodDays", 7); }
    public String getManagementHighLevelSummaryReportAgentRoleName() { return string("report.managementHighLevelSummary.agentRoleName", null); }
    public int getManagementHighLevelSummaryReportDaysInAMonth() { return props.getIntegerProperty("report.managementHighLevelSummary.daysInAMonth", 30); }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldName() { return string("report.managementHighLevelSummary.incidentFieldName", null); }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueAdmin() { return string("report.managementHighLevelSummary.incidentFieldValueAdmin", "Admin"); }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueEducation() { return string("report.managementHighLevelSummary.incidentFieldValueEducation", "Education"); }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueLegal() { return string("report.managementHighLevelSummary.incidentFieldValueLegal", "Legal"); }

    /**
     * Date patterns are returned as written; their syntax is not checked here.
     */
    public String getReportsDateFormat() { return string("reports.dateFormat", "yyyy-MM-dd"); }
    public String getReportsDateTimeFormat() { return string("reports.dateTimeFormat", "yyyy-MM-dd HH:mm:ss"); }
    public boolean getReportsUseUtc() { return props.getProperty("reports.useUtc", false); }
    public boolean getReportsUseUtf8Bom() { return props.getProperty("reports.useUtf8Bom", false); }

    public int getRfidDumpLevel() { return props.getIntegerProperty("rfid.dumpLevel", 0); }
    /**
     * Both masks default to "FFFFFFFF" and are returned as text, as is the key below.
     */
    public String getRfidHighFrequencyMask() { return string("rfid.hfmask", "FFFFFFFF"); }
    public String getRfidKey() { return string("rfid.key", null); }
    public String getRfidLowFrequencyMask() { return string("rfid.lfmask", "FFFFFFFF"); }
    public int getRfidMode() { return props.getIntegerProperty("rfid.mode", 0); }
    public long getRfidPostProcessScriptMaxRuntimeMs() { return props.getLongProperty("rfid.postProcessScriptMaxRuntimeMs", 2000L); }

    /**
     * Falls back to the application's version label when rta.version is unset.
     */
    public String getVideoManagerVersion() { return string("rta.version", Version.getApplicationVersionLabel()); }

    /**
     * Parsed by authEntries on each call; malformed entries are skipped.
     */
    public List<AuthEntry> getRtspAuthOverrides() { return authEntries("rtsp.authOverrides"); }
    public boolean isRtspBackChannelLineOutEnabledForDev() { return props.getProperty("rtsp.backChannelLineOut", false); }
    /**
     * Three RTSP modes, each read by enum name in any case with its own default.
     */
    public Settings.RtspBlockExpansionMode getRtspBlockExpansionMode() { return enumValue("rtsp.blockExpansionMode", Settings.RtspBlockExpansionMode.class, Settings.RtspBlockExpansionMode.AS_NEEDED); }
    public Settings.RtspBlockFillMode getRtspBlockFillMode() { return enumValue("rtsp.blockFillMode", Settings.RtspBlockFillMode.class, Settings.RtspBlockFillMode.FILL); }
    public Settings.RtspChannelAssignmentMode getRtspChannelAssignmentMode() { return enumValue("rtsp.channelAssignmentMode", Settings.RtspChannelAssignmentMode.class, Settings.RtspChannelAssignmentMode.ASSIGNED_OPERATOR); }
    public int getRtspDelayedDeassignLimitDays() { return props.getIntegerProperty("rtsp.delayedDeassignLimitDays", 7); }
    public int getRtspDemoOutputCount() { return props.getIntegerProperty("rtsp.demoOutputs", 0); }
    public String getRtspGroupRegex() { return string("rtsp.groupRegex", "(.*)"); }
    /**
     * Parsed by pairs, so entries with no name or no '=' are dropped and an unset key gives an
     * empty map.
     */
    public Map<String, String> getRtspIpMappings() { return pairs("rtsp.ipMappings"); }
    public int getRtspMaxBlockLimit() { return props.getIntegerProperty("rtsp.maxBlockLimit", 4); }
    public int getMaxRtspOutputs() { return props.getIntegerProperty("rtsp.maxOutputs", 64); }
    public int getRtspOutputsPerIp() { return props.getIntegerProperty("rtsp.outputsPerIp", 16); }
    /**
     * The (Integer) null cast again selects the Integer overload, so an unset key means no
     * override.
     */
    public Integer getRtspPlaySpeedOverride() { return props.getIntegerProperty("rtsp.playSpeedOverride", (Integer) null); }
    /**
     * The default comes from OsUtil's rtsp.server.port property parsed as an integer; the argument
     * is evaluated before getIntegerProperty runs, whether or not the file sets the key.
     */
    public int getDefaultRtspServerPort() { return props.getIntegerProperty("rtsp.server.port", Integer.parseInt(OsUtil.getProperty("rtsp.server.port"))); }
    public boolean getEnableRtspVideoEndpoints() { return props.getProperty("rtsp.videoEndpoints", true); }

    public long getS3clientIdleTimeout() { return props.getLongProperty("s3client.idleTimeoutMs", 30000L); }
    public int getS3clientMaxConnectionsPerDestination() { return props.getIntegerProperty("s3client.maxConnectionsPerDestination", 64); }
    public int getS3clientMaxRequestsQueuedPerDestination() { return props.getIntegerProperty("s3client.maxRequestsQueuedPerDestination", 1024); }
    public int getS3clientSelectors() { return props.getIntegerProperty("s3client.selectors", 1); }

    public boolean getAllowMultiTierConnections() { return props.getProperty("site.allowMultiTierConnections", false); }
    public int getVdsClientMaxConnections() { return props.getIntegerProperty("site.client.maxConnections", 16); }
    public int getVdsClientMaxResponseLength() { return props.getIntegerProperty("site.client.maxResponseLength", 104857600); }
    public int getVdsClientMaxThreads() { return props.getIntegerProperty("site.client.maxThreads", 50); }
    public int getVdsClientMaxSelectors() { return props.getIntegerProperty("site.client.selectors", 1); }
    public int getClockOffsetWarningSecs() { return props.getIntegerProperty("site.clockOffsetWarningSecs", 30); }
    public int getClockSiteRestartThreshholdMins() { return props.getIntegerProperty("site.clockRestartThresholdMins", 5); }
    public int getClockSyncFrequencyMins() { return props.getIntegerProperty("site.clockSyncFrequencyMins", 60); }
    public boolean isVdsSiteConcurrentProcessorEnabled() { return props.getProperty("site.concurrentProcessor", false); }
    public int getVdsSiteConcurrentProcessorPostProcessingThreadCount() { return props.getIntegerProperty("site.concurrentProcessor.postProcessingThreads", 2); }
    public int getVdsSiteConcurrentProcessorSiteInteractionThreadCount() { return props.getIntegerProperty("site.concurrentProcessor.siteInteractionThreads", 4); }
    public int getSiteConnectionErrorReportTimeoutSecs() { return props.getIntegerProperty("site.connectionErrorReportSecs", 300); }
    public int getSiteConnectionInitialErrorReportTimeoutSecs() { return props.getIntegerProperty("site.connectionInitialErrorReportSecs", 600); }
    public boolean getCreateUnknownSiteAutomatically() { return props.getProperty("site.createUnknownAutomatically", false); }
    public int getVdsConcurrentImageFetches() { return props.getIntegerProperty("site.imageFetch.concurrent", 4); }
    public long getVdsImageFetchMaxRetryTimeMs() { return props.getLongProperty("site.imageFetch.maxRetryMs", 60000L); }
    public long getVdsImageFetchMinRetryTimeMs() { return props.getLongProperty("site.imageFetch.minRetryMs", 1000L); }
    /**
     * With the defaults, image fetch retries start at 1000, grow by 1000 and are capped at 60000.
     */
    public long getVdsImageFetchRetryIncrementMs() { return props.getLongProperty("site.imageFetch.retryIncrementMs", 1000L); }
    public boolean useSiteProxyRapidResponseMode() { return props.getProperty("site.proxy.rapidResponse", false); }
    public boolean getReplicateEstateState() { return props.getProperty("site.replicateEstateState", true); }
    public boolean simulatedMetadataUploadDelayEnabled() { return props.getProperty("site.simulatedMetadataUploadDelay", false); }
    public int getSiteSyncConcurrentCount() { return props.getIntegerProperty("site.sync.concurrent", 4); }
    public int getSiteSyncMaxQueue() { return props.getIntegerProperty("site.sync.maxQueue", 100); }
    public int getSiteSyncTimeout() { return props.getIntegerProperty("site.sync.timeoutSecs", 60); }

    public int getTimeoutForResettingLiveStreamAVSource() { return props.getIntegerProperty("stream.avSourceResetTimeoutSecs", 30); }
    /**
     * Combines three stream.backChannel keys: a sample threshold of 320, AGC on and a maximum gain
     * of 10.0 by default.
     */
    public AlbenexStreamBackChannelSettings getStreamBackChannelSettings() { return new AlbenexStreamBackChannelSettings(props.getIntegerProperty("stream.backChannel.txSampleThreshold", 320), props.getProperty("stream.backChannel.agc", true), props.getDoubleProperty("stream.backChannel.maxGain", 10.0)); }

    public String getSystemTimeZone() { return string("system.timezone", null); }
    public String getTimeZoneRenderAbbreviationPreferredLocale() { return string("system.timezone.abbreviationLocale", null); }

    public List<String> getTvmAlertConfig() { return list("tvm.alertConfig", ""); }
    public int getTvmEventMaxAgeSeconds() { return props.getIntegerProperty("tvm.eventMaxAgeSecs", 3600); }
    public boolean getTvmListShowLiveView() { return props.getProperty("tvm.listShowLiveView", true); }
    public boolean getShowTvmPreviewPanel() { return props.getProperty("tvm.showPreviewPanel", true); }

    public String getUsbTransferAgentConfigFileName() { return string("usbTransfer.agentConfigFileName", "transfer-agent-config.json"); }
    public String getUsbTransferAgentCsrCountry() { return string("usbTransfer.agentCsrCountry", "GB"); }
    /**
     * The organisation defaults to Brand's short company name.
     */
    public String getUsbTransferAgentCsrOrganisation() { return string("usbTransfer.agentCsrOrganisation", Brand.getCompanyShort()); }
    public String getEcmsClientCertificatePassword() { return string("usbTransfer.ecmsClientCertificatePassword", null); }
    public String getUsbTransferEcmsConfigFileName() { return string("usbTransfer.ecmsConfigFileName", "ecms-config.json"); }

    public String getUserBleMacPrefix() { return string("user.bleMacPrefix", ""); }
    public String getUserBluetoothMacPrefix() { return string("user.bluetoothMacPrefix", ""); }

    public String getPss14_6_7FirmwareImage() { return string("v14.6.7.pss4.firmware.image", OsUtil.getProperty("v14.6.7.pss4.firmware.image")); }

    public int getVehicleGpsFixMinimumTimeBetweenSamplesMs() { return props.getIntegerProperty("vehicle.gpsFixMinTimeBetweenSamplesMs", 1000); }
    public int getVehicleReplicationMaxMessageSize() { return props.getIntegerProperty("vehicle.replicationMaxMessageSize", 100); }

    public int getVideoEdgeNvrDeletionDays() { return props.getIntegerProperty("videoEdge.nvrDeletionDays", 30); }

    public String getVulcanServiceCertPath() { return string("vulcan.certPath", null); }
    public boolean isVulcanEnabled() { return props.getProperty("vulcan.enabled", false); }
    public String getVulcanServiceEndpoint() { return string("vulcan.endpoint", null); }
    public String getVulcanServiceKeyPath() { return string("vulcan.keyPath", null); }

    public boolean getWebserverAbsoluteRedirect() { return props.getProperty("web.absoluteRedirect", false); }
    public int getWebserverAjaxTimeout() { return props.getIntegerProperty("web.ajaxTimeoutMs", 60000); }
    public long getApiKeyLoginAuditWaitSecs() { return props.getLongProperty("web.api.apiKeyLoginAuditWaitSecs", 3600L); }
    public boolean getApiKeyWithBasicAuthEnabled() { return props.getProperty("web.api.apiKeyWithBasicAuth", false); }
    public boolean isMicrometerMetricsFeatureEnabled() { return props.getProperty("web.api.micrometerMetrics", false); }
    public boolean getVerboseWebApiLogging() { return props.getProperty("web.api.verboseLogging", false); }
    public boolean getWadlEnable() { return props.getProperty("web.api.wadl", false); }
    public int getBulkFetchLimitSecs() { return props.getIntegerProperty("web.bulkFetchLimitSecs", 60); }
    public String getDevagentTunnelHost() { return string("web.devagentTunnelHost", "127.0.0.1"); }
    /**
     * The device web server's default port is one above Brand's default web port used by
     * getDefaultWebserverAddress; host is null and SSL follows DEFAULT_WEBSERVER_SSL unless set.
     */
    public ServerAddress getDefaultDeviceWebserverAddress() { return new ServerAddress(string("web.device.host", null), props.getIntegerProperty("web.device.port", Brand.getDefaultWebListenPort() + 1), props.getProperty("web.device.ssl", DEFAULT_WEBSERVER_SSL)); }
    public String getWebServerFileRoot() { return string("web.fileRoot", OsUtil.getProperty("web.fileRoot")); }
    /**
     * Host null when unset, port from Brand's default web port, SSL off unless web.ssl is set.
     */
    public ServerAddress getDefaultWebserverAddress() { return new ServerAddress(string("web.host", null), props.getIntegerProperty("web.port", Brand.getDefaultWebListenPort()), props.getProperty("web.ssl", DEFAULT_WEBSERVER_SSL)); }
    public String getHostHeaderAddress() { return string("web.hostHeader.address", null); }
    public int getHostHeaderPort() { return props.getIntegerProperty("web.hostHeader.port", 0); }
    public String getHttpCertificateTransparency() { return string("web.http.certificateTransparency", null); }
    public String getHttpContentSecurityPolicy() { return string("web.http.csp", null); }
    public String getAnnoTrackingWorkerContentSecurityPolicy() { return string("web.http.csp.annoTrackingWorker", null); }
    public boolean getHttpCspConnectSrcPublicAddressOnly() { return props.getProperty("web.http.csp.connectSrcPublicAddressOnly", false); }
    public String getHttpContentSecurityFontPolicy() { return string("web.http.csp.font", null); }
    public String getHttpContentSecurityFrameAncestorPolicy() { return string("web.http.csp.frameAncestors", null); }
    public String getHelpAndReportsContentSecurityPolicy() { return string("web.http.csp.helpAndReports", null); }
    public String getHttpContentSecurityMappingPolicy() { return string("web.http.csp.mapping", null); }
    /**
     * The caller supplies the default policy, which web.http.csp.media replaces when set.
     */
    public String getHttpContentSecurityMediaPolicy(String defaultPolicy) { return string("web.http.csp.media", defaultPolicy); }
    public String getPendoContentSecurityPolicy() { return string("web.http.csp.pendo", null); }
    public String getHttpContentSecurityWebsocketPolicy() { return string("web.http.csp.websocket", null); }
    public String getHttpFrameOptions() { return string("web.http.frameOptions", "SAMEORIGIN"); }
    /**
     * Read by enum name in any case, so "strict" selects STRICT; LAX by default.
     */
    public HttpCookie.SameSite getWebHttpSameSiteCookies() { return enumValue("web.http.sameSiteCookies", HttpCookie.SameSite.class, HttpCookie.SameSite.LAX); }
    public String getHttpStrictTransportSecurity() { return string("web.http.strictTransportSecurity", "max-age=31536000"); }
    public int getHttpHeaderSize() { return props.getIntegerProperty("web.httpHeaderSize", 16384); }
    public boolean getIncidentFastExport() { return props.getProperty("web.incident.fastExport", false); }
    public String getIncidentNoun() { return string("web.incidentNoun", null); }
    public String getWebserverListenHost() { return string("web.listen.host", null); }
    /**
     * The key carries the port number: getWebserverListenPort(443) reads web.listen.port.443, and
     * 0 comes back when unset.
     */
    public int getWebserverListenPort(int port) { return props.getIntegerProperty("web.listen.port." + port, 0); }
    public String getBrowserWhitelist() { return string("web.login.browserWhitelist", null); }
    public boolean isShowLoginDefaultPrivacyPolicy() { return props.getProperty("web.login.showDefaultPrivacyPolicy", true); }
    public boolean isLoginPageAccessThrottled() { return props.getProperty("web.login.throttle", false); }
    public long getLoginPageThrottleDelayResponseMs() { return props.getLongProperty("web.login.throttle.delayMs", 1000L); }
    public String getLoginPageThrottleIpWhitelist() { return string("web.login.throttle.ipWhitelist", null); }
    public int getLoginPageThrottleMaxRequestsPerSec() { return props.getIntegerProperty("web.login.throttle.maxRequestsPerSec", 5); }
    /**
     * Both -1 when unset; the values are returned as read for the caller to interpret.
     */
    public int getVdsMaxAcceptors() { return props.getIntegerProperty("web.maxAcceptors", -1); }
    public int getVdsMaxSelectors() { return props.getIntegerProperty("web.maxSelectors", -1); }
    public int getMaxVdsServerThreads() { return props.getIntegerProperty("web.maxThreads", 400); }
    public Map<String, String> getPlayerKeyBindsHashMap() { return prefixed("web.player.keyBind."); }
    /**
     * The HashSet drops duplicate names and does not keep the file's order.
     */
    public Set<String> getPlayerKeyBindsAlwaysPropagateSet() { return new HashSet<>(list("web.player.keyBinds.alwaysPropagate", "")); }
    public boolean useMsePlayer() { return props.getProperty("web.player.mse", true); }
    public boolean getPlayWholeRecordingFromVideoList() { return props.getProperty("web.player.wholeRecordingFromVideoList", false); }
    public boolean getWebProxyUseCvmAppStatic() { return props.getProperty("web.proxy.useCvmAppStatic", false); }
    public int getWebserverReceiveBufferSize() { return props.getIntegerProperty("web.receiveBufferSize", 0); }
    public int getWebserverSendBufferSize() { return props.getIntegerProperty("web.sendBufferSize", 0); }
    public int getHttMaxSessionTimeoutSecs() { return props.getIntegerProperty("web.sessionCookieMaxAgeSecs", -1); }
    /**
     * 1800 when unset, thirty minutes if counted in seconds as the key says.
     */
    public int getWebserverSessionTimeout() { return props.getIntegerProperty("web.sessionTimeoutSecs", 1800); }
    public boolean getShowWebServerExceptionStackTraces() { return props.getProperty("web.showExceptionStackTraces", false); }
    public boolean getShowWebHelp() { return props.getProperty("web.showHelp", true); }
    public int getWebSocketFeedMaxBufferHeapSize() { return props.getIntegerProperty("web.socketFeedMaxBufferHeapMb", 64); }
    public long getWebserverSocketIdleTimeout() { return props.getLongProperty("web.socketIdleTimeoutMs", 30000L); }
    public List<String> getWebserverSSLCiphers() { return list("web.ssl.ciphers", ""); }
    public String getClientCertificateForwardingHeader() { return string("web.ssl.clientCertificateForwardingHeader", "X-Client-Cert"); }
    public boolean getEnableClientCertificates() { return props.getProperty("web.ssl.clientCertificates", false); }
    public long getMaxTimeBetweenFailures() { return props.getLongProperty("web.ssl.crlMaxTimeBetweenFailuresMs", 86400000L); }
    public boolean isCrlSoftFailEnabled() { return props.getProperty("web.ssl.crlSoftFail", true); }
    public boolean getWebserverEnableLegacyCiphers() { return props.getProperty("web.ssl.enableLegacyCiphers", false); }
    public List<String> getWebserverExcludedSSLCiphers() { return list("web.ssl.excludedCiphers", ""); }
    /**
     * Unless set, SSLv3, TLSv1 and TLSv1.1 are listed; setting the key replaces that whole list
     * rather than adding to it.
     */
    public List<String> getWebserverExcludedSSLProtocols() { return list("web.ssl.excludedProtocols", "SSLv3,TLSv1,TLSv1.1"); }
    public List<String> getWebserverSSLProtocols() { return list("web.ssl.protocols", ""); }
    public boolean getWebServerSniCheckRequired() { return props.getProperty("web.ssl.sniCheckRequired", false); }
    public boolean getWebStrictSecureConnectionPolicy() { return props.getProperty("web.strictSecureConnectionPolicy", false); }
    public boolean getVideoLoadSavedSearch() { return props.getProperty("web.video.loadSavedSearch", true); }
    /**
     * Both web.video flags default to true and, like every getter, are read afresh on each call.
     */
    public boolean getVideoShowOldImportWarning() { return props.getProperty("web.video.showOldImportWarning", true); }
}
