/*
 * Handles the lines of one connected device. The first line names the device type, which picks and
 * creates a TWN3 or TWN4 controller. Each later line goes to that controller as a reader reply,
 * and closing the channel tells the controller the device is gone.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.util.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ScheduledExecutorService;

/**
 * USB device handler for incoming USB device messages
 */
public class UsbDeviceHandler extends SimpleChannelInboundHandler<String> {

    private static final Log LOG = Log.makeLog();

    private RfidLogic logic;
    private ScheduledExecutorService executor;
    /**
     * Set by the first recognised line and stays null otherwise.
     */
    private AbstractRfidReaderController controller;

    private static enum UsbDeviceType {
        UNKNOWN,
        RFID_TWN3,
        RFID_TWN4
    }

    public UsbDeviceHandler(final RfidLogic logic, final ScheduledExecutorService executor) {
        this.logic = logic;
        this.executor = executor;
    }

    private AbstractRfidReaderController getController(final UsbDeviceType device, final Channel channel) {
        switch (device) {
            case RFID_TWN3: return new TWN3RfidReaderController(logic, channel);
            case RFID_TWN4: return new TWN4RfidReaderController(logic, channel, executor);
            default:
                return null;
        }
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final String msg) {
        if (controller == null) {
            UsbDeviceType device;
            try {
                // Needs the exact constant name, such as RFID_TWN4. Anything else maps to UNKNOWN
                // and leaves controller null, so the next line is again read as a device type.
                device = UsbDeviceType.valueOf(msg);
            } catch (IllegalArgumentException e) {
                device = UsbDeviceType.UNKNOWN;
            }
            controller = getController(device, ctx.channel());
        } else {
            controller.messageReceived(msg);
        }
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        if (controller != null) {
            controller.deviceDisconnected();
        }
        // The controller is told first, then the event continues down the pipeline.
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // Only logs; the channel is not closed here.
        LOG.error(cause, "error in RFID device channel");
    }
}
