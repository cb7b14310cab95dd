/*
 * Extends the passive stream by asking an initiator to make the device stream to a registered URL
 * when receivers connect, and by tearing that registration down some time after they leave. A
 * state machine guarded by mutex tracks whether an initiation is pending, done, or pending but due
 * to be killed. initiationId stamps each attempt, so result callbacks and scheduled checks from
 * older attempts are ignored. After each result a check is scheduled that re-initiates if no
 * stream arrived. After a kill, each configured timeout action runs if the stream still has no
 * receivers.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.logic.device.AlbenexStreamInitiator;
import com.albenex.pss.manager.logic.device.stream.AlbenexStreamRegistrationManager;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class AlbenexStreamInitiatingAvStream extends AlbenexStreamPassiveAvStream {
	/**
	 * INITIATING_WILL_KILL means the idle timer expired while a result was still pending; the
	 * result then kills instead of recording success.
	 */
	private static enum InitiateState { NOT_INITIATED, INITIATING, INITIATING_WILL_KILL, INITIATED };
	private static final Log LOG = Log.makeLog();
	/**
	 * Passed to the initiator, and also the delay before rechecking after a successful result.
	 */
	private static final int STREAM_TIMEOUT_SECS = 10;
	private static final int RETRY_AFTER_FAILURE_SECS = 30;
	private static final int RETRY_AFTER_ABANDONED_SECS = 2;
	private static final int KILL_IDLE_TIME_MS = 5000;
	private AlbenexStreamInitiator initiator; // if set, can be used to initiate the stream
	private final AlbenexStreamRegistrationManager streamRegistrationManager;
	private String streamId;
	private InitiateState initiateState = InitiateState.NOT_INITIATED; // used to know if stream is initiated, and/or what to do when it is
	private int initiationId; // increments each time a new initiation attempted.
	private ScheduledFuture<?> killStreamTimer; // fires some time after last receiver left to kill the stream
	/**
	 * Empty names are passed to the initiator as null through orElse(null).
	 */
	final Optional<String> cameraStreamSource;
	final Optional<String> micStreamSource;
	private final List<ExecuteOnTimeout> timeoutActions;
	
	public AlbenexStreamInitiatingAvStream(ScheduledExecutorService executor, CodecManager codecManager, String streamName, AlbenexStreamRegistrationManager streamRegistrationManager, AlbenexStreamBackChannelSettings backChannelSettings, Optional<String> micName, Optional<String> cameraName, ExecuteOnTimeout... timeouts) {
		super(executor, codecManager, streamName, backChannelSettings);
		
		this.streamRegistrationManager = streamRegistrationManager;
		this.cameraStreamSource = cameraName;
		this.micStreamSource = micName;
		// List.of copies the varargs into an unmodifiable list and throws NullPointerException on
		// a null element.
		this.timeoutActions = List.of(timeouts);
	}
	
	public Optional<String> getCameraStreamSource() {
		return cameraStreamSource;
	}
	
	public Optional<String> getMicStreamSource() {
		return micStreamSource;
	}
	
	public void setInitiator(AlbenexStreamInitiator initiator) {
		synchronized (mutex) {
			// No-op once closed or when the same initiator is set again; a new non-null one
			// triggers connectIfRequired on the executor, outside this lock.
			if (!closed && this.initiator != initiator) {
				this.initiator = initiator;
				if (initiator != null) {
					executor.execute(() -> connectIfRequired());
				}
			}
		}
	}
	
	@Override
	protected void receiveTimeout(int secsElapsed) {
		LOG.info("receiveTimeout");
		super.receiveTimeout(secsElapsed);
	}
	
	@Override
	public void connect() {
		synchronized (mutex) {
			// A reconnect within the idle delay cancels the pending kill, and the null field lets
			// doStreamReinitiation restart the stream again.
			if (killStreamTimer != null) {
				// there is not great way to know if the cancel was succesful.
				// for practical purposes, it is since this is done in a sync block
				killStreamTimer.cancel(false);
				killStreamTimer = null;
			}
			LOG.info("%s: connect %s %s %s", this, initiator != null, initiateState, isStreamAvailable());
			// NOT_INITIATED starts, INITIATED restarts only if no stream is available, and
			// INITIATING_WILL_KILL reverts to INITIATING so the pending result is kept instead of
			// killed.
			switch (initiateState) {
			case NOT_INITIATED:
				initiateStream();
				break;
			case INITIATED:
				if (!isStreamAvailable()) {
					initiateStream();
				}
				break;
			case INITIATING_WILL_KILL:
				initiateState = InitiateState.INITIATING;
				break;
			case INITIATING:
				// do nothing;
				break;
			}
		}
	}
	
	private void initiateStream() {
		// Without an initiator nothing changes, so a later connect or setInitiator can start the
		// stream.
		if (initiator == null) {
			return;
		}
		// Registered once and reused until killInitiatedStream releases the id.
		if (streamId == null) {
			streamId = streamRegistrationManager.register(this);
		}
		String url = streamRegistrationManager.getUrlForId(streamId);
		initiateState = InitiateState.INITIATING;
		// Incremented before the call, so this callback matches initiationId only while no newer
		// attempt or kill has happened.
		int id = ++initiationId;
		initiator.initiateStream(url, STREAM_TIMEOUT_SECS, cameraStreamSource.orElse(null), micStreamSource.orElse(null), initiateResult -> {
			synchronized (mutex) {
				if (id != initiationId) {
					// must be from a prior attempt
					return;
				}
				LOG.info("%s: initiate streaming result: %s %s", this, initiateState, initiateResult);
				// For example, ABANDONED returns to NOT_INITIATED and rechecks after 2 s, FAILED
				// rechecks after 30 s, and SUCCESS after 10 s.
				if (initiateState == InitiateState.INITIATING) {
					int timeoutSecs = STREAM_TIMEOUT_SECS;
					switch (initiateResult) {
					case SUCCESS:
						initiateState = InitiateState.INITIATED;
						break;
					case FAILED:
						initiateState = InitiateState.INITIATED;
						timeoutSecs = RETRY_AFTER_FAILURE_SECS;
						break;
					case ABANDONED:
						initiateState = InitiateState.NOT_INITIATED;
						timeoutSecs = RETRY_AFTER_ABANDONED_SECS;
						break;
					}
					// check again later and re-initiate if the stream is not available
					executor.schedule(() -> { doStreamReinitiation(id); }, timeoutSecs, TimeUnit.SECONDS);
				} else {
					// we were asked to kill the stream
					killInitiatedStream();
				}
			}
		});
	}
	
	private void doStreamReinitiation(int id) {
		synchronized (mutex) {
			if (id != initiationId) {
				// must be from a prior attempt
				return;
			}
			// Because && binds tighter than ||, this restarts when the stream is initiated but not
			// available, or when the attempt was abandoned.
			if (initiateState == InitiateState.INITIATED && !isStreamAvailable() || initiateState == InitiateState.NOT_INITIATED) {
				// A pending kill timer means no receiver wants the stream, so only the state is
				// reset and connect restarts it later.
				if (killStreamTimer == null) {
					LOG.info("%s: stream not connected %s - re-initiate", this, initiateState);
					initiateStream();
				} else {
					initiateState = InitiateState.NOT_INITIATED;
					// trigger a re-initiation when we get a connection again.
				}
			}
		}
	}
	
	@Override
	public void close() {
		super.close();
		// With the initiator null, initiateStream returns at once, so scheduled rechecks cannot
		// restart the stream.
		this.initiator = null;
		stopIfRequired();
	}
	
	@Override
	protected void stopIfRequired() {
		synchronized (mutex) {
			// Only one kill timer exists at a time; repeated calls do not push back its deadline.
			if (killStreamTimer == null) {
				killStreamTimer = executor.schedule(this::killTimerExpired, KILL_IDLE_TIME_MS,
						TimeUnit.MILLISECONDS);
			}
		}
	}
	
	private void killTimerExpired() {
		synchronized (mutex) {
			// A null field means connect cancelled the timer first, even if the task was already
			// running.
			if (killStreamTimer != null) {
				killStreamTimer = null;
				switch (initiateState) {
				case NOT_INITIATED:
				case INITIATED:
					killInitiatedStream();
					break;
				// The kill is deferred until the initiation result arrives, and that callback then
				// calls killInitiatedStream.
				case INITIATING:
					initiateState = InitiateState.INITIATING_WILL_KILL;
					break;
				default:
				}
			}
		}
	}
	
	private void killInitiatedStream() {
		LOG.info("%s: killing stream", this);
		// Bumping the id makes pending result callbacks and rechecks from earlier attempts return
		// without acting.
		initiationId++;
		initiateState = InitiateState.NOT_INITIATED;
		if (streamId != null) {
			streamRegistrationManager.release(streamId);
			streamId = null;
		}
		
		// Each action runs after its own delay, and only if the stream has no receivers at that
		// moment.
		timeoutActions.forEach(this::doSchedule);
		
		super.stopIfRequired();
	}

	private void doSchedule(ExecuteOnTimeout action) {
		executor.schedule(() -> {
			if (!hasStreamReceivers()) {
				action.doAction.accept(this);
			}
		}, action.afterThisManySeconds, TimeUnit.SECONDS);
	}
	
	/**
	 * Pairs an action with its delay in seconds after a kill.
	 */
	public static class ExecuteOnTimeout {
		final Consumer<AlbenexStreamInitiatingAvStream> doAction;
		final int afterThisManySeconds;
		public ExecuteOnTimeout(Consumer<AlbenexStreamInitiatingAvStream> doAction, int afterThisManySeconds) {
			this.doAction = doAction;
			this.afterThisManySeconds = afterThisManySeconds;
		}
	}
}
