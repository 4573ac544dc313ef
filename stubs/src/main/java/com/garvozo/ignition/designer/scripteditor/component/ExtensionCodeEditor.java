// Stand-in for the host platform's extension function editor: a Python code editor for one "def" script, checked for syntax as it is typed.
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/** A line under the editor shows the script's first syntax error, half a second after the last change. */
public class ExtensionCodeEditor extends JPanel {
    private final CodeEditor editor = new CodeEditor();
    private final JLabel status = new JLabel(" ");
    private final Timer check = new Timer(500, e -> checkSyntax());
    private boolean autoAdjustLineNumbers = true;

    /** The context is what the host's editor offers completions from; the stand-in's editor needs nothing of it. */
    public ExtensionCodeEditor(DesignerContext context) {
        super(new BorderLayout());
        check.setRepeats(false);
        status.setForeground(new Color(180, 0, 0));
        add(editor, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                check.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                check.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public CodeEditor getEditor() {
        return editor;
    }

    public String getScript() {
        return editor.getText();
    }

    public void setScript(String script) {
        setScript(script, false);
    }

    /** A default script (a fresh function header) gets the caret at its end, ready for the body. */
    public void setScript(String script, boolean isDefault) {
        editor.setText(script == null ? "" : script);
        if (isDefault) {
            editor.setCaretPosition(editor.getText().length());
        }
        checkSyntax();
    }

    /** Whether the line number gutter follows the line count; the stand-in's code editor always sizes it so, the setting is kept. */
    public void setAutoAdjustLineNumbers(boolean autoAdjustLineNumbers) {
        this.autoAdjustLineNumbers = autoAdjustLineNumbers;
    }

    public boolean isAutoAdjustLineNumbers() {
        return autoAdjustLineNumbers;
    }

    /** The syntax error of the script as it is now, or null. */
    public String getSyntaxError() {
        String text = editor.getText();
        if (text.isBlank()) {
            return null;
        }
        try {
            Py.compile_flags(text, "<script>", CompileMode.exec, new CompilerFlags());
            return null;
        } catch (PyException e) {
            return Py.formatException(e.type, e.value).trim();
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }

    private void checkSyntax() {
        String error = getSyntaxError();
        status.setText(error == null ? " " : error);
    }

    public static HeaderBuilder headerBuilder() {
        return new HeaderBuilder();
    }

    /**
     * The "def" line and docstring of an extension function, e.g. name("onStart").desc("...").arg("chart",
     * "...").build(50) gives def onStart(chart): with the description and arguments documented, wrapped at
     * the given width.
     */
    public static class HeaderBuilder {
        private String name = "function";
        private String desc = "";
        private final List<String[]> args = new ArrayList<>();

        public HeaderBuilder name(String name) {
            this.name = name;
            return this;
        }

        public HeaderBuilder desc(String desc) {
            this.desc = desc;
            return this;
        }

        public HeaderBuilder arg(String argName, String doc) {
            args.add(new String[]{argName, doc});
            return this;
        }

        public String build(int width) {
            StringBuilder sb = new StringBuilder("def ").append(name).append('(');
            for (int i = 0; i < args.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(args.get(i)[0]);
            }
            sb.append("):\n\t\"\"\"\n");
            wrap(sb, desc, width, "\t");
            if (!args.isEmpty()) {
                sb.append("\n\tArguments:\n");
                for (String[] a : args) {
                    wrap(sb, a[0] + ": " + a[1], width, "\t\t");
                }
            }
            return sb.append("\t\"\"\"\n").toString();
        }

        private static void wrap(StringBuilder sb, String text, int width, String indent) {
            StringBuilder line = new StringBuilder();
            for (String word : text.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    sb.append(indent).append(line).append('\n');
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            if (line.length() > 0) {
                sb.append(indent).append(line).append('\n');
            }
        }
    }
}
