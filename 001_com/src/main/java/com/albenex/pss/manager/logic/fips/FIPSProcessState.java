/*
 * Describes the outcome of a FIPS proxy launch, read from the child process. The state is RUNNING
 * while the process is alive and running; otherwise it is chosen from the exit code.
 */
package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.util.process.ProcessUtils;

public enum FIPSProcessState
{
    RUNNING,
    FAILED_TO_START,
    SSL_CONFIG_ERROR,
    BAD_PROXY_CONFIG,
    LISTEN_PORT_IN_USE,
    EXITED_WITHOUT_ERROR;

    static FIPSProcessState mapToState(ProcessUtils.BackgroundProcess current)
    {
        return current.isAlive() && current.isRunning()
                ? RUNNING
                : getStateEnumForNonRunningFipsProcess(current.exitValue());
    }

    /* maps the exit code of the FIPS proxy process to a state */
    private static FIPSProcessState getStateEnumForNonRunningFipsProcess(int exitValue)
    {
        // Codes 1 and 4 both map to FAILED_TO_START. Every code not listed, 0 included, maps to
        // EXITED_WITHOUT_ERROR.
        switch (exitValue)
        {
        case 1:
        case 4: return FAILED_TO_START;
        case 2: return SSL_CONFIG_ERROR;
        case 3: return BAD_PROXY_CONFIG;
        case 5: return LISTEN_PORT_IN_USE;

        default: return EXITED_WITHOUT_ERROR;
        }
    }
}
