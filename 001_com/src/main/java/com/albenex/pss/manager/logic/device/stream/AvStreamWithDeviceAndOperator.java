package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/** Base interface for any AvStream implementation that lets you access its originating device.
 */
public interface AvStreamWithDeviceAndOperator extends AvStream {

    /** Returns true if this stream was directly opened on a device (as opposed to being a blue screen or
     * an error clip etc)
     */
    public boolean isRealLiveStream();

    /**
     * The user or group operating the stream's source, if any.
     */
    public PssUserOrGroup getOperator();

    /**
     * The controller of the device the stream came from.
     */
    public DeviceController getDevice();

}
