/*
 * Wires an EcmsAppSettingsBuilder from the application Logic: a repository using the audit logic
 * and a context supplier, a certificate provider over the VMA cert logic and that repository, and
 * a new generator. Each create call builds fresh instances.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.model.Logic;

public class EcmsAppSettingsBuilderFactory {

  private final Logic logic;

  public EcmsAppSettingsBuilderFactory(Logic logic) {
    this.logic = logic;
  }

  public EcmsAppSettingsBuilder create() {
    // logic::getContext is passed as a supplier, so the repository obtains a context only when it
    // saves and closes it afterwards.
    EcmsCertificateRepositoryImpl ecmsCertificateRepository = new EcmsCertificateRepositoryImpl(logic.auditLogic(), logic::getContext);
    EcmsCertificateProviderImpl vmaCertificateProvider = new EcmsCertificateProviderImpl(logic.certificateLogic().vmaCertLogic(), ecmsCertificateRepository);
    EcmsConfigGenerator ecmsConfigGenerator = new EcmsConfigGenerator();

    return new EcmsAppSettingsBuilder(logic.getInitSettings(), vmaCertificateProvider, ecmsConfigGenerator);
  }
}
