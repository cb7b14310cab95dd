package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.util.PssLog;

import java.rmi.RemoteException;

/**
 * The service log download of the server's RMI objects (the service object and a client session): a
 * log resource is created, fetched chunk by chunk and then deleted.
 */
public interface PssServiceResourceRemote extends PssServiceResourceFetchRemote {

    /**
     * The returned resource identifies the log in the chunk fetches that follow and in the final
     * delete.
     */
    ServiceResource.ServiceLogResource createServiceLogResource(String name) throws RemoteException;

    ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType)
            throws RemoteException;

    /**
     * Throws UnsupportedServiceResource for a resource this object cannot delete.
     */
    void deleteServiceResource(ServiceResource resource)
            throws RemoteException, ServiceResource.UnsupportedServiceResource;
}
