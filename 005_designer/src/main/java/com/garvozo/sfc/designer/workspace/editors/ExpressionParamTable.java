package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.designer.model.CodeEditorEditActionHandler;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandlerFocusAdapter;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.JTableEditActionHandler;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.elements.steps.ExpressionParam;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Reusable table for editing a list of {@link ExpressionParam}.
 */
public class ExpressionParamTable extends SlidingPane {
    /**
     * Name of the bound property fired by setChildEditing; it is true while a table cell or the
     * inner expression editor holds the edit, so listeners can tell when this pane owns the edit
     * actions.
     */
    public static final String CHILD_EDITING_PROPERTY = "childEditing";

    /**
     * The property name JTable fires when its cell editor is installed or removed, which is how
     * the start and end of a cell edit are detected here.
     */
    private static final String TABLE_CELL_EDITOR_PROPERTY = "tableCellEditor";

    private final Property<ExpressionParamCollection> property;
    private final String nounKey;
    private final boolean showKeyColumn;

    private ChartUIElement element;
    private Table table;
    private CodeEditor editor;
    private JLabel editingHeader;

    /* We use a delegation pattern to allow easier toggling of various existing edit action handlers. The delegation
     * is switched between the table cell editor and the inner code editor depending on the SlidingPane state. This
     * instance is returned by {@link #getEditActionHandler()}.
     */
    private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

    /* The delegate used for interfacing with the inner editor pane. This will get updated as the focus changes on
     * the inner code editor.
     */
    private DelegatingEditActionHandler editorPanelEditActionHandler = new DelegatingEditActionHandler(null);

    /* This edit action handler is delegated to while a table cell is being edited to allow for cut-copy-paste
     * operations in the cell editor.
     */
    private JTableEditActionHandler tableEditActionHandler = null;

    private boolean childEditing;

    /**
     * @param property     the property on the owning element that saves the parameter collection.
     * @param nounKey      the bundle key for the noun of the table items.
     * @param showKeyColumn indicates if the key column will be shown.
     */
    public ExpressionParamTable(DesignerContext context,
                                Property<ExpressionParamCollection> property,
                                String nounKey,
                                boolean showKeyColumn) {
        this.property = property;
        this.nounKey = nounKey;
        this.showKeyColumn = showKeyColumn;

        table = new Table();

        // ends cell editing when the table loses focus
        table.getTable().putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tableEditActionHandler = new JTableEditActionHandler(table.getTable());

        // The listener checks isEditing() rather than the event values, so it runs on both the
        // start and the end of a cell edit and sets the delegate to match the table's state at
        // that moment.
        table.getTable().addPropertyChangeListener(TABLE_CELL_EDITOR_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (table.getTable().isEditing()) {
                    /* If the table becomes editing, we grant ownership of the edit actions to the table edit
                     * action handler while the child is editing
                     */
                    editActionHandler.setDelegate(tableEditActionHandler);
                    setChildEditing(true);
                } else {
                    /* Otherwise, we only remove the ownership if the edit handler has it, this will allow for the
                     * child edits to transition back to the default handler state when the table stops editing.
                     */
                    if (editActionHandler.getDelegate() == tableEditActionHandler) {
                        editActionHandler.setDelegate(null);
                    }

                    setChildEditing(false);
                }
            }
        });

        editor = CodeEditorFactory.newExpressionLanguageEditor(context.getExpressionFunctionFactory());

        // The focus adapter switches editorPanelEditActionHandler over to the code editor's
        // handler on focus gain, and the outer delegate points at editorPanelEditActionHandler
        // while pane 1 is shown.
        editor.addFocusListener(
                createChildActiveEditActionHandlerFocusAdapter(
                        this,
                        editorPanelEditActionHandler,
                        createCodeEditorEditActionHandler(editor)
                )
        );

        editingHeader = new HeaderLabel("");
        editingHeader.setIcon(VectorIcons.get("parameter"));

        JPanel editorPanel = new JPanel(new MigLayout("ins 0, fill"));
        editorPanel.add(new LinkButton(backAction), "pos 0 0");
        editorPanel.add(editingHeader, "pushx, ax 50%, wrap r");
        editorPanel.add(editor, "grow, push");

        // The order of add() gives the pane indexes: 0 is the table and 1 is the expression
        // editor, which the selectedPane listener, commit() and onEdit rely on.
        add(table);
        add(editorPanel);

        addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("selectedPane".equals(evt.getPropertyName())) {
                    // Pane 0 clears the delegate so the table cell listener can claim it when a
                    // cell is edited; pane 1 routes edit actions to the inner code editor.
                    int selectedPane = (Integer) evt.getNewValue();

                    if (0 == selectedPane) {
                        // selected the table editor
                        editActionHandler.setDelegate(null);
                    } else if (1 == selectedPane) {
                        // selected the expression editor
                        editActionHandler.setDelegate(editorPanelEditActionHandler);
                    }
                }
            }
        });
    }

    protected boolean isChildEditing() {
        return childEditing;
    }

    /**
     * Fires on every call, but PropertyChangeSupport drops events whose old and new values are
     * equal, so repeated calls with the same value stay quiet.
     */
    protected void setChildEditing(boolean childEditing) {
        boolean oldChildEditing = this.childEditing;
        this.childEditing = childEditing;
        firePropertyChange(CHILD_EDITING_PROPERTY, oldChildEditing, this.childEditing);
    }

    protected ChildActiveEditActionHandlerFocusAdapter createChildActiveEditActionHandlerFocusAdapter(Component parent,
                                                                                                      DelegatingEditActionHandler delegator,
                                                                                                      EditActionHandler delegate) {
        return new ChildActiveEditActionHandlerFocusAdapter(parent, delegator, delegate);
    }

    protected CodeEditorEditActionHandler createCodeEditorEditActionHandler(CodeEditor codeEditor) {
        return new CodeEditorEditActionHandler(codeEditor);
    }

    /**
     * Goes back to the table first so a pending expression edit from the previous element is not
     * shown against the new one; setCollection also drops that pending edit.
     */
    public void setElement(ChartUIElement element) {
        setSelectedPane(0);
        this.element = element;

        // When the element has no saved collection, a new default is used, and it is only stored
        // on the element by commit().
        table.setCollection(element.getOrElse(property, createDefaultCollection()));
    }

    /**
     * When the expression pane is open, its text is written into the parameter first so the stored
     * collection holds the latest expression.
     */
    public void commit() {
        if (getSelectedPane() == 1) {
            ExpressionParam open = table.editing;
            table.commitEdit();
            table.editing = open;
        }

        // Removes the property before setting the same collection instance again, so the set
        // counts as a change even when the reference has not changed. An empty collection is left
        // unset, as a step read without parameters has it, so it is no change.
        element.remove(property);
        if (!table.getCollection().isEmpty()) {
            element.set(property, table.getCollection());
        }
    }

    /**
     *
     * @return	the default parameter collection
     */
    protected ExpressionParamCollection createDefaultCollection() {
        return new ExpressionParamCollection();
    }

    private Action backAction = new AbstractAction(BundleUtil.i18n("words.back"), ElementEditor.img("chevron-left.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Saves the expression text into the parameter before going back; it does nothing if
            // no parameter is being edited.
            table.commitEdit();

            setSelectedPane(0);
        }
    };

    private class Table extends AbstractCRUDTable<ExpressionParam> {
        /**
         * Names must start with a letter followed by letters, digits or underscores, for example
         * "p_1" but not "1p" or "my-param".
         */
        private final Pattern namePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
        private ExpressionParamCollection collection;

        /**
         * The parameter whose expression is open in the code editor, or null when none is;
         * commitEdit uses it, and it is reset whenever the collection changes.
         */
        private ExpressionParam editing = null;

        public Table() {
            super(false);
            initialize(false);
            setMinimumSize(new Dimension(100, 50));
            requireConfirmOnDelete = false;
        }

        public void setCollection(ExpressionParamCollection collection) {
            editing = null;
            this.collection = collection;

            update();
        }

        public ExpressionParamCollection getCollection() {
            return collection;
        }

        @Override
        protected String getNoun() {
            return BundleUtil.i18n(nounKey);
        }

        @Override
        protected void initColumns(List<Column> columns) {
            columns.add(new Column<ExpressionParam, String>(this, String.class, "words.name") {
                @Override
                public String getValue(ExpressionParam param) {
                    return param.getName();
                }

                @Override
                public boolean isEditable() {
                    return true;
                }

                public int getWidth() {
                    return 40;
                }

                @Override
                public void onCellEdited(ExpressionParam param, String value) {
                    // An invalid or empty name is rejected with a beep and the old name stays.
                    if (namePattern.matcher(value).matches()) {
                        param.setName(value);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }
            });

            // The expression column is read-only in the grid; expressions are edited through
            // onEdit in the code editor pane. The header is "default" when the key column is
            // shown.
            columns.add(new Column<ExpressionParam, String>(this, String.class, showKeyColumn ? "sfc.BeginEditor.ParamDefault" : "words.expression") {
                @Override
                public String getValue(ExpressionParam param) {
                    return param.getExpression();
                }

                public int getWidth() {
                    return 120;
                }

                @Override
                public boolean isEditable() {
                    return false;
                }

                @Override
                public void onCellEdited(ExpressionParam item, String value) {
                    item.setExpression(value);
                }
            });

            if (showKeyColumn) {
                columns.add(new Column<ExpressionParam, Boolean>(this, Boolean.class, "sfc.BeginEditor.KeyParam") {
                    @Override
                    public Boolean getValue(ExpressionParam param) {
                        return param.isKey();
                    }

                    public int getWidth() {
                        return 30;
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    @Override
                    public void onCellEdited(ExpressionParam item, Boolean value) {
                        item.setKey(value);
                    }
                });
            }
        }

        @Override
        protected CRUDModel initModel(List<Column> columns) {
            return new CRUDModel(this, columns) {
                @Override
                public void setValueAt(Object value, int row, int col) {
                    super.setValueAt(value, row, col);

                    // Column 2 exists only when showKeyColumn is true, so this keeps at most one
                    // key parameter: checking a row unchecks the others and repaints them.
                    if (showKeyColumn && col == 2 && Boolean.TRUE.equals(value)) {
                        //clear key from all other rows
                        for (int r = 0; r < items.size(); r++) {
                            if (r != row && items.get(r).isKey()) {
                                items.get(r).setKey(false);
                                fireTableCellUpdated(r, col);
                            }
                        }
                    }
                }
            };
        }

        @Override
        protected void onAdd() {
            ExpressionParam newParam = new ExpressionParam();
            newParam.setName("new_param");
            collection.add(newParam);
            update();
        }

        @Override
        protected Icon getEditIcon() {
            return VectorIcons.get("parameter");
        }

        @Override
        protected void onEdit(List<ExpressionParam> toEdit) {
            // The expression pane can open only one parameter, so selecting several does nothing.
            if (toEdit.size() == 1) {
                editing = toEdit.get(0);

                editor.setText(editing.getExpression());
                editingHeader.setText(editing.getName());

                setSelectedPane(1);
            }
        }

        public void commitEdit() {
            // Does nothing when no parameter is open, so it can be called on every commit or back
            // action.
            if (editing != null) {
                editing.setExpression(editor.getText());

                update();
                editing = null;
            }
        }

        @Override
        protected void onDelete(List<ExpressionParam> toDelete) {
            collection.removeAll(toDelete);
            update();
        }

        @Override
        protected Collection<ExpressionParam> items() throws Exception {
            return collection;
        }
    }

    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    private class ChildActiveEditActionHandlerFocusAdapter extends DelegatingEditActionHandlerFocusAdapter {
        public ChildActiveEditActionHandlerFocusAdapter(Component parent,
                                                        DelegatingEditActionHandler delegator,
                                                        EditActionHandler delegate) {
            super(parent, delegator, delegate);
        }

        @Override
        public void focusGained(FocusEvent e) {
            super.focusGained(e);
            // may set the child editing property even if it is already set
            setChildEditing(true);
        }

        /**
         * Focus leaving the pane, or an event with no opposite component, keeps the code editor as
         * the delegate and leaves childEditing alone, so edit actions still reach the editor when
         * focus returns.
         */
        @Override
        public void focusLost(FocusEvent e) {
            /* We only react to focus moving to another component inside this pane.
             */
            if (e != null && e.getOppositeComponent() != null &&
                    SwingUtilities.isDescendingFrom(e.getOppositeComponent(), ExpressionParamTable.this)) {
                super.focusLost(e);
                setChildEditing(false);
            }
        }
    }
}
