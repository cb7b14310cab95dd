/*
 * Answers resource chunk requests in this process: LOG resources are read through
 * PssLog.getServiceLogChunk with the requested length, and any other type returns a failed chunk
 * naming the resource's signature rather than throwing.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.service.PssServiceResourceFetchRemote;
import com.albenex.pss.util.PssLog;

import java.rmi.RemoteException;

public class PssResourceFetchClient implements PssServiceResourceFetchRemote
{
  @Override
  public ServiceResource.ServiceResourceChunk getServiceResourceChunk( ServiceResource resource, int offset,
      int length ) throws RemoteException
  {
    switch( resource.getType() )
    {
      case LOG:
        return PssLog.getServiceLogChunk( (ServiceResource.ServiceLogResource)resource, length );

      default:
        return ServiceResource.ServiceResourceChunk.makeFail( "Unsupported ServiceResource: %s",
            resource.getSignature() );
    }
  }
}
