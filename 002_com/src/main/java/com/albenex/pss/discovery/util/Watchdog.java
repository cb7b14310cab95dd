/*
 * Interface for kicking a watchdog, announcing expected restarts, and scheduling named periodic
 * kicks.
 */
package com.albenex.pss.discovery.util;

public interface Watchdog
{
	public void kick(String message);
	public void expectRestart(String message);
	public void kickPeriodically(String name,long delay);

}
