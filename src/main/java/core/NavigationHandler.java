package core;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.NoSuchElementException;

/**
 * Mouse handling shared by widgets: it closes other open dropdowns, shows the right-click menu and
 * keeps switchback submenu groups in step with a global history stack.
 */
public final class NavigationHandler extends MouseAdapter implements PropertyKeys {

    private Widget item;
    private SkinnedPanel view;

    public NavigationHandler(Widget item, SkinnedPanel panel) {
        this.item = item;
        this.view = panel;
    }

    public final void mousePressed(MouseEvent mouseEvent) {
        // A press on any other widget collapses the dropdown that is open at the moment.
        if (AppState.openDropdown != null && !AppState.openDropdown.context.equals(item)) {
            AppState.openDropdown.setExpanded(false);
        }

        // right-click popup menu
        if (mouseEvent.getModifiers() == MouseEvent.BUTTON3_MASK && item.layers[3] == null) {
            view.add(AppState.infoMenu);

            AppState.infoMenu.show(view, mouseEvent.getPoint().x, mouseEvent.getPoint().y);
        }
    }

    public final void mouseReleased(MouseEvent mouseEvent) {
        // clear the submenus
        Widget[] items = AppState.engine.views.getDistinctOwners();

        for (int i = 0; i < items.length; i++) {
            if ((items[i].getCell(PropertyKeys.attrId1).kind == 7) && items[i].getBoolean(attrId66)) {
                if (items[i].parent != null) {
                    items[i].parent.setVisible(false);
                }
            }
        }

        // A release hides every switchback submenu and empties the history.
        AppState.menuHistory.removeAllElements();
    }

    public final void mouseEntered(MouseEvent mouseEvent) {
        // if the flag is set, show the wait cursor, otherwise the view's own cursor
        view.setCursor((AppState.loading) ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : view.cursor);

        AppState.enteredView = view;

        // see if this item is a member of a switchback group
        Widget sbItem = findSelectableAncestor(item);

        if (sbItem != null) {
            // get the group ID
            String groupID = sbItem.getString(PropertyKeys.attrId65);

            // clear all elements of this group
            updateSelection(groupID, sbItem);

            // add the element to the history stack
            pushHistory(groupID);

            String tmp = peekHistory();

            // pop all intervening elements off the stack
            while ((tmp.length() > 0) && !tmp.equals(groupID)) {
                updateSelection(tmp, null);
                AppState.menuHistory.removeElementAt(AppState.menuHistory.size() - 1);

                tmp = peekHistory();
            }
        }
    }

    // finds the last menu stack item on the stack, or "" if there are no elements
    private final String peekHistory() {
        try {
            return (String) AppState.menuHistory.lastElement();
        } catch (NoSuchElementException e1) {
            // An empty string marks an empty stack and ends the popping loop in mouseEntered.
            return "";
        }
    }

    // finds an ancestor that has the switchboard flag set
    private final Widget findSelectableAncestor(Widget item) {
        Widget ret = null;

        // Kind 7 with the switchback flag set marks a group member; otherwise the search walks up
        // through the parent reference.
        if ((item.getCell(PropertyKeys.attrId1).kind == 7) && item.getBoolean(PropertyKeys.attrId66)) {
            ret = item;
        } else if (item.getCell(PropertyKeys.attrId2) != null
                && !item.getCell(PropertyKeys.attrId2).isUnset()) {
            // recursion time
            Widget parent = AppState.engine.views.findFirstByKey(item.getCell(PropertyKeys.attrId2));

            if (parent != null) {
                ret = findSelectableAncestor(parent);
            }
        }

        return ret;
    }

    private final void pushHistory(String groupID) {
        // see if groupID is already on the stack
        boolean contains = false;

        for (int i = 0, len = AppState.menuHistory.size(); i < len; i++) {
            String tmp = (String) AppState.menuHistory.elementAt(i);

            // Group IDs are kept unique, so entering a group again does not push a duplicate.
            if (tmp.equals(groupID)) {
                contains = true;

                break;
            }
        }

        if (!contains) {
            AppState.menuHistory.addElement(groupID);
        }
    }

    // toggle all elements in the switchboard group identified by groupID
    // that do not equal sbItem
    private final void updateSelection(String groupID, Widget sbItem) {
        Widget[] items = AppState.engine.views.getDistinctOwners();

        for (int i = 0; i < items.length; i++) {
            if (items[i].getCell(PropertyKeys.attrId1).kind == 7) {
                if (items[i].getBoolean(PropertyKeys.attrId66)) {
                    // is the item in the group?
                    if (items[i].parent != null
                            && items[i].getString(PropertyKeys.attrId65).equals(groupID)) {
                        // With a null sbItem the whole group is hidden; otherwise only sbItem's
                        // parent stays visible.
                        items[i].parent.setVisible((sbItem != null)
                                ? items[i].equals(sbItem) : false);
                    }
                }
            }
        }
    }
}
