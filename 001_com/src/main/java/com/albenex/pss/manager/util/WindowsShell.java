/*
 * Opens a URI in the handler Windows associates with it by having ShellExecute run rundll32, and
 * reports failure as IOException.
 */
package com.albenex.pss.manager.util;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef;

import java.io.IOException;
import java.net.URI;

public class WindowsShell {

    public static void openBrowser(URI uri) throws IOException {
        // Open the URI with the default handler via "rundll32.exe url.dll,FileProtocolHandler"; 1 is SW_SHOWNORMAL
        final WinDef.INT_PTR hinstance = Shell32.INSTANCE.ShellExecute(null,"open", "rundll32.exe", "url.dll,FileProtocolHandler " + uri, null, 1);
        final long result = Pointer.nativeValue(hinstance.toPointer());
        // ShellExecute signals success with a value above 32; 32 or less is an error code.
        if (result <= 32) {
            throw new IOException("ShellExecute(): returned " + result);
        }
    }

}
