/*
 * Binds TimecodeTrackConfigAdto to the JSON user type. The class token is passed because the
 * generic type argument is erased and is otherwise unknown at runtime.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;

public class TimecodeTrackConfigUserType extends JsonUserType<TimecodeTrackConfigAdto> {
	
	public TimecodeTrackConfigUserType() {
		super(TimecodeTrackConfigAdto.class);
	}
}
