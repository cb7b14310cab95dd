/*
 * Remote interface for pulling a stream's bytes across RMI one chunk at a time.
 */
package com.albenex.pss.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteInputStream extends Remote {
    byte[] readChunk() throws RemoteException;

    void close() throws RemoteException;
}
