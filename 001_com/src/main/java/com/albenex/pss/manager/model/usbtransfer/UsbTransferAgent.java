package com.albenex.pss.manager.model.usbtransfer;

import java.math.BigInteger;
import java.time.Instant;
import java.util.UUID;

/**
 * A USB transfer agent being registered: a program on a workstation that uploads footage from
 * cameras plugged into it. It is known by a fresh id and the id of its machine, and once its
 * certificate request is signed, by the certificate's serial number.
 */
public class UsbTransferAgent {

	private final UUID id;
	private final UsbTransferAgentType type;
	private final String friendlyName;
	private final String machineName;
	private final UUID machineId;
	/**
	 * Null until the certificate request is signed; status() is derived from it.
	 */
	private BigInteger certificateSerialNumber;

	public UsbTransferAgent(UUID id, UsbTransferAgentType type, String friendlyName, String machineName, UUID machineId,
			Instant installedOn) {
		this.id = id;
		this.type = type;
		this.friendlyName = friendlyName;
		this.machineName = machineName;
		this.machineId = machineId;
	}

	public UUID id() {
		return id;
	}

	public UsbTransferAgentType type() {
		return type;
	}

	public String friendlyName() {
		return friendlyName;
	}

	public String machineName() {
		return machineName;
	}

	public UUID machineId() {
		return machineId;
	}

	public UsbTransferAgentStatus status() {
		// The status is not stored. It is ADDED while there is no serial number and SIGNED once
		// one is set; setting it back to null returns the agent to ADDED.
		return certificateSerialNumber == null ? UsbTransferAgentStatus.ADDED : UsbTransferAgentStatus.SIGNED;
	}

	public BigInteger getCertificateSerialNumber() {
		return certificateSerialNumber;
	}

	/**
	 * Setting a serial number is what makes the agent SIGNED.
	 */
	public void setCertificateSerialNumber(BigInteger certificateSerialNumber) {
		this.certificateSerialNumber = certificateSerialNumber;
	}
}
