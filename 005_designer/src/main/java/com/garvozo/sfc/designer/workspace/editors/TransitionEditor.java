/*
 * Edits one transition chart element through a code editor for its expression and a timeout
 * section with an enable checkbox, a delay expression field and a flag name field. setElement
 * loads the element's values into the widgets and listens for Expression changes, while the
 * editor's document listener writes every edit back to the element; the timeout values reach the
 * element only through commitEdit. The allowCommit flag, shared by that document listener and
 * expressionListener, keeps a write from the editor from echoing back into it.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.gui.ExpressionActionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.TransitionProperties;
import com.jidesoft.editor.CodeEditor;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TransitionEditor extends ElementEditor implements TransitionProperties {

    /**
     * Static and shared by every editor instance, and read only in the constructor, so a factory
     * added later shows up only in editors created after that call.
     */
    private static List<ExpressionActionFactory> actionFactories = new ArrayList<>();

    private ChartUIElement element;
    private CodeEditor editor;
    InsertTagAction insertTagAction;
    private JTextField timeoutDelay;
    private ValidatedTextField timeoutDelayValidator;
    private ValidatedTextField timeoutFlagValidator;
    private JCheckBox timeoutEnable;
    private JTextField timeoutFlag;

    /**
     * Cleared while the document listener writes Expression, so expressionListener ignores the
     * change event caused by the editor's own text.
     */
    private boolean allowCommit = true;

    public static void addActionFactory(ExpressionActionFactory factory) {
        actionFactories.add(factory);
    }

    /**
     * setElement is called last because it needs editor, timeoutEnable, timeoutDelay and
     * timeoutFlag to exist already.
     */
    public TransitionEditor(DesignerContext context, ChartUIElement element) {
        super(new MigLayout("fill"));

        editor = CodeEditorFactory.newExpressionLanguageEditor(context.getExpressionFunctionFactory());

        insertTagAction = new InsertTagAction(context, TextlikeComponent.of(editor));

        final ExpressionEditorContextMenu menu = ExpressionEditorContextMenu.createForCodeEditor(
            context.getExpressionFunctionFactory(),
            editor,
            new Action[] {insertTagAction});

        // Both popup actions focus the editor and show its caret first so the chosen item lands at
        // the caret; the popup opens at (0, button height), just under the button's left edge.
        Action opAction = new AbstractAction(
            "Operators",
            IconUtil.getIcon("operator")) {

            public void actionPerformed(ActionEvent e) {
                editor.requestFocus();
                editor.setCaretVisible(true);

                JButton source = (JButton) e.getSource();
                menu.getOpPopup().show(
                    source,
                    0,
                    source.getHeight());
            }
        };

        Action funcAction = new AbstractAction(
            "Functions",
            VectorIcons.get("functions")) {

            public void actionPerformed(ActionEvent e) {
                editor.requestFocus();
                editor.setCaretVisible(true);

                JButton source = (JButton) e.getSource();
                menu.getFuncPopup().show(
                    source,
                    0,
                    source.getHeight());
            }
        };

        // Toolbar order is insert tag, operators, functions, then one action per registered
        // factory in registration order.
        List<Action> actions = new ArrayList<>();
        actions.add(insertTagAction);
        actions.add(opAction);
        actions.add(funcAction);

        for (ExpressionActionFactory factory : actionFactories) {
            actions.add(factory.createAction(editor));
        }

        Action[] actionArray = actions.toArray(new Action[actions.size()]);
        JComponent toolbar = JideToolbarButton.newVerticalToolbar(actionArray);

        editor.getPainter().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                editor.requestFocus();
                editor.setCaretVisible(true);
                // Only a press with the right mouse button opens the full context menu at the
                // click point; other presses just focus the editor.
                if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
                    menu.show(editor.getPainter(), e.getX(), e.getY());
                }
            }
        });

        // Runs on every change to the editor's document, so Expression is written live rather than
        // waiting for commitEdit.
        editor.getDocument().addDocumentListener(new CatchAllListener() {
            protected void onChange() {
                // Without this guard, a change event from element.set could reach
                // expressionListener and call setText on the document while it is still notifying
                // its listeners.
                allowCommit = false;
                TransitionEditor.this.element.set(Expression, editor.getText());
                allowCommit = true;
            }
        });

        editor.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createCodeEditorEditActionHandler(editor)));

        timeoutEnable = new JCheckBox(BundleUtil.i18n("words.enabled"));
        timeoutDelay = new JTextField();
        timeoutDelay.setHorizontalAlignment(JTextField.TRAILING);
        timeoutDelay.setToolTipText(BundleUtil.i18n("sfc.TransitionEditor.Delay.Tooltip"));
        timeoutDelay.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(timeoutDelay)));
        // The delay is an expression, so it is checked with the chart compiler's syntax check;
        // null means valid, and an exception's message becomes the error text.
        timeoutDelayValidator = new ValidatedTextField(timeoutDelay) {
            @Override
            protected String validate(String textValue) {
                try {
                    ChartCompiler.checkExpressionSyntax(textValue);
                    return null;
                }
                catch (Exception e) {
                    return e.getMessage();
                }
            }
        };
        timeoutFlag = new JTextField();
        timeoutFlag.setHorizontalAlignment(JTextField.TRAILING);
        timeoutFlag.setToolTipText(BundleUtil.i18n("sfc.TransitionEditor.Flagname.Tooltip"));
        timeoutFlag.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(timeoutFlag)));
        timeoutFlagValidator = new ValidatedTextField(timeoutFlag) {
            @Override
            protected String validate(String textValue) {
                // Whitespace-only text counts as blank, so "   " is rejected just like an empty
                // name.
                if (StringUtils.isBlank(textValue)) {
                    return BundleUtil.i18n("sfc.TransitionEditor.Flagname.ErrorBlank");
                }
                return null;
            }
        };

        EnablerItemListener.install(timeoutEnable, false, timeoutDelay, timeoutFlag);

        // The editor spans two columns beside the vertical toolbar; below come the timeout header
        // with the checkbox, then label and field pairs for delay and flag.
        add(HeaderLabel.forKey("sfc.TransitionEditor.Expression"), "wrap r");
        add(editor, "gapleft 2px, pushy, grow, spanx 2");
        add(toolbar, "pushy, growy, wrap r");

        add(HeaderLabel.forKey("sfc.TransitionEditor.Timeout"), "split, spanx 2");

        add(timeoutEnable, "wrap 0");
        add(new JLabel(BundleUtil.i18n("sfc.TransitionEditor.Delay")), "gapleft 5px");
        add(timeoutDelayValidator, "growx, pushx, wrap u");
        add(new JLabel(BundleUtil.i18n("sfc.TransitionEditor.Flagname")), "gapleft 5px");
        add(timeoutFlagValidator, "growx, pushx, gapright 15px");

        setElement(element);
    }

    /**
     * Moves the Expression listener from the previous element to the new one so only one element
     * drives this editor, then copies the four properties into the widgets; TimeoutEnabled falls
     * back to false when unset.
     */
    public void setElement(ChartUIElement element) {
        if (this.element != null) {
            this.element.removePropertyChangeListener(Expression, expressionListener);
        }

        this.element = element;

        // setText fires the document listener, which writes the same text straight back to the new
        // element's Expression.
        editor.setText((String)element.getOrDefault(Expression));
        timeoutEnable.setSelected(element.getNonNull(TimeoutEnabled, false));
        timeoutDelay.setText((String)element.getOrDefault(TimeoutDelay));
        timeoutFlag.setText((String)element.getOrDefault(TimeoutFlag));

        if (element != null) {
            element.addPropertyChangeListener(Expression, expressionListener);
        }
    }

    /**
     * Expression is already current through the document listener; the three timeout values are
     * written to the element only here.
     */
    @Override
    public void commitEdit() {
        element.set(Expression, editor.getText());
        element.set(TimeoutEnabled, timeoutEnable.isSelected());
        element.set(TimeoutDelay, timeoutDelay.getText());
        element.set(TimeoutFlag, timeoutFlag.getText());
    }

    private PropertyChangeListener expressionListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Ignores events from any other source and events raised while allowCommit is false,
            // that is, the editor's own writes.
            if (evt.getSource() == element && allowCommit) {
                editor.setText((String)evt.getNewValue());
            }
        }
    };
}
