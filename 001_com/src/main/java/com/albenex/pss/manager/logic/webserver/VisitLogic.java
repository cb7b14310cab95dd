/*
 * Supplies the web server's visit provider, creating a new VisitProviderImpl on each call.
 */
package com.albenex.pss.manager.logic.webserver;

import com.albenex.pss.manager.webserver.auth.VisitProvider;
import com.albenex.pss.manager.webserver.auth.VisitProviderImpl;

public class VisitLogic {
  public VisitProvider visitProvider() {
    return new VisitProviderImpl();
  }
}
