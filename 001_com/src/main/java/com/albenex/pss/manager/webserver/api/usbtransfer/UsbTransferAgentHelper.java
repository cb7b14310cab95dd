/*
 * Converts between USB transfer agent model objects and their API DTOs, and between instants and
 * certificate serial numbers and their string forms. Instants use the ISO instant format, and
 * serial numbers travel as hexadecimal strings, with parse and convert as inverses.
 */
package com.albenex.pss.manager.webserver.api.usbtransfer;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgent;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.AddAgentResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.usbtransfer.SignAgentResponseAdto;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class UsbTransferAgentHelper {

    /**
     * The override zone lets ZonedDateTime.parse build a zoned value from ISO instant text, which
     * has no zone of its own. ISO_INSTANT still prints in UTC with a trailing Z whatever the
     * system zone is.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.systemDefault());

    private UsbTransferAgentHelper() {}

    public static Instant parseInstant(String value) {
        // Malformed text throws DateTimeParseException, which callers turn into a 400.
        return ZonedDateTime.parse(value, formatter).toInstant();
    }

    public static String formatInstant(Instant time) {
        // Instant.toString gives the same UTC ISO-8601 shape as the formatter, so formatInstant
        // and parseInstant round-trip.
        return time.toString();
    }

    public static AddAgentResponseAdto map(UsbTransferAgent src) {
        AddAgentResponseAdto dest = new AddAgentResponseAdto();
        dest.id            = src.id();
        dest.friendlyName  = src.friendlyName();
        dest.machineName   = src.machineName();
        dest.machineId     = src.machineId();
        dest.agentType     = src.type();
        dest.status        = src.status();
        return dest;
    }

    public static SignAgentResponseAdto map(UsbTransferAgentCertificate src) {
        SignAgentResponseAdto dest = new SignAgentResponseAdto();
        dest.certificate = src.pem();
        dest.certificateSerialNumber = convertCertificateSerialNumber(src.serialNumber());
        // The expiry is formatted with the shared formatter, not with formatInstant.
        dest.expiresOn   = formatter.format(src.expiresOn());
        return dest;
    }

    public static String convertCertificateSerialNumber(BigInteger src) {
        // Lower-case hex without a prefix: 255 becomes "ff", and a negative value keeps a leading
        // minus sign.
        return src.toString(16);
    }

    public static BigInteger parseCertificateSerialNumber(String src) {
        // Text that is not valid hex throws NumberFormatException, for example "zz", while "1a"
        // parses to 26.
        return new BigInteger(src, 16);
    }
}
