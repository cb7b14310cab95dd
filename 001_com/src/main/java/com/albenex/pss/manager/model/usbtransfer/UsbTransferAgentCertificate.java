package com.albenex.pss.manager.model.usbtransfer;

import java.math.BigInteger;
import java.time.Instant;

/**
 * The certificate issued to a USB transfer agent: its PEM text, serial number, subject common name
 * and expiry.
 *
 * @param pem the certificate in PEM form
 * @param serialNumber the certificate's serial number
 * @param commonName the subject's common name
 * @param expiresOn the end of the certificate's validity
 */
public record UsbTransferAgentCertificate(String pem, BigInteger serialNumber, String commonName, Instant expiresOn) {
}
