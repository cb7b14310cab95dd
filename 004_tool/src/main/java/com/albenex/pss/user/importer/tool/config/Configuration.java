/*
 * Reads the tool's XML settings into a Configuration object through JAXB, which binds the private
 * fields directly under an appsettings root element. loadConfiguration picks the source in a fixed
 * order: first a path given by the caller, then config.xml under ./UserImportData/config/, then
 * the config.xml bundled on the classpath. On a first run with no caller path and no user file, it
 * creates that user file, copies the bundled default into it and ends the process with status 0 so
 * the user can edit it. The rest of the class is getters and setters over the parsed values.
 */
package com.albenex.pss.user.importer.tool.config;

import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.SqlConnection;
import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;
import com.albenex.pss.user.importer.tool.model.azure.AzureActiveDirectory;
import com.albenex.pss.user.importer.tool.model.db.DatabaseMapping;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@XmlRootElement(name = "appsettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration
{
    private static final Log LOG = Log.makeLog();

    private static final String APPLICATION_CONFIGURATION = "config.xml";
    private static final String APPLICATION_DIRECTORY = "./UserImportData/config/";
    /**
     * The path is relative, so it resolves against the working directory at run time. The
     * selection, creation and copy steps all share this one File.
     */
    private static final File userConfigFile = new File(APPLICATION_DIRECTORY + APPLICATION_CONFIGURATION);

    @XmlElement
    private String apiUrl;

    @XmlElement
    private boolean digestAuthEnabled;

    @XmlElement
    private String apiKey;

    @XmlElement
    private String apiSecret;

    @XmlElement
    private String username;

    @XmlElement
    private String password;

    @XmlElement
    private boolean disableAuditLogging;

    @XmlElement
    private boolean anonEnabled;

    @XmlElement
    private int maxErrorsAllowed;

    @XmlElement
    private int timeoutSecs;

    /**
     * Boxed so that an absent element stays null rather than 0. The primitive fields around it
     * fall back to false or 0 when their element is missing.
     */
    @XmlElement
    private Integer limit;

    /**
     * Read only through getMaxUserProcessThreads, which supplies the default and the lower bound.
     */
    @XmlElement
    private Integer maxUserProcessThreads;

    @XmlElement
    private String handleMissingData;

    @XmlElement
    private boolean preserveExistingWifiNetworks;

    @XmlElement
    private String excludeData;

    @XmlElement
    private boolean flattenGroups;

    @XmlElement
    private boolean dryRunMode;

    @XmlElement
    private boolean advancedMappingMode;

    @XmlElement
    private DatabaseMapping databaseMapping;

    @XmlElement
    private AzureActiveDirectory azureActiveDirectory;

    @XmlElement
    private LocalActiveDirectory localActiveDirectory;

    @XmlElement
    private SqlConnection sqlConnection;

    /**
     * Read from a files wrapper element that holds repeated file elements. The list stays null
     * when the wrapper is absent.
     */
    @XmlElementWrapper(name = "files")
    @XmlElement(name = "file")
    private List<FileData> files;

    @XmlElement
    private String logPath;

    @XmlElement
    private boolean noDryRunApplyPrompt;

    /**
     * Returns a new instance built by the unmarshaller, not this one, so callers must use the
     * return value. It returns null after logging when the file is missing, cannot be read or does
     * not fit the binding.
     */
    public Configuration loadConfiguration(final String argConfigFile)
    {
        // The stream is chosen before the user file is created. On a first run it is therefore the
        // bundled default, even though the copy step follows.
        try (final InputStream inputStream = selectConfigurationFile(argConfigFile))
        {
            // Copy the default configuration file if the user has not provided any configuration file and
            // there is no configuration file in the user directory
            if (StringsUtil.isNullOrWhiteSpace(argConfigFile) && isNewUserConfigurationFileCreated())
            {
                // Reached only on the run whose call just created the empty user file. The copy
                // fills that file from the bundled default and then exits, so the parsing below
                // never runs in that case.
                copyConfigurationFile();
            }
            final JAXBContext jaxbContext = JAXBContext.newInstance(Configuration.class);
            final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return (Configuration) jaxbUnmarshaller.unmarshal(inputStream);
        }
        catch (final FileNotFoundException e)
        {
            // FileNotFoundException is caught before its parent IOException. The message names
            // config.xml when the caller gave no path.
            LOG.error("Configuration file '"
                        + (StringsUtil.isNullOrWhiteSpace(argConfigFile) ? APPLICATION_CONFIGURATION : argConfigFile)
                        + "' not found");
        }
        catch (final IOException e)
        {
            LOG.error("An error has occurred while reading the configuration file: " + e.getMessage());
        }
        catch (final JAXBException e)
        {
            LOG.error("Cannot parse the configuration file: " + e.getMessage());
        }
        return null;
    }

    private InputStream selectConfigurationFile(final String argConfigFile)
        throws IOException
    {
        if (!StringsUtil.isNullOrWhiteSpace(argConfigFile))
        {
            // Return the configuration file provided by the user
            return new FileInputStream(argConfigFile);
        }
        // A directory at the user path does not count as a file here, so selection falls through
        // to the bundled resource.
        return userConfigurationFileExistsAndNotDirectory()
                ? new FileInputStream(userConfigFile)
                : getDefaultConfigurationFile();
    }

    /**
     * Returns true only when this call created the file. When the path already exists as a
     * directory, createNewFile returns false, so no copy happens and the bundled default is parsed
     * instead.
     */
    private boolean isNewUserConfigurationFileCreated()
        throws IOException
    {
        if (!userConfigurationFileExistsAndNotDirectory())
        {
            final File parentDirectory = userConfigFile.getParentFile();
            // The parent directory may not exist. Ensure it is created.
            if (!parentDirectory.exists())
            {
                // mkdirs creates every missing level of ./UserImportData/config in one call.
                parentDirectory.mkdirs();
            }
            return userConfigFile.createNewFile();
        }
        return false;
    }

    private boolean userConfigurationFileExistsAndNotDirectory()
    {
        return userConfigFile.exists() && !userConfigFile.isDirectory();
    }

    private void copyConfigurationFile()
        throws IOException
    {
        try (final InputStream inputStream = getDefaultConfigurationFile())
        {
            try (final OutputStream outputStream = new FileOutputStream(userConfigFile))
            {
                // Copy the default configuration file
                final byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop. Writing only
                // length bytes keeps a short final chunk from copying stale bytes left in the
                // buffer.
                while ((length = inputStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, length);
                }
                LOG.info("Default configuration file detected. A custom configuration file was created");
                LOG.info("Path: " + userConfigFile.getAbsolutePath());
                LOG.info("Please, edit the configuration file to start using the User Import Tool.");
                // Exits with status 0 from inside the copy, so loadConfiguration never returns on
                // this path.
                InternalConfiguration.logCodeAndExit(LOG, 0);
            }
        }
    }

    private InputStream getDefaultConfigurationFile()
    {
        // Looks up config.xml at the root of the classpath through this class's loader.
        return getClass().getClassLoader().getResourceAsStream(APPLICATION_CONFIGURATION);
    }

    public String getApiUrl()
    {
        return apiUrl;
    }

    public void setApiUrl(final String apiUrl)
    {
        this.apiUrl = apiUrl;
    }

    public boolean isDigestAuthEnabled()
    {
        return digestAuthEnabled;
    }

    public void setDigestAuthEnabled(final boolean digestAuthEnabled)
    {
        this.digestAuthEnabled = digestAuthEnabled;
    }

    public String getApiKey()
    {
        return apiKey;
    }

    public void setApiKey(final String apiKey)
    {
        this.apiKey = apiKey;
    }

    public String getApiSecret()
    {
        return apiSecret;
    }

    public void setApiSecret(final String apiSecret)
    {
        this.apiSecret = apiSecret;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(final String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }

    public boolean isDisableAuditLogging()
    {
        return disableAuditLogging;
    }

    public void setDisableAuditLogging(final boolean disableAuditLogging)
    {
        this.disableAuditLogging = disableAuditLogging;
    }

    public boolean isAnonEnabled()
    {
        return anonEnabled;
    }

    public void setAnonEnabled(final boolean anonEnabled)
    {
        this.anonEnabled = anonEnabled;
    }

    public int getMaxErrorsAllowed()
    {
        return maxErrorsAllowed;
    }

    public void setMaxErrorsAllowed(final int maxErrorsAllowed)
    {
        this.maxErrorsAllowed = maxErrorsAllowed;
    }

    public Integer getLimit()
    {
        return limit;
    }

    public Integer getMaxUserProcessThreads()
    {
        // An unset value gives 4, and values below 1 are raised to 1. For example, 0 or -2 become
        // 1, while 8 stays 8.
        return Math.max(1, maxUserProcessThreads == null ? 4 : maxUserProcessThreads);
    }

    public int getTimeoutSecs()
    {
        return timeoutSecs;
    }

    public String getHandleMissingData()
    {
        return handleMissingData;
    }

    public boolean isPreserveExistingWifiNetworks()
    {
        return preserveExistingWifiNetworks;
    }

    public void setPreserveExistingWifiNetworks(final boolean preserveExistingWifiNetworks)
    {
        this.preserveExistingWifiNetworks = preserveExistingWifiNetworks;
    }

    public String getExcludeData()
    {
        return excludeData;
    }

    public void setExcludeData(final String excludeData)
    {
        this.excludeData = excludeData;
    }

    public boolean isFlattenGroups()
    {
        return flattenGroups;
    }

    public void setFlattenGroups(final boolean flattenGroups)
    {
        this.flattenGroups = flattenGroups;
    }

    public boolean isDryRunMode()
    {
        return dryRunMode;
    }

    public void setDryRunMode(final boolean dryRunMode)
    {
        this.dryRunMode = dryRunMode;
    }

    public boolean isAdvancedMappingMode()
    {
        return advancedMappingMode;
    }

    public DatabaseMapping getDatabaseMapping()
    {
        return databaseMapping;
    }

    public AzureActiveDirectory getAzureActiveDirectory()
    {
        return azureActiveDirectory;
    }

    public LocalActiveDirectory getLocalActiveDirectory()
    {
        return localActiveDirectory;
    }

    public SqlConnection getSqlConnection()
    {
        return sqlConnection;
    }

    public List<FileData> getFilesData()
    {
        return files;
    }

    public String getLogPath()
    {
        return logPath;
    }

    public boolean isNoDryRunApplyPrompt()
    {
        return noDryRunApplyPrompt;
    }
}
