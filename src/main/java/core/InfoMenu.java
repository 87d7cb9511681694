package core;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Popup-Menue mit einem Info-Eintrag, der die Produktseite in einem neuen
 * Fenster oeffnet.
 *
 **/

public final class InfoMenu extends PopupMenu implements ActionListener {
public MenuItem infoItem = new MenuItem("Info über Webforge Designer");
public InfoMenu() {
	infoItem.addActionListener(this);
	add(infoItem);
	}
public final void actionPerformed(ActionEvent e) {
	// This goes through the engine, so AppState.engine must already exist when the item is chosen.
	AppState.engine.showUrl("http://www.webforge.example", "_blank");
	}
}
