/*
 * Runs a long job in small steps on whichever thread calls run, and reports progress to registered
 * listeners. A subclass supplies the steps through initialiseTask, doPieceOfTask and tidyUpTask,
 * and the progress figures through the four getters. run calls the steps in that order and reads
 * the getters after start-up and after each step. Another thread can end the loop early with
 * requestStop. Afterwards, isSuccess, hasError and getError give the outcome.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LongTask implements Runnable
{
    private static final Log LOG = Log.makeLog();

    /**
     * The loop checks this before each step, so a stop takes effect between steps, not inside one.
     * If it is set before run starts, no step runs at all.
     */
    private AtomicBoolean       requestStop = new AtomicBoolean(false);
    private boolean             complete;
    private Throwable           throwable;
    /**
     * Report methods iterate over a snapshot of this list. A listener added while a report is
     * going out misses that event but receives later ones.
     */
    private CopyOnWriteArrayList<LongTaskListener> listeners = new CopyOnWriteArrayList<>();
    
    public interface LongTaskListener
    {   
        public void setLongTask(LongTask longTask);
        public void longTaskStarting(String statusMsg, int minValue, int maxValue, int currentValue);
        public void longTaskProgressed(String statusMsg, int currentValue);
        public void longTaskComplete(String statusMsg);
        public void longTaskWarning(String warningMessage, Throwable throwable, int currentValue);
    }
    
    public LongTask()
    {
    }
    
    public void addLongTaskListener(LongTaskListener longTaskListener)
    {
        listeners.add(longTaskListener);
    }
    
    @Override
    public void run()
    {
        throwable = null;
        try
        {
            initialiseTask();
            reportTaskStarting(getStatusMsg(), getMinValue(), getMaxValue(), getCurrentValue());
            while (!requestStop.get() && !complete)
            {
                // A step that returns true ends the loop, and progress is still reported once for
                // that final step.
                complete = doPieceOfTask();
                reportTaskProgressed(getStatusMsg(), getCurrentValue());
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, Errors included, ends the loop here and is kept for getError.
            LOG.error(t, "Error during LongTask");
            throwable = t;
        }
        finally
        {
            try
            {
                // Runs whether the loop finished, was stopped or threw, and also after a failure
                // in initialiseTask.
                tidyUpTask();
            }
            catch (Throwable t)
            {
                LOG.error(t, "Error during LongTask tidy up");
                // Keep the first error; record a tidy-up failure only if nothing failed before
                if (throwable == null)
                    throwable = t;
            }
        }
        // Sent in every case, stop and failure included, so listeners must call isSuccess or
        // hasError to tell the outcomes apart.
        reportTaskComplete(getStatusMsg());
    }

    public boolean isSuccess()
    {
        // A task stopped early still has complete false, so this returns false even when there is
        // no error.
        return complete && !hasError();
    }

    public boolean hasError()
    {
        return throwable != null;
    }

    public Throwable getError()
    {
        return throwable;
    }

    public abstract void initialiseTask() throws Throwable;
    public abstract boolean doPieceOfTask() throws Throwable;
    public abstract void tidyUpTask() throws Throwable;
    
    public abstract String getStatusMsg();    
    public abstract int getMinValue();    
    public abstract int getMaxValue();    
    public abstract int getCurrentValue();

    public void requestStop()
    {
        requestStop.set(true);
    }

    protected void reportTaskStarting(String statusMsg, int minValue, int maxValue, int currentValue)
    {
        for (LongTaskListener listener : listeners)
            listener.longTaskStarting(statusMsg, minValue, maxValue, currentValue);
    }
    
    protected void reportTaskProgressed(String statusMsg, int currentValue)
    {
        for (LongTaskListener listener : listeners)
            listener.longTaskProgressed(statusMsg, currentValue);
    }
    
    protected void reportTaskComplete(String statusMsg)
    {
        for (LongTaskListener listener : listeners)
            listener.longTaskComplete(statusMsg);
    }
    
    /**
     * Sends a warning to listeners without setting throwable, so a warning never makes hasError
     * true.
     */
    protected void reportTaskWarning(String warningMessage, Throwable throwable, int currentValue)
    {
        for (LongTaskListener listener : listeners)
            listener.longTaskWarning(warningMessage, throwable, currentValue);
    }
}
