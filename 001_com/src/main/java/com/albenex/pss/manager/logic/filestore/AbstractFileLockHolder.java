/*
 * Reference-counted lock holder: the owner's close and every handle returned by addRef must all be
 * closed before onClosed runs. The done flag stops it from firing again. Counting changes happen
 * under the holder's monitor, while onClosed is called after that lock is released. Subclasses
 * supply the path, the file space id, the release action and the upgrade action.
 */
package com.albenex.pss.manager.logic.filestore;

public abstract class AbstractFileLockHolder implements FileLockHolder
{
    private boolean closed;
    private int refCount;

    /**
     * Set once the release has fired, through checkDone or finalize; after that,
     * upgradeToExclusive and addRef throw instead of working.
     */
    protected boolean done;

    @Override
    public final void close()
    {
        boolean fireClosed;
        synchronized (this)
        {
            closed = true;
            // Example: with one addRef handle still open, refCount is 1 and nothing fires here;
            // that handle's close later drops the count to 0 and fires onClosed.
            fireClosed = checkDone();
        }
        if (fireClosed)
            onClosed();
    }

    /**
     * Fires the release for a holder that was garbage-collected without ever reaching done.
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Just in case
        if (!done)
        {
            done = true;
            onClosed();
        }
    }

    /**
     * Must be called while holding the monitor. It returns true only to the first caller that sees
     * closed with no outstanding refs, so only that caller runs onClosed.
     */
    private boolean checkDone()
    {
        if (closed && refCount == 0 && !done)
        {
            done = true;
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    abstract public long getFileSpaceId();

    @Override
    abstract public String getPath();

    @Override
    public final synchronized void upgradeToExclusive() throws FileStoreLockException
    {
        if (done)
            throw new FileStoreLockException("Lock already released on " + getPath());
        onUpgradeToExclusive();
    }

    protected abstract void onClosed();
    protected abstract void onUpgradeToExclusive() throws FileStoreLockException;

    @Override
    public synchronized FileLockHolder addRef() throws FileStoreLockException
    {
        if (done)
            throw new FileStoreLockException("Lock already released on " + getPath());

        refCount++;
        // The handle forwards queries, upgrades and further addRef calls to this holder, so refs
        // taken from a handle count against the same refCount.
        return new FileLockHolder() {
            boolean refClosed;

            @Override
            public void close()
            {
                boolean fireClosed;
                synchronized (AbstractFileLockHolder.this)
                {
                    // refClosed means closing the same handle twice decrements refCount only once.
                    if (!refClosed)
                    {
                        refClosed = true;
                        refCount--;
                    }
                    fireClosed = checkDone();
                }
                if (fireClosed)
                    AbstractFileLockHolder.this.onClosed();
            }

            @Override
            public long getFileSpaceId()
            {
                return AbstractFileLockHolder.this.getFileSpaceId();
            }

            @Override
            public String getPath()
            {
                return AbstractFileLockHolder.this.getPath();
            }

            @Override
            public void upgradeToExclusive() throws FileStoreLockException
            {
                AbstractFileLockHolder.this.upgradeToExclusive();
            }

            @Override
            public FileLockHolder addRef() throws FileStoreLockException
            {
                return AbstractFileLockHolder.this.addRef();
            }
        };
    }
}
