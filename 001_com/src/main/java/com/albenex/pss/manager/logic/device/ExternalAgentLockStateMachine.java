/*
 * Holds the device status control lock for one external-agent device. acquireLockIfRequired is
 * called again and again: each call drops a released lock, gives up a waiting lock when the agent
 * is DISCONNECTED, requests a lock when none is held, and otherwise maps the lock's state to a
 * LockResult. Listener callbacks run on the controller's executor and kick the state machine, so
 * the next call sees the change. release hands the lock back.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;

public class ExternalAgentLockStateMachine{

	private static final Log LOG = Log.makeLog();


	private ExternalAgentDeviceController controller;
	private Logic logic;
	private ExternalAgentDeviceStateMachine stateMachine;
	private DeviceStatusControlLock lock;

	ExternalAgentLockStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic){
		this.stateMachine=stateMachine;
		this.controller=controller;
		this.logic=logic;
	}

	DeviceStatusControlLock getDeviceStatusControlLock(){
		return lock;
	}

	boolean hasLock(){
		return lock!=null;
	}

	public enum LockResult{FORCE_DISCONNECT, HAVE_LOCK, AWAIT_LOCK}
	LockResult acquireLockIfRequired(){
		// clean up released locks
		if(lock != null && lock.getState() == DeviceStatusControlLockState.RELEASED) {
			lock = null;
		}

		if(controller.getAgentStatus()==ExternalAgentDeviceStatus.DISCONNECTED){
			// On disconnect only a WAITING lock is given back here; a granted lock stays held
			// until release is called.
			if(lock!=null && lock.getState()==DeviceStatusControlLockState.WAITING){
				lock.release();
				lock=null;
			}
			return LockResult.FORCE_DISCONNECT;
		}

		// acquire lock if needed
		if(lock==null){
			LOG.info("DEV %s Requesting lock",controller.getDid());
			String lockDescription= controller.getController().getDisplayId()+" ("+ controller.getAgentId()+")";
			lock = logic.deviceLogic().requestDeviceStatusControlLock(controller.getDid(),
					controller.getAgentId(),
					lockDescription,
					true
			);
			// lockReleased has no action; released locks are detected by polling at the top of
			// acquireLockIfRequired.
			lock.setListener(new DeviceStatusControlLockListener() {
				@Override
				public void execute(Runnable r) {
					controller.execute("device-lock-update",r);
				}
				@Override
				public void lockReleaseRequested(DeviceStatusControlLock lock) {
					LOG.info("DEV %s Lock release requested",controller.getDid());
					stateMachine.kick("lock release requested");
				}
				@Override
				public void lockFailed(DeviceStatusControlLock lock) {
					LOG.info("DEV %s Lock failed",controller.getDid());
					stateMachine.kick("lock failed");
				}
				@Override
				public void lockAcquired(DeviceStatusControlLock lock) {
					LOG.info("DEV %s Lock granted",controller.getDid());
					stateMachine.kick("lock acquired");
				}
				@Override
				public void lockReleased(DeviceStatusControlLock lock) {
				}
			});

			// A new request always answers AWAIT_LOCK, and the lockAcquired kick drives the call
			// that later returns HAVE_LOCK.
			return LockResult.AWAIT_LOCK;
		} else { // if got lock
			DeviceStatusControlLockState lockState = lock.getState();
			switch(lockState){
				case WAITING:
					return LockResult.AWAIT_LOCK;
				// Another party asked for the lock, so the device session is torn down. The lock
				// itself is not released here.
				case RELEASE_REQUESTED:
					LOG.info("DEV %s tearing down session to release lock",controller.getDid());
					controller.deviceDetached(false);
					return LockResult.FORCE_DISCONNECT;
				// Any state other than WAITING or RELEASE_REQUESTED is treated as holding the
				// lock.
				default:
					return LockResult.HAVE_LOCK;
			}
		}

	}

	void release(){
		// Calling release again is harmless, because the field is cleared after the first call.
		if(lock != null){
			LOG.info("DEV %s releasing lock",controller.getDid());
			lock.release();
			lock=null;
		}
	}


}
