// Stand-in for the host platform's error reporting in clients: logs the error and shows it in an error dialog.
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.slf4j.LoggerFactory;

public class ErrorUtil {
    private ErrorUtil() {
    }

    /** Logs the error; shows the message of its innermost cause in a modal error dialog (none when headless). */
    public static void showError(Throwable t) {
        LoggerFactory.getLogger(ErrorUtil.class).error("Error shown to the user", t);
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        if (!GraphicsEnvironment.isHeadless()) {
            Runnable show = () -> JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
            if (EventQueue.isDispatchThread()) {
                show.run();
            } else {
                EventQueue.invokeLater(show);
            }
        }
    }
}
