// Stand-in for JIDE's code editor (commercial, not in jide-oss): a monospaced text area with line numbers; its painter takes the mouse.
package com.jidesoft.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Unlike JIDE's editor, this stub colors no syntax: the painter is a plain text area.
 */
public class CodeEditor extends JComponent {
    private final JTextArea painter = new JTextArea();
    private final JComponent lineNumbers = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(new Color(240, 240, 240));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Color.GRAY);
            g.setFont(painter.getFont());
            int lineHeight = g.getFontMetrics().getHeight();
            for (int i = 0; i < painter.getLineCount(); i++) {
                g.drawString(String.valueOf(i + 1), 4, (i + 1) * lineHeight - g.getFontMetrics().getDescent());
            }
        }
    };

    public CodeEditor() {
        setLayout(new BorderLayout());
        painter.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        painter.setTabSize(4);
        JScrollPane scroll = new JScrollPane(painter);
        scroll.setRowHeaderView(lineNumbers);
        add(scroll, BorderLayout.CENTER);
        painter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateLineNumbers();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateLineNumbers();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        updateLineNumbers();
        // the editor's focus listeners hear of the focus of the text
        painter.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                for (FocusListener l : getFocusListeners()) {
                    l.focusGained(new FocusEvent(CodeEditor.this, e.getID(), e.isTemporary(), e.getOppositeComponent()));
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                for (FocusListener l : getFocusListeners()) {
                    l.focusLost(new FocusEvent(CodeEditor.this, e.getID(), e.isTemporary(), e.getOppositeComponent()));
                }
            }
        });
    }

    private void updateLineNumbers() {
        int digits = String.valueOf(painter.getLineCount()).length();
        int width = 10 + digits * painter.getFontMetrics(painter.getFont()).charWidth('0');
        lineNumbers.setPreferredSize(new Dimension(width, painter.getPreferredSize().height));
        lineNumbers.revalidate();
        lineNumbers.repaint();
    }

    /** The component that paints the text and takes the mouse. */
    public Component getPainter() {
        return painter;
    }

    public Document getDocument() {
        return painter.getDocument();
    }

    public String getText() {
        return painter.getText();
    }

    public void setText(String text) {
        painter.setText(text);
        painter.setCaretPosition(0);
    }

    public void setCaretVisible(boolean visible) {
        painter.getCaret().setVisible(visible);
    }

    public void setCaretPosition(int position) {
        painter.setCaretPosition(position);
    }

    public String getSelectedText() {
        return painter.getSelectedText();
    }

    public void replaceSelection(String text) {
        painter.replaceSelection(text);
    }

    public void selectAll() {
        painter.selectAll();
    }

    public void cut() {
        painter.cut();
    }

    public void copy() {
        painter.copy();
    }

    public void paste() {
        painter.paste();
    }

    public boolean isEditable() {
        return painter.isEditable();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        painter.setEnabled(enabled);
    }

    @Override
    public void requestFocus() {
        painter.requestFocus();
    }
}
