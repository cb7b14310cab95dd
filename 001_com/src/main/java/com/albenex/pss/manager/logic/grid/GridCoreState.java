package com.albenex.pss.manager.logic.grid;

/**
 * State of this core.
 * <ul>
 *     <li>{@link #ACTIVE} - This core is online and has a DB connection.</li>
 *     <li>{@link #STANDBY} - This core is online but does not have db access</li>
 *     <li>{@link #OFFLINE} - This core is offline</li>
 *     <li>{@link #WRONG_VERSION} - This core is running a non-matching version
 *      as the active core</li>
 *     <li>{@link #NOT_CORE} - This is not a core node</li>
 *     <li>{@link #NOT_LICENSED} - This core node does not have a valid licence
 *      setup</li>
 *     <li>{@link #INITIALISING} - We are still initialising.</li>
 * </ul>
 */
public enum GridCoreState {
    /**
     * Only INITIALISING, STANDBY and ACTIVE are set by GridCoreLogic itself. A core starts
     * INITIALISING.
     */
    ACTIVE, STANDBY, OFFLINE, WRONG_VERSION, NOT_CORE, NOT_LICENSED, INITIALISING,
}
