/*
 * A checked exception with no fields or message of its own, also typed as
 * PssServerSessionExpectedException.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.ui.clientserver.PssServerSessionExpectedException;

public class NotDirectlyAccessibleException extends Exception implements PssServerSessionExpectedException
{
    private static final long serialVersionUID = 1L;
}
