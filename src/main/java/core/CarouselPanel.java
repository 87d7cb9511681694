package core;

import java.awt.Cursor;
import java.awt.Rectangle;

/**
 * Shows one item at a time and advances the selected index on a background thread, either wrapping
 * around or bouncing back and forth.
 */
public final class CarouselPanel extends SkinnedPanel implements Runnable {

    private boolean forward = true;
    private int itemCount = 0;
    private int cycles = 0;
    private int selectedIndex = 0;
    private ItemPainter[] items;
    private Thread animator;
    private volatile boolean running = true;

    public CarouselPanel(Widget widget) {
        super(widget);
        cacheEnabled = false;
        setLayout(null);

        // The array size is the expected item count, and each item's own index property must fall
        // inside it.
        items = new ItemPainter[widget.getInt(PropertyKeys.attrId52)];
    }

    public final void onBoundsChanged(Rectangle bounds) {
        // make all sub-elements the same size as the container

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].context.putInt(PropertyKeys.attrId7, bounds.width);
                items[i].context.putInt(PropertyKeys.attrId8, bounds.height);

                items[i].context.updateBounds();
                items[i].context.refresh();
            }
        }

    }

    public final void onStateChange(Object arg) {
        // Only a change of the selected-index property updates which item is shown.
        if (arg.equals(PropertyKeys.attrId51)) {
            selectedIndex = super.context.getInt(PropertyKeys.attrId51);

            updateVisibility();
        }
    }

    private void updateVisibility() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                // An item is visible exactly when its index property equals the selected index.
                boolean show = items[i].context.getInt(PropertyKeys.attrId53) == selectedIndex;
                if (items[i].isVisible() != show) {
                    items[i].setVisible(show);
                }
            }
        }

        this.repaint();
    }

    public final void addItem(ItemPainter item) {
        int index = item.context.getInt(PropertyKeys.attrId53);

        // is it already there?
        if (items[index] == null) {
            itemCount++;
            items[index] = item;

            // add it to this container
            this.add(item);

            // let it listen for mouseclicks
            this.attachMouseHandler(item);

            // make it visible if its the current index
            updateVisibility();

            // once we have all the items, start it
            if (itemCount == super.context.getInt(PropertyKeys.attrId52)) {
                this.animator = new Thread(this);
                this.animator.setDaemon(true);
                this.animator.start();
            }
        }
    }

    public final void run() {
        // update indices
        while (this.running) {
            try {
                // The sleep interval is read from the currently shown item, so each item can have
                // its own dwell time.
                Widget item = items[super.context.getInt(PropertyKeys.attrId51)].context;
                item.listener.onActivate();

                // sleep for the given interval
                Thread.sleep(item.getInt(PropertyKeys.attrId56));

                // did somebody stop it yet?
                if (running) {
                    int newIndex = 0;

                    // advance the index
                    if (forward) {
                        newIndex = super.context.getInt(PropertyKeys.attrId51) + 1;

                        // at the end, either change direction or wrap around
                        if (newIndex == itemCount) {
                            // is the repeat property set?
                            if (super.context.getBoolean(PropertyKeys.attrId55)) {
                                // yes - reverse direction
                                forward = false;

                                // Bouncing at the end steps back to count minus 2; with 4 items it
                                // goes from index 3 to 2.
                                newIndex -= 2;
                            } else {
                                // no - increment cycle count
                                cycles++;

                                newIndex = 0;
                            }
                        }
                    } else {
                        newIndex = super.context.getInt(PropertyKeys.attrId51) - 1;

                        // at the beginning, turn forward again
                        if (newIndex < 0 && super.context.getBoolean(PropertyKeys.attrId55)) {
                            cycles++;
                            forward = true;

                            newIndex = 1;
                        }
                    }

                    // did we hit the end of the line?
                    if (super.context.getInt(PropertyKeys.attrId54) != 0
                            && cycles >= super.context.getInt(PropertyKeys.attrId54)) {
                        // yes, clean up this thread
                        this.running = false;
                    } else {
                        // apply the new index
                        super.context.putInt(PropertyKeys.attrId51, newIndex);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an index with no item, stops the animation instead of
                // looping on the error.
                e.printStackTrace();
                this.running = false;
            }
        }

        this.onStop();
    }

    public final void onStop() {
        // clean up this panel
        if (animator != null) {
            // Clearing the flag lets the running thread leave its loop after its current sleep.
            running = false;
        }
    }

    public final void setCursor(Cursor cursor) {
        super.setCursor(cursor);

        // for sub-items, too
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                items[i].setCursor(cursor);
            }
        }
    }
}
