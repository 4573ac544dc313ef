/*
 * Renders each chart instance in a Swing list as one reusable panel: a large index number on the
 * left, with the chart state plus elapsed run time and a key parameter (or instance ID) stacked
 * beside it, and an HTML tooltip with start details. The same panel instance is returned for every
 * cell, so each call to the renderer method overwrites all text, borders and colours before
 * returning it.
 */
package com.garvozo.sfc.client.vision;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.sfc.scripting.ChartInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class ChartInfoListCellRenderer extends JPanel implements ListCellRenderer {

    protected DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    protected Icon monitorIcon = new ImageIcon(this.getClass().getResource("/img/eye-open.png"));

    protected JLabel indexLabel = new JLabel();
    protected JLabel keyParamLabel = new JLabel();
    protected JLabel state = new JLabel();
    protected Border notSelectedBorder;
    protected Border selectedBorder;

    public ChartInfoListCellRenderer() {
        // flowy places components top to bottom; with gap 0 and 2px insets the rows stay compact.
        super(new MigLayout("ins 2px, flowy, gap 0"));

        // A 1px light-gray bottom line separates rows, and the empty border pads the other sides.
        notSelectedBorder = IgnitionSwingUtilities.compoundBorder(new Border[] {
            new MatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
            new EmptyBorder(1, 1, 0, 1)
        });
        selectedBorder = UIManager.getBorder("List.focusCellHighlightBorder");

        // -------- Configure the component --------------------
        add(indexLabel, "pushy, spany 2, wrap");
        // Because the index label spans two rows and then wraps to a new column, the state and
        // key-parameter labels stack in a second column beside it.
        add(state, "pushx");
        add(keyParamLabel, "pushx");

        Font smaller = new Font("Dialog", Font.PLAIN, 11);

        keyParamLabel.setFont(smaller);
        state.setFont(smaller);
        indexLabel.setFont(HeaderLabel.FONT);
    }

    /**
     * Overridable hook that shows the 1-based position (index 0 gives "1") and clears any icon
     * left over from the previous cell.
     */
    protected void renderIndexLabel(JLabel indexLabel, int index, ChartInfo info) {
        indexLabel.setText("" + (index + 1));
        indexLabel.setIcon(null);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The list must hold ChartInfo values; any other type throws ClassCastException here.
        ChartInfo info = (ChartInfo)value;

        renderIndexLabel(indexLabel, index, info);
        
        // Without a start date the elapsed time shows "??"; otherwise it is computed against the
        // current time on each repaint.
        String duration = "??";
        if(info.getStartDate() != null) {
            duration = FormatUtil.formatDurationSince(info.getStartDate().getTime(),
                FormatUtil.DurationFormatStyle.COMPACT);
        }
        state.setText(String.format("%s %s", info.getChartState(), duration));

        Optional<String> keyName = info.getKeyParamName();
        Optional<Object> keyValue = info.getKeyParamValue();

        // With a key parameter name the label reads "name: value", and an absent value is passed
        // to TypeUtilities.toString as null; without a name the instance ID is shown instead.
        if(keyName.isPresent()) {
            String keyValueStr = TypeUtilities.toString(keyValue.orElse(null));
            keyParamLabel.setText(String.format("%s: %s", keyName.get(), keyValueStr));
        } else {
            keyParamLabel.setText(info.getInstanceId().toString());
        }

        // Border and colours are set in both branches because the shared panel still carries the
        // previous cell's look.
        setBorder(isSelected ? selectedBorder : notSelectedBorder);

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        String startedOn = "??";
        if(info.getStartDate() != null) {
            startedOn = df.format(info.getStartDate());
        }

        // The tooltip is built as HTML paragraphs, and the key-parameter line is added only when a
        // name is present.
        String tooltip = "<html>";
        tooltip += String.format("<p>State: %s, Started by '%s'", info.getChartPath(), info.getStartedBy());
        tooltip += String.format("<p>Started on %s", startedOn);
        tooltip += String.format("<p>ID=<tt>%s</tt>", info.getInstanceId().toString());

        if(keyName.isPresent()) {
            String keyValueStr = TypeUtilities.toString(keyValue.orElse(null));
            tooltip += String.format("<p>%s=<tt>%s</tt>", keyName.get(), keyValueStr);
        }
        setToolTipText(tooltip);

        return this;
    }
}
