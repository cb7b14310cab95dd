/*
 * Runs the mkpss2eeprom executable with a signing key from the app config directory and keeps what
 * it produces. Stdout bytes become the eeprom image, and each stderr line is appended to a buffer.
 * The DID comes from the caller for v1, or from a "DID:" stderr line for v2. The constructor fails
 * early if the executable or the key file is missing. Results are read through the getters after
 * mkEepromV1 or mkEepromV2 returns without an exception.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrapper for running the mkpss2eeprom command and capturing the eeprom
 * data it writes, together with the device DID.
 */
public class MkPss2Eeprom {

    private final File exe;
    private final File key;

    private byte[] eeprom;
    private String did;
    /**
     * Shared by every run on this instance and never cleared, so getStdErr returns the output of
     * all runs so far.
     */
    private final StringBuilder stderr = new StringBuilder();

    public MkPss2Eeprom() throws FileNotFoundException {
        exe = OsUtil.productionMode_getMkPss2EepromExe();
        if (!exe.exists()) {
            throw new FileNotFoundException("Missing mkpss2eeprom executable: " + exe.getAbsolutePath());
        }
        key = new File(OsUtil.getAppConfigDir(), "eeprom-signing-key.pem");
        if (!key.exists()) {
            throw new FileNotFoundException("Missing eeprom signing key: " + key.getAbsolutePath());
        }
    }

    /**
     * v1 receives the DID as input, so it is set before the run and any DID line on stderr is
     * ignored.
     */
    public void mkEepromV1(final String did) throws MkPss2EepromException {
        this.did = did;
        mkEeprom(makeV1Command(did));
    }

    public void mkEepromV2(final String serial, final int versionMax) throws MkPss2EepromException {
        // Cleared so the stderr parser captures the DID the tool prints, and so a DID from an
        // earlier run cannot survive.
        this.did = null;
        mkEeprom(makeV2Command(serial, versionMax));
    }

    private void mkEeprom(ProcessCommand command) throws MkPss2EepromException {
        try {
            // A one-element array, because the anonymous parser can only capture effectively final
            // locals but still has to hand the parsed DID back.
            final String[] didOut = new String[1];
            final ProcessUtils.CaptureFilterFactory stdout = new ProcessUtils.CaptureFilterFactory();
            final int ret = ProcessUtils.execForeground(
                    command,
                    stdout.singleton(),
                    new ProcessUtils.FilterFactory[] {
                        os -> new LineParser(os) {
                            @Override
                            protected void parseLine(String line) {
                                MkPss2Eeprom.this.stderr.append(line).append("\n");
                                // Reads this.did at the time of each line, so in v1 mode lines are
                                // still collected but never parsed for a DID.
                                if (MkPss2Eeprom.this.did == null && line.startsWith("DID:")) {
                                    // substring(5) skips "DID:" and the character after it, and
                                    // trim removes the rest of the whitespace, so "DID: abc "
                                    // gives "abc".
                                    didOut[0] = line.substring(5).trim();
                                }
                            }
                        }
                    },
                    true,
                    true,
                    false
            );
            // A non-zero exit throws before eeprom is set, so getEeprom keeps its earlier
            // value.
            if (ret != 0) {
                throw new MkPss2EepromException("Command invocation failed", null);
            }

            // The whole of stdout is taken as the binary image, and only after a zero exit status.
            this.eeprom = stdout.bytes();

            if (this.did == null) {
                this.did = didOut[0];
            }
            // In v2 mode, a run whose stderr had no DID line fails here even though eeprom has
            // already been replaced.
            if (this.did == null) {
                throw new MkPss2EepromException("Command did not provide a DID for the device", null);
            }
        } catch (InterruptedException | IOException e) {
            // Interruption and I/O failures are wrapped with the original cause kept.
            throw new MkPss2EepromException("Failure while running mkpss2eeprom command", e);
        }
    }

    public static class MkPss2EepromException extends Exception {

        private static final long serialVersionUID = 4470228879087884031L;

        public MkPss2EepromException(String reason, Exception cause) {
            super(reason, cause);
        }
    }

    /**
     * The v1 command passes the key file, "--v1" and "--check-map" followed by the DID.
     */
    private ProcessCommand makeV1Command(final String did) {
        return ProcessCommand.withArgs(
                exe.getAbsolutePath(),
                "--key",
                key.getAbsolutePath(),
                "--v1",
                "--check-map",
                did
        );
    }

    /**
     * The v2 command passes "--map" with the serial and the maximum version as a decimal string.
     */
    private ProcessCommand makeV2Command(final String serial, final int versionMax) {
        return ProcessCommand.withArgs(
                exe.getAbsolutePath(),
                "--key",
                key.getAbsolutePath(),
                "--map",
                serial,
                String.valueOf(versionMax)
        );
    }

    public byte[] getEeprom() {
        return eeprom;
    }

    public String getDid() {
        return did;
    }

    public String getStdErr() {
        return stderr.toString();
    }

}
