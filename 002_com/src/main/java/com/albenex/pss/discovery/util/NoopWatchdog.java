/*
 * Implements Watchdog with every method empty, so calls to kick or to announce restarts have no
 * effect.
 */
package com.albenex.pss.discovery.util;

public class NoopWatchdog implements Watchdog {

  @Override
  public void kick(String who) {
    /* Do nothing */
  }

  @Override
  public void kickPeriodically(String who, long seconds) {
    /* Do nothing */
  }

  @Override
  public void expectRestart(String who) {
    /* Do nothing */
  }

}
