/*
 * Declares a package-private interface with one no-argument method that returns a TunnelledSocket.
 */
package com.albenex.devAgentComms.impl;

interface TunnelledSocketFactory {
    TunnelledSocket openTunnelledSocket();
}
