/*
 * Builds a static table of brand strings once, at class initialisation, either from a properties
 * resource or from each BrandKey's unbranded default, and resolves the licence agreement resource
 * at the same time. The getters only read that table. A few parse their value as a boolean or an
 * int, and getDeviceFamilyNameFor picks one of the family getters for a family. main dumps every
 * key and value through DeferredLog.
 */
package com.albenex.pss.manager;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.ui.LicenceAgreementDialog;
import com.albenex.pss.util.DeferredLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class Brand {
    /**
     * Holds one entry per BrandKey. A value is null when the branded properties lack that key, and
     * OLD_1 and OLD_2 are null in the unbranded case.
     */
    private static final Map<BrandKey,String> strings;

    /**
     * Set only by the static block; getLicense opens whatever was resolved there.
     */
    private static URL licenceResource;

    private static final String PROPPREFIX = "pss.brand";

    static {
        // Sized to the number of keys, since every key gets an entry.
        strings = new HashMap<>(BrandKey.values().length);

        // The resource path is the class name in lower case, so the file must be
        // com/albenex/pss/manager/brand.properties.
        String brandResourse = "/" + Brand.class.getName().replace('.', '/').toLowerCase(Locale.ROOT) + ".properties";
        // The presence of this resource alone decides between branded and unbranded values.
        InputStream is = Brand.class.getResourceAsStream(brandResourse);
        if (is == null) {
            for (final BrandKey key : BrandKey.values()) {
                // OLD_1 and OLD_2 default to null here, so both getBrandChanged methods return
                // false in an unbranded build.
                strings.put(key, key.getUnbrandedValue());
            }

            // The unbranded licence sits in LicenceAgreementDialog's package: for package a.b.ui
            // the path is /a/b/ui/unbranded_licence_agreement.html.
            licenceResource = Brand.class.getResource(
                "/" + LicenceAgreementDialog.class.getPackage().getName().replace('.','/') + "/unbranded_licence_agreement.html");
        } else {
            Properties props = new Properties();
            try {
                props.load(is);
            } catch (IOException e) {
                // Throwing an Error makes class initialisation fail, so Brand cannot be used at
                // all after a read failure.
                throw new Error(e);
            }
            for (final BrandKey key : BrandKey.values()) {
                // For example, CONFIG_KEY_VENDOR reads pss.brand.config-key-vendor. A missing
                // property stores null; there is no fallback to the unbranded default.
                strings.put(key, props.getProperty(key.propertyName(PROPPREFIX)));
            }

            String licenceResourceName = props.getProperty(PROPPREFIX + ".licence");
            // A name without a leading "/" is resolved relative to Brand's own package.
            licenceResource = Brand.class.getResource(licenceResourceName);
            // A branded build must ship its licence, otherwise class initialisation aborts.
            if (licenceResource == null)
                throw new Error("Could not find license in " + licenceResourceName);
        }
    }

    /**
     * True only when a branded properties file supplies pss.brand.old-1.
     */
    public static boolean getBrandChanged1() {
        return strings.get(BrandKey.OLD_1) != null;
    }

    public static boolean getBrandChanged2() {
        // True only when a branded properties file supplies pss.brand.old-2.
        return strings.get(BrandKey.OLD_2) != null;
    }

    public static String getConfigKeyVendor() {
        return strings.get(BrandKey.CONFIG_KEY_VENDOR);
    }

    public static String getConfigKeyVendorOld1() {
        return strings.get(BrandKey.CONFIG_KEY_VENDOR_OLD_1);
    }

    public static String getConfigKeyVendorOld2() {
        return strings.get(BrandKey.CONFIG_KEY_VENDOR_OLD_2);
    }

    public static String getConfigKeyProduct() {
        return strings.get(BrandKey.CONFIG_KEY_PRODUCT);
    }

    public static String getConfigKeyProductOld1() {
        return strings.get(BrandKey.CONFIG_KEY_PRODUCT_OLD_1);
    }

    public static String getConfigKeyProductOld2() {
        return strings.get(BrandKey.CONFIG_KEY_PRODUCT_OLD_2);
    }

    public static String getProductName() {
        return strings.get(BrandKey.PRODUCT_NAME);
    }

    public static String getProductNameOld1() {
        return strings.get(BrandKey.PRODUCT_NAME_OLD_1);
    }

    public static String getManagerName() {
        return strings.get(BrandKey.MANAGER_NAME);
    }

    public static String getVideoBadgeName() {
        return strings.get(BrandKey.VIDEOBADGE_NAME);
    }

    public static String getVideoTagName() {
        return strings.get(BrandKey.VIDEOTAG_NAME);
    }

    public static String getPss4Name() {
        return strings.get(BrandKey.PSS4_NAME);
    }

    public static String getDockControllerName() {
        return strings.get(BrandKey.DOCKCONTROLLER_NAME);
    }

    public static String getSmartDockName() {
        return strings.get(BrandKey.SMARTDOCK_NAME);
    }

    public static String getV200SmartDockName() {
        return strings.get(BrandKey.V200_SMARTDOCK);
    }

    public static String getV500SmartDockName() {
        return strings.get(BrandKey.V500_SMARTDOCK);
    }

    public static String getEdgeControllerName() {
        return strings.get(BrandKey.EDGECONTROLLER_NAME);
    }

    public static String getSiteManagerName() {
        return strings.get(BrandKey.VDS_SITE_NAME);
    }

    public static String getCentralManagerName() {
        return strings.get(BrandKey.VDS_CENTRAL_NAME);
    }

    public static String getCompanyShort() {
        return strings.get(BrandKey.COMPANY_SHORT);
    }

    public static String getCompanyUrl() {
        return strings.get(BrandKey.COMPANY_URL);
    }

    public static InputStream getLicense() throws IOException {
        // Each call opens a new stream, which the caller must close.
        return licenceResource.openStream();
    }

    public static String getVb100Name() {
        return strings.get(BrandKey.VB100);
    }

    public static String getVb200Name() {
        return strings.get(BrandKey.VB200);
    }

    public static String getVb300Name() {
        return strings.get(BrandKey.VB300);
    }

    public static String getVb301Name() {
        return strings.get(BrandKey.VB301);
    }

    public static String getVb321Name() {
        return strings.get(BrandKey.VB321);
    }

    public static String getVideoBadgePss4Name() {
        return strings.get(BrandKey.HIPSS_VIDEOBADGE_NAME);
    }

    public static String getVb400Name() {
        return strings.get(BrandKey.VB400);
    }

    public static String getVb400NName() {
        return strings.get(BrandKey.VB400N);
    }

    public static String getV500Name() {
        return strings.get(BrandKey.V500);
    }

    public static String getVt100Name() {
        return strings.get(BrandKey.VT100);
    }

    public static String getVt50Name() {
        return strings.get(BrandKey.VT50);
    }

    public static String getX100Name() {
        return strings.get(BrandKey.X100);
    }

    public static String getX200Name() {
        return strings.get(BrandKey.X200);
    }

    public static String getM500Name() {
        return strings.get(BrandKey.M500);
    }

    public static String getM500EName() {
        return strings.get(BrandKey.M500E);
    }

    public static String getV700Name() {
        return strings.get(BrandKey.V700);
    }

    public static String getSvxName() {
        return strings.get(BrandKey.SVX);
    }

    public static String getV200Name() {
        return strings.get(BrandKey.V200);
    }

    public static String getVSeriesName() {
        return strings.get(BrandKey.VSERIES);
    }

    public static String getDeviceFamilyVbName() {
        return strings.get(BrandKey.DEVICE_FAMILY_VB);
    }

    public static String getDeviceFamilyVb400Name() {
        return strings.get(BrandKey.DEVICE_FAMILY_VB400);
    }

    public static String getDeviceFamilyVtName() {
        return strings.get(BrandKey.DEVICE_FAMILY_VT);
    }

    public static String getDeviceFamilyBwName() {
        return strings.get(BrandKey.DEVICE_FAMILY_BW);
    }

    public static String getDeviceFamilyM500Name() {
        return strings.get(BrandKey.DEVICE_FAMILY_M500);
    }

    public static String getDeviceFamilyM500EName() {
        return strings.get(BrandKey.DEVICE_FAMILY_M500E);
    }

    public static String getDeviceFamilyV700Name() {
        return strings.get(BrandKey.DEVICE_FAMILY_V700);
    }

    public static String getDeviceFamilySvxName() {
        return strings.get(BrandKey.DEVICE_FAMILY_SVX);
    }

    public static String getDeviceFamilyGenericName() {
        return strings.get(BrandKey.DEVICE_FAMILY_GENERIC);
    }

    public static String getDeviceFamilyV500Name() {
        return strings.get(BrandKey.DEVICE_FAMILY_V500);
    }

    public static String getDeviceFamilyV200Name() {
        return strings.get(BrandKey.DEVICE_FAMILY_V200);
    }

    /**
     * Any family not listed, such as a value added to DeviceProfileFamily later, falls to the
     * generic name.
     */
    public static String getDeviceFamilyNameFor(final DeviceProfileFamily family) {
        switch(family) {
        case VB_400: return getDeviceFamilyVb400Name();
        case VB: return getDeviceFamilyVbName();
        case VT: return getDeviceFamilyVtName();
        case BW: return getDeviceFamilyBwName();
        case M500: return getDeviceFamilyM500Name();
        case M500E: return getDeviceFamilyM500EName();
        case V700: return getDeviceFamilyV700Name();
        case V500: return getDeviceFamilyV500Name();
        case V200: return getDeviceFamilyV200Name();
        case SVX: return getDeviceFamilySvxName();
        default: return getDeviceFamilyGenericName();
        }
    }

    public static String getVideoBadgeGroupName() {
        // With the unbranded defaults this gives "Unbranded VB200 / 300 / Unbranded VB400".
        return getDeviceFamilyVbName() + " / " + getDeviceFamilyVb400Name();
    }

    public static String getDc200Name() {
        return strings.get(BrandKey.DC200);
    }

    public static String getDc100Name() {
        return strings.get(BrandKey.DC100);
    }

    public static String getDcName() {
        return strings.get(BrandKey.DC);
    }

    public static String getLicencedFeatures() {
        // The unbranded default is a comma-separated list of feature names, returned unsplit.
        return strings.get(BrandKey.LICENSED_FEATURES);
    }

    /**
     * A diagnostic entry point that prints every key, including those whose value is null; any
     * failure while logging is printed rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            DeferredLog LOG = DeferredLog.makeLog();
            for (final BrandKey key : BrandKey.values()) {
                LOG.info("%s: %s", key.name(), strings.get(key));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String getWebServerName() {
        return strings.get(BrandKey.WEB_SERVER_NAME);
    }

    public static String getSiteName() {
        return strings.get(BrandKey.SITE_NAME);
    }
    public static String getPssWebTitle() {
        return strings.get(BrandKey.PSSWEB_TITLE);
    }
    public static boolean getPssWebIncludeLoginVideo() {
    	// Boolean.parseBoolean is true only for "true" in any letter case; null or any other text
    	// gives false.
    	return Boolean.parseBoolean(strings.get(BrandKey.PSSWEB_INCLUDE_LOGIN_VIDEO));
    }

    public static String getStreamingName() {
        return strings.get(BrandKey.STREAM_NAME);
    }

    public static int getDefaultWebListenPort() {
        String stringPort = strings.get(BrandKey.WEB_PORT);
        // The default "9080" gives 9080. A missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(stringPort);
    }

    public static boolean getIncludeWebHelp() {
    	// Missing or non-"true" values give false, although the unbranded default is "true".
    	return Boolean.parseBoolean(strings.get(BrandKey.PSSWEB_INCLUDE_HELP));
    }

    public static String getExternalAppName() {
        return strings.get(BrandKey.EXTERNAL_APP_NAME);
    }

    public static boolean getEnableExternalAppDefault() {
        // False unless the value is "true" in any letter case.
        return Boolean.parseBoolean(strings.get(BrandKey.ENABLE_EXTERNAL_APP));
    }

    public static String getColourSchemeJson() {
    	// Returns the JSON text as stored, without parsing or checking it.
    	return strings.get(BrandKey.COLOUR_SCHEME);    	
    }

    public static String getCompanionAppName() {
        return strings.get(BrandKey.COMPANION_APP_NAME);
    }

    public static String getCompanionServicesAppName() {
        return strings.get(BrandKey.COMPANION_SERVICES_APP_NAME);
    }

}
