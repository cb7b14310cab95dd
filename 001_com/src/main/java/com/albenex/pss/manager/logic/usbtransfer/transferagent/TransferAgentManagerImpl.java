/*
 * Runs the registration steps of a USB transfer agent against one shared repository.
 * createAgentConfig builds a configuration and stores it under a username. createAgent resolves
 * the machine name to a machine id and stores a new agent. signAgent takes the configuration found
 * by the current access code, issues a certificate for the agent's CSR against that
 * configuration's template, and records the certificate's serial number. completeAgentRegistration
 * checks that serial and then removes the agent and that configuration. Each later step re-reads
 * the agent by id and requires the machine id recorded at creation, so the calls must come in this
 * order.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.logic.usbtransfer.UsbTransferDependenciesConfiguration;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgent;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentType;

import java.math.BigInteger;
import java.time.Instant;
import java.util.UUID;

public class TransferAgentManagerImpl implements TransferAgentManager {

  private final TransferAgentConfigBuilder configBuilder;
  private final TransferAgentMachineInfoProvider machineInfoProvider;
  private final TransferAgentRepository agentRepository;
  private final TransferAgentCertificateProvider certificateProvider;
  private final UsbTransferDependenciesConfiguration.TransferAgentAccessCodeProvider accessCodeProvider;

  public TransferAgentManagerImpl(TransferAgentConfigBuilder configBuilder,
      TransferAgentMachineInfoProvider machineInfoProvider, TransferAgentRepository agentRepository,
      TransferAgentCertificateProvider certificateProvider,
      UsbTransferDependenciesConfiguration.TransferAgentAccessCodeProvider accessCodeProvider) {
    this.configBuilder = configBuilder;
    this.machineInfoProvider = machineInfoProvider;
    this.agentRepository = agentRepository;
    this.certificateProvider = certificateProvider;
    this.accessCodeProvider = accessCodeProvider;
  }

  @Override
  public TransferAgentConfiguration createAgentConfig(String username) throws TransferAgentConfigGenerationException {
    // If build throws, nothing is saved.
    var config = configBuilder.build();
    // configuration is stored in the repository under the requesting user
    agentRepository.saveAgentConfig(username, config);
    return config;
  }

  @Override
  public UsbTransferAgent createAgent(String friendlyName, UsbTransferAgentType agentType, String machineName,
      Instant installedOn) throws TransferAgentException {
    var machineInfo = machineInfoProvider.getMachineInfo(machineName);
    // Each call gets a fresh random id, so two calls with the same machine name yield two agents.
    var agent = new UsbTransferAgent(UUID.randomUUID(), agentType, friendlyName, machineName, machineInfo.id(),
        installedOn);

    // The agent returned by the repository is handed back, not the one built here.
    return agentRepository.createAgent(agent);
  }

  @Override
  public UsbTransferAgentCertificate signAgent(UUID agentId, UUID machineId, String csrPem)
      throws TransferAgentException {
    var agent = agentRepository.findAgent(agentId);
    if (agent == null) {
      throw new TransferAgentNotFoundException(
          "USB Transfer Agent identified by '" + agentId + "' not exists - add it first");
    }

    // The caller's machine id must match the one stored when the agent was created.
    if (!agent.machineId().equals(machineId)) {
      throw new TransferAgentException("Invalid machineId: " + machineId);
    }

    // agent config will not be available if expired or not exists, both cases
    // are reported with a single exception type
    var agentConfig = agentRepository.getAgentConfigByRegistrationCode(accessCodeProvider.get());
    // The lookup key is the access code from the provider, not the agent id.
    if (agentConfig == null) {
      throw new TransferAgentException(
          "Configuration of USB Transfer Agent identified by " + agentId + " is not defined or expired");
    }

    var certificate = certificateProvider.getCertificate(agentId, agentConfig.csrTemplate(), csrPem);
    // The serial is kept on the agent so that completeAgentRegistration can compare against it
    // later.
    agent.setCertificateSerialNumber(certificate.serialNumber());

    agentRepository.updateAgent(agent);
    return certificate;
  }

  @Override
  public void completeAgentRegistration(UUID agentId, UUID machineId, BigInteger certificateSerialNumber)
      throws TransferAgentException {
    var agent = agentRepository.findAgent(agentId);

    if (agent == null) {
      throw new TransferAgentNotFoundException("Attempt to complete registration of unknown Agent: " + agentId);
    }

    if (!agent.machineId().equals(machineId)) {
      throw new TransferAgentException("Invalid machineId '" + machineId + "' specified for Agent '" + agentId + "'");
    }

    // No serial means signAgent has not yet stored a certificate for this agent.
    if (agent.getCertificateSerialNumber() == null) {
      throw new TransferAgentException("Unable to retrieve certificate serial number for Agent '" + agentId
          + "' - it is likely no certificate was issued yet, sign Agent first");
    }

    if (!certificateSerialNumber.equals(agent.getCertificateSerialNumber())) {
      throw new TransferAgentException(
          "Invalid certificate serial number provided for Agent '" + agentId + "': " + certificateSerialNumber);
    }

    // The agent record and the access-code configuration are cleared only after every check above
    // passes.
    agentRepository.deleteAgent(agentId);
    agentRepository.deleteAgentConfigByRegistrationCode(accessCodeProvider.get());
  }
}
