package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.discovery.KeyboardController.KeyboardEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class KeyboardControllerTest {

    @Test
    void bigEndianKeyPressIsPressed() throws Exception {
        // struct input_event on a 64-bit big-endian machine: 16-byte timeval, type EV_KEY,
        // code KEY_1, value 1 (press)
        byte[] raw = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
                .putLong(0).putLong(0).putShort((short) 1).putShort((short) 2).putInt(1).array();

        // 16 is where the type field starts, after the two 8-byte timeval longs; the buffer is 16
        // + 2 + 2 + 4 = 24 bytes.
        KeyboardEvent event = new KeyboardEvent(raw, 16, false);

        assertEquals(KeyboardEvent.KeyEventCode.PRESSED, event.eventCode);
    }
}
