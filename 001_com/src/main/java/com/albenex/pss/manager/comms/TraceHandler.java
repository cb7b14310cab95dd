/*
 * A CommsResourceHandler subclass implements this to accept TRACE; otherwise the dispatch cast
 * fails and 405 is sent.
 */
package com.albenex.pss.manager.comms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * For TRACE requests.
 */
public interface TraceHandler
{
  void handleTrace(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
