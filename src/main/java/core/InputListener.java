/*
 * Routes AWT mouse and focus events on a widget's paint target to the widget's numbered handler
 * layers. registerListeners subscribes only when a matching layer has steps, and each event starts
 * its layer through startHandler. startHandler returns the started thread or null. A right click
 * with no layer 3 handler shows AppState.infoMenu at the click point instead.
 */
package core;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public final class InputListener implements 
	MouseListener, MouseMotionListener,
FocusListener, PropertyKeys {
	private Widget owner;
	// used to avoid processing the same mouse event twice; it holds only the last event, since a
	// second delivery of an event comes before the next event
	private Vector handledEvents;

	public InputListener(Widget owner) {
		this.owner = owner;
		handledEvents = new Vector();
	}

	public final void registerListeners() {
		Component target = owner.panel.getPaintTarget();
		// mouse handler layers
		if ((owner.layers[2]!=null && owner.layers[2].steps.length>0)||
		(owner.layers[4]!=null && owner.layers[4].steps.length>0)||
		(owner.layers[5]!=null && owner.layers[5].steps.length>0)||
		(owner.layers[3]!=null && owner.layers[3].steps.length>0)||
		(owner.layers[7]!=null && owner.layers[7].steps.length>0)||
		(owner.layers[8]!=null && owner.layers[8].steps.length>0)||
		(owner.layers[6]!=null && owner.layers[6].steps.length>0)) {
			// Mouse and motion listeners go in together; the layers map to click 2, right click 3,
			// press 4, release 5, move 6, enter 7 and exit 8.
			target.addMouseListener(this); target.addMouseMotionListener(this);
		}
		// focus handler layers
		if ((owner.layers[9]!=null && owner.layers[9].steps.length>0)||
		(owner.layers[10]!=null && owner.layers[10].steps.length>0)) {
			target.addFocusListener(this);
		}
	}

	public final void mouseClicked(MouseEvent e) {
		// A repeat of the last handled event is skipped and forgotten; any other event clears the
		// list and becomes the one remembered.
		if (handledEvents.contains(e)) {
			handledEvents.removeElement(e);
		} else {
			handledEvents.removeAllElements();
			handledEvents.addElement(e);
			// The equality test means a right click with a key such as Shift held does not match
			// BUTTON3_MASK alone, so it goes to layer 2.
			if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
				if (owner.layerPresent[3]&&owner.layers[3]!=null&&owner.layers[3].steps.length>0) {
					startHandler(3); 
				} else {
					owner.panel.add(AppState.infoMenu);
					AppState.infoMenu.show(owner.panel,e.getX(),e.getY()); 
				}
			} else { startHandler(2); }
		}
	}

	public final void mousePressed(MouseEvent e) {
		if (handledEvents.contains(e)) {
			handledEvents.removeElement(e);
		} else {
			handledEvents.removeAllElements();
			handledEvents.addElement(e);
			// Only a plain left press with no modifier keys starts layer 4; other buttons and
			// chords are ignored.
			if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
				startHandler(4);
			}
		}
	}

	public final void mouseReleased(MouseEvent e) {
		if (handledEvents.contains(e)) {
			handledEvents.removeElement(e);
		} else {
			handledEvents.removeAllElements();
			handledEvents.addElement(e);
			if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
				startHandler(5);
			}
		}
	}

	public final void mouseEntered(MouseEvent e) {
		if (handledEvents.contains(e)) {
			handledEvents.removeElement(e);
		} else {
			handledEvents.removeAllElements();
			handledEvents.addElement(e);
			startHandler(7);
		}
	}

	public final void mouseExited(MouseEvent e) {
		if (handledEvents.contains(e)) {
			handledEvents.removeElement(e);
		} else {
			handledEvents.removeAllElements();
			handledEvents.addElement(e);
			startHandler(8);
		}
	}

	public final void mouseMoved(MouseEvent e) {
		if (handledEvents.contains(e)) {
			handledEvents.removeElement(e);
		} else {
			handledEvents.removeAllElements();
			handledEvents.addElement(e);
			startHandler(6);
		}
	}

	/**
	 * Drags start no layer.
	 */
	public final void mouseDragged(MouseEvent e) { }

	public final void focusGained(FocusEvent e) {
		startHandler(9);
	}

	public final void focusLost(FocusEvent e) {
		startHandler(10);
	}

	public final void onActivate() {
		// Layer 1 runs on activation rather than from an AWT event, with no duplicate check.
		startHandler(1);
	}

	public final Thread startHandler(int layer) {
		Thread t = null;
		// The layer must be flagged in layerPresent as well as have steps; its start() supplies
		// the returned thread.
		if (owner.layerPresent[layer]&&owner.layers[layer]!=null&&owner.layers[layer].steps.length>0) {
			t = owner.layers[layer].start();
		}
		return t;
	}
}
