/*
 * Lists every brandable string, each carrying the unbranded default that Brand uses when no brand
 * properties resource exists. Brand reads these defaults with getUnbrandedValue and derives each
 * properties key with propertyName. makeRulesPrefix builds a separate "BRAND_NAME=" style key from
 * the same constant name.
 */
package com.albenex.pss.manager;

import java.util.Locale;

public enum BrandKey {
    /**
     * Null defaults mark that an unbranded build has no earlier brand, which Brand reports as no
     * brand change.
     */
    OLD_1(null),
    OLD_2(null),

    CONFIG_KEY_VENDOR("Unbranded"),
    CONFIG_KEY_VENDOR_OLD_1("VendorOld1"),
    CONFIG_KEY_VENDOR_OLD_2("VendorOld2"),
    CONFIG_KEY_PRODUCT("VideoManager"),
    CONFIG_KEY_PRODUCT_OLD_1("ProductOld1"),
    CONFIG_KEY_PRODUCT_OLD_2("ProductOld2"),

    PRODUCT_NAME("Unbranded VideoManager"),
    PRODUCT_NAME_OLD_1("Unbranded VideoManagerOld1"),
    PRODUCT_NAME_OLD_2("Unbranded VideoManagerOld2"),

    MANAGER_NAME("VideoManager"),
    VIDEOBADGE_NAME("Unbranded VB200 / VB300"),
    VIDEOTAG_NAME("Unbranded VT50 / VT100"),
    PSS4_NAME("Unbranded V200 / VB400 / V500"),
    DOCKCONTROLLER_NAME("Unbranded DockController"),
    SMARTDOCK_NAME("Unbranded Smart Dock"),
    V200_SMARTDOCK("Unbranded V200 Smart Dock"),
    V500_SMARTDOCK("Unbranded V500 Smart Dock"),
    EDGECONTROLLER_NAME("Unbranded EdgeController"),

    VDS_SITE_NAME("Site Manager"),
    VDS_CENTRAL_NAME("Central VideoManager"),

    COMPANY_SHORT("Unbranded"),
    COMPANY_URL("http://www.example.com/"),

    WEB_SERVER_NAME("Web Server"),
    SITE_NAME("Site"),

    PSSWEB_TITLE("Unbranded VideoManager"),
    /**
     * Brand parses this and PSSWEB_INCLUDE_HELP as booleans, so only "true" or "false" are
     * meaningful.
     */
    PSSWEB_INCLUDE_LOGIN_VIDEO("false"),
    PSSWEB_INCLUDE_HELP("true"),

    VB100("VB100"),
    VB200("VB200"),
    VB300("VB300"),
    VB301("VB301"),
    VB321("VB321"),

    HIPSS_VIDEOBADGE_NAME("Unbranded VB400"),
    VB400("VB400"),
    VB400N("VB400N"),
    V500("V500"),
    VT50("VT50"),
    VT100("VT100"),
    X100("X-100"),
    X200("X-200"),
    M500("M500"),
    M500E("M500E"),
    V700("V700"),
    SVX("SVX"),
    V200("V200"),
    VSERIES("VSeries"),
    DC200("DC-200"),
    DC100("DC-100"),
    DC("DC"),

    STREAM_NAME("Unbranded Streaming"),

    /**
     * Brand parses this with Integer.parseInt, so it must stay a plain decimal number.
     */
    WEB_PORT("9080"),
    EXTERNAL_APP_NAME("External Application"),
    ENABLE_EXTERNAL_APP("false"),

    /**
     * Kept as one comma-separated string; Brand returns it without splitting.
     */
    LICENSED_FEATURES("devices,streaming,assetimport,mediaprops"),
    DEVICE_FAMILY_VB("Unbranded VB200 / 300"),
    DEVICE_FAMILY_VB400("Unbranded VB400"),
    DEVICE_FAMILY_VT("Unbranded VT50 / 100"),
    DEVICE_FAMILY_BW("BodyWorn"),
    DEVICE_FAMILY_M500("Unbranded M500"),
    DEVICE_FAMILY_M500E("Unbranded M500E"),
    DEVICE_FAMILY_V700("Unbranded V700"),
    DEVICE_FAMILY_SVX("Unbranded SVX"),
    DEVICE_FAMILY_V500("Unbranded V500"),
    DEVICE_FAMILY_V200("Unbranded V200"),
    DEVICE_FAMILY_GENERIC("Generic"),

    /**
     * The JSON object text is built by string concatenation and handed out unparsed by
     * Brand.getColourSchemeJson.
     */
    COLOUR_SCHEME(
            "{" +
                    "\"pageBg\":\"#f5f6f7\"," +
                    "\"textFg\":\"#000000\"," +
                    "\"anchorFg\":\"#007aaa\"," +
                    "\"darkBg\":\"#000000\"," +
                    "\"lightBg\":\"#d6d7d8\"," +
                    "\"navBg\":\"#213f59\"," +
                    "\"navFg\":\"#ffffff\"," +
                    "\"navActiveBg\":\"#3d576e\"," +
                    "\"navActiveFg\":\"#ffffff\"," +
                    "\"navHoverBg\":\"#596f83\"," +
                    "\"inIncidentHeaderBg\":\"#409bbf\"" +
                    "}"
    ),
    // Names used for the Companion app and service
    COMPANION_APP_NAME("VB Companion"),
    COMPANION_SERVICES_APP_NAME("VB Companion Services");

    /**
     * The value used when no branded properties exist; null for OLD_1 and OLD_2.
     */
    private final String unbrandedValue;

    private BrandKey(final String unbrandedValue) {
        this.unbrandedValue = unbrandedValue;
    }

    public String getUnbrandedValue() {
        return unbrandedValue;
    }

    /**
     * Lower-cases the constant name and turns underscores into hyphens, so prefix pss.brand with
     * VIDEOBADGE_NAME gives pss.brand.videobadge-name.
     */
    public String propertyName(final String prefix) {
        return prefix + '.' + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
    
    public String makeRulesPrefix() {

    	// Constant names are already upper case, so WEB_PORT gives "BRAND_WEB_PORT=" with
    	// underscores kept.
    	return "BRAND_" + name().toUpperCase(Locale.ROOT) + "=";
    }
}
