/*
 * Abstract Swing panel base for chart element editors. Each editor owns a
 * DelegatingEditActionHandler, created with no delegate and exposed through getEditActionHandler.
 * Factory methods wrap text fields and code editors in edit handlers and bind them to that
 * delegator through focus adapters. Subclasses supply commitEdit to push pending UI values into
 * their element.
 */
package com.garvozo.sfc.designer.api;

import com.garvozo.ignition.designer.model.CodeEditorEditActionHandler;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandlerFocusAdapter;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.JTextComponentEditActionHandler;
import com.garvozo.sfc.designer.workspace.editors.ActionStepEditor;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public abstract class ElementEditor extends JPanel
{
    protected static final int SCRIPT_WIDTH = 50;
    protected DelegatingEditActionHandler editActionHandler;

    protected ElementEditor(LayoutManager layoutManager)
    {
        super(layoutManager);
        editActionHandler = new DelegatingEditActionHandler(null);
    }

    public abstract void commitEdit();

    public static ImageIcon img(String path)
    {
        // Loads from the classpath under /editors/ via ActionStepEditor's class, so img("x.png")
        // resolves "/editors/x.png".
        return new ImageIcon(ActionStepEditor.class.getResource("/editors/" + path));
    }

    public EditActionHandler getEditActionHandler()
    {
        return editActionHandler;
    }

    protected DelegatingEditActionHandlerFocusAdapter createDelegatingEditActionHandlerFocusAdapter(
        Component parent,
        DelegatingEditActionHandler delegator,
        EditActionHandler delegate)
    {
        return new DelegatingEditActionHandlerFocusAdapter(parent, delegator, delegate);
    }

    protected JTextComponentEditActionHandler createJTextComponentEditActionHandler(JTextComponent jTextComponent)
    {
        return new JTextComponentEditActionHandler(jTextComponent);
    }

    protected CodeEditorEditActionHandler createCodeEditorEditActionHandler(CodeEditor editor)
    {
        return new CodeEditorEditActionHandler(editor);
    }

    /**
     * Binds the adapter to this panel and its shared editActionHandler, so callers pass only the
     * component's own handler.
     */
    protected DelegatingEditActionHandlerFocusAdapter createDelegatingEditActionHandlerFocusAdapter(EditActionHandler delegate)
    {
        return createDelegatingEditActionHandlerFocusAdapter(this, editActionHandler, delegate);
    }
}
