/*
 * Edits a chart note's text, font, background color and foreground color, reading each from the
 * element at construction with a fallback for unset values. One shared listener is attached to all
 * four controls. Any change from any of them writes all four current values back to the element
 * together, so the element mirrors the whole editor after every change. Because of this immediate
 * write-back, commitEdit has nothing left to do.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.NoteProperties;
import com.jidesoft.combobox.FontExComboBox;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class NoteEditor extends ElementEditor {
    private ChartUIElement element;
    private JTextArea textArea;
    private FontExComboBox fontEditor;
    private ColorEditor background;
    private ColorEditor foreground;

    public NoteEditor(ChartUIElement element) {
        super(new MigLayout("fill"));

        this.element = element;

        textArea = new JTextArea();
        textArea.setText((String) element.getOrDefault(NoteProperties.Note));
        textArea.getDocument().addDocumentListener(listener);
        textArea.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(textArea)));

        // An unset font falls back to the note default font, an unset background to the note
        // default color, and an unset foreground to black.
        fontEditor = new FontExComboBox(element.getNonNull(NoteProperties.NoteFont, NoteProperties.DEFAULT_FONT));
        fontEditor.setEditable(true);
        fontEditor.addActionListener(listener);

        background = new ColorEditor();
        background.setSelectedColor(element.getNonNull(NoteProperties.NoteBackground, NoteProperties.DEFAULT_COLOR));
        background.addChangeListener(listener);

        foreground = new ColorEditor();
        foreground.setSelectedColor(element.getNonNull(NoteProperties.NoteForeground, Color.BLACK));
        foreground.addChangeListener(listener);

        add(HeaderLabel.forKey("sfc.NoteEditor.Note"), "wrap u");
        add(new JScrollPane(textArea), "gapleft 2px, spanx 2, push, grow, wrap");

        add(HeaderLabel.forKey("sfc.NoteEditor.FontSize"), "spanx 2, wrap r");
        add(fontEditor, "gapleft 2px, spanx 2,wrap u");

        add(HeaderLabel.forKey("sfc.NoteEditor.Background"));
        add(HeaderLabel.forKey("sfc.NoteEditor.Foreground"), "wrap r");

        // The shared size group "sg a" keeps the two color editors the same size, side by side
        // under their two headers.
        add(background, "sg a, pushx, gapleft 2px");
        add(foreground, "sg a, pushx, gapleft 2px");
    }

    /**
     * Instance field initializers run before the constructor body. This listener therefore already
     * exists when the constructor registers it on the controls, even though it is declared below
     * the constructor.
     */
    CatchAllListener listener = new CatchAllListener() {
        @Override
        protected void onChange() {
            // Writing every property, not only the one that changed, lets one listener serve the
            // document, the combo box and both color editors.
            element.set(NoteProperties.Note, textArea.getText());
            element.set(NoteProperties.NoteFont, fontEditor.getSelectedFont());
            element.set(NoteProperties.NoteBackground, background.getSelectedColor());
            element.set(NoteProperties.NoteForeground, foreground.getSelectedColor());
        }
    };

    /**
     * Empty because the listener has already saved each change as it happened.
     */
    @Override
    public void commitEdit() {
    }
}
