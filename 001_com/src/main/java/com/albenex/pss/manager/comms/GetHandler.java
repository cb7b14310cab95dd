/*
 * A CommsResourceHandler subclass implements this to accept GET; otherwise the dispatch cast fails
 * and 405 is sent.
 */
package com.albenex.pss.manager.comms;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * For GET requests.
 */
public interface GetHandler
{
  void handleGet(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
