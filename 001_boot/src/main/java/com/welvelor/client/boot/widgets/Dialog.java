/*
 * Shows a startup error in a warning message box, giving the Throwable's message followed by at
 * most its first five stack frames. The work runs synchronously on the default display's UI
 * thread. When no shell is active, a temporary shell is created as the parent and disposed after
 * the box closes. The full stack trace is also printed to standard error.
 */
package com.welvelor.client.boot.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class Dialog {

    public static void display(final Throwable err) {

        final Display display = Display.getDefault();

        // syncExec blocks the caller until the box is closed. The Thread object serves only as a
        // Runnable and is never started.
        display.syncExec(new Thread() {
            @Override
            public void run() {
                Shell activeShell = display.getActiveShell();
                Shell parent = activeShell;

                if (parent == null)
                    parent = new Shell(display);

                // force an arrow pointer
                parent.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_ARROW));

                MessageBox msgbox = new MessageBox(parent, SWT.ICON_WARNING);
                msgbox.setText("Candata");
                StringBuffer message = new StringBuffer("There was a problem starting the application:");
                message.append("\n");
                message.append(err.getMessage());
                for (int i = 0; i < 5 && i < err.getStackTrace().length; ++i) {
                    message.append(err.getStackTrace()[i]);
                    message.append("\n");
                }

                msgbox.setMessage(message.toString());
                msgbox.open();

                // Only the shell created above is disposed; an existing active shell is left open.
                if (activeShell == null)
                    parent.dispose();

                err.printStackTrace();
            }
        });
    }
}
