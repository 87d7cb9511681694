package core;

import java.awt.Color;

/**
 * Plain holder of one border: its kind, the colours of each kind and the widths of a filled edge,
 * with fields open for direct change.
 */
public final class BorderStyle {

    /** 0 no border, 1 to 3 the two-pixel kinds, 4 a filled edge of its own width per side. */
    public byte kind;
    /**
     * Each group of colours belongs to one of the border kinds. The constructor stores every
     * colour as given, null included.
     */
    public Color topLeft, bottomRight, innerTopLeft, innerBottomRight;
    public Color upperOuter, lowerOuter, upperInner, lowerInner;
    public Color outerColor, innerColor;
    public Color fillColor;
    /**
     * Same order as a widget's padding: a kind-4 border with widths 1, 2, 3, 4 gives padding {1,
     * 2, 3, 4}.
     */
    public int topWidth, leftWidth, bottomWidth, rightWidth;

    /**
     * The values come in stream order: kind, the eleven colours, then the top, left, bottom and
     * right widths.
     */
    public BorderStyle(byte kind, Color topLeft, Color bottomRight, Color innerTopLeft,
            Color innerBottomRight, Color upperOuter, Color lowerOuter, Color upperInner,
            Color lowerInner, Color outerColor, Color innerColor, Color fillColor,
            int topWidth, int leftWidth, int bottomWidth, int rightWidth) {
        // Nothing is checked here, so a kind outside 0 to 4 is kept as it is.
        this.kind = kind;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.innerTopLeft = innerTopLeft;
        this.innerBottomRight = innerBottomRight;
        this.upperOuter = upperOuter;
        this.lowerOuter = lowerOuter;
        this.upperInner = upperInner;
        this.lowerInner = lowerInner;
        this.outerColor = outerColor;
        this.innerColor = innerColor;
        this.fillColor = fillColor;
        this.topWidth = topWidth;
        this.leftWidth = leftWidth;
        this.bottomWidth = bottomWidth;
        this.rightWidth = rightWidth;
    }
}
