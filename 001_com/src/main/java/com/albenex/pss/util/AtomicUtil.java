/*
 * Blocks a thread until an AtomicReference holds a given object, or no longer holds one, up to a
 * timeout. The reference itself serves as the monitor, so the code that changes the value must
 * notify on that same reference for waiters to wake early. Values are compared by identity, so
 * targets must be the very same instance, such as enum constants. makeAtomicReference produces a
 * reference whose toString carries a name, which makes the log lines readable.
 */
package com.albenex.pss.util;

import java.util.concurrent.atomic.AtomicReference;

public class AtomicUtil
{
    private static final Log LOG = Log.makeLog();
    
    public static boolean waitForState(AtomicReference<?> state, Object targetState, long millis)
    {
        LOG.trace("waitForState %s (current state=%s, timout=%dms)", targetState, state, millis);
        
        // With millis of zero or less, the loop never runs and the method returns false, even when
        // the state already matches.
        long giveUpTime = System.currentTimeMillis() + millis; 
        
        while(System.currentTimeMillis() < giveUpTime)
        {
            synchronized(state)
            {
                // The check runs under the lock, so a notify sent after it cannot slip in before
                // wait begins.
                if (state.get() != targetState)
                {
                    long timeLeft = giveUpTime - System.currentTimeMillis();
                    if (timeLeft > 0)
                    {
                        try
                        {
                            state.wait(timeLeft);
                        } 
                        catch (InterruptedException ix)
                        {
                            // Catching the exception clears the interrupted status and does not
                            // restore it; the loop keeps waiting until the state matches or the
                            // deadline passes.
                            LOG.error(ix, "Error waiting for state");
                        }
                    }
                }
                
                // Checked again after waking, because wait also returns on timeout, on a spurious
                // wakeup, or on a notify for some other value.
                if (state.get() == targetState)
                {
                    return true;
                }
            }
        }
        
        LOG.info("Giving up waiting for state: %s after %d millis", targetState, millis);
        
        return false;
    }
    
    public static boolean waitForStateChange(AtomicReference<?> state, Object fromState, long millis)
    {
        LOG.trace("waitForStateChange from %s (current state=%s, timout=%dms)", fromState, state, millis);
        
        long giveUpTime = System.currentTimeMillis() + millis; 
        
        while(System.currentTimeMillis() < giveUpTime)
        {
            synchronized(state)
            {
                // Waits only while the reference still holds the identical fromState instance; any
                // other object counts as a change.
                if (state.get() == fromState)
                {
                    long timeLeft = giveUpTime - System.currentTimeMillis();
                    if (timeLeft > 0)
                    {
                        try
                        {
                            state.wait(timeLeft);
                        } 
                        catch (InterruptedException ix)
                        {
                            LOG.error(ix, "Error waiting for state");
                        }
                    }
                }
                
                if (state.get() != fromState)
                {
                    return true;
                }
            }
        }

        LOG.info("Giving up waiting for state change from %s after %d millis", fromState, millis);
        
        return false;
    }   
    
    public static <K> AtomicReference<K> makeAtomicReference(String name, K initialValue)
    {
        // An anonymous subclass whose toString joins the name and the value, so name "link" with
        // value OPEN prints "link.OPEN".
        AtomicReference<K> atom = new AtomicReference<K>(initialValue)
        {
            @Override
            public String toString()
            {
                return name + "." + get();
            }
        };
        
        return atom;
    }
}
