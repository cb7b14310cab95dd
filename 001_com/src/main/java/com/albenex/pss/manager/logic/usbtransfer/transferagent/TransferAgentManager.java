/*
 * Declares the transfer agent operations: building a configuration from an access code, creating
 * an agent from a name, type, CSR and certificate start time, signing a CSR into a certificate,
 * and completing registration with the certificate's id and serial number. Each operation reports
 * failure through a checked exception.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgent;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentType;

import java.math.BigInteger;
import java.time.Instant;
import java.util.UUID;

public interface TransferAgentManager {

	TransferAgentConfiguration createAgentConfig(String accessCode) throws TransferAgentConfigGenerationException;

	UsbTransferAgent createAgent(String name, UsbTransferAgentType type, String csrPem, Instant certificateNotBefore) throws TransferAgentException;

	UsbTransferAgentCertificate signAgent(UUID agentId, UUID certificateId, String csrPem) throws TransferAgentException;

	void completeAgentRegistration(UUID agentId, UUID certificateId, BigInteger certificateSerialNumber) throws TransferAgentException;

}
