/*
 * Static helpers that log an error and then open an ErrorDialog. The string overloads take the
 * title and message text from the parent's UI bundle. The Throwable overload builds an
 * HTML-wrapped message from a prefix and a sanitised stack trace. It falls back to fixed English
 * text when there is no parent UI or the message cannot be built.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.SafeRemoteException;
import com.albenex.pss.manager.ui.components.UiWindow;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

/**
 * Utility class to show error boxes to the user using Swing.
 */
public class ErrorBox {

    private static final Log LOG = Log.makeLog();

    public static void show(UiWindow parent, String message) {
        // parent.getUi() is called directly, so parent must not be null here. Only the Throwable
        // overload handles a null parent.
        show(parent, parent.getUi().getString(UiBundle.Key.ErrorBoxTitle), message);
    }

    public static void show(UiWindow parent, UiBundle.Key message) {
        show(parent, parent.getUi().getString(message));
    }

    public static void show(UiWindow parent, String title, String message) {
        LOG.error("Error: [%s] %s", title, message);
        ErrorDialog dialog = ErrorDialog.make(parent, title, message, null);
        dialog.open();
    }

    public static void show(UiWindow parent, String title, String message, String extraDetails) {
        LOG.error("Error: [%s] %s", title, message, extraDetails);
        ErrorDialog dialog = ErrorDialog.make(parent, title, message, extraDetails);
        dialog.open();
    }

    public static void show(UiWindow parent, Throwable e) {
        show(parent, e, null);
    }

    public static void show(UiWindow parent, Throwable e, String prefixMessage) {
        String msg;
        // A null parent, or a parent without a ui, switches every text below to the built-in
        // English strings.
        Ui ui = parent == null ? null : parent.getUi();
        try {
            if (prefixMessage == null) {
                if (ui == null) {
                    prefixMessage = "The application received the following error:";
                } else {
                    prefixMessage = ui.getString(UiBundle.Key.ErrorBoxDefaultExceptionPrefix);
                }
            }
            // The bundle is passed only when a ui exists, so the sanitised message is built
            // without one otherwise.
            String stackTrace = ExceptionUtil.printStackTraceAndGetSanitisedMessage(e, ui == null ? null : ui.getBundle());
            if (ui == null) {
                msg = String.format("%s\n\n%s", prefixMessage, stackTrace);
            } else {
                msg = ui.formatString(UiBundle.Key.ErrorBoxExceptionPrefixAndStackTrace,
                        prefixMessage, stackTrace);
            }
            // Wrapped as HTML at 70 characters so long stack traces fit the dialog.
            msg = StringUtil.html(msg, Integer
                    .valueOf(70));
        } catch (Throwable t) {

            // Any failure while building the message logs both the failure and the original error.
            // The dialog then shows e.toString(), or "(No error given)" when e is null.
            LOG.error(t, "Error constructing message for %s", e);
            LOG.error(e, "Error that caused construction failure");
            msg = (e == null ? "(No error given)" : e.toString());
        }
        String title;
        if (ui == null) {
            title = "Application error";
        } else {
            title = ui.getString(UiBundle.Key.ExceptionErrorBoxTitle);
        }
        // makeForErr turns e into the expandable details text, and a null e gives no details
        // panel.
        final ErrorDialog dialog = ErrorDialog.makeForErr(parent, title, msg, e);
        dialog.open();
    }

    public static void show(UiWindow parent, SafeRemoteException e) {
        // The exception's title becomes the dialog message and its toString the details. parent
        // must not be null here.
        LOG.error(e.toString());
        final ErrorDialog dialog =
                ErrorDialog.make(parent, parent.getUi().getString(UiBundle.Key.ExceptionErrorBoxTitle),
                        e.getTitle(), e.toString());
        dialog.open();
    }
}
