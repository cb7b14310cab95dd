/*
 * Replaces an exception before it is passed on when its chain holds one of a few listed types,
 * such as PostgreSQL or Hibernate SQL errors. safe() walks causes and iterable exceptions,
 * collecting each class name with its sanitised message. If any listed type appears it returns a
 * new unchecked exception holding only those strings and the original frames; otherwise it returns
 * the original object.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.util.ExceptionUtil;

public class SafeRemoteException extends RuntimeException
{

    private static final long serialVersionUID = -5560357956320990573L;
    /**
     * Matched by exact class name, so subclasses of these types do not count as listed.
     */
    private static final String[] BLACK_LIST_EXCEPTIONS = {"org.postgresql.util.PSQLException",
                                                           "antlr.RecognitionException",
                                                           "org.hibernate.exception.SQLGrammarException"};
    
    private String title;
    private String stackTrace;
    private String sanitisedMessages;
    
    private SafeRemoteException(String title, String stackTrace, String sanitisedMessages) 
    {
        this.title = title;
        this.stackTrace = stackTrace;
        this.sanitisedMessages = sanitisedMessages;
    }
    
    public String getTitle() 
    {
        return title;
    }
    
    private String getStackTraceAsString()
    {
        return stackTrace;
    }

    public String getSanitisedMessages() 
    {
        return sanitisedMessages;
    }

    public String toString()
    {
        return getClass().getName()  + ": " + getSanitisedMessages() + getStackTraceAsString();
    }  
    
    public static Throwable safe(Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        
        if (recursiveSafe(t, sb)) 
        {
            // The title is the sanitised message of the outermost exception, and the cause chain
            // is not attached.
            SafeRemoteException srm = new SafeRemoteException(ExceptionUtil.getSanitisedMessage(t, null), framesToString(t.getStackTrace()), sb.toString());
            // Keeps the original frames so printed traces still point to where the error arose.
            srm.setStackTrace(t.getStackTrace());
            return srm;
        }

        return t;
    }

    private static String framesToString(StackTraceElement[] frames)
    {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement frame : frames)
        {
            sb.append("\tat ").append(frame).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Appends every visited exception to sb even when nothing matches, and returns true if this
     * one or any below it is listed.
     */
    private static boolean recursiveSafe(Throwable t, StringBuilder sb)
    {
        boolean ret = false;
        
        sb.append(t.getClass().getName()).append(": ").append(ExceptionUtil.getSanitisedMessage(t, null)).append("\n");
        
        for (String blackListException : BLACK_LIST_EXCEPTIONS) 
        {
            if (t.getClass().getName().equals(blackListException))
            {
                ret = true;
            }
        }
        
        // Handle causes
        if (t.getCause() != null)
        {
            // The recursive call comes before ||, so causes after a match are still appended.
            ret = recursiveSafe(t.getCause(), sb) || ret;
        }
        // Handle iterable exceptions, skipping their first element
        if (t instanceof Iterable)
        {
        	@SuppressWarnings("unchecked")
			Iterable<Throwable> it = (Iterable<Throwable>) t;
        	boolean isFirst = true;
        	for (Throwable tmp : it) {
            	// An SQLException iterates starting with itself, so the first element would repeat
            	// the exception already handled.
            	if ( isFirst ) {
            		isFirst = false;
            		continue;
            	}
                ret = recursiveSafe(tmp, sb) || ret;
            }
        }
        
        return ret;
    }

}
