/*
 * Wraps a switchable stream so that its receivers see the switch's current target only while the
 * permission supplier returns true, and a no-permission blue screen otherwise. The first receiver
 * added registers this wrapper with the live stream manager, subscribes to the switch's target
 * changes and evaluates the initial source. Removing the last receiver undoes the subscription and
 * the registration. Target changes and refreshLater calls run refresh on the manager's executor,
 * which detaches all receivers from the old source, sends stop frames outside the lock, then
 * attaches them to the newly evaluated source.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.avstream.AvStreamSwitchListener;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.function.Supplier;

public class SecureAvStream implements AvStreamWithDeviceAndOperator {
	/**
	 * Held for a whole refresh so two refreshes cannot interleave their detach and attach phases;
	 * refresh takes mutex only inside it, never the other way round.
	 */
	private Object switchMutex = new Object();
	private Object mutex = new Object();
	
	private String name;
	private LiveStreamManager liveStreamManager;
	
	private AvStreamSwitch insecureSwitch;
	/**
	 * Last target reported by the switch listener; until the first report it is null, so a
	 * permitted evalSource yields no source.
	 */
	private AvStream insecureSwitchTarget;
	private Supplier<Boolean> checkPermission;
	
	/**
	 * Source all listed receivers are attached to, or null when there is none.
	 */
	private AvStream currentSource;

	private final ArrayList<AvStreamReceiverWrapper> receivers = new ArrayList<>();
	/**
	 * Kept in a field so the same instance reaches both addTargetListener and
	 * removeTargetListener; two evaluations of a method reference are not guaranteed to be equal.
	 */
	private AvStreamSwitchListener targetListener = this::streamSwitched;
	
	public SecureAvStream(LiveStreamManager liveStreamManager, AvStreamSwitch source, Supplier<Boolean> checkPermission) {
		this.name = source + "-sec";
		this.liveStreamManager = liveStreamManager;
		this.insecureSwitch = source;
		this.checkPermission = checkPermission;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public void addStreamReceiver(AvStreamReceiverWrapper listener) {
		synchronized (mutex) {
			// Only the change from zero to one receiver registers and subscribes; later receivers
			// just join the list and the current source.
			if (receivers.isEmpty()) {
				liveStreamManager.registerSecureStream(this);
				insecureSwitch.addTargetListener(targetListener);
				currentSource = evalSource();
			}
			receivers.add(listener);
			// With no source yet the listener is only listed; refresh attaches it once a source
			// appears.
			if (currentSource != null) {
				currentSource.addStreamReceiver(listener);
			}
		}
	}

	@Override
	public void removeStreamReceiver(AvStreamReceiverWrapper listener) {
		synchronized (mutex) {
			// Unregistering needs a real change from non-empty to empty, so removing from an
			// already empty list does not unregister twice.
			boolean wasEmpty = receivers.isEmpty();
			receivers.remove(listener);
			if (currentSource != null) {
				currentSource.removeStreamReceiver(listener);
			}
			if (receivers.isEmpty() && !wasEmpty) {
				insecureSwitch.removeTargetListener(targetListener);
				liveStreamManager.unregisterSecureStream(this);
			}
		}
	}

	/**
	 * The caller returns without taking either lock; refresh runs later on the manager's executor.
	 */
	public void refreshLater() {
		liveStreamManager.getExecutor().execute(this::refresh);
	}
	
	private void streamSwitched(AvStream target) {
		insecureSwitchTarget = target;
		refreshLater();
	}

	private void refresh() {
		synchronized (switchMutex) {
			AvStream newSrc = evalSource();
			// Compared by identity; when evalSource yields the same object, receivers are left
			// untouched.
			if (newSrc != currentSource) {
				ArrayList<AvStreamReceiverWrapper> stopStreamWrappers = null;
				synchronized (mutex) {
					if (currentSource != null) {
						for (AvStreamReceiverWrapper wrapper : receivers) {
							currentSource.removeStreamReceiver(wrapper);
							// Only wrappers whose beforeSendStop returns true get a stop frame;
							// the list is created lazily, so none is allocated if no wrapper needs
							// one.
							if (wrapper.beforeSendStop("switched")) {
								if (stopStreamWrappers == null) {
									stopStreamWrappers = new ArrayList<>();
								}
								stopStreamWrappers.add(wrapper);
							}
						}
						// Between the two locked phases currentSource is null, so an
						// addStreamReceiver arriving then only lists its receiver, and the next
						// phase attaches it along with the others.
						currentSource = null;
					}
				}
				if (stopStreamWrappers != null) {
					// the stop frames are sent outside of the lock
					for (AvStreamReceiverWrapper wrapper : stopStreamWrappers) {
						wrapper.sendStop();
					}
				}
				synchronized (mutex) {
					currentSource = newSrc;
					if (newSrc != null) {
						for (AvStreamReceiverWrapper listener : receivers) {
							newSrc.addStreamReceiver(listener);
						}
					}
				}
			}
		}
	}
	
	private AvStream evalSource() {
		// Permission is read on every evaluation, but a change takes effect only when refresh
		// runs.
		return (checkPermission.get() ? insecureSwitchTarget : liveStreamManager.getBlueScreen(UiBundle.Key.StreamNoPermission));
	}
	
	@Override
	public boolean isRealLiveStream() {
		// False with no source or while a blue screen is shown.
		return currentSource != null
			&& !LiveStreamManager.isBlueScreen(currentSource);
	}
	
	@Override
	public PssUserOrGroup getOperator() {
		// Operator and device come from the wrapped switch when it also carries them, otherwise
		// null.
		if (insecureSwitch instanceof AvStreamWithDeviceAndOperator) {
			return ((AvStreamWithDeviceAndOperator) insecureSwitch).getOperator();
		} else {
			return null;
		}
	}

	@Override
	public DeviceController getDevice() {
		if (insecureSwitch instanceof AvStreamWithDeviceAndOperator) {
			return ((AvStreamWithDeviceAndOperator) insecureSwitch).getDevice();
		} else {
			return null;
		}
	}
}
