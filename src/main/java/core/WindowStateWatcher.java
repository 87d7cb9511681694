/*
 * Daemon thread that copies the latest bounds from updateBounds onto the owner widget every 64 ms.
 * A copy happens only when the bounds differ from the widget's stored position and size
 * attributes. A size change refreshes the panel's caches and layout, while a move only relocates
 * the panel. Both refresh the old area. shutdown flushes once more before the loop stops.
 */
package core;

import java.awt.Rectangle;

/**
 * This class is a worker thread that watches for and updates window bounds.
 */
public final class WindowStateWatcher extends Thread implements PropertyKeys {
    /**
     * Volatile so the loop sees shutdown's write without taking the lock.
     */
    private volatile boolean running;
    private Rectangle bounds;
    private Widget owner;

    public WindowStateWatcher(Widget ownerComponent) {
        running = true;
        setDaemon(true);
        owner = ownerComponent;
        bounds = owner.getBounds();
    }

    /**
     * Locks on the watcher, as persistBounds does, so the four values change and are read together.
     */
    public final void updateBounds(int x, int y, int width, int height) {
        synchronized (this) {
            bounds.setBounds(x, y, width, height);
        }
    }

    public final void shutdown() {
        // Flushes while running is still true; otherwise persistBounds would return early and drop
        // the last pending bounds.
        persistBounds();
        running = false;
    }

    public final void run() {
        while (running) {
            try {
                // Interruptions are swallowed, so only shutdown ends the loop.
                Thread.sleep(64L);
            } catch (Exception exc) {
            }
            persistBounds();
        }
    }

    private synchronized void persistBounds() {
        int oldX = owner.getInt(attrId4);
        int oldY = owner.getInt(attrId5);
        int oldWidth = owner.getInt(attrId7);
        int oldHeight = owner.getInt(attrId8);
        boolean sizeChanged = (oldWidth != bounds.width || oldHeight != bounds.height);
        if (!running || (oldX == bounds.x && oldY == bounds.y && !sizeChanged)) {
            return;
        }

        owner.setBounds(bounds);
        if (sizeChanged) {
            owner.panel.updateCacheFlags();
            owner.updateBounds();
        } else {
            owner.panel.setLocation(bounds.x, bounds.y);
        }

        // The old area grown by one pixel per side is repainted, e.g. old 10,20,100x50 gives
        // 9,19,102x52.
        owner.panel.getParent().repaint(64L, oldX - 1, oldY - 1, oldWidth + 2, oldHeight + 2);
    }
}
