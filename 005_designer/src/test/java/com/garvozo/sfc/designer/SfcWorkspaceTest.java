/*
 * Tests drive chart editing in the SFC designer workspace the way a user would, through synthetic
 * drops, mouse events, edit handler calls, popup menu clicks and typing into the element editors.
 * They then read the chart model and its compilation results back. Each test first calls open,
 * which starts a TestDesigner with chart "c" and a "child" chart, lays out the workspace and its
 * frames, opens "c" and waits for it to compile. Every Swing access goes through onEdt or edt on
 * the event thread, and any result that arrives later is polled with await. A watchdog timer
 * closes every dialog the designer shows and records its messages, and close fails the test if any
 * were recorded.
 */
package com.garvozo.sfc.designer;

import static com.garvozo.sfc.designer.TestDesigner.*;
import static org.junit.Assert.*;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.designer.workspace.*;
import com.garvozo.sfc.designer.workspace.editors.*;
import com.garvozo.sfc.elements.steps.*;
import com.garvozo.sfc.elements.steps.action.ActionStepProperties;
import com.garvozo.sfc.elements.steps.assertion.*;
import com.garvozo.sfc.elements.steps.begin.BeginStepProperties;
import com.garvozo.sfc.elements.steps.enclosing.*;
import com.garvozo.sfc.uimodel.*;
import com.jidesoft.editor.CodeEditor;

import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.dnd.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.swing.*;
import javax.swing.Timer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Chart editing in the workspace and the element editors, driven as a user drives them: drops
 * on the design panel's drop target, mouse events on its interaction layer, the edit handler, the popup
 * menu, and the editor the element editor frame shows for the selected element.
 */
public class SfcWorkspaceTest {
    /**
     * Gives each test a fresh directory, which open hands to TestDesigner as the parent of its
     * projects and data folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null until open runs, which is why close checks it before closing.
     */
    private TestDesigner designer;
    /**
     * The workspace of the designer hook, set by open; the helpers reach the selected chart,
     * design panel, frames and palette through it.
     */
    private SfcWorkspace ws;
    /** The messages of the dialogs the designer showed; each is closed at once, so none blocks a test. */
    private final List<Object> dialogs = new ArrayList<>();
    /**
     * A javax.swing.Timer, so this body runs on the event thread every 200 ms once open starts it.
     * Because it disposes showing dialogs, a modal dialog cannot leave a test waiting forever.
     */
    private final Timer watchdog = new Timer(200, e -> {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                // Only messages of JOptionPanes found under the dialog are recorded; a dialog
                // without one is still disposed but leaves no entry in dialogs.
                all((JDialog) w, JOptionPane.class, o -> true).forEach(o -> dialogs.add(o.getMessage()));
                w.dispose();
            }
        }
    });

    /**
     * Stops the watchdog before the designer shuts down, then checks dialogs last, so the designer
     * is already closed when that assertion fails.
     */
    @After
    public void close() throws Exception {
        watchdog.stop();
        if (designer != null) {
            designer.close();
        }
        // Any recorded dialog message fails the test, and the failure shows those messages.
        assertEquals(List.of(), dialogs);
    }

    @Test
    public void chartEditing() throws Exception {
        // Begin sits at row 0, the transition at row 1, the empty string leaves row 2 blank and
        // end sits at row 3, so the transition leads nowhere until a link fills row 2.
        open(chart("Callable", begin(), transition("true"), "", end()));
        await("dead end shown on the transition", () -> !errorsAt(1, 1).isEmpty());

        // link: the transition's down arrow dragged one row down
        press(cellPoint(1, 1, .5, 1.05), cellPoint(1, 2, .5, 1.05), 0);
        assertEquals(ElementType.Link, at(1, 2).getType());
        // Compilation is not synchronous with the edit, so both the success and the cleared flag
        // are polled rather than asserted at once.
        await("linked chart compiles", () -> results().isSuccessful() && errorsAt(1, 1).isEmpty());

        // an action step from the palette, flagged as not connected, with its undo entry
        ChartUIElement step = drop(BundleUtil.i18n("sfc.Step.Action"), 3, 1);
        assertEquals(step, at(3, 1));
        await("new step flagged", () -> !errorsAt(3, 1).isEmpty());
        // undo(true) also asserts that the undo manager reported an entry to undo, so a drop
        // without an undo entry fails here.
        undo(true);
        assertNull(at(3, 1));
        await("flag cleared", () -> errorsAt(3, 1).isEmpty());
        // undo(false) is the redo, which must put back the same element instance at the same cell.
        undo(false);
        assertEquals(step, at(3, 1));

        // moved two rows down with the mouse; undone
        press(cellPoint(3, 1, .5, .5), cellPoint(3, 3, .5, .5), 0);
        assertEquals(new Point(3, 3), step.getLocation());
        undo(true);
        assertEquals(new Point(3, 1), step.getLocation());

        // deleted through the workspace's edit handler; undone
        edt(() -> {
            ws.selectElementWithId(step.getId());
            assertTrue(ws.getEditActionHandler().canDelete());
            ws.getEditActionHandler().doDelete();
        });
        assertNull(at(3, 1));
        undo(true);
        assertEquals(step, at(3, 1));

        // a tag of the default provider dropped on the transition becomes its expression
        TagPath tag = new TagPath() {
            public String getSource() { return ""; }
            public String toStringPartial() { return "Path/Tag"; }
        };
        // The tag travels as a NodeListTransferable holding just that one path, dropped at the
        // center of the transition's cell.
        dropOnLayer(new NodeListTransferable(List.of(tag)), cellPoint(1, 1, .5, .5));
        assertEquals("{[default]Path/Tag}", at(1, 1).get(TransitionProperties.Expression));

        // the breakpoint toggle of the step's popup menu, kept in the chart's XML
        Runnable toggle = () -> find(ws.getInnerWorkspace().getSelectionPopupMenu(ws.getSelectedItems()),
            AbstractButton.class, b -> "Toggle breakpoint".equals(b.getText())).doClick();
        // Selecting and clicking share one event-thread call, so the selection is in place before
        // the menu is built.
        edt(() -> { ws.selectElementWithId(step.getId()); toggle.run(); });
        assertTrue(step.get(ChartStepProperties.Breakpoint));
        // Serializes the whole model with the hook's step registry and checks the breakpoint
        // attribute appears in the XML.
        assertTrue(onEdt(() -> model().toXml(designer.hook.getStepRegistry())).contains("breakpoint=\"true\""));
        // The second click finds the step still selected and turns the breakpoint off again.
        edt(toggle::run);
        assertFalse(step.getNonNull(ChartStepProperties.Breakpoint, false));
    }

    @Test
    public void stepEditorsCommitWhatIsTyped() throws Exception {
        // Rows: begin 0, transition 1, action A 2 (start script "old", one timer script "pass"
        // every 1000 ms), assertion B 3, enclosing E 4.
        open(chart("Callable", begin(), transition("true"), "<step LOCATION name='A' factory-id='action-step'>"
                + "<start-script>old</start-script><timer-script interval='1000'>pass</timer-script></step>",
            "<step LOCATION name='B' factory-id='assertion-step' failure-behavior='Abort'/>",
            "<step LOCATION name='E' factory-id='enclosing-step' chart-path='' execution-mode='RunUntilStopped'/>"));

        BeginStepEditor begin = edit(at(1, 0), BeginStepEditor.class);
        // The true argument ticks the parameter's key column, which is why the expected
        // ExpressionParam carries true.
        edt(() -> addParam(begin, "sfc.BeginEditor.Param", "speed", "5", true));
        assertEquals(List.of(new ExpressionParam("speed", "5", true)), at(1, 0).get(BeginStepProperties.INPUTS));
        // the expression stays open after that commit: what is typed next is kept too
        edt(() -> {
            find(begin, CodeEditor.class, CodeEditor::isShowing).setText("6");
            click(begin, BundleUtil.i18n("words.back"));
            ws.commitEditorFrame();
        });
        assertEquals(List.of(new ExpressionParam("speed", "6", true)), at(1, 0).get(BeginStepProperties.INPUTS));

        ActionStepEditor action = edit(at(1, 2), ActionStepEditor.class);
        // Index 0 of the action editor's list is the start script and index 1 the timer script;
        // each is awaited with its stored text before the new text is typed.
        typeScript(action, 0, "old", "print 'new'");
        typeScript(action, 1, "pass", "print 'tick'");
        // The interval spinner is set with a Long; after commit the first timer script must carry
        // 1500.
        edt(() -> { find(action, JSpinner.class, JSpinner::isShowing).setValue(1500L); ws.commitEditorFrame(); });
        ChartUIElement a = at(1, 2);
        assertEquals("print 'new'", a.get(ActionStepProperties.START_SCRIPT));
        assertEquals("print 'tick'", a.get(ActionStepProperties.TIMER_SCRIPTS)[0].getScript());
        assertEquals(1500L, a.get(ActionStepProperties.TIMER_SCRIPTS)[0].getInterval());

        AssertionStepEditor assertion = edit(at(1, 3), AssertionStepEditor.class);
        // Clicking add shows a rule row. Its first two showing text fields are taken as the
        // parameter and value expressions, and the showing combo box as the operator.
        edt(() -> {
            click(assertion, BundleUtil.i18n("words.add"));
            List<JTextField> rule = all(assertion, JTextField.class, JTextField::isShowing);
            rule.get(0).setText("{chart.level}");
            find(assertion, JComboBox.class, JComboBox::isShowing).setSelectedItem(ComparisonOperator.GreaterThan);
            rule.get(1).setText("10");
            click(assertion, BundleUtil.i18n("words.back"));
            // After the back click, choosing the on-fail flag option shows the flag's text field,
            // taken as the second showing text field.
            click(assertion, BundleUtil.i18n("sfc.AssertionEditor.OnFailFlag"));
            all(assertion, JTextField.class, JTextField::isShowing).get(1).setText("tooLow");
            ws.commitEditorFrame();
        });
        ChartUIElement b = at(1, 3);
        AssertionRule rule = b.get(AssertionStepProperties.ASSERTION_RULES).get(0);
        // Comparing two lists reports all five values at once when any one of them is wrong.
        assertEquals(List.of("{chart.level}", ComparisonOperator.GreaterThan, "10", FailureBehavior.SetFlag, "tooLow"),
            List.of(rule.getParameterExpression(), rule.getOperator(), rule.getValueExpression(),
                b.get(AssertionStepProperties.FAILURE_BEHAVIOR), b.get(AssertionStepProperties.FAILURE_FLAG)));

        EnclosingStepEditor enclosing = edit(at(1, 4), EnclosingStepEditor.class);
        edt(() -> {
            // The chart path combo offers a tree of charts; the child of the root whose text is
            // "child" is the chart open wrote beside "c".
            ChartPathComboBox path = find(enclosing, ChartPathComboBox.class, c -> true);
            TreeNode root = (TreeNode) path.getTreeModel().getRoot();
            path.setSelectedItem(new TreePath(new Object[]{root, Collections.list(root.children()).stream()
                .filter(n -> n.toString().equals("child")).findFirst().get()}));
            addParam(enclosing, "sfc.EnclosingEditor.PassedParam", "p", "1 + 1", false);
            click(enclosing, "Add " + BundleUtil.i18n("sfc.EnclosingEditor.ReturnParam"));
            // The return parameter table is told apart as the table with exactly two columns:
            // column 0 holds the enclosed chart's name and column 1 the local name, as the
            // assertion below reads them.
            JTable returns = find(enclosing, JTable.class, t -> t.getColumnCount() == 2);
            returns.setValueAt("out", 0, 0);
            returns.setValueAt("result", 0, 1);
            click(enclosing, BundleUtil.i18n("sfc.EnclosingEditor.RunUntilCompletion"));
            ws.commitEditorFrame();
        });
        ChartUIElement e = at(1, 4);
        ReturnParam out = e.get(EnclosingStepProperties.RETURN_PARAMS).get(0);
        assertEquals(List.of("child", List.of(new ExpressionParam("p", "1 + 1", false)), "out", "result",
            ExecutionMode.RunUntilCompletion), List.of(e.get(EnclosingStepProperties.CHART_PATH),
            e.get(EnclosingStepProperties.PASSED_PARAMS), out.getEnclosedName(), out.getLocalName(),
            e.get(EnclosingStepProperties.EXECUTION_MODE)));
    }

    @Test
    public void selectingElementsLeavesTheChartUnchanged() throws Exception {
        // Eight elements, one per row 0 to 7, so y % 8 visits each of them.
        open(chart("Callable", begin(), transition("true"), action("A", "pass"),
            "<step LOCATION name='B' factory-id='assertion-step' failure-behavior='Abort'/>",
            "<step LOCATION name='E' factory-id='enclosing-step' chart-path='' execution-mode='RunUntilStopped'/>",
            "<jump LOCATION>A</jump>", "<note LOCATION>hello</note>", "<parallel LOCATION size='3 4'/>"));
        for (int y = 0; y < 16; y++) {   // each twice: an editor shows what it committed
            edit(at(1, y % 8), ElementEditor.class);
        }
        // null selects the chart itself, so the chart properties editor is shown and committed as
        // well.
        edit(null, ChartPropsEditor.class);
        edt(ws::commitEditorFrame);
        // Nothing was typed, so every commit above must have written back exactly what it loaded.
        assertFalse(onEdt(() -> ws.getSelectedContainer().isChanged()));

        // This positive check shows that isChanged does turn true on a real edit, so the false
        // above proves something.
        TransitionEditor transition = edit(at(1, 1), TransitionEditor.class);
        edt(() -> { find(transition, CodeEditor.class, c -> true).setText("false"); ws.commitEditorFrame(); });
        assertTrue(onEdt(() -> ws.getSelectedContainer().isChanged()));
    }

    @Test
    public void elementAndChartEditorsCommitWhatIsTyped() throws Exception {
        // The three empty strings leave rows 4 to 6 blank under the parallel at row 3, so the jump
        // and note land at rows 7 and 8, inside the 12 by 10 canvas open sets.
        open(chart("Callable", begin(), transition("true"), end(), "<parallel LOCATION size='3 4'/>", "", "", "",
            "<jump LOCATION>A</jump>", "<note LOCATION>hello</note>"));

        // the transition's expression is compiled as it is typed
        TransitionEditor transition = edit(at(1, 1), TransitionEditor.class);
        // Found once and reused, so both texts below go into the same editor instance.
        CodeEditor expression = onEdt(() -> find(transition, CodeEditor.class, c -> true));
        edt(() -> expression.setText("1 +"));
        // "1 +" is incomplete, and the error is expected without any commit.
        await("bad expression flagged", () -> !errorsAt(1, 1).isEmpty());
        edt(() -> {
            expression.setText("{Path/Tag} > 5");
            click(transition, BundleUtil.i18n("words.enabled"));
            // The timeout fields are taken in component order, visible or not: the first as the
            // delay, the second as the flag name. The delay is stored as the string "5000".
            List<JTextField> timeout = all(transition, JTextField.class, f -> true);
            timeout.get(0).setText("5000");
            timeout.get(1).setText("late");
            ws.commitEditorFrame();
        });
        await("flag cleared", () -> errorsAt(1, 1).isEmpty());
        ChartUIElement t = at(1, 1);
        assertEquals(List.of("{Path/Tag} > 5", true, "5000", "late"), List.of(t.get(TransitionProperties.Expression),
            t.get(TransitionProperties.TimeoutEnabled), t.get(TransitionProperties.TimeoutDelay),
            t.get(TransitionProperties.TimeoutFlag)));

        ParallelEditor parallel = edit(at(1, 3), ParallelEditor.class);
        edt(() -> {
            click(parallel, BundleUtil.i18n("sfc.ParallelEditor.CancelCondition"));
            find(parallel, CodeEditor.class, c -> true).setText("{chart.stop}");
            ws.commitEditorFrame();
        });
        assertEquals(List.of(true, "{chart.stop}"), List.of(at(1, 3).get(ParallelProperties.EnableCancelCondition),
            at(1, 3).get(ParallelProperties.CancelCondition)));

        // No commit follows the typing, so the rename reaches the model later and is polled.
        JumpEditor jump = edit(at(1, 7), JumpEditor.class);
        edt(() -> find(jump, JTextField.class, f -> true).setText("B"));
        await("jump renamed", () -> "B".equals(model().find(1, 7).get().get(JumpProperties.JumpName)));

        NoteEditor note = edit(at(1, 8), NoteEditor.class);
        // The note is asserted straight after typing, with no commit and no wait.
        edt(() -> find(note, JTextArea.class, f -> true).setText("changed"));
        assertEquals("changed", at(1, 8).get(NoteProperties.Note));

        ChartPropsEditor props = edit(null, ChartPropsEditor.class);
        edt(() -> {
            find(props, JComboBox.class, c -> true).setSelectedItem(ChartExecutionMode.RunAlways);
            // A single click must leave persist state false, so for this chart the box starts
            // checked.
            find(props, JCheckBox.class, c -> true).doClick();
            click(props, BundleUtil.i18n("sfc.ChartPropsEditor.OnStart"));
            find(props, CodeEditor.class, CodeEditor::isShowing).setText("print 'started'");
            ws.commitEditorFrame();
        });
        assertEquals(List.of(ChartExecutionMode.RunAlways, false, "print 'started'"), onEdt(() -> List.of(
            model().getExecutionMode(), model().isPersistState(), model().getOnStartScript())));
    }

    @Test
    public void paletteInsertsIntoTheSectionDroppedOnAndUndoesThere() throws Exception {
        open(chart("Callable", begin(), transition("true"), "<parallel LOCATION size='3 4'/>"));
        // The parallel at (1,2) keeps its inner elements in a separate ChartUIModel, read from its
        // Children property.
        ChartUIModel section = at(1, 2).get(ParallelProperties.Children);

        // on the section's first inner row, second column: the step is the section's, at (1, 0)
        ChartUIElement step = drop(BundleUtil.i18n("sfc.Step.Action"), 2, 3);
        assertEquals(step, onEdt(() -> section.find(1, 0).orNull()));
        // The step must not also appear in the top-level model.
        assertFalse(onEdt(() -> model().find(step.getId()).isPresent()));
        // Undo and redo act on the section's model, not on the chart's.
        undo(true);
        assertFalse(onEdt(() -> section.find(step.getId()).isPresent()));
        undo(false);
        assertEquals(step, onEdt(() -> section.find(1, 0).orNull()));

        // a new parallel section from the palette shows as a section
        ChartUIElement parallel = drop("Parallel", 6, 1);
        assertEquals(parallel, at(6, 1));
        // The display must show the new section as a nested SfcDisplayPanel, not as a plain
        // element.
        assertTrue(onEdt(() -> display().getComponent(parallel.getId()) instanceof SfcDisplayPanel));
    }

    @Test
    public void copiesGetNewIdsAndLandWhereAsked() throws Exception {
        // A parallel at (3,0) of size 2 by 3 with a step P inside at its (0,0) is spliced in
        // before the closing tag; fresh random ids let the copies' ids be checked for change.
        open(chart("Callable", begin(), transition("true"), action("A", "x = 1"), end()).replace("</sfc>",
            "<parallel location='3 0' size='2 3' id='" + UUID.randomUUID() + "'><step location='0 0' id='"
                + UUID.randomUUID() + "' name='P' factory-id='action-step'/></parallel></sfc>"));
        ChartUIElement a = at(1, 2);
        ChartUIElement parallel = at(3, 0);
        UUID child = onEdt(() -> parallel.get(ParallelProperties.Children).getChartElements().iterator().next().getId());

        // both copied and pasted with the pointer on (6, 5): the one nearest the origin (A) lands there
        Transferable copied = onEdt(() -> {
            ws.selectElementWithIds(List.of(a.getId(), parallel.getId()));
            return ws.getEditActionHandler().doCopy();
        });
        pointerAt(cellPoint(6, 5, .5, .5));
        // With the pointer on (6,5), A lands there, an offset of (+5,+3); the parallel keeps its
        // place relative to A, so (3,0) becomes (8,3).
        edt(() -> ws.getEditActionHandler().doPaste(copied));
        ChartUIElement pastedA = at(6, 5);
        ChartUIElement pastedParallel = at(8, 3);
        ChartUIElement pastedChild = onEdt(
            () -> pastedParallel.get(ParallelProperties.Children).getChartElements().iterator().next());
        assertEquals(List.of("A", "x = 1", "P"), List.of(pastedA.get(ChartStepProperties.Name),
            pastedA.get(ActionStepProperties.START_SCRIPT), pastedChild.get(ChartStepProperties.Name)));
        // Every pasted element, the child inside the pasted parallel included, must carry an id
        // none of the originals had.
        assertFalse(List.of(a.getId(), parallel.getId(), child).contains(pastedA.getId())
            || List.of(parallel.getId(), child).contains(pastedParallel.getId()) || pastedChild.getId().equals(child));
        // One undo takes away both pasted elements, so the whole paste is a single undo entry.
        undo(true);
        assertEquals(List.of(), onEdt(() -> List.of(model().find(6, 5), model().find(8, 3)).stream()
            .filter(o -> o.isPresent()).toList()));

        // a ctrl-drag copies A three rows down
        press(cellPoint(1, 2, .5, .5), cellPoint(1, 5, .5, .5), InputEvent.CTRL_DOWN_MASK);
        assertEquals("A", at(1, 5).get(ChartStepProperties.Name));
        assertNotEquals(a.getId(), at(1, 5).getId());
        assertEquals(a, at(1, 2));
        UUID dragged = at(1, 5).getId();
        undo(true);
        assertFalse("the undo takes the copy away", onEdt(() -> model().find(1, 5).isPresent()));
        undo(false);
        // The id is kept from before the undo, so the redo is shown to restore the same element,
        // not a new copy.
        assertEquals("the redo puts it back as it was", dragged, at(1, 5).getId());

        // with the pointer off the chart a paste keeps the copied place: the overlap is flagged
        pointerAt(null);
        edt(() -> {
            ws.selectElementWithId(a.getId());
            ws.getEditActionHandler().doPaste(ws.getEditActionHandler().doCopy());
        });
        // The cast picks assertEquals over Objects; the copy shares cell (1,2) with A, and
        // compilation reports an overlap error there.
        assertEquals(2, (int) onEdt(() -> model().findElementsAt(1, 2).size()));
        await("overlap flagged", () -> results().getErrorsAt(new Point(1, 2)).stream()
            .anyMatch(e -> e.getMessage().contains("overlap")));
    }

    @Test
    public void editorsCommitIntoTheirOwnElementOnlyWhatIsValid() throws Exception {
        // A sits at (1,2) and A2 at (1,3); both start with empty notes.
        open(chart("Callable", begin(), transition("true"), action("A", "pass"), action("A2", "pass"), end()));
        ChartUIElement a = at(1, 2);
        ChartUIElement a2 = at(1, 3);

        // notes and a bad name typed for A; selecting A2 commits the shared editor into A alone
        ActionStepEditor editor = edit(a, ActionStepEditor.class);
        edt(() -> {
            find(editor, JTextArea.class, JTextArea::isShowing).setText("first");
            // "1bad" is typed as the name, and the assertions below expect A's name to stay "A".
            find(editor, JTextField.class, JTextField::isShowing).setText("1bad");
        });
        // The editor for A2 is returned as a separate variable, and the switch itself triggers the
        // commit into A.
        ActionStepEditor again = edit(a2, ActionStepEditor.class);
        // The notes were committed into A, but the bad name was not.
        assertEquals(List.of("A", "first"), List.of(a.get(ChartStepProperties.Name), a.get(ActionStepProperties.NOTES)));
        JTextField name = onEdt(() -> find(again, JTextField.class, JTextField::isShowing));
        // The editor now shows A2's own values, with none of A's text left in it.
        assertEquals(List.of("A2", ""), onEdt(() -> List.of(name.getText(),
            find(again, JTextArea.class, JTextArea::isShowing).getText())));

        // the name of another step (in any case) is refused, a new one taken
        edt(() -> { name.setText("a"); ws.commitEditorFrame(); });
        assertEquals("A2", a2.get(ChartStepProperties.Name));
        edt(() -> { name.setText("Fill"); ws.commitEditorFrame(); });
        assertEquals("Fill", a2.get(ChartStepProperties.Name));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens chart "c" (a "child" chart beside it) in the workspace, its frames beside it as the launcher shows them. */
    private void open(String xml) throws Exception {
        // chart() starts its XML with "<sfc ", so the replace adds a 12 by 10 canvas to "c" only;
        // the child chart keeps whatever canvas it gets without one.
        designer = new TestDesigner(folder.getRoot().toPath()).withChart("c", xml.replace("<sfc ", "<sfc canvas='12 10' "))
            .withChart("child", chart("Callable", begin(), end())).start();
        ws = designer.hook.getWorkspace();
        // Started only after the designer is up, so a dialog shown during start is not closed by
        // it.
        watchdog.start();
        edt(() -> {
            // The frames are stacked in one column to the right of the workspace. Each is cast to
            // Component, so each must be a Swing component to be added.
            JPanel frames = new JPanel(new GridLayout(0, 1));
            ws.getFrames().forEach(f -> frames.add((Component) f));
            designer.frame.setContentPane(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, ws, frames));
            designer.frame.validate();
            ws.openChart(ChartUIModel.RESOURCE_TYPE.rootPath().getChild("c"));
        });
        // The compilation results appear later than openChart returns; results() reads them
        // without a check, so every test depends on this wait.
        await("chart compiled", () -> display().getCompilationResults().isPresent());
    }

    /**
     * Works like Runnable but allows checked exceptions, so edt bodies can call helpers that
     * throw.
     */
    private interface Step { void run() throws Exception; }

    /**
     * A failure inside reaches the test thread through onEdt: an Exception is rethrown as it is,
     * while an assertion error comes out of invokeAndWait wrapped in an InvocationTargetException.
     */
    private static void edt(Step step) throws Exception { onEdt(() -> { step.run(); return null; }); }

    /**
     * true undoes and false redoes on the singleton undo manager; the assertion expects the call
     * to report that it had something to act on.
     */
    private static void undo(boolean undo) throws Exception {
        assertTrue(onEdt(() -> undo ? UndoManager.getInstance().undo() : UndoManager.getInstance().redo()));
    }

    /**
     * Reads the container selected now, which is chart "c" after open.
     */
    private SfcDisplayPanel display() { return ws.getSelectedContainer().getDisplayPanel(); }

    private ChartUIModel model() { return display().getModel(); }

    /**
     * Answers null for an empty cell, which is how the tests check that an element is gone.
     */
    private ChartUIElement at(int x, int y) throws Exception { return onEdt(() -> model().find(x, y).orNull()); }

    /**
     * Calls get() without a check, relying on open having waited for the first results.
     */
    private ChartCompilationResults results() { return display().getCompilationResults().get(); }

    private List<?> errorsAt(int x, int y) { return results().getErrorsAt(new Point(x, y)); }

    /** Selects the element (null: the chart) and answers the editor the element editor frame then shows. */
    private <T extends ElementEditor> T edit(ChartUIElement element, Class<T> type) throws Exception {
        edt(() -> {
            if (element == null) {
                ws.setSelectedItems(display());
            } else {
                ws.selectElementWithId(element.getId());
            }
        });
        // Takes the first of the workspace's frames as the element editor frame; the cast fails if
        // it is any other frame.
        ElementEditorFrame frame = (ElementEditorFrame) ws.getFrames().iterator().next();
        // The frame changes its content after the selection, so the editor of the wanted type is
        // polled for.
        await(type.getSimpleName() + " shown", () -> type.isInstance(frame.getContentPane()));
        return onEdt(() -> type.cast(frame.getContentPane()));
    }

    /** Adds a parameter to the editor's parameter table of that noun, then commits the editor. */
    private void addParam(ElementEditor editor, String nounKey, String name, String expression, boolean key) {
        String noun = BundleUtil.i18n(nounKey);
        click(editor, "Add " + noun);
        // An editor can hold more than one parameter table, so it picks the one holding a button
        // whose tool tip is "Add " plus the noun.
        ExpressionParamTable params = find(editor, ExpressionParamTable.class,
            p -> !all(p, AbstractButton.class, b -> ("Add " + noun).equals(b.getToolTipText())).isEmpty());
        JTable table = find(params, JTable.class, x -> true);
        // Writes row 0, so the table must be empty before the add; column 0 takes the name and
        // column 2 the key flag.
        table.setValueAt(name, 0, 0);
        if (key) {
            table.setValueAt(true, 0, 2);
        }
        // The edit button acts on the selected row, so row 0 is selected before the click.
        table.setRowSelectionInterval(0, 0);
        click(params, "Edit " + noun);
        find(params, CodeEditor.class, CodeEditor::isShowing).setText(expression);
        ws.commitEditorFrame();
    }

    /** Opens the action editor's script at that list index, waits for its text and types another. */
    private void typeScript(ActionStepEditor editor, int index, String shown, String typed) throws Exception {
        edt(() -> {
            // After an earlier call the editor still shows a script, so back returns it to the
            // list before another index is picked.
            if (index > 0) {
                click(editor, BundleUtil.i18n("words.back"));
            }
            find(editor, JList.class, l -> true).setSelectedIndex(index);
            click(editor, BundleUtil.i18n("words.edit"));
        });
        // The script text loads after the edit click, so the expected old text is polled before
        // anything is typed over it.
        await("script shown", () -> shown.equals(find(editor, CodeEditor.class, CodeEditor::isShowing).getText()));
        edt(() -> find(editor, CodeEditor.class, CodeEditor::isShowing).setText(typed));
    }

    /** Clicks the showing button of that text or tool tip. */
    private static void click(Container root, String label) {
        find(root, AbstractButton.class, b -> b.isShowing()
            && (label.equals(b.getText()) || label.equals(b.getToolTipText()))).doClick();
    }

    private JComponent layer() { return ws.getSelectedDesignPanel().getInteractionLayer(); }

    /** A point in a cell of the chart, in interaction layer coordinates; fx, fy: fractions of the cell. */
    private Point cellPoint(int x, int y, double fx, double fy) throws Exception {
        return onEdt(() -> {
            Rectangle cell = display().coordinatesToJava2D(new Point(x, y));
            Point p = new Point((int) (cell.x + fx * cell.width), (int) (cell.y + fy * cell.height));
            return SwingUtilities.convertPoint(display(), p, layer());
        });
    }

    /** A left press at from (with the keys held), dragged to to and released there, on the interaction layer. */
    private void press(Point from, Point to, int keys) throws Exception {
        int down = MouseEvent.BUTTON1_DOWN_MASK | keys;
        Point half = new Point((from.x + to.x) / 2, (from.y + to.y) / 2);
        edt(() -> {
            long now = System.currentTimeMillis();
            int[][] events = {{MouseEvent.MOUSE_PRESSED, from.x, from.y, down}, {MouseEvent.MOUSE_DRAGGED, half.x, half.y,
                down}, {MouseEvent.MOUSE_DRAGGED, to.x, to.y, down}, {MouseEvent.MOUSE_RELEASED, to.x, to.y, keys}};
            for (int[] e : events) {
                // The events go straight to the layer with dispatchEvent, not through the system
                // event queue.
                layer().dispatchEvent(new MouseEvent(layer(), e[0], now++, e[3], e[1], e[2], 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Moves the screen's pointer to the point of the interaction layer (null: off the designer). */
    private void pointerAt(Point p) throws Exception {
        Point screen = p == null ? new Point(1279, 799) : onEdt(() -> {
            Point s = new Point(p);
            SwingUtilities.convertPointToScreen(s, layer());
            return s;
        });
        new Robot().mouseMove(screen.x, screen.y);
        await("pointer moved", () -> MouseInfo.getPointerInfo().getLocation().equals(screen));
    }

    /** Drags the palette entry of that text onto the middle of the cell; answers the element dropped. */
    private ChartUIElement drop(String text, int x, int y) throws Exception {
        Transferable t = onEdt(() -> {
            JLabel entry = find(ws.getPalette(), JLabel.class, l -> text.equals(l.getText()));
            Clipboard clipboard = new Clipboard("drag");
            entry.getTransferHandler().exportToClipboard(entry, clipboard, TransferHandler.COPY);
            return clipboard.getContents(null);
        });
        dropOnLayer(t, cellPoint(x, y, .5, .5));
        return (ChartUIElement) t.getTransferData(ElementTransferHandler.ElementDataFlavor);
    }

    /** Drags the transferable over the point of the interaction layer and drops it there, through its drop target. */
    private void dropOnLayer(Transferable t, Point p) throws Exception {
        edt(() -> {
            DropTarget target = layer().getDropTarget();
            DropTargetContext context = target.getDropTargetContext();
            int copy = DnDConstants.ACTION_COPY;
            target.dragEnter(new DropTargetDragEvent(context, p, copy, copy) {
                public boolean isDataFlavorSupported(DataFlavor df) { return t.isDataFlavorSupported(df); }
            });
            target.drop(new DropTargetDropEvent(context, p, copy, copy) {
                public boolean isDataFlavorSupported(DataFlavor df) { return t.isDataFlavorSupported(df); }

                public Transferable getTransferable() { return t; }
            });
        });
    }

    /**
     * Answers the first match in breadth-first order; a miss fails the test with the type's name
     * in the message.
     */
    private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        assertFalse("No " + type.getSimpleName() + " found", found.isEmpty());
        return found.get(0);
    }

    /** The components of the type under root that pass the test, breadth first. */
    private static <T> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // Starts from root's children, so root itself is never tested or returned.
        List<Component> queue = new ArrayList<>(List.of(root.getComponents()));
        while (!queue.isEmpty()) {
            // Taking from the front and appending children at the back visits the tree level by
            // level.
            Component c = queue.remove(0);
            if (type.isInstance(c) && test.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                queue.addAll(List.of(((Container) c).getComponents()));
            }
        }
        return found;
    }
}
