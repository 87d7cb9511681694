/*
 * Shows the labels of an ItemModel either as a dropdown (kind 11), with a value row, arrow button
 * and popup list, or as an always-open list box (kind 10). A ScrollBar is added when there are
 * more labels than visible rows. onBoundsChanged computes the row metrics, insets and height that
 * painting and mouse handling read. On expanding, the dropdown leaves its parent and floats at the
 * front of AppState.applet in root coordinates, and it registers as AppState.openDropdown. On
 * collapsing, it returns to the saved parent at the position and index stored in its widget. A
 * click maps to a row through indexAt, updates the model's selection, runs handler layer 12 and
 * collapses the list.
 */
package core;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class DropdownList extends SkinnedPanel implements MouseListener, MouseMotionListener {

    private ScrollBar scrollBar;
    private DropdownButton arrowButton;
    private FontMetrics metrics;
    private boolean expanded = false;
    /**
     * Padding from the widget: indexes 0 and 2 are added at the top and bottom, and 1 and 3 are
     * trimmed from the left and right.
     */
    private int[] insets;
    /**
     * topOffset is the height of the value row above the list, or 0 for a list box. scrollIndex
     * holds the scroll position across layouts, and hoverIndex is the row under the mouse, with -1
     * for none.
     */
    private int rowHeight,  baselineOffset,  topOffset,  scrollIndex = 0,  hoverIndex = -1;
    private byte kind;
    /**
     * The container this dropdown was taken from when it expanded, used to put it back on
     * collapse.
     */
    private Container originalParent;

    public DropdownList(Widget widget) {
        super(widget);

        // look up my skin
        kind = widget.getCell(PropertyKeys.attrId1).kind;

        // turn on manual layout
        this.setLayout(null);

        // add a button if this is a dropdown
        if (kind == 11) {
            // Only a dropdown gets the arrow button and the motion listener that drives the hover
            // highlight.
            this.arrowButton = new DropdownButton(this);
            this.add(arrowButton);

            this.addMouseMotionListener(this);
        }

        // add a scrollbar if necessary
        int rows = widget.getInt(PropertyKeys.attrId78),
                range = widget.getGroup(PropertyKeys.attrId79).values.length - rows;

        // With 10 values and 4 rows, range is 6 and thumbRatio is 0.4. If every value fits, no
        // scrollbar is made and the paint and hit code fall back to showing all labels.
        if (range > 0) {
            // set the size of the thumb
            double thumbRatio = (double) rows / widget.getGroup(PropertyKeys.attrId79).values.length;

            scrollBar = new ScrollBar(1, 0, range, thumbRatio, 1, this);

            // add the new scrollbar
            this.add(scrollBar);
        }

        // This listener is registered for both kinds, since list-box clicks also go through
        // mousePressed.
        this.addMouseListener(this);
    }

    public final void onBoundsChanged(Rectangle bounds) {
        // save style info
        insets = super.context.getPadding();

        // The font and metrics are rebuilt on every layout, so a style change takes effect here.
        Font f = super.context.createFont();
        this.metrics = getFontMetrics(f);
        // A 14-pixel font gives rows 16 pixels high.
        this.rowHeight = this.metrics.getHeight() + 2;

        if (kind == 11) {
            // The baseline sits the font's maximum descent above the bottom of a font-height band,
            // so descenders stay inside the row.
            this.baselineOffset = (metrics.getHeight() - this.metrics.getMaxDescent());
            this.topOffset = this.metrics.getHeight() + 2;

            // get expanded or collapsed size
            if (expanded) {
                // The height is written back to both the passed bounds and the widget. With
                // topOffset 16, top and bottom insets of 2 and 4 rows of 16, the expanded height
                // is 84 and the collapsed height is 20.
                bounds.height = topOffset + insets[0] + insets[2] + (super.context.getInt(PropertyKeys.attrId78) * rowHeight);
                super.context.putInt(PropertyKeys.attrId8, bounds.height);
            } else {
                bounds.height = topOffset + insets[0] + insets[2];
                super.context.putInt(PropertyKeys.attrId8, bounds.height);
            }
        } else {
            // no button or collapsing
            // always expanded
            this.expanded = true;
            // A list box has no value row, so topOffset 0 makes the rows start right under the top
            // inset.
            this.baselineOffset = (metrics.getHeight() - this.metrics.getMaxDescent());
            this.topOffset = 0;

            // listbox-style is always expanded
            bounds.height = super.context.getInt(PropertyKeys.attrId78) * rowHeight + insets[0]
                    + insets[2];
            // For example, 4 rows of 16 with insets of 2 and 2 give 68.
            super.context.putInt(PropertyKeys.attrId8, bounds.height);
        }

        // layout children
        if (scrollBar != null) {
            // Restores the saved position after layout. The 16-pixel bar sits inside the right
            // inset below the value row, and it is hidden while a dropdown is collapsed.
            scrollBar.scrollTo(scrollIndex);
            scrollBar.setBounds(bounds.width - insets[3] - 16,
                    insets[0] + topOffset, 16,
                    bounds.height - insets[0] - insets[2] - topOffset);
            scrollBar.setVisible(expanded);
        }

        if (arrowButton != null) {
            // The button is a topOffset-sized square in the top right corner inside the insets.
            arrowButton.setBounds(bounds.width - topOffset - insets[3],
                    insets[0], topOffset, topOffset);
        }
    }

    public final void toggleExpanded() {
        setExpanded(!this.expanded);
    }

    /**
     * The flag is set before updateBounds and refresh so that any layout they trigger sees the new
     * state.
     */
    public final void setExpanded(boolean value) {
        this.expanded = value;

        super.context.updateBounds();
        super.context.refresh();

        if (value) {
            // set the global handler ref to this
            AppState.openDropdown = this;

            // elevate to root container
            originalParent = this.getParent();
            // The location is converted to root coordinates before removal, because offsetToRoot
            // walks getParent, which no longer reaches the applet once this panel is detached.
            Point location = this.getLocation();
            offsetToRoot(location);

            originalParent.remove(this);
            this.setLocation(location);

            // float in root container
            AppState.applet.add(this, 0);

            // repaint the element
            Rectangle bounds = this.getBounds();
            // Only the area the list now covers is repainted.
            AppState.applet.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        } else if (originalParent != null) {
            // remove element from root container
            AppState.applet.remove(this);

            // replace element in original parent at same position
            this.setLocation(super.context.getInt(PropertyKeys.attrId4), super.context.getInt(PropertyKeys.attrId5));
            // The saved index puts the list back at its original place in the parent's child
            // order.
            originalParent.add(this, super.context.getInt(PropertyKeys.attrId6));

            // repaint the element
            Rectangle bounds = this.getBounds();
            originalParent.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /**
     * Adds up the locations of each ancestor below the applet. A list at (10,5) inside a panel at
     * (100,40) ends up at (110,45).
     */
    private void offsetToRoot(Point p) {
        // adjust this point to root coords
        Container parent = this.getParent();

        while ((parent != null) && (parent != AppState.applet)) {
            Point offset = parent.getLocation();
            p.x += offset.x;
            p.y += offset.y;

            parent = parent.getParent();
        }
    }

    /**
     * Passes the cache refresh on to the child components, which keep their own buffers.
     */
    public final void updateCacheFlags() {
        if (scrollBar != null) {
            scrollBar.update();
        }

        if (arrowButton != null) {
            arrowButton.updateBufferState();
        }
    }

    /**
     * In a dropdown, the selected label is drawn in the value row whether the list is open or
     * closed. When the list is open, the rows and a separator line at y = topOffset + insets[0]
     * are drawn first. If nothing is selected, the value row stays empty.
     */
    public final void paintContent(Graphics g) {
        Rectangle bounds = super.context.getBounds();

        this.paintBackground(g, 0, 0, bounds.width, bounds.height);

        if (kind == 11) {
            // draw text and border
            if (expanded) {
                // paint the items
                paintItems(g);

                // draw a line under the value
                g.setColor(super.context.getColor(PropertyKeys.attrId36));
                g.drawLine(0, topOffset + insets[0], bounds.width, topOffset + insets[0]);
            }

            // draw only the selected value
            int selectedIndex = super.context.getGroup(PropertyKeys.attrId79).selectedIndex();

            if (selectedIndex >= 0) {
                // paint the selected item
                g.setFont(super.context.createFont());
                g.setColor(super.context.getColor(PropertyKeys.attrId36));
                g.drawString(super.context.getGroup(PropertyKeys.attrId79).labels[selectedIndex],
                        insets[1] + 2,
                        insets[0] + this.baselineOffset);
            }
        } else {
            // expanded list box
            paintItems(g);
        }

        // draw border
        this.paintBorder(g, bounds.width, bounds.height);
    }

    // Paints the labels of the group
    private void paintItems(Graphics g) {
        g.setColor(super.context.getColor(PropertyKeys.attrId36));
        g.setFont(super.context.createFont());

        int yPos = 0,
                start,
                end,
                scrollBarOffset;

        // With a scrollbar, only the visible slice starting at its position is drawn. With
        // position 3 and 4 rows, labels 3 to 6 are drawn at yPos 0 to 3, so row placement is
        // relative to the slice.
        ItemModel group = super.context.getGroup(PropertyKeys.attrId79);

        if (this.scrollBar != null) {
            start = scrollBar.position;
            end = start + super.context.getInt(PropertyKeys.attrId78);
            scrollBarOffset = 16;
        } else {
            start = 0;
            end = super.context.getGroup(PropertyKeys.attrId79).labels.length;
            scrollBarOffset = 0;
        }

        // A dropdown highlights only the hovered row, while a list box highlights every selected
        // entry. The highlight width leaves out the 16-pixel scrollbar strip.
        for (int i = start; i < end; i++) {
            // see if this item should be painted as selected
            if (((kind == 11) && (hoverIndex == i))
                    || ((kind == 10) && group.selected[i])) {
                // fill the background
                g.setColor(super.context.getColor(PropertyKeys.attrId70));
                g.fillRect(insets[1],
                        insets[0] + (yPos * rowHeight) + this.topOffset,
                        super.context.getInt(PropertyKeys.attrId7) - insets[1] - insets[3] - scrollBarOffset,
                        rowHeight);

                // switch to highlight font color
                g.setColor(super.context.getColor(PropertyKeys.attrId71));
            } else {
                // use the regular font color
                g.setColor(super.context.getColor(PropertyKeys.attrId36));
            }

            g.drawString(this.context.getGroup(PropertyKeys.attrId79).labels[i],
                    insets[1] + 2,
                    insets[0] + (yPos * rowHeight) + this.baselineOffset + this.topOffset);
            yPos++;
        }
    }

    /**
     * When collapsed, any press on a dropdown just opens it. Otherwise, presses on the borders,
     * the value row or the scrollbar strip return early, and these early returns also skip the
     * collapse at the end.
     */
    public final void mousePressed(MouseEvent mouseEvent) {
        if ((kind == 11) && !expanded) {
            // functions same as the button when not expanded
            setExpanded(true);
        } else if ((kind == 10)
                || ((kind == 11) && expanded)) {
            // left border
            if (mouseEvent.getPoint().x <= insets[1]) {
                return;
            }

            // top border and value row
            if (mouseEvent.getPoint().y
                    <= insets[0] + this.topOffset) {
                return;
            }

            // bottom border
            if (mouseEvent.getPoint().y
                    >= super.context.getInt(PropertyKeys.attrId8) - insets[2]) {
                return;
            }

            // right border
            if (mouseEvent.getPoint().x >= super.context.getInt(PropertyKeys.attrId7)
                    - insets[3] - ((scrollBar != null) ? 16 : 0)) {
                return;
            }

            // get the selected item
            int index = indexAt(mouseEvent.getPoint());

            // A press below the last label gives -1: the selection is unchanged, but the list
            // still collapses.
            if (index >= 0) {
                // set value
                ItemModel group = context.getGroup(PropertyKeys.attrId79);

                // Control-click toggles a single entry only in a multi-select list box. Every
                // other click clears the others through select.
                if ((kind == 10)
                        && mouseEvent.isControlDown()
                        && group.multiSelect) {
                    // toggle the value
                    group.selected[index] = !group.selected[index];
                } else {
                    // this is now the selected item
                    group.select(index);

                    // activate the server response
                    if (group.activateOnSelect) {
                        // The value at the chosen index must be a SaveRecord when
                        // activate-on-select is on.
                        AppState.engine.handleCommand((SaveRecord) group.values[index]);
                    }
                }

                // run the selection-changed handler (layer 12)
                super.context.listener.startHandler(12);
            }

            // For a list box originalParent stays null, so no reparenting happens here.
            setExpanded(false);
        }
    }

    /**
     * The hover row is tracked only while the list is open. Refresh runs only when the row
     * changes, not on every pixel of movement.
     */
    public final void mouseMoved(MouseEvent mouseEvent) {
        if (expanded) {
            int newIndex = indexAt(mouseEvent.getPoint());

            if (hoverIndex != newIndex) {
                hoverIndex = newIndex;
                super.context.refresh();
            }
        }
    }

    /**
     * Integer division truncates toward zero. With insets[0] 2, topOffset 16, rowHeight 16, y 50
     * and scroll position 3, it gives (50-18)/16 + 3 = 5. Results outside the label range give -1.
     */
    private int indexAt(Point location) {
        int result = (location.y
                - insets[0]
                - this.topOffset) / rowHeight
                + ((scrollBar != null) ? scrollBar.position : 0);

        if ((result >= 0)
                && (result < super.context.getGroup(PropertyKeys.attrId79).labels.length)) {
            return result;
        }

        return -1;
    }

    public final void mouseClicked(MouseEvent mouseEvent) {
    }

    public final void mouseReleased(MouseEvent mouseEvent) {
    }

    public final void mouseEntered(MouseEvent mouseEvent) {
    }

    public final void mouseExited(MouseEvent mouseEvent) {
    }

    public final void mouseDragged(MouseEvent mouseEvent) {
    }

    /**
     * Storing the position lets onBoundsChanged put the scrollbar back at the same spot after a
     * re-layout.
     */
    public final void onScroll() {
        // remember our scroll position
        this.scrollIndex = scrollBar.position;

        // redraw the cell
        super.context.refresh();
    }
}
