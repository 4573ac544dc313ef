// Stand-in for the host platform's design panel highlight: a mark painted over the designable by the interaction layer.
package com.garvozo.ignition.designer.designable.highlights;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.designable.DesignPanel;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface IHighlight {
    /** The area covered, in designable coordinates (used for repaints and tooltips). */
    Rectangle2D getRectangle();

    /** Paints with g in designable coordinates. */
    void paint(DesignPanel panel, Graphics2D g);

    /** Whether the highlight scales with the panel's zoom (the stand-in's panels do not zoom). */
    boolean isZoomed();

    /** Tooltip shown while the pointer is over the rectangle. */
    Optional<String> getTooltip();
}
