/*
 * Drives four status LEDs from a set of flags. A task on the executor runs every 50 ms, chooses a
 * pattern for each LED from the current flags, and then advances the LEDs one step. The flags are
 * volatile, so setters called from other threads are seen by the next tick. Every pattern method
 * checks rebooting first and log dumping second, so those two states override all others on every
 * LED.
 */
package com.albenex.pss.discovery.leds;

import com.albenex.pss.discovery.leds.LedAnimation.LedPattern;
import com.albenex.pss.discovery.leds.StatusLeds.LedType;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

//TODO: pattern progress should be kept completely separate from pss state - i.e. operations
//can be performed outside of pss (therefore pss object model can get poorer)
public class LedController {
	
	private static final long LED_TICK_RATE_MS = 50L;
	/**
	 * Three ticks, which is 150 ms.
	 */
	public static final long RESTART_DELAY_MS = 3 * LED_TICK_RATE_MS;
	
	private StatusLeds leds;
	
	/**
	 * Written by the setters from any thread and read by the tick task.
	 */
	volatile boolean isSerialized;
	volatile boolean isConfigured;
	volatile boolean isConnected;
	volatile boolean isRebooting;
	volatile boolean isIpv4;
	volatile boolean isDiscovery;
	volatile boolean isRestarting;
	volatile boolean isDumpingLogs;
	
	public LedController(ScheduledExecutorService executor) {
		leds = new StatusLeds(executor);
		// doUpdate is declared below, but as a field initializer it is set before this constructor
		// body runs, so the task scheduled here is not null. The initial delay of 0 runs the first
		// update at once.
		executor.scheduleAtFixedRate(doUpdate, 0, LED_TICK_RATE_MS, TimeUnit.MILLISECONDS);
	}
	
	private Runnable doUpdate = new Runnable() {
		@Override
		public void run() {
			// Patterns are recomputed from the flags on every tick, so a setter's change shows by
			// the next tick.
			setSoloLed(getSoloPattern());
			setPowerLed(getPowerPattern());
			setSystemLed(getSystemPattern());
			setCommsLed(getCommsPattern());
			leds.tick();
		}
	};

	public void setSerialized(boolean isSerialized) {
		this.isSerialized = isSerialized;
	}
	
	public void setConfigured(boolean isConfigured) {
		this.isConfigured = isConfigured;
	}
	
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public void setRebooting(boolean isRebooting) {
		this.isRebooting = isRebooting;
	}

	public void setIpv4(boolean isIpv4) {
		this.isIpv4 = isIpv4;
	}

	public void setDiscovery(boolean isDiscovery) {
		this.isDiscovery = isDiscovery;
	}

	public void setRestarting(boolean isRestarting) {
		this.isRestarting = isRestarting;
	}

	public void setDumpingLogs(boolean isDumpingLogs) {
		this.isDumpingLogs = isDumpingLogs;
	}

	/**
	 * Example: if the unit is not rebooting or dumping logs, serialized gives a steady on and
	 * unserialized gives slow_blink.
	 */
	private LedPattern getPowerPattern() {
		if(isRebooting) {
			return LedPattern.off;
		} else {
			if(isDumpingLogs) {
				return LedPattern.fast_blink;
			} else {
				if(isSerialized) {
					return LedPattern.on;
				} else {
					return LedPattern.slow_blink;
				}
			}
		}
	}

	/**
	 * Same as the power LED, except that an unserialized unit leaves this LED off instead of
	 * blinking.
	 */
	private LedPattern getSystemPattern() {
		if(isRebooting) {
			return LedPattern.off;
		} else {
			if(isDumpingLogs) {
				return LedPattern.fast_blink;
			} else {
				if(isSerialized) {
					return LedPattern.on;
				} else {
					return LedPattern.off;
				}
			}
		}
	}

	//TODO: duplication with soloPattern - need to reuse pattern better
	private LedPattern getCommsPattern() {
		// Connected outranks discovery, which outranks configuration. So connected while
		// discovering shows on. With neither, unconfigured or restarting shows off, and otherwise
		// IPv4 gives slow_blink and anything else fast_blink.
		if(isRebooting) {
			return LedPattern.off;
		} else {
			if(isDumpingLogs) {
				return LedPattern.fast_blink;
			} else {
				if(isConnected) {
					return LedPattern.on;
				} else {
					if(isDiscovery) {
						return LedPattern.off_blink_on;
					} else {
						if(!isConfigured || isRestarting) {
							return LedPattern.off;
						} else {
							if(isIpv4) {
								//TODO: slow blink - think even - rename slow to even (i.e 1:1)
								return LedPattern.slow_blink;
							} else {
								return LedPattern.fast_blink;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Chooses the pattern from the most advanced state: connected gives triple_blink, configured
	 * quadruple_blink, serialized double_blink, and otherwise single_blink. For example,
	 * configured but not connected gives quadruple_blink.
	 */
	private LedPattern getSoloPattern() {
		if(isRebooting) {
			return LedPattern.off;
		} else {
			if(isDumpingLogs) {
				return LedPattern.fast_blink;
			} else {
				if(isConnected) {
					return LedPattern.triple_blink;
				} else {
					if(isConfigured) {
						return LedPattern.quadruple_blink;
					} else {
						if(isSerialized) {
							return LedPattern.double_blink;
						} else {
							return LedPattern.single_blink;
						}
					}
				}
			}
		}
	}

	private void setPowerLed(LedPattern pattern) {
		leds.setPattern(LedType.power, pattern);
	}
	
	private void setSystemLed(LedPattern pattern) {
		leds.setPattern(LedType.system, pattern);
	}
	
	private void setCommsLed(LedPattern pattern) {
		leds.setPattern(LedType.comms, pattern);
	}
	
	private void setSoloLed(LedPattern pattern) {
		leds.setPattern(LedType.solo, pattern);
	}
	
	/**
	 * Only the LEDs are shut down here. The update task scheduled in the constructor is not
	 * cancelled by this method.
	 */
	public void shutDown() {
		leds.shutDown();
	}


}
