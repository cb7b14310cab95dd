/*
 * Decides when a docked external agent needs a signing key and asks it to generate one.
 * updateDeviceKeysIfRequired checks docking, the two agent capabilities, whether a signing
 * thumbprint already exists and whether certificates can be signed right now. Only when all pass
 * does requestGenerateSigningKey record the expected key spec on the agent session and send a
 * GenerateCertificate command through the shared device state machine. systemConfigChanged kicks
 * that state machine when the VMCA changes while a docked agent still has no signing thumbprint.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

public class ExternalAgentKeysStateMachine {
    
    private final Logic logic;
    private final ExternalAgentDeviceStateMachine stateMachine;
    private final ExternalAgentDeviceController controller;
    
    public ExternalAgentKeysStateMachine(Logic logic, ExternalAgentDeviceStateMachine externalAgentDeviceStateMachine, ExternalAgentDeviceController controller) {
        this.logic = logic;
        this.stateMachine = externalAgentDeviceStateMachine;
        this.controller = controller;
    }
    
    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        // If our agent is docked and the VMCA changed then kick the state machine in case we need to know the new VMCA
        if(changed.vmCaChanged && controller.isDocked() && controller.getSigningCertificateThumbprint() == null) {
            stateMachine.kick("VMCA changed");
        }
    }
    
    /**
     * 
     * @return Whether any commands were sent to the device agent
     */
    public boolean updateDeviceKeysIfRequired(){
        // An undocked agent, or one missing either file_signing or generate_certificate, gets no
        // command and the method reports false.
        if(!controller.isDocked() || !controller.isCapabilityRegistered(ExternalAgentCapability.file_signing) || !controller.isCapabilityRegistered(ExternalAgentCapability.generate_certificate)) {
            return false;
        }
        String signingThumbprint = controller.getSigningCertificateThumbprint();
        if(signingThumbprint != null){
            // Has signing key already
            return false;
        }
        
        if(!logic.certificateLogic().vmCertLogic().canSignCertificatesRightNow()){
            // Do not want to generate a signing key yet
            return false;
        }
        
        // Signing key required
        requestGenerateSigningKey();
        return true;
    }
    
    private void requestGenerateSigningKey(){
        ExternalAgentSession agentSession = controller.getAgentSession();
        if(agentSession == null){
            return;
        }
        // The key spec comes from the VM certificate logic for this device's controller.
        GenerateKeySpecAdto keySpec = logic.certificateLogic().vmCertLogic().createDeviceCertCreationSpec(controller.getController());
        String did = controller.getDid();
        // The expected spec is stored on the session under this did and the signing purpose before
        // the command is sent, so it is already in place when the response comes back.
        controller.getAgentSession().setExpectedKeySpec(did, GenerateCertificatePurpose.signing, keySpec);
        
        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GenerateCertificate(did, GenerateCertificatePurpose.signing, keySpec);
        
        stateMachine.sendCommand(cmd, false, new ExternalAgentDeviceStateMachine.CommandResponseHandler(){
            @Override
            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                // A response without a deviceConfiguration leaves the controller's configuration
                // as it is; otherwise the returned configuration is merged in.
                if(response.deviceConfiguration != null) {
                    controller.mergeConfigurationChanges(response.deviceConfiguration, true);
                }
            }
            
        });
    }
}
