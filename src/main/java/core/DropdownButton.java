/*
 * Draws a small two-tone beveled square with a downward triangle, and opens or closes the owning
 * DropdownList when pressed. It shares the list's widget for its colors and position data. Its
 * mouse listeners are a NavigationHandler built from that widget and the list, which also closes
 * any other open dropdown and offers the right-click menu, and the button itself.
 */
package core;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public final class DropdownButton extends TintedPanel implements MouseListener {

    private int[] xPoints = new int[3];
    private int[] yPoints = new int[3];
    private Point arrowCenter;
    private DropdownList list;

    public DropdownButton(DropdownList list) {
        super(list.context);

        this.list = list;

        this.addMouseListener(new NavigationHandler(list.context, list));
        this.addMouseListener(this);
    }

    public final void paintContent(Graphics g) {
        Dimension dim = this.getSize();
        int width = dim.width,
        height = dim.height;

        //fill interior
        g.setColor(list.context.getColor(PropertyKeys.attrId45));
        g.fillRect(0, 0, width, height);

        //draw outer border
        g.setColor(list.context.getColor(PropertyKeys.attrId49));
        // The top and left edges use one color and the bottom and right another, each edge ending
        // a pixel short of the far corner so that the two colors meet cleanly.
        g.drawLine(0, 0, width - 2, 0);
        g.drawLine(0, 0, 0, height - 2);

        g.setColor(list.context.getColor(PropertyKeys.attrId50));
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, 0, width - 1, height - 1);

        //draw inner border
        g.setColor(list.context.getColor(PropertyKeys.attrId47));
        // The inner ring repeats the outer pattern one pixel in, with its own pair of colors.
        g.drawLine(1, 1, width - 3, 1);
        g.drawLine(1, 1, 1, height - 3);

        g.setColor(list.context.getColor(PropertyKeys.attrId48));
        g.drawLine(1, height - 2, width - 2, height - 2);
        g.drawLine(width - 2, 1, width - 2, height - 2);

        //draw arrow
        g.setColor(list.context.getColor(PropertyKeys.attrId44));
        // Both coordinates come from the width, because the list sizes this button as a
        // topOffset-by-topOffset square; at width 16 the triangle's points are (5,6), (12,6) and
        // (8,10).
        arrowCenter = new Point((width / 2 - 3), (width / 2 - 2));
        xPoints[0] = arrowCenter.x;
        yPoints[0] = arrowCenter.y;
        xPoints[1] = arrowCenter.x + 7;
        yPoints[1] = arrowCenter.y;
        xPoints[2] = arrowCenter.x + 3;
        yPoints[2] = arrowCenter.y + 4;
        g.fillPolygon(xPoints, yPoints, 3);
    }

    public final void mousePressed(MouseEvent mouseEvent) {
        // Pressing toggles, so one press opens a collapsed list and the next closes it.
        list.toggleExpanded();
    }

    public final void mouseClicked(MouseEvent mouseEvent) {
    }

    public final void mouseReleased(MouseEvent mouseEvent) {
    }

    public final void mouseEntered(MouseEvent mouseEvent) {
    }

    public final void mouseExited(MouseEvent mouseEvent) {
    }
}
