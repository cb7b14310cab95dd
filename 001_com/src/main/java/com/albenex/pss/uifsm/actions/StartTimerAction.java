package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.definitions.TimeBase;

/**
 * Timer action; a null timeBase means a plain timeout with no unit.
 */
public class StartTimerAction extends Action {
	public int timeout;
	public TimeBase timeBase = null;

	public StartTimerAction(int timeout) {
		this(timeout, null);
	}

	public StartTimerAction(int timeout, TimeBase timeBase) {
		super("start_timer");

		this.timeout = timeout; 
		this.timeBase = timeBase;
	}

	/*
	 * Creates the proper StartTimerAction depending if the system supports multiple timebases or
	 * not.
	 */
	public static StartTimerAction getAction(int timeout, TimeBase timeBase, Profile profile) {

		int timeoutMs;

		// Older schemas take only a millisecond timeout, so it is converted and capped.
		if(profile.schemaVersion.isPreTimeBaseSupport()) {

			timeoutMs = timeout;
			
			// A null timeBase skips this switch; a null or any unlisted unit leaves
			// the value in milliseconds unchanged.
			if(timeBase != null) switch(timeBase) {
				case MILLISECONDS:
					timeoutMs *= 1;
					break;
					
				case SECONDS:
					// No overflow check: a large count in seconds can wrap past the int limit
					// before the cap is applied.
					timeoutMs *= 1000;
					break;
			}
			
			// Capped at 60 s, e.g. 90 SECONDS gives 90000 ms, which is cut down to 60000.
			if(timeoutMs > 60000)
				timeoutMs = 60000;
			
			return new StartTimerAction(timeoutMs);
		}
		
		else
			return new StartTimerAction(timeout, timeBase);
	}
}
