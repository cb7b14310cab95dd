package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.ServiceResource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Serves the chunks of a resource that a service holds, so that ServiceResource.transfer can pull it
 * from wherever it lives: the server over RMI, or the admin client itself for its own logs.
 */
public interface PssServiceResourceFetchRemote extends Remote {

    /**
     * One call returns one chunk, and offset and length choose which part of the resource it
     * carries.
     */
    ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length)
            throws RemoteException;
}
