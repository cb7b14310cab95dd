/*
 * Custom status handler whose status is a MutableBoolean recording whether the device DTO has been
 * filled. Fields count as changed until copyStatusToDto has run. That method passes the target DTO
 * to the supplied consumer and then sets the flag, so later checks report no change.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.DevAgentCustomStatusHandler;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;

import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class LoacStatusHandler implements DevAgentCustomStatusHandler {

    Consumer<LoacExternalAgentDeviceDto> updateDto;

    public LoacStatusHandler(Consumer<LoacExternalAgentDeviceDto> updateDto) {
        this.updateDto = updateDto;
    }

    @Override
    public ExternalAgentDeviceDto createDto() {
        return new LoacExternalAgentDeviceDto();
    }

    @Override
    public Object createCustomStatus() {
        return new MutableBoolean();
    }

    @Override
    public boolean haveFieldsChanged(Object existingCustomStatus, Object newCustomStatus) {
        // A null existing status also counts as changed; any false flag does too, however the new
        // status looks.
        return existingCustomStatus == null || ((MutableBoolean) existingCustomStatus).isFalse();
    }

    @Override
    public void copyStatusToDto(ExternalAgentDeviceDto targetDto, Object existingCustomStatus, Object newCustomStatus) {
        // With a null target the consumer is skipped, but the flag below is still set.
        if (targetDto != null) {
            updateDto.accept((LoacExternalAgentDeviceDto) targetDto);
        }
        ((MutableBoolean) existingCustomStatus).setTrue();
    }
}
