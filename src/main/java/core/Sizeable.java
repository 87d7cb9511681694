/*
 * Lets a component report the size it prefers to be laid out at.
 */
package core;

import java.awt.Dimension;

public interface Sizeable {
	public Dimension getPreferredSize();
}
