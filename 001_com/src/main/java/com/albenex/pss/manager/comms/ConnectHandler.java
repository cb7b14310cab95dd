/*
 * A CommsResourceHandler subclass implements this to accept CONNECT; otherwise the dispatch cast
 * fails and 405 is sent.
 */
package com.albenex.pss.manager.comms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * For CONNECT requests.
 */
public interface ConnectHandler
{
  void handleConnect(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
