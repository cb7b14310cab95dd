/*
 * Defines the manager's permissions as enum constants. Each constant carries a stable database
 * number, a description, a category and, for scoped permissions, an action and relationship pair.
 * Class initialisation builds an ordered table of auto-grant rules, each deciding from a
 * principal's held permissions whether a newer permission should be granted. It then checks that
 * database numbers and category/action/relationship triples are unique, and aborts class loading
 * with an Error if not. Static helpers look permissions up by number, list them by category, hash
 * the number set and build SQL that copies grants between principals, while
 * setVisibilityBasedOnLicensedFeatures sets a mutable advanced-only flag from licence checks.
 */
package com.albenex.pss.manager.auth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Predicate;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Constants use one of three shorter constructors, all delegating to the six-argument one. Three
 * arguments give no action pair and a display order equal to the database number; a fourth numeric
 * argument overrides that display order; five arguments add an action and relationship, which must
 * appear together. The database number, not the Java ordinal, is what stored rows and
 * fromDbOrdinal use. Reordering constants therefore only affects the order of ties when lists are
 * sorted by description. Changing a number would make stored rows resolve to a different constant,
 * or to null.
 */
public enum PssPermission {

	/**
	 * Its category is INTERNAL, which getPermissions and getCategoryPermissions leave out but
	 * getAdminPermissions keeps. Its number 0 is also the value getAutoGrantPermissionMap reads as
	 * "start from the first rule". That causes no clash, because the static block never registers
	 * a rule for this constant. The %MGR% token in the description is replaced with the brand's
	 * manager name by the constructor.
	 */
	XXX_RUN_MANAGER_SERVICE( 0, "Run the %MGR% service as this user", PssPermissionCategory.INTERNAL ),

	//Legacy or System level permissions
	EXTERNAL_AGENT_CONNECT( 800, "Connect as external agent", PssPermissionCategory.AGENT_SPECIAL ),
	/**
	 * AGENT_SPECIAL constants such as this are excluded by both getPermissions and
	 * getAdminPermissions, so neither list shows them. getCategoryPermissions(AGENT_SPECIAL) also
	 * returns an empty list, because it filters what getPermissions already returned.
	 */
	VIEW_PRERECORDINGS( 801, "View prerecord videos", PssPermissionCategory.AGENT_SPECIAL ),
	BAS_AGENT_CONNECT( 802, "Connect as RTA agent", PssPermissionCategory.AGENT_SPECIAL ),
	BAS_BOOTSTRAP( 803, "RTA bootstrap", PssPermissionCategory.AGENT_SPECIAL ),

	/**
	 * Numbers 810 to 814 are spread over this block and a constant much further down. The
	 * duplicate check in the static block compares numbers across the whole enum, so a new
	 * constant anywhere in the file must avoid them.
	 */
	EXPORT_DMZ_RETRIEVE( 810, "Retrieve DMZ exports", PssPermissionCategory.AGENT_SPECIAL ),
	EXPORT_DMZ_POST_AUDIT_EVENTS( 811, "Send audit events from DMZ export server", PssPermissionCategory.AGENT_SPECIAL ),
	NATIVE_USER_AUTHENTICATE( 812, "Send audit events from DMZ export server", PssPermissionCategory.AGENT_SPECIAL ),
	AUDIT_ADD_MIDDLEWARE_EVENT( 813, "Add audit events for external tools", PssPermissionCategory.AGENT_SPECIAL ),

	/**
	 * getLoginPermissions returns this constant together with LOGIN_SWING_UI, and nothing else.
	 */
	LOGIN_MANAGER_WEBSITE( 1, "Login to the %MGR% website.", PssPermissionCategory.LOGIN ),
	/**
	 * This single sign-on login is not in the getLoginPermissions set. No auto-grant rule derives
	 * it from the plain website login, so holding LOGIN_MANAGER_WEBSITE does not satisfy any
	 * predicate for it.
	 */
	LOGIN_MANAGER_WEBSITE_SSO( 34, "Access the %MGR% website with single sign-on.", PssPermissionCategory.LOGIN ),
	LOGIN_SWING_UI( 3, "Login to the %MGR% application.", PssPermissionCategory.LOGIN ),

	//Web UI settings
	WEB_UI_PRINT( 900, "Print from website", PssPermissionCategory.ACCESSIBILITY ),
	/**
	 * ACCESSIBILITY is not excluded by any helper in this enum, so both web UI permissions appear
	 * in getPermissions, getCategoryPermissions and getAdminPermissions.
	 */
	WEB_UI_COPY( 901, "Copy text from website", PssPermissionCategory.ACCESSIBILITY ),

	// Reporting permissions
	REPORTS_VIEW( 4, "View Reports", PssPermissionCategory.REPORTS ),
	/**
	 * REPORTS_MANAGE is the only source for three splitFrom rules. A principal holding it
	 * satisfies the predicates for REPORTS_VIEW, SCHEDULED_REPORTS_VIEW and
	 * SCHEDULED_REPORTS_MANAGE.
	 */
	REPORTS_MANAGE( 7, "Manage Reports", PssPermissionCategory.REPORTS ),
	SCHEDULED_REPORTS_VIEW( 8, "View Scheduled Reports", PssPermissionCategory.REPORTS ),
	SCHEDULED_REPORTS_MANAGE( 9, "Manage Scheduled Reports", PssPermissionCategory.REPORTS ),

	//Live stats
	VIEW_LIVE_STATS( 70, "View Live Stats", PssPermissionCategory.LIVE_STATS ),

	// Configuration Permissions

	SETTINGS_MANAGE( 10, "Change manager settings", PssPermissionCategory.SETTINGS ),
	/**
	 * The trailing 3000 replaces the display order, so getDisplayOrder ranks this by 3000 rather
	 * than by its database number 11. setVisibilityBasedOnLicensedFeatures always marks it
	 * advanced-only. It is the only source for GRID_STATUS_VIEW, and one of two sources for
	 * SYSTEM_STATUS_VIEW.
	 */
	SETTINGS_MANAGE_ADVANCED( 11, "Change advanced manager settings", PssPermissionCategory.SETTINGS, 3000 ),
	/**
	 * Unlike most settings permissions, this has no rule from SETTINGS_MANAGE, so holding
	 * SETTINGS_MANAGE never satisfies a predicate for it.
	 */
	FILESPACE_EXPORT_KEY( 38, "Export file space encryption keys", PssPermissionCategory.SETTINGS ),

	/**
	 * Each admin page gets one PssPermissionAction, used with the VIEW and EDIT relationships. The
	 * static block rejects a repeated category/action/relationship triple, so a new page needs its
	 * own action value. Both roles permissions are split from SETTINGS_MANAGE.
	 */
	ROLES_VIEW( 2002, "View roles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ROLES, PssPermissionRelationship.VIEW ),
	ROLES_EDIT( 2003, "Edit roles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ROLES, PssPermissionRelationship.EDIT ),

	/**
	 * Both silo pages, together with USER_EDIT_SILO_ALL, become advanced-only when the silos
	 * licence check fails.
	 */
	SILOS_VIEW( 2066, "View silos page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SILOS, PssPermissionRelationship.VIEW ),
	SILOS_EDIT( 2067, "Edit silos page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SILOS, PssPermissionRelationship.EDIT ),

	/**
	 * Like most VIEW/EDIT page pairs here, both have a splitFrom rule on SETTINGS_MANAGE. A holder
	 * of SETTINGS_MANAGE therefore qualifies for the view page and the edit page as two separate
	 * rules.
	 */
	LOGIN_SETTINGS_VIEW( 2004, "View login settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_LOGIN_SETTINGS, PssPermissionRelationship.VIEW ),
	LOGIN_SETTINGS_EDIT( 2005, "Edit login settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_LOGIN_SETTINGS, PssPermissionRelationship.EDIT ),

	VIDEO_LIST_SETTINGS_VIEW( 2006, "View video list page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VIDEO_LIST, PssPermissionRelationship.VIEW ),
	VIDEO_LIST_SETTINGS_EDIT( 2007, "Edit video list page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VIDEO_LIST, PssPermissionRelationship.EDIT ),

	MESSAGES_SETTINGS_VIEW( 2008, "View messages page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MESSAGES, PssPermissionRelationship.VIEW ),
	MESSAGES_SETTINGS_EDIT( 2009, "Edit messages page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MESSAGES, PssPermissionRelationship.EDIT ),

	THEME_RESOURCES_VIEW( 2010, "View theme resources page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_THEME_RESOURCES, PssPermissionRelationship.VIEW ),
	THEME_RESOURCES_EDIT( 2011, "Edit theme resources page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_THEME_RESOURCES, PssPermissionRelationship.EDIT ),

	/**
	 * REMOVED hides these from getPermissions. The static block still gives them splitFrom rules
	 * on SETTINGS_MANAGE, and getAdminPermissions, which excludes only AGENT_SPECIAL and
	 * NOTIFICATION_RECEIVE, still lists them.
	 */
	XXX_PLAYER_SETTINGS_VIEW( 2012, "View player page", PssPermissionCategory.REMOVED ),
	XXX_PLAYER_SETTINGS_EDIT( 2013, "Edit player page", PssPermissionCategory.REMOVED ),

	LANGUAGE_VIEW( 2014, "View language page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_LANGUAGE, PssPermissionRelationship.VIEW ),
	LANGUAGE_EDIT( 2015, "Edit language page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_LANGUAGE, PssPermissionRelationship.EDIT ),
	/**
	 * With no action, getDisplayOrder places this at 900000 + 40 * 100 = 904000 above the SETTINGS
	 * category base.
	 */
	LANGUAGE_SELECT( 40, "Select language for session", PssPermissionCategory.SETTINGS ),

	/**
	 * These carry small numbers 41 to 43, but the two with an action pair are ordered only by
	 * action and relationship ordinals. Their database numbers play no part in getDisplayOrder.
	 */
	AUDIT_LOG_LANGUAGE_VIEW( 41, "View audit log language page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUDIT_LOG_LANGUAGE, PssPermissionRelationship.VIEW ),
	AUDIT_LOG_LANGUAGE_EDIT( 42, "Edit audit log language page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUDIT_LOG_LANGUAGE, PssPermissionRelationship.EDIT ),
	AUDIT_LOG_LANGUAGE_SELECT( 43, "Select language for audit log", PssPermissionCategory.SETTINGS ),

	MAPS_SETTINGS_VIEW( 2016, "View maps page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MAPS, PssPermissionRelationship.VIEW ),
	MAPS_SETTINGS_EDIT( 2017, "Edit maps page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MAPS, PssPermissionRelationship.EDIT ),

	/**
	 * Firmware pages are split directly from SETTINGS_MANAGE, as are most of the device settings
	 * pages around them.
	 */
	DEVICE_FIRMWARE_SETTINGS_VIEW( 2075, "View firmware settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_FIRMWARE_SETTINGS, PssPermissionRelationship.VIEW ),
	DEVICE_FIRMWARE_SETTINGS_EDIT( 2076, "Edit firmware settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_FIRMWARE_SETTINGS, PssPermissionRelationship.EDIT ),

	DEVICE_IMAGES_VIEW( 2018, "View device images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_IMAGES, PssPermissionRelationship.VIEW ),
	/**
	 * DEVICE_IMAGES_EDIT is the split source for DEVICE_IMAGES_VIEW and for both the dock
	 * controller and edge controller image pairs. It is also the single addIfAll source for
	 * VEHICLE_IMAGES_EDIT. The odd number 1000 does not matter for ordering, which uses the action
	 * pair.
	 */
	DEVICE_IMAGES_EDIT( 1000, "Edit device images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_IMAGES, PssPermissionRelationship.EDIT ),

	/**
	 * addIfAll with one argument behaves the same as splitFrom: VEHICLE_IMAGES_VIEW passes exactly
	 * when DEVICE_IMAGES_VIEW is in the set.
	 */
	VEHICLE_IMAGES_VIEW( 2160, "View vehicle images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VEHICLE_IMAGES, PssPermissionRelationship.VIEW ),
	VEHICLE_IMAGES_EDIT( 2161, "Edit vehicle images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VEHICLE_IMAGES, PssPermissionRelationship.EDIT ),

	/**
	 * Dock controller image pages, including the VIEW page, are split from DEVICE_IMAGES_EDIT
	 * rather than from SETTINGS_MANAGE.
	 */
	DOCK_CONTROLLER_IMAGES_VIEW( 2020, "View dock controller images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DOCK_CONTROLLER_IMAGES, PssPermissionRelationship.VIEW ),
	DOCK_CONTROLLER_IMAGES_EDIT( 2021, "Edit dock controller images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DOCK_CONTROLLER_IMAGES, PssPermissionRelationship.EDIT ),

	/**
	 * Edge controller image pages become advanced-only when the central manager licence check
	 * fails.
	 */
	EDGE_CONTROLLER_IMAGES_VIEW( 2022, "View edge controller images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_EDGE_CONTROLLER_IMAGES, PssPermissionRelationship.VIEW ),
	EDGE_CONTROLLER_IMAGES_EDIT( 2023, "Edit edge controller images page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_EDGE_CONTROLLER_IMAGES, PssPermissionRelationship.EDIT ),

	/**
	 * DEVICE_SETTINGS_VIEW and _EDIT are split from SETTINGS_MANAGE and in turn feed
	 * MOBILE_APP_SETTINGS_VIEW and _EDIT, a two-step chain.
	 */
	DEVICE_SETTINGS_VIEW( 2024, "View device settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_SETTINGS, PssPermissionRelationship.VIEW ),
	DEVICE_SETTINGS_EDIT( 2025, "Edit device settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_SETTINGS, PssPermissionRelationship.EDIT ),

	/**
	 * DEVICE_PROFILES_VIEW and _EDIT are split sources for the timecode track, vehicle network
	 * profile and APN pages, VIEW to VIEW and EDIT to EDIT.
	 */
	DEVICE_PROFILES_VIEW( 2026, "View device profiles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_PROFILES, PssPermissionRelationship.VIEW ),
	DEVICE_PROFILES_EDIT( 2027, "Edit device profiles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_PROFILES, PssPermissionRelationship.EDIT ),

	/**
	 * Timecode track pages become advanced-only when the devices licence check fails.
	 */
	DEVICE_TIMECODE_TRACK_VIEW( 2092, "View device metadata config", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_TIMECODE_TRACK, PssPermissionRelationship.VIEW ),
	DEVICE_TIMECODE_TRACK_EDIT( 2093, "Edit device metadata config", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DEVICE_TIMECODE_TRACK, PssPermissionRelationship.EDIT ),

	/**
	 * Dock controller settings pages have no auto-grant rule and no licence-driven flag.
	 */
	DOCK_CONTROLLER_SETTINGS_VIEW( 2180, "View dock controller settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DOCK_CONTROLLER_SETTINGS, PssPermissionRelationship.VIEW ),
	DOCK_CONTROLLER_SETTINGS_EDIT( 2181, "Edit dock controller settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DOCK_CONTROLLER_SETTINGS, PssPermissionRelationship.EDIT ),
	/**
	 * This has no VIEW partner and no action pair. It is one of the entries getAdminPermissions
	 * removes through NON_RECORDER_ADMIN_PERMISSIONS.
	 */
	MSI_PORTAL_SETTINGS_EDIT( 2186, "Edit portal settings", PssPermissionCategory.SETTINGS),

	/**
	 * Access key pages are split from SETTINGS_MANAGE. The export and delete permissions just
	 * below have no rule.
	 */
	ACCESSKEY_VIEW( 2028, "View access control key management page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ACCESS_CONTROL_KEY_MANAGEMENT, PssPermissionRelationship.VIEW ),
	ACCESSKEY_EDIT( 2029, "Edit access control key management page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ACCESS_CONTROL_KEY_MANAGEMENT, PssPermissionRelationship.EDIT ),
	ACCESSKEY_EXPORT( 18, "Export access control keys", PssPermissionCategory.SETTINGS),
	ACCESSKEY_DELETE( 35, "Delete access control keys", PssPermissionCategory.SETTINGS ),

	RFID_SETTINGS_VIEW( 2183, "View dock controller settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_RFID_SETTINGS, PssPermissionRelationship.VIEW ),
	RFID_SETTINGS_EDIT( 2184, "Edit dock controller settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_RFID_SETTINGS, PssPermissionRelationship.EDIT ),

	/**
	 * Both are REMOVED but keep splitFrom rules on SETTINGS_MANAGE. Keeping the constants keeps
	 * 2030 and 2031 taken, since the duplicate check rejects any reuse.
	 */
	XXX_IVR_SETTINGS_VIEW( 2030, "View ivr page", PssPermissionCategory.REMOVED ),
	XXX_IVR_SETTINGS_EDIT( 2031, "Edit ivr page", PssPermissionCategory.REMOVED ),
	/**
	 * Streaming pages become advanced-only when the streaming licence check fails. The clearance
	 * and streaming server flags also read that same check.
	 */
	STREAMING_SETTINGS_VIEW( 2032, "View streaming page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_STREAMING, PssPermissionRelationship.VIEW ),
	STREAMING_SETTINGS_EDIT( 2033, "Edit streaming page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_STREAMING, PssPermissionRelationship.EDIT ),

	/**
	 * WIFI_PROFILES_VIEW and _EDIT are split from SETTINGS_MANAGE and in turn feed
	 * STREAMING_SERVER_VIEW and _EDIT, VIEW to VIEW and EDIT to EDIT.
	 */
	WIFI_PROFILES_VIEW( 2034, "View wifi profiles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_WIFI_PROFILES, PssPermissionRelationship.VIEW ),
	WIFI_PROFILES_EDIT( 2035, "Edit wifi profiles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_WIFI_PROFILES, PssPermissionRelationship.EDIT ),

	BANDWIDTH_RULES_VIEW( 2036, "View bandwidth rules page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_BANDWIDTH_RULES, PssPermissionRelationship.VIEW ),
	BANDWIDTH_RULES_EDIT( 2037, "Edit bandwidth rules page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_BANDWIDTH_RULES, PssPermissionRelationship.EDIT ),

	/**
	 * Auto-fetch pages are the split sources for the configuration replication pages.
	 */
	AUTO_FETCH_SETTINGS_VIEW( 2038, "View auto-fetch page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUTO_FETCH, PssPermissionRelationship.VIEW ),
	AUTO_FETCH_SETTINGS_EDIT( 2039, "Edit auto-fetch page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUTO_FETCH, PssPermissionRelationship.EDIT ),

	CONFIGURATION_REPLICATION_SETTINGS_VIEW( 2094, "View configuration replication page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CONFIGURATION_REPLICATION, PssPermissionRelationship.VIEW ),
	CONFIGURATION_REPLICATION_SETTINGS_EDIT( 2095, "Edit configuration replication page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CONFIGURATION_REPLICATION, PssPermissionRelationship.EDIT ),

	SITE_MANAGER_SETTINGS_VIEW( 2040, "View site manager page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SITE_MANAGER, PssPermissionRelationship.VIEW ),
	SITE_MANAGER_SETTINGS_EDIT( 2041, "Edit site manager page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SITE_MANAGER, PssPermissionRelationship.EDIT ),

	/**
	 * Clearance pages are advanced-only if either the clearance or the streaming check fails. With
	 * clearance licensed but streaming not, the expression is false || true, which is true.
	 */
	CLEARANCE_SETTINGS_VIEW( 2042, "View clearance page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CLEARANCE, PssPermissionRelationship.VIEW ),
	CLEARANCE_SETTINGS_EDIT( 2043, "Edit clearance page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CLEARANCE, PssPermissionRelationship.EDIT ),

	DELETION_POLICY_VIEW( 2044, "View deletion policy page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DELETION_POLICY, PssPermissionRelationship.VIEW ),
	DELETION_POLICY_EDIT( 2045, "Edit deletion policy page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_DELETION_POLICY, PssPermissionRelationship.EDIT ),

	/**
	 * Sharing policy pages are split from SETTINGS_MANAGE late in the static block. Position in
	 * the table matters only to getAutoGrantPermissionMap and getLatestAutoGrantPermissionId.
	 */
	SHARING_POLICY_VIEW( 2086, "View sharing policy page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SHARING_POLICY, PssPermissionRelationship.VIEW ),
	SHARING_POLICY_EDIT( 2087, "Edit sharing policy page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SHARING_POLICY, PssPermissionRelationship.EDIT ),

	INCIDENT_EXPORTS_SETTINGS_VIEW( 2046, "View incident exports page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_INCIDENT_EXPORTS, PssPermissionRelationship.VIEW ),
	INCIDENT_EXPORTS_SETTINGS_EDIT( 2047, "Edit incident exports page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_INCIDENT_EXPORTS, PssPermissionRelationship.EDIT ),

	FILE_EXPORTS_SETTINGS_VIEW( 2048, "View file exports page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_FILE_EXPORTS, PssPermissionRelationship.VIEW ),
	FILE_EXPORTS_SETTINGS_EDIT( 2049, "Edit file exports page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_FILE_EXPORTS, PssPermissionRelationship.EDIT ),

	/**
	 * setVisibilityBasedOnLicensedFeatures assigns these twice: first from the media fields check
	 * alone, later from incidents and media fields together. The later assignment is the value
	 * that remains.
	 */
	AUTO_INCIDENT_CREATION_SETTINGS_VIEW( 2107, "View auto incident creation page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUTO_INCIDENT_CREATION, PssPermissionRelationship.VIEW ),
	AUTO_INCIDENT_CREATION_SETTINGS_EDIT( 2108, "Edit auto incident creation page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUTO_INCIDENT_CREATION, PssPermissionRelationship.EDIT ),

	PASSWORD_COMPLEXITY_VIEW( 2050, "View password complexity page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_PASSWORD_COMPLEXITY, PssPermissionRelationship.VIEW ),
	PASSWORD_COMPLEXITY_EDIT( 2051, "Edit password complexity page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_PASSWORD_COMPLEXITY, PssPermissionRelationship.EDIT ),

	REPORTS_SETTINGS_VIEW( 2052, "View reports page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_REPORTS, PssPermissionRelationship.VIEW ),
	REPORTS_SETTINGS_EDIT( 2053, "Edit reports page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_REPORTS, PssPermissionRelationship.EDIT ),

	USER_DEFINED_FIELDS_CONFIG_VIEW( 2054, "View user-defined fields page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_USER_DEFINED_FIELDS, PssPermissionRelationship.VIEW ),
	USER_DEFINED_FIELDS_CONFIG_EDIT( 2055, "Edit user-defined fields page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_USER_DEFINED_FIELDS, PssPermissionRelationship.EDIT ),

	STORAGE_CONFIG_VIEW( 2056, "View storage page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_STORAGE, PssPermissionRelationship.VIEW ),
	STORAGE_CONFIG_EDIT( 2057, "Edit storage page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_STORAGE, PssPermissionRelationship.EDIT ),

	WEB_SERVER_SETTINGS_VIEW( 2058, "View web server page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_WEB_SERVER, PssPermissionRelationship.VIEW ),
	WEB_SERVER_SETTINGS_EDIT( 2059, "Edit web server page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_WEB_SERVER, PssPermissionRelationship.EDIT ),

	BACKUPS_SETTINGS_VIEW( 2060, "View backups page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_BACKUPS, PssPermissionRelationship.VIEW ),
	BACKUPS_SETTINGS_EDIT( 2061, "Edit backups page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_BACKUPS, PssPermissionRelationship.EDIT ),
	/**
	 * Immediate backup has neither an action nor a rule, so BACKUPS_SETTINGS_EDIT holders never
	 * satisfy a predicate for it.
	 */
	BACKUPS_SETTINGS_INITIATE( 2079, "Initiate immediate database backup", PssPermissionCategory.SETTINGS ),

	/**
	 * LICENCES_VIEW is split from SETTINGS_MANAGE and feeds
	 * DASHBOARD_NOTIFICATION_LICENCE_WARNING. That in turn is one source for
	 * DASHBOARD_NOTIFICATION_LICENCE_BREACH, giving a chain of three rules starting at
	 * SETTINGS_MANAGE.
	 */
	LICENCES_VIEW( 2062, "View licences page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_LICENCES, PssPermissionRelationship.VIEW ),
	LICENCES_EDIT( 2063, "Edit licences page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_LICENCES, PssPermissionRelationship.EDIT ),

	/**
	 * These two SETTINGS-category pages are set advanced-only by their own lines in the assisted
	 * redaction block. The COMPUTER_ANALYSIS category sweep does not reach them.
	 */
	COMPUTER_ANALYSIS_SETTINGS_VIEW( 2080, "View computer analysis page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_COMPUTER_ANALYSIS, PssPermissionRelationship.VIEW ),
	COMPUTER_ANALYSIS_SETTINGS_EDIT( 2081, "Edit computer analysis page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_COMPUTER_ANALYSIS, PssPermissionRelationship.EDIT ),

	/**
	 * Import profile pages and their import and export permissions become advanced-only when the
	 * asset import check fails. The whole ASSET_MANAGEMENT category is swept by the same check.
	 */
	IMPORT_PROFILE_VIEW( 2082, "View import profile page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_IMPORT_PROFILES, PssPermissionRelationship.VIEW ),
	IMPORT_PROFILE_EDIT( 2083, "Edit import profile page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_IMPORT_PROFILES, PssPermissionRelationship.EDIT ),
	IMPORT_PROFILE_EXPORT( 2084, "Export import profile", PssPermissionCategory.SETTINGS ),
	IMPORT_PROFILE_IMPORT( 2085, "Import import profile", PssPermissionCategory.SETTINGS ),

	/**
	 * Number 5134 follows the 51xx incident numbers, yet the category is SETTINGS. Filtering,
	 * sweeps and getDisplayOrder all go by category, never by number range.
	 */
	EDIT_RATF_SETTINGS( 5134, "Edit Record-After-The-Fact settings", PssPermissionCategory.SETTINGS ),

	/**
	 * Streaming server pages are advanced-only when either streaming or devices is unlicensed.
	 */
	STREAMING_SERVER_VIEW( 2088, "View streaming server page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_STREAMING_SERVER, PssPermissionRelationship.VIEW ),
	STREAMING_SERVER_EDIT( 2089, "Edit streaming server page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_STREAMING_SERVER, PssPermissionRelationship.EDIT ),

	EMAIL_PROPERTIES_VIEW( 2098, "View email properties page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_EMAIL_PROPERTIES, PssPermissionRelationship.VIEW ),
	EMAIL_PROPERTIES_EDIT( 2099, "Edit email properties page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_EMAIL_PROPERTIES, PssPermissionRelationship.EDIT ),

	/**
	 * Most of these single permissions split from SETTINGS_MANAGE. GRID_STATUS_VIEW instead splits
	 * from SETTINGS_MANAGE_ADVANCED, and SYSTEM_STATUS_VIEW passes when either of those two is
	 * held.
	 */
	SERVER_RESTART( 2065, "Edit server controls page", PssPermissionCategory.SETTINGS ),
	/**
	 * SYSTEM_STATUS_VIEW also feeds DASHBOARD_NOTIFICATION_APPLICATION_WARNING, so SETTINGS_MANAGE
	 * reaches that notification in two steps.
	 */
	SYSTEM_STATUS_VIEW( 2068, "View system status and warnings", PssPermissionCategory.SETTINGS ),
	DATABASE_EXPORT( 2069, "Export database", PssPermissionCategory.SETTINGS ),
	PLATFORM_CHANGE_REQUEST_SUBMIT( 2070, "Allow platform change requests", PssPermissionCategory.SETTINGS ),
	GRID_STATUS_VIEW( 2071, "View grid status", PssPermissionCategory.SETTINGS ),
	/**
	 * UI_SETTINGS_EDIT and LOGIN_MODE_EDIT have no action pair and are split from SETTINGS_MANAGE.
	 */
	UI_SETTINGS_EDIT( 2072, "View swing UI config tab", PssPermissionCategory.SETTINGS ),
	LOGIN_MODE_EDIT( 2073, "View swing UI login mode tab", PssPermissionCategory.SETTINGS ),
	ABOUT_LEGAL_VIEW( 2074, "View about page", PssPermissionCategory.SETTINGS ),

	AUTHENTICATION_SETTINGS_VIEW( 2090, "View Single Sign-on page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUTHENTICATION, PssPermissionRelationship.VIEW ),
	AUTHENTICATION_SETTINGS_EDIT( 2091, "Edit Single Sign-on page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AUTHENTICATION, PssPermissionRelationship.EDIT ),

	PLAYBACK_POLICY_SETTINGS_VIEW( 2096, "View Playback Policy page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_PLAYBACK_POLICY, PssPermissionRelationship.VIEW ),
	PLAYBACK_POLICY_SETTINGS_EDIT( 2097, "Edit Playback Policy page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_PLAYBACK_POLICY, PssPermissionRelationship.EDIT ),

	CC_CONFIG_SETTINGS_VIEW( 2100, "View CC Settings config page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CC_CONFIG, PssPermissionRelationship.VIEW ),
	CC_CONFIG_SETTINGS_EDIT( 2101, "Edit CC Settings config page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CC_CONFIG, PssPermissionRelationship.EDIT ),

	/**
	 * Mobile app settings derive from the device settings pages, not directly from
	 * SETTINGS_MANAGE.
	 */
	MOBILE_APP_SETTINGS_VIEW( 2102, "View Mobile App Settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MOBILE_APP_SETTINGS, PssPermissionRelationship.VIEW ),
	MOBILE_APP_SETTINGS_EDIT( 2103, "Edit Mobile App Settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MOBILE_APP_SETTINGS, PssPermissionRelationship.EDIT ),

	API_KEY_MANAGEMENT_VIEW( 2104, "View API key management page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_API_KEY_MANAGEMENT, PssPermissionRelationship.VIEW ),
	API_KEY_MANAGEMENT_EDIT( 2105, "Edit API key management page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_API_KEY_MANAGEMENT, PssPermissionRelationship.EDIT ),

	/**
	 * AI redaction settings, and the AI redact clip permissions further down, have no auto-grant
	 * rule and no licence-driven flag.
	 */
	AI_REDACTION_SETTINGS_VIEW( 2162, "View AI Redaction Settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AI_REDACTION_SETTINGS, PssPermissionRelationship.VIEW ),
	AI_REDACTION_SETTINGS_EDIT( 2163, "Edit AI Redaction Settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_AI_REDACTION_SETTINGS, PssPermissionRelationship.EDIT ),
	
	/**
	 * Cryptography pages become advanced-only when the FIPS licence check fails.
	 */
	CRYPTOGRAPHY_SETTINGS_VIEW( 2140, "View Cryptography settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CRYPTOGRAPHY, PssPermissionRelationship.VIEW ),
	CRYPTOGRAPHY_SETTINGS_EDIT( 2141, "Edit Cryptography settings page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CRYPTOGRAPHY, PssPermissionRelationship.EDIT ),
	
	/**
	 * These use the API_KEY_BEARER_SETTINGS action rather than an ADMIN_PAGE_ one. The uniqueness
	 * check only requires that the triple is new. Both become advanced-only when the bearer
	 * authentication check fails.
	 */
	API_KEY_BEARER_SETTINGS_VIEW( 2142, "View API key bearer settings", PssPermissionCategory.SETTINGS, PssPermissionAction.API_KEY_BEARER_SETTINGS, PssPermissionRelationship.VIEW ),
	API_KEY_BEARER_SETTINGS_EDIT( 2143, "Edit API key bearer settings", PssPermissionCategory.SETTINGS, PssPermissionAction.API_KEY_BEARER_SETTINGS, PssPermissionRelationship.EDIT ),

	IMPORT_EXPORT_CONFIG_VIEW( 2118, "View Import/Export Config page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_IMPORT_EXPORT_CONFIG, PssPermissionRelationship.VIEW ),	
	IMPORT_EXPORT_CONFIG_EDIT( 2119, "Edit Import/Export Config page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_IMPORT_EXPORT_CONFIG, PssPermissionRelationship.EDIT ),
	/**
	 * Global config import and export are standalone SETTINGS permissions with no action pair and
	 * no rule.
	 */
	IMPORT_EXPORT_CONFIG_IMPORT( 2120, "Import global configs", PssPermissionCategory.SETTINGS ),
	IMPORT_EXPORT_CONFIG_EXPORT( 2121, "Export global configs", PssPermissionCategory.SETTINGS ),

	TWO_FACTOR_AUTHENTICATION_SETTINGS_VIEW( 2122, "View Two Factor Authentication page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_TWO_FACTOR_AUTHENTICATION_SETTINGS, PssPermissionRelationship.VIEW ),
	TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT( 2123, "Edit Two Factor Authentication page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_TWO_FACTOR_AUTHENTICATION_SETTINGS, PssPermissionRelationship.EDIT ),

	/**
	 * setVisibilityBasedOnLicensedFeatures marks this advanced-only with no licence condition.
	 * NON_RECORDER_ADMIN_PERMISSIONS removes it from getAdminPermissions.
	 */
	WIFI_PASSWORD_VIEW( 2106, "View WiFi passwords",PssPermissionCategory.SETTINGS ),

	// Auditing Permissions
	AUDIT_VIEW_ALL( 19, "View auditing information", PssPermissionCategory.AUDIT ),
	/**
	 * The three AUDIT permissions have no auto-grant rules and no licence-driven flag.
	 */
	DOWNLOAD_SYSTEM_LOG( 20, "Download system log", PssPermissionCategory.AUDIT ),
	DOWNLOAD_PDF_LOG( 21, "Download PDF audit log", PssPermissionCategory.AUDIT ),

	// Device Permissions
	RECORDER_OPERATE( 29, "Operate device", PssPermissionCategory.DEVICE ),
	/**
	 * VEHICLE_OPERATE is declared among device permissions but its category is VEHICLE. It maps to
	 * null in PERMISSION_FOR_ADMIN_GRANT and is removed from getAdminPermissions.
	 */
	VEHICLE_OPERATE( 1557, "Operate vehicle", PssPermissionCategory.VEHICLE ),
	/**
	 * RECORDER_TOUCH_ASSIGN is the split source for RECORDER_TOUCH_ASSIGN_MULTI and
	 * RECORDER_TOUCH_ASSIGN_ALLOCATED; _ALL and _ALLOCATE_NEW_DEVICE have no rule. All five
	 * touch-assign permissions are in NON_RECORDER_ADMIN_PERMISSIONS.
	 */
	RECORDER_TOUCH_ASSIGN( 30, "Assign device using RFID touch assign", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	RECORDER_TOUCH_ASSIGN_MULTI( 36, "Assign multiple devices using RFID touch assign", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	RECORDER_TOUCH_ASSIGN_ALL( 39, "Assign all available devices using RFID touch assign", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	RECORDER_TOUCH_ASSIGN_ALLOCATED(1431, "Assign allocated device using RFID touch assign", PssPermissionCategory.DEVICE_ASSIGNMENT),
	RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE(1432, "Assign and allocate device using RFID touch assign", PssPermissionCategory.DEVICE_ASSIGNMENT),

	/**
	 * RECORDER_CONFIGURE_CUSTOM_STATUS is the split source for seven finer device permissions:
	 * name, set and clear service required, auto upgrade, IP, touch assign and force unassign.
	 */
	RECORDER_CONFIGURE_CUSTOM_STATUS( 15, "Change device custom status", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_CONFIGURE_NAME( 2110, "Change device name", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_CONFIGURE_AUTO_UPGRADE( 2112, "Change auto upgrade", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_CONFIGURE_IP( 2113, "Change static ip", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_CONFIGURE_TOUCH_ASSIGN( 2114, "Change touch assign", PssPermissionCategory.DEVICE_MANAGEMENT ),
	/**
	 * Force unassign is in DEVICE_ASSIGNMENT although its source is a DEVICE_MANAGEMENT
	 * permission. Rules ignore category.
	 */
	RECORDER_CONFIGURE_FORCE_UNASSIGN( 2115, "Change force unassign", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	RECORDER_SET_SERVICE_REQUIRED( 2124, "Set service required status", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_CLEAR_SERVICE_REQUIRED( 2125, "Clear service required status", PssPermissionCategory.DEVICE_MANAGEMENT ),

	/**
	 * Holding RECORDER_RESET satisfies the split rule for RECORDER_CONFIGURE_WITH_QR_CODE.
	 */
	RECORDER_RESET( 16, "Factory reset devices", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_UPGRADE_FIRMWARE( 17, "Apply device firmware upgrades", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_OFFLOAD_FROM_UNVERIFIED_DEVICE( 22, "Offload footage from unverified device", PssPermissionCategory.DEVICE_MANAGEMENT ),
	
	/**
	 * Although REMOVED, this keeps a splitFrom rule on SETTINGS_MANAGE.
	 */
	XXX_DEVICE_CREATE_CONFIG_FILE( 2064, "Create device config file", PssPermissionCategory.REMOVED ),
	RECORDER_CONFIGURE_WITH_QR_CODE( 1001, "Configure device with qr code", PssPermissionCategory.DEVICE_MANAGEMENT ),
	RECORDER_PRE_ASSIGN( 1002, "Pre-assign device", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	/**
	 * DEVICE_AUDIT_LOGS_DOWNLOAD is split from SETTINGS_MANAGE. It is itself the source for
	 * VEHICLE_AUDIT_LOGS_DOWNLOAD and DEVICE_REQUEST_STATE_CAPTURE.
	 */
	DEVICE_AUDIT_LOGS_DOWNLOAD(1003, "Download device audit logs", PssPermissionCategory.DEVICE),
	
	/**
	 * User import tool pages become advanced-only when that tool's licence check fails.
	 */
	USER_IMPORT_TOOL_SETTINGS_VIEW( 2116, "View User Import Tool Settings page and run User Import Tool", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_USER_IMPORT_TOOL_SETTINGS, PssPermissionRelationship.VIEW ),
	USER_IMPORT_TOOL_SETTINGS_EDIT( 2117, "Edit User Import Tool Settings page and run User Import Tool", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_USER_IMPORT_TOOL_SETTINGS, PssPermissionRelationship.EDIT ),	
	
	/**
	 * SEE_DEVICE uses the USER, SUPERVISED and ANY relationships, while media permissions use
	 * OWNED and SHARED. RECORDER_VIEW_OWN is the split source for RECORDER_VIEW_ON_DASHBOARD_OWN.
	 */
	RECORDER_VIEW_OWN( 700, "See devices assigned to me", PssPermissionCategory.DEVICE, PssPermissionAction.SEE_DEVICE, PssPermissionRelationship.USER ),
	/**
	 * RECORDER_VIEW_SUPERVISED and RECORDER_VIEW_LIVE_ALL refer to each other: the live-all rule
	 * accepts this or RECORDER_VIEW_ALL_ASSIGNED, and this one is split from live-all. A set
	 * holding only RECORDER_VIEW_ALL_ASSIGNED passes the live-all predicate. It passes this
	 * predicate only once live-all has been added to the set being tested.
	 */
	RECORDER_VIEW_SUPERVISED( 701, "See devices assigned to users supervised by me", PssPermissionCategory.DEVICE, PssPermissionAction.SEE_DEVICE, PssPermissionRelationship.SUPERVISED ),
	RECORDER_VIEW_ALL_ASSIGNED( 702, "See devices assigned to any user", PssPermissionCategory.DEVICE, PssPermissionAction.SEE_DEVICE, PssPermissionRelationship.ANY ),
	/**
	 * Unassigned, remote and forgotten device views have no action. Remote and forgotten are split
	 * sources for the matching vehicle permissions.
	 */
	RECORDER_VIEW_UNASSIGNED( 703, "See unassigned devices", PssPermissionCategory.DEVICE ),
	RECORDER_VIEW_REMOTE( 705, "See remote devices", PssPermissionCategory.DEVICE ),
	RECORDER_VIEW_FORGOTTEN( 706, "See forgotten devices", PssPermissionCategory.DEVICE ),

	RECORDER_RETURN_OWN( 710, "Return devices assigned to me", PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionAction.RETURN_DEVICE, PssPermissionRelationship.USER ),
	RECORDER_RETURN_SUPERVISED( 711, "Return devices assigned to users supervised by me", PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionAction.RETURN_DEVICE, PssPermissionRelationship.SUPERVISED ),
	RECORDER_RETURN_ALL( 713, "Return any device", PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionAction.RETURN_DEVICE, PssPermissionRelationship.ANY ),

	/**
	 * Any of the three ASSIGN_DEVICE permissions satisfies both the single and the permanent
	 * manual-assign rules.
	 */
	RECORDER_ASSIGN_OWN( 720, "Assign devices to myself", PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionAction.ASSIGN_DEVICE, PssPermissionRelationship.USER ),
	RECORDER_ASSIGN_SUPERVISED( 721, "Assign devices to users supervised by me", PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionAction.ASSIGN_DEVICE, PssPermissionRelationship.SUPERVISED ),
	RECORDER_ASSIGN_ALL( 723, "Assign devices to any user", PssPermissionCategory.DEVICE_ASSIGNMENT, PssPermissionAction.ASSIGN_DEVICE, PssPermissionRelationship.ANY ),
	RECORDER_SELECT_DEVICE_PROFILE( 730, "Select device profile when assigning", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	
	/**
	 * RECORDER_DELETE is the split source for VEHICLE_DELETE.
	 */
	RECORDER_DELETE( 731, "Forget device", PssPermissionCategory.DEVICE ),
	/**
	 * RECORDER_BULK_EDIT is the split source for both DOCK_CONTROLLERS_BULK_EDIT and
	 * VEHICLE_BULK_EDIT.
	 */
	RECORDER_BULK_EDIT( 740, "Bulk edit devices", PssPermissionCategory.DEVICE ),

	/**
	 * Numbers 751, 752 and 750 do not follow the USER, SUPERVISED, ANY order. That has no effect,
	 * because getDisplayOrder ranks action permissions by ordinals only. RECORDER_VIEW_LIVE_OWNED
	 * is split from RECORDER_VIEW_LIVE_ALL.
	 */
	RECORDER_VIEW_LIVE_OWNED( 751, "View devices assigned to me live", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.LIVE_VIEW, PssPermissionRelationship.USER ),
	RECORDER_VIEW_LIVE_SUPERVISED( 752, "View devices supervised by me live", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.LIVE_VIEW, PssPermissionRelationship.SUPERVISED ),
	RECORDER_VIEW_LIVE_ALL( 750, "View any device live", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.LIVE_VIEW, PssPermissionRelationship.ANY ),
	/**
	 * RTSP views become advanced-only when the ONVIF authentication check fails, and all three are
	 * removed from getAdminPermissions.
	 */
	RECORDER_VIEW_RTSP_OWNED( 755, "View RTSP streams from cameras assigned to me", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.RTSP_VIEW, PssPermissionRelationship.USER ),
	RECORDER_VIEW_RTSP_SUPERVISED( 756, "View RTSP streams from cameras supervised by me", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.RTSP_VIEW, PssPermissionRelationship.SUPERVISED ),
	RECORDER_VIEW_RTSP_ALL( 757, "View any RTSP stream", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.RTSP_VIEW, PssPermissionRelationship.ANY ),

	/**
	 * Two-way audio permissions have no auto-grant rule.
	 */
	RECORDER_VIEW_LIVE_TWO_WAY_AUDIO_OWNED( 753, "Allow two way audio with devices assigned to me", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.TWO_WAY_AUDIO, PssPermissionRelationship.USER ),
	RECORDER_VIEW_LIVE_TWO_WAY_AUDIO_SUPERVISED( 754, "Allow two way audio with devices assigned to users supervised by me", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.TWO_WAY_AUDIO, PssPermissionRelationship.SUPERVISED ),
	RECORDER_VIEW_LIVE_TWO_WAY_AUDIO_ALL( 758, "Allow two way audio with any device", PssPermissionCategory.DEVICE_STREAMING, PssPermissionAction.TWO_WAY_AUDIO, PssPermissionRelationship.ANY ),

	/**
	 * Dashboard viewing exists only with USER and SUPERVISED relationships, and only the USER one
	 * has a rule.
	 */
	RECORDER_VIEW_ON_DASHBOARD_OWN( 770, "View devices assigned to me on the dashboard", PssPermissionCategory.DEVICE, PssPermissionAction.VIEW_ON_DASHBOARD, PssPermissionRelationship.USER ),
	RECORDER_VIEW_ON_DASHBOARD_SUPERVISED( 771, "View devices assigned to users supervised by me on the dashboard", PssPermissionCategory.DEVICE, PssPermissionAction.VIEW_ON_DASHBOARD, PssPermissionRelationship.SUPERVISED ),
	
	RECORDER_MANUAL_ASSIGN_SINGLE( 1435, "Manually assign a device for single use", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	RECORDER_MANUAL_ASSIGN_PERMANENT( 1436, "Manually assign a device for permanent use", PssPermissionCategory.DEVICE_ASSIGNMENT ),
	/**
	 * Manual allocation has no rule, unlike the single and permanent manual-assign permissions
	 * above it.
	 */
	RECORDER_MANUAL_ASSIGN_ALLOCATE( 1437, "Manually allocate a device", PssPermissionCategory.DEVICE_ASSIGNMENT),
	
	RECORDER_REMOTE_RECORD_OWNED(1586, "Remote record devices assigned to me", PssPermissionCategory.DEVICE, PssPermissionAction.REMOTE_RECORD, PssPermissionRelationship.USER),
	RECORDER_REMOTE_RECORD_SUPERVISED(1587, "Remote record devices supervised by me", PssPermissionCategory.DEVICE, PssPermissionAction.REMOTE_RECORD, PssPermissionRelationship.SUPERVISED),
	RECORDER_REMOTE_RECORD_ALL(1588, "Remote record any device", PssPermissionCategory.DEVICE, PssPermissionAction.REMOTE_RECORD, PssPermissionRelationship.ANY),

	/**
	 * DEVICE_PROFILE_EXPORT and _IMPORT are the split sources for the matching vehicle network
	 * profile export and import permissions.
	 */
	DEVICE_PROFILE_EXPORT( 780, "Device profile export profile", PssPermissionCategory.SETTINGS ),
	DEVICE_PROFILE_IMPORT( 781, "Device profile import profile", PssPermissionCategory.SETTINGS ),
	WIFI_PROFILE_EXPORT( 782, "Wifi profile export profile", PssPermissionCategory.SETTINGS ),
	WIFI_PROFILE_IMPORT( 783, "Wifi profile import profile", PssPermissionCategory.SETTINGS ),
	
	/**
	 * Vehicle network profile pages split from DEVICE_PROFILES_VIEW and _EDIT.
	 */
	VEHICLE_NETWORK_PROFILES_VIEW( 784, "View vehicle network profiles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VEHICLE_NETWORK_PROFILES, PssPermissionRelationship.VIEW ),
	VEHICLE_NETWORK_PROFILES_EDIT( 785, "Edit vehicle network profiles page", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VEHICLE_NETWORK_PROFILES, PssPermissionRelationship.EDIT ),
	VEHICLE_NETWORK_PROFILE_EXPORT( 786, "Vehicle network profile export profile", PssPermissionCategory.SETTINGS ),
	VEHICLE_NETWORK_PROFILE_IMPORT( 787, "Vehicle network profile import profile", PssPermissionCategory.SETTINGS ),
	
	// Webstream permissions
	XXX_WEBSTREAM_CREATE_DELETE( 51, "Vault - Request and WebStreams", PssPermissionCategory.REMOVED ),
	/**
	 * The WebStream permissions are all REMOVED and have no auto-grant rule.
	 */
	XXX_WEBSTREAM_LIST_IN_SCOPE( 52, "Vault - Manage WebStreams by other users.", PssPermissionCategory.REMOVED ),
	XXX_WEBSTREAM_UPLOAD( 54, "Vault - Upload a WebStream to the vault", PssPermissionCategory.REMOVED ),
	// Admin Permission
	XXX_USER_CONFIGURE_VAULT( 53, "Vault - Manage other Vault users", PssPermissionCategory.REMOVED ),

	// Video permissions
	VIDEO_ACCESS_OWNED( 100, "Access for videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.OWNED ),
	/**
	 * Each VIDEO_ACCESS_ relationship except ANY is the split source for the matching VIDEO_LIST_
	 * permission, and any of the four satisfies VIDEO_SEARCH. ACCESS_SHARED also feeds the
	 * dashboard share notification. ACCESS_OWNED feeds the ownership and download notifications.
	 */
	VIDEO_ACCESS_SHARED( 101, "Access for videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.SHARED ),
	VIDEO_ACCESS_SUPERVISED( 102, "Access for videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.SUPERVISED ),
	VIDEO_ACCESS_ALL( 103, "Access all videos", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS, PssPermissionRelationship.ANY ),

	/**
	 * There is no ANY list variant. The three list permissions map to their ACCESS counterparts in
	 * PERMISSION_FOR_ADMIN_GRANT, the same pairs their splitFrom rules use. Each also satisfies
	 * the addIfAny rules for the large, gallery, list and map view modes.
	 */
	VIDEO_LIST_OWNED( 105, "List videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.LIST, PssPermissionRelationship.OWNED ),
	VIDEO_LIST_SHARED( 106, "List videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.LIST, PssPermissionRelationship.SHARED ),
	VIDEO_LIST_SUPERVISED( 107, "List videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.LIST, PssPermissionRelationship.SUPERVISED ),

	VIDEO_ACCESS_DELETED_OWNED( 110, "Access deleted videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.OWNED ),
	VIDEO_ACCESS_DELETED_SHARED( 111, "Access deleted videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SHARED ),
	VIDEO_ACCESS_DELETED_SUPERVISED( 112, "Access deleted videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SUPERVISED ),
	VIDEO_ACCESS_DELETED_ALL( 113, "Access all deleted videos", PssPermissionCategory.VIDEO, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.ANY ),

	/**
	 * Any VIDEO_PLAY_ or INCIDENT_PLAY_CLIPS_ permission grants both VIDEO_CONTROL_QUALITY and
	 * VIDEO_TAKE_SCREENSHOT, through two addIfAny rules with the same eight sources.
	 */
	VIDEO_PLAY_OWNED( 120, "Play videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.OWNED ),
	VIDEO_PLAY_SHARED( 121, "Play video shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.SHARED ),
	VIDEO_PLAY_SUPERVISED( 122, "Play video supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.SUPERVISED ),
	VIDEO_PLAY_ALL( 123, "Play any video", PssPermissionCategory.VIDEO, PssPermissionAction.PLAY, PssPermissionRelationship.ANY ),

	VIDEO_CHANGE_OWNER_OWNED( 130, "Change owner of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.OWNED ),
	VIDEO_CHANGE_OWNER_SHARED( 131, "Change owner of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.SHARED ),
	VIDEO_CHANGE_OWNER_SUPERVISED( 132, "Change owner of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.SUPERVISED ),
	VIDEO_CHANGE_OWNER_ALL( 133, "Change owner of any video", PssPermissionCategory.VIDEO, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.ANY ),

	/**
	 * Each VIDEO_SHARE_ relationship is the split source for the VIDEO_VIEW_SHARE_ permission with
	 * the same relationship.
	 */
	VIDEO_SHARE_OWNED( 140, "Share videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.OWNED ),
	VIDEO_SHARE_SHARED( 141, "Share videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.SHARED ),
	VIDEO_SHARE_SUPERVISED( 142, "Share videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.SUPERVISED ),
	VIDEO_SHARE_ALL( 143, "Share any videos", PssPermissionCategory.VIDEO, PssPermissionAction.SHARE, PssPermissionRelationship.ANY ),
	VIDEO_VIEW_SHARE_OWNED( 146, "View video's shared users owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.OWNED ),
	VIDEO_VIEW_SHARE_SHARED( 147, "View video's shared users shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.SHARED ),
	VIDEO_VIEW_SHARE_SUPERVISED( 148, "View video's shared users supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.SUPERVISED ),
	VIDEO_VIEW_SHARE_ALL( 149, "View video's shared users", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.ANY ),

	VIDEO_DELETE_OWNED( 150, "Delete videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.OWNED ),
	VIDEO_DELETE_SHARED( 151, "Delete videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.SHARED ),
	VIDEO_DELETE_SUPERVISED( 152, "Delete videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED ),
	VIDEO_DELETE_ALL( 153, "Delete any video", PssPermissionCategory.VIDEO, PssPermissionAction.DELETE, PssPermissionRelationship.ANY ),

	VIDEO_REINSTATE_OWNED( 160, "Reinstate deleted videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.UNDELETE, PssPermissionRelationship.OWNED ),
	VIDEO_REINSTATE_SHARED( 161, "Reinstate deleted videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.UNDELETE, PssPermissionRelationship.SHARED ),
	VIDEO_REINSTATE_SUPERVISED( 162, "Reinstate deleted videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.UNDELETE, PssPermissionRelationship.SUPERVISED ),
	VIDEO_REINSTATE_ALL( 163, "Reinstate any deleted video", PssPermissionCategory.VIDEO, PssPermissionAction.UNDELETE, PssPermissionRelationship.ANY ),

	VIDEO_EXPUNGE_OWNED( 170, "Permanently delete videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.OWNED ),
	VIDEO_EXPUNGE_SHARED( 171, "Permanently delete videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.SHARED ),
	VIDEO_EXPUNGE_SUPERVISED( 172, "Permanently delete videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EXPUNGE_ALL( 173, "Permanently delete any video", PssPermissionCategory.VIDEO, PssPermissionAction.EXPUNGE, PssPermissionRelationship.ANY ),

	VIDEO_RESTRICT_OWNED( 180, "Mark videos owned by me as restricted", PssPermissionCategory.VIDEO, PssPermissionAction.RESTRICT, PssPermissionRelationship.OWNED ),
	VIDEO_RESTRICT_SHARED( 181, "Mark videos shared with me as restricted", PssPermissionCategory.VIDEO, PssPermissionAction.RESTRICT, PssPermissionRelationship.SHARED ),
	VIDEO_RESTRICT_SUPERVISED( 182, "Mark videos supervised by me as restricted", PssPermissionCategory.VIDEO, PssPermissionAction.RESTRICT, PssPermissionRelationship.SUPERVISED ),
	VIDEO_RESTRICT_ALL( 183, "Mark any video as restricted", PssPermissionCategory.VIDEO, PssPermissionAction.RESTRICT, PssPermissionRelationship.ANY ),

	/**
	 * Any of the four add-to-incident permissions satisfies INCIDENT_USE_VIDEO_AS_EVIDENCE. That
	 * permission in turn feeds INCIDENT_USE_RECORDING_AS_EVIDENCE.
	 */
	VIDEO_ADD_TO_INCIDENT_OWNED( 190, "Add videos owned by me to incidents", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.OWNED ),
	VIDEO_ADD_TO_INCIDENT_SHARED( 191, "Add videos shared with me to incidents", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SHARED ),
	VIDEO_ADD_TO_INCIDENT_SUPERVISED( 192, "Add videos supervised by me to incidents", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SUPERVISED ),
	VIDEO_ADD_TO_INCIDENT_ALL( 193, "Add any video to an incident", PssPermissionCategory.VIDEO, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.ANY ),

	VIDEO_VIEW_AUDIT_LOG_OWNED( 200, "View audit logs for videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED ),
	VIDEO_VIEW_AUDIT_LOG_SHARED( 201, "View audit logs for videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SHARED ),
	VIDEO_VIEW_AUDIT_LOG_SUPERVISED( 202, "View audit logs for videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED ),
	VIDEO_VIEW_AUDIT_LOG_ALL( 203, "View audit log for any video", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ANY ),

	/**
	 * The four fetch permissions and VIDEO_FETCH_LARGE_UPLOAD become advanced-only when the
	 * central manager licence check fails.
	 */
	VIDEO_FETCH_OWNED( 210, "Initiate upload from site of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.OWNED ),
	VIDEO_FETCH_SHARED( 211, "Initiate upload from site of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.SHARED ),
	VIDEO_FETCH_SUPERVISED( 212, "Initiate from site upload of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.SUPERVISED ),
	VIDEO_FETCH_ALL( 213, "Initiate upload from site of any video", PssPermissionCategory.VIDEO, PssPermissionAction.FETCH, PssPermissionRelationship.ANY ),

	/**
	 * All four location-view permissions share one description, so COMPARE_NAME returns 0 between
	 * them. Collections.sort is stable, so sorted lists keep them in declaration order.
	 */
	VIDEO_VIEW_LOCATION_OWNED( 214, "View video location", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.OWNED ),
	VIDEO_VIEW_LOCATION_SHARED( 215, "View video location", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.SHARED ),
	VIDEO_VIEW_LOCATION_SUPERVISED( 216, "View video location", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.SUPERVISED ),
	VIDEO_VIEW_LOCATION_ALL( 217, "View video location", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.ANY ),

	VIDEO_SET_LOCATION_OWNED( 220, "Set location of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.SET_LOCATION, PssPermissionRelationship.OWNED ),
	VIDEO_SET_LOCATION_SHARED( 221, "Set location of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.SET_LOCATION, PssPermissionRelationship.SHARED ),
	VIDEO_SET_LOCATION_SUPERVISED( 222, "Set location of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.SET_LOCATION, PssPermissionRelationship.SUPERVISED ),
	VIDEO_SET_LOCATION_ALL( 223, "Set location any video", PssPermissionCategory.VIDEO, PssPermissionAction.SET_LOCATION, PssPermissionRelationship.ANY ),
	
	VIDEO_EDIT_LOCATION_OWNED( 230, "Edit location of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.OWNED ),
	VIDEO_EDIT_LOCATION_SHARED( 231, "Edit location of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.SHARED ),
	VIDEO_EDIT_LOCATION_SUPERVISED( 232, "Edit location of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EDIT_LOCATION_ALL( 233, "Edit location any video", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.ANY ),
	
	/**
	 * Transform permissions use 310 to 313, between the restricted-video and download numbers.
	 * getDisplayOrder ignores that, because they carry an action.
	 */
	VIDEO_EDIT_TRANSFORM_OWNED( 310, "Edit transform of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.OWNED ),
	VIDEO_EDIT_TRANSFORM_SHARED( 311, "Edit transform of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.SHARED ),
	VIDEO_EDIT_TRANSFORM_SUPERVISED( 312, "Edit transform of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EDIT_TRANSFORM_ALL( 313, "Edit transform any video", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TRANSFORM, PssPermissionRelationship.ANY ),

	VIDEO_EDIT_DEVICE_OWNED( 240, "Edit devices of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_DEVICE, PssPermissionRelationship.OWNED ),
	VIDEO_EDIT_DEVICE_SHARED( 241, "Edit devices of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_DEVICE, PssPermissionRelationship.SHARED ),
	VIDEO_EDIT_DEVICE_SUPERVISED( 242, "Edit devices of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_DEVICE, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EDIT_DEVICE_ALL( 243, "Edit the device of any video", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_DEVICE, PssPermissionRelationship.ANY ),
	
	VIDEO_EDIT_OPERATOR_OWNED( 250, "Edit operators of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_OPERATOR, PssPermissionRelationship.OWNED ),
	VIDEO_EDIT_OPERATOR_SHARED( 251, "Edit operators of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_OPERATOR, PssPermissionRelationship.SHARED ),
	VIDEO_EDIT_OPERATOR_SUPERVISED( 252, "Edit operators of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_OPERATOR, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EDIT_OPERATOR_ALL( 253, "Edit the operator of any video", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_OPERATOR, PssPermissionRelationship.ANY ),
	
	VIDEO_EDIT_TIMESTAMPS_OWNED( 260, "Edit start times of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TIMESTAMPS, PssPermissionRelationship.OWNED ),
	VIDEO_EDIT_TIMESTAMPS_SHARED( 261, "Edit start times of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TIMESTAMPS, PssPermissionRelationship.SHARED ),
	VIDEO_EDIT_TIMESTAMPS_SUPERVISED( 262, "Edit start times of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TIMESTAMPS, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EDIT_TIMESTAMPS_ALL( 263, "Edit the start time of any video", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_TIMESTAMPS, PssPermissionRelationship.ANY ),
	
	/**
	 * User-defined field editing becomes advanced-only when the media properties check fails.
	 */
	VIDEO_EDIT_CUSTOM_FIELD_OWNED( 265, "Edit user-defined fields of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELDS, PssPermissionRelationship.OWNED ),
	VIDEO_EDIT_CUSTOM_FIELD_SHARED( 266, "Edit user-defined fields of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELDS, PssPermissionRelationship.SHARED ),
	VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED( 267, "Edit user-defined fields of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELDS, PssPermissionRelationship.SUPERVISED ),
	VIDEO_EDIT_CUSTOM_FIELD_ALL( 268, "Edit the user-defined fields of any video", PssPermissionCategory.VIDEO, PssPermissionAction.EDIT_CUSTOM_FIELDS, PssPermissionRelationship.ANY ),
	
	VIDEO_DOWNLOAD_OWNED( 325, "Download videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.DOWNLOAD, PssPermissionRelationship.OWNED ),
	VIDEO_DOWNLOAD_SHARED( 326, "Download videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.DOWNLOAD, PssPermissionRelationship.SHARED ),
	VIDEO_DOWNLOAD_SUPERVISED( 327, "Download videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.DOWNLOAD, PssPermissionRelationship.SUPERVISED ),
	VIDEO_DOWNLOAD_ALL( 328, "Download any video", PssPermissionCategory.VIDEO, PssPermissionAction.DOWNLOAD, PssPermissionRelationship.ANY ),
	
	VIDEO_VERIFY_OWNED( 330, "Verify videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY, PssPermissionRelationship.OWNED ),
	VIDEO_VERIFY_SHARED( 331, "Verify videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY, PssPermissionRelationship.SHARED ),
	VIDEO_VERIFY_SUPERVISED( 332, "Verify videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY, PssPermissionRelationship.SUPERVISED ),
	VIDEO_VERIFY_ALL( 333, "Verify videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.VERIFY, PssPermissionRelationship.ANY ),
	
	/**
	 * Restricted-video permissions have no action, so within VIDEO they are ordered by display
	 * order: 300, 301, 302, 303, then 303.5 for the download permission (number 307), then 304.
	 */
	VIDEO_LIST_RESTRICTED( 300, "List restricted videos", PssPermissionCategory.VIDEO ),
	VIDEO_PLAY_RESTRICTED( 301, "Play restricted videos", PssPermissionCategory.VIDEO ),
	VIDEO_EDIT_RESTRICTED( 302, "Full control of restricted videos", PssPermissionCategory.VIDEO ),
	VIDEO_VIEW_AUDIT_LOG_RESTRICTED( 303, "Display audit log of restricted videos", PssPermissionCategory.VIDEO ),
	/**
	 * The explicit 303.5 makes getDisplayOrder add 900000 + 30350 = 930350 to the VIDEO base. That
	 * puts it after the 303 entry at 930300 and before 304 at 930400.
	 */
	VIDEO_DOWNLOAD_RESTRICTED( 307, "Download restricted videos", PssPermissionCategory.VIDEO, 303.5 ),
	VIDEO_ADD_TO_INCIDENT_RESTRICTED( 304, "Add restricted videos to incidents", PssPermissionCategory.VIDEO ),

	/**
	 * VIDEO_SEARCH is granted by any video access permission. It is the split source for
	 * VIDEO_SEARCH_BOOKMARKED and one source for each view-mode rule.
	 */
	VIDEO_SEARCH( 305, "Search videos", PssPermissionCategory.VIDEO ),
	VIDEO_SEARCH_SHARED_ONLY( 306, "Search only shared videos", PssPermissionCategory.VIDEO ),
	VIDEO_SEARCH_BOOKMARKED( 308, "Search by bookmarked videos", PssPermissionCategory.VIDEO ),
	/**
	 * VIDEO_IMPORT maps to null in PERMISSION_FOR_ADMIN_GRANT. Unlike the other null-mapped
	 * entries, it is not in NON_RECORDER_ADMIN_PERMISSIONS, so getAdminPermissions keeps it.
	 */
	VIDEO_IMPORT( 14, "Import videos", PssPermissionCategory.VIDEO ),
	VIDEO_FETCH_LARGE_UPLOAD( 28, "Allow large uploads from site", PssPermissionCategory.VIDEO ),
	VIDEO_BULK_EDIT( 270, "Bulk edit videos", PssPermissionCategory.VIDEO ),
	VIDEO_SEARCH_LOCATION( 275, "Search by location", PssPermissionCategory.VIDEO ),
	VIDEO_SEARCH_ADVANCED_FILTER( 285, "Search using advanced filter", PssPermissionCategory.VIDEO ),
	VIDEO_SEARCH_SCHEDULED_DELETION_DATE( 286, "Search by scheduled deletion date", PssPermissionCategory.VIDEO ),
	VIDEO_CONTROL_QUALITY( 290, "Control video quality", PssPermissionCategory.VIDEO ),
	VIDEO_TAKE_SCREENSHOT( 295, "Take screenshot", PssPermissionCategory.VIDEO ),

	VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED(2126, "View scheduled deletion date of videos owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.OWNED),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED(2127, "View scheduled deletion date of videos shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.SHARED),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED(2128, "View scheduled deletion date of videos supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.SUPERVISED),
	VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL(2129, "View scheduled deletion date of any video", PssPermissionCategory.VIDEO, PssPermissionAction.VIEW_SCHEDULED_DELETION_DATE, PssPermissionRelationship.ANY),

	/**
	 * This dashboard permission has no rule and is removed from getAdminPermissions through
	 * NON_RECORDER_ADMIN_PERMISSIONS.
	 */
	VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD(2130, "View videos scheduled to be deleted on the dashboard", PssPermissionCategory.VIDEO),
	/**
	 * The large, gallery and list view modes share one addIfAny source list: VIDEO_SEARCH or any
	 * VIDEO_LIST_ permission. The map view rule registered later uses the same list.
	 */
	VIDEO_LARGE_VIEW( 2131, "View videos in large view mode", PssPermissionCategory.VIDEO),
	VIDEO_GALLERY_VIEW( 2132, "View videos in gallery view mode", PssPermissionCategory.VIDEO),
	VIDEO_LIST_VIEW( 2133, "View videos in list view mode", PssPermissionCategory.VIDEO),
	VIDEO_MAP_VIEW( 2144, "View videos in a map view mode", PssPermissionCategory.VIDEO),
	
	VIDEO_USE_SAVED_SEARCH( 2170, "Use media saved search", PssPermissionCategory.VIDEO),
	VIDEO_CREATE_SAVED_SEARCH( 2171, "Create media saved search", PssPermissionCategory.VIDEO),
	VIDEO_EDIT_SAVED_SEARCH( 2172, "Edit media saved search", PssPermissionCategory.VIDEO),
	VIDEO_DELETE_SAVED_SEARCH( 2173, "Delete media saved search", PssPermissionCategory.VIDEO),

	MEDIA_PREPARATIONS_OWNED(320, "Allow preparations on media owned by me", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARE_MEDIA, PssPermissionRelationship.OWNED),	
	MEDIA_PREPARATIONS_SHARED(321, "Allow preperations on media shared with me", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARE_MEDIA, PssPermissionRelationship.SHARED),	
	MEDIA_PREPARATIONS_SUPERVISED(322, "Allow preperations on media supervised by me", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARE_MEDIA, PssPermissionRelationship.SUPERVISED),	
	MEDIA_PREPARATIONS_ALL(323, "Allow preperations on all media", PssPermissionCategory.VIDEO, PssPermissionAction.PREPARE_MEDIA, PssPermissionRelationship.ANY),
	
	/**
	 * Transcription permissions use the clip relationships NEW, EXISTING and CLONED. The constant
	 * names say DUPLICATE where the relationship is CLONED, and the code goes by the relationship.
	 */
	TRANSCRIPTION_VIEW_NEW(1542, "View transcription on new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.VIEW_TRANSCRIPTION, PssPermissionRelationship.NEW), 
	TRANSCRIPTION_VIEW_EXISTING(1543, "View transcription on existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.VIEW_TRANSCRIPTION, PssPermissionRelationship.EXISTING),
	TRANSCRIPTION_VIEW_DUPLICATE(1544, "View transcription on duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.VIEW_TRANSCRIPTION, PssPermissionRelationship.CLONED),

	TRANSCRIPTION_EDIT_NEW(1545, "Edit transcription on new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_TRANSCRIPTION, PssPermissionRelationship.NEW), 
	TRANSCRIPTION_EDIT_EXISTING(1546, "Edit transcription on existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_TRANSCRIPTION, PssPermissionRelationship.EXISTING), 
	TRANSCRIPTION_EDIT_DUPLICATE(1547, "Edit transcription on duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_TRANSCRIPTION, PssPermissionRelationship.CLONED),
	
	TRANSCRIPTION_IMPORT_NEW(1548, "Import transcription on new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.IMPORT_TRANSCRIPTION, PssPermissionRelationship.NEW), 
	TRANSCRIPTION_IMPORT_EXISTING(1549, "Import transcription on existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.IMPORT_TRANSCRIPTION, PssPermissionRelationship.EXISTING), 
	TRANSCRIPTION_IMPORT_DUPLICATE(1550, "Import transcription on duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.IMPORT_TRANSCRIPTION, PssPermissionRelationship.CLONED),

	/**
	 * The three export variants share one description, so they tie under COMPARE_NAME and keep
	 * declaration order after sorting.
	 */
	TRANSCRIPTION_EXPORT_NEW(1551, "Export transcription", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EXPORT_TRANSCRIPTION, PssPermissionRelationship.NEW), 
	TRANSCRIPTION_EXPORT_EXISTING(1552, "Export transcription", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EXPORT_TRANSCRIPTION, PssPermissionRelationship.EXISTING), 
	TRANSCRIPTION_EXPORT_DUPLICATE(1553, "Export transcription", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EXPORT_TRANSCRIPTION, PssPermissionRelationship.CLONED),

	// Incident permissions
	INCIDENT_CREATE_EMPTY( 405, "Create incident with no footage", PssPermissionCategory.INCIDENT ),
	/**
	 * The trailing 406 and 406.1 replace the numbers 5109 and 5115 in getDisplayOrder. Both
	 * permissions become advanced-only when the nested incident licence check fails.
	 */
	INCIDENT_CREATE_FROM_INCIDENT( 5109, "Create incident from incidents", PssPermissionCategory.INCIDENT, 406 ),
	INCIDENT_ADD_TO_EXISTING_INCIDENT( 5115, "Add incidents to existing incidents", PssPermissionCategory.INCIDENT, 406.1 ),
	/**
	 * The explicit 4000 replaces the number 401 in getDisplayOrder, giving 900000 + 400000 above
	 * the INCIDENT base.
	 */
	INCIDENT_CREATE_CUSTOM_ANON_SHARE( 401, "Externally share incident with custom link", PssPermissionCategory.INCIDENT, 4000 ),

	/**
	 * Each INCIDENT_ACCESS_ relationship except ANY is the split source for the matching
	 * INCIDENT_LIST_, and any of the four satisfies INCIDENT_SEARCH. Combined with
	 * INCIDENT_CREATE_FROM_EVIDENCE, each enables the matching clone permission through addIfAll.
	 */
	INCIDENT_ACCESS_OWNED( 410, "Access incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.OWNED ),
	INCIDENT_ACCESS_SHARED( 411, "Access incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.SHARED ),
	INCIDENT_ACCESS_SUPERVISED( 412, "Access incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_ACCESS_ALL( 413, "Access all incidents", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS, PssPermissionRelationship.ANY ),

	/**
	 * The list permissions pair with INCIDENT_ACCESS_ in PERMISSION_FOR_ADMIN_GRANT and are
	 * removed from getAdminPermissions.
	 */
	INCIDENT_LIST_OWNED( 415, "List incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.LIST, PssPermissionRelationship.OWNED ),
	INCIDENT_LIST_SHARED( 416, "List incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.LIST, PssPermissionRelationship.SHARED ),
	INCIDENT_LIST_SUPERVISED( 417, "List incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.LIST, PssPermissionRelationship.SUPERVISED ),

	INCIDENT_ACCESS_DELETED_OWNED( 420, "Access deleted incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.OWNED ),
	INCIDENT_ACCESS_DELETED_SHARED( 421, "Access deleted incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SHARED ),
	INCIDENT_ACCESS_DELETED_SUPERVISED( 422, "Access deleted incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_ACCESS_DELETED_ALL( 423, "Access any deleted incident", PssPermissionCategory.INCIDENT, PssPermissionAction.ACCESS_DELETED, PssPermissionRelationship.ANY ),

	INCIDENT_CHANGE_OWNER_OWNED( 430, "Change owner of incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.OWNED ),
	INCIDENT_CHANGE_OWNER_SHARED( 431, "Change owner of incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.SHARED ),
	INCIDENT_CHANGE_OWNER_SUPERVISED( 432, "Change owner of incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_CHANGE_OWNER_ALL( 433, "Change owner of any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.CHANGE_OWNER, PssPermissionRelationship.ANY ),
	
	/**
	 * Each INCIDENT_SHARE_ relationship is the split source for the INCIDENT_VIEW_SHARE_
	 * permission with the same relationship.
	 */
	INCIDENT_SHARE_OWNED( 440, "Share incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.OWNED ),
	INCIDENT_SHARE_SHARED( 441, "Share incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.SHARED ),
	INCIDENT_SHARE_SUPERVISED( 442, "Share incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_SHARE_ALL( 443, "Share any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.SHARE, PssPermissionRelationship.ANY ),
	INCIDENT_VIEW_SHARE_OWNED( 446, "View incident's shared users owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.OWNED ),
	INCIDENT_VIEW_SHARE_SHARED( 447, "View incident's shared users owned with me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.SHARED ),
	INCIDENT_VIEW_SHARE_SUPERVISED( 448, "View incident's shared users owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_VIEW_SHARE_ALL( 449, "View incident's shared users", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_SHARED_USERS, PssPermissionRelationship.ANY ),
	
	INCIDENT_EDIT_OWNED( 450, "Edit incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.OWNED ),
	INCIDENT_EDIT_SHARED( 451, "Edit incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.SHARED ),
	INCIDENT_EDIT_SUPERVISED( 452, "Edit incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_EDIT_ALL( 453, "Edit any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT, PssPermissionRelationship.ANY ),

	INCIDENT_PLAY_CLIPS_OWNED( 470, "Play clips of incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY, PssPermissionRelationship.OWNED ),
	INCIDENT_PLAY_CLIPS_SHARED( 471, "Play clips of incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY, PssPermissionRelationship.SHARED ),
	INCIDENT_PLAY_CLIPS_SUPERVISED( 472, "Play clips of incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_PLAY_CLIPS_ALL( 473, "Play clips of any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.PLAY, PssPermissionRelationship.ANY ),
		
	INCIDENT_EXPORT_OWNED( 490, "Export incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.OWNED ),
	INCIDENT_EXPORT_SHARED( 491, "Export incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.SHARED ),
	INCIDENT_EXPORT_SUPERVISED( 492, "Export incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_EXPORT_ALL( 493, "Export any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.EXPORT, PssPermissionRelationship.ANY ),
	
	/**
	 * Display order 9200 is shared with INCIDENT_CHANGE_EXPORT_PRIORITY, so getDisplayOrder gives
	 * both the same value. The list getters here sort by COMPARE_NAME, not display order.
	 */
	INCIDENT_EXPORT_WITH_DISABLED_PROFILE( 499, "Use disabled export profiles when exporting incidents", PssPermissionCategory.INCIDENT, 9200 ),
	INCIDENT_DELETE_OWNED( 500, "Delete incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.OWNED ),
	INCIDENT_DELETE_SHARED( 501, "Delete incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.SHARED ),
	INCIDENT_DELETE_SUPERVISED( 502, "Delete incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_DELETE_ALL( 503, "Delete any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE, PssPermissionRelationship.ANY ),
	INCIDENT_CHANGE_EXPORT_PRIORITY( 504, "Use high priority check when exporting incidents", PssPermissionCategory.INCIDENT, 9200 ),
	
	INCIDENT_PUSH_OWNED( 530, "Push incidents to centre owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.PUSH, PssPermissionRelationship.OWNED ),
	INCIDENT_PUSH_SHARED( 531, "Push incidents to centre shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.PUSH, PssPermissionRelationship.SHARED ),
	INCIDENT_PUSH_SUPERVISED( 532, "Push incidents to centre supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.PUSH, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_PUSH_ALL( 533, "Push any incident to centre", PssPermissionCategory.INCIDENT, PssPermissionAction.PUSH, PssPermissionRelationship.ANY ),

	/**
	 * Pull permissions take 5110 to 5113, interleaved with INCIDENT_CREATE_FROM_INCIDENT at 5109
	 * and INCIDENT_ADD_TO_EXISTING_INCIDENT at 5115.
	 */
	INCIDENT_PULL_OWNED( 5110, "Pull incidents from site owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.PULL, PssPermissionRelationship.OWNED ),
	INCIDENT_PULL_SHARED( 5111, "Pull incidents from site shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.PULL, PssPermissionRelationship.SHARED ),
	INCIDENT_PULL_SUPERVISED( 5112, "Pull incidents from site supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.PULL, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_PULL_ALL( 5113, "Pull any incident from site", PssPermissionCategory.INCIDENT, PssPermissionAction.PULL, PssPermissionRelationship.ANY ),
	
	INCIDENT_REINSTATE_OWNED( 510, "Reinstate deleted incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.UNDELETE, PssPermissionRelationship.OWNED ),
	INCIDENT_REINSTATE_SHARED( 511, "Reinstate deleted incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.UNDELETE, PssPermissionRelationship.SHARED ),
	INCIDENT_REINSTATE_SUPERVISED( 512, "Reinstate deleted incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.UNDELETE, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_REINSTATE_ALL( 513, "Reinstate any deleted incident", PssPermissionCategory.INCIDENT, PssPermissionAction.UNDELETE, PssPermissionRelationship.ANY ),
	
	INCIDENT_VIEW_AUDIT_LOG_OWNED( 520, "View audit logs for incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED ),
	INCIDENT_VIEW_AUDIT_LOG_SHARED( 521, "View audit logs for incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SHARED ),
	INCIDENT_VIEW_AUDIT_LOG_SUPERVISED( 522, "View audit logs for incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_VIEW_AUDIT_LOG_ALL( 523, "View audit log for any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ANY ),
	
	INCIDENT_ANON_SHARE_OWNED( 540, "Externally share incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.OWNED ),
	INCIDENT_ANON_SHARE_SHARED( 541, "Externally share incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.SHARED ),
	INCIDENT_ANON_SHARE_SUPERVISED( 542, "Externally share incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_ANON_SHARE_ALL( 543, "Externally share any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.ANY ),
	
	/**
	 * Each RESTRICT relationship is the split source for the DERESTRICT permission with the same
	 * relationship.
	 */
	INCIDENT_RESTRICT_OWNED( 550, "Restrict incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.OWNED ),
	INCIDENT_RESTRICT_SHARED( 551, "Restrict incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.SHARED ),
	INCIDENT_RESTRICT_SUPERVISED( 552, "Restrict incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_RESTRICT_ALL( 553, "Restrict any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.RESTRICT, PssPermissionRelationship.ANY ),
	INCIDENT_DERESTRICT_OWNED( 554, "Derestrict incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.OWNED ),
	INCIDENT_DERESTRICT_SHARED( 555, "Derestrict incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.SHARED ),
	INCIDENT_DERESTRICT_SUPERVISED( 556, "Derestrict incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_DERESTRICT_ALL( 557, "Derestrict any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.DERESTRICT, PssPermissionRelationship.ANY ),
	/**
	 * A single permission with no action, separate from the RESTRICT/DERESTRICT matrix, and with
	 * no rule.
	 */
	INCIDENT_LIST_RESTRICTED_ALL( 564, "View any restricted incident", PssPermissionCategory.INCIDENT ),

	INCIDENT_ADD_ATTACHMENT_OWNED(570, "Add attachments to incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.OWNED),
	INCIDENT_ADD_ATTACHMENT_SHARED(571, "Add attachments to incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.SHARED),
	INCIDENT_ADD_ATTACHMENT_SUPERVISED(572, "Add attachments to incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_ADD_ATTACHMENT_ALL(573, "Add attachments to any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_ATTACHMENT, PssPermissionRelationship.ANY),

	INCIDENT_VIEW_ATTACHMENT_OWNED(580, "View attachments to incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_ATTACHMENT, PssPermissionRelationship.OWNED),
	INCIDENT_VIEW_ATTACHMENT_SHARED(581, "View attachments to incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_ATTACHMENT, PssPermissionRelationship.SHARED),
	INCIDENT_VIEW_ATTACHMENT_SUPERVISED(582, "View attachments to incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_ATTACHMENT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_VIEW_ATTACHMENT_ALL(583, "View attachments to any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_ATTACHMENT, PssPermissionRelationship.ANY),

	INCIDENT_DELETE_ATTACHMENT_OWNED(590, "Delete attachment from incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE_ATTACHMENT, PssPermissionRelationship.OWNED),
	INCIDENT_DELETE_ATTACHMENT_SHARED(591, "Delete attachment from incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE_ATTACHMENT, PssPermissionRelationship.SHARED),
	INCIDENT_DELETE_ATTACHMENT_SUPERVISED(592, "Delete attachment from incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE_ATTACHMENT, PssPermissionRelationship.SUPERVISED),
	INCIDENT_DELETE_ATTACHMENT_ALL(593, "Delete attachment from any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.DELETE_ATTACHMENT, PssPermissionRelationship.ANY),

	/**
	 * Cloning needs two permissions at once through addIfAll. For example, a set holding only
	 * INCIDENT_ACCESS_OWNED fails, and adding INCIDENT_CREATE_FROM_EVIDENCE makes the OWNED rule
	 * pass.
	 */
	INCIDENT_CLONE_OWNED(595, "Clone incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.OWNED),
	INCIDENT_CLONE_SHARED(596, "Clone incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.SHARED),
	INCIDENT_CLONE_SUPERVISED(597, "Clone incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.SUPERVISED),
	INCIDENT_CLONE_ALL(598, "Clone any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.CLONE, PssPermissionRelationship.ANY),

	/**
	 * Adding incidents to incidents becomes advanced-only when the nested incident check fails,
	 * along with INCIDENT_CREATE_FROM_INCIDENT and INCIDENT_ADD_TO_EXISTING_INCIDENT.
	 */
	INCIDENT_ADD_TO_INCIDENT_OWNED( 5130, "Add incidents owned by me to other incidents", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.OWNED ),
	INCIDENT_ADD_TO_INCIDENT_SHARED( 5131, "Add incidents shared with me to other incidents", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SHARED ),
	INCIDENT_ADD_TO_INCIDENT_SUPERVISED( 5132, "Add incidents supervised by me to other incidents", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_ADD_TO_INCIDENT_ALL( 5133, "Add any incident to another incident", PssPermissionCategory.INCIDENT, PssPermissionAction.ADD_TO_INCIDENT, PssPermissionRelationship.ANY ),


	INCIDENT_BULK_EDIT( 5100, "Bulk Edit Incidents", PssPermissionCategory.INCIDENT ),
	/**
	 * INCIDENT_SEARCH is ordered by 100 instead of 5101, and is granted by any incident access
	 * permission.
	 */
	INCIDENT_SEARCH( 5101, "Search incidents", PssPermissionCategory.INCIDENT, 100 ),
	INCIDENT_SEARCH_ONLY_SHARED( 5102, "Only search shared incidents", PssPermissionCategory.INCIDENT ),
	INCIDENT_SEARCH_ONLY_EXTERNAL_LINK( 5103, "Only search incidents with external link", PssPermissionCategory.INCIDENT ),
	INCIDENT_SEARCH_ADVANCED_FILTER( 5104, "Search using advanced filter", PssPermissionCategory.INCIDENT ),
	INCIDENT_USE_SAVED_SEARCH( 5105, "Can use saved search", PssPermissionCategory.INCIDENT ),
	INCIDENT_CREATE_SAVED_SEARCH( 5106, "Create saved search", PssPermissionCategory.INCIDENT ),
	INCIDENT_EDIT_SAVED_SEARCH( 5107, "Edit saved search", PssPermissionCategory.INCIDENT ),
	INCIDENT_DELETE_SAVED_SEARCH( 5108, "Delete saved search", PssPermissionCategory.INCIDENT ),
	/**
	 * Creating and using computer analyses become advanced-only when the assisted redaction check
	 * fails.
	 */
	INCIDENT_CREATE_COMPUTER_ANALYSES( 5120, "Create computer analyses", PssPermissionCategory.INCIDENT ),
	INCIDENT_USE_COMPUTER_ANALYSES( 5121, "Use computer analyses", PssPermissionCategory.INCIDENT ),

	// These permissions are for when creating a new incident
	INCIDENT_CREATE_FROM_EVIDENCE( 402, "Create incident from footage", PssPermissionCategory.VIDEO ),
	/**
	 * The category is VIDEO despite the INCIDENT_ prefix. Display order 402.5 gives 900000 + 40250
	 * = 940250 above the VIDEO base. That falls between INCIDENT_CREATE_FROM_EVIDENCE at 940200
	 * and INCIDENT_USE_VIDEO_AS_EVIDENCE at 940300.
	 */
	INCIDENT_CREATE_FROM_BULK( 408, "Create incident with bulk select", PssPermissionCategory.VIDEO, 402.5 ),
	/**
	 * INCIDENT_ADD_CLIPS is split from the REMOVED XXX_INCIDENT_ADD_CLIPS_OWNED, so only a set
	 * holding that constant passes its predicate.
	 */
	INCIDENT_ADD_CLIPS( 406, "Add clips to existing incident", PssPermissionCategory.VIDEO ),
	INCIDENT_USE_VIDEO_AS_EVIDENCE( 403, "Use a single video as evidence", PssPermissionCategory.VIDEO ),
	INCIDENT_USE_RECORDING_AS_EVIDENCE( 404, "Use a whole recording video as evidence", PssPermissionCategory.VIDEO ),
	INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE( 409, "Include footage from other cameras assigned to the same operator at the same time as evidence", PssPermissionCategory.VIDEO ),
	
	INCIDENT_VIEW_LOCATION_OWNED( 276, "View location of incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.OWNED ),
	INCIDENT_VIEW_LOCATION_SHARED( 277, "View location of incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.SHARED ),
	INCIDENT_VIEW_LOCATION_SUPERVISED( 278, "View location of incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_VIEW_LOCATION_ALL( 279, "View location of any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.VIEW_LOCATION, PssPermissionRelationship.ANY ),
	
	INCIDENT_EDIT_LOCATION_OWNED( 280, "Edit location of incidents owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.OWNED ),
	INCIDENT_EDIT_LOCATION_SHARED( 281, "Edit location of incidents shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.SHARED ),
	INCIDENT_EDIT_LOCATION_SUPERVISED( 282, "Edit location of incidents supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_EDIT_LOCATION_ALL( 283, "Edit location of any incident", PssPermissionCategory.INCIDENT, PssPermissionAction.EDIT_LOCATION, PssPermissionRelationship.ANY ),
	
	// Incident Clip Permisions
	INCIDENTCLIP_EDIT_BOUNDS_NEW( 1100, "Edit bounds of new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_CLIP_BOUNDS, PssPermissionRelationship.NEW ),
	/**
	 * Bounds, notes and bookmarks permissions, for all three relationships, are split from
	 * XXX_INCIDENT_EDIT_CLIPS_OWNED only. Holding just its SHARED, SUPERVISED or ALL variant does
	 * not satisfy them. Each bounds permission feeds the select-stream permission with the same
	 * relationship.
	 */
	INCIDENTCLIP_EDIT_BOUNDS_EXISTING( 1101, "Edit bounds of existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_CLIP_BOUNDS, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_EDIT_BOUNDS_CLONED( 1102, "Edit bounds of duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_CLIP_BOUNDS, PssPermissionRelationship.CLONED ),
	
	/**
	 * Redact permissions split from XXX_INCIDENT_REDACT_CLIPS_OWNED. Any of the three satisfies
	 * REDACTOR_PLAYBACK_WATERMARK_TOGGLE.
	 */
	INCIDENTCLIP_REDACT_NEW( 1110, "Redact new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.REDACT_CLIP, PssPermissionRelationship.NEW ),
	INCIDENTCLIP_REDACT_EXISTING( 1111, "Redact existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.REDACT_CLIP, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_REDACT_CLONED( 1112, "Redact duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.REDACT_CLIP, PssPermissionRelationship.CLONED ),
	/**
	 * AI redact permissions have no auto-grant rule.
	 */
	INCIDENTCLIP_AI_REDACT_NEW( 1113, "AI redact new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.AI_REDACT_CLIP, PssPermissionRelationship.NEW ),
	INCIDENTCLIP_AI_REDACT_EXISTING( 1114, "AI redact existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.AI_REDACT_CLIP, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_AI_REDACT_CLONED( 1115, "AI redact duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.AI_REDACT_CLIP, PssPermissionRelationship.CLONED ),
	
	/**
	 * Clip deletion has no NEW relationship. Both variants split from
	 * XXX_INCIDENT_DELETE_CLIPS_OWNED.
	 */
	INCIDENTCLIP_DELETE_EXISTING( 1121, "Delete existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.DELETE_CLIP, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_DELETE_CLONED( 1122, "Delete duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.DELETE_CLIP, PssPermissionRelationship.CLONED ),
	
	INCIDENTCLIP_EDIT_NOTES_NEW( 1130, "Edit notes of new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_NOTES, PssPermissionRelationship.NEW ),
	INCIDENTCLIP_EDIT_NOTES_EXISTING( 1131, "Edit notes of existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_NOTES, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_EDIT_NOTES_CLONED( 1132, "Edit notes of duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_NOTES, PssPermissionRelationship.CLONED ),
	
	INCIDENTCLIP_EDIT_BOOKMARKS_NEW( 1140, "Edit bookmarks of new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_BOOKMARKS, PssPermissionRelationship.NEW ),
	INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING( 1141, "Edit bookmarks of existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_BOOKMARKS, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_EDIT_BOOKMARKS_CLONED( 1142, "Edit bookmarks of duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_BOOKMARKS, PssPermissionRelationship.CLONED ),
	
	/**
	 * All nine composite create, edit and delete permissions become advanced-only when the
	 * composite clips licence check fails.
	 */
	INCIDENT_CREATE_COMPOSITE_NEW( 1150, "Create composite clip in new incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.CREATE_COMPOSITE, PssPermissionRelationship.NEW ),
	INCIDENT_CREATE_COMPOSITE_EXISTING( 1151, "Create composite clip in existing incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.CREATE_COMPOSITE, PssPermissionRelationship.EXISTING ),
	INCIDENT_CREATE_COMPOSITE_CLONED( 1152, "Create composite clip in duplicated incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.CREATE_COMPOSITE, PssPermissionRelationship.CLONED ),
	
	INCIDENT_EDIT_COMPOSITE_NEW( 1160, "Edit composite clip in new incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_COMPOSITE, PssPermissionRelationship.NEW ),
	INCIDENT_EDIT_COMPOSITE_EXISTING( 1161, "Edit composite clip in existing incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_COMPOSITE, PssPermissionRelationship.EXISTING ),
	INCIDENT_EDIT_COMPOSITE_CLONED( 1162, "Edit composite clip in duplicated incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.EDIT_COMPOSITE, PssPermissionRelationship.CLONED ),
	
	INCIDENT_DELETE_COMPOSITE_NEW( 1170, "Delete composite clip in new incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.DELETE_COMPOSITE, PssPermissionRelationship.NEW ),
	INCIDENT_DELETE_COMPOSITE_EXISTING( 1171, "Delete composite clip in existing incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.DELETE_COMPOSITE, PssPermissionRelationship.EXISTING ),
	INCIDENT_DELETE_COMPOSITE_CLONED( 1172, "Delete composite clip in duplicated incident", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.DELETE_COMPOSITE, PssPermissionRelationship.CLONED ),

	INCIDENT_DUPLICATE_CLIPS( 418, "Duplicate a clip that already exists in an incident", PssPermissionCategory.INCIDENT_CLIP ),
	INCIDENT_ADD_RECORDING_CLIP( 419, "Add a full-length, unredacted recording clip to an incident", PssPermissionCategory.INCIDENT_CLIP ),
	
	INCIDENT_CCVAULT_COMMIT_OWNED( 1180, "Commit incidents to ccvault owned by me", PssPermissionCategory.INCIDENT, PssPermissionAction.CCVAULT_INCIDENT_COMMIT, PssPermissionRelationship.OWNED ),
	INCIDENT_CCVAULT_COMMIT_SHARED( 1181, "Commit incidents to ccvault shared with me", PssPermissionCategory.INCIDENT, PssPermissionAction.CCVAULT_INCIDENT_COMMIT, PssPermissionRelationship.SHARED ),
	INCIDENT_CCVAULT_COMMIT_SUPERVISED( 1182, "Commit incidents to ccvault supervised by me", PssPermissionCategory.INCIDENT, PssPermissionAction.CCVAULT_INCIDENT_COMMIT, PssPermissionRelationship.SUPERVISED ),
	INCIDENT_CCVAULT_COMMIT_ALL( 1183, "Commit incidents to ccvault", PssPermissionCategory.INCIDENT, PssPermissionAction.CCVAULT_INCIDENT_COMMIT, PssPermissionRelationship.ANY ),
	
	/**
	 * Select-stream derives from edit-bounds with the same relationship, so the chain runs from
	 * XXX_INCIDENT_EDIT_CLIPS_OWNED to bounds to stream.
	 */
	INCIDENTCLIP_SELECT_STREAM_NEW( 1190, "Select stream for new incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.SELECT_CLIP_STREAM, PssPermissionRelationship.NEW ),
	INCIDENTCLIP_SELECT_STREAM_EXISTING( 1191, "Select stream for existing incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.SELECT_CLIP_STREAM, PssPermissionRelationship.EXISTING ),
	INCIDENTCLIP_SELECT_STREAM_CLONED( 1192, "Select stream for duplicated incident clip", PssPermissionCategory.INCIDENT_CLIP, PssPermissionAction.SELECT_CLIP_STREAM, PssPermissionRelationship.CLONED ),
	
	// Export permissions
	EXPORT_MANAGE_OWN( 600, "View/delete exports created by me", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.OWNED ),
	/**
	 * Export management has only OWNED, SUPERVISED and ANY variants. EXPORT_MANAGE_OWN is the
	 * split source for DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS.
	 */
	EXPORT_MANAGE_SUPERVISED( 602, "View/delete exports supervised by me", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.SUPERVISED ),
	EXPORT_MANAGE_ALL( 603, "View/delete any export", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.ANY ),
	/**
	 * ANON_SHARE with OWNED also exists under INCIDENT. The uniqueness key includes the category,
	 * so the two triples differ.
	 */
	EXPORT_ANON_SHARE_OWN( 610, "Share exports created by me", PssPermissionCategory.EXPORT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.OWNED ),
	EXPORT_ANON_SHARE_SUPERVISED( 612,  "Share exports supervised by me", PssPermissionCategory.EXPORT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.SUPERVISED ),
	EXPORT_ANON_SHARE_ALL( 613, "Share any export", PssPermissionCategory.EXPORT, PssPermissionAction.ANON_SHARE, PssPermissionRelationship.ANY ),
	EXPORT_VIEW_AUDIT_LOG_OWNED( 620, "View audit logs for exports created by me", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED ),
	EXPORT_VIEW_AUDIT_LOG_SUPERVISED( 622,  "View audit logs for exports supervised by me", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED ),
	EXPORT_VIEW_AUDIT_LOG_ALL( 623, "View audit log for any export", PssPermissionCategory.EXPORT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ANY ),
	// VDS
	VDS_SITE_LIST( 630, "List sites connected to this Central Manager", PssPermissionCategory.SETTINGS),
	VDS_SITE_ACCESS( 631, "Access site connected to this Central Manager", PssPermissionCategory.SETTINGS),
	VDS_SITE_EDIT_NETWORK_CONFIG( 633, "Edit network configuration for a site", PssPermissionCategory.SETTINGS),
	VDS_SITE_GENERATE_NETWORK_CONFIG( 634, "Generate network configuration for a site", PssPermissionCategory.SETTINGS),

	// Field permission group permissions.	
	GROUP_FIELDS_VIEW_1( 640, "View Group 1 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	/**
	 * Groups 1 to 10 use 640 to 649, and groups 11 to 20 continue at 1650 to 1659. Numbers from
	 * 650 onwards in that range belong to other constants, and the duplicate check would reject a
	 * clash.
	 */
	GROUP_FIELDS_VIEW_2( 641, "View Group 2 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_3( 642, "View Group 3 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_4( 643, "View Group 4 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_5( 644, "View Group 5 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_6( 645, "View Group 6 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_7( 646, "View Group 7 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_8( 647, "View Group 8 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_9( 648, "View Group 9 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_10( 649, "View Group 10 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),

	GROUP_FIELDS_VIEW_11( 1650, "View Group 11 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_12( 1651, "View Group 12 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_13( 1652, "View Group 13 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_14( 1653, "View Group 14 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_15( 1654, "View Group 15 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_16( 1655, "View Group 16 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_17( 1656, "View Group 17 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_18( 1657, "View Group 18 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_19( 1658, "View Group 19 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),
	GROUP_FIELDS_VIEW_20( 1659, "View Group 20 Fields", PssPermissionCategory.FIELD_PERMISSION_GROUPS ),

	// Account Permissions
	ACCOUNT_WIFI_NETWORKS_VIEW( 998, "View my wireless networks",PssPermissionCategory.ACCOUNT ),
	ACCOUNT_WIFI_NETWORKS_EDIT( 999, "Edit my wireless networks", PssPermissionCategory.ACCOUNT ),

	DOCK_CONTROLLERS_MANAGE( 31, "Manage dock controllers", PssPermissionCategory.DEVICE_MANAGEMENT ),
	DOCK_CONTROLLERS_VIEW( 32, "View dock controllers", PssPermissionCategory.DEVICE_MANAGEMENT ),
	DOCK_CONTROLLERS_DELETE( 33, "Delete dock controllers", PssPermissionCategory.DEVICE_MANAGEMENT ),
	DOCK_CONTROLLERS_BULK_EDIT( 37, "Bulk edit dock controllers", PssPermissionCategory.DEVICE_MANAGEMENT ),
	/**
	 * Number 3000 equals SETTINGS_MANAGE_ADVANCED's display order but not its database number, so
	 * there is no conflict. Display orders are never checked for uniqueness.
	 */
	DOCK_CONTROLLER_BAS_SETTINGS_EDIT( 3000, "Configure as Backup Assignment Server", PssPermissionCategory.DEVICE_MANAGEMENT ),
	
	MOBILE_APP_PROVISION_SELF( 1500, "Provision mobile app for myself", PssPermissionCategory.MOBILE_APP ),
	MOBILE_APP_PROVISION_SUPERVISED( 1501, "Provision mobile app for supervised users", PssPermissionCategory.MOBILE_APP ),
	MOBILE_APP_PROVISION_ALL( 1502, "Provision mobile app for any user", PssPermissionCategory.MOBILE_APP ),
	/**
	 * Declared with the mobile app permissions but in AGENT_SPECIAL, so it is hidden from
	 * getPermissions and getAdminPermissions.
	 */
	MOBILE_APP_CONFIG_UPDATE( 1503, "Update config", PssPermissionCategory.AGENT_SPECIAL ),
	MOBILE_APP_ALLOWED( 1504, "User can use mobile app", PssPermissionCategory.MOBILE_APP ),
	MOBILE_APP_VIEW_FINDER( 1505, "Use mobile app view finder", PssPermissionCategory.MOBILE_APP ),
	MOBILE_APP_PLAY_VIDEOS( 1506, "Play videos in mobile app", PssPermissionCategory.MOBILE_APP ),
	MOBILE_APP_METADATA_VIEW_EDIT( 1507, "View/Edit mobile app metadata", PssPermissionCategory.MOBILE_APP ),
	MOBILE_APP_SYSTEM_VIEW( 1508, "View system page in mobile app", PssPermissionCategory.MOBILE_APP ),
	/**
	 * Streaming from the mobile app is advanced-only unless both the devices and companion app
	 * checks succeed.
	 */
	MOBILE_APP_ALLOW_STREAMING( 1509, "User can stream using mobile app", PssPermissionCategory.MOBILE_APP ),

	// IVR permissions
	XXX_IVR_INCAR( 650, "Use IVR in in-car mode", PssPermissionCategory.REMOVED ),
	/**
	 * These in-car switches split from XXX_IVR_INCAR, and every constant involved is REMOVED.
	 */
	XXX_IVR_FULL_SCREEN( 652, "Allow toggle full-screen mode", PssPermissionCategory.REMOVED ),
	XXX_IVR_SWITCH_VIEW( 653, "Allow manual view switching", PssPermissionCategory.REMOVED ),
	XXX_IVR_MANUAL_RECORD( 654, "Allow manual record control", PssPermissionCategory.REMOVED ),
	XXX_IVR_INCAR_ADMIN( 655, "Allow access to in car admin settings", PssPermissionCategory.REMOVED ),
	XXX_IVR_RECORDING_DELETE(656, "Delete IVR Recordings", PssPermissionCategory.REMOVED),
	XXX_IVR_WIFI_EDIT( 657, "Edit WiFi networks in-car", PssPermissionCategory.REMOVED ),
	XXX_CCVAULT_CONFIG_REFRESH( 670, "Refresh CCVault config", PssPermissionCategory.REMOVED ),

	// User permissions
	USER_VIEW_SUPERVISED( 1200, "View supervised user", PssPermissionCategory.USER, PssPermissionAction.VIEW, PssPermissionRelationship.SUPERVISED ),
	/**
	 * USER_ permissions use only SUPERVISED and ANY, and many split from SETTINGS_MANAGE. Each
	 * USER_GROUP_ permission is split from the USER_ permission with the same action and
	 * relationship, for example USER_GROUP_VIEW_ALL from USER_VIEW_ALL.
	 */
	USER_VIEW_ALL( 1201, "View user", PssPermissionCategory.USER, PssPermissionAction.VIEW, PssPermissionRelationship.ANY ),
	USER_GROUP_VIEW_SUPERVISED( 1205, "View supervised group", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_VIEW_ALL( 1206, "View group", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW, PssPermissionRelationship.ANY ),

	USER_CHANGE_TOUCH_ASSIGN_SUPERVISED( 1210, "Change supervised user touch assign", PssPermissionCategory.USER, PssPermissionAction.CHANGE_TOUCH_ASSIGN, PssPermissionRelationship.SUPERVISED ),
	USER_CHANGE_TOUCH_ASSIGN_ALL( 1211, "Change user touch assign", PssPermissionCategory.USER, PssPermissionAction.CHANGE_TOUCH_ASSIGN, PssPermissionRelationship.ANY ),

	USER_ENABLE_SUPERVISED( 1220, "Enable supervised user", PssPermissionCategory.USER, PssPermissionAction.ENABLE, PssPermissionRelationship.SUPERVISED ),
	USER_ENABLE_ALL( 1221, "Enable user", PssPermissionCategory.USER, PssPermissionAction.ENABLE, PssPermissionRelationship.ANY ),
	USER_DISABLE_SUPERVISED( 1230, "Disable supervised user", PssPermissionCategory.USER, PssPermissionAction.DISABLE, PssPermissionRelationship.SUPERVISED ),
	USER_DISABLE_ALL( 1231, "Disable user", PssPermissionCategory.USER, PssPermissionAction.DISABLE, PssPermissionRelationship.ANY ),

	USER_EDIT_DISPLAY_NAME_SUPERVISED( 1240, "Edit supervised user display name", PssPermissionCategory.USER, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_DISPLAY_NAME_ALL( 1241, "Edit user display name", PssPermissionCategory.USER, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.ANY ),
	USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED( 1245, "Edit supervised group display name", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_EDIT_DISPLAY_NAME_ALL( 1246, "Edit group display name", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_DISPLAY_NAME, PssPermissionRelationship.ANY ),

	USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED( 1250, "Enforce supervised user password change", PssPermissionCategory.USER, PssPermissionAction.ENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.SUPERVISED ),
	USER_ENFORCE_PASSWORD_CHANGE_ALL( 1251, "Enforce user password change", PssPermissionCategory.USER, PssPermissionAction.ENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.ANY ),
	USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED( 1260, "Unenforce supervised user password change", PssPermissionCategory.USER, PssPermissionAction.UNENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.SUPERVISED ),
	USER_UNENFORCE_PASSWORD_CHANGE_ALL( 1261, "Unenforce user password change", PssPermissionCategory.USER, PssPermissionAction.UNENFORCE_PASSWORD_CHANGE, PssPermissionRelationship.ANY ),

	USER_ADD_NETWORK_SUPERVISED( 1270, "Add supervised user network", PssPermissionCategory.USER, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.SUPERVISED ),
	USER_ADD_NETWORK_ALL( 1271, "Add user network", PssPermissionCategory.USER, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.ANY ),
	USER_GROUP_ADD_NETWORK_SUPERVISED( 1275, "Add supervised group network", PssPermissionCategory.USER_GROUP, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_ADD_NETWORK_ALL( 1276, "Add group network", PssPermissionCategory.USER_GROUP, PssPermissionAction.ADD_NETWORK, PssPermissionRelationship.ANY ),
	USER_EDIT_NETWORK_SUPERVISED( 1280, "Edit supervised user network", PssPermissionCategory.USER, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_NETWORK_ALL( 1281, "Edit user network", PssPermissionCategory.USER, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.ANY ),
	USER_GROUP_EDIT_NETWORK_SUPERVISED( 1285, "Edit supervised group network", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_EDIT_NETWORK_ALL( 1286, "Edit group network", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_NETWORK, PssPermissionRelationship.ANY ),
	USER_REMOVE_NETWORK_SUPERVISED( 1290, "Remove supervised user network", PssPermissionCategory.USER, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.SUPERVISED ),
	USER_REMOVE_NETWORK_ALL( 1291, "Remove user network", PssPermissionCategory.USER, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.ANY ),
	USER_GROUP_REMOVE_NETWORK_SUPERVISED( 1295, "Remove supervised group network", PssPermissionCategory.USER_GROUP, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_REMOVE_NETWORK_ALL( 1296, "Remove group network", PssPermissionCategory.USER_GROUP, PssPermissionAction.REMOVE_NETWORK, PssPermissionRelationship.ANY ),

	USER_CHANGE_PASSWORD_SUPERVISED( 1300, "Change supervised user password", PssPermissionCategory.USER, PssPermissionAction.CHANGE_PASSWORD, PssPermissionRelationship.SUPERVISED ),
	USER_CHANGE_PASSWORD_ALL( 1301, "Change user password", PssPermissionCategory.USER, PssPermissionAction.CHANGE_PASSWORD, PssPermissionRelationship.ANY ),
	/**
	 * Setting a password for a new user exists only with ANY and derives from
	 * USER_CHANGE_PASSWORD_ALL.
	 */
	USER_SET_PASSWORD_FOR_NEW( 1305, "Set password for new user", PssPermissionCategory.USER, PssPermissionAction.SET_PASSWORD_FOR_NEW_USER, PssPermissionRelationship.ANY ),

	USER_EDIT_SHARING_SUPERVISED( 1310, "Edit supervised user sharing", PssPermissionCategory.USER, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_SHARING_ALL( 1311, "Edit user sharing", PssPermissionCategory.USER, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.ANY ),
	USER_GROUP_EDIT_SHARING_SUPERVISED( 1315, "Edit supervised group sharing", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_EDIT_SHARING_ALL( 1316, "Edit group sharing", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_SHARING, PssPermissionRelationship.ANY ),

	USER_EDIT_ROLES_SUPERVISED( 1320, "Edit supervised user roles", PssPermissionCategory.USER, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_ROLES_ALL( 1321, "Edit user roles", PssPermissionCategory.USER, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.ANY ),
	USER_GROUP_EDIT_ROLES_SUPERVISED( 1322, "Edit supervised group roles", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_EDIT_ROLES_ALL( 1323, "Edit group roles", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_ROLES, PssPermissionRelationship.ANY ),
	USER_EDIT_GROUPS_SUPERVISED( 1324, "Edit supervised user group membership", PssPermissionCategory.USER, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_GROUPS_ALL( 1325, "Edit user group membership", PssPermissionCategory.USER, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.ANY ),
	USER_GROUP_EDIT_GROUPS_SUPERVISED( 1326, "Edit supervised group group membership", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_EDIT_GROUPS_ALL( 1327, "Edit group group membership", PssPermissionCategory.USER_GROUP, PssPermissionAction.EDIT_GROUPS, PssPermissionRelationship.ANY ),

	/**
	 * User creation is ANY only. USER_GROUP_CREATE is split from it.
	 */
	USER_CREATE( 1330, "Create user", PssPermissionCategory.USER, PssPermissionAction.CREATE, PssPermissionRelationship.ANY ),
	USER_GROUP_CREATE( 1345, "Create user group", PssPermissionCategory.USER_GROUP, PssPermissionAction.CREATE, PssPermissionRelationship.ANY ),

	USER_EDIT_EMAIL_SUPERVISED( 1331, "Edit supervised user email", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_EMAIL, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_EMAIL_ALL( 1332, "Edit user email", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_EMAIL, PssPermissionRelationship.ANY ),
	USER_EDIT_MOBILE_SUPERVISED( 1328, "Edit supervised user mobile", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_MOBILE, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_MOBILE_ALL( 1329, "Edit user mobile", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_MOBILE, PssPermissionRelationship.ANY ),
	/**
	 * The authentication ID permissions each feed the USER_EDIT_USER_PROPERTY_ permission with the
	 * same relationship, through one-source addIfAny rules.
	 */
	USER_EDIT_AUTHENTICATION_ID_SUPERVISED( 2134, "Edit supervised user authentication ID", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_AUTHENTICATION_ID, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_AUTHENTICATION_ID_ALL( 2135, "Edit user authentication ID", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_AUTHENTICATION_ID, PssPermissionRelationship.ANY ),
	USER_EDIT_USER_PROPERTY_SUPERVISED( 2136, "Edit supervised user property", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_USER_PROPERTY, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_USER_PROPERTY_ALL( 2137, "Edit user property", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_USER_PROPERTY, PssPermissionRelationship.ANY ),
	USER_VIEW_USER_ENROLMENT_STATE_SUPERVISED( 2168, "View supervised user enrolment state", PssPermissionCategory.USER, PssPermissionAction.VIEW_USER_ENROLMENT_STATE, PssPermissionRelationship.SUPERVISED ),
	USER_VIEW_USER_ENROLMENT_STATE_ALL( 2169, "View user enrolment state", PssPermissionCategory.USER, PssPermissionAction.VIEW_USER_ENROLMENT_STATE, PssPermissionRelationship.ANY ),
	USER_EDIT_USER_ENROLMENT_STATE_SUPERVISED( 2174, "Edit supervised user enrolment state", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_ENROLMENT_STATE, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_USER_ENROLMENT_STATE_ALL( 2175, "Edit user enrolment state", PssPermissionCategory.USER, PssPermissionAction.EDIT_USER_ENROLMENT_STATE, PssPermissionRelationship.ANY ),
	USER_VIEW_USER_ANALYTICS_TRACKING_ID_SUPERVISED( 2176, "View supervised user analytics tracking UUID", PssPermissionCategory.USER, PssPermissionAction.VIEW_USER_ANALYTICS_TRACKING_ID, PssPermissionRelationship.SUPERVISED ),
	USER_VIEW_USER_ANALYTICS_TRACKING_ID_ALL( 2177, "View user analytics tracking UUID", PssPermissionCategory.USER, PssPermissionAction.VIEW_USER_ANALYTICS_TRACKING_ID, PssPermissionRelationship.ANY ),

	USER_TEST_EMAIL_NOTIFICATION_SUPERVISED( 1341, "Test supervised user email", PssPermissionCategory.USER, PssPermissionAction.TEST_USER_EMAIL_NOTIFICATION, PssPermissionRelationship.SUPERVISED ),
	USER_TEST_EMAIL_NOTIFICATION_ALL( 1342, "Test user email", PssPermissionCategory.USER, PssPermissionAction.TEST_USER_EMAIL_NOTIFICATION, PssPermissionRelationship.ANY ),
	USER_TEST_MOBILE_NOTIFICATION_SUPERVISED( 1343, "Test supervised user mobile", PssPermissionCategory.USER, PssPermissionAction.TEST_USER_MOBILE_NOTIFICATION, PssPermissionRelationship.SUPERVISED ),
	USER_TEST_MOBILE_NOTIFICATION_ALL( 1344, "Test user mobile", PssPermissionCategory.USER, PssPermissionAction.TEST_USER_MOBILE_NOTIFICATION, PssPermissionRelationship.ANY ),

	USER_EDIT_2FA_SUPERVISED( 1337, "Clear supervised two factor authentication", PssPermissionCategory.USER, PssPermissionAction.EDIT_TWO_FACTOR_AUTHENTICATION, PssPermissionRelationship.SUPERVISED ),
	/**
	 * The ANY variant is named _ANY rather than _ALL. It is still split from SETTINGS_MANAGE, and
	 * it is not in the USER_EDIT_SAME_TIER source list.
	 */
	USER_EDIT_2FA_ANY( 1338, "Clear two factor authentication", PssPermissionCategory.USER, PssPermissionAction.EDIT_TWO_FACTOR_AUTHENTICATION, PssPermissionRelationship.ANY ),

	USER_REASSIGN( 1339, "Reassign user", PssPermissionCategory.USER ),
	USERS_GROUPS_EXPORT( 1346, "Export users and groups", PssPermissionCategory.USER ),
	USERS_GROUPS_IMPORT( 1347, "Import users and groups", PssPermissionCategory.USER ),
	USER_ASSIGN_HIGHER_PRIVILEGE_ROLES( 1340, "Assign higher privilege roles", PssPermissionCategory.USER ),
	/**
	 * USER_EDIT_SAME_TIER is satisfied by any of a long list of _ALL user and group edit
	 * permissions, and in turn grants USER_ASSIGN_SAME_TIER_ROLES. USER_EDIT_HIGHER_TIER and
	 * USER_ASSIGN_HIGHER_PRIVILEGE_ROLES have no rule.
	 */
	USER_EDIT_SAME_TIER( 1366, "Edit user in same tier", PssPermissionCategory.USER ),
	USER_EDIT_HIGHER_TIER( 1367, "Edit user in higher tier", PssPermissionCategory.USER ),
	USER_ASSIGN_SAME_TIER_ROLES( 1368, "Assign roles at same tier", PssPermissionCategory.USER ),
	USER_SEARCH_ANALYTICS_TRACKING_ID( 2178, "Search by user analytics tracking UUID", PssPermissionCategory.USER ),

	USER_DELETE_SUPERVISED( 1350, "Delete supervised users", PssPermissionCategory.USER, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED ),
	USER_DELETE_ALL( 1351, "Delete users", PssPermissionCategory.USER, PssPermissionAction.DELETE, PssPermissionRelationship.ANY ),
	USER_GROUP_DELETE_SUPERVISED( 1355, "Delete supervised groups", PssPermissionCategory.USER_GROUP, PssPermissionAction.DELETE, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_DELETE_ALL( 1356, "Delete groups", PssPermissionCategory.USER_GROUP, PssPermissionAction.DELETE, PssPermissionRelationship.ANY ),

	USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED( 1360, "Edit supervised user external app config", PssPermissionCategory.USER, PssPermissionAction.EDIT_EXTERNAL_APP_CONFIG, PssPermissionRelationship.SUPERVISED ),
	USER_EDIT_EXTERNAL_APP_CONFIG_ALL( 1361, "Edit user external app config", PssPermissionCategory.USER, PssPermissionAction.EDIT_EXTERNAL_APP_CONFIG, PssPermissionRelationship.ANY ),

	/**
	 * Silo editing exists only with ANY. It is advanced-only when the silos check fails, and it is
	 * one source for USER_EDIT_SAME_TIER.
	 */
	USER_EDIT_SILO_ALL( 1370, "Edit user silo", PssPermissionCategory.USER, PssPermissionAction.EDIT_SILO, PssPermissionRelationship.ANY ),

	/**
	 * Permission reports chain three rules deep. SETTINGS_MANAGE gives USER_VIEW_SUPERVISED, which
	 * gives USER_VIEW_PERM_REPORT_SUPERVISED, which gives USER_GROUP_VIEW_PERM_REPORT_SUPERVISED.
	 * The ALL side mirrors this.
	 */
	USER_VIEW_PERM_REPORT_SUPERVISED( 1380, "View supervised user permissions report", PssPermissionCategory.USER, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.SUPERVISED ),
	USER_VIEW_PERM_REPORT_ALL( 1381, "View user permissions report", PssPermissionCategory.USER, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.ANY ),
	USER_GROUP_VIEW_PERM_REPORT_SUPERVISED( 1386, "View supervised group permissions report", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.SUPERVISED ),
	USER_GROUP_VIEW_PERM_REPORT_ALL( 1387, "View group permissions report", PssPermissionCategory.USER_GROUP, PssPermissionAction.VIEW_PERM_REPORT, PssPermissionRelationship.ANY ),

	USER_VIEW_BLUETOOTH_PAIRING_SUPERVISED( 1382, "View supervised Bluetooth pairing", PssPermissionCategory.USER, PssPermissionAction.VIEW_BLUETOOTH_PAIRING, PssPermissionRelationship.SUPERVISED ),
	USER_VIEW_BLUETOOTH_PAIRING_ALL( 1383, "View Bluetooth pairing", PssPermissionCategory.USER, PssPermissionAction.VIEW_BLUETOOTH_PAIRING, PssPermissionRelationship.ANY ),
	USER_REMOVE_BLUETOOTH_PAIRING_SUPERVISED( 1384, "Remove supervised Bluetooth pairing", PssPermissionCategory.USER, PssPermissionAction.REMOVE_BLUETOOTH_PAIRING, PssPermissionRelationship.SUPERVISED ),
	USER_REMOVE_BLUETOOTH_PAIRING_ALL( 1385, "Remove Bluetooth pairing", PssPermissionCategory.USER, PssPermissionAction.REMOVE_BLUETOOTH_PAIRING, PssPermissionRelationship.ANY ),

	// Notification permissions
	NOTIFICATION_RECEIVE_LOGIN_ANY( 1333, "Notification for first time user logins", PssPermissionCategory.NOTIFICATION_RECEIVE ),
	/**
	 * NOTIFICATION_RECEIVE is excluded from getAdminPermissions, and the whole category is swept
	 * advanced-only when the notification check fails. The login and stream notifications split
	 * from SETTINGS_MANAGE.
	 */
	NOTIFICATION_RECEIVE_STREAM_ME( 1334, "Notification for when my stream starts", PssPermissionCategory.NOTIFICATION_RECEIVE ),
	NOTIFICATION_RECEIVE_STREAM_SUPERVISED( 1335, "Notification for when supervised stream starts", PssPermissionCategory.NOTIFICATION_RECEIVE ),
	/**
	 * The filespace threshold notification has no auto-grant rule.
	 */
	NOTIFICATION_FILESPACE_THRESHOLD( 1336, "Notification for filespace is nearly full warnings", PssPermissionCategory.NOTIFICATION_RECEIVE ),

	/**
	 * Every dashboard notification except escalations and the licence breach banner has a single
	 * split source. Share comes from an access-shared permission, ownership and download from
	 * access-owned, exports from EXPORT_MANAGE_OWN, imports from ASSET_IMPORT_MANAGE_OWN, the
	 * licence warning from LICENCES_VIEW, and the application warning from SYSTEM_STATUS_VIEW.
	 */
	DASHBOARD_NOTIFICATION_VIDEO_SHARE( 2150, "Notification when media is shared with the logged in user", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP( 2151, "Notification when media ownership is changed to the logged in user", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED( 2152, "Notification when media is downloaded", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_INCIDENT_SHARE( 2153, "Notification when an incident is shared with the logged in user", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP( 2154, "Notification when an incident ownership is changed to the logged in user", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS( 2155, "Notification when an export is completed", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS( 2156, "Notification when an import is completed", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_LICENCE_WARNING( 2157, "Notification when a licence is about to expire", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_APPLICATION_WARNING( 2158, "Notification when the application raises a warning", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	DASHBOARD_NOTIFICATION_ESCALATIONS( 2159, "Device escalation warning banners", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),
	/**
	 * Satisfied by addIfAny when either the application warning or the licence warning
	 * notification is held.
	 */
	DASHBOARD_NOTIFICATION_LICENCE_BREACH( 2164, "Licence breach warning banner", PssPermissionCategory.DASHBOARD_NOTIFICATIONS ),

	// Computer analysis permissions
	COMPUTER_ANALYSIS_MANAGE_OWN( 1400, "View/delete analysis created by me", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.OWNED ),
	/**
	 * The COMPUTER_ANALYSIS category is swept advanced-only when the assisted redaction check
	 * fails.
	 */
	COMPUTER_ANALYSIS_MANAGE_SUPERVISED( 1401, "View/delete analysis supervised by me", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.SUPERVISED ),
	COMPUTER_ANALYSIS_MANAGE_ALL( 1402, "View/delete any analysis", PssPermissionCategory.COMPUTER_ANALYSIS, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.ANY ),

	/**
	 * The advanced settings file pages are the split sources for GRID_CONFIG_VIEW and
	 * GRID_CONFIG_EDIT.
	 */
	ADVANCED_SETTINGS_FILE_VIEW( 1403, "View settings text file", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ADVANCED_SETTINGS_FILE, PssPermissionRelationship.VIEW ),
	ADVANCED_SETTINGS_FILE_EDIT( 1404, "Edit settings text file", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ADVANCED_SETTINGS_FILE, PssPermissionRelationship.EDIT ),

	SYSTEM_TIME_ZONE_VIEW( 1407, "View system time zone", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SYSTEM_TIME_ZONE, PssPermissionRelationship.VIEW ),
	SYSTEM_TIME_ZONE_EDIT( 1408, "Edit system time zone", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SYSTEM_TIME_ZONE, PssPermissionRelationship.EDIT ),

	/**
	 * The TVM category is swept advanced-only when the TVM check fails. TVM_SETTINGS_VIEW and
	 * _EDIT are in SETTINGS, so they are set by their own lines.
	 */
	TVM_MODE( 660, "Tactical Video Manager mode", PssPermissionCategory.TVM ),
	TVM_WALL_VIEW( 661, "Tactical Video Manager - View Walls", PssPermissionCategory.TVM ),
	TVM_WALL_UPDATE( 662, "Tactical Video Manager - Update Walls", PssPermissionCategory.TVM ),

	// Asset import permissions
	ASSET_IMPORT( 1450, "Asset import", PssPermissionCategory.ASSET_MANAGEMENT ),
	/**
	 * ASSET_IMPORT itself is removed from getAdminPermissions. ASSET_IMPORT_MANAGE_OWN feeds
	 * DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS.
	 */
	ASSET_IMPORT_MANAGE_OWN( 1451, "View/delete import created by me", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.OWNED ),
	ASSET_IMPORT_MANAGE_SUPERVISED( 1452, "View/delete import supervised by me", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.SUPERVISED ),
	ASSET_IMPORT_MANAGE_ALL( 1453, "View/delete any import", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.VIEW_DELETE, PssPermissionRelationship.ANY ),
	ASSET_IMPORT_MANAGE_AUTOMATIC( 1454, "View/delete automatic import", PssPermissionCategory.ASSET_MANAGEMENT ),
	ASSET_IMPORT_VIEW_AUDIT_LOG_OWNED( 1460, "View audit logs for imports created by me", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.OWNED ),
	ASSET_IMPORT_VIEW_AUDIT_LOG_SUPERVISED( 1461, "View audit logs for imports supervised by me", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.SUPERVISED ),
	ASSET_IMPORT_VIEW_AUDIT_LOG_ALL( 1462, "View audit log for any import", PssPermissionCategory.ASSET_MANAGEMENT, PssPermissionAction.VIEW_AUDIT_LOG, PssPermissionRelationship.ANY ),

	/**
	 * Thumbnail pages derive from the playback policy pages. They share descriptions with the
	 * REMOVED XXX_THUMBNAIL_SETTINGS_ constants, which getPermissions filters out.
	 */
	THUMBNAIL_VIEW(1409, "View thumbnail settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_THUMBNAILS_SETTINGS, PssPermissionRelationship.VIEW),
	THUMBNAIL_EDIT(1410, "Edit thumbnail settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_THUMBNAILS_SETTINGS, PssPermissionRelationship.EDIT),
	
	INCIDENT_UI_SETTINGS_VIEW(1530, "View incident ui settings",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_INCIDENT_UI,PssPermissionRelationship.VIEW),
	INCIDENT_UI_SETTINGS_EDIT(1531, "Edit incident ui settings",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_INCIDENT_UI,PssPermissionRelationship.EDIT),

	TVM_SETTINGS_VIEW(1534, "View TVM settings",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_TVM,PssPermissionRelationship.VIEW),
	TVM_SETTINGS_EDIT(1535, "Edit TVM settings",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_TVM,PssPermissionRelationship.EDIT),	

	/**
	 * Number 814 continues the AGENT_SPECIAL 81x range from near the top of the enum.
	 */
	VIDEO_EDGE_NVR( 814, "Access VideoEdge Nvr Api", PssPermissionCategory.AGENT_SPECIAL ),

	/**
	 * Self service pages are advanced-only when either self service or notifications is
	 * unlicensed.
	 */
	SELF_SERVICE_SETTINGS_VIEW(1510, "View Self Service settings",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_SELF_SERVICE,PssPermissionRelationship.VIEW),
	SELF_SERVICE_SETTINGS_EDIT(1511, "Edit Self Service settings",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_SELF_SERVICE,PssPermissionRelationship.EDIT),

	SELF_SERVICE_SETTINGS_EXPORT( 1515, "Export self service settings", PssPermissionCategory.SETTINGS),
	SELF_SERVICE_SETTINGS_IMPORT( 1516, "Import self service settings", PssPermissionCategory.SETTINGS),

	USER_CHANGE_DISPLAY_NAME( 1520, "User change display name", PssPermissionCategory.ACCOUNT ),
	/**
	 * AGENT_SPECIAL, so it is hidden from getPermissions and getAdminPermissions.
	 */
	DEMS_MIGRATION(1521, "Migrate videos from an external DEMS system", PssPermissionCategory.AGENT_SPECIAL ),

	ANTIVIRUS_POLICY_VIEW( 1522, "View Antivirus Policy settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ANTIVIRUS_POLICY_SETTINGS, PssPermissionRelationship.VIEW ),
	ANTIVIRUS_POLICY_EDIT( 1523, "Edit Antivirus Policy settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_ANTIVIRUS_POLICY_SETTINGS, PssPermissionRelationship.EDIT ),

	USER_VIEW_DEVICE_AFFINITY_ALL( 1524, "View devices a user has affinity with", PssPermissionCategory.USER, PssPermissionAction.VIEW_USER_DEVICE_AFFINITY, PssPermissionRelationship.ANY ),
	USER_CLEAR_DEVICE_AFFINITY_ALL( 1525, "Clear devices a user has affinity with", PssPermissionCategory.USER, PssPermissionAction.CLEAR_USER_DEVICE_AFFINITY, PssPermissionRelationship.ANY ),
	USER_VIEW_DEVICE_AFFINITY_SUPERVISED( 1526, "View devices a supervised user has affinity with", PssPermissionCategory.USER, PssPermissionAction.VIEW_USER_DEVICE_AFFINITY, PssPermissionRelationship.SUPERVISED ),
	USER_CLEAR_DEVICE_AFFINITY_SUPERVISED( 1527, "Clear devices a supervised user has affinity with", PssPermissionCategory.USER, PssPermissionAction.CLEAR_USER_DEVICE_AFFINITY, PssPermissionRelationship.SUPERVISED ),

	GRID_CONFIG_VIEW( 1528, "View grid configuration", PssPermissionCategory.SETTINGS, PssPermissionAction.GRID_CONFIG, PssPermissionRelationship.VIEW ),
	GRID_CONFIG_EDIT( 1529, "Edit grid configuration", PssPermissionCategory.SETTINGS, PssPermissionAction.GRID_CONFIG, PssPermissionRelationship.EDIT ),

//	Footage Signing Certificate Authorities
	FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW(1532, "View Footage Signing Certificate Authorities",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES,PssPermissionRelationship.VIEW),
	FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT(1533, "Edit Footage Signing Certificate Authorities",PssPermissionCategory.SETTINGS,PssPermissionAction.ADMIN_PAGE_FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES,PssPermissionRelationship.EDIT),

	OPENAPI_ACCESS( 1540, "Access OpenApi resources", PssPermissionCategory.API),
	VIEW_ANON_LINKS(1541, "View anonymous live view links", PssPermissionCategory.API),

	// Vehicle permissions
	VEHICLE_VIEW(1554, "View vehicles", PssPermissionCategory.VEHICLE),
	VEHICLE_EDIT(1555, "Edit vehicles configuration", PssPermissionCategory.VEHICLE),
	/**
	 * Category DEVICE, although it is declared among the vehicle permissions. The neighbouring
	 * DEVICE_REQUEST_STATE_CAPTURE derives from DEVICE_AUDIT_LOGS_DOWNLOAD.
	 */
	DEVICE_CONFIG_DOWNLOAD(1565, "Download device configuration file", PssPermissionCategory.DEVICE),
	VEHICLE_CONFIG_DOWNLOAD(1556, "Download vehicle configuration", PssPermissionCategory.VEHICLE),
	DEVICE_REQUEST_STATE_CAPTURE(1564, "Request device state capture", PssPermissionCategory.DEVICE),
	VEHICLE_REQUEST_STATE_CAPTURE(1558, "Request vehicle state capture", PssPermissionCategory.VEHICLE),
	VEHICLE_DELETE(1559, "Forget vehicle", PssPermissionCategory.VEHICLE),
	VEHICLE_VIEW_REMOTE( 1560, "See remote vehicles", PssPermissionCategory.VEHICLE ),
	VEHICLE_VIEW_FORGOTTEN(1561, "See forgotten vehicles", PssPermissionCategory.VEHICLE),
	VEHICLE_BULK_EDIT(1562, "Bulk edit vehicles", PssPermissionCategory.VEHICLE),
	VEHICLE_AUDIT_LOGS_DOWNLOAD(1563, "Download vehicle audit logs", PssPermissionCategory.VEHICLE),
	
	/**
	 * Only a VIEW variant exists. It becomes advanced-only when the evidence recordings check
	 * fails.
	 */
	MANAGE_CCE_EXPORT_VIEW( 1570, "View CCE Export manage page", PssPermissionCategory.SETTINGS, PssPermissionAction.MANAGE_CCE_EXPORT, PssPermissionRelationship.VIEW),
	RECORDER_REQUEST_RATF_OWN(1571, "Request WG Record After the Fact for a users device", PssPermissionCategory.DEVICE, PssPermissionAction.REQUEST_RATF, PssPermissionRelationship.USER), 
	RECORDER_REQUEST_RATF_SUPERVISED(1572, "Request WG Record After the Fact for a supervised device", PssPermissionCategory.DEVICE, PssPermissionAction.REQUEST_RATF, PssPermissionRelationship.SUPERVISED), 
	RECORDER_REQUEST_RATF_ALL(1573, "Request WG Record After the Fact for any device", PssPermissionCategory.DEVICE, PssPermissionAction.REQUEST_RATF, PssPermissionRelationship.ANY), 
	VEHICLE_REQUEST_RATF_ALL(1576, "Request WG Record After the Fact for any vehicle", PssPermissionCategory.VEHICLE), 
	
	/**
	 * APN pages derive from the device profile pages, VIEW to VIEW and EDIT to EDIT.
	 */
	APN_VIEW( 1577, "View list of APNs and APN details", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_APNS, PssPermissionRelationship.VIEW ),
	APN_EDIT( 1578, "Edit or create APNs", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_APNS, PssPermissionRelationship.EDIT ),
	
	// eSIM permissions
	ESIM_PROVISION(1579, "Configure devices for eSIM provisioning", PssPermissionCategory.DEVICE, PssPermissionAction.ESIM_PROVISION_DEVICE, PssPermissionRelationship.ANY),
	
	USB_TRANSFER_SETTINGS_VIEW( 1580, "View USB Transfer settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_USB_TRANSFER, PssPermissionRelationship.VIEW),
	USB_TRANSFER_SETTINGS_EDIT( 1581, "Edit USB transfer settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_USB_TRANSFER, PssPermissionRelationship.EDIT),
	USB_TRANSFER_SETTINGS_EXPORT( 1582, "Export USB transfer configuration", PssPermissionCategory.SETTINGS),
	
	REDACTOR_PLAYBACK_WATERMARK_TOGGLE( 1583, "Hide playback watermark in redaction player", PssPermissionCategory.VIDEO),
	
	TRUSTED_TIMESTAMP_CA_POLICY_VIEW(1584, "View Trusted timestamp certificates", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_TRUSTED_TIMESTAMP, PssPermissionRelationship.VIEW),
	TRUSTED_TIMESTAMP_CA_POLICY_EDIT(1585, "Edit Trusted timestamp certificates", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_TRUSTED_TIMESTAMP, PssPermissionRelationship.EDIT),

	SERVER_TRUST_ANCHOR_VIEW(1600, "View Server Trust Anchors", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SERVER_TRUST_ANCHORS, PssPermissionRelationship.VIEW),
	SERVER_TRUST_ANCHOR_EDIT(1601, "Edit Server Trust Anchors", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_SERVER_TRUST_ANCHORS, PssPermissionRelationship.EDIT),
	CLIENT_TRUST_ANCHOR_VIEW(1606, "View Client Trust Anchors", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CLIENT_TRUST_ANCHORS, PssPermissionRelationship.VIEW),
	CLIENT_TRUST_ANCHOR_EDIT(1607, "Edit Client Trust Anchors", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_CLIENT_TRUST_ANCHORS, PssPermissionRelationship.EDIT),

	VMA_CONFIGURATION_VIEW(1602, "View VideoManager Agency configuration", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MANAGE_VMA_CONFIGURATION, PssPermissionRelationship.VIEW),
	VMA_CONFIGURATION_EDIT(1603, "Edit VideoManager Agency configuration", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_MANAGE_VMA_CONFIGURATION, PssPermissionRelationship.EDIT),
	VMA_CERTIFICATE_AUTHORITIES_VIEW(1604, "View VideoManager Agency Certificate Authorities", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VMA_CERTIFICATE_AUTHORITIES, PssPermissionRelationship.VIEW),
	VMA_CERTIFICATE_AUTHORITIES_EDIT(1605, "Edit VideoManager Agency Certificate Authorities", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_VMA_CERTIFICATE_AUTHORITIES, PssPermissionRelationship.EDIT),
	
	/**
	 * Routine-video permissions have no action and no auto-grant rule.
	 */
	VIDEO_LIST_ROUTINE( 1608, "List routine videos", PssPermissionCategory.VIDEO ),
	VIDEO_PLAY_ROUTINE( 1609, "Play routine videos", PssPermissionCategory.VIDEO ),
	VIDEO_CONTROL_ROUTINE( 1610, "Full control of routine videos", PssPermissionCategory.VIDEO ),
	VIDEO_VIEW_AUDIT_LOG_ROUTINE( 1611, "Display audit log of routine videos", PssPermissionCategory.VIDEO ),
	VIDEO_DOWNLOAD_ROUTINE( 1612, "Download routine videos", PssPermissionCategory.VIDEO ),
	VIDEO_ADD_TO_INCIDENT_ROUTINE( 1613, "Add routine videos to incidents", PssPermissionCategory.VIDEO ),
	
	PENDO_ANALYTICS_SETTINGS_VIEW( 1614, "View Pendo analytics settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_PENDO_ANALYTICS_SETTINGS, PssPermissionRelationship.VIEW ),
	PENDO_ANALYTICS_SETTINGS_EDIT( 1615, "Edit Pendo analytics settings", PssPermissionCategory.SETTINGS, PssPermissionAction.ADMIN_PAGE_PENDO_ANALYTICS_SETTINGS, PssPermissionRelationship.EDIT ),
	/**
	 * The agreement permission has no VIEW/EDIT partner and is removed from getAdminPermissions.
	 */
	PENDO_ANALYTICS_ACCEPT_AGREEMENT( 1616, "Accept Pendo analytics agreement", PssPermissionCategory.SETTINGS),

	// Unused
	XXX_INCIDENT_CREATE( 400, "Create incident", PssPermissionCategory.REMOVED ),

	/**
	 * Each of these has a rule from the XXX_INCIDENT_EDIT_CLIPS_ constant with the same
	 * relationship. The OWNED one is also the split source for INCIDENT_ADD_CLIPS.
	 */
	XXX_INCIDENT_ADD_CLIPS_OWNED( 475, "Add clips to existing incident owned by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_ADD_CLIPS_SHARED( 476, "Add clips to incidents shared with me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_ADD_CLIPS_SUPERVISED( 477, "Add clips to incidents supervised by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_ADD_CLIPS_ALL( 478, "Add clips to any incident", PssPermissionCategory.REMOVED ),
	
	/**
	 * Each EDIT_CLIPS variant is the split source for the ADD, DELETE and REDACT variant with the
	 * same relationship. The OWNED one is also the source for the bounds, notes and bookmarks clip
	 * permissions.
	 */
	XXX_INCIDENT_EDIT_CLIPS_OWNED( 480, "Edit clips of incidents owned by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_EDIT_CLIPS_SHARED( 481, "Edit clips of incidents shared with me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_EDIT_CLIPS_SUPERVISED( 482, "Edit clips of incidents supervised by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_EDIT_CLIPS_ALL( 483, "Edit clips of any incident", PssPermissionCategory.REMOVED ),
	
	// Note - these are old permissions which are no longer used
	XXX_INCIDENT_REDACT_CLIPS_OWNED( 495, "Redact clips of incidents owned by me", PssPermissionCategory.REMOVED ),
	/**
	 * Only the OWNED redact variant feeds non-REMOVED permissions, the three INCIDENTCLIP_REDACT_
	 * rules.
	 */
	XXX_INCIDENT_REDACT_CLIPS_SHARED( 496, "Redact clips of incidents shared with me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_REDACT_CLIPS_SUPERVISED( 497, "Redact clips of incidents supervised by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_REDACT_CLIPS_ALL( 498, "Redact clips of any incident", PssPermissionCategory.REMOVED ),
	
	/**
	 * XXX_INCIDENT_DELETE_CLIPS_OWNED is the source for both INCIDENTCLIP_DELETE_ rules. The other
	 * relationships feed nothing outside REMOVED.
	 */
	XXX_INCIDENT_DELETE_CLIPS_OWNED( 485, "Delete clips of incidents owned by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_DELETE_CLIPS_SHARED( 486, "Delete clips of incidents shared with me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_DELETE_CLIPS_SUPERVISED( 487, "Delete clips of incidents supervised by me", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_DELETE_CLIPS_ALL( 488, "Delete clips of any incident", PssPermissionCategory.REMOVED ),

	XXX_SILO_CREATE(  1371, "Create silo", PssPermissionCategory.REMOVED ),
	/**
	 * Number 2 stays taken by this constant, and the duplicate check would reject a new constant
	 * that reused it.
	 */
	XXX_LOGIN_VAULT_WEBSITE( 2, "Vault - Login to website.", PssPermissionCategory.REMOVED ),
	XXX_VIDEO_REVIEW_ANY( 5, "Review any footage using thumbnails", PssPermissionCategory.REMOVED ),
	XXX_VIDEO_REVIEW_OWN( 6, "Review own footage using thumbnails", PssPermissionCategory.REMOVED ),
	XXX_API_KEY_CREATE_AGENT( 820, "Create web API keys for external agents", PssPermissionCategory.REMOVED ),
	XXX_VIDEO_TEMP_TRANSFORM( 314, "Temporarily transform any video", PssPermissionCategory.REMOVED ),
	XXX_RECORDER_LIVE_VIEW_ANON_SHARE( 760, "Share device live views", PssPermissionCategory.REMOVED ),
	/**
	 * The %MGR% token is substituted in REMOVED descriptions too, because the constructor replaces
	 * it for every constant.
	 */
	XXX_IVR_VIDEO_MANAGER(  651, "Use IVR in %MGR% mode", PssPermissionCategory.REMOVED ),
	/**
	 * Although REMOVED, both keep splitFrom rules on SETTINGS_MANAGE.
	 */
	XXX_TVM_SETTINGS_VIEW( 2077, "View tvm page", PssPermissionCategory.REMOVED ),
	XXX_TVM_SETTINGS_EDIT( 2078, "Edit tvm page", PssPermissionCategory.REMOVED ),
	XXX_MOBILE_APP_NETWORK_CONFIGURE( 997, "Configure mobile app networks", PssPermissionCategory.REMOVED ),
	XXX_INCIDENT_IMPORT_FROM_MOBILE_APP( 407, "Import incident from mobile app", PssPermissionCategory.REMOVED ),
	XXX_USER_EDIT_USERNAME_ALL(1388, "Edit user name", PssPermissionCategory.REMOVED),
	
	/**
	 * These REMOVED pages derive from the web server pages, VIEW to VIEW and EDIT to EDIT.
	 */
	XXX_BOUNDARY_SERVICE_SETTINGS_VIEW( 2138, "View boundary service page", PssPermissionCategory.REMOVED ),
	XXX_BOUNDARY_SERVICE_SETTINGS_EDIT(  2139, "Edit boundary service page", PssPermissionCategory.REMOVED ),
	
	XXX_THUMBNAIL_SETTINGS_VIEW(1405, "View thumbnail settings", PssPermissionCategory.REMOVED),
	XXX_THUMBNAIL_SETTINGS_EDIT(1406, "Edit thumbnail settings", PssPermissionCategory.REMOVED),

	/**
	 * The constant list ends here. A new constant needs an unused database number, and, if it
	 * carries an action, an unused category/action/relationship triple; otherwise class loading
	 * throws.
	 */
	;

	/**
	 * A compile-time constant, so classes that read it embed the value 2 when they are compiled.
	 */
	public static final int REPLICATION_COMPAT_VERSION = 2;
	/**
	 * Maps each auto-granted permission to a predicate over a principal's held set. Insertion
	 * order drives getAutoGrantPermissionMap and getLatestAutoGrantPermissionId, so it must be a
	 * LinkedHashMap. It has to be initialised before the static block, because the rule helpers
	 * write to it; declaring it below that block would leave it null at the first splitFrom. It is
	 * public and non-final, so other code can replace or extend it.
	 */
	public static LinkedHashMap<PssPermission, Predicate<Set<PssPermission>>> AUTO_GRANT_PERMISSIONS = new LinkedHashMap<>();
	/**
	 * Filled in the static block. It maps six list permissions to their access counterparts and
	 * seven others to null. Because HashMap allows null values, get returns null both for those
	 * seven and for absent keys; containsKey tells the two cases apart.
	 */
	public static HashMap<PssPermission, PssPermission> PERMISSION_FOR_ADMIN_GRANT;
	/**
	 * Permissions that getAdminPermissions strips from its result after the category filter.
	 */
	private static HashSet<PssPermission> NON_RECORDER_ADMIN_PERMISSIONS;
	/**
	 * A ten-character MD5 prefix computed from the sorted database numbers. It changes when a
	 * number is added, removed or altered, but not when constants are reordered, renamed or
	 * redescribed.
	 */
	public static String PERMISSIONS_HASH;
	/**
	 * Case-insensitive comparison of descriptions after %MGR% substitution. Every list returned by
	 * the permission getters is sorted with it.
	 */
	public static final Comparator<PssPermission> COMPARE_NAME;
	/**
	 * The number stored for this permission. It is unique across the enum, checked in the static
	 * block, and is the key used by fromDbOrdinal, upgradeSql and getAutoGrantPermissionMap.
	 */
	public final int dbOrdinal;
	/**
	 * The description with %MGR% already replaced. toString returns it, so concatenating a
	 * constant, as the error and assert messages here do, shows this text rather than the constant
	 * name.
	 */
	private final String description;
	/**
	 * Defaults to the database number and is overridden by a fourth constructor argument.
	 * getDisplayOrder reads it only for constants without an action.
	 */
	public final double displayOrder;
	/**
	 * Drives filtering in getPermissions and getAdminPermissions, the advanced-only category
	 * sweeps, and the top band of getDisplayOrder.
	 */
	private final PssPermissionCategory category;

	/**
	 * Null exactly when relationship is null, as the constructor asserts. Only non-null actions
	 * take part in the triple uniqueness check.
	 */
	private final PssPermissionAction action;
	private final PssPermissionRelationship relationship;
	/**
	 * The only instance field that changes after class initialisation. It stays false until
	 * setVisibilityBasedOnLicensedFeatures sets it. Because enum constants are singletons, every
	 * reader in the JVM sees the same value.
	 */
	private boolean advancedOnly;

	/**
	 * Built in the static block while checking for duplicates, and read by fromDbOrdinal.
	 */
	private static final HashMap<Integer, PssPermission> DB_ORDINAL_TO_PERMISSION;



    static {
        // getAutoGrantPermissionMap returns only entries registered after a given one. A rule
        // inserted before an entry a caller has already processed is therefore never returned to
        // that caller, so new rules belong at the end. These first twelve rules connect REMOVED
        // constants only.
        splitFrom(XXX_INCIDENT_ADD_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(XXX_INCIDENT_ADD_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
        splitFrom(XXX_INCIDENT_ADD_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
        splitFrom(XXX_INCIDENT_ADD_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);

        splitFrom(XXX_INCIDENT_DELETE_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(XXX_INCIDENT_DELETE_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
        splitFrom(XXX_INCIDENT_DELETE_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
        splitFrom(XXX_INCIDENT_DELETE_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);

        splitFrom(XXX_INCIDENT_REDACT_CLIPS_OWNED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(XXX_INCIDENT_REDACT_CLIPS_SHARED, XXX_INCIDENT_EDIT_CLIPS_SHARED);
        splitFrom(XXX_INCIDENT_REDACT_CLIPS_SUPERVISED, XXX_INCIDENT_EDIT_CLIPS_SUPERVISED);
        splitFrom(XXX_INCIDENT_REDACT_CLIPS_ALL, XXX_INCIDENT_EDIT_CLIPS_ALL);

        // Both create permissions split from the single REMOVED XXX_INCIDENT_CREATE.
        splitFrom(INCIDENT_CREATE_FROM_EVIDENCE, XXX_INCIDENT_CREATE);
        splitFrom(INCIDENT_CREATE_EMPTY, XXX_INCIDENT_CREATE);

        // addIfAny keeps the varargs array in its predicate and tests it in order, stopping at the
        // first permission held.
        addIfAny(INCIDENT_USE_VIDEO_AS_EVIDENCE,
                 VIDEO_ADD_TO_INCIDENT_ALL, VIDEO_ADD_TO_INCIDENT_OWNED, VIDEO_ADD_TO_INCIDENT_SUPERVISED, VIDEO_ADD_TO_INCIDENT_SHARED);
        // This tests INCIDENT_USE_VIDEO_AS_EVIDENCE, which is itself granted by the rule above. A
        // set holding only VIDEO_ADD_TO_INCIDENT_OWNED passes here only after
        // INCIDENT_USE_VIDEO_AS_EVIDENCE has been added to it.
        splitFrom(INCIDENT_USE_RECORDING_AS_EVIDENCE, INCIDENT_USE_VIDEO_AS_EVIDENCE);

        splitFrom(INCIDENTCLIP_EDIT_BOUNDS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOUNDS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOUNDS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_REDACT_NEW, XXX_INCIDENT_REDACT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_REDACT_EXISTING, XXX_INCIDENT_REDACT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_REDACT_CLONED, XXX_INCIDENT_REDACT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_DELETE_EXISTING, XXX_INCIDENT_DELETE_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_DELETE_CLONED, XXX_INCIDENT_DELETE_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_NOTES_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_NOTES_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_NOTES_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_NEW, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING, XXX_INCIDENT_EDIT_CLIPS_OWNED);
        splitFrom(INCIDENTCLIP_EDIT_BOOKMARKS_CLONED, XXX_INCIDENT_EDIT_CLIPS_OWNED);

        // INCIDENT_CREATE_FROM_EVIDENCE gets its rule earlier in the table, so a walk in
        // registration order meets its rule before these clone rules.
        addIfAll(INCIDENT_CLONE_OWNED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_OWNED);
        addIfAll(INCIDENT_CLONE_SHARED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SHARED);
        addIfAll(INCIDENT_CLONE_SUPERVISED, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_SUPERVISED);
        addIfAll(INCIDENT_CLONE_ALL, INCIDENT_CREATE_FROM_EVIDENCE, INCIDENT_ACCESS_ALL);
        splitFrom(INCIDENT_ADD_CLIPS, XXX_INCIDENT_ADD_CLIPS_OWNED);

        splitFrom(RECORDER_TOUCH_ASSIGN_MULTI, RECORDER_TOUCH_ASSIGN);
        splitFrom(VIDEO_LIST_OWNED, VIDEO_ACCESS_OWNED);
        splitFrom(VIDEO_LIST_SHARED, VIDEO_ACCESS_SHARED);
        splitFrom(VIDEO_LIST_SUPERVISED, VIDEO_ACCESS_SUPERVISED);
        splitFrom(INCIDENT_LIST_OWNED, INCIDENT_ACCESS_OWNED);
        splitFrom(INCIDENT_LIST_SHARED, INCIDENT_ACCESS_SHARED);
        splitFrom(INCIDENT_LIST_SUPERVISED, INCIDENT_ACCESS_SUPERVISED);
        addIfAny(VIDEO_CONTROL_QUALITY,
                 VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
                 INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED);

        splitFrom(SCHEDULED_REPORTS_MANAGE, REPORTS_MANAGE);
        splitFrom(SCHEDULED_REPORTS_VIEW, REPORTS_MANAGE);
        splitFrom(REPORTS_VIEW, REPORTS_MANAGE);

        splitFrom(DOCK_CONTROLLERS_BULK_EDIT, RECORDER_BULK_EDIT);

        // SETTINGS_MANAGE is the split source for every user permission in this run and for many
        // settings pages further down.
        splitFrom(USER_VIEW_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_VIEW_ALL, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_TOUCH_ASSIGN_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_TOUCH_ASSIGN_ALL, SETTINGS_MANAGE);
        splitFrom(USER_ENABLE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_ENABLE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_DISABLE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_DISABLE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_DISPLAY_NAME_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_DISPLAY_NAME_ALL, SETTINGS_MANAGE);
        splitFrom(USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_ENFORCE_PASSWORD_CHANGE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_UNENFORCE_PASSWORD_CHANGE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_ADD_NETWORK_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_ADD_NETWORK_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_NETWORK_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_NETWORK_ALL, SETTINGS_MANAGE);
        splitFrom(USER_REMOVE_NETWORK_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_REMOVE_NETWORK_ALL, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_PASSWORD_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_CHANGE_PASSWORD_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_SHARING_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_SHARING_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_ROLES_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_ROLES_ALL, SETTINGS_MANAGE);
        splitFrom(USER_CREATE, SETTINGS_MANAGE);

        // The live-all rule is registered before the split rules that read it. In one ordered
        // pass, RECORDER_VIEW_LIVE_OWNED and RECORDER_VIEW_SUPERVISED can see a live-all grant
        // made here only if the tested set is updated between entries.
        addIfAny(RECORDER_VIEW_LIVE_ALL, RECORDER_VIEW_ALL_ASSIGNED, RECORDER_VIEW_SUPERVISED);
        splitFrom(RECORDER_VIEW_ON_DASHBOARD_OWN, RECORDER_VIEW_OWN);
        splitFrom(RECORDER_VIEW_LIVE_OWNED, RECORDER_VIEW_LIVE_ALL);
        splitFrom(RECORDER_VIEW_SUPERVISED, RECORDER_VIEW_LIVE_ALL);

        addIfAny(VIDEO_SEARCH, VIDEO_ACCESS_OWNED, VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED, VIDEO_ACCESS_ALL);
        addIfAny(INCIDENT_SEARCH, INCIDENT_ACCESS_OWNED, INCIDENT_ACCESS_SHARED, INCIDENT_ACCESS_SUPERVISED, INCIDENT_ACCESS_ALL);

        splitFrom(XXX_IVR_SWITCH_VIEW, XXX_IVR_INCAR);
        splitFrom(XXX_IVR_FULL_SCREEN, XXX_IVR_INCAR);
        splitFrom(XXX_IVR_MANUAL_RECORD, XXX_IVR_INCAR);

        splitFrom(USER_EDIT_EMAIL_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_EMAIL_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(NOTIFICATION_RECEIVE_LOGIN_ANY, SETTINGS_MANAGE);
        splitFrom(NOTIFICATION_RECEIVE_STREAM_ME, SETTINGS_MANAGE);
        splitFrom(NOTIFICATION_RECEIVE_STREAM_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_EXTERNAL_APP_CONFIG_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_2FA_ANY, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_2FA_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_TEST_EMAIL_NOTIFICATION_ALL, SETTINGS_MANAGE);
        splitFrom(USER_TEST_EMAIL_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_TEST_MOBILE_NOTIFICATION_ALL, SETTINGS_MANAGE);
        splitFrom(USER_TEST_MOBILE_NOTIFICATION_SUPERVISED, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_MOBILE_ALL, SETTINGS_MANAGE);
        splitFrom(USER_EDIT_MOBILE_SUPERVISED, SETTINGS_MANAGE);

        splitFrom(RECORDER_CONFIGURE_WITH_QR_CODE, RECORDER_RESET);
        splitFrom(ROLES_VIEW, SETTINGS_MANAGE);
        splitFrom(ROLES_EDIT, SETTINGS_MANAGE);

        splitFrom(LOGIN_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(LOGIN_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(VIDEO_LIST_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(VIDEO_LIST_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(MESSAGES_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(MESSAGES_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(THEME_RESOURCES_VIEW, SETTINGS_MANAGE);
        splitFrom(THEME_RESOURCES_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_PLAYER_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(XXX_PLAYER_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(LANGUAGE_VIEW, SETTINGS_MANAGE);
        splitFrom(LANGUAGE_EDIT, SETTINGS_MANAGE);
        splitFrom(MAPS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(MAPS_SETTINGS_EDIT, SETTINGS_MANAGE);

        splitFrom(DEVICE_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
        splitFrom(DOCK_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
        splitFrom(DOCK_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
        splitFrom(EDGE_CONTROLLER_IMAGES_VIEW, DEVICE_IMAGES_EDIT);
        splitFrom(EDGE_CONTROLLER_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
        splitFrom(DEVICE_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(DEVICE_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(DEVICE_PROFILES_VIEW, SETTINGS_MANAGE);
        splitFrom(DEVICE_PROFILES_EDIT, SETTINGS_MANAGE);

        splitFrom(ACCESSKEY_VIEW, SETTINGS_MANAGE);
        splitFrom(ACCESSKEY_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_IVR_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(XXX_IVR_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_TVM_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(XXX_TVM_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(STREAMING_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(STREAMING_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(WIFI_PROFILES_VIEW, SETTINGS_MANAGE);
        splitFrom(WIFI_PROFILES_EDIT, SETTINGS_MANAGE);
        splitFrom(BANDWIDTH_RULES_VIEW, SETTINGS_MANAGE);
        splitFrom(BANDWIDTH_RULES_EDIT, SETTINGS_MANAGE);
        splitFrom(AUTO_FETCH_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(AUTO_FETCH_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(SITE_MANAGER_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(SITE_MANAGER_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(CLEARANCE_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(CLEARANCE_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(DELETION_POLICY_VIEW, SETTINGS_MANAGE);
        splitFrom(DELETION_POLICY_EDIT, SETTINGS_MANAGE);
        splitFrom(INCIDENT_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(INCIDENT_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(FILE_EXPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(FILE_EXPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(PASSWORD_COMPLEXITY_VIEW, SETTINGS_MANAGE);
        splitFrom(PASSWORD_COMPLEXITY_EDIT, SETTINGS_MANAGE);
        splitFrom(REPORTS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(REPORTS_SETTINGS_EDIT, SETTINGS_MANAGE);

        splitFrom(USER_DEFINED_FIELDS_CONFIG_VIEW, SETTINGS_MANAGE);
        splitFrom(USER_DEFINED_FIELDS_CONFIG_EDIT, SETTINGS_MANAGE);
        splitFrom(STORAGE_CONFIG_VIEW, SETTINGS_MANAGE);
        splitFrom(STORAGE_CONFIG_EDIT, SETTINGS_MANAGE);
        splitFrom(WEB_SERVER_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(WEB_SERVER_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(BACKUPS_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(BACKUPS_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(LICENCES_VIEW, SETTINGS_MANAGE);
        splitFrom(LICENCES_EDIT, SETTINGS_MANAGE);
        splitFrom(SERVER_RESTART, SETTINGS_MANAGE);
        splitFrom(SILOS_VIEW, SETTINGS_MANAGE);
        splitFrom(SILOS_EDIT, SETTINGS_MANAGE);

        // Either settings permission is enough; for example, a set holding only
        // SETTINGS_MANAGE_ADVANCED passes.
        addIfAny(SYSTEM_STATUS_VIEW, SETTINGS_MANAGE, SETTINGS_MANAGE_ADVANCED);

        splitFrom(DATABASE_EXPORT, SETTINGS_MANAGE);
        splitFrom(PLATFORM_CHANGE_REQUEST_SUBMIT, SETTINGS_MANAGE);
        splitFrom(GRID_STATUS_VIEW, SETTINGS_MANAGE_ADVANCED);
        splitFrom(UI_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(LOGIN_MODE_EDIT, SETTINGS_MANAGE);
        splitFrom(DEVICE_AUDIT_LOGS_DOWNLOAD, SETTINGS_MANAGE);
        splitFrom(ABOUT_LEGAL_VIEW, SETTINGS_MANAGE);

        splitFrom(USER_SET_PASSWORD_FOR_NEW, USER_CHANGE_PASSWORD_ALL);
        splitFrom(USER_REASSIGN, SETTINGS_MANAGE);

        splitFrom(DEVICE_FIRMWARE_SETTINGS_VIEW, SETTINGS_MANAGE);
        splitFrom(DEVICE_FIRMWARE_SETTINGS_EDIT, SETTINGS_MANAGE);
        splitFrom(XXX_DEVICE_CREATE_CONFIG_FILE, SETTINGS_MANAGE);
        splitFrom(IMPORT_PROFILE_VIEW, SETTINGS_MANAGE);
        splitFrom(IMPORT_PROFILE_EDIT, SETTINGS_MANAGE);
        addIfAny(
                VIDEO_TAKE_SCREENSHOT,
                VIDEO_PLAY_ALL, VIDEO_PLAY_OWNED, VIDEO_PLAY_SHARED, VIDEO_PLAY_SUPERVISED,
                INCIDENT_PLAY_CLIPS_ALL, INCIDENT_PLAY_CLIPS_OWNED, INCIDENT_PLAY_CLIPS_SHARED, INCIDENT_PLAY_CLIPS_SUPERVISED);
        splitFrom(RECORDER_TOUCH_ASSIGN_ALLOCATED, RECORDER_TOUCH_ASSIGN);
        addIfAny(RECORDER_MANUAL_ASSIGN_SINGLE, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);
        addIfAny(RECORDER_MANUAL_ASSIGN_PERMANENT, RECORDER_ASSIGN_OWN, RECORDER_ASSIGN_SUPERVISED, RECORDER_ASSIGN_ALL);
        splitFrom(SHARING_POLICY_VIEW, SETTINGS_MANAGE);
        splitFrom(SHARING_POLICY_EDIT, SETTINGS_MANAGE);
        addIfAny(USER_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_SUPERVISED);
        addIfAny(USER_VIEW_PERM_REPORT_ALL, USER_VIEW_ALL);

        splitFrom(STREAMING_SERVER_VIEW, WIFI_PROFILES_VIEW);
        splitFrom(STREAMING_SERVER_EDIT, WIFI_PROFILES_EDIT);

        splitFrom(DEVICE_TIMECODE_TRACK_VIEW, DEVICE_PROFILES_VIEW);
        splitFrom(DEVICE_TIMECODE_TRACK_EDIT, DEVICE_PROFILES_EDIT);

        splitFrom(USER_GROUP_VIEW_ALL, USER_VIEW_ALL);
        splitFrom(USER_GROUP_VIEW_SUPERVISED, USER_VIEW_SUPERVISED);
        splitFrom(USER_GROUP_DELETE_ALL, USER_DELETE_ALL);
        splitFrom(USER_GROUP_DELETE_SUPERVISED, USER_DELETE_SUPERVISED);

        splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_EDIT_DISPLAY_NAME_ALL);
        splitFrom(USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED, USER_EDIT_DISPLAY_NAME_SUPERVISED);
        splitFrom(USER_GROUP_ADD_NETWORK_ALL, USER_ADD_NETWORK_ALL);
        splitFrom(USER_GROUP_ADD_NETWORK_SUPERVISED, USER_ADD_NETWORK_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_NETWORK_ALL, USER_EDIT_NETWORK_ALL);
        splitFrom(USER_GROUP_EDIT_NETWORK_SUPERVISED, USER_EDIT_NETWORK_SUPERVISED);
        splitFrom(USER_GROUP_REMOVE_NETWORK_ALL, USER_REMOVE_NETWORK_ALL);
        splitFrom(USER_GROUP_REMOVE_NETWORK_SUPERVISED, USER_REMOVE_NETWORK_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_SHARING_ALL, USER_EDIT_SHARING_ALL);
        splitFrom(USER_GROUP_EDIT_SHARING_SUPERVISED, USER_EDIT_SHARING_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_ROLES_ALL, USER_EDIT_ROLES_ALL);
        splitFrom(USER_GROUP_EDIT_ROLES_SUPERVISED, USER_EDIT_ROLES_SUPERVISED);
        splitFrom(USER_GROUP_EDIT_GROUPS_ALL, USER_EDIT_GROUPS_ALL);
        splitFrom(USER_GROUP_EDIT_GROUPS_SUPERVISED, USER_EDIT_GROUPS_SUPERVISED);

        splitFrom(USER_GROUP_CREATE, USER_CREATE);
        splitFrom(USER_GROUP_VIEW_PERM_REPORT_SUPERVISED, USER_VIEW_PERM_REPORT_SUPERVISED);
        splitFrom(USER_GROUP_VIEW_PERM_REPORT_ALL, USER_VIEW_PERM_REPORT_ALL);

        splitFrom(INCIDENT_DERESTRICT_ALL, INCIDENT_RESTRICT_ALL);
        splitFrom(INCIDENT_DERESTRICT_OWNED, INCIDENT_RESTRICT_OWNED);
        splitFrom(INCIDENT_DERESTRICT_SHARED, INCIDENT_RESTRICT_SHARED);
        splitFrom(INCIDENT_DERESTRICT_SUPERVISED, INCIDENT_RESTRICT_SUPERVISED);

        splitFrom(CONFIGURATION_REPLICATION_SETTINGS_VIEW, AUTO_FETCH_SETTINGS_VIEW);
        splitFrom(CONFIGURATION_REPLICATION_SETTINGS_EDIT, AUTO_FETCH_SETTINGS_EDIT);

        splitFrom(MOBILE_APP_SETTINGS_VIEW, DEVICE_SETTINGS_VIEW);
        splitFrom(MOBILE_APP_SETTINGS_EDIT, DEVICE_SETTINGS_EDIT);

        splitFrom(VIDEO_VIEW_SHARE_ALL, VIDEO_SHARE_ALL);
        splitFrom(VIDEO_VIEW_SHARE_OWNED, VIDEO_SHARE_OWNED);
        splitFrom(VIDEO_VIEW_SHARE_SHARED, VIDEO_SHARE_SHARED);
        splitFrom(VIDEO_VIEW_SHARE_SUPERVISED, VIDEO_SHARE_SUPERVISED);

        splitFrom(INCIDENT_VIEW_SHARE_ALL, INCIDENT_SHARE_ALL);
        splitFrom(INCIDENT_VIEW_SHARE_OWNED, INCIDENT_SHARE_OWNED);
        splitFrom(INCIDENT_VIEW_SHARE_SHARED, INCIDENT_SHARE_SHARED);
        splitFrom(INCIDENT_VIEW_SHARE_SUPERVISED, INCIDENT_SHARE_SUPERVISED);
        splitFrom(RECORDER_CONFIGURE_NAME, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_SET_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CLEAR_SERVICE_REQUIRED, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_AUTO_UPGRADE, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_IP, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_TOUCH_ASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(RECORDER_CONFIGURE_FORCE_UNASSIGN, RECORDER_CONFIGURE_CUSTOM_STATUS);
        splitFrom(GRID_CONFIG_VIEW, ADVANCED_SETTINGS_FILE_VIEW);
        splitFrom(GRID_CONFIG_EDIT, ADVANCED_SETTINGS_FILE_EDIT);

        addIfAny(VIDEO_LARGE_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
        addIfAny(VIDEO_GALLERY_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
        addIfAny(VIDEO_LIST_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);
        splitFrom(VIDEO_SEARCH_BOOKMARKED, VIDEO_SEARCH);
        // Only _ALL variants are listed. A principal whose user edit permissions are all
        // _SUPERVISED does not receive USER_EDIT_SAME_TIER from this rule.
        addIfAny(USER_EDIT_SAME_TIER,
                 USER_EDIT_ROLES_ALL, USER_EDIT_GROUPS_ALL, USER_ADD_NETWORK_ALL, USER_EDIT_NETWORK_ALL, USER_REMOVE_NETWORK_ALL,
                 USER_EDIT_SHARING_ALL, USER_EDIT_DISPLAY_NAME_ALL, USER_EDIT_EMAIL_ALL, USER_EDIT_MOBILE_ALL, USER_EDIT_SILO_ALL,
                 USER_EDIT_AUTHENTICATION_ID_ALL, USER_EDIT_EXTERNAL_APP_CONFIG_ALL, USER_CHANGE_TOUCH_ASSIGN_ALL, USER_DISABLE_ALL,
                 USER_ENABLE_ALL, USER_ENFORCE_PASSWORD_CHANGE_ALL, USER_UNENFORCE_PASSWORD_CHANGE_ALL,
                 USER_REMOVE_BLUETOOTH_PAIRING_ALL, USER_CHANGE_PASSWORD_ALL, USER_GROUP_EDIT_NETWORK_ALL,
                 USER_GROUP_EDIT_ROLES_ALL, USER_GROUP_EDIT_SHARING_ALL, USER_GROUP_EDIT_DISPLAY_NAME_ALL, USER_GROUP_EDIT_GROUPS_ALL);
        // A one-source addIfAny behaves like splitFrom, and this rule depends on the tier rule
        // just above it.
        addIfAny(USER_ASSIGN_SAME_TIER_ROLES, USER_EDIT_SAME_TIER);

        splitFrom(DASHBOARD_NOTIFICATION_VIDEO_SHARE, VIDEO_ACCESS_SHARED);
        splitFrom(DASHBOARD_NOTIFICATION_VIDEO_OWNERSHIP, VIDEO_ACCESS_OWNED);
        splitFrom(DASHBOARD_NOTIFICATION_VIDEO_DOWNLOADED, VIDEO_ACCESS_OWNED);
        splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_SHARE, INCIDENT_ACCESS_SHARED);
        splitFrom(DASHBOARD_NOTIFICATION_INCIDENT_OWNERSHIP, INCIDENT_ACCESS_OWNED);
        splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_EXPORTS, EXPORT_MANAGE_OWN);
        splitFrom(DASHBOARD_NOTIFICATION_COMPLETED_IMPORTS, ASSET_IMPORT_MANAGE_OWN);
        splitFrom(DASHBOARD_NOTIFICATION_LICENCE_WARNING, LICENCES_VIEW);
        splitFrom(DASHBOARD_NOTIFICATION_APPLICATION_WARNING, SYSTEM_STATUS_VIEW);
        splitFrom(INCIDENTCLIP_SELECT_STREAM_NEW, INCIDENTCLIP_EDIT_BOUNDS_NEW);
        splitFrom(INCIDENTCLIP_SELECT_STREAM_EXISTING, INCIDENTCLIP_EDIT_BOUNDS_EXISTING);
        splitFrom(INCIDENTCLIP_SELECT_STREAM_CLONED, INCIDENTCLIP_EDIT_BOUNDS_CLONED);
        splitFrom(VEHICLE_NETWORK_PROFILES_EDIT, DEVICE_PROFILES_EDIT);
        splitFrom(VEHICLE_NETWORK_PROFILES_VIEW, DEVICE_PROFILES_VIEW);
        addIfAny(USER_EDIT_USER_PROPERTY_ALL, USER_EDIT_AUTHENTICATION_ID_ALL);
        addIfAny(USER_EDIT_USER_PROPERTY_SUPERVISED, USER_EDIT_AUTHENTICATION_ID_SUPERVISED);

        splitFrom(VEHICLE_NETWORK_PROFILE_IMPORT, DEVICE_PROFILE_IMPORT);
        splitFrom(VEHICLE_NETWORK_PROFILE_EXPORT, DEVICE_PROFILE_EXPORT);
        splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_EDIT, WEB_SERVER_SETTINGS_EDIT);
        splitFrom(XXX_BOUNDARY_SERVICE_SETTINGS_VIEW, WEB_SERVER_SETTINGS_VIEW);

        addIfAll(VEHICLE_IMAGES_VIEW, DEVICE_IMAGES_VIEW);
        addIfAll(VEHICLE_IMAGES_EDIT, DEVICE_IMAGES_EDIT);
        splitFrom(VEHICLE_DELETE, RECORDER_DELETE);
        splitFrom(VEHICLE_VIEW_FORGOTTEN, RECORDER_VIEW_FORGOTTEN);
        splitFrom(VEHICLE_VIEW_REMOTE, RECORDER_VIEW_REMOTE);
        splitFrom(VEHICLE_BULK_EDIT, RECORDER_BULK_EDIT);
        splitFrom(VEHICLE_AUDIT_LOGS_DOWNLOAD, DEVICE_AUDIT_LOGS_DOWNLOAD);
        splitFrom(DEVICE_REQUEST_STATE_CAPTURE, DEVICE_AUDIT_LOGS_DOWNLOAD);
        splitFrom(APN_VIEW, DEVICE_PROFILES_VIEW);
        splitFrom(APN_EDIT, DEVICE_PROFILES_EDIT);

        addIfAny(REDACTOR_PLAYBACK_WATERMARK_TOGGLE, INCIDENTCLIP_REDACT_NEW, INCIDENTCLIP_REDACT_EXISTING, INCIDENTCLIP_REDACT_CLONED);
        // Both sources are dashboard notifications whose own rules appear earlier in the table.
        addIfAny(DASHBOARD_NOTIFICATION_LICENCE_BREACH, DASHBOARD_NOTIFICATION_APPLICATION_WARNING, DASHBOARD_NOTIFICATION_LICENCE_WARNING);
        addIfAny(VIDEO_MAP_VIEW, VIDEO_SEARCH, VIDEO_LIST_OWNED, VIDEO_LIST_SHARED, VIDEO_LIST_SUPERVISED);

        // These are the last two rules registered, so getLatestAutoGrantPermissionId returns
        // THUMBNAIL_EDIT's number 1410. Passing 1410 to getAutoGrantPermissionMap gives an empty
        // map, and passing 1409 gives only the THUMBNAIL_EDIT rule.
        splitFrom(THUMBNAIL_VIEW, PLAYBACK_POLICY_SETTINGS_VIEW);
        splitFrom(THUMBNAIL_EDIT, PLAYBACK_POLICY_SETTINGS_EDIT);

        // Double-brace initialisation creates an anonymous HashMap subclass. It behaves as a
        // HashMap, but getClass() is not HashMap.class.
        PERMISSION_FOR_ADMIN_GRANT = new HashMap<PssPermission, PssPermission>() {{
            put(RECORDER_OPERATE, null);
            put(RECORDER_TOUCH_ASSIGN, null);
            put(RECORDER_TOUCH_ASSIGN_MULTI, null);
            put(RECORDER_TOUCH_ASSIGN_ALLOCATED, null);
            put(RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE, null);
            put(VIDEO_LIST_OWNED, VIDEO_ACCESS_OWNED);
            put(VIDEO_LIST_SHARED, VIDEO_ACCESS_SHARED);
            put(VIDEO_LIST_SUPERVISED, VIDEO_ACCESS_SUPERVISED);
            put(INCIDENT_LIST_OWNED, INCIDENT_ACCESS_OWNED);
            put(INCIDENT_LIST_SHARED, INCIDENT_ACCESS_SHARED);
            put(INCIDENT_LIST_SUPERVISED, INCIDENT_ACCESS_SUPERVISED);
            put(VIDEO_IMPORT, null);
            put(VEHICLE_OPERATE, null);
        }};

        // Also double-brace. It holds every key of PERMISSION_FOR_ADMIN_GRANT except VIDEO_IMPORT,
        // plus further touch-assign, RTSP, dashboard, import and settings entries.
        NON_RECORDER_ADMIN_PERMISSIONS = new HashSet<PssPermission>() {{
           add(RECORDER_OPERATE);
           add(RECORDER_TOUCH_ASSIGN);
           add(RECORDER_TOUCH_ASSIGN_MULTI);
           add(RECORDER_TOUCH_ASSIGN_ALLOCATED);
           add(RECORDER_TOUCH_ASSIGN_ALLOCATE_NEW_DEVICE);
           add(VIDEO_LIST_OWNED);
           add(VIDEO_LIST_SHARED);
           add(VIDEO_LIST_SUPERVISED);
           add(INCIDENT_LIST_OWNED);
           add(INCIDENT_LIST_SHARED);
           add(INCIDENT_LIST_SUPERVISED);
           add(RECORDER_TOUCH_ASSIGN_ALL);
           add(RECORDER_VIEW_RTSP_ALL);
           add(RECORDER_VIEW_RTSP_OWNED);
           add(RECORDER_VIEW_RTSP_SUPERVISED);
           add(WIFI_PASSWORD_VIEW);
           add(VIDEO_VIEW_SCHEDULED_DELETION_DASHBOARD);
           add(ASSET_IMPORT);
           add(VEHICLE_OPERATE);
           add(MSI_PORTAL_SETTINGS_EDIT);
           add(PENDO_ANALYTICS_ACCEPT_AGREEMENT);
        }};

        // First 10 hex chars of the MD5 of the sorted db ordinals
        List<Integer> ordinals = new ArrayList<>();
        // values() order does not matter here, because the numbers are sorted before hashing.
        for(PssPermission p : values()){
            ordinals.add(p.dbOrdinal);
        }
        Collections.sort(ordinals);
        // DigestUtils.md5Hex returns 32 lowercase hex characters, and the first 10 are kept. The
        // input is whatever text StringUtil.cList produces for the sorted list, so a change in
        // that formatting also changes the hash.
        PERMISSIONS_HASH = DigestUtils.md5Hex(StringUtil.cList(ordinals)).substring(0, 10);
        // Compares description text only, so constants with equal descriptions compare as 0 and
        // keep their relative order under a stable sort.
        COMPARE_NAME = new Comparator<PssPermission>() {
            @Override
            public int compare(PssPermission o1, PssPermission o2) {
                return o1.getDescription().compareToIgnoreCase(o2.getDescription());
            }
        };

        // Check for permissions with duplicate ordinals
        DB_ORDINAL_TO_PERMISSION = new HashMap<>();
        // Keys are the string forms of category, action and relationship joined with "::".
        HashMap<String, PssPermission> uniqueActionMap = new HashMap<>();
        for (PssPermission permission : values()) {
            // HashMap.put returns the previous value for the key, so a duplicate number is found
            // in a single pass. An Error thrown from a static initialiser aborts class
            // initialisation, and later uses of the enum fail with NoClassDefFoundError.
            PssPermission old = DB_ORDINAL_TO_PERMISSION.put(permission.dbOrdinal, permission);
            if (old != null) {
                throw new Error("PssPermissions have duplicate db ordinals " + old + " & " + permission);
            }

            // Constants without an action are exempt, so many single permissions can share a
            // category without conflict.
            if (permission.action != null) {
                String key = permission.category + "::" + permission.action + "::" + permission.relationship;
                old = uniqueActionMap.put(key, permission);
                if (old != null) {
                    throw new Error("PssPermissions have duplicate category/action/relationship combo '"
                                    + old + "' & '" + permission + "'");
                }
            }
        }
    }




    /**
     * Registers a rule that passes for any set containing oldPermission. The assert catches a
     * second rule for the same permission only when assertions are enabled. Otherwise put silently
     * replaces the predicate, and LinkedHashMap keeps the key at its original position.
     */
    private static void splitFrom(PssPermission newPermission, PssPermission oldPermission) {
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms -> perms.contains(oldPermission));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The predicate passes when at least one listed permission is held. With no arguments,
     * anyMatch is false, so the rule would never grant.
     */
    private static void addIfAny(PssPermission newPermission, PssPermission... oldPermissions) {
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms -> Stream.of(oldPermissions).anyMatch(oldPermission -> perms.contains(oldPermission)));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * The predicate passes when every listed permission is held. With no arguments, allMatch is
     * true, so the rule would grant to any set, even an empty one.
     */
    private static void addIfAll(PssPermission newPermission, PssPermission... oldPermissions) {
        Predicate<Set<PssPermission>> old = AUTO_GRANT_PERMISSIONS.put(newPermission, perms -> Stream.of(oldPermissions).allMatch(oldPermission -> perms.contains(oldPermission)));
        assert old == null : "Two definitions for permission " + newPermission;
    }

    /**
     * Builds a new mutable set on each call, so callers can change it safely. The single sign-on
     * login is not included.
     */
    public static Set<PssPermission> getLoginPermissions() {
        return new HashSet<>(Arrays.asList(LOGIN_MANAGER_WEBSITE, LOGIN_SWING_UI));
    }

    /**
     * Returns null for a number no constant uses. REMOVED, INTERNAL and AGENT_SPECIAL constants
     * are still found.
     */
    public static PssPermission fromDbOrdinal(int dbOrdinal) {
        return DB_ORDINAL_TO_PERMISSION.get(dbOrdinal);
    }

    /**
     * Excludes only AGENT_SPECIAL and NOTIFICATION_RECEIVE, so INTERNAL and REMOVED constants
     * stay, then strips NON_RECORDER_ADMIN_PERMISSIONS. ArrayList.removeAll keeps the order of the
     * rest, so the result stays sorted by description.
     */
    public static List<PssPermission> getAdminPermissions() {
        List<PssPermission> permissions = getPermissions(CollectionUtil.list(new PssPermissionCategory[]{PssPermissionCategory.AGENT_SPECIAL, PssPermissionCategory.NOTIFICATION_RECEIVE}));
        permissions.removeAll(NON_RECORDER_ADMIN_PERMISSIONS);
        return permissions;
    }

    /**
     * Filters the output of getPermissions. Asking for INTERNAL, AGENT_SPECIAL or REMOVED, or
     * passing no categories, returns an empty list. Order follows COMPARE_NAME.
     */
    public static List<PssPermission> getCategoryPermissions(PssPermissionCategory... categories) {
        Collection<PssPermissionCategory> cats = Arrays.asList(categories);
        List<PssPermission> permissions = new ArrayList<>(values().length);
        for (PssPermission perm : getPermissions()) {
            if (cats.contains(perm.category)) {
              permissions.add(perm);
            }
        }
        return permissions;
    }

    /**
     * Returns every category except INTERNAL, AGENT_SPECIAL and REMOVED, sorted by description.
     */
    public static List<PssPermission> getPermissions() {
        List<PssPermissionCategory> vis = CollectionUtil.list(new PssPermissionCategory[]{PssPermissionCategory.INTERNAL, PssPermissionCategory.AGENT_SPECIAL,
                PssPermissionCategory.REMOVED});
        return getPermissions(vis);
    }

    /**
     * Builds a fresh list on each call, so changes by a caller never leak into later calls.
     */
    private static List<PssPermission> getPermissions(Collection<PssPermissionCategory> excludedCategories) {
        List<PssPermission> permissions = new ArrayList<>(values().length);
        for (PssPermission perm : values()) {
            if (!excludedCategories.contains(perm.category)) {
                permissions.add(perm);
            }
        }
        // Collections.sort is stable, so equal descriptions keep values() order.
        Collections.sort(permissions, COMPARE_NAME);
        return permissions;
    }


    /**
     * Returns the rules registered after the entry whose key has number
     * lastAutoGrantedPermissionId, in registration order; 0 returns every rule. The matching entry
     * itself is not returned, and an unknown number never matches, so the result is empty. For
     * example, 1409 returns only the THUMBNAIL_EDIT rule.
     */
    public static HashMap<PssPermission, Predicate<Set<PssPermission>>> getAutoGrantPermissionMap(int lastAutoGrantedPermissionId) {
        HashMap<PssPermission, Predicate<Set<PssPermission>>> result = new LinkedHashMap<>();
        // 0 works as a start marker because the static block registers no rule for a permission
        // numbered 0.
        boolean foundId = lastAutoGrantedPermissionId == 0;
        for (Map.Entry<PssPermission, Predicate<Set<PssPermission>>> entry : AUTO_GRANT_PERMISSIONS.entrySet()) {
            if (!foundId) {
                // Skipping goes on until the match. The matching entry is consumed by this
                // continue, so it never reaches the result.
                foundId = (entry.getKey().dbOrdinal == lastAutoGrantedPermissionId);
                continue;
            }
            // The declared return type is HashMap, but the object is a LinkedHashMap, so iterating
            // the result keeps registration order.
            if (entry.getValue() != null) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Reduces the key stream to its last element, the most recently registered rule. Optional.get
     * would throw NoSuchElementException if the table were empty.
     */
    public static int getLatestAutoGrantPermissionId() {
        return AUTO_GRANT_PERMISSIONS.keySet().stream().reduce((a, b) -> b).get().dbOrdinal;
    }



    /**
     * Overwrites the flag for every constant in the category, including values set by earlier
     * lines. Individual assignments made afterwards still take precedence.
     */
    private static void makePermissionInCategoryAdvancedOnly(PssPermissionCategory category, boolean advancedOnly){
        for (PssPermission p : values()) {
            if (p.category == category) {
                p.advancedOnly = advancedOnly;
            }
        }
    }

    /**
     * Recomputes every licence-driven flag from the current PssOptionalFeature answers, so it can
     * be called again after licences change. Within this method a later assignment overwrites an
     * earlier one. advancedOnly is private and set only here, so constants not mentioned stay
     * false.
     */
    public static void setVisibilityBasedOnLicensedFeatures() {
        // Set with no licence condition.
        SETTINGS_MANAGE_ADVANCED.advancedOnly=true;

        // The category sweep covers NOTIFICATION_RECEIVE. The email and mobile edit and test
        // permissions are in USER, so they need the separate lines below.
        boolean notificationsLicensed = PssOptionalFeature.hasNotification();
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.NOTIFICATION_RECEIVE, !notificationsLicensed);
        USER_EDIT_EMAIL_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_EMAIL_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_ALL.advancedOnly = !notificationsLicensed;
        USER_EDIT_MOBILE_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_EMAIL_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_ALL.advancedOnly = !notificationsLicensed;
        USER_TEST_MOBILE_NOTIFICATION_SUPERVISED.advancedOnly = !notificationsLicensed;

        boolean silosLicensed = PssOptionalFeature.hasSilos();
        USER_EDIT_SILO_ALL.advancedOnly = !silosLicensed;
        SILOS_EDIT.advancedOnly = !silosLicensed;
        SILOS_VIEW.advancedOnly = !silosLicensed;

        boolean createCompositeClipsLicensed = PssOptionalFeature.hasCreateCompositeClips();
        INCIDENT_CREATE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_CREATE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_EDIT_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_CLONED.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_EXISTING.advancedOnly = !createCompositeClipsLicensed;
        INCIDENT_DELETE_COMPOSITE_NEW.advancedOnly = !createCompositeClipsLicensed;

        // devicesLicensed is reused by the streaming server lines and by the companion app line,
        // so it must be computed before them.
        boolean devicesLicensed = PssOptionalFeature.hasDevices();
        DEVICE_TIMECODE_TRACK_EDIT.advancedOnly = !devicesLicensed;
        DEVICE_TIMECODE_TRACK_VIEW.advancedOnly = !devicesLicensed;

        boolean streamingLicenced = PssOptionalFeature.hasStreaming();
        STREAMING_SETTINGS_VIEW.advancedOnly = !streamingLicenced;
        STREAMING_SETTINGS_EDIT.advancedOnly = !streamingLicenced;
        // Example: with streaming licensed and devices not, the expression is false || true. The
        // server pages become advanced-only, while the streaming settings pages stay visible.
        STREAMING_SERVER_VIEW.advancedOnly = !streamingLicenced || !devicesLicensed;
        STREAMING_SERVER_EDIT.advancedOnly = !streamingLicenced || !devicesLicensed;

        boolean clearanceLicenced = PssOptionalFeature.hasClearance();
        CLEARANCE_SETTINGS_VIEW.advancedOnly = !clearanceLicenced || !streamingLicenced;
        CLEARANCE_SETTINGS_EDIT.advancedOnly = !clearanceLicenced || !streamingLicenced;

        boolean centralManagerLicenced = PssOptionalFeature.hasCentralManager();
        EDGE_CONTROLLER_IMAGES_VIEW.advancedOnly = !centralManagerLicenced;
        EDGE_CONTROLLER_IMAGES_EDIT.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_OWNED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SHARED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_SUPERVISED.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_ALL.advancedOnly = !centralManagerLicenced;
        VIDEO_FETCH_LARGE_UPLOAD.advancedOnly = !centralManagerLicenced;

        boolean assistedRedactionLicensed = PssOptionalFeature.hasAssistedRedaction();
        COMPUTER_ANALYSIS_SETTINGS_VIEW.advancedOnly = !assistedRedactionLicensed;
        COMPUTER_ANALYSIS_SETTINGS_EDIT.advancedOnly = !assistedRedactionLicensed;
        // The sweep covers the COMPUTER_ANALYSIS category only. The settings pages above and the
        // incident analysis permissions below are in other categories, so they need their own
        // lines.
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.COMPUTER_ANALYSIS, !assistedRedactionLicensed);
        INCIDENT_CREATE_COMPUTER_ANALYSES.advancedOnly = !assistedRedactionLicensed;
        INCIDENT_USE_COMPUTER_ANALYSES.advancedOnly = !assistedRedactionLicensed;

        // The AUTO_INCIDENT_CREATION lines in this block are overwritten further down, once the
        // incidents check is known.
        boolean mediaFieldsLicensed = PssOptionalFeature.hasMediaProps();
        VIDEO_EDIT_CUSTOM_FIELD_ALL.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_OWNED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED.advancedOnly = !mediaFieldsLicensed;
        VIDEO_EDIT_CUSTOM_FIELD_SHARED.advancedOnly = !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !mediaFieldsLicensed;

        boolean assetImportLicensed = PssOptionalFeature.hasAssetImport();
        IMPORT_PROFILE_VIEW.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EDIT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_IMPORT.advancedOnly = !assetImportLicensed;
        IMPORT_PROFILE_EXPORT.advancedOnly = !assetImportLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.ASSET_MANAGEMENT, !assetImportLicensed);

        boolean childIncidentsLicensed = PssOptionalFeature.hasNestedIncident();
        INCIDENT_CREATE_FROM_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_EXISTING_INCIDENT.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_OWNED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SHARED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_SUPERVISED.advancedOnly = !childIncidentsLicensed;
        INCIDENT_ADD_TO_INCIDENT_ALL.advancedOnly = !childIncidentsLicensed;

        boolean tvmLicensed = PssOptionalFeature.hasTvm();
        TVM_SETTINGS_VIEW.advancedOnly = !tvmLicensed;
        TVM_SETTINGS_EDIT.advancedOnly = !tvmLicensed;
        makePermissionInCategoryAdvancedOnly(PssPermissionCategory.TVM, !tvmLicensed);

        // Reuses notificationsLicensed from the top of the method, so a self service licence
        // without notifications still leaves these advanced-only.
        boolean selfServiceLicensed = PssOptionalFeature.hasSelfService();
        SELF_SERVICE_SETTINGS_VIEW.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EDIT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_IMPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;
        SELF_SERVICE_SETTINGS_EXPORT.advancedOnly = !selfServiceLicensed || !notificationsLicensed;

        boolean onvifPssAuthLicensed = PssOptionalFeature.hasOnvifPssAuth();
        RECORDER_VIEW_RTSP_OWNED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_SUPERVISED.advancedOnly = !onvifPssAuthLicensed;
        RECORDER_VIEW_RTSP_ALL.advancedOnly = !onvifPssAuthLicensed;

        boolean userImportToolLicensed = PssOptionalFeature.hasUserImportTool();
        USER_IMPORT_TOOL_SETTINGS_VIEW.advancedOnly = !userImportToolLicensed;
        USER_IMPORT_TOOL_SETTINGS_EDIT.advancedOnly = !userImportToolLicensed;

        // This second assignment is the final value: advanced-only unless both incidents and media
        // fields are licensed.
        boolean incidentsLicences = PssOptionalFeature.hasIncidents();
        AUTO_INCIDENT_CREATION_SETTINGS_VIEW.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;
        AUTO_INCIDENT_CREATION_SETTINGS_EDIT.advancedOnly = !incidentsLicences || !mediaFieldsLicensed;

        // Set advanced-only with no licence condition.
        WIFI_PASSWORD_VIEW.advancedOnly=true;

        boolean apiKeyBearerAuthLicensed = PssOptionalFeature.hasApiKeyBearerAuth();
        API_KEY_BEARER_SETTINGS_VIEW.advancedOnly = !apiKeyBearerAuthLicensed;
        API_KEY_BEARER_SETTINGS_EDIT.advancedOnly = !apiKeyBearerAuthLicensed;

        boolean fipsLicensed = PssOptionalFeature.hasFips();
        CRYPTOGRAPHY_SETTINGS_VIEW.advancedOnly = !fipsLicensed;
        CRYPTOGRAPHY_SETTINGS_EDIT.advancedOnly = !fipsLicensed;

        boolean cceRecordingsLicensed = PssOptionalFeature.hasCCEvidenceRecordings();
        MANAGE_CCE_EXPORT_VIEW.advancedOnly = !cceRecordingsLicensed;

        // Only MOBILE_APP_ALLOW_STREAMING reads this check, combined with devicesLicensed computed
        // earlier in the method.
        boolean companionAppLicensed = PssOptionalFeature.hasCompanionApp();
        MOBILE_APP_ALLOW_STREAMING.advancedOnly = !devicesLicensed || !companionAppLicensed;
    }

    public PssPermissionCategory getCategory() {
        return category;
    }

    /**
     * No action pair. The null display order passed on makes the full constructor fall back to
     * dbOrdinal.
     */
    PssPermission(int dbOrdinal, String description, PssPermissionCategory category) {
        this(dbOrdinal, description, category, null, null, null);
    }

    /**
     * The primitive double is boxed to Double for the full constructor. An int argument such as
     * 3000 or 9200 widens to double to match this overload.
     */
    PssPermission(int dbOrdinal, String description, PssPermissionCategory category, double displayOrder) {
        this(dbOrdinal, description, category, null, null, displayOrder);
    }

    PssPermission(int dbOrdinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship) {
        this(dbOrdinal, description, category, action, relationship, null);
    }

    /**
     * Runs once per constant during class loading, before the enum's static fields are
     * initialised. That is why the duplicate and triple checks live in the static block and not
     * here.
     */
    PssPermission(int dbOrdinal, String description, PssPermissionCategory category, PssPermissionAction action, PssPermissionRelationship relationship, Double displayOrder) {
        // Checked only when assertions are enabled: action and relationship must be both null or
        // both set.
        assert ((action != null) == (relationship != null)) : "bad permissions " + dbOrdinal + " " + description;
        this.dbOrdinal = dbOrdinal;
        this.category = category;
        // Brand.getManagerName is read once per constant at class load. The description field is
        // final, so later brand changes do not alter it.
        this.description = description.replace("%MGR%",Brand.getManagerName());
        this.action = action;
        this.relationship = relationship;
        // When displayOrder is null, the conditional yields dbOrdinal widened to double. The
        // Double is unboxed only in the non-null branch, so there is no NullPointerException.
        this.displayOrder = displayOrder == null ? dbOrdinal : displayOrder;
    }

    public String getDescription() {
        return description;
    }

    public PssPermissionAction getAction() {
        return action;
    }

    public PssPermissionRelationship getRelationship() {
        return relationship;
    }

    /**
     * Packs category, then action and relationship, into one int. Each category gets a block of
     * 1,000,000. Action permissions add action ordinal times 4 plus relationship ordinal; for
     * example, action ordinal 3 with relationship ordinal 2 adds 14. Other permissions add 900000
     * plus 100 times displayOrder.
     */
    public int getDisplayOrder() {
        int result = category.ordinal() * 1000000;
        // The compound assignment truncates the double sum back to int. For example,
        // INCIDENT_CREATE_FROM_BULK with 402.5 adds exactly 940250.
        if (action == null) result += 900000.0 + displayOrder * 100.0;
        else result += action.ordinal() * 4 + relationship.ordinal();
        return result;
    }

    @Override
    public String toString() {
        // Because toString returns the description, name() is the way to get the constant
        // identifier, and Enum.valueOf works from names, not from this text.
        return getDescription();
    }

    /**
     * Builds SQL that grants the new permission to every principal holding any of the given existing
     * permissions, skipping principals that already have the new permission.
     */
    public static String upgradeSql(PssPermission newPermission, Collection<PssPermission> existingPermissionsWhichGrantNewPermission) {
        // The values come from dbOrdinal, so only integer text reaches the generated SQL.
        List<Integer> existingPermissionIds = new ArrayList<>();
        for (PssPermission existingPermission : existingPermissionsWhichGrantNewPermission) {
            existingPermissionIds.add(existingPermission.dbOrdinal);
        }
        // Grouping by principal gives one inserted row per principal, even when that principal
        // holds several source permissions; version is written as 0. Example: VIDEO_SEARCH (305)
        // from VIDEO_ACCESS_OWNED (100) and VIDEO_ACCESS_ALL (103) filters on the cList of 100 and
        // 103, and excludes principals found by the subquery permission = 305.
        return "insert into permission (id, version, permission, principal) "
                + "select " + HibernateEntity.LEGACY_NEXT_HIBERNATE_ID_SQL() + ", 0, " + newPermission.dbOrdinal + ", principal from permission "
                + "where permission in (" + StringUtil.cList(existingPermissionIds) + ") "
                + "and principal not in (select principal from permission where permission = " + newPermission.dbOrdinal + ") "
                + "group by principal";
    }

    public boolean isAdvancedOnly() {
        return advancedOnly;
    }
}
