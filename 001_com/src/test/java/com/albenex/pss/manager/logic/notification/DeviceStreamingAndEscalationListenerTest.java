/*
 * Runs a DeviceStreamingAndEscalationListener through two start and stop cycles on one camera. The
 * camera is not escalated in the first cycle, and isEscalated is stubbed to true before the
 * second. The streaming logic returns one shared StreamingState for the camera, and its streaming
 * flag is set before each listener call. The checks demand exactly one started and one stopped
 * notification across both cycles.
 */
package com.albenex.pss.manager.logic.notification;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.streaming.StreamingState;
import com.albenex.pss.manager.model.AuditDeviceType;

import org.junit.jupiter.api.Test;

class DeviceStreamingAndEscalationListenerTest {

    @Test
    void aStreamStoppedBeforeEscalationDoesNotSilenceTheStopOfALaterEscalatedStream() {
        NotificationLogic notifications = mock(NotificationLogic.class, RETURNS_DEEP_STUBS);
        DeviceController camera = mock(DeviceController.class, RETURNS_DEEP_STUBS);
        when(camera.getDid()).thenReturn("V500-1");
        when(camera.getDevice().getDeviceType()).thenReturn(AuditDeviceType.V500);
        // The test changes this object's streaming field in place, and the stubbed chain below
        // always returns this same object.
        StreamingState state = new StreamingState();
        when(notifications.getLogic().streamingLogic().getStreamingState(camera)).thenReturn(state);
        DeviceStreamingAndEscalationListener listener = new DeviceStreamingAndEscalationListener(notifications, true, 0);

        state.streaming = true;
        listener.streamStarted(camera);
        state.streaming = false;
        listener.streamStopped(camera);

        // The stub changes only from here on, so the first cycle ran with isEscalated false, the
        // mock's default.
        when(camera.isEscalated()).thenReturn(true);
        state.streaming = true;
        listener.streamStarted(camera);
        state.streaming = false;
        listener.streamStopped(camera);

        // times(1) fails on zero calls as well as on two or more.
        verify(notifications, times(1)).sendDeviceStreamingNotification(camera);
        verify(notifications, times(1)).sendDeviceStreamingStoppedNotification(camera);
    }
}
