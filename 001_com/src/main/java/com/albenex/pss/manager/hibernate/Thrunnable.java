/*
 * Like Runnable, except that run may throw any Throwable, checked or not.
 */
package com.albenex.pss.manager.hibernate;

public interface Thrunnable {

  void run() throws Throwable;

}
