package core;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * The {@code CheckBox} class is a {@code SkinnedPanel} implementation that represents a checkbox in the UI.
 * It draws a checkbox box and renders a checkmark when checked, and it handles mouse events to toggle the checked state.
 */
public class CheckBox extends SkinnedPanel implements MouseListener {

    /**
     * Constructs a new {@code CheckBox} and adds a {@code MouseListener} to handle user interaction.
     *
     * @param context The associated {@code Widget} that holds the checkbox's data and style.
     */
    public CheckBox(Widget context) {
        // The text is painted after both background layers so it shows on top of them, and the
        // border is painted last so it covers everything.
        super(context);
        addMouseListener(this); // The CheckBox listens for its own mouse events.
    }

    /**
     * Paints the checkbox's content, including its background, text, box and border.
     *
     * @param g The graphics context to draw with.
     */
    public final void paintContent(Graphics g) {
        Dimension size = getSize();

        paintBackground(g, 0, 0, size.width, size.height);
        paintBackgroundImage(g, 0, 0, size.width, size.height);
        context.paint(g);
        int[] padding = context.getPadding();
        // Index 1 is the left padding and index 0 the top padding, so the box sits at the inner
        // top-left corner. drawBox takes x before y.
        drawBox(g, padding[1], padding[0], context.getBoolean(PropertyKeys.attrId80));

        paintBorder(g, size.width, size.height);
    }

    /**
     * Draws the checkbox itself, including the outer box and the inner highlight.
     * If the checkbox is checked, it also draws the checkmark.
     *
     * @param g The graphics context to draw with.
     * @param x The x-coordinate of the check box.
     * @param y The y-coordinate of the check box.
     * @param checked True if the checkbox is checked, false otherwise.
     */
    public void drawBox(Graphics g, int x, int y, boolean checked) {
        // Draws the outer highlight.
        g.setColor(SystemColor.controlLtHighlight);
        g.fillRect(x, y, 13, 13);
        // Draws the outer shadow.
        g.setColor(SystemColor.controlShadow);
        // The 12-pixel shadow covers all of the 13-pixel highlight except its right column and
        // bottom row, which stay as a light edge.
        g.fillRect(x, y, 12, 12);
        // Draws the inner background of the box.
        g.setColor(SystemColor.control);
        g.fillRect(x + 1, y + 1, 11, 11);
        // Draws the inner shadow.
        g.setColor(SystemColor.controlDkShadow);
        g.fillRect(x + 1, y + 1, 10, 10);
        // Fills the inside of the box with the highlight color.
        g.setColor(SystemColor.controlLtHighlight);
        g.fillRect(x + 2, y + 2, 9, 9);

        // If checked, draws a two pixel wide checkmark.
        if (checked) {
            g.setColor(SystemColor.controlDkShadow);
            g.drawLine(x + 4, y + 6, x + 6, y + 8);
            g.drawLine(x + 6, y + 8, x + 10, y + 4);
            // The second pair repeats the first one pixel lower, which makes the two-pixel-wide
            // stroke.
            g.drawLine(x + 4, y + 7, x + 6, y + 9);
            g.drawLine(x + 6, y + 9, x + 10, y + 5);
        }
    }

    /**
     * Handles mouse presses by toggling the checked state of the {@code Widget} model.
     *
     * @param e The mouse event.
     */
    public void mousePressed(MouseEvent e) {
        boolean checked = context.getBoolean(PropertyKeys.attrId80);
        // The write goes through putBoolean, so the widget's panel is notified before refresh
        // repaints.
        context.putBoolean(PropertyKeys.attrId80, !checked);
        context.refresh();
    }

    // Unused MouseListener methods.
    public final void mouseReleased(MouseEvent e) {
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    /**
     * Handles property changes within the {@code Widget} model. If the checked state
     * changes, it starts handler 13 (checked) or 14 (unchecked) of the widget's listener.
     *
     * @param name The name of the property that changed.
     */
    public final void onStateChange(Object name) {
        if (name.equals(PropertyKeys.attrId80)) {
            boolean checked = context.getBoolean(PropertyKeys.attrId80);
            // This runs on every write of attrId80, even when the value did not change. That
            // includes commit restoring the loaded value.
            context.listener.startHandler(checked ? 13 : 14);
        }
    }
}
