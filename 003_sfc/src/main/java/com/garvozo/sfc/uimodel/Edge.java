/*
 * Names the four sides of a chart cell. Each side maps to its link property, its opposite side and
 * a unit step along x or y.
 */
package com.garvozo.sfc.uimodel;

import com.garvozo.ignition.common.config.Property;

public enum Edge {
    Top,
    Left,
    Bottom,
    Right;


    /**
     * Top maps to Up and Bottom maps to Down, so the property names differ from the edge names.
     */
    public Property<Boolean> getLinkDirection() {
        switch (this) {
            case Top:
                return LinkProperties.Up;
            case Left:
                return LinkProperties.Left;
            case Bottom:
                return LinkProperties.Down;
            case Right:
                return LinkProperties.Right;
            default:
                throw new IllegalArgumentException();
        }
    }

    public Edge getOppositeEdge() {
        switch (this) {
            case Top:
                return Bottom;
            case Left:
                return Right;
            case Bottom:
                return Top;
            case Right:
                return Left;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Unit step in y: Top gives -1, Bottom gives 1, and Left and Right give 0. getXDirection
     * mirrors this with Left -1 and Right 1.
     */
    public int getYDirection() {
        if (this == Top) {
            return -1;
        } else if (this == Bottom) {
            return 1;
        } else {
            return 0;
        }
    }

    public int getXDirection() {
        if (this == Left) {
            return -1;
        } else if (this == Right) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * True only for Left and Right.
     */
    public boolean isHorizontal() {
        return this == Left || this == Right;
    }
}
