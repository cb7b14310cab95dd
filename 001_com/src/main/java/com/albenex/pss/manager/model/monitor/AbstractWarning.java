/*
 * Supplies the shared state and accessors for warnings: each instance gets a sequential id, a
 * code, a level that defaults to NORMAL, and a raise date that also seeds the last-reported date,
 * plus read, markdown and log values. Subclasses supply the title, description and suggestions.
 * Most of them also supply their own equals and hashCode, and AppMonitor uses those to decide when
 * two warnings are the same entry. Where a subclass defines neither, identity equality applies.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractWarning implements Warning, Serializable
{
    private static final long serialVersionUID = -2178499963593741404L;

    /**
     * Shared by every subclass, so ids are unique across all warning kinds in one JVM;
     * incrementAndGet makes the first id 1.
     */
    private static AtomicLong ID_COUNTER = new AtomicLong();

    private long internalId;
    private WarningCode code;
    private WarningLevel level;
    private Date raiseDate;
    private Date lastReportedDate;
    private boolean read = false;
    private String log;

    private boolean isMarkdown = false;

    public AbstractWarning(WarningCode code)
    {
        this(code, WarningLevel.NORMAL);
    }

    public AbstractWarning(WarningCode code, WarningLevel level)
    {
        // The id can later be overwritten through setId: AppMonitor.addWarning copies an existing
        // entry's id onto an equal re-raised warning, so listeners keep seeing one id.
        internalId = ID_COUNTER.incrementAndGet();
        this.code = code;
        this.level = level;
        raiseDate = new Date();
        // Both dates start as the same Date object, so a fresh warning reports its raise time as
        // its last report.
        lastReportedDate = raiseDate;
    }

    @Override
    public long getId()
    {
        return internalId;
    }

    @Override
    public void setId(long id)
    {
        internalId = id;
    }

    @Override
    public WarningCode getWarningCode()
    {
        return code;
    }

    @Override
    public WarningLevel getWarningLevel()
    {
        return level;
    }

    @Override
    public boolean isRead()
    {
        return read;
    }

    @Override
    public void setRead(boolean read)
    {
        this.read = read;
    }

    @Override
    public Date getRaiseDate()
    {
        return raiseDate;
    }

    @Override
    public Date getLastReportedDate()
    {
        return lastReportedDate;
    }

    @Override
    public void setLastReportedDate(Date date)
    {
        lastReportedDate = date;
    }

    @Override
    public String getLog()
    {
        return log;
    }

    public boolean hasLog()
    {
        return StringUtil.isNotEmpty(log);
    }

    public void setLog(String log)
    {
        this.log = log;
    }

    @Override
    public boolean isNowResolved()
    {
        // Base warnings never report themselves as resolved; a subclass has to override this to
        // say otherwise.
        return false;
    }

    @Override
    public boolean isMarkdown()
    {
        return isMarkdown;
    }

    @Override
    public void setIsMarkdown(boolean isMarkdown)
    {
        this.isMarkdown = isMarkdown;
    }
}
