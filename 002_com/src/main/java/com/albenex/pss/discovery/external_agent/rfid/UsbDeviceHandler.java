/*
 * Receives text lines from a USB device channel. The first line names the device type and selects
 * a TWN3 or TWN4 reader controller, and each later line is passed to that controller. When the
 * channel goes inactive, the controller is told the device has disconnected; channel exceptions
 * are only logged.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.Log;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.log4j.Logger;

public class UsbDeviceHandler extends SimpleChannelInboundHandler<String>
{
    private static final Logger LOG = Log.makeLog();

    private static enum UsbDeviceType
    {
        UNKNOWN,
        RFID_TWN3,
        RFID_TWN4,
    }

    private RfidReaderControllerListener listener;
    private ScheduledExecutorService executor;
    /**
     * Null until a recognised device type arrives. It stays null after an unknown type, so the
     * next line is again read as a device type.
     */
    private RfidReaderController controller;

    public UsbDeviceHandler(RfidReaderControllerListener listener,
                            ScheduledExecutorService executor)
    {
        this.listener = listener;
        this.executor = executor;
    }

    private RfidReaderController getController(UsbDeviceType device, Channel channel)
    {
        switch (device)
        {
            case RFID_TWN3:
                return new TWN3RfidReaderController(listener, channel);
            case RFID_TWN4:
                return new TWN4RfidReaderController(listener, channel, executor);
            default:
                return null;
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception
    {
        if (controller == null)
        {
            UsbDeviceType device;
            try
            {
                // valueOf needs the exact constant name, such as "RFID_TWN4". Any other text falls
                // back to UNKNOWN, and "UNKNOWN" itself also creates no controller.
                device = UsbDeviceType.valueOf(msg);
            }
            catch (IllegalArgumentException ex)
            {
                device = UsbDeviceType.UNKNOWN;
            }

            controller = getController(device, ctx.channel());
        }
        else
        {
            controller.messageReceived(msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception
    {
        if (controller != null)
        {
            controller.deviceDisconnected();
        }
        // The event is still passed along the pipeline after the controller has been notified.
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
        LOG.error("error in RFID device channel", cause);
    }

}
