// Stand-in for the host platform's error reporting in clients: logs errors and warnings and shows them in dialogs; asks for confirmation.
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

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
        show(cause.getMessage() != null ? cause.getMessage() : cause.toString(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    /** Logs the error and shows the message with the innermost cause's message below it. */
    public static void showError(String message, Throwable t) {
        LoggerFactory.getLogger(ErrorUtil.class).error(message, t);
        Throwable cause = t;
        while (cause != null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        show(cause == null ? message : message + "\n" + (cause.getMessage() != null ? cause.getMessage() : cause), "Error",
            JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(String message) {
        LoggerFactory.getLogger(ErrorUtil.class).error(message);
        show(message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarning(String message) {
        LoggerFactory.getLogger(ErrorUtil.class).warn(message);
        show(message, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /** Asks a yes/no question in a modal dialog on the event thread; true for yes (false when headless). */
    public static boolean showConfirm(String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        boolean[] yes = new boolean[1];
        Runnable ask = () -> yes[0] = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
        if (EventQueue.isDispatchThread()) {
            ask.run();
        } else {
            try {
                EventQueue.invokeAndWait(ask);
            } catch (InterruptedException | InvocationTargetException e) {
                return false;
            }
        }
        return yes[0];
    }

    /** A modal message dialog on the event thread (none when headless). */
    private static void show(String message, String title, int type) {
        if (!GraphicsEnvironment.isHeadless()) {
            Runnable show = () -> JOptionPane.showMessageDialog(null, message, title, type);
            if (EventQueue.isDispatchThread()) {
                show.run();
            } else {
                EventQueue.invokeLater(show);
            }
        }
    }
}
