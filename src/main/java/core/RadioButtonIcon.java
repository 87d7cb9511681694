/*
 * A CheckBox variant that draws a round 12-pixel radio indicator from single-pixel lines in system
 * colors and keeps the selection exclusive within a group. A press clears attrId80 on every
 * kind-12 widget whose attrId75 string matches this one's, then sets it on this widget. Each
 * change is followed by a refresh so the icon repaints.
 */
package core;

import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;

public final class RadioButtonIcon extends CheckBox {

    public RadioButtonIcon(Widget item) {
        super(item);
    }

    public final void drawBox(Graphics g, int x, int y, boolean checked) {
        // The light fill goes down first. The upper-left arcs are then drawn in the two shadow
        // tones and the lower-right arcs in the plain control color, all inside x+1 to x+12 and
        // y+1 to y+12.
        g.setColor(SystemColor.controlLtHighlight);
        g.fillRect(x + 3, y + 3, 9, 8);
        g.drawLine(x + 3, y + 11, x + 10, y + 11);
        g.drawLine(x + 5, y + 12, x + 8, y + 12);
        g.drawLine(x + 12, y + 5, x + 12, y + 8);
        g.setColor(SystemColor.controlShadow);
        g.drawLine(x + 9, y + 2, x + 10, y + 2);
        g.drawLine(x + 5, y + 1, x + 8, y + 1);
        g.drawLine(x + 3, y + 2, x + 4, y + 2);
        g.drawLine(x + 2, y + 3, x + 2, y + 4);
        g.drawLine(x + 1, y + 5, x + 1, y + 8);
        g.drawLine(x + 2, y + 9, x + 2, y + 10);
        g.setColor(SystemColor.controlDkShadow);
        g.drawLine(x + 9, y + 3, x + 10, y + 3);
        g.drawLine(x + 5, y + 2, x + 8, y + 2);
        g.drawLine(x + 3, y + 3, x + 4, y + 3);
        g.drawLine(x + 3, y + 3, x + 3, y + 4);
        g.drawLine(x + 2, y + 5, x + 2, y + 8);
        g.drawLine(x + 3, y + 9, x + 3, y + 9);
        g.setColor(SystemColor.control);
        g.drawLine(x + 10, y + 4, x + 10, y + 4);
        g.drawLine(x + 11, y + 5, x + 11, y + 8);
        g.drawLine(x + 10, y + 9, x + 10, y + 10);
        g.drawLine(x + 9, y + 10, x + 10, y + 10);
        g.drawLine(x + 5, y + 11, x + 8, y + 11);
        g.drawLine(x + 3, y + 10, x + 4, y + 10);
        // When checked, a rounded 4-by-4 dot is filled at x+5 to x+8 and y+5 to y+8, centred in
        // the circle.
        if (checked) {
            g.setColor(SystemColor.controlDkShadow);
            g.drawLine(x + 6, y + 5, x + 7, y + 5);
            g.drawLine(x + 5, y + 6, x + 8, y + 6);
            g.drawLine(x + 5, y + 7, x + 8, y + 7);
            g.drawLine(x + 6, y + 8, x + 7, y + 8);
        }
    }

    public final void mousePressed(MouseEvent e) {
        // Group members are found by scanning every distinct widget, not through a stored group
        // list.
        Widget[] items = AppState.engine.views.getDistinctOwners();

        // clear all radio buttons
        for (int i = 0; i < items.length; i++) {
            if (items[i].getCell(PropertyKeys.attrId1).kind == 12) {
                // is it in the same group?
                if (items[i].getString(PropertyKeys.attrId75).equals(context.getString(PropertyKeys.attrId75))) {
                    // The clearing loop also clears this widget when it matches, so the order of
                    // clearing first and setting afterwards is what leaves exactly this one
                    // selected.
                    items[i].putBoolean(PropertyKeys.attrId80, false);
                    items[i].refresh();
                }
            }
        }

        // set this one
        context.putBoolean(PropertyKeys.attrId80, true);
        // This widget is refreshed after it is set, so it shows its new state.
        context.refresh();
    }
}
