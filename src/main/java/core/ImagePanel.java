/*
 * An InputField that either paints its widget as usual or, when the widget's textAsImage flag is
 * set, draws an image scaled to the panel. The image is loaded once and then kept. Moving over a
 * hit region whose SaveRecord kind is nonzero shows a hand cursor, and pressing there passes that
 * record to the engine.
 */
package core;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

public final class ImagePanel extends InputField {

    private Image image;

    public ImagePanel(Widget item) {
        super(item);

        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }

    public final void paintSelection(Graphics g) {
        // only render the image containing the text
        if (!context.textAsImage) {
            context.paint(g);
        } else {
            // load the image if necessary
            if (this.image == null) {
                Cell cell = context.getCell(PropertyKeys.attrId1);
                // The image name is the attrId1 cell's text plus ".txtimg.", ending in gif when
                // the mode is -2 and jpg otherwise. While the load returns null, it is tried again
                // on each paint.
                this.image = AppState.engine.loadImage(cell.toString()
                        + ".txtimg."
                        + ((context.mode == -2) ? "gif" : "jpg") , this, true);
            }

            if (this.image != null) {
                Dimension size = getSize();

                g.drawImage(this.image, 0, 0, size.width, size.height, this);
            }
        }
    }

    public final void mouseMoved(MouseEvent e) {
        SaveRecord item;

        // is there a defined action?
        if (((item = context.hitTest(e.getPoint())) != null)
                && item.kind != 0) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            // Outside any action, the panel's own cursor is restored.
            setCursor(cursor);
        }
    }

    public final void mousePressed(MouseEvent e) {
        SaveRecord item;

        // execute any defined action
        if (((item = context.hitTest(e.getPoint())) != null)
                && item.kind != 0) {
            AppState.engine.handleCommand(item);
        }
    }
}
