// Stand-in for the host platform's client file helpers: a file chooser of one dialog type for files of the given extensions.
package com.garvozo.ignition.client.script;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ClientFileUtilities {
    private ClientFileUtilities() {
    }

    /** A chooser (JFileChooser.OPEN_DIALOG or SAVE_DIALOG) showing the described files of those extensions. */
    public static JFileChooser getChooser(int dialogType, String description, String... extensions) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(dialogType);
        if (extensions.length > 0) {
            FileNameExtensionFilter filter = new FileNameExtensionFilter(description, extensions);
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
        }
        return chooser;
    }
}
