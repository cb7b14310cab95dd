/*
 * Feeds a TWN4 reader controller canned response codes, each answering the request it sent before.
 * It then checks that, after a failed read and a reset, awaitTag sends READ_TAG again. The
 * executor is a mock, so nothing scheduled ever runs.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import io.netty.channel.Channel;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;

class TWN4RfidReaderControllerTest {

    @Test
    void awaitTagScansAgainAfterAFailedTagRead() {
        Channel channel = mock(Channel.class);
        TWN4RfidReaderController reader = new TWN4RfidReaderController(
                mock(RfidReaderControllerListener.class), channel, mock(ScheduledExecutorService.class));
        reader.messageReceived("0004"); // GET_VERSION
        reader.messageReceived("00");   // INITIALIZE_LEDS
        reader.enableDevice(true);      // LEDS_OFF, LED_GREEN_ON, READ_TAG
        reader.messageReceived("00");
        reader.messageReceived("00");
        reader.messageReceived("01");   // READ_TAG fails; RESET is sent
        reader.messageReceived("00");

        reader.awaitTag();

        // Two writes: the READ_TAG sent by enableDevice and the one awaitTag sends after the
        // reset.
        verify(channel, times(2)).writeAndFlush(TWN4Util.Request.READ_TAG.toString());
    }
}
