/*
 * Reads build information from a version properties resource and an image UUID from a second
 * resource, once, when the class loads. It exposes them through static getters, through desc, and
 * through a main that prints them.
 */
package com.albenex.pss.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class Version {

	private static final String VERSION_RESOURCE = "/com/albenex/pss/discovery/version.properties";
	private static final String PROPPREFIX = "icb.version.";
	private static final String IMG_RESOURCE = "/icb-img.properties";
	private static final String IMG_PROPPREFIX = "icb.img.";
	private static Date buildDate;
	private static String svnURL;
	private static String svnURLTail;
	private static int svnRevision;
	private static String imgUuid;

	static {
		InputStream is = Version.class.getResourceAsStream(VERSION_RESOURCE);
		// Without the version resource, the build date falls back to load time, the URL fields to
		// "unknown" and the revision to 0.
		if (is == null) {
			buildDate = new Date();
			svnURL = "unknown";
			svnURLTail = "unknown";
			svnRevision = 0;
		} else {
			Properties props = new Properties();
			try {
				props.load(is);
			} catch (IOException e) {
				// A read failure is rethrown as an Error, so class initialisation fails and
				// Version cannot be used.
				throw new Error(e);
			}
			// A missing buildTimeMillis or svnRevision entry makes the parse throw
			// NumberFormatException, which also fails initialisation.
			buildDate = new Date(Long.valueOf(props.getProperty(PROPPREFIX + "buildTimeMillis")));
			svnURL = props.getProperty(PROPPREFIX + "svnURL");
			svnURLTail = props.getProperty(PROPPREFIX + "svnURLTail");
			svnRevision = Integer.valueOf(props.getProperty(PROPPREFIX + "svnRevision"));
		}
		is = Version.class.getResourceAsStream(IMG_RESOURCE);
		if (is == null) {
			imgUuid = null;
		} else {
			Properties props = new Properties();
			try {
				props.load(is);
			} catch (IOException e) {
				throw new Error(e);
			}
			// A missing resource or key leaves imgUuid null, which main checks before printing.
			imgUuid = props.getProperty(IMG_PROPPREFIX + "uuid");
		}
	}

	public static String getSvnUrlTail() {
		return svnURLTail;
	}

	public static int getSvnRevision() {
		return svnRevision;
	}

	/**
	 *
	 * @param fullUrl
	 * {@code false} for just the last part of the URL
	 * @param dateLocale
	 * The locale to format the date for
	 * @return Description of subversion repository Url of source code, revision, and build
	 * date/time.
	 */
	public static String desc(boolean fullUrl, Locale dateLocale) {
		// For example, tail "trunk", revision 42 and a null locale give "trunk - 42"; with a
		// locale, " - " and the medium date with short time are appended.
		StringBuffer desc = new StringBuffer(fullUrl ? svnURL : svnURLTail);
		desc.append(" - ");
		desc.append(svnRevision);
		if (dateLocale != null) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, dateLocale);
			desc.append(" - ");
			desc.append(df.format(buildDate));
		}
		return desc.toString();
	}

	public static String getImgUuid() {
		return imgUuid;
	}

	public static void main(String[] args) {
		System.out.println(desc(true, Locale.getDefault()));
		if (imgUuid != null) {
			System.out.println("ICB img UUID: " + imgUuid);
		}
	}

}
