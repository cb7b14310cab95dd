/*
 * Assembles ECMS settings from the web server config and the USB transfer config. build checks its
 * preconditions first, requiring a public EMAPI URI and enabled USB transfer, before any
 * certificate is requested, so a rejected call never reaches the certificate provider. It then
 * fetches the root certificate, resolves the client password, issues the client certificate with
 * that password, and passes everything to the generator.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.WebServerConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class EcmsAppSettingsBuilder {

  private final InitSettings initSettings;
  private final EcmsCertificateProvider certificateProvider;
  private final EcmsConfigGenerator configGenerator;

  public EcmsAppSettingsBuilder(InitSettings initSettings, EcmsCertificateProvider certificateProvider, EcmsConfigGenerator configGenerator) {
    this.initSettings = initSettings;
    this.certificateProvider = certificateProvider;
    this.configGenerator = configGenerator;
  }

  public EcmsAppSettings build(WebServerConfig webServerConfig, UsbTransferConfig usbTransferConfig) throws EcmsConfigGenerationException {
    URI emapiUri = getEmapiUri(webServerConfig);
    if(emapiUri == null) {
      throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.NO_EMAPI_URL);
    }

    if(!isUsbTransferConfigured(usbTransferConfig)) {
      throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.USB_TRANSFER_DISABLED);
    }

    List<String> certificateAuthoritiesBase64 = getCertificateAuthoritiesBase64();
    // The password is resolved before the client certificate because the keystore is written with
    // it and the same value goes into the settings next to that keystore.
    String clientCertificatePassword = getClientCertificatePassword();
    String clientCertificateBase64 = getClientCertificateBase64(clientCertificatePassword);

    // The EMAPI URI becomes the API base URL; the connection string is passed through exactly as
    // stored, without checks.
    return configGenerator.generateConfig(usbTransferConfig.ecmsConnectionString, emapiUri.toString(), clientCertificateBase64, clientCertificatePassword, certificateAuthoritiesBase64);
  }

  private URI getEmapiUri(WebServerConfig webServerConfig) {
    return BoundaryService.getPublicUri(webServerConfig);
  }

  private boolean isUsbTransferConfigured(UsbTransferConfig config) {
    // A null config counts as disabled, so build reports USB_TRANSFER_DISABLED instead of failing
    // with a NullPointerException.
    return config != null && config.enabled;
  }

  /**
   * Returns a one-element list holding the base64 root certificate; any exception from the
   * provider passes straight out of build.
   */
  private List<String> getCertificateAuthoritiesBase64() throws EcmsConfigGenerationException {
    ArrayList<String> certificates = new ArrayList<>();

    certificates.add(certificateProvider.getBase64EncodedRootCertificate());

    return certificates;
  }

  private String getClientCertificateBase64(String password) throws EcmsConfigGenerationException {
    return certificateProvider.getBase64EncodedClientCertificate(password);
  }

  /**
   * A missing password becomes an empty string, because the provider calls toCharArray on it and
   * would otherwise fail on null.
   */
  private String getClientCertificatePassword() {
    String value = initSettings.getEcmsClientCertificatePassword();
    return value != null ? value : "";
  }
}
