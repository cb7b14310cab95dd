/*
 * Turns a backup thread failure into a warning with code BACKUP_FAILED. The constructor records
 * the problem file as text and builds a log from the file, the description and the stack trace.
 * Each section is added only when its input is non-null. Equality and hash depend only on the
 * class, so AppMonitor holds at most one backup failure. A later one replaces the stored value
 * under the first one's id.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.model.BackupThread.BackupFailure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class BackupThreadFailWarning extends AbstractWarning implements SystemWarning
{
    private static final long serialVersionUID = -1083022569094658219L;

    private final String problemFile;

    public BackupThreadFailWarning(BackupFailure failure)
    {
        // Unpacks a BackupFailure into its backup file, cause and message.
        this(failure.getBackupFile(), failure.getCause(), failure.getMessage());
    }

    public BackupThreadFailWarning(FileStoreFile problemFile, Throwable failure, String description)
    {
        super(WarningCode.BACKUP_FAILED);
        this.problemFile = problemFile == null ? "null" : problemFile.toString();

        // Example: with no file, the description "disk full" and no exception, the log becomes
        // "Additional information:\n\nDescription:\ndisk full".
        StringBuilder sb = new StringBuilder("Additional information:");
        if (problemFile != null)
            sb.append("\n\nBackup file:\n").append(problemFile);
        if (description != null)
            sb.append("\n\nDescription:\n").append(description);
        if (failure != null)
        {
            // Printing into a StringWriter captures the whole stack trace, including any causes,
            // as plain text for the log.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            failure.printStackTrace(pw);
            sb.append("\n\nException:\n").append(sw.toString());
        }
        setLog(sb.toString());
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return Key.BackupThreadFailWarningTitle.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        if (problemFile == null)
            return Key.BackupThreadFailWarningDescription.noArgs();
        else
            return Key.BackupThreadFailWarningProblemFileDescription.addArgs(problemFile);
    }

    @Override
    public List<String> getSuggestions()
    {
        // Builds a new list on each call, so a caller may change it without affecting other
        // warnings.
        List<String> suggestions = new ArrayList<>();
        suggestions.add("Please contact your support team for assistance.");
        return suggestions;
    }

    @Override
    public boolean equals(Object o)
    {
        // Any two instances are equal whatever their file or cause, which is what makes a new
        // failure update the existing monitor entry.
        return o instanceof BackupThreadFailWarning;
    }

    @Override
    public int hashCode()
    {
        return BackupThreadFailWarning.class.hashCode();
    }
}
