/*
 * Builds the equipment CSV report, one row per piece of estate equipment in a fixed order:
 * devices, dock controllers, remote sites, the central server itself, other grid cores and grid
 * workers. createReport records the report time in the shared field now and then calls doReport.
 * doReport opens a read-only context and two CSV writers, writes the title, creation time and
 * column header, and calls each section writer in turn. The section writers fill one shared set of
 * 21 columns through writeRow, and each returns how many rows it wrote so doReport can report a
 * total.
 */
package com.albenex.pss.manager.model.reports.estatemanagement;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.grid.GridCoreState;
import com.albenex.pss.manager.logic.grid.GridStandbyCoreController;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.logic.grid.GridWorkerState;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.logic.vds.BasestationController;
import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BasestationType;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.GridWorkerStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;

public class EquipmentReportHandler extends ReportHandler {
    /**
     * Location label used for anything reported at the central server rather than at a remote
     * site; it appears both as a location and as the central row's location.
     */
    private static final String CENTRAL = "Central";
    private static final Log LOG = Log.makeLog();
    /**
     * Fallback text for an unmapped device type and a site with no account; the site state is
     * later capitalised to "Unknown".
     */
    private static final String UNKNOWN = "UNKNOWN";
    private static final String ONLINE = "Online";
    private static final String OFFLINE = "Offline";

    /**
     * Report start time, set once per createReport call; connected devices, dock controllers and
     * sites all report it as their last-seen time, so every live row in one report shows the same
     * instant.
     */
    private Date now;

    @Override
    public ReportJob createReport(final ReportJob job, final ReportFileStore reportDir, final ReportThread.ReportSession session, final Logic logic) {
        session.progressChanged(null, "Initialising...");
        // Must be set before doReport runs, since the row writers read it for connected equipment.
        now = DateUtil.getNow();
        try {
            session.progressChanged(null, "Writing out report...");
            long start = System.currentTimeMillis();
            doReport(job, reportDir, session, logic);
            LOG.info("Report completed in %ss", (System.currentTimeMillis() - start) / 1000);
            // Only CSV is offered as an output format, and it is set only after every section has
            // been written without error.
            job.setAvailableFormats(ReportJob.ReportFormat.CSV);
            job.reportReady();
        } catch (final Throwable t) {
            LOG.error(t, "Error creating report");
            job.reportFailed("Error creating report: " + StringUtil.errorToString(t));
        }
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportThread.ReportSession session, Logic logic) {
        // Rough size estimate of 1000 bytes plus 150 bytes per device; for example, 200 devices
        // give 1000 + 30000 = 31000. Dock controllers, sites and grid members are not counted.
        return 1000L + (logic.deviceLogic().getAllDevices().size() * 150);
    }

    /**
     * Nested try-with-resources closes the row writer first, then the data writer, then the
     * read-only context, so both writers are closed even if a section throws.
     */
    public void doReport(final ReportJob job, final ReportFileStore reportDir, final ReportThread.ReportSession session, final Logic logic) throws FileNotFoundException, IOException {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            try (CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
                try (CSVWriter writer = createCsvWriter(reportDir, job)) {
                    UiBundle.Accessor uiBundle = logic.getServerBundle();
                    // The title and creation-time lines go to the data writer, while the column
                    // header and all equipment rows go to the second writer.
                    dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEquipmentTitle) + "\n"});
                    dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEquipmentCreatedAt) + ": " + logic.getServerBundle().formatLongDateTimeSecs(new Date()) + "\n"});
                    // Header labels are in the same 21-column order as the values array built in
                    // writeRow; adding or moving a column means changing this call, writeRow and
                    // every caller of writeRow together.
                    writeRow(writer, uiBundle.getString(UiBundle.Key.ReportEquipmentSerialNumber), uiBundle.getString(UiBundle.Key.ReportType), uiBundle.getString(UiBundle.Key.ReportEquipmentIdentityOrCustomStatus), uiBundle.getString(UiBundle.Key.ReportEquipmentFirstSeen),
                            uiBundle.getString(UiBundle.Key.ReportEquipmentLastSeen), uiBundle.getString(UiBundle.Key.ReportEquipmentLastConnectedFrom), uiBundle.getString(UiBundle.Key.ReportEquipmentLastSubLocation), uiBundle.getString(UiBundle.Key.ReportEquipmentLastSoftwareVersion),
                            uiBundle.getString(UiBundle.Key.ReportEquipmentLastState), uiBundle.getString(UiBundle.Key.ReportEquipmentAdditionalInfo), uiBundle.getString(UiBundle.Key.ReportEquipmentHardwareStatus), uiBundle.getString(UiBundle.Key.ReportName),
                            uiBundle.getString(UiBundle.Key.ReportEquipmentLatitude), uiBundle.getString(UiBundle.Key.ReportEquipmentLongitude), uiBundle.getString(UiBundle.Key.ReportEquipmentLastGeoLocation), uiBundle.getString(UiBundle.Key.ReportEquipmentICCID),
                            uiBundle.getString(UiBundle.Key.ReportEquipmentIMEI1), uiBundle.getString(UiBundle.Key.ReportEquipmentIMEI2), uiBundle.getString(UiBundle.Key.ReportEquipmentESimEID), uiBundle.getString(UiBundle.Key.ReportEquipmentEthernetMacAddress), uiBundle.getString(UiBundle.Key.ReportEquipmentWifiMacAddress));
                    DeviceLogic devLogic = logic.deviceLogic();
                    DockControllerLogic dockLogic = logic.dockControllerLogic();
                    // Sum of rows written by all sections; the header and title lines are not
                    // counted.
                    int processed = 0;
                    // Section order fixes the row order in the file. Each section returns its own
                    // row count, and the central row always adds exactly 1.
                    processed += writeDeviceRows(writer, devLogic.getAllDevices());
                    processed += writeDockControllerRows(writer, dockLogic.getAllDockControllers(), uiBundle);
                    processed += writeSiteRows(writer, logic);
                    processed += writeCentralRow(writer, logic);
                    processed += writeGridCoreRows(writer, logic);
                    processed += writeGridWorkerRows(writer, logic);
                    // Both writers are flushed before the progress message so the files are
                    // complete when the count is reported.
                    dataWriter.flush();
                    writer.flush();

                    session.progressChanged(null, "Processed " + processed + " rows");
                }
            }
        }
    }

    /**
     * Writes one row per device, skipping bootstrap and source devices, which are therefore not
     * counted either. Connected devices show the report time as last seen. Devices held elsewhere
     * get blank location columns. The Ethernet MAC column is left null and the Wi-Fi MAC is filled
     * instead.
     */
    private int writeDeviceRows(CSVWriter writer, List<DeviceController> controllers) {
        int processed = 0;
        for (DeviceController controller : controllers) {
            if (!controller.isBootstrapDevice() && !controller.isSource()) {
                String serialNumber = controller.getSerialNumber();
                String deviceType = getDeviceType(controller.getAuditDeviceType());
                // Notes fill the identity-or-status column; a null note becomes an empty string.
                String identityOrStatus = controller.getNotes() == null ? "" : controller.getNotes();
                String firstSeen = formatCsvDateTime(controller.getFirstSeenTime());
                // A connected device is seen right now, so the stored last-seen time is only used
                // while it is disconnected.
                String lastSeen = formatCsvDateTime(controller.isConnected() ? now : controller.getLastSeenTime());
                // A device marked elsewhere is passed as null, which makes both location columns
                // empty strings.
                String[] locations = processLastKnownLocation(controller.isElsewhere() ? null : controller.getLastKnownDeviceLocation());
                String lastLocation = locations[0];
                String lastSubLocation = locations[1];
                String version = controller.getFirmwareVersion();
                String lastSoftwareVersion = StringUtil.defaultIfEmpty(version, "");
                String lastState = getLastState(controller);
                String additionalInfo = computeDeviceAdditionalInfo(controller);
                String errorCodes = getErrorCodeFor(controller);
                String name = controller.getDisplayId();
                GeoFixEntryAdto lastFix = controller.getMostRecentGeoFix();
                // Coordinates are formatted to five decimal places, so a latitude of 51.1234567
                // becomes "51.12346". String.format uses the JVM default locale here. With no geo
                // fix, latitude, longitude and fix time are all null.
                String lat = lastFix == null ? null : String.format("%.5f",  lastFix.lat);
                String lng = lastFix == null ? null : String.format("%.5f",  lastFix.lng);
                String iccid = controller.getIccid();
                String imei1 = controller.getImei1();
                String imei2 = controller.getImei2();
                String eSimEid = controller.getESimEid();
                String timeStamp = lastFix == null ? null : formatCsvDateTime(lastFix.timeStamp);
                String wifiMacAddress = StringUtil.sanitiseMacAddress(controller.getWifiMacAddress());

                // Argument order must match writeRow's parameters: the fix timestamp goes into the
                // last-geo-location column, and null fills the Ethernet MAC column.
                writeRow(writer, serialNumber, deviceType, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSubLocation, lastSoftwareVersion, lastState, additionalInfo, errorCodes, name, lat, lng, timeStamp, iccid, imei1, imei2, eSimEid, null, wifiMacAddress);

                processed++;
            }
        }
        return processed;
    }

    /**
     * Builds the hardware-status column. An empty error list gives "OK"; otherwise the error keys
     * are joined in list order with ", ", so two errors keyed keyA and keyB give "keyA, keyB".
     */
    private String getErrorCodeFor(DeviceController controller) {
        List<DeviceSelfDiagnosedErrorAdto> reportedErrors = controller.getDeviceSelfDiagnosedErrors().errors;
        if (reportedErrors.isEmpty()) {
            return "OK";
        }
        return reportedErrors.stream().map(DeviceSelfDiagnosedErrorAdto::getErrorKey).collect(Collectors.joining(", "));
    }

    /**
     * Maps the audit device type to its branded display name. The BW family is written as the enum
     * constant's own text, and any type not listed falls back to UNKNOWN.
     */
    private String getDeviceType(AuditDeviceType type) {
        switch (type) {
            case VB_100_200 :
                return Brand.getVb200Name();
            case VB_300:
                return Brand.getVb300Name();
            case VB_350:
                return Brand.getVideoBadgePss4Name();
            case VB_400:
                return Brand.getVb400Name();
            case VB_400N:
                return Brand.getVb400NName();
            case V500:
                return Brand.getV500Name();
            case VT_100:
                return Brand.getVt100Name();
            case VT_50:
                return Brand.getVt50Name();
            case BW500:
            case BW510:
            case BW520:
            case BW5xx:
            case BW600:
            case BW6xx:
                return type.toString();
            case M500:
                return Brand.getM500Name();
            case M500E:
                return Brand.getM500EName();
            case V700:
                return Brand.getV700Name();
            case SVX:
                return Brand.getSvxName();
            case V200:
                return Brand.getV200Name();
            default:
                return UNKNOWN;
        }
    }

    /**
     * Turns the device's simple web status into the last-state column. Unknown becomes
     * "PreAssigned" when the device is pre-assigned, Deleted is shown as "Forgotten", and both
     * in-use states collapse into one "InUse". Every other status is written as its enum text.
     */
    private String getLastState(DeviceController controller) {
        DeviceStatus.SimpleWebStatus status = controller.getStatus().getSimpleWebStatus();
        switch (status) {
            case Unknown:
                return controller.isPreAssigned() ? "PreAssigned" : status.toString();
            case Deleted:
                return "Forgotten";
            case InUse:
            case InUseConnected:
                return "InUse";
            default:
                return status.toString();
        }
    }

    /**
     * Writes one row per dock controller, with no filtering. The controller type picks the branded
     * name, and any other type uses the generic dock controller name. The single MAC address goes
     * into the Ethernet MAC column, and the Wi-Fi column is null.
     */
    private int writeDockControllerRows(CSVWriter writer, List<DockControllerController> controllers, UiBundle.Accessor uiBundle) {
        int processed = 0;
        for (DockControllerController controller : controllers) {
            String serialNumber = controller.getSerial();
            String deviceType;
            switch (controller.getDockController().getType()) {
                case E048:
                    deviceType = Brand.getDc200Name();
                    break;
                case OLIMEX_OLINUXINO_A20:
                    deviceType = Brand.getDc100Name();
                    break;
                case V500_SMART_DOCK:
                    deviceType = Brand.getV500SmartDockName();
                    break;
                case V200_SMART_DOCK:
                    deviceType = Brand.getV200SmartDockName();
                    break;
                default:
                    deviceType = Brand.getDcName();
                    break;
            }
            // The short id is shown only when it differs from the serial, so a controller whose
            // short id equals its serial gets an empty identity column. The same value is also
            // written to the name column.
            String identityOrStatus = StringUtil.areEqual(controller.getShortId(), controller.getSerial()) ? "" : controller.getShortId();
            String firstSeen = formatCsvDateTime(controller.getFirstSeenTime());
            String lastSeen;
            if (controller.isConnected()) {
                lastSeen = formatCsvDateTime(now);
            } else {
                lastSeen = formatCsvDateTime(controller.getLastSeenTime());
            }
            // A controller marked elsewhere gets blank location columns, the same as for devices.
            String[] locations = processLastKnownLocation(controller.isElsewhere() ? null : controller.getLastKnownLocation());
            String lastLocation = locations[0];
            String lastSubLocation = locations[1];
            String lastSoftwareVersion = controller.getBareSoftwareVersion();
            String macAddress = StringUtil.sanitiseMacAddress(controller.getMacAddress());

            String lastState, additionalInfo;
            // A controller that is not visible is reported as forgotten. Its additional info says
            // it moved if it is elsewhere; otherwise it holds the dock controller's deleted time.
            if (!controller.isVisible()) {
                lastState = "Forgotten";
                if (controller.isElsewhere()) {
                    additionalInfo = "Moved to another location";
                } else {
                    additionalInfo = formatCsvDateTime(controller.getDockController().getDeletedTime());
                }
            } else {
                lastState = controller.isConnected() ? "CONNECTED" : "DISCONNECTED";
                additionalInfo = "";
            }

            // capitalizeFully turns "CONNECTED" into "Connected" and "DISCONNECTED" into
            // "Disconnected", and leaves "Forgotten" unchanged. The hardware-status column is
            // empty and the geo, SIM and Wi-Fi columns are null.
            writeRow(writer, serialNumber, deviceType, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSubLocation, lastSoftwareVersion, WordUtils.capitalizeFully(lastState), additionalInfo, "", identityOrStatus, null, null, null, null, null, null, null, macAddress, null);
            processed++;
        }
        return processed;
    }

    /**
     * Writes one row per non-local site, first merging sites that share a serial number. The
     * earliest first-seen time across the group is kept, and only the site with the latest
     * last-seen time is written. For example, if sites A and B share a serial, A was first seen at
     * T1 and last seen at T3, and B was first seen at T2 and last seen at T4 (T1 < T2 < T3 < T4),
     * then only B is written, with first-seen T1. Sites without a serial are never merged.
     */
    private int writeSiteRows(CSVWriter writer, Logic logic) {
        int processed = 0;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            List<Basestation> basestations = ctxt.db.basestation.findNonLocal();
            Map<String, Basestation> lastSeenBasestationBySerial = new HashMap<>();
            Map<String, Date> firstSeenTimeBySerial = new HashMap<>();
            // Iterating over a copy lets entries be removed from the original list inside the loop
            // without breaking the iteration.
            for (Basestation basestation : new ArrayList<>(basestations)) {
                String serialNumber = basestation.getSerialNumber();
                if (!StringUtil.isEmpty(serialNumber)) {
                    // take the earliest first-seen-time for the site if serial number is present across multiple sites
                    Date oldFirstTime = firstSeenTimeBySerial.get(serialNumber);
                    Date newFirstTime = basestation.getFirstSeenTime();
                    if (newFirstTime != null && (oldFirstTime == null || DateUtil.isBefore(newFirstTime, oldFirstTime))) {
                        firstSeenTimeBySerial.put(serialNumber, newFirstTime);
                    }
                    // use the most up-to-date site details if a serial number is present for more than one site
                    Basestation basestationDuplicate = lastSeenBasestationBySerial.get(serialNumber);
                    if (basestationDuplicate != null) {
                        Date duplicateLastSeen = basestationDuplicate == null ? null : basestationDuplicate.getLastSeenTime();
                        Date myLastSeen = basestation.getLastSeenTime();
                        // The newer site replaces the stored one only if it has a last-seen time
                        // and that time is strictly later, or if the stored one has none. On a
                        // tie, or when the newer site has no last-seen time, the site seen first
                        // in the list is kept and the current one is dropped.
                        if (basestationDuplicate == null || (myLastSeen != null && (duplicateLastSeen == null || DateUtil.isAfter(myLastSeen, duplicateLastSeen)))) {
                            basestations.remove(basestationDuplicate);
                            lastSeenBasestationBySerial.put(serialNumber, basestation);
                        } else {
                            basestations.remove(basestation);
                        }
                    } else {
                        lastSeenBasestationBySerial.put(serialNumber, basestation);
                    }
                }
            }
            // Remaining sites are ordered by display name using String.compareTo, which is
            // case-sensitive, so upper-case names sort before lower-case ones.
            basestations.sort((b1, b2) -> b1.getDisplayName().compareTo(b2.getDisplayName()));
            VdsSiteManager siteManager = null;
            for (Basestation b : basestations) {
                // Sites without a serial show "N/A" in the serial column. Their own first-seen
                // time is used, because only serialled sites have an entry in the merged
                // first-seen map.
                String serialNumber = StringUtil.isEmpty(b.getSerialNumber()) ? "N/A" : b.getSerialNumber();
                BasestationType type = b.getBasestationType();
                String deviceType = type.toString();
                String identityOrStatus = b.getDisplayName();
                Date firstSeenTime;
                if (!StringUtil.isEmpty(b.getSerialNumber())) {
                    firstSeenTime = firstSeenTimeBySerial.get(b.getSerialNumber());
                } else {
                    firstSeenTime = b.getFirstSeenTime();
                }
                String firstSeen = formatCsvDateTime(firstSeenTime);
                String lastSeen;
                if (b.getConnected()) {
                    lastSeen = formatCsvDateTime(now);
                } else {
                    lastSeen = formatCsvDateTime(b.getLastSeenTime());
                }
                String[] locations = processLastKnownLocation(b.getLocation());
                String lastLocation = locations[0];
                String lastSubLocation = locations[1];
                String lastSoftwareVersion = b.getSoftwareVersion();
                String lastState, additionalInfo = "";
                // The site manager is fetched lazily on the first site and reused, so it is never
                // requested when there are no remote sites.
                if (siteManager == null) {
                    siteManager = logic.vdsLogic().getSiteManager();
                }
                BasestationController controller = siteManager.getBasestationController(b);
                // When another site replicates this site's info, the state comes from the
                // basestation the controller holds, not from this site's account.
                if (controller != null && controller.infoReplicatedByAnotherSite()) {
                    // info replicated by another site: take the state from the controller's basestation
                    lastState = controller.getBasestation().getConnected() ? ONLINE : OFFLINE;
                } else {
                    VdsSiteAccount account = ctxt.db.vdsSiteAccounts.findForBasestation(b);
                    if (account == null) {
                        lastState = UNKNOWN;
                    } else {
                        // A disabled or deleted account shows its state name, with the time of the
                        // last state change in additional info. Any other account state shows
                        // Online or Offline from the site's own connected flag.
                        switch (account.getState()) {
                            case DISABLED:
                            case DELETED:
                                lastState = account.getState().toString();
                                additionalInfo = formatCsvDateTime(account.getLastStateChangeTime());
                                break;
                            default:
                                lastState = b.getConnected() ? ONLINE : OFFLINE;
                                break;
                        }
                    }
                }

                // capitalizeFully turns "UNKNOWN", "DISABLED" and "DELETED" into "Unknown",
                // "Disabled" and "Deleted". The display name fills both the identity and name
                // columns.
                writeRow(writer, serialNumber, deviceType, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSubLocation, lastSoftwareVersion, WordUtils.capitalizeFully(lastState), additionalInfo, "", identityOrStatus, null, null, null, null, null, null, null, null, null);

                processed++;
            }
        }
        return processed;
    }

    /**
     * Writes the single row for the central server and always returns 1. Its first-seen time is
     * the timestamp of the earliest application-start audit entry recorded at the local
     * basestation. Its last-seen time is the report time, and its state is always Online.
     */
    private int writeCentralRow(CSVWriter writer, Logic logic) {
        String serialNumber = "N/A";
        String deviceType = "CENTRAL";
        String identityOrStatus = "";
        String firstSeen;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The filter limits the search to APPLICATION_START events at the local basestation.
            AuditEntryFilter filter = new AuditEntryFilter.Builder(null).setBasestation(Basestation.LOCAL).setIncludeEventTypes(new AuditEntry.EventType[]{AuditEntry.EventType.APPLICATION_START}).build();
            // search for and get the first AuditEntry that has CENTRAL APPLICATION_START entry
            PagedSearchSpec spec = new PagedSearchSpec(0, 1);
            PagedSearchResults<AuditEntry> results = ctxt.db.auditEntries.find(filter, AuditEntryDao.AuditOrder.ID_ASC, spec);
            AuditEntry entry = results.getResults().isEmpty() ? null : results.getResults().get(0);
            // If no application-start entry exists, the first-seen column is left empty rather
            // than failing.
            firstSeen = entry == null ? "" : formatCsvDateTime(entry.getTimestamp());
        }
        String lastSeen = formatCsvDateTime(now);
        String lastLocation = CENTRAL;
        String lastSubLocation = "";
        // Software version comes from the running server's own version description.
        String lastSoftwareVersion = Version.desc(null);
        String lastState = ONLINE;
        String additionalInfo = "";
        writeRow(writer, serialNumber, deviceType, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSubLocation, lastSoftwareVersion, WordUtils.capitalizeFully(lastState), additionalInfo, "", serialNumber, null, null, null, null, null, null, null, null, null);
        return 1;
    }

    /**
     * Writes one row per grid core other than this server's own core, which is excluded by id. The
     * count is taken from the filtered list before writing and is returned unchanged.
     */
    private int writeGridCoreRows(CSVWriter writer, Logic logic) {
        int count;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            final Long myId = logic.gridLogic().getCoreId();
            final List<GridCore> allOtherCores = ctxt.db.gridCore.findAll().stream()
                    .filter(gm -> !ObjectUtil.areEqual(myId, gm.getId()))
                    .collect(Collectors.toList());
            count = allOtherCores.size();
            for (GridCore core : allOtherCores) {
                GridStandbyCoreController controller = logic.gridLogic().getCoreController(core.getId());

                final String serialNumber = core.getName();
                final String deviceType = "Grid Standby Core";
                final String identityOrStatus = "N/A";
                String firstSeen, lastSeen;
                final String lastLocation = "N/A";
                final String lastSubLocation = "N/A";
                String lastState;
                firstSeen = formatCsvDateTime(core.getFirstConnectionTimestamp());
                // A core with a live controller is treated as seen at the current instant, taken
                // fresh here rather than from now. Its state is the status enum name, or "Unknown"
                // if there is no status or no state. A core without a controller shows its last
                // connection time and OFFLINE.
                if (controller != null) {
                    lastSeen = formatCsvDateTime(DateUtil.getInstant());
                    final GridCoreStatusAdto status = controller.getStatus(false);
                    lastState = status != null && status.state != null ? status.state.name() : "Unknown";
                } else {
                    lastSeen = formatCsvDateTime(core.getLastConnectionTimestamp());
                    lastState = GridCoreState.OFFLINE.name();
                }
                final String lastSoftwareVersion = "";
                final String additionalInfo = "";

                // Grid states are written as raw enum names without capitalizeFully, unlike the
                // dock controller and site sections. The core name fills both the serial and name
                // columns.
                writeRow(writer, serialNumber, deviceType, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSubLocation, lastSoftwareVersion, lastState, additionalInfo, "", serialNumber, null, null, null, null, null, null, null, null, null);
            }
        }
        return count;
    }

    /**
     * Writes one row per grid worker stored in the database, with no exclusion, and returns the
     * list size as its count.
     */
    private int writeGridWorkerRows(CSVWriter writer, Logic logic) {
        int count;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            final List<GridWorker> allWorkers = ctxt.db.gridWorker.findAll();
            count = allWorkers.size();
            for (GridWorker worker : allWorkers) {
                final GridWorkerController controller = logic.gridLogic().getWorker(worker.getId());

                final String serialNumber = worker.getName();
                final String deviceType = "Grid Worker";
                final String identityOrStatus = "N/A";
                String firstSeen, lastSeen;
                final String lastLocation = "N/A";
                final String lastSubLocation = "N/A";
                String lastSoftwareVersion;
                String lastState;
                firstSeen = formatCsvDateTime(worker.getFirstConnectionTimestamp());
                // A live controller supplies the worker version and current status, and the worker
                // is reported as seen at the current instant. Without a controller, the version is
                // "Unknown", last seen is the stored last connection time, and the state is
                // DISCONNECTED.
                if (controller != null) {
                    lastSoftwareVersion = controller.getWorkerVersion();
                    lastSeen = formatCsvDateTime(DateUtil.getInstant());
                    final GridWorkerStatusAdto status = controller.getWorkerStatus(false);
                    lastState = status != null && status.state != null ? status.state.name() : "Unknown";
                } else {
                    lastSoftwareVersion = "Unknown";
                    lastSeen = formatCsvDateTime(worker.getLastConnectionTimestamp());
                    lastState = GridWorkerState.DISCONNECTED.name();
                }
                final String additionalInfo = "";

                writeRow(writer, serialNumber, deviceType, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSubLocation, lastSoftwareVersion, lastState, additionalInfo, "", serialNumber, null, null, null, null, null, null, null, null, null);
            }
        }
        return count;
    }

    /**
     * Returns a two-element array of location and sub-location. A null location gives two empty
     * strings. The sub-location depends on the location type, and any type not listed here uses
     * the type's own text. The location is the basestation's display name only for a non-local
     * basestation; otherwise it is CENTRAL.
     */
    private String[] processLastKnownLocation(AuditLocation lastKnownLocation) {
        String location = "";
        String subLocation = "";
        if (lastKnownLocation == null) {
            return new String[]{location, subLocation};
        }
        switch (lastKnownLocation.getType()) {
            case Usb :
                subLocation = "USB";
                break;
            case WiFi:
                // Wi-Fi locations are prefixed, so identifier X gives "Network: X".
                subLocation = "Network: " + lastKnownLocation.getIdentifier();
                break;
            case DockController:
            case TransferStation:
                subLocation = lastKnownLocation.getDisplayName();
                break;
            case UsbBase:
                subLocation = lastKnownLocation.getIdentifier();
                break;
            case Unknown:
                subLocation = "";
                break;
            default :
                subLocation = lastKnownLocation.getType().toString();
                break;
        }
        Basestation bs = lastKnownLocation.getBasestation();
        // A null basestation and the local basestation both resolve to the central label.
        if (bs != null && !bs.isLocal()) {
            location = bs.getDisplayName();
        } else {
            location = CENTRAL;
        }
        return new String[]{location, subLocation};
    }

    /**
     * Builds the device additional-info column. A device that is not visible shows that it moved
     * elsewhere, or else its forgotten time. A visible device shows its effective operator's text,
     * or an empty string when there is no operator.
     */
    private String computeDeviceAdditionalInfo(DeviceController controller) {
        String additionalInfo;
        if (!controller.isVisible()) {
            if (controller.isElsewhere()) {
                additionalInfo = "Moved to another location";
            } else {
                Date deletedTime = controller.getForgottenTime();
                additionalInfo = formatCsvDateTime(deletedTime);
            }
        } else {
            PssUserOrGroup operator = controller.getEffectiveOperator();
            if (operator != null) {
                additionalInfo = operator.toString();
            } else {
                additionalInfo = "";
            }
        }
        return additionalInfo;
    }

    /**
     * Writes one CSV line. The parameter order is the column order of the header row written in
     * doReport, and callers pass null or empty strings for columns that do not apply to them.
     */
    private void writeRow(CSVWriter writer, String serialNumber, String type, String identityOrStatus, String firstSeen, String lastSeen,
                          String lastLocation, String lastSublocation, String softwareVersion, String state, String additionalInfo,
                          String hwStatus, String name, String lat, String lng, String timeStamp, String iccid, String imei1, String imei2,
                          String eSimEid, String macAddress, String wifiMacAddress) {
        writer.writeNext(new String[]{serialNumber, type, identityOrStatus, firstSeen, lastSeen, lastLocation, lastSublocation, softwareVersion, state, additionalInfo,
                hwStatus, name, lat, lng, timeStamp, iccid, imei1, imei2, eSimEid, macAddress, wifiMacAddress});
    }
}
