package com.albenex.pss.manager;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Version information for PSS
 * <p>
 * The version and build times are read from properties resources on first
 * use of this class.
 *
 */
public class Version {
	static private final Log LOG = Log.makeLog();

	public static final Pattern VERSION_REGEX = Pattern.compile("(\\d+(\\.\\d+)*)");

	/**
	 * PSS product birth date
	 */
	public static final Date PSS_BIRTH_DATE;
	private static final int PSS_BIRTH_YEAR = 2007;
	private static final int THIS_YEAR;

	/**
	 * this is the string that works as a prefix for all property keys
	 * in the properties resource
	 */
	private static final String PROPPREFIX = "pss.version.";

	private static Date buildDate;
	private static Date softwareAssuranceEffectiveBuildDate;
	private static boolean fakeBuildDate;
	private static String version;
	private static String minimumSupportedDcVersionForRta;
	private static String videoManagerVersionForRtaChecks;

	static {
		Calendar cal = GregorianCalendar.getInstance();
		THIS_YEAR = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so month 1 here is February of the birth year; the time
		// of day is kept from the current time.
		cal.set(PSS_BIRTH_YEAR, 1, 1);
		PSS_BIRTH_DATE = cal.getTime();

		// The resource name is the class name as a lower-case path, e.g.
		// "/com/albenex/pss/manager/version.properties".
		String versionResource = "/" + Version.class.getName().replace('.','/').toLowerCase(Locale.ROOT) + ".properties";
		// The build-time resource sits next to the version resource in the same package directory.
		String buildTimeResource = versionResource.replaceAll("version.properties", "build-time.properties");

        Properties props = loadProps(versionResource);

		if(null == props) {
            // No version resource: fall back to the test system properties
            version = "unknown";
            videoManagerVersionForRtaChecks  = validateVersionNumber(System.getProperty("test.video.manager.version"), "test.video.manager.version");
            minimumSupportedDcVersionForRta  = validateVersionNumber(System.getProperty("test.rta.min.supported.dc.version"), "test.rta.min.supported.dc.version");
        } else {
            // The default applies only when the resource exists but has no git key.
            version = props.getProperty(PROPPREFIX + "git", "unknown-selenium");
            // A version still starting with "${" was never substituted, so the test system
            // property is checked instead.
            videoManagerVersionForRtaChecks  = validateVersionNumber((version != null && version.startsWith("${")) ?
                    System.getProperty("test.video.manager.version") : version, "version");
            minimumSupportedDcVersionForRta = validateVersionNumber(props.getProperty("rta.min.supported.dc.version",
                    System.getProperty("test.rta.min.supported.dc.version")), "rta.min.supported.dc.version");
        }

		props = loadProps(buildTimeResource);
		if ( null == props ) {
			// With no build-time resource, the current time stands in for both dates and the fake
			// flag records that.
			buildDate = new Date();
			softwareAssuranceEffectiveBuildDate = buildDate;
			fakeBuildDate = true;
		}
		else {
			// Both keys must be present and numeric, or Long.valueOf throws and class
			// initialisation fails.
			buildDate = new Date(Long.valueOf(props.getProperty(PROPPREFIX + "buildTimeMillis")).longValue());
			softwareAssuranceEffectiveBuildDate = new Date(Long.valueOf(props.getProperty(PROPPREFIX + "swaeBuildTimeMillis")).longValue());
			fakeBuildDate = false;
		}
	}

	private static Properties loadProps (String resource) {
		InputStream is  = Version.class.getResourceAsStream(resource);
		// A missing resource yields null, not an exception.
		if(null == is) {
			return null;
		}
		Properties props = new Properties();
		try {
			props.load(is);
		}
		catch ( IOException e ) {
			// A resource that exists but cannot be read aborts class initialisation.
			throw new Error(e);
		}
		IoUtil.close(is);
		return props;
	}

	/**
	 * Return the version as a string
	 * @param dateLocale - If null , the build date is not included
	 */
	public static String desc (Locale dateLocale) {
		// With a null version, as can only happen if none is set, the StringBuffer constructor
		// throws.
		StringBuffer desc = new StringBuffer (version);
		if (dateLocale != null) {
			DateFormat df = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.SHORT, dateLocale); 
			desc.append (" - ").append (df.format (buildDate));
		}	
		return desc.toString ();
	}

	/** Get the copyright notice (for all areas of PSS) */
	public static String getCopyrightNotice(UiBundle.Accessor uiBundle) {
		if ( uiBundle == null ){
			// Without a bundle, the notice is built here as a fixed English string with the birth
			// year and the current year.
			return "Copyright \u00A9 " + PSS_BIRTH_YEAR + "-" + THIS_YEAR + " Acme Vision Ltd";
		}
		return uiBundle.formatString (UiBundle.Key.CopyrightNotice, "" + PSS_BIRTH_YEAR, "" + THIS_YEAR);
	}

	/**
	 * @return the version description, without the build date
	 */
	public static String getVdsReportedVersion() {
		return desc(null);
	}

	/**
	 * @return the product name followed by the version description
	 */
	public static String getApplicationVersionLabel() {
		return Brand.getProductName() + " - " + desc(null);
	}

	/**
	 * Returns the software assurance effective build date, or the current
	 * time if no build-time properties were found.
	 */
	public static Date getSoftwareAssuranceEffectiveBuildDate () {
		return softwareAssuranceEffectiveBuildDate;
	}

	public static boolean hasFakeBuildDate() {
		return fakeBuildDate;
	}

	public static String getCCVaultReportedVersion() {
		return desc(null);
	}

	public static String getMinimumSupportedDcVersionForRta() {
		return minimumSupportedDcVersionForRta;
	}

	public static String getVideoManagerVersionForRtaChecks() {
		return videoManagerVersionForRtaChecks;
	}

	public static void main(String[] args) {
		LOG.info (Brand.getProductName() + " - " + desc (Locale.getDefault()));
	}

    /**
     * Returns null or empty input unchanged, a cleaned number on success, or "invalid_ver" after
     * logging a warning.
     */
    static  String validateVersionNumber(String version, String type) {

        if(StringUtil.isEmpty(version)) {
            return version;
        }
        // A leading "V" and everything from the first '-' are removed, so "V1.2.3-rc1" gives
        // "1.2.3".
        String versionNumber = version.replaceFirst("^V","");
        versionNumber = versionNumber.replaceFirst("-.*", "");
        // The whole remaining string must be dot-separated digits; e.g. "1.2a" fails.
        Matcher matcher = VERSION_REGEX.matcher(versionNumber);
        boolean matches = matcher.matches();
        if(matches) {
            return versionNumber;
        } else {
            LOG.warn("Unrecognized %s version number : %s", type, version);
            return "invalid_ver";
        }

    }
}
