/*
 * Boots the discovery service: it arms a watchdog, sets the root log level, makes sure the unit
 * has a serial number, then starts the discovery threads around an IntelligentChargerBase. The
 * serial comes from the serial file, from a legacy file, or from text typed on an attached
 * keyboard. In the last two cases it is written to EEPROM and the unit reboots instead of going
 * on. Long waits kick the watchdog so that it keeps being kicked during keyboard entry.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.discovery.DeviceDiscoveryRequester;
import com.albenex.pss.discovery.discovery.DiscoveryRequestListener;
import com.albenex.pss.discovery.discovery.DiscoveryResponseListener;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Main {

	private static Logger LOG = Log.makeLog();

	/**
	 * Read any connected keyboard to find an entered serial no
	 *
	 * @param bits
	 *            32 or 64
	 *
	 * @return Serial number or null
	 */
	private static String readInputs(int bits, boolean littleEndian, final Watchdog watchdog) {
		watchdog.kick("serial-keyboard-detect");
		for (File input : new File("/sys/class/input").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("input");
			}
		})) {
			// Only the first device that KeyboardController accepts is read; its result is
			// returned even if it is null, and later devices are not tried.
			try {
				KeyboardController keyboard = new KeyboardController(input, bits, littleEndian);
				Thread thread = new Thread(keyboard);
				thread.start();
				while (thread.isAlive()) {
					watchdog.kick("serial-keyboard-read");
					// Joining in ten-second slices lets the loop keep kicking the watchdog while
					// the user types.
					thread.join(10000);
				}
				return keyboard.getSerial();
			} catch (IsNotAKeyboardException e) {
				LOG.debug(e);
			} catch (InterruptedException e) {
				LOG.error("KeyboardController thread interrupted", e);
			}
		}
		return null;
	}

	private static String checkSerial(Watchdog watchdog) {
		String serial = null;
		String arch = System.getProperty("os.arch");
		// Any architecture other than amd64, including a missing property, counts as 32-bit.
		int bits = (arch == null ? 32 : ("amd64".equals(arch) ? 64 : 32));
		// Prefers sun.cpu.endian, then gnu.cpu.endian, and assumes little-endian if neither is
		// set.
		boolean littleEndian = "little".equals(System.getProperty("sun.cpu.endian",
				System.getProperty("gnu.cpu.endian", "little")));
		serial = FileUtil.readFile(IntelligentChargerBase.PSS_SERIAL_FILE);
		if (StringUtil.isNotEmpty(serial)) {
			LOG.info("Serial number: " + serial);
			if (IntelligentChargerBase.LEGACY_PSS_SERIAL_FILE.exists()) {
				try {
					LOG.warn("Deleting unused legacy serial file " + IntelligentChargerBase.LEGACY_PSS_SERIAL_FILE);
					Files.delete(IntelligentChargerBase.LEGACY_PSS_SERIAL_FILE.toPath());
				} catch (IOException e) {
					LOG.error("Error deleting " + IntelligentChargerBase.LEGACY_PSS_SERIAL_FILE, e);
				}
			}
			return serial;
		} else {
			serial = FileUtil.readFile(IntelligentChargerBase.LEGACY_PSS_SERIAL_FILE);
			if (StringUtil.isNotEmpty(serial)) {
				LOG.warn("Found legacy serial number " + serial + " in "
						+ IntelligentChargerBase.LEGACY_PSS_SERIAL_FILE);
				writeSerial(serial, watchdog);
				// writeSerial waits for the reboot and does not return on success, so reaching
				// this line means the EEPROM write failed.
				throw new Error("Reboot expected");
			} else {
				// Retries once a second until a keyboard yields a non-empty serial, so startup
				// stays here as long as no serial is entered.
				while (true) {
					LOG.info("No serial number - reading keyboard");
					serial = readInputs(bits, littleEndian, watchdog);
					if (StringUtil.isNotEmpty(serial)) {
						writeSerial(serial, watchdog);
						throw new Error("Reboot expected");
					}
					try {
						LOG.info("No input device");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						LOG.error(e);
					}
				}
			}
		}
	}

	private static void writeSerial(String serial, Watchdog watchdog) {
		try {
			LOG.info("Writing serial " + serial + " to EEPROM");
			ProcessUtils.execForeground(
					ProcessCommand.withArgs("/usr/bin/icb-eeprom", "write", "--serial", serial, "/run/icb/eeprom"));
			watchdog.expectRestart("serial-updated");
			OsUtil.reboot();
			// The loop only exits through an InterruptedException; otherwise it waits here until
			// the OS restarts.
			while (true) {
				Thread.sleep(500);
				LOG.info("Waiting for reboot after writing EEPROM");
			}
		} catch (IOException | InterruptedException e) {
			LOG.error("Failed to update EEPROM.", e);
		}
	}

	public static void main(String[] args) {

		Watchdog watchdog = OsUtil.newWatchdog();
		watchdog.kickPeriodically("startup", 300);

		// --debug anywhere in the arguments lowers the root level to TRACE; otherwise the level is
		// INFO.
		Log.setLevel(Arrays.asList(args).contains("--debug") ? Level.TRACE : Level.INFO);
		LOG.info("pss-discovery starting up");
		LOG.info("networkaddress.cache.ttl=" + Security.getProperty("networkaddress.cache.ttl"));
		LOG.info("networkaddress.cache.negative.ttl=" + Security.getProperty("networkaddress.cache.negative.ttl"));

		// an executor service for ICB-controller normal operations
		ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");

		LedController leds = new LedController(executor);

		// Called outside the try below, so an Error thrown from it is not caught by the exit(-1)
		// handler.
		String serial = checkSerial(watchdog);
		leds.setSerialized(true);

		try {
			IntelligentChargerBase dockController = new IntelligentChargerBase(serial, executor, watchdog, leds);

			DiscoveryResponseListener responseListener = new DiscoveryResponseListener(
					dockController.getDeviceManager(), executor);
			Thread responseThread = new Thread(responseListener, "DiscoveryResponseListener");
			// The response listener starts first because the requester is handed that listener's
			// socket.
			responseThread.start();

			DeviceDiscoveryRequester requester = new DeviceDiscoveryRequester(dockController,
					responseListener.getSocket());
			Thread requestThread = new Thread(requester, "DeviceDiscoveryRequester");
			requestThread.start();

			// The DiscoveryRequestListener thread is started only when the controller reports that
			// network discovery is enabled.
			if (dockController.runNetworkDiscovery()) {
				Thread listenerThread = new Thread(
						new DiscoveryRequestListener(dockController, executor, watchdog, leds),
						"DiscoveryRequestListener");
				listenerThread.start();
			}
		} catch (Throwable e) {
			LOG.error("Error starting up", e);
			System.exit(-1);
		}
	}

}
