package com.albenex.pss.manager.schema;

/**
 * <p>ComposableUpgrader interface.</p>
 *
 */
public interface ComposableUpgrader extends Upgrader {

	/**
	 * <p>setNextUpgrader.</p>
	 *
	 * @param nextUpgrader a {@link com.albenex.pss.manager.schema.ComposableUpgrader} object
	 */
	public void setNextUpgrader(ComposableUpgrader nextUpgrader);
	
	/**
	 * <p>setNextFingerprint.</p>
	 *
	 * @param fingerprint a {@link java.lang.String} object
	 */
	public void setNextFingerprint(String fingerprint); 

}
