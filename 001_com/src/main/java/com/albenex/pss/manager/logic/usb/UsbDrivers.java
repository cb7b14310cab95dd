/*
 * Creates one UsbDriver for each configured USB driver executable found on disk, and passes
 * lifecycle calls on to all of them. enable must run first: every other method iterates the list
 * it fills, and setDiscovery reports the multiMode flag it sets.
 */
package com.albenex.pss.manager.logic.usb;

import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class UsbDrivers {
    private static final Log LOG = Log.makeLog();

    private List<UsbDriver> drivers = new ArrayList<>();
    boolean multiMode;

    public void enable(UsbDeviceServer usbDeviceServer, CommsServer commsServer) {
        List<String> names = new ArrayList<>();
        OsUtil.getUsbDriverProcessNames().forEach(name -> {
            Path path = Paths.get(OsUtil.getExternalAppPath(name));
            // A name whose file is missing or not executable is logged and skipped.
            if (Files.isExecutable(path))
                names.add(name);
            else
                LOG.warn("Executable %s: %s", path, Files.exists(path) ? "non-executable" : "missing");
        });
        // With two or more usable executables, each driver gets a multiId. With one or none,
        // multiMode is false and the multiId is null.
        multiMode = names.size() > 1;
        names.forEach(name -> drivers.add(new UsbDriver(name, usbDeviceServer, commsServer, multiMode ? multiId(name) : null)));
    }

    private String multiId(String processName) {
        // For example, "pss-usb" yields "usb". A name without the prefix is used unchanged.
        if (processName.startsWith("pss-"))
            return processName.substring(4);
        return processName;
    }

    public void setVdsServer(WebServerController webServerController) {
        drivers.forEach(d -> d.setVdsServer(webServerController));
    }

    public void setDiscovery(Discovery discovery) {
        discovery.usbDriversSetMultiMode(multiMode);
        drivers.forEach(d -> d.setDiscovery(discovery));
    }

    private void killExistingDaemons() {
        // Kills processes under every configured name, including names that enable skipped, before
        // any driver is asked to start.
        OsUtil.getUsbDriverProcessNames().forEach(OsUtil::killProcess);
    }

    public void start() {
        killExistingDaemons();
        restart();
    }

    public void stop() {
        drivers.forEach(UsbDriver::stop);
    }

    public void restart() {
        // Only sets each driver's start request. A driver actually starts once its VDS server is
        // ready.
        drivers.forEach(UsbDriver::start);
    }

    public void shutdown() {
        drivers.forEach(d -> {
            LOG.info("quit: Stopping %s", d);
            d.shutdown();
            LOG.info("quit: stopped %s", d);
        });
        // Clearing the list makes later calls do nothing until enable runs again.
        drivers.clear();
    }

}
