/*
 * Keeps at most one active RecordSession under mutex. record starts a session with frameManager,
 * and stop moves it to stoppedSessions. Stopped sessions stay queued until a later record call
 * drops those at the head that report completion. A session's failure callback stops recording
 * only if that session is still the active one, then reports the reason to services.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.logic.device.stream.recorder.prerecord.RecordingFrameBufferManager;

import java.util.ArrayDeque;
import java.util.Queue;

/** Records the local video input channels, one record session at a time.
 */
public class LocalVideoInputRecorder {
	private final Object mutex = new Object();
	private final LocalVideoInputRecorderServices services;
	private final Queue<RecordSession> stoppedSessions = new ArrayDeque<>();
	private final RecordingFrameBufferManager frameManager;
	private RecordSession session;

	public LocalVideoInputRecorder(LocalVideoInputRecorderServices services) {
		this.services = services;
		frameManager = new RecordingFrameBufferManager(services);
	}

	public void shutdown() {
		stop();
		frameManager.shutdown();
	}

	public boolean isRecording() {
		return session != null;
	}

	public void record() {
		synchronized (mutex) {
			if (session==null) {
				// The one-element array lets the failure lambda refer to the session it is being
				// passed to.
				final RecordSession[] started = new RecordSession[1];
				started[0] = new RecordSession(reason -> recordingFailed(started[0], reason), services);
				session = started[0];
				frameManager.startRecording(session);
				reapCompletedSessions();
			}
		}
	}

	public void stop() {
		synchronized (mutex) {
			RecordSession stoppedSession = session;
			if (stoppedSession==null) {
				return;
			}
			session = null;
			stoppedSession.stop();
			frameManager.stopRecording();
			stoppedSessions.add(stoppedSession);
		}
	}

	private void recordingFailed(RecordSession failed, AbnormalRecordingStopReason reason) {
		synchronized (mutex) {
			if (session!=failed) {
				return;
			}
			stop();
		}
		services.recordingFailed(reason);
	}

	private void reapCompletedSessions() {
		RecordSession session;
		// The loop stops at the first unfinished session, so completed sessions queued behind it
		// wait for a later call.
		while ((session = stoppedSessions.peek())!=null && session.isCompleted()) {
			stoppedSessions.poll();
		}
	}
}
