/*
 * Wraps one AWT Button in a skinned panel, labelled from the widget's attrId100 string. The panel
 * listens to its own resize events to keep the button filling it, and onStateChange relabels the
 * button when that key changes.
 */
package core;

import java.awt.Button;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * This class is a skinned peer for AWT buttons.
 */
public final class ButtonPanel extends SkinnedPanel implements ComponentListener {

	private Button button;

	public ButtonPanel(Widget widget) {
		super(widget);
		button = new Button(widget.getString(PropertyKeys.attrId100));
		add(button);
		addComponentListener(this);
	}

	/**
	 * Hands back the inner button, not the panel, as the component to paint.
	 */
	public final Component getPaintTarget() {
		return button;
	}

	public final void onStateChange(Object key) {
		// Only the attrId100 key relabels the button; any other key is ignored.
		if (key.equals(PropertyKeys.attrId100)) {
			button.setLabel(super.context.getString(PropertyKeys.attrId100));
		}
	}

	public final void componentResized(ComponentEvent event) {
		// The rectangle is at 0,0 with the panel's size, because child coordinates are relative to
		// the panel.
		button.setBounds(new Rectangle(getSize()));
	}

	public final void componentMoved(ComponentEvent e) {
	}

	public final void componentShown(ComponentEvent e) {
	}

	public final void componentHidden(ComponentEvent e) {
	}

}
