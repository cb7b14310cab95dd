/*
 * Loads a package-info properties file describing a platform package: its name, version, package
 * revision, sizes in megabytes and build identifiers. Values may be wrapped in double quotes,
 * which are removed. A missing key or a non-numeric size makes the constructor fail with
 * IOException. Packages are equal when their tags, built from name, version and pkgver, match.
 */
package com.albenex.pss.platform;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class PlatformPackage {

    private static final Log LOG = Log.makeLog();

    private String name;
    private String version;
    private String pkgver;
    private int sizeMb;
    private int volumeSizeMb;
    private String buildVersionText;
    private String buildUuid;

    public PlatformPackage(File pkgInfoPath) throws IOException {
        try (Reader reader = IoUtil.utf8Reader(pkgInfoPath)) {
            Properties props = new Properties();
            props.load(reader);
            this.name = string(props, "NAME");
            this.version = string(props, "VERSION");
            this.pkgver = string(props, "PKGVER");
            this.sizeMb = integer(props, "SIZE_MB");
            this.volumeSizeMb = integer(props, "VOLUME_SIZE_MB");
            this.buildVersionText = string(props, "BUILD_VERSION_TEXT");
            this.buildUuid = string(props, "BUILD_UUID");
        } catch (NumberFormatException|NullPointerException e) {
            throw new IOException("Invalid package-info file: " + pkgInfoPath, e);
        }
    }

    private String string(Properties props, String name) {
        String value = props.getProperty(name);
        // Strips only one outer pair: a value such as "abc" becomes abc, while a value quoted on
        // one side only is kept as is.
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    private int integer(Properties props, String name) {
        // Quotes are removed before parsing, so SIZE_MB="512" parses as 512.
        return Integer.valueOf(string(props, name));
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getPkgver() {
        return this.pkgver;
    }

    public int getSizeMb() {
        return this.sizeMb;
    }

    public int getVolumeSizeMb() {
        return this.volumeSizeMb;
    }

    public String getBuildVersionText() {
        return this.buildVersionText;
    }

    public String getBuildUuid() {
        return this.buildUuid;
    }

    /**
     * @return  Tag that can be used to identify the package in an image
     */
    public String getTag() {
        // For example, NAME=core, VERSION=v and PKGVER=p give core-v-p.
        return this.name + "-" + this.version + "-" + this.pkgver;
    }

    @Override
    public String toString() {
        return getTag();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PlatformPackage)) {
            return false;
        }
        PlatformPackage p = (PlatformPackage)o;
        // Sizes and build fields are ignored, so two files with the same tag compare equal.
        return this.getTag().equals(p.getTag());
    }

    @Override
    public int hashCode() {
        return this.getTag().hashCode();
    }

    /**
     * Prints the parsed fields of the file given as the first argument; any failure, including a
     * missing argument, is only logged.
     */
    public static void main(String[] args) {
        try {
            PlatformPackage pkg = new PlatformPackage(new File(args[0]));
            LOG.info("Package %s:", pkg.getTag());
            LOG.info("                NAME: %s", pkg.getName());
            LOG.info("             VERSION: %s", pkg.getVersion());
            LOG.info("              PKGVER: %s", pkg.getPkgver());
            LOG.info("             SIZE_MB: %s", pkg.getSizeMb());
            LOG.info("      VOLUME_SIZE_MB: %s", pkg.getVolumeSizeMb());
            LOG.info("  BUILD_VERSION_TEXT: %s", pkg.getBuildVersionText());
            LOG.info("          BUILD_UUID: %s", pkg.getBuildUuid());
        } catch (Throwable e) {
            LOG.error(e, "%s", e.getMessage());
        }
    }

}
