// Stand-in for the host platform's insert tag action: asks for a tag path and inserts it as a {[provider]path} reference.
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/** A path without "[provider]" gets the designer's default tag provider. */
public class InsertTagAction extends AbstractAction {
    private final DesignerContext context;
    private final TextlikeComponent target;

    public InsertTagAction(DesignerContext context, TextlikeComponent target) {
        super("Insert Tag", IconUtil.getIcon("tag"));
        putValue(SHORT_DESCRIPTION, "Insert a tag reference");
        this.context = context;
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String path = JOptionPane.showInputDialog(target.getComponent(), "Tag path (e.g. [default]Folder/Tag):",
            "Insert Tag", JOptionPane.PLAIN_MESSAGE);
        if (path != null && !path.isBlank()) {
            target.replaceSelection(reference(path.trim()));
        }
    }

    /** "{[provider]path}" for the path; the default provider when it names none. */
    public String reference(String path) {
        return "{" + (path.startsWith("[") ? path : "[" + context.getDefaultTagProviderName() + "]" + path) + "}";
    }
}
