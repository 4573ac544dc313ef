// Stand-in for the host platform's factory of extra expression editor toolbar actions.
package com.garvozo.ignition.designer.gui;

import com.jidesoft.editor.CodeEditor;

import javax.swing.Action;

public interface ExpressionActionFactory {
    /** An action acting on the editor (e.g. inserting text into it). */
    Action createAction(CodeEditor editor);
}
