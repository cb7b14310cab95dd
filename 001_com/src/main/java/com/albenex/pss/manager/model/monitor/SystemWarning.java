package com.albenex.pss.manager.model.monitor;

/**
 * {@link Warning} subclass used to represent warnings originating with problems with the system hosting the manager.
 * <p>
 * For example, the server configuration file could contain a syntax error. The user would need to correct the problem on
 * the system to resolve the issue.
 *
 */
public interface SystemWarning extends Warning {

}
