/*
 * A CommsResourceHandler subclass implements this to accept HEAD; otherwise the dispatch cast
 * fails and 405 is sent.
 */
package com.albenex.pss.manager.comms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * For HEAD requests.
 */
public interface HeadHandler
{
  void handleHead(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
