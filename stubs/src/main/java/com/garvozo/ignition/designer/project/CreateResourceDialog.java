// Stand-in for the host platform's new resource dialog: asks for a name and creates the resource in a folder of the designer's project.
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The name must be unique in the folder and made of letters, digits, spaces, '_' and '-'. OK creates
 * the resource with createResourceSafe (data from the resource builder), then calls the after-created
 * callback with its path.
 */
public class CreateResourceDialog extends JDialog {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9 _-]*");

    private final Builder settings;
    private final JTextField name = new JTextField(24);
    private final JLabel error = new JLabel(" ");

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private DesignerContext context;
        private String noun = "Resource";
        private ResourcePath folder;
        private Consumer<ProjectResourceBuilder> resourceBuilder = b -> { };
        private Consumer<ResourcePath> onAfterCreated = p -> { };

        public Builder setContext(DesignerContext context) {
            this.context = context;
            return this;
        }

        public Builder setNoun(String noun) {
            this.noun = noun;
            return this;
        }

        /** The folder the resource is created in. */
        public Builder setFolder(ResourcePath folder) {
            this.folder = folder;
            return this;
        }

        public Builder setResourceBuilder(Consumer<ProjectResourceBuilder> resourceBuilder) {
            this.resourceBuilder = resourceBuilder;
            return this;
        }

        public Builder setOnAfterCreated(Consumer<ResourcePath> onAfterCreated) {
            this.onAfterCreated = onAfterCreated;
            return this;
        }

        public CreateResourceDialog build() {
            if (context == null || folder == null) {
                throw new IllegalStateException("A context and a folder are needed");
            }
            return new CreateResourceDialog(this);
        }

        /** Shows the dialog (modal); returns once it is closed. */
        public void buildAndDisplay() {
            CreateResourceDialog d = build();
            d.setVisible(true);
        }
    }

    private CreateResourceDialog(Builder settings) {
        super(settings.context.getFrame(), "New " + settings.noun, ModalityType.APPLICATION_MODAL);
        this.settings = settings;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        name.setText(uniqueName("New " + settings.noun));
        name.selectAll();
        error.setForeground(Color.RED);

        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Name:"));
        fields.add(name);
        fields.add(error);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            try {
                create(name.getText());
                dispose();
            } catch (IllegalArgumentException ex) {
                error.setText(ex.getMessage());
            }
        });
        cancel.addActionListener(e -> dispose());
        name.addActionListener(e -> ok.doClick());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(settings.context.getFrame());
    }

    private String uniqueName(String base) {
        String n = base;
        for (int i = 1; settings.context.getProject().getResource(settings.folder.getChild(n)).isPresent(); i++) {
            n = base + " " + i;
        }
        return n;
    }

    /**
     * Creates the resource of that name in the folder and calls the after-created callback; refuses (with
     * IllegalArgumentException) a bad or taken name.
     */
    public ResourcePath create(String resourceName) {
        String n = resourceName == null ? "" : resourceName.trim();
        if (!NAME.matcher(n).matches()) {
            throw new IllegalArgumentException("Not a valid name: '" + n + "'");
        }
        ResourcePath path = settings.folder.getChild(n);
        if (settings.context.getProject().getResource(path).isPresent()) {
            throw new IllegalArgumentException("'" + n + "' exists already");
        }
        settings.context.getProject().createResourceSafe(path, settings.resourceBuilder);
        settings.onAfterCreated.accept(path);
        return path;
    }
}
