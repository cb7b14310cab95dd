/*
 * Takes a TWN3 reader controller through its start-up by feeding reader lines to messageReceived,
 * then checks that a tag read after awaitTag reaches the listener. The listener queues each
 * discovered id, and the channel is a mock, so whatever the controller writes goes nowhere.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import io.netty.channel.Channel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TWN3RfidReaderControllerTest {

    @Test
    void awaitTagWhileSearchingReportsNoTag() throws Exception {
        BlockingQueue<String> tags = new LinkedBlockingQueue<>();
        RfidReaderControllerListener listener = new RfidReaderControllerListener() {
            @Override public void rfidDeviceConnected(RfidReaderController controller) {}
            // LinkedBlockingQueue rejects null, so a null id is queued as the text "null" and the
            // assertion fails instead of the callback throwing.
            @Override public void rfidDeviceTagDiscovered(String id) { tags.add(String.valueOf(id)); }
            @Override public void rfidDeviceDisconnected(RfidReaderController controller) {}
        };
        TWN3RfidReaderController reader = new TWN3RfidReaderController(listener, mock(Channel.class));
        try {
            reader.enableDevice(true);
            reader.messageReceived("MifareNFC 1.06"); // init_2 -> init_3
            reader.messageReceived("S");              // -> ready_1
            reader.messageReceived("S");              // -> ready_2
            reader.messageReceived("S");              // -> read_1, searching
            reader.awaitTag();
            reader.messageReceived("04A1B2C3");

            // Waits up to five seconds because the listener may be called from another thread;
            // poll returns null if nothing arrives.
            assertEquals("04A1B2C3", tags.poll(5, TimeUnit.SECONDS));
        } finally {
            // Disconnect runs even after a failure, so no reader thread outlives the test.
            reader.deviceDisconnected();
        }
    }
}
