package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.InitSettingsConfig;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Wrapper around an {@link InitSettingsConfig} object used to load, interrogate
 * and write files containing a grid core node's properties.
 * <p>The file specifies the node's id, and whether or not it is the primary node
 * for the cluster.</p>
 */
public class GridCoreProperties {

    private static final Log LOG = Log.makeLog();

    /**
     * Older installs used LEGACY_FILENAME. getConfigFileFrom renames it to this name.
     */
    public static final String FILENAME = "core.txt";
    private static final String LEGACY_FILENAME = "master.txt";

    private static final String PROP_ID = "id";
    private static final String PROP_PRIMARY = "primary";

    private final File file;
    private final InitSettingsConfig properties = new InitSettingsConfig();

    public GridCoreProperties(File file) {
        this.file = file;
    }

    /**
     * Return the file object representing the grid core node properties
     * configuration file, renaming a legacy file if one exists.
     *
     * @param parentDir the directory in which to load
     * @return A File object for the properties file.
     * @throws java.io.IOException if the legacy file could not be renamed
     */
    public static final File getConfigFileFrom(File parentDir) throws IOException {
        // The rename only happens when the new file is absent, so an existing core.txt is never
        // overwritten. It is an atomic move in the same directory.
        File file = new File(parentDir, FILENAME);
        File legacy = new File(parentDir, LEGACY_FILENAME);
        if (legacy.exists() && !file.exists()) {
            Files.move(legacy.toPath(), legacy.toPath().resolveSibling(FILENAME), StandardCopyOption.ATOMIC_MOVE);
        }
        return file;
    }

    /**
     * Load the grid core node file containing the node's identifier and primary flag.
     *
     * @param coreIdFile the file object specifying the grid core node options.
     * @return A GridCoreProperties object corresponding to the properties file.
     * @throws IOException if there is an error parsing the file
     */
    public static final GridCoreProperties loadFrom(File coreIdFile) throws IOException {
        // Read failures are logged and then rethrown. Callers still see the exception.
        try {
            final GridCoreProperties coreProperties = new GridCoreProperties(coreIdFile);
            coreProperties.load();
            return coreProperties;
        } catch (IOException e) {
            LOG.error(e, "Failed to read core properties file");
            throw e;
        }
    }

    private void load() throws IOException {
        properties.load(file);
    }

    /**
     * Get the identifier of the grid core node, as per what is stored in the
     * Grid Core table of the database.
     *
     * @return the grid core node identifier
     */
    public Long getId() {
        // Returns null when the id property is missing. This is how a core without a database
        // record is detected.
        return properties.getLongProperty(PROP_ID, null);
    }

    /**
     * Is this grid core node the primary core node?
     *
     * @return Whether or not the grid core node is the primary core node
     */
    public boolean getPrimary () {
        // A missing primary property reads as false.
        return properties.getProperty(PROP_PRIMARY, false);
    }

    /**
     * Set the grid core node's identifier. This does not save the file - use
     * the {@link #save} method to do this.
     *
     * @param id the core node's identifier
     */
    public void setId (long id) {
        properties.setProperty(PROP_ID, String.valueOf(id));
    }

    /**
     * Sets flag for the grid core node corresponding to whether or not the core node is primary.
     * This does not save the file - use the {@link #save} method to do this.
     *
     * @param primary whether the grid core node is primary.
     */
    public void setPrimary (boolean primary) {
        properties.setProperty(PROP_PRIMARY, String.valueOf(primary));
    }

    /**
     * Save the grid core node settings file.
     *
     * @throws IOException if there was an error writing the file.
     */
    public void save() throws IOException {
        // Overwrites the whole file with only the properties held in memory.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            properties.store (fos, "VideoManager Grid core node configuration. DO NOT MODIFY.");
        }
    }
}
