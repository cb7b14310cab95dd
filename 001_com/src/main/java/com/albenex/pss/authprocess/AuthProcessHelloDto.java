package com.albenex.pss.authprocess;

public class AuthProcessHelloDto {
	/** a random string the manager gives us as proof we've connected to the manager rather than a random (possibly malign) socket. */
	public String authToken;

	public AuthProcessHelloDto(String authToken) {
		this.authToken = authToken;
	}

	protected AuthProcessHelloDto() {
		// for Gson
	}
}
