package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgent;

import java.util.UUID;

public interface TransferAgentRepository {

  /**
   * Check if supplied code exists in the database
   *
   * @param registrationCode registration code to be checked
   * @return true when code exists in the database, otherwise return false
   */
  public boolean hasRegistrationCode(String registrationCode);

  /**
   * Used by signAgent, which treats a null result as a config that is missing or expired.
   */
  public TransferAgentConfiguration getAgentConfigByRegistrationCode(String registrationCode);

  /**
   * Stores the config under the requesting username.
   */
  public void saveAgentConfig(String username, TransferAgentConfiguration config);

  /**
   * Used by completeAgentRegistration after the agent is deleted, so the same code cannot be used
   * to sign again.
   */
  public void deleteAgentConfigByRegistrationCode(String registrationCode);

  public UsbTransferAgent createAgent(UsbTransferAgent agent) throws TransferAgentException;

  public UsbTransferAgent findAgent(UUID agentId) throws TransferAgentException;

  public void updateAgent(UsbTransferAgent agent) throws TransferAgentException;

  /**
   * The result is ignored by TransferAgentManagerImpl.
   */
  public boolean deleteAgent(UUID agentId) throws TransferAgentException;

}
