/*
 * Holds the choices made for one operator assignment as public mutable fields: the operator, the
 * device and Wi-Fi profiles with a flag for whether each is a default, the assignment state and
 * action, a pre-assigned flag, a pairing-mutex flag and an intent. The public constructor requires
 * an operator, and requires a device profile unless the action is ALLOCATE. The static factory
 * builds a minimal eSIM-provisioning instance. release() closes the held intent when there is one.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class PendingOperatorAssignment {
	public PssUserOrGroup             operator;
	public DeviceProfile              deviceProfile;
	public boolean                    defaultDeviceProfile;
	public boolean                    acquireOperatorPairingMutex;
	public WifiProfile                wifiProfile;
	public boolean                    defaultWifiProfile;
	public DeviceAssignmentState      assignmentState;
	public boolean                    preAssigned;
	public AssignDeviceIntent         assignDeviceIntent;
	public DeviceAssignmentAction     assignmentAction;

	public PendingOperatorAssignment(PssUserOrGroup operator, DeviceProfile deviceProfile, boolean defaultDeviceProfile, boolean acquireOperatorPairingMutex, WifiProfile wifiProfile, boolean defaultWifiProfile, DeviceAssignmentState assignmentState, boolean preAssigned, AssignDeviceIntent assignDeviceIntent, DeviceAssignmentAction assignmentAction) {
		// These asserts only run when the JVM has assertions enabled; without that, a null
		// operator is stored without complaint.
		assert operator != null;
		// A null device profile is accepted only for ALLOCATE, which picks a device rather than
		// applying a chosen profile.
		assert (deviceProfile != null) || (assignmentAction == DeviceAssignmentAction.ALLOCATE);

		this.operator               = operator;
		this.deviceProfile          = deviceProfile;
		this.defaultDeviceProfile   = defaultDeviceProfile;
		this.acquireOperatorPairingMutex = acquireOperatorPairingMutex;
		this.wifiProfile            = wifiProfile;
		this.defaultWifiProfile     = defaultWifiProfile;
		this.assignmentState        = assignmentState;
		this.preAssigned            = preAssigned;
		this.assignDeviceIntent     = assignDeviceIntent;
		this.assignmentAction       = assignmentAction;
	}

	/**
	 * Sets only the state and Wi-Fi profile, so every other field keeps its Java default: null
	 * operator, null profiles and false flags.
	 */
	private PendingOperatorAssignment(DeviceAssignmentState assignmentState, WifiProfile wifiProfile) {
		assert wifiProfile != null;
		this.assignmentState = assignmentState;
		this.wifiProfile = wifiProfile;
	}

	/**
	 * Has no effect when no intent was supplied, which is always the case for instances built by
	 * the eSIM factory.
	 */
	public void release() {
		if(assignDeviceIntent!=null) {
			assignDeviceIntent.close();
	}
	}

	public static PendingOperatorAssignment getEsimProvisionAssignment(WifiProfile wifiProfile) {
		return new PendingOperatorAssignment(DeviceAssignmentState.ESIM_PROVISIONING,wifiProfile);
	}
}
