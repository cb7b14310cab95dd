/*
 * Obtains file-space locks from the core over the websocket, blocking for each reply, and wraps a
 * granted lock as a WorkerFileLockHolder holding the lock id, file-space id and path. Closing a
 * holder sends a close message without waiting, while upgrading to exclusive sends an upgrade
 * request and waits for it. Error replies and interrupts both reach the caller as
 * FileStoreLockException.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.filestore.AbstractFileLockHolder;
import com.albenex.pss.manager.logic.filestore.FileLockHolder;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockRespMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.GridMsgWithId;
import com.albenex.pss.manager.model.FileSpaceObject;

public class WorkerFileLocker extends BaseBlockingWorkerHelper<FileLockRespMsg>
{
    public WorkerFileLocker(GridWorkerWebSocket workerWebSocket)
    {
        super(workerWebSocket);
    }

    public FileLockHolder obtainLockHolder(FileSpaceObject obj, FileStorageLogic.LockMode lockMode) throws FileStoreLockException
    {
        FileLockReqMsg msg = new FileLockReqMsg();
        msg.objType = obj.getFileSpaceObjectType();
        msg.objId = obj.getId();
        msg.lockMode = lockMode;
        // The reply's id becomes the lock id used later for close and upgrade messages.
        FileLockRespMsg resp = sendAndWaitForResponseWithErrorChecking(GridMessageType.FILE_LOCK_REQ, msg);
        return new WorkerFileLockHolder(resp.id, resp.fsid, resp.path);
    }
    
    /**
     * Used for both lock and upgrade requests; a non-null error in the reply becomes a
     * FileStoreLockException carrying that text.
     */
    protected FileLockRespMsg sendAndWaitForResponseWithErrorChecking(GridMessageType msgType, GridMsgWithId msg) throws FileStoreLockException
    {
        try
        {
            FileLockRespMsg resp = super.sendAndWaitForResponse(msgType, msg);
            if (resp.error != null)
                throw new FileStoreLockException(resp.error);
            return resp;
        }
        catch (BlockingRequestInterrupted e)
        {
            // A lock may have been granted under the request id, so ask for it to be closed
            // without waiting for a response.
            if (msgType == GridMessageType.FILE_LOCK_REQ)
                sendLockClose(e.getRequestId());
            // For an interrupted upgrade no close is sent, so the lock already held stays open
            // until its holder is closed.
            throw new FileStoreLockException("Interrupted while waiting for file lock");
        }
    }
    
    /**
     * Fire-and-forget: no reply is awaited; used both after an interrupted lock request and when a
     * holder is closed.
     */
    void sendLockClose(long lockId)
    {
        FileLockReqMsg msg = new FileLockReqMsg();
        msg.lockId = lockId;
        workerWebSocket.sendJson(GridMessageType.FILE_LOCK_CLOSE, msg);
    }
    
    /**
     * An inner class, so its close and upgrade calls go through the enclosing locker's socket and
     * error checking.
     */
    public class WorkerFileLockHolder extends AbstractFileLockHolder
    {
        long lockId;
        long fileSpaceId;
        String path;

        WorkerFileLockHolder(long lockId, long fileSpaceId, String path)
        {
            this.lockId = lockId;
            this.fileSpaceId = fileSpaceId;
            this.path = path;
        }

        @Override
        protected void onClosed()
        {
            sendLockClose(lockId);
        }

        @Override
        public long getFileSpaceId()
        {
            return fileSpaceId;
        }

        @Override
        public String getPath()
        {
            return path;
        }

        @Override
        protected void onUpgradeToExclusive() throws FileStoreLockException
        {
            FileLockReqMsg msg = new FileLockReqMsg();
            msg.lockId = lockId;
            sendAndWaitForResponseWithErrorChecking(GridMessageType.FILE_LOCK_UPGRADE, msg);
        }
    }
}
