package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.vmaclient.VmaClientCertificateRepository;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmaClientCertificateRepositoryImpl;
import com.albenex.pss.manager.model.Logic;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration that creates the VMA client certificate repository using the injected
 * Logic.
 */
@Configuration
public class CertificateDependenciesConfiguration {

   private final Logic logic;

   public CertificateDependenciesConfiguration(Logic logic) {
      this.logic = logic;
   }

   @Bean
   public VmaClientCertificateRepository vmaClientCertificateRepository() {
      // The repository receives a function that returns a read-only context when passed true and a
      // normal context otherwise.
      return new VmaClientCertificateRepositoryImpl(ro -> ro ? logic.getReadOnlyContext() : logic.getContext());
   }

}
