/*
 * Finds a keyboard under a Linux input device-tree directory and reads a six-digit serial typed on
 * it. The constructor checks the device's id/bustype file and picks its first event subdirectory,
 * throwing IsNotAKeyboardException if either check fails. run opens the matching node under
 * /dev/input and decodes raw input events, using the bit width to size the timestamp and the
 * byte-order flag to read the fields. It keeps reading until two successive reads return the same
 * serial, which getSerial then returns; before run finishes, getSerial returns null.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.FileInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class KeyboardController implements Runnable {
	
	/**
	 * The first event* subdirectory of the device root; only its name is used, to build the
	 * /dev/input path.
	 */
	private File event;
	
	private static final String DEV_INPUT = "/dev/input";
	
	private static Logger LOG = Log.makeLog();

	private String serial;

	/**
	 * A value of 64 selects a 16-byte timestamp in each raw event; any other value selects 8
	 * bytes.
	 */
	private int bits;

	private boolean littleEndian;
	
	public KeyboardController(String deviceRoot, int bits, boolean littleEndian) throws IsNotAKeyboardException {
		this.event = makeKeyboard(deviceRoot);
		this.serial = null;
		this.bits = bits;
		this.littleEndian = littleEndian;
	}
	
	public KeyboardController(File deviceRoot, int bits, boolean littleEndian) throws IsNotAKeyboardException {
		this(deviceRoot.getAbsolutePath(), bits, littleEndian);
	}
	
	private boolean isKeyboard(String deviceRoot) {
		boolean keyboard = false;
		// Reads the first line of <root>/id/bustype as a decimal integer; the device counts as a
		// keyboard only when that value equals 3.
		File busTypeFile = PathStringUtils.fromPath(PathStringUtils.join(deviceRoot, "id", "bustype"));
		if (!busTypeFile.exists() || busTypeFile.isDirectory()) {
			return false;
		}

		int busType = -1;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(busTypeFile));
			// An empty file makes readLine return null, and parseInt(null) throws
			// NumberFormatException, so the result is false.
			busType = Integer.parseInt(reader.readLine());
			keyboard = (busType == 0x3);
		} catch (IOException e) {
			LOG.error(String.format("Failed to read bus type for %s", deviceRoot));
			keyboard = false;
		} catch (NumberFormatException nfe) {
			LOG.error(nfe.getMessage());
			keyboard = false;
		} finally{
			if (reader != null){
				try{
					reader.close();
				} catch (IOException e){
					LOG.error(e);
				}
			}
		}

        return keyboard;
	}

	/**
	 * Sanity check the provided device tree entry. Returns its first event entry as a File object if it's probably
	 * the keyboard, otherwise throws.
	 */
	private File makeKeyboard(String deviceRoot) throws IsNotAKeyboardException {
		// Checks run in order: the bus type, then that the root is a directory, then that it has
		// an event* subdirectory. Each failure throws the same exception.
		if (!isKeyboard(deviceRoot)) {
			throw new IsNotAKeyboardException(deviceRoot);
		}

		File root = PathStringUtils.fromPath(deviceRoot);

		if (!root.exists() || !root.isDirectory()) {
			throw new IsNotAKeyboardException(deviceRoot);
		}

		// Returns the first match in listFiles order, which is not sorted.
		for (File potEvent : root.listFiles()) {
			if (potEvent.exists() // exists
					&& potEvent.isDirectory() // is a dir
					&& potEvent.getName().startsWith("event")) { // is an event entry
				return potEvent;
			}
		}

		throw new IsNotAKeyboardException(deviceRoot);
	}

	private String readSerial() {
		String devPath = DEV_INPUT + '/' + event.getName();

		boolean finished = false;
		StringBuilder sb = new StringBuilder();
		// Loops until a valid serial is read. After an exception the device node is reopened, and
		// the digits collected so far are kept.
		while (!finished) {
			try (FileInputStream in = new FileInputStream(devPath)) {
				// Raw events are 24 bytes. With a 16-byte timestamp, the 2-byte type, 2-byte code
				// and 4-byte value fill exactly 24.
				int timevalLen = (this.bits == 64) ? 16 : 8;
				while (true) {
					byte[] eventBytes = new byte[KeyboardEvent.RAW_EVENT_LEN];
					in.read(eventBytes, 0, KeyboardEvent.RAW_EVENT_LEN);
					KeyboardEvent event = new KeyboardEvent(eventBytes, timevalLen, this.littleEndian);

					// Only key releases count. Example: releases of 1,2,3,4,5,6 and then Enter
					// give "123456". An unknown key, a seventh digit (which is dropped) or Enter
					// after fewer than six digits empties the buffer, and collection starts again.
					if (event.isKeyEvent() && event.eventCode == KeyboardEvent.KeyEventCode.RELEASED) {
						if (event.keyCode.value == -1) {
							// unknown key code
							sb.setLength(0);
						} else if (event.keyCode.value == 10) {
							// Enter has finished reading
							if (sb.length() == 6) {
								finished = true;
								break;
							} else {
								sb.setLength(0);
							}
						} else if (sb.length() >= 6) {
							sb.setLength(0); // Too long
						} else {
							sb.append(event.keyCode.value);
						}
					}
				}
			} catch (IllegalArgumentException e) {
				LOG.warn("Failed to parse input event", e);
			} catch (FileNotFoundException e) {
				LOG.error("Failed to open keyboard input file (" + devPath + ")", e);
			} catch (IOException e) {
				LOG.fatal("IO error attempting to read input event", e);
			}
		}
		LOG.info("Read input " + sb.toString());
		return sb.toString();
	}

	/**
	 * Reads serials in pairs. serial takes the first read of each pair; if the second read
	 * differs, both are discarded and a fresh pair is read.
	 */
	@Override
	public void run() {
		// Read until two consecutive reads give the same serial.
		while (!(serial = readSerial()).equals(readSerial()));
	}
	
	public String getSerial(){
		return serial;
	}

	protected static class KeyboardEvent {

		protected enum KeyEventCode {
			RELEASED(0), PRESSED(128), REPEATED(64);

			private int value;

			private KeyEventCode(int value) {
				this.value = value;
			}

			/**
			 * Unrecognised values fall back to RELEASED rather than failing.
			 */
			public static KeyEventCode get(int value) {
				for (KeyEventCode ket : values()) {
					if (ket.value == value)
						return ket;
				}
				return RELEASED;
			}
		}

		/**
		 * Maps event key codes to digit values. Both Enter keys map to 10, which readSerial treats
		 * as the end of input, and unknown codes map to KEY_UNKNOWN with value -1.
		 */
		protected enum KeyCode {
			KEY_1(2, 1), // 1
			KEY_2(3, 2), // 2
			KEY_3(4, 3), // 3
			KEY_4(5, 4), // 4
			KEY_5(6, 5), // 5
			KEY_6(7, 6), // 6
			KEY_7(8, 7), // 7
			KEY_8(9, 8), // 8
			KEY_9(10, 9), // 9
			KEY_0(11, 0), // 0
			KEY_KP7(71, 7), // Numpad7
			KEY_KP8(72, 8), // Numpad8
			KEY_KP9(73, 9), // Numpad9
			KEY_KP4(75, 4), // Numpad4
			KEY_KP5(76, 5), // Numpad5
			KEY_KP6(77, 6), // Numpad6
			KEY_KP1(79, 1), // Numpad1
			KEY_KP2(80, 2), // Numpad2
			KEY_KP3(81, 3), // Numpad3
			KEY_KP0(82, 0), // Numpad0
			KEY_KPENTER(96, 10), // KPEnter
			KEY_ENTER(28, 10), // Enter
			KEY_UNKNOWN(-1, -1);

			private int code;
			private int value;

			private KeyCode(int code, int value) {
				this.code = code;
				this.value = value;
			}

			public static KeyCode get(int code) {
				for (KeyCode kec : values()) {
					if (kec.code == code)
						return kec;
				}
				LOG.debug(String.format("%d unrecognised.", code));
				return KEY_UNKNOWN;
			}
		}

		/**
		 * These fields are filled only for key events; for other events keyCode and eventCode stay
		 * null and keyEvent stays false.
		 */
		public short keyCodeValue;

		public KeyCode keyCode;

		public KeyEventCode eventCode;

		public int eventCodeValue;

		public byte[] bytes;

		public boolean keyEvent;

		public int value;

		private static final int TYPE_EV_KEY = 1;

		/**
		 * Number of bytes read from the device for each event.
		 */
		private static final int RAW_EVENT_LEN = 24;

		/**
		 * Parse keyboard event bytes to a keyboard event
		 * 
		 * @param bytes
		 *            A raw 24 byte event batch.
		 * 
		 * @throws IOException
		 */
		public KeyboardEvent(byte[] bytes, int timevalLen, boolean littleEndian) throws IOException {
			// Skips the timestamp, then reads a 2-byte type and, only for key events, a 2-byte
			// code and a 4-byte value.
			this.bytes = bytes;

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			dis.skip(timevalLen); // Skip the timestamp

			if (littleEndian) {
				// In little-endian mode each 16-bit field is byte-swapped after it is read.
				int type = Short.reverseBytes((short) dis.readUnsignedShort());
				if (type == TYPE_EV_KEY) {
					keyEvent = true;
					keyCodeValue = Short.reverseBytes((short) dis.readUnsignedShort());
					keyCode = KeyCode.get(keyCodeValue);
					eventCodeValue = Integer.reverse(dis.readInt());
					eventCode = KeyEventCode.get(eventCodeValue);
				}
			} else {
				int type = (short) dis.readUnsignedShort();
				if (type == TYPE_EV_KEY) {
					keyEvent = true;
					keyCodeValue = (short) dis.readUnsignedShort();
					keyCode = KeyCode.get(keyCodeValue);
					eventCodeValue = Integer.reverse(Integer.reverseBytes(dis.readInt()));
					eventCode = KeyEventCode.get(eventCodeValue);
				}
			}
		}

		public boolean isKeyEvent() {
			return keyEvent;
		}

		@Override
		public String toString() {
			if (isKeyEvent()) {
				return String.format("Keyboard Event: %s(%d), Key: %s(%d)\n%s", eventCode, eventCodeValue, keyCode,
						keyCodeValue, Arrays.toString(bytes));
			} else {
				return "Not a key event!";
			}
		}
	}
}
